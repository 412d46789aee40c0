/*
 * Stores the sort order chosen for songs, albums, artists and genres in the default shared
 * preferences, one key per list. Getters fall back to title_key, album_key, artist_key and name
 * when nothing is saved; setters write through putString.
 */
package com.gartebex.music.mp3player.o;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SortOrderPrefs {

    private SharedPreferences prefs;

    public SortOrderPrefs(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final String getSongSortOrder() {
        return prefs.getString("song_sort_order", "title_key");
    }

    public final String getArtistSortOrder() {
        return prefs.getString("artist_sort_order", "artist_key");
    }

    public final String getGenreSortOrder() {
        return prefs.getString("genre_sort_order", "name");
    }

    public String getAlbumSortOrder() {
        return prefs.getString("album_sort_order", "album_key");
    }

    public void setSongSortOrder( String order){
        putString("song_sort_order", order);
    }

    public void setAlbumSortOrder(  String order){
        putString("album_sort_order", order);
    }

    public void setArtistSortOrder(String order){
        putString("artist_sort_order", order);
    }

    public void setGenreSortOrder(String order){
        putString("genre_sort_order", order);
    }

    /**
     * apply writes to disk in the background but updates the in-memory value at once, so a getter
     * right after a setter already sees the new order.
     */
    private void putString(String key, String value) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
