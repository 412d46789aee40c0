package com.gartebex.music.mp3player.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.adapter.ArtistAdapter;

/**
 * Every artist, with the number of albums.
 */
public class ArtistListFragment extends CursorListFragment {
    private ArtistAdapter adapter;

    @Override
    RecyclerView.Adapter<?> createAdapter() {
        return adapter = new ArtistAdapter(getActivity(), null);
    }

    @Override
    void swapCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS};
        return new CursorLoader(getActivity(), MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, projection,
                null, null, sortSettings.getArtistSortOrder());
    }
}
