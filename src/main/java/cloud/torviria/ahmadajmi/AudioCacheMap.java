/*
 * Holds one cache entry per episode URL in an access-ordered LinkedHashMap, so reads as well as
 * writes count as use and the least recently used entry sits first. Inserting past the capacity
 * evicts that first entry and deletes its downloaded file, if it has one. Entries can be merged
 * from another map and written to or read from a private app file in one fixed binary layout.
 * Listeners hear about evictions and state changes; they are volatile fields, so they can be
 * swapped from any thread without the lock.
 */
package cloud.torviria.ahmadajmi;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by URL, the least recently used first. Past the capacity the
 * eldest entry is dropped and its downloaded file deleted. Its methods are synchronized: the
 * loader, saver and updater services read and write it on their worker threads.
 */
public class AudioCacheMap {

    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String filepath, boolean removed);
    }

    /**
     * Stands for "no cache".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile EntryRemovalListener removalListener;
    public volatile AudioCacheApi.StatusListener statusListener;
    private final int capacity;
    /**
     * The third constructor argument true selects access order, so get() moves an entry to the end
     * while containsKey() and iteration leave the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    // Called after every put. For example, with capacity 2, a third distinct key
                    // makes size 3, and the entry touched longest ago is dropped.
                    if (size() <= capacity) return false;
                    String path = filePath(eldest.getValue());
                    // The file is deleted only for an entry marked cached whose file name is set;
                    // the listener learns whether the delete succeeded, and the entry is dropped
                    // either way.
                    if (eldest.getValue().cached && path.length() > 0) {
                        boolean removed = new File(path).delete();
                        EntryRemovalListener listener = removalListener;
                        if (listener != null) listener.onEntryRemoved(eldest.getKey(), path, removed);
                    }
                    return true;
                }
            };

    public AudioCacheMap(int capacity, EntryRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    /**
     * The app's own folder for podcasts on the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/"
                + Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * A file name for the URL: its last path segment, kept apart from other URLs' by the URL's
     * hash.
     */
    public String createFileName(String key) {
        // For a last segment of "ep 1(a).mp3" the name becomes the key's hash in hex, an
        // underscore, then "ep_1_a_.mp3"; a URL with no path segments yields just the hash and the
        // underscore.
        String name = Uri.parse(key).getLastPathSegment();
        return Integer.toHexString(key.hashCode()) + "_"
                + (name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    private String filePath(CacheItem item) {
        // An empty file name yields an empty path, which the eviction code takes to mean "no file
        // to delete".
        return item.fileName.length() > 0 ? getDirectory() + File.separator + item.fileName : "";
    }

    /**
     * Creating a missing entry is itself a put, so any setter on a new key can evict the eldest
     * entry.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Entries this map lacks are added; an entry downloaded there and not here is taken too.
     */
    public synchronized void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // The other map is copied under its own lock, so its entries cannot change during the loop
        // below.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> e : others.entrySet()) {
            CacheItem mine = items.get(e.getKey());
            // Copies are stored rather than the other map's CacheItem objects, so the two maps
            // never share entries; a download that exists only in the other map replaces a local
            // entry that has none.
            if (mine == null || (!mine.cached && e.getValue().cached)) {
                CacheItem copy = new CacheItem();
                copy.fileName = e.getValue().fileName;
                copy.state = e.getValue().state;
                copy.cached = e.getValue().cached;
                copy.progress = e.getValue().progress;
                items.put(e.getKey(), copy);
            }
        }
    }

    public synchronized CacheItem getItem(String key) {
        // Unknown keys get CacheItem.empty() rather than null, and are not added to the map.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        // Only the change test and the write happen under the lock; the listener is read once into
        // a local and called after the lock is released, and only when the state actually
        // differed.
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != state;
            item.state = state;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setProgress(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized String getFilePath(String key) {
        return filePath(getItem(key));
    }

    /**
     * Reads a cache file from the app's files; keys this map already holds keep their entries.
     */
    synchronized void load(Context context, String filename) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // File layout: an int count, then per entry the key, file name and state name as
            // modified UTF-8, a boolean for cached and an int for progress, the same order save
            // writes. A count of zero or less reads nothing.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                // An unknown state name makes valueOf throw IllegalArgumentException, which aborts
                // the rest of the load.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.cached = in.readBoolean();
                item.progress = in.readInt();
                // Entries arrive least recently used first, so the puts rebuild the saved order;
                // more entries than the capacity evict the earliest ones, deleting their files
                // like any eviction.
                if (!items.containsKey(key)) items.put(key, item);
            }
        }
    }

    /**
     * Writes the entries to a file among the app's files, the least recently used first.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Iterating an access-ordered map does not reorder it, so the file keeps the in-memory
            // order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue().fileName);
                out.writeUTF(e.getValue().state.name());
                out.writeBoolean(e.getValue().cached);
                out.writeInt(e.getValue().progress);
            }
        }
    }
}
