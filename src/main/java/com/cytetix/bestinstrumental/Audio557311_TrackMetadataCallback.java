/*
 * Receives TrackMetadata for one AudioItem of Audio557311 and opens the activity's track info
 * dialog with it. The captured item supplies title and description, and the metadata supplies
 * artist, album and year. Every field is assigned directly on the activity. The views are then
 * refreshed, the info is marked as showing, the change is notified and the dialog is shown.
 */
package com.cytetix.bestinstrumental;

final class Audio557311_TrackMetadataCallback
  implements InfoCallback
{
  final Audio557311 activity;
  final AudioItem item;

  Audio557311_TrackMetadataCallback(Audio557311 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackMetadata metadata)
  {
    // The progress dialog is dismissed before the track info dialog opens with the fetched fields.
    this.activity.removeDialog(Audio557311.DIALOG_GETTING_TRACK_INFO);
    // Clearing comes first, so the assignments that follow are the final values.
    this.activity.clearTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata yields empty strings, so artist, album and year are never null here.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast is always empty on this path, whatever the metadata holds.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Refreshed once every field is set, so the views never show a mix of old and new values.
    this.activity.refreshTrackInfoViews();
    // Set before notifyTrackInfoChanged so anything notified sees the info as showing.
    this.activity.showingTrackInfo = true;
    this.activity.notifyTrackInfoChanged();
    this.activity.showDialog(Audio557311.DIALOG_TRACK_INFO);
  }
}
