/*
 * Gives every item the same four offsets, whatever its position.
 */
package com.selredex.zhizuo.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing around every item, in px, in Rect order: left, top, right, bottom.
 */
public class RecyclerViewSpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int left, top, right, bottom;

    public RecyclerViewSpacesItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Offsets add up between neighbours: with top and bottom both 10, two items stacked
        // vertically sit 10 + 10 = 20 px apart.
        outRect.set(left, top, right, bottom);
    }
}
