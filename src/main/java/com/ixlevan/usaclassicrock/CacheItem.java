package com.ixlevan.usaclassicrock;

/**
 * One entry of an AudioCacheMap: the cached file of one URI and its state.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, READY, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** The file is downloaded and kept until it is deleted. */
    public boolean persistent;
    /** Name of the cached file in the cache directory. */
    public String fileName = "";
    public int size;
    public String tempPath;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
