package com.cydevia.laguseventeen;
import android.content.res.AssetFileDescriptor;
class AssetTrackInfoTask extends TrackInfoAsyncTask<AssetFileDescriptor> { AssetTrackInfoTask(TrackDetailsCallback cb) { } @Override protected Object doInBackground(AssetFileDescriptor... p) { return null; } }
