/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server with three paths: an
 * audio-typed body, an HTML page, and a slow body that holds its second half until a latch is
 * released. Each test sends the service an action intent, runs the job the service starts as the
 * system would, and compares the collected AudioCache broadcasts and the service's per-URI state
 * with what is expected. AsyncTask work runs inline, and the main looper is idled after each step
 * so broadcasts arrive before the assertions read them. setUp must run before any helper, because
 * url() reads the port the server was given.
 */
package com.selrofen.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Only a byte-for-byte comparison with the downloaded file reads these bytes; the audio/mpeg
     * type sent with them is what sets this path apart from /page.
     */
    private static final byte[] TONE = "ID3 not really audio, but bytes to keep".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver registered in setUp, and cleared by tests between
     * phases so each phase compares only its own broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds back the second half of /slow.mp3; tearDown counts it down so a handler still waiting
     * is freed even when a test never releases it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address; url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.mp3", exchange -> answer(exchange, "audio/mpeg", TONE));
        server.createContext("/page", exchange -> answer(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, so the client cannot know the total size
            // and reads until the body is closed.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                // The first 1000 bytes are flushed at once so the downloader starts reading and
                // reports DOWNLOADING while the rest waits on the latch.
                body.write(new byte[1000]);
                body.flush();
                // This wait is the window in which cancelDownloadStopsIt cancels; the 10 second
                // bound keeps a server thread from hanging for good.
                slowRelease.await(10, TimeUnit.SECONDS);
                body.write(new byte[1000]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        });
        server.start();

        // Any AsyncTask work then runs on the calling thread, so its effects are done by the time
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        IntentFilter filter = new IntentFilter();
        // The eight broadcast suffixes received() expects; each is registered under the shared
        // AudioCache broadcast prefix.
        for (String action : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "STATUS_CHANGE")) {
            filter.addAction("com.selrofen.app.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created but not started: send() delivers each intent straight to onStartCommand.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Released before the server stops so a slow handler still waiting can finish writing.
        slowRelease.countDown();
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length gives the client an exact Content-Length for these bodies.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(String action, String extra, String value) {
        // For example, send("DOWNLOAD", "FROM_URI", uri) builds an explicit intent with action
        // com.selrofen.app.AudioCache.action.DOWNLOAD and extra com.selrofen.app.extra.FROM_URI
        // set to uri.
        Intent intent = new Intent("com.selrofen.app.AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra("com.selrofen.app.extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
        // Runs whatever the service posted to the main looper, so its broadcasts are in the list
        // before send returns.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Takes the intent off the shadow's queue, so each started service is seen once; null when
        // none is left.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the job the service started, as the system would: its intent crosses a parcel. */
    private void runStarted() {
        // A round trip through a Parcel makes the job's extras survive marshalling as they must
        // when the system starts a service.
        Parcel parcel = Parcel.obtain();
        nextStarted().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent job = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the test's class loader, app-defined Parcelable extras could not be read back
        // from the parcel.
        job.setExtrasClassLoader(getClass().getClassLoader());
        // The job's component picks the service that runs it; any class other than FileDownloader
        // or AudioCacheSaver is run as AudioCacheLoader.
        String type = job.getComponent().getClassName();
        if (type.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class, job).get().onHandleIntent(job);
        } else if (type.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, job).get().onHandleIntent(job);
        } else {
            Robolectric.buildService(AudioCacheLoader.class, job).get().onHandleIntent(job);
        }
        // Delivers the broadcasts the job sent while it ran.
        idle();
    }

    /** Action suffixes of the AudioCache broadcasts so far, STATUS_CHANGE with its state. */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, com.selrofen.app.AudioCache.broadcast.STATUS_CHANGE with STATUS QUEUED
            // becomes "STATUS_CHANGE QUEUED"; an action without a STATUS extra keeps just its
            // suffix.
            String name = intent.getAction().substring("com.selrofen.app.AudioCache.broadcast.".length());
            String status = intent.getStringExtra("com.selrofen.app.extra.STATUS");
            names.add(status != null ? name + " " + status : name);
        }
        return names;
    }

    private Intent last() {
        // Throws if nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadKeepsTheFileUntilDeleted() throws Exception {
        String uri = url("/tone.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        runStarted();
        // The expected order: queued on the request, then the downloader's status change and
        // DOWNLOADING broadcast, then DOWNLOADED.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), received());
        String path = service.getPath(uri);
        assertEquals(path, last().getStringExtra("com.selrofen.app.extra.TO_PATH"));
        assertArrayEquals(TONE, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));

        broadcasts.clear();
        send("DOWNLOAD", "FROM_URI", uri);
        // A URI already in the cache starts no download job.
        assertNull(nextStarted());
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), received());
        assertEquals(path, last().getStringExtra("com.selrofen.app.extra.TO_PATH"));

        broadcasts.clear();
        send("DELETE", "FROM_URI", uri);
        // Deleting removes both the file on disk and the cache entry, and the DELETED broadcast
        // still carries the old path.
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals("DELETED", received().get(received().size() - 1));
        assertEquals(path, last().getStringExtra("com.selrofen.app.extra.TO_PATH"));
    }

    @Test
    public void aPageOrAFailedFetchIsAnErrorWithItsMessage() {
        // A 200 response typed as an HTML page and a 404 from an unknown path must both end in
        // ERROR with a message naming the cause.
        for (String path : Arrays.asList("/page", "/missing.mp3")) {
            String uri = url(path);
            send("DOWNLOAD", "FROM_URI", uri);
            runStarted();
            Intent error = last();
            assertEquals("com.selrofen.app.AudioCache.broadcast.ERROR", error.getAction());
            assertEquals(uri, error.getStringExtra("com.selrofen.app.extra.FILE"));
            String message = error.getStringExtra("com.selrofen.app.extra.ERROR_MESSAGE");
            // The message is also the assertion text, so a failure shows what the service
            // reported.
            assertTrue(message, message.contains(path.equals("/page") ? "text/html" : "404"));
            assertEquals(CacheState.ERROR, service.getStatus(uri));
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // The job is taken here instead of through runStarted so it can run on its own thread
        // while the test cancels it.
        Intent job = nextStarted();
        // create() sets the IntentService up so the later onStartCommand call can hand it the
        // cancel intent.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, job).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        // Polls at most 500 times 10 ms, about 5 seconds, idling the main looper each time so
        // status changes posted from the worker take effect.
        for (int i = 0; i < 500 && service.getStatus(uri) != CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            idle();
        }
        // Expected to start a service intent for the cancel; the next started service is that
        // intent, handed to the running downloader.
        service.cancelDownload(uri);
        downloader.onStartCommand(nextStarted(), 0, 2);
        // Lets the blocked read go on, so the worker can see the cancellation and end.
        slowRelease.countDown();
        worker.join(10000);
        idle();
        // A cancelled download leaves no cache entry and no partial file.
        assertEquals(CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void theCacheIsSavedAndLoadedBack() throws Exception {
        // These URIs are never fetched; their state is set directly.
        String a = "http://127.0.0.1/a.mp3";
        String b = "http://127.0.0.1/b.mp3";
        service.setPath(a, "/cache/a.mp3");
        service.setDownloaded(a, true);
        service.setProgressWithStatus(a, 42, CacheState.PLAYING);
        service.setStatus(b, CacheState.QUEUED);
        service.setProgress(b, 7);
        send("SAVE_CACHE", "FILENAME", "Audio65453_cache.dat");
        runStarted();
        send("LOAD_CACHE", "FILENAME", "Audio65453_cache.dat");
        runStarted();
        // Only the last two entries are compared, leaving out whatever was broadcast before the
        // save.
        assertEquals(Arrays.asList("SAVED", "LOADED"), received().subList(received().size() - 2, received().size()));
        assertEquals("/cache/a.mp3", service.getPath(a));
        assertTrue(service.isCached(a));
        assertEquals(CacheState.PLAYING, service.getStatus(a));
        assertEquals(42, service.getItem(a).progress);
        assertEquals(CacheState.QUEUED, service.getStatus(b));
        assertFalse(service.isCached(b));
        assertEquals(7, service.getItem(b).progress);

        // Another screen's file: the loaded one is saved first, a file not written yet loads empty.
        service.setStatus(a, CacheState.PAUSED);
        service.queueLoad("Audio74199_cache.dat");
        runStarted();
        runStarted();
        assertFalse(service.contains(a));
        service.queueLoad("Audio65453_cache.dat");
        runStarted();
        runStarted();
        // PAUSED, set after the first load, shows that switching files saved that state before
        // loading the empty one.
        assertEquals(CacheState.PAUSED, service.getStatus(a));

        // Written to the app's private files under the name the load then asks for.
        try (FileOutputStream out = app.openFileOutput("broken_cache.dat", Context.MODE_PRIVATE)) {
            out.write("not a cache file".getBytes());
        }
        broadcasts.clear();
        send("LOAD_CACHE", "FILENAME", "broken_cache.dat");
        runStarted();
        // A file that holds no cache gives only ERROR, and the state already in memory stays as it
        // was.
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals(CacheState.PAUSED, service.getStatus(a));
    }
}
