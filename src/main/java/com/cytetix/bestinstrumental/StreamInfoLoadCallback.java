/*
 * Hands a stream lookup's outcome back to the Audio557385 activity, passing on the track this
 * callback was created for, since the callback interface itself carries no track.
 */
package com.cytetix.bestinstrumental;

final class StreamInfoLoadCallback implements StreamInfoTask.LoadCallback {
	final Audio557385 activity;
	final AudioItem item;

	StreamInfoLoadCallback(Audio557385 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		activity.showTrackInfo(item, trackInfo);
	}

	/**
	 * Statuses NOT_A_STATUS_PAGE and NO_ANSWER both record the URL in lastFailedUrl. All other
	 * statuses are ignored.
	 */
	@Override
	public final void onStatus(String url, int status) {
		switch (status) {
		case StreamInfoTask.NOT_A_STATUS_PAGE:
		case StreamInfoTask.NO_ANSWER:
			activity.lastFailedUrl = url;
		}
	}
}
