package com.cytetix.bestinstrumental;

/**
 * Receives the tags read by an {@link AssetInfoTask} or a {@link MetadataFetchTask}. It is called
 * on the main thread.
 */
interface InfoCallback {

    /**
     * @param metadata the track's tags, or null when the lookup failed and the task was given no
     *                 failure callback
     */
    void onInfoLoaded(TrackMetadata metadata);
}
