package com.cytetix.bestinstrumental;

final class StreamInfoLoadCallback implements StreamInfoTask.LoadCallback {
	final Audio557385 m;
	final AudioItem item;

	StreamInfoLoadCallback(Audio557385 m, AudioItem item) {
		this.m = m;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo trackInfo) {
		m.showTrackInfo(item, trackInfo);
	}

	/**
	 * Statuses -3 and -1 both record the URL in lastBadHtml. All other statuses are ignored.
	 */
	@Override
	public final void onStatus(String url, int status) {
		switch (status) {
		case -3:
		case -1:
			m.lastBadHtml = url;
		}
	}
}
