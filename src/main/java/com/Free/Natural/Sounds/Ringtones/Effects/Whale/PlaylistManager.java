/*
 * Runs playlist work on a background worker, one request at a time: loading a playlist from a
 * file, expanding the current playlist with tracks from string-array resources, and saving a
 * playlist. Each step records a status both in a field and in private SharedPreferences, so the
 * static readers can report progress even when no instance exists. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status. The static currentPlaylist is
 * the hand-off between steps. A load or expand sets it, and expand and save read it. Cancel
 * requests arrive on the main thread through onStartCommand and set volatile fields that the
 * worker thread checks.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * Set in onCreate, so the broadcast helpers work only after the service has been created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy may mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once an instance is cancelled, every later load or expand it
     * handles reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and outlives the service.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * instead gets the one-day default in onHandleIntent.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_LOAD = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.action.CANCEL";

    static final String ACTION_PLAYLIST_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String EXTRA_PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.FILENAME";

    static final String EXTRA_FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String SHARED_PREFERENCES_NAME = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager";
    static final String STATUS = "STATUS";

    static final String ACTION_PLAYLIST_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String ACTION_PLAYLIST_EXPANDED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.STATUS";

    /**
     * Returns null whenever no usable playlist results. On cancellation or a FAILED loader state
     * the status stays LOADING, and a stale, missing or unreadable file sets STALE, NOT_FOUND or
     * ERROR_LOADING. The time is read before loading, so age is measured from the start of the
     * request. Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms before
     * that time, the age exceeds the limit and the result is STALE. A timestamp in the future
     * gives a negative age and is also stale.
     */
    private Playlist loadPlaylist(String assetsPlaylistFilename, long maxAgeMillisecs) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                long nowMillis = System.currentTimeMillis();
                loader.load(this, assetsPlaylistFilename);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.State.FAILED) {
                    long ageMillis = nowMillis - loader.timestampMillis;
                    if (maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told about the new playlist here, before
                        // onHandleIntent broadcasts the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored string that does not name a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PlaylistManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Reads the persisted status, so it reflects the last status any instance wrote, even after
     * that service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {

        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * The shared start of the ACTION_ constants, which lets callers match any action from this
     * service.
     */
    public static String getActionPrefix() {
        return "com.Free.Natural.Sounds.Ringtones.Effects.Whale.Audioplayer_1600548171_3ef8528b89.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING. On
     * success the method returns early with SAVED and a saved broadcast. An IOException falls
     * through to the error report.
     */
    private void savePlaylist(Playlist playlist, String assetsPlaylistFilename) {
        if (playlist != null && assetsPlaylistFilename != null && !"".equals(assetsPlaylistFilename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {

                    loader.save(this, assetsPlaylistFilename);

                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(assetsPlaylistFilename);

                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(assetsPlaylistFilename, null);
    }

    /**
     * The field feeds the EXTRA_STATUS of outgoing broadcasts, so it must be set before any
     * broadcast that reports this status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A load is not marked cancelled while saving, because saving also keeps its helper in the
        // loader field.
        if (!(this.status == PlaylistStatus.SAVING) && loader != null) {
            if (loader.state == Playlist.PlaylistLoader.State.PENDING
                    || loader.state == Playlist.PlaylistLoader.State.RUNNING) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (builder != null && (builder.state == Playlist.PlaylistBuilder.State.PENDING
                || builder.state == Playlist.PlaylistBuilder.State.RUNNING)) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn. The status is set to LOADING,
     * EXPANDING or SAVING first, so the static readers see the work as in progress.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day (86,400,000 ms) is treated as
                // stale.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancellation overrides any result, even a playlist that finished loading.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // A null playlist here covers the stale, not-found, read-error and
                            // failed-load cases. Receivers tell these apart by the status extra.
                            broadcastPlaylistLoadedSuccessful(filename, playlist);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is not excluded here. savePlaylist then rejects it and
                    // reports ERROR_SAVING after a successful expand.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // Read once, so that a cancel is reported either here or below.
                    boolean cancelledBefore = cancelled;
                    if (cancelledBefore) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // This catches a cancel that arrived while expand was running.
                    if (!cancelledBefore && builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (!cancelledBefore) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            broadcastPlaylistExpandedSuccessful(expandedPlaylist);

                            // Saving comes after the expanded broadcast, which has already made
                            // the expanded playlist current.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and checks the playlist and filename itself.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel therefore takes effect at once
     * on the running loader or builder instead of waiting its turn. stopSelf then leads to
     * onDestroy. The cancel intent is still passed on and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The builder is kept in the field so that a cancel or onDestroy can stop it mid-build. The
     * metadata is copied from the source playlist, and the tracks come from the four string
     * arrays. A resource id of 0, the default when an extra is missing, makes getStringArray throw
     * Resources.NotFoundException.
     */
    private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;

        if (playlist != null) {
            Resources res = getResources();
            if (res != null) {
                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (builder != null) {
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);

                    Playlist.PlaylistBuilder playlistBuilder = builder;
                    playlistBuilder.description = playlist.description;
                    playlistBuilder.category = playlist.category;
                    playlistBuilder.artwork = playlist.artwork;
                    playlistBuilder.version = playlist.version;
                    expandedPlaylist =
                            playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }

        return expandedPlaylist;
    }

    private void broadcastPlaylistLoadedSuccessful(String filename, Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist get the playlist just loaded.
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpandedSuccessful(Playlist playlist) {

        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why no playlist came back: STALE, NOT_FOUND, ERROR_LOADING,
        // or LOADING when the loader failed without an exception.
        intent.putExtra(EXTRA_STATUS, status.name());

        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status comes from the field, so callers call setStatus first. The filename and
     * playlist-id extras are added only when they are non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

}
