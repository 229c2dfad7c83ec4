/*
 * Tests SetRingtoneService by running its onHandleIntent directly with the extras the screens
 * send, then idling the main looper so its broadcasts reach a receiver. The receiver records the
 * action of each broadcast in order. The success test checks, for each sound type, the bytes
 * copied into a media store entry, that entry's flag and folder columns, and the device default
 * for that type. The failure test checks that a missing file produces exactly one ERROR broadcast.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * received is per test instance, and the receiver is registered again before each test, so
     * every test starts with an empty list.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();

    @Before
    public void listenLikeTheScreens() {
        IntentFilter filter = new IntentFilter("com.selrofen.app.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.selrofen.app.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_FOLDER", "Audio65453");
        intent.putExtra("com.selrofen.app.SetRingtoneService.RINGTONE_TYPE", type);
        // The service is created with the intent and then handles it on the test thread. The idle
        // that follows delivers the broadcasts queued to the main looper.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsALocalFileAsEachDefaultSound() throws Exception {
        File track = new File(context.getFilesDir(), "bell.mp3");
        FileOutputStream out = new FileOutputStream(track);
        out.write(new byte[] { 1, 2, 3 });
        out.close();
        // The three bytes in the file make a content check that a copy must match byte for byte.
        AudioItem item = new AudioItem(track.getAbsolutePath(), "Bell", null, PlayerType.FILE);
        // Robolectric's media store hands out file descriptors that need an --add-opens to close;
        // the copies of the three sounds (entries 1 to 3) are caught in memory instead.
        Map<Uri, ByteArrayOutputStream> copies = new HashMap<>();
        for (int id = 1; id <= 3; id++) {
            Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            copies.put(entry, new ByteArrayOutputStream());
            shadowOf(context.getContentResolver()).registerOutputStream(entry, copies.get(entry));
        }

        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM };
        String[] folders = { "Ringtones", "Notifications", "Alarms" };
        // Columns 0 to 2 are the three sound flags in the same order as types, and column 3 is the
        // relative path.
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE,
                MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM,
                MediaStore.MediaColumns.RELATIVE_PATH };
        for (int t = 0; t < types.length; t++) {
            run(item, types[t]);
            // The new default must be one of entries 1 to 3, so that copies.get finds the stream
            // that caught the copy.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[t]);
            assertArrayEquals(new byte[] { 1, 2, 3 }, copies.get(uri).toByteArray());
            Cursor row = context.getContentResolver().query(uri, flags, null, null, null);
            row.moveToFirst();
            for (int f = 0; f < 3; f++) {
                // Only the flag for this type is set. For t = 1, IS_NOTIFICATION is 1 and the
                // other two flags are 0, and the relative path starts with "Notifications".
                assertEquals(f == t ? 1 : 0, row.getInt(f));
            }
            assertTrue(row.getString(3).startsWith(folders[t]));
            row.close();
        }
        // Exactly one RINGTONE_SET per type and no ERROR.
        assertEquals(Arrays.asList("com.selrofen.app.SetRingtoneService.RINGTONE_SET",
                "com.selrofen.app.SetRingtoneService.RINGTONE_SET",
                "com.selrofen.app.SetRingtoneService.RINGTONE_SET"), received);
    }

    @Test
    public void aMissingFileIsAnError() {
        File missing = new File(context.getFilesDir(), "missing.mp3");
        run(new AudioItem(missing.getAbsolutePath(), "Gone", null, PlayerType.FILE),
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(1, received.size());
        assertEquals("com.selrofen.app.SetRingtoneService.ERROR", received.get(0));
    }
}
