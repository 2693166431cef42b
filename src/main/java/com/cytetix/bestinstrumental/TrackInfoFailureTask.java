/*
 * Runnable that closes the track-info progress dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.cytetix.bestinstrumental;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {

	final Audio557307 activity;
	
	TrackInfoFailureTask(Audio557307 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio557307.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
