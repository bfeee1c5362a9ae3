/*
 * Holds a playlist's metadata and tracks and moves it between JSON in the app's files and memory.
 * PlaylistLoader reads a file into raw JSON and a timestamp, which the Playlist constructor then
 * turns into fields; it can also write a Playlist out with the current time. PlaylistExpander
 * builds a new Playlist from parallel string arrays, row by row. Each helper keeps a volatile
 * state that another thread may set to CANCELLED, and load() and expand() check it before keeping
 * their results.
 */
package com.velnovex.DojaCatAllMusicsOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. Its file is a JSON object with "id", "title", "description",
 * "album", "artist", "artwork", "timestamp" (when it was saved, in milliseconds since 1970) and
 * "tracks", an array of {"file", "title", "description", "type"}.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String artwork;
    public final List<Track> tracks = new ArrayList<Track>();

    /**
     * Used only by PlaylistExpander.toPlaylist(), which fills in every field itself.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // loader.json is set only by a load that reached FINISHED, so the loader must have
        // finished before this is called.
        JSONObject json = loader.json;
        // optString() gives an empty string for an absent key, so a missing field reads as empty,
        // never null.
        id = json.optString("id");
        title = json.optString("title");
        description = json.optString("description");
        album = json.optString("album");
        artist = json.optString("artist");
        artwork = json.optString("artwork");
        JSONArray array = json.optJSONArray("tracks");
        // An absent or non-array tracks value gives no tracks, and entries that are not objects
        // are skipped.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            if (track != null) {
                tracks.add(new Track(track.optString("file"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
        }
    }

    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        // The timestamp is not part of this; save() adds it. org.json drops a key whose value is
        // null, so a null field is left out and reads back as an empty string.
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("album", album).put("artist", artist).put("artwork", artwork).put("tracks", array);
    }

    /**
     * Reads a playlist from the app's files, or saves one there.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, CANCELLED, FAILED
        }

        /**
         * Volatile because another thread may set CANCELLED while load() or save() runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist read or written was saved.
         */
        public long timestamp;
        /**
         * Set only by load(). The playlist field is set only by the one-argument constructor,
         * which save() needs.
         */
        private JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads the app's file filename. A load whose state is set to CANCELLED meanwhile keeps
         * nothing of it.
         *
         * @throws java.io.FileNotFoundException when the file is missing.
         * @throws IOException                   when it is unreadable.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    text.append(line).append('\n');
                }
                // Cancellation is checked after reading and before parsing, so a cancelled load
                // leaves json and timestamp unset and the state CANCELLED.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // A file without a timestamp key gives 0.
                    timestamp = json.optLong("timestamp");
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException e) {
                // Parse errors are rethrown as IOException, so callers handle a single exception
                // type; the finally block then marks the state FAILED.
                throw new IOException(e);
            } finally {
                // Any exception leaves the state RUNNING, which becomes FAILED here; FINISHED and
                // CANCELLED are kept.
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }

        /**
         * Writes the playlist to the app's file filename, with the time of saving.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The time is taken before writing and kept on the loader as well as written into
                // the file.
                timestamp = System.currentTimeMillis();
                out.write(playlist.toJson().put("timestamp", timestamp).toString(2).getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
            }
        }
    }

    /**
     * Makes a playlist from parallel arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String album;
        public String artist;
        public String artwork;
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Makes one track from each row of the arrays; a cancel meanwhile stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // The cancel flag is checked before each row. titles, descriptions and trackTypes must
            // each be at least as long as files, or indexing throws.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled expansion stays CANCELLED and keeps the rows added so far.
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        /**
         * Works in any state; after a cancel the result holds only the tracks added before it. The
         * tracks are copied into the new playlist's own list.
         */
        public Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);
            return playlist;
        }
    }
}
