/*
 * Marks one key as downloaded in a named cache file and writes that file back, on a worker thread
 * in the foreground. When AudioCacheService has the map registered, that in-memory map is updated
 * and saved; otherwise the map is first read from the file. The result is a local broadcast: SAVED
 * with the path and the autoplay extras passed through, or ERROR. Both carry KEY.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finishes a download for a cache file that is no longer the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file. Broadcasts
 * SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    /**
     * Started through startForegroundService, so it goes into the foreground at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.KEY");
        String path = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.PATH");
        // The broadcast starts as ERROR and is switched to SAVED only after the write succeeds.
        // Any IOException or JSONException therefore leaves ERROR, without the PATH and autoplay
        // extras.
        Intent broadcast = new Intent("com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                // A missing file throws FileNotFoundException, which is an IOException, so it ends
                // in ERROR.
                try (InputStream in = openFileInput(filename)) {
                    cacheMap.readFrom(in);
                }
            }
            // Only the name part of PATH is kept, because the map joins file names with its own
            // directory.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // The whole map is rewritten, not just this entry.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
            }
            broadcast.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.PATH", path);
            broadcast.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY", false));
            broadcast.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY_INTENT"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
