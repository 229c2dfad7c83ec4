package com.selrofen.app;

import android.view.View;

/**
 * Finds a view by id inside a parent view.
 */
final class ViewHelper
{
	static View findView(View parent, int id)
	{
		return parent.findViewById(id);
	}
}
