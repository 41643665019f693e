/*
 * Plays single soundboard sounds on top of AudioService, on the system stream with transient,
 * duck-allowing audio focus. Commands arrive as intents, and onStartCommand matches their action
 * strings to playback calls; the play, pause, stop, skip and rewind strings are also returned by
 * the get*Action methods. A receiver registered in onCreate and removed in onDestroy turns the
 * audio-becoming-noisy broadcast into a pause command. Focus requests and releases go through
 * audioFocusHelper, and the audioFocus field records the result so each is issued only when the
 * current state calls for it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
  protected AudioFocusRequest audioFocusRequest;
  /**
   * The pause intent is passed straight to this service's own onStartCommand rather than started.
   * The pause therefore runs at once, on the thread that delivers the broadcast.
   */
  private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
      {
        Intent pauseIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.PAUSE", null, context, AudioService.class);
        pauseIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.IGNORE_PAUSE_IF_STOPPED", true);
        SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
      }
    }
  };

  /**
   * Fixed for this service: one sound at a time, played on the system stream.
   */
  @Override
  final int getMode()
  {
    return MODE_SINGLE;
  }

  @Override
  final int getStreamType()
  {
    return AudioManager.STREAM_SYSTEM;
  }

  @Override
  final AudioFocusRequest getAudioFocusRequest()
  {
    // Built once and reused, so abandonFocus gets the same request object that requestFocus used.
    if (this.audioFocusRequest == null)
      this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
        .setAudioAttributes(getAudioAttributes())
        .setAcceptsDelayedFocusGain(true)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(
        this.audioFocusHelper)
        .build();
    return this.audioFocusRequest;
  }

  /**
   * On API 26 and later, focus is requested with the shared AudioFocusRequest; earlier versions
   * use the legacy duration hint. Nothing is requested if focus is already held or there is no
   * helper, and the state becomes Focused only when the helper reports success.
   */
  @Override
  final void requestFocus()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      if ((this.audioFocus != AudioService.AudioFocus.Focused) && (this.audioFocusHelper != null) && (this.audioFocusHelper.requestFocus(getAudioFocusRequest())))
      {
        this.audioFocus = AudioService.AudioFocus.Focused;
        return;
      }
    }
    else if ((this.audioFocus != AudioService.AudioFocus.Focused) && (this.audioFocusHelper != null) && (this.audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)))
    {
      this.audioFocus = AudioService.AudioFocus.Focused;
    }
  }

  /**
   * Mirrors requestFocus: focus is abandoned only while held, and the state drops to NoFocusNoDuck
   * only if the helper reports success. A failed abandon leaves the state Focused.
   */
  @Override
  final void releaseFocus()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      if ((this.audioFocus == AudioService.AudioFocus.Focused) && (this.audioFocusHelper != null) && (this.audioFocusHelper.abandonFocus(getAudioFocusRequest())))
      {
        this.audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
        return;
      }
    }
    else if ((this.audioFocus == AudioService.AudioFocus.Focused) && (this.audioFocusHelper != null) && (this.audioFocusHelper.abandonFocus()))
    {
      this.audioFocus = AudioService.AudioFocus.NoFocusNoDuck;
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind returns a new LocalBinder wrapping this service.
    return new LocalBinder<>(this);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Registration errors are swallowed, so the service is still created, just without the
    // noisy-audio pause.
    try
    {
      getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }
    catch (Exception e)
    {
    }
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // If registration in onCreate failed, unregistering throws; that exception is swallowed too.
    try
    {
      getApplicationContext().unregisterReceiver(this.noisyReceiver);
    }
    catch (Exception e)
    {
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // A null intent and an unmatched action both do nothing. Either way the service returns
    // START_NOT_STICKY.
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.PLAY".equals(action))
      {
        play(intent);
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.PAUSE".equals(action))
      {
        pausePlayback(true);
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.SKIP".equals(action))
      {
        skipToNext();
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.STOP".equals(action))
      {
        stopPlayback();
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.REWIND".equals(action))
      {
        rewind();
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.URL".equals(action))
      {
        playUrl(intent);
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.PAUSE_IF_PLAYING".equals(action))
      {
        pauseIfPlaying();
      }
      else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.PLAY_IF_PAUSED".equals(action))
      {
        playIfPaused(intent);
      }
    }
    // After being killed, the service is not recreated until it is started again.
    return START_NOT_STICKY;
  }

  @Override
  public void onPrepared(MediaPlayer player)
  {
    // Runs when the player finishes preparing. The state becomes Playing, and the notification
    // shows "<title> (<playing label>)" before the player starts.
    setState(AudioService.State.Playing);

    updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    startPlayer();
  }

  /**
   * The buffering, end, seek, status and track callbacks get no handling in this class.
   */
  @Override
  protected void onBufferStart()
  {
  }

  @Override
  protected void onPlaybackEnded()
  {
  }

  @Override
  protected void onSeekFinished()
  {
  }

  @Override
  protected void onSeekStarted()
  {
  }

  @Override
  protected void onStatusMessage(String message)
  {
  }

  @Override
  protected void onTrackChanged(String title, long duration)
  {
  }

  @Override
  final void play(Intent intent)
  {
    // Restart the sound from the beginning when it is already playing
    if ((this.state == AudioService.State.Playing) && (this.player != null) && (this.player.isCommandAvailable(PlaybackController.Command.SEEK_TO)))
      this.player.seekTo(0);
    super.play(intent);
  }

  /**
   * These strings equal the ones onStartCommand checks, so intents built from them route back to
   * the matching branch.
   */
  @Override
  public String getPlayAction()
  {
    return "com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.PLAY";
  }

  @Override
  public String getPauseAction()
  {
    return "com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.PAUSE";
  }

  @Override
  public String getStopAction()
  {
    return "com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.STOP";
  }

  @Override
  public String getSkipAction()
  {
    return "com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.SKIP";
  }

  @Override
  public String getRewindAction()
  {
    return "com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.REWIND";
  }
}
