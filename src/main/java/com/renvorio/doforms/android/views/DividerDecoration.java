/*
 * Reserves dividerHeight pixels below every RecyclerView item and paints a divider of dividerColor
 * in that gap for items whose ProjectFormChooserAdapter asks for one. getItemOffsets makes room
 * below each item whatever the adapter. onDrawOver then draws a ShapeDrawable after the items,
 * spanning the parent's width inside its horizontal padding. With any other adapter the gap stays
 * empty.
 */
package com.renvorio.doforms.android.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private ShapeDrawable mDivider;
    private int dividerHeight;

    private int dividerColor = 0;

    public DividerDecoration(int dividerHeight, int dividerColor) {
        mDivider = new ShapeDrawable(new ItemDecorationShape());
        mDivider.setIntrinsicHeight(dividerHeight);
        this.dividerHeight = dividerHeight;
        this.dividerColor = dividerColor;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = dividerHeight;
    }

    /**
     * Asks the adapter about this view's holder; any other adapter type gives false.
     */
    public boolean isDrawDivider(View view, RecyclerView parent) {
        if (parent.getAdapter() instanceof ProjectFormChooserAdapter) {
            ProjectFormChooserAdapter adapter = (ProjectFormChooserAdapter) parent.getAdapter();
            return adapter.isDrawDivider(parent.getChildViewHolder(view));
        }

        return false;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            if (isDrawDivider(child, parent)) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                // Example: a child ending at 300 with a bottom margin of 4 and a divider height of
                // 2 gets a divider from 304 to 306.
                int top = child.getBottom() + params.bottomMargin;
                int bottom = top + mDivider.getIntrinsicHeight();

                mDivider.setBounds(left, top, right, bottom);
                mDivider.draw(c);
            }
        }
    }

    /**
     * ShapeDrawable sizes this shape to its bounds on setBounds, so getWidth and getHeight are the
     * divider's size, all of which is filled with the outer dividerColor.
     */
    public class ItemDecorationShape extends Shape {
        @Override
        public void draw(Canvas canvas, Paint paint) {
            int width = (int) getWidth();
            int height = (int) getHeight();
            if (width > 0) {
                paint.setColor(dividerColor);
                canvas.drawRect(0, 0, width, height, paint);
            }
        }
    }
}
