package com.cydevia.laguseventeen;

import java.io.IOException;

/**
 * Looks up a live stream's Shoutcast status. The listener always gets onMetadata: the status, or
 * after onError the empty metadata, so the info dialog opens either way.
 */
final class StreamInfoTask extends TrackInfoAsyncTask<String, StreamMetadata> {

    private final StreamMetadataFetcher.Listener listener;
    // Written in doInBackground; AsyncTask makes them visible to onPostExecute.
    private String url;
    private int error;

    StreamInfoTask(final StreamMetadataFetcher.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(final String... params) {
        url = params[0];
        try {
            StreamMetadata result = StreamMetadataFetcher.parse(StreamMetadataFetcher.fetch(url));
            if (result == null) error = StreamMetadataFetcher.ERROR_PARSE;
            return result;
        }
        catch (IOException e) {
            error = StreamMetadataFetcher.ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final StreamMetadata result) {
        if (result != null) {
            listener.onMetadata(result);
        }
        else {
            listener.onError(url, error);
            listener.onMetadata(StreamMetadata.empty());
        }
    }

}
