/*
 * Shows one artist's songs in a RecyclerView whose first row is a header holding a horizontal
 * album list, and lets the user play, queue, share, delete or otherwise act on each song.
 * newInstance stores the artist in the arguments, onCreate reads them back, and onCreateView
 * builds the list. A placeholder SongDetails at index 0 reserves the header row, so every row
 * position maps to songs directly and to songIds with an offset of one. While the fragment is
 * resumed, a receiver for metadata and queue broadcasts rebinds the rows so the playing indicator
 * follows playback. The last popup menu and dialog are kept in fields so onPause can dismiss them.
 */
package com.gartebex.music.mp3player.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.adapter.AlbumAdapter;
import com.gartebex.music.mp3player.j.AlbumLoader;
import com.gartebex.music.mp3player.j.SongLoader;
import com.gartebex.music.mp3player.n.SongDetails;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.PrefsReader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ArtistSongsFragment extends Fragment {
    /**
     * Stays -1 when the fragment was created without arguments; otherwise onCreate fills it from
     * the bundle written by newInstance.
     */
    long artistId = -1;
    String artistName;

    public RecyclerView songList;
    ArtistSongsAdapter adapter;
    /**
     * Last popup and dialog opened from a song menu, kept so onPause can dismiss them; null until
     * the first one is shown.
     */
    public PopupMenu popupMenu;
    public AlertDialog dialog;

    /**
     * Puts the artist in the arguments rather than in fields so the values survive the system
     * recreating the fragment; the keys must match those read in onCreate.
     */
    public static ArtistSongsFragment newInstance(long artistId, String artistName) {
        ArtistSongsFragment fragment = new ArtistSongsFragment();
        Bundle args = new Bundle();
        args.putLong("artistID", artistId);
        args.putString("artistName", artistName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs songList assigned and artistId already loaded, so it runs from onCreateView, which
     * comes after onCreate.
     */
    private void initRecyclerView() {
        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        ArrayList<SongDetails> songs = SongLoader.loadSongs(getActivity(), artistId);
        // The placeholder at index 0 becomes the album header row, and getItemViewType,
        // buildSongIds and the click handlers all rely on it being there. For example, a real song
        // at list index 3 is shown in row 3 and sits at songIds index 2.
        songs.add(0, new SongDetails(-1, -1, -1, "dummy", "dummy", "dummy", -1, -1));
        adapter = new ArtistSongsAdapter(getActivity(), songs, artistId, artistName);
        songList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        songList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gartebex.music.mp3player.metachanged");
        filter.addAction("com.gartebex.music.mp3player.queuechanged");
        getActivity().registerReceiver(metaReceiver, filter);
        // Calls the receiver directly once so the rows catch up with any track change broadcast
        // while it was unregistered; it ignores both arguments, so passing nulls is fine.
        metaReceiver.onReceive(null, null);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            artistId = getArguments().getLong("artistID");
            artistName = getArguments().getString("artistName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_artist_music, container, false);

        songList = (RecyclerView) v.findViewById(R.id.recycler_view_songs);

        initRecyclerView();

        return v;
    }


    /**
     * Ignores the intent and rebinds every row, which refreshes the playing indicator after both
     * metadata and queue changes.
     */
    private BroadcastReceiver metaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override public void onPause() {

        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(metaReceiver);
        adapter.notifyDataSetChanged();
        // Closes any open popup or dialog so it does not stay on screen after the fragment is
        // paused.
        if (popupMenu!=null){
            popupMenu.dismiss();
        }
        if (dialog!=null){
            dialog.dismiss();
        }

        super.onPause();

    }

    /**
     * Adapter over songs including the placeholder at index 0; songIds mirrors songs without it
     * and is the array handed to playback.
     */
    public class ArtistSongsAdapter extends RecyclerView.Adapter<ArtistSongsAdapter.SongViewHolder> {
        private List<SongDetails> songs;
        private Activity activity;
        private Bitmap defaultArt;
        private String artistName;
        private long artistId;
        /**
         * Ids of the real songs in row order, always one shorter than songs.
         */
        private long[] songIds;


        ArtistSongsAdapter(Activity activity, List<SongDetails> songs, long artistId, String artistName) {
            this.songs = songs;
            this.activity = activity;
            this.artistId = artistId;
            this.artistName = artistName;
            // Built again after a delete, so it follows the rows shown.
            songIds = buildSongIds();
            // Decoded once and reused for every row whose artwork is not cached yet.
            defaultArt = BitmapFactory.decodeResource(activity.getResources(), R.drawable.albumart_mp_unknown_list);
        }

        /**
         * Adds a decoration that uses the negative card spacing. RecyclerView sums the left
         * offsets of all its decorations, so this cancels one of the positive decorations that
         * setupAlbumList adds each time the header is bound.
         */
        private void addSpacing(RecyclerView recyclerView) {
            int spacing = -activity.getResources().getDimensionPixelSize(R.dimen.spacing_card);
            recyclerView.addItemDecoration(new SpacingItemDecoration(spacing));
        }

        /**
         * Sets up the header's horizontal album list for this artist. It runs on every bind of row
         * 0 and each time adds another spacing decoration and a fresh AlbumAdapter.
         */
        private void setupAlbumList(RecyclerView recyclerView) {
            recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            recyclerView.setHasFixedSize(true);
            int spacing = activity.getResources().getDimensionPixelSize(R.dimen.spacing_card);
            recyclerView.addItemDecoration(new SpacingItemDecoration(spacing));
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(new AlbumAdapter(activity, AlbumLoader.loadAlbums(activity, artistId), artistId, artistName));
        }

        /**
         * One holder class serves both the header and the song rows; onBindViewHolder uses only
         * albumList for the header and only the song views for the other rows.
         */
        class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            RecyclerView albumList;
            TextView titleView,
                    albumView,
                    durationView;
            ImageView artView,
                    menuButton,
                    playingIndicator;

            SongViewHolder(View itemView) {
                super(itemView);
                albumList = (RecyclerView) itemView.findViewById(R.id.recycler_view_album);
                titleView = (TextView) itemView.findViewById(R.id.song_title);
                albumView = (TextView) itemView.findViewById(R.id.song_album);
                artView = (ImageView) itemView.findViewById(R.id.albumArt);
                menuButton = (ImageView) itemView.findViewById(R.id.popup_menu);
                playingIndicator = (ImageView) itemView.findViewById(R.id.currentlyPlayingIndicator);
                durationView = (TextView) itemView.findViewById(R.id.duration);
                // Tints the overflow button and picks the light background only when the stored
                // theme preference equals the first pref_theme entry. A missing preference falls
                // back to the third entry, which takes the dark branch unless it equals the first.
                if (menuButton != null) {
                    String theme = PrefsReader.getString("theme", MainApplication.getInstance()
                            .getResources().getStringArray(R.array.pref_theme)[2]);
                    String base = MainApplication.getInstance()
                            .getResources().getStringArray(R.array.pref_theme)[0];
                    if (theme.equals(base)) {
                        menuButton.setColorFilter(
                                androidx.core.content.ContextCompat.getColor(menuButton.getContext(), R.color.overflowmenu_color),
                                PorterDuff.Mode.SRC_ATOP);
                        menuButton.setBackgroundResource(R.drawable.menu_background_light);
                    } else {
                        menuButton.setBackgroundResource(R.drawable.menu_background_dark);
                    }
                }

                itemView.setOnClickListener(this);
                itemView.setOnLongClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Subtracts one because songIds skips the header placeholder; for example, tapping
                // row 4 starts playback at songIds index 3.
                int position = getAdapterPosition() - 1;
                MusicUtils.playAll(activity, songIds, position, false);
            }

            @Override
            public boolean onLongClick(View v) {
                // Passes the raw row position because showSongMenu indexes songs, which still
                // holds the placeholder.
                showSongMenu(v, getAdapterPosition());
                return true;
            }
        }

        /**
         * position is a row index into songs; it is captured when the menu opens and reused later
         * by the delete confirmation.
         */
        public void showSongMenu(View v, int position) {
            final SongDetails s = songs.get(position);
            // The PopupMenu constructor that takes a gravity exists only from KitKat on, so older
            // releases anchor the menu with the default gravity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                popupMenu = new PopupMenu(activity, v, Gravity.END);
            } else {
                popupMenu = new PopupMenu(activity, v);
            }
            SubMenu sub = popupMenu.getMenu().addSubMenu(Menu.NONE, R.id.add_to_playlist,
                    Menu.NONE, R.string.add_to_playlist);
            MusicUtils.makePlaylistMenu(activity.getContentResolver(), sub);
            popupMenu.getMenu().add(Menu.NONE, R.id.add_to_queue, Menu.NONE, R.string.add_to_queue);
            popupMenu.getMenu().add(Menu.NONE, R.id.play_next, Menu.NONE, R.string.play_next);
            // Sharing is offered only on devices that report a Bluetooth adapter.
            if (BluetoothAdapter.getDefaultAdapter() != null) {
                popupMenu.getMenu().add(Menu.NONE, R.id.share_music, Menu.NONE, R.string.share_menu);
            }
            popupMenu.getMenu().add(Menu.NONE, R.id.use_as_ringtone, Menu.NONE, R.string.ringtone_menu);
            popupMenu.getMenu().add(Menu.NONE, R.id.delete_item, Menu.NONE, R.string.delete_item);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {

                        case R.id.share_music:
                            MusicUtils.shareTrack(activity, s.id);
                            return true;
                        case R.id.delete_item:
                            final long[] list = new long[]{s.id};
                            String desc = String.format(activity.getString(R.string.delete_song_desc), s.title);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(desc);

                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletes the track from storage first, then removes the row
                                    // and rebuilds songIds so later taps map to the right track.
                                    MusicUtils.deleteTracks(activity.getApplicationContext(), list);
                                    songs.remove(position);
                                    songIds = buildSongIds();
                                    notifyDataSetChanged();
                                }
                            });

                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                            // Stored in the fragment's dialog field so onPause can dismiss it.
                            dialog = builder.create();
                            dialog.show();
                            return true;
                        case R.id.use_as_ringtone:
                            // From Marshmallow on, setting a ringtone needs the write-settings
                            // permission, so without it the user is sent to grant it instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (Settings.System.canWrite(ArtistSongsFragment.this.getContext())) {
                                    MusicUtils.setRingtone(activity, s.id);
                                } else {
                                    MusicUtils.requestWriteSettings(activity, s.id);
                                }
                            } else {
                                MusicUtils.setRingtone(activity, s.id);
                            }
                            return true;
                        case R.id.play_next:
                            MusicUtils.playNext(activity, new long[]{s.id});
                            return true;
                        case R.id.add_to_queue:
                            MusicUtils.addToQueue(activity, new long[]{s.id});
                            return true;
                        case 130: // an existing playlist picked from the submenu
                            // Falls back to 0 if the chosen item carries no playlist extra.
                            long playlist = item.getIntent().getLongExtra("playlist", 0);
                            MusicUtils.addToPlaylist(activity, playlist, new long[]{s.id});
                            return true;
                        case 129: // create a new playlist
                            final EditText playlistEt = new EditText(activity);
                            playlistEt.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.playlist_edittext_width));
                            final long[] ids = new long[]{s.id};
                            // Pre-fills the name field with a name that
                            // MusicUtils.makePlaylistName builds from the template.
                            String defaultPlaylistName = MusicUtils.makePlaylistName(
                                    activity.getContentResolver(),
                                    activity.getString(R.string.new_playlist_name_template));
                            playlistEt.setText(defaultPlaylistName);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                            alertDialogBuilder.setMessage(R.string.create_playlist_create_text_prompt);
                            alertDialogBuilder.setView(playlistEt);
                            alertDialogBuilder.setPositiveButton(R.string.create_playlist_create_text,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Reads the text when the button is pressed, so any
                                            // edits the user made to the suggested name are used.
                                            String name = playlistEt.getText().toString();
                                            MusicUtils.createPlaylist(activity, name, ids);
                                        }
                                    }
                            );
                            alertDialogBuilder.setNegativeButton(R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            dialog=alertDialogBuilder.create();
                            dialog.show();
                            return true;
                        default:
                            break;
                    }
                    // Ids not handled above still report the click as consumed.
                    return true;
                }
            });
            popupMenu.show();
        }

        /**
         * Copies songs before dropping index 0 so the adapter's own list keeps its placeholder;
         * for [placeholder, id 5, id 9] it returns {5, 9}. Requires songs to hold at least the
         * placeholder, because remove(0) on an empty copy throws.
         */
        public long[] buildSongIds() {
            List<SongDetails> songs = new ArrayList<>(this.songs);
            songs.remove(0);
            long[] songIds = new long[songs.size()];
            for (int i = 0; i < songs.size(); i++) {
                SongDetails s = songs.get(i);
                songIds[i] = s.id;
            }
            return songIds;
        }

        @Override
        public int getItemViewType(int position) {
            // Row 0 is the album header (type 0); every other row is a song (type 1).
            return (position == 0) ? 0 : 1;
        }


        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
                return new SongViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.artist_detail_albums_header, parent, false));
            return new SongViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_artist_song, parent, false));
        }

        @Override
        public void onViewRecycled(SongViewHolder holder) {
            // Recycled header holders get a cancelling spacing decoration, offsetting the one
            // setupAlbumList added on the last bind.
            if (holder.getItemViewType() == 0)
                addSpacing(holder.albumList);
        }

        @Override
        public void onBindViewHolder(final SongViewHolder holder, final int position) {
            // Header rows return early, so the song views are never touched for row 0.
            if (getItemViewType(position) == 0) {
                setupAlbumList(holder.albumList);
                return;
            }
            SongDetails s = songs.get(position);

            holder.titleView.setText(s.title);
            holder.albumView.setText(s.album);
            // The duration is divided by 1000 before formatting; for example, 215000 becomes 215.
            int duration = s.duration / 1000;
            String durationText = MusicUtils.makeTimeString(activity, duration);
            holder.durationView.setText(durationText);
            // Shows cached art at once; otherwise the row shows the default image while
            // AlbumArtTask loads the real art in the background.
            Bitmap art = MusicUtils.getCachedArtwork(activity, s.albumId);

            if (art != null) {
                holder.artView.setImageBitmap(art);
            } else {
                holder.artView.setImageBitmap(defaultArt);
                new AlbumArtTask(holder.artView).execute(holder, position, s.albumId);
            }

            // Stays -1 when no service is connected or the call fails, so in those cases no row is
            // marked as playing.
            long mediaId = -1;
            if (MusicUtils.service != null) {
                try {
                    mediaId = MusicUtils.service.getAudioId();
                } catch (RemoteException e) {
                }
            }
            if (s.id == mediaId) {
                holder.playingIndicator.setImageResource(R.drawable.indicator_ic_mp_playing_list);
                holder.playingIndicator.setVisibility(View.VISIBLE);
                holder.playingIndicator.setColorFilter(new PorterDuffColorFilter(AppUtils.getThemeAccentColor(activity), PorterDuff.Mode.SRC_ATOP));
            } else {
                holder.playingIndicator.setVisibility(View.GONE);
            }

            // Reads the position at click time instead of using the bound position, because rows
            // shift after a delete. NO_POSITION means the row is being removed or has not been
            // laid out yet.
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int adapterPosition = holder.getAdapterPosition();
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        showSongMenu(view, holder.getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count includes the placeholder, so an artist with n songs shows n+1 rows.
            return (songs != null) ? songs.size() : 0;

        }

        /**
         * Sets only the left offset of each item, to a fixed pixel value that may be negative.
         */
        public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
            private int offset;

            public SpacingItemDecoration(int offset) {
                this.offset = offset;
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = offset;
            }
        }

        /**
         * Holds the ImageView through a weak reference so a pending load does not keep a discarded
         * view alive.
         */
        private class AlbumArtTask extends AsyncTask<Object, Void, Bitmap> {
            private final WeakReference<ImageView> artRef;
            private SongViewHolder holder;
            private int position;
            private long albumId;

            AlbumArtTask(ImageView view) {
                artRef = new WeakReference<>(view);
            }

            @Override
            protected Bitmap doInBackground(Object... params) {
                // The parameters must arrive in the order holder, Integer position, Long albumId,
                // exactly as onBindViewHolder passes them.
                holder = (SongViewHolder) params[0];
                position = (Integer) params[1];
                albumId = (Long) params[2];
                return MusicUtils.getArtwork(activity, albumId);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                ImageView view = artRef.get();
                // Applies the bitmap only if the holder still shows the same row, so a holder
                // recycled to another position keeps its new content. A null result leaves the
                // default art in place.
                if (holder.getAdapterPosition() == position && view != null) {
                    if (result != null) {
                        view.setImageBitmap(result);
                    }
                }
            }
        }
    }
}
