package com.cytetix.bestinstrumental;

import android.widget.Toast;

final class Audio557311$19
  implements Runnable
{
  final Audio557311 activity;

  Audio557311$19(Audio557311 paramAudio557311)
  {
    this.activity = paramAudio557311;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; the track info fields are left untouched.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
