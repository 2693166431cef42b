/*
 * A plain holder with public fields and no logic, so callers change it directly; both empty() and
 * the constructor give cached false, an empty fileName and state NONE.
 */
package com.cytetix.bestinstrumental;

/**
 * One entry of an AudioCacheMap: what is known about the cached copy of one source uri.
 */
public class CacheItem {

    /**
     * The download and playback state of an item. It goes out by name in AudioCacheService's
     * STATUS_CHANGE broadcast and in the stored cache file.
     */
    public enum CacheState {
        /**
         * These names go into the broadcast and the stored file, so renaming a constant changes
         * what receivers see and what older files hold.
         */
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * True once the file has been downloaded, until it is deleted.
     */
    public boolean cached;
    /**
     * The name of the file in the cache folder, not its full path. Empty until a download starts.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int value;

    /**
     * A new item that is not cached, has no file and is in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
