package com.cydevia.laguseventeen;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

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
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset is a slice of the package file, so the offset and length select it.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackDetails.from(retriever);
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for data it can't read.
            return null;
        }
        finally {
            try {
                retriever.release();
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
