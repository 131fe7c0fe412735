package com.cydevia.laguseventeen;

/**
 * PlaylistManagerStatus
 *   The playlist manager's state, kept in its preferences so the screen can read it while the
 *   manager runs (or after it has stopped).
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    SAVING, SAVED, ERROR_SAVING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
