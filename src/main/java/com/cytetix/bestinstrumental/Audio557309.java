/*
 * Shows one audio playlist as a list with playback controls and drives playback through a bound
 * AudioService. The playlist is either built in place from resource arrays or, when those arrays
 * need expanding, loaded, expanded and saved as a JSON file by Audio557309_PlaylistManager, which
 * answers with local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver mirrors playback
 * state into the controls. A row's context menu offers track info, sharing, caching and setting
 * the track as a ringtone, notification or alarm sound behind permission checks. onCreate picks
 * how the playlist is obtained, onStart binds the service and registers receivers, and onStop
 * saves, unbinds and unregisters them.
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

/**
 * Receives clicks from the control buttons and, through PlaylistAdapter, row clicks and context
 * menu requests; the playlist field, audioService and the pending track-info fields are shared
 * across these handlers and the broadcast receivers below.
 */
public class Audio557309 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker is shared by all instances; isParentReachable queries it with the key
     * "material".
     */
    private static AndromoActivity.ParentClassNameChecker parentChecker = new AndromoActivity.ParentClassNameChecker();

    /**
     * Tint for play, pause, previous and next and for the title and time texts; applyToolbarTheme
     * may replace this starting value from the toolbar theme or from a swatch's body text colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat buttons in their off state; applyToolbarTheme copies
     * primaryColor into it and then, when the toolbar theme resolves, replaces it with that
     * theme's secondary text colour.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Title colour from the toolbar swatch, painted onto the music controls background by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Vertical offset of the track info dialog's scroll view. onSaveInstanceState reads it live
     * from the view, onCreate restores it, showTrackInfo and notifyTrackInfoChanged reset it to 0,
     * and refreshTrackInfoViews posts a scroll back to it.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog, saved across recreation; refreshTrackInfoViews hides the
     * heading, divider and text of any of artist, album, year, trackInfoShoutcast or description
     * that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being looked up. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * read by onPrepareDialog to start the lookup, and cleared when a result arrives or the lookup
     * is cancelled. It is parcelled into the saved state, and a restored value makes onCreate load
     * the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; onDestroy and the progress dialog's cancel listener cancel it,
     * while showTrackInfo and clearTrackInfo only drop the reference.
     */
    TrackInfoTask pendingTask;
    /**
     * URL that hasNewUrl treats as already failed, so a live stream at that URL gets the empty
     * info dialog instead of a new StreamInfoTask. Being volatile, a value written on another
     * thread is visible to the main thread that reads it.
     */
    volatile String lastFailedUrl;

    /**
     * True while the track info dialog is meant to be up; its OK button and cancel clear it. It is
     * saved, and a restored true both refills the dialog in onPrepareDialog and makes onCreate
     * request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Playlist index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshList and onServiceConnected first has both a playlist and a service uses it and sets
     * it back to -1, even when mayAutoPlay declines.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is offered to mayAutoPlay in the same places as autoPlayTrack; onCreate
     * sets it false and each attempt clears it.
     */
    private boolean autoPlayFirst = false;
    /**
     * True when the resource arrays describe tracks that Audio557309_PlaylistManager has to
     * expand. It decides in onCreate whether the playlist is built directly or loaded, and onStop
     * and onRestart save or reload only when it is set. It is saved because onCreate skips the
     * check when the manager is busy and saved state exists.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu is built or when needRefresh left it out; the
     * refresh animation swaps its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a start of the refresh animation requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; onCreate sets it when the playlist comes from
     * the manager.
     */
    private boolean needRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean pausedForConfigChange = false;

    /**
     * The playlist on screen. The manager's LOADED and EXPANDED broadcasts replace it, and when
     * the service already holds the same playlist onServiceConnected swaps in the service's
     * instance, so both then share one object.
     */
    private Playlist playlist;
    private CacheLoadTask pendingPlaylistTask;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Besides the flags, stores the dialog's live scroll offset, the six track info texts and the
     * title line, so onCreate can rebuild the screen as it was.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a lookup is pending; otherwise the key is absent and getParcelable in
        // onCreate yields null.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Kept so that after recreation hasNewUrl still skips the stream that already failed.
        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read only while the dialog is showing and its view exists; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // A refresh animation requested before the menu existed is remembered here and replayed
        // after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Title line shown in the controls; onCreate puts it back on screen with setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio557309_PlaylistManager to load the saved playlist file, passing maxAgeMillis as an
     * extra. The answer comes back as PLAYLIST_LOADED, which installs the playlist, or
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist. onCreate passes 86400000 ms (24 hours)
     * or 0, and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.LOAD", null, this, Audio557309_PlaylistManager.class);
        loadIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557309_playlist.json");
        loadIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist through the manager. A playlist with the same key and the current
     * modes is registered as the manager's current playlist, and the intent carries the four
     * resource array ids and SAVE_AFTER_EXPANDING. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio557309_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Same key as the playlist built in onCreate.
        playlistBuilder.key = "Audio557309/playlist_999841_766788_557309";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Both modes come from the shared preferences file through getShuffleMode and
        // getRepeatMode.
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio557309_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557309_track_files);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557309_track_titles);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557309_track_descriptions);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557309_track_types);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557309_playlist.json");
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Runs in this order: controls are wired, saved state is read, the playlist source is chosen,
     * then ads, rotation and tints are set up. The controls stub is inflated before any lookup of
     * play, pause and the other control ids.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio557309_activity_title);

        // The controls come from a stub; with View.NO_ID as the inflated id, the inflated root
        // keeps the id given in its own layout instead of taking the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields that updatePlayPauseButtons also fills lazily; each
        // lookup tolerates a missing view.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout, as it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved brand colour; the resolved value later names the fallback text
        // for shares.
        if (brandColor == -1) brandColor = ColorResolver.resolveDefaultId(this);
        // restored turns true when the dialog was showing or a lookup was pending, which makes an
        // expandable playlist load with a maximum age of 0 instead of 24 hours.
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restored = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title goes back on screen at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Three paths. With the manager idle and nothing to expand, the playlist is built from the
        // resource arrays and shown now. With the manager idle and an expandable playlist, the
        // saved file is requested and the list fills in when PLAYLIST_LOADED arrives. With the
        // manager busy, nothing new starts and the pending broadcast fills the list.
        if (!Audio557309_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio557309_track_types, R.array.Audio557309_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio557309/playlist_999841_766788_557309";
                // The builder returned by fromResources is the one configured and built below.
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio557309_track_files, R.array.Audio557309_track_titles, R.array.Audio557309_track_descriptions, R.array.Audio557309_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            } else {
                needRefresh = true;
                // For example, a first launch passes 86400000 ms (24 hours) as the maximum age,
                // while recreation with the info dialog up passes 0.
                loadPlaylist((showingTrackInfo || restored) ? 0L : 86400000L);
            }
        } else {
            if (savedInstanceState == null) {
                // Chained assignment gives both flags the same expandability result; on recreation
                // the saved values are kept instead.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio557309_track_types, R.array.Audio557309_track_files);
            }
            // Resumes the spinner for an expansion that began before this instance existed.
            if (Audio557309_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored in the rotation field declared below, as Display.getRotation's constant.
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the foreground colour from the toolbar theme until a
        // swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Display rotation captured in onCreate, -1 until then.
     */
    private int rotation = -1;

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again into the same container when the base class reports a delayed
        // ad load.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a change to the preference made while the screen was stopped is
        // picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so another
        // onStart in that gap does not bind twice; onStop clears both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cytetix.bestinstrumental.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; audioConnection stores it
            // in audioService once the binding completes.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so registrations stay paired with starts and stops.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.broadcast.STATE_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.POSITION_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.TRACK_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cytetix.bestinstrumental.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Listens for the manager's five results: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs with whatever audioService holds now; onServiceConnected repeats it once the
        // binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Writes the playlist file only for expandable playlists, and not while the manager is
        // already saving or expanding.
        if (playlistExpandable && !Audio557309_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        // Cancelling ends the background reconciliation at its next isCancelled check and
        // suppresses the list refresh in onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the connection completed or is still pending; audioService keeps its
        // reference until onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        // Dropping these views makes setTrackTitle look the title up again, and progressUpdater
        // stops rescheduling itself while seekBar is null; updatePlaybackUi assigns seekBar again.
        titleView = null;
        seekBar = null;
        // Clears the action view and any recorded request, so a later menu does not restart the
        // spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled and both pending fields cleared before the base class
        // tears the activity down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds "<title> (<album>, <artist>, <year>)", dropping empty parts and dropping the brackets
     * when all three are empty. When the item has a shareable URL, a space and the URL follow. For
     * example, title "Song", no album, artist "X" and year "1999" give "Song (X, 1999)". With no
     * title, the text is the URL alone, or empty. A text passes through the listening_to string,
     * and an empty one stays empty, so callers can fall back to the brand name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Examples: album "A", no artist and year "2001" give "Song (A, 2001)"; an artist
                // "X" alone gives "Song (X)".
                String trackInfo = track;
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo += " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfo += artist;
                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        } else if (hasYear) {
                            trackInfo += year;
                        }
                    }

                    trackInfo += ")";
                }

                // The URL goes after the brackets, so a shareable item gives, for example, "Song
                // (X)", a space, then the URL.
                if (audioItem.hasShareableUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += audioItem.url;
                }

                nowPlayingText = trackInfo;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.url;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Second permission step for setting a sound: checks external storage write access. If it is
     * missing, the request goes out directly, or after a confirmation dialog when the system wants
     * an explanation, and onRequestPermissionsResult finishes the job with pendingTrack. If it is
     * present, setRingtone runs now with the RingtoneManager type matching soundType.
     */
    private void setSoundWithPermission(int soundType, int position) {
        permissionRequestCode = soundType;
        // soundType doubles as the permission request code that comes back in
        // onRequestPermissionsResult.
        pendingTrack = position;

        // Check if the permission has been granted
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted; explain first when the system asks for it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK sends the actual request with the stored code; Cancel and
                                    // any other button abandon the pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio557309.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Permission has already been granted
            switch (soundType) {
                // Codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
                // other code sets nothing but still resets the pending fields.
                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrack = -1;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action; onContextItemSelected
     * decodes both. Nothing is added for an index the playlist rejects, and the ringtone entry
     * also needs telephony, matching the check in setRingtone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; without one the header
                // falls back to a generic title.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A titleColor of -1 means no title colour, so the controls background keeps its colour;
     * bodyTextColor, -1 or not, goes on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyTextColor) {
        if (titleColor != -1) {
            LinearLayout controlsBackground;
            toolbarColor = titleColor;
            controlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBackground != null) {
                controlsBackground.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bodyTextColor);
    }

    /**
     * Chooses the two tints and applies them to the music bar: primaryColor to play, pause,
     * previous, next and the three texts, accentColor to shuffle and repeat. With bodyTextColor
     * -1, primaryColor comes from the toolbar theme's foreground, and keeps its current value when
     * that theme attribute does not resolve.
     */
    private void applyToolbarTheme(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getForegroundColor
                        (ThemeUtils.getThemeContext(this, themeResId));
            }
        } else {
            primaryColor = bodyTextColor;
        }
        // accentColor starts equal to primaryColor and, when toolbar_theme resolves, becomes the
        // secondary text colour ThemeUtils computes from that theme and primaryColor; otherwise
        // shuffle and repeat are tinted like the other buttons.
        accentColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor
                    (ThemeUtils.getThemeContext(this, themeResId), primaryColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentControlsText = (TextView) findViewById(R.id.track_title);
        if (currentControlsText != null) {
            currentControlsText.setTextColor(primaryColor);
        }

        currentControlsText = (TextView) findViewById(R.id.time_current);
        if (currentControlsText != null) {
            currentControlsText.setTextColor(primaryColor);
        }

        buttonImage = (ImageView) findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        currentControlsText = (TextView) findViewById(R.id.time_total);
        if (currentControlsText != null) {
            currentControlsText.setTextColor(primaryColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio557309_activity_title);
    }

    /**
     * Settings.System.canWrite exists from API 23; below that, writing system settings needs no
     * runtime grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First permission step on API 23 and later: stores the sound type and position, then asks the
     * user to allow writing system settings. OK opens the system screen with request code 50 and
     * the answer arrives in onActivityResult; Cancel, any other button or dismissing the dialog
     * clears both pending fields.
     */
    private void requestWriteSettingsPermission(final int soundType, final int position) {
        permissionRequestCode = soundType;
        pendingTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.cytetix.bestinstrumental"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrack = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // For code 50 the outcome is read from canWriteSettings rather than resultCode. When
        // granted and a request is still pending, the flow moves on to the storage permission step
        // with the same sound type and position.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    // Permission granted
                    if (permissionRequestCode != -1 && pendingTrack != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingTrack);
                    }
                } else {
                    // Permission not granted
                    permissionRequestCode = -1;
                    pendingTrack = -1;
                }
                break;
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is the soundType passed to requestPermissions, 1 to 3. A cancelled request
        // leaves grantResults empty and a refused one not granted; in both cases nothing is set.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reset after every result, handled here or by the base class, so a stale position cannot
        // be reused by a later request.
        permissionRequestCode = -1;
        pendingTrack = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share buttonListener, which tells them apart by its which argument;
        // dismissing with back reaches cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands the local playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Previous and next go through the service only when it plays this
     * playlist; otherwise they move the local cursor and redraw the list. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // For example, with the cursor on the third row the extra is 2.
                intent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * Builds dialogs for showDialog ids. The platform keeps each one until removeDialog and calls
     * onPrepareDialog on every show, so content is filled there. The inflated track info view is
     * kept in trackInfoView for refreshTrackInfoViews and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int id) {
                                        // Both ways of closing clear the flag, so recreation does
                                        // not reopen the dialog.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a lookup is running; removeDialog discards the kept
                        // dialog so the next showDialog builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Drops the pending lookup, as showTrackInfo does, and empties the trackInfo fields before a
     * track-info callback fills them.
     */
    void clearTrackInfo() {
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
     * New info opens the dialog at the top rather than at the previous offset.
     */
    void notifyTrackInfoChanged() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's view from the trackInfo fields, when that view exists.
     */
    void refreshTrackInfoViews() {
        // Does nothing until onCreateDialog has inflated the view.
        if (trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // A null or empty title shows the track_has_no_title text instead.
                titleView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title)
                );
            }

            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, trackInfoShoutcast and description follow one pattern: a null
            // or empty text hides heading, divider and text together, otherwise all three show and
            // the text is set.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (artistLabel != null)
                    artistLabel.setVisibility(View.GONE);
                if (artistDivider != null)
                    artistDivider.setVisibility(View.GONE);
                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            } else {
                if (artistLabel != null)
                    artistLabel.setVisibility(View.VISIBLE);
                if (artistDivider != null)
                    artistDivider.setVisibility(View.VISIBLE);
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }

            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            } else {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }

            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            } else {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // The saved offset is restored only here, once the description has text. The
                    // scroll is posted so it runs after the new text is laid out, as scrolling now
                    // would be clamped to the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * For the info dialog, refills the views when showingTrackInfo is set. For the progress
     * dialog, starts the lookup for pendingItem: a live stream whose URL is not marked failed gets
     * a StreamInfoTask, any other live stream gets empty info at once, an asset gets an
     * AssetInfoTask on its file descriptor, and anything else gets a MetadataFetchTask on its URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo) refreshTrackInfoViews();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (hasNewUrl(trackItem.url)) {
                            this.pendingItem = trackItem;
                            // The callback remembers a stream without a status page so it is not
                            // queried again.
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio557309_StreamInfoLoadCallback(this, trackItem));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{trackItem.url});
                            break;
                        }
                        // A URL that already failed, or a null URL, skips the lookup and shows the
                        // dialog with TrackInfo.empty().
                        showTrackInfo(trackItem, TrackInfo.empty());
                        break;
                    }
                    this.pendingItem = trackItem;
                    // Tags go to the info dialog; a lookup that fails shows a toast instead.
                    InfoCallback callback = new Audio557309_TrackMetadataCallback(this, trackItem);
                    // Assets are read through a file descriptor opened from the app's assets
                    // rather than by URL.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        assetTask.setFailureCallback(new Audio557309_TrackInfoFailureRunnable(this));
                        pendingTask = assetTask;
                        try {
                            String fileName = trackItem.url;
                            String folder = playlist.folder;
                            // Assets sit under the playlist's folder: folder "music" with url
                            // "a.mp3" opens "music/a.mp3", and a null or empty folder opens
                            // "a.mp3". The playlist must be set here, as its folder is read
                            // without a check.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio557309_ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                        break;
                    }
                    // Items that are neither live streams nor assets are looked up from their URL.
                    MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                    metadataTask.setFailureCallback(new Audio557309_TrackInfoFailureRunnable(this));
                    pendingTask = metadataTask;
                    metadataTask.execute(new String[]{trackItem.url});
                } else {
                    // With no item to look up, the progress dialog is removed; posting defers the
                    // removal until the current show has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Sound request codes; 1 to 3 also serve as context menu group ids below and pick the
     * RingtoneManager type in setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on the group while the item id
     * carries the row position.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = PERMISSION_REQUEST_SET_RINGTONE;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND = PERMISSION_REQUEST_SET_NOTIFICATION_SOUND;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM_SOUND = PERMISSION_REQUEST_SET_ALARM_SOUND;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_STREAM = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_STREAM = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_CACHE = 19;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE = 12;
    private static final int CONTEXT_MENU_GROUP_UNCACHE = 13;
    /**
     * Dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 in both fields means no sound request is waiting. permissionRequestCode holds one of the
     * PERMISSION_REQUEST_ codes, and pendingTrack holds the playlist position it applies to.
     * Every path that finishes, refuses or cancels a request puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * The share item is forced onto the toolbar with a share icon when shareOnToolbar is set, and
     * removed otherwise. The refresh item stays only when needRefresh is set, and a refresh
     * animation requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnToolbar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows the progress layout as the refresh item's action view; if the menu is not built yet,
     * the request is recorded in refreshSpinning and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Removes the spinner and forgets any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Items not handled here, and the two shuffle items whose handled stays false, also go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Stores the list position and player state before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String message = "";
                // Share text priority: what the service is playing, then the local playlist's
                // current item, then the brand name. For example, service text "Song" with a
                // shareable URL gives the listening_to text for "Song", a space and the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not treated as something being listened to.
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // The fallback names the brand from brandColor, resolved in onCreate.
                    message = getString(R.string.listening_to, ColorResolver.getName(this, brandColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is shown; an unknown repeat mode checks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem selectedItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int selectedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set by onCreateContextMenu; -1 goes straight to the base
        // class.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent actionIntent = null;

        switch (item.getGroupId()) {
            // The item becomes pendingItem and the progress dialog is shown; onPrepareDialog then
            // starts the lookup.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem progressItem = playlist.getItem(position);
                    if (progressItem != null) {
                        progressItem.type.isLiveStream();
                        pendingItem = progressItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound takes two steps: on API 23 and later the write-settings grant comes
            // first, through the system screen and onActivityResult, then setSoundWithPermission
            // checks storage access.
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;
            // Shares the row's text from buildNowPlayingText, or the brand fallback when it is
            // empty; a missing item or playlist shows a toast instead.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ColorResolver.getName(this, brandColor));
                            }
                            actionIntent = new Intent(Intent.ACTION_SEND);
                            actionIntent.setType("text/plain");
                            actionIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (actionIntent != null) {
                        startActivity(actionIntent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY:
            case CONTEXT_MENU_GROUP_PLAY_STREAM:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_PAUSE_STREAM:
                // Pause and stop act only when this row is the current track of the service's
                // playlist, and turn auto-resume off first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP_STREAM:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the stored value for the item's key to 0 in the cache service and, when the
            // row is the current track, also seeks playback to the start; the list is redrawn only
            // if one of these happened.
            case CONTEXT_MENU_GROUP_CLEAR_POSITION:
                {
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemValue(playlist.getItemKey(position), 0);
                            }

                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemKey(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or with a DELETE intent to
            // AudioCacheService when it is not bound.
            case CONTEXT_MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.url);
                        } else {
                            actionIntent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", audioItem.url);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            // Download then play: a PLAY intent for this row is wrapped in a PendingIntent and
            // handed to the cache download as its autoplay action, together with a PendingIntent
            // for the manager's load intent. Fresh request codes from IdGenerator keep these
            // PendingIntents apart, since ones with equal intents and codes would be reused.
            case CONTEXT_MENU_GROUP_PLAY_CACHED:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistInstance = playlist;
                        String titleText = audioItem.title;
                        actionIntent = new Intent("com.cytetix.bestinstrumental.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", position);
                        actionIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                        if (playlistInstance != null) {
                            actionIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_ID", playlistInstance.id);
                        }
                        actionIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Audio557309_PlaylistManager.getActionPrefix());

                        if (titleText != null && !titleText.isEmpty()) {
                            actionIntent.putExtra("com.cytetix.bestinstrumental.extra.TITLE", titleText);
                        }

                        Intent setPlaylistIntent = Audio557309_PlaylistManager.createLoadIntent(this, "Audio557309_playlist.json");
                        actionIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), setPlaylistIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, actionIntent, 0);

                        // If no PendingIntent could be made, a toast reports it and the item still
                        // counts as handled.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a download without autoplay, through the bound service or an intent with
            // AUTOPLAY false.
            case CONTEXT_MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        } else {
                            actionIntent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            actionIntent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", audioItem.url);
                            actionIntent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", false);
                            startService(actionIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_GROUP_UNCACHE:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * False for a null URL or the one in lastFailedUrl: with lastFailedUrl "s1", "s1" gives false
     * and "s2" gives true.
     */
    private boolean hasNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Looks the view up on first use and caches it; a missing view turns the call into a no-op.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared with the
     * no_track text by the receivers and updatePlaybackUi.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Play and pause swap visibility: pause shows only while playing and the service holds this
     * playlist, so playback of another playlist leaves play showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.cytetix.bestinstrumental.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is playing now.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At both call sites the playlist field already holds newPlaylist, so matches compares
        // the service's list with the new one. When the service holds an unrelated playlist, it is
        // left alone and nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            // Only a playlist the service already holds needs its position carried over; with
            // none, the new playlist is handed over as it is.
            Playlist boundPlaylist = audioService.getPlaylist();
            if (boundPlaylist != null) {
                Playlist.verify();
                if (!boundPlaylist.matches(playlist)) {
                    if (!boundPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's own index; if that is -1 or points at an item
                    // other than the one playing, the playing item is searched for in the new
                    // playlist. For example, a track at index 4 that moved to index 2 is found at
                    // 2.
                    int position = boundPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSame(boundPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the item by identity first, then by URL.
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index the new playlist rejects leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The service's playback state is copied onto the new playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Installs playlists the manager produces. LOADED and EXPANDED both take the manager's current
     * playlist, give it the stored modes, carry the playing position over and refresh the list and
     * indicators; LOADED also saves it back and refreshes the controls. NOT_LOADED falls back to
     * expanding, and EXPANDED or an ERROR_EXPANDING status stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Evaluated before the playlist field is replaced, so it tests the service against
                // the playlist shown before this broadcast.
                boolean boundToThisService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from the preferences first and then written onto the new object,
                // replacing whatever it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio557309_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (boundToThisService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlaybackUi();

                    // A paused track of this playlist blinks its elapsed time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) progressBlinker.start();
                    }
                }
            } else if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean boundToThisService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio557309_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (boundToThisService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws on
                // any other name.
                String statusText = intent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Events are dropped unless the service holds this playlist, so another playlist's
            // playback leaves these controls alone.
            String intentAction = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.cytetix.bestinstrumental.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateText = intent.getStringExtra("com.cytetix.bestinstrumental.extra.STATE");
                intent.getIntExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or any
                // other text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    // Stopped resets the seek bar and time, and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    // Playing does a full refresh, which also restarts the one-second
                    // progressUpdater.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }
                // Rows are redrawn after each handled state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cytetix.bestinstrumental.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // Position updates are dropped while seekBar is null, for example between onStop
                // and the next updatePlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cytetix.bestinstrumental.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.cytetix.bestinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.cytetix.bestinstrumental.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty one is blanked while the service is
                // stopped and the title shows something other than no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.cytetix.bestinstrumental.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.cytetix.bestinstrumental.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.cytetix.bestinstrumental.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int titleResId = -1;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                titleResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                titleResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                titleResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(titleResId);
    }

    /**
     * Reports telephony unless the manager exists and says the phone type is NONE, so a device
     * without a TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at positionArg, not a live
     * stream, and telephony for the ringtone type; each failure shows a toast. When all pass,
     * SetRingtoneService receives the item, the playlist's folder and the type.
     */
    private void setRingtone(final int positionArg, final int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        boolean externalMedia = "mounted".equals(Environment
                .getExternalStorageState());

        if (!externalMedia) {
            Toast.makeText(Audio557309.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(positionArg)) {
                audioItem = playlist.getItem(positionArg);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Audio557309.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finishes a lookup: clears the pending fields at once, then through the handler removes the
     * progress dialog, fills the track info fields and shows the info dialog. The dialog work is
     * posted, so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            String shoutcast;
                            // TrackInfo.empty() is compared by identity, so only that instance or
                            // null counts as no info.
                            if (info == null || info == TrackInfo.empty()) {
                                shoutcast = "";
                                trackInfoTitle = item.title;
                            } else {
                                String newline = System.getProperty("line.separator");
                                // With a song title, item title "Radio" and song "Tune" give
                                // "Radio", a blank line, then "Tune"; otherwise the item title
                                // alone.
                                trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                                // Five lines: online or offline by whether status is non-zero,
                                // current and unique listeners, peak listeners, maximum listeners
                                // and bitrate.
                                shoutcast =
                                        getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                                getString(R.string.metadata_bitrate, info.bitrate);
                            }
                            trackInfoShoutcast = shoutcast;
                            // Album, artist and year are blanked so their sections hide; only
                            // title, trackInfoShoutcast and description show.
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";

                            trackInfoDescription = item.description;

                            // Each new result opens the dialog scrolled to the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            hasNewUrl(item.url);
                        }
                    }
            );
        }
    }

    /**
     * The adapter is created once and later given the new playlist. The list then scrolls to the
     * listIndex saved by savePlaybackState and, when the service is bound, runs any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio557309));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay()) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is used up even when mayAutoPlay refuses, so it fires at most
                    // once.
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    if (mayAutoPlay()) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Auto-play fires only when the service is stopped, or paused on a different playlist.
     */
    private boolean mayAutoPlay() {
        return audioService.isStopped() || (audioService.isPaused() &&
                !playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Background pass that brings each track's cache record in line with the files on disk and
     * with playback. Records flagged cached whose file is not found are marked not downloaded;
     * DOWNLOADED records become cached or return to NONE; QUEUED ones start downloading only on
     * Wi-Fi; PLAYING or STREAMING marks on tracks other than the playing one become STOPPED; the
     * playing track is marked PLAYING, STREAMING or PAUSED. Without a bound audio service only the
     * file checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio557309 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Any change sets updated, which onPostExecute uses to decide whether to redraw the
            // list.
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean networkConnectionAvailable = NetworkState.isAvailable();
                boolean wifiConnectionAvailable = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    // Playback marks apply only when the service holds this playlist.
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked per track, so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem cacheItem = activity.playlist.getItem(i);
                        if (cacheItem != null) {
                            String itemUrl = cacheItem.url;
                            boolean sameAsCurrentAudio = cacheItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(itemUrl);
                                if (cacheInfo.cached) {
                                    boolean exists = networkConnectionAvailable && activity.cacheService != null &&
                                            cacheInfo.fileName != null &&
                                            cacheInfo.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheInfo.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(itemUrl, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = networkConnectionAvailable && activity.cacheService != null &&
                                                cacheInfo.fileName != null &&
                                                cacheInfo.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheInfo.fileName)).exists();
                                        if (exists) {
                                            activity.cacheService.setItemDownloaded(itemUrl, true);
                                        } else {
                                            activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheInfo.state;
                                if (wifiConnectionAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    boolean cacheAudioItem = cacheItem.isCacheable() && !cacheItem.type.isLiveStream();
                                    if (cacheAudioItem) {
                                        activity.cacheService.download(cacheItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!currentPlaylist || !sameAsCurrentAudio)) {
                                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            if (currentPlaylist && sameAsCurrentAudio) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem cacheItem = activity.playlist.getItem(i);
                        if (cacheItem != null) {
                            String itemUrl = cacheItem.url;
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheInfo = activity.cacheService.getItem(itemUrl);
                                if (cacheInfo.cached) {
                                    boolean exists = networkConnectionAvailable && activity.cacheService != null &&
                                            cacheInfo.fileName != null &&
                                            cacheInfo.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheInfo.fileName)).exists();
                                    if (!exists) {
                                        activity.cacheService.setItemDownloaded(itemUrl, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = networkConnectionAvailable && activity.cacheService != null &&
                                                cacheInfo.fileName != null &&
                                                cacheInfo.fileName.length() > 0 &&
                                                new File(activity.cacheService.getCachePath(cacheInfo.fileName)).exists();
                                        if (exists) {
                                            activity.cacheService.setItemDownloaded(itemUrl, true);
                                        } else {
                                            activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() { }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Writes the first fully visible row, or 0 when none is, plus the playlist's player state name
     * and current index, into the activity's own preferences; refreshList scrolls back to
     * listIndex. commit writes synchronously before the method returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves on every pause, so the list position survives leaving the screen.
        savePlaybackState();

        pausedForConfigChange = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, asks the manager for the playlist again according to its
        // status: EXPANDED leads to a new expansion, SAVED to a load with a 24-hour maximum age,
        // and any other status to nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus playlistStatus = Audio557309_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        pausedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Repeat and shuffle modes live in this shared file, apart from the activity's own
     * getPreferences(MODE_PRIVATE) file that holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.cytetix.bestinstrumental.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The stored text must be a RepeatMode name, as valueOf
     * throws otherwise; the fallbacks to the playlist, the service and OFF are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatModeName = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Off shows the shuffle icon in accentColor; on keeps the current icon and tints it
     * primaryColor. An unknown mode falls through to SEQUENTIAL.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the button,
     * stores the mode under PLAYLIST_MODE and shows toastText when non-empty. Turning shuffle on
     * reshuffles the local playlist and redraws the list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist boundPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (boundPlaylist != null) {
            boundPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only if its order differs from the local one,
                // or when there is no local playlist.
                if (playlist != null ? !boundPlaylist.hasSameOrder(playlist) : true) {
                    boundPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the repeat icon in accentColor, ALL_TRACKS the same icon in primaryColor, and
     * ONE_TRACK the repeat-one icon in primaryColor; an unknown mode is drawn as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView statImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (statImage != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    statImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    statImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    statImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    statImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    statImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    statImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    statImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the button, stores it under
     * REPEAT_MODE so getRepeatMode returns it, and shows toastText when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run there; showTrackInfo
     * and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the local cursor to position, then starts the service on that index with this
     * playlist. The item is taken from the adapter, so nothing plays when the adapter has no item
     * there or the service is not bound. titleView is dropped so the next title update looks it up
     * again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", position);
            startService(intent);

            titleView = null;

            // If the binding is gone, binding again with the play intent restores audioService and
            // the connection callback refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Resyncs the seek bar, times, title and play and pause buttons with the service. When the
     * service plays this playlist the bar is enabled with its maximum set to the duration;
     * otherwise everything resets to 0:00, the title shows no_track and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(
                            audioService.getDuration());
                    // The title is replaced only when its view is missing, or the text is null or
                    // the no_track placeholder, so a text set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    // -1 from the service means no position, shown as 0:00.
                    String currentText = currentTime != -1 ? TimeFormat.format(currentTime) : "0:00";
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentText);

                    int totalTime = audioService.getDuration();
                    String totalText = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
                    setTotalTime(totalText);

                    if (audioService.isPlaying()) {
                        // Starts the once-per-second updater only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only drags by the user seek, and only on this playlist; the time
                                // text follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager and asks it to write Audio557309_playlist.json; the
     * receiver handles PLAYLIST_SAVED and an ERROR_SAVING status.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.SAVE", null, this, Audio557309_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557309_playlist.json");
        Audio557309_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stops the blink and leaves the elapsed time visible, since the blink may have ended on an
     * invisible frame; it acts only once currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The test most handlers make before acting on the service: true only when both exist and the
     * service holds this same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
     * runs; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheServiceBound;
    /**
     * Bound cache service, or null; cache actions fall back to intents to AudioCacheService while
     * it is null.
     */
    private AudioCacheService cacheService;

    /**
     * -1 until onCreate resolves it.
     */
    private int brandColor = -1;

    /**
     * Feature switches for the context menu; an entry is added in onCreateContextMenu and acted on
     * in onContextItemSelected only while its flag is set.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When set, the share item sits on the toolbar; when clear, it is removed from the options
     * menu.
     */
    private boolean shareOnToolbar = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * On connect: takes the service from the binder, refreshes the controls and reconciles
     * playlists. A service with no tracks gets the local playlist; a service already holding this
     * playlist makes its instance the local one and the adapter's. Pending auto-play then runs,
     * and the shuffle and repeat buttons are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) progressBlinker.start();
            }

            // A service holding a different, non-empty playlist keeps it, and the local list stays
            // as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // As in the list refresh, auto-play leaves a playing track alone.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (mayAutoPlay()) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, loads audio_cache.dat first and then sets Audio557309_cache.dat as the cache
     * file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.loadCache("audio_cache.dat");
            cacheService.setCacheFile("Audio557309_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingPlaylistTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the elapsed time and flips titleBlinkOn for the next
                // tick.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private TextView titleView;
    /**
     * The last text given to setTrackTitle, kept even while titleView is null.
     */
    private String statusText;

    private boolean titleBlinkOn = false;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reuses one Toast, so quick mode changes replace the text on screen rather than queueing
     * several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio557309.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Replaced in onStart by the stored preference.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * Copies the service position to the bar and time text, then posts itself again after 1000 ms
     * while the service plays; it stops once playback stops or audioService or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;

            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormat.format(currentTime));
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Assigned by updatePlaybackUi and the Stopped branch, and nulled in onStop.
     */
    private SeekBar seekBar;
}
