/*
 * Tests AudioCacheService under Robolectric against a local HTTP server, through start intents
 * that the Android helper delivers and through direct calls on the bound service. Each test gets a
 * fresh helper, a server that answers any path with SOUND as audio/wav or, for .html paths, a
 * five-byte HTML page, and a receiver that records the last dotted word of each cache broadcast.
 * Progress is seen only through those words, the service's answers and the cache files, so tests
 * wait with runUntil on a condition over them. setUp switches the service to a new cache file and
 * clears the broadcasts of that switch before each test runs.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package name with its trailing dot; the test builds by hand the action and extra names of
     * the cache's helper services from it.
     */
    private static final String PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.";
    /**
     * Body served for every path not ending in .html; its length is the declared Content-Length,
     * and the download test compares the cached file with it byte for byte.
     */
    private static final byte[] SOUND = new byte[20000];

    /**
     * Built as a field, before setUp registers the receiver, so that receiver lands on the
     * LocalBroadcastManager instance this test's services also use.
     */
    private final Android system = new Android();
    /**
     * Short action names in arrival order; tests check membership or counts of them.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioCacheService service;
    private HttpServer server;
    private String cacheName;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A .html path gets a short page instead of audio, which htmlAnswerEndsInError expects
            // the service to reject.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
            // The declared length must match the bytes written: 5 is the length of "<p>no".
            exchange.sendResponseHeaders(200, page ? 5 : SOUND.length);
            exchange.getResponseBody().write(page ? "<p>no".getBytes() : SOUND);
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Senders differ in prefix only, and the receiver keeps just the word after the last dot,
        // so ERROR from AudioCache and AudioCacheUpdater, or LOADED from AudioCache and
        // AudioCacheLoader, are recorded alike.
        for (String action : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "STATUS_CHANGE", "CANCELLED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
        filter.addAction(PREFIX + "AudioCacheLoader.broadcast.LOADED");
        // A filter matches only intents whose categories it all holds, so this lets broadcasts
        // that carry CATEGORY_DEFAULT through, such as the one sent in
        // downloadOfAnotherCacheFileIsRecordedThere.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(system.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // Bound as a client binds it, and switched to a cache file of this test's own, since the
        // registry of cache maps outlives each test.
        service = ((LocalBinder<AudioCacheService>) system.service(AudioCacheService.class).onBind(null)).getService();
        // nanoTime gives each test a file name no earlier test has used.
        cacheName = "cache-" + System.nanoTime() + ".json";
        service.switchCache(cacheName, false);
        // The new file does not exist yet, so loading it ends in ERROR, as
        // loadOfMissingFileEndsInError shows; waiting here keeps that broadcast out of the test's
        // own checks.
        system.runUntil(() -> broadcasts.contains("ERROR"));
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void downloadIsCachedSavedAndLoadedBack() throws Exception {
        String uri = url("/humpback.wav");
        Intent autoplay = new Intent("autoplay");
        Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, system.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(system.app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE));
        // Started through Android, so the command reaches the service only inside runUntil;
        // waiting for SAVED means the download was also written to the cache file.
        system.app.startService(intent);
        system.runUntil(() -> broadcasts.contains("SAVED"));

        assertTrue(broadcasts.toString(), broadcasts.containsAll(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED")));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        String path = service.getFilePath(uri);
        assertTrue(path.startsWith(service.getCacheDirectory()));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        // The PendingIntent from EXTRA_AUTOPLAY_INTENT was sent after the download, so the first
        // broadcast the app records is the autoplay one.
        assertEquals("autoplay", shadowOf(system.app).getBroadcastIntents().get(0).getAction());

        // Loaded back from the saved file alone.
        AudioCacheService.registerCache(cacheName, null);
        // With null registered for cacheName, switching away and back makes the service rebuild
        // its map from the saved file, so the uri is not cached until the LOADED reply.
        service.switchCache("elsewhere.json", false);
        service.switchCache(cacheName, false);
        assertFalse(service.isCached(uri));
        system.runUntil(() -> broadcasts.contains("LOADED"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getFilePath(uri));

        broadcasts.clear();
        // A request for a cached uri is still accepted, but only reports ALREADY_IN_CACHE and
        // never puts the service in the foreground.
        assertTrue(service.requestDownload(uri));
        system.runUntil(() -> broadcasts.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadIsRefusedWithoutNetworkOrUri() throws Exception {
        // An empty uri is refused.
        assertFalse(service.download("", false, false, null));
        ConnectivityManager connectivity = (ConnectivityManager) system.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, requestDownload returns false and records no item.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(url("/orca.wav")));
        assertFalse(service.hasItem(url("/orca.wav")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        String uri = url("/page.html");
        assertTrue(service.requestDownload(uri));
        system.runUntil(() -> broadcasts.contains("ERROR"));
        // The item stays in the map with ERROR status, while the file at its path is not kept.
        assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("/blue.wav");
        // Returns false when there is no cached file to delete.
        assertFalse("not cached yet", service.deleteCachedFile(uri));
        service.requestDownload(uri);
        system.runUntil(() -> broadcasts.contains("DOWNLOADED"));
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // ACTION_DELETE removes the file and clears the cached flag but keeps the item, back at
        // READY.
        system.app.startService(new Intent(AudioCacheService.ACTION_DELETE, null, system.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        system.runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
    }

    @Test
    public void saveOnlyIfChangedWaitsForAChange() throws Exception {
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, system.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // No change has been made since the switch, so nothing is written; no broadcast marks
        // that, so the wait ends when the start queue is empty.
        system.app.startService(save);
        system.runUntil(() -> shadowOf(system.app).peekNextStartedService() == null);
        assertFalse(system.app.getFileStreamPath(cacheName).exists());

        // The first change, after which the same only-if-changed save writes the file.
        service.setStatus("http://127.0.0.1/a.wav", CacheItem.Status.QUEUED);
        system.app.startService(save);
        system.runUntil(() -> broadcasts.contains("SAVED"));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(system.app, cacheName, new CancelSignal());
        assertEquals(CacheItem.Status.QUEUED, saved.getItem("http://127.0.0.1/a.wav").status);

        // A change made while the saver writes, before its reply, is written by the next save.
        broadcasts.clear();
        service.setStatus("http://127.0.0.1/b.wav", CacheItem.Status.QUEUED);
        service.saveCache(cacheName);
        // Handed straight to AudioCacheSaver with start id 1, not through runUntil, so the test
        // can poll the file while the save is under way.
        system.service(AudioCacheSaver.class).onStartCommand(shadowOf(system.app).getNextStartedService(), 0, 1);
        // Spins until the save holding b.wav has reached the file.
        while (!new String(Files.readAllBytes(system.app.getFileStreamPath(cacheName).toPath())).contains("b.wav")) {
            Thread.sleep(1);
        }
        Thread.sleep(2);
        // Made after that write but before runUntil lets the service handle the saver's SAVED
        // reply; the next only-if-changed save must still see it, giving a second SAVED and c.wav
        // in the file.
        service.setStatus("http://127.0.0.1/c.wav", CacheItem.Status.QUEUED);
        system.runUntil(() -> broadcasts.contains("SAVED"));
        system.app.startService(save);
        system.runUntil(() -> Collections.frequency(broadcasts, "SAVED") == 2);
        saved.load(system.app, cacheName, new CancelSignal());
        assertTrue(saved.hasItem("http://127.0.0.1/c.wav"));
    }

    @Test
    public void loadOfMissingFileEndsInError() throws Exception {
        system.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, system.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "missing.json"));
        // A missing file ends in ERROR with no LOADED.
        system.runUntil(() -> broadcasts.contains("ERROR"));
        assertFalse(broadcasts.contains("LOADED"));
    }

    @Test
    public void loadOfAnotherFileLeavesItLoadable() throws Exception {
        AudioCacheMap grey = new AudioCacheMap();
        grey.setCached("http://127.0.0.1/grey.wav", true);
        grey.save(system.app, "grey.json", new CancelSignal());
        system.app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, system.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "grey.json"));
        // The loader's reply, which the service does not apply to its current file.
        system.runUntil(() -> broadcasts.contains("LOADED"));
        assertFalse(service.isCached("http://127.0.0.1/grey.wav"));

        // Registering null makes the switch load grey.json from disk, and the loaded map is then
        // applied.
        AudioCacheService.registerCache("grey.json", null);
        service.switchCache("grey.json", false);
        system.runUntil(() -> service.isCached("http://127.0.0.1/grey.wav"));
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setPath("http://127.0.0.1/sperm.wav", "/sounds/sperm.wav");
        other.setCached("http://127.0.0.1/sperm.wav", true);
        other.save(system.app, "other.json", new CancelSignal());
        service.setStatus("http://127.0.0.1/mine.wav", CacheItem.Status.QUEUED);

        // The loader is started directly with the merge-and-delete extra: the other file's items
        // join the current map, mine.wav stays, the file is deleted and a notfound_ flag for it is
        // set in the service's preferences.
        system.app.startService(new Intent(system.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.json")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true));
        system.runUntil(() -> broadcasts.contains("LOADED") && !system.app.getFileStreamPath("other.json").exists());
        assertTrue(service.isCached("http://127.0.0.1/sperm.wav"));
        assertTrue(service.hasItem("http://127.0.0.1/mine.wav"));
        assertTrue(system.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.json", false));
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        String uri = url("/killer.wav");
        // Stands in for the downloader's DOWNLOADED broadcast for a different cache file; the
        // service records it in old.json, not in its own map.
        LocalBroadcastManager.getInstance(system.app).sendBroadcast(new Intent(PREFIX + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, "/sounds/killer.wav")
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "old.json"));
        system.runUntil(() -> broadcasts.contains("DOWNLOADED"));
        assertFalse(service.hasItem(uri));
        AudioCacheMap old = new AudioCacheMap();
        old.load(system.app, "old.json", new CancelSignal());
        assertTrue(old.isCached(uri));
        assertEquals("/sounds/killer.wav", old.getFilePath(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, old.getItem(uri).status);

        // A SET_DOWNLOADED without key or path extras ends in an ERROR broadcast.
        system.app.startService(new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, system.app, AudioCacheUpdater.class)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "old.json"));
        system.runUntil(() -> broadcasts.contains("ERROR"));
    }

    @Test
    public void updaterCancelStopsOnlyTheRunningSave() throws Exception {
        AudioCacheUpdater updater = system.service(AudioCacheUpdater.class);
        File held = holdSave("held.json");
        // Queued behind the held save.
        system.app.startService(setDownloaded("queued.json"));
        // CANCEL stops only the running save: the updater does not stop itself and the queued
        // request runs afterwards.
        system.app.startService(new Intent(PREFIX + "AudioCacheUpdater.action.CANCEL", null, system.app, AudioCacheUpdater.class));
        system.runUntil(() -> shadowOf(system.app).peekNextStartedService() == null);
        assertFalse(shadowOf(updater).isStoppedBySelf());
        // Reading the pipe lets the held save go on to notice the cancel.
        Files.readAllBytes(held.toPath());
        system.runUntil(() -> broadcasts.containsAll(List.of("CANCELLED", "DOWNLOADED")));
        AudioCacheMap queued = new AudioCacheMap();
        queued.load(system.app, "queued.json", new CancelSignal());
        assertTrue(queued.isCached("http://127.0.0.1/queued.json"));

        // Destroyed, as by stopService, during a save.
        held = holdSave("destroyed.json");
        // Called directly on the same instance, onDestroy cancels the save held on the second
        // pipe, giving the second CANCELLED.
        updater.onDestroy();
        Files.readAllBytes(held.toPath());
        system.runUntil(() -> Collections.frequency(broadcasts, "CANCELLED") == 2);
    }

    /**
     * Starts the updater on a cache file that is a named pipe, and returns when its save waits for
     * the pipe to be read.
     */
    private File holdSave(String name) throws Exception {
        File pipe = system.app.getFileStreamPath(name);
        // Needs a system mkfifo command; a write to the named pipe blocks until some thread reads
        // it.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        system.app.startService(setDownloaded(name));
        system.runUntil(() -> shadowOf(system.app).peekNextStartedService() == null);
        // Blocks until the updater opens the pipe to read it, then gives it an empty JSON object.
        Files.write(pipe.toPath(), "{}".getBytes());
        // Worker threads of IntentService are named after the service; once that thread is inside
        // openFileOutput, its save waits on a pipe with no reader.
        while (Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey().getName().equals("IntentService[AudioCacheUpdater]")
                && Arrays.toString(thread.getValue()).contains("openFileOutput"))) {
            Thread.sleep(1);
        }
        return pipe;
    }

    /**
     * An updater request to record a download named after its cache file in that file.
     */
    private Intent setDownloaded(String name) {
        // Key and path carry the file name, so each request records a uri that can be checked in
        // that file.
        return new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED", null, system.app, AudioCacheUpdater.class)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", name)
                .putExtra(PREFIX + "extra.KEY", "http://127.0.0.1/" + name)
                .putExtra(PREFIX + "extra.PATH", "/sounds/" + name);
    }

    @Test
    public void boundStatusChangesAreBroadcast() throws Exception {
        String uri = "http://127.0.0.1/fin.wav";
        // Direct calls on an item never downloaded; with no path set, getFileName gives an empty
        // string.
        service.setProgressStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        service.setAvailable(uri, true);
        assertTrue(service.hasItem(uri));
        assertTrue(service.isCached(uri));
        assertEquals(40, service.getItem(uri).progress);
        assertEquals("", service.getFileName(uri));
        system.runUntil(() -> broadcasts.contains("STATUS_CHANGE"));
    }

    @Test
    public void mapPastItsCapacityDeletesTheOldestFile() throws Exception {
        File file = File.createTempFile("oldest", ".wav");
        List<String> deleted = new ArrayList<>();
        // Capacity of one item; the listener records each removal as uri and done flag.
        AudioCacheMap map = new AudioCacheMap(1, (uri, toPath, done) -> deleted.add(uri + " " + done));
        map.setPath("a", file.getPath());
        map.setCached("a", true);
        // A second item goes past capacity, so a, the oldest, leaves the map, its file is deleted
        // and the listener hears "a true".
        map.setStatus("b", CacheItem.Status.QUEUED);
        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(List.of("a true"), deleted);
    }

    /**
     * Points at the local server's chosen port.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
