/*
 * Base for tasks that read a track's embedded tags in the background; subclasses only say how the
 * retriever is pointed at their kind of source. doInBackground builds both the TrackInfo it
 * returns and the TrackMetadata it keeps in a field. report later chooses which of the two to
 * deliver, so the field set on the worker thread is read on the main thread.
 */
package com.cytetix.bestinstrumental;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * What {@link AssetInfoTask} and {@link MetadataFetchTask} share: they read a track's tags with
 * MediaMetadataRetriever, the title as the {@link TrackInfo}'s song title ("" when there is none)
 * and artist, album and year as a {@link TrackMetadata}.
 * <p>
 * They report, on the main thread (see {@link TrackInfoTask}), either the TrackInfo to a
 * {@link TrackInfoTask.Listener} or the TrackMetadata to an {@link InfoCallback}. The lookup fails
 * when the retriever cannot read the source; then the failure callback runs if one was set, and
 * otherwise the Listener gets {@link TrackInfo#empty()} or the InfoCallback gets null.
 */
abstract class TagInfoTask<Params> extends TrackInfoTask<Params> {

    private final InfoCallback infoCallback;
    /**
     * Set in doInBackground and read in report; it stays null when the source could not be read,
     * which is how the InfoCallback receives null.
     */
    private TrackMetadata metadata;

    TagInfoTask(Listener listener, InfoCallback infoCallback) {
        super(listener);
        this.infoCallback = infoCallback;
    }

    /** Points the retriever at the source given to execute. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    /** Reads the tags of sources[0]; returns null when the retriever cannot read it. */
    @Override
    @SuppressWarnings("unchecked") // The array is only read.
    protected TrackInfo doInBackground(Params... sources) {
        // A new retriever for each run, released in finally on every path so that it is freed
        // after a failure as well.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
            // extractMetadata returns null for a tag the file lacks, so any TrackMetadata field
            // may be null.
            metadata = new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source it
            // cannot read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void report(TrackInfo info) {
        if (infoCallback != null) {
            infoCallback.onInfoLoaded(metadata);
        } else {
            super.report(info);
        }
    }
}
