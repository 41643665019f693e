/*
 * onCreate registers a receiver for PlaylistManager's three broadcasts, then starts a load of
 * PLAYLIST_FILE. A NOT_LOADED reply leads to expandPlaylist; the other two replies refill items
 * from the current playlist and redraw the grid. A tap passes the item to AudioLoader.load with
 * AudioplayerActivity$16 as its callback, and applyLoadedAudio sends PLAY to SoundboardService.
 * The loadedItem and paused fields drive updateControls. The track fields feed dialog 2, and
 * loading lets only one metadata read run at a time.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen, the app's launcher. It loads the app's playlist, expanding it from the app's
 * arrays when there is none yet, and shows its tracks in a grid: a tap plays a track on
 * SoundboardService, a long tap shows its track info (dialog 2, after the progress of dialog 3),
 * and the controls pause or stop it. It binds AudioCacheService and switches it to the app's cache
 * file.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The same name goes to the load in onCreate and to the expansion as the file to save to.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    /**
     * Passed to switchCache each time the cache service connects.
     */
    static final String CACHE_FILE = "audio_cache.json";
    /**
     * Joined with PLAY, PAUSE, PLAY_IF_PAUSED or STOP to give the action, for example this prefix
     * followed by "PAUSE".
     */
    private static final String SOUNDBOARD_ACTION = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.soundboard.action.";

    /**
     * onCreateDialog(2) reads these fields only when it builds the dialog, so they must be set
     * before showDialog(2).
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackSource = "";
    boolean trackInfoReady;
    String loadErrorMessage;

    /**
     * Backs TrackAdapter, in the order of the playlist's tracks.
     */
    private final List<AudioItem> items = new ArrayList<>();
    private RecyclerView tracksView;
    private SlidingPanel controls;
    private Button playPauseButton;
    /**
     * The track on SoundboardService, null once it is stopped.
     */
    private AudioItem loadedItem;
    /**
     * Flipped locally on each play/pause click; it decides which action the next click sends.
     */
    private boolean paused;
    /**
     * True while a track's info is read; another long tap waits for it.
     */
    private volatile boolean loading;

    /**
     * Any action other than NOT_LOADED, that is LOADED or EXPANDED, shows the current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            }
            else {
                showTracks(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    /**
     * The unchecked cast holds only if AudioCacheService's binder is a
     * LocalBinder<AudioCacheService>.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((LocalBinder<AudioCacheService>) binder).getService().switchCache(CACHE_FILE, false);
        }

        // Nothing from the binder is kept, so nothing needs clearing.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        tracksView = findViewById(R.id.tracks);
        tracksView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracksView.setAdapter(new TrackAdapter());
        controls = findViewById(R.id.controls);
        playPauseButton = findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PLAY_IF_PAUSED when paused, PAUSE otherwise; the flag flips afterwards, without
                // any reply from the service.
                startSoundboard(paused ? "PLAY_IF_PAUSED" : "PAUSE", null);
                paused = !paused;
                updateControls();
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing loadedItem makes updateControls hide the controls.
                startSoundboard("STOP", null);
                loadedItem = null;
                updateControls();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        // An intent's categories must all appear in the filter, so broadcasts carrying
        // CATEGORY_DEFAULT match only with this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so its reply cannot arrive while nobody is listening.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.newLoadIntent(this, PLAYLIST_FILE));
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding from onCreate; each pair must match.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity keeps a dialog once it is built, so later showDialog(2) calls reuse this
        // text until updateTrackInfo removes it.
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(getString(R.string.track_info, trackTitle, trackArtist, trackAlbum, trackGenre, trackSource))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            // Shown while showTrackInfo reads metadata.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    void applyLoadedAudio(AudioItem item, LoadedAudio loadedAudio) {
        // Recording the item and clearing paused makes updateControls show the controls with a
        // Pause label.
        loadedItem = item;
        paused = false;
        startSoundboard("PLAY", loadedAudio.uri);
        updateControls();
    }

    void stopLoading() {
        // Clearing the flag lets the next long tap start a read.
        loading = false;
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) builds it from the track fields as they are.
     */
    void updateTrackInfo() {
        removeDialog(2);
    }

    /**
     * Shows the controls while a track is loaded, and fades them out once it is stopped.
     */
    void updateControls() {
        playPauseButton.setText(paused ? R.string.play : R.string.pause);
        controls.setVisibility(loadedItem != null ? View.VISIBLE : View.GONE);
    }

    private void startSoundboard(String action, Uri uri) {
        // An explicit intent to SoundboardService; uri becomes its data, and it is null for the
        // control actions.
        startService(new Intent(SOUNDBOARD_ACTION + action, uri, this, SoundboardService.class));
    }

    /**
     * Makes the app's playlist current and has the PlaylistManager fill it from the app's arrays
     * and save it.
     */
    private void expandPlaylist() {
        // The playlist starts empty, named by the package and the app's name.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder(getPackageName(), getString(R.string.app_name)).build());
        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, PlaylistManager.class);
        // The four array resource ids go as extras; the arrays themselves are resolved by
        // PlaylistManager.
        intent.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.whale_files);
        intent.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.whale_titles);
        intent.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.whale_descriptions);
        intent.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.whale_track_types);
        // Names the same file that onCreate loads, together with the request to save after
        // expanding.
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showTracks(Playlist playlist) {
        // Clearing first makes a reload replace the list instead of appending to it.
        items.clear();
        for (Playlist.Track track : playlist.tracks) {
            items.add(new AudioItem(track.title, track.file));
        }
        tracksView.getAdapter().notifyDataSetChanged();
    }

    private void play(AudioItem item) {
        // AudioLoader calls back synchronously, so the callback runs on this UI thread before load
        // returns.
        AudioLoader.load(this, item, new AudioplayerActivity$16(this, item));
    }

    /**
     * Reads the track's metadata off the main thread; what follows runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item) {
        // Set before dialog 3 appears; it is volatile because the worker thread may clear it
        // through stopLoading.
        if (loading) {
            return;
        }
        loading = true;
        trackInfoReady = false;
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Created on the worker thread, but its onTrackInfoLoaded is called only inside
                // runOnUiThread.
                final TrackInfoCallback callback = new AudioplayerActivity$17(AudioplayerActivity.this, item);
                try {
                    final TrackInfo trackInfo = TrackInfo.read(AudioplayerActivity.this, Uri.parse(item.source));
                    // A null result is passed to AudioplayerActivity$18 on the UI thread.
                    if (trackInfo == null) {
                        runOnUiThread(new AudioplayerActivity$18(AudioplayerActivity.this, item));
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfoLoaded(trackInfo);
                        }
                    });
                }
                catch (RuntimeException e) {
                    // Cleared here on the worker thread before the UI task is posted, so a failed
                    // read does not block later long taps.
                    stopLoading();
                    runOnUiThread(new AudioplayerActivity$19(AudioplayerActivity.this));
                }
            }
        }).start();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The layout's root must be a Button, or the cast throws.
            return new TrackHolder((Button) getLayoutInflater().inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.button.setText(items.get(position).title);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final Button button;

        TrackHolder(Button button) {
            super(button);
            this.button = button;
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is looked up at tap time, so it indexes items as they are after the
            // latest showTracks.
            play(items.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(items.get(getAdapterPosition()));
            // Returning true consumes the long tap, so no click follows it.
            return true;
        }
    }
}
