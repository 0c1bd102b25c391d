/*
 * Turns touches into drawing items and paints them over a fitted, zoomable image. Each touch is
 * mapped from view pixels to image pixels through offsetX/offsetY and zoomFactor. The press starts
 * an item in startItem, moves update it and the release commits it to mItems, which clears mRedo.
 * onDraw and getBitmap both replay the same items through drawItems, once on the zoomed screen
 * canvas and once on a full-size copy of the image. Drawing, measuring and touch handling do
 * nothing special until setBitmap has given the view an image and a size.
 */
package com.renvorio.doforms.android.activities.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.EditText;

import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.utilities.ImageUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The drawing area of NewSketchActivity. It shows the image the activity gives it, fitted to the
 * view when it has to be scaled (scaleFactor), and can be zoomed (zoomFactor) and panned. What
 * the user adds (pen strokes, shapes, marks, stamps and text) is kept as a list of items in the
 * image's own pixels, so it can be undone and redone and is drawn at full size by getBitmap.
 */
public class CanvasView extends android.view.View {

    /**
     * Chooses what a press creates in startItem: TEXT places the typed text, BITMAP places a
     * stamp, and DRAW creates an item according to mDrawer.
     */
    public enum Mode { DRAW, TEXT, BITMAP }

    /**
     * PEN becomes a PathItem, CHECK_MARK and X_TOOL become MarkItems, and every other value
     * becomes a ShapeItem. ShapeItem gives RECTANGLE, CIRCLE, TRIANGLE and ARROW their own shapes
     * and draws the rest as a straight line.
     */
    public enum Drawer {
        PEN, LINE, ARROW, RECTANGLE, CIRCLE, TRIANGLE, CHECK_MARK, X_TOOL,
        QUESTION_MARK, PAINT_BRUSH, DENT_MARK, SCRATCH_MARK
    }

    /**
     * Read only in the PEN branch of startItem, so shapes and marks are always solid.
     */
    public enum LineStyle { LINE, DASH }

    /**
     * Each zoomIn multiplies the zoom by this step, so a fit of 0.5 goes to 0.625 and then to
     * 0.78125.
     */
    static final float ZOOM_STEP = 1.25f;
    /**
     * The upper limit is relative to scaleFactor: with a fit of 0.5, zoomIn stops at 4.
     */
    static final float MAX_ZOOM = 8f;

    /** The zoom at which the whole image fits the view. */
    public float scaleFactor = 1f;
    /** The zoom shown now. */
    public float zoomFactor = 1f;
    /** Run once after the next zoom(), when the view shows the new zoom. */
    public Runnable runSaveToDisk;

    /**
     * Owned by this view; setBitmap recycles the previous image when a different one replaces it.
     */
    private Bitmap mImage;
    /**
     * Set only by setBitmap; onMeasure reports this size and offsetX/offsetY centre the image
     * within it.
     */
    private int mViewWidth;
    private int mViewHeight;
    private boolean mNeedScale;
    /**
     * Only imageType is read, by saveBitmap.
     */
    private ImageUtils.BitmapInfo mBmInfo;
    private Mode mMode = Mode.DRAW;
    private Drawer mDrawer = Drawer.PEN;
    private LineStyle mLineStyle = LineStyle.LINE;
    private int mColor = Color.BLACK;
    /**
     * Measured in screen pixels; paint() divides it by the zoom when an item starts.
     */
    private float mStrokeWidth = 10f;
    private float mFontSize = 12f;
    private int mCheckmarkSize = 15;
    /**
     * Zero means no stamp is chosen, so a press in BITMAP mode creates nothing.
     */
    private int mBitmapResourceId;
    private EditText mEditText;
    private boolean mPan;
    /**
     * Offset in view pixels, added on top of the centring; cleared whenever the zoom falls back to
     * the fit or below.
     */
    private float mPanX;
    private float mPanY;
    /**
     * The previous touch point; panning moves the picture by the difference from it.
     */
    private float mLastX;
    private float mLastY;

    /**
     * Committed items in drawing order; undo pops the last one and redo pushes it back.
     */
    private final ArrayList<Item> mItems = new ArrayList<Item>();
    /**
     * Undone items, with the most recently undone item last; committing a new item clears this
     * list.
     */
    private final ArrayList<Item> mRedo = new ArrayList<Item>();
    /**
     * The item under the finger. It is drawn but stays out of mItems, and so out of undo, until
     * ACTION_UP.
     */
    private Item mCurrent;

    public CanvasView(Context context) {
        super(context);
    }

    public void setBmInfo(ImageUtils.BitmapInfo bmInfo) {
        mBmInfo = bmInfo;
    }

    public void setNeedScale(boolean needScale) {
        mNeedScale = needScale;
    }

    public boolean isNeedScale() {
        return mNeedScale;
    }

    /**
     * Sets the view to width x height and shows bitmap in it; with bitmap null the activity's
     * saved image for that size is used (a white page when there is none).
     */
    public void setBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null && getContext() instanceof NewSketchActivity) {
            bitmap = ((NewSketchActivity) getContext()).getSavedBitmap(width, height);
        }
        if (bitmap == null) {
            // Bitmap.createBitmap rejects zero or negative sizes, so the white page is at least
            // 1x1.
            bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
        }
        // Skipped when the same bitmap is passed again, so the image now shown is not recycled.
        if (mImage != null && mImage != bitmap && !mImage.isRecycled()) {
            mImage.recycle();
        }
        mImage = bitmap;
        mViewWidth = width;
        mViewHeight = height;
        // Example: a 1080x1920 view and a 2160x2880 image give min(0.5, 0.667) = 0.5, so the whole
        // image fits.
        scaleFactor = mNeedScale ? Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()) : 1f;
        zoomFactor = scaleFactor;
        mPanX = mPanY = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before the first setBitmap the usual layout measuring applies.
        if (mImage == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            setMeasuredDimension(mViewWidth, mViewHeight);
        }
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setDrawer(Drawer drawer) {
        mDrawer = drawer;
    }

    public void setLineStyle(LineStyle lineStyle) {
        mLineStyle = lineStyle;
    }

    public void setPaintStrokeColor(int color) {
        mColor = color;
    }

    public void setPaintStrokeWidth(float width) {
        mStrokeWidth = width;
    }

    public void setFontSize(float size) {
        mFontSize = size;
    }

    public void setCheckmarkSize(int size) {
        mCheckmarkSize = size;
    }

    public void setBitmapResourceID(int resId) {
        mBitmapResourceId = resId;
    }

    /** Where the text of the text tool is typed. */
    public void setEditText(EditText editText) {
        mEditText = editText;
    }

    public boolean isBlank() {
        return mItems.isEmpty();
    }

    public void undo() {
        if (!mItems.isEmpty()) {
            mRedo.add(mItems.remove(mItems.size() - 1));
            invalidate();
        }
    }

    public void redo() {
        if (!mRedo.isEmpty()) {
            mItems.add(mRedo.remove(mRedo.size() - 1));
            invalidate();
        }
    }

    public void zoomIn() {
        // Capped at scaleFactor * MAX_ZOOM; the last step may be smaller than ZOOM_STEP.
        zoom(Math.min(zoomFactor * ZOOM_STEP, scaleFactor * MAX_ZOOM));
    }

    public void zoomOut() {
        // Never goes below the fit, so the image cannot shrink inside the view.
        zoom(Math.max(zoomFactor / ZOOM_STEP, scaleFactor));
    }

    public void zoom(float factor) {
        zoomFactor = factor;
        // At or below the fit the image recentres, so an earlier pan cannot leave it off screen.
        if (factor <= scaleFactor) {
            mPanX = mPanY = 0;
        }
        invalidate();
        if (runSaveToDisk != null) {
            // Cleared before it is posted, so each runnable runs for only one zoom and later on
            // the UI thread, not inside this call.
            Runnable r = runSaveToDisk;
            runSaveToDisk = null;
            post(r);
        }
    }

    /** Switches moving the picture by touch on or off. */
    public void enablePan() {
        mPan = !mPan;
    }

    public void disablePan() {
        mPan = false;
    }

    public boolean isPan() {
        return mPan;
    }

    /**
     * Centres the scaled image, then adds the pan. Example: a 1080-wide view and a 2160-wide image
     * give 0 at zoom 0.5 and -540 at zoom 1.
     */
    private float offsetX() {
        return (mViewWidth - mImage.getWidth() * zoomFactor) / 2f + mPanX;
    }

    private float offsetY() {
        return (mViewHeight - mImage.getHeight() * zoomFactor) / 2f + mPanY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mImage == null || mImage.isRecycled()) {
            return;
        }
        canvas.save();
        // Translating before scaling keeps the offset in view pixels, while the items, stored in
        // image pixels, are scaled with the image.
        canvas.translate(offsetX(), offsetY());
        canvas.scale(zoomFactor, zoomFactor);
        canvas.drawBitmap(mImage, 0, 0, null);
        drawItems(canvas);
        canvas.restore();
    }

    private void drawItems(Canvas canvas) {
        for (Item item : mItems) {
            item.draw(canvas);
        }
        // The item in progress is drawn last, over the committed ones.
        if (mCurrent != null) {
            mCurrent.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mImage == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        if (mPan) {
            // A press only records its position, so the first move is measured from the press
            // point and the picture does not jump.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mPanX += x - mLastX;
                mPanY += y - mLastY;
                invalidate();
            }
            mLastX = x;
            mLastY = y;
            return true;
        }
        // Inverse of onDraw's transform. Example: a touch at x=540 with offset 0 and zoom 0.5
        // lands on image x=1080.
        float bx = (x - offsetX()) / zoomFactor;
        float by = (y - offsetY()) / zoomFactor;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // May be null, for empty text or no stamp; the move and release cases then ignore
                // the gesture.
                mCurrent = startItem(bx, by);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mCurrent != null) {
                    mCurrent.moveTo(bx, by);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mCurrent != null) {
                    mCurrent.moveTo(bx, by);
                    mItems.add(mCurrent);
                    mRedo.clear();
                    mCurrent = null;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without being committed.
                mCurrent = null;
                break;
        }
        invalidate();
        return true;
    }

    private Paint paint() {
        // A new Paint per item, so later colour or width changes leave items already drawn
        // unchanged.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(mColor);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        // widths and sizes are chosen on screen, so they shrink with the zoom in image pixels
        p.setStrokeWidth(mStrokeWidth / zoomFactor);
        return p;
    }

    private Item startItem(float x, float y) {
        if (mMode == Mode.TEXT) {
            // With no text field, or an empty one, no item is made. Otherwise the field is
            // cleared, so the text is placed only once.
            String text = mEditText != null ? mEditText.getText().toString().trim() : "";
            if (text.length() == 0) {
                return null;
            }
            mEditText.setText("");
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(mColor);
            p.setTextSize(mFontSize / zoomFactor);
            return new TextItem(text, x, y, p);
        }
        if (mMode == Mode.BITMAP) {
            Bitmap stamp = mBitmapResourceId == 0 ? null
                    : BitmapFactory.decodeResource(getResources(), mBitmapResourceId);
            // A scale of 1/zoom keeps the stamp at its own pixel size on screen, whatever the
            // zoom.
            return stamp == null ? null : new StampItem(stamp, x, y, 1f / zoomFactor);
        }
        if (mDrawer == Drawer.PEN) {
            Paint p = paint();
            if (mLineStyle == LineStyle.DASH) {
                // Dash and gap scale with the width, with a floor of 1: width 4 gives 12 drawn,
                // then 8 blank.
                float w = Math.max(1f, p.getStrokeWidth());
                p.setPathEffect(new DashPathEffect(new float[] { 3 * w, 2 * w }, 0));
            }
            return new PathItem(x, y, p);
        }
        if (mDrawer == Drawer.CHECK_MARK || mDrawer == Drawer.X_TOOL) {
            // The size is in screen pixels, converted to image pixels like the stroke width.
            return new MarkItem(mDrawer, x, y, mCheckmarkSize / zoomFactor, paint());
        }
        return new ShapeItem(mDrawer, x, y, paint());
    }

    /** The image with everything drawn on it, at the image's own size. */
    public Bitmap getBitmap() {
        if (mImage == null || mImage.isRecycled()) {
            return null;
        }
        // A mutable copy, so the shown image stays free of the items and undo keeps working after
        // export. Any item still under the finger is drawn too.
        Bitmap out = mImage.copy(Bitmap.Config.ARGB_8888, true);
        drawItems(new Canvas(out));
        return out;
    }

    /** Writes bitmap to path, as PNG when the image came from a PNG, otherwise as JPEG. */
    public boolean saveBitmap(String path, Bitmap bitmap) throws FileNotFoundException {
        // Any other or unknown type is written as JPEG. PNG is lossless and ignores the quality
        // value.
        boolean png = mBmInfo != null && "image/png".equals(mBmInfo.imageType);
        FileOutputStream out = new FileOutputStream(path);
        try {
            // Returns compress's own result; only errors from closing the stream are swallowed.
            return bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Coordinates are in image pixels; moveTo is called on every move and on the release.
     */
    private abstract static class Item {
        abstract void draw(Canvas canvas);

        void moveTo(float x, float y) {
        }
    }

    private static class PathItem extends Item {
        final Path path = new Path();
        final Paint paint;

        PathItem(float x, float y, Paint paint) {
            this.paint = paint;
            path.moveTo(x, y);
            // Gives the path a segment even when the finger never moves, so a tap still leaves a
            // mark.
            path.lineTo(x, y);
        }

        @Override
        void moveTo(float x, float y) {
            path.lineTo(x, y);
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }

    /** A straight line, arrow, rectangle, circle or triangle from the press to the release. */
    private static class ShapeItem extends Item {
        final Drawer drawer;
        final float x0;
        final float y0;
        float x1;
        float y1;
        final Paint paint;

        ShapeItem(Drawer drawer, float x, float y, Paint paint) {
            this.drawer = drawer;
            // The press point stays fixed while the end point follows the finger.
            x0 = x1 = x;
            y0 = y1 = y;
            this.paint = paint;
        }

        @Override
        void moveTo(float x, float y) {
            x1 = x;
            y1 = y;
        }

        @Override
        void draw(Canvas canvas) {
            // Normalised, so dragging in any direction gives the same rectangle, oval or triangle.
            RectF r = new RectF(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1));
            switch (drawer) {
                case RECTANGLE:
                    canvas.drawRect(r, paint);
                    break;
                case CIRCLE:
                    canvas.drawOval(r, paint);
                    break;
                case TRIANGLE:
                    Path t = new Path();
                    // Apex at the top centre and base along the bottom edge.
                    t.moveTo(r.centerX(), r.top);
                    t.lineTo(r.right, r.bottom);
                    t.lineTo(r.left, r.bottom);
                    t.close();
                    canvas.drawPath(t, paint);
                    break;
                case ARROW:
                    canvas.drawLine(x0, y0, x1, y1, paint);
                    // The two head strokes point back at ±150° from the shaft; their length is
                    // four stroke widths, at least 10. A 2.5 stroke gives 10.
                    double angle = Math.atan2(y1 - y0, x1 - x0);
                    float head = Math.max(paint.getStrokeWidth() * 4, 10);
                    for (double side : new double[] { Math.PI * 5 / 6, -Math.PI * 5 / 6 }) {
                        canvas.drawLine(x1, y1, x1 + (float) (head * Math.cos(angle + side)),
                                y1 + (float) (head * Math.sin(angle + side)), paint);
                    }
                    break;
                default:
                    canvas.drawLine(x0, y0, x1, y1, paint);
            }
        }
    }

    /** A check mark or an X of a fixed size where the user tapped. */
    private static class MarkItem extends Item {
        final Drawer drawer;
        float x;
        float y;
        final float size;
        final Paint paint;

        MarkItem(Drawer drawer, float x, float y, float size, Paint paint) {
            this.drawer = drawer;
            this.x = x;
            this.y = y;
            this.size = size;
            this.paint = paint;
        }

        @Override
        void moveTo(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        void draw(Canvas canvas) {
            // Example with size 15: h = 7.5, and the check runs from (x-7.5, y) down to (x-2.5,
            // y+7.5), then up to (x+7.5, y-7.5).
            float h = size / 2;
            if (drawer == Drawer.X_TOOL) {
                canvas.drawLine(x - h, y - h, x + h, y + h, paint);
                canvas.drawLine(x - h, y + h, x + h, y - h, paint);
            } else {
                canvas.drawLine(x - h, y, x - h / 3, y + h, paint);
                canvas.drawLine(x - h / 3, y + h, x + h, y - h, paint);
            }
        }
    }

    /** One of the stamp pictures, centred where the user tapped. */
    private static class StampItem extends Item {
        final Bitmap stamp;
        float x;
        float y;
        final float scale;

        StampItem(Bitmap stamp, float x, float y, float scale) {
            this.stamp = stamp;
            this.x = x;
            this.y = y;
            this.scale = scale;
        }

        @Override
        void moveTo(float x, float y) {
            // Marks, stamps and text follow the finger and stay where it is lifted.
            this.x = x;
            this.y = y;
        }

        @Override
        void draw(Canvas canvas) {
            // Example: a 64-pixel stamp placed at zoom 0.5 has a scale of 2, so it covers 128
            // image pixels and shows as 64 on screen.
            float w = stamp.getWidth() * scale;
            float h = stamp.getHeight() * scale;
            canvas.drawBitmap(stamp, null, new RectF(x - w / 2, y - h / 2, x + w / 2, y + h / 2), null);
        }
    }

    private static class TextItem extends Item {
        final String text;
        float x;
        float y;
        final Paint paint;

        TextItem(String text, float x, float y, Paint paint) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.paint = paint;
        }

        @Override
        void moveTo(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        void draw(Canvas canvas) {
            // y is the text's baseline, so the text sits above the point where it was placed.
            canvas.drawText(text, x, y, paint);
        }
    }
}
