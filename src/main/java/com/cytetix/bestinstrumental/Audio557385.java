/*
 * Shows a playlist of audio tracks built from resource arrays, drives playback through a bound
 * AudioService, and offers per-track actions: track info, sharing, setting a ringtone,
 * notification or alarm sound, and cache downloads. onCreate either builds the playlist directly
 * or asks Audio557385_PlaylistManager to load or expand it. The manager's broadcasts hand the
 * result back through PlaylistManagerReceiver, which reconciles it with the service's own list.
 * onStart binds the service and registers three local receivers, and onStop releases each of them,
 * so the two must stay paired. Playback state returns through AudioServiceReceiver and the
 * one-second seek updater into the control bar, while shuffle and repeat modes are kept in a
 * private preferences file and pushed to both the activity's playlist and the service's playlist.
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
 * The activity serves as its own click listener for the control buttons, and as the item-click and
 * context-menu listener for PlaylistAdapter. refreshList passes this in all three roles when it
 * creates the adapter.
 */
public class Audio557385 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned by isToolbarEnabled. No code in this class reassigns it, so the toolbar is enabled
     * for every instance.
     */
    private static boolean FLAG_ENABLED = true;
    /**
     * A single static checker shared by all instances; isParentReachable asks it whether this
     * activity can reach a parent of the "material" kind.
     */
    private static final AndromoActivity.ParentClassNameChecker parentClassNameChecker = new AndromoActivity.ParentClassNameChecker();

    /**
     * Every receiver in this class is registered and unregistered through this local manager, so
     * only broadcasts sent inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only when playerServiceConnection connects, and cleared in onDestroy. Uses guard it
     * either with a null check or through isPlaylistActive, which returns false while it is null,
     * because clicks and broadcasts can arrive before binding completes.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Assigned by cacheServiceConnection when it connects. When it is null, download and delete
     * actions fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private CacheLoadTask cacheObserver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own list. It starts null when the playlist manager is still busy. It can
     * later be replaced by the manager's result or by the service's instance of the same playlist,
     * and actions that need it show error_no_playlist when it is absent.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation. Several paths compare it with the no_track string to decide whether a new title
     * may overwrite it.
     */
    private String statusText;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls. updateShuffleIndicator and
     * updateRepeatIndicator read it afterwards to tint the active mode icons.
     */
    private int accentColor = -536870913;
    /**
     * The tint for inactive shuffle and repeat icons. applyToolbarColors derives it from
     * accentColor through the toolbar theme's secondary text color.
     */
    private int iconTint = -536870913;
    /**
     * Set only by onToolbarSwatchReady when it receives a real swatch color, and used as the
     * background of the player controls bar.
     */
    private int toolbarColor;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt checks it to
     * decide between binding again and refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. Together with serviceBound, it
     * stops onStart from binding twice while a bind is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
     * configuration change in progress.
     */
    private boolean retainingConfig;
    /**
     * The track index taken from the launching intent's AutoPlayTrack extra; -1 means there is no
     * request. It is consumed once, by refreshList or by the service connection, whichever first
     * sees both a playlist and a bound service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * A request to auto-play from track 0. onCreate resets it to false, and it is cleared again
     * whenever a pending auto-play is consumed.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onCreate loads asynchronously and whether onStop and onRestart save, load or expand the
     * list.
     */
    private boolean playlistIsExpandable;
    /**
     * The menu's refresh item, or null when there is no menu yet or the item was removed. The
     * refresh animation is only applied once this is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation when it sees this flag, and the flag is saved
     * across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the visible
     * message instead of queuing new toasts.
     */
    private Toast toast = null;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Gates the ringtone, notification, alarm and share actions. No code in this class changes
     * these values.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Cancelled and cleared in onStop, so a background pass stops once the activity is no longer
     * visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Toggled on each blink tick, so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     * Dialog changes after a track-info lookup are posted here.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Inflated only when dialog 2 is first created, and null before that. refreshTrackInfoViews
     * and onSaveInstanceState both check it before reading child views.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open. It is saved in the instance state, and it also
     * decides whether onCreate loads the playlist with a one-day age limit.
     */
    boolean showingTrackInfo;
    /**
     * The scroll offset of the info dialog, read when state is saved and reapplied after layout.
     * notifyTrackInfoChanged and showTrackInfo reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These hold the text shown in the info dialog's sections. An empty or null value hides the
     * matching heading, line and text. All of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(3) and read in
     * onPrepareDialog. It is parcelled into the saved state, so a request still in progress when
     * the activity is recreated is known after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup, whichever task type was chosen. It is cancelled when the progress dialog
     * is cancelled or the activity is destroyed, and set to null when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * This is compared with live stream URIs in hasNewUrl and kept across recreation.
     */
    volatile String lastFailedUrl;
    /**
     * Resolved once per instance in onCreate. ColorResolver.getName uses it to build the fallback
     * "listening to" share text.
     */
    int brandId = -1;
    /**
     * While a permission prompt or the settings screen is open, this holds the context-menu group
     * (1 ringtone, 2 notification, 3 alarm) and pendingPermissionCode holds the playlist index. -1
     * in either field means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;
    /**
     * Read from the default display once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Lowercases "Audio" and appends "_event", which gives "audio_event".
     */
    private static String analyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    @Override
    protected boolean isParentReachable(){ return parentClassNameChecker.isReachable(this, "material"); }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the string-array resource activity_000_classes as the list of candidate parent
        // class names.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled(){ return FLAG_ENABLED; }

    @Override
    protected boolean isDetailActivity(){ return false; }

    @Override
    protected boolean getHandleCustomWindowColor(){ return false; }

    @Override
    protected String getActivityTypeForAnalytics(){ return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics(){ return getString(R.string.Audio557385_activity_title); }

    @Override
    protected void setContentView(){ setContentView(R.layout.audio_main); }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Fetched before anything else in onCreate, because onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio557385_activity_title);
        // The player controls sit in a ViewStub. With the inflated id set to NO_ID, the inflated
        // root keeps whatever id the music_controls layout gives it instead of taking the stub's
        // id. If inflation yields nothing, the stub is hidden.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null){
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        // The buttons can only be found after the stub has been inflated above. Each one is
        // optional and gets this activity as its listener, and onClick tells them apart by view
        // id.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The recycler is not null-checked here, so the layout must contain it. Later code reads
        // its adapter directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1, so this resolution happens once per instance.
        if (brandId == -1)
            brandId = ColorResolver.resolveDefaultId(this);
        // Becomes true when the saved state held a track-info request still in progress. In that
        // case, the playlist load below is sent 0 instead of the one-day age.
        boolean restoredShowingTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState. A missing key
        // gives null, false or 0.
        if (savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null){
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored title into the control bar so it shows before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack defaults to -1, which means no auto-play. The fromNotification extra is
        // read but its value is not kept.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, this activity decides how to build the list itself. Otherwise
        // it waits for the broadcast from the job already running.
        if (!Audio557385_PlaylistManager.isLoadingOrExpanding(this)){
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio557385_track_types, R.array.Audio557385_track_files);
            if (playlistIsExpandable){
                needRefreshAction = true;
                // Sent as the load request's maximum age: 24 * 60 * 60 * 1000 = 86,400,000 ms when
                // no info dialog is open or pending, and 0 otherwise.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !restoredShowingTrackInfo)
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMillis);
            }
            else {
                // A list that is not expandable is built synchronously from the files, titles,
                // descriptions and types arrays, under the fixed key. Shuffle and repeat modes
                // come from preferences. refreshList then attaches the list to the recycler.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio557385/playlist_999841_766788_557385";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio557385_track_files, R.array.Audio557385_track_titles, R.array.Audio557385_track_descriptions, R.array.Audio557385_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }
        else {
            // The manager is still busy, so playlist stays null until its broadcast arrives. Only
            // a fresh start recomputes the expandable flags, because a restored bundle already
            // carries them.
            if (savedInstanceState == null){
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio557385_track_types, R.array.Audio557385_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // If the menu does not exist yet, this only sets refreshAnimating, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio557385_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad fills contentAdLayout. onDelayedAdLoad repeats the same call when the
        // base class asks for a delayed load.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        // Passing -1 tells applyToolbarColors to take the accent color from the toolbar theme
        // instead of from a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id){
        switch (id){
            case 2:
                // Kept in a field so refreshTrackInfoViews and onSaveInstanceState can reach the
                // section views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear the flag, so the dialog
                                // is not reopened after the activity is recreated.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup and removes dialog 3. The next
                        // showDialog(3) then builds a fresh dialog and starts a new lookup in
                        // onPrepareDialog.
                        if (trackInfoTask != null){
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        if (id == 2){
            if (showingTrackInfo)
                refreshTrackInfoViews();
        }
        else if (id == 3){
            // A local copy is taken because callbacks and the error path below clear the field.
            final AudioItem requestedItem = gettingTrackInfoItem;
            if (requestedItem != null){
                if (requestedItem.type.isLiveStream()){
                    // A live stream whose URI equals lastFailedUrl skips the network fetch and shows
                    // only the playlist's own title and description.
                    if (hasNewUrl(requestedItem.url)){
                        gettingTrackInfoItem = requestedItem;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new StreamInfoLoadCallback(this, requestedItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{requestedItem.url});
                        return;
                    }
                    // Passing TrackInfo.empty() makes showTrackInfo use only the playlist's title
                    // and description.
                    showTrackInfo(requestedItem, TrackInfo.empty());
                    return;
                }
                gettingTrackInfoItem = requestedItem;
                TrackMetadataCallback trackInfoListener = new TrackMetadataCallback(this, requestedItem);
                // For bundled assets the path is the playlist folder plus the item's URI. For
                // example, folder "music" and URI "a.mp3" give "music/a.mp3", while a null or
                // empty folder gives just "a.mp3". This branch reads playlist.folder without a
                // null check.
                if (requestedItem.isAsset()){
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    assetTask.setFailureCallback(new TrackInfoFailureRunnable(this));
                    trackInfoTask = assetTask;
                    try {
                        String itemUri = requestedItem.url;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e){
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (mainHandler != null){
                            mainHandler.post(new ShowTrackInfoRunnable(this, requestedItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched by URL, with the same
                // success and failure callbacks as the asset task.
                MetadataFetchTask urlTask = new MetadataFetchTask(trackInfoListener);
                urlTask.setFailureCallback(new TrackInfoFailureRunnable(this));
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{requestedItem.url});
                return;
            }
            // When no item was requested, for example after a restore that cleared it, the spinner
            // is removed on a later handler turn instead of while it is being prepared.
            if (mainHandler != null){
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Drops the pending lookup, as showTrackInfo does when a result arrives, and clears the track
     * info fields before they are filled again.
     */
    void clearTrackInfo(){
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /**
     * Fills the info dialog's view from the track info fields once the dialog has been created.
     */
    void refreshTrackInfoViews(){
        if (trackInfoView != null){
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription) != null){
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null){
                    // restore the scroll position once the dialog is laid out
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * New track info opens scrolled to the top.
     */
    void notifyTrackInfoChanged(){
        trackInfoScrollY = 0;
    }

    /**
     * Shows or hides a section's heading, line and text as one unit. An empty string counts as
     * missing. The text view is returned only when it is shown, which lets the caller restore
     * scrolling only for a visible description.
     */
    private TextView showTrackInfoSection(int headingId, int lineId, int textId, String value){
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView)trackInfoView.findViewById(textId);
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null)
            heading.setVisibility(visibility);
        if (line != null)
            line.setVisibility(visibility);
        if (text != null){
            if (hasValue)
                text.setText(value);
            text.setVisibility(visibility);
        }
        return hasValue ? text : null;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a pending lookup from reaching its callbacks after the activity is
        // gone. The service binding itself is released in onStop, not here.
        if (trackInfoTask != null){
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad(){
        // Reloads the content ad into the same layout onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null){
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null){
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        // Marks a configuration change. The next onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart(){
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.cytetix.bestinstrumental.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only if its field is null. onStop unregisters it and sets
        // the field back to null, so each start/stop cycle registers it exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.broadcast.STATE_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.POSITION_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.TRACK_CHANGED");
            filter.addAction("com.cytetix.bestinstrumental.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Listens for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null){
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.cytetix.bestinstrumental.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts for this activity's playlist.
        if (playlistManagerReceiver == null){
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Brings the control bar in line with the service. If the service has not connected yet,
        // this shows the disabled, no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Stores the list's scroll position, the player state and the current index in this
        // activity's preferences before it leaves the foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    protected void onStop(){
        super.onStop();
        // An expandable list is handed to the manager to save on stop, unless the manager is
        // already saving or expanding.
        if (playlistIsExpandable && !Audio557385_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding pairs with the bind from onStart or playTrackAt; unbindService without a
        // binding throws IllegalArgumentException. A bind still pending, or one whose service
        // disconnected, is unbound too.
        if (serviceBound || serviceBinding){
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null){
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null){
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null){
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so later updates look them up again. The refresh action
        // view is restored to its icon.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onClick(View view){
        if (view == null)
            return;
        final int viewId = view.getId();
        if (viewId == R.id.play){
            if (audioService != null){
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause){
            if (audioService != null){
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop){
            if (audioService != null){
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is playing this list, previous and next are forwarded to it.
            // Otherwise only the local selection moves and the list is redrawn, without starting
            // playback.
            if (isPlaylistActive()){
                Intent rewindIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(rewindIntent);
            }
            else {
                if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            }
        }
        else if (viewId == R.id.next) {
            if (isPlaylistActive()){
                Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(skipIntent);
            }
            else {
                if (playlist != null){
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else{
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL){
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else{
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat){
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast for
            // each step.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode){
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            final AudioItem item = playlist.getItem(itemIndex);
            if (item != null){
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index. -1 marks an entry not built with an index, so it is
        // passed to the base class.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        // The group id selects the action. Cases 1 to 6 match the entries added in
        // onCreateContextMenu.
        final int itemId = item.getGroupId();
        switch (itemId){
            // Ringtone, notification and alarm first need WRITE_SETTINGS. Without it, the user is
            // offered the system settings screen, whose result returns to onActivityResult with
            // code 50.
            case 1: {
                if (ringtoneAllowed){
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationAllowed){
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmAllowed){
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            }
            case 4: {
                Intent sendIntent = null;
                if (shareAllowed){
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null){
                            // The share text comes from describeItem. When that is empty, it falls
                            // back to listening_to with the brand name.
                            String itemDescription = describeItem(playlistItem);
                            if (itemDescription.length() == 0)
                                itemDescription = getString(R.string.listening_to, ColorResolver.getName(this, brandId));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    if (sendIntent != null){
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            // Stores the item and shows dialog 3. onPrepareDialog then picks the lookup task for
            // it.
            case 6: {
                if (playlist != null){
                    final AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null){
                        playlistItem.type.isLiveStream();
                        gettingTrackInfoItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download-and-play works only for cacheable, non-live items. The play intent carries
            // the index, the playlist id, the manager prefix, the title and a pending intent that
            // reloads the saved playlist file. It is wrapped in a PendingIntent that the cache
            // download fires when it finishes.
            case 11: {
                if (playlist != null) {
                    final AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null) {
                        if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator, so the load intent carried inside the play
                            // intent and the play intent itself are never treated as one
                            // PendingIntent.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = playlistItem.title;
                            Intent playIntent = new Intent("com.cytetix.bestinstrumental.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_ID", currentPlaylist.id);
                            playIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Audio557385_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                playIntent.putExtra("com.cytetix.bestinstrumental.extra.TITLE", itemTitle);
                            Intent loadIntent = Audio557385_PlaylistManager.createLoadIntent(this, "Audio557385_playlist.json");
                            playIntent.putExtra("com.cytetix.bestinstrumental.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // If the cache service is bound, the download is requested
                                // directly. Otherwise an explicit DOWNLOAD intent carries the same
                                // URI, the auto-play flag and the pending intent.
                                if (audioCacheService != null)
                                    audioCacheService.download(playlistItem.url, false, true, autoPlayPendingIntent);
                                else {
                                    final Intent downloadIntent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", playlistItem.url);
                                    downloadIntent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(downloadIntent);
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Download only, with auto-play off, for cacheable, non-live items. It goes to the
            // bound cache service or through a DOWNLOAD intent.
            case 12: {
                if (playlist != null){
                    final AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null){
                        if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()){
                            if (audioCacheService != null)
                                audioCacheService.download(playlistItem.url);
                            else {
                                final Intent downloadIntent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", playlistItem.url);
                                downloadIntent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Cancelling a download needs a bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null){
                    final AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null){
                        audioCacheService.cancelDownload(playlistItem.url);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Both groups start playback of the chosen index through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the service is playing this same list and the chosen index is the
            // current one. Auto-resume is switched off first.
            case 16: {
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    boolean isActive = false;
                    if (playlist != null)
                        isActive = playlist.isSamePlaylist(activePlaylist);
                    if (isActive && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Stop follows the same rule as pause: same list, current index, and auto-resume
            // switched off.
            case 17: {
                if (audioService != null){
                    final Playlist activePlaylist = audioService.getPlaylist();
                    boolean isActive = false;
                    if (playlist != null)
                        isActive = playlist.isSamePlaylist(activePlaylist);
                    if (isActive && playlist.isCurrentIndex(position)){
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Resets a track's stored value to 0. For the current track of the active list it also
            // seeks the player to 0; otherwise only the cache service's stored value is cleared.
            case 18: {
                if (audioService != null && playlist != null){
                    final Playlist activePlaylist = audioService.getPlaylist();
                    boolean itemReset = false;
                    boolean isActive = playlist.isSamePlaylist(activePlaylist);
                    if (isActive && playlist.isCurrentIndex(position)){
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemValue(playlist.getItemKey(position), 0);
                        itemReset = true;
                    }
                    else if (audioCacheService != null){
                        audioCacheService.setItemValue(playlist.getItemKey(position), 0);
                        itemReset = true;
                    }
                    if (itemReset){
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null){
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                    break;
                }
                break;
            }
            // Removes the item from the cache, either through the bound service or with an
            // explicit DELETE intent.
            case 19: {
                if (playlist != null){
                    final AudioItem playlistItem = playlist.getItem(position);
                    if (playlistItem != null){
                        if (audioCacheService != null)
                            audioCacheService.deleteFromCache(playlistItem.url);
                        else {
                            final Intent deleteIntent = new Intent("com.cytetix.bestinstrumental.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", playlistItem.url);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Cases that break out without acting also end here, so they still report the item as
        // consumed.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int strippedSwatchColor){
        if (swatchPrimaryColor != -1){
            toolbarColor = swatchPrimaryColor;
            final LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null)
                playerControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(strippedSwatchColor);
    }

    @Override
    public void onItemClick(final int itemIndex) {
        if (itemIndex < 0)
            return;
        playTrackAt(itemIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromList(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromList(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromList(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionCode);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible){
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null){
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null){
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction){
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId){
            case R.id.stop: {
                if (audioService != null){
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // This entry only shows a toast about there being no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            // Builds share text from what the service is playing. For example, now-playing "Song"
            // with shareable URI "u" gives listening_to("Song") followed by " u". Without a
            // service track it describes the list's current item, and as a last resort it names
            // the brand.
            case R.id.share: {
                String statusText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService != null ? audioService.getNowPlayingText() : "";
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        statusText = getString(R.string.listening_to, trackTitle);
                    AudioItem streamMeta = audioService.getCurrentItem();
                    if (streamMeta != null && streamMeta.hasShareableUrl()) {
                        if (statusText.length() > 0)
                            statusText = statusText + " ";
                        statusText = statusText + streamMeta.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    statusText = describeItem(playlist.getCurrentItem());
                }
                if (statusText.length() == 0)
                    statusText = getString(R.string.listening_to, ColorResolver.getName(this, brandId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(shareIntent);
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled){
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null){
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();
            if (shuffleSubmenu != null){
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem optionItem = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (optionItem != null)
                    optionItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null){
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();
            if (repeatSubmenu != null){
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatItem = R.id.repeat_mode_off;
                switch (repeatMode){
                    case ONE_TRACK:
                        repeatItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatOptionItem = repeatSubmenu.findItem(repeatItem);
                if (repeatOptionItem != null)
                    repeatOptionItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            final PlaylistStatus playlistState = Audio557385_PlaylistManager.getStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistState == PlaylistStatus.SAVED)
                startPlaylistLoad(1000 * 60 * 60 * 24);
        }
    }

    /**
     * Sends the manager a LOAD request for the playlist file with the given maximum age. The
     * result arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void startPlaylistLoad(long maxLoadAgeMilliseconds){
        final Intent loadIntent = new Intent("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.action.LOAD", null, this, Audio557385_PlaylistManager.class);
        loadIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557385_playlist.json");
        loadIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAgeMilliseconds);
        startService(loadIntent);
    }

    private void expandPlaylist(){
        // The manager receives a template list through its static setter, which must happen before
        // the service starts. It gets the four resource array ids and is asked to save after
        // expanding. The result comes back as PLAYLIST_EXPANDED, and the spinner starts right
        // away.
        final Intent expandIntent = new Intent("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio557385_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio557385/playlist_999841_766788_557385";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio557385_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557385_track_files);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557385_track_titles);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557385_track_descriptions);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557385_track_types);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557385_playlist.json");
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation(){
        // without a menu item yet, remember to start once the menu is created
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            // A progress view replaces the refresh icon. The flag is cleared because the request
            // has been carried out.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
    }

    private void stopRefreshAnimation(){
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshAnimating = false;
    }

    /**
     * -1 means the accent comes from the toolbar theme's foreground color. If the theme attribute
     * does not resolve, the previous accent stays. Playback icons and time text use the accent,
     * while shuffle and repeat use the secondary tint derived from it.
     */
    private void applyToolbarColors(int accentColor){
        if (accentColor == -1){
            final int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0){
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, toolbarResId));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }
        iconTint = this.accentColor;
        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0){
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeContext(this, toolbarResId), this.accentColor);
        }
        final ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(this.accentColor);
        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(this.accentColor);
        final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(this.accentColor);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument. The
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                         final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
        confirmDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Title "Song", album "Album", no artist and year "1999" give "Song (Album, 1999)". A
     * shareable URI is appended after a space, and the whole is wrapped in the listening_to
     * string. Without a title only the URI is used; with neither, the result is empty.
     */
    private String describeItem(AudioItem item){
        String itemDescription = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum){
                        trackTitle = trackTitle + album;
                        if (hasArtist)
                            trackTitle = trackTitle + ", " + artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasArtist){
                        trackTitle += artist;
                        if (hasYear)
                            trackTitle += ", " + year;
                    }
                    else if (hasYear)
                        trackTitle += year;
                    trackTitle += ")";
                }
                itemDescription = trackTitle;
                if (item.hasShareableUrl())
                    itemDescription += (itemDescription.length() > 0 ? " " : "") + item.url;
            }
            else {
                final String itemUri = item.url;
                if (itemUri != null && itemUri.length() > 0)
                    itemDescription = item.url;
            }
        }
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : "";
    }

    /**
     * Records the pending request, then checks storage permission. If a rationale is needed, a
     * confirm dialog asks first; otherwise the permission is requested directly. Either way,
     * onRequestPermissionsResult finishes the job. If permission is already held, the ringtone is
     * set immediately.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex){
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio557385.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }
        // Maps the request code to a ringtone type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
        // and 3 to TYPE_ALARM.
        switch (requestCode){
            case 1: {
                setRingtoneFromList(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneFromList(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneFromList(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * On OK, opens the system screen for this package's write-settings access and waits for result
     * code 50. Any other answer, or cancelling, clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex){
        pendingPermissionRequest = requestCode;
        pendingPermissionCode = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.cytetix.bestinstrumental"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Creates the adapter the first time and swaps the list on later calls. It then scrolls to the
     * saved first-visible position. A pending auto-play runs only when both the list and the
     * service are present.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557385));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to 0, so the first open starts at the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null){
            if (autoPlayTrackIndex >= 0){
                if (mayAutoPlay())
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending){
                if (mayAutoPlay())
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * An auto-play request starts only when the service is stopped, or paused on a different list.
     */
    private boolean mayAutoPlay(){
        return audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row. NO_POSITION (-1) is stored as 0. commit writes
     * synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * A named file shared by this activity's code for the shuffle and repeat modes. It is separate
     * from getPreferences, which holds list position and player state.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences("com.cytetix.bestinstrumental.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key gives SEQUENTIAL, and an unknown stored name makes valueOf throw. Because
     * valueOf never returns null, the fallbacks below apply only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode option = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            option = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (option == null){
            if (playlist != null)
                option = playlist.shuffleMode;
            else if (audioService != null)
                option = audioService.getShuffleMode();
            else
                option = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return option;
    }

    /**
     * Works like getShuffleMode, with OFF as the default when no mode is stored.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode option = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
            option = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (option == null){
            if (playlist != null)
                option = playlist.repeatMode;
            else if (audioService != null)
                option = audioService.getRepeatMode();
            else
                option = Playlist.RepeatMode.OFF;
        }
        return option;
    }

    /**
     * Checks that external storage is mounted, that there is a list and a valid index, that the
     * item is not a live stream, and that there is a phone radio for the ringtone type. It then
     * hands the item, folder and type to SetRingtoneService.
     */
    private void setRingtoneFromList(int itemIndex, int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                final AudioItem ringtoneItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (ringtoneItem != null) {
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else{
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * True only when the service is bound, this activity has a list, and isSamePlaylist matches it
     * with the service's list.
     */
    private boolean isPlaylistActive(){
        Playlist activePlaylist = null;
        if (audioService != null)
            activePlaylist = audioService.getPlaylist();
        boolean isActive = false;
        if (audioService != null && playlist != null)
            isActive = playlist.isSamePlaylist(activePlaylist);
        return isActive;
    }

    /**
     * Having no TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE blocks ringtone
     * setting.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The blink may have stopped with the time text hidden, so visibility is restored explicitly.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23, write-settings access is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Moves the list's current index, then reads the item through the adapter. It hands the list
     * to the service and starts playback at that index. The title view is cleared so the next
     * refresh rewrites the title. An unbound service is bound with the same intent.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem activeItem = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(itemIndex) : null;
        if (activeItem != null){
            if (audioService != null){
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.cytetix.bestinstrumental.extra.TRACK_INDEX", itemIndex);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound){
                    serviceBinding = true;
                    bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    refreshPlaybackUi();
            }
        }
    }

    /**
     * Empty or null messages are ignored. The single Toast is created lazily and reused.
     */
    private void showToast(String message){
        if (message != null && message.length() > 0){
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null){
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The list is passed through the manager's static setter before the SAVE request starts. The
     * manager then writes it to the playlist file.
     */
    private void savePlaylist() {
        final Intent savePlaylistIntent = new Intent("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.action.SAVE", null, this, Audio557385_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557385_playlist.json");
        Audio557385_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Shuffling reorders the local list and redraws it. The service's list is shuffled only when
     * no local list exists or the two orders differ, so an already matching order is kept. The
     * mode is then persisted and the indicator updated.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText){
        if (playlist != null){
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null){
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                serviceList.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies the mode to the service and the local list, updates the indicator, and persists the
     * mode for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText){
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null){
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null){
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SHUFFLE tints the icon with the accent. Any other mode resets the drawable and uses the
     * inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode){
        final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null){
            switch (shuffleMode){
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode){
        final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null){
            switch (repeatMode){
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Any value other than the three RingtoneManager types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType){
        int typeNameId = 0;
        switch (ringtoneType){
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    /**
     * This returns false for a null URI or one equal to lastFailedUrl, and true otherwise,
     * including while lastFailedUrl is null.
     */
    private boolean hasNewUrl(String urlString){
        boolean urlOK = true;
        if (urlString == null || urlString.equals(lastFailedUrl))
            urlOK = false;
        return urlOK;
    }

    /**
     * Clears the lookup state right away, then builds the dialog text on the main handler. For
     * example, item "Radio" with stream song "Tune" gives "Radio", two line breaks, then "Tune".
     * Artist, album and year are set empty, so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String itemTitle;
                    String shoutcastInfo = "";
                    // The empty marker is detected by reference. Any other result adds status,
                    // listener counts and bitrate lines.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()){
                        String newline = System.getProperty("line.separator");
                        itemTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
                        shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else
                        itemTitle = item.title;
                    trackInfoTitle = itemTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog, which fills the views from the
                    // fields set just above.
                    showDialog(2);
                    hasNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Applies the playlist manager's results to this activity. A loaded or expanded list replaces
     * the local one, takes its modes from preferences, and is reconciled with the service's list.
     * An unloaded file leads to an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            if ("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. It is true when the service has no list or
                // shares the old one.
                boolean playlistActive = false;
                if (audioService != null){
                    final Playlist activePlaylist = audioService.getPlaylist();
                    playlistActive = activePlaylist == null || activePlaylist.isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is handed over through the manager's static getter, not through
                // the intent.
                final Playlist newPlaylist = Audio557385_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && playlist != null) {
                        syncService: {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                AudioItem currentItem = null;
                                Playlist.verify();
                                if (!serviceList.matches(playlist)) {
                                    // the service keeps its own list unless it is the same playlist
                                    if (!serviceList.isSamePlaylist(playlist))
                                        break syncService;
                                    // Keeps the service's current index unless it is -1 or no
                                    // longer points at the item the service is playing. In that
                                    // case the playing item is searched in the new list, first by
                                    // item and then by URI. An index that cannot be found leaves
                                    // the selection unchanged.
                                    int currentIndex = serviceList.getCurrentIndex();
                                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                                        int newIndex = -1;
                                        currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            newIndex = playlist.indexOf(currentItem);
                                            if (newIndex == -1)
                                                newIndex = playlist.indexOfUri(currentItem.url);
                                        }
                                        currentIndex = newIndex;
                                    }
                                    if (playlist.isValidIndex(currentIndex))
                                        playlist.setCurrentIndex(currentIndex);
                                }
                                // Copies the service's playback state so the list rows reflect it.
                                playlist.playerState = audioService.getState();
                            }
                            // Reached when the service had no list, already matched, or held the
                            // same playlist. A different playlist breaks out above and leaves the
                            // service untouched.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();
                    if (playlistActive){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    // A paused track of this list starts the time blink at once instead of waiting
                    // for the next state broadcast.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused){
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistActive = false;
                if (audioService != null){
                    final Playlist activePlaylist = audioService.getPlaylist();
                    playlistActive = activePlaylist == null || activePlaylist.isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio557385_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    if (audioService != null && playlist != null) {
                        syncService: {
                            Playlist serviceList = audioService.getPlaylist();
                            if (serviceList != null) {
                                AudioItem currentItem = null;
                                Playlist.verify();
                                if (!serviceList.matches(playlist)) {
                                    // the service keeps its own list unless it is the same playlist
                                    if (!serviceList.isSamePlaylist(playlist))
                                        break syncService;
                                    int currentIndex = serviceList.getCurrentIndex();
                                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                                        int newIndex = -1;
                                        currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            newIndex = playlist.indexOf(currentItem);
                                            if (newIndex == -1)
                                                newIndex = playlist.indexOfUri(currentItem.url);
                                        }
                                        currentIndex = newIndex;
                                    }
                                    if (playlist.isValidIndex(currentIndex))
                                        playlist.setCurrentIndex(currentIndex);
                                }
                                playlist.playerState = audioService.getState();
                            }
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistActive){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                ;
            else if ("com.cytetix.bestinstrumental.Audio557385.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is converted with valueOf, which throws on an unknown name.
                // Only ERROR_EXPANDING acts, by stopping the refresh spinner.
                String actionResult = intent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS");
                if (actionResult != null) {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(actionResult);
                    switch(playlistStatus){
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.cytetix.bestinstrumental.SetRingtoneService.RINGTONE_SET".equals(action))
                ;
            else if ("com.cytetix.bestinstrumental.SetRingtoneService.ERROR".equals(action))
                ;
        }
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback. Missing
     * files reset their records, queued items on Wi-Fi start downloading, stale playing or
     * streaming marks become STOPPED, and the current item takes the live state. It returns
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio557385 activity;

        @Override
        protected Object doInBackground(Object[] objects){
            boolean modified = false;
            if (playlist != null && audioCacheService != null){
                // The file checks below run only while NetworkState.isAvailable() is true;
                // otherwise urlExists stays false. Queued downloads need a Wi-Fi connection.
                final boolean networkStateIsGood = NetworkState.isAvailable();
                final boolean downloadingStateIsGood = NetworkState.isWifiConnected();
                if (audioService != null){
                    final boolean activeIsSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row matches it.
                    final AudioItem currentItem = activeIsSame ? audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++){
                        // Checked on every item, so cancelling from onStop ends the loop between
                        // items.
                        if (isCancelled())
                            break;
                        AudioItem currentlyIndexedItem = playlist.getItem(i);
                        if (currentlyIndexedItem == null)
                            continue;
                        String uri = currentlyIndexedItem.url;
                        final boolean isCurrentItem = currentlyIndexedItem.isSameAs(currentItem);
                        if (audioCacheService.containsItem(uri)){
                            final CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached){
                                boolean urlExists = false;
                                if (networkStateIsGood){
                                    if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0){
                                        final String fromPath = audioCacheService.getCachePath(cacheItem.fileName);
                                        final File fromFile = new File(fromPath);
                                        urlExists = fromFile.exists();
                                    }
                                }
                                // A cached record whose file cannot be confirmed is marked as not
                                // downloaded.
                                if (!urlExists){
                                    audioCacheService.setItemDownloaded(uri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                boolean urlExists = false;
                                if (networkStateIsGood){
                                    if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0){
                                        final String fromPath = audioCacheService.getCachePath(cacheItem.fileName);
                                        final File fromFile = new File(fromPath);
                                        urlExists = fromFile.exists();
                                    }
                                }
                                // A DOWNLOADED record either becomes fully downloaded or is reset
                                // to NONE, and both outcomes count as a change.
                                if (urlExists)
                                    audioCacheService.setItemDownloaded(uri, true);
                                else
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                modified = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadingStateIsGood && cacheState == CacheItem.CacheState.QUEUED) {
                                if (currentlyIndexedItem.isCacheable() && !currentlyIndexedItem.type.isLiveStream()) {
                                    audioCacheService.download(currentlyIndexedItem.url);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING){
                                if (!activeIsSame || !isCurrentItem){
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current item's record follows the service: STREAMING or PLAYING
                        // while playing, and PAUSED while paused.
                        if (activeIsSame && isCurrentItem){
                            if (audioService.isPlaying()){
                                if (audioService.isStreaming())
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                            else if (audioService.isPaused()){
                                audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player, only the file checks run. Entries whose files exist,
                    // and entries in any other state, are skipped without counting as a change.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount; i++){
                        if (isCancelled())
                            break;
                        AudioItem currentlyIndexedItem = playlist.getItem(i);
                        if (currentlyIndexedItem == null)
                            continue;
                        String uri = currentlyIndexedItem.url;
                        if (audioCacheService.containsItem(uri)){
                            final CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.cached){
                                boolean urlExists = false;
                                if (networkStateIsGood){
                                    if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0){
                                        final String fromPath = audioCacheService.getCachePath(cacheItem.fileName);
                                        final File fromFile = new File(fromPath);
                                        urlExists = fromFile.exists();
                                    }
                                }
                                if (urlExists)
                                    continue;
                                audioCacheService.setItemDownloaded(uri, false);
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
                                boolean urlExists = false;
                                if (networkStateIsGood){
                                    if (audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0){
                                        final String fromPath = audioCacheService.getCachePath(cacheItem.fileName);
                                        final File fromFile = new File(fromPath);
                                        urlExists = fromFile.exists();
                                    }
                                }
                                if (urlExists)
                                    audioCacheService.setItemDownloaded(uri, true);
                                else
                                    audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            else
                                continue;
                            modified = true;
                        }
                    }
                }

            }
            else if (playlist != null){
                if (audioCacheService != null){

                }
            }
            // The result is boxed because the task uses the raw AsyncTask type.
            return new Boolean(modified);
        }

        @Override
        protected void onCancelled(){}

        @Override
        protected void onPostExecute(Object objectResult){
            Boolean modified = (Boolean)objectResult;
            // The list is redrawn only for a finished, non-cancelled pass that changed something.
            if (!isCancelled() && modified && recyclerView != null){
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's list. State changes
     * update the buttons, the seek bar, the blink and the title. Position changes move the seek
     * bar, text changes update the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistActive())
                return;
            if ("com.cytetix.bestinstrumental.broadcast.STATE_CHANGED".equals(action)){
                String stateString = intent.getStringExtra("com.cytetix.bestinstrumental.extra.STATE");
                intent.getIntExtra("com.cytetix.bestinstrumental.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState){
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        // onStop clears the cached seek bar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player clears the title, unless the title already shows
                        // no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing already shows the pause button, together with the upcoming title
                    // and a zeroed position.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.cytetix.bestinstrumental.broadcast.POSITION_CHANGED".equals(action)){
                // Positions are applied only while a seek bar is cached. The value is in the same
                // units TimeFormat.format takes.
                if (seekBar != null){
                    int seekPosition = intent.getIntExtra("com.cytetix.bestinstrumental.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.cytetix.bestinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
                // An empty text shows no_track. While the player is stopped, any other text blanks
                // the title unless it already reads no_track.
                String displayString = intent.getStringExtra("com.cytetix.bestinstrumental.extra.NOW_PLAYING_TEXT");
                if (displayString == null || displayString.length() == 0)
                    displayString = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped){
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        displayString = "";
                }
                setTrackTitle(displayString);
            }
            else if ("com.cytetix.bestinstrumental.broadcast.TRACK_CHANGED".equals(action)){
            }
            else if ("com.cytetix.bestinstrumental.broadcast.ERROR".equals(action)){
                String errorMessage = intent.getStringExtra("com.cytetix.bestinstrumental.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Progressing counts only when this list is active. Exactly one of the play and pause buttons
     * is left visible.
     */
    private void updatePlayPauseButtons(boolean progressing) {
        if (progressing && isPlaylistActive())
            progressing = true;
        else
            progressing = false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null){
            if (progressing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null){
            if (progressing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the seek bar again on each call. For an active list it sets the maximum to the
     * duration and fills in the title, position and total time, then schedules the one-second
     * updater while playing. Otherwise the bar is disabled and everything resets to 0:00 and
     * no_track.
     */
    private void refreshPlaybackUi(){
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null){
            int currentTime;
            boolean playlistIsActive = isPlaylistActive();
            if (audioService != null && playlistIsActive){
                seekBar.setEnabled(true);
                if (audioService.hasTrack()){
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached yet, no text is set, or
                    // the text is no_track. That keeps an error or now-playing text set by a
                    // broadcast.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    currentTime = audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, and 0:00 is shown
                    // instead.
                    if (currentTime != -1){
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormat.format(currentTime));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime;
                    totalTime = audioService.getDuration();
                    String timeText;
                    if (totalTime != -1){
                        timeText = TimeFormat.format(totalTime);
                    }
                    else
                        timeText = "0:00";
                    setTotalTimeText(timeText);
                    // Starts a chain of seekUpdater calls that re-posts itself every 1000 ms while
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the code's own setProgress calls. The
                        // player is sought only when this list is active, but the time text
                        // follows the drag in either case.
                        if (fromUser && audioService != null){
                            if (isPlaylistActive())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The view lookup is cached after the first success. onStop does not clear this cache.
     */
    private void setCurrentTimeText(String timeText){
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    private void setTotalTimeText(String timeText){
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(timeText);
    }

    private void setTrackTitle(String titleText){
        // Stored before the view is touched, so the text survives even when the control bar is
        // absent.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * On connect, takes the service from the binder and refreshes the bar. It then reconciles
     * lists: a non-empty service list for the same playlist is adopted as the local list, while an
     * empty or absent service list receives this activity's list. Finally it updates the mode
     * indicators.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder){
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // serviceRef is read through get(). If it has been cleared, audioService becomes null
            // and the null-guarded steps below are skipped.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive()){
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused){
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean listLoaded = false;
                if (serviceList != null){
                    if (serviceList.size() != 0)
                        listLoaded = true;
                }
                // When the service holds a non-empty list of a different playlist, neither list is
                // changed.
                if (listLoaded){
                    if (playlist.isSamePlaylist(serviceList)){
                        // Adopting the service's instance means index and state changes made by
                        // the service are seen directly by the adapter.
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null){
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // A pending auto-play runs once here, after the lists are reconciled, with the check
                // of refreshList.
                if (autoPlayTrackIndex >= 0){
                    if (mayAutoPlay())
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending){
                    if (mayAutoPlay())
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }
        @Override
        public void onServiceDisconnected(ComponentName name){
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service, loads the shared cache data file, and then names this
     * activity's own cache file. On disconnect, clears the bound flag and the observer.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder){
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.setCacheFile("Audio557385_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name){
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible. It is started when
     * playback pauses and stopped by stopBlink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run(){
            if (timeCurrentView != null){
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player position on each run and re-posts itself after 1000 ms only while playing,
     * so the chain ends when playback stops. A position of -1 displays 0:00.
     */
    private Runnable seekUpdater = new Runnable(){
        public void run(){
            if (audioService != null){
                if (seekBar != null){
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1){
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

}
