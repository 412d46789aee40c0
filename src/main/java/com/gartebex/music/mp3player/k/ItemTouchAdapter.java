package com.gartebex.music.mp3player.k;

/**
 * ItemTouchCallback ignores the boolean results of onItemClear and onItemMove.
 */
public interface ItemTouchAdapter {
    boolean onItemClear(int i);

    void onItemDismiss(int i);

    boolean onItemMove(int i, int i2);
}
