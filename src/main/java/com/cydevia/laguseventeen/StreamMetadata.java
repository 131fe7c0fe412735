package com.cydevia.laguseventeen;

/**
 * A live stream's status as its Shoutcast server reports it.
 */
final class StreamMetadata {

    /** Stands for "no status"; the screen tells it apart by identity. */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    private final String streamName;
    int onlineFlag;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    StreamMetadata(final String streamName) {
        this.streamName = streamName;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title the server announces; never null. */
    String getStreamName() {
        return streamName;
    }

}
