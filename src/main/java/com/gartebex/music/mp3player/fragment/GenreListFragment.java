package com.gartebex.music.mp3player.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.adapter.GenreCursorAdapter;

/**
 * Every genre, with its number of songs.
 */
public class GenreListFragment extends CursorListFragment {
    private GenreCursorAdapter adapter;

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        return adapter = new GenreCursorAdapter(getActivity(), null);
    }

    @Override
    void swapCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME};
        return new CursorLoader(getActivity(), MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, projection,
                null, null, sortSettings.getGenreSortOrder());
    }
}
