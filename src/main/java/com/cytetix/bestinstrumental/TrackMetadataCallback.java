package com.cytetix.bestinstrumental;

final class TrackMetadataCallback implements InfoCallback {
	final Audio557385 m;
	final AudioItem item;

	TrackMetadataCallback(Audio557385 m, AudioItem item) {
		this.m = m;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown.
		m.removeDialog(3);
		m.clearTrackInfo();

		m.trackInfoTitle = item.title;

		// Null metadata leaves artist, album and year as empty strings, never null.
		if (metadata != null) {
			m.trackInfoArtist = metadata.artist;
			m.trackInfoAlbum = metadata.album;
			m.trackInfoYear = metadata.year;
		} else {
			m.trackInfoArtist = "";
			m.trackInfoAlbum = "";
			m.trackInfoYear = "";
		}

		m.trackInfoShoutcast = "";
		m.trackInfoDescription = item.description;
		// All fields are set before refreshTrackInfoViews and showDialog(2) read them.
		m.refreshTrackInfoViews();

		m.showingTrackInfo = true;
		m.notifyTrackInfoChanged();
		m.showDialog(2);
	}
}
