package com.cytetix.bestinstrumental;

/**
 * Shows only the title and description, with all other fields empty.
 */
final class TrackInfoFallbackTask implements Runnable {

	final Audio557307 activity;
	final AudioItem          track;
	
	TrackInfoFallbackTask(Audio557307 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio557307.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		// This notification runs right after the reset, before the fields are filled and before
		// showingTrackInfo is set. No notification follows.
		activity.notifyTrackInfoChanged();
		
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = track.description;
		
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio557307.DIALOG_TRACK_INFO);
	}
}
