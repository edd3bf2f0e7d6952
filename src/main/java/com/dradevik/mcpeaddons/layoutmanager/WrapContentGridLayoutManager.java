/*
 * Behaves like a normal GridLayoutManager for RecyclerView, except that an
 * IndexOutOfBoundsException thrown while laying out children is printed instead of crashing the
 * app.
 */
package com.dradevik.mcpeaddons.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentGridLayoutManager extends GridLayoutManager {
    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, final RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // The layout pass ends wherever the superclass stopped, and no retry is made here.
            e.printStackTrace();
        }
    }
}
