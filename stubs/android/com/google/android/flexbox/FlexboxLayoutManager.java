// Stands in for flexbox's com.google.android.flexbox.FlexboxLayoutManager (the served 3.x is AndroidX): a support
// RecyclerView.LayoutManager placing the items left to right in rows, starting a new row when one is full (FlexWrap.WRAP),
// each item stretched to its row's height (AlignItems.STRETCH). Rows are measured whole, so a wrap_content list fits them all.
package com.google.android.flexbox;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
    private int flexWrap = FlexWrap.WRAP;
    private int flexDirection = FlexDirection.ROW;
    private int alignItems = AlignItems.STRETCH;
    private int justifyContent = JustifyContent.FLEX_START;

    public int getFlexWrap() { return flexWrap; }

    public void setFlexWrap(int flexWrap) { this.flexWrap = flexWrap; requestLayout(); }

    public int getFlexDirection() { return flexDirection; }

    /**
     * Stored only: layout always runs in rows left to right, whereas the library also lays out
     * columns and reversed directions.
     */
    public void setFlexDirection(int flexDirection) { this.flexDirection = flexDirection; requestLayout(); }

    public int getAlignItems() { return alignItems; }

    public void setAlignItems(int alignItems) { this.alignItems = alignItems; requestLayout(); }

    public int getJustifyContent() { return justifyContent; }

    /**
     * Stored only: rows always start at the left edge, whereas the library spreads items along a
     * row by this value.
     */
    public void setJustifyContent(int justifyContent) { this.justifyContent = justifyContent; requestLayout(); }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int maxRight = getWidthMode() == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : getWidth() - getPaddingRight();
        int x = left, y = getPaddingTop(), rowHeight = 0;
        List<View> row = new ArrayList<>();
        List<Integer> xs = new ArrayList<>();
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int w = getDecoratedMeasuredWidth(child) + margins(child, true);
            int h = getDecoratedMeasuredHeight(child) + margins(child, false);
            if (flexWrap == FlexWrap.WRAP && x > left && x + w > maxRight) {
                placeRow(row, xs, y, rowHeight);
                row.clear();
                xs.clear();
                x = left;
                y += rowHeight;
                rowHeight = 0;
            }
            row.add(child);
            xs.add(x);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
        placeRow(row, xs, y, rowHeight);
    }

    private void placeRow(List<View> row, List<Integer> xs, int top, int rowHeight) {
        for (int i = 0; i < row.size(); i++) {
            View child = row.get(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int height = getDecoratedMeasuredHeight(child);
            if (alignItems == AlignItems.STRETCH && height + margins(child, false) < rowHeight) {
                int decor = height - child.getMeasuredHeight();
                int exact = rowHeight - margins(child, false) - decor;
                child.measure(View.MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(exact, View.MeasureSpec.EXACTLY));
                height = getDecoratedMeasuredHeight(child);
            }
            int x = xs.get(i);
            layoutDecoratedWithMargins(child, x, top, x + getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin,
                    top + height + lp.topMargin + lp.bottomMargin);
        }
    }

    private static int margins(View child, boolean horizontal) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return horizontal ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
    }
}
