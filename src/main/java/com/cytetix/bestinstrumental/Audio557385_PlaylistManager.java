/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker, and
 * reports each outcome as a local broadcast. A LOAD reads a playlist file and rejects it if it is
 * too old, then makes it the shared current playlist. An EXPAND builds a new playlist from the
 * current one plus string arrays from resources, and may then save it. A SAVE writes the current
 * playlist to a file. Each step writes a status to shared preferences so that other components can
 * poll it through the static checks, and a CANCEL request flags the running loader or expander
 * from the main thread.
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

public class Audio557385_PlaylistManager extends IntentService {
	/**
	 * Every action string handled here is this prefix plus "action.LOAD", "action.EXPAND",
	 * "action.SAVE" or "action.CANCEL". Every broadcast action is this prefix plus "broadcast."
	 * and a name.
	 */
	private static final String ACTION_PREFIX =
			"com.cytetix.bestinstrumental.Audio557385.PlaylistManager"+".";
	/**
	 * Extras use a different, shorter prefix than actions. Senders must build keys from this one,
	 * as createLoadIntent does with its literal keys.
	 */
	private static final String EXTRA_PREFIX =
			"com.cytetix.bestinstrumental.PlaylistManager"+".";
	private static final String PREFS_NAME =
			"com.cytetix.bestinstrumental.Audio557385.PlaylistManager";
	/**
	 * Static, so it is shared with callers outside the service and outlives each service instance.
	 * Successful loads and expansions replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread that creates and uses these objects.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the status most recently persisted by setStatus. It returns UNKNOWN if nothing has
	 * been stored yet. The stored string must be a PlaylistStatus constant name for valueOf to
	 * accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		SharedPreferences sharedPreferences;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		sharedPreferences = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null &&
				sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
	 * through this intent is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.cytetix.bestinstrumental.Audio557385."+
				"PlaylistManager.action.LOAD", null, context,
				Audio557385_PlaylistManager.class);
		intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra"+
				".FILENAME", filename);
		intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra"+
				".MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public Audio557385_PlaylistManager() {
		super("Audio557385_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancellation of a save is skipped here, so a write in progress can still finish while the
	 * service is torn down.
	 */
	@Override
	public void onDestroy() {

		// Stop the loader unless it is saving
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isLoading() || loader.isSaving())) {
			loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		
		// Stop the expander if it is still at work
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService queues intents and handles them one by one, so a CANCEL handled only in
	 * onHandleIntent would wait for the current job to end. Checking it here, before queuing, lets
	 * it interrupt running work. The intent is still passed to super, where onHandleIntent ignores
	 * it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Act on a CANCEL request immediately
		if (intent != null &&
				(ACTION_PREFIX+"action.CANCEL").equals(
						intent.getAction())) {

			// This flag is never reset, so every later request handled by this service instance
			// sees it as cancelled.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename, playlistID;
		int filesResID, titlesResID,
			descriptionsResID, trackTypesResID;
		boolean saveAfterExpanding;
		String[] files, titles,
			descriptions, trackTypes;
		long maxAgeMilliSecs;
		Playlist sourcePlaylist, newPlaylist;
		Intent broadcastIntent;
		Resources resources;
		
		if (intent == null)
			return;

		action = intent.getAction();

		// If this is a LOAD action...
		if ((ACTION_PREFIX+"action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// ...load the playlist
			filename = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
			// The default maximum age, used when the extra is absent, is 24 * 60 * 60 * 1000 =
			// 86,400,000 ms, which is one day.
			maxAgeMilliSecs = intent.getLongExtra(
					EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS",
					24 * 60 * 60 * 1000);		
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// Cancellation is only checked after loading returns. A loader or
			// an expander that reports cancelled also ends with CANCELLED_LOADING.
			sourcePlaylist = loadPlaylist(filename, maxAgeMilliSecs);
			
			// Handle cancellation
			if (cancelled ||
					loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist returns null for a stale, missing or unreadable file. The broadcast
			// carries whatever status was last set, so receivers can tell those cases apart.
			if (sourcePlaylist == null) {

				// Send "not loaded" broadcast
				broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX+"broadcast."+
						"PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						EXTRA_PREFIX+"extra.STATUS", status.name());
				broadcastIntent.putExtra(
						EXTRA_PREFIX+"extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}
			
			if (sourcePlaylist != null) {
				broadcastCurrentPlaylist(sourcePlaylist, filename);
			}
			
		}
		// If this is an EXPAND action
		else if ((ACTION_PREFIX+"action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// ...expand currentPlaylist
			sourcePlaylist = currentPlaylist;
			// If no playlist loaded, stop work and broadcast error
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The ID is captured before expanding, so error broadcasts can still name the source
			// playlist.
			playlistID = sourcePlaylist.id;
			filesResID = intent.getIntExtra(
					EXTRA_PREFIX+"extra.FILES_RES_ID", 0);
			titlesResID = intent.getIntExtra(
					EXTRA_PREFIX+"extra.TITLES_RES_ID", 0);
			descriptionsResID = intent.getIntExtra(
					EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResID = intent.getIntExtra(
					EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
			// An empty filename turns off saving. A null filename passes this test and is then
			// rejected by savePlaylist as ERROR_SAVING.
			saveAfterExpanding = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_PREFIX+
					"extra.SAVE_AFTER_EXPANDING", false));
			
			newPlaylist = null;
			// This check only runs before expansion begins. A cancel that arrives during addTracks
			// or build is detected through expander.isCancelled below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			}
			else if (sourcePlaylist != null) {
				resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistBuilder(
							sourcePlaylist.id,
							sourcePlaylist.name);
					if (expander != null) {
						// Each missing resource ID extra defaults to 0 and is passed to
						// getStringArray unchanged.
						files = resources.getStringArray(filesResID);
						titles = resources.getStringArray(titlesResID);
						descriptions = resources.getStringArray(
								descriptionsResID);
						trackTypes = resources.getStringArray(trackTypesResID);
						
						// Hand the source playlist's data to the expander
						expander.sourceTrackIDs = sourcePlaylist.sourceTrackIDs;
						expander.sourceFilenames =
								sourcePlaylist.sourceFilenames;
						expander.sourceIcons = sourcePlaylist.sourceIcons;
						expander.sourceTitles = sourcePlaylist.sourceTitles;
						
						newPlaylist = expander.addTracks(
								files,
								titles,
								descriptions,
								trackTypes).build();
					}
				}								
			}
		
			// Handle expansion errors and cancellation
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (newPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			
			// AudioService is given the new playlist before broadcastExpandedPlaylist
			// swaps currentPlaylist to it.
			setStatus(PlaylistStatus.EXPANDED);

			// Broadcast the expanded playlist
			if (newPlaylist != null) {
				// Tell AudioService about the expansion
				AudioService.onPlaylistExpanded(newPlaylist);
				
				broadcastExpandedPlaylist(newPlaylist);
			}

			// If requested, save expanded playlist
			if (saveAfterExpanding) {
				// newPlaylist is already current by this point, so a failed save still leaves the
				// expansion in effect and only changes the status to ERROR_SAVING.
				savePlaylist(newPlaylist, filename);
			}
			
					
		}
		// If this is a SAVE action
		else if ((ACTION_PREFIX+"action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_PREFIX+"extra.FILENAME");
			// The save uses the shared static playlist, which may be null if nothing has been
			// loaded. In that case savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		// If this is a CANCEL action
		else if ((ACTION_PREFIX+"action.CANCEL").equals(action)) {
			// Already handled in onStartCommand
		}
	}
	
	/**
	 * Returns null when the loader fails, is cancelled, finds the file stale, or throws. On
	 * success it sets FRESH and hands the playlist to AudioService before the caller makes it
	 * current.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		long nowMilliSecs, ageOfPlaylist;
		Playlist playlist;
		
		playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before opening, so the time spent reading does not count
				// toward the playlist's age.
				nowMilliSecs = System.currentTimeMillis();

				loader.open(this, filename);

				// Give up if the loader failed or was cancelled
				if (loader.isFailed() || loader.isCancelled())
					return playlist;
				
				// Check age of playlist
				ageOfPlaylist = nowMilliSecs - loader.timestamp;
				// The check is skipped when the maximum age is 0 or less. A negative age, meaning
				// a timestamp in the future, also counts as stale. Example: with the one-day
				// default, a file saved 90,000,000 ms ago gives an age greater than 86,400,000, so
				// it is STALE.
				if (maxAgeMilliSecs > 0 &&
						(ageOfPlaylist < 0 ||
						 ageOfPlaylist > maxAgeMilliSecs)) {
					// Stale playlist
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.readPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// Pass the playlist to AudioService
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Replaces the loader field with a saving loader, so onDestroy and CANCEL act on this save.
	 * The SAVING status set here is what makes onDestroy spare it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast "playlist saved"
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX+"broadcast."+
						"PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_PREFIX+
						"extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// This early return keeps the trailing error path for the case where an
				// IOException was thrown.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field and the shared preference are updated together. commit writes synchronously, so a
	 * caller of getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences sharedPreferences;
		SharedPreferences.Editor editor;
		
		this.status = status;
		sharedPreferences = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS is always included. FILENAME and PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent;
		
		// Send error broadcast
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX+"broadcast."+"ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX+
				"extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_PREFIX+
					"extra.FILENAME", filename);
		if (playlistID != null)
			broadcastIntent.putExtra(EXTRA_PREFIX+
					"extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastCurrentPlaylist(Playlist playlist, String filename) {
		Intent broadcastIntent;
		
		if (playlist == null)
			return;

		// Replace current playlist with new
		currentPlaylist = playlist;
		
		// Send broadcast
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX+"broadcast."+
				"PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX+
				"extra.FILENAME", filename);
		broadcastIntent.putExtra(EXTRA_PREFIX+
				"extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastExpandedPlaylist(Playlist playlist) {
		Intent broadcastIntent;
		
		if (playlist == null)
			return;
		
		// Replace current playlist with new
		currentPlaylist = playlist;
		
		// Send broadcast
		broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX+"broadcast."+
				"PLAYLIST_EXPANDED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX+
				"extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
