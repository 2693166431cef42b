/*
 * Shows one playlist of tracks in a RecyclerView and drives playback through a bound AudioService,
 * with a transport bar, shuffle and repeat indicators, and context menu actions for track info,
 * sharing, caching and setting a ringtone, notification or alarm sound. The playlist is either
 * built at once from resource arrays or, when it must be expanded, loaded, expanded and saved by
 * Audio557311_PlaylistManager, which answers with local broadcasts caught by
 * PlaylistManagerReceiver. Service state reaches the screen through AudioServiceReceiver
 * broadcasts and through a progress runnable that polls the position once a second while playing.
 * Shuffle and repeat modes live in shared preferences and are pushed into both the activity's
 * playlist and the service's. onStart binds the service and registers the receivers and onStop
 * undoes both, so updates arrive only while the activity is started.
 */
package com.cytetix.bestinstrumental;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio557311 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs: showDialog builds a dialog through onCreateDialog, and
     * onPrepareDialog runs on every show, which is where the track info lookup starts.
     * removeDialog discards the instance, so the next show builds it anew.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateContextMenu stores the action in the group id and the track
     * index in the item id, and onContextItemSelected switches on the group id, so every value
     * here must stay distinct.
     */
    private static final int SET_RINGTONE_GROUP_ID = 1;
    private static final int SET_NOTIFICATION_SOUND_GROUP_ID = 2;
    private static final int SET_ALARM_SOUND_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int PLAY_WHEN_CACHED_GROUP_ID = 11;
    private static final int CACHE_THIS_TRACK_GROUP_ID = 12;
    private static final int CANCEL_CACHING_GROUP_ID = 13;
    private static final int PLAY_THIS_TRACK_GROUP_ID = 14;
    private static final int PLAY_THIS_TRACK_LONG_GROUP_ID = 15;
    private static final int PAUSE_CURRENT_TRACK_GROUP_ID = 16;
    private static final int STOP_CURRENT_TRACK_GROUP_ID = 17;
    private static final int STOP_ALL_TRACKS_GROUP_ID = 18;
    private static final int UNCACHE_THIS_TRACK_GROUP_ID = 19;

    /**
     * Codes 1 to 3 serve three roles: the type argument of requestRingtonePermission, which maps
     * them to RingtoneManager types; the request code of the storage permission request, read back
     * in onRequestPermissionsResult; and pendingRequestCode while the write-settings detour is in
     * progress. The value 50 marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_CHOOSE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CHOOSE_ALARM_SOUND = 3;
    private static final int REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS = 50;

    private static boolean initialized = true;

    /**
     * Shared by every instance; isParentReachable passes it this activity and the string material.
     */
    private static AndromoActivity.ParentClassNameChecker helper = new AndromoActivity.ParentClassNameChecker();

    /**
     * The list shown and played. Null until onCreate builds it from resources or a
     * PlaylistManagerReceiver broadcast delivers one; onServiceConnected may swap it for the
     * service's own instance when both describe the same playlist, so activity and service then
     * work on one object.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorResolver, and both share actions pass
     * it to ColorResolver.getName for their fallback share text.
     */
    int themeColor = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for play, pause, prev, next and the time and title texts. The initial value stays until
     * applyThemeColors resolves a theme color or receives one from onToolbarSwatchReady.
     */
    private int normalColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators; applyThemeColors derives it from normalColor
     * through the toolbar theme's secondary text color.
     */
    private int activeColor = -536870913;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so the reference
     * can outlive the binding; nearly every use checks it for null first.
     */
    private AudioService audioService;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time; onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested = false;

    /**
     * Feature switches for the context menu and the share action. They start true and this class
     * only reads them; each one gates both its menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareVisible = true;

    /**
     * These view references are looked up lazily with findViewById whenever they are null; onStop
     * nulls trackTitleView and seekBar, and playTrack nulls trackTitleView, forcing a fresh lookup
     * after the layout may have changed.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView currentTimeView;

    private SeekBar seekBar;

    private TextView totalTimeView;

    /**
     * Flipped on each blinkController tick; the current time is shown when it was true and hidden
     * when it was false, which produces the paused blink.
     */
    private boolean blinkVisible = false;

    private TextView trackTitleView;

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. Consumed and reset by
     * whichever of refreshList and onServiceConnected first sees both a playlist and a service,
     * whether or not mayAutoPlay then lets it play.
     */
    private int autoPlayTrack = -1;

    /**
     * Last toolbar background other than -1 received in onToolbarSwatchReady, applied to the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * A non-null receiver is registered with broadcastManager; onStart creates and registers each
     * one only while null, and onStop unregisters and nulls it, so registration follows the
     * started state.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set in cacheConnection; the context menu cache actions call it directly when present and
     * otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Nulled when the cache service disconnects.
     */
    private CacheLoadTask cacheLoadTask;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * All three receivers register here, so only broadcasts sent through LocalBroadcastManager
     * inside this process reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The text last passed to setTrackTitle, kept even when the view is missing. It is saved with
     * the instance state, and several handlers compare it with the no_track string to decide
     * whether the title may be replaced or blanked.
     */
    private String statusText;

    /**
     * Inflated each time onCreateDialog builds the track info dialog; refreshTrackInfoViews writes
     * into it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * True from showTrackInfo until the dialog's OK button or cancel. Saved with the instance
     * state; onPrepareDialog fills the dialog only while it is true, and a restored true makes
     * onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the description; captured in onSaveInstanceState and applied by
     * refreshTrackInfoViews after layout.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog. showTrackInfo and the lookup callbacks fill them,
     * clearTrackInfo nulls them, and they travel through the saved instance state so the dialog
     * content survives recreation; a null or empty entry hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being looked up. Non-null from the menu click until a result,
     * failure or cancel; it is saved as a parcelable, and a restored value makes onCreate treat
     * track info as still wanted.
     */
    AudioItem pendingItem;

    /**
     * The running lookup task, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Uri of the last stream whose lookup failed, so a retry on the same stream skips the lookup
     * and shows empty info. volatile makes a write from another thread visible to hasNewUrl on the
     * UI thread.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resource arrays describe a playlist that Audio557311_PlaylistManager
     * must expand; it decides whether onCreate loads through the manager, whether onRestart
     * reloads, and whether onStop saves.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to play once playlist and service both exist; autoPlayTrack takes
     * precedence when it is set.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean activityRetained;

    /**
     * The refresh action item, held only while needRefreshAction keeps it in the options menu;
     * showRefreshProgress and hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Means progress should appear as soon as refreshMenuItem exists: showRefreshProgress sets it
     * when the menu is not built yet, onCreateOptionsMenu honours it, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;

    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, saved and
     * restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Builds the share text for one item. Example: Title "Sonata", MovementTitle "Allegro",
     * Movement "I" and Attribution "Trio" give "Sonata (Allegro, I, Trio)". When the item is
     * shareable, a space and the Uri follow. The result is formatted through listening_to, and
     * stays empty when there is no text.
     */
    private String nowPlayingText(AudioItem item)
    {
        // A null item skips every branch, so the result is the empty string.
        String itemTitle = "";
        if (item != null)
        {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                // The album, artist and year fields supply the movement title, movement number and
                // attribution placed in parentheses. Example: title "Sonata" with only the year
                // "Trio" set gives "Sonata (Trio)".
                final String movementTitle = item.album;
                final String movement = item.artist;
                final String attribution = item.year;

                final boolean hasMovementTitle = (movementTitle != null && movementTitle.length() > 0);
                final boolean hasMovementNumber = (movement != null && movement.length() > 0);
                final boolean hasAttribution = (attribution != null && attribution.length() > 0);

                if (hasMovementTitle || hasMovementNumber || hasAttribution)
                {
                    String extra = itemTitle + " (";
                    if (hasMovementTitle)
                    {
                        extra += movementTitle;
                        if (hasMovementNumber)
                            extra += ", " + movement;
                        if (hasAttribution)
                            extra += ", " + attribution;
                    }
                    else if (hasMovementNumber)
                    {
                        extra += movement;
                        if (hasAttribution)
                            extra += ", " + attribution;
                    }
                    else if (hasAttribution)
                    {
                        extra += attribution;
                    }
                    extra += ")";
                    itemTitle = extra;
                }

                // The Uri is appended only when the item reports it as shareable.
                if (item.hasShareableUrl())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += item.url;
                }
            }
            else
            {
                // Without a title the Uri alone becomes the text, and a missing Uri leaves it
                // empty. Example: empty title and url "song.mp3" give listening_to applied to
                // "song.mp3".
                itemTitle = "";
                final String uri = item.url;
                if (uri != null && uri.length() > 0)
                    itemTitle = item.url;
            }
        }
        return itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
    }

    /**
     * Second step of the ringtone flow, entered once writing system settings is allowed. It needs
     * WRITE_EXTERNAL_STORAGE: when already granted it sets the sound at once; otherwise it asks,
     * first through an explanation dialog if Android says a rationale should be shown, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestRingtonePermission(int type, final int index)
    {
        // Recorded before any dialog, because the listeners and onRequestPermissionsResult only
        // see these fields; every path that ends the request resets both to -1.
        pendingRequestCode = type;
        pendingRequestTrack = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds type here, so the grant result
                                // comes back with the same code 1 to 3.
                                ActivityCompat.requestPermissions(Audio557311.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, abandons the request.
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Maps the code to a RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
            // 3 to TYPE_ALARM. Any other value leaves 0, and the check below then skips
            // setRingtone.
            int ringtoneType = 0;
            switch (type)
            {
                case 1: ringtoneType = RingtoneManager.TYPE_RINGTONE; break;
                case 2: ringtoneType = RingtoneManager.TYPE_NOTIFICATION; break;
                case 3: ringtoneType = RingtoneManager.TYPE_ALARM; break;
            }
            if (ringtoneType > 0)
                setRingtone(index, ringtoneType);

            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Asks Audio557311_PlaylistManager to load the saved JSON playlist, passing maxAgeMilliseconds
     * through as an extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, the latter making PlaylistManagerReceiver expand the playlist from resources.
     * Callers pass 86400000, which is 24 × 60 × 60 × 1000 ms or one day, or 0 while track info is
     * being restored.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        final Intent intent = new Intent("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.action.LOAD", null, this, Audio557311_PlaylistManager.class);

        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557311_playlist.json");
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Final step of a track info lookup, called by the lookup callbacks and by onPrepareDialog.
     * The pending fields are dropped at once, so a later cancel of the progress dialog finds no
     * task to cancel; the dialog work is posted to handler so it runs on the UI thread whatever
     * thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastInfo = "";
                    // Null, or the very object TrackInfo.empty() returns, counts as no info: the
                    // title stays the item title and the stream section stays empty. Otherwise a
                    // non-empty song title follows after a blank line, e.g. "Radio" and "Tune"
                    // give "Radio", an empty line, then "Tune".
                    if (trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        final String nl = System.getProperty("line.separator");
                        String trackInfoTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle += nl + nl + trackInfo.getSongTitle();

                        Audio557311.this.trackInfoTitle = trackInfoTitle;
                        // Five lines, each from a string resource: online for a non-zero status
                        // and offline for 0, current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
                                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl
                                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl
                                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                    {
                        Audio557311.this.trackInfoTitle = item.title;
                    }
                    Audio557311.this.trackInfoShoutcast  = shoutcastInfo;
                    // Artist, album and year are blanked, which hides those sections in
                    // refreshTrackInfoViews; the scroll resets so the description starts at the
                    // top.
                    Audio557311.this.trackInfoArtist = "";
                    Audio557311.this.trackInfoAlbum = "";
                    Audio557311.this.trackInfoYear = "";
                    Audio557311.this.trackInfoDescription  = item.description;
                    Audio557311.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which calls refreshTrackInfoViews because
                    // showingTrackInfo is now true.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewUrl(item.url);
                }});
        }
    }

    /**
     * Drops the pending lookup, as showTrackInfo does, and clears the track info fields before a
     * callback fills them.
     */
    void clearTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * With the offset at 0, the next refreshTrackInfoViews scrolls the description back to the
     * top.
     */
    void notifyTrackInfoChanged()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Background pass that reconciles each playlist item's entry in audioCacheService with the
     * cache files on disk and, when the audio service is bound, with playback. owner must be set
     * before execute, since every step reads the activity through it. doInBackground returns
     * whether any entry was changed, and onPostExecute then redraws the list on the UI thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio557311 owner;

        @Override
        protected Object doInBackground(Object[] args)
        {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                // Files are checked only while a network is available: with allowCache false every
                // haveCacheFile below is false, so cached entries are marked not downloaded and
                // DOWNLOADED ones return to NONE.
                final boolean allowCache = NetworkState.isAvailable();
                // Queued downloads start only on Wi-Fi.
                final boolean allowQueue = NetworkState.isWifiConnected();
                if (owner.audioService != null)
                {
                    // When the service is on another playlist, playing is false, so the playback
                    // branches below only stop entries and never mark one as playing or paused.
                    final boolean playing = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem currentItem = (playing ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    final int count = owner.playlist.size();
                    for (int i=0; i<count; i++)
                    {
                        // Checked for each item so onStop's cancel(true) ends the loop early; for
                        // a cancelled task AsyncTask calls onCancelled instead of onPostExecute,
                        // so no redraw follows.
                        if (isCancelled())
                            break;

                        final AudioItem it = owner.playlist.getItem(i);
                        if (it != null)
                        {
                            final String uri = it.url;
                            final boolean isCurrentItem = it.isSameAs(currentItem);

                            if (owner.audioCacheService.containsItem(uri))
                            {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // A cached entry whose file is missing, or cannot be checked while
                                // offline, is marked not downloaded.
                                if (cacheItem.cached)
                                {
                                    final boolean haveCacheFile = (allowCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (!haveCacheFile)
                                    {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean haveCacheFile = (allowCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (haveCacheFile)
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Only cacheable items that are not live streams are downloaded
                                // from the queue.
                                if (allowQueue && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (it.isCacheable() && !it.type.isLiveStream())
                                        owner.audioCacheService.download(it.url);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playing || !isCurrentItem)
                                    {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's state mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves
                            // whatever was set above.
                            if (playing && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    owner.audioCacheService.setItemState(uri, owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run, and playback states
                    // are left alone.
                    final int count = owner.playlist.size();
                    for (int i=0; i<count; i++)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem it = owner.playlist.getItem(i);
                        if (it != null)
                        {
                            final String uri = it.url;

                            if (owner.audioCacheService.containsItem(uri))
                            {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    final boolean haveCacheFile = (allowCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (!haveCacheFile)
                                    {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    final boolean haveCacheFile = (allowCache && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(owner.audioCacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (haveCacheFile)
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object userData)
        {
            final boolean changed = ((Boolean) userData).booleanValue();
            // A cancelled task or an unchanged cache skips the redraw; notifyDataSetChanged
            // rebinds every row.
            if (!isCancelled() && changed && owner.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the
     * indicator, persists the mode and optionally shows a toast. The options menu passes a null
     * message, so only the indicator click produces a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            // Switching to SHUFFLE reorders the local playlist and redraws the list, which must
            // exist here; switching to SEQUENTIAL only changes the mode field.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            // The service playlist is shuffled separately only when there is no local playlist or
            // hasSameOrder reports a different order; when the two already agree it keeps that
            // order.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(newMode);

        // Stored by name under PLAYLIST_MODE in the getPrefs file; getShuffleMode reads it back,
        // so the preference rather than the playlist decides the mode. commit writes
        // synchronously.
        final SharedPreferences audioActivityPrefs = getPrefs();
        if (audioActivityPrefs != null)
        {
            final SharedPreferences.Editor audioActivityPrefsEditor = audioActivityPrefs.edit();
            if (audioActivityPrefsEditor != null)
            {
                audioActivityPrefsEditor.putString("PLAYLIST_MODE", newMode.name());
                audioActivityPrefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SEQUENTIAL, and any mode without its own case, resets the icon and tints it with
     * activeColor; SHUFFLE keeps the drawable and applies normalColor, so the two modes differ by
     * tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode)
    {
        final ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            final int iconRes = R.drawable.ic_shuffle_black_24dp;
            switch (newMode)
            {
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(iconRes));
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Counterpart of setShuffleMode for repeat: the service and the local playlist both get the
     * mode, then the indicator, the REPEAT_MODE preference and the optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        updateRepeatIndicator(newMode);

        final SharedPreferences audioActivityPrefs = getPrefs();
        if (audioActivityPrefs != null)
        {
            final SharedPreferences.Editor audioActivityPrefsEditor = audioActivityPrefs.edit();
            if (audioActivityPrefsEditor != null)
            {
                audioActivityPrefsEditor.putString("REPEAT_MODE", newMode.name());
                audioActivityPrefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in activeColor, ONE_TRACK the repeat-one icon in normalColor
     * and ALL_TRACKS the plain icon in normalColor, so icon and tint together tell the three modes
     * apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newMode)
    {
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            final int iconRes;
            switch (newMode)
            {
                case OFF:
                    iconRes = R.drawable.ic_repeat_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(iconRes));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iconRes = R.drawable.ic_repeat_one_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(iconRes));
                    repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iconRes = R.drawable.ic_repeat_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(iconRes));
                    int themedColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);

                    repeatView.setColorFilter(themedColor);
                    repeatView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iconRes = R.drawable.ic_repeat_black_24dp;
                    repeatView.setImageDrawable(getResources().getDrawable(iconRes));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Hands the chosen track to SetRingtoneService, which reports through RINGTONE_SET or ERROR
     * broadcasts. Each refusal ends in a long toast: no mounted external storage, no playlist, an
     * index outside the playlist, a live stream, or a phone ringtone on a device without
     * telephony. Notification and alarm sounds do not need telephony.
     */
    private void setRingtone(final int index, final int ringtoneType)
    {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                final AudioItem it = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (it != null)
                {
                    if (it.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            final Intent intent = new Intent(this, SetRingtoneService.class);

                            // The service receives the item itself, the playlist folder and the
                            // RingtoneManager type.
                            intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.AUDIO_ITEM", it);
                            intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One of play and pause is visible at a time: pause only when the caller reports possible
     * playback and the service holds this activity's playlist. Example: the service playing a
     * different playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean possiblyPlaying)
    {
        final boolean playing = (possiblyPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles the transport bar and the two indicators. Pause and stop go straight to the service
     * through startService; prev and next do so only while the service holds this playlist.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this activity's playlist to the service first, so the play
                    // action refers to these tracks. playerType restarts at 0 for each explicit
                    // play.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track to play is the playlist's current index, or 0 without a playlist.
                    final int itemIndex;

                    if (playlist != null)
                        itemIndex = playlist.getCurrentIndex();
                    else
                        itemIndex = 0;

                    intent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", itemIndex);
                    intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Without this playlist on the service, prev and next only move the local current
                // index and rebind the rows, without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Shuffle toggles between the two modes, and anything but SEQUENTIAL counts as on.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Both time setters look the view up only while the cached reference is null and do nothing if
     * the layout lacks it.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * A device without a phone radio reports TelephonyManager.PHONE_TYPE_NONE. When the
     * telephony service is unavailable, the device is treated as having one.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }

    /**
     * From API 23 modifying system settings needs a user grant, checked by
     * Settings.System.canWrite; earlier releases grant it through the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The pending ringtone request: code 1 to 3 and track index, -1 when none. They carry the
     * request across the permission dialog and the write-settings screen, and each path that ends
     * the request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; both
     * branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cytetix.bestinstrumental.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to Audio557311_PlaylistManager broadcasts. LOADED and EXPANDED adopt the manager's
     * current playlist while keeping the stored shuffle and repeat modes, NOT_LOADED falls back to
     * expanding from resources, and EXPANDED or an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previous local one; true when the service has none or holds that same
                // playlist, and only then is the new object handed over below.
                final boolean playlistChanged = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The modes come from the preferences, so a loaded file cannot override what the
                // user chose.
                final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio557311_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    // syncServicePlaylist may already hand the new object to the service while
                    // keeping its current track.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist, with the user's modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (playlistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerControls();
                    // A paused service on this playlist resumes the blinking time after the list
                    // was rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the playlist is built again from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean playlistChanged = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode prevShuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio557311_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Progress ends even when the manager had no playlist to return.
                hideRefreshProgress();
            }
            else if ("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName = intent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
                    // load and save errors are ignored, and only an expansion error ends the
                    // progress indicator.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped while the
     * service is on another playlist, so only this playlist's playback moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.cytetix.bestinstrumental.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.cytetix.bestinstrumental.extra.STATE");
                intent.getIntExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws for a null or unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing already shows pause and zeroes the position, so the controls react
                    // before sound starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Stopped zeroes the bar and blanks any title other than no_track; the bar is
                    // looked up again because onStop may have dropped it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing rereads duration, position and title through updatePlayerControls,
                    // which also restarts the once-a-second progress loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and starts the blinking current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                }
                // Every state change rebinds the rows so they pick up the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.cytetix.bestinstrumental.broadcast.POSITION_CHANGED".equals(action))
            {
                // Positions are applied only while a seek bar is cached; the label is the same
                // value run through TimeFormat.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.cytetix.bestinstrumental.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.cytetix.bestinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. While stopped, new text arriving after the title was
                // set to anything other than no_track is replaced by an empty string; example:
                // state Stopped, statusText "Song", new text "Song B" gives "".
                String newTitle = intent.getStringExtra("com.cytetix.bestinstrumental.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0)
                    newTitle = getString(R.string.no_track);
                else if (audioService != null)
                {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        newTitle = "";
                }
                setTrackTitle(newTitle);
            }
            else if ("com.cytetix.bestinstrumental.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cytetix.bestinstrumental.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; a missing message leaves the title as it was.
                final String errorMessage = intent.getStringExtra("com.cytetix.bestinstrumental.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Binding callbacks for AudioService. On connect the service is taken from the binder, the
     * controls are refreshed, the playlists are reconciled and any pending auto-play runs; on
     * disconnect only the bound flag drops and audioService keeps its last reference.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service comes from serviceRef on the binder; the checks below allow for a null
            // result.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkController != null)
                    blinkController.start();
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // A service already holding this same playlist wins: activity and adapter
                    // switch to the service's instance so both see one current index and state. A
                    // service holding a different non-empty playlist is left alone, and one
                    // without tracks receives the local playlist.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }

                    // A specific track request takes precedence over autoPlayPending, which plays
                    // track 0. As in the list refresh, a service that is playing is not
                    // interrupted.
                    if (autoPlayTrack >= 0)
                    {
                        if (mayAutoPlay())
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        if (mayAutoPlay())
                        {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators follow the stored modes whichever branch ran.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect the service reference is stored, then
     * loadCache is called with audio_cache.dat before setCacheFile names this activity's own file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.setCacheFile("Audio557311_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    // toggles the current time on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Seek bar updater: it reads the position from the service, shows it through TimeFormat, or
     * 0:00 when the service reports -1, and reposts itself after 1000 ms only while playing, so
     * the loop ends on pause or stop and updatePlayerControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons see the intended text.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio557311_PlaylistManager. A
     * playlist carrying only the key, expand mode, stored modes and this class name is published
     * as the manager's current playlist before the EXPAND intent, which names the four resource
     * arrays and the JSON file and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio557311_PlaylistManager.class);

        // Same key as the playlist onCreate builds directly from resources.
        final String albumId = "Audio557311/playlist_999841_766788_557311";
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = albumId;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio557311_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557311_track_files);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557311_track_titles);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557311_track_descriptions);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557311_track_types);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557311_playlist.json");
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows now, or once the menu item exists if the options menu is not built yet.
        showRefreshProgress();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Binds the current playlist to the list, scrolls to the saved position and, once playlist and
     * service both exist, runs a pending auto-play. Without a recycler view nothing happens,
     * auto-play included.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as item click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557311));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // listIndex comes from savePlaybackState in the activity's own preferences, 0 when never
        // saved.
        final SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null)
        {
            final int index = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Without a playlist or service, auto-play stays pending for onServiceConnected.
        // autoPlayTrack is consumed even when mayAutoPlay refuses; with neither request set the
        // method returns before clearing autoPlayPending.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                if (mayAutoPlay())
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                if (mayAutoPlay())
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Auto-play starts only when the service is stopped, or paused on another playlist.
     */
    private boolean mayAutoPlay()
    {
        return audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // hands the playlist to the service, keeping the track the service is on selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, the new one is handed over directly below without
            // choosing a track.
            if (servicePlaylist != null)
            {
                Playlist.verify();
                // matches compares against the previous local playlist. A service on a different
                // playlist than newPlaylist keeps its own, and the method returns without handing
                // anything over.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's current index is kept only when it points at the item the
                    // service reports as current; otherwise the item is sought in newPlaylist,
                    // first as the same item and then by Uri. Example: index 3 no longer holding
                    // the current track, which sits at 5 in newPlaylist, gives 5; a track no
                    // longer listed gives -1 and newPlaylist keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.url);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // newPlaylist takes the service's playback state, which savePlaybackState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; list position and player state
     * go to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.cytetix.bestinstrumental.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference decides, OFF when nothing is stored, and valueOf throws for a stored
     * name outside RepeatMode. The playlist, service and OFF fallbacks apply only if no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String storedModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(storedModeName);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String storedModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(storedModeName);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row, the playlist's player state and its current track index
     * to the activity's own preferences with a synchronous commit; nothing is saved before the
     * layout manager exists. refreshList reads listIndex back to restore the scroll.
     */
    private void savePlaybackState()
    {
        // save playback state, position
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (listIndex == -1)
                listIndex = 0;
            // getPreferences(MODE_PRIVATE) is this activity's own preference file, separate from
            // the one returned by getPrefs.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The guard used across the class: true only when the service is known and holds a playlist
     * that isSamePlaylist accepts as the local one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Selects the row and starts it: the playlist's current index moves, the item is taken from
     * the adapter, and the service gets the local playlist plus a play intent carrying the index.
     * With no adapter item or no service nothing plays, though the index has still moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropped so the next setTrackTitle finds the view afresh.
            trackTitleView = null;

            // An unbound activity binds with the same play intent; a bound one refreshes its
            // controls at once.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControls();
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for the three RingtoneManager types, used in toasts; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        final int messageResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE: messageResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: messageResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: messageResId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageResId);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio557311_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list,
     * restores saved state and starts getting the playlist. Expandable playlists are loaded
     * through the manager unless it is already busy, whose broadcast then lands once onStart
     * registers the receiver; other playlists are built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557311_activity_title);

        // The controls come from a ViewStub; View.NO_ID lets the inflated layout keep its own id.
        final ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            final View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must contain the recycler, since the next line uses it without a null check;
        // fixed size spares a relayout when only the items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
            themeColor = ColorResolver.resolveDefaultId(this);

        boolean retrieveTrackInfo = false;
        // Restoring: retrieveTrackInfo becomes true when the info dialog was open or a lookup was
        // pending, which below loads the playlist with a maximum age of 0 instead of one day.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            retrieveTrackInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                retrieveTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, nothing new starts; after recreation
        // the saved flags stand, and on a fresh start they are recomputed.
        if (!Audio557311_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557311_track_types, R.array.Audio557311_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                loadPlaylist((!showingTrackInfo && !retrieveTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Playlists that need no expansion never go through the manager: the builder reads
                // the four resource arrays and refreshList shows the result immediately.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio557311/playlist_999841_766788_557311";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio557311_track_files, R.array.Audio557311_track_titles, R.array.Audio557311_track_descriptions, R.array.Audio557311_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio557311_track_types, R.array.Audio557311_track_files);
                needRefreshAction = playlistExpandable;
            }

            // show a progress indicator action
            if (Audio557311_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // define volume behavior
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 asks applyThemeColors to resolve the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * For expandable playlists coming back from stopped: an EXPANDED status triggers another
     * expansion and a SAVED one a load accepting a copy up to one day old; any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.reset();

            final PlaylistStatus playlistStatus = Audio557311_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds to AudioService with a START intent unless a bind exists or is pending, registers the
     * three receivers, and refreshes the controls; before the connection arrives audioService may
     * be null, which shows the idle controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.cytetix.bestinstrumental.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.broadcast.STATE_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.POSITION_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.TRACK_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.ERROR");
            // IntentFilter only requires an intent's categories to appear in the filter, so
            // broadcasts sent without categories still match this filter.
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cytetix.bestinstrumental.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlayerControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Publishes the local playlist as the manager's current one, then asks the manager to write it
     * to the JSON file; the PLAYLIST_SAVED answer needs no action.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.cytetix.bestinstrumental.Audio557311.PlaylistManager.action.SAVE", null, this, Audio557311_PlaylistManager.class);

        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557311_playlist.json");
        Audio557311_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, drops cached views
     * and clears the refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio557311_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clearing both flags lets the next onStart bind again. A requested bind is unbound too,
        // even before it connects.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Saves list position and track on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();
        activityRetained = false;
    }

    /**
     * A lookup still running is cancelled and the service reference is dropped before super.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The time view is forced visible because the blink may stop while it is hidden; without a
     * cached time view nothing happens.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up on
     * every call and nothing happens if it is absent; when the service is not on this playlist
     * every control resets, the title becomes no_track and the rows are redrawn.
     */
    private void updatePlayerControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only while none was set or it shows no_track, so an
                    // error message or stream text from a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    final int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    final int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-a-second progress loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener on each call. Only user drags seek, and only while the service
                // still holds this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && Audio557311.this.audioService != null)
                        {
                            if (Audio557311.this.isPlayingCurrentPlaylist())
                                Audio557311.this.audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Builds the context menu for one row: the item id holds the row index and the group id the
     * action. An invalid index gives no entries; track info needs an item, the ringtone entry
     * needs telephony, and every sound and share entry also needs its feature flag.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(SET_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(SET_NOTIFICATION_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(SET_ALARM_SOUND_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set in
     * onCreateContextMenu. An id of -1 is not one of these entries.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();

        switch (groupId)
        {
            // Track info: the item is parked in pendingItem, and onPrepareDialog for the progress
            // dialog starts the lookup.
            case TRACK_INFO_GROUP_ID:
                if (playlist != null)
                {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        final boolean isStream = trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Each sound option first needs the write-settings grant; with it the flow goes on to
            // the storage permission, otherwise it detours through requestWriteSettingsPermission
            // and resumes in onActivityResult.
            case SET_RINGTONE_GROUP_ID:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_SET_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                }
                break;

            case SET_NOTIFICATION_SOUND_GROUP_ID:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_CHOOSE_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(REQUEST_CHOOSE_NOTIFICATION_SOUND, index);
                }
                break;

            case SET_ALARM_SOUND_GROUP_ID:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(REQUEST_CHOOSE_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(REQUEST_CHOOSE_ALARM_SOUND, index);
                }
                break;

            // Shares the row's text through ACTION_SEND. An empty text falls back to listening_to
            // with the theme color's name; a missing item or playlist shows an error toast
            // instead.
            case SHARE_GROUP_ID:
                if (shareEnabled)
                {
                    int error = 0;
                    Intent intent = null;

                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null)
                        {
                            String trackName = nowPlayingText(trackItem);
                            if (trackName.length() == 0)
                                trackName = getString(R.string.listening_to, ColorResolver.getName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else
                        {
                            error = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        error = R.string.error_no_playlist;
                    }

                    if (intent != null)
                        startActivity(intent);
                    else
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                }
                break;

            // Both play entries play the row.
            case PLAY_THIS_TRACK_GROUP_ID:
                // fall through
            case PLAY_THIS_TRACK_LONG_GROUP_ID:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Caching uses the bound cache service when present and otherwise starts
            // AudioCacheService with a DOWNLOAD intent and AUTOPLAY false; live streams and
            // non-cacheable items are skipped.
            case CACHE_THIS_TRACK_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        Intent intent;

                        if (audioCacheService != null)
                        {
                            audioCacheService.download(trackItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service.
            case CANCEL_CACHING_GROUP_ID:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                        audioCacheService.cancelDownload(trackItem.url);
                }
                break;

            // Downloads the row and plays it when done: a PendingIntent to AudioService's PLAY
            // action carries the track index, player type 0, playlist id, manager prefix, title
            // and a nested PendingIntent for the manager's load intent. Both get fresh request
            // codes from IdGenerator.next, so earlier PendingIntents with equal intents are not
            // reused.
            case PLAY_WHEN_CACHED_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
                    {
                        PendingIntent playTrackIntent = null;
                        final int requestCode = IdGenerator.next();
                        Intent intent;

                        if (playTrackIntent == null)
                        {
                            final Playlist activePlaylist = playlist;
                            final String trackTitle = trackItem.title;

                            intent = new Intent("com.cytetix.bestinstrumental.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", index);
                            intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);

                            if (activePlaylist != null)
                                intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_ID", activePlaylist.id);
                            intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Audio557311_PlaylistManager.getPackagePrefix());

                            if (trackTitle != null && !trackTitle.isEmpty())
                                intent.putExtra("com.cytetix.bestinstrumental.extra.TITLE", trackTitle);

                            final Intent loadIntent = Audio557311_PlaylistManager.createLoadIntent(this, "Audio557311_playlist.json");
                            intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            playTrackIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        }

                        if (playTrackIntent != null)
                        {
                            // The bound cache service gets the PendingIntent directly; otherwise
                            // it rides in the DOWNLOAD intent with AUTOPLAY true.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(trackItem.url, false, true, playTrackIntent);
                            }
                            else
                            {
                                intent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", true);
                                intent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY_INTENT", playTrackIntent);

                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case UNCACHE_THIS_TRACK_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null)
                    {
                        Intent intent;

                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(trackItem.url);
                        }
                        else
                        {
                            intent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;

            // Pause and stop act only when this row is the current track of the playlist the
            // service holds; auto-resume is turned off first.
            case PAUSE_CURRENT_TRACK_GROUP_ID:
                if (audioService != null && playlist != null)
                {
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack)
                    {
                        Intent intent;

                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case STOP_CURRENT_TRACK_GROUP_ID:
                if (audioService != null && playlist != null)
                {
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack)
                    {
                        Intent intent;

                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track the service seeks to 0; for any track the cache service's
            // stored value under the item key becomes 0 when that service is bound, and the rows
            // are then redrawn.
            case STOP_ALL_TRACKS_GROUP_ID:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    final boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrentTrack)
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        // post an update to the playlist view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Groups without a case go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the options menu, pins share to the action bar when shareVisible and removes it
     * otherwise, and keeps refresh only when needRefreshAction. A refresh that began before the
     * menu existed shows its progress here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Replaces the refresh item with the refresh_progress layout. Without the item,
     * refreshInProgress records the request and onCreateOptionsMenu calls back here once the item
     * exists; the flag is false again after showing.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshInProgress = false;
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens:
     * shuffle_mode_off for SEQUENTIAL and shuffle_mode_on otherwise, and the repeat entry for
     * ONE_TRACK or ALL_TRACKS, with repeat_mode_off for anything else.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int shuffleModeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                        ? R.id.shuffle_mode_off
                                        : R.id.shuffle_mode_on);
                menuItem = subMenu.findItem(shuffleModeId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK: modeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: modeId = R.id.repeat_mode_all; break;
                }
                menuItem = subMenu.findItem(modeId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; entries not marked processed fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        final int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries apply only with a playlist.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            // The share text prefers what the service plays: its now-playing text, unless empty or
            // no_track, plus the current item's shareable Uri. Without a track on the service the
            // local current item is described by nowPlayingText, and an empty result falls back to
            // the theme color's name.
            case R.id.share:
                {
                    String shareText = "";
                    if (audioService != null && audioService.hasTrack())
                    {
                        final String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                            shareText = getString(R.string.listening_to, trackTitle);

                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.hasShareableUrl())
                        {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += audioItem.url;
                        }
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist.getCurrentIndex() != -1)
                                shareText = nowPlayingText(playlist.getCurrentItem());
                        }
                    }

                    if (shareText.length() == 0)
                        shareText = getString(R.string.listening_to, ColorResolver.getName(this, themeColor));

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                    startActivity(intent);
                }
                processed = true;
                break;

            case R.id.stop:
                {
                    Intent intent;

                    if (audioService != null)
                    {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                }
                processed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Saves the scroll position before rebuilding, so refreshList scrolls back to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
        }

        if (!processed)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * A bgColor of -1 leaves the controls background; textColor goes to applyThemeColors, where -1
     * means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    /**
     * Sets normalColor and activeColor and tints every control. -1 takes normalColor from the
     * toolbar theme's foreground when that theme attribute resolves and otherwise keeps the
     * previous value; activeColor starts as normalColor and becomes the theme's secondary text
     * color derived from it.
     */
    private void applyThemeColors(int newColor)
    {
        if (newColor == -1)
        {
            final int currentThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (currentThemeId != 0)
            {
                newColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, currentThemeId));
                normalColor = newColor;
            }
        }
        else
        {
            normalColor = newColor;
        }

        activeColor = normalColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            activeColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarThemeId), normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(normalColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(normalColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(normalColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup, dialog and refresh state that onCreate reads back. The scroll offset is
     * written only while the info dialog shows with its view, so a restore otherwise reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Called by onPrepareDialog and by the track info callbacks once they have set the fields.
     */
    void refreshTrackInfoViews()
    {
        if (trackInfoView != null)
        {
            TextView tv;
            View v;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null)
            {
                // A null or empty title shows track_has_no_title.
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Each following section, artist, album, year, stream info and description, shows its
            // heading, line and text only for a non-empty value and hides all three otherwise.
            v = trackInfoView.findViewById(R.id.artist_heading);
            final View entryHeading = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (entryHeading != null)
                    entryHeading.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (entryHeading != null)
                    entryHeading.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            v = trackInfoView.findViewById(R.id.album_heading);
            final View albumEntryHeading = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (albumEntryHeading != null)
                    albumEntryHeading.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (albumEntryHeading != null)
                    albumEntryHeading.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            v = trackInfoView.findViewById(R.id.year_heading);
            final View yearEntryHeading = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (yearEntryHeading != null)
                    yearEntryHeading.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (yearEntryHeading != null)
                    yearEntryHeading.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            v = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastEntryHeading = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (shoutcastEntryHeading != null)
                    shoutcastEntryHeading.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (shoutcastEntryHeading != null)
                    shoutcastEntryHeading.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            v = trackInfoView.findViewById(R.id.description_heading);
            final View descEntryHeading = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (v != null)
                    v.setVisibility(View.VISIBLE);
                if (descEntryHeading != null)
                    descEntryHeading.setVisibility(View.VISIBLE);
                if (tv != null)
                {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // Only the description restores the scroll, posted so it runs after the new
                    // text is laid out; example: a saved offset of 300 scrolls back 300 pixels
                    // after rotation.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (v != null)
                    v.setVisibility(View.GONE);
                if (descEntryHeading != null)
                    descEntryHeading.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dlg)
    {
        super.onPrepareDialog(id, dlg);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
                refreshTrackInfoViews();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // The progress dialog starts the lookup for pendingItem. Live streams use
            // StreamInfoTask, assets use AssetInfoTask, and everything else uses
            // MetadataFetchTask. Each callback replaces this dialog with the track info dialog, or
            // with a toast when a tag lookup fails.
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    final String uri = item.url;

                    // A stream whose Uri equals lastFailedUrl skips the lookup and shows empty info.
                    if (hasNewUrl(uri))
                    {
                        this.pendingItem = item;
                        // Its statuses NO_ANSWER and NOT_A_STATUS_PAGE record the Uri in lastFailedUrl.
                        final StreamInfoTask streamTask = new StreamInfoTask(new Audio557311_StreamInfoLoadCallback(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(new String[] { uri });
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;

                    // The tags fill the dialog; a failed lookup shows a toast instead.
                    if (item.isAsset())
                    {
                        final AssetInfoTask assetTask = new AssetInfoTask(new Audio557311_TrackMetadataCallback(this, item));
                        assetTask.setFailureCallback(new Audio557311_TrackInfoFailureRunnable(this));
                        pendingTask = assetTask;
                        try
                        {
                            final String filename = item.url;
                            // The asset path is folder/file when the playlist has a folder, e.g.
                            // folder "audio" and file "a.mp3" give "audio/a.mp3", and the bare
                            // file name otherwise.
                            final String folder = playlist.folder;
                            final String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + filename : filename);
                            final AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException ioe)
                        {
                            // An asset that cannot be opened abandons the lookup and posts
                            // Audio557311_ShowTrackInfoRunnable for the item.
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio557311_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        final MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio557311_TrackMetadataCallback(this, item));
                        metadataTask.setFailureCallback(new Audio557311_TrackInfoFailureRunnable(this));
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] { item.url });
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog is removed on the next handler turn
                // instead of starting a lookup.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates a fresh trackInfoView each time it
     * is built, and OK or cancel clear showingTrackInfo. Cancelling the progress dialog while a
     * lookup runs cancels it and discards the dialog, so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        ProgressDialog progressDialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio557311.this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            showingTrackInfo = false;
                        }})
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dlg)
                        {
                            showingTrackInfo = false;
                        }})
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Returns false for a null Uri, or for the Uri last recorded in lastFailedUrl. lastFailedUrl is
     * kept across recreation in the saved bundle.
     */
    private boolean hasNewUrl(final String uri)
    {
        return (uri != null && !uri.equals(lastFailedUrl));
    }

    /**
     * Ends the storage permission request begun in requestRingtonePermission: codes 1 to 3 choose
     * the RingtoneManager type, and a grant sets the track in pendingRequestTrack as that sound.
     * Other codes go to the base class, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CHOOSE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CHOOSE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Explains the need to modify system settings, then opens the system screen for this package
     * with ACTION_MANAGE_WRITE_SETTINGS; onActivityResult resumes from the stored code and track,
     * and declining or cancelling clears them.
     */
    private void requestWriteSettingsPermission(int type, final int index)
    {
        pendingRequestCode = type;
        pendingRequestTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dlg, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.cytetix.bestinstrumental"));
                        startActivityForResult(intent, REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dlg)
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Back from the write-settings screen: the grant is rechecked with canWriteSettings rather
     * than taken from resultCode; if it now holds and a request is stored, the flow continues with
     * the storage permission, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_MANAGE_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestTrack != -1)
                        requestRingtonePermission(pendingRequestCode, pendingRequestTrack);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, returnData);
    }
}
