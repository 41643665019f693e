/*
 * Tests drive PlaylistManager only through service intents and watch its results as local
 * broadcasts, each written into a list as a short string. setUp registers one receiver for five
 * broadcast actions and clears the static current playlist, so no playlist carries over between
 * tests. run() starts one intent and then waits until its expected string appears, so the steps
 * inside a test happen in order. The expand, save, load and cancel intents are built from the
 * manager's action prefix, with extras keyed under the EXTRA prefix.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's extra keys, so helpers can put extras by their short names.
     */
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.PlaylistManager.extra.";

    private final Android system = new Android();
    /**
     * Each broadcast's name and status, as "PLAYLIST_NOT_LOADED STALE".
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        // Matching needs only the intent's own categories to appear in the filter, so intents that
        // carry no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(PlaylistManager.EXTRA_STATUS);
                // Keeps the text after the last dot; for example
                // "...broadcast.PLAYLIST_NOT_LOADED" with status STALE becomes
                // "PLAYLIST_NOT_LOADED STALE", and without a status only the name is kept.
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
        PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void expandSavesAndLoadsBack() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("whales", "Whales").build());
        // With saving turned off, the expand ends at PLAYLIST_EXPANDED and writes no file.
        run(expand("whales.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false), "PLAYLIST_EXPANDED");
        assertFalse(system.app.getFileStreamPath("whales.json").exists());
        // Cleared so the next assertion sees only the second expand's broadcasts, in the order
        // they arrived.
        broadcasts.clear();
        run(expand("whales.json"), "PLAYLIST_SAVED");
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.tracks.size());

        // Cleared so the loaded playlist can only have come from whales.json.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.newLoadIntent(system.app, "whales.json"), "PLAYLIST_LOADED");
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Whales", loaded.name);
        assertEquals(expanded.tracks.size(), loaded.tracks.size());
        for (int i = 0; i < loaded.tracks.size(); i++) {
            assertEquals(expanded.tracks.get(i).file, loaded.tracks.get(i).file);
            assertEquals(expanded.tracks.get(i).title, loaded.tracks.get(i).title);
            assertEquals(expanded.tracks.get(i).description, loaded.tracks.get(i).description);
            assertEquals(expanded.tracks.get(i).type, loaded.tracks.get(i).type);
        }
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(system.app));
    }

    @Test
    public void loadsThatFailSayWhy() throws Exception {
        run(PlaylistManager.newLoadIntent(system.app, "missing.json"), "PLAYLIST_NOT_LOADED NOT_FOUND");

        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("old", "Old").build());
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"), "PLAYLIST_SAVED");
        // Backdated by 2*24*60*60*1000 = 172,800,000 ms, which fits in an int. The plain LOAD
        // action then reports STALE, while the intent from newLoadIntent still loads the file.
        system.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000);
        run(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"), "PLAYLIST_NOT_LOADED STALE");
        run(PlaylistManager.newLoadIntent(system.app, "old.json"), "PLAYLIST_LOADED");

        // An empty file name gives an ERROR with ERROR_LOADING, not NOT_FOUND.
        run(PlaylistManager.newLoadIntent(system.app, ""), "ERROR ERROR_LOADING");
    }

    @Test
    public void expandOrSaveWithoutPlaylistIsAnError() throws Exception {
        run(expand("none.json"), "ERROR ERROR_EXPANDING");
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "none.json"), "ERROR ERROR_SAVING");
        // A save that fails leaves no file behind.
        assertFalse(system.app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelStopsTheLoadUnderWay() throws Exception {
        // Both intents are started before any waiting, so CANCEL is queued while the load is under
        // way. Only the cancellation is broadcast, not NOT_FOUND.
        system.app.startService(PlaylistManager.newLoadIntent(system.app, "missing.json"));
        system.app.startService(action("CANCEL"));
        system.runUntil(() -> !broadcasts.isEmpty());
        assertEquals(List.of("ERROR CANCELLED_LOADING"), broadcasts);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.readStatus(system.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(system.app));
    }

    private void run(Intent intent, String last) throws Exception {
        system.app.startService(intent);
        // The list is not cleared between runs, so within one test each expected string must be
        // new or the wait ends at once.
        system.runUntil(() -> broadcasts.contains(last));
    }

    private Intent action(String name) {
        // Explicit intent for PlaylistManager carrying the named action and no data URI.
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name, null,
                system.app, PlaylistManager.class);
    }

    private Intent expand(String filename) {
        // Uses the whale resource arrays with saving on. A caller can switch saving off by putting
        // SAVE_AFTER_EXPANDING again, because the later value replaces the earlier one.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.whale_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.whale_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.whale_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.whale_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }
}
