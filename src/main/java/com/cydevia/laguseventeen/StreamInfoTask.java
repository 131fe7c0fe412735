package com.cydevia.laguseventeen;
class StreamInfoTask extends TrackInfoAsyncTask<String> { StreamInfoTask(StreamMetadataFetcher.Listener l) { } @Override protected Object doInBackground(String... p) { return null; } }
