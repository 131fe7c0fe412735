package com.cydevia.laguseventeen;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports the failure; no track info dialog opens.
 */
final class AudioTrackErrorRunnable implements Runnable {

    final Audio498496 audio;

    AudioTrackErrorRunnable(final Audio498496 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio498496.DIALOG_GETTING_TRACK_INFO);
        // Toast needs a thread with a Looper, so post this runnable to the UI thread.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
