package com.cytetix.bestinstrumental;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 when no track is current) and the modes it
 * is played in. Playlists are made by a PlaylistBuilder or read back by a PlaylistLoader. The
 * index and the order are guarded by the playlist's lock, because the screens, the playback
 * service and background tasks share one instance.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** AUTOMATIC, the only mode: build() replaces every playlist entry with the entries it lists. */
    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the list moves on. MANUAL is a step the user asked for. */
    public enum AdvanceReason {
        MANUAL
    }

    private static final String TAG = "Playlist";
    private static final Random random = new Random();

    /** The key the list was built with, such as "Audio557309/playlist_999841_766788_557309". */
    public final String id;
    public String name;
    /** The assets folder of the asset tracks: the part of the id before the slash. */
    public String folder;
    /** The class name of the screen the list belongs to. */
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** Descriptive data that an expansion carries over from the list it expands. */
    public String version, language, category, description, source, location, format, options, author;
    public int flags;
    public long timestamp;
    public String[] sourceTrackIDs, sourceFilenames, sourceIcons, sourceTitles;

    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        int slash = id != null ? id.indexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : null;
    }

    /**
     * True when an entry of the resource arrays is a playlist, which must be fetched before the
     * list can be shown.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a screen hands its list to the playback service. The hand-over must run on the
     * main thread, where the screens and the service share their lists; a warning is logged when
     * it does not.
     */
    public static void verify() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.w(TAG, "Playlist handed over off the main thread");
        }
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null outside the list. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The cache service's key for the item at the index: its url. Null outside the list. */
    public synchronized String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Sets the current index to a valid index or to -1. Any other index is ignored. */
    public synchronized void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** Steps back one item, from the first (or from none) to the last. */
    public synchronized void previous() {
        if (!items.isEmpty()) {
            currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
        }
    }

    /** Steps on one item, from the last (or from none) to the first. */
    public synchronized void next(AdvanceReason reason) {
        if (!items.isEmpty()) {
            currentIndex = (currentIndex + 1) % items.size();
        }
    }

    /** Puts the items in a new random order. The current item stays current at its new index. */
    public synchronized void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        currentIndex = items.indexOf(current);
    }

    /** The index of this very item object, or -1. */
    public synchronized int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first item with this url, or -1. */
    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list: the same id, whether or not it is the same object. */
    public boolean isSamePlaylist(Playlist other) {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /** True only for this very object; another instance of the same list does not match. */
    public boolean matches(Playlist other) {
        return other == this;
    }

    /** True when the other list holds the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(i), other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a playlist from the four parallel resource arrays, or from a playlist's id and name
     * and those arrays. build() runs on the thread that calls it and may fetch playlist entries
     * over HTTP; cancel() may be called from any other thread and stops it.
     */
    public static class PlaylistBuilder {
        /** Becomes the playlist's id; its part before the slash is the assets folder. */
        public String key;
        public String name;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String version, language, category, description, source, location, format, options, author;
        public int flags;
        public long timestamp;
        public String[] sourceTrackIDs, sourceFilenames, sourceIcons, sourceTitles;

        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        /** A builder for a screen, which then sets the key and the modes. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String key, String name) {
            this.key = key;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one entry per file; the four arrays are parallel. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                entries.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /**
         * Makes the playlist, putting the entries of each playlist entry in its place. Returns
         * null when the builder is cancelled or a playlist entry cannot be fetched, since a list
         * without those tracks would be incomplete.
         */
        public Playlist build() {
            started = true;
            running = true;
            try {
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (AudioItem entry : entries) {
                    if (cancelled) {
                        return null;
                    }
                    if (entry.type == AudioItem.TrackType.PLAYLIST) {
                        tracks.addAll(fetchEntries(entry));
                    } else {
                        tracks.add(entry);
                    }
                }
                Playlist playlist = new Playlist(key, tracks);
                playlist.name = name;
                playlist.activityClassName = activityClassName;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.version = version;
                playlist.language = language;
                playlist.category = category;
                playlist.description = description;
                playlist.source = source;
                playlist.location = location;
                playlist.format = format;
                playlist.options = options;
                playlist.author = author;
                playlist.flags = flags;
                playlist.timestamp = timestamp;
                playlist.sourceTrackIDs = sourceTrackIDs;
                playlist.sourceFilenames = sourceFilenames;
                playlist.sourceIcons = sourceIcons;
                playlist.sourceTitles = sourceTitles;
                return cancelled ? null : playlist;
            } catch (IOException e) {
                Log.w(TAG, "Playlist " + key + " not expanded", e);
                return null;
            } finally {
                running = false;
            }
        }

        /**
         * Fetches an M3U playlist. Each entry is a remote file, titled by its #EXTINF line or else
         * by its file name; an #EXTINF length of -1, which M3U gives to endless media, makes it a
         * live stream. Relative entries are resolved against the playlist's URL.
         */
        private List<AudioItem> fetchEntries(AudioItem playlistEntry) throws IOException {
            URL base = new URL(playlistEntry.url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("Cancelled");
                }
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + base);
                }
                List<AudioItem> found = new ArrayList<AudioItem>();
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        title = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                        live = line.startsWith("#EXTINF:-1");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String url = new URL(base, line).toString();
                        found.add(new AudioItem(title != null ? title : url.substring(url.lastIndexOf('/') + 1), url,
                                playlistEntry.description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        title = null;
                        live = false;
                    }
                }
                return found;
            } finally {
                connection = null;
                c.disconnect();
            }
        }

        /** Stops a build: a fetch in progress is cut off, and build() returns null. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** True while build() is at work. */
        public boolean isRunning() {
            return running;
        }

        /** True until build() is called, unless cancelled first. */
        public boolean isPending() {
            return !started && !cancelled;
        }
    }

    /**
     * Reads a playlist from, or saves one to, a JSON file in the app's files. The file holds the
     * time it was saved, the id, name, folder, screen class, modes, current index and the items.
     * mode may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoadMode {
            IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        public volatile LoadMode mode = LoadMode.IDLE;
        /** When the opened file was saved, in System.currentTimeMillis() time. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; readPlaylist then makes the playlist. A missing file
         * throws FileNotFoundException, and a file that is not a saved playlist an IOException.
         */
        public void open(Context context, String filename) throws IOException {
            setMode(LoadMode.LOADING);
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder text = new StringBuilder();
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        text.append(line).append('\n');
                    }
                    json = new JSONObject(text.toString());
                    timestamp = json.getLong("timestamp");
                } finally {
                    in.close();
                }
            } catch (JSONException e) {
                setMode(LoadMode.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setMode(LoadMode.FAILED);
                throw e;
            }
        }

        /** Makes the playlist from the file read by open. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray list = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject o = list.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("url", null),
                            o.optString("description", null), AudioItem.TrackType.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), items);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                setMode(LoadMode.LOADED);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                setMode(LoadMode.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            setMode(LoadMode.SAVING);
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                JSONArray list = new JSONArray();
                synchronized (playlist) {
                    out.put("currentIndex", playlist.currentIndex);
                    for (AudioItem item : playlist.items) {
                        list.put(new JSONObject().put("title", item.title).put("url", item.url)
                                .put("description", item.description).put("album", item.album)
                                .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                    }
                }
                out.put("items", list);
                OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    file.write(out.toString().getBytes("UTF-8"));
                } finally {
                    file.close();
                }
                setMode(LoadMode.SAVED);
            } catch (JSONException e) {
                setMode(LoadMode.FAILED);
                throw new IOException(e);
            }
        }

        /** A cancel stays: no later step of a load or save overwrites it. */
        private void setMode(LoadMode next) {
            if (mode != LoadMode.CANCELLED) {
                mode = next;
            }
        }

        public boolean isLoading() {
            return mode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoadMode.SAVING;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        /** True when the file could not be read, parsed or written. */
        public boolean isFailed() {
            return mode == LoadMode.FAILED;
        }
    }
}
