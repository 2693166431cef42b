/*
 * Holds the result of one track-info lookup as immutable fields: a song title that is never null,
 * plus the stream counters. A single shared empty instance marks "no data", and callers recognise
 * it by reference rather than by its contents.
 */
package com.cytetix.bestinstrumental;

/**
 * What a track-info lookup found: the song title and, for a live stream, the figures of the
 * stream server's status page. The tag lookups fill only the song title and leave the numbers 0.
 * The instance returned by {@link #empty()} stands for "no data" and is compared by identity.
 */
final class TrackInfo {

    /**
     * Built with "" so its title is empty and every counter is 0; since it is compared by
     * identity, a new TrackInfo("") is not the empty result even though its contents match.
     */
    private static final TrackInfo EMPTY = new TrackInfo("");

    /** The stream's status: 1 while a source feeds the stream (online), 0 when it is offline. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    TrackInfo(String songTitle, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        // Turning a null title into "" here is what lets getSongTitle promise never to return
        // null.
        this.songTitle = songTitle != null ? songTitle : "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /** A result that carries only a song title. */
    TrackInfo(String songTitle) {
        // The zeros make a tag result read as offline with no listeners, so only identity with
        // EMPTY tells a missing result apart.
        this(songTitle, 0, 0, 0, 0, 0, 0);
    }

    /** The one shared "no data" result. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** The song title, "" when there is none; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
