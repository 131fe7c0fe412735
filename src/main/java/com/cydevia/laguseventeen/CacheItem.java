package com.cydevia.laguseventeen;
public class CacheItem { public boolean pinned; public String filename; public CacheState state = CacheState.NONE; static CacheItem empty() { return new CacheItem(); }
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED } }
