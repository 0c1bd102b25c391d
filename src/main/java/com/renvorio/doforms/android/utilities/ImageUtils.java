package com.renvorio.doforms.android.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;
import android.widget.TextView;

import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.logic.GlobalConstants;

import java.io.File;

/** Decoding, scaling and rotating images, and the app's cache of downloaded images. */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    /** Size, EXIF rotation and source of an image, either a file or a bitmap in memory. */
    public static class BitmapInfo {
        public int width;
        public int height;
        /** Degrees the EXIF data asks to turn the image by (0, 90, 180, 270). */
        public int rotation;
        /** The file's EXIF data; null for a bitmap or a file without readable EXIF. */
        public ExifInterface exif;
        /** The file's mime type, e.g. "image/jpeg"; null when it isn't a readable image. */
        public String imageType;
        String path;
        Bitmap bitmap;

        public BitmapInfo(Bitmap bitmap) {
            this.bitmap = bitmap;
            this.width = bitmap.getWidth();
            this.height = bitmap.getHeight();
        }

        BitmapInfo(String path) {
            this.path = path;
        }
    }

    /** Reads the size and rotation of an image file without decoding it; 0x0 when unreadable. */
    public static BitmapInfo getBitmapInfo(String path) {
        BitmapInfo info = new BitmapInfo(path);
        if (path != null && new File(path).isFile()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the bounds are read, so no pixel memory is allocated.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
            // outWidth and outHeight are -1 when the file can't be decoded. Clamping them to 0
            // makes createScaleBitmap return null.
            info.width = Math.max(opts.outWidth, 0);
            info.height = Math.max(opts.outHeight, 0);
            info.imageType = opts.outMimeType;
            try {
                info.exif = new ExifInterface(path);
                info.rotation = exifOrientationToDegrees(info.exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (Exception e) {
                Log.w(TAG, "getBitmapInfo exif " + path + ": " + e);
            }
        }
        return info;
    }

    public static int exifOrientationToDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Size of the image fitted into maxWidth x maxHeight keeping its aspect, up or down; a
     * maxHeight of 0 fits the width only.
     */
    static int[] fitSize(int width, int height, int maxWidth, int maxHeight) {
        // Example: fitSize(4000, 3000, 500, 500) takes min(0.125, 0.1667) as the scale and returns
        // 500x375. The Math.max below keeps at least one pixel for extreme aspects.
        float scale = (float) maxWidth / width;
        if (maxHeight > 0) {
            scale = Math.min(scale, (float) maxHeight / height);
        }
        return new int[] { Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)) };
    }

    /** Largest power of two that keeps the decoded image at least targetW x targetH. */
    static int sampleSize(int width, int height, int targetW, int targetH) {
        int sample = 1;
        // Example: a 4000x3000 image with a 500x375 target gives 8 (500x375). A sample of 16 would
        // give 250, below the target.
        while (width / (sample * 2) >= targetW && height / (sample * 2) >= targetH) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * The image fitted into maxWidth x maxHeight (see fitSize). A bitmap that already has that
     * size is returned itself; null when the image can't be decoded.
     */
    public static Bitmap createScaleBitmap(BitmapInfo info, int maxWidth, int maxHeight) {
        // A zero width would divide by zero in fitSize. A zero maxWidth gives no usable size.
        if (info == null || info.width <= 0 || info.height <= 0 || maxWidth <= 0) {
            return null;
        }
        int[] size = fitSize(info.width, info.height, maxWidth, maxHeight);
        Bitmap src = info.bitmap;
        if (src == null) {
            // Decode at a reduced sample no smaller than the target, then scale the rest in
            // memory.
            src = decode(info, size[0], size[1]);
            if (src == null) {
                return null;
            }
        }
        // The result may be info.bitmap itself, so a caller must not recycle it as if it were a
        // copy.
        if (src.getWidth() == size[0] && src.getHeight() == size[1]) {
            return src;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(src, size[0], size[1], true);
        // Recycle only the intermediate bitmap decoded here. Never recycle the caller's
        // info.bitmap, nor src when createScaledBitmap handed it back.
        if (src != info.bitmap && scaled != src) {
            src.recycle();
        }
        return scaled;
    }

    /** The image decoded at a power-of-two reduction no smaller than width x height. */
    public static Bitmap createApproximateBitmap(BitmapInfo info, int width, int height) {
        if (info == null) {
            return null;
        }
        if (info.bitmap != null) {
            return info.bitmap;
        }
        return decode(info, width, height);
    }

    private static Bitmap decode(BitmapInfo info, int targetW, int targetH) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize(info.width, info.height, targetW, targetH);
        try {
            return BitmapFactory.decodeFile(info.path, opts);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "decode " + info.path + ": " + e);
            return null;
        }
    }

    /** A turned copy of source (source itself for 0 degrees); null for a missing bitmap. */
    public static Bitmap rotateBitmap(Bitmap source, int degrees) {
        if (source == null || source.isRecycled()) {
            return null;
        }
        // Also covers -360, 720 and similar multiples of 360.
        if (degrees % 360 == 0) {
            return source;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // The source is not recycled; the caller owns both bitmaps.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    }

    /** A thumbnail of the image file, fitted into the form view's image square. */
    public static Bitmap createThumbnail(Activity activity, String imagePath) {
        // A square, so the longer side decides the scale.
        int side = activity.getResources().getDimensionPixelSize(R.dimen.form_view_image_width);
        return createScaleBitmap(getBitmapInfo(imagePath), side, side);
    }

    /** Shows the icon in place of the button's text. */
    public static void setIcon(Context context, TextView button, int drawableId) {
        Drawable icon = context.getResources().getDrawable(drawableId);
        // setCompoundDrawables draws nothing without bounds.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        button.setCompoundDrawables(null, icon, null, null);
    }

    /** Remembers the downloaded image file of a link under its key (the link's md5). */
    public static void setSelectBitmap(Context context, String path, String key) {
        context.getSharedPreferences(HintImageView.HINT_IMAGE_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, path).commit();
    }

    /** The image remembered under key, or null when there is none or it can't be read. */
    public static Bitmap getSelectBitmap(Context context, String key) {
        String path = context.getSharedPreferences(HintImageView.HINT_IMAGE_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(key, null);
        // An entry whose file has been deleted gives null.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        // Decoded at full size, without sampling.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Where a question's default image is kept: a path as is, otherwise the downloaded copy of
     * the link, cached like the other form images under the link's md5.
     */
    public static String getDefaultImagePath(Context context, String defaultImage) {
        if (defaultImage == null || defaultImage.length() == 0) {
            // An empty string, not null, means no default image.
            return "";
        }
        if (new File(defaultImage).isFile()) {
            return defaultImage;
        }
        // Same key scheme as setSelectBitmap, so a remembered download is found here.
        String key = HintImageView.getMd5Hash(defaultImage);
        String path = context.getSharedPreferences(HintImageView.HINT_IMAGE_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(key, null);
        // The fallback path is built without checking that the file exists yet.
        return path != null ? path : GlobalConstants.HINT_IMAGE_PATH + key + ".jpg";
    }
}
