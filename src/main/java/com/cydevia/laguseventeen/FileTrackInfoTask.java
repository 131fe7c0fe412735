package com.cydevia.laguseventeen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the media metadata of a file path or an http(s) URL.
 */
final class FileTrackInfoTask extends TrackInfoAsyncTask<String, TrackDetails> {

    private final TrackDetailsCallback callback;

    FileTrackInfoTask(final TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(final String... params) {
        String file = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The path form reads local files only; a URL needs the form with request headers.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                retriever.setDataSource(file, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(file);
            }
            return TrackDetails.from(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackDetails result) {
        callback.onResult(result);
    }

}
