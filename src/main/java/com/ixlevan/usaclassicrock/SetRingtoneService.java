/*
 * Turns one playlist item into a system sound on a worker thread. onHandleIntent reads the item,
 * its asset folder and the sound type from the intent, and lets only items with a bundled asset or
 * a remote file go on to setSound. setSound opens the source, adds a media store row, asks that
 * row for the file path the store assigned, copies the bytes there and makes the row the default
 * for the type. Its boolean result picks which broadcast is sent.
 */
package com.ixlevan.usaclassicrock;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound: adds a sound to
 * the media store (in the shared Ringtones, Notifications or Alarms folder), copies the bundled
 * asset or remote file into it and sets it with RingtoneManager. Tells the screen with a local broadcast,
 * RINGTONE_SET or ERROR (a live stream or a list has no file to copy).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Callers must build intents with these constants; listeners must filter on the two broadcast
     * actions.
     */
    static final String KEY_PREFIX = "com.ixlevan.usaclassicrock.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = KEY_PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = KEY_PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = KEY_PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = KEY_PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = KEY_PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the item becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A null item or uri, a live stream or a list skips the copy, so ERROR is sent.
        if (item != null && item.uri != null
                && (item.isAsset() || item.type == AudioItem.TrackType.FILE)) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION picks Notifications and TYPE_ALARM picks Alarms; any other value picks
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // Keeps the text after the last slash, so "sounds/bell.mp3" gives "bell.mp3"; with no
        // slash, lastIndexOf is -1 and the whole uri is used.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // With folder "tracks" and uri "a.mp3" the asset is "tracks/a.mp3"; a null or empty folder
        // opens the uri alone.
        InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream();
        try {
            // The media store names the file; before Android 10 the app names it.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type comes from the name's extension and may be null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                values.put(MediaStore.MediaColumns.DATA,
                        new File(Environment.getExternalStoragePublicDirectory(directory), name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            // The file's path is read back from the new row, so the copy lands where the row
            // points on every Android version.
            Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor == null) {
                return false;
            }
            File file;
            try {
                if (!cursor.moveToFirst()) {
                    return false;
                }
                file = new File(cursor.getString(0));
            } finally {
                cursor.close();
            }
            // The public folder may not exist yet; if it cannot be made, FileOutputStream throws
            // instead.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 only at the end of the source, so the whole file is copied.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            // The default is switched only after the copy has finished.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            // The source is closed on every path, the early false returns included.
            in.close();
        }
    }
}
