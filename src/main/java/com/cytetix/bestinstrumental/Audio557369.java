/*
 * Runs a playlist screen for audio tracks. It lists the tracks in a RecyclerView and drives a
 * playback bar with play, pause, previous, next, shuffle, repeat, a seek bar and time labels. It
 * also offers per-track actions from a context menu: ringtone, notification or alarm sound,
 * sharing, track details and cache operations. Playback runs in AudioService, which is bound in
 * onStart and unbound in onStop; its local broadcasts update the bar, and PlaylistManagerReceiver
 * takes the playlists that Audio557369_PlaylistManager loads from a saved file or expands from
 * resource arrays. The activity and the service each hold a Playlist, and onServiceConnected,
 * syncServicePlaylist and playTrack keep the two aligned and carry the current track across.
 * Shuffle and repeat modes live in shared preferences and are read back whenever a playlist is
 * built or loaded; the list scroll position is saved in onPause and restored when the list is
 * refreshed.
 */
package com.cytetix.bestinstrumental;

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

/**
 * The adapter callbacks route a row tap to onItemClick and a long press to onCreateContextMenu,
 * whose choices come back through onContextItemSelected.
 */
public class Audio557369 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    private static final String RESOURCES_PREFIX = "Audio557369";

    /**
     * Used as the builder key both for the playlist built from resources in onCreate and for the
     * playlist handed to the manager in expandPlaylist, so both kinds of playlist carry the same
     * key.
     */
    private static final String PLAYLIST_LOADER_KEY = RESOURCES_PREFIX + "/playlist_999841_766788_557369";

    /**
     * The file the playlist manager loads from, saves to after expanding, and saves to on SAVE.
     * The same name goes into the pending load intent built for cache downloads.
     */
    private static final String PLAYLIST_FILENAME = RESOURCES_PREFIX + "_playlist.json";

    /**
     * Index file loaded into the cache service when cacheConnection connects. The next constant
     * names this activity's own cache file, set right after the index is loaded.
     */
    private static final String CACHE_INDEX_FILENAME = "audio_cache.dat";

    private static final String CACHE_FILENAME = RESOURCES_PREFIX + "_cache.dat";

    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog flow.
     * DIALOG_GETTING_TRACK_INFO shows progress while details are fetched, and DIALOG_TRACK_INFO
     * then shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;

    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final String EVENT_BASE = "Audio";

    /**
     * Consulted by isParentReachable to decide whether up-navigation has a parent activity.
     */
    private static AndromoActivity.ParentClassNameChecker navigationHelper = new AndromoActivity.ParentClassNameChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * clears only serviceBound and leaves this reference, so code that needs the service checks
     * this field for null, not the flag.
     */
    private AudioService audioService;

    /**
     * Null until cacheConnection connects. The context-menu cache actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * -1 means not yet resolved; onCreate resolves it from ColorResolver. The share actions use
     * its name as fallback text when a track yields no description.
     */
    int themeColor = -1;

    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls. primaryColor paints
     * the play, pause, previous and next buttons, the time and title texts and active indicators;
     * tintColor paints inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;

    private int tintColor = -536870913;

    /**
     * serviceBinding is set before each bindService call so onStart does not bind twice while a
     * connection is still pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * The three receivers are created and registered in onStart only when null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private Audio557369.PlaylistManagerReceiver playlistReceiver;

    private Audio557369.AudioServiceReceiver audioReceiver;

    private Audio557369.SetRingtoneReceiver ringtoneReceiver;

    /**
     * Cancelled and dropped in onStop so a sync task does not outlive the visible activity.
     */
    private CacheSyncTask backgroundTask;

    /**
     * These flags gate both the context-menu entries added in onCreateContextMenu and the matching
     * handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item entirely instead of pinning it to the
     * toolbar.
     */
    private boolean shareMenuVisible = true;

    /**
     * The visibility the blink runnable applies on its next tick. It is flipped after each tick,
     * so the elapsed time alternates between shown and hidden.
     */
    private boolean titleVisible = false;

    private final Handler handler = new Handler();

    private BlinkTimer blinkTimer;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    /**
     * These views are looked up lazily and cached. onStop nulls trackTitleView and seekBar so that
     * the next use looks them up again.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;

    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. Several handlers
     * compare it with the no_track string to decide whether a real title is already showing, and
     * it survives recreation through instance state.
     */
    private String statusText;

    /**
     * Non-null only while the options menu keeps its refresh item. showRefreshProgress and
     * hideRefreshProgress swap its action view between a spinner and nothing.
     */
    private MenuItem refreshItem;

    private ImageButton play, pause;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * The playlist this screen shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist, after which the two share one object.
     */
    private Playlist playlist;

    private Runnable progressUpdater;

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, either in onServiceConnected or in refreshPlaylistView, whichever runs with a
     * connected service.
     */
    private int autoPlayTrack = -1;

    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * then shows the spinner, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    /**
     * playlistExpandable decides whether onStop saves the playlist and onRestart reloads it.
     * retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean playlistExpandable, playFirstPending, retainingInstance;

    /**
     * True while the track-info dialog is open. It is saved across recreation, and onCreate then
     * loads the saved playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoadTask pendingAction;

    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and the track index waiting on a
     * permission answer; -1 means nothing pending. Both are reset after the action runs or the
     * user declines.
     */
    private int pendingRequestCode = -1, pendingTrack = -1;

    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The running details lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled when its result is shown.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Details shown by refreshTrackInfoViews. They are saved to and restored from instance state
     * so an open dialog shows the same text after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; refreshTrackInfoViews does nothing while
     * it is null.
     */
    private View trackInfoView;

    /**
     * URL whose last details fetch failed, compared by hasNewTrackInfo. volatile makes a write
     * from any thread visible to later reads. It is saved under the key LastBad7Html.
     */
    volatile String lastFailedUrl;

    /**
     * The item whose details are being fetched, set before DIALOG_GETTING_TRACK_INFO is shown. It
     * is saved as a parcelable, and onCreate treats its presence as a dialog being restored.
     */
    AudioItem pendingItem;

    {
        // Reads the service position once a second and mirrors it into the seek bar and time
        // label. A position of -1 shows 0:00 instead of a formatted time.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling only while the service plays makes the loop end by itself on
                    // pause or stop. updateProgressUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };

        // Blinks the elapsed time while playback is paused.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    // Only the elapsed-time view blinks. stopTitleBlink stops the timer and forces
                    // the view back to VISIBLE, so a stop that lands on a hidden tick does not
                    // leave it invisible.
                    currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                    titleVisible = !titleVisible;
                }
            }
        });
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * player state, and reports whether anything changed. activity must be set before execute,
     * because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio557369 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground( Object[] params) {
            // Set whenever an entry is changed; it becomes the task result and decides in
            // onPostExecute whether the list is redrawn.
            boolean ret = false;
            if (activity.playlist != null && activity.cacheService != null) {
                String url;
                // isConnected gates every file-existence check below, so while Wi-Fi is not
                // connected each file check comes out false. isOnline gates only the cancelling of
                // queued downloads.
                boolean isConnected = NetworkState.isWifiConnected();
                boolean isOnline = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    // When the service holds this playlist, its current item is the one compared
                    // per row; otherwise AudioItem.empty() is compared.
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem current = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop re-checks isCancelled on each item so cancel(true) from onStop ends
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        url = item.url;
                        boolean isCurrent = item.isSameAs(current);

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem entry = activity.cacheService.getItem(url);

                            CacheItem.CacheState state;
                            // An entry marked cached whose file check fails is marked not
                            // downloaded. An entry in state DOWNLOADED but not yet marked cached
                            // is marked cached when its file exists, and reset to NONE otherwise.
                            if (entry.cached) {
                                boolean hasFile = isConnected
                                        && activity.cacheService != null
                                        && entry.fileName != null
                                        && entry.fileName.length() > 0
                                        && new File(activity.cacheService.getCachePath(entry.fileName)).exists();
                                if (!hasFile) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    ret = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = isConnected
                                        && activity.cacheService != null
                                        && entry.fileName != null
                                        && entry.fileName.length() > 0
                                        && new File(activity.cacheService.getCachePath(entry.fileName)).exists();
                                if (hasFile) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                ret = true;
                            }

                            state = entry.state;
                            // A QUEUED entry is cancelled when the device is online and the item
                            // is cacheable and not a live stream.
                            if (isOnline && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.cancelDownload(item.url);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item of this playlist is set to STOPPED, so at
                                // most the current row keeps a playing marker.
                                if (!isPlaylist || !isCurrent) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    ret = true;
                                }
                            }
                        }

                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, depending on isStreaming, and PAUSED while paused. A
                        // stopped service leaves the row as it is.
                        if (isPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                ret = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                ret = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file reconciliation runs; the playback markers
                    // are left unchanged.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        url = item.url;

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem entry = activity.cacheService.getItem(url);

                            if (entry.cached) {
                                boolean hasFile = isConnected
                                        && activity.cacheService != null
                                        && entry.fileName != null
                                        && entry.fileName.length() > 0
                                        && new File(activity.cacheService.getCachePath(entry.fileName)).exists();
                                if (!hasFile) {
                                    activity.cacheService.setItemDownloaded(url, false);
                                    ret = true;
                                }
                            }
                            else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = isConnected
                                        && activity.cacheService != null
                                        && entry.fileName != null
                                        && entry.fileName.length() > 0
                                        && new File(activity.cacheService.getCachePath(entry.fileName)).exists();
                                if (hasFile) {
                                    activity.cacheService.setItemDownloaded(url, true);
                                }
                                else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                ret = true;
                            }
                        }
                    }
                }
            }

            // Wrapped as Boolean because the raw AsyncTask returns Object; onPostExecute unboxes
            // it.
            return new Boolean(ret);
        }

        @Override
        protected final void onPostExecute( Object r) {
            // The adapter is redrawn only when the pass changed something and was not cancelled.
            boolean ret = ((Boolean)r).booleanValue();
            if (!isCancelled() && ret) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder internalService) {
            // The binder carries a reference to the service, read through serviceRef.get().
            ServiceBinder binder = (ServiceBinder) internalService;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs first so the bar reflects the service's state as soon as it is reachable.
            updateProgressUi();

            if (audioService != null) {
                // Restores the paused blink that was lost while the activity was away.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                // Hands over or adopts the playlist. A service with no tracks gets this activity's
                // playlist; a service already holding the same playlist keeps it, and the activity
                // switches to the service's instance so current index and player state are one
                // object.
                if (playlist != null) {
                    Playlist p = audioService.getPlaylist();

                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSamePlaylist(p)) {
                        // The adapter must show the adopted instance too, or row highlights would
                        // follow the old object.
                        playlist = p;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(p);
                        }
                    }

                    // An autoplay index from the launching intent takes precedence over
                    // playFirstPending. Both are consumed once so a later reconnect does not
                    // replay them. As in refreshPlaylistView, a playing service is left alone.
                    if (autoPlayTrack >= 0) {
                        // Autoplay waits for the connection because playTrack needs the service to
                        // start playback.
                        if (mayAutoPlay()) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        playFirstPending = false;
                    }
                    else if (playFirstPending) {
                        if (mayAutoPlay()) {
                            playTrack(0);
                        }
                        playFirstPending = false;
                    }
                }
            }

            // The indicators are painted from the stored preferences rather than from the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected( ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value, as onServiceConnected
            // may replace it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder internalService) {
            ServiceBinder binder = (ServiceBinder) internalService;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Loads the shared index first, then sets this activity's own cache file.
            cacheService.loadCache(CACHE_INDEX_FILENAME);
            cacheService.setCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected( ComponentName name) {
            cacheBound = false;
            // A pending cache action cannot run without the service, so it is dropped.
            pendingAction = null;
        }
    };

    // Hands the newly loaded playlist to the audio service, keeping its current track and state.
    private void syncServicePlaylist( Playlist newPlaylist) {
        // Only a service playlist that is the same playlist but no longer matches the activity's
        // copy gets its position carried over; a different playlist makes this return without
        // touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.verify();
                // playlist already equals newPlaylist when the receiver calls this, so the check
                // compares the service copy with the new one.
                if (!p.matches(playlist)) {
                    if (!p.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is reused when it still points at the service's current item;
                    // otherwise the item is searched in the new list, first as an object and then
                    // by URL.
                    int ix = p.getCurrentIndex();
                    // For example, if the service's index is 2 but its current item now sits
                    // elsewhere and is found at 7 in newPlaylist, the new playlist's index becomes
                    // 7. If nothing is found, ix stays -1 and the index is left alone.
                    if (ix == -1 || !AudioItem.areSame(p.getItem(ix), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            ix = newPlaylist.indexOf(current);
                            if (ix == -1) {
                                ix = newPlaylist.indexOfUri(current.url);
                            }
                        }
                        else {
                            ix = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(ix)) {
                        newPlaylist.setCurrentIndex(ix);
                    }
                }
                // Carrying the player state lets the new playlist show the same playing or paused
                // status as the service.
                newPlaylist.playerState = audioService.getState();
            }

            // A null service playlist skips the whole carry-over and just receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Receives the playlist manager's broadcasts. Loaded and expanded playlists replace the
     * current one, a failed load triggers an expand, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds the same one as the old copy, and then the new list is handed
                // over again after syncing.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The stored modes override whatever the loaded playlist carried, so the user's
                // last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio557369_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only a loaded playlist is saved here; an expanded one is saved by the
                    // manager itself, since expandPlaylist asks it to save after expanding.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateProgressUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }

                }
            }
            else if ("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio557369_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Hidden even when no playlist came back, so the spinner does not stay up.
                hideRefreshProgress();
            }
            else if ("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS");
                if (s != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {

                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the playback bar and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();

            // Events from a service playing another playlist are ignored so they do not overwrite
            // this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.cytetix.bestinstrumental.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.cytetix.bestinstrumental.extra.STATE");
                intent.getIntExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                // s must name a PlaybackState constant; Enum.valueOf throws for any other string
                // and for null.
                AudioService.PlaybackState state = Enum.valueOf(AudioService.PlaybackState.class, s);

                switch (state) {
                    // A new track is starting: the title is updated, pause is shown, blinking
                    // stops and progress resets to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    }

                    case Stopped: {
                        // Looked up again because onStop clears the cached seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // The title is cleared only when it holds real track text; an empty or
                        // default title is left in place.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {

                        }
                        else {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // updateProgressUi also restarts the once-a-second updater.
                    case Playing: {
                        updateProgressUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        break;
                    }

                    // The timer blinks the elapsed time until a Playing, Preparing or Stopped
                    // state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Every state change redraws the rows, since each row shows its own playback
                // state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            }
            else if ("com.cytetix.bestinstrumental.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the extra, so no service call is needed here.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cytetix.bestinstrumental.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.cytetix.bestinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.cytetix.bestinstrumental.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A non-empty text is replaced by "" only
                // when the service is stopped and a real title is already showing; otherwise it is
                // shown as sent.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else {
                    if (audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    }
                    else {
                        s = "";
                    }
                }
                setTrackTitle(s);

            }
            else if ("com.cytetix.bestinstrumental.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.cytetix.bestinstrumental.broadcast.ERROR".equals(action)) {
                // The error message takes the title's place until the next state or text
                // broadcast.
                String s = intent.getStringExtra("com.cytetix.bestinstrumental.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * Receives SetRingtoneService results; both actions are registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.cytetix.bestinstrumental.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException. setRingtone passes only the three listed types.
     */
    private String getRingtoneTypeName( int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(id);
    }

    /**
     * statusText is set before the view check so later comparisons see the title even when the
     * control bar has no title view.
     */
    private void setTrackTitle( String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stores the pending action and asks the user before opening the system screen where
     * write-settings access is granted.
     */
    private void requestWriteSettingsPermission( final int requestCode, final int ix) {
        pendingRequestCode = requestCode;
        pendingTrack = ix;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int buttonId) {
                    switch (buttonId) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The request code 50 brings the answer back to onActivityResult,
                            // which re-checks the permission and resumes the stored action.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cytetix.bestinstrumental"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default: {
                            // The negative button shares this listener, so any button other than
                            // OK clears the pending action.
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; canWriteSettings is checked again instead, and access
        // granted there leads on to the storage-permission step.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both values must still be set; a dialog answer that cleared them leaves
                    // nothing to resume.
                    if (pendingRequestCode != -1 && pendingTrack != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrack);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
                break;
            }

            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used both for AudioService events and for playlist-manager results.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557369_activity_title);

        // The playback bar is inflated from a stub. NO_ID keeps the id declared in the inflated
        // layout instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached buttons are checked for null first because updatePlayPauseButtons may already
        // have looked them up.
        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            play.setOnClickListener(this);
        }
        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is dereferenced without checks in several later methods, so the layout must
        // provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorResolver.resolveDefaultId(this);
        }

        // True when the track-info dialog was open or a details lookup was pending. The saved
        // playlist is then loaded with a maximum age of 0 instead of 86400000 ms (24 hours).
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the progress dialog was showing, which also counts as
            // restoring.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner request, refresh flag and expandable flag are restored so the menu and
            // onStop behave as before recreation.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read once; onServiceConnected or refreshPlaylistView consumes it when the service is
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // When the manager is idle, an expandable playlist is loaded through it from the saved
        // file, and a plain playlist is built directly from the resource arrays. When it is busy,
        // its pending broadcast delivers the playlist.
        if (!Audio557369_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557369_track_types, R.array.Audio557369_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
                // PlaylistManagerReceiver.
                loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // The stored shuffle and repeat modes are applied at build time, so a fresh
                // playlist starts in the user's last modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = PLAYLIST_LOADER_KEY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio557369_track_files,
                        R.array.Audio557369_track_titles, R.array.Audio557369_track_descriptions,
                        R.array.Audio557369_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the flags were restored above; they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio557369_track_types,
                        R.array.Audio557369_track_files);
            }
            // An expansion still in progress shows the spinner, which PLAYLIST_EXPANDED later
            // hides.
            if (Audio557369_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    private void showToast( String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on both the activity's and the service's playlist, repaints the indicator and
     * stores the mode under PLAYLIST_MODE, which getShuffleMode reads.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffling reorders the activity playlist, so the rows must be redrawn.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled again only when its order differs from the
                // activity's, or when the activity has no playlist.
                if (playlist != null ? !p.hasSameOrder(playlist) : true) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously so the next getShuffleMode call reads the new value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString("PLAYLIST_MODE", mode.name());
                edits.commit();
            }
        }

        // Menu callers pass null and get no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the activity playlist through its field.
     * The stored REPEAT_MODE value is what getRepeatMode returns later.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString("REPEAT_MODE", mode.name());
                edits.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by buttonId; the cancel listener
     * covers back presses and outside taps.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * type is 1, 2 or 3 and doubles as the permission request code, so onRequestPermissionsResult
     * can map the answer back to the action.
     */
    private void setRingtoneWithPermission( int type, int ix) {
        pendingRequestCode = type;
        pendingTrack = ix;

        // Without storage permission the method returns early and leaves the pending values set
        // for the permission callback.
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user confirms first; the request then uses
            // pendingRequestCode, which still equals type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialogInterface, int buttonId) {
                            switch (buttonId) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio557369.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }

                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrack = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                        }
                    }
                );

                return;
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                return;
            }
        }

        // Maps the action code to its RingtoneManager type; any other code does nothing.
        switch (type) {
            case 1: {
                setRingtone(ix, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setRingtone(ix, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setRingtone(ix, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        // Cleared only after a direct run. The early returns above keep them set for the pending
        // permission answer.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action type set in setRingtoneWithPermission. The track comes
        // from pendingTrack because the result carries no index.
        switch (requestCode) {
            case 1: {
                // Only an explicit grant of the first requested permission runs the action; an
                // empty result counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reached for every code, so a denied or foreign request also clears the pending action.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    private boolean canWriteSettings() {
        // Write-settings access is a runtime grant from API 23 on; on older versions it is treated
        // as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE
        // means there is no phone radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates the request, then hands the item, its asset folder and the ringtone type to
     * SetRingtoneService; the outcome returns as broadcasts to SetRingtoneReceiver.
     */
    private void setRingtone( int ix, int type) {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageMounted) {
            // Each failure shows a long toast and stops; none of them throws.
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // An invalid index gives a null item, which is reported like a missing item.
            AudioItem item = playlist.isValidIndex(ix) ? playlist.getItem(ix) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // Live streams have no fixed file to store, so they are refused with the type's label
            // in the message.
            if (item.type.isLiveStream()) {
                String s = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                return;
            }

            // Without a phone radio only the ringtone type is refused; notification and alarm
            // sounds still go through.
            boolean phone = hasTelephony();
            if (!phone) {
                if (type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
        else {
            String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime( String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colors it with primaryColor; SEQUENTIAL resets the
     * drawable and uses tintColor.
     */
    private void updateShuffleIcon( Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SHUFFLE: {
                    color = primaryColor;
                    break;
                }

                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }

                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable in tintColor, ONE_TRACK the repeat-one drawable in
     * primaryColor, and ALL_TRACKS the plain drawable ending in primaryColor.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null) {
            return;
        }

        int color;
        switch (mode) {
            case OFF: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;
            }

            case ONE_TRACK: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            }

            // The color filter set here is replaced by the final setColorFilter below, so the icon
            // ends in primaryColor.
            case ALL_TRACKS: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeat.setColorFilter(color);
                color = primaryColor;
                break;
            }

            default: {
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }

        repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void setCurrentTime( String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Without the time view there is nothing to restore, and the timer is left as it is.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for an item. For example, title "Rain", album "A", no artist, year
     * "1999" and URL "u" give "Rain (A, 1999) u", which is then wrapped in listening_to. Without a
     * title, only the URL is used. A null item gives an empty description.
     */
    private String buildNowPlayingText( AudioItem item) {
        String metadata = "";
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                description = title;

                // Present parts are joined with ", " in the order album, artist, year. For
                // example, artist "B" and year "1999" without an album give "Rain (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            description += artist;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                description += year;
                            }
                        }
                    }

                    description += ")";
                }

                // Only the titled branch appends the URL and only when it is shareable; the
                // untitled branch already used the URL as the whole text.
                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
        }

        // An empty description gives "", which the share handlers replace with their fallback
        // text.
        metadata = description.length() > 0 ? getString(R.string.listening_to, description) : "";

        return metadata;
    }

    /**
     * The index is set on the activity playlist even when nothing plays, so the row highlight
     * moves regardless.
     */
    private void playTrack( int ix) {
        if (playlist != null) {
            playlist.setCurrentIndex(ix);
        }

        // The item comes from the adapter, so a null adapter or an index it cannot resolve starts
        // nothing.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = a != null ? (AudioItem) a.getItem(ix) : null;
        if (item != null) {
            // Without a connected service nothing is started; onServiceConnected handles autoplay
            // in that case.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);

                // The play action and class come from the service itself, and the index tells it
                // which track to start.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", ix);
                startService(intent);

                // Forces a fresh lookup so the next title update reaches the current view.
                trackTitleView = null;

                // The play intent doubles as the bind intent when the activity is not yet bound;
                // when bound, the bar is refreshed right away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateProgressUi();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-read after returning to this screen.
        if (playlistExpandable) {
            AdHelper.reset();

            // EXPANDED means the expansion finished but was not saved yet, so it is expanded
            // again; SAVED reloads from the file with a one-day maximum age.
            PlaylistStatus status = Audio557369_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    private void loadPlaylistService( long maxAgeInMilliseconds) {
        // The result comes back to PlaylistManagerReceiver: PLAYLIST_LOADED adopts the playlist,
        // PLAYLIST_NOT_LOADED starts an expansion.
        Intent intent = new Intent("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.action.LOAD", null, this, Audio557369_PlaylistManager.class);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The adapter is created once and later only given the new playlist. The scroll position comes
     * from "listIndex", written by savePlaylistState. A pending autoplay starts only when the
     * service is stopped, or paused on another playlist. If the service is not connected yet, the
     * pending values stay for onServiceConnected.
     */
    private void refreshPlaylistView() {
        // Safe to call before onCreate has found the list only because of this guard; it then does
        // nothing.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557369));
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the named file behind
        // getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int ix = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(ix);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (playFirstPending) {
                    if (mayAutoPlay()) {
                        playTrack(0);
                    }
                }
                else {
                    // With no autoplay pending, playFirstPending is left untouched.
                    return;
                }

                playFirstPending = false;
            }
        }
    }

    /**
     * An autoplay starts only when the service is stopped, or paused on another playlist.
     */
    private boolean mayAutoPlay() {
        // Requires audioService and playlist to be non-null; each caller checks both before
        // calling.
        return audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A named file holding the shuffle and repeat modes, separate from the list position kept
     * through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cytetix.bestinstrumental.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF. valueOf throws for an unknown stored name, and the fallback
     * chain below runs only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and PLAYLIST_MODE as the
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();

            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The manager receives a playlist built only from the key, modes and class name before the
     * expansion starts; the tracks then come from the resource arrays in the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio557369_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = PLAYLIST_LOADER_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Playlist p = builder.build();
        // Set before startService so the playlist is in place by the time the expansion runs.
        Audio557369_PlaylistManager.setCurrentPlaylist(p);

        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557369_track_files);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557369_track_titles);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557369_track_descriptions);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557369_track_types);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides the spinner again.
        showRefreshProgress();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; 0 is stored instead so the restore scrolls to the
            // top.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edits = prefs.edit();
                if (edits != null) {
                    edits.putInt("listIndex", firstVisiblePosition);
                    // Player state and current track are stored only when a playlist exists; the
                    // list position is stored in any case.
                    if (playlist != null) {
                        edits.putString("playerState", playlist.playerState.name());
                        edits.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edits.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int ix) {
        if (playlist != null && playlist.isValidIndex(ix)) {
            AudioItem item = playlist.getItem(ix);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The track-info entry is offered only when the row resolves to an item.
                menu.add(6, ix, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the refusal in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, ix, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, ix, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, ix, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, ix, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(final int ix) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (ix >= 0) {
            playTrack(ix);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a lookup is pending, since onCreate treats its presence as a dialog
        // being restored.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog; when no dialog is open the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding here with the START action brings up the service, so the playback bar works
        // before any track is chosen.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cytetix.bestinstrumental.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Filters list every action each receiver switches on, with the default category.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.broadcast.STATE_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.POSITION_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.TRACK_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new Audio557369.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cytetix.bestinstrumental.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new Audio557369.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new Audio557369.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateProgressUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio557369_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (backgroundTask != null) {
            backgroundTask.cancel(true);
            backgroundTask = null;
        }

        // Unbinding also covers a bind still pending, which is why serviceBinding is checked as
        // well.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next lookups find the current views.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so a restart does not show a stale spinner.
        hideRefreshProgress();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows the spinner in the refresh item, or, when the menu is not built yet, records the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean needProgress = true;

        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needProgress = false;
        }

        progressWhenReady = needProgress;
    }

    /**
     * Clearing the action view restores the normal refresh icon.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * visible means show pause and hide play. It is forced to false when the service holds another
     * playlist, so exactly one of the two buttons shows.
     */
    private void updatePlayPauseButtons( boolean visible) {
        visible = visible && isPlayingThisPlaylist();

        if (play == null) {
            play = (ImageButton) findViewById(R.id.play);
        }
        if (play != null) {
            play.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

        if (pause == null) {
            pause = (ImageButton) findViewById(R.id.pause);
        }
        if (pause != null) {
            pause.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateProgressUi() {
        // Always looked up again, since onStop clears the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Only a service holding this playlist drives the bar; otherwise the bar is disabled
            // and reset.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // The maximum is set to the duration so positions from the service map directly
                // onto the bar.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the view was not found yet
                    // or still shows nothing or the default text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position yet, shown as progress 0 and time
                    // 0:00; the same applies to the duration below.
                    int position = audioService.getCurrentPosition();
                    String s;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTime(s);

                    position = audioService.getDuration();
                    if (position != -1) {
                        s = TimeFormat.format(position);
                    }
                    else {
                        s = "0:00";
                    }
                    setTotalTime(s);

                    // Starts the once-a-second updater only while playing; it stops itself when
                    // playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Set on each refresh. Only user drags seek, and only while the service holds this
                // playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar) {
                    }
                });

                // Uses the service's live playing state, since the state broadcast may not have
                // arrived yet.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Resets everything, including the default title, and redraws the rows so no row
                // keeps a playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_BASE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557369_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    /**
     * Publishes this activity's playlist to the manager before starting the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cytetix.bestinstrumental.Audio557369.PlaylistManager.action.SAVE", null, this, Audio557369_PlaylistManager.class);
        intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio557369_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Called with the result of a details lookup. It clears the pending lookup and then builds the
     * dialog text on the handler's thread.
     */
    void showTrackInfo( final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingItem = null;

        // The Handler was created with the activity, so the dialog work runs on that thread even
        // when this is called from a task callback.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String title = "";
                    String shoutcast = "";
                    // A null or empty result shows only the item's title and no stream section.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // For example, item title "Radio" and song title "Song" give "Radio", two
                        // line separators, then "Song".
                        title = trackInfo.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + trackInfo.getSongTitle() :
                                item.title;

                        // A nonzero status reads as online. The remaining lines list current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += newLine;
                        shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    // Artist, album and year are cleared because the stream result carries none of
                    // them; the description comes from the item.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The text is stored in fields first because onPrepareDialog fills the view
                    // from them.
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * Drops the pending lookup, as showTrackInfo does, and clears the stored details.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;

        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * New details open scrolled to the top, as in showTrackInfo.
     */
    void notifyTrackInfoChanged() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        // Dropped so delayed callbacks see no service after destruction.
        audioService = null;

        super.onDestroy();
    }

    /**
     * False for a null URL and for the URL whose last fetch failed, so that stream is not fetched
     * again.
     */
    private boolean hasNewTrackInfo( String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Fills the info dialog's view from the trackInfo fields, when the view exists (see
     * onPrepareDialog).
     */
    void refreshTrackInfoViews() {
        // Each section shows its heading, divider and text only when the value is non-empty, and
        // hides all three otherwise. The title is the exception and falls back to
        // track_has_no_title.
        if (trackInfoView != null) {
            TextView t;
            String s;
            View heading, line;

            t = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (t != null) {
                s = trackInfoTitle;
                // A null or empty title shows the placeholder text instead of an empty line.
                if (s == null || s.length() <= 0) {
                    s = getString(R.string.track_has_no_title);
                }
                t.setText(s);
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            t = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoArtist);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            t = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoAlbum);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            t = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoYear);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoShoutcast);
                    t.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            t = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description is the only section that restores the scroll position, posted so it
            // runs after the new text is laid out.
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (t != null) {
                    t.setText(trackInfoDescription);
                    t.setVisibility(View.VISIBLE);

                    final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (v != null) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                v.scrollTo(0, trackInfoScrollY);

                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (t != null) {
                    t.setVisibility(View.GONE);
                }
            }

        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The dialog is filled only while it is meant to be showing, which the buttons and
                // the cancel listener turn off.
                if (showingTrackInfo) {
                    refreshTrackInfoViews();
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams get server status through StreamInfoTask unless their URL failed
                // before. Other items read tags from a bundled asset or from a remote URL.
                AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewTrackInfo(item.url)) {
                            pendingItem = item;
                            // A URL that gets no answer or no status page is recorded so the next
                            // request for it skips the fetch.
                            StreamInfoTask.LoadCallback listener = new Audio557369_StreamInfoLoadCallback(this, item);
                            trackInfoTask = new StreamInfoTask(listener);
                            trackInfoTask.execute(new String[]{item.url});
                        }
                        else {
                            // A URL that failed before skips the fetch and goes straight to the
                            // dialog with the item's own details.
                            handler.post(new Audio557369_ShowTrackInfoRunnable(this, item));
                        }
                    }
                    else {
                        pendingItem = item;
                        InfoCallback listener = new Audio557369_TrackMetadataCallback(this, item);
                        // Assets are opened through the AssetManager as a file descriptor, which
                        // the task reads.
                        if (item.isAsset()) {
                            AssetInfoTask t = new AssetInfoTask(listener);
                            t.setFailureCallback(new Audio557369_TrackInfoFailureRunnable(this));
                            trackInfoTask = t;
                            try {
                                String s = item.url;
                                // A non-empty folder is prefixed to the asset path; for example
                                // folder "music" and URL "a.mp3" open "music/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    s = folder + "/" + s;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(s);
                                t.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // The asset could not be opened: the pending lookup is dropped,
                                // the progress dialog removed and a toast shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.track_info_unavailable));
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset items are fetched by URL with the same success and failure
                            // callbacks.
                            TrackInfoTask t = new MetadataFetchTask(listener);
                            t.setFailureCallback(new Audio557369_TrackInfoFailureRunnable(this));
                            trackInfoTask = t;
                            t.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // No pending item, as after recreation without one: the progress dialog is
                    // removed and the unavailable toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showToast(getString(R.string.track_info_unavailable));

                            }
                        });
                    }
                }

            }
            break;
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so refreshTrackInfoViews and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so the dialog is not shown again
                            // after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                return builder.create();
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling stops the task and removes the dialog, so the next request gets a new
                // one and starts a fresh lookup.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling only dismisses the dialog and leaves it
                        // registered.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });

                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // A visible share item is pinned to the toolbar with the share icon; otherwise it is
        // removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
            // Nulling refreshItem makes later spinner requests wait for the next menu build.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady( int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout buttonBar = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonBar != null) {
                buttonBar.setBackgroundColor(toolbarColor);
            }
        }

        // Passed on so the controls match the toolbar's foreground.
        applyToolbarColors(fgColor);
    }

    private void applyToolbarColors( int fgColor) {
        // A given foreground becomes primaryColor; otherwise the toolbar theme's foreground is
        // used, and if there is no such theme primaryColor keeps its value.
        if (fgColor != -1) {
            primaryColor = fgColor;
        }
        else {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                fgColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, themeId));
                primaryColor = fgColor;
            }
        }

        // tintColor starts equal to primaryColor and becomes the theme's secondary text color,
        // derived from primaryColor, when a toolbar theme exists.
        tintColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, themeId), primaryColor);
        }

        ImageView button;
        TextView text;
        // Each control is colored only if the layout has it, so a partial control bar is
        // tolerated.
        if ((button = (ImageView) findViewById(R.id.play)) != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView) findViewById(R.id.pause)) != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((text = (TextView) findViewById(R.id.track_title)) != null) {
            text.setTextColor(primaryColor);
        }
        if ((text = (TextView) findViewById(R.id.time_current)) != null) {
            text.setTextColor(primaryColor);
        }
        if ((button = (ImageView) findViewById(R.id.prev)) != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView) findViewById(R.id.next)) != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView) findViewById(R.id.indicator_shuffle)) != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        if ((button = (ImageView) findViewById(R.id.indicator_repeat)) != null) {
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        if ((text = (TextView) findViewById(R.id.time_total)) != null) {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        MenuItem mode = null;

        if ((item = menu.findItem(R.id.shuffle_mode)) != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                // Any mode other than SEQUENTIAL ticks the shuffle-on entry.
                int id = (shuffle == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                if ((mode = sub.findItem(id)) != null) {
                    mode.setChecked(true);
                }
            }
        }

        if ((item = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id;
                // OFF and any other value tick the repeat-off entry.
                switch (repeat) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        // fall through
                    }
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }

                if ((mode = sub.findItem(id)) != null) {
                    mode.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode mode;
        switch (item.getItemId()) {
            // Stop is sent to the service as an intent; the state broadcast then updates the bar.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            // The shuffle cases leave handled false, so the item is also passed to super.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat entries change the mode only when a playlist exists; otherwise they fall
            // through to super.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            // Answers with a toast only.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String metadata = "";
                // With a track in the service, the text is listening_to of the now-playing text,
                // followed by a shareable URL. The default title string counts as no title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {

                    }
                    else {
                        metadata = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (metadata.length() > 0) {
                            metadata += " ";
                        }
                        metadata += currentItem.url;
                    }
                }
                else {
                    // Without a service track, the playlist's current item supplies the text
                    // through buildNowPlayingText.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        metadata = buildNowPlayingText(currentItem);
                    }
                }

                // Empty text falls back to listening_to with the theme color's name, so a share
                // never sends an empty message.
                if (metadata.length() == 0) {
                    metadata = getString(R.string.listening_to, ColorResolver.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, metadata);

                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so refreshPlaylistView restores it once the
                // expansion arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;

        int id = v.getId();
        switch (id) {
            // Sends the activity's current index, or 0 without a playlist, after handing the
            // service this playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return;
                }
                break;
            }

            // Pause and stop go through intents, and the state broadcast updates the buttons.
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                break;
            }

            // When the service holds this playlist it changes track; otherwise only the activity
            // playlist's cursor moves and the rows are redrawn, and nothing plays.
            case R.id.prev: {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                else {

                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                        return;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }

            case R.id.next: {
                // Same split as previous; the local step passes MANUAL as the advance reason.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                        return;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }

            // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. Group numbers must match
     * those used in onCreateContextMenu. Groups 1 to 3 check write-settings before storage
     * permission.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // An id of -1 carries no track and is passed straight to super.
        int ix = item.getItemId();
        if (ix != -1) {
            int groupId = item.getGroupId();
            handled = true;
            switch (groupId) {
                // Groups 1 to 3 differ only in the flag checked and the action code passed on.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, ix);
                        }
                        else {
                            requestWriteSettingsPermission(1, ix);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, ix);
                        }
                        else {
                            requestWriteSettingsPermission(2, ix);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, ix);
                        }
                        else {
                            requestWriteSettingsPermission(3, ix);
                        }
                    }
                    break;
                }

                // Shares the selected track's description, or the theme-color fallback when it is
                // empty; problems show a toast and no chooser.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(ix);
                            if (selectedItem != null) {
                                String metadata;

                                metadata = buildNowPlayingText(selectedItem);
                                if (metadata.length() == 0) {
                                    metadata = getString(R.string.listening_to, ColorResolver.getName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, metadata);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
                // lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(ix);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Downloads a cacheable, non-live track and plays it when done. The play intent
                // carries the track index, the playlist id, the manager prefix, the title and a
                // pending intent that reloads the saved playlist.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(ix);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, so a later
                            // download does not reuse an earlier one's extras.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String trackTitle = selectedItem.title;

                            Intent intent = new Intent("com.cytetix.bestinstrumental.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", ix);
                            intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_ID", p.id);
                            }
                            intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Audio557369_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("com.cytetix.bestinstrumental.extra.TITLE", trackTitle);
                            }

                            Intent loadPlaylistIntent = Audio557369_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                            // The reload intent lets the service rebuild the playlist from the
                            // saved file when it is woken by the cache.
                            PendingIntent playlistIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_LOAD_INTENT", playlistIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with autoplay true carries the same
                                // pending intent.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.url, false, true, pendingIntent);
                                }
                                else {

                                    intent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", true);
                                    intent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // A bound cache service cancels the download. Without it, a DOWNLOAD intent with
                // autoplay false is started for the same URL.
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(ix);
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.cancelDownload(selectedItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancels only through a bound cache service; without one nothing happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(ix);
                        if (selectedItem != null) {

                            cacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15: {
                    playTrack(ix);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop act only when the service holds this playlist and the index is
                // valid; autoplay is switched off first.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(ix)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(ix)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;
                }

                // Rewinds to the start. The service seeks only when it holds this playlist, while
                // the cache entry's stored value is reset to 0 whenever the cache service is
                // bound.
                case 18: {
                    if (audioService != null && playlist != null) {
                        // For example, with the service on another playlist and the cache bound,
                        // only the stored value resets and the rows are redrawn.
                        boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(ix);

                        boolean refresh = false;
                        if (canPlay) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(ix), 0);
                            }
                            refresh = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(ix), 0);
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Deletes the cached file through the bound service, or through a DELETE intent
                // while unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(ix);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(selectedItem.url);
                            }
                            else {

                                Intent intent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // An unknown group is passed to super.
                default: {
                    handled = false;
                    break;
                }
            }
        }

        if (!handled) {
            if (super.onContextItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Lowercases the base name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return Audio557369.EVENT_BASE.toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
