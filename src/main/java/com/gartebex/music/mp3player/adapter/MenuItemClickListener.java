/*
 * Handles a choice from the popup menu that SearchAdapter.showItemMenu builds for one album,
 * artist or song row. The fields hold that row's values, fixed at construction. Album and artist
 * actions pass the collected ids to MusicUtils, while song actions pass a one-element array of
 * songId. The delete and new-playlist choices open a dialog stored in adapter.dialog. That
 * dialog's positive button hands this listener to DeleteSongListener or CreatePlaylistListener,
 * which read its fields later.
 */
package com.gartebex.music.mp3player.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.gartebex.music.mp3player.MainApplication;
import com.gartebex.music.mp3player.R;
import com.gartebex.music.mp3player.o.LibraryItem;
import com.gartebex.music.mp3player.o.MusicUtils;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Track ids of an album or artist row. For a song row showItemMenu passes an empty array.
     */
    final long[] ids;
    final LibraryItem item;
    /**
     * Id of a song row, 0 for album and artist rows.
     */
    final long songId;
    /**
     * Album or artist name used in the delete prompt; null for a song row.
     */
    final String name;
    final String songTitle;
    /**
     * Index of the row in the adapter's list, used to drop a deleted song from the list.
     */
    final int position;
    final SearchAdapter adapter;

    MenuItemClickListener(SearchAdapter adapter, long[] ids, LibraryItem item, long songId, String name, String songTitle, int position) {
        this.adapter = adapter;
        this.ids = ids;
        this.item = item;
        this.songId = songId;
        this.name = name;
        this.songTitle = songTitle;
        this.position = position;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.delete_item:
                // desc stays null for any other item type, so the dialog then shows no message.
                String desc = null;
                if (this.item.type == LibraryItem.ItemType.ALBUM ||
                        this.item.type == LibraryItem.ItemType.ARTIST) {
                    desc = String.format(adapter.getContext().getString(R.string.delete_album_desc), name);
                } else if (this.item.type == LibraryItem.ItemType.SONG) {
                    desc = String.format(adapter.getContext().getString(R.string.delete_song_desc), songTitle);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(adapter.getContext());
                builder.setMessage(desc);
                // DeleteSongListener reads this listener's ids, songId and position only when OK
                // is pressed.
                builder.setPositiveButton(R.string.ok, new DeleteSongListener(this));
                builder.setNegativeButton(
                        R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // The dialog is kept on the adapter rather than in a local, so it stays reachable
                // after this method returns.
                adapter.dialog = builder.create();
                adapter.dialog.show();
                return true;
            case R.id.play_selection:
                // Plays from index 0 of ids. The play_selection entry is added only to album and
                // artist menus, so ids is not the empty song-row array here.
                MusicUtils.playAll(adapter.getContext(), ids, 0, false);
                return true;

            case R.id.add_to_queue:
                if (this.item.type == LibraryItem.ItemType.ALBUM ||
                        this.item.type == LibraryItem.ItemType.ARTIST) {
                    MusicUtils.addToQueue(adapter.getContext(), ids);
                } else if (this.item.type == LibraryItem.ItemType.SONG) {
                    MusicUtils.addToQueue(adapter.getContext(), new long[]{songId});
                }
                return true;
            case R.id.play_next:
                if (this.item.type == LibraryItem.ItemType.ALBUM ||
                        this.item.type == LibraryItem.ItemType.ARTIST) {
                    MusicUtils.playNext(adapter.getContext(), ids);
                } else if (this.item.type == LibraryItem.ItemType.SONG) {
                    MusicUtils.playNext(adapter.getContext(), new long[]{songId});
                }

                return true;
            case R.id.share_music:
                // Share and ringtone entries are added only to song menus, so songId is the song
                // row's id here.
                MusicUtils.shareTrack(adapter.getContext(), songId);
                return true;
            case R.id.use_as_ringtone:
                // From Android M on, changing system settings needs a separate grant. canWrite
                // checks for it, and without it requestWriteSettings is called with the song id
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if(Settings.System.canWrite(MainApplication.getInstance())) {
                        MusicUtils.setRingtone(adapter.getContext(), songId);
                    } else {
                        MusicUtils.requestWriteSettings(adapter.getContext(), songId);
                    }
                } else {
                    MusicUtils.setRingtone(adapter.getContext(), songId);
                }
                return true;
            case 129:
                // "New playlist" entry of the add-to-playlist submenu
                final EditText inputField = new EditText(adapter.getContext());
                inputField.setWidth(adapter.getContext().getResources().getDimensionPixelSize(R.dimen.playlist_edittext_width));
                // The field is prefilled with a name built by makePlaylistName from the template
                // string and the content resolver.
                String defaultPlaylistName = MusicUtils.makePlaylistName(adapter.getContext().getContentResolver(),
                        adapter.getContext().getString(R.string.new_playlist_name_template));
                inputField.setText(defaultPlaylistName);
                builder = new AlertDialog.Builder(adapter.getContext());
                builder.setMessage(R.string.create_playlist_create_text_prompt);
                builder.setView(inputField);
                // The text is read only when the create button is pressed, so any edits made in
                // the dialog are used.
                builder.setPositiveButton(R.string.create_playlist_create_text, new CreatePlaylistListener(this, inputField));
                builder.setNegativeButton(
                        R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                adapter.dialog = builder.create();
                adapter.dialog.show();
                return true;
            case 130:
                // An existing playlist picked from the add-to-playlist submenu
                long playlist = menuItem.getIntent().getLongExtra("playlist", 0);
                if (this.item.type == LibraryItem.ItemType.ALBUM ||
                        this.item.type == LibraryItem.ItemType.ARTIST) {
                    MusicUtils.addToPlaylist(adapter.getContext(), playlist, ids);
                } else if (this.item.type == LibraryItem.ItemType.SONG) {
                    MusicUtils.addToPlaylist(adapter.getContext(), playlist, new long[]{songId});
                }
                return true;
        }
        return true;
    }
}
