/*
 * Runnable for a failed track info fetch on Audio557309: it removes the progress dialog and shows
 * a long toast with the unable_to_get_track_info text.
 */
package com.cytetix.bestinstrumental;

import android.widget.Toast;

final class Audio557309_TrackInfoFailureRunnable
  implements Runnable
{
  final Audio557309 activity;

  Audio557309_TrackInfoFailureRunnable(Audio557309 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio557309.DIALOG_GETTING_TRACK_INFO);
    // The track info fields are left untouched.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
