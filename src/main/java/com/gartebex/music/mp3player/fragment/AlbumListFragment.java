/*
 * Shows every album in the device's external audio store as a single-column list, in an order the
 * user picks from the options menu. onActivityCreated creates an empty adapter and starts a cursor
 * loader. onCreateLoader builds the MediaStore query from the sort order held in SortOrderPrefs,
 * and onLoadFinished hands the resulting cursor to the adapter. Choosing a sort item stores a new
 * order and restarts the same loader, so the query runs again. While the fragment is resumed, a
 * broadcast receiver redraws the rows whenever the player sends a metadata or queue change.
 */
package com.gartebex.music.mp3player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;

import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.adapter.AlbumListAdapter;
import com.gartebex.music.mp3player.o.SortOrderPrefs;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

public class AlbumListFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private SortOrderPrefs sortSettings;

    private FastScrollRecyclerView recyclerView;
    /**
     * Created with no cursor in onActivityCreated; every cursor it shows arrives through
     * onLoadFinished and leaves through onLoaderReset.
     */
    AlbumListAdapter adapter;

    GridLayoutManager layoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the chosen album sort order. onCreateLoader reads it again on every load.
        sortSettings = new SortOrderPrefs(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_recyclerview, container,
                false);

        recyclerView = (FastScrollRecyclerView) v.findViewById(R.id.recycler_list);

        // A span count of 1 lays the grid out as a single column.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        return v;
    }

    /**
     * This layout id also serves as the loader id. The same value must be used in
     * onActivityCreated, reloadCursor and onDestroy, or the loader started is not the one later
     * reloaded or destroyed.
     */
    public int getLayoutId() {
        return R.layout.album_list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new AlbumListAdapter(getActivity(), null);
        recyclerView.setAdapter(adapter);

        // restartLoader discards any loader already running under this id and calls onCreateLoader
        // again, so the list reflects the sort order stored at that moment.
        LoaderManager.getInstance(this).restartLoader(getLayoutId(), null, AlbumListFragment.this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Used as it stands as the ORDER BY clause; each menu item in onOptionsItemSelected writes
        // one of these strings.
        String sortOrder = sortSettings.getAlbumSortOrder();

        String[] projection = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_KEY,
                MediaStore.Audio.Albums.ALBUM_ART
        };

        Uri baseUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

        // With a null selection and null arguments, every album row is returned.
        return new CursorLoader(getActivity(), baseUri, projection,
                null, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor finishes the hosting activity instead of showing an empty list.
        if (data != null) {
            adapter.swapCursor(data);
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor the loader is about to release, so the adapter stops reading it.
        adapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.album_sort_by, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case stores an ORDER BY string and restarts the loader. For example, Z to A stores
        // ALBUM_KEY followed by " DESC", and onCreateLoader then passes that string to the query.
        // Ids not listed here go to the superclass, and its result is returned.
        switch (item.getItemId()) {
            case R.id.menu_sort_by_za:
                sortSettings.setAlbumSortOrder(MediaStore.Audio.Albums.ALBUM_KEY + " DESC");
                reloadCursor();
                return true;

            case R.id.menu_sort_by_az:
                sortSettings.setAlbumSortOrder(MediaStore.Audio.Albums.ALBUM_KEY);
                reloadCursor();
                return true;

            case R.id.menu_sort_by_artist:
                sortSettings.setAlbumSortOrder(MediaStore.Audio.Albums.ARTIST);
                reloadCursor();
                return true;

            case R.id.menu_sort_by_number_of_songs:
                sortSettings.setAlbumSortOrder(MediaStore.Audio.Albums.NUMBER_OF_SONGS + " DESC");
                reloadCursor();
                return true;

            case R.id.menu_sort_by_year:
                sortSettings.setAlbumSortOrder(MediaStore.Audio.Albums.FIRST_YEAR + " DESC");
                reloadCursor();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void reloadCursor() {
        LoaderManager.getInstance(this).restartLoader(getLayoutId(), null, AlbumListFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter f = new IntentFilter();
        f.addAction("com.gartebex.music.mp3player.metachanged");
        f.addAction("com.gartebex.music.mp3player.queuechanged");
        getActivity().registerReceiver(metaChangedReceiver, f);
        // Calls the receiver once by hand so rows refresh at once for changes sent while paused.
        // The receiver reads neither argument, so nulls are passed.
        metaChangedReceiver.onReceive(null, null);
    }

    /**
     * Only redraws the rows from the current cursor; it does not run the query again.
     */
    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onDestroy() {
        // Uses the same id that onActivityCreated and reloadCursor start.
        LoaderManager.getInstance(this).destroyLoader(getLayoutId());
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume. The two calls must stay paired.
        getActivity().unregisterReceiver(metaChangedReceiver);
        super.onPause();
    }
}
