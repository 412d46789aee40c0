/*
 * Shows the device's artists in a fast-scroll RecyclerView, driven by a MediaStore artist cursor
 * that swapCursor can replace. Each bound row shows the artist name, an album-count string, a
 * playing marker for the current artist, and art that starts as a placeholder. AlbumArtLoader
 * tasks pick one of the artist's albums through resolveAlbumId, cache that choice, and fetch its
 * art off the UI thread. A row tap opens that artist's songs fragment. A long press or the
 * overflow button opens a popup menu whose actions all work on the artist's song ids. Binding,
 * menus and section names all move the one shared cursor to a row before reading it.
 */
package com.gartebex.music.mp3player.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.fragment.ArtistSongsFragment;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.PrefsReader;
import com.gartebex.music.mp3player.view.RoundedImageView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link ArtistAdapter} displays the list of all the artists
 * Each item in the list has artist name and the number of albums from that artist
 * Album art from one of that artist's albums is used to create the bitmap
 * Whenever an item in the list is clicked we navigate to that Artist's detail View
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * Shared by binding, menus, clicks and section names, each of which repositions it. It may be
     * null, which getItemCount treats as an empty list.
     */
    private Cursor cursor;
    public PopupMenu popupMenu;
    public AlertDialog dialog;
    private Context context;
    /**
     * A single drawable instance, tinted once, is set on whichever row belongs to the playing
     * artist.
     */
    private Drawable playingIndicator;
    private Bitmap unknownAlbumArt;
    /**
     * Maps artist id to the album id chosen for that artist's art. It is filled by resolveAlbumId
     * from the loader tasks and read while binding, so it is safe for both threads. An entry, once
     * stored, is never recomputed.
     */
    private ConcurrentHashMap<Long, Long> albumIdCache = new ConcurrentHashMap<Long, Long>();
    /**
     * Set on every bind and read by getSectionName, so that method relies on at least one bind
     * having run.
     */
    private int artistColumn;
    private String unknownArtistName;

    public ArtistAdapter(Activity activityContext, Cursor cursor) {
        this.cursor = cursor;

        //record the current context
        this.context = activityContext;

        //create resources
        unknownAlbumArt = BitmapFactory.decodeResource(activityContext.getResources(), R.drawable.albumart_mp_unknown_list);
        unknownArtistName = context.getString(R.string.unknown_artist_name);

        playingIndicator = ContextCompat.getDrawable(context, R.drawable.indicator_ic_mp_playing_list);

        // SRC_ATOP recolours only the drawable's opaque pixels with the theme accent colour.
        playingIndicator.setColorFilter(new PorterDuffColorFilter(AppUtils.getThemeAccentColor(context), PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Runs on AsyncTask threads because it queries the content resolver. Example: albums 5 then 9
     * with only 9 accessible gives 5 failing the check, a move to the next row, 9 passing, and 9
     * cached. If no album is accessible, the last row's id is cached. If the query returns no
     * rows, 0 is cached. Either way later calls return the cached value without querying.
     */
    private long resolveAlbumId(Context context, long artistId) {
        if (albumIdCache.get(artistId) == null) {
            // Get the first album from the artist
            final String column = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                    MediaStore.Audio.Media.ALBUM_ID : MediaStore.Audio.Media._ID;
            String[] projection = new String[]{column};
            Uri uri = MediaStore.Audio.Artists.Albums.getContentUri("external", artistId);
            long albumId = 0;
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                albumId = cursor.getLong(columnIndex);
                // use this album if its art is accessible
                if (AppUtils.isMediaUriAccessible(context, albumId)) {
                    albumIdCache.put(artistId, albumId);
                    cursor.close();
                    return albumId;
                }
                // find another album id for this artist.
                if (cursor.getCount() > 1) {
                    // jump to another album
                    do {
                        if (AppUtils.isMediaUriAccessible(context, albumId)) break;
                        if (!cursor.moveToNext()) break;
                        albumId = cursor.getLong(columnIndex);
                    } while (true);
                }
                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
            albumIdCache.put(artistId, albumId);
            return albumId;
        } else {
            return albumIdCache.get(artistId);
        }
    }

    public void showArtistMenu(View view, int position) {

        // The position must be a valid row, because the column reads below assume the move
        // succeeded.
        cursor.moveToPosition(position);

        final String artistId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
        final String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));

        // Song ids are fetched once when the menu opens, so every action works on the artist's
        // songs as they were at that moment.
        final long[] songIds = MusicUtils.getSongListForArtist(context, Long.parseLong(artistId));
        // The PopupMenu constructor with a gravity argument only exists from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupMenu = new PopupMenu(context, view, Gravity.END);
        } else {
            popupMenu = new PopupMenu(context, view);
        }

        popupMenu.getMenu().add(Menu.NONE, R.id.play_selection, Menu.NONE, R.string.play_selection);

        SubMenu sub = popupMenu.getMenu().addSubMenu(Menu.NONE, R.id.add_to_playlist, Menu.NONE, R.string.add_to_playlist);
        // Fills the submenu with playlist entries, and those items are matched by the numeric
        // cases in the click switch.
        MusicUtils.makePlaylistMenu(context.getContentResolver(), sub);

        popupMenu.getMenu().add(Menu.NONE, R.id.add_to_queue, Menu.NONE, R.string.add_to_queue);
        popupMenu.getMenu().add(Menu.NONE, R.id.play_next, Menu.NONE, R.string.play_next);
        popupMenu.getMenu().add(Menu.NONE, R.id.delete_item, Menu.NONE, R.string.delete_item);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play_selection:
                        MusicUtils.playAll(context, songIds, 0, false);
                        return true;

                    case 130:
                        // add to one of the playlists
                        long playlistId = item.getIntent().getLongExtra("playlist", 0);
                        MusicUtils.addToPlaylist(context, playlistId, songIds);
                        return true;

                    case R.id.add_to_queue:
                        // add these songs to the queue
                        MusicUtils.addToQueue(context, songIds);
                        return true;

                    case R.id.play_next:
                        // Play the song after the current song
                        MusicUtils.playNext(context, songIds);
                        return true;

                    case 129:
                        // creates a new playlist with the given name
                        final EditText input = new EditText(context);
                        input.setWidth(context.getResources().getDimensionPixelSize(R.dimen.playlist_edittext_width));
                        ContentResolver resolver = context.getContentResolver();
                        String nameTemplate = context.getString(R.string.new_playlist_name_template);
                        // The suggested name comes from the template, checked against the existing
                        // playlists by MusicUtils.makePlaylistName.
                        String defaultName = MusicUtils.makePlaylistName(resolver, nameTemplate);
                        input.setText(defaultName);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.create_playlist_create_text_prompt);
                        builder.setView(input);
                        builder.setPositiveButton(R.string.create_playlist_create_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = input.getText().toString();
                                // The name is read when the button is pressed, so any edit the
                                // user made is used.
                                MusicUtils.createPlaylist(context, name, songIds);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        // Stored in the public field, replacing any dialog kept from an earlier
                        // menu action.
                        dialog = builder.create();
                        dialog.show();
                        return true;

                    case R.id.delete_item:
                        //deletes all songs from this artist from the device
                        String desc = String.format(context.getString(R.string.delete_artist_desc), artistName);
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                        builder2.setMessage(desc);
                        builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Context appContext = context.getApplicationContext();
                                // Deletion gets the application context instead of the activity.
                                MusicUtils.deleteTracks(appContext, songIds);
                            }
                        });
                        builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialog = builder2.create();
                        dialog.show();
                        return true;
                }
                // Ids that no case matches are still reported as handled.
                return true;
            }
        });
        popupMenu.show();

    }

    @Override
    public void onBindViewHolder(ArtistViewHolder holder, int position) {
        cursor.moveToPosition(position);

        int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID);
        // Kept in a field because getSectionName reads the artist column through it.
        artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
        int albumCountColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS);

        String artistName = cursor.getString(artistColumn);

        Resources r = context.getResources();

        if (artistName == null || artistName.equals(MediaStore.UNKNOWN_STRING)) {
            //setting up unknown artist if there is no artist data in the media file
            artistName = unknownArtistName;
        }
        //set the audio file's artist on the item
        holder.artistName.setText(artistName);

        int numberOfAlbums = cursor.getInt(albumCountColumn);

        // The count is both the quantity and the format argument, so 3 picks the plural form and
        // puts 3 into it.
        String albumStr = r.getQuantityString(R.plurals.Nalbums, numberOfAlbums, numberOfAlbums);


        holder.artistAlbums.setText(albumStr);

        // Each row compares its artist id to this value to decide whether it gets the playing
        // marker.
        long currentArtistId = MusicUtils.getCurrentArtistId();

        final long artistId = cursor.getLong(idIdx);

        // The placeholder is set before loading because a recycled view could still hold another
        // artist's art.
        if (albumIdCache.get(artistId) == null) {
            holder.albumArt.setImageBitmap(unknownAlbumArt);
            // Arguments are boxed as ArtistViewHolder, Integer and Long, and doInBackground
            // unboxes them in that order.
            new AlbumArtLoader(holder.albumArt).execute(holder, position, artistId);
        } else {
            long albumId = albumIdCache.get(artistId);
            // The album id is known here, but its bitmap may have left the artwork cache. In that
            // case the loader runs again, and resolveAlbumId answers from albumIdCache without a
            // query.
            Bitmap bitmap = MusicUtils.getCachedArtwork(context, albumId);
            if (bitmap != null) {
                holder.albumArt.setImageBitmap(bitmap);
            } else {
                holder.albumArt.setImageBitmap(unknownAlbumArt);
                new AlbumArtLoader(holder.albumArt).execute(holder, position, artistId);
            }
        }
        if (currentArtistId == artistId) {
            holder.playIndicator.setImageDrawable(playingIndicator);
        } else {
            // Recycled views must have the marker cleared, or a non-playing artist would keep it.
            holder.playIndicator.setImageDrawable(null);
        }

        //we use overflow icon to display popup menu
        holder.overflowMenuButton.setOnClickListener(new View.OnClickListener() {
            // Set when the listener is built, right after the cursor was moved to this row, so it
            // holds that bind's row position.
            int position = cursor.getPosition();

            @Override
            public void onClick(View view) {
                // A position of -1 means the cursor sat before its first row.
                if (position != -1) {
                    showArtistMenu(view, position);
                }
            }
        });
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_list, parent, false);

        return new ArtistViewHolder(itemView);
    }

    /**
     * Returns the previous cursor, which the caller then owns and must close. Returns null when
     * the same cursor is passed again. Passing null empties the list.
     */
    public Cursor swapCursor(Cursor cursor) {
        if (this.cursor == cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        // Makes the RecyclerView rebind every row against the new cursor and ask getItemCount
        // again.
        this.notifyDataSetChanged();
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        // A null cursor shows an empty list.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public String getSectionName(int position) {
        // Returns an empty section name for an empty or null cursor, before the cursor is touched.
        if (getItemCount() == 0) {
            return "";
        }
        cursor.moveToPosition(position);
        Character firstCharacter;
        String artistName = cursor.getString(artistColumn);
        // For example, "abba" gives "A", while a null or blank name gives "U".
        if (artistName != null && artistName.trim().length() > 0) {
            firstCharacter = artistName.charAt(0);
        } else {
            firstCharacter = 'U';
        }
        return Character.toString(Character.toUpperCase(firstCharacter));
    }

    /**
     * ViewHolder for the listview item showing the artist's information
     * like artist name, number of albums from that artist and the album art
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            View.OnLongClickListener {
        TextView artistName;
        TextView artistAlbums;
        ImageView overflowMenuButton;
        ImageView albumArt;
        ImageView playIndicator;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            artistName = itemView.findViewById(R.id.artistName);
            artistAlbums = itemView.findViewById(R.id.artistAlbums);
            // The cast to RoundedImageView needs the layout's icon view to be that type.
            albumArt = (RoundedImageView) itemView.findViewById(R.id.icon);
            playIndicator = itemView.findViewById(R.id.play_indicator);
            overflowMenuButton = itemView.findViewById(R.id.overflow_menu);
            //get the current color theme and update the overflow menu icon colors
            String curTheme = PrefsReader.getString("theme", MainApplication.getInstance()
                    .getResources().getStringArray(R.array.pref_theme)[2]);
            // Only the theme equal to entry 0 of the array tints the overflow icon and gets the
            // light background. Every other theme gets the dark background.
            if (curTheme.equals(MainApplication.getInstance().getResources().getStringArray(R.array
                    .pref_theme)[0])) {
                overflowMenuButton.setColorFilter(ContextCompat.getColor(overflowMenuButton.getContext(), R
                        .color.overflowmenu_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
                //light background for the overflow menu icon
                overflowMenuButton.setBackgroundResource(R.drawable.menu_background_light);
            } else {
                overflowMenuButton.setBackgroundResource(R.drawable.menu_background_dark);
            }

            // The holder handles both taps and long presses for the whole row.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (cursor != null) {
                cursor.moveToPosition(position);
                // The id is read as a string and parsed as a long when the fragment is created.
                String artistId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));

                // Only MediaStore.UNKNOWN_STRING is replaced here. A null name is not replaced,
                // unlike in onBindViewHolder.
                if (MediaStore.UNKNOWN_STRING.equals(name)) {
                    name = context.getString(R.string.unknown_artist_name);
                }

                //creating a new artist detail fragment for the artist item that was clicked
                FragmentTransaction artistDetailFragmentTransaction = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                // Hides the fragment currently in the container instead of replacing it, so it
                // keeps its state underneath.
                artistDetailFragmentTransaction.hide(
                        ((AppCompatActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_container));
                artistDetailFragmentTransaction.add(R.id.fragment_container, ArtistSongsFragment
                        .newInstance(Long.parseLong(artistId), name));
                // Lets Back pop the artist fragment and show the hidden one again.
                artistDetailFragmentTransaction.addToBackStack(null);
                artistDetailFragmentTransaction.commit();
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            // A holder that is no longer bound reports NO_POSITION and gets no menu.
            if (position != RecyclerView.NO_POSITION) {
                showArtistMenu(view, position);
            }

            // Consumes the long press so that a tap is not handled as well.
            return true;
        }
    }

    /**
     * {@link AsyncTask} to finding albums relative to the artist
     * and then getting the albums art using its album id and setting it as the artist's bitmap
     */
    private class AlbumArtLoader extends AsyncTask<Object, Void, Bitmap> {
        /**
         * Held weakly so that a pending task does not keep a discarded view alive.
         */
        private final WeakReference<ImageView> artworkView;
        private ArtistViewHolder holder;
        private long artistId;
        private int position;

        AlbumArtLoader(ImageView imageView) {
            artworkView = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            holder = (ArtistViewHolder) params[0];
            position = (int) params[1];
            // These casts require execute to be called with exactly holder, int and long, in that
            // order.
            artistId = (long) params[2];

            // Stores the chosen album id in albumIdCache, so the next bind of this artist can skip
            // the query.
            long albumId = resolveAlbumId(context, artistId);
            return MusicUtils.getArtwork(context, albumId);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = artworkView.get();
            // If the position of the view hasn't changed since loading
            // started, then display the image
            if (holder.getAdapterPosition() == position && imageView != null && bitmap != null)
                imageView.setImageBitmap(bitmap);
        }
    }

}
