/*
 * Load callback tied to one player and one audio item. A successful load is passed to the player's
 * applyLoadedAudio together with that item. On failure, only unreadable and not-found errors store
 * their message in the player's loadErrorMessage; any other code is dropped.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

final class AudioplayerActivity$16 implements AudioLoader.LoadCallback
{
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity audioplayerActivity, AudioItem audioitem)
    {
        super();
        player = audioplayerActivity;
        item = audioitem;
    }


    @Override
    public final void onAudioLoaded(LoadedAudio loadedAudio)
    {
        player.applyLoadedAudio(item, loadedAudio);
    }


    @Override
    public final void onLoadError(String message, int code)
    {
        if (code == AudioLoader.ERROR_UNREADABLE || code == AudioLoader.ERROR_NOT_FOUND){
            player.loadErrorMessage = message;
        }
    }
}
