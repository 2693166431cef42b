package com.cytetix.bestinstrumental;

/**
 * Shows dialog 2 with only the item's title and description, clearing the other track info fields.
 */
final class Audio557369$18 implements Runnable {
    final Audio557369 audio;
    final AudioItem item;

    Audio557369$18(Audio557369 this$0, AudioItem audioItem) {
        this.audio = this$0;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        // Here notifyTrackInfoChanged runs before the fields are filled, whereas in Audio557369$17
        // it runs after showingTrackInfo is set.
        this.audio.notifyTrackInfoChanged();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
