/*
 * Keeps a CacheItem per source uri and stores them all as one JSON object. The private item helper
 * is the only place items are created, and the setters go through it. The getters fall back to a
 * fresh empty item without storing it. Paths are kept as bare file names and joined with the
 * static directory when read back, so getPath depends on directory being set. read and write
 * round-trip through AtomicFile in UTF-8.
 */
package com.cytetix.bestinstrumental;

import android.net.Uri;
import android.support.v4.util.AtomicFile;

import com.cytetix.bestinstrumental.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: a CacheItem for each source uri. The screens' background tasks and the helper
 * services reach it from their own threads, so every access is synchronized. Setters create the
 * item of a uri the map does not hold yet.
 */
public class AudioCacheMap {

    /**
     * Told whether a file deletion succeeded.
     */
    public interface Callback {
        void onDeleteResult(String fromUri, String toPath, boolean result);
    }

    /**
     * A shared map with no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder downloads go to. AudioCacheService sets it when created, from its cache folder.
     */
    static String directory;

    public Callback deleteCallback;
    /**
     * Told of every setState call, on the calling thread.
     */
    public CacheLoadTask.Listener statusListener;
    /**
     * Guarded by this map's lock. Every value is non-null, because item() stores only fresh empty
     * items and merge copies them from another map.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(Callback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Get-or-create with no locking of its own. Callers hold the lock, as the synchronized setters
     * do, or own the map alone, as read does while it fills a new map.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Takes over every item of other, replacing this map's item of the same uri.
     */
    public void merge(AudioCacheMap other) {
        synchronized (this) {
            synchronized (other) {
                // putAll copies references, so afterwards both maps share the same CacheItem
                // objects and a change through either shows in both.
                items.putAll(other.items);
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * The item itself, or an empty item if the map holds none for uri.
     */
    public synchronized CacheItem getItem(String uri) {
        // The empty fallback is not stored, so changing its fields affects nothing in the map and
        // contains stays false.
        CacheItem item = items.get(uri);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean isDownloaded(String uri) {
        // An unknown uri reports whatever CacheItem.empty() sets for cached.
        return getItem(uri).cached;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).cached = downloaded;
    }

    public synchronized CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /**
     * The item is updated under the lock and the listener is called outside it. statusListener is
     * read into a local once, so a concurrent change cannot null it between the check and the
     * call.
     */
    public void setState(String uri, CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        CacheLoadTask.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setValue(String uri, int value) {
        item(uri).value = value;
    }

    /**
     * The full path of the item's file, or "" if it has none.
     */
    public synchronized String getPath(String uri) {
        String fileName = getItem(uri).fileName;
        // An empty name means no file. Otherwise, for example, fileName "a.mp3" with directory
        // "/cache" gives "/cache/a.mp3".
        return (fileName.length() > 0 ? pathOf(fileName) : "");
    }

    /**
     * Keeps the file name of path. The file is looked for in the cache folder.
     */
    public synchronized void setPath(String uri, String path) {
        // Only getName() is kept: "/x/y/song.mp3" is stored as "song.mp3", and getPath later joins
        // it with the current directory.
        item(uri).fileName = new File(path).getName();
    }

    /**
     * A path in the cache folder named after the uri's last segment, prefixed with the uri's hash
     * so that equal names from different uris stay apart.
     */
    public String createPath(String uri) {
        // The last segment is null for a uri with no path segments, and then the name is the hash
        // alone.
        String name = Uri.parse(uri).getLastPathSegment();
        // Example: a uri whose hashCode is 255 and whose last segment is "track.mp3" gives
        // "ff_track.mp3" inside directory.
        String hash = Integer.toHexString(uri.hashCode());
        return pathOf(name != null ? hash + "_" + name : hash);
    }

    public String getDirectory() {
        return directory;
    }

    static String pathOf(String fileName) {
        // With a null directory, File treats fileName as relative, so the result is just the bare
        // file name.
        return new File(directory, fileName).getPath();
    }

    /**
     * Stores the map as a JSON object keyed by uri. AtomicFile keeps the old file until the new
     * one is complete.
     */
    void write(File file) throws IOException {
        // toJson takes the lock, so the snapshot is consistent; the file write then happens
        // outside the lock.
        byte[] data = toJson().getBytes("UTF-8");
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            out.write(data);
            atomicFile.finishWrite(out);
        } catch (IOException e) {
            // On a failed write, failWrite discards the partial file and puts the previous one
            // back, and the exception still reaches the caller.
            atomicFile.failWrite(out);
            throw e;
        }
    }

    private synchronized String toJson() throws IOException {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // State is stored by enum name, and read turns it back with valueOf, so the stored
                // names must match the CacheState constants.
                json.put(entry.getKey(), new JSONObject()
                        .put("cached", item.cached)
                        .put("fileName", item.fileName)
                        .put("state", item.state.name())
                        .put("value", item.value));
            }
        } catch (JSONException e) {
            // JSONObject.put declares JSONException; wrapping it leaves IOException as write's
            // only checked exception.
            throw new IOException(e);
        }
        return json.toString();
    }

    /**
     * Reads a map that write stored. It has no callback or listener yet.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        // AtomicFile.readFully uses the backup when an interrupted write left one behind.
        JSONObject json = new JSONObject(new String(new AtomicFile(file).readFully(), "UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> uris = json.keys();
        while (uris.hasNext()) {
            String uri = uris.next();
            // The getters throw JSONException for a missing or mistyped field, and valueOf throws
            // IllegalArgumentException for an unknown state, so one bad entry fails the whole
            // read.
            JSONObject stored = json.getJSONObject(uri);
            // map is not yet shared with any other thread while it is filled here.
            CacheItem item = map.item(uri);
            item.cached = stored.getBoolean("cached");
            item.fileName = stored.getString("fileName");
            item.state = CacheState.valueOf(stored.getString("state"));
            item.value = stored.getInt("value");
        }
        return map;
    }
}
