/*
 * Keeps one current AudioCacheMap of audio items and drives download, save, load and delete work
 * through separate helper services, reacting to their results through in-process local broadcasts.
 * Work arrives as onStartCommand intents or as CacheController calls: download starts a
 * FileDownloader, whose DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR broadcasts update
 * item state, the progress notification and a count of active downloads. Saves and loads run in
 * AudioCacheSaver and AudioCacheLoader, with maps made reachable by filename through a static
 * registry, and savingFilename and loadingFilename stopping a second start for the same file. When
 * the last counted download ends, the map is saved if it changed since the last save, and the
 * foreground notification is removed. Every item status change is rebroadcast as STATUS_CHANGE and
 * stamps the change time that decides whether a save is due.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service manages AudioCacheMap objects for individual cache files,
 * downloads audio files into the cache and deletes them again.
 * <p/>
 * While downloads are running, a notification will stay in the
 * notification bar.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry from cache filename to map, shared by every instance in the process and read
     * back through getCacheMap. It is created on the first putCacheMap; ConcurrentHashMap accepts
     * neither null keys nor null values, which is why putCacheMap turns a null map into a remove
     * and skips empty names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * @return the number of cache items to allow in an AudioCacheMap.
     */
    static int cacheSize() {
        // Fixed capacity passed to every AudioCacheMap this class constructs, both at field
        // initialisation and in onCreate and switchCache.
        return 1024;
    }

    /**
     * Records in the private "AudioCacheService" preferences a true flag under "notfound_"
     * followed by the filename, so "songs.cache" is stored as "notfound_songs.cache". Null or
     * empty names are ignored, and apply() writes asynchronously. It is called after a
     * merge-and-delete load consumes a file and when such a load reports FILE_NOT_FOUND.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        String preferenceName = "notfound_" + filename;
        editor.putBoolean(preferenceName, true);
        editor.apply();
    }

    /**
     * Makes an AudioCacheMap available under the given filename.
     *
     * @param fileName the filename of the AudioCacheMap you wish to provide access to.
     * @param cacheMap the AudioCacheMap that is being provided, or replaced, or null if
     *                 the AudioCacheMap should be released.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        // An empty or null name is dropped so no entry can be stored or removed under it.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // Lazy creation; until the first put, getCacheMap treats the missing registry as empty and
        // returns null.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMap != null) {
            // Providing an AudioCacheMap.
            cacheMaps.put(fileName, cacheMap);
        } else {
            // Releasing an AudioCacheMap.
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Access an AudioCacheMap that may have been put previously by
     * putCacheMap(filename, map).
     *
     * @param fileName the filename of the AudioCacheMap to access.
     * @return the AudioCacheMap, or null if none has been provided.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        // Null is returned for a null or empty name, before any put, or when nothing is registered
        // under the name; callers such as switchCache use null to decide whether to create and
        // load a new map.
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(fileName);
        }
        return result;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted as running. Each queued download adds one in
     * startForegroundNotification; each DOWNLOADED, CANCELLED or ERROR result for a tracked or
     * current-cache uri subtracts one. It is clamped at 0, and reaching 0 triggers saveIfChanged
     * and stopForeground. Example: two queued downloads give 2; the first finishing gives 1; the
     * second gives 0 and saves.
     */
    private int activeDownloads;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set back to null whenever it empties, so every reader checks for null first; isPending
     * relies on this.
     */
    private Set<String> downloadingUrls; // Set of URLs currently downloading.
    /**
     * Filename of the map now in use, empty until switchCache runs. It is the fallback for
     * SAVE_CACHE and LOAD_CACHE without a filename, and download stamps it into each request as
     * AUDIO_CACHE_FILENAME so results can be matched to this map.
     */
    String currentFilename = "";
    /**
     * Filename of the save in flight, or empty when none; it is null until onCreate registers the
     * saver receiver. Saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty when none; it is null until onCreate registers the
     * loader receiver. load refuses to start a second load for the same name.
     */
    private String loadingFilename;
    /**
     * Filename whose load waits for the running save; every saver outcome loads it and clears it,
     * and load clears it when it starts that same file.
     */
    private String pendingFilename = "";
    private long lastChangeTime; // Can be compared to lastSaveTime.
    private long lastSaveTime; // Can be compared to lastChangeTime.
    /**
     * Becomes lastSaveTime on a SAVED result. Example: a save starts at t=1000 and a status change
     * at t=1200 stamps lastChangeTime; after SAVED, lastSaveTime is 1000, so 1200 > 1000 still
     * reports unsaved changes.
     */
    private long saveStartTime; // When the save in savingFilename started.
    /**
     * Given to every map this service adopts. A successful deletion becomes a DELETED broadcast; a
     * failure becomes an ERROR broadcast whose message is the localized unable_to_delete_file text
     * built with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                String errorMsg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(uri, errorMsg);
            }
        }
    };
    /**
     * Current map, created at construction so it exists before onCreate. It is replaced by
     * switchCache and by the merge-and-delete load, and set to null in onDestroy, which is why the
     * CacheController methods below all check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.cacheSize(), deleteListener);
    private CacheController.StatusListener statusListener;
    /**
     * Installed as the status listener of whichever map is current. Each change stamps
     * lastChangeTime, sends STATUS_CHANGE with the enum name under STATUS and the uri under FILE,
     * and then calls the optional statusListener.
     */
    private CacheController.StatusListener statusForwarder = new CacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.ItemState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.STATUS", status.name());
            intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            // Reads the field once into a local so the null check and the call use the same value.
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Saves the current map under currentFilename only when a change is newer than the last
     * completed save. With an empty currentFilename startSaver returns without doing anything.
     */
    private void saveIfChanged() {
        boolean changed = hasChangedSinceSave();
        if (changed) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Time stamps are relative to system time and should only be
     * compared to other System.currentTimeMillis style time stamps.
     *
     * @return true if changes have been made since the last time the cache map
     * was saved. Otherwise false.
     */
    private boolean hasChangedSinceSave() {
        // Both times start at 0, so a fresh service reports no changes until a status change or a
        // load stamps lastChangeTime.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so each PROGRESS update changes only text and progress on the same
     * builder and any earlier values persist until overwritten. The "audio_cache" id matches the
     * channel onCreate creates on API 26 and later; setOnlyAlertOnce stops repeated updates from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Registers the map under the filename before starting AudioCacheSaver, because the intent
     * carries only the filename and the map is reachable by that name through getCacheMap. A
     * request for the same name as the save in flight is dropped; a different name overwrites
     * savingFilename, after which the earlier save's result is ignored.
     * ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
     * startService below.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            // Already saving this one.
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, cacheMap);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The set ignores duplicates, so tracking a uri twice leaves one entry; it is recreated here
     * after being nulled when emptied.
     */
    private void trackDownload(String uri) {
        if (downloadingUrls == null) {
            downloadingUrls = new ArraySet<String>();
        }
        downloadingUrls.add(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this instance; since onUnbind returns true,
        // Android calls onRebind instead of onBind for later binds.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * When the service is created, it sets itself up to start listening for
     * events from the FileDownloader, AudioCacheSaver, AudioCacheLoader and
     * AudioCacheUpdater.
     */
    @Override
    public void onCreate() {
        // Setup order matters: the broadcast manager is needed by every receiver registered below
        // and by the status forwarder.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // download calls NetworkUtils.isAvailable, which is given the application context here
        // before any download can run.
        NetworkUtils.context = getApplicationContext();
        // Points the static AudioCacheMap directory at an "audio" folder inside the app's private
        // files directory; download creates the folder with mkdirs before each request.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; earlier versions ignore the channel id
        // given to the builder. The channel is low importance, without lights, vibration or badge,
        // and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally created the map already; this covers it being null or the
        // shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.cacheSize(), deleteListener);
        }
        // Without this, status changes of the initial map would neither stamp lastChangeTime nor
        // be rebroadcast.
        cacheMap.statusListener = statusForwarder;
        // The null checks register each receiver once per instance. Each filter adds
        // CATEGORY_DEFAULT because an intent matches only if every category it carries is also in
        // the filter.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.velnovex.DojaCatAllMusicsOffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Starting from empty means no save is treated as running, so the first startSaver and
            // any matching result compare against a known value.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.velnovex.DojaCatAllMusicsOffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Starting from empty lets the first load proceed and makes loader results for unknown
            // names fall through.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    /**
     * When the service is being shut down it unregisters its receivers and
     * saves the cache map if it has changed.
     */
    @Override
    public void onDestroy() {
        // Receivers go first, so results of saves started later in this method, including the one
        // from saveIfChanged, never reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts a save of the current map under currentFilename if it changed since the last
        // save; with an empty currentFilename nothing is written.
        saveIfChanged();
        // Detaching both listeners stops the map, which may stay reachable through the static
        // registry, from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only delegates; the cached map is kept in memory.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START and SET_ITEM only ensure the service is running.
        // START_NOT_STICKY tells Android not to recreate the service with a null intent after
        // killing it.
        final String action = intent.getAction();
        if (action.equals("com.velnovex.DojaCatAllMusicsOffline.AudioCache.action.START")) {
            // Nothing to do here.
        } else if (action.equals("com.velnovex.DojaCatAllMusicsOffline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename; if both are empty, save
            // and load ignore the empty name.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED true the save is skipped unless hasChangedSinceSave holds; for
            // example, with both times still 0 nothing is saved. Without the extra the save always
            // starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.velnovex.DojaCatAllMusicsOffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // load itself drops a repeat request while the same file is still loading.
            load(filename);
        } else if (action.equals("com.velnovex.DojaCatAllMusicsOffline.AudioCache.action.SET_ITEM")) {
            // Nothing to do here.
        } else if (action.equals("com.velnovex.DojaCatAllMusicsOffline.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY", false);
            // The pending intent is optional and is carried through the download request so
            // playback can start once the file arrives.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.velnovex.DojaCatAllMusicsOffline.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI");
            // delete ignores uris that are not marked downloaded.
            delete(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again.
        return true;
    }

    /**
     * Unlike saveIfChanged, this saves regardless of whether anything changed.
     */
    final void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Makes the map for filename current. If none is registered, a new empty map becomes current
     * and registered, and a load is started to fill it; the old map is not merged in that path.
     * Otherwise the registered map takes this service's listeners, receives the old map's entries
     * when migrateOld is set and it is a different object, and becomes current. Example: switching
     * to "b.cache" with nothing registered creates and registers an empty map and calls
     * load("b.cache"). currentFilename changes in both paths.
     */
    final void switchCache(String filename, boolean migrateOld) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.cacheSize(), deleteListener);
            this.cacheMap.statusListener = statusForwarder;
            putCacheMap(filename, this.cacheMap);
            load(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusForwarder;
            if (migrateOld && this.cacheMap != null && cacheMap != this.cacheMap) {
                // Migrate the old AudioCacheMap.
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader with only the filename; results come back as LOADED, FILE_NOT_FOUND,
     * CANCELLED or ERROR broadcasts handled by AudioCacheLoaderReceiver. A repeat request for the
     * file already loading is dropped.
     */
    final void load(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            // Already loading this one.
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Clearing a matching pending name here keeps the saver receiver from starting the same
        // load again once the save ends.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    final boolean isPending(String uri) {
        // True only for uris added by trackDownload and not yet removed by a result handler; null
        // uris and a null set give false.
        return (downloadingUrls != null && uri != null && downloadingUrls.contains(uri));
    }

    /**
     * All broadcast helpers send through LocalBroadcastManager, so only receivers in this process
     * see them; uri and path travel as FROM_URI and TO_PATH.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI", uri);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI", uri);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads; the FILENAME extra names the cache file concerned.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI", uri);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with FILE set to "" and no ERROR_MESSAGE, unlike broadcastErrorMessage below.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each call counts one more running download. Calling startForeground again with the same id
     * replaces the notification, and PROGRESS updates post under that same id through
     * notificationManager.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the part after the last separator. Example: "/data/app/files/audio/track1.mp3" gives
     * "track1.mp3". A backslash is looked for only when there is no forward slash, so
     * "C:\music\song.mp3" gives "song.mp3"; a name without separators is returned whole, and null
     * gives "".
     */
    private static String fileNameOf(String fullyQualifiedName) {
        String result = "";
        if (fullyQualifiedName != null) {
            int lastSlash = fullyQualifiedName.lastIndexOf('/');
            if (lastSlash < 0) {
                lastSlash = fullyQualifiedName.lastIndexOf('\\');
            }
            if (lastSlash >= 0) {
                // Strip off the slash.
                fullyQualifiedName = fullyQualifiedName.substring(lastSlash + 1);
            }
            result = fullyQualifiedName;
        }
        return result;
    }

    /**
     * Applies FileDownloader results to the current map. A result counts as the current cache when
     * its AUDIO_CACHE_FILENAME equals currentFilename; otherwise it is applied only if the current
     * map already holds the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentCache;
            String audioCacheFilename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUDIO_CACHE_FILENAME");
            // A null filename, or one stamped before switching caches, makes currentCache false.
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
                currentCache = true;
            } else {
                currentCache = false;
            }
            if ("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Results without a uri, or for items unknown to this map that came from
                    // another cache file, are skipped.
                    if (currentCache || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TO_PATH");
                        // The state change goes through statusForwarder, which stamps
                        // lastChangeTime and sends STATUS_CHANGE before the DOWNLOADING
                        // rebroadcast below.
                        cacheMap.setState(uri, CacheItem.ItemState.DOWNLOADING);
                        // Tracking here also makes isPending true for downloads announced by the
                        // downloader itself.
                        trackDownload(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TO_PATH");
                        // The downloaded flag is set before the DOWNLOADED state, so status
                        // listeners reacting to the state change already see the item as
                        // downloaded.
                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setState(uri, CacheItem.ItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled pending intent is ignored so that the bookkeeping below
                            // still runs.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the uri is removed from downloadingUrls, since removing
                        // it first would make isPending false.
                        boolean followUp = currentCache || isPending(uri);
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        // Only downloads from the current cache or tracked uris give back their
                        // count. When the count reaches 0 the changed map is saved and
                        // stopForeground(true) removes the notification.
                        if (followUp) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download stamped with another cache file is handed to AudioCacheUpdater,
                    // together with all original extras plus the cache filename, KEY and PATH, so
                    // that file's record can be updated. This needs the filename, uri and path all
                    // non-empty, and the outcome returns as an AudioCacheUpdater broadcast.
                    if (!currentCache) {
                        String path = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && uri != null && uri.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.KEY", uri);
                            updaterIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the shared notification with the target file's name and byte progress;
            // missing extras default to 0. The count and tracked set are untouched.
            if ("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.hasItem(uri)) {
                        long bytesDownloaded = intent.getLongExtra("com.velnovex.DojaCatAllMusicsOffline.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TOTAL_BYTES", 0L);
                        String fileName = "";
                        String outFile = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TO_PATH");
                        if (outFile != null) {
                            fileName = fileNameOf(outFile);
                        }
                        // Both byte counts are cast to int for setProgress; the bar is determinate
                        // with max totalBytes.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) bytesDownloaded, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // The item becomes CANCELLED, which is rebroadcast only as a STATUS_CHANGE, and the
            // same count release as for DOWNLOADED follows.
            if ("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.hasItem(uri)) {
                        cacheMap.setState(uri, CacheItem.ItemState.CANCELLED);
                        // Releases the count only for the current cache or a tracked uri, matching
                        // the rule used for DOWNLOADED.
                        if (currentCache || isPending(uri)) {
                            if (downloadingUrls != null) {
                                downloadingUrls.remove(uri);
                                if (downloadingUrls.isEmpty()) {
                                    downloadingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.velnovex.DojaCatAllMusicsOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (currentCache || cacheMap.hasItem(uri)) {
                        // State is set before the error broadcast, so STATUS_CHANGE reaches
                        // listeners first.
                        cacheMap.setState(uri, CacheItem.ItemState.ERROR);
                        String errorMessage = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.ERROR_MESSAGE");
                        // A non-empty message is sent under ERROR_MESSAGE with the uri under
                        // FILE. Otherwise a generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        // Same release as for CANCELLED: untrack, decrement, and at 0 save and
                        // leave the foreground.
                        if (currentCache || isPending(uri)) {
                            if (downloadingUrls != null) {
                                downloadingUrls.remove(uri);
                                if (downloadingUrls.isEmpty()) {
                                    downloadingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save in flight only. Every outcome clears
     * savingFilename and starts a waiting load; only SAVED moves lastSaveTime, so after a cancel
     * or error the next saveIfChanged still finds changes and tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
                // Results for any filename other than the one being saved are ignored.
                // lastSaveTime is the time the save started, so a change made while it ran still
                // counts as unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velnovex.DojaCatAllMusicsOffline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    // The waiting load starts only after the save ends, whatever its outcome.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Cancelled saves are reported with the filename; lastSaveTime is left
                    // unchanged.
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save sends the generic error with empty FILE.
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is applied only when its filename is still
     * currentFilename; a MERGE_AND_DELETE load folds another cache file into the current data and
     * then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, the map registered under the loaded name takes the
                    // listeners, receives the current map's entries, becomes current and is
                    // registered under currentFilename. The source file in the app's private files
                    // directory is deleted with the result ignored, marked not found, and dropped
                    // from the registry. This only runs for a name other than currentFilename that
                    // has a registered map.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusForwarder;
                                if (cacheMap != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null) {
                                        // Migrate the old AudioCacheMap.
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                AudioCacheService.putCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the same place the cache file is checked for
                                // existence before deletion.
                                File loadFile = getFileStreamPath(filename);
                                String loadPath = loadFile.getAbsolutePath();
                                if (loadFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    }).execute(loadPath);
                                }
                                // The not-found flag is recorded whether or not the file existed.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        // Stamping the change time makes the merged data count as unsaved, so the
                        // next saveIfChanged writes it under currentFilename.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // Adopts the map registered under filename, merging in entries from the
                        // map that was in use, and keeps currentFilename unchanged.
                        switchCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // The loaded and merged data counts as changed, so it will be saved again
                        // on the next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
                // Cancellation is reported only for the load in flight, which it also clears.
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.MERGE_AND_DELETE", false);
                // A missing source file for a merge only records the not-found flag; a missing
                // file on a plain load sends the generic error and clears the load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.MERGE_AND_DELETE", false);
                // Errors of merge-and-delete loads are dropped without a broadcast; plain load
                // errors clear the load in flight.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater outcomes for downloads that belonged to another cache file; the
     * uri arrives under KEY and the path under PATH, as FileDownloaderReceiver put them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.PATH");
                    // Autoplay is triggered here, after the other cache file has been updated,
                    // with a cancelled pending intent ignored.
                    boolean autoplay = intent.getBooleanExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Checked before removal for the same reason as in FileDownloaderReceiver:
                    // removal first would make isPending false.
                    boolean followUp = isPending(uri);
                    if (followUp) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            }
            // Cancelled and failed updates send no broadcast of their own; for tracked uris they
            // only untrack and release the count, saving and leaving the foreground at 0.
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.velnovex.DojaCatAllMusicsOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.velnovex.DojaCatAllMusicsOffline.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(uri);
                            if (downloadingUrls.isEmpty()) {
                                downloadingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean requestDownload(String uri) {
        // Shorthand for a download without overwrite, autoplay or pending intent.
        return download(uri, false, false, null);
    }

    /**
     * Invoke whenever a new file is ready to start downloading.
     *
     * @param uri            The address of the file to acquire.
     * @param overwrite      true if the file should be downloaded even if it is already cached.
     * @param autoplay       true to automatically start playback once the file is downloaded.
     * @param autoplayIntent the intent sent for autoplay, or null.
     * @return true if the download was queued, is already running or the file is
     * already in the cache; false otherwise.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A uri already tracked returns true at once without a second request.
        boolean result = false;
        if (isPending(uri)) {
            result = true;
        } else {
            if (cacheMap != null) {
                if (uri != null && uri.length() > 0) {
                    // Queues when overwrite is set or the item is not marked downloaded. Example:
                    // overwrite false, marked downloaded and the file exists gives READY, an
                    // ALREADY_IN_CACHE broadcast and true without touching the network. If the
                    // file is missing, the download is queued anyway.
                    boolean queueDownload = overwrite || !cacheMap.isDownloaded(uri);
                    if (!queueDownload) {
                        String audioPath = cacheMap.getPath(uri);
                        File audioFile = new File(audioPath);
                        if (audioFile.exists()) {
                            result = true;
                            cacheMap.setState(uri, CacheItem.ItemState.READY);
                            broadcastAlreadyInCache(uri, audioPath);
                        }
                    }
                    if (!result) {
                        // Without a network the call returns false and leaves the item and the
                        // count unchanged; with a null map or empty uri it also returns false.
                        if (NetworkUtils.isAvailable()) {
                            result = true;
                            cacheMap.setState(uri, CacheItem.ItemState.QUEUED);
                            File audioFolder = new File(cacheMap.getDirectory());
                            // mkdirs makes sure the target folder exists; its false result for an
                            // existing folder is ignored.
                            audioFolder.mkdirs();
                            // The generated name is stored before getPath is read, so TO_PATH
                            // points to the new file.
                            String fileName = cacheMap.generateFileName(uri);
                            cacheMap.setFileName(uri, fileName);
                            Intent downloadIntent = new Intent(this, FileDownloader.class);
                            downloadIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.FROM_URI", uri);
                            downloadIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TO_PATH", cacheMap.getPath(uri));
                            downloadIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.ACCEPT_HEADER", "audio/*");
                            downloadIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY", autoplay);
                            // Lets FileDownloaderReceiver tell whether each result belongs to the
                            // map that was current when the download began.
                            downloadIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                            downloadIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null) {
                                downloadIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                            }
                            downloadIntent.putExtra("com.velnovex.DojaCatAllMusicsOffline.extra.OVERWRITE", false);
                            ArrayList<String> badMimeTypes = new ArrayList<String>();
                            badMimeTypes.add("text/html");
                            downloadIntent.putStringArrayListExtra("com.velnovex.DojaCatAllMusicsOffline.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                            // Only a queued download goes into the foreground and counts in
                            // activeDownloads.
                            startForegroundNotification(getNotificationBuilder()
                                    .setContentText("")
                                    .build());
                            startService(downloadIntent);
                            // Tracking lets repeated calls for this uri return true early and lets
                            // the result handlers release the count.
                            trackDownload(uri);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final String getCacheDirectory() {
        // After onDestroy the map is null, so this and the accessors below return "", false or an
        // empty item instead of reaching into it.
        String cacheDirectory = "";
        if (cacheMap != null) {
            cacheDirectory = cacheMap.getDirectory();
        }
        return cacheDirectory;
    }

    @Override
    public final void setState(String uri, CacheItem.ItemState state) {
        // Setting state through the map routes the change through statusForwarder, which stamps
        // lastChangeTime and broadcasts STATUS_CHANGE.
        if (cacheMap != null) {
            cacheMap.setState(uri, state);
        }
    }

    @Override
    public final void setProgressAndState(String uri, int percentLoaded, CacheItem.ItemState state) {
        if (cacheMap != null) {
            cacheMap.setProgressAndState(uri, percentLoaded, state);
        }
    }

    @Override
    public final void setProgress(String uri, int percentLoaded) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, percentLoaded);
        }
    }

    @Override
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    /**
     * Returns true as soon as deletion is attempted; the outcome arrives later as a DELETED or
     * ERROR broadcast. Returns false when the uri is not marked downloaded.
     */
    @Override
    public final boolean delete(String uri) {
        // With a null or empty path, true is returned though nothing changes. A missing file is
        // marked not downloaded and READY at once, with no DELETED broadcast.
        boolean result = false;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (cacheMap.isDownloaded(uri)) {
                result = true;
                String path = cacheMap.getPath(uri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // FileDeleter reports through the callback. On success the item is marked
                        // not downloaded and READY and DELETED is broadcast; on failure an ERROR
                        // carries the localized message with the path. The callback reads the
                        // cacheMap field when it runs.
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    cacheMap.setDownloaded(uri, false);
                                    cacheMap.setState(uri, CacheItem.ItemState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    String errorMsg = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(uri, errorMsg);
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setState(uri, CacheItem.ItemState.READY);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers always get
        // an item.
        CacheItem result;
        if (cacheMap != null) {
            result = cacheMap.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final boolean hasItem(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(uri);
        }
        return result;
    }

    @Override
    public final boolean isDownloaded(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isDownloaded(uri);
        }
        return result;
    }

    @Override
    public final String getPath(String uri) {
        // Returns "" when there is no map; otherwise the path as built by the map from its
        // directory and the item's file name.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(uri);
        }
        return result;
    }

    @Override
    public final String getFileName(String uri) {
        // Returns "" when there is no map; otherwise the name recorded by setFileName during
        // download.
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getFileName(uri);
        }
        return result;
    }
}
