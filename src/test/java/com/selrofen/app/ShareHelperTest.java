/*
 * Checks that choosing the Up item on a screen is handled and starts the launcher with
 * FLAG_ACTIVITY_CLEAR_TOP, so the activities above the launcher are cleared.
 */
package com.selrofen.app;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    /**
     * The proxy answers getItemId with id and returns null from every other method, so the screen
     * must decide from the id alone.
     */
    private static MenuItem item(final int id) {
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id : null);
    }

    @Test
    public void upLeavesTheScreenForTheLauncher() throws Exception {
        Screen<Audio74198> screen = new Screen<>("Audio74198");
        assertTrue(screen.activity.onOptionsItemSelected(item(android.R.id.home)));
        Intent next = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
