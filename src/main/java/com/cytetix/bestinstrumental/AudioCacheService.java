/*
 * Keeps an in-memory map of audio cache items for one named cache file, starts and tracks their
 * downloads, and relays every outcome to the rest of the app as local broadcasts. Clients bind or
 * send start intents; download() starts the FileDownloader service and holds a foreground
 * notification, and FileDownloaderReceiver turns its replies into map state changes. Each state
 * change passes through statusCallback, which stamps the change time and broadcasts STATUS_CHANGE.
 * Maps are saved and loaded by AudioCacheSaver and AudioCacheLoader, which get only a filename
 * while the map sits in the static cacheMaps registry; their replies come back to the saver and
 * loader receivers. onCreate must run before anything that broadcasts, since it sets
 * localBroadcastManager and registers the receivers.
 */
package com.cytetix.bestinstrumental;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.cytetix.bestinstrumental.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheLoadTask, whose Listener type is used by statusCallback and by the optional
 * listener field.
 */
public class AudioCacheService extends Service implements CacheLoadTask {

    /**
     * Name of the cache file whose map is held in cacheMap; the empty string means no file was
     * chosen yet, which makes setCacheFile adopt the first name and keep the changes made so far.
     */
    private String currentFile = "";
    /**
     * Wall-clock milliseconds; lastSaveTime is set only when a SAVED reply arrives, so a cancelled
     * or failed save leaves the changes counted as unsaved. Example: a change at 5000 and a save
     * confirmed at 4000 gives hasChangedSinceSave() true.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Set in onCreate; every send...Broadcast method and reportFailure use it, so none of them may
     * run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered; onCreate and
     * onDestroy test them to avoid double registration or unregistration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs with a download in flight, from download() or from a DOWNLOADING reply; kept null
     * rather than empty by removePending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download() calls not yet matched by finishDownload(); the foreground notification
     * is kept while it is above zero.
     */
    private int activeDownloads;
    /**
     * currentSaveFile and currentLoadFile name the save or load in flight and are "" when idle;
     * they stay null until onCreate sets them. pendingLoadFile names a load to start once the
     * running save replies.
     */
    private String currentSaveFile, currentLoadFile, pendingLoadFile = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static registry from cache filename to map, shared by all instances and by the static
     * putCacheMap and getCacheMap; created lazily, and as a ConcurrentHashMap it cannot hold null
     * keys or values.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * When non-null, told of each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private CacheLoadTask.Listener listener;

    /**
     * Given to each map made current, so its file deletions end as a DELETED broadcast on success
     * or an ERROR broadcast with the failed path.
     */
    private AudioCacheMap.Callback mapCallback = new AudioCacheMap.Callback() {
        @Override
        public final void onDeleteResult(String fromUri, String toPath, boolean result) {
            if (result) {
                reportDeleted(fromUri, toPath);
            } else {
                reportError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * The map for currentFile; setCurrentFile and mergeCache replace it, and onDestroy sets it to
     * null, which is why the public getters test it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Attached to the current map so that each item state change stamps lastChangeTime before it
     * is broadcast, which later makes saveCacheIfChanged write the map.
     */
    private CacheLoadTask.Listener statusCallback = new Listener() {
        @Override
        public final void onStatusChanged(String uri, CacheState state) {
            markChanged();
            sendStatusChangeBroadcast(uri, state);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Switches the in-memory map to filename. If no map is registered yet, a new one is used at
     * once, holding the current changes when mergeCache is true, and the load runs in the
     * background. The LOADED reply calls back here with mergeCache true, so changes made meanwhile
     * are merged into the loaded map.
     */
    private void setCurrentFile(String filename, boolean mergeCache) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The old map is kept as the set of pending changes; the new map is registered under
            // filename before loadCache runs, so getCacheMap(filename) finds a map while the load
            // is still running.
            AudioCacheMap changes = cacheMap;
            cacheMap = new AudioCacheMap(mapCallback);
            if (mergeCache && changes != null) {
                cacheMap.merge(changes);
            }
            cacheMap.statusListener = statusCallback;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else { // Loaded
            // A map taken from the registry may carry another instance's callbacks, or none, so
            // both are set before it becomes current.
            map.deleteCallback = mapCallback;
            map.statusListener = statusCallback;
            // The identity check stops a map from being merged into itself when it is already
            // current.
            if (mergeCache && cacheMap != null && map != cacheMap) {
                // Merge in the current cache map (changes)
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, after either branch, so currentFile always names the map just installed.
        currentFile = filename;
    }

    /**
     * Saves the current map under filename, which may differ from currentFile; startSaver ignores
     * an empty name or a save already running for that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Used when downloads finish and on destroy; it writes only if some status change came after
     * the last confirmed save.
     */
    private void saveCacheIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Handles a LOADED reply for a merge-and-delete load: the loaded map of another file receives
     * the current changes, becomes current under currentFile, and the other file is deleted and
     * marked not found. Returns true only when filename is non-empty, differs from currentFile and
     * has a map registered under it.
     */
    private boolean mergeCache(String filename) {
        boolean merged = false;
        if (filename != null && filename.length() > 0) {
            // Merging the current file into itself would change nothing, so that case returns
            // false.
            if (!filename.equals(currentFile)) {
                AudioCacheMap map = getCacheMap(filename);
                if (map != null) {
                    // Loaded - merge in the current cache map (changes)
                    merged = true;
                    if (map != null) {
                        map.deleteCallback = mapCallback;
                        map.statusListener = statusCallback;
                        if (map != cacheMap && cacheMap != null) {
                            map.merge(cacheMap);
                        }
                        // Replace with loaded
                        cacheMap = map;
                        // Registered under currentFile so later saves and lookups by that name
                        // find the merged map; with an empty currentFile putCacheMap stores
                        // nothing.
                        putCacheMap(currentFile, cacheMap);
                    }
                    // Remove cache file
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleteTask(
                            new FileDeleteTask.Callback() {
                                @Override
                                public final void onResult(boolean result) {

                                }
                            }
                        ).execute(new String[] { path });
                    }
                    // Mark as not found so it is not loaded again
                    markNotFound(this, filename);
                    // Drop the merged map from the registry
                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                        // Dropped from the registry so getCacheMap(filename) no longer returns the
                        // map that now belongs to currentFile.
                        cacheMaps.remove(filename);
                    }
                }
            }
        }
        return merged;
    }

    /**
     * Starts AudioCacheSaver for filename unless the name is empty, the map is null, or a save for
     * the same name is already running.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(currentSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename; the map is placed under that name in the
            // static registry that getCacheMap reads, so this must come before the service starts.
            putCacheMap(filename, map);
            intent.putExtra("com.cytetix.bestinstrumental.extra.FILENAME", filename);
            // Set before the start so a repeat request is dropped until a reply clears it. A save
            // for a different name replaces it, and replies for the earlier save then no longer
            // match and are ignored.
            currentSaveFile = filename;
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * An ERROR broadcast with an empty FILE and no message, for failures that carry no item or
     * text.
     */
    final void reportFailure() {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytetix.bestinstrumental.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or the same load is still running; its
     * reply reaches AudioCacheLoaderReceiver, which clears currentLoadFile again.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cytetix.bestinstrumental.extra.FILENAME", filename);
            currentLoadFile = filename;
            startService(intent);
            // A load that was waiting for a save is now started, so it is no longer pending.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    final void reportLoaded(String filename) {
        sendLoadedBroadcast(filename);
    }

    final void reportCancelled(String filename) {
        sendCancelledBroadcast(filename);
    }

    /**
     * Stores "notfound_" plus filename as true in the private "AudioCacheService" preferences, the
     * key mergeAndDeleteCache reads; apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Built once and reused for both the foreground notification in download() and the PROGRESS
     * updates, on the "audio_cache" channel that onCreate creates on Android O and later;
     * only-alert-once keeps repeated progress updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            ).setContentTitle(
                    getString(R.string.status_downloading)
            )
            .setCategory(
                "service"
            )
            .setSmallIcon(
                android.R.drawable.stat_sys_download
            )
            .setTicker(
                ""
            )
            .setOnlyAlertOnce(
                true
            )
            .setOngoing(
                true
            )
            .setShowWhen(
                false
            );
        }
        return notificationBuilder;
    }

    final boolean isPending(String fromUri) {
        // Null-safe: false when nothing is pending or fromUri is null.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // Being a set, adding a URI that is already pending leaves one entry.
        pendingDownloads.add(fromUri);
    }

    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                // Dropping the empty set keeps the rule that pendingDownloads is either null or
                // non-empty.
                pendingDownloads = null;
            }
        }
    }

    /**
     * Balances the increment in download(); when the count reaches zero the map is saved if it
     * changed and the foreground state and notification are removed.
     */
    private void finishDownload() {
        if ((--activeDownloads) <= 0) {
            // Clamped so a finish with no matching start cannot leave a negative count; for
            // example a DOWNLOADED reply for the current file that this instance never started
            // takes 0 to -1, which is reset to 0.
            activeDownloads = 0;
            saveCacheIfChanged();
            stopForeground(true);
        }
    }

    final void reportDownloaded(String fromUri, String toPath) {
        sendDownloadedBroadcast(fromUri, toPath);
    }

    final void reportDeleted(String fromUri, String toPath) {
        sendDeletedBroadcast(fromUri, toPath);
    }

    final void reportError(String fromUri, String errorMessage) {
        sendErrorBroadcast(fromUri, errorMessage);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // Order matters: the broadcast manager comes first because the receivers below register
        // with it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache folder and the network checks need a context that their callers don't have.
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
        NetworkState.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; earlier versions use the builder's
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET
            );
            channel.setShowBadge(
                false
            );
            channel.enableLights(
                false
            );
            channel.enableVibration(
                false
            );
            notificationManager.createNotificationChannel(channel);
        }
        // Replace a missing or shared default map with an own instance
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        // The status listener is attached here whether the field's initial map was kept or
        // replaced.
        cacheMap.statusListener = statusCallback;
        // LocalBroadcastManager delivers only broadcasts sent inside this process, so these
        // receivers hear only the app's own helper services.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cytetix.bestinstrumental.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cytetix.bestinstrumental.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cytetix.bestinstrumental.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cytetix.bestinstrumental.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cytetix.bestinstrumental.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cytetix.bestinstrumental.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The save and load markers start as null and become "" here, the value the rest
                // of the class treats as idle.
                currentSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                currentLoadFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytetix.bestinstrumental.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cytetix.bestinstrumental.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cytetix.bestinstrumental.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart the service with a null intent,
        // but getAction() is still expected to be non-null for every start.
        String action = intent.getAction();
        if (action.equals("com.cytetix.bestinstrumental.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.cytetix.bestinstrumental.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
            // An empty or missing name falls back to currentFile; if both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only if a status change came after the last
            // confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cytetix.bestinstrumental.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cytetix.bestinstrumental.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.cytetix.bestinstrumental.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.cytetix.bestinstrumental.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cytetix.bestinstrumental.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY_INTENT");
            // A refused download, such as one without network, is answered with an ERROR.
            if (!download(fromUri, overwrite, autoPlay, autoPlayIntent)) {
                reportError(fromUri, getString(R.string.unable_to_download, fromUri));
            }
        } else if (action.equals("com.cytetix.bestinstrumental.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FROM_URI");
            deleteFromCache(fromUri);
        }
        // If the process is killed, the service is not recreated until the next explicit start.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no helper reply can act on this instance while it is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is cleared, since it saves the current map; the save runs in
        // its own service.
        saveCacheIfChanged();
        if (cacheMap != null) {
            // The map stays in the static registry after this instance is gone, so its callbacks
            // into this service are detached.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Turns FileDownloader replies into map states, pending bookkeeping, notifications and
     * AudioCache broadcasts. A reply counts as ours when its cache filename is currentFile or the
     * current map already knows the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.AUDIO_CACHE_FILENAME");
            // Whether the download belongs to the cache file currently in use
            boolean isCurrent = (filename != null && filename.equals(currentFile));
            if ("com.cytetix.bestinstrumental.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FROM_URI");
                // A DOWNLOADING reply also marks the URI pending, even if download() here did not
                // start it, so its later end is counted.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.cytetix.bestinstrumental.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    sendDownloadingBroadcast(fromUri, toPath);
                }
            }
            if ("com.cytetix.bestinstrumental.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cytetix.bestinstrumental.extra.TO_PATH");
                        // The item is flagged downloaded before its state is set, so STATUS_CHANGE
                        // listeners see the flag already set.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // Played here, so the AudioCacheUpdater hand-off below does not play it again.
                            intent.removeExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY");
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Read before removePending, which would make isPending false.
                        boolean count = isCurrent || isPending(fromUri);
                        removePending(fromUri);
                        reportDownloaded(fromUri, toPath);
                        if (count) {
                            finishDownload();
                        }
                    }
                    // A download made for another cache file is handed to AudioCacheUpdater to be
                    // recorded in that file; this also runs when the current map knows the URI,
                    // and notifyDownloaded does nothing without a filename.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.cytetix.bestinstrumental.extra.TO_PATH");
                        notifyDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.cytetix.bestinstrumental.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.cytetix.bestinstrumental.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.cytetix.bestinstrumental.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.cytetix.bestinstrumental.extra.TO_PATH");
                    // Shows only the last path segment, or nothing when TO_PATH is missing.
                    String msg = (toPath != null ? fileNameOf(toPath) : "");
                    Notification notification = getNotificationBuilder()
                            .setContentText(msg)
                            .setProgress((int)size, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground in download(), so the foreground
                    // notification itself is updated.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.cytetix.bestinstrumental.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheState.CANCELLED);
                    // Counted only for the current file or a pending URI, matching the DOWNLOADED
                    // case, so finishDownload is not called for downloads this instance never
                    // counted.
                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
            if ("com.cytetix.bestinstrumental.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.cytetix.bestinstrumental.extra.ERROR_MESSAGE");
                    // With a message, the ERROR broadcast names the URI; without one,
                    // reportFailure sends a bare ERROR with an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cytetix.bestinstrumental.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.cytetix.bestinstrumental.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        reportFailure();
                    }
                    if (isCurrent || isPending(fromUri)) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies; only the one matching currentSaveFile is acted on. Each
     * outcome clears currentSaveFile and then starts a load that was waiting behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytetix.bestinstrumental.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
                // Only SAVED moves lastSaveTime, so after CANCELLED or ERROR the same changes
                // still count as unsaved.
                if (filename != null && filename.equals(currentSaveFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    sendSavedBroadcast(filename);
                    currentSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.cytetix.bestinstrumental.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
                if (filename != null && filename.equals(currentSaveFile)) {
                    reportCancelled(filename);
                    currentSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.cytetix.bestinstrumental.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
                if (filename != null && filename.equals(currentSaveFile)) {
                    reportFailure();
                    currentSaveFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. MERGE_AND_DELETE marks loads started by
     * mergeAndDeleteCache, which are folded into the current map; the rest are normal loads of
     * currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cytetix.bestinstrumental.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(filename)) {
                            // changed
                            markChanged();
                            reportLoaded(filename);
                        }
                    } else {
                        // A normal LOADED reply is applied only while its file is still current;
                        // for any other file nothing changes.
                        if (filename.equals(currentFile)) {
                            // mergeCache true keeps the changes made while the load was running.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            markChanged();
                            reportLoaded(filename);
                            currentLoadFile = "";
                        }
                    }
                }
            } else if ("com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
                if (filename != null && filename.equals(currentLoadFile)) {
                    reportCancelled(filename);
                    currentLoadFile = "";
                }
            } else if ("com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cytetix.bestinstrumental.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Remember that this file does not exist
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(currentLoadFile)) {
                        reportFailure();
                        currentLoadFile = "";
                    }
                }
            } else if ("com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cytetix.bestinstrumental.extra.MERGE_AND_DELETE", false);
                // An ERROR for a merge-and-delete load is ignored and leaves the file unmarked, so
                // it may be tried again later.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(currentLoadFile)) {
                        reportFailure();
                        currentLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies to the hand-off made by notifyDownloaded, where KEY
     * carries the source URI; a pending URI is removed and counted off with finishDownload.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytetix.bestinstrumental.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cytetix.bestinstrumental.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.cytetix.bestinstrumental.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", false);
                    // AUTOPLAY reaches here only when the updater sends it back; the downloader
                    // receiver removes it before the hand-off once it has played the item itself.
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // A downloaded report is sent in both branches; the download counter is
                    // touched only for a URI that was pending here.
                    if (isPending(key)) {
                        removePending(key);
                        reportDownloaded(key, toPath);
                        finishDownload();
                    } else {
                        reportDownloaded(key, toPath);
                    }
                }
            } else if ("com.cytetix.bestinstrumental.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cytetix.bestinstrumental.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            } else if ("com.cytetix.bestinstrumental.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cytetix.bestinstrumental.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    public final CacheItem getItem(String fromUri) {
        // After onDestroy the map is null and an empty item is returned instead.
        return (cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty());
    }

    public final boolean containsItem(String fromUri) {
        return (cacheMap != null && cacheMap.contains(fromUri));
    }

    public final boolean isItemDownloaded(String fromUri) {
        return (cacheMap != null && cacheMap.isDownloaded(fromUri));
    }

    public final String getItemPath(String fromUri) {
        // Returns "" when there is no map.
        return (cacheMap != null ? cacheMap.getPath(fromUri) : "");
    }

    /**
     * The full path of a CacheItem's fileName, in the cache folder.
     */
    public final String getCachePath(String fileName) {
        return AudioCacheMap.pathOf(fileName);
    }

    /**
     * Static so it works without an instance; a null map removes the entry, since the
     * ConcurrentHashMap cannot store null, and an empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Null for an empty name or before any map has been registered.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Asks AudioCacheLoader to load filename with MERGE_AND_DELETE, so the loader receiver merges
     * it into the current map and deletes it. filename must be non-null. Files marked not found
     * and the current file are skipped.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // currentLoadFile is not set here, so this load can run beside a normal load and is
            // not blocked by one.
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cytetix.bestinstrumental.extra.FILENAME", filename);
                intent.putExtra("com.cytetix.bestinstrumental.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the cache to filename. Same name: nothing happens. No current name yet: the new
     * file is adopted and keeps the existing changes. Otherwise the old map is saved under the old
     * name and the new file is loaded without merging; for example from "a" to "b", "a" is saved
     * and "b" starts from a fresh map until its load replies.
     */
    public final void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                // Save current changes together with current cache file (old)
                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                } else {
                    // Registered first so the map being saved is the one the registry holds under
                    // the old name.
                    putCacheMap(currentFile, cacheMap);
                    saveCache(currentFile);
                }
            }
            // Also reached when cacheMap is null after onDestroy, switching without any save.
            setCurrentFile(filename, false);
        }
    }

    public final boolean download(String fromUri) {
        // Downloads without overwrite and without auto-play.
        return download(fromUri, false, false, null);
    }

    public final void setItemValue(String fromUri, int value) {
        if (cacheMap != null) {
            // The three setters do nothing when the map is null after onDestroy.
            cacheMap.setValue(fromUri, value);
        }
    }

    public final void setItemState(String fromUri, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or its
     * download has started. Returns false when there is no map, the URI is empty or the network is
     * down; onStartCommand turns that false into an ERROR broadcast.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // Already pending
        if (isPending(fromUri)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every path below either calls finishDownload or leaves the URI pending for a receiver to
        // finish it. Example: two downloads in flight give a count of 2, and the foreground stays
        // until both end.
        activeDownloads++;
        // startForeground runs before the checks, so each call that passes the pending test enters
        // foreground state even if it ends at once.
        startForeground(R.id.audio_download_notification, notification);
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                // A map entry marked downloaded whose file has gone falls through and is
                // downloaded again.
                if (new File(path).exists()) {
                    // File still exists; otherwise it is downloaded again
                    cacheMap.setState(fromUri, CacheState.READY);
                    // Reply immediately with already cached notice
                    sendAlreadyInCacheBroadcast(fromUri, path);
                    // Balances this call's increment at once, since no reply will come.
                    finishDownload();
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                cacheMap.setState(fromUri, CacheState.QUEUED);
                // The mkdirs result is not checked; an existing directory is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(fromUri);
                // The path is stored in the map before the downloader starts, and TO_PATH is read
                // back from the map.
                cacheMap.setPath(fromUri, path);
                // Start download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", fromUri);
                intent.putExtra("com.cytetix.bestinstrumental.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.cytetix.bestinstrumental.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY", autoPlay);
                // Lets FileDownloaderReceiver tell whether the reply belongs to the file still
                // current or must be handed to AudioCacheUpdater.
                intent.putExtra("com.cytetix.bestinstrumental.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.cytetix.bestinstrumental.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.cytetix.bestinstrumental.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                intent.putExtra("com.cytetix.bestinstrumental.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.cytetix.bestinstrumental.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Added after the service start; a DOWNLOADING reply adds it again without harm,
                // since the set keeps one entry.
                addPendingDownload(fromUri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Sends CANCEL to FileDownloader only for items QUEUED or DOWNLOADING; the outcome arrives as
     * a CANCELLED broadcast that FileDownloaderReceiver handles.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState state = cacheMap.getState(fromUri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.cytetix.bestinstrumental.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", fromUri);
                intent.putExtra("com.cytetix.bestinstrumental.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cytetix.bestinstrumental.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Removes the cached file of a downloaded item and resets it to READY. Returns true once the
     * item is known as downloaded with network available, even when its path is empty and nothing
     * is done or the delete still runs in the background; false otherwise.
     */
    public final boolean deleteFromCache(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isAvailable()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // Held here, since onDestroy clears the field before a late result.
                            final AudioCacheMap map = cacheMap;
                            // On success the item is reset and DELETED is broadcast; on failure an
                            // ERROR names the path.
                            new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onResult(boolean result) {
                                    if (result) {
                                        map.setDownloaded(fromUri, false);
                                        map.setState(fromUri, CacheState.READY);
                                        reportDeleted(fromUri, path);
                                    } else {
                                        reportError(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(new String[] { path });
                        } else {
                            // File already gone: only update the item
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setState(fromUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts AudioCacheUpdater to mark key as downloaded at path in another cache file; it does
     * nothing if any of the three values is null or empty.
     */
    private void notifyDownloaded(String filename, String key, String path, Intent intentAutoPlay) {
        if (filename != null && !filename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.cytetix.bestinstrumental.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);
                    if (intentAutoPlay != null) {
                        // All extras of the DOWNLOADED intent, including any AUTOPLAY_INTENT, are
                        // copied first and the three values below then overwrite their keys.
                        intent.putExtras(intentAutoPlay.getExtras());
                    }
                    intent.putExtra("com.cytetix.bestinstrumental.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.cytetix.bestinstrumental.extra.KEY", key);
                    intent.putExtra("com.cytetix.bestinstrumental.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private void sendStatusChangeBroadcast(String uri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum constant name, and FILE carries the item URI.
        intent.putExtra("com.cytetix.bestinstrumental.extra.STATUS", state.name());
        intent.putExtra("com.cytetix.bestinstrumental.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Same ERROR action as reportFailure, but with a message and the item key.
     */
    private void sendErrorBroadcast(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytetix.bestinstrumental.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cytetix.bestinstrumental.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", fromUri);
        intent.putExtra("com.cytetix.bestinstrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", fromUri);
        intent.putExtra("com.cytetix.bestinstrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when download() finds the file already present.
     */
    private void sendAlreadyInCacheBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", fromUri);
        intent.putExtra("com.cytetix.bestinstrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytetix.bestinstrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytetix.bestinstrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytetix.bestinstrumental.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cytetix.bestinstrumental.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cytetix.bestinstrumental.extra.FROM_URI", fromUri);
        intent.putExtra("com.cytetix.bestinstrumental.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the part after the last separator, trying '/' first and '\' only when there is no
     * '/'. Example: "/data/audio/song.mp3" gives "song.mp3"; a path with neither separator is
     * returned whole.
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int idx = path.lastIndexOf('/');
        if (idx < 0) {
            idx = path.lastIndexOf('\\');
        }
        return idx >= 0 ? path.substring(idx + 1) : path;
    }

}
