package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

/**
 * Where the PlaylistManager's work stands, as it stores it for readStatus.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
