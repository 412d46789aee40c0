/*
 * Binds a cursor of songs to RecyclerView rows showing title, artist, duration and album art. The
 * row whose track id matches the one reported by the playback service is also marked. Column
 * indices are looked up again on every bind by cacheColumnIndices, and showItemMenu relies on the
 * audio id index stored there. Tapping a row starts playback from that row of the cursor, and a
 * long press or the overflow icon opens a per-song menu for playlists, queueing, sharing, ringtone
 * and deletion. Binding, clicks and menus share one cursor, and each moves it to its own position
 * before reading.
 */
package com.gartebex.music.mp3player.adapter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.PrefsReader;
import com.gartebex.music.mp3player.view.RoundedImageView;

/**
 * This class is used to display songs in a list.
 */
public class SongCursorAdapter extends RecyclerView.Adapter<SongCursorAdapter.SongViewHolder> {

    /**
     * Public and shared by binding, clicks and menus; null means an empty list.
     */
    public Cursor cursor;
    /**
     * The context of the screen that built this adapter.
     */
    private final Context appContext;
    private final String unknownArtist;
    private final Bitmap defaultArt;
    public PopupMenu popupMenu;
    public AlertDialog dialog;
    private int titleColumn;
    private int artistColumn;
    private int durationColumn;
    private int albumColumn;
    private int albumIdColumn;
    private int audioIdColumn;

    /**
     * Reused across binds to build the artist text without a new builder per row, and cleared at
     * the start of each use.
     */
    private final StringBuilder builder = new StringBuilder();

    public SongCursorAdapter(Context context,
                             Cursor cursor) {

        this.defaultArt = BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart_mp_unknown_list);
        this.appContext = context;
        this.unknownArtist = context.getString(R.string.unknown_artist_name);
        this.cursor = cursor;
    }

    /**
     * This method caches the indices for the columns used by the cursor.
     */
    private void cacheColumnIndices(Cursor cursor) {

        if (cursor != null) {
            // Each of these columns must be present, otherwise getColumnIndexOrThrow throws
            // IllegalArgumentException.
            titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
            artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST);
            durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION);
            albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM);
            albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID);

            try {
                // Playlist member cursors carry the track id in AUDIO_ID. Plain audio cursors lack
                // that column, so the lookup throws and _ID is used instead.
                audioIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            } catch (IllegalArgumentException ex) {
                audioIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns._ID);
            }
        }
    }

    /**
     * Shows the pop-up menu for each item in the list.
     */
    public void showItemMenu (View view, final int position, Cursor songCursor) {
        // audioIdColumn is set only by cacheColumnIndices during binding, so this menu expects a
        // bind to have run against a cursor with the same column layout.
        songCursor.moveToPosition(position);

        // Menu actions use the track's own id (AUDIO_ID in playlist member cursors), read once
        // when the menu opens.
        final long songId = songCursor.getLong(audioIdColumn);
        final String title = songCursor.getString(songCursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupMenu = new PopupMenu(appContext, view, Gravity.END);
        } else {
            popupMenu= new PopupMenu(appContext, view);
        }

        SubMenu sub = popupMenu.getMenu().addSubMenu(0, R.id.add_to_playlist, 0, R.string.add_to_playlist);
        MusicUtils.makePlaylistMenu(appContext.getContentResolver(), sub);
        popupMenu.getMenu().add(0, R.id.add_to_queue, 0, R.string.add_to_queue);
        popupMenu.getMenu().add(0, R.id.play_next, 0, R.string.play_next);

        // Sharing is offered only when the device reports a Bluetooth adapter.
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            popupMenu.getMenu().add(0, R.id.share_music, 0, R.string.share_menu);
        }

        popupMenu.getMenu().add(0, R.id.use_as_ringtone, 0, R.string.ringtone_menu);
        popupMenu.getMenu().add(0, R.id.delete_item, 0, R.string.delete_item);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    case R.id.share_music:
                        MusicUtils.shareTrack(appContext, songId);

                        return true;

                    case R.id.use_as_ringtone:

                        // From API 23 (M), writing system settings needs the user's grant. With it
                        // the ringtone is set at once; without it the ringtone is not set here,
                        // and requestWriteSettings receives the song id instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.System.canWrite(MainApplication.getInstance())) {
                                MusicUtils.setRingtone(appContext, songId);
                            } else {
                                MusicUtils.requestWriteSettings(appContext, songId);
                            }
                        } else {
                            MusicUtils.setRingtone(appContext, songId);
                        }

                        return true;

                    case R.id.play_next:
                        MusicUtils.playNext(appContext, new long[]{songId});

                        return true;

                    case R.id.add_to_queue:
                        MusicUtils.addToQueue(appContext, new long[]{songId});

                        return true;

                    case R.id.delete_item:
                        final long[] delete = new long[1];
                        delete[0] = (int)songId;

                        // Nothing is deleted until the user confirms; only the OK button deletes
                        // the track.
                        final String desc = String.format(appContext.getString(R.string.delete_song_desc),
                                title);
                        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                        builder.setMessage(desc);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MusicUtils.deleteTracks(appContext.getApplicationContext(), delete);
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

                        return true;

                    // Existing playlist picked from the submenu
                    case 130: {
                        // The target playlist id is carried in the item's intent extra; 0 is used
                        // when the extra is missing.
                        long playlistId = item.getIntent().getLongExtra("playlist", 0);
                        MusicUtils.addToPlaylist(appContext, playlistId, new long[]{songId});

                        return true;
                    }

                    // New playlist picked from the submenu
                    case 129: {
                        // The field is pre-filled with a suggested name. The playlist is created
                        // with this one song only when the create button is pressed, and the
                        // dialog is then dismissed.
                        final EditText edittext = new EditText(appContext);
                        edittext.setWidth(appContext.getResources().getDimensionPixelSize(R.dimen.playlist_edittext_width));
                        edittext.setText(MusicUtils.makePlaylistName(appContext.getContentResolver(),
                                appContext.getString(R.string.new_playlist_name_template)));

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);
                        alertDialog.setMessage(R.string.create_playlist_create_text_prompt);
                        alertDialog.setView(edittext);
                        alertDialog.setPositiveButton(R.string.create_playlist_create_text,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String name = edittext.getText().toString();
                                        long songIds[] = new long[1];
                                        songIds[0] = songId;
                                        MusicUtils.createPlaylist(appContext, name, songIds);
                                        dialog.cancel();
                                    }
                                });
                        alertDialog.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        dialog = alertDialog.create();
                        dialog.show();
                    }
                }

                // The new-playlist case has no return of its own and reaches this line, so it too
                // reports the click as handled.
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onBindViewHolder(final SongViewHolder viewHolder, final int pos) {

        // Moves the shared cursor to this row and refreshes the column indices, so a swapped-in
        // cursor with a different column layout is handled on its next bind.
        cursor.moveToPosition(pos);

        cacheColumnIndices(cursor);

        // The title is copied into the holder's reusable CharArrayBuffer and shown from it,
        // without building a String per bind.
        cursor.copyStringToBuffer(titleColumn, viewHolder.titleBuffer);
        viewHolder.titleView.setText(viewHolder.titleBuffer.data, 0,  viewHolder.titleBuffer.sizeCopied);

        // DURATION is in milliseconds and is cut to whole seconds, e.g. 215400 gives 215. Anything
        // under 1000 gives 0 and leaves the field blank.
        int secs = cursor.getInt(durationColumn) / 1000;

        if (secs == 0) {
            viewHolder.durationView.setText("");
        } else {
            viewHolder.durationView.setText(MusicUtils.makeTimeString(appContext, secs));
        }

        final StringBuilder builder = this.builder;
        builder.delete(0, builder.length());

        String name = cursor.getString(artistColumn);

        // A null artist or MediaStore's unknown-string marker shows the localized unknown-artist
        // text instead.
        if (name == null || name.equals(MediaStore.UNKNOWN_STRING)) {
            builder.append(unknownArtist);
        } else {
            builder.append(name);
        }

        int len = builder.length();

        // The holder's char buffer grows only for longer text, e.g. a 250-character name replaces
        // the 200-char buffer with a 250-char one; shorter names reuse it.
        if(viewHolder.artistBuffer.length < len) {
            viewHolder.artistBuffer = new char[len];
        }

        builder.getChars(0, len, viewHolder.artistBuffer, 0);
        viewHolder.artistView.setText(viewHolder.artistBuffer, 0, len);

        // Stays -1 when the service is not connected or the remote call fails.
        long currentAudioId = -1;

        if (MusicUtils.service != null) {

            try {
                currentAudioId = MusicUtils.service.getAudioId();
            } catch (RemoteException ignored) {

            }
        }

        ImageView artView = viewHolder.albumArtView;
        long albumId = cursor.getLong(albumIdColumn);

        String albumName = cursor.getString(albumColumn);

        // A row with an unknown album gets the placeholder without any lookup. Otherwise
        // getArtwork runs on the binding thread, and a null result also falls back to the
        // placeholder.
        if (albumName == null || albumName.equals(MediaStore.UNKNOWN_STRING)) {
            artView.setImageBitmap(defaultArt);
        } else {
            final Bitmap cachedBitmap = MusicUtils.getArtwork(appContext, albumId);

            if (cachedBitmap != null) {
                artView.setImageBitmap(cachedBitmap);
            } else {
                artView.setImageBitmap(defaultArt);
            }
        }

        ImageView playIndicatorView = viewHolder.playIndicatorView;

        // A row is marked when its audio id equals the value read from the service.
        if (cursor.getLong(audioIdColumn) == currentAudioId) {
            playIndicatorView.setImageResource(R.drawable.indicator_ic_mp_playing_list);
            playIndicatorView.setVisibility(View.VISIBLE);
            playIndicatorView.setColorFilter(new PorterDuffColorFilter(AppUtils.getThemeAccentColor(appContext), PorterDuff.Mode.SRC_ATOP));
        } else {
            playIndicatorView.setVisibility(View.GONE);
        }

        viewHolder.overflowView.setOnClickListener(new View.OnClickListener() {

            // Captured when the listener is built, right after moveToPosition(pos), so it equals
            // pos until the row is bound again.
            int cursorPosition = cursor.getPosition();

            @Override
            public void onClick(View v) {
                // Only opens the menu when a valid position was captured at bind time
                if(cursorPosition != RecyclerView.NO_POSITION) {
                    showItemMenu(v, cursorPosition, cursor);
                }
            }
        });
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.songs_list_item, viewGroup, false);

        return new SongViewHolder(view);
    }

    public Cursor swapCursor(Cursor c) {

        // Same cursor: nothing changes, nothing is redrawn and null is returned.
        if(cursor == c) {
            return null;
        }

        Cursor oldCursor = cursor;
        this.cursor = c;

        // Swapping to null empties the list, and the previous cursor is returned open.
        this.notifyDataSetChanged();

        return oldCursor;
    }

    /**
     * Returns the item count
     */
    @Override
    public int getItemCount() {
        if(cursor == null) {
            return 0;
        }

        return cursor.getCount();
    }

    /**
     * Holds the overall song view object on each row
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView titleView;
        TextView artistView;
        TextView durationView;
        ImageView albumArtView;
        ImageView playIndicatorView;
        ImageView overflowView;

        CharArrayBuffer titleBuffer;
        char[] artistBuffer;

        /** Constructor for SongViewHolder class. */
        public SongViewHolder(View view) {

            super(view);

            this.titleView = (TextView) view.findViewById(R.id.songTitle);
            this.artistView= (TextView) view.findViewById(R.id.artistName);
            this.durationView= (TextView) view.findViewById(R.id.duration);
            this.albumArtView = (RoundedImageView)view.findViewById(R.id.coverArtImg);
            this.playIndicatorView = (ImageView) view.findViewById(R.id.play_indicator);
            this.overflowView = (ImageView) view.findViewById(R.id.overflow_menu);

            // The stored theme defaults to the third entry of pref_theme. A theme equal to the
            // first entry gets the tinted icon on the light background, and every other value gets
            // the dark background.
            String theme = PrefsReader.getString("theme", MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[2]);

            if (theme.equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[0])) {
                this.overflowView.setColorFilter(
                        ContextCompat.getColor(this.overflowView.getContext(), R.color.overflowmenu_color),
                        PorterDuff.Mode.SRC_ATOP);

                this.overflowView.setBackgroundResource(R.drawable.menu_background_light);
            } else {
                this.overflowView.setBackgroundResource(R.drawable.menu_background_dark);
            }

            // Starting sizes are 100 chars for the title buffer and 200 for the artist buffer,
            // which onBindViewHolder enlarges for longer names.
            this.titleBuffer = new CharArrayBuffer(100);
            this.artistBuffer = new char[200];
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * Handles what happens when a song is clicked.
         */
        @Override
        public void onClick(View v) {

            int position = this.getAdapterPosition();

            cursor.moveToPosition(position);

            // An empty cursor has nothing to play.
            if (cursor.getCount() == 0) {
                return;
            }

            // playAll receives the whole cursor with this row's index as the starting position.
            MusicUtils.playAll(appContext, cursor, position, false);
        }

        /**
         * Shows the context menu
         */
        @Override
        public boolean onLongClick(View v) {

            int position = this.getAdapterPosition();

            // A holder that is no longer bound to a row shows no menu, but the long press is still
            // consumed.
            if (position == RecyclerView.NO_POSITION) {
                return true;
            }

            cursor.moveToPosition(position);

            showItemMenu(v, position, cursor);

            return true;
        }
    }
}
