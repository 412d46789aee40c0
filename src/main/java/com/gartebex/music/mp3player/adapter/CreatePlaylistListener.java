/*
 * Creates a playlist from the name typed into a dialog's text field once the create button is
 * pressed, filling it with tracks taken from the menu listener it was built with.
 */
package com.gartebex.music.mp3player.adapter;

import android.content.DialogInterface;
import android.widget.EditText;

import com.gartebex.music.mp3player.o.LibraryItem;
import com.gartebex.music.mp3player.o.MusicUtils;

class CreatePlaylistListener implements DialogInterface.OnClickListener {
    final EditText nameField;
    final MenuItemClickListener menuListener;

    CreatePlaylistListener(MenuItemClickListener menu, EditText edittext) {
        menuListener = menu;
        nameField = edittext;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String name = nameField.getText().toString();
        // An album or artist row supplies every track id collected for it. A song row supplies a
        // one-element array holding its song id. Any other row type creates nothing.
        if (menuListener.item.type == LibraryItem.ItemType.ALBUM ||
                menuListener.item.type == LibraryItem.ItemType.ARTIST) {
            MusicUtils.createPlaylist(menuListener.adapter.getContext(),
                    name, menuListener.ids);
        } else if (menuListener.item.type == LibraryItem.ItemType.SONG) {
            long[] songIds = new long[]{menuListener.songId};
            MusicUtils.createPlaylist(menuListener.adapter.getContext(),
                    name, songIds);
        }
    }
}
