package com.EltaLio;

/**
 * How the player reaches a track: streamed from where it lives.
 */
public enum PlayerType {
    /**
     * The one player type, so every track is played as a stream.
     */
    STREAM
}
