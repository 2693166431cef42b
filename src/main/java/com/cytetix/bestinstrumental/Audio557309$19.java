package com.cytetix.bestinstrumental;

import android.widget.Toast;

final class Audio557309$19
  implements Runnable
{
  final Audio557309 activity;

  Audio557309$19(Audio557309 paramAudio557309)
  {
    this.activity = paramAudio557309;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; the track info fields are left untouched.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
