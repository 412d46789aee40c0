/*
 * Receives position events from ItemTouchCallback: clearing, swipe dismissal and drag moves.
 */
package com.gartebex.music.mp3player.k;

public interface ItemTouchAdapter {
    boolean onItemClear(int position);

    void onItemDismiss(int position);

    boolean onItemMove(int fromPosition, int toPosition);
}
