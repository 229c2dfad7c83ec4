/*
 * Hosts one screen of the app inside a Robolectric test. It binds the real AudioService and
 * AudioCacheService instances into the shadow application, so every bindService call gets their
 * binders, and it makes every media source report a length of LENGTH with no preparation delay.
 * The constructor opens the screen the way the launcher does. Each tap, click or menu helper then
 * calls run, which idles the main looper and hands queued service start intents to the right
 * service, so state has settled before a test asserts. The controller, activity and menu fields
 * are replaced by the rotation and menu helpers, so callers should read them again after those
 * calls.
 */
package com.selrofen.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test host for a screen, as the launcher opens it: the screen's services run in this process,
 * bound and started as Android would, and every media source plays for {@link #LENGTH} ms.
 */
class Screen<T extends Activity> {

    /**
     * The duration in milliseconds that the media info provider gives every data source.
     */
    static final int LENGTH = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication host = shadowOf(app);
    /**
     * Each service is created once per Screen. deliver calls its onStartCommand directly, and its
     * onBind binder is registered for binds.
     */
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    /**
     * Other started services, keyed by class name. Each one is built and created on its first
     * intent and reused for later intents.
     */
    private final Map<String, Service> started = new HashMap<>();
    ActivityController<T> controller;
    T activity;
    MenuBuilder menu;

    /** Opens the screen by tapping its row in the launcher. */
    @SuppressWarnings("unchecked")
    Screen(String name) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        // AsyncTask work runs inline on the calling thread, so a screen's background loads finish
        // inside the looper idles that run performs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Unbinding does not call onServiceDisconnected, so a screen keeps its binder callbacks
        // quiet when it unbinds.
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        host.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        host.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ListView rows = launcher.getListView();
        // The row is the position of name in the launcher_activities array. A name missing from
        // the array gives -1.
        rows.performItemClick(null, Arrays.asList(app.getResources().getStringArray(R.array.launcher_activities)).indexOf(name), 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The screen class is taken from the component of the intent the launcher started, and it
        // is built with that intent so the screen gets its extras.
        controller = (ActivityController<T>) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        activity = controller.setup().get();
        run();
    }

    /** Lets the main thread and the started services do all their pending work. */
    void run() throws Exception {
        // Each round idles the main looper and delivers at most one start intent. After 20 rounds
        // any further intents stay queued, so a service that keeps restarting itself cannot hang
        // the test.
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
        // idleFor moves the fake clock forward and runs every message that falls due, including
        // media player progress and completion callbacks. run then delivers any service starts
        // those callbacks queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    private void deliver(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Every start is passed with flags 0 and start id 1.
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
            // getDeclaredMethod looks only at the service's own class. A service that inherits
            // onHandleIntent without overriding it gives NoSuchMethodException. The call runs on
            // the test thread.
            Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
    }

    /** The options menu as the action bar builds it. */
    MenuBuilder menu() {
        // A fresh MenuBuilder is made on every call and stored in the menu field. Create and then
        // prepare run in the action bar's order. A screen that is not a SherlockListActivity gives
        // ClassCastException.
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
        // The item id and the menu info both carry the row, and the target view is null, because
        // the screens read the position from the menu info.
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
        // getChildAt returns null for a row that is not laid out. The position and id still carry
        // the row.
        list.performItemClick(list.getChildAt(row), row, row);
        run();
    }

    /** Taps a view of the screen. */
    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    /** The groups (actions) of a row's context menu, in the order the screen adds them. */
    List<Integer> contextGroups(int row) {
        List<Integer> groups = new ArrayList<>();
        // The proxy records the first argument of every add overload, which is the group id. Every
        // call returns null, so only the order of the groups is observed.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
                    if (method.getName().equals("add")) groups.add((Integer) args[0]);
                    return null;
                });
        activity.onCreateContextMenu(menu, ((ListActivity) activity).getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        return groups;
    }

    /** Opens a row's track info (context group 6) and returns its dialog. */
    Dialog trackInfo(int row) throws Exception {
        contextItem(6, row);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Rotates the screen while a row's track info is looked up and its playlist manager still
     * loads the list; shows the progress dialog again, as the framework restores it, and returns
     * the dialog that follows.
     */
    @SuppressWarnings("unchecked")
    Dialog trackInfoAcrossRotationWhileLoading(int row) throws Exception {
        Bundle state = new Bundle();
        // The old activity is paused and stopped and its state is saved before the extras below
        // are added. The new activity then sees a lookup in progress and a list still loading.
        controller.pause().stop().saveInstanceState(state);
        state.putParcelable("GettingTrackInfo", (AudioItem) ((ListActivity) activity).getListAdapter().getItem(row));
        // The preferences name is built from the screen's simple class name, for example
        // "com.selrofen.app.Audio74198.PlaylistManager".
        app.getSharedPreferences("com.selrofen.app." + activity.getClass().getSimpleName() + ".PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        controller = (ActivityController<T>) Robolectric.buildActivity(activity.getClass(), activity.getIntent());
        // setup(state) takes the new activity through create with this saved state, so it restores
        // the state as after a rotation.
        activity = controller.setup(state).get();
        activity.showDialog(3);
        run();
        return ShadowDialog.getLatestDialog();
    }

    /** Sets the phone type the device reports. */
    void phone(int type) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /** Catches in memory what is copied to the media store's new entries 1 to 3 (Robolectric needs a stream for each). */
    List<ByteArrayOutputStream> mediaCopies() {
        List<ByteArrayOutputStream> copies = new ArrayList<>();
        // List index id - 1 holds the stream of media entry id, so copies.get(0) catches entry 1.
        for (int id = 1; id <= 3; id++) {
            copies.add(new ByteArrayOutputStream());
            shadowOf(app.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), copies.get(id - 1));
        }
        return copies;
    }

    /** Taps context group 1, 2 or 3 (ringtone, notification, alarm) on a row; returns that default sound after. */
    Uri setSound(int group, int row) throws Exception {
        contextItem(group, row);
        // Groups 1, 2 and 3 map to array index 0, 1 and 2. For example, group 2 reads
        // TYPE_NOTIFICATION. Any other group gives ArrayIndexOutOfBoundsException.
        return defaultSound(new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM }[group - 1]);
    }

    /** The device's default sound of a RingtoneManager type. */
    Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** The intent the share provider hands to its (package-private) ActionBarSherlock model. */
    Intent sharedIntent() throws Exception {
        // get is static and reached by reflection. "share_history.xml" selects the model with that
        // history file, and its getIntent returns the intent last given to it.
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getDeclaredMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, activity, "share_history.xml");
        Method intent = model.getClass().getDeclaredMethod("getIntent");
        intent.setAccessible(true);
        return (Intent) intent.invoke(model);
    }

    /** The resource an ImageView of the screen shows. */
    int drawable(int id) {
        // This is the resource id the drawable was inflated from, as Robolectric tracks it.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The text of a TextView of the screen. */
    String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Throws ClassCastException when the id names a view that is not a TextView, and
     * NullPointerException when no view has that id.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
