package com.cydevia.laguseventeen;
class StreamMetadata { private static final StreamMetadata EMPTY = new StreamMetadata(); static StreamMetadata empty() { return EMPTY; } String getStreamName() { return ""; } int onlineFlag, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate; }
