/*
 * Runnable for a failed track info lookup on Audio557369. It removes the progress dialog, leaves
 * the track info fields as they were, and shows a long toast.
 */
package com.cytetix.bestinstrumental;

import android.widget.Toast;

final class Audio557369_TrackInfoFailureRunnable implements Runnable {
    final Audio557369 audio;

    Audio557369_TrackInfoFailureRunnable(Audio557369 activity) {
        this.audio = activity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio557369.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
