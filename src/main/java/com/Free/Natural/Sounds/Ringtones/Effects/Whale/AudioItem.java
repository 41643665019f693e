package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

/**
 * A track as the player screen shows it: its title, and the Uri of its sound as its source.
 */
final class AudioItem {
    final String title;
    final String source;

    AudioItem(String title, String source) {
        this.title = title;
        this.source = source;
    }
}
