package com.cydevia.laguseventeen;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the media metadata of a bundled asset. The descriptor is closed when the lookup ends.
 */
final class AssetTrackInfoTask extends TrackInfoAsyncTask<AssetFileDescriptor, TrackDetails> {

    private final TrackDetailsCallback callback;

    AssetTrackInfoTask(final TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(final AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        try {
            // An asset is a slice of the package file, so the offset and length select it.
            return TrackDetails.read(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        }
        finally {
            try {
                afd.close();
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
