/*
 * Copies a track from the app's assets or from the network into shared storage and makes it the
 * system default sound for one ringtone type. The type chooses the public folder and the
 * media-store flags. The bytes then go either to a file or to a media-store entry, depending on
 * the Android version, and the resulting content URI becomes the default. Every outcome, success
 * or failure, ends in one local broadcast, so a caller should listen for both actions.
 */
package com.cytetix.bestinstrumental;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track is copied to the
 * public folder of its sound type, registered with the media store and set as the default; then
 * RINGTONE_SET is broadcast, or ERROR with the reason under ERROR_MESSAGE. The work runs on the
 * service's worker thread, and the service stops itself when done.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extra and action names are built from this prefix, so callers must use the same full
     * strings.
     */
    private static final String PREFIX = "com.cytetix.bestinstrumental.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * AUDIO_ITEM is the track: an asset is read from AUDIO_FOLDER/url (or url when the folder is
     * null or empty), any other track from its URL. RINGTONE_TYPE is a RingtoneManager type.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the extra is missing the type is ringtone; any value other than notification or
        // alarm picks the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            // Example: TYPE_ALARM selects DIRECTORY_ALARMS, and below only IS_ALARM is stored as
            // true.
            String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last path segment, so a url ending in "/sounds/rain.mp3"
            // gives "rain.mp3"; a url with no '/' is used whole, because lastIndexOf returns -1
            // and the substring starts at 0.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // Used only on the older path; on Android 10 and later the media store places the file
            // from RELATIVE_PATH.
            File file = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
            boolean mediaStoreWrites = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            // The input is opened before any media-store row is made, so a missing asset or an
            // unreachable URL fails without leaving an entry behind.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : new URL(item.url).openStream();
            Uri uri;
            try {
                if (mediaStoreWrites) {
                    // Since Android 10 the media store makes the file in the public folder and
                    // hands it out for writing.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    // mkdirs also returns false when the folder already exists, so its result is
                    // not checked; if the folder truly cannot be made, the FileOutputStream below
                    // throws.
                    file.getParentFile().mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                // On the older path the store row already points at this file path, so writing the
                // file fills the entry.
                OutputStream out = mediaStoreWrites ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                // Each stream is closed in its own finally, so the input is closed even when
                // opening or writing the output throws.
                in.close();
            }
            // Runs only after the copy has finished, so the default never points at a partly
            // written entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, for example when a missing AUDIO_ITEM extra leaves
            // item null, so the caller always gets a reply; e.toString() gives the exception class
            // and its message.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast is local, so only receivers registered in this process through
        // LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
