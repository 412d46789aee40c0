package com.gartebex.music.mp3player.k;

/**
 * ItemTouchCallback calls these only on d0 instances implementing this interface.
 */
public interface ItemTouchViewHolder {
    void onItemClear();

    void onItemSelected();
}
