package com.cytetix.bestinstrumental;

final class Audio557311$17
  implements InfoCallback
{
  final Audio557311 activity;
  final AudioItem item;

  Audio557311$17(Audio557311 paramAudio557311, AudioItem paramAudioItem)
  {
    this.activity = paramAudio557311;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(TrackMetadata paramTrackMetadata)
  {
    // Dialog 3 is dismissed before dialog 2 opens with the fetched fields.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata yields empty strings, so artist, album and year are never null here.
    if (paramTrackMetadata != null)
    {
      this.activity.trackInfoArtist = paramTrackMetadata.artist;
      this.activity.trackInfoAlbum = paramTrackMetadata.album;
      this.activity.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    // Set before notifyTrackInfoChanged so anything notified sees the info as showing.
    this.activity.showingTrackInfo = true;
    this.activity.notifyTrackInfoChanged();
    this.activity.showDialog(2);
  }
}
