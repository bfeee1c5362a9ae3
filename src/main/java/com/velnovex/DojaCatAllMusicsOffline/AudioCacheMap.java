package com.velnovex.DojaCatAllMusicsOffline;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached files of one cache file, by uri. It holds at most its capacity: past it the least
 * recently used item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * Stands for no map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder in the app's own storage that holds the cached files. AudioCacheService sets it
     * when it is created.
     */
    static String directory;

    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    // In access order, so the eldest entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            boolean full = size() > capacity;
            if (full && eldest.getValue().downloaded) {
                String path = new File(directory, eldest.getValue().fileName).getPath();
                File file = new File(path);
                boolean success = file.delete() || !file.exists();
                if (deleteListener != null) {
                    deleteListener.onDeleted(eldest.getKey(), path, success);
                }
            }
            return full;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * A setter on an unknown uri creates its item.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem.ItemState state) {
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * @return a new file name that keeps the extension of the uri's last path segment.
     */
    public String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = (name == null) ? -1 : name.lastIndexOf('.');
        return UUID.randomUUID() + (dot < 0 ? "" : name.substring(dot));
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return (item != null && item.downloaded);
    }

    /**
     * @return the directory joined with the item's file name, or "" while it has none.
     */
    public synchronized String getPath(String uri) {
        String fileName = getFileName(uri);
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item.fileName : "";
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    public synchronized void setState(String uri, CacheItem.ItemState state) {
        item(uri).state = state;
        changed(uri, state);
    }

    public synchronized void setProgress(String uri, int percentLoaded) {
        item(uri).percentLoaded = percentLoaded;
    }

    public synchronized void setProgressAndState(String uri, int percentLoaded, CacheItem.ItemState state) {
        item(uri).percentLoaded = percentLoaded;
        setState(uri, state);
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Adds the other map's items that this one lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array of
     * {"uri": ..., "fileName": ..., "downloaded": ...}.
     */
    synchronized void writeTo(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("fileName", entry.getValue().fileName)
                    .put("downloaded", entry.getValue().downloaded));
        }
        out.write(array.toString(2).getBytes("UTF-8"));
    }

    synchronized void readFrom(InputStream in) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            text.append(line).append('\n');
        }
        JSONArray array = new JSONArray(text.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = item(object.getString("uri"));
            item.fileName = object.optString("fileName");
            item.downloaded = object.optBoolean("downloaded");
        }
    }
}
