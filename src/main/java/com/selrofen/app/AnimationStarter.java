/*
 * A Runnable that starts an animation on a view when it runs, holding the view only through a weak
 * reference so a queued task does not keep the view alive. It does nothing if the view has been
 * collected, the animation is null or the view is GONE.
 */
package com.selrofen.app;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
	private final WeakReference viewRef;
	private final Animation animation;

    public AnimationStarter(final View view, final Animation anim)
    {
    	viewRef = new WeakReference<View>(view);
    	animation = anim;
    }

    @Override
    public final void run()
    {
		final View view = (View) viewRef.get();
		
		if (view != null && animation != null && view.getVisibility() != View.GONE)
		{
			view.startAnimation(animation);
		}
    }
}
