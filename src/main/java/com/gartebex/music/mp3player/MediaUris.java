package com.gartebex.music.mp3player;

import android.net.Uri;

public class MediaUris {
    /**
     * The media store's album art: an album's picture is read from this uri with the album id
     * appended.
     */
    public static final Uri baseUri = Uri.parse("content://media/external/audio/albumart");
}
