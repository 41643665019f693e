/*
 * Tests SoundboardService by sending its action intents and waiting for the state each one should
 * reach. setUp registers a 1500 ms duration for every whale file. It then expands the playlist
 * through PlaylistManager and waits for EXPANDED before obtaining the service. send() waits until
 * no started intent is left in the queue and the state matches. position() reads the service
 * player's private mediaPlayer field by reflection to get the shadow's raw playback position.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix for soundboard actions; send() appends names such as PLAY, SKIP or URL.
     */
    private static final String ACTION = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.";

    private final Android system = new Android();
    private String[] tracks;
    private SoundboardService service;
    private ShadowAudioManager audioManager;

    /**
     * The app's playlist, expanded by the PlaylistManager as the screen has it done.
     */
    @Before
    public void setUp() throws Exception {
        tracks = system.app.getResources().getStringArray(R.array.whale_files);
        for (String track : tracks) {
            // Each playlist source gets a 1500 ms duration so the player can prepare any track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(system.app, Uri.parse(track)), new ShadowMediaPlayer.MediaInfo(1500, 0));
        }
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("whales", "Whales").build());
        system.app.startService(new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                system.app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.whale_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.whale_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.whale_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.whale_track_types));
        // Waits until the expand has finished before the service is obtained.
        system.runUntil(() -> PlaylistManager.readStatus(system.app) == PlaylistStatus.EXPANDED);
        service = system.service(SoundboardService.class);
        // The shadow lets tests script focus request results and inspect the requests made.
        audioManager = shadowOf((AudioManager) system.app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void playShowsNotificationAndRestartsWhenPlaying() throws Exception {
        send("PLAY", tracks[0], AudioService.State.Playing);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Humpback Song (Playing)", notification.extras.getString(Notification.EXTRA_TITLE));
        // Five notification actions, and the one at index 3 must carry the service's skip action.
        assertEquals(5, notification.actions.length);
        assertEquals(service.getSkipAction(), shadowOf(notification.actions[3].actionIntent).getSavedIntent().getAction());

        // Moves the main looper on by 500 ms so the position moves forward; a second PLAY of the
        // same track while playing must reset it to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(position() >= 500);
        send("PLAY", tracks[0], AudioService.State.Playing);
        assertEquals(0, position());
    }

    @Test
    public void controlsDoWhatTheySay() throws Exception {
        send("PLAY", tracks[0], AudioService.State.Playing);
        send("PAUSE", null, AudioService.State.Paused);
        assertEquals("Humpback Song (Paused)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        send("PLAY_IF_PAUSED", null, AudioService.State.Playing);
        send("PAUSE_IF_PLAYING", null, AudioService.State.Paused);
        send("PLAY_IF_PAUSED", null, AudioService.State.Playing);

        // 300 ms in, so that REWIND has a position to undo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send("REWIND", null, AudioService.State.Playing);
        assertEquals(0, position());

        // SKIP from track 0 moves to the next track, Blue Whale Call.
        send("SKIP", null, AudioService.State.Playing);
        assertEquals("Blue Whale Call", service.getTrackTitle());
        send("STOP", null, AudioService.State.Stopped);
        assertTrue(shadowOf(service).isForegroundStopped());

        // A file URI outside the playlist, whose title is expected to be the file name, orca.wav.
        Uri cached = Uri.fromFile(new File("/cache/orca.wav"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(system.app, cached), new ShadowMediaPlayer.MediaInfo(1000, 0));
        send("URL", cached.toString(), AudioService.State.Playing);
        assertEquals("orca.wav", service.getTrackTitle());
    }

    @Test
    public void noisyAudioPauses() throws Exception {
        send("PLAY", tracks[1], AudioService.State.Playing);
        system.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        system.runUntil(() -> service.state == AudioService.State.Paused);
    }

    @Test
    public void focusIsHeldWhilePlayingAndFollowed() throws Exception {
        // With the focus request refused, PLAY leaves the service Paused and without focus.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", tracks[2], AudioService.State.Paused);
        assertEquals(AudioService.AudioFocus.NoFocusNoDuck, service.audioFocus);
        // Called directly, as the audio manager would call it when focus is granted.
        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.state);

        service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.state);
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send("PLAY", null, AudioService.State.Playing);
        // The request made after the transient loss asks for GAIN_TRANSIENT_MAY_DUCK.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audioManager.getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        send("STOP", null, AudioService.State.Stopped);
        // STOP abandons the very request object that was made last.
        assertSame(audioManager.getLastAudioFocusRequest().audioFocusRequest, audioManager.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.AudioFocus.NoFocusNoDuck, service.audioFocus);
    }

    private void send(String action, String uri, AudioService.State state) throws Exception {
        system.app.startService(new Intent(ACTION + action, uri != null ? Uri.parse(uri) : null, system.app, SoundboardService.class));
        // Requiring an empty start queue means this intent was handled, so an earlier matching
        // state cannot end the wait too soon.
        system.runUntil(() -> shadowOf(system.app).peekNextStartedService() == null && service.state == state);
    }

    private int position() {
        // Reads the private field by name, so renaming mediaPlayer breaks this helper.
        MediaPlayer player = ReflectionHelpers.getField(service.player, "mediaPlayer");
        return shadowOf(player).getCurrentPositionRaw();
    }
}
