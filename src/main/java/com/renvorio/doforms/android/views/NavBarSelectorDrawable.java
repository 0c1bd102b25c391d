/*
 * Builds the nav bar button background as a state list of four ShapeDrawables, each wrapping a
 * custom shape that fills its bounds with one color and draws light gray edge lines. Selected
 * states draw a notch rising into the bottom center, and unselected states draw a plain rectangle.
 * Pressed states use a fixed resource color, while the selected and default colors come from
 * CustomLayoutUtils with resource fallbacks.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

public class NavBarSelectorDrawable extends StateListDrawable {

    private static final String TAG = "NavBarSelectorDrawable";

    /**
     * StateListDrawable uses the first entry whose spec matches the current state, so the entries
     * run from most to least specific. The empty spec matches every state and must stay last, or
     * it would hide the others.
     */
    public NavBarSelectorDrawable(Context context) {
        super();

        // selected and pressed
        addState(new int[]{android.R.attr.state_selected, android.R.attr.state_pressed},
                new ShapeDrawable(new NavBarBkgndShape(context.getResources()
                        .getColor(R.color.new_style_button_pressed_color), true)));

        // selected
        addState(new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed},
                new ShapeDrawable(new NavBarBkgndShape(CustomLayoutUtils.getInstance()
                        .getCustomColor(context, "mb_icon_selected_color", R.color.nav_bar_default_selected_color), true)));

        // pressed, not selected
        addState(new int[]{-android.R.attr.state_selected, android.R.attr.state_pressed},
                new ShapeDrawable(new NavBarBkgndShape(context.getResources()
                        .getColor(R.color.new_style_button_pressed_color))));

        // default
        addState(new int[]{},
                new ShapeDrawable(new NavBarBkgndShape(CustomLayoutUtils.getInstance()
                        .getCustomColor(context, "mb_icon_unselected_color", R.color.nav_bar_default_color))));

    }

    /**
     * Shape that recomputes its corner points from its current size on every draw and draws
     * nothing while the width is zero or less.
     */
    class NavBarBkgndShape extends Shape {

        private static final String TAG = "NavBarBkgndShape";

        boolean bSelected = false;
        int mColor = Color.YELLOW;

        public NavBarBkgndShape() {
            bSelected = false;
            mColor = Color.YELLOW;
        }

        public NavBarBkgndShape(int aColor) {
            bSelected = false;
            mColor = aColor;
        }

        public NavBarBkgndShape(int aColor, boolean aSelected) {
            bSelected = aSelected;
            mColor = aColor;
        }

        int height;
        int width;
        int offset = 5;

        Point A;
        Point B;
        Point C;
        Point D;
        Point E;
        Point F;
        Point G;

        @Override
        public void draw(Canvas canvas, Paint paint) {

            // These report the size last given to the shape through resize, which ShapeDrawable
            // calls from its bounds.
            width = (int) getWidth();
            height = (int) getHeight();

            if (width > 0) {

                init();

                if (bSelected) {
                    paint.setColor(mColor);
                    canvas.drawPath(pathPoligon1(), paint);

                    paint.setColor(Color.LTGRAY);
                    paint.setStrokeWidth(offset);
                    canvas.drawLines(lines1(), paint);
                } else {
                    paint.setColor(mColor);
                    canvas.drawPath(pathPoligon2(), paint);

                    paint.setColor(Color.LTGRAY);
                    paint.setStrokeWidth(offset);
                    canvas.drawLines(lines2(), paint);
                }

                canvas.restore();
            }

        }

        /**
         * Runs on each draw and sets offset to 2, which serves both as the stroke width and as the
         * inset that keeps edge lines inside the bounds. For width 100 and height 50, D is (60,
         * 50), E is (50, 45) and F is (40, 50), so the notch is 20 wide and rises 5 above the
         * bottom edge.
         */
        protected void init() {
            offset = 2;
            A = new Point(0, 0);
            B = new Point(width, 0);
            C = new Point(width, height);
            D = new Point(0.60f * width, height);
            E = new Point(0.5f * width, 0.9f * height);
            F = new Point(0.4f * width, height);
            G = new Point(0, height);
        }

        /**
         * Traces the selected outline from the top-left corner clockwise, rising from D up to E
         * and back down at F; filling the path closes it back to A.
         */
        private Path pathPoligon1() {
            Path path = new Path();
            path.moveTo(A.x, A.y);
            path.lineTo(B.x, B.y);
            path.lineTo(C.x, C.y);
            path.lineTo(D.x, D.y);
            path.lineTo(E.x, E.y);
            path.lineTo(F.x, F.y);
            path.lineTo(G.x, G.y);
            return path;
        }

        private Path pathPoligon2() {
            Path path = new Path();
            path.moveTo(A.x, A.y);
            path.lineTo(B.x, B.y);
            path.lineTo(C.x, C.y);
            path.lineTo(G.x, G.y);
            return path;
        }

        /**
         * drawLines reads four floats per segment, giving five segments: down the right edge, then
         * along the bottom through the notch to the left edge, each moved in or up by offset. With
         * width 100, height 50 and offset 2, the right edge runs from (98, 0) to (98, 48) and the
         * notch peak sits at (50, 43).
         */
        private float[] lines1() {
            return new float[]{
                    B.x - offset, B.y, C.x - offset, C.y - offset,
                    C.x - offset, C.y - offset, D.x, D.y - offset,
                    D.x, D.y - offset, E.x, E.y - offset,
                    E.x, E.y - offset, F.x, F.y - offset,
                    F.x, F.y - offset, G.x, G.y - offset
            };
        }

        /**
         * Two segments, the right edge and the full bottom edge, inset by offset as in lines1.
         */
        private float[] lines2() {
            return new float[]{
                    B.x - offset, B.y, C.x - offset, C.y - offset,
                    C.x - offset, C.y - offset, G.x, G.y - offset
            };
        }

    }

    /**
     * Float coordinate pair, so fractional positions such as 0.6 of the width are kept exactly.
     */
    public class Point {
        float x;
        float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public String toString() {
            return "x: " + x + ", y:" + y;
        }
    }

}
