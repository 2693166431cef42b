/*
 * Shows the track-info dialog using only the audio item: title and description come from the item,
 * and artist, album, year and shoutcast are set to empty strings before the views are refreshed
 * and dialog 2 is shown.
 */
package com.cytetix.bestinstrumental;

/**
 * Shows the track info dialog using only the information of the audio item.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio557385 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio557385 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Listeners are notified here, before the new values are assigned, so they see the cleared
		// state.
		activity.clearTrackInfo();
		activity.notifyTrackInfoChanged();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
