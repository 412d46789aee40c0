package com.gartebex.music.mp3player.k;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Single callback receiving the RecyclerView.d0 for which dragging starts.
 */
public interface DragStartListener {
    void onStartDrag(RecyclerView.d0 d0Var);

}
