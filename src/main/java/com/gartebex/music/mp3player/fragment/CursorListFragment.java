package com.gartebex.music.mp3player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.o.SortOrderPrefs;

/**
 * A library list over one media store cursor, made like AlbumListFragment: loaded in the order
 * that SortOrderPrefs keeps, its rows refreshed on the meta and queue broadcasts.
 */
public abstract class CursorListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    SortOrderPrefs sortSettings;
    private RecyclerView.Adapter<?> adapter;

    /** The list's adapter, with no cursor yet. */
    abstract RecyclerView.Adapter<?> createAdapter();

    abstract void swapCursor(Cursor cursor);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortSettings = new SortOrderPrefs(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_recyclerview, container, false);
        RecyclerView recyclerView = v.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter f = new IntentFilter();
        f.addAction("com.gartebex.music.mp3player.metachanged");
        f.addAction("com.gartebex.music.mp3player.queuechanged");
        getActivity().registerReceiver(metaChangedReceiver, f);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(metaChangedReceiver);
        super.onPause();
    }

    private final BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };
}
