/*
 * Mutable search-result row; type tells which fields are filled, and GROUP rows carry only a
 * header title.
 */
package com.gartebex.music.mp3player.o;

public class LibraryItem {
    public enum ItemType {//NOSONAR
        ALBUM, ARTIST, SONG, GROUP
    }

    public long id;
    public String title;
    public String artist;
    public String album;
    public String artistId;
    public String albumId;
    public ItemType type;
}
