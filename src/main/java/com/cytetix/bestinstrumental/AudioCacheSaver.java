/*
 * IntentService that writes a registered cache map to app-private storage on its worker thread and
 * reports back by local broadcast. onCreate puts it in the foreground through startInForeground,
 * which AudioCacheUpdater also uses. Unlike the loader, the reply carries only FILENAME, not every
 * extra of the request.
 */
package com.cytetix.bestinstrumental;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Stores the map registered under FILENAME (AudioCacheService.getCacheMap) in the file of that
 * name, getFileStreamPath(FILENAME), and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground promptly. The
     * notification goes on the "audio_cache" channel that AudioCacheService creates.
     */
    static void startInForeground(Service service) {
        // Both services use the same notification id, so they share one notification entry.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
        String action = "com.cytetix.bestinstrumental.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // With no map registered under the name nothing is written, and the reply stays ERROR.
        if (map != null) {
            try {
                // getFileStreamPath names the file in the app's private files folder, which is
                // where AudioCacheLoader reads it from.
                map.write(getFileStreamPath(filename));
                action = "com.cytetix.bestinstrumental.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Replied as ERROR
            }
        }
        // CATEGORY_DEFAULT is added, so receivers must list that category in their filters.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.cytetix.bestinstrumental.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
