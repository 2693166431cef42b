/*
 * Runnable for a failed track info fetch on Audio557311: it removes the progress dialog and shows
 * a long toast with the unable_to_get_track_info text.
 */
package com.cytetix.bestinstrumental;

import android.widget.Toast;

final class Audio557311_TrackInfoFailureRunnable
  implements Runnable
{
  final Audio557311 activity;

  Audio557311_TrackInfoFailureRunnable(Audio557311 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio557311.DIALOG_GETTING_TRACK_INFO);
    // The track info fields are left untouched.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
