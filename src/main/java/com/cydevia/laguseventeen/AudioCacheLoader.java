package com.cydevia.laguseventeen;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads an app-private cache file into a new map, registers it with AudioCacheService under the
 * file's name and reports LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is passed
 * back, since the service merges such a file into its current map.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // IllegalArgumentException: an unknown state name
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.cydevia.laguseventeen.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cydevia.laguseventeen.extra.FILENAME", filename);
        broadcast.putExtra("com.cydevia.laguseventeen.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cydevia.laguseventeen.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * @throws FileNotFoundException when the file does not exist
     */
    static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        FileInputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                data.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.putFromJson(new JSONArray(new String(data.toByteArray(), StandardCharsets.UTF_8)));
        return map;
    }
}
