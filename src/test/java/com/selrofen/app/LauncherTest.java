package com.selrofen.app;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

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
}
