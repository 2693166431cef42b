package com.cytetix.bestinstrumental;

/**
 * Forwards the fetched info to the activity for the track this callback was created with.
 */
final class TrackInfoLoadCallback implements StreamInfoTask.LoadCallback {

	final Audio557307 activity;
	final AudioItem          track;
	
	TrackInfoLoadCallback(Audio557307 activity, AudioItem track) {
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onLoaded(TrackInfo result) {
		activity.showTrackInfo(track, result);
	}
	
	@Override
	public final void onStatus(String url, int status) {
		// Only statuses NOT_A_STATUS_PAGE and NO_ANSWER keep the URL in lastFailedUrl; other
		// statuses are ignored.
		if (status == StreamInfoTask.NOT_A_STATUS_PAGE
				|| status == StreamInfoTask.NO_ANSWER) {
			activity.lastFailedUrl = url;
		}
	}
}
