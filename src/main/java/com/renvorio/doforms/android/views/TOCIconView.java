/*
 * Paints a canvas view's background as a rounded icon from three filled paths, with one color when
 * pressed and another by default. initBackground builds the state list, and each TOCIconShape
 * rebuilds its corner points from its current size on every draw. The first path is the body, with
 * rounded top corners and a bottom-left curve; its right side runs from the right center through
 * an inner point to the bottom center. The third path fills the bottom-right region between those
 * same two points in a fixed color. Point is a plain pair of float coordinates shared by the
 * shape.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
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

public class TOCIconView extends CanvasView {
    private static final String TAG = "TOCIconView";
    public TOCIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initBackground() {
        // The states are matched in order, and the empty state set matches anything, so the
        // pressed entry must be added first.
        mBackgroundDrawable = new StateListDrawable();

        mBackgroundDrawable.addState(new int[]{android.R.attr.state_pressed}, new ShapeDrawable(new TOCIconShape(getContext().getResources().getColor(R.color.new_style_button_pressed_color))));
        // The default fill comes from CustomLayoutUtils's menu icon color, so it can differ from
        // the fixed pressed color.
        mBackgroundDrawable.addState(new int[]{}, new ShapeDrawable(new TOCIconShape(CustomLayoutUtils.getInstance().getCustomMenuIconColor(getContext()))));
        super.initBackground();
    }

    class TOCIconShape extends Shape {
        private static final String TAG = "TOCIconShape";
        //-------------Some caracteristics para poder crear el poligono----------
        int width;
        int height;
        int mRadius = 0;
        Point topLeft;
        Point topRight;
        Point bottomRight;
        Point bottomLeft;
        Point bottomCenter;
        Point innerPoint;
        Point rightCenter;
        int mColor = Color.YELLOW;

        public TOCIconShape() {

        }

        public TOCIconShape(int color) {
            mColor = color;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            Log.i(TAG, "draw");
            // The shape's size follows the bounds of the ShapeDrawable. Until it is wider than
            // zero nothing is drawn and the points stay unset.
            width = (int) getWidth();
            height = (int) getHeight();
            if (width > 0) {
                init();
                //Primer parte del Poligono, color por defecto
                paint.setColor(mColor);
                canvas.drawPath(pathPoligon1(), paint);

                //segunda parte, el angulo.
                paint.setColor(Color.TRANSPARENT);
                // This path reuses the same right-center, inner-point and bottom-center points as
                // the edge of the first path.
                canvas.drawPath(pathPoligon2(), paint);


                //tercera
                paint.setColor(Color.parseColor("#999890"));
                canvas.drawPath(pathPoligon3(), paint);

                canvas.restore();
            }

        }

        protected void init() {
            // Each corner arc fits a square one fifth of the width on a side. Example: a 50x50
            // shape gives 10x10 arc boxes and an inner point at (20, 32.5).
            mRadius = (width / 5); //El radio del arco.

            //Los puntos que forma
            topLeft = new Point(0, 0); // top left.
            topRight = new Point(width, 0); // top right.
            bottomRight = new Point(width, height); // bottomRight.
            bottomLeft = new Point(0, height); // bottomLef.
            bottomCenter = new Point(width / 2, height);
            innerPoint = new Point(width * 0.40f, height * 0.65f);
            rightCenter = new Point(width, height / 2);
        }

        /**
         * The first arcTo forces a move to its start, so the path begins at the top-left curve.
         * The path is never closed; the fill closes it from the bottom-left arc back to that
         * start.
         */
        private Path pathPoligon1() {
            Path path = new Path();

            //top left arco
            path.arcTo(new RectF(topLeft.x, topLeft.y, topLeft.x + mRadius, topLeft.y
                    + mRadius), 180, 90, true);
            //top right arco
            path.arcTo(new RectF(topRight.x - mRadius, topRight.y, topRight.x, topRight.y
                    + mRadius), -90, 90);
            //poner linea para llegar hasta parte right center
            path.lineTo(rightCenter.x, rightCenter.y);

            //inner point
            path.lineTo(innerPoint.x, innerPoint.y);

            path.lineTo(bottomCenter.x, bottomCenter.y);

            //bottom left arco
            path.arcTo(new RectF(bottomLeft.x, bottomLeft.y - mRadius, bottomLeft.x
                    + mRadius, bottomLeft.y), -270, 90);


            return path;
        }

        private Path pathPoligon2() {
            Path path = new Path();

            path.moveTo(rightCenter.x, rightCenter.y);


            path.lineTo(innerPoint.x, innerPoint.y);


            //Linea hacia bottom center
            path.lineTo(bottomCenter.x, bottomCenter.y);

            return path;
        }

        private Path pathPoligon3() {
            Path path = new Path();
            path.moveTo(rightCenter.x, rightCenter.y);

            //bottom right arco
            path.arcTo(new RectF(bottomRight.x - mRadius, bottomRight.y - mRadius, bottomRight.x, bottomRight.y), 0, 90);
            path.lineTo(bottomCenter.x, bottomCenter.y);


            return path;
        }
    }

    public class Point {
        float x;
        float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }


        @Override
        public String toString() {
            // Used only for readable coordinates in log output.
            return "x: " + x + ", y:" + y;
        }
    }


}
