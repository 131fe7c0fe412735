package com.cydevia.laguseventeen;

/**
 * How a remote track is played: streamed from its URL, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
