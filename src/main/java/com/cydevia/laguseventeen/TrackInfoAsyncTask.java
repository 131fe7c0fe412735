package com.cydevia.laguseventeen;
import android.os.AsyncTask;
abstract class TrackInfoAsyncTask<P> extends AsyncTask<P, Void, Object> { }
