/*
 * Fills the activity's track-info fields from the track and the loaded metadata. It then refreshes
 * the views, marks track info as shown, calls notifyTrackInfoChanged and opens the track-info
 * dialog.
 */
package com.cytetix.bestinstrumental;

final class TrackInfoReadyCallback implements InfoCallback {

	final Audio557307 activity;
	final AudioItem          track;
	
	TrackInfoReadyCallback(Audio557307 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onInfoLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown. The fields are reset and then filled
		// before refreshTrackInfoViews reads them.
		activity.removeDialog(Audio557307.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		
		activity.trackInfoTitle = track.title;
		
		// Null metadata still opens the dialog, with artist, album and year set to empty strings.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		
		activity.trackInfoDescription = track.description;
		
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.notifyTrackInfoChanged();
		activity.showDialog(Audio557307.DIALOG_TRACK_INFO);
	}
}
