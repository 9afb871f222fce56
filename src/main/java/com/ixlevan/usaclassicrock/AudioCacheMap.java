package com.ixlevan.usaclassicrock;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cached audio files, keyed by the URI they were downloaded from. At most capacity items are
 * kept; adding one more drops the least recently used item and deletes its file.
 * Each item's file lies in getCacheDirectory() under a name no other item of the map has.
 * Saved as plain JSON: an array of {"key", "fileName", "state", "persistent", "size"}, least
 * recently used first.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String from, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheBinding.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            File file = new File(getCacheDirectory(), eldest.getValue().fileName);
            if (file.exists()) {
                boolean success = file.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), file.getPath(), success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Takes in the items of the other map; for a key both hold, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem from = entry.getValue();
                CacheItem item = new CacheItem();
                item.state = from.state;
                item.persistent = from.persistent;
                item.size = from.size;
                items.remove(entry.getKey());
                boolean renamed = isNameTaken(from.fileName, entry.getKey());
                item.fileName = renamed ? newName(entry.getKey()) : from.fileName;
                if (renamed) {
                    item.state = CacheItem.CacheState.NONE;
                    item.persistent = false;
                    item.size = 0;
                }
                items.put(entry.getKey(), item);
            }
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState status) {
        AudioCacheBinding.StatusListener listener = null;
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.state != status) {
                item.state = status;
                listener = statusListener;
            }
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void setItemPersistent(String key, boolean persistent) {
        itemFor(key).persistent = persistent;
    }

    public synchronized void setItemSize(String key, int bytes) {
        itemFor(key).size = bytes;
    }

    public void setItemSizeAndStatus(String key, int bytes, CacheItem.CacheState status) {
        setItemSize(key, bytes);
        setItemStatus(key, status);
    }

    /** A downloaded item stays so until its file is deleted. */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persistent;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public String getFilePath(String key) {
        return new File(getCacheDirectory(), getItemName(key)).getPath();
    }

    /**
     * The item's file name; for a key the map lacks, the last segment of its path, so that a file
     * name passed as the key gives that file's path.
     */
    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        return item == null ? baseName(key) : item.fileName;
    }

    /** The app's cache directory (java.io.tmpdir on Android) + "/audio". */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public String getTempPath(String key) {
        return getFilePath(key) + ".part";
    }

    public synchronized void setTempPath(String key, String path) {
        itemFor(key).tempPath = path;
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = newName(key);
            items.put(key, item);
        }
        return item;
    }

    private static String baseName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** The base name, numbered when another key holds it. */
    private String newName(String key) {
        String name = baseName(key);
        String candidate = name;
        for (int i = 1; isNameTaken(candidate, key); i++) {
            candidate = i + "_" + name;
        }
        return candidate;
    }

    private boolean isNameTaken(String name, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().fileName.equals(name) && !entry.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /** Writes the map to the app file of that name. */
    public void save(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("state", item.state.name()).put("persistent", item.persistent).put("size", item.size));
            }
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** Reads a map from the app file of that name; FileNotFoundException if there is none. */
    public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = o.getString("fileName");
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.persistent = o.getBoolean("persistent");
            item.size = o.getInt("size");
            map.items.put(o.getString("key"), item);
        }
        return map;
    }
}
