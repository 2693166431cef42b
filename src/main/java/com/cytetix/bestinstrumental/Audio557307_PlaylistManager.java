/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can read
 * progress from any context. LOAD reads a file through Playlist.PlaylistLoader. EXPAND rebuilds
 * the static currentPlaylist from four string-array resources with Playlist.PlaylistBuilder, and
 * SAVE writes currentPlaylist to a file. CANCEL is handled in onStartCommand on the main thread,
 * so it can flag a running job through the shared volatile fields.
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

public class Audio557307_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.cytetix.bestinstrumental.Audio557307.PlaylistManager.action.LOAD";
	  /**
	   * Static field shared by the whole process; EXPAND and SAVE read it, and it is set by the
	   * loaded and expanded broadcasts and by setCurrentPlaylist.
	   */
	  private static Playlist		currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	  /**
	   * The field is volatile because the worker thread replaces it while onStartCommand and
	   * onDestroy read it on the main thread.
	   */
	  private volatile Playlist.PlaylistLoader 		loader;

	  static Intent createLoadIntent(final Context context, final String filename) {
	    final Intent intent = new Intent(ACTION_LOAD,
	    		null,
	        context,
	        Audio557307_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    // A max age of 0 turns off the staleness check in loadPlaylist, so a file opened this way
	    // is read whatever its timestamp.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	  }

	  /**
	   * Returns null when the file is stale, cancelled, failed, missing or unreadable; only a
	   * playlist actually read is passed to AudioService, before onHandleIntent broadcasts it.
	   */
	  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
	    Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	      try {
	        final long now = System.currentTimeMillis();
	        loader.open(this, filename);
			    // Returns early after open and leaves the status at LOADING; onHandleIntent then
			    // reports either a cancellation or a NOT_LOADED broadcast.
			    if (loader.isCancelled() || loader.isFailed())
				return playlist;
	        // Age runs from the loader's timestamp to the time taken before opening, and a
	        // negative age also counts as stale. Example: a limit of 86400000 ms and an age of
	        // 90000000 ms give STALE and a null playlist.
	        final long age = now - loader.timestamp;
	        if (maxAgeMillis > 0
	            && (age < 0
	                || age > maxAgeMillis)) 
		{
	          setStatus(PlaylistStatus.STALE);
	        } 
	else
		{
	          playlist = loader.readPlaylist(this);
		      setStatus(PlaylistStatus.FRESH);
	          AudioService.onPlaylistLoaded(playlist);
	        }
	      } catch (final FileNotFoundException e) {
	        // FileNotFoundException is a subclass of IOException, so it must be caught first to
	        // get its own NOT_FOUND status.
	        setStatus(PlaylistStatus.NOT_FOUND);
	      } catch (final IOException e) {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    }
	    return playlist;
	  }

	  public static final String EXTRA_FILENAME = "com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME";
	  public static final String EXTRA_MAX_AGE_MILLISECS = "com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";

	  
	  /**
	   * Reads the value that setStatus stores under the same "STATUS" key; a key that was never
	   * written yields UNKNOWN.
	   */
	  static PlaylistStatus getStatus(final ContextWrapper context) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
	      if (prefs.contains("STATUS")) {
	        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	      }
	    }
	    return result;
	  }
	  
	  public static String getActionPrefix() {
	    return ACTION_PREFIX;
	  }

	
	/**
	 * Lets other code choose which playlist the next EXPAND or SAVE intent will act on.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
	    currentPlaylist = playlist;
	  }

	  private static final String SERVICE_NAME = "Audio557307_PlaylistManager";
	  private static final String PREFS_NAME = "com.cytetix.bestinstrumental.Audio557307.PlaylistManager";
	  private static final String ACTION_PREFIX = "com.cytetix.bestinstrumental.Audio557307.PlaylistManager.";
	  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	  public static final String EXTRA_FILES_RES_ID = "com.cytetix.bestinstrumental.PlaylistManager.extra.FILES_RES_ID";
	  public static final String EXTRA_TITLES_RES_ID = "com.cytetix.bestinstrumental.PlaylistManager.extra.TITLES_RES_ID";
	  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytetix.bestinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytetix.bestinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytetix.bestinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	  private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	  public static final String EXTRA_STATUS = "com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS";
	  public static final String EXTRA_PLAYLIST_ID = "com.cytetix.bestinstrumental.PlaylistManager.extra.PLAYLIST_ID";
	  private static final String STATUS_KEY = "STATUS";
	  private volatile Playlist.PlaylistBuilder builder;
	  /**
	   * Only ever set to true, by CANCEL; a new service instance starts with false.
	   */
	  private volatile boolean cancelled;
	  /**
	   * Mirrors the status stored in preferences; the broadcast helpers read this field for
	   * EXTRA_STATUS.
	   */
	  private volatile PlaylistStatus status =
	      PlaylistStatus.UNKNOWN;

	  @Override
	  public void onCreate() {
	    super.onCreate();
	    // The manager is created here because the broadcast helpers need it and run only after
	    // onCreate.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	  }

	  static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	  }

	  static boolean isExpanding(final ContextWrapper context) {
	    return getStatus(context) == PlaylistStatus.EXPANDING;
	  }

	  static boolean isLoadingOrExpanding(final ContextWrapper context) {
	    final PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	  }

	  static boolean isSavingOrExpanding(final ContextWrapper context) {
	    final PlaylistStatus status = getStatus(context);
	    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	  }

	  public Audio557307_PlaylistManager() {
	    super(SERVICE_NAME);
	  }

	  /**
	   * This runs on the main thread before the intent is queued, so CANCEL reaches a job already
	   * running in onHandleIntent. The intent still goes to super and later reaches
	   * onHandleIntent, where it does nothing. stopSelf leads to onDestroy, which cancels any
	   * loader or builder that is still busy.
	   */
	  @Override
	  public int onStartCommand(final Intent intent, final int flags, final int startId) {
	    if (intent != null) {
	      final String action = intent.getAction();
	      if (ACTION_CANCEL.equals(action)) {
	        cancelled = true;
	        if (loader != null) {
	          loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
	        }
	        if (builder != null) {
	          builder.cancel();
	        }
	        stopSelf();
	      }
	    }
	    return super.onStartCommand(intent, flags, startId);
	  }

	  @Override
	  public void onDestroy() {
	    // While the status is SAVING the loader is left alone, so a save under way is not cut off
	    // when the service stops.
	    if (status != PlaylistStatus.SAVING) {
	      if (loader != null) {
	        if (loader.isLoading() || loader.isSaving()) {
	          loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
	        }
	      }
	    }
	    if (builder != null) {
	      if (builder.isRunning() || builder.isPending()) {
	        builder.cancel();
	      }
	    }
	    super.onDestroy();
	  }

	  @Override
	  protected void onHandleIntent(final Intent intent) {
	    if (intent != null) {
	      final String action = intent.getAction();
	      if (ACTION_LOAD.equals(action)) {
	        setStatus(PlaylistStatus.LOADING);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // When the extra is absent, files older than 86400000 ms (24 hours) count as stale;
	        // createLoadIntent passes 0 instead.
	        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        if (filename == null
	            || "".equals(filename)) {
	          setStatus(PlaylistStatus.ERROR_LOADING);
		          broadcastError(filename, null);
	          return;
	        }
	        final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        // Cancellation is checked after loading and replaces whatever status loadPlaylist set.
	        if (cancelled
	            || (loader != null
	                && loader.isCancelled())
	            || (builder != null
	                && builder.isCancelled())) {
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          broadcastError(filename, null);
	          return;
	        }
	        // NOT_LOADED carries the status left by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING,
	        // or LOADING when the loader failed without throwing.
	        if (playlist == null) {
	          final Intent bcastIntent = new Intent();
	          bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	          bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	          bcastIntent.putExtra(EXTRA_STATUS, status.name());
	          bcastIntent.putExtra(EXTRA_FILENAME, filename);
	          broadcastManager.sendBroadcast(bcastIntent);
	        } else {
	          broadcastPlaylistLoaded(filename, playlist);
	        }
	      } else if (ACTION_EXPAND.equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);
	        final Playlist playlist = currentPlaylist;
	        Playlist expandedPlaylist = null;
	        if (playlist != null) {
	          final String playlistId = playlist.id;
	          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	          final String filename = intent.getStringExtra(EXTRA_FILENAME);
	          // A null filename passes this test, and savePlaylist then rejects it with
	          // ERROR_SAVING.
	          final boolean saveAfter = !"".equals(filename)
	              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	          if (cancelled) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlist.id);
	            return;
	          } else {
	            if (playlist != null) {
	              final Resources res = getResources();
	              if (res != null) {
	                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	                if (builder != null) {
	                  final String[] files = res.getStringArray(filesResId);
	                  final String[] titles = res.getStringArray(titlesResId);
	                  final String[] descriptions = res.getStringArray(descriptionsResId);
	                  final String[] types = res.getStringArray(trackTypesResId);
	                  // The expanded playlist keeps the source's version, language, category and
	                  // flags; only the tracks come from the resources.
	                  builder.version = playlist.version;
	                  builder.language = playlist.language;
	                  builder.category = playlist.category;
	                  builder.flags = playlist.flags;
	                  expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
	                }
	              }
	            }
	          }
	          // A cancelled builder wins over any playlist it may already have built.
	          if (builder != null
	              && builder.isCancelled()) {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            broadcastError(null, playlistId);
	          } else {
	            if (expandedPlaylist != null) {
	              setStatus(PlaylistStatus.EXPANDED);
	              // broadcastPlaylistExpanded then makes the expanded playlist current.
	              AudioService.onPlaylistExpanded(expandedPlaylist);
		              broadcastPlaylistExpanded(expandedPlaylist);
	              // Saving runs on the same worker thread right after the broadcast, so the status
	              // goes from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
	              if (saveAfter) {
	                savePlaylist(expandedPlaylist, filename);
	              }
	            } else {
	              setStatus(PlaylistStatus.ERROR_EXPANDING);
	              broadcastError(null, playlistId);
	            }
	          }
	        } else {
	          setStatus(PlaylistStatus.ERROR_EXPANDING);
	          broadcastError(null, null);
	        }
	      } else if (ACTION_SAVE.equals(action)) {
	        setStatus(PlaylistStatus.SAVING);
	        // Whatever playlist is current when this intent is handled gets saved; a null playlist
	        // ends as ERROR_SAVING.
	        final Playlist playlist = currentPlaylist;
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        savePlaylist(playlist, filename);
	      } else if (ACTION_CANCEL.equals(action)) {
	        // Cancelling is handled in onStartCommand
	      }
	    }
	  }

	  /**
	   * A new loader wrapping the playlist replaces the field, and the SAVING status keeps
	   * onDestroy from cancelling it. An IOException is only printed before the shared error path
	   * below.
	   */
	  private void savePlaylist(final Playlist playlist, final String filename) {
	    if (playlist != null
	        && filename != null
	        && !"".equals(filename)) {
	      setStatus(PlaylistStatus.SAVING);
	      loader = new Playlist.PlaylistLoader(playlist);
	      if (loader != null) {
	        try {
	          loader.save(this, filename);
	          setStatus(PlaylistStatus.SAVED);
	          broadcastPlaylistSaved(playlist, filename);
	          return;
	        } catch (final IOException e) {
	          e.printStackTrace();
	        }
	      }
	    }
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
	  }

	  /**
	   * The status name comes from the field, so callers set the status before they call this.
	   */
	  private void broadcastError(final String filename,
	      final String playlistId) {
	    final Intent bcastIntent = new Intent();
	    bcastIntent.setAction(BROADCAST_ERROR);
	    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    bcastIntent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	      bcastIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	      bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(bcastIntent);
	  }

	  private void broadcastPlaylistExpanded(final Playlist playlist) {
	    final Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // currentPlaylist is updated before the broadcast is sent, so receivers that call
	    // getCurrentPlaylist see the expanded playlist.
	    currentPlaylist = playlist;
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    broadcastManager.sendBroadcast(intent);
	  }

	  private void broadcastPlaylistLoaded(final String filename,
	      final Playlist playlist) {
	    if (playlist != null) {
	      final Intent intent = new Intent();
	      intent.setAction(BROADCAST_PLAYLIST_LOADED);
	      intent.addCategory(Intent.CATEGORY_DEFAULT);
	      currentPlaylist = playlist;
	      intent.putExtra(EXTRA_FILENAME, filename);
	      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	      broadcastManager.sendBroadcast(intent);
	    }
	  }

	  private void broadcastPlaylistSaved(final Playlist playlist,
	      final String filename) {
	    final Intent intent = new Intent();
	    intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	  }

	  /**
	   * commit writes synchronously on the worker thread, so getStatus in another component sees
	   * the new value as soon as this returns.
	   */
	  private void setStatus(final PlaylistStatus status) {
	    this.status = status;
	    final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (prefs != null) {
	      final SharedPreferences.Editor editor = prefs.edit();
	      if (editor != null) {
	        editor.putString(STATUS_KEY, status.name());
	        editor.commit();
	      }
	    }
	  }

}
