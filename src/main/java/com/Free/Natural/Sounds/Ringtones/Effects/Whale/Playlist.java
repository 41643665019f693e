package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's private
 * files; PlaylistBuilder makes one from arrays of track fields.
 */
public class Playlist {
    String id = "";
    String name = "";
    String description = "";
    String category = "";
    String artwork = "";
    int version;
    final List<Track> tracks = new ArrayList<>();

    static class Track {
        /**
         * The Uri of the track's sound.
         */
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist() {
    }

    /**
     * The playlist that loader has read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        id = json.optString("id");
        name = json.optString("name");
        description = json.optString("description");
        category = json.optString("category");
        artwork = json.optString("artwork");
        version = json.optInt("version");
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
        }
    }

    /**
     * Reads a playlist file, or writes one. State is changed from other threads, which set
     * CANCELLED to stop a load.
     */
    static class PlaylistLoader {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        /**
         * When the file that was read was last written.
         */
        long timestampMillis;
        private JSONObject json;
        private Playlist playlist;

        PlaylistLoader() {
        }

        /**
         * A loader that saves playlist.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist leaves the
         * state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                timestampMillis = context.getFileStreamPath(filename).lastModified();
                JSONObject read = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                if (!isCancelled()) {
                    json = read;
                    state = State.FINISHED;
                }
            } catch (JSONException | NoSuchElementException e) {
                state = State.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("category", playlist.category)
                        .put("artwork", playlist.artwork)
                        .put("version", playlist.version)
                        .put("tracks", tracks);
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from its fields and tracks. A cancel, from another thread, stops addTracks.
     */
    static class PlaylistBuilder {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile State state = State.PENDING;
        String description = "";
        String category = "";
        String artwork = "";
        int version;
        private final Playlist playlist = new Playlist();

        PlaylistBuilder(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Adds one track for each index of files, taking that index of each array.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.version = version;
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
