package com.selrofen.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host for a screen, as the launcher opens it: the screen's services run in this process,
 * bound and started as Android would, and every media source plays for {@link #LENGTH} ms.
 */
class Screen<T extends Activity> {

    static final int LENGTH = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication host = shadowOf(app);
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    private final Map<String, Service> started = new HashMap<>();
    ActivityController<T> controller;
    T activity;
    MenuBuilder menu;

    /** Opens the screen by tapping its row in the launcher. */
    @SuppressWarnings("unchecked")
    Screen(String name) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        host.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        host.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView rows = launcher.getListView();
        rows.performItemClick(null, Arrays.asList(app.getResources().getStringArray(R.array.launcher_activities)).indexOf(name), 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = (ActivityController<T>) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        activity = controller.setup().get();
        run();
    }

    /** Lets the main thread and the started services do all their pending work. */
    void run() throws Exception {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = host.getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric lists a bind intent with the started ones; binding starts nothing.
            if (!intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                deliver(intent);
            }
        }
    }

    /** Plays on for the given time. */
    void play(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            // Robolectric lists bind intents among the started ones; the screens bind the cache
            // service without an action and start it only with one.
            if (intent.getAction() != null) {
                cache.onStartCommand(intent, 0, 1);
            }
        } else {
            Service service = started.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
                started.put(name, service);
            }
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
    }

    /** The options menu as the action bar builds it. */
    MenuBuilder menu() {
        menu = new MenuBuilder(activity);
        ((com.actionbarsherlock.app.SherlockListActivity) activity).onCreateOptionsMenu(menu);
        ((com.actionbarsherlock.app.SherlockListActivity) activity).onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Taps an options menu item. */
    boolean select(int id) throws Exception {
        MenuItem item = menu().findItem(id);
        boolean handled = ((com.actionbarsherlock.app.SherlockListActivity) activity).onOptionsItemSelected(item);
        run();
        return handled;
    }

    /** Taps a row's context menu entry (its group is the action, its id the row). */
    void contextItem(int group, int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, row);
            }
        };
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        run();
    }

    /** Taps a row. */
    void tap(int row) throws Exception {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(row), row, row);
        run();
    }
}
