/*
 * Binds rows of an album cursor to a RecyclerView. Each row shows the album title and artist, with
 * localized text standing in for unknown values. Its cover comes from MusicUtils' cache or is
 * fetched by a background AsyncTask, and a playing indicator appears when the row's album id
 * matches MusicUtils.getCurrentAlbumId. Tapping a row reads that row's album name and id from the
 * cursor and adds an AlbumSongsFragment over the fragment shown in fragment_container, using a
 * shared-element cover transition on Lollipop and later. A long press or the overflow button opens
 * a PopupMenu whose actions work on the album's song ids, and the menu and any dialog it opens are
 * kept in public fields. Binding, clicks, menus and section names all share the one cursor, each
 * moving it to a position before reading, and swapCursor replaces it.
 */
package com.gartebex.music.mp3player.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.fragment.AlbumSongsFragment;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.PrefsReader;
import com.gartebex.music.mp3player.view.RoundedImageView;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView.SectionedAdapter;

public class AlbumListAdapter extends RecyclerView.Adapter<AlbumListAdapter.AlbumViewHolder> implements
        SectionedAdapter {

    /**
     * Holds the row views and handles taps and long presses on the whole row; the overflow button
     * gets its own listener on each bind in onBindViewHolder.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements OnClickListener,
            OnLongClickListener {
        TextView titleView;
        TextView artistView;
        ImageView playIndicator;
        RoundedImageView coverArt;
        ImageView overflowButton;

        public AlbumViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.albumTitle);
            artistView = view.findViewById(R.id.albumArtist);
            playIndicator = view.findViewById(R.id.play_indicator);
            coverArt = view.findViewById(R.id.coverArtImg);
            overflowButton = view.findViewById(R.id.overflow_menu);

            // The theme preference defaults to the third entry of pref_theme. Only a value equal
            // to the first entry gets the tinted icon and light background; every other value gets
            // the dark background.
            String themeName = PrefsReader.getString("theme",MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]);

            if(themeName.equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[0])){
                overflowButton.setColorFilter(ContextCompat.getColor(overflowButton.getContext(), R.color.overflowmenu_color), PorterDuff.Mode.SRC_ATOP);
                overflowButton.setBackgroundResource(R.drawable.menu_background_light);
            }
            else{
                overflowButton.setBackgroundResource(R.drawable.menu_background_dark);
            }

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * onClick passes the same string "t_album_art"+position to the album fragment as its
         * shared-element name, so the two must stay in step. The tag is set on every API level,
         * the transition name only on Lollipop and later.
         */
        public void bindTransitionName(int position) {
            if (AppUtils.isLollipopOrLater()) {
                coverArt.setTransitionName("t_album_art" + position);
            }
            coverArt.setTag("t_album_art" + position);
        }

        @Override
        public void onClick(View view) {
            // If a column read below throws, these defaults (empty name, empty id, 0) are what
            // reach AlbumSongsFragment.
            String albumName = "";
            int position = getAdapterPosition();
            String albumId = "";
            long id = 0;
            if (cursor != null) {
                cursor.moveToPosition(position);
                try {
                    albumName = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    // The same _ID column is read twice, as a String for albumId and as a long for
                    // id, and both are handed to AlbumSongsFragment.newInstance.
                    albumId = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));
                    id = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (MediaStore.UNKNOWN_STRING.equals(albumName)) {
                    albumName = MainApplication.getInstance().getString(
                            R.string.unknown_album_name);
                }

                Fragment fragment;
                FragmentTransaction ft = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
                // Reordering must be allowed for shared-element transitions between fragments to
                // run.
                ft.setReorderingAllowed(true);

                if (AppUtils.isLollipopOrLater()) {
                    // The inflated image_transform transition becomes the new fragment's enter
                    // transition, and the cover view is paired with the name that fragment
                    // receives.
                    Transition slideTransition = TransitionInflater.from(activity).inflateTransition(R.transition.image_transform);
                    ft.addSharedElement(coverArt,"t_album_art"+position);
                    fragment = AlbumSongsFragment
                            .newInstance(id, albumName, albumId, "t_album_art"+position);
                    fragment.setSharedElementEnterTransition(slideTransition);
                }
                else{
                    // Without shared elements, fade animations are set for enter, exit and both
                    // back-stack reversals, and a null transition name is passed.
                    ft.setCustomAnimations(R.anim.activity_fade_in,R.anim.activity_fade_out,R.anim.activity_fade_in,R.anim.activity_fade_out);
                    fragment = AlbumSongsFragment
                            .newInstance(id, albumName, albumId,null);
                }

                // The fragment currently in fragment_container is passed to ft.hide before the
                // album fragment is added to the same container and the transaction goes on the
                // back stack.
                ft.hide(((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(
                        R.id.fragment_container));
                ft.add(R.id.fragment_container, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }


        }

        /**
         * Returns true in every case, so the long press is consumed and no click follows it.
         */
        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            // -1 while the row is being removed or laid out again: no menu then.
            if (position != RecyclerView.NO_POSITION) {
                showAlbumMenu(v, position);
            }
            return true;
        }
    }

    /**
     * onClick casts this to AppCompatActivity, so row taps need an AppCompatActivity host.
     */
    private Activity activity;
    private Cursor cursor;

    /**
     * Cached as a field so getSectionName can read the album name without looking the column up
     * again.
     */
    private int albumColumn;
    /**
     * Decoded once and reused both for unknown albums and as the image shown while artwork loads.
     */
    private Bitmap placeholderArt;
    /**
     * Tinted once with the theme accent color; the same Drawable instance goes on every row whose
     * album is playing.
     */
    private Drawable playingIndicator;
    private String unknownAlbumText;
    private String unknownArtistText;

    /**
     * Public so the host can dismiss it; each showAlbumMenu call overwrites it, so only the latest
     * menu is reachable.
     */
    public PopupMenu popupMenu;

    /**
     * Holds whichever of the delete or new-playlist dialogs was created last.
     */
    public AlertDialog dialog;

    /**
     * Loads artwork off the main thread and applies it only if the holder still sits at the same
     * adapter position, since a recycled holder may by then show another album.
     */
    private class AlbumArtTask extends AsyncTask<Object, Void, Bitmap> {
        /**
         * A weak reference, so a pending task does not keep the image view alive.
         */
        private final java.lang.ref.WeakReference<ImageView> imageRef;
        private AlbumViewHolder holder;
        private int position;
        private long albumId;

        AlbumArtTask(ImageView imageView) {
            imageRef = new java.lang.ref.WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            // Parameters arrive as (holder, position, albumId), the order onBindViewHolder passes
            // to execute; any other order fails these casts.
            holder = (AlbumViewHolder) params[0];
            position = (int) params[1];
            albumId = (long) params[2];
            return MusicUtils.getArtwork(activity, albumId);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            ImageView imageView = imageRef.get();

            // Example: a holder bound at position 5 and since recycled for position 12 reports 12,
            // so the late bitmap is dropped. A null result leaves the placeholder in place.
            if (holder.getAdapterPosition() == position && imageView != null
                    && result != null) {
                imageView.setImageBitmap(result);
            }
        }
    }

    /**
     * Resolves the unknown-name strings, decodes the placeholder and tints the indicator up front,
     * so binding rows repeats none of this work.
     */
    public AlbumListAdapter(Activity act, Cursor cursor) {
        this.cursor = cursor;
        this.activity = act;
        unknownAlbumText = act.getString(R.string.unknown_album_name);
        unknownArtistText = act.getString(R.string.unknown_artist_name);
        this.placeholderArt = BitmapFactory.decodeResource(activity.getResources(), R.drawable.albumart_mp_unknown_list);
        this.playingIndicator = ContextCompat.getDrawable(this.activity,
                R.drawable.indicator_ic_mp_playing_list);
        playingIndicator.setColorFilter(new PorterDuffColorFilter(
                AppUtils.getThemeAccentColor(activity), PorterDuff.Mode.SRC_ATOP));
    }

    /**
     * Reads the album id and name from the cursor row and fetches the album's song ids before
     * building the menu. Every action therefore uses the ids captured when the menu opened, not
     * the cursor's later state.
     */
    public void showAlbumMenu(View v, final int position) {

        cursor.moveToPosition(position);

        // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent, and
        // Long.parseLong throws NumberFormatException on a non-numeric id.
        String albumId = cursor.getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
        String albumName = cursor.getString(cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
        final long songIds[] = MusicUtils.getSongListForAlbum(activity, Long.parseLong(albumId));
        // PopupMenu
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupMenu = new PopupMenu(activity, v, Gravity.END);
        } else {
            popupMenu = new PopupMenu(activity, v);
        }
        popupMenu.getMenu().add(0, R.id.play_selection, 0, R.string.play_selection);
        SubMenu subMenu = popupMenu.getMenu().addSubMenu(0, R.id.add_to_playlist, 0, R.string.add_to_playlist);
        MusicUtils.makePlaylistMenu(activity.getContentResolver(), subMenu);
        popupMenu.getMenu().add(0, R.id.add_to_queue, 0, R.string.add_to_queue);
        popupMenu.getMenu().add(0, R.id.play_next, 0, R.string.play_next);
        popupMenu.getMenu().add(0, R.id.delete_item, 0, R.string.delete_item);
        // Every branch returns true, so the click counts as handled even for ids that match no
        // case.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play_selection:
                        // Starts playback at index 0, the album's first song.
                        MusicUtils.playAll(activity, songIds, 0, false);
                        break;
                    case R.id.add_to_queue:
                        MusicUtils.addToQueue(activity, songIds);
                        break;
                    case R.id.play_next:
                        MusicUtils.playNext(activity, songIds);
                        break;
                    case R.id.delete_item:
                        // delete_album_desc is a format string that receives the album name.
                        String desc = String.format(
                                activity.getString(R.string.delete_album_desc),
                                albumName);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(desc);
                        builder.setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Tracks are deleted only on the positive button, using
                                        // the song ids captured when the menu opened.
                                        MusicUtils.deleteTracks(activity.getApplicationContext(), songIds);
                                    }
                                });
                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        dialog = builder.create();
                        dialog.show();
                        break;
                    // "new playlist" entry of the playlist submenu
                    case 129:
                        // Final so the positive-button listener can read the typed name when it
                        // runs.
                        final EditText editText = new EditText(activity);
                        editText.setWidth(activity.getResources().getDimensionPixelSize(R.dimen.playlist_edittext_width));
                        // The field is prefilled with a name that MusicUtils.makePlaylistName
                        // builds from the template string.
                        String defaultName = MusicUtils
                                .makePlaylistName(
                                        activity.getContentResolver(),
                                        activity
                                                .getString(R.string.new_playlist_name_template));
                        editText.setText(defaultName);

                        final AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                        builder2.setMessage(R.string.create_playlist_create_text_prompt);
                        builder2.setView(editText);
                        builder2.setPositiveButton(
                                R.string.create_playlist_create_text,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The field's text at the moment of the tap becomes the
                                        // playlist name, created with the album's song ids.
                                        String name = editText.getText()
                                                .toString();
                                        MusicUtils.createPlaylist(activity, name,
                                                songIds);
                                    }
                                });
                        builder2.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        dialog = builder2.create();
                        dialog.show();
                        break;

                    // an existing playlist was chosen from the submenu
                    case 130:
                        // The chosen playlist id travels as the "playlist" long extra on the
                        // item's intent, with 0 as the fallback when the extra is absent.
                        Intent intent = item.getIntent();
                        long playlistId = intent.getLongExtra("playlist", 0);
                        MusicUtils.addToPlaylist(activity, playlistId, songIds);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Returns the uppercased first character of the album name, or "U" when the name is null or
     * blank; for example, "abbey road" gives "A".
     */
    @Override
    public String getSectionName(int position) {
        // getItemCount returns 0 for a null or closed cursor, so no row is read then.
        if (getItemCount() == 0) return "";
        cursor.moveToPosition(position);
        // albumColumn is assigned only in onBindViewHolder. Before the first bind it is still 0.
        String albumName = cursor.getString(albumColumn);
        Character sectionChar = 'U';
        if (albumName != null && albumName.trim().length() > 0) {
            sectionChar = albumName.charAt(0);
        }
        return Character.toString(Character.toUpperCase(sectionChar));
    }

    /**
     * Returns the previous cursor without closing it, leaving that to the caller. Passing the
     * current cursor again returns null and skips the refresh.
     */
    public Cursor swapCursor(final Cursor cursor) {
        if (this.cursor == cursor) {
            return null;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        // A null cursor empties the list.
        notifyDataSetChanged();
        return oldCursor;
    }

    /**
     * Returns the superclass value, so item ids are not taken from the cursor.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    @Override
    public int getItemCount() {
        if (cursor == null || cursor.isClosed()) {
            return 0;
        }
        return cursor.getCount();
    }

    
    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, final int position) {
        String albumName, artistName;
        String albumArtPath;
        cursor.moveToPosition(position);
        albumColumn = cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM);
        int artistColumn = cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Albums.ARTIST);
        int albumArtColumn = cursor
                .getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM_ART);

        albumName = cursor.getString(albumColumn);
        // Both null and MediaStore.UNKNOWN_STRING count as unknown. An unknown album gets the
        // placeholder art and no artwork lookup.
        boolean unknownAlbum = albumName == null
                || albumName.equals(MediaStore.UNKNOWN_STRING);
        if (unknownAlbum) {
            albumName = unknownAlbumText;
        }
        holder.titleView.setText(albumName);

        artistName = cursor.getString(artistColumn);
        if (artistName == null || artistName.equals(MediaStore.UNKNOWN_STRING)) {
            artistName = unknownArtistText;
        }

        holder.artistView.setText(artistName);

        albumArtPath = cursor.getString(albumArtColumn);
        // Column 0 serves as the album id for both the artwork lookup and the playing-indicator
        // check.
        long albumId = cursor.getLong(0);
        if (unknownAlbum) {
            holder.coverArt.setImageBitmap(placeholderArt);
        } else {
            // A cached bitmap is shown at once. On a miss the placeholder goes up first, so a
            // recycled row never keeps the previous album's cover, and an AlbumArtTask fetches the
            // real one.
            Bitmap bitmap = MusicUtils
                    .getCachedArtwork(activity, albumId);
            if (bitmap != null) {
                holder.coverArt.setImageBitmap(bitmap);
            } else {
                holder.coverArt.setImageBitmap(placeholderArt);
                new AlbumArtTask(holder.coverArt).execute(holder, position, albumId);
            }
        }
        // Compared only at bind time, so the indicator moves only when rows are rebound, such as
        // after notifyDataSetChanged.
        long currentAlbumId = MusicUtils.getCurrentAlbumId();

        if (currentAlbumId == albumId) {
            holder.playIndicator.setImageDrawable(playingIndicator);
        } else {
            // Cleared explicitly because a recycled holder may still carry the indicator from an
            // earlier row.
            holder.playIndicator.setImageDrawable(null);
        }

        // A fresh listener on each bind reads the holder's current adapter position at tap time,
        // so it stays right after items move; NO_POSITION opens nothing.
        holder.overflowButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    showAlbumMenu(v, holder.getAdapterPosition());
                }
            }
        });

        // Redone on every bind because a recycled holder changes position.
        holder.bindTransitionName(position);

    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but the view is not attached, since RecyclerView
        // attaches it itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.album_list, parent, false);
        return new AlbumViewHolder(v);
    }

}
