package com.cydevia.laguseventeen;

final class AudioDownloadListener implements StreamMetadataFetcher.Listener {

    final Audio498496 audio;
    final AudioItem item;

    AudioDownloadListener(final Audio498496 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(final StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public void onError(final String html, final int error) {
        // Only errors -3 and -1 store the HTML, and other errors keep the previous lastBadHtml.
        if (error == -3 || error == -1) {
            audio.lastBadHtml = html;
        }
    }

}
