package com.cydevia.laguseventeen;
public interface AudioCacheApi { void setItemStatus(String key, CacheItem.CacheState s); void setItemStatusProgress(String key, int progress, CacheItem.CacheState s); void setItemFlag(String key, boolean flag); void setItemSize(String key, int size); CacheItem getItem(String key);
    interface StatusListener { void onStatusChanged(String key, CacheItem.CacheState newState); } }
