/*
 * Shows the songs of one album, with the album name in a collapsing toolbar, its artwork, and a
 * button that plays the whole album. newInstance stores the album data as arguments, onCreate
 * reads them into fields, and onCreateView builds the views and starts a background task for the
 * artwork. onActivityCreated starts a cursor loader under a random id. onCreateLoader creates the
 * adapter on first use and builds a MediaStore query for the album's music, and onLoadFinished
 * gives the resulting cursor to the adapter. While the fragment is resumed, a broadcast receiver
 * redraws the rows on player metadata or queue changes.
 */
package com.gartebex.music.mp3player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.adapter.AlbumSongsAdapter;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;

import java.lang.ref.WeakReference;
import java.util.Random;

public class AlbumSongsFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    ImageView albumArtView;

    private RecyclerView songList;
    AlbumSongsAdapter songAdapter;

    /**
     * -1 marks that no id has been chosen yet; getLoaderId replaces it on the first call.
     */
    private int loaderId = -1;

    String albumKey, albumName, transitionName;
    long albumId;

    FloatingActionButton playAllButton;

    public AlbumSongsFragment() {
    }

    /**
     * The keys here must match the ones read back in onCreate.
     */
    public static AlbumSongsFragment newInstance(long albumId, String albumName, String albumKey,
                                                 String transitionName) {
        AlbumSongsFragment albumSongFragment = new AlbumSongsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("albumKey", albumKey);
        arguments.putString("albumName", albumName);
        arguments.putLong("albumId", albumId);
        arguments.putString("transition_name", transitionName);
        albumSongFragment.setArguments(arguments);

        return albumSongFragment;
    }

    /**
     * Picks a random id in 0..99999997 on first use, seeded from the clock. It is kept until
     * onDestroy resets it to -1, so start and destroy within one lifetime use the same id.
     */
    public int getLoaderId() {
        if (loaderId == -1) {
            // The bound passed to nextInt is exclusive and the result is never negative, so -1
            // cannot come out and keeps working as the unset mark.
            loaderId = new Random(System.currentTimeMillis()).nextInt(99999998);
        }
        return loaderId;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter f = new IntentFilter();
        f.addAction("com.gartebex.music.mp3player.metachanged");
        f.addAction("com.gartebex.music.mp3player.queuechanged");
        getActivity().registerReceiver(metaChangedReceiver, f);
        // Refreshes the rows at once, covering changes sent while paused. The receiver ignores its
        // arguments, so nulls are passed.
        metaChangedReceiver.onReceive(null, null);
    }

    private BroadcastReceiver metaChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (songAdapter != null)
                songAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A cursor is used only once the adapter exists and only if it is still open; otherwise it
        // is not handed to the adapter.
        if (songAdapter != null) {
            if (data != null && !data.isClosed()) {
                songAdapter.swapCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader already held under this id; if there is none, it calls
        // onCreateLoader.
        LoaderManager.getInstance(this).initLoader(getLoaderId(), null, AlbumSongsFragment.this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The adapter is created on the first load, so songList must already be set by
        // onCreateView. On later loads the previous cursor is detached and closed here.
        if (songAdapter == null) {
            songAdapter = new AlbumSongsAdapter(getActivity(), null);
            songList.setAdapter(songAdapter);
        } else {
            Cursor c = songAdapter.swapCursor(null);
            if (c != null)
                c.close();
        }

        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[]{
                BaseColumns._ID,
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.DATA,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM_ID,
                MediaStore.Audio.AudioColumns.DURATION
        };
        // Keeps rows flagged as music that have a non-empty title and whose ALBUM_ID equals
        // albumKey. albumKey is joined into the SQL text as it stands, and no selection arguments
        // are passed.
        String selection = MediaStore.Audio.AudioColumns.IS_MUSIC + "=1"
                + " AND " + MediaStore.Audio.AudioColumns.TITLE + " != ''"
                + " AND " + MediaStore.Audio.AudioColumns.ALBUM_ID + "=" + albumKey;
        // Songs are listed by title.
        String sortOrder = MediaStore.Audio.AudioColumns.TITLE;

        return new CursorLoader(getActivity(), baseUri, projection, selection, null, sortOrder);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the string fields stay null and albumId stays 0.
        if (getArguments() != null) {
            albumKey = getArguments().getString("albumKey");
            albumName = getArguments().getString("albumName");
            albumId = getArguments().getLong("albumId");
            transitionName = getArguments().getString("transition_name");
        }
    }

    @Override
    public void onDestroy() {
        // Must run before the reset below; otherwise getLoaderId would pick a fresh id and the
        // running loader would not be destroyed.
        LoaderManager.getInstance(this).destroyLoader(getLoaderId());
        loaderId = -1;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(metaChangedReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.albumsongs_recyclerview, container,
                false);

        songList = (RecyclerView) rootView.findViewById(R.id.recycler_list);
        songList.setHasFixedSize(true);
        songList.setLayoutManager(new LinearLayoutManager(getContext()));

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        songList.addItemDecoration(dividerItemDecoration);

        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        // albumName was set in onCreate, which runs before this method.
        collapsingToolbarLayout.setTitle(albumName);
        collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE);
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.CollapsedAppBar);

        albumArtView = (ImageView) rootView.findViewById(R.id.albumsart);
        // setTransitionName exists only from API 21, so older releases skip it.
        if (AppUtils.isLollipopOrLater()) {
            albumArtView.setTransitionName(transitionName);
        }

        playAllButton = (FloatingActionButton) rootView.findViewById(R.id.fab);

        playAllButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Looks up the song ids for albumId when the button is pressed, then plays them
                // from index 0.
                long[] list = MusicUtils.getSongListForAlbum(getContext(), albumId);
                MusicUtils.playAll(getContext(), list, 0, false);
            }
        });

        // The artwork is read off the main thread. The view keeps the image from its layout until
        // onPostExecute sets a bitmap.
        new AlbumArtTask(albumArtView).execute();

        return rootView;
    }

    /**
     * As an inner class, it reads albumId and the context of the enclosing fragment. Holding the
     * view only weakly lets it be collected if the screen is torn down before the artwork is read.
     */
    class AlbumArtTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewRef;

        public AlbumArtTask(ImageView imageView) {
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs on a worker thread, so the artwork read does not block the UI.
            return MusicUtils.getArtwork(getContext(), albumId);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, or a view that has already been collected, leaves the image
            // untouched.
            if (bitmap != null) {
                ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
