/*
 * Track info callback for one audio item. It closes dialog 3, ends loading, fills the player's
 * track fields from the item and the loaded info, marks the info ready, refreshes the controls and
 * opens dialog 2.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

final class AudioplayerActivity$17 implements TrackInfoCallback
{
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        super();
        player = audioplayerActivity;
        item = audioitem;
    }


    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        player.removeDialog(3);
        player.stopLoading();
        player.trackTitle = item.title;
        // With null info, artist, album and genre become empty strings, so they never keep the
        // previous track's values.
        if (trackinfo != null)
        {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackGenre = trackinfo.genre;
        } else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        player.trackComment = "";
        player.trackSource = item.source;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.updateControls();
        player.showDialog(2);
    }
}
