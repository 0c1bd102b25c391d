/*
 * Draws a filled arrow-shaped icon as this view's background, in one color while pressed and in
 * the CustomLayoutUtils menu icon color otherwise. initBackground runs from the CanvasView
 * constructor. It wraps two IconShape instances in ShapeDrawables inside a StateListDrawable, then
 * lets the base class install it. Each IconShape recomputes its outline points from the size its
 * drawable gives it on every draw, so the arrow scales with the view.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

public class BackToFormIconView  extends CanvasView {

    private static final String LOG_TAG = "BackToFormIconView";

    public BackToFormIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The pressed entry must be added before the empty state set, because StateListDrawable uses
     * the first matching entry and an empty set matches every state. The super call must come
     * last, since it installs whatever mBackgroundDrawable holds at that moment.
     */
    public void initBackground() {
        mBackgroundDrawable = new StateListDrawable();
        mBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, new ShapeDrawable(new IconShape(getContext().getResources().getColor(R.color.new_style_button_pressed_color))));
        mBackgroundDrawable.addState(new int[]{}, new ShapeDrawable(new IconShape(CustomLayoutUtils.getInstance().getCustomMenuIconColor(getContext()))));
        super.initBackground();
    }

    class IconShape extends Shape {
        private static final String ICON_SHAPE_LOG_TAG = "IconShape";

        public IconShape() {

        }

        public IconShape(int color) {
            mColor = color;
        }

        int width, height, div3;
        int separatorH = 10;
        int mColor = 0xFFFFFF00;

        Point topLeftPoint;
        Point topPoint;
        Point upperRightPoint;
        Point upperRightInnerPoint;
        Point lowerRightInnerPoint;
        Point bottomPoint;
        Point bottomLeftPoint;

        RectF firstRect;
        RectF secondRect;
        RectF thirdRect;

        /**
         * Width and height are the size the ShapeDrawable gave this shape from its bounds; while
         * the width is still 0 nothing is drawn and the points are never built.
         */
        @Override
        public void draw(Canvas canvas, Paint paint) {
            Log.i(ICON_SHAPE_LOG_TAG, "draw canvas:" + getHeight());
            width = (int) getWidth();
            height = (int) getHeight();
            if (width > 0) {
                init();
                paint.setColor(mColor);
                canvas.drawPath(pathPoligon1(), paint);
                canvas.restore();
            }
        }

        protected void init() {
            // gap is an eighth of the width and is used both as the horizontal inset and as the
            // top and bottom inset. Example: width 80, height 90 gives gap 10, tip (10,45), top
            // (40,10), shaft corners (40,30), (70,30), (70,60), (40,60), and bottom (40,80).
            int gap = width / 8;
            topLeftPoint = new Point(gap, height / 2);
            topPoint = new Point(width / 2, gap);
            upperRightPoint = new Point(width / 2, height / 3);
            upperRightInnerPoint = new Point(width - gap, height / 3);
            lowerRightInnerPoint = new Point(width - gap, height * 0.6666667F);
            bottomPoint = new Point(width / 2, height * 0.6666667F);
            bottomLeftPoint = new Point(width / 2, height - gap);
        }

        /**
         * The seven points are joined in order without an explicit close; when a path is filled it
         * is closed implicitly, running from the bottom point back to the tip.
         */
        private Path pathPoligon1() {
            Path path = new Path();
            // Outline of a left-pointing arrow
            path.moveTo(topLeftPoint.x, topLeftPoint.y);
            path.lineTo(topPoint.x, topPoint.y);
            path.lineTo(upperRightPoint.x, upperRightPoint.y);
            path.lineTo(upperRightInnerPoint.x, upperRightInnerPoint.y);
            path.lineTo(lowerRightInnerPoint.x, lowerRightInnerPoint.y);
            path.lineTo(bottomPoint.x, bottomPoint.y);
            path.lineTo(bottomLeftPoint.x, bottomLeftPoint.y);
            return path;
        }
    }

    /**
     * Plain float coordinate pair; the values passed in are often already truncated by integer
     * division, as with height / 3.
     */
    public class Point {
        float x;
        float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public String toString() {
            return "x: " + x + ", y:" + y;
        }
    }

}
