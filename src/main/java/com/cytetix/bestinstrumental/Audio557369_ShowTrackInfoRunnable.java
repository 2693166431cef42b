/*
 * Runnable that swaps Audio557369's progress dialog for its track info dialog using only the
 * captured item. It removes DIALOG_GETTING_TRACK_INFO, clears and notifies, and then writes the
 * item's title and description with empty strings for the rest. It then refreshes the views, marks
 * the info as showing and opens DIALOG_TRACK_INFO.
 */
package com.cytetix.bestinstrumental;

/**
 * Shows dialog 2 with only the item's title and description, clearing the other track info fields.
 */
final class Audio557369_ShowTrackInfoRunnable implements Runnable {
    /**
     * The activity whose fields and dialogs run() changes directly; the item supplies title and
     * description.
     */
    final Audio557369 audio;
    final AudioItem item;

    Audio557369_ShowTrackInfoRunnable(Audio557369 activity, AudioItem audioItem) {
        this.audio = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio557369.DIALOG_GETTING_TRACK_INFO);
        this.audio.clearTrackInfo();
        // Here notifyTrackInfoChanged runs before the fields are filled, whereas in
        // Audio557369_TrackMetadataCallback it runs after showingTrackInfo is set.
        this.audio.notifyTrackInfoChanged();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The refresh follows all six assignments and precedes showDialog, so the dialog opens on
        // current views.
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio557369.DIALOG_TRACK_INFO);
    }
}
