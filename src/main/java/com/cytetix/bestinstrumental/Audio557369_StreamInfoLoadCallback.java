/*
 * Callback handed to a StreamInfoTask for one item of Audio557369. onLoaded hands the result, with
 * the captured item, to the activity's showTrackInfo. onStatus stores the reported URL in
 * lastFailedUrl for some failure statuses.
 */
package com.cytetix.bestinstrumental;

/**
 * Forwards loaded track info to Audio557369, together with the item captured when this callback
 * was created.
 */
final class Audio557369_StreamInfoLoadCallback implements StreamInfoTask.LoadCallback {
    final Audio557369 audio;
    final AudioItem item;

    Audio557369_StreamInfoLoadCallback(Audio557369 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo trackInfo) {
        this.audio.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onStatus(String url, int errorId) {
        // NO_ANSWER and NOT_A_STATUS_PAGE record the url in lastFailedUrl; any other id is ignored.
        switch (errorId) {
            case StreamInfoTask.NOT_A_STATUS_PAGE:
                this.audio.lastFailedUrl = url;
                return;
            // HTTP_ERROR shares the default branch, so it leaves lastFailedUrl as it was, just
            // like an unknown id.
            case StreamInfoTask.HTTP_ERROR:
            default:
                return;
            case StreamInfoTask.NO_ANSWER:
                this.audio.lastFailedUrl = url;
                return;
        }
    }
}
