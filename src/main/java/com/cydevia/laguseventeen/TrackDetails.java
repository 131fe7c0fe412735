package com.cydevia.laguseventeen;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Artist, album and year of a track, as read from its media metadata. Any of them may be null.
 */
final class TrackDetails {

    /** Points a retriever at a track. */
    interface Source {
        void applyTo(MediaMetadataRetriever retriever);
    }

    String artist;
    String album;
    String year;

    /**
     * Reads the details of the track the source names, or null when its data can't be read.
     */
    static TrackDetails read(final Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.applyTo(retriever);
            TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return details;
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for data it can't read.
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

}
