package com.cytetix.bestinstrumental;

final class Audio557309$16
  implements StreamInfoTask.LoadCallback
{
  final Audio557309 activity;
  final AudioItem item;

  Audio557309$16(Audio557309 paramAudio557309, AudioItem paramAudioItem)
  {
    this.activity = paramAudio557309;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackInfo paramLookupResult)
  {
    this.activity.showTrackInfo(this.item, paramLookupResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only failure codes -3 and -1 record the string; any other code leaves lastFailedUrl as it
    // was.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastFailedUrl = paramString;
  }
}
