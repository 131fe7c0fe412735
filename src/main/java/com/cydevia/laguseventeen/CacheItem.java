package com.cydevia.laguseventeen;

/**
 * One entry of an audio cache map, keyed there by the URI of the audio file.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Set while the downloaded file is kept in the cache folder.
     */
    public boolean pinned;

    /**
     * The name of the file in the cache folder, or "" when none was given yet.
     */
    public String filename = "";

    public CacheState state = CacheState.NONE;

    public int progress;

    public int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
