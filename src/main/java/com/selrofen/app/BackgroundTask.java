/*
 * Lets a screen stop a pending lookup without knowing its concrete task type.
 */
package com.selrofen.app;

/**
 * A lookup running in the background that the screen can cancel; AsyncTask's cancel(boolean)
 * implements it.
 */
public interface BackgroundTask
{
	boolean cancel(boolean mayInterruptIfRunning);
}
