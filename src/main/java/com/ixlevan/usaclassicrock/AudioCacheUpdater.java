package com.ixlevan.usaclassicrock;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Foreground-started service that records, for action SET_DOWNLOADED, the download of KEY in the
 * cache file AUDIO_CACHE_FILENAME (its registered map, else the map in that file, else a new one)
 * and saves that file. Broadcasts AudioCacheUpdater.broadcast.SAVED or ERROR with the start
 * intent's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setItemPersistent(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, filename);
        } catch (Exception e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.ixlevan.usaclassicrock.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
