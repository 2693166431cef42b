/*
 * IntentService that records one finished download in a cache index and writes the index at once.
 * It prefers the map AudioCacheService holds for the filename, so a loaded map stays current in
 * memory. Otherwise it falls back to the file or to a new map, which is written but not
 * registered.
 */
package com.cytetix.bestinstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cytetix.bestinstrumental.CacheItem.CacheState;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, the source uri, and PATH) in the cache file
 * AUDIO_CACHE_FILENAME: in its registered map if there is one, else in the map read from the file
 * or a new one, and stores that map in the file. Replies SAVED or ERROR with every extra of the
 * request, among them KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The shared foreground notification lets this service be started with
        // startForegroundService as well.
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cytetix.bestinstrumental.extra.KEY");
        File file = getFileStreamPath(filename);
        String action = "com.cytetix.bestinstrumental.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file is not an error: the first download creates the index.
                map = (file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null));
            }
            // Each setter creates the item for key if it is absent. setState also calls the map's
            // statusListener, here on this worker thread.
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra("com.cytetix.bestinstrumental.extra.PATH"));
            map.setState(key, CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.cytetix.bestinstrumental.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
