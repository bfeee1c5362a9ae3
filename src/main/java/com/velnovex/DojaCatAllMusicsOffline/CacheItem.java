package com.velnovex.DojaCatAllMusicsOffline;

/**
 * One file in an AudioCacheMap: the name it has in the map's directory, its state, how much of it
 * has been loaded and whether it is on disk.
 */
public class CacheItem {
    public enum ItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public ItemState state = ItemState.READY;
    public int percentLoaded;
    public boolean downloaded;

    /**
     * @return an item that stands for no item: no file name, READY and not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
