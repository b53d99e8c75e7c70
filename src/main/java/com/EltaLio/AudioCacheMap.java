package com.EltaLio;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's entries, by track uri. It keeps at most its capacity of entries: adding one more
 * drops the entry used longest ago and deletes that entry's file. Saved as a JSON file by
 * AudioCacheSaver and read back by AudioCacheLoader.
 */
public class AudioCacheMap {

    /** Told when the map deleted a file of an entry it dropped. */
    public interface deleteAsyncListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /** The shared empty map, never filled. */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public CacheRequest.StatusListener statusListener;
    public deleteAsyncListener deleteListener;

    private final int capacity;
    /**
     * Access order: get and put move an entry to the end, so the first entry is the one used
     * longest ago, which trim relies on. containsKey leaves the order alone, so hasItem is not a
     * use, but getItem, isCached and getStatus are.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, deleteAsyncListener deleteListener) {
        // A capacity of 0 or less means no limit: trim never drops anything.
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Where the cached files are kept: the app's podcast folder on the external storage. */
    public String getDirectory() {
        // A fixed folder under the external storage root; it is not created here.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.EltaLio/files/Podcasts").getPath();
    }

    public synchronized boolean hasItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The entry of uri, or the empty item. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        // Never null. A uri with no entry gives the shared empty item, and no entry is added.
        return item != null ? item : CacheItem.getEmptyItem();
    }

    /** True when the uri's file was downloaded. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState status) {
        boolean changed;
        synchronized (this) {
            // obtain adds an entry for an unknown uri, so any setter can add one and push out the
            // eldest.
            CacheItem item = obtain(uri);
            changed = item.state != status;
            item.state = status;
        }
        // Read once and called outside the lock, and only on a real change, so the listener can
        // call back into the map.
        CacheRequest.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, status);
        }
        // trim takes its own lock and runs after this one is released.
        trim();
    }

    public void setDownloaded(String uri, boolean downloaded) {
        synchronized (this) {
            obtain(uri).downloaded = downloaded;
        }
        trim();
    }

    public void setSize(String uri, int size) {
        synchronized (this) {
            obtain(uri).size = size;
        }
        trim();
    }

    public void setPosition(String uri, int position) {
        synchronized (this) {
            obtain(uri).position = position;
        }
        trim();
    }

    public void updateItem(String uri, int size, CacheItem.CacheState status) {
        // Two steps, each of which trims; the status listener already sees the new size.
        setSize(uri, size);
        setStatus(uri, status);
    }

    /** The name of the uri's file, or "". */
    public synchronized String getFilename(String uri) {
        return getItem(uri).fileName;
    }

    /**
     * The path of the uri's file; for a name the map holds no entry for, the path of that file
     * name in the cache directory.
     */
    public synchronized String getPath(String uriOrFileName) {
        CacheItem item = uriOrFileName != null ? items.get(uriOrFileName) : null;
        // A key with no entry is taken as a file name as it stands. For example, "a.mp3" gives
        // <directory>/a.mp3. A null or empty name gives "".
        String name = item != null ? item.fileName : uriOrFileName;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /** Keeps the uri's file at path, a file in the cache directory. */
    public void setPath(String uri, String path) {
        synchronized (this) {
            // Only the file's name is kept and its folder dropped, so getPath always resolves into
            // getDirectory.
            obtain(uri).fileName = new File(path).getName();
        }
        trim();
    }

    /** A path for the uri's file, named after the uri's last segment and used by no other entry. */
    public synchronized String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and dash become "_", so "my
        // song.mp3" becomes "my_song.mp3". A uri with no segment gives "track".
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() == 0) {
            name = "track";
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // When another entry already uses the name, the uri's hash in hex is put in front of
            // it. Nothing is registered here.
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                name = Integer.toHexString(uri.hashCode()) + "_" + name;
                break;
            }
        }
        return new File(getDirectory(), name).getPath();
    }

    /** Takes over the entries of other; where both know a uri, other's entry wins. */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and put under this lock, so the two locks are never
        // held at once, even when two maps merge each other.
        Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // put counts as a use, so the merged entries become the most recent, in other's
                // order.
                items.put(entry.getKey(), entry.getValue());
            }
        }
        trim();
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Drops the entries used longest ago beyond the capacity, deleting their files. */
    private void trim() {
        List<String[]> dropped = new ArrayList<String[]>();
        synchronized (this) {
            while (capacity > 0 && items.size() > capacity) {
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                items.remove(eldest.getKey());
                // Only downloaded entries have a file to delete.
                if (eldest.getValue().downloaded) {
                    dropped.add(new String[] { eldest.getKey(), new File(getDirectory(), eldest.getValue().fileName).getPath() });
                }
            }
        }
        // Deletion starts after the lock is released, one FileDeleteTask per file; the listener is
        // read when the result comes.
        for (final String[] entry : dropped) {
            new FileDeleteTask(new FileDeleteTask.DeleteTaskListener() {
                @Override
                public void onResult(boolean success) {
                    deleteAsyncListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(entry[0], entry[1], success);
                    }
                }
            }).execute(entry[1]);
        }
    }

    /** Writes the entries to file as JSON. */
    void write(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("state", item.state.name())
                            .put("fileName", item.fileName)
                            .put("downloaded", item.downloaded)
                            .put("size", item.size)
                            .put("position", item.position));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Written to ".part" and then renamed, so a failure while writing leaves the old file
        // whole. A failed rename throws.
        File part = new File(file.getPath() + ".part");
        FileOutputStream out = new FileOutputStream(part);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!part.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }

    /** The whole of a UTF-8 text file. */
    static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoded only after the whole file is read, so a multi-byte character split across
        // buffers comes out whole.
        return bytes.toString("UTF-8");
    }

    /** The map saved in file. */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        String text = readText(file);
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // An unknown or missing state or uri makes the whole file unreadable
                // (IOException). Other missing fields become "", false or 0.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.fileName = o.optString("fileName");
                item.downloaded = o.optBoolean("downloaded");
                item.size = o.optInt("size");
                item.position = o.optInt("position");
                // Entries are put in file order, and write saves them eldest first, so the use
                // order survives a round trip. No trim runs here, so a file longer than the
                // capacity stays over it until the next change.
                map.items.put(o.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
        return map;
    }
}
