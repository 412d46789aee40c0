/*
 * Binds a cursor of MediaStore audio genres to RecyclerView rows and supplies first-letter section
 * labels for the fast-scroll bar. Each row shows the formatted genre name, its member-song count
 * and artwork from one of its albums. onBindViewHolder reads the row from the shared cursor and
 * counts members with a separate query. It then either shows cached art or starts an ArtLoadTask,
 * which resolves an album id in the background through resolveAlbumId and albumIdCache. Tapping a
 * row opens the genre's songs in a new fragment, while a long press or the overflow icon opens
 * showItemMenu, whose actions work on the genre's song ids. Binding, menus, clicks and section
 * lookups all reposition the one cursor, so each moves it to its own position before reading.
 */
package com.gartebex.music.mp3player.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.gartebex.music.mp3player.fragment.GenreSongsFragment;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.PrefsReader;
import com.gartebex.music.mp3player.view.RoundedImageView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is used to display the genres in a list.
 */
public class GenreCursorAdapter extends RecyclerView.Adapter<GenreCursorAdapter.GenreViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

    /**
     * The rows' data source, one genre per row and shared by every reader. It may be null after
     * swapCursor(null), which getItemCount treats as an empty list.
     */
    private Cursor cursor;
    /**
     * Public, and replaced each time a menu or dialog is opened, so these refer to the most recent
     * one.
     */
    public PopupMenu popupMenu;
    public AlertDialog dialog;

    /**
     * Placeholder decoded once in the constructor and shown while a genre's art is loading or when
     * no artwork is returned.
     */
    private final Bitmap unknownArt;
    private Resources resources;
    private Context context;
    /**
     * Maps a genre id to the album id used for its art. An entry is stored even when no accessible
     * album was found, so each genre is only queried once. Art tasks write it and binding reads it,
     * so it is safe for both threads.
     */
    private ConcurrentHashMap<Long, Long> albumIdCache = new ConcurrentHashMap<>();
    /**
     * Column index of the genre name, set by onBindViewHolder and reused by getSectionName, which
     * therefore depends on a bind having run against the current cursor.
     */
    private int nameColumn;

    public GenreCursorAdapter(Activity context, Cursor cursor)
    {
        this.cursor = cursor;
        this.resources = context.getResources();
        this.context = context;
        this.unknownArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_mp_unknown_list);
    }

    /**
     * Finds an album id among the genre's members to take the art from, and caches it per genre.
     */
    private long resolveAlbumId(Context context, long genreId) {
        // A cache hit skips the members query. Example: members whose albums are 5 (not
        // accessible) then 7 (accessible) give 7. If 7 were also inaccessible, the loop would stop
        // at the last row and 7 would still be cached and returned. An empty or null members
        // cursor gives 0.
        if (albumIdCache.get(genreId) == null) {
            String[] projection = {MediaStore.Audio.Genres.Members.ALBUM_ID};
            Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            long albumId = 0;

            // Only the first member row is read up front; the remaining rows are scanned below
            // only when that album is not accessible.
            if (cursor != null && cursor.moveToFirst()) {
                int albumIdIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.Members.ALBUM_ID);
                albumId = cursor.getLong(albumIdIndex);

                if (AppUtils.isMediaUriAccessible(context, albumId)) {
                    albumIdCache.put(genreId, albumId);
                    cursor.close();
                    return albumId;
                }

                // The loop stops at the first accessible album or at the last row, so albumId ends
                // as that album or as the last row's id.
                if (cursor.getCount() > 1) {
                    while (!AppUtils.isMediaUriAccessible(context, albumId) && cursor.moveToNext()) {
                        albumId = cursor.getLong(albumIdIndex);
                    }
                }

                cursor.close();
            } else if (cursor != null) {
                cursor.close();
            }
            albumIdCache.put(genreId, albumId);

            return albumId;
        }

        return albumIdCache.get(genreId);
    }

    /**
     * Shows the pop-up menu for each item in the list.
     */
    public void showItemMenu(View view, int position) {

        // The song id list is fetched once here, when the menu opens, and every action below acts
        // on that snapshot.
        cursor.moveToPosition(position);
        final String genreIdString = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));
        final String genreName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME));
        final long[] songIds = MusicUtils.getSongListForGenre(context, Long.parseLong(genreIdString));

        // The PopupMenu constructor that takes a gravity exists from API 19 (KitKat); older
        // devices use the default alignment to the anchor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupMenu = new PopupMenu(context, view, Gravity.END);
        } else {
            popupMenu = new PopupMenu(context, view);
        }

        popupMenu.getMenu().add(0, R.id.play_selection, 0, R.string.play_selection);
        SubMenu sub = popupMenu.getMenu().addSubMenu(0, R.id.add_to_playlist, 0, R.string.add_to_playlist);
        MusicUtils.makePlaylistMenu(context.getContentResolver(), sub);
        popupMenu.getMenu().add(0, R.id.add_to_queue, 0, R.string.add_to_queue);
        popupMenu.getMenu().add(0, R.id.play_next, 0, R.string.play_next);
        popupMenu.getMenu().add(0, R.id.delete_item, 0, R.string.delete_item);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play_next:
                        MusicUtils.playNext(context, songIds);
                        return true;

                    case R.id.play_selection:
                        MusicUtils.playAll(context, songIds, 0, false);
                        return true;

                    case R.id.add_to_queue:
                        MusicUtils.addToQueue(context, songIds);
                        return true;

                    case R.id.delete_item:
                        // Nothing is deleted until the user confirms; OK deletes the genre's
                        // tracks first and then the genre row itself, matched by its id.
                        String desc = String.format(context.getString(R.string.delete_genres_desc), genreName);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(desc);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MusicUtils.deleteTracks(context.getApplicationContext(), songIds);
                                context.getContentResolver().delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                                        MediaStore.Audio.Genres._ID + "=" + genreIdString, null);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        dialog=builder.create();
                        dialog.show();
                        break;

                    // Existing playlist picked from the submenu
                    case 130: {
                        // The target playlist id is carried in the item's intent extra; 0 is used
                        // when the extra is missing.
                        long playlistId = item.getIntent().getLongExtra("playlist", 0);
                        MusicUtils.addToPlaylist(context, playlistId, songIds);
                        return true;
                    }

                    // New playlist picked from the submenu
                    case 129: {
                        // The field is pre-filled with a suggested name built from the template;
                        // the playlist is created with all of the genre's songs only when the
                        // create button is pressed.
                        final EditText edittext = new EditText(context);
                        edittext.setWidth(resources.getDimensionPixelSize(R.dimen.playlist_edittext_width));
                        edittext.setText(MusicUtils.makePlaylistName(context.getContentResolver(),
                                context.getString(R.string.new_playlist_name_template)));
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                        alertDialog.setMessage(R.string.create_playlist_create_text_prompt);
                        alertDialog.setView(edittext);
                        alertDialog.setPositiveButton(R.string.create_playlist_create_text,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String name = edittext.getText().toString();
                                        MusicUtils.createPlaylist(context, name, songIds); }
                                });
                        alertDialog.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        dialog = alertDialog.create();
                        dialog.show();

                        break;
                    }
                }

                // Cases that break out of the switch, and unmatched ids, still report the click as
                // handled.
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onBindViewHolder(GenreViewHolder viewHolder, int pos) {
        // Binding moves the shared cursor to this row and refreshes nameColumn for later section
        // lookups.
        cursor.moveToPosition(pos);
        nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres.NAME);
        int genreIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID);

        String name = cursor.getString(nameColumn);
        name = MusicUtils.formatGenreName(name);
        viewHolder.titleView.setText(name);

        long genreId = cursor.getLong(genreIdColumn);
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        // The member count comes from a separate query on every bind, run on the calling thread; a
        // null result leaves the count at 0.
        Cursor membersCursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Audio.Genres.Members._ID},
                null, null, null);

        int songCount = 0;

        if (membersCursor != null) {
            songCount = membersCursor.getCount();
            membersCursor.close();
        }

        // The count both selects the plural form of Nsongs and fills its number, e.g. 1 and 3 can
        // pick different wordings, each showing its number.
        String songCountText = resources.getQuantityString(R.plurals.Nsongs, songCount, songCount);
        viewHolder.songCountView.setText(songCountText);

        // The placeholder is shown first, then art loads in the background. This happens both when
        // the album id is unknown and when the id is known but its bitmap is no longer in
        // the artwork cache.
        if( albumIdCache.get(genreId) == null) {
            viewHolder.artView.setImageBitmap(unknownArt);
            // Arguments must stay in the order holder, Integer position, Long genre id, matching
            // the casts in doInBackground.
            new ArtLoadTask(viewHolder.artView).execute(viewHolder, pos, genreId);
        } else {
            long albumId = albumIdCache.get(genreId);
            Bitmap cachedBitmap = MusicUtils.getCachedArtwork(context, albumId);

            if(cachedBitmap != null) {
                viewHolder.artView.setImageBitmap(cachedBitmap);
            } else {
                viewHolder.artView.setImageBitmap(unknownArt);
                new ArtLoadTask(viewHolder.artView).execute(viewHolder, pos, genreId);
            }
        }

        viewHolder.overflowView.setOnClickListener(new View.OnClickListener() {
            // Captured when the listener is created, right after moveToPosition(pos), so it equals
            // pos and stays fixed until the row is bound again.
            int cursorPosition = cursor.getPosition();

            @Override
            public void onClick(View v) {
                // Only opens the menu when a valid position was captured at bind time
                if(cursorPosition != RecyclerView.NO_POSITION) {
                    showItemMenu(v, cursorPosition);
                }
            }
        });
    }

    /**
     * Async loader for loading album art in the background.
     */
    private class ArtLoadTask extends AsyncTask<Object, Void, Bitmap>
    {
        /**
         * Held weakly so a pending task does not keep a recycled or detached view alive; if the
         * view was collected, the result is not shown.
         */
        private final WeakReference<ImageView> imageRef;
        private GenreViewHolder holder;
        private long genreId;
        private int position;

        ArtLoadTask(ImageView view)
        {
            this.imageRef = new WeakReference<ImageView>(view);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // These unboxing casts require position to be passed as an Integer and genreId as a
            // Long, otherwise they throw ClassCastException.
            holder = (GenreViewHolder)params[0];
            position = (int)params[1];
            genreId = (long)params[2];

            // Both the album lookup and the artwork fetch run off the main thread; the album id
            // stored by resolveAlbumId lets later binds try the artwork cache directly.
            long albumId = resolveAlbumId(context, genreId);

            return MusicUtils.getArtwork(context, albumId);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            ImageView imageView = imageRef.get();

            // If the holder was rebound meanwhile, for example the task started for row 4 but the
            // holder now shows row 12, the positions differ and the late bitmap is dropped.
            if(holder.getAdapterPosition() == position) {
                // This is to make sure album art from another task does not show up
                if (imageView != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.genres_list, viewGroup, false);

        return new GenreViewHolder(view);
    }

    public Cursor swapCursor(Cursor c) {
        // When c is already the current cursor, nothing is redrawn and null is returned. Otherwise
        // the previous cursor is handed back without being closed here, leaving that to the
        // caller.
        if (cursor == c) {
            return null;
        }

        Cursor oldCursor = cursor;
        this.cursor = c;

        // Swapping to null empties the list: getItemCount then reports 0.
        this.notifyDataSetChanged();

        return oldCursor;
    }

    /**
     * Returns the item count
     */
    @Override
    public int getItemCount() {
        if (cursor == null) {
            return 0;
        }

        return cursor.getCount();
    }

    @Override
    public String getSectionName(int position) {
        // An empty list has no section label.
        if (getItemCount() == 0) {
            return "";
        }

        cursor.moveToPosition(position);

        // Uses the name column index from the latest bind. A null or blank name falls under 'U';
        // otherwise the first character is upper-cased, e.g. "rock" gives "R".
        String name = cursor.getString(nameColumn);
        Character section;

        if (name == null || name.trim().length() <= 0) {
            section = 'U';
        } else {
            section = name.charAt(0);
        }

        return Character.toString(Character.toUpperCase(section));
    }

    /**
     * Holds the Genre view object on each row
     */
    public class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        TextView titleView;
        TextView songCountView;
        ImageView artView;
        ImageView overflowView;

        public GenreViewHolder(View view) {

            super(view);

            this.titleView = (TextView) view.findViewById(R.id.genresName);
            this.songCountView = (TextView) view.findViewById(R.id.genresSongs);
            ImageView playIndicatorView = (ImageView) view.findViewById(R.id.play_indicator);
            this.overflowView = (ImageView) view.findViewById(R.id.overflow_menu);

            // The stored theme defaults to the third entry of pref_theme. A theme equal to the
            // first entry gets the tinted icon on the light background, and every other value gets
            // the dark background.
            String theme = PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]);

            if (theme.equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[0])) {
                overflowView.setColorFilter(
                        ContextCompat.getColor(overflowView.getContext(), R.color.overflowmenu_color),
                        PorterDuff.Mode.SRC_ATOP);
                overflowView.setBackgroundResource(R.drawable.menu_background_light);
            } else {
                overflowView.setBackgroundResource(R.drawable.menu_background_dark);
            }

            // The layout's icon view must be a RoundedImageView, or this cast throws.
            this.artView = (RoundedImageView) view.findViewById(R.id.icon);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * Handles what happens when a genre is selected.
         */
        @Override
        public void onClick(View v) {
            int position = this.getAdapterPosition();

            if (cursor != null) {
                cursor.moveToPosition(position);

                String genreId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Genres._ID));

                // The context must be an AppCompatActivity for these casts. The fragment now in
                // fragment_container is hidden and GenreSongsFragment is added over it, and the
                // back-stack entry lets Back remove it and show the hidden one again.
                FragmentTransaction fragmentTransaction= ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
                GenreSongsFragment genreSongsFragment = GenreSongsFragment.newInstance(genreId);

                fragmentTransaction.hide(((AppCompatActivity) context).getSupportFragmentManager().findFragmentById(R.id.fragment_container));
                fragmentTransaction.add(R.id.fragment_container, genreSongsFragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        }

        /**
         * Shows the context menu
         */
        @Override
        public boolean onLongClick(View v) {
            int position = this.getAdapterPosition();

            // NO_POSITION means the holder is no longer bound to a row, so no menu opens; the long
            // press is consumed either way.
            if (position != RecyclerView.NO_POSITION) {
                showItemMenu(v, position);
            }

            return true;
        }
    }
}
