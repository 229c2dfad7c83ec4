/*
 * Robolectric tests for three background loaders: MetadataLoadTask reads tags from an asset
 * descriptor, FileInfoTask from a file path, and RemoteInfoTask reads listener status from a
 * stream's host. Each test sets up input first, either as canned metadata in
 * ShadowMediaMetadataRetriever or as a local HttpServer. It then calls execute and idles the main
 * looper so the task's result reaches the callback, which stores it in an AtomicReference for the
 * assertions. The server answers only /7.html while the tasks are given a /stream URL, so these
 * tests expect RemoteInfoTask to read its status page from /7.html on the same host.
 */
package com.selrofen.app;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Set by serve() and stopped after each test; it stays null in tests that start no server.
     */
    private HttpServer server;
    /**
     * The method reference trackInfo::set is the task's callback. The field stays null if no
     * result is delivered, which cancelStopsDelivery relies on.
     */
    private final AtomicReference<TrackInfo> trackInfo = new AtomicReference<>();
    private final AtomicReference<StreamMetadata> metadata = new AtomicReference<>();

    @Before
    public void runTasksInPlace() {
        // doInBackground runs inside execute(); the result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        // A test that stops its own server also nulls this field, so stop is not called twice.
        if (server != null) server.stop(0);
    }

    @Test
    public void readsTagsOfABundledTrack() throws Exception {
        // An empty temporary file gives a real descriptor with offset 0 and length 0 for the
        // shadow to key on.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The key uses the same descriptor, offset and length as afd, so it matches only if the
        // task passes all three to the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only the album artist key is set, yet getArtist must return "Band", so for bundled
        // tracks the artist is expected to come from this key.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new MetadataLoadTask(trackInfo::set).execute(afd);
        // The overridden executor has already run doInBackground, and idling runs the posted
        // result on the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Band", trackInfo.get().getArtist());
        assertEquals("First", trackInfo.get().getAlbum());
        assertEquals("1999", trackInfo.get().getYear());
    }

    @Test
    public void readsTagsOfALocalFile() {
        String path = "/music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Second");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");

        new FileInfoTask(trackInfo::set).execute(path);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Singer", trackInfo.get().getArtist());
        assertEquals("Second", trackInfo.get().getAlbum());
        assertEquals("2004", trackInfo.get().getYear());
    }

    @Test
    public void unreadableFileGivesEmptyTrackInfo() {
        // With this exception set, the retriever throws on this path, and the task must still
        // deliver a result instead of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"), new IllegalArgumentException("unreadable"));

        new FileInfoTask(trackInfo::set).execute("/music/bad.mp3");
        shadowOf(Looper.getMainLooper()).idle();

        // assertSame requires empty() to hand out one shared instance.
        assertSame(TrackInfo.empty(), trackInfo.get());
    }

    @Test
    public void readsTheStatusOfALiveStream() throws Exception {
        // By the assertions below, the fields are current 5, status 1, peak 9, max 32, unique 4
        // and bitrate 128. The title is everything after the sixth comma, and the HTML wrapper is
        // expected to be stripped.
        int port = serve("<html><body>5,1,9,32,4,128,Song, with comma</body></html>");

        new RemoteInfoTask(metadata::set).execute("http://127.0.0.1:" + port + "/stream");
        shadowOf(Looper.getMainLooper()).idle();

        StreamMetadata md = metadata.get();
        assertEquals("Song, with comma", md.getSongTitle());
        assertEquals(1, md.getStatus());
        assertEquals(5, md.getCurrentListeners());
        assertEquals(9, md.getPeakListeners());
        assertEquals(32, md.getMaxListeners());
        assertEquals(4, md.getUniqueListeners());
        assertEquals(128, md.getBitrate());
    }

    @Test
    public void garbageStatusGivesEmpty() throws Exception {
        // With no commas there are no numeric fields, so the whole result must be the shared empty
        // instance.
        int port = serve("<html><body>not a status</body></html>");

        new RemoteInfoTask(metadata::set).execute("http://127.0.0.1:" + port + "/stream");
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(StreamMetadata.empty(), metadata.get());
    }

    @Test
    public void unreachableServerGivesEmpty() throws Exception {
        // The server is started only to get a free port, then stopped so the connection is
        // refused.
        int port = serve("");
        server.stop(0);
        server = null;

        new RemoteInfoTask(metadata::set).execute("http://127.0.0.1:" + port + "/stream");
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(StreamMetadata.empty(), metadata.get());
    }

    @Test
    public void cancelStopsDelivery() throws Exception {
        int port = serve("5,1,9,32,4,128,Song");

        RemoteInfoTask task = (RemoteInfoTask) new RemoteInfoTask(metadata::set).execute("http://127.0.0.1:" + port + "/stream");
        // doInBackground has already run inline, but a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so the callback never fires.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(metadata.get());
    }

    private int serve(String status) throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Any other path, /stream included, gets the server's default 404.
        server.createContext("/7.html", exchange -> {
            byte[] body = status.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }
}
