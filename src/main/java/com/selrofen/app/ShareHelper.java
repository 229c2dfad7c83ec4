/*
 * Static helpers, holding no state, that the screens call from their lifecycle and menu callbacks.
 * applyTheme has to run before the screen sets its content for the theme to apply. When
 * handleOptionsItem returns false, the screen goes on to handle its own items.
 */
package com.selrofen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The screens' shared action bar work: the theme they resolve once, home-as-up, the items of
 * R.menu.default_options_menu and the app name for the share text.
 */
final class ShareHelper {

    /**
     * The theme the app declares in its manifest.
     */
    static int getThemeStyle(Context context) {
        // This is 0 when the manifest sets no theme, and applyTheme then skips it.
        return context.getApplicationInfo().theme;
    }

    static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        // The title stays shown whether or not the logo is used.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    static void applyTheme(Activity activity, ActionBar actionBar, int theme) {
        // 0 means no theme, so the screen keeps the theme it already has.
        if (theme != 0) {
            activity.setTheme(theme);
        }
    }

    /**
     * Called from onStart. The theme is resolved once per screen and does not change while it
     * runs, so there is nothing to redo.
     */
    static void updateActionBar(ActionBar actionBar, int theme) {
    }

    /**
     * Home (up) returns to the launcher; About shows the screen's About dialog (id 0). Returns
     * false for any other item.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.startActivity(getUpIntent(activity));
                return true;
            case R.id.about:
                // showDialog calls the screen's onCreateDialog for id 0 the first time and reuses
                // that dialog after that.
                activity.showDialog(0);
                return true;
        }
        return false;
    }

    /**
     * The text a share falls back on when there is no track.
     */
    static String getAppName(Context context, int theme) {
        return context.getString(R.string.app_name);
    }

    /**
     * The intent that "up" starts: the launcher, with the screens above it finished.
     */
    static Intent getUpIntent(Activity activity) {
        Intent intent = new Intent(activity, Launcher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }
}
