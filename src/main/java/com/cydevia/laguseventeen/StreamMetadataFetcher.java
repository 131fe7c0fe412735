package com.cydevia.laguseventeen;
class StreamMetadataFetcher { interface Listener { void onMetadata(StreamMetadata result); void onError(String url, int error); } }
