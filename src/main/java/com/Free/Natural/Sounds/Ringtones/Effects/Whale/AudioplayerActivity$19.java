/*
 * Closes dialog 3 and shows a long toast saying the track info could not be read; the player's
 * track fields are left unchanged.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{
    final AudioplayerActivity player;

    AudioplayerActivity$19(AudioplayerActivity audioplayerActivity)
    {
        super();
        player = audioplayerActivity;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
