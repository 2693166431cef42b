/*
 * Callback given to a StreamInfoTask for one AudioItem of Audio557311. onLoaded passes the
 * TrackInfo with the captured item to the activity's showTrackInfo. onStatus may store the
 * reported URL in the activity's lastFailedUrl.
 */
package com.cytetix.bestinstrumental;

final class Audio557311_StreamInfoLoadCallback
  implements StreamInfoTask.LoadCallback
{
  final Audio557311 activity;
  final AudioItem item;

  Audio557311_StreamInfoLoadCallback(Audio557311 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    this.activity.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onStatus(String url, int status)
  {
    // Only NOT_A_STATUS_PAGE and NO_ANSWER record the URL; other statuses leave lastFailedUrl as it was.
    if ((status == StreamInfoTask.NOT_A_STATUS_PAGE) || (status == StreamInfoTask.NO_ANSWER))
      this.activity.lastFailedUrl = url;
  }
}
