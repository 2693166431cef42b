package com.cytetix.bestinstrumental;

/**
 * Forwards loaded track info to Audio557369, together with the item captured when this callback
 * was created.
 */
final class Audio557369$16 implements StreamInfoTask.LoadCallback {
    final Audio557369 audio;
    final AudioItem item;

    Audio557369$16(Audio557369 this$0, AudioItem audioItem) {
        this.audio = this$0;
        this.item = audioItem;
    }

    @Override // com.cytetix.bestinstrumental.StreamInfoTask.LoadCallback
    public final void onLoaded(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override // com.cytetix.bestinstrumental.StreamInfoTask.LoadCallback
    public final void onStatus(String url, int errorId) {
        // Error ids -1 and -3 record the url in lastBadHtml. Id -2 and any other id are ignored.
        switch (errorId) {
            case -3:
                this.audio.lastBadHtml = url;
                return;
            case -2:
            default:
                return;
            case -1:
                this.audio.lastBadHtml = url;
                return;
        }
    }
}
