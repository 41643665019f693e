/*
 * Ends loading for one item when no track info is available. It shows the item's title and source,
 * blanks artist, album, genre and comment, marks the info ready and opens dialog 2. Unlike
 * AudioplayerActivity$17, it calls updateControls before the fields are set.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

final class AudioplayerActivity$18 implements Runnable
{
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        super();
        player = audioplayerActivity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player. removeDialog(3);
        player.stopLoading();
        player.updateControls();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackSource = item.source;
        player.updateTrackInfo();
        player.trackInfoReady = true;
        player.showDialog(2);
    }
}
