package com.cydevia.laguseventeen;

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
        final String file = params[0];
        return TrackDetails.read(retriever -> {
            // The path form reads local files only; a URL needs the form with request headers.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                retriever.setDataSource(file, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(file);
            }
        });
    }

    @Override
    protected void onPostExecute(final TrackDetails result) {
        callback.onResult(result);
    }

}
