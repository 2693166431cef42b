/*
 * IntentService queues intents and handles them one at a time on a single worker thread, while
 * onStartCommand sees each one on the main thread as it arrives. A download replies DOWNLOADING,
 * or DOWNLOADED when the file is kept, then sends PROGRESS replies while bytes arrive, and ends
 * with DOWNLOADED, CANCELLED or ERROR. The cancelled set is the only state the two threads share.
 */
package com.cytetix.bestinstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time on the worker thread. Every
 * reply is a local broadcast carrying back all extras of its request, so the AUDIO_CACHE_FILENAME
 * tag and the autoplay extras return with it. The file is written beside TO_PATH and renamed when
 * complete, so TO_PATH never holds part of a file.
 */
public class FileDownloader extends IntentService {

    /**
     * Uris whose download is to stop. A cancel is noted here as soon as it arrives, because the
     * worker thread is busy with the download it cancels.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread for every intent before it is queued, so a CANCEL is seen while the
     * worker thread is still inside the download it targets.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.cytetix.bestinstrumental.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.cytetix.bestinstrumental.extra.FROM_URI"));
        }
        // The CANCEL intent is queued as well and later reaches onHandleIntent, which clears its
        // uri from the set.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.cytetix.bestinstrumental.extra.FROM_URI");
        if ("com.cytetix.bestinstrumental.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The download it was meant for has ended, or has answered it already.
            cancelled.remove(fromUri);
            return;
        }
        File target = new File(intent.getStringExtra("com.cytetix.bestinstrumental.extra.TO_PATH"));
        // Without OVERWRITE a file already there is kept and counts as downloaded.
        if (!intent.getBooleanExtra("com.cytetix.bestinstrumental.extra.OVERWRITE", false) && target.exists()) {
            reply("com.cytetix.bestinstrumental.FileDownloader.broadcast.DOWNLOADED", intent);
            return;
        }
        reply("com.cytetix.bestinstrumental.FileDownloader.broadcast.DOWNLOADING", intent);
        // For a TO_PATH of songs/a.mp3 the bytes are written to songs/a.mp3.part.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.cytetix.bestinstrumental.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status other than 200 becomes an IOException,
            // so a 404 ends in an ERROR reply whose message starts with 404.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cytetix.bestinstrumental.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, so audio/mpeg; charset=x is
            // checked as audio/mpeg.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(type + " is not accepted");
            }
            // This is -1 when the server sends no length; then done never equals total, and
            // progress is reported by time alone.
            long total = connection.getContentLength();
            long done = 0;
            long lastReport = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            int count;
            try {
                byte[] buffer = new byte[8192];
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read and before the write, so the chunk just read is
                    // dropped; remove also clears the mark, so a later download of the same uri is
                    // not stopped by it.
                    if (cancelled.remove(fromUri)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most four progress replies a second, and one at the end.
                    if (SystemClock.uptimeMillis() - lastReport >= 250 || done == total) {
                        lastReport = SystemClock.uptimeMillis();
                        reply(new Intent("com.cytetix.bestinstrumental.FileDownloader.broadcast.PROGRESS")
                                .putExtras(intent)
                                .putExtra("com.cytetix.bestinstrumental.extra.PROGRESS_BYTES", done)
                                .putExtra("com.cytetix.bestinstrumental.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                // Both streams close even when a read or write throws, before the catch below
                // replies.
                out.close();
                in.close();
            }
            // count is -1 only when the stream ran out; any other value means the cancel break
            // ended the loop.
            if (count != -1) {
                part.delete();
                reply("com.cytetix.bestinstrumental.FileDownloader.broadcast.CANCELLED", intent);
            } else if (part.renameTo(target)) {
                reply("com.cytetix.bestinstrumental.FileDownloader.broadcast.DOWNLOADED", intent);
            } else {
                // Thrown inside the try, so the catch below deletes the part file and replies
                // ERROR.
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            part.delete();
            reply(new Intent("com.cytetix.bestinstrumental.FileDownloader.broadcast.ERROR")
                    .putExtras(intent)
                    .putExtra("com.cytetix.bestinstrumental.extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reply(String action, Intent request) {
        reply(new Intent(action).putExtras(request));
    }

    private void reply(Intent intent) {
        // An intent filter matches only if it lists every category of the intent, so receivers
        // must include the default category to get these replies.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
