/*
 * Receives TrackMetadata for one item of Audio557369 and writes it into the activity's track info
 * fields. It then refreshes the activity's views, sets showingTrackInfo, notifies the change and
 * shows the dialog. It clears first, so every field is reassigned after clearTrackInfo runs.
 */
package com.cytetix.bestinstrumental;

/**
 * Closes dialog 3 and opens dialog 2 for the item. A null metaData sets artist, album and year to
 * empty strings rather than null.
 */
final class Audio557369_TrackMetadataCallback implements InfoCallback {
    final Audio557369 audio;
    final AudioItem item;

    Audio557369_TrackMetadataCallback(Audio557369 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackMetadata metaData) {
        this.audio.removeDialog(Audio557369.DIALOG_GETTING_TRACK_INFO);
        this.audio.clearTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        if (metaData != null) {
            this.audio.trackInfoArtist = metaData.artist;
            this.audio.trackInfoAlbum = metaData.album;
            this.audio.trackInfoYear = metaData.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Shoutcast is always cleared, and title and description come from the item rather than
        // the metadata.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Views are refreshed only after all six fields are assigned.
        this.audio.refreshTrackInfoViews();
        // showingTrackInfo is already true when notifyTrackInfoChanged runs, so notified code sees
        // the info as showing.
        this.audio.showingTrackInfo = true;
        this.audio.notifyTrackInfoChanged();
        this.audio.showDialog(Audio557369.DIALOG_TRACK_INFO);
    }
}
