/*
 * Closes the track-info progress and loading dialogs and resets the track info state. It then sets
 * the Audio498496 info fields from the item's title and description, blanks the rest, and shows
 * the info dialog. The fields are written before updateTrackInfo and showDialog, so the dialog
 * shows this item rather than leftover values.
 */
package com.cydevia.laguseventeen;

/**
 * Shows the track info dialog with only the item's title and description, all looked-up fields blank.
 */
final class AudioFallbackRunnable implements Runnable {

    final Audio498496 audio;
    final AudioItem item;

    AudioFallbackRunnable(final Audio498496 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio498496.DIALOG_GETTING_TRACK_INFO);
        audio.dismissLoadingDialog();
        audio.resetTrackInfoState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio498496.DIALOG_TRACK_INFO);
    }

}
