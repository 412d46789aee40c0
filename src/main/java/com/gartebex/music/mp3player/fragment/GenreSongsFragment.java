package com.gartebex.music.mp3player.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * The songs of one genre.
 */
public class GenreSongsFragment extends SongListFragment {

    public static GenreSongsFragment newInstance(String genreId) {
        GenreSongsFragment fragment = new GenreSongsFragment();
        Bundle args = new Bundle();
        args.putString("genreId", genreId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[PROJECTION.length + 1];
        System.arraycopy(PROJECTION, 0, projection, 0, PROJECTION.length);
        projection[PROJECTION.length] = MediaStore.Audio.Genres.Members.AUDIO_ID;
        return new CursorLoader(getActivity(),
                MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(getArguments().getString("genreId"))),
                projection, MediaStore.Audio.Media.IS_MUSIC + "=1", null, sortSettings.getSongSortOrder());
    }
}
