package com.cydevia.laguseventeen;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under a filename to that app-private file. AudioCacheService
 * registers the map before it starts this service, since the intent carries only the name.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 6001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        showForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent("com.cydevia.laguseventeen.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cydevia.laguseventeen.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(final Context context, final String filename, final AudioCacheMap map) throws IOException, JSONException {
        byte[] data = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Puts a started-in-foreground cache service into the foreground with a small notification
     * on the "audio_cache" channel, which AudioCacheService, the only one to start them, created.
     */
    static void showForeground(final Service service, final int id) {
        String name = service.getString(R.string.audio_manager_notification_channel);
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(name)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
        service.startForeground(id, notification);
    }
}
