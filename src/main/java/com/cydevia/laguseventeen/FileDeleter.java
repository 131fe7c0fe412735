/*
 * Deletes the given paths on a background thread and passes one combined result to the callback on
 * the main thread.
 */
package com.cydevia.laguseventeen;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true only when paths were given, so a call with no paths reports false.
        boolean result = paths.length > 0;
        for (String path : paths) {
            // The &= still evaluates its right side, so every path is tried even after an earlier
            // one fails or is null.
            result &= path != null && new File(path).delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
