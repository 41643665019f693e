package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of a playback service. It plays a track of the playlist that the PlaylistManager last loaded
 * or expanded, or a URL, through a PlaybackController, holds audio focus while it plays, and shows
 * a foreground notification whose actions start the service again. Subclasses give the actions,
 * the stream type, the mode and the focus calls, and hear of playback through the on* hooks.
 *
 * A PLAY intent names its track by the track's Uri as its data; a URL intent carries the Uri to
 * play as its data.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    enum State { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    /**
     * getMode's value for a service that stops after each track; in any other mode playback goes on
     * to the playlist's next track.
     */
    static final int MODE_SINGLE = 2;

    private static volatile Playlist playlist;

    State state = State.Stopped;
    PlaybackController player;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper audioFocusHelper;
    private int trackIndex = -1;
    private String trackTitle = "";

    abstract int getMode();

    abstract int getStreamType();

    abstract AudioFocusRequest getAudioFocusRequest();

    abstract void requestFocus();

    abstract void releaseFocus();

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    protected abstract void onBufferStart();

    protected abstract void onPlaybackEnded();

    protected abstract void onSeekStarted();

    protected abstract void onSeekFinished();

    protected abstract void onStatusMessage(String message);

    protected abstract void onTrackChanged(String title, long duration);

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_player", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the playlist's track whose Uri is the intent's data. A PLAY for the track already
     * chosen, or with no data, resumes a paused track and starts a stopped one again.
     */
    void play(Intent intent) {
        Uri uri = (intent != null ? intent.getData() : null);
        int index = (uri != null ? indexOf(uri.toString()) : -1);
        if (index >= 0 && (index != trackIndex || state == State.Stopped)) {
            playTrack(index);
        }
        else if (state == State.Paused) {
            setState(State.Playing);
            updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            startPlayer();
        }
        else if (state == State.Stopped && trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    /**
     * Plays the Uri that the intent carries as its data, outside the playlist.
     */
    void playUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            trackIndex = -1;
            prepare(uri, uri.getLastPathSegment());
        }
    }

    /**
     * Pauses a playing track. A user's pause gives up the audio focus too; a pause for a focus loss
     * keeps it, so that the focus gain resumes the track.
     */
    void pausePlayback(boolean releaseFocus) {
        if (state != State.Playing) {
            return;
        }
        player.pause();
        setState(State.Paused);
        if (releaseFocus) {
            releaseFocus();
        }
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    void pauseIfPlaying() {
        if (state == State.Playing) {
            pausePlayback(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == State.Paused) {
            play(intent);
        }
    }

    void stopPlayback() {
        if (player != null) {
            player.stop();
        }
        setState(State.Stopped);
        releaseFocus();
        stopForeground(true);
    }

    void rewind() {
        if (player != null && player.isCommandAvailable(PlaybackController.Command.SEEK_TO)) {
            player.seekTo(0);
        }
    }

    /**
     * Plays the playlist's next track, the first after the last.
     */
    void skipToNext() {
        Playlist current = playlist;
        if (current != null && !current.tracks.isEmpty()) {
            playTrack((trackIndex + 1) % current.tracks.size());
        }
    }

    void setState(State state) {
        this.state = state;
    }

    /**
     * Starts the prepared track once the audio focus is held; without it the track waits, paused,
     * for a focus gain.
     */
    void startPlayer() {
        requestFocus();
        if (audioFocus == AudioFocus.Focused) {
            player.start();
        }
        else {
            setState(State.Paused);
        }
    }

    String getTrackTitle() {
        return trackTitle;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /**
     * Shows text in the foreground notification, with the service's actions.
     */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_play, getString(R.string.play), action(getPlayAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), action(getPauseAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), action(getStopAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.skip), action(getSkipAction()))
                .addAction(android.R.drawable.ic_media_rew, getString(R.string.rewind), action(getRewindAction()));
        startForeground(R.id.audio_player_notification, builder.build());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackEnded();
        if (getMode() == MODE_SINGLE) {
            stopPlayback();
        }
        else {
            skipToNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onStatusMessage("MediaPlayer error " + what + ", " + extra);
        stopPlayback();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        onSeekFinished();
    }

    private PendingIntent action(String action) {
        return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
    }

    private int indexOf(String uri) {
        Playlist current = playlist;
        for (int i = 0; current != null && i < current.tracks.size(); i++) {
            if (uri.equals(current.tracks.get(i).file)) {
                return i;
            }
        }
        return -1;
    }

    private void playTrack(int index) {
        Playlist.Track track = playlist.tracks.get(index);
        trackIndex = index;
        prepare(Uri.parse(track.file), track.title);
    }

    /**
     * Preparing ends in onPrepared, which the subclass gives.
     */
    private void prepare(Uri uri, String title) {
        trackTitle = title;
        if (player == null) {
            player = new PlaybackController(this);
        }
        setState(State.Preparing);
        onBufferStart();
        try {
            player.prepare(this, uri);
        }
        catch (IOException e) {
            onStatusMessage(e.toString());
            stopPlayback();
        }
    }
}
