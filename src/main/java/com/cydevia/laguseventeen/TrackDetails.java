package com.cydevia.laguseventeen;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year of a track, as read from its media metadata. Any of them may be null.
 */
final class TrackDetails {

    String artist;
    String album;
    String year;

    /**
     * Reads the three fields from a retriever whose data source is already set.
     */
    static TrackDetails from(final MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

}
