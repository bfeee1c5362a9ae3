/*
 * Lists what a client of the audio cache can ask of it, per uri: start or remove a download, and
 * read or change each item's state, progress, downloaded flag and file location.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it, through the binder of AudioCacheService.
 */
public interface CacheController {
    /**
     * AudioCacheMap calls this whenever an item's state is set, including through
     * setProgressAndState.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.ItemState status);
    }

    boolean requestDownload(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String uri);

    String getCacheDirectory();

    void setState(String uri, CacheItem.ItemState state);

    void setProgressAndState(String uri, int percentLoaded, CacheItem.ItemState state);

    void setProgress(String uri, int percentLoaded);

    void setDownloaded(String uri, boolean downloaded);

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    String getPath(String uri);

    String getFileName(String uri);
}
