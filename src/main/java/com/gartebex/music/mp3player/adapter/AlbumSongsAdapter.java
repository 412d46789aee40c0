/*
 * Binds a MediaStore audio cursor to song rows that show title, artist and duration, plus a tinted
 * indicator on the track the playback service reports as playing. Each row also offers a per-song
 * popup menu. Column indices are looked up in each SongViewHolder's constructor and stored on the
 * adapter. onBindViewHolder then uses them and moves the shared cursor to each row it binds. A tap
 * plays the whole cursor from that row. A long press or the overflow button calls showItemMenu,
 * which reads the row's id, title and file path and sends menu choices to MusicUtils, dialogs or
 * the tag editor. swapCursor replaces the data and refreshes all rows.
 */
package com.gartebex.music.mp3player.adapter;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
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
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.o.AppUtils;
import com.gartebex.music.mp3player.o.MusicUtils;
import com.gartebex.music.mp3player.o.PrefsReader;
import com.gartebex.music.mp3player.tageditor.EditTrackInfoActivity;

import tagging.audio.id3.errors.TagException;
import tagging.audio.id3.io.AudioFileReader;
import tagging.audio.id3.metadata.AudioFile;

import java.io.File;
import java.io.IOException;

public class AlbumSongsAdapter extends RecyclerView.Adapter<AlbumSongsAdapter.SongViewHolder>{

    /**
     * Hold the most recently shown popup and dialog so code outside the adapter can reach and
     * dismiss them.
     */
    public PopupMenu popupMenu;
    public AlertDialog dialog;
    private Context context;
    private Cursor cursor;

    private int titleColumn;
    private int artistColumn;
    private int durationColumn;
    private int audioIdColumn;

    private final String unknownArtist;

    /**
     * Reused across binds to build the artist text without allocating a new builder per row; it is
     * cleared at the start of each bind.
     */
    private final StringBuilder textBuilder;

    public AlbumSongsAdapter(Context context, Cursor cursor)
    {
        this.textBuilder = new StringBuilder();
        this.cursor = cursor;
        this.context = context;

        // Looked up once; shown in place of a missing artist or MediaStore's unknown marker.
        unknownArtist = this.context.getString(R.string.unknown_artist_name);
    }

    // Initializing and then showing popup menu
    public void showItemMenu(View view, int position){
        // The cursor is shared with binding, so it is moved to this row before any column is read.
        // The values read here are captured for the menu callbacks below.
        cursor.moveToPosition(position);

        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
        int filePathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA);
        final String filePath = cursor.getString(filePathColumn);
        // MusicUtils' playlist, queue and delete calls take an array of ids, so the single song is
        // wrapped in a one-element array.
        final long[] ids = new long[1];
        ids[0]=id;

        // The constructor that takes a gravity exists only from KitKat, so older versions fall
        // back to the default anchoring.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            popupMenu = new PopupMenu(context, view, Gravity.END);
        } else {
            popupMenu = new PopupMenu(context, view);
        }

        SubMenu sub = popupMenu.getMenu().addSubMenu(0, R.id.add_to_playlist, 0,
                R.string.add_to_playlist);
        MusicUtils.makePlaylistMenu(context.getContentResolver(), sub);

        popupMenu.getMenu().add(0, R.id.add_to_queue, 0, R.string.add_to_queue);
        popupMenu.getMenu().add(0, R.id.play_next, 0, R.string.play_next);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // The share entry is added only when the device reports a Bluetooth adapter.
        if (bluetoothAdapter != null) {
            popupMenu.getMenu().add(0, R.id.share_music, 0,
                    R.string.share_menu);
        }
        popupMenu.getMenu().add(0, R.id.use_as_ringtone, 0,
                R.string.ringtone_menu);
        popupMenu.getMenu().add(0, R.id.delete_item, 0, R.string.delete_item);
        popupMenu.getMenu().add(0, R.id.edit_song_info, 0, R.string.drawer_edit_info_title);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {

                    // New playlist entry of the playlist submenu
                    case 129: {
                        final EditText nameInput = new EditText(context);
                        nameInput.setWidth(context.getResources().getDimensionPixelSize(R.dimen.playlist_edittext_width));
                        // Pre-fills a name that makePlaylistName builds from the template string;
                        // the user can edit it before confirming.
                        nameInput.setText(MusicUtils.makePlaylistName(context.getContentResolver(),
                                context.getString(R.string.new_playlist_name_template)));

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.create_playlist_create_text_prompt);
                        builder.setView(nameInput);
                        builder.setPositiveButton(R.string.create_playlist_create_text,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String name = nameInput.getText().toString();
                                // The playlist is created with this one song already in it.
                                MusicUtils.createPlaylist(context, name, ids);
                            }
                        });

                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        dialog = builder.create();
                        dialog.show();

                        return true;
                    }

                    // Existing playlist entry of the playlist submenu
                    case 130:
                        Intent intent = item.getIntent();
                        // The target playlist id comes from the menu item's intent extra
                        // "playlist"; if the extra is missing, it reads 0.
                        final long playlistId = intent.getLongExtra("playlist", 0);

                        MusicUtils.addToPlaylist(context, playlistId, ids);
                        return true;

                    case R.id.add_to_queue:
                        MusicUtils.addToQueue(context, ids);
                        return true;

                    case R.id.play_next:
                        MusicUtils.playNext(context, ids);
                        return true;

                    case R.id.delete_item:
                        // The song title is put into the confirmation text template, so the user
                        // sees which track will be removed.
                        String desc = String.format(context.getString(R.string.delete_song_desc), title);

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setMessage(desc);

                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion runs only after the user confirms, and it uses the
                                // application context.
                                MusicUtils.deleteTracks(context.getApplicationContext(), ids);
                            }
                        });

                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        dialog = builder.create();
                        dialog.show();

                        return true;

                    case R.id.use_as_ringtone:
                        // From Marshmallow, setting a ringtone needs the system write-settings
                        // permission. Without it, the user is sent to request it and nothing is
                        // set now. Earlier versions set it directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.System.canWrite(MainApplication.getInstance())) {
                                MusicUtils.requestWriteSettings(context, id);
                            } else {
                                MusicUtils.setRingtone(context, id);
                            }
                        } else {
                            MusicUtils.setRingtone(context, id);
                        }
                        return true;

                    case R.id.share_music:

                        MusicUtils.shareTrack(context, id);
                        return true;

                    case R.id.edit_song_info:

                        // Read from the cursor's current row when the item is clicked, not
                        // captured earlier like the path and id.
                        int albumId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

                        AudioFile audiofile = null;

                        File f = new File(filePath);

                        try {
                            // Parsing the tags serves as a check: if the reader throws, audiofile
                            // stays null and the user gets the unsupported-file toast instead of
                            // the editor.
                            audiofile = new AudioFileReader().read(f);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (TagException e) {
                            e.printStackTrace();
                        }

                        if (audiofile != null) {
                            try {
                                // The editor receives the file path under "Filename" and the album
                                // id under "AlbumId"; any failure while starting it is swallowed.
                                Intent i = new Intent(context, EditTrackInfoActivity.class);
                                i.putExtra("Filename", filePath);
                                i.putExtra("AlbumId", albumId);
                                context.startActivity(i);

                            } catch (Exception e) {
                            }
                        } else {
                            Toast.makeText(context,R.string.unsupported_file,
                                    Toast.LENGTH_SHORT).show();
                        }

                        return true;
                }
                // Unhandled ids still report the click as consumed.
                return true;
            }
        });

        popupMenu.show();
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, final int position) {
        cursor.moveToPosition(position);
        // Copying into the holder's CharArrayBuffer avoids creating a String for each title.
        cursor.copyStringToBuffer(titleColumn, holder.titleBuffer);
        holder.titleView.setText(holder.titleBuffer.data, 0,
                holder.titleBuffer.sizeCopied);
        // Duration is stored in milliseconds, so 215000 gives 215 seconds. Anything below 1000
        // becomes 0, and the duration is then left blank.
        int secs = cursor.getInt(durationColumn) / 1000;
        if (secs == 0) {
            holder.durationView.setText("");
        } else {
            holder.durationView.setText(MusicUtils.makeTimeString(context, secs));
        }

        final StringBuilder builder = textBuilder;
        builder.delete(0, builder.length());

        String name = cursor.getString(artistColumn);

        if (name == null || name.equals(MediaStore.UNKNOWN_STRING)) {
            builder.append(unknownArtist);
        } else {
            builder.append(name);
        }

        // The holder's char array is only grown, never shrunk. It starts at 200 characters; a
        // 250-character name replaces it with a 250-character array, which is then reused.
        int len = builder.length();
        if (holder.artistBuffer.length < len) {
            holder.artistBuffer = new char[len];
        }

        builder.getChars(0, len, holder.artistBuffer, 0);
        holder.artistView.setText(holder.artistBuffer, 0, len);

        ImageView playIndicator = holder.playIndicator;

        // Stays -1 when no service is bound or the call fails, so the indicator is hidden on every
        // row unless a row's id is -1.
        long id = -1;

        if (MusicUtils.service != null) {
            try {
                id = MusicUtils.service.getAudioId();
            } catch (RemoteException ex) {
            }
        }

        if (cursor.getLong(audioIdColumn) == id) {
            playIndicator.setImageResource(R.drawable.indicator_ic_mp_playing_list);
            playIndicator.setVisibility(View.VISIBLE);
            // The indicator is tinted with the theme's accent colour.
            playIndicator.setColorFilter(new PorterDuffColorFilter(AppUtils.getThemeAccentColor(context), PorterDuff.Mode.SRC_ATOP));
        } else {
            playIndicator.setVisibility(View.GONE);
        }

        // Set a click listener to the overflow menu
        holder.overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than taken from this bind, and clicks
                // on a holder no longer in the adapter are ignored.
                if(holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    showItemMenu(view, holder.getAdapterPosition());
                }
            }
        });

    }

    @Override
    public SongViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_songs_list, parent, false);
        return new SongViewHolder(view);
    }

    public Cursor swapCursor(Cursor newCursor) {
        // Passing the same cursor again does nothing and returns null, so a caller that closes the
        // returned cursor will not close the live one.
        if (cursor == newCursor) {
            return null;
        }
        Cursor oldCursor = cursor;
        this.cursor = newCursor;
        // A null cursor empties the list.
        notifyDataSetChanged();
        // The old cursor is returned unclosed; closing it is left to the caller.
        return oldCursor;
    }

    @Override
    public int getItemCount() {
        return (cursor == null ? 0 : cursor.getCount());
    }

    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        ImageView playIndicator;
        TextView artistView;
        TextView titleView;
        TextView durationView;
        ImageView overflowButton;

        char[] artistBuffer;
        CharArrayBuffer titleBuffer;

        public SongViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.songTitle);
            artistView = (TextView) itemView.findViewById(R.id.artistName);
            durationView = (TextView) itemView.findViewById(R.id.duration);
            playIndicator = (ImageView) itemView.findViewById(R.id.play_indicator);
            // Starting sizes: copyStringToBuffer manages the title buffer, and onBindViewHolder
            // grows the artist array when needed.
            titleBuffer = new CharArrayBuffer(100);
            artistBuffer = new char[200];
            overflowButton = (ImageView) itemView.findViewById(R.id.overflow_menu);

            // Create the theme name array
            String[] array = MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme);
            // The stored theme defaults to the third entry of pref_theme.
            String theme = PrefsReader.getString("theme", array[2]);

            // Set background for overflow button
            if (theme.equals(MainApplication.getInstance().getResources().getStringArray(R.array.pref_theme)[0])) {
                overflowButton.setColorFilter(ContextCompat.getColor(overflowButton.getContext(), R.color.overflowmenu_color), PorterDuff.Mode.SRC_ATOP);
                overflowButton.setBackgroundResource(R.drawable.menu_background_light);
            } else {
                overflowButton.setBackgroundResource(R.drawable.menu_background_dark);
            }

            // Playlist-member cursors carry the song id as audio_id; a cursor without that column
            // falls back to _id. These lookups need a non-null cursor.
            try {
                audioIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            } catch (Exception ex) {
                audioIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID);
            }

            // The indices are stored on the adapter, not the holder, so every new holder
            // overwrites the same fields with the indices of the cursor present when it was
            // created.
            titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.TITLE);
            artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.ARTIST);
            durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.DURATION);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            final int position = getAdapterPosition();

            // An empty cursor starts no playback.
            if (cursor.getCount() == 0)
                return;

            // The whole cursor is handed over, with the tapped row as the starting position.
            if (position != RecyclerView.NO_POSITION)
                MusicUtils.playAll(context, cursor, position, false);
        }

        @Override
        public boolean onLongClick(View view) {
            final int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION)
                showItemMenu(view, position);
            // Returns true so the long press is consumed and no click follows it.
            return true;
        }

    }
}
