package com.selrofen.app;

import android.app.Activity;

/**
 * Helper class to decide whether the Action Bar home button acts as "up".
 */
public final class ActionBarHelper {
    
    private boolean checked = false;
    private boolean homeAsUp = false;
    
    /**
     * Returns true if the tag is not "none" or a share helper is available
     * for the activity. The result is computed once and then reused.
     */
    public final boolean shouldUseHomeAsUp(Activity activity, String tag) {
        // Only the first call's activity and tag decide. Later calls return the stored result,
        // even with another tag.
        if (!checked) {
            // A null tag is not "none", so it yields true. ShareHelper.getUpIntent is called only when the
            // tag is "none".
            homeAsUp = !"none".equals(tag) ||
                     ShareHelper.getUpIntent(activity) != null;

            checked = true;
        }
        return homeAsUp;
    }
}
