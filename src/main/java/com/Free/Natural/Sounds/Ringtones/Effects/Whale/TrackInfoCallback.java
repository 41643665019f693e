package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

/**
 * Hears the TrackInfo read for a track.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
