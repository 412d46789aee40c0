package com.gartebex.music.mp3player.k;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchAdapter adapter;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder d0Var, int i) {
        // onItemSelected is skipped when i is 0; super.onSelectedChanged runs in every case.
        if (i != 0 && (d0Var instanceof ItemTouchViewHolder)) {
            ((ItemTouchViewHolder) d0Var).onItemSelected();
        }
        super.onSelectedChanged(d0Var, i);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder d0Var, int i) {
        this.adapter.onItemDismiss(d0Var.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder d0Var) {
        super.clearView(recyclerView, d0Var);
        // Alpha is reset here because onChildDraw changes it while actionState is 1.
        d0Var.itemView.setAlpha(1.0f);
        this.adapter.onItemClear(d0Var.getAdapterPosition());
        if (d0Var instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) d0Var).onItemClear();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder d0Var) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return makeMovementFlags(15, 0);
        }
        return makeMovementFlags(3, 48);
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
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder d0Var, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float translationX;
        if (actionState != 1) {
            super.onChildDraw(canvas, recyclerView, d0Var, dX, dY, actionState, isCurrentlyActive);
            return;
        }
        translationX = dX;
        // Alpha falls linearly with horizontal offset: width 400 and dX 100 give 0.75, dX -400
        // gives 0. Other action states keep the drawing from super.onChildDraw.
        d0Var.itemView.setAlpha(1.0f - Math.abs(translationX) / ((float) d0Var.itemView.getWidth()));
        d0Var.itemView.setTranslationX(translationX);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder d0Var, RecyclerView.ViewHolder d0Var2) {
        // Moves between holders whose getItemViewType() values differ are refused without
        // telling the adapter; otherwise true is returned whatever onItemMove returns.
        if (d0Var.getItemViewType() != d0Var2.getItemViewType()) {
            return false;
        }
        this.adapter.onItemMove(d0Var.getAdapterPosition(), d0Var2.getAdapterPosition());
        return true;
    }

}
