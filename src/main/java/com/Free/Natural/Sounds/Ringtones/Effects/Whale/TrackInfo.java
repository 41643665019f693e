package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * A sound's artist, album and genre, read from its metadata; each is empty when the sound lacks it.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = (artist != null ? artist : "");
        this.album = (album != null ? album : "");
        this.genre = (genre != null ? genre : "");
    }

    /**
     * Null when the sound has no metadata to read; a sound that cannot be read throws a
     * RuntimeException.
     */
    static TrackInfo read(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist, album, genre);
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }
}
