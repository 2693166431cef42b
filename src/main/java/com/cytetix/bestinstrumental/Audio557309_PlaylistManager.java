/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread. Results go out
 * as local broadcasts, and a status is kept in shared preferences so the static query methods can
 * read it from any context. LOAD reads a file through Playlist.PlaylistLoader, rejects it if it is
 * too old, and publishes it as the static current playlist. EXPAND rebuilds that playlist with
 * tracks from four resource string arrays and can then save it. SAVE writes the current playlist.
 * CANCEL is caught in onStartCommand on the main thread, where it sets flags that the worker
 * checks after loading and around expanding.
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

public class Audio557309_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared by every service instance and by callers of the static accessors. A
   * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread to cancel it.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcaster;
  /**
   * Only onStartCommand writes this, and only to true, so after one CANCEL it stays set for the
   * life of this instance.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status from setStatus; it becomes the STATUS extra of error and
   * not-loaded broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio557309_PlaylistManager()
  {
    super("Audio557309_PlaylistManager");
  }

  /**
   * Sets the max age to 0, and loadPlaylist skips its age check unless the limit is positive, so a
   * load started this way accepts a file of any age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.LOAD", null, context, Audio557309_PlaylistManager.class);
    intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the loader ends cancelled or failed after open, when the file is stale, or
   * on an I/O error. In the first case no status is set here, so it stays LOADING. Example: with a
   * limit of 86400000 and a file timestamp 90000000 ms before now, age exceeds the limit and the
   * status becomes STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader == null)
      return playlist;
    PlaylistStatus errorStatus;
    try
    {
      // Taken before open, so the time spent opening does not count toward the file's age.
      long now = System.currentTimeMillis();
      this.loader.open(this, filename);
      if ((this.loader.isCancelled()) || (this.loader.isFailed()))
        return playlist;
      long age = now - this.loader.timestamp;
      // A positive limit rejects files whose age is negative or above the limit
      if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      playlist = this.loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears of the playlist before onHandleIntent decides whether to broadcast it
      // or treat the load as cancelled.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // This catch must come before the IOException one because FileNotFoundException is its
      // subclass; otherwise a missing file would be reported as ERROR_LOADING.
      errorStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      errorStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(errorStatus);
    return playlist;
  }

  /**
   * Reads the same preferences file and key that setStatus writes and gives UNKNOWN when the key
   * is absent. The stored text must match a constant name, as valueOf requires.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.cytetix.bestinstrumental.Audio557309.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Action names add "action." and broadcast names add "broadcast." to this prefix. Extra keys use
   * a different prefix without the Audio557309 part.
   */
  public static String getActionPrefix()
  {
    return "com.cytetix.bestinstrumental.Audio557309.PlaylistManager.";
  }

  /**
   * Lets other code supply the playlist that EXPAND and SAVE work on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast. An
   * empty filename is still put in that broadcast, because broadcastError skips only null.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so the new status is stored before any broadcast that follows,
   * and a receiver calling getStatus sees it.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.cytetix.bestinstrumental.Audio557309.PlaylistManager", MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    editor.putString("STATUS", status.name());
    editor.commit();
  }

  /**
   * The STATUS extra copies the field, so every caller sets the status first.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this instance, so it must exist before onHandleIntent runs.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader is left running while the status is SAVING, so an in-progress save is not cut short
    // when the service is destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME");
      // The 86400000 ms (24 hour) default applies only when the extra is absent; createLoadIntent
      // always supplies 0.
      long maxAgeMillisecs = intent.getLongExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Any cancel flag turns the result into CANCELLED_LOADING even if a playlist was read, and
      // currentPlaylist is then left unchanged.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
      {
        if (playlist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // Replaced before the broadcast, so a receiver that calls getCurrentPlaylist gets the
          // new playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcaster.sendBroadcast(loadedIntent);
        }
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader ended cancelled or
      // failed after open.
      notLoadedIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Copied to a local so the whole expansion works on one playlist even if the static field is
      // replaced meanwhile.
      Playlist current = currentPlaylist;
      if (current == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = current.id;
      boolean saveAfterExpanding = false;
      // getStringArray is called on all four IDs, so each should name a string-array resource. The
      // arrays are handed together to addTracks.
      int filesResId = intent.getIntExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME");
      // Saving is requested only when the flag is true and the filename is not empty.
      if ((!"".equals(filename)) && (intent.getBooleanExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
        return;
      }
      else if (current != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The rebuilt playlist keeps the current id and name and copies source, location, format
          // and options. Only the tracks come from the resources.
          this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.source = current.source;
            this.expander.location = current.location;
            this.expander.format = current.format;
            this.expander.options = current.options;
            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // Catches a cancel from onStartCommand that arrived while the builder was running.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        // Order: status, AudioService notified, current playlist replaced, PLAYLIST_EXPANDED
        // broadcast, then the optional save.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }
    if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.SAVE".equals(action))
    {
      // When no current playlist has been set, savePlaylist turns this into ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, filename);
      return;
    }
    "com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread when the intent arrives, ahead of the queue, so it can flag work
    // already running. super.onStartCommand still queues the CANCEL intent, and onHandleIntent
    // takes no action on it.
    if ((intent != null) && ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
