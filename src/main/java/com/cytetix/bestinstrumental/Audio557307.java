/*
 * Drives one playlist screen along two paths. On create it restores any saved dialog state and,
 * unless the manager is already busy, sends a load request. PlaylistManagerReceiver then installs
 * the manager's current list, or asks for an expansion from resource arrays when no saved list
 * could be used. For track info, a context-menu pick stores the item and shows a progress dialog,
 * and onPrepareDialog starts a task chosen by the item's kind. The result lands in showTrackInfo,
 * which swaps the progress dialog for the info dialog. These steps, and the package-level callback
 * classes, share the trackInfo fields, gettingTrackInfoItem and trackInfoTask.
 */
package com.cytetix.bestinstrumental;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Screen for one audio playlist. It lists the tracks and shows each track's info from the row's
 * context menu; it plays nothing, so its music controls stay uninflated. Loading, expanding and
 * saving the list run in Audio557307_PlaylistManager, which reports back through local broadcasts.
 * The track info is filled by TrackInfoLoadCallback, TrackInfoReadyCallback, TrackInfoFallbackTask
 * and TrackInfoFailureTask, which reach the members below at package access.
 */
public class Audio557307 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Any other group id is passed on to the base class in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    /**
     * Managed dialog ids: the platform builds each dialog once through onCreateDialog, passes it
     * to onPrepareDialog on every showDialog, and keeps it until removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Set in onCreate, which always runs before onStart registers the receiver.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    /**
     * Null until the first PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, which is why the
     * context menu and the asset path check it.
     */
    private Playlist playlist;
    /**
     * The Handler is created with the activity on the main thread, so posted work runs there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Null until onCreateDialog first builds the info dialog; refreshTrackInfoViews does nothing
     * before then.
     */
    private View trackInfoView;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled, and saved so a
     * recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Zeroed for each new result by notifyTrackInfoChanged, and applied after layout by
     * refreshTrackInfoViews.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the info dialog shows; they are always saved, so a restored
     * dialog can be refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only from the menu pick until showTrackInfo, clearTrackInfo, a cancel or an asset
     * open error clears it; onSaveInstanceState uses it to mark a fetch in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Kept so that cancelling the progress dialog or destroying the screen can stop the running
     * fetch.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream URL whose status page last failed. It is compared with live stream URLs in
     * hasNewUrl and kept across recreation. TrackInfoLoadCallback writes it when a stream's
     * status page cannot be read.
     */
    volatile String lastFailedUrl;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Called by the base onCreate before the toolbar lookup, so this layout must contain
        // R.id.toolbar for the title bar to appear.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already set the layout and toolbar, so the title and the recycler
        // lookup below find their views.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio557307_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayouts of itself on updates.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        boolean restoredShowingTrackInfo = false;
        // These bundle keys must match the ones written in onSaveInstanceState, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This is restored before any stream request can start, so a URL that failed before
            // recreation is still skipped.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a fetch was in progress when the state was saved.
            if (gettingTrackInfoItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }
        // While the manager is already loading or expanding, no second request starts; the running
        // one reports through PlaylistManagerReceiver.
        if (!Audio557307_PlaylistManager.isLoadingOrExpanding(this)) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The max age stays 0 when the info
            // dialog was open, or a fetch was pending, at save time.
            long maxAgeMillis = 0;
            if (!showingTrackInfo && !restoredShowingTrackInfo)
                maxAgeMillis = 24 * 60 * 60 * 1000;
            startPlaylistLoad(maxAgeMillis);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is registered only when its field is null, and onStop unregisters it and
        // sets it back to null, so every start registers it once.
        if (playlistManagerReceiver == null) {
            // These three actions are the only ones onReceive tells apart; the strings must stay
            // identical to those the manager broadcasts.
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.Audio557307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.cytetix.bestinstrumental.Audio557307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // LocalBroadcastManager delivers only broadcasts sent inside this process through the
            // same manager.
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistManagerReceiver != null) {
            // While stopped, the screen hears no broadcasts, so a result sent then is missed;
            // onRestart asks the manager for its status instead.
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * An expanded list is expanded again, and a saved one is loaded with a max age of
     * 1000 * 60 * 60 * 24 = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only EXPANDED and SAVED trigger work; any other status leaves the list as it is.
        final PlaylistStatus playlistState = Audio557307_PlaylistManager.getStatus(this);
        if (playlistState == PlaylistStatus.EXPANDED)
            expandPlaylist();
        else if (playlistState == PlaylistStatus.SAVED)
            startPlaylistLoad(1000 * 60 * 60 * 24);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, so its callback does not report into a finished
        // activity.
        if (trackInfoTask != null) {
            // The field is cleared after cancelling, so nothing later treats the task as running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Dropping the item here keeps nothing pointing at a request whose task was just
        // cancelled.
        gettingTrackInfoItem = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base call saves the managed dialogs. On recreation the platform rebuilds them
        // through onCreateDialog and onPrepareDialog, after onCreate has restored the fields
        // below.
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch runs; a missing key restores as null.
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise no offset
        // is written, and restore falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Reading the live offset here saves where the user left the dialog, not the value
            // last applied to it.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The text fields are saved whether or not the dialog is open, so they survive until the
        // next result replaces them.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    /**
     * The manager service loads the saved list file. Its results arrive in
     * PlaylistManagerReceiver, not here.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // The action string selects the load path in the manager service; the file name and max
        // age travel as extras.
        Intent loadIntent = new Intent("com.cytetix.bestinstrumental.Audio557307.PlaylistManager.action.LOAD", null, this, Audio557307_PlaylistManager.class);
        // expandPlaylist sends the same file name, so loading and saving after an expansion name
        // one file.
        loadIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557307_playlist.json");
        loadIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The builder carries only the key; the tracks come from the resource array ids sent in the
     * intent, and the builder's empty list is handed to the manager before the service starts.
     * The manager saves the expanded list itself.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.cytetix.bestinstrumental.Audio557307.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio557307_PlaylistManager.class);
        // getClass().getName() records the class actually running, so a subclass would be named
        // rather than Audio557307.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio557307/playlist_999841_766788_557307";
        builder.activityClassName = getClass().getName();
        Audio557307_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Audio557307_track_files);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio557307_track_titles);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio557307_track_descriptions);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio557307_track_types);
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", "Audio557307_playlist.json");
        expandIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
    }

    /**
     * The adapter is created once; later calls only swap the playlist in.
     */
    private void refreshList() {
        // getAdapter is null only before the first list arrives.
        if (recyclerView.getAdapter() == null) {
            // This activity fills three of the constructor's arguments; it implements both
            // listener interfaces the adapter declares.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio557307));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * A tap changes nothing: this screen plays no track. A long press opens the row's context
     * menu.
     */
    @Override
    public void onItemClick(int position) {
    }

    /**
     * The menu item id carries the row index and the group id carries the action, 6 for track
     * info. onContextItemSelected reads them back the same way.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // A stale position from an older list is rejected by isValidIndex, and then no menu item
        // is added.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without a list there is nothing to look up, so the pick falls to the base class.
        if (item.getGroupId() == CONTEXT_MENU_GROUP_TRACK_INFO && playlist != null) {
            final AudioItem playlistItem = playlist.getItem(item.getItemId());
            if (playlistItem != null) {
                // onPrepareDialog reads this field when the progress dialog is shown, and that
                // starts the fetch.
                gettingTrackInfoItem = playlistItem;
                // showDialog builds the progress dialog on first use and calls onPrepareDialog
                // every time, so each pick starts a fetch.
                showDialog(DIALOG_GETTING_TRACK_INFO);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field because refreshTrackInfoViews fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The dialog has a single OK button; OK and cancel both only clear the flag, and
                // the platform dismisses the dialog.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops the scroll offset from
                                // being saved and stops onPrepareDialog from refilling the view.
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
            // Cancelling the progress dialog stops the running fetch. removeDialog makes the next
            // request build a fresh dialog.
            case DIALOG_GETTING_TRACK_INFO: {
                // A ProgressDialog can be cancelled with Back by default, which fires the listener
                // below.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // The item is cleared too, so onSaveInstanceState no longer records a
                            // fetch in progress.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                // Unknown ids go to the base class, which returns null for them.
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set.
            if (showingTrackInfo)
                refreshTrackInfoViews();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, also when the platform
            // restores it after recreation. The item is copied to a final local, so the callbacks
            // report the item that was requested even if gettingTrackInfoItem changes later.
            final AudioItem requestedItem = gettingTrackInfoItem;
            if (requestedItem != null) {
                // Order of checks: a live stream goes to the status fetch, an asset to
                // AssetInfoTask, and anything else to MetadataFetchTask on its URL.
                if (requestedItem.type.isLiveStream()) {
                    // A live stream whose URL equals lastFailedUrl skips the network fetch and
                    // shows only the playlist's own title and description.
                    if (hasNewUrl(requestedItem.url)) {
                        // This path alone uses TrackInfoLoadCallback, and it sets no failure
                        // callback.
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoLoadCallback(this, requestedItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{requestedItem.url});
                        return;
                    }
                    showTrackInfo(requestedItem, TrackInfo.empty());
                    return;
                }
                if (requestedItem.isAsset()) {
                    // TrackInfoReadyCallback receives the tags and TrackInfoFailureTask the
                    // failure, the same pair the URL path below uses.
                    AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoReadyCallback(this, requestedItem));
                    assetTask.setFailureCallback(new TrackInfoFailureTask(this));
                    // The task field is set before openFd, so the catch block below can clear it
                    // again.
                    trackInfoTask = assetTask;
                    try {
                        // Asset paths are relative to the playlist folder. The list may still be
                        // loading when a restored dialog is prepared; the file name alone is
                        // tried then.
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and url intro.mp3 give music/intro.mp3; a null or
                        // empty folder leaves intro.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + requestedItem.url : requestedItem.url;
                        // openFd throws an IOException when the path names no asset, or one that
                        // cannot be opened as a descriptor.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        // The fields are cleared first, so onSaveInstanceState does not record a
                        // fetch that never started. The fallback is posted so the info dialog
                        // replaces the progress dialog only after
                        // showDialog(DIALOG_GETTING_TRACK_INFO) has shown it.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        mainHandler.post(new TrackInfoFallbackTask(this, requestedItem));
                    }
                    return;
                }
                MetadataFetchTask urlTask = new MetadataFetchTask(new TrackInfoReadyCallback(this, requestedItem));
                urlTask.setFailureCallback(new TrackInfoFailureTask(this));
                // Stored so a cancel or onDestroy can stop it.
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{requestedItem.url});
                return;
            }
            // With no item to fetch, the progress dialog is removed on a later pass of the main
            // loop, after the current showDialog call has shown it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
        }
    }

    /**
     * This returns false for a null URL or one equal to lastFailedUrl, and true otherwise,
     * including while lastFailedUrl is null.
     */
    private boolean hasNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Drops the pending fetch, as showTrackInfo does, and empties the info fields before the
     * callback classes fill them.
     */
    void clearTrackInfo() {
        // Unlike showTrackInfo, this does no dialog work and leaves showingTrackInfo and the
        // scroll offset alone.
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
     * Fills the info dialog's view from the fields, once the dialog has been created. An empty or
     * null title shows the track_has_no_title string instead.
     */
    void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each section toggles its heading, line and text together; showTrackInfo sets artist,
            // album and year to empty strings, so those stay hidden for its results.
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            // The saved scroll offset is applied only when the description section is visible,
            // and only after the dialog has been laid out.
            if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription) != null) {
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The Runnable reads trackInfoScrollY when it runs, not when it is
                            // posted, so a reset made in between takes effect.
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * New info opens scrolled to the top; only a restored dialog reuses a saved offset.
     */
    void notifyTrackInfoChanged() {
        trackInfoScrollY = 0;
    }

    /**
     * Heading, line view and text are shown together when value is non-null and non-empty, and all
     * three are hidden otherwise. The text view is returned only when shown, so callers can test
     * for null.
     */
    private TextView showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // Only refreshTrackInfoViews calls this, inside its null check, so trackInfoView is set
        // here.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        // Example: null and an empty string both count as no value; a single space counts as a
        // value and is shown.
        boolean hasValue = value != null && value.length() > 0;
        int visibility = hasValue ? View.VISIBLE : View.GONE;
        if (heading != null)
            heading.setVisibility(visibility);
        if (line != null)
            line.setVisibility(visibility);
        if (text != null) {
            if (hasValue)
                text.setText(value);
            text.setVisibility(visibility);
        }
        return hasValue ? text : null;
    }

    /**
     * This is called from TrackInfoLoadCallback or for a stream skipped as bad. The task fields
     * are cleared at once, and all dialog work is posted to the main thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        // Clearing happens on the calling thread before the post, so a save that runs before the
        // Runnable records no pending fetch.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the progress dialog, not just dismissing it, keeps it from reappearing
                // on recreation and makes the next request build a fresh one.
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String itemTitle;
                String shoutcastInfo = "";
                // Only the exact instance returned by TrackInfo.empty() counts as no data. Any
                // other TrackInfo adds its song title and the listener figures.
                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                    // The platform's line separator, normally a single newline on Android, joins
                    // every line below.
                    String newline = System.getProperty("line.separator");
                    // With item title "Radio One" and song title "Live Set", the title becomes
                    // "Radio One", two line separators, then "Live Set". An empty song title
                    // leaves just "Radio One".
                    itemTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
                    // Example: status 1 picks the online text and 0 the offline one; the other
                    // four lines put the listener counts and the bitrate into their strings, one
                    // per line.
                    shoutcastInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                } else
                    itemTitle = item.title;
                trackInfoTitle = itemTitle;
                // An empty shoutcast string hides that section for an item without fetched data.
                trackInfoShoutcast = shoutcastInfo;
                // Empty strings hide the artist, album and year sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The description always comes from the playlist item, not from the fetched data.
                trackInfoDescription = item.description;
                notifyTrackInfoChanged();
                // This is set before showDialog(DIALOG_TRACK_INFO), because onPrepareDialog fills
                // the view only while this flag is true.
                showingTrackInfo = true;
                // On first use, showDialog builds the dialog through onCreateDialog, then
                // onPrepareDialog fills it from the fields set above.
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * An inner class, so it updates this activity's fields directly; it exists only between
     * onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The manager makes a loaded or expanded list its current one before it broadcasts.
            if ("com.cytetix.bestinstrumental.Audio557307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.cytetix.bestinstrumental.Audio557307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // A null current list is ignored, leaving the old list on screen.
                final Playlist newPlaylist = Audio557307_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    refreshList();
                }
            } else if ("com.cytetix.bestinstrumental.Audio557307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
        }
    }
}
