package com.cydevia.laguseventeen;

/**
 * The item operations of the audio cache, as AudioCacheService offers them to its clients.
 */
public interface AudioCacheApi {

    void setItemStatus(String key, CacheItem.CacheState newState);

    void setItemStatusProgress(String key, int progress, CacheItem.CacheState newState);

    void setItemFlag(String key, boolean flag);

    void setItemSize(String key, int size);

    CacheItem getItem(String key);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newState);
    }
}
