/*
 * Handles the confirm button of the new-playlist dialog. It creates a playlist named by the text
 * box's content and filled with the track ids the menu listener captured for the row.
 */
package com.gartebex.music.mp3player.fragment;

import android.content.DialogInterface;
import android.widget.EditText;

import com.gartebex.music.mp3player.o.MusicUtils;

class CreatePlaylistListener implements DialogInterface.OnClickListener {
    final MenuItemListener menuListener;

    final EditText text;

    CreatePlaylistListener(MenuItemListener menuItemListener, EditText textBox) {
        this.menuListener = menuItemListener;
        this.text = textBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is read only when the button is pressed, so any edit to the suggested name is
        // used.
        String name = this.text.getText().toString();
        MusicUtils.createPlaylist(this.menuListener.adapter.getFragment().getActivity(), name, this.menuListener.ids);
    }
}
