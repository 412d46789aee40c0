package com.gartebex.music.mp3player.n;

public class MediaItem {
    public final long id;
    public final String name;
    public final int count;

    public MediaItem() {
        this.id = -1;
        this.name = "";
        this.count = -1;
    }

    /**
     * Only id, displayName and songCount are kept; artistName, artistId and year are
     * ignored.
     */
    public MediaItem(long id, String displayName, String artistName, long artistId, int songCount, int year) {
        this.id = id;
        this.name = displayName;
        this.count = songCount;
    }
}
