package com.gartebex.music.mp3player.k;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Single callback receiving the RecyclerView.ViewHolder for which dragging starts.
 */
public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
