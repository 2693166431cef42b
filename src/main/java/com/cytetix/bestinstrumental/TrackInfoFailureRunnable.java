package com.cytetix.bestinstrumental;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audio557385 m;

	TrackInfoFailureRunnable(Audio557385 m) {
		this.m = m;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed, and the failure is shown as a long toast instead.
		m.removeDialog(3);
		// m serves as the Context. Toast needs a thread with a Looper to show.
		final Toast toast = Toast.makeText(m, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG);
		toast.show();
	}
}
