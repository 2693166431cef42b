/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome as a
 * local broadcast, and keeps a status string in shared preferences so other components can query
 * progress through the static helpers. A load reads a file through Playlist.PlaylistLoader, checks
 * its age and stores the result in the static currentPlaylist. An expand builds a new playlist
 * from currentPlaylist plus four string-array resources and can then save it. A cancel is caught
 * in onStartCommand on the calling thread and flags the running loader and builder. The volatile
 * instance fields are shared between that thread and the worker thread that runs onHandleIntent.
 */
package com.cytetix.bestinstrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, each started intent is queued and handled one at a time on a single worker
 * thread, in arrival order.
 */
public class Audio557311_PlaylistManager extends IntentService {

    // Main actions.
    private static final String ACTION_LOAD = Audio557311_PlaylistManager.getPackagePrefix()
            + "action.LOAD";
    private static final String ACTION_EXPAND = Audio557311_PlaylistManager.getPackagePrefix()
            + "action.EXPAND";
    private static final String ACTION_SAVE = Audio557311_PlaylistManager.getPackagePrefix()
            + "action.SAVE";
    private static final String ACTION_CANCEL = Audio557311_PlaylistManager.getPackagePrefix()
            + "action.CANCEL";

    // Broadcasts returned.
    private static final String BROADCAST_ERROR = Audio557311_PlaylistManager.getPackagePrefix()
            + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = Audio557311_PlaylistManager.getPackagePrefix()
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio557311_PlaylistManager.getPackagePrefix()
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audio557311_PlaylistManager.getPackagePrefix()
            + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audio557311_PlaylistManager.getPackagePrefix()
            + "broadcast.PLAYLIST_EXPANDED";
    // Intent arguments.
    private static final String EXTRA_FILENAME
            = "com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME";
    /**
     * Maximum age of the playlist file in milliseconds; a value of 0 or less disables the age
     * check, and a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = "com.cytetix.bestinstrumental.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.cytetix.bestinstrumental.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.cytetix.bestinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.cytetix.bestinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.cytetix.bestinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Broadcast extras.
    private static final String EXTRA_STATUS
            = "com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
            = "com.cytetix.bestinstrumental.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Set in onCreate; it must exist before onHandleIntent runs because every branch there can
     * send a broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance, which stops once its queue is empty;
     * other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; status mirrors the value persisted by setStatus and is what broadcastError
     * reports.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by onStartCommand and never reset here, so every later load or expand on this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio557311_PlaylistManager() {
        super("Audio557311_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, so loadPlaylist reads the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio557311_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the instance field, so they work from any
     * component; the stored value stays until the next setStatus, even after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
     * if the stored text names no PlaylistStatus constant. The preferences name must match the one
     * used in setStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.cytetix.bestinstrumental.Audio557311.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.cytetix.bestinstrumental.Audio557311.PlaylistManager.";
    }

    /**
     * Returns the playlist only when the file opened and passed the age check; otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING. If the loader ends cancelled or
     * failed, it returns null and leaves the status unchanged. The loader is stored in a field so
     * onStartCommand can cancel it mid-read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before opening the file, so time spent in open does
                // not add to the measured age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // For example, with a one-day maximum of 86400000 and a timestamp two hours
                    // old, the delta is 7200000, so the file is read. A timestamp in the future
                    // gives a negative delta and the result STALE.
                    long latestUpdateDelta = currentTimeMillis - loader.timestamp;
                    if ((maxAgeMillisecs <= 0)
                            || ((latestUpdateDelta >= 0) && (latestUpdateDelta <= maxAgeMillisecs))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Playlist is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the loader and ends in ERROR_SAVING with
     * an error broadcast. The same happens when save throws IOException; only success sends
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field so onDestroy can see it; onDestroy leaves the loader alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the value is written before this returns and a getStatus
     * call made right after sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences("com.cytetix.bestinstrumental.Audio557311.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name is read from the field, so callers call setStatus first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; only a load, or a save while status has already
        // moved on, is flagged cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isLoading() || loader.isSaving())) {
            loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; a null intent does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so static queries report
                // loading at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is reported only if neither the cancel flag, the loader nor a
                    // builder left from an earlier expand on this instance is cancelled; otherwise
                    // the load reports CANCELLED_LOADING.
                    if (!cancelled && ((loader == null) || !loader.isCancelled())
                            && ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // Receivers read EXTRA_STATUS to learn why: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader failed.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename counts as a load error.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy, so the rest of the expand uses one playlist even if
                // setCurrentPlaylist changes the static field meanwhile.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = current.id;
                // All four ids must name string-array resources; Resources.getStringArray throws
                // NotFoundException for the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename; a null filename passes this test
                // but savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = !"".equals(filename)
                                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    return;
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the current id and name, and the next lines copy
                        // its other metadata so the expanded playlist keeps it.
                        expander = new Playlist.PlaylistBuilder(
                                current.id, current.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(
                                    descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.description = current.description;
                            expander.version = current.version;
                            expander.author = current.author;
                            expander.timestamp = current.timestamp;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation of the builder is checked before success, so a build cancelled
                // midway reports CANCELLED_EXPANDING even if build returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order matters here: AudioService is told, then the static playlist is
                    // replaced and broadcast, and only then saved, so the status moves EXPANDED,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio557311_PlaylistManager.currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when getResources returned null, so no playlist was built.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment; savePlaylist sets SAVING
                // again and handles a null playlist.
                savePlaylist(Audio557311_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No implementation.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
     * builder while the worker is still busy. stopSelf then leads to onDestroy, and the super call
     * still queues the cancel intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
