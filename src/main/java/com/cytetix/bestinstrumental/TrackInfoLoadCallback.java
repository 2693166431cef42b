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
	public final void onStatus(String html, int status) {
		// Only statuses -3 and -1 keep the HTML in lastBadHtml; other statuses are ignored.
		if (status == -3
				|| status == -1) {
			activity.lastBadHtml = html;
		}
	}
}
