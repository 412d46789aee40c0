/*
 * Deletes the tracks behind one library row once the delete dialog is confirmed, reading the row's
 * type, ids and position from the shared menu listener.
 */
package com.gartebex.music.mp3player.adapter;

import android.content.DialogInterface;

import com.gartebex.music.mp3player.o.LibraryItem;
import com.gartebex.music.mp3player.o.MusicUtils;

class DeleteSongListener implements DialogInterface.OnClickListener {
    final MenuItemClickListener menuListener;

    DeleteSongListener(MenuItemClickListener menu) {
        menuListener = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (menuListener.item.type == LibraryItem.ItemType.ALBUM ||
                menuListener.item.type == LibraryItem.ItemType.ARTIST) {
            MusicUtils.deleteTracks(menuListener.adapter.getContext().getApplicationContext(), menuListener.ids);
        } else if (menuListener.item.type == LibraryItem.ItemType.SONG) {
            long[] songIds = new long[]{(int) menuListener.songId};
            MusicUtils.deleteTracks(menuListener.adapter.getContext(), songIds);
            // Only a song row is removed from the adapter's list before the refresh. The position
            // is the index given to showItemMenu, so it must still match that row in the list.
            menuListener.adapter.items.remove(menuListener.position);
            menuListener.adapter.notifyDataSetChanged();
        }

    }
}
