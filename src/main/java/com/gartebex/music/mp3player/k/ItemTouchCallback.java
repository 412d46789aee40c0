/*
 * Turns ItemTouchHelper gestures into ItemTouchAdapter calls and optional ItemTouchViewHolder
 * selection hooks. Grid layouts allow dragging in four directions without swiping; other layouts
 * drag vertically and swipe horizontally. Swipes fade and shift the row by hand in onChildDraw,
 * and clearView restores it when the gesture ends. Long-press dragging is off, so with this
 * library a drag begins only through an explicit ItemTouchHelper.startDrag call.
 */
package com.gartebex.music.mp3player.k;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every dismiss, move and clear event; set once in the constructor.
     */
    private final ItemTouchAdapter adapter;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // onItemSelected is skipped when idle; super.onSelectedChanged runs in every case.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && (viewHolder instanceof ItemTouchViewHolder)) {
            ((ItemTouchViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // getAdapterPosition may be RecyclerView.NO_POSITION (-1), which is passed on unchanged.
        this.adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Alpha is reset here because onChildDraw changes it while swiping.
        viewHolder.itemView.setAlpha(1.0f);
        // The boolean returned by onItemClear is not used here.
        this.adapter.onItemClear(viewHolder.getAdapterPosition());
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onItemClear();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // Zero swipe flags, so grid items can only be dragged.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        }
        // START and END follow layout direction, so swiping behaves the same in right-to-left
        // locales.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }
        // Alpha falls linearly with horizontal offset: width 400 and dX 100 give 0.75, dX -400
        // gives 0. Other action states keep the drawing from super.onChildDraw.
        viewHolder.itemView.setAlpha(1.0f - Math.abs(dX) / viewHolder.itemView.getWidth());
        // Translation is set here because the swipe branch does not call super.onChildDraw, which
        // would otherwise move the view.
        viewHolder.itemView.setTranslationX(dX);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Moves between holders whose getItemViewType() values differ are refused without
        // telling the adapter; otherwise true is returned whatever onItemMove returns.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        this.adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

}
