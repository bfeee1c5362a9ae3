package com.velnovex.DojaCatAllMusicsOffline;

/**
 * The player's side of the playlist manager: it keeps the playlist it was last told of as the one
 * to play. The player itself is not part of this code.
 */
public class AudioService {
    /**
     * The playlist to play.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
