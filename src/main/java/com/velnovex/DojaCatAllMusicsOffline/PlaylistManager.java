/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, choosing the job by comparing the intent action with strings built from the class-name
 * constant. Each step records a PlaylistStatus through setStatus, which persists it in shared
 * preferences so the static isLoading-style helpers can read it from any context. Results and
 * failures go out as local broadcasts, and the playlist produced by LOAD or EXPAND is kept in the
 * static currentPlaylist, which later EXPAND and SAVE requests work on. A CANCEL request is acted
 * on in onStartCommand on the main thread, flagging the shared volatile state that the worker
 * checks between steps.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Appends a dot to the class-name constant; every ACTION_ and BROADCAST_ string below begins
     * with the returned prefix, while the EXTRA_ keys use their own prefix.
     */
    public static String getPrefix() {
        return AUDIO_PLAYER_CLASS_NAME + '.';
    }

    /**
     * Serves both as the stem of the action and broadcast names and as the shared preferences file
     * name used by putStatus and readStatus.
     */
    private static final String AUDIO_PLAYER_CLASS_NAME = "com.velnovex.DojaCatAllMusicsOffline.Audioplayer_1597014188_dee475d992.PlaylistManager";

    // Actions that this service responds to
    private static final String ACTION_LOAD;
    /**
     * These blank finals get their values in the static initializer below, which must assign each
     * one exactly once.
     */
    private static final String ACTION_EXPAND;
    private static final String ACTION_SAVE;
    private static final String ACTION_CANCEL;

    // Actions that can be broadcast to indicate various status changes
    private static final String BROADCAST_PREFIX = ".broadcast.";

    /**
     * Each becomes the class-name constant plus ".broadcast." plus the event name, for example
     * ending in ".broadcast.PLAYLIST_LOADED".
     */
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_ERROR;

    // Extra data
    private static final String EXTRA_PREFIX = "com.velnovex.DojaCatAllMusicsOffline.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * 86400000 ms is 24 hours, the age limit used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;

    /**
     * Static, so the playlist outlives a single service instance; LOAD and EXPAND replace it on
     * success and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist currentPlaylist;

    static {
        ACTION_LOAD = AUDIO_PLAYER_CLASS_NAME + ".action.LOAD";
        ACTION_EXPAND = AUDIO_PLAYER_CLASS_NAME + ".action.EXPAND";
        ACTION_SAVE = AUDIO_PLAYER_CLASS_NAME + ".action.SAVE";
        ACTION_CANCEL = AUDIO_PLAYER_CLASS_NAME + ".action.CANCEL";

        BROADCAST_PLAYLIST_LOADED = AUDIO_PLAYER_CLASS_NAME + BROADCAST_PREFIX + "PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = AUDIO_PLAYER_CLASS_NAME + BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = AUDIO_PLAYER_CLASS_NAME + BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = AUDIO_PLAYER_CLASS_NAME + BROADCAST_PREFIX + "PLAYLIST_SAVED";
        BROADCAST_ERROR = AUDIO_PLAYER_CLASS_NAME + BROADCAST_PREFIX + "ERROR";
    }

    /**
     * Assigned in onCreate, so every broadcast method depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy change these on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and
     * before expanding.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns the staleness check off, because loadPlaylist only applies it when
     * maxAge is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Synchronous method for loading a playlist
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so the age is measured from when the request
            // started rather than after a slow read.
            long now = System.currentTimeMillis();

            loader.load(this, filename);
            // A cancelled or failed load leaves result null; a failed one sets ERROR_LOADING.
            // The caller then decides which broadcast to send.
            if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)) {
                // If the playlist is too old, don't use it
                long age = now - loader.timestamp;
                // With the 24-hour default and a file saved 25 hours ago, age is 90000000 >
                // 86400000, so the status becomes STALE and null is returned; a negative age,
                // meaning a timestamp in the future, is treated as stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only this branch produces a playlist; every other path returns null with the
                    // status explaining why.
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify the AudioService
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Reads the status putStatus wrote; with no stored key it returns UNKNOWN, and a stored name
     * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(AUDIO_PLAYER_CLASS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * set the current playlist statically
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Save the playlist in the current thread
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The save reuses the loader field, and onDestroy leaves the loader uncancelled while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Update the playlist status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Keeps the in-memory copy, which broadcastError and the NOT_LOADED broadcast read, in
        // step with the persisted copy.
        status = newStatus;
        putStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading, so callers see a busy state during either phase.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates a PlaylistManager worker thread
     */
    public PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super(PlaylistManager.class.getSimpleName());
    }

    /**
     * Sends a broadcast with information that the playlist has been successfully saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set the playlist status in the shared preferences
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(AUDIO_PLAYER_CLASS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a status read by readStatus right after
                // setStatus already sees the new value; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast with information about an error, as well as the playlist status
     */
    private void broadcastError(String filename, String playlistId) {
        // Puts the current status name into the intent, so callers set the status before calling
        // this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted: the loader is marked cancelled only when the status
        // is not SAVING, whereas an active expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the intent and selects one of the intent functions to run based on the one given
     *
     * @param intent An intent containing the action to run
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets the 24-hour default; createLoadIntent always
                // supplies 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancellation signals, from a CANCEL intent or from
                    // onDestroy, turns the result into CANCELLED_LOADING even if a playlist was
                    // built.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the whole expansion works on one playlist even if the
                // static field changes meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename with the save flag set still
                    // gives save true; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its description, album, artist and artwork, so
                            // only the track arrays come from resources.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.album = playlist.album;
                            expander.artist = playlist.artist;
                            expander.artwork = playlist.artwork;

                            // Do the expansion
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).toPlaylist();
                        }
                    }

                    // The cancelled-before-start case was already broadcast above, so nothing more
                    // is sent here.
                    if (expandedPlaylist == null && cancelled) {
                        // The cancellation before expanding has been reported above.
                    } else if (expander == null || !expander.isCancelled()) {
                        // A null result without cancellation means the expander produced nothing,
                        // which is reported as ERROR_EXPANDING.
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Notify the AudioService
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one, so a following SAVE
                            // intent saves the expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                            // Saving happens after the EXPANDED broadcast, so receivers hear of
                            // the expansion before any SAVED or error broadcast.
                            if (save) {
                                // Save the expanded playlist if requested
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    } else {
                        // The expander was cancelled during expansion, through onStartCommand or
                        // onDestroy.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                } else {
                    // Expanding needs a playlist loaded earlier; without one there is no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here too marks the service
                // busy before the filename is read.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Intents reach onHandleIntent one at a time behind the running job, so cancellation
            // must act here, on the main thread, to reach work already in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // stopSelf brings onDestroy, which cancels any loader or expander still pending or
                // running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
