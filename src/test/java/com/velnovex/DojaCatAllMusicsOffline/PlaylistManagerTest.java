/*
 * Drives the PlaylistManager service through Host the way the app does: each test writes playlist
 * files into the app's files folder, starts the service with an intent, runs Host until idle and
 * checks the broadcast action and status, the current playlist and what was written to disk.
 * Loading, expanding, saving and cancelling are covered, as are a stale file, a missing file and
 * an unreadable file. A new Host before each test clears the playlist and the broadcast manager,
 * so tests share no state.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and extras use different prefixes, so both are kept exactly as the service expects.
     */
    private static final String ACTION = "com.velnovex.DojaCatAllMusicsOffline.Audioplayer_1597014188_dee475d992.PlaylistManager.";
    private static final String EXTRA = "com.velnovex.DojaCatAllMusicsOffline.PlaylistManager.extra.";
    private Host host;

    @Before
    public void setUp() {
        host = new Host(false);
        // Files.write does not create folders, so the files folder must exist first.
        host.app.getFilesDir().mkdirs();
    }

    /**
     * The filename extra may be null, as the SAVE error case needs.
     */
    private Intent intent(String action, String filename) {
        return new Intent(ACTION + "action." + action, null, host.app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Two tracks whose descriptions are empty; the timestamp decides whether a load with a maximum
     * age finds the file fresh or stale.
     */
    private String playlist(long timestamp) {
        return "{\"id\":\"mix\",\"title\":\"Mix\",\"artist\":\"Doja\",\"timestamp\":" + timestamp + ",\"tracks\":["
                + "{\"file\":\"one.mp3\",\"title\":\"One\",\"description\":\"\",\"type\":\"audio\"},"
                + "{\"file\":\"two.mp3\",\"title\":\"Two\",\"description\":\"\",\"type\":\"audio\"}]}";
    }

    /**
     * Returns the latest broadcast only; if the service broadcast nothing, get(-1) throws.
     */
    private Intent run(Intent intent) throws Exception {
        host.app.startService(intent);
        host.run();
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    /**
     * A null status passes when the extra is absent.
     */
    private void assertBroadcast(String name, String status, Intent broadcast) {
        assertEquals(ACTION + "broadcast." + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    private Intent load(String filename) throws Exception {
        // Uses the service's own factory, which sets no maximum age; the tests load a timestamp of
        // 0 this way.
        return run(PlaylistManager.createLoadIntent(host.app, filename));
    }

    @Test
    public void loadReadsThePlaylistFile() throws Exception {
        Files.write(new File(host.app.getFilesDir(), "mix.json").toPath(), playlist(System.currentTimeMillis()).getBytes("UTF-8"));
        // A file written just now is well inside 60000 ms.
        Intent loaded = run(intent("LOAD", "mix.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("mix", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("two.mp3", current.tracks.get(1).file);
        assertEquals(current, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void staleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // Written 5000 ms ago against a maximum of 1000 ms, so STALE.
        Files.write(new File(host.app.getFilesDir(), "old.json").toPath(), playlist(System.currentTimeMillis() - 5000).getBytes("UTF-8"));
        // Cut off after the first key, so parsing fails and the status is ERROR_LOADING.
        Files.write(new File(host.app.getFilesDir(), "bad.json").toPath(), "{\"id\":".getBytes("UTF-8"));
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L)));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", load("none.json"));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", load("bad.json"));
        // Host set the playlist to null, and none of the three loads replaced it.
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTracksFromTheArraysAndSaves() throws Exception {
        // Timestamp 0, so the test can later check that saving wrote a new one.
        Files.write(new File(host.app.getFilesDir(), "mix.json").toPath(), playlist(0).getBytes("UTF-8"));
        load("mix.json");
        Intent saved = run(intent("EXPAND", "mix.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        // Broadcast 0 is the load; broadcast 1 must be the expansion, before the save.
        assertBroadcast("PLAYLIST_EXPANDED", null, host.broadcasts.get(1));
        assertEquals(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        assertEquals(2, AudioService.playlist.tracks.size());
        assertBroadcast("PLAYLIST_SAVED", null, saved);
        JSONObject file = new JSONObject(new String(Files.readAllBytes(new File(host.app.getFilesDir(), "mix.json").toPath()), "UTF-8"));
        assertEquals("Doja", file.getString("artist"));
        // The description comes from the resource array, replacing the empty one in the file.
        assertEquals("Second track", file.getJSONArray("tracks").getJSONObject(1).getString("description"));
        assertTrue(file.getLong("timestamp") > 0);
    }

    @Test
    public void expandWithNoCurrentPlaylistIsAnError() throws Exception {
        // No load came first, so there is no current playlist to expand.
        assertBroadcast("ERROR", "ERROR_EXPANDING", run(intent("EXPAND", "mix.json")));
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsAFilename() throws Exception {
        Files.write(new File(host.app.getFilesDir(), "mix.json").toPath(), playlist(0).getBytes("UTF-8"));
        load("mix.json");
        assertBroadcast("PLAYLIST_SAVED", null, run(intent("SAVE", "copy.json")));
        // Loading the copy gives back the same playlist id, showing the save wrote the whole
        // playlist.
        assertEquals("mix", load("copy.json").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("ERROR", "ERROR_SAVING", run(intent("SAVE", null)));
    }

    @Test
    public void cancelStopsALoadInProgress() throws Exception {
        File fifo = new File(host.app.getFilesDir(), "slow.json");
        // The named pipe lets the test hold the load open; mkfifo must exist on the host system.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        host.app.startService(intent("LOAD", "slow.json"));
        // Only delivers the intent, without running until idle, so the load is still in progress
        // when the pipe is opened.
        host.deliver();
        // Opening the pipe waits until the load has opened it; the load then waits for its text.
        try (OutputStream out = new FileOutputStream(fifo)) {
            assertTrue(PlaylistManager.isLoading(host.app));
            host.app.startService(intent("CANCEL", null));
            host.deliver();
            // The text arrives only after CANCEL has been delivered, so the load ends cancelled
            // rather than loaded.
            out.write(playlist(System.currentTimeMillis()).getBytes("UTF-8"));
        }
        host.run();
        // The cancel is the first broadcast; no PLAYLIST_LOADED comes before it.
        assertBroadcast("ERROR", "CANCELLED_LOADING", host.broadcasts.get(0));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }
}
