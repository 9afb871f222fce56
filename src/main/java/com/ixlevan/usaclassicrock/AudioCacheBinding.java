package com.ixlevan.usaclassicrock;

/**
 * What a bound client sees of the audio cache service.
 */
public interface AudioCacheBinding {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
