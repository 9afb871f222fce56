/*
 * Runs SetRingtoneService's onHandleIntent directly for one AudioItem and checks the result
 * through the platform. The default sound URI that RingtoneManager holds for the type is resolved
 * through the content resolver to a file path. That file's bytes must equal the source: a remote
 * file fetched from Stations, or a bundled asset under the item's folder. setUp records the action
 * of each of the service's two local broadcasts, so the tests also count the successes and errors
 * per call.
 */
package com.ixlevan.usaclassicrock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A playlist item becomes the default ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private Context context;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Stations.start();
        context = RuntimeEnvironment.getApplication();
        // Only the service's two actions are recorded, by name and in order.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as the screen does. */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);
        // The service is built and created, and onHandleIntent runs on this thread. The main
        // looper is then idled so the service's local broadcasts reach the receiver before
        // setSound returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4096 bytes at a time until read returns -1 at end of stream, and closes the
        // stream here.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** The file that the default sound of this type points at, through the media store. */
    private byte[] defaultSound(int type) throws Exception {
        // A null URI means no default sound was set for this type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertNotNull(uri);
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(cursor.moveToFirst());
        return read(new FileInputStream(new File(cursor.getString(0))));
    }

    @Test
    public void aFileItemBecomesTheDefaultSound() throws Exception {
        String url = Stations.url("/audio/highway.mp3");
        setSound(new AudioItem(url, "Endless Highway", "", AudioItem.TrackType.FILE), "",
                RingtoneManager.TYPE_NOTIFICATION);
        // The notification sound must be a byte-for-byte copy of the remote file.
        assertArrayEquals(read(new URL(url).openStream()), defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // An asset item names its file relative to the folder, so intro.mp3 is read from
        // Radio99418/radio_playlist_0/intro.mp3.
        setSound(new AudioItem("intro.mp3", "Station Intro", "", AudioItem.TrackType.ASSET),
                "Radio99418/radio_playlist_0", RingtoneManager.TYPE_ALARM);
        assertArrayEquals(read(context.getAssets().open("Radio99418/radio_playlist_0/intro.mp3")),
                defaultSound(RingtoneManager.TYPE_ALARM));
        // Two successful calls give two RINGTONE_SET broadcasts, in order.
        assertEquals(2, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(1));
    }

    @Test
    public void aLiveStreamGivesAnError() {
        setSound(new AudioItem(Stations.url("/live/classic/stream"), "Classic Rock Live", "",
                AudioItem.TrackType.STREAM), "", RingtoneManager.TYPE_RINGTONE);
        // A live stream cannot become a ringtone: the default ringtone stays unset and only an
        // error is broadcast.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertEquals(1, broadcasts.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, broadcasts.get(0));
    }
}
