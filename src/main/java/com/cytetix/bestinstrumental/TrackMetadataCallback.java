/*
 * Fills the activity's track-info fields from loaded metadata and the item, refreshes the views,
 * then notifies listeners and shows dialog 2.
 */
package com.cytetix.bestinstrumental;

final class TrackMetadataCallback implements InfoCallback {
	final Audio557385 activity;
	final AudioItem item;

	TrackMetadataCallback(Audio557385 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.clearTrackInfo();

		activity.trackInfoTitle = item.title;

		// A null metadata still shows the dialog, with artist, album and year set to empty
		// strings.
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
		activity.trackInfoDescription = item.description;
		// All fields are set before refreshTrackInfoViews and showDialog(2) read them.
		activity.refreshTrackInfoViews();

		activity.showingTrackInfo = true;
		// Unlike the item-only path, notification comes after every field is assigned.
		activity.notifyTrackInfoChanged();
		activity.showDialog(2);
	}
}
