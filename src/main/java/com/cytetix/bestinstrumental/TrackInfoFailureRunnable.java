package com.cytetix.bestinstrumental;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio557385 activity;

	TrackInfoFailureRunnable(Audio557385 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed, and the failure is shown as a long toast instead.
		activity.removeDialog(3);
		// Toast needs a thread with a Looper to show.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
