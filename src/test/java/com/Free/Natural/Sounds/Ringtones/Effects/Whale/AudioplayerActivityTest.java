/*
 * Robolectric tests that open the player screen from its launch intent and check four things: the
 * track grid, playback through SoundboardService with the stop fade, the load error message, and
 * the long-tap track info dialog. Every test begins with launch(). It creates AudioCacheService,
 * builds the activity from the package's launch intent, and waits until four track rows are
 * attached. Media durations, metadata and read failures are registered on Robolectric shadows,
 * keyed by each track's DataSource. They must be registered before the tap that reads them.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.PrintWriter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerActivityTest {
    /**
     * Shared fixture giving the application, started services, and runUntil, which the tests use
     * to advance until a condition holds.
     */
    private final Android system = new Android();

    /**
     * The README's start: the launcher opens the screen on a first run, which fills the app's
     * playlist from its arrays and shows its tracks. A picture of the window is left in
     * target/screen.png and its views in target/screen.txt.
     */
    @Test
    public void start() throws Exception {
        AudioplayerActivity activity = launch();
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        assertEquals("Humpback Song", ((TextView) tracks.getChildAt(0)).getText().toString());
        assertTrue(tracks.getLayoutManager() instanceof ColumnGridLayoutManager);
        // The playlist file appears only some time after launch, so the test waits for it before
        // reading the cache service's file name.
        system.runUntil(() -> system.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
        assertEquals(AudioplayerActivity.CACHE_FILE, system.service(AudioCacheService.class).currentFileName);

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on setup() having laid out
        // the decor view.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative paths are resolved from the working directory, and FileOutputStream fails if
        // the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png");
             PrintWriter text = new PrintWriter("target/screen.txt")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            print(window, "", text);
        }
    }

    @Test
    public void laterStartLoadsTheSavedPlaylist() throws Exception {
        launch();
        system.runUntil(() -> system.app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
        // Clearing the static in-memory playlist means the second launch cannot reuse it and must
        // go through the file saved by the first launch.
        PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(system.app));
    }

    @Test
    public void tapPlaysTrackAndStopFadesControlsOut() throws Exception {
        AudioplayerActivity activity = launch();
        // Registered before the tap so the player built for the humpback URI can prepare a 1500 ms
        // source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(HUMPBACK)), new ShadowMediaPlayer.MediaInfo(1500, 0));
        SoundboardService soundboard = system.service(SoundboardService.class);
        track(activity, 0).performClick();
        system.runUntil(() -> soundboard.state == AudioService.State.Playing);
        assertEquals("Humpback Song", soundboard.getTrackTitle());
        View controls = activity.findViewById(R.id.controls);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // The time is taken before the click, so the difference checked at the end covers the
        // whole fade.
        long stopped = SystemClock.uptimeMillis();
        activity.findViewById(R.id.stop).performClick();
        // Right after the click the controls are still shown, because they fade out instead of
        // hiding at once.
        assertEquals("fading", View.VISIBLE, controls.getVisibility());
        system.runUntil(() -> soundboard.state == AudioService.State.Stopped && controls.getVisibility() == View.GONE);
        assertTrue("over the layout's 300 ms", SystemClock.uptimeMillis() - stopped >= 300);
    }

    @Test
    public void loadErrorKeepsItsMessage() throws Exception {
        AudioplayerActivity activity = launch();
        AudioItem missing = new AudioItem("Missing", "android.resource://" + activity.getPackageName() + "/raw/missing");
        // Drives AudioLoader with the activity's callback class AudioplayerActivity$16 for a raw
        // resource that is not packaged; the message is expected to name it.
        AudioLoader.load(activity, missing, new AudioplayerActivity$16(activity, missing));
        assertTrue(activity.loadErrorMessage.contains("missing"));
        AudioItem empty = new AudioItem("Empty", "");
        // An empty URI takes the other path, which the assertion text calls -2, and that path must
        // leave the earlier message in place.
        AudioLoader.load(activity, empty, new AudioplayerActivity$16(activity, empty));
        assertTrue("-2 leaves the message", activity.loadErrorMessage.contains("missing"));
    }

    @Test
    public void longTapShowsTrackInfo() throws Exception {
        AudioplayerActivity activity = launch();
        // Metadata is looked up by data source, so this must equal the one built from the track's
        // URI.
        DataSource source = DataSource.toDataSource(activity, Uri.parse(HUMPBACK));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Ocean");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
        String info = trackInfo(activity, 0);
        // Fields appear in a fixed order; Album has no registered value and so ends up empty
        // between its label and the newline.
        assertTrue(info, info.contains("Title: Humpback Song\nArtist: The Ocean\nAlbum: \nGenre: Nature\nSource: " + HUMPBACK));
        assertTrue(activity.trackInfoReady);
    }

    @Test
    public void longTapOnSoundWithoutMetadataShowsTitleAndSource() throws Exception {
        AudioplayerActivity activity = launch();
        // Row 1 has no registered metadata, so only its title and source are filled.
        String info = trackInfo(activity, 1);
        assertTrue(info, info.startsWith("Title: Blue Whale Call\nArtist: \n"));
        assertTrue(info, info.endsWith("Source: " + BLUE_WHALE));
    }

    @Test
    public void longTapOnUnreadableSoundShowsToast() throws Exception {
        AudioplayerActivity activity = launch();
        // addException makes reading this source throw, which drives the toast path instead of the
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity, Uri.parse(HUMPBACK)), new IllegalArgumentException());
        track(activity, 0).performLongClick();
        system.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.trackInfoReady);
        // After a failed read, a long tap on another row still produces the dialog.
        assertNotNull("a later long tap reads again", trackInfo(activity, 1));
    }

    private static final String HUMPBACK = "android.resource://com.Free.Natural.Sounds.Ringtones.Effects.Whale/raw/humpback_song";
    private static final String BLUE_WHALE = "android.resource://com.Free.Natural.Sounds.Ringtones.Effects.Whale/raw/blue_whale_call";

    /**
     * Opens the screen from the launcher and waits for its tracks.
     */
    private AudioplayerActivity launch() throws Exception {
        // Called for its effect only: the cache service exists before the activity is built, and
        // the returned instance is dropped.
        system.service(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class,
                system.app.getPackageManager().getLaunchIntentForPackage(system.app.getPackageName())).setup().get();
        RecyclerView tracks = (RecyclerView) activity.findViewById(R.id.tracks);
        // The tests index rows by child position, which matches adapter position only while all
        // four rows are attached.
        system.runUntil(() -> tracks.getChildCount() == 4);
        return activity;
    }

    private static View track(AudioplayerActivity activity, int position) {
        return ((RecyclerView) activity.findViewById(R.id.tracks)).getChildAt(position);
    }

    /**
     * Long-taps a track and gives the message of the track info dialog that follows.
     */
    private String trackInfo(AudioplayerActivity activity, int position) throws Exception {
        track(activity, position).performLongClick();
        // ProgressDialog extends AlertDialog, so it is excluded to wait for the info dialog rather
        // than a progress dialog shown first.
        system.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Depth-first dump with one line per view, indented two spaces per level, for example TextView
     * "Humpback Song", with " (hidden)" added for any view that is not VISIBLE.
     */
    private static void print(View view, String indent, PrintWriter out) {
        out.println(indent + view.getClass().getSimpleName()
                + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "")
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // The instanceof check in the loop condition stops leaf views before any cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), indent + "  ", out);
        }
    }
}
