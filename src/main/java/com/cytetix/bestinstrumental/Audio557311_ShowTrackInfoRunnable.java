/*
 * Runnable that replaces Audio557311's progress dialog with its track info dialog, using only the
 * captured item. Title and description come from the item, and artist, album, year and shoutcast
 * become empty strings. The activity's fields are set directly, then its views are refreshed and
 * the dialog is shown.
 */
package com.cytetix.bestinstrumental;

final class Audio557311_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio557311 activity;
  final AudioItem item;

  Audio557311_ShowTrackInfoRunnable(Audio557311 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio557311.DIALOG_GETTING_TRACK_INFO);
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
    // The refresh waits until all six fields are set and comes before showDialog.
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio557311.DIALOG_TRACK_INFO);
  }
}
