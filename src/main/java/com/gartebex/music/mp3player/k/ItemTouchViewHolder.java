package com.gartebex.music.mp3player.k;

/**
 * ItemTouchCallback calls these only on ViewHolder instances implementing this interface.
 */
public interface ItemTouchViewHolder {
    void onItemClear();

    void onItemSelected();
}
