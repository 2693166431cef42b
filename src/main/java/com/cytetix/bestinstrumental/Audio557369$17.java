package com.cytetix.bestinstrumental;

/**
 * Closes dialog 3 and opens dialog 2 for the item. A null metaData sets artist, album and year to
 * empty strings rather than null.
 */
final class Audio557369$17 implements InfoCallback {
    final Audio557369 audio;
    final AudioItem item;

    Audio557369$17(Audio557369 this$0, AudioItem audioItem) {
        this.audio = this$0;
        this.item = audioItem;
    }

    @Override // com.cytetix.bestinstrumental.InfoCallback
    public final void onInfoLoaded(TrackMetadata metaData) {
        this.audio.removeDialog(3);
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
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.notifyTrackInfoChanged();
        this.audio.showDialog(2);
    }
}
