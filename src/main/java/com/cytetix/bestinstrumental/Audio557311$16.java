package com.cytetix.bestinstrumental;

final class Audio557311$16
  implements StreamInfoTask.LoadCallback
{
  final Audio557311 activity;
  final AudioItem item;

  Audio557311$16(Audio557311 paramAudio557311, AudioItem paramAudioItem)
  {
    this.activity = paramAudio557311;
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
    // Only failure codes -3 and -1 record the string; any other code leaves lastBadHtml as it was.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
