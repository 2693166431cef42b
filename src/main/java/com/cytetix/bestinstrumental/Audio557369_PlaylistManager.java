package com.cytetix.bestinstrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An Intent Service for loading, expanding and saving playlists.
 * <p/>
 * This class also keeps a reference to the current playlist in a static
 * variable, with static methods to retrieve it. The status is persisted in
 * shared preferences as IntentService has no mechanism to return result data
 * other than through these means.
 */
public class Audio557369_PlaylistManager extends IntentService {

	/**
	 * The string names the worker thread that IntentService creates for onHandleIntent.
	 */
	public Audio557369_PlaylistManager() {
		super("Audio557369_PlaylistManager");
	}

	// Intent Actions
	// --------------
	private static final String ACTION_PREFIX = "com.cytetix.bestinstrumental.Audio557369.PlaylistManager.";

	/**
	 * Name of the shared preferences holding the persisted status.
	 */
	private static final String PREFS_NAME = "com.cytetix.bestinstrumental.Audio557369.PlaylistManager";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Creates an Intent to load a Playlist.
	 * 
	 * @param context
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component means only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio557369_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// By default do not expire stale playlists
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Filter using <code>Intent.CATEGORY_DEFAULT</code> for these broadcast
	 * actions.
	 */
	// Broadcast Actions
	// -----------------
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.cytetix.bestinstrumental.Audio557369.PlaylistManager.broadcast.ERROR";

	// Intent Actions
	// --------------
	/**
	 * LOAD and SAVE work on a playlist file, EXPAND works on the current
	 * playlist kept by this class.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Intent Extras
	// -------------

	private static final String EXTRA_PREFIX = "com.cytetix.bestinstrumental.PlaylistManager.extra.";

	/**
	 * Name of the playlist file to load or save.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Specify the maximum age of a playlist that should be used. 0 accepts a
	 * playlist of any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";

	/**
	 * Whether or not the playlist should be saved after expanding it.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * The status of the PlaylistManager sent with broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The ID of a Playlist sent with broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * This is static so other components can reach the playlist through getCurrentPlaylist without
	 * binding to the service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The status of the current load, save or expand operation.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ACTION_CANCEL sets this, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any running load or expansion.
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled while the status is SAVING, so a save in
		// progress can finish.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isLoading() || loader.isSaving()) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		// Call super implementation at the end of sub-class's listener method
		super.onDestroy();
	}

	/**
	 * Handles requests for loading, saving, or expanding a playlist.
	 * <ul>
	 * <li>Load a saved playlist.</li>
	 * <li>Expand the current playlist.</li>
	 * <li>Save the current playlist to the provided file.</li>
	 * </ul>
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// IntentService may pass a null intent, and then nothing is done.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent. createLoadIntent
				// always puts 0, which accepts any age.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// The error broadcast omits the filename extra when the filename is null, but
				// includes it when it is empty.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);

				// Cancelled, will only cancel loading/expanding/saving cycle
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only on a successful load.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}

			/**
			 * Expands the current playlist with a PlaylistBuilder using the
			 * string array resources given in the intent.
			 */
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Reading the static field once keeps the source playlist fixed even if
				// setCurrentPlaylist runs during the expansion.
				Playlist current = currentPlaylist;

				if (current != null) {
					String playlistId = current.id;
					// An extra that is missing yields id 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, because "".equals(null) is false.
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					// Cancelled, will only cancel loading/expanding/saving
					// cycle
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources r = getResources();
						if (r != null) {
							// The builder takes only the id and title. The other metadata is
							// copied from the current playlist below.
							expander = new Playlist.PlaylistBuilder(
									current.id, current.name);

							if (expander != null) {
								String[] files = r
										.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);

								expander.description = current.description;
								expander.category = current.category;
								expander.source = current.source;
								expander.version = current.version;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();

							}
						}
					}

					// Cancelled, will only cancel loading/expanding/saving
					// cycle
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// currentPlaylist is replaced just below.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						// Report expansion problems to any clients
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Report expansion problems to any clients
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}

		}
	}

	/**
	 * 
	 * @param filename
	 * @param maxAge
	 *            Maximum age of the playlist in milliseconds, 0 for any age.
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					final long timestamp = loader.timestamp;
					final long age = now - timestamp;
					// For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the
					// playlist is STALE. A timestamp in the future also counts as stale.
					if (maxAge > 0
							&& (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader lets a cancel from onStartCommand reach the save in progress.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so getStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", this.status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio557369_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Immediately return current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel takes effect
			// without waiting behind the work in progress.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and it reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
