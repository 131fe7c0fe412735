package com.cydevia.laguseventeen;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to the shared folder
 * of that sound type as an entry of the media store and sets it. Broadcasts RINGTONE_SET,
 * or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.cydevia.laguseventeen.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.cydevia.laguseventeen.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.cydevia.laguseventeen.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.cydevia.laguseventeen.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.cydevia.laguseventeen.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Intent result = new Intent(BROADCAST_ERROR);
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                if (item != null && setSound(item, folder, type)) {
                    result = new Intent(BROADCAST_RINGTONE_SET);
                }
            }
            catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the media store did not take the copy.
     */
    private boolean setSound(final AudioItem item, final String folder, final int type) throws IOException {
        String name = item.file.substring(item.file.lastIndexOf('/') + 1);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final boolean scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scopedStorage) {
            // The media store makes the file in the sound type's folder; the track is written through its uri.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectoryName(type));
        }
        else {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
            if (! directory.isDirectory() && ! directory.mkdirs()) throw new IOException("Cannot create " + directory);
            File copy = new File(directory, name);
            write(item, folder, new FileOutputStream(copy));
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            // The media store keeps one row per path, so a copy set before is registered afresh.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {copy.getAbsolutePath()});
        }
        Uri uri = resolver.insert(table, values);
        if (uri == null) return false;
        if (scopedStorage) write(item, folder, resolver.openOutputStream(uri));

        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Copies the track to the given stream and closes it.
     */
    private void write(final AudioItem item, final String folder, final OutputStream out) throws IOException {
        try {
            InputStream in = open(item, folder);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                in.close();
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * An asset lives in the playlist's asset folder, a URL track is read over the network and any
     * other track is a file path.
     */
    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.file : item.file);
        }
        if (item.file.startsWith("http://") || item.file.startsWith("https://")) {
            return new URL(item.file).openStream();
        }
        return new FileInputStream(item.file);
    }

    private static String getDirectoryName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM: return Environment.DIRECTORY_ALARMS;
            default: return Environment.DIRECTORY_RINGTONES;
        }
    }

}
