package com.gartebex.music.mp3player.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.adapter.SongCursorAdapter;

/**
 * Every music track.
 */
public class SongListFragment extends CursorListFragment {
    static final String[] PROJECTION = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DURATION};
    private SongCursorAdapter adapter;

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        return adapter = new SongCursorAdapter(getActivity(), null);
    }

    @Override
    void swapCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                MediaStore.Audio.Media.IS_MUSIC + "=1", null, sortSettings.getSongSortOrder());
    }
}
