/*
 * Keeps an in-memory cache map of downloaded audio items keyed by URI, starts helper services that
 * download, save, load and update it, and turns their local broadcasts back into item statuses and
 * this service's own broadcasts. Work arrives as start commands through onStartCommand or as
 * direct calls on the bound instance. A static registry maps cache file names to maps, and a map
 * is registered under a name before a saver is started for that name. The lastChangeTime,
 * saveStartTime and lastSaveTime fields decide whether a save is due. The activeDownloads field
 * counts downloads holding the foreground notification; when it reaches zero the service saves if
 * needed and leaves the foreground.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements ItemStatusListener {
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and is
     * unregistered and nulled in onDestroy, so a non-null field means that receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Cache file that the live cacheMap belongs to, and empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no name is given, and download tags each
     * request with it so that replies can be matched to the active cache.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight, or empty. startSaver refuses a second save of the same name
     * until a saver reply clears it.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. loadCache refuses a second load of the same name until
     * a loader reply clears it.
     */
    private String loadingFileName;
    /**
     * Name of a load to run once the current save ends. Every saver reply loads it and clears it
     * when it is non-empty, and loadCache clears it when it loads that same name.
     */
    private String pendingFileName = "";
    /**
     * hasChanged compares lastChangeTime with lastSaveTime. A successful save copies saveStartTime
     * into lastSaveTime, so a change stamped while the save was running still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Raised once for each download that starts the foreground notification. Every finishing path
     * lowers it, clamps it at zero, and at zero saves if changed and calls stopForeground.
     */
    private int activeDownloads;

    /**
     * URIs of downloads in progress. The set is created lazily and set back to null once it
     * empties, so null and empty both mean that nothing is downloading.
     */
    private Set<String> pendingUrls;

    /**
     * Every call posts the same notification id, so concurrent downloads share one notification
     * while the counter records how many still hold it.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Size passed to every AudioCacheMap that this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this instance, which gives a bound client
        // direct access to the public methods.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, instead of onBind, when clients bind
        // again after all of them have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers below register through it and before any status change
        // tries to broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the one used in getNotificationBuilder. The channel is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initialiser already builds a map, so a new one is made here only when the
        // field is null or holds the EMPTY instance. Either way, the status listener is attached
        // so that item changes reach statusListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Filter for FileDownloader replies: downloading, progress, downloaded, cancelled and
        // error.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        // Registering the saver receiver also resets savingFileName, because no save reply can be
        // awaited by a fresh registration.
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                this.savingFileName = "";
            }
        }

        // Registering the loader receiver also resets loadingFileName for the same reason.
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFileName = "";
            }
        }

        // Filter for AudioCacheUpdater replies about downloads that were recorded into another
        // cache file.
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM do no work here beyond the service being
        // created and started.
        String action = intent.getAction();
        if (action.equals(AudioCacheService.ACTION_START)) {
        }
        else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            // A missing or empty name falls back to currentFileName. If both are empty, startSaver
            // receives the empty name and returns without saving.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, the save starts only when a status change was stamped
            // after the start time of the last successful save.
            if (onlyIfChanged == false || hasChanged()) {
                saveCache(fileName);
            }
        }
        else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(fileName);
        }
        else if (action.equals(AudioCacheService.ACTION_SET_ITEM)) {
        }
        else if (action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            // Download parameters come from extras. A missing URI makes download return false, and
            // a URI already in flight returns true without starting anything.
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            download(uri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals(AudioCacheService.ACTION_DELETE)) {
            // Deletion of the cached file is asynchronous when the file exists. The result arrives
            // as a DELETED or ERROR broadcast.
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed, unless
        // start commands are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before saveIfChanged runs. Any reply from that final save
        // therefore reaches no receiver of this instance, and lastSaveTime is not advanced.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // This must run before cacheMap is nulled below, because startSaver returns at once for a
        // null map.
        saveIfChanged();

        // Detaching both listeners stops a map still held in cacheRegistry from calling back into
        // this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Called by the cache map with the result of deleting an item's file. Success broadcasts
     * DELETED with the URI and path; failure broadcasts an error whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uri, String toPath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, toPath);
            }
            else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Field initialisers run in textual order, so deleteListener must be declared above this line.
     * Otherwise null would be passed to the map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Shared by all instances for the life of the process, and created on first registration as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * An empty name is ignored. A null map removes the name's entry, which is required because
     * ConcurrentHashMap rejects null values. Any other map replaces the previous entry for that
     * name.
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheRegistry != null) {
            if (cacheMap != null) {
                cacheRegistry.put(fileName, cacheMap);
            }
            else {
                cacheRegistry.remove(fileName);
            }
        }
    }

    private static final String PREFS_AUDIO_CACHE_SERVICE = "AudioCacheService";
    /**
     * Stores a true flag under "notfound_" plus the file name in the private preferences file
     * named by PREFS_AUDIO_CACHE_SERVICE. apply writes to disk asynchronously. An empty name
     * writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_AUDIO_CACHE_SERVICE, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        return (cacheRegistry != null ? cacheRegistry.get(fileName) : null);
    }

    /**
     * These accessors delegate to the live map and return a neutral default, such as an empty
     * string, false or CacheItem.empty(), once onDestroy has nulled cacheMap.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    public final boolean hasItem(String uri) {
        return (cacheMap != null ? cacheMap.hasItem(uri) : false);
    }

    public final boolean isCached(String uri) {
        return (cacheMap != null ? cacheMap.isCached(uri) : false);
    }

    public final CacheItem getItem(String uri) {
        return (cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty());
    }

    public final String getFileName(String uri) {
        return (cacheMap != null ? cacheMap.getFileName(uri) : "");
    }

    public final String getFilePath(String uri) {
        return (cacheMap != null ? cacheMap.getFilePath(uri) : "");
    }

    /**
     * Every status change stamps lastChangeTime, which keeps hasChanged true until the SAVED reply
     * of a save started after it. The change is then broadcast locally with the status name and
     * URI, and forwarded to listener when one is set.
     */
    private ItemStatusListener.ItemStatusCallback statusListener = new ItemStatusListener.ItemStatusCallback() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    private ItemStatusListener.ItemStatusCallback listener;

    /**
     * loadingFileName is set before the loader starts, so repeat requests for the same file are
     * dropped until AudioCacheLoaderReceiver clears it. Clearing a matching pendingFileName stops
     * the next saver reply from loading the file again.
     */
    final void loadCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            this.startService(intent);

            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Always saves the live map, whatever map is registered under that name.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Refuses an empty name, a null map, or a name that is already saving. The map is registered
     * under the name before the saver starts, so getCacheMap(fileName) returns exactly the map
     * being saved. ContextCompat.startForegroundService uses startForegroundService on Android O
     * and later, and startService before that.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        registerCache(fileName, cache);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Saves under currentFileName, so nothing happens while no cache file is current.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    public final boolean requestDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * False for a null URI and whenever pendingUrls is null, which means no download is tracked.
     */
    final boolean isDownloading(String uri) {
        return (pendingUrls != null && uri != null && pendingUrls.contains(uri));
    }

    /**
     * Returns true when the URI is already downloading, when its cached file still exists, or
     * after the downloader has been started. It returns false for a missing map or URI, or when no
     * network is reported. For example, if a URI is marked cached but its file was removed from
     * disk, the check below fails and the URI is downloaded again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(uri)) {
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // With overwrite false, an existing cached file short-circuits the download. The status is
        // set to READY and ALREADY_IN_CACHE is broadcast, with no foreground notification and no
        // tracking.
        if (overwrite == false && cacheMap.isCached(uri)) {
            String toPath = cacheMap.getFilePath(uri);
            File file = new File(toPath);

            if (file.exists()) {
                cacheMap.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, toPath);
                return true;
            }
        }

        // The network check comes before the foreground start, so a refusal leaves activeDownloads
        // unchanged.
        if (NetworkChecker.isAvailable() == false) {
            return false;
        }
        // Raises activeDownloads. The receivers lower it when this download reports downloaded,
        // cancelled or error.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
        // Ensures that the cache directory exists before the downloader writes into it. The result
        // of mkdirs is not checked.
        new File(cacheMap.getDirectory()).mkdirs();
        // The generated file name is stored before getFilePath is called below, so the target path
        // passed to the downloader uses it.
        String fileName = cacheMap.createFileName(uri);
        cacheMap.setFileName(uri, fileName);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cacheMap.getFilePath(uri));
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        // Tags the request with the current cache file. FileDownloaderReceiver compares this tag
        // with currentFileName to decide whether a reply is active.
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }

        // The downloader is always told not to overwrite. The overwrite argument only controls the
        // cache short-circuit above.
        intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableTypes = new ArrayList<String>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        this.startService(intent);
        // Tracked only after the downloader is started. A DOWNLOADING reply adds the URI again,
        // which the set ignores.
        trackDownload(uri);
        return true;
    }

    /**
     * Returns false for a missing map or URI, when no network is reported, or when the URI is not
     * cached, and returns true otherwise, even when the path is empty. A missing file is marked
     * uncached and READY at once; an existing file is deleted on a background task.
     */
    public final boolean deleteCachedFile(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (NetworkChecker.isAvailable() == false) {
            return false;
        }
        if (cacheMap.isCached(uri)) {
            final String toPath = cacheMap.getFilePath(uri);

            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    // The callback runs later and uses whichever map is in cacheMap at that time,
                    // none once the service is destroyed.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                if (cacheMap != null) {
                                    cacheMap.setCached(uri, false);
                                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                                }
                                broadcastDeleted(uri, toPath);
                            }
                            else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    deleteTask.execute(toPath);
                }
                else {
                    cacheMap.setCached(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Strictly greater, so the initial state where both fields are 0 reports no change. For
     * example, lastChangeTime 1000 against lastSaveTime 900 is true, while equal values are false.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * This setter and those below do nothing once onDestroy has nulled cacheMap.
     */
    public final void setAvailable(String uri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, available);
        }
    }

    public final void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(uri, progress, status);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * A name with no registered map gets a fresh empty map, registered under that name, and a load
     * is started. The current items are not carried over on this path. A registered map takes over
     * this service's listeners and, with takeAllItems, first absorbs the current map's items. For
     * example, switching from "a" to a registered "b" merges a's items into b, then cacheMap
     * becomes b and currentFileName becomes "b".
     */
    final void switchCache(String fileName, boolean takeAllItems) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(fileName, cacheMap);

            loadCache(fileName);
        }
        else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;

            // Skipped when the registered map is already the live one, since merging a map into
            // itself is not needed.
            if (takeAllItems && cacheMap != null && cache != cacheMap) {
                cache.mergeFrom(this.cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    // UPDATER RECEIVERS

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.PATH");
                    // Autoplay runs here for downloads whose autoplay FileDownloaderReceiver left
                    // to the updater. A pending intent that has been cancelled is ignored.
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only a URI that is still tracked lowers activeDownloads. An untracked URI is
                    // only broadcast as downloaded.
                    if (isDownloading(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(uri, toPath);
                        // Clamping at zero keeps extra replies from driving the counter negative.
                        // At zero, the final save is started before stopForeground(true) removes
                        // the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, toPath);
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only untrack the URI and release the foreground
                // count. They send no broadcast.
                String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.KEY");
                if (uri != null && uri.length() > 0 && isDownloading(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    // DOWNLOADER RECEIVERS

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A reply is active when its tagged cache file equals currentFileName. Otherwise it is
            // handled only if the live map already has the URI. For example, a download started
            // under "a" whose reply arrives after a switch to "b" is inactive. If b lacks the URI,
            // only the updater hand-off below runs.
            String fileName = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.AUDIO_CACHE_FILENAME");

            boolean active = (fileName != null && fileName.equals(currentFileName));

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                // Sets the status to DOWNLOADING and tracks the URI again, so isDownloading is
                // true even for a download that this instance did not start.
                if (uri != null && uri.length() > 0 && (active || cacheMap.hasItem(uri))) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    trackDownload(uri);
                    broadcastDownloading(uri, toPath);
                }
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri == null || uri.length() <= 0) {
                    return;
                }
                if (active || cacheMap.hasItem(uri)) {
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                    // The item is marked cached before its status changes, so listeners notified
                    // of DOWNLOADED already see it as cached.
                    cacheMap.setCached(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);

                    // The updater started below autoplays and reports the download on its reply.
                    boolean updaterReports = !active && fileName != null && !fileName.isEmpty() && toPath != null && !toPath.isEmpty();
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    if (autoplay && !updaterReports) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Computed before the URI is removed below, because isDownloading would be
                    // false afterwards.
                    boolean wasDownloading = active || isDownloading(uri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    if (!updaterReports) {
                        broadcastDownloaded(uri, toPath);
                    }
                    if (wasDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                if (!active) {
                    // The download belongs to another cache file: let the updater record it there
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    if (fileName != null && !fileName.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                        // Copies every extra from the downloader reply, including the autoplay
                        // flag and intent, then sets the file name, key and path explicitly.
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.KEY", uri);
                        updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (active || cacheMap.hasItem(uri))) {
                    // Byte counts default to 0 when absent and are cast to int for the
                    // notification progress bar.
                    long downloaded = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.TOTAL_BYTES", 0);

                    String title = "";
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The title is the text after the last '/' or, if there is none, after the
                    // last '\'. For example, "dir/whale.mp3" gives "whale.mp3", and a path with
                    // neither separator is used whole.
                    if (toPath != null) {
                        String path = toPath;
                        int index = path.lastIndexOf('/');
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            ++index;
                            path = path.substring(index);
                        }
                        title = path;
                    }

                    // The builder is shared, so the text and progress set here persist in later
                    // builds until they are overwritten. download resets only the text.
                    Notification notification = getNotificationBuilder().setContentText(title).setProgress((int) total, (int) downloaded, false).build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (active || cacheMap.hasItem(uri))) {
                    // The status is set to CANCELLED for any handled reply. The counter is
                    // released only when the reply is active or the URI is tracked.
                    cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                    if (active || isDownloading(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (active || cacheMap.hasItem(uri))) {
                    cacheMap.setStatus(uri, CacheItem.Status.ERROR);

                    // A downloader message is broadcast in EXTRA_FILE. Without one, broadcastError
                    // sends EXTRA_FILE empty.
                    String errString = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (errString != null && errString.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(AudioCacheService.BROADCAST_ERROR);
                        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(AudioCacheService.EXTRA_FILE, errString);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (active || isDownloading(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // AUDIOCACHESAVER RECEIVERS

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        /**
         * Replies for any file other than savingFileName are ignored. Every outcome clears
         * savingFileName so the same file can be saved again, and starts a load that was deferred
         * in pendingFileName. Only SAVED advances lastSaveTime, to the time the save started, so a
         * cancelled or failed save, or a change made while it ran, leaves hasChanged true.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    // For example, a save that starts at 900 followed by a change at 1000 sets
                    // lastSaveTime to 900 on SAVED, so hasChanged is still true because 1000 >
                    // 900.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // AUDIOCACHELOADER RECEIVERS

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean saved = false;
                        // Merging runs only for a file other than the current one that is
                        // registered. The loaded map absorbs the live items, becomes the live map,
                        // and is registered under currentFileName, which itself stays unchanged.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;

                                    if (cache != cacheMap && cacheMap != null) {
                                        cache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = cache;

                                    AudioCacheService.registerCache(currentFileName, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is ignored.
                                File file = getFileStreamPath(fileName);
                                String cachePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        public void onResult(boolean deleted) {}
                                    });
                                    deleteTask.execute(cachePath);
                                }

                                // Records the merged file as not found in preferences and drops
                                // its registry entry, so later lookups by that name return null.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(fileName);
                                }

                                saved = true;
                            }
                        }
                        if (saved) {
                            // Stamping a change makes hasChanged true, so the next saveIfChanged
                            // writes the merged content under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A plain load is applied only if its file is still current; a reply for a
                        // file switched away from is dropped, though it ends that file's load.
                        if (fileName.equals(currentFileName)) {
                            // With takeAllItems true, items collected while the load ran are
                            // merged into the loaded map, if it differs, rather than lost.
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // Stamped so that the merged result is saved by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                        else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation for the tracked load is broadcast and clears
                // loadingFileName.
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only recorded in preferences. For a plain
                // load of the tracked file, a generic error is broadcast and the load is cleared.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests produce no broadcast here.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Actions accepted by onStartCommand.
     */
    static final String ACTION_START = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.action.START";
    static final String ACTION_SAVE_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.action.LOAD_CACHE";
    static final String ACTION_SET_ITEM = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.action.SET_ITEM";
    static final String ACTION_DOWNLOAD = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.action.DELETE";

    /**
     * Cache file name extra, used both in start commands and in saver and loader replies.
     */
    static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.FILENAME";
    static final String EXTRA_ONLY_IF_CHANGED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.ONLY_IF_CHANGED";

    /**
     * Actions that this service sends through LocalBroadcastManager, so only receivers in this
     * process see them.
     */
    static final String BROADCAST_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.broadcast.DOWNLOADING";
    static final String BROADCAST_ALREADY_IN_CACHE = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.broadcast.ALREADY_IN_CACHE";
    static final String BROADCAST_DELETED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.broadcast.DELETED";
    static final String BROADCAST_STATUS_CHANGE = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.broadcast.STATUS_CHANGE";
    static final String BROADCAST_CANCELLED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.broadcast.ERROR";
    static final String BROADCAST_LOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.broadcast.LOADED";
    static final String BROADCAST_SAVED = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.AudioCache.broadcast.SAVED";

    /**
     * Extras carried on download, status and error broadcasts and on start commands.
     */
    static final String EXTRA_FROM_URI = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.TO_PATH";
    static final String EXTRA_FILE = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.FILE";
    static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.STATUS";
    static final String EXTRA_ERROR_MESSAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.ERROR_MESSAGE";
    static final String EXTRA_OVERWRITE = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.Free.Natural.Sounds.Ringtones.Effects.Whale.extra.AUTOPLAY_INTENT";

    /**
     * Built once on first use and reused, using the channel id created in onCreate. It is ongoing
     * and alerts only once, so progress updates do not alert repeatedly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                ;
        }
        return notificationBuilder;
    }

    /**
     * ArraySet ignores duplicates, so tracking the same URI twice leaves one entry.
     */
    private void trackDownload(String uri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(uri);
    }

    /**
     * This and the broadcast helpers below send through the local broadcast manager with
     * CATEGORY_DEFAULT.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an error with an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers here pass the item URI as fileName. It goes in EXTRA_FILE, and the message goes in
     * EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String fileName, String errString) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errString);
        intent.putExtra(AudioCacheService.EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download when a cached file already exists and no download is started.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DELETED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after the saver confirms the file that was being saved.
     */
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a plain load of the current file and after a successful merge.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_LOADED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, which carry the cache file name rather than a
     * URI.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_CANCELLED);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
