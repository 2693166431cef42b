/*
 * Lists the load, expand and save stages of a playlist request, each with in-progress, done and
 * failure states; only loading and expanding can also be cancelled.
 */
package com.cytetix.bestinstrumental;

/**
 * The state of a playlist manager's last request. The managers store it by name in their shared
 * preferences, so the order of the constants does not matter.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,
    LOADING,
    /** The file was read and was young enough. */
    FRESH,
    /** The file is older than the allowed age, or stamped in the future. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
