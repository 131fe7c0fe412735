package com.cydevia.laguseventeen;

/**
 * Receives a track's details on the main thread; null when they could not be read.
 */
interface TrackDetailsCallback {

    void onResult(TrackDetails result);

}
