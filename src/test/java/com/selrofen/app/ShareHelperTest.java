package com.selrofen.app;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    private static MenuItem item(final int id) {
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? id : null);
    }

    @Test
    public void upReturnsToTheLauncher() {
        Launcher activity = Robolectric.buildActivity(Launcher.class).setup().get();
        assertTrue(ShareHelper.handleOptionsItem(activity, item(android.R.id.home)));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aboutShowsDialogZero() {
        Launcher activity = Robolectric.buildActivity(Launcher.class).setup().get();
        assertTrue(ShareHelper.handleOptionsItem(activity, item(R.id.about)));
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Integer.valueOf(0), shadow.getLastShownDialogId());
        assertFalse(ShareHelper.handleOptionsItem(activity, item(R.id.about + 1000)));
    }
}
