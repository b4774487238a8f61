package com.solvitec.visitormanagement.helper;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing in pixels around each item: mode 0 spaces list rows vertically, any other mode spaces
 * grid cells on every side.
 */
public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int mode;

    public RecyclerViewItemDecorator(int spacing, int mode) {
        this.spacing = spacing;
        this.mode = mode;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        if (mode == 0) {
            outRect.set(0, spacing / 2, 0, spacing / 2);
        } else {
            outRect.set(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
        }
    }
}
