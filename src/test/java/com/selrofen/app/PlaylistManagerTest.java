/*
 * Tests the playlist managers by sending them intents and reading back the broadcasts they send
 * and the status they store. The first group drives a subclass of Audio65453_PlaylistManager whose
 * resources return track arrays set by the test, against a loopback HTTP server that serves a text
 * list and a slow path that blocks until released. The second group loads each manager in MANAGERS
 * by class name and reaches its onHandleIntent and static current-playlist methods by reflection,
 * with the Audio74198 arrays, checking that all give the same results. The current playlist is
 * static and outlives a test, so setUp and each loop set it back to null.
 */
package com.selrofen.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives Audio65453_PlaylistManager through its intents, as the screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action prefix: for example, LOAD becomes
     * com.selrofen.app.Audio65453.PlaylistManager.action.LOAD.
     */
    private static final String MANAGER = "com.selrofen.app.Audio65453.PlaylistManager";
    private static final String EXTRA = "com.selrofen.app.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * Ids used only as keys of Manager.arrays, which arrayResources answers from.
     */
    private static final int FILES = 1, TITLES = 2, DESCRIPTIONS = 3, TYPES = 4;
    /** Every playlist manager: the six screens' and three more that take the same intents. */
    private static final String[] MANAGERS = {"Audio65453", "Audio74196", "Audio74197", "Audio74198",
            "Audio74199", "Audio74200", "Audio74201", "Audio74202", "Audio74204"};

    /** The manager with the screen's four track arrays given by the test. */
    public static class Manager extends Audio65453_PlaylistManager {
        /**
         * Static, so all instances and the wrapped context in
         * onlyARemoteListMakesTheTracksExpandable read the same arrays; tracks() overwrites them
         * and nothing clears them between tests.
         */
        static final Map<Integer, String[]> arrays = new HashMap<Integer, String[]>();

        @Override
        public Resources getResources() {
            return arrayResources(super.getResources());
        }
    }

    private static Resources arrayResources(Resources base) {
        // Built on the base's assets, metrics and configuration, overriding only getStringArray;
        // an id missing from the map gives null.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return Manager.arrays.get(id);
            }
        };
    }

    private Manager manager;
    private HttpServer server;
    /**
     * Only the cancel test creates this latch, hence the null check in tearDown.
     */
    private CountDownLatch release;
    /**
     * Counted down once /slow.txt is hit, so the test cancels only after the fetch is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        manager = Robolectric.buildService(Manager.class).create().get();
        Audio65453_PlaylistManager.setCurrentPlaylist(null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.txt", exchange -> {
            // A comment line, a blank line, a url|title|description line and a bare URL; the
            // expanding test expects the two URLs as a URL track with title and description, then
            // a STREAM track.
            byte[] body = ("# two tracks\n\n" + url("/tone.wav") + "|Tone|A tone\n" + url("/stream") + "\n")
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.createContext("/slow.txt", exchange -> {
            requested.countDown();
            try {
                // Blocks until the test releases it, then answers 404 with no body, the -1 length.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        if (release != null) {
            // Frees a /slow.txt handler still blocked before the server stops.
            release.countDown();
        }
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void tracks(String list) {
        // Row 0 is an asset, row 1 a playlist whose file is the given list URL.
        Manager.arrays.put(FILES, new String[] {"a.wav", list});
        Manager.arrays.put(TITLES, new String[] {"A", "More"});
        Manager.arrays.put(DESCRIPTIONS, new String[] {"first", "a list"});
        Manager.arrays.put(TYPES, new String[] {"asset", "playlist"});
    }

    private void handle(String action, String filename) {
        manager.onHandleIntent(intent(action, filename));
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(MANAGER + ".action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", FILES);
        intent.putExtra(EXTRA + "TITLES_RES_ID", TITLES);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", DESCRIPTIONS);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", TYPES);
        // With this flag EXPAND also saves, so the tests built on these intents expect
        // PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Keeps the text after the last dot: for example, an action ending in .PLAYLIST_SAVED
            // gives PLAYLIST_SAVED.
            actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private PlaylistStatus status() {
        return Audio65453_PlaylistManager.readStatus(manager);
    }

    private static Playlist twoTracks() {
        // Two tracks in shuffle mode with repeat-one, the second with a null description, so a
        // save and load can show that modes, nulls, index and order survive.
        Playlist p = new PlaylistExpander(RuntimeEnvironment.getApplication())
                .setPath("Audio65453/playlist_1")
                .withTracks(new String[] {"a.wav", "http://h/b.mp3"}, new String[] {"A", "B"},
                        new String[] {"first", null}, new String[] {"asset", "url"})
                .setPlaylistMode(PlaylistMode.SHUFFLE)
                .setRepeatMode(RepeatMode.ONE_TRACK)
                .build();
        p.setCurrentIndex(1);
        // Shuffled after the index is set; the loaded list must keep both index 1 and this order.
        p.shuffle();
        return p;
    }

    @Test
    public void savesAndLoadsThePlaylist() {
        Playlist saved = twoTracks();
        Audio65453_PlaylistManager.setCurrentPlaylist(saved);
        handle("SAVE", FILE);
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(FILE, lastBroadcast().getStringExtra(EXTRA + "FILENAME"));

        Audio65453_PlaylistManager.setCurrentPlaylist(null);
        handle("LOAD", FILE);

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED]", broadcasts().toString());
        Playlist loaded = Audio65453_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.hasSameOrder(saved));
        // The folder comes from the path Audio65453/playlist_1.
        assertEquals("Audio65453", loaded.getFolder());
        assertEquals("first", loaded.getItem(0).getDescription());
        assertNull(loaded.getItem(1).getDescription());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlaylistMode.SHUFFLE, loaded.getPlaylistMode());
        assertEquals(RepeatMode.ONE_TRACK, loaded.getRepeatMode());
        assertArrayEquals(saved.order, loaded.order);
    }

    @Test
    public void aPlaylistOlderThanMaxAgeIsStale() throws Exception {
        Audio65453_PlaylistManager.setCurrentPlaylist(twoTracks());
        handle("SAVE", FILE);
        Audio65453_PlaylistManager.setCurrentPlaylist(null);
        // The file is at least 20 ms old when loaded with a 10 ms maximum age, so it is STALE and
        // no playlist is set.
        Thread.sleep(20);

        Intent load = intent("LOAD", FILE);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        manager.onHandleIntent(load);

        assertEquals(PlaylistStatus.STALE, status());
        Intent notLoaded = lastBroadcast();
        assertTrue(notLoaded.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio65453_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void aMissingFileIsNotFound() {
        handle("LOAD", "missing.json");

        assertEquals(PlaylistStatus.NOT_FOUND, status());
        assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingReplacesARemoteListByItsEntriesAndSaves() {
        Playlist screen = new PlaylistExpander(RuntimeEnvironment.getApplication())
                .setPath("Audio65453/playlist_1").build();
        Audio65453_PlaylistManager.setCurrentPlaylist(screen);
        tracks(url("/list.txt"));

        handle("EXPAND", FILE);

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audio65453_PlaylistManager.getCurrentPlaylist();
        assertTrue(expanded.isSamePlaylist(screen));
        // Three tracks: the asset row plus the two entries of the remote list, which take the
        // playlist row's place.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        AudioItem tone = expanded.getItem(1);
        assertEquals(url("/tone.wav"), tone.getUri());
        assertEquals("Tone", tone.getTitle());
        assertEquals("A tone", tone.getDescription());
        assertEquals(PlayerType.URL, tone.getSource());
        assertEquals(PlayerType.STREAM, expanded.getItem(2).getSource());
    }

    @Test
    public void aFetchErrorEndsInErrorExpanding() {
        Audio65453_PlaylistManager.setCurrentPlaylist(
                new PlaylistExpander(RuntimeEnvironment.getApplication()).setPath("Audio65453/p").build());
        // The server has no /missing.txt, so the fetch gets 404.
        tracks(url("/missing.txt"));

        handle("EXPAND", FILE);

        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        Intent error = lastBroadcast();
        assertTrue(error.getAction().endsWith(".broadcast.ERROR"));
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The error carries the playlist's path as its id.
        assertEquals("Audio65453/p", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void cancelStopsAFetchUnderWay() throws Exception {
        Audio65453_PlaylistManager.setCurrentPlaylist(
                new PlaylistExpander(RuntimeEnvironment.getApplication()).setPath("Audio65453/p").build());
        tracks(url("/slow.txt"));
        release = new CountDownLatch(1);
        // EXPAND runs on its own thread because it blocks in the fetch; this thread waits until
        // the request arrives.
        Thread worker = new Thread(() -> handle("EXPAND", FILE));
        worker.start();
        requested.await();

        // Expected to act while the worker is still inside onHandleIntent, not to wait behind it.
        manager.onStartCommand(new Intent(MANAGER + ".action.CANCEL"), 0, 1);
        // The latch is released only in tearDown, so only the cancel can end the blocked fetch
        // within these 5 seconds.
        worker.join(5000);

        assertFalse(worker.isAlive());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void onlyARemoteListMakesTheTracksExpandable() {
        // A plain context answering arrays from Manager.arrays, for the static isExpandable check.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return arrayResources(super.getResources());
            }
        };
        tracks("http://127.0.0.1/list.txt");
        // The playlist-typed row makes the tracks expandable; with types asset and stream they are
        // not.
        assertTrue(Playlist.isExpandable(context, TYPES, FILES));
        Manager.arrays.put(TYPES, new String[] {"asset", "stream"});
        assertFalse(Playlist.isExpandable(context, TYPES, FILES));
    }

    /** Starts a manager as the host does; its intents then go to {@link #handle(IntentService, String)}. */
    private static IntentService start(String name) throws Exception {
        // For example, Audio74198 loads com.selrofen.app.Audio74198_PlaylistManager; asSubclass
        // throws if that class is no IntentService.
        return Robolectric.buildService(Class.forName("com.selrofen.app." + name + "_PlaylistManager")
                .asSubclass(IntentService.class)).create().get();
    }

    private static Intent action(IntentService manager, String action) {
        // Audio74198_PlaylistManager gives the prefix
        // com.selrofen.app.Audio74198.PlaylistManager.action., the same form as MANAGER.
        String name = manager.getClass().getSimpleName().replace("_PlaylistManager", "");
        Intent intent = new Intent("com.selrofen.app." + name + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Every manager gets the Audio74198 arrays.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio74198_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio74198_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio74198_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio74198_track_types);
        // No SAVE_AFTER_EXPANDING here, so an EXPAND ends with status EXPANDED and sends no save
        // broadcast.
        return intent;
    }

    /** Runs one request on the manager and returns the broadcasts it sent, ending with its stored status. */
    private static List<String> handle(IntentService manager, String action) throws Exception {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Counts the broadcasts already sent so only this request's are returned.
        int before = sent.size();
        // getDeclaredMethod finds onHandleIntent only if the manager's own class declares it;
        // setAccessible allows the call whatever its access.
        Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, action(manager, action));
        List<String> result = new ArrayList<String>();
        for (Intent i : sent.subList(before, sent.size())) {
            String status = i.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending in .PLAYLIST_NOT_LOADED with STATUS ERROR_LOADING
            // gives "PLAYLIST_NOT_LOADED ERROR_LOADING".
            result.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        // Reads the preferences named like the action prefix, for example
        // com.selrofen.app.Audio74198.PlaylistManager; null when no STATUS is stored.
        result.add(manager.getSharedPreferences(manager.getClass().getName().replace("_PlaylistManager", ".PlaylistManager"),
                Context.MODE_PRIVATE).getString("STATUS", null));
        return result;
    }

    private static void setCurrentPlaylist(IntentService manager, Playlist playlist) throws Exception {
        Method set = manager.getClass().getDeclaredMethod("setCurrentPlaylist", Playlist.class);
        set.setAccessible(true);
        // A null target, since the method is static.
        set.invoke(null, playlist);
    }

    @Test
    public void expandingKeepsTheTitleDescriptionArtistAndGenre() throws Exception {
        for (String name : MANAGERS) {
            IntentService manager = start(name);
            Playlist list = new PlaylistExpander(manager).setPath(name + "/p").build();
            list.title = "Title";
            list.description = "Description";
            list.artist = "Artist";
            list.genre = "Genre";
            setCurrentPlaylist(manager, list);

            // The manager's name is the assertion message, so a failure shows which manager
            // differs.
            assertEquals(name, "[PLAYLIST_EXPANDED, EXPANDED]", handle(manager, "EXPAND").toString());
            Playlist expanded = (Playlist) manager.getClass().getDeclaredMethod("getCurrentPlaylist").invoke(null);
            assertEquals(name, "Title Description Artist Genre", expanded.getTitle() + " " + expanded.getDescription()
                    + " " + expanded.getArtist() + " " + expanded.getGenre());
            setCurrentPlaylist(manager, null);
        }
    }

    @Test
    public void aFileThatHoldsNoPlaylistEndsInErrorLoading() throws Exception {
        for (String name : MANAGERS) {
            IntentService manager = start(name);
            // Written to that manager's own private files under FILE.
            OutputStream out = manager.openFileOutput(FILE, Context.MODE_PRIVATE);
            out.write("not a playlist".getBytes("UTF-8"));
            out.close();

            // One PLAYLIST_NOT_LOADED broadcast with ERROR_LOADING, and the same status stored.
            assertEquals(name, "[PLAYLIST_NOT_LOADED ERROR_LOADING, ERROR_LOADING]", handle(manager, "LOAD").toString());
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (String name : MANAGERS) {
            IntentService manager = start(name);
            setCurrentPlaylist(manager, new PlaylistExpander(manager).setPath(name + "/p").build());
            // Cancelled before the expand starts; the expand must then report the cancel once and
            // store CANCELLED_EXPANDING.
            manager.onStartCommand(action(manager, "CANCEL"), 0, 1);

            assertEquals(name, "[ERROR CANCELLED_EXPANDING, CANCELLED_EXPANDING]", handle(manager, "EXPAND").toString());
            setCurrentPlaylist(manager, null);
        }
    }

    @Test
    public void aCancelBeforeTheExpanderIsMadeStopsIt() throws Exception {
        for (String name : MANAGERS) {
            IntentService manager = start(name);
            setCurrentPlaylist(manager, new PlaylistExpander(manager).setPath(name + "/p").build());
            // The cancel comes between the manager's cancel check and the making of its expander,
            // where it reads its resources.
            Field base = ContextWrapper.class.getDeclaredField("mBase");
            base.setAccessible(true);
            // Replacing mBase routes the manager's getResources through this wrapper, so the
            // cancel is sent at the moment the resources are read.
            base.set(manager, new ContextWrapper((Context) base.get(manager)) {
                @Override
                public Resources getResources() {
                    manager.onStartCommand(action(manager, "CANCEL"), 0, 1);
                    return super.getResources();
                }
            });

            assertEquals(name, "[ERROR CANCELLED_EXPANDING, CANCELLED_EXPANDING]", handle(manager, "EXPAND").toString());
            setCurrentPlaylist(manager, null);
        }
    }
}
