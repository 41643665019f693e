package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps the MediaPlayer that an AudioService plays through: it hands the player's events to the
 * service and tells which commands the player's state allows.
 */
final class PlaybackController implements MediaPlayer.OnPreparedListener {
    enum Command { SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private boolean prepared;

    PlaybackController(AudioService service) {
        this.service = service;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnSeekCompleteListener(service);
    }

    /**
     * Starts preparing uri in place of what the player held; the service's onPrepared follows.
     */
    void prepare(Context context, Uri uri) throws IOException {
        mediaPlayer.reset();
        prepared = false;
        mediaPlayer.setAudioStreamType(service.getStreamType());
        mediaPlayer.setDataSource(context, uri);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        service.onTrackChanged(service.getTrackTitle(), player.getDuration());
        service.onPrepared(player);
    }

    /**
     * Seeking needs a prepared player.
     */
    boolean isCommandAvailable(Command command) {
        return prepared;
    }

    void seekTo(int millis) {
        service.onSeekStarted();
        mediaPlayer.seekTo(millis);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    /**
     * Reset is allowed in every state of the player, an error's too.
     */
    void stop() {
        mediaPlayer.reset();
        prepared = false;
    }

    void release() {
        mediaPlayer.release();
    }
}
