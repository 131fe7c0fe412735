package com.cydevia.laguseventeen;

final class AudioMetadataListener implements TrackDetailsCallback {

    final Audio498496 audio;
    final AudioItem item;

    AudioMetadataListener(final Audio498496 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(final TrackDetails result) {
        // The pending dialogs are closed before the info dialog opens.
        audio.removeDialog(Audio498496.DIALOG_GETTING_TRACK_INFO);
        audio.dismissLoadingDialog();
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so earlier values are not shown.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields are filled and updated before the info dialog opens, so it shows this item's
        // details.
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.resetTrackInfoState();
        audio.showDialog(Audio498496.DIALOG_TRACK_INFO);
    }

}
