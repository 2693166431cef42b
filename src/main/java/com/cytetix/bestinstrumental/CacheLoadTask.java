/*
 * Declares only the Listener callback, which gets one call per state change, keyed by the source
 * uri.
 */
package com.cytetix.bestinstrumental;

import com.cytetix.bestinstrumental.CacheItem.CacheState;

/**
 * The audio cache as its clients see it. AudioCacheService implements it.
 */
public interface CacheLoadTask {

    /**
     * Told of every state an item is set to, with the item's source uri.
     */
    interface Listener {
        void onStatusChanged(String uri, CacheState state);
    }
}
