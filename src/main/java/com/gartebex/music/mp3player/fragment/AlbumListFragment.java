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
import androidx.recyclerview.widget.GridLayoutManager;

import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.adapter.AlbumListAdapter;
import com.gartebex.music.mp3player.o.SortOrderPrefs;
import com.gartebex.music.mp3player.view.DividerItemDecoration;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * Album list built from a cursor over the MediaStore albums table. It reloads whenever the sort
 * menu changes the order and refreshes its rows on meta or queue broadcasts.
 */
public class AlbumListFragment extends Fragment implements
        b.l.a.a_2.a_3<Cursor> {

    private SortOrderPrefs sortSettings;

    private FastScrollRecyclerView recyclerView;
    AlbumListAdapter adapter;

    GridLayoutManager layoutManager;

    @Override
    public void i0(Bundle savedInstanceState) {
        super.i0(savedInstanceState);
        // Holds the chosen album sort order. g reads it again on every load.
        sortSettings = new SortOrderPrefs(m());
        o1(true);
    }

    @Override
    public View m0(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_recyclerview, container,
                false);

        recyclerView = (FastScrollRecyclerView) v.findViewById(R.id.recycler_list);

        // A span count of 1 lays the grid out as a single column.
        layoutManager = new GridLayoutManager(m(), 1);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(m(), 1);
        recyclerView.addItemDecoration(dividerItemDecoration);

        return v;
    }

    /**
     * This layout id also serves as the loader id. The same value must be used in c0, reloadCursor
     * and n0, or the loader started is not the one later reloaded or destroyed.
     */
    public int getLayoutId() {
        return R.layout.album_list;
    }

    @Override
    public void c0(Bundle savedInstanceState) {
        super.c0(savedInstanceState);
        adapter = new AlbumListAdapter(m(), null);
        recyclerView.setAdapter(adapter);

        b.l.a.a_2.c(this).f(getLayoutId(), null, AlbumListFragment.this);
    }

    @Override
    public b.l.b.c_2<Cursor> g(int i, Bundle bundle) {
        // Read on each load, so a reload picks up the menu choice just made.
        String sortOrder = sortSettings.getAlbumSortOrder();

        String[] projection = new String[]{
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_KEY,
                MediaStore.Audio.Albums.ALBUM_ART
        };

        Uri baseUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

        return new b.l.b.b_2(m(), baseUri, projection,
                null, null, sortOrder);
    }

    @Override
    public void d(b.l.b.c_2<Cursor> loader, Cursor data) {
        // A null cursor shows no empty list. finish() is called instead.
        if (data != null) {
            adapter.changeCursor(data);
        } else {
            m().finish();
        }
    }

    @Override
    public void h(b.l.b.c_2<Cursor> arg0) {
        // Detaches the cursor so the adapter keeps no reference after the loader is reset.
        adapter.changeCursor(null);
    }

    @Override
    public void l0(Menu menu, MenuInflater inflater) {
        super.l0(menu, inflater);
        inflater.inflate(R.menu.album_sort_by, menu);
    }

    @Override
    public boolean w0(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort_by_za:
                // ALBUM_KEY alone sorts A–Z and DESC reverses it. Song count and year sort largest
                // or newest first.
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

        return super.w0(item);
    }

    private void reloadCursor() {
        b.l.a.a_2.c(this).f(getLayoutId(), null, AlbumListFragment.this);
    }

    @Override
    public void D0() {
        super.D0();

        IntentFilter f = new IntentFilter();
        f.addAction("com.gartebex.music.mp3player.metachanged");
        f.addAction("com.gartebex.music.mp3player.queuechanged");
        m().registerReceiver(metaChangedReceiver, f);
        // Called once with null arguments so the rows refresh as soon as the screen resumes. The
        // receiver must therefore never read its context or intent.
        metaChangedReceiver.onReceive(null, null);
    }

    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A broadcast can arrive before the adapter exists.
            if (adapter != null)
                adapter.k();
        }
    };

    @Override
    public void n0() {
        b.l.a.a_2.c(this).a(getLayoutId());
        super.n0();
    }

    @Override
    public void y0() {
        // Undoes the registration made in D0. The two calls must stay paired.
        m().unregisterReceiver(metaChangedReceiver);
        super.y0();
    }
}
