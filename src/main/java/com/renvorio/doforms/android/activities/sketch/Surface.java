package com.renvorio.doforms.android.activities.sketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renvorio.doforms.android.activities.SketchActivity;
import com.renvorio.doforms.android.utilities.ImageUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The drawing area of SketchActivity. When the surface gets its size it loads the image from the
 * activity, fits it in the middle of the surface and lets the Controller draw the touches onto a
 * copy of it; a thread keeps showing that copy. runOnce is true once the image is loaded; set it
 * false to have the image loaded again (and the strokes replayed) the next time.
 */
public class Surface extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "Surface";

    /**
     * Callers clear this to force the next surfaceChanged to reload the image; while it is true
     * with a bitmap present, size changes keep the current drawing.
     */
    public boolean runOnce = false;

    private final SketchActivity mActivity;
    private final Controller mController = new Controller();
    private ImageUtils.BitmapInfo mBmInfo;
    /**
     * Strokes waiting for the image to load; null when there are none.
     */
    private ArrayList<float[]> mPendingPoints;
    private DrawThread mDrawThread;

    public Surface(SketchActivity activity) {
        super(activity);
        mActivity = activity;
        getHolder().addCallback(this);
        setOnTouchListener(mController);
        // The thread is only created here; surfaceCreated starts it once the surface exists.
        mDrawThread = new DrawThread(getHolder());
    }

    public void setBmInfo(ImageUtils.BitmapInfo bmInfo) {
        mBmInfo = bmInfo;
    }

    /** True when the image is larger than the surface and has to be shrunk to fit. */
    public boolean isNeedScale() {
        // False until the image info is set and the surface has been laid out, since the width and
        // height are 0 before that.
        return mBmInfo != null && getWidth() > 0 && getHeight() > 0
                && (mBmInfo.width > getWidth() || mBmInfo.height > getHeight());
    }

    public void setStyle(Style style) {
        mController.setStyle(style);
    }

    public void setColor(int color) {
        mController.setPaintColor(color);
    }

    public void setStrokeWidth(float width) {
        mController.setStrokeWidth(width);
    }

    /** The strokes drawn, each ended by (-1, -1). */
    public ArrayList<float[]> getDrawedPoints() {
        return mController.getDrawedPoints();
    }

    /** Strokes to draw again, at once if the image is loaded, otherwise when it is. */
    public void setDrawedPoints(ArrayList<float[]> points) {
        // A copy of the list, so later changes to the caller's list do not change what gets
        // replayed.
        mPendingPoints = new ArrayList<float[]>(points);
        // Without a loaded image the strokes stay pending until surfaceChanged replays them.
        if (runOnce && mDrawThread.mBitmap != null) {
            replay();
        }
    }

    private void replay() {
        if (mPendingPoints != null && !mPendingPoints.isEmpty()) {
            mController.reDrawSketch(mPendingPoints);
        }
        // Cleared after the replay so the same strokes are never drawn twice.
        mPendingPoints = null;
    }

    public DrawThread getDrawThread() {
        return mDrawThread;
    }

    /**
     * JPEG at quality 100. The stream is closed even if compress throws, and a failed close is
     * only logged.
     */
    public boolean saveBitmap(String path, Bitmap bitmap) throws FileNotFoundException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.w(TAG, "saveBitmap close: " + e);
            }
        }
    }

    /** Stops the drawing and frees the image. */
    public void cleanUp() {
        mDrawThread.stopDrawing();
        mDrawThread.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A Thread can be started only once, so a terminated one is replaced and the new one takes
        // over its bitmap.
        if (mDrawThread.getState() == Thread.State.TERMINATED) {
            Bitmap kept = mDrawThread.mBitmap;
            mDrawThread = new DrawThread(holder);
            mDrawThread.mBitmap = kept;
        }
        // Undoes the pause set by surfaceDestroyed.
        mDrawThread.resumeDrawing();
        if (mDrawThread.getState() == Thread.State.NEW) {
            mDrawThread.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (runOnce && mDrawThread.mBitmap != null) {
            return;
        }
        // On null nothing is drawn and runOnce stays false, so the next size change tries again.
        Bitmap image = mActivity.getSavedBitmap(width, height);
        if (image == null) {
            return;
        }
        // fit the image into the surface, never larger than it is
        float scale = Math.min(1f, Math.min((float) width / image.getWidth(), (float) height / image.getHeight()));
        // For a 2000x1000 image on a 1000x800 surface the scale is min(1, 0.5, 0.8) = 0.5, giving
        // 1000x500 at rect (0,150,1000,650). The minimum of 1 keeps a tiny image from rounding to
        // zero.
        int w = Math.max(1, Math.round(image.getWidth() * scale));
        int h = Math.max(1, Math.round(image.getHeight() * scale));
        Bitmap drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(drawing);
        canvas.drawColor(Color.WHITE);
        Rect rect = new Rect((width - w) / 2, (height - h) / 2, (width - w) / 2 + w, (height - h) / 2 + h);
        canvas.drawBitmap(image, null, rect, null);
        // The loaded image is no longer needed once it has been drawn into the drawing.
        if (image != drawing) {
            image.recycle();
        }
        // The swap happens under the thread's lock, so run() and getBitmap never use a bitmap
        // while it is recycled. The old drawing is freed before the new one takes its place.
        synchronized (mDrawThread) {
            mDrawThread.release();
            mDrawThread.mBitmap = drawing;
            mDrawThread.mRect = rect;
        }
        // The controller draws onto the same canvas, so new strokes land in the bitmap the thread
        // shows.
        mController.setCanvas(canvas);
        mController.setDrawingRect(rect);
        if (mActivity.isDrawBorder()) {
            mController.drawFrameBorder(mActivity.getSketchType());
        }
        ArrayList<float[]> drawn = mController.getDrawedPoints();
        // On a reload, the strokes already drawn are replayed onto the new image unless other
        // strokes were set.
        if (mPendingPoints == null && !drawn.isEmpty()) {
            mPendingPoints = new ArrayList<float[]>(drawn);
        }
        replay();
        runOnce = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // This only pauses; the thread keeps sleeping in its loop until cleanUp stops it.
        mDrawThread.pauseDrawing();
    }

    /** Shows the drawing on the surface about 30 times a second until stopped. */
    public class DrawThread extends Thread {
        private final SurfaceHolder mHolder;
        /**
         * Both flags are written from the UI thread and read by this thread.
         */
        private volatile boolean mRunning = true;
        private volatile boolean mPaused;
        /**
         * Guarded by this thread's monitor. Surface writes it directly.
         */
        Bitmap mBitmap;
        Rect mRect;

        DrawThread(SurfaceHolder holder) {
            super("SketchDraw");
            mHolder = holder;
        }

        @Override
        public void run() {
            while (mRunning) {
                if (!mPaused) {
                    Canvas canvas = null;
                    try {
                        canvas = mHolder.lockCanvas();
                        if (canvas != null) {
                            synchronized (this) {
                                mController.draw();
                                canvas.drawColor(Color.WHITE);
                                if (mBitmap != null && !mBitmap.isRecycled()) {
                                    canvas.drawBitmap(mBitmap, 0, 0, null);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Errors are only logged, so the loop keeps drawing.
                        Log.w(TAG, "draw: " + e);
                    } finally {
                        if (canvas != null) {
                            // A locked canvas must always be posted back, even after a failure.
                            mHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                }
                try {
                    // 33 ms between frames is about 30 frames a second.
                    Thread.sleep(33);
                } catch (InterruptedException e) {
                    // The interrupt from stopDrawing ends the thread even in mid-sleep.
                    return;
                }
            }
        }

        public void pauseDrawing() {
            mPaused = true;
        }

        void resumeDrawing() {
            mPaused = false;
        }

        public void stopDrawing() {
            mRunning = false;
            interrupt();
        }

        /** A copy of the image part of the drawing, with the strokes on it; null before loading. */
        public synchronized Bitmap getBitmap() {
            // Null before loading and after release.
            if (mBitmap == null || mBitmap.isRecycled()) {
                return null;
            }
            // Crops to the image rect. For rect (0,150,1000,650) the result is 1000x500, and the
            // new bitmap belongs to the caller.
            return Bitmap.createBitmap(mBitmap, mRect.left, mRect.top, mRect.width(), mRect.height());
        }

        synchronized void release() {
            // Anyone else holding this bitmap must check isRecycled, as run() does.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }
    }
}
