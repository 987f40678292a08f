/*
 * Thread-safe store of download entries keyed by track uri, backed by an insertion-ordered
 * LinkedHashMap that evicts the oldest entry once its size exceeds the capacity. Getters return
 * copies, so an entry changes only through the setters, which create a missing entry on first
 * write via item(). toJson turns the entries into a JSON array; fromJson rebuilds them with the
 * service's default capacity; merge folds in another map. Most methods lock the map, but setStatus
 * releases the lock before notifying statusListener.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Context;

import com.dorvarel.dj_remix_dangdut.offline.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache: entries by track uri. Beyond its capacity the oldest entry is dropped and
 * its downloaded file deleted; deleteCallback hears of it. Status changes go to statusListener.
 */
public class AudioCacheMap {
    /**
     * With capacity 0 every entry is removed right after it is inserted, so EMPTY holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteCallback {
        void onFileDeleted(String key, String filePath, boolean deleted);
    }

    public AudioCacheController.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // removeEldestEntry runs after each insertion; returning true drops the eldest entry,
        // which in insertion order is the key first added (re-putting a key keeps its place).
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 3, adding a fourth key gives size 4 > 3, so the first key
                // inserted is removed.
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // Only an entry marked downloaded with a non-empty path has a file to delete; the
                // callback gets the key, the path and whether File.delete succeeded.
                if (item.cached && item.filePath.length() > 0) {
                    boolean deleted = new File(item.filePath).delete();
                    // The field is read at eviction time, so a callback assigned after
                    // construction is still used.
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), item.filePath, deleted);
                    }
                }
                return true;
            }
        };
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener runs after the lock is released, and only when the stored status really
     * changed; setting the same status twice notifies once.
     */
    public void setStatus(String key, CacheStatus status) {
        boolean changed;
        synchronized (this) {
            // item() creates the entry if it is missing, so setting a status on an unknown key
            // adds it, and that can evict the oldest entry.
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).cached;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).cached = downloaded;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized void setFilePath(String key, String filePath) {
        CacheItem item = item(key);
        item.filePath = filePath;
        // fileName is always the last path element of filePath; for example, /d/audio/a-1.mp3
        // gives a-1.mp3.
        item.fileName = new File(filePath).getName();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * A path in the cache directory named after the uri's last segment that no file and no other
     * entry uses yet: "a.mp3", then "a-1.mp3", "a-2.mp3" and so on.
     */
    public synchronized String newFilePath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.length() == 0) {
            name = "track";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot whole as the base; for example, .mp3
        // gets suffixes as .mp3-1.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getAbsolutePath();
        // A path is taken only when no file exists there and no other key records it; the entry
        // for this key may already hold it.
        for (int n = 1; new File(path).exists() || isUsedByOther(key, path); n++) {
            path = new File(getDirectory(), base + "-" + n + extension).getAbsolutePath();
        }
        return path;
    }

    /**
     * The downloads folder in the app's private files.
     */
    public String getDirectory() {
        try {
            // The map holds no Context, so the Application is reached through
            // ActivityThread.currentApplication by reflection; a reflection failure becomes an
            // IllegalStateException.
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return new File(context.getFilesDir(), "audio").getAbsolutePath();
        }
        catch (ReflectiveOperationException err) {
            throw new IllegalStateException(err);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * Progress is written first and the status second, so a listener told of the new status reads
     * the new progress through getItem.
     */
    public void setProgressStatus(String key, int progress, CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes in the entries of another map; they replace entries of the same key here, except that
     * a downloaded file known only here is kept.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Works on copies of the other map's entries, so no entry object is shared between the two
        // maps.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            CacheItem theirs = entry.getValue();
            // Example: here downloaded with a file, there not downloaded: only status and progress
            // are taken, and this side keeps its path and flag. Every other case replaces or adds
            // the whole entry, which can trigger an eviction.
            if (mine != null && mine.cached && !theirs.cached) {
                mine.status = theirs.status;
                mine.progress = theirs.progress;
            }
            else {
                items.put(entry.getKey(), theirs);
            }
        }
    }

    /**
     * Entries are written in insertion order, which fromJson restores, so the eviction order
     * survives a save and a load; fileName is not stored because setFilePath derives it.
     */
    synchronized JSONArray toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("cached", item.cached);
            object.put("filePath", item.filePath);
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        return array;
    }

    /**
     * Each element needs key, cached, filePath, progress and a status naming a CacheStatus
     * constant. A missing field throws JSONException and an unknown status throws
     * IllegalArgumentException. An array longer than the default capacity evicts its earliest
     * entries while loading and deletes their files if they were downloaded.
     */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            String key = object.getString("key");
            map.setDownloaded(key, object.getBoolean("cached"));
            map.setFilePath(key, object.getString("filePath"));
            map.setProgressStatus(key, object.getInt("progress"), CacheStatus.valueOf(object.getString("status")));
        }
        return map;
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copies.put(entry.getKey(), copy(entry.getValue()));
        }
        return copies;
    }

    /**
     * Its only caller is the synchronized newFilePath, so it always runs under the map's lock.
     */
    private boolean isUsedByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callers must hold the lock; every caller is synchronized or inside synchronized(this).
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.filePath = item.filePath;
        copy.progress = item.progress;
        return copy;
    }
}
