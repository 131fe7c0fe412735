package com.cydevia.laguseventeen;
import android.os.AsyncTask;
class FileDeleter extends AsyncTask<String, Void, Boolean> { private final DeleteCallback cb; FileDeleter(DeleteCallback cb) { this.cb = cb; } @Override protected Boolean doInBackground(String... p) { return new java.io.File(p[0]).delete(); } @Override protected void onPostExecute(Boolean r) { cb.onResult(r); }
    interface DeleteCallback { void onResult(boolean result); } }
