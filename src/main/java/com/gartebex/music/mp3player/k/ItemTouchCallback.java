package com.gartebex.music.mp3player.k;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.f;

public class ItemTouchCallback extends f.f_2 {

    private final ItemTouchAdapter adapter;

    public ItemTouchCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void A(RecyclerView.d0 d0Var, int i) {
        // onItemSelected is skipped when i is 0; super.A runs in every case.
        if (i != 0 && (d0Var instanceof ItemTouchViewHolder)) {
            ((ItemTouchViewHolder) d0Var).onItemSelected();
        }
        super.A(d0Var, i);
    }

    @Override
    public void B(RecyclerView.d0 d0Var, int i) {
        this.adapter.onItemDismiss(d0Var.j());
    }

    @Override
    public void c(RecyclerView recyclerView, RecyclerView.d0 d0Var) {
        super.c(recyclerView, d0Var);
        // Alpha is reset here because u changes it while actionState is 1.
        d0Var.b_4.setAlpha(1.0f);
        this.adapter.onItemClear(d0Var.j());
        if (d0Var instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) d0Var).onItemClear();
        }
    }

    @Override
    public int k(RecyclerView recyclerView, RecyclerView.d0 d0Var) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            return t(15, 0);
        }
        return t(3, 48);
    }

    @Override
    public boolean q() {
        return true;
    }

    @Override
    public boolean r() {
        return false;
    }

    @Override
    public void u(Canvas canvas, RecyclerView recyclerView, RecyclerView.d0 d0Var, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        float translationX;
        if (actionState != 1) {
            super.u(canvas, recyclerView, d0Var, dX, dY, actionState, isCurrentlyActive);
            return;
        }
        translationX = dX;
        // Alpha falls linearly with horizontal offset: width 400 and dX 100 give 0.75, dX -400
        // gives 0. Other action states keep the drawing from super.u.
        d0Var.b_4.setAlpha(1.0f - Math.abs(translationX) / ((float) d0Var.b_4.getWidth()));
        d0Var.b_4.setTranslationX(translationX);
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.d0 d0Var, RecyclerView.d0 d0Var2) {
        // Moves between d0s whose l() values differ are refused without telling the adapter;
        // otherwise true is returned whatever onItemMove returns.
        if (d0Var.l() != d0Var2.l()) {
            return false;
        }
        this.adapter.onItemMove(d0Var.j(), d0Var2.j());
        return true;
    }

}
