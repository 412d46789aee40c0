/*
 * Immutable song record; the no-argument constructor gives a placeholder, and the full constructor
 * keeps every argument except artistId and year.
 */
package com.gartebex.music.mp3player.n;

public class SongDetails {
    public final long id;
    public final long albumId;
    public final String title;
    public final String artist;
    public final String album;
    public final int duration;

    /**
     * Empty placeholder: ids and duration are -1 and the strings are empty.
     */
    public SongDetails() {
        this.id = -1;
        this.albumId = -1;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.duration = -1;
    }

    /**
     * artistId and year are taken but not stored, so a caller needing them must keep them
     * elsewhere.
     */
    public SongDetails(long id, long albumId, long artistId, String title, String artist, String album, int duration, int year) {
        this.id = id;
        this.albumId = albumId;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
    }
}
