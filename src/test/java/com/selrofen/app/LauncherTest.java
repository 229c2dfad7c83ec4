/*
 * Checks the Launcher list: six rows from Audio65453 to Audio74204, and a tap on each row starts
 * the activity of that name in com.selrofen.app.
 */
package com.selrofen.app;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void listsTheSixScreens() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Audio65453", list.getAdapter().getItem(0));
        assertEquals("Audio74204", list.getAdapter().getItem(5));
    }

    @Test
    public void aTapOpensThatScreen() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView list = launcher.getListView();
        String[] screens = { "Audio65453", "Audio74198", "Audio74199", "Audio74200", "Audio74201", "Audio74204" };
        for (int row = 0; row < screens.length; row++) {
            // No view is passed; position and id are both the row.
            list.performItemClick(null, row, row);
            // Taken off the queue, so each pass sees only the activity its own tap started.
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            assertEquals("com.selrofen.app." + screens[row], intent.getComponent().getClassName());
        }
    }
}
