/*
 * Gives the background lookups one way of handling their outcome. Subclasses fetch in
 * doInBackground, and onPostExecute sends the outcome on the main thread to the listener, the
 * failure callback, or the listener with the shared empty result.
 */
package com.cytetix.bestinstrumental;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups. A lookup runs in the background on the one source given to
 * {@code execute}: a URL ({@code String[]}) for {@link StreamInfoTask} and
 * {@link MetadataFetchTask}, an {@code AssetFileDescriptor[]} for {@link AssetInfoTask}. A variable
 * of the raw type {@code TrackInfoTask} takes either. A subclass's doInBackground returns the
 * result, or null when the lookup fails.
 * <p>
 * All reports are made on the main thread, after the lookup has finished, and only by a task that
 * was not cancelled: {@code cancel(true)} keeps a running lookup from reporting at all.
 * <p>
 * A lookup that succeeds hands its result to the task's callback: the {@link Listener} given to
 * the constructor, or the callback a subclass takes instead. A lookup that fails runs the failure
 * callback when one was set with {@link #setFailureCallback(Runnable)}, and then nothing else is
 * reported; without one, the callback is handed {@link TrackInfo#empty()} (the tag tasks'
 * {@link InfoCallback} gets null).
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfo> {

    /** Receives the result of a lookup, on the main thread. */
    interface Listener {

        /** @param info what the lookup found, or {@link TrackInfo#empty()} when it failed */
        void onTrackInfo(TrackInfo info);
    }

    private final Listener listener;
    /**
     * Not final, so it can be set after construction; it is read only in onPostExecute, and while
     * it is null a failure falls through to report(empty).
     */
    private Runnable failureCallback;

    /** @param listener receives the result; null when a subclass reports to its own callback */
    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Sets what runs, on the main thread, in place of any other report when the lookup fails. */
    void setFailureCallback(Runnable failureCallback) {
        this.failureCallback = failureCallback;
    }

    /**
     * AsyncTask skips this method for a cancelled task, which is how cancel(true) suppresses every
     * report.
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        // Null is the subclass's failure signal; any non-null result, even one with an empty
        // title, counts as success.
        if (info != null) {
            report(info);
        } else if (failureCallback != null) {
            failureCallback.run();
        } else {
            // Without a failure callback the listener still hears of the failure, through the
            // shared empty instance it can compare by identity.
            report(TrackInfo.empty());
        }
    }

    /** Hands a result to the task's callback; info is {@link TrackInfo#empty()} after a failure. */
    void report(TrackInfo info) {
        // With a null listener this does nothing, so a subclass built that way reports only if it
        // replaces this method.
        if (listener != null) {
            listener.onTrackInfo(info);
        }
    }
}
