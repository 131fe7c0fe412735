package com.cydevia.laguseventeen;

import android.os.AsyncTask;

/**
 * The common type of the screen's running track info lookup, so one field can hold and cancel
 * whichever kind is running. P is what the lookup reads, R what it delivers.
 */
abstract class TrackInfoAsyncTask<P, R> extends AsyncTask<P, Void, R> {
}
