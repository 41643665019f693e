package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.net.Uri;

/**
 * An AudioItem's sound that AudioLoader found readable.
 */
final class LoadedAudio {
    final Uri uri;

    LoadedAudio(Uri uri) {
        this.uri = uri;
    }
}
