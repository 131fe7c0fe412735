package com.cydevia.laguseventeen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the entry
 * KEY gets the file PATH and is flagged DOWNLOADED, and the file is saved. The result carries
 * the extras it was started with, so the service can still send the autoplay intent.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 6002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cydevia.laguseventeen.extra.KEY");
        String path = intent.getStringExtra("com.cydevia.laguseventeen.extra.PATH");
        String result = "ERROR";
        try {
            // A map still registered (in use, or waiting for its save) is updated in place
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }
        Intent broadcast = new Intent("com.cydevia.laguseventeen.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
