/*
 * Loads one saved cache file on a worker thread into a new AudioCacheMap and, only when the whole
 * file parses, registers it with AudioCacheService under that file name. The result goes out as a
 * local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The broadcast carries the
 * file name and passes the request's MERGE_AND_DELETE flag through unchanged for the receiver to
 * act on.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap(FILENAME, map). Broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the intent's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
        String result = "ERROR";
        try (InputStream in = openFileInput(filename)) {
            // The map's capacity already applies while reading. With a capacity of 2 and three
            // entries in the file, the first entry is evicted, and if it was downloaded its file
            // is deleted.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            cacheMap.readFrom(in);
            AudioCacheService.putCacheMap(filename, cacheMap);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.velnovex.DojaCatAllMusicsOffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME", filename);
        broadcast.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
