package com.ixlevan.usaclassicrock;

import android.os.Environment;

/**
 * The two conditions of the cache sync: downloaded files are kept while the storage is mounted,
 * and queued items are downloaded while there is a network.
 */
public class PlaybackCacheHelper {

    public static boolean isKeepCachedEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return NetworkState.isAvailable();
    }
}
