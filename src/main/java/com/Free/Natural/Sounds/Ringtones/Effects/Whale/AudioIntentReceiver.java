/*
 * Broadcast receiver whose onReceive has an empty body, so any intent delivered to it is accepted
 * and ignored.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver
{
    public AudioIntentReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
