/*
 * Carries the three text tags read for a track, and turns each missing tag into an empty string
 * when it is built.
 */
package com.cytetix.bestinstrumental;

/**
 * The artist, album and year tags of a track. A tag the file does not have is "", never null.
 */
final class TrackMetadata {

    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        // The fields are final, so this constructor is the only place the no-null rule has to be
        // kept.
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
