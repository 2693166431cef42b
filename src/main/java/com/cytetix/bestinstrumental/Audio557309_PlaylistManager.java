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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each status is
 * stored in shared preferences so the static checks can read it from any context.
 */
public class Audio557309_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance. It is replaced by a successful load or
   * expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
   * assigns these.
   */
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager broadcaster;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio557309_PlaylistManager()
  {
    super("Audio557309_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.LOAD", null, paramContext, Audio557309_PlaylistManager.class);
    localIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", paramString);
    // Zero turns off the age check. Without this extra, LOAD falls back to 86400000 ms, which is
    // one day.
    localIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancel or
   * failure reported by the loader leaves status at LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader == null)
      return localPlaylist;
    PlaylistStatus localPlaylistStatus;
    try
    {
      long l1 = System.currentTimeMillis();
      this.loader.open(this, paramString);
      if ((this.loader.isCancelled()) || (this.loader.isFailed()))
        return localPlaylist;
      // Example: with the one-day default of 86400000 ms, a file stamped 25 hours (90000000 ms)
      // ago is STALE.
      long l2 = l1 - this.loader.timestamp;
      // A positive limit rejects files whose age is negative or above the limit
      if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      localPlaylist = this.loader.readPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(localPlaylist);
      return localPlaylist;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // NOT_FOUND depends on this catch coming before IOException, its superclass.
      localPlaylistStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(localPlaylistStatus);
    return localPlaylist;
  }

  /**
   * Reflects the last stored status even after the service has stopped. Returns UNKNOWN when
   * nothing was stored. valueOf throws on a stored name that isn't a constant.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.cytetix.bestinstrumental.Audio557309.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.cytetix.bestinstrumental.Audio557309.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty name fails with ERROR_SAVING. Success broadcasts
   * PLAYLIST_SAVED with the name.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.save(this, paramString);
      setStatus(PlaylistStatus.SAVED);
      Intent localIntent = new Intent();
      localIntent.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", paramString);
      this.broadcaster.sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  /**
   * The field is set first, so broadcastError reports this status even without preferences. commit
   * writes synchronously, so a getStatus call right after sees the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.cytetix.bestinstrumental.Audio557309.PlaylistManager", 0);
    if (localSharedPreferences == null)
      return;
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    if (localEditor == null)
      return;
    localEditor.putString("STATUS", paramPlaylistStatus.name());
    localEditor.commit();
  }

  /**
   * Carries the current status. A null filename or playlist id is left out of the intent.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcaster.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is not cancelled while status is SAVING, so the file write can finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
      this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME");
      long l = paramIntent.getLongExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str2 == null) || ("".equals(str2)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      Playlist localPlaylist = loadPlaylist(str2, l);
      // Cancellation is checked after loading returns and overrides any playlist that was read.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      if (localPlaylist != null)
      {
        if (localPlaylist != null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_LOADED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          // Assigned before sending so receivers calling getCurrentPlaylist get the new playlist.
          currentPlaylist = localPlaylist;
          localIntent1.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", str2);
          localIntent1.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.broadcaster.sendBroadcast(localIntent1);
        }
        return;
      }
      Intent localIntent2 = new Intent();
      localIntent2.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntent2.addCategory("android.intent.category.DEFAULT");
      // STALE, NOT_FOUND or ERROR_LOADING here, or still LOADING when the loader reported failure.
      localIntent2.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.STATUS", this.status.name());
      localIntent2.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME", str2);
      this.broadcaster.sendBroadcast(localIntent2);
      return;
    }
    if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist1 = currentPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String str4 = localPlaylist1.id;
      boolean bool = false;
      int i = paramIntent.getIntExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str5 = paramIntent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME");
      // A null filename passes this test, and saving then ends in ERROR_SAVING. Only an empty name
      // or a false flag skips the save.
      if ((!"".equals(str5)) && (paramIntent.getBooleanExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        bool = true;
      Playlist localPlaylist2 = null;
      // Set by CANCEL on the main thread and never reset, so it holds for the rest of this
      // instance.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        return;
      }
      else if (localPlaylist1 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          this.expander = new Playlist.PlaylistBuilder(localPlaylist1.id, localPlaylist1.name);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(i);
            String[] arrayOfString2 = localResources.getStringArray(j);
            String[] arrayOfString3 = localResources.getStringArray(k);
            String[] arrayOfString4 = localResources.getStringArray(m);
            Playlist.PlaylistBuilder localBuilder = this.expander;
            localBuilder.source = localPlaylist1.source;
            localBuilder.location = localPlaylist1.location;
            localBuilder.format = localPlaylist1.format;
            localBuilder.options = localPlaylist1.options;
            localPlaylist2 = localBuilder.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, str4);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(localPlaylist2);
        if (localPlaylist2 != null)
        {
          Intent localIntent = new Intent();
          localIntent.setAction("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces the current one before the broadcast. Any requested
          // save runs after the EXPANDED broadcast.
          currentPlaylist = localPlaylist2;
          localIntent.putExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcaster.sendBroadcast(localIntent);
        }
        if (bool)
          savePlaylist(localPlaylist2, str5);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, str4);
      return;
    }
    if ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      String str3 = paramIntent.getStringExtra("com.cytetix.bestinstrumental.PlaylistManager.extra.FILENAME");
      // Saves whatever playlist is current. With none loaded, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, str3);
      return;
    }
    "com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.CANCEL".equals(str1);
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread because onHandleIntent would only reach it after
    // the running job finishes.
    if ((paramIntent != null) && ("com.cytetix.bestinstrumental.Audio557309.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
