package com.renvorio.doforms.android.activities.sketch.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.renvorio.doforms.android.activities.sketch.Style;

import java.util.HashMap;
import java.util.Map;

/**
 * The brushes of the sketch screen, one instance per id, kept until clearCache:
 * SKETCH (4113) the drawing pen, whose width the user picks; PENCIL (4115) a thin line used for
 * frames; MARKER (4116) the fixed pen of signatures and notes on photos.
 */
public class StylesFactory {

    public static final int SKETCH = 4113;
    public static final int PENCIL = 4115;
    public static final int MARKER = 4116;

    /**
     * The styles are shared, so a colour or width set on one stays until clearCache.
     */
    private static final Map<Integer, Style> cache = new HashMap<Integer, Style>();
    private static int currentStyleId = SKETCH;

    public static synchronized Style getStyle(int id) {
        Style style = cache.get(id);
        if (style == null) {
            // PENCIL is 2, MARKER is 4, and every other id is 6, including unknown ids, which are
            // cached too.
            style = new LineStyle(id == PENCIL ? 2f : id == MARKER ? 4f : 6f);
            cache.put(id, style);
        }
        // PENCIL is left out so that drawing a frame does not change the user's current pen.
        if (id != PENCIL) {
            currentStyleId = id;
        }
        return style;
    }

    /** The pen last asked for, frames' pencil aside (the drawing pen at first). */
    public static synchronized Style getCurrentStyle() {
        return getStyle(currentStyleId);
    }

    /** Forgets the styles, so the next ones start with their own colour and width again. */
    public static synchronized void clearCache() {
        cache.clear();
    }

    /** Draws each stroke as joined round-capped lines straight onto the canvas. */
    private static class LineStyle implements Style {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Both start at 0, so a stroke without strokeStart begins at (0,0).
         */
        private float lastX;
        private float lastY;

        LineStyle(float width) {
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(width);
        }

        @Override
        public void draw(Canvas canvas) {
            // strokes are already on the canvas
        }

        @Override
        public void stroke(Canvas canvas, float x, float y) {
            canvas.drawLine(lastX, lastY, x, y, paint);
            lastX = x;
            lastY = y;
        }

        @Override
        public void strokeStart(float x, float y) {
            lastX = x;
            lastY = y;
        }

        @Override
        public void setColor(int newColor) {
            paint.setColor(newColor);
        }

        @Override
        public void setStrokeWidth(float newStrokeWidth) {
            paint.setStrokeWidth(newStrokeWidth);
        }
    }
}
