package com.cytetix.bestinstrumental;

final class Audio557309$18
  implements Runnable
{
  final Audio557309 activity;
  final AudioItem item;

  Audio557309$18(Audio557309 paramAudio557309, AudioItem paramAudioItem)
  {
    this.activity = paramAudio557309;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    // Unlike the metadata callback, this notifies before the fields are filled and before
    // showingTrackInfo is set, so notified code sees the cleared state.
    this.activity.notifyTrackInfoChanged();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
