package com.cydevia.laguseventeen;
class FileTrackInfoTask extends TrackInfoAsyncTask<String> { FileTrackInfoTask(TrackDetailsCallback cb) { } @Override protected Object doInBackground(String... p) { return null; } }
