/*
 * Opens another screen of the app. launchIntent and the Activity branch of launchActivityByName
 * both call AdGate.prepare and then AdGate.runAfterAd with an IntentLauncher that wraps the
 * intent. launchActivityByName first turns a class name relative to the package into a class. When
 * that class is not an Activity, it skips the ad gate, creates an instance and calls its runIntent
 * method by reflection, passing the activity.
 */
package com.selrofen.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher
{
    public static void launchIntent(final Activity activity, final Intent intent)
    {
		AdGate.prepare();
		AdGate.runAfterAd(activity, new IntentLauncher(activity, intent));
    }

    public static void launchActivityByName(final Activity activity, final String relativeClassName, final String activityName)
    {
		// The full name is the package name, a dot, then the relative name; for example, package
		// name p and relative name sub.Screen give p.sub.Screen, so relativeClassName should not
		// start with a dot.
		final String className = activity.getPackageName() + "." + relativeClassName;
		
		try
        {
            final Class<?> destClass = Class.forName(className);
            
            if (Activity.class.isAssignableFrom(destClass))
            {
	            final Intent intent = new Intent(activity, destClass);
	            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing instance of
	            // the target and brings that instance forward, instead of stacking a second copy.
	            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				AdGate.prepare();
				AdGate.runAfterAd(activity, new IntentLauncher(activity, intent));
            }
            else
            {
            	// Not an activity - must construct object and run it
            	final Object instance = destClass.newInstance();
            	// getDeclaredMethods returns only methods declared on this class and not inherited
            	// ones, so runIntent must be declared directly on it; each declared method with
            	// that name is invoked with the activity as its one argument.
            	final Method[] methods = destClass.getDeclaredMethods();
            	final int len = methods.length;
            	
            	for (int i = 0; i < len; i++)
            	{
            	    final Method method = methods[i];
            	    final String name = method.getName();
            	    
            	    if (name.equals("runIntent"))
            	    {
	            		try
	        			{
							method.invoke(instance, activity);
	        			}
            	    	catch (InvocationTargetException e)
            	    	{
            	    		// An exception thrown inside runIntent is only printed, and the loop
            	    		// goes on to the remaining methods.
            	    		e.printStackTrace();
            	    	}
            	    }
            	}
            }
        }
        catch (ClassNotFoundException e)
        {
			// A class that cannot be found is logged under the activityName label rather than
			// rethrown, so the caller gets no failure signal.
			final String message = "Unknown class '" + className + "' for '" + activityName + "' activity.";
			Log.e("ActivityLauncher", message, e);
        }
        catch (InstantiationException e)
        {
        	e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
        	e.printStackTrace();
        }
    }
}
