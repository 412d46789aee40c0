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
     * Only id, displayName and albumCount are kept; artistName, artistId and songCount are
     * ignored.
     */
    public MediaItem(long id, String displayName, String artistName, long artistId, int albumCount, int songCount) {
        this.id = id;
        this.name = displayName;
        this.count = albumCount;
    }
}
