/*
 * Paints a divider across a RecyclerView's width, inside its left and right padding, at the bottom
 * edge of each visible child, and optionally along the top of the first. The drawable comes either
 * from the caller or from the theme's listDivider attribute.
 */
package me.welretor.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a divider between the items of a vertical list, and optionally before the first and after
 * the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final boolean mShowFirstDivider;
    private final boolean mShowLastDivider;

    public DividerItemDecoration(Drawable divider, boolean showFirstDivider, boolean showLastDivider) {
        mDivider = divider;
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    /**
     * Uses the theme's list divider.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs, boolean showFirstDivider, boolean showLastDivider) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        mShowFirstDivider = showFirstDivider;
        mShowLastDivider = showLastDivider;
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent) {
        // Nothing is drawn when there is no drawable, for instance a theme without listDivider, or
        // when no children are laid out.
        if (mDivider == null || parent.getChildCount() == 0) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // At least one pixel high, since a drawable with no intrinsic height reports -1.
        int height = Math.max(mDivider.getIntrinsicHeight(), 1);
        if (mShowFirstDivider) {
            // This divider lies along the top edge of child 0, inside the child.
            int top = parent.getChildAt(0).getTop();
            mDivider.setBounds(left, top, right, top + height);
            mDivider.draw(canvas);
        }
        // The number of children that get a bottom divider; with 4 children and no last divider,
        // children 0 to 2 get one.
        int last = mShowLastDivider ? parent.getChildCount() : parent.getChildCount() - 1;
        for (int i = 0; i < last; i++) {
            View child = parent.getChildAt(i);
            // Drawn just inside the child's bottom edge, so the divider covers the item's last
            // pixels rather than a gap between items.
            int top = child.getBottom() - height;
            mDivider.setBounds(left, top, right, child.getBottom());
            mDivider.draw(canvas);
        }
    }
}
