/*
 * Offers two request/abandon pairs: the AudioFocusRequest overloads use the API 26 calls, and the
 * others use the older calls with this object as listener and the service's stream type.
 * onAudioFocusChange writes the service's audioFocus field, which startPlayer reads, and then
 * pauses or resumes playback.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Wraps AudioManager's audio focus calls for an AudioService, each true when granted, and hears
 * the focus changes: a loss pauses the service's playback and a gain resumes it.
 */
final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int durationHint) {
        // Focus taken this way has to be given back through abandonFocus(), which passes the same
        // listener.
        return audioManager.requestAudioFocus(this, service.getStreamType(), durationHint) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only AUDIOFOCUS_GAIN counts as a gain; every other value, including a loss that allows
        // ducking, pauses playback.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.audioFocus = AudioService.AudioFocus.Focused;
            // With a null intent, play finds no Uri and takes its paused branch, resuming the
            // current track.
            service.playIfPaused(null);
        }
        else {
            service.audioFocus = (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    ? AudioService.AudioFocus.NoFocusCanDuck : AudioService.AudioFocus.NoFocusNoDuck);
            // pauseIfPlaying keeps the focus, so the next gain can resume the track.
            service.pauseIfPlaying();
        }
    }
}
