package com.Free.Natural.Sounds.Ringtones.Effects.Whale;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * The audio cache: a CacheItem for each URI, oldest first. Past its capacity the oldest item is
 * dropped and its cached file deleted, which deleteListener hears of; every status change goes to
 * statusListener. The saver's worker thread reads a map while the service changes it, so the items
 * are only touched under the map's lock.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String uri, String toPath, boolean deleted);
    }

    /**
     * Holds nothing: with no room, each item is dropped as soon as it is added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile ItemStatusListener.ItemStatusCallback statusListener;
    volatile DeleteListener deleteListener;

    /**
     * Needs no Context: Android points java.io.tmpdir at the app's cache directory.
     */
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                if (item.cached && item.filePath.length() > 0) {
                    boolean deleted = new File(item.filePath).delete();
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null ? item : CacheItem.empty());
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    /**
     * Names a URI's file after its hash, keeping the extension of its last segment: for example
     * "http://host/a/song.mp3" gives its hash in hex followed by ".mp3".
     */
    public String createFileName(String uri) {
        String segment = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        return Integer.toHexString(uri.hashCode()) + (dot >= 0 ? segment.substring(dot) : "");
    }

    /**
     * The file is then looked for in this map's directory.
     */
    public synchronized void setFileName(String uri, String fileName) {
        CacheItem item = item(uri);
        item.fileName = fileName;
        item.filePath = new File(directory, fileName).getPath();
    }

    public synchronized void setPath(String uri, String path) {
        CacheItem item = item(uri);
        item.filePath = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    /**
     * AudioCacheUpdater's name for setCached.
     */
    public void setDownloaded(String uri, boolean downloaded) {
        setCached(uri, downloaded);
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        ItemStatusListener.ItemStatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setProgressStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    /**
     * Takes in the other map's items that this one lacks, and those it holds uncached that the
     * other has cached.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || (!item.cached && entry.getValue().cached)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Reads the items that save wrote to the file called name in the app's private files. A
     * missing file throws FileNotFoundException; a cancel stops between items.
     */
    public void load(Context context, String name, AudioCacheTask task) throws IOException {
        JSONObject json;
        try (InputStream in = context.openFileInput(name)) {
            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (JSONException | NoSuchElementException e) {
            throw new IOException("Unreadable cache file " + name, e);
        }
        for (Iterator<String> uris = json.keys(); uris.hasNext() && !task.isCancelled(); ) {
            String uri = uris.next();
            JSONObject entry = json.optJSONObject(uri);
            CacheItem item = new CacheItem();
            item.fileName = entry.optString("fileName");
            item.filePath = entry.optString("filePath");
            item.cached = entry.optBoolean("cached");
            item.status = CacheItem.Status.valueOf(entry.optString("status", CacheItem.Status.READY.name()));
            item.progress = entry.optInt("progress");
            synchronized (this) {
                items.put(uri, item);
            }
        }
    }

    /**
     * Writes the items, as JSON, to the file called name in the app's private files; a cancel
     * before the file is written leaves it as it was.
     */
    public void save(Context context, String name, AudioCacheTask task) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("fileName", item.fileName)
                            .put("filePath", item.filePath)
                            .put("cached", item.cached)
                            .put("status", item.status.name())
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (task.isCancelled()) {
            return;
        }
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}
