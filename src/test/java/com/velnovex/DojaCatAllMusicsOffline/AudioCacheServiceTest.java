/*
 * Tests AudioCacheService end to end against a local HTTP server, driving it both through start
 * intents and through the binder's methods. Each test sends requests and then lets host run the
 * queued work. It then checks three things: item states, the files in the app's files directory,
 * the saved JSON cache files, and the local broadcasts that host records. Results can only be read
 * after host.run() or host.work(), so every test follows that order of requests first, then
 * running, then asserting.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names; intent() and broadcasts()
     * build full names from it.
     */
    private static final String P = "com.velnovex.DojaCatAllMusicsOffline.";
    private HttpServer server;
    private String a;
    private String b;
    private Host host;
    private AudioCacheService service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        // Serves "audio <path>" as audio/mpeg, a .html path as text/html, 404 for "missing", and
        // cuts the answer short for "cut".
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For "/b.mp3" the body is "audio /b.mp3", 6 + 6 = 12 bytes, which is where the test's
            // expected "12/12" progress text comes from.
            byte[] body = ("audio " + path).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // For "cut" the declared length is one byte more than is written, so a download of
            // cut.mp3 ends after 12 of 13 bytes. A 404 still carries a body, so the error must
            // come from the status and not from an empty answer.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length + (path.contains("cut") ? 1 : 0));
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        a = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        b = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.mp3";
        host = new Host(false);
        // The binder is cast to LocalBinder<AudioCacheService> so tests can call the service
        // directly alongside the intents they start.
        service = ((LocalBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent intent(String action, String name, String value) {
        // Builds an explicit intent for AudioCacheService whose action and single string extra
        // both carry the package prefix, e.g. action "…AudioCache.action.DOWNLOAD" with extra
        // "…extra.FROM_URI".
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(P + "extra." + name, value);
    }

    /**
     * All intents are started before host runs, so they queue up together and are handled in the
     * order given.
     */
    private void start(Intent... intents) throws Exception {
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.run();
    }

    /**
     * Filters host's recorded broadcasts down to one kind, keeping the order they were sent in;
     * tests index into it by that order.
     */
    private List<Intent> broadcasts(String name) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                result.add(intent);
            }
        }
        return result;
    }

    private File file(String name) {
        return new File(host.app.getFilesDir(), name);
    }

    /**
     * Puts a non-empty folder where the uri's file is, so that it cannot be deleted.
     */
    private String undeletable(String uri) {
        // The cached file must already exist: delete() has to succeed before mkdirs puts a folder
        // with a child at that path, and File.delete cannot remove a non-empty folder.
        String path = service.getPath(uri);
        assertTrue(new File(path).delete() && new File(path, "inside").mkdirs());
        return path;
    }

    @Test
    public void downloadFetchesFilesIntoTheCache() throws Exception {
        // The PendingIntent sends a "test.PLAY" broadcast; the later shadow check shows that it
        // fires once the first file has downloaded.
        Intent first = intent("DOWNLOAD", "FROM_URI", a).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        start(first);
        // requestDownload goes through the binder rather than an intent, so both entry points are
        // covered by one run.
        assertTrue(service.requestDownload(b));
        host.run();
        for (String uri : new String[]{a, b}) {
            assertEquals(CacheItem.ItemState.DOWNLOADED, service.getItem(uri).state);
            assertTrue(service.getFileName(uri).endsWith(".mp3"));
            assertArrayEquals(("audio " + uri.substring(uri.lastIndexOf('/'))).getBytes("UTF-8"), Files.readAllBytes(new File(service.getPath(uri)).toPath()));
        }
        assertEquals(2, broadcasts("DOWNLOADED").size());
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // Progress text is name, then bytes read over bytes expected; b's 12-byte body gives
        // 12/12.
        assertTrue(Host.Notifications.posted.contains("Downloading | " + service.getFileName(b) + " | 12/12"));
        // Overwriting fetches into a new file.
        String path = service.getPath(a);
        // The second argument asks for an overwrite; the path check shows the data goes into a new
        // file, not the old one.
        service.download(a, true, false, null);
        host.run();
        assertNotEquals(path, service.getPath(a));
        assertTrue(new File(service.getPath(a)).exists());
    }

    @Test
    public void downloadReportsErrorsAndCachedFiles() throws Exception {
        String missing = a.replace("a.mp3", "missing.mp3");
        String page = a.replace("a.mp3", "page.html");
        String cut = a.replace("a.mp3", "cut.mp3");
        start(intent("DOWNLOAD", "FROM_URI", a));
        // Item a is already cached by the start before, so the fourth intent exercises the cached
        // path. The three failures arrive in the order sent, which is why ERROR index 0 is the
        // 404.
        start(intent("DOWNLOAD", "FROM_URI", missing), intent("DOWNLOAD", "FROM_URI", page),
                intent("DOWNLOAD", "FROM_URI", cut), intent("DOWNLOAD", "FROM_URI", a));
        for (String uri : new String[]{missing, page, cut}) {
            assertEquals(CacheItem.ItemState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getPath(uri)).exists());
        }
        assertEquals(3, broadcasts("ERROR").size());
        assertEquals(missing, broadcasts("ERROR").get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(broadcasts("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").startsWith("HTTP 404"));
        assertEquals(service.getPath(a), broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        start(intent("DOWNLOAD", "FROM_URI", a), intent("DOWNLOAD", "FROM_URI", b));
        String pathA = service.getPath(a);
        String pathB = undeletable(b);
        // Deleting a cached file needs no network.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // One delete goes by intent and one by binder. delete(b) returning true only means the
        // request was accepted; the failure shows up later as an ERROR broadcast.
        start(intent("DELETE", "FROM_URI", a));
        assertTrue(service.delete(b));
        host.run();
        assertFalse(new File(pathA).exists());
        assertFalse(service.isDownloaded(a));
        assertEquals(pathA, broadcasts("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals("Unable to delete file " + pathB, broadcasts("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the item marked downloaded.
        assertTrue(service.isDownloaded(b));
    }

    @Test
    public void cacheIsSavedOnRequestWhenDownloadsEndAndOnDestroy() throws Exception {
        service.switchCache("current.json", false);
        start(intent("DOWNLOAD", "FROM_URI", a));
        // Finishing the download saved current.json with no explicit save request.
        JSONArray saved = new JSONArray(new String(Files.readAllBytes(file("current.json").toPath()), "UTF-8"));
        assertEquals(a, saved.getJSONObject(0).getString("uri"));
        assertEquals(service.getFileName(a), saved.getJSONObject(0).getString("fileName"));
        assertTrue(saved.getJSONObject(0).getBoolean("downloaded"));
        start(intent("SAVE_CACHE", "FILENAME", "copy.json"));
        assertEquals(1, new JSONArray(new String(Files.readAllBytes(file("copy.json").toPath()), "UTF-8")).length());
        // Index 1, because the first SAVED came from the save after the download.
        assertEquals("copy.json", broadcasts("SAVED").get(1).getStringExtra(P + "extra.FILENAME"));
        host.app.startService(intent("SAVE_CACHE", "FILENAME", ""));
        host.work(); // current.json is written; its SAVED waits on the main looper.
        Thread.sleep(2); // A change in the millisecond of the last save counts as saved.
        // Adds a second item, "c", so that the saved file's length shows whether the
        // ONLY_IF_CHANGED save below wrote anything.
        service.setState("c", CacheItem.ItemState.READY);
        host.run();
        start(intent("SAVE_CACHE", "FILENAME", "").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertEquals(2, new JSONArray(new String(Files.readAllBytes(file("current.json").toPath()), "UTF-8")).length());
        Thread.sleep(2);
        service.setState(b, CacheItem.ItemState.READY);
        // No save is requested for the third item; stopping the service must write it, giving 3
        // entries.
        host.stopAll();
        assertEquals(3, new JSONArray(new String(Files.readAllBytes(file("current.json").toPath()), "UTF-8")).length());
    }

    @Test
    public void requestForACachedFileDoesNotKeepTheServiceInTheForeground() throws Exception {
        service.switchCache("c.json", false);
        start(intent("DOWNLOAD", "FROM_URI", a));
        // Deleting c.json means its later contents come only from saves made during the next run.
        assertTrue(file("c.json").delete());
        start(intent("DOWNLOAD", "FROM_URI", a), intent("DOWNLOAD", "FROM_URI", b));
        assertEquals(1, broadcasts("ALREADY_IN_CACHE").size());
        // The request for cached a gets ALREADY_IN_CACHE and does not leave the service in the
        // foreground after b's download.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The rewritten file holds both a and b, so it was saved after b finished.
        assertEquals(2, new JSONArray(new String(Files.readAllBytes(file("c.json").toPath()), "UTF-8")).length());
    }

    @Test
    public void switchCacheAndLoadCacheTakeTheFilesItems() throws Exception {
        Files.write(file("two.json").toPath(), ("[{\"uri\":\"" + a + "\",\"fileName\":\"a.mp3\",\"downloaded\":true},"
                + "{\"uri\":\"" + b + "\",\"fileName\":\"b.mp3\",\"downloaded\":false}]").getBytes("UTF-8"));
        // The true argument keeps items already in memory: "old" survives the load next to the
        // file's two.
        service.switchCache("two.json", true);
        service.setState("old", CacheItem.ItemState.READY);
        // This change is queued before the load runs, yet a still ends up downloaded with the
        // file's name, so the loaded entry replaces it.
        service.setProgress(a, 0); // the file's item wins over the old one
        host.run();
        assertEquals("two.json", broadcasts("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals(new File(service.getCacheDirectory(), "a.mp3").getPath(), service.getPath(a));
        assertTrue(service.isDownloaded(a));
        assertFalse(service.isDownloaded(b));
        assertTrue(service.hasItem("old"));
        // LOAD_CACHE with no FILENAME extra reloads and sends a second LOADED, still keeping
        // "old".
        start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        assertEquals(2, broadcasts("LOADED").size());
        assertTrue(service.hasItem("old") && service.isDownloaded(a));
    }

    @Test
    public void missingOrCorruptCacheFileGivesError() throws Exception {
        service.switchCache("missing.json", false);
        host.run();
        assertEquals(1, broadcasts("ERROR").size());
        // Truncated JSON; like the missing file it yields exactly one ERROR and no LOADED.
        Files.write(file("corrupt.json").toPath(), "[{\"fileName\":".getBytes("UTF-8"));
        service.switchCache("corrupt.json", false);
        host.run();
        assertEquals(2, broadcasts("ERROR").size());
        assertTrue(broadcasts("LOADED").isEmpty());
    }

    @Test
    public void loaderMergesAnOldCacheFileAndDeletesIt() throws Exception {
        Files.write(file("old.json").toPath(), ("[{\"uri\":\"" + a + "\",\"fileName\":\"a.mp3\",\"downloaded\":true}]").getBytes("UTF-8"));
        service.setState(b, CacheItem.ItemState.READY);
        // The loader is a separate service; with MERGE_AND_DELETE it adds the file's items to
        // those in memory and removes the file afterwards.
        start(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old.json")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertTrue(service.isDownloaded(a));
        assertTrue(service.hasItem(b));
        assertFalse(file("old.json").exists());
        assertEquals("old.json", broadcasts("LOADED").get(0).getStringExtra(P + "extra.FILENAME"));
    }

    @Test
    public void downloadForAnOldCacheFileIsSavedThere() throws Exception {
        service.switchCache("one.json", false);
        host.run();
        // The download is queued under one.json and switchCache runs before it, so its result goes
        // to one.json. It does not reach the new cache, which no longer holds a.
        service.download(a, false, false, null);
        service.switchCache("two.json", false);
        host.run();
        JSONArray one = new JSONArray(new String(Files.readAllBytes(file("one.json").toPath()), "UTF-8"));
        assertEquals(a, one.getJSONObject(0).getString("uri"));
        assertTrue(one.getJSONObject(0).getBoolean("downloaded"));
        assertFalse(service.hasItem(a));
        assertEquals(1, broadcasts("DOWNLOADED").size());
    }

    @Test
    public void mapPastItsCapacityDropsTheLeastRecentlyUsed() throws Exception {
        start(intent("DOWNLOAD", "FROM_URI", a), intent("DOWNLOAD", "FROM_URI", b));
        String pathA = service.getPath(a);
        String pathB = undeletable(b);
        // Touching a makes b the least recently used entry.
        service.getItem(a);
        // a and b plus cacheSize() - 1 new items is one past capacity, so exactly one entry, b, is
        // dropped.
        for (int i = 1; i < AudioCacheService.cacheSize(); i++) {
            service.setProgress("item" + i, 0);
        }
        host.run();
        assertTrue(service.hasItem(a));
        assertFalse(service.hasItem(b));
        // b's folder cannot be deleted, yet b still leaves the map; the failure is only reported.
        assertEquals("Unable to delete file " + pathB, broadcasts("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // One more item overflows again; a is now the oldest, and its file really is deleted.
        service.setProgress("last", 0);
        host.run();
        assertFalse(service.hasItem(a) || new File(pathA).exists());
        assertEquals(pathA, broadcasts("DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void binderQueriesAndUpdatesItems() throws Exception {
        assertFalse(service.hasItem(a));
        // An unknown uri still yields an item, in state READY.
        assertEquals(CacheItem.ItemState.READY, service.getItem(a).state);
        service.setState(a, CacheItem.ItemState.QUEUED);
        service.setProgress(a, 40);
        service.setProgressAndState(a, 50, CacheItem.ItemState.DOWNLOADING);
        service.setDownloaded(a, true);
        host.run();
        assertEquals(50, service.getItem(a).percentLoaded);
        assertEquals(CacheItem.ItemState.DOWNLOADING, service.getItem(a).state);
        assertTrue(service.isDownloaded(a));
        // An item that was never downloaded has no file name, so its path is empty.
        assertEquals("", service.getPath(a));
        assertEquals(new File(host.app.getFilesDir(), "audio").getPath(), service.getCacheDirectory());
        List<Intent> changes = broadcasts("STATUS_CHANGE");
        // Only setState and setProgressAndState send STATUS_CHANGE; setProgress and setDownloaded
        // add none.
        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(P + "extra.STATUS"));
        assertEquals(a, changes.get(1).getStringExtra(P + "extra.FILE"));
    }

    @Test
    public void saverWithNoMapRegisteredSendsError() throws Exception {
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCacheSaver.broadcast.ERROR");
        // Adding the default category lets a broadcast that carries that category still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);
        // No cache map is registered with the saver, so it reports ERROR with the requested name
        // and writes no file.
        start(new Intent(host.app, AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "none.json"));
        assertEquals("none.json", errors.get(0).getStringExtra(P + "extra.FILENAME"));
        assertFalse(file("none.json").exists());
    }
}
