package com.cytetix.bestinstrumental;

/**
 * Shows the track info dialog using only the information of the audio item.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio557385 m;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio557385 m, AudioItem item) {
		this.m = m;
		this.item = item;
	}

	@Override
	public final void run() {
		m.removeDialog(3);
		m.clearTrackInfo();
		// Artist, album and year are always empty here. Only the item's title and description are
		// used.
		m.notifyTrackInfoChanged();

		m.trackInfoTitle = item.title;
		m.trackInfoArtist = "";
		m.trackInfoAlbum = "";
		m.trackInfoYear = "";
		m.trackInfoShoutcast = "";
		m.trackInfoDescription = item.description;
		m.refreshTrackInfoViews();

		m.showingTrackInfo = true;
		// The track info fields are assigned before dialog 2 is shown.
		m.showDialog(2);
	}
}
