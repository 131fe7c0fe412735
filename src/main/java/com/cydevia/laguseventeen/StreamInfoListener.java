package com.cydevia.laguseventeen;

final class StreamInfoListener implements StreamMetadataFetcher.Listener {

    final Audio498496 audio;
    final AudioItem item;

    StreamInfoListener(final Audio498496 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(final StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onError(final String url, final int error) {
        // Only parse and connection errors store the URL, and other errors keep the previous
        // lastBadHtml.
        if (error == StreamMetadataFetcher.ERROR_PARSE || error == StreamMetadataFetcher.ERROR_CONNECTION) {
            audio.lastBadHtml = url;
        }
    }

}
