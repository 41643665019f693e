package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Checks that an AudioItem's sound can be read and hands it to a LoadCallback. Opening it is
 * quick, so the callback runs at once, on the caller's thread.
 */
final class AudioLoader {
    interface LoadCallback {
        void onAudioLoaded(LoadedAudio loadedAudio);

        /**
         * code is one of the ERROR_ values.
         */
        void onLoadError(String message, int code);
    }

    static final int ERROR_NOT_FOUND = -1;
    /**
     * An item with no source, which has nothing to tell.
     */
    static final int ERROR_NO_SOURCE = -2;
    static final int ERROR_UNREADABLE = -3;

    private AudioLoader() {
    }

    static void load(Context context, AudioItem item, LoadCallback callback) {
        if (item.source == null || item.source.length() == 0) {
            callback.onLoadError("", ERROR_NO_SOURCE);
            return;
        }
        Uri uri = Uri.parse(item.source);
        try {
            context.getContentResolver().openInputStream(uri).close();
        }
        catch (FileNotFoundException e) {
            callback.onLoadError(e.getMessage(), ERROR_NOT_FOUND);
            return;
        }
        catch (IOException | RuntimeException e) {
            callback.onLoadError(e.toString(), ERROR_UNREADABLE);
            return;
        }
        callback.onAudioLoaded(new LoadedAudio(uri));
    }
}
