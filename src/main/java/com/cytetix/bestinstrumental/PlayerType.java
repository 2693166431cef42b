/*
 * A single-constant enum, so the ordinal 0 stands for the only way of playing.
 */
package com.cytetix.bestinstrumental;

/**
 * How the tracks are played. STREAM plays each track from its source: an asset from the app, any
 * other track from its URL. The PLAYER_TYPE extra and AudioService.playerType carry the ordinal,
 * so 0 is STREAM.
 */
public enum PlayerType {
    STREAM
}
