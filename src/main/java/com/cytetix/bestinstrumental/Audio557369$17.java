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
    public final void onTrackInfo(TrackMetadata metaData) {
        this.audio.removeDialog(3);
        Audio557369.access$5300(this.audio);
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
        Audio557369.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio557369.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
