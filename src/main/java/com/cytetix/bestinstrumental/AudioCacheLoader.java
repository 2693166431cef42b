/*
 * IntentService that loads one cache index file on its worker thread and announces the outcome by
 * local broadcast. The reply copies every extra of the request, so a receiver can match it to what
 * it asked for. Only a successful read registers a map; a missing or unreadable file leaves
 * AudioCacheService's registry as it was.
 */
package com.cytetix.bestinstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers the map under that name
 * (AudioCacheService.putCacheMap) and replies LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read. Each reply carries back FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place AudioCacheSaver writes to.
        File file = getFileStreamPath(filename);
        String action = "com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(file));
                action = "com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | JSONException | IllegalArgumentException e) {
                action = "com.cytetix.bestinstrumental.AudioCacheLoader.broadcast.ERROR";
            }
        }
        // The reply carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
