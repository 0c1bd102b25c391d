/*
 * Shows the hint attached to a form prompt, either as an image or as an action button, inside a
 * layout inflated from one of two resources. For images, the hint link is reduced to an MD5 hex
 * key, and that key names both the cached file in the hint image folder and a SharedPreferences
 * entry that points at the file. buildView decodes the recorded bitmap. If nothing is recorded, it
 * calls downloadAndUpdateHint, which downloads on a worker thread, shrinks and records the file
 * through setHintImage, and hands the decoded bitmap back through a Handler to a ViewUpdater. The
 * bitmap on screen is kept in mHintBitmap, and cleanUp recycles it when the view detaches.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.elrovex.core.model.Constants;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class HintImageView extends RelativeLayout {
    public static final int DEF_SCREEN_WIDTH = 800;
    /**
     * Both preference files map an MD5 key to a file path: one to the full hint image, one to its
     * thumbnail.
     */
    public static final String HINT_IMAGE_PREFS_NAME = "HintImagePref";
    public static final String HINT_IMAGE_THUMB_PREFS_NAME = "HintImageThumbPref";
    private static final String LOG_TAG = "HintImageView";
    private FormEntryPrompt formEntryPrompt = null;
    /**
     * Holds the bitmap currently shown in the hint image view. It is replaced whenever a rescaled
     * or downloaded bitmap is shown, and cleanUp recycles it and sets it to null.
     */
    public Bitmap mHintBitmap = null;

    /**
     * Receives the result of downloadAndUpdateHint on the thread that created its Handler: a
     * display-ready bitmap on success, or a call to onViewUpdateFail on a download or link error.
     */
    public interface ViewUpdater {
        void onViewUpdateFail();

        void onViewUpdateSuccess(Bitmap bitmap);
    }

    /**
     * Inflates nothing; a view made through this constructor stays empty until buildView is
     * called.
     */
    public HintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * buildView casts the context to Activity to read the display size, so the context passed here
     * must be an Activity when the prompt takes the image path.
     */
    public HintImageView(Context context, FormEntryPrompt p) {
        super(context);
        buildView(p, false);
    }

    public HintImageView(Context context, FormEntryPrompt p, boolean isRestrict) {
        super(context);
        buildView(p, isRestrict);
    }

    public void buildView(FormEntryPrompt p) {
        buildView(p, false);
    }

    public int getHintBitmapWidth() {
        if (this.mHintBitmap != null) {
            return this.mHintBitmap.getWidth();
        }
        return 0;
    }

    /**
     * isRestrict only chooses the layout resource, image_hint_view2 or image_hint_view; the rest
     * of the setup is the same for both.
     */
    public void buildView(final FormEntryPrompt p, boolean isRestrict) {
        this.formEntryPrompt = p;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        if (isRestrict) {
            inflater.inflate(R.layout.image_hint_view2, this, true);
        } else {
            inflater.inflate(R.layout.image_hint_view, this, true);
        }
        // On API levels above 22, adjustViewBounds is turned off for the hint image, but only if
        // the inflated layout contains one.
        if (Build.VERSION.SDK_INT > 22 && findViewById(R.id.hint_image) != null) {
            Log.d(LOG_TAG, "buildView setAdjustViewBounds false due to ver:" + Build.VERSION.SDK_INT + " > 22 (Lolipop)");
            ((ImageView) findViewById(R.id.hint_image)).setAdjustViewBounds(false);
        }
        Log.d(LOG_TAG, "buildView: " + p.getDefaultText() + " ; Action:" + p.getAction() + " ; UseImage = " + p.isUseImage() + " ; ImageJustification: " + p.getImageJustification());
        Bitmap b;
        // The hint link is hashed before the null check in the download thread. A null link is
        // hashed as an empty string, and the thread then reports it as a failure.
        if (p.getAction() < 0 || p.isUseImage()) {
            // The same key is used to look up the cached image here and to name the file and
            // preference entry in downloadAndUpdateHint, so a given link always resolves to one
            // cache slot.
            final String md5Str = getMd5Hash(p.getHintLink());
            Log.i(LOG_TAG, "buildView p.getHintLink(): " + p.getHintLink() + ", md5Str: " + md5Str);
            b = getHintImage(getContext(), md5Str);
            findViewById(R.id.hint_image).setVisibility(View.VISIBLE);
            findViewById(R.id.hint_button).setVisibility(View.GONE);
            Bitmap mBitmap;
            if (b != null) {
                findViewById(R.id.progressBar1).setVisibility(View.GONE);
                mBitmap = b;
                mHintBitmap = b;
                // Subtracts the container's left and right padding from the display width. The
                // result is then capped by the display height, so a 720x1280 screen with 40 px of
                // padding gives 680.
                int width = ((int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)) + ((int) getResources().getDimension(R.dimen.inside_widget_container_padding_right));
                int widgetWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - width;
                int widgetHeight = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight();
                Log.i(LOG_TAG, "buildView image file: , screen w x h: " + widgetWidth + " x " + widgetHeight);
                widgetWidth = Math.min(widgetWidth, widgetHeight);
                Log.i(LOG_TAG, "buildView image file: , w x h: " + b.getWidth() + " x " + b.getHeight());
                // Only a label prompt with fit-to-screen set is stretched to the full width. Every
                // other image is shrunk only when it is wider than the available width and is
                // otherwise shown at its own size.
                if (p.getDataType() != Constants.DATATYPE_LABEL || !p.isImgFitToScreen()) {
                    if (b.getWidth() > widgetWidth) {
                        mBitmap = CommonUtils.getInstance().rescaleBitmapAspectRatio(b, widgetWidth, b.getHeight());
                        ((ImageView) findViewById(R.id.hint_image)).setImageBitmap(mBitmap);
                        // The decoded bitmap is recycled only when rescaling produced a different
                        // object; if the same object came back, it is the one now on screen.
                        if (b != mBitmap) {
                            b.recycle();
                        }
                        mHintBitmap = mBitmap;
                        if (mHintBitmap != null) {
                            Log.i(LOG_TAG, "buildView rescale to : , widgetWidth:" + widgetWidth + ", w x h: " + mHintBitmap.getWidth() + " x " + mHintBitmap.getHeight());
                        }
                    } else {
                        ((ImageView) findViewById(R.id.hint_image)).setImageBitmap(b);
                        mBitmap = b;
                        mHintBitmap = b;
                    }
                } else {
                    // Fit to the screen width, or to the print width when printing
                    int fitWidth = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - width;
                    // While printing, the print width replaces the screen-derived width as the
                    // target for the FIT_XY image.
                    if (CommonUtils.getInstance().isPrinting(getContext())) {
                        int printWidth = CommonUtils.getInstance().getPrintWidth(getContext());
                        Log.i(LOG_TAG, "newBuildView Printing oldW:" + fitWidth + ", newWidth:" + printWidth);
                        fitWidth = printWidth;
                    }
                    mBitmap = CommonUtils.getInstance().rescaleBitmapAspectRatio(b, fitWidth, widgetHeight);
                    ((ImageView) findViewById(R.id.hint_image)).setImageBitmap(mBitmap);
                    ((ImageView) findViewById(R.id.hint_image)).setScaleType(ImageView.ScaleType.FIT_XY);
                    mHintBitmap = mBitmap;
                    if (b != mBitmap) {
                        b.recycle();
                    }
                    if (mHintBitmap != null) {
                        Log.i(LOG_TAG, "buildView rescale to : , widgetWidth:" + widgetWidth + ", w x h: " + mHintBitmap.getWidth() + " x " + mHintBitmap.getHeight());
                    }
                }
                Log.i(LOG_TAG, "buildView get image file: " + md5Str + ".jpg");
            } else {
                // These callbacks run on the thread that called downloadAndUpdateHint. On failure
                // they hide the image and show the error text instead.
                ViewUpdater listener = new ViewUpdater() {
                    public void onViewUpdateSuccess(Bitmap b) {
                        ((ImageView) HintImageView.this.findViewById(R.id.hint_image)).setImageBitmap(b);
                        HintImageView.this.mHintBitmap = b;
                    }

                    public void onViewUpdateFail() {
                        HintImageView.this.findViewById(R.id.hint_image).setVisibility(View.GONE);
                        TextView error_label = (TextView) HintImageView.this.findViewById(R.id.error_text);
                        error_label.setVisibility(View.VISIBLE);
                        error_label.setText(HintImageView.this.getResources().getString(R.string.hint_image_error));
                    }
                };
                downloadAndUpdateHint(getContext(), p, listener);
            }
        } else {
            // Prompts without an image hint show the action button only for the action and
            // shipping data types, and the button is given the prompt and its button text; all
            // other types hide the button.
            if (p.getDataType() == Constants.DATATYPE_ACTION || p.getDataType() == Constants.DATATYPE_SHIPPING) {
                doFormsButton btn = (doFormsButton) findViewById(R.id.hint_button);
                btn.setFormEntryPrompt(p);
                btn.setText(p.getActionBtnText());
                btn.setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.hint_image)).setVisibility(View.GONE);
            } else {
                findViewById(R.id.hint_button).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static so that other callers can refresh a cached hint. The Handler is built with the
     * default constructor, so it binds to the calling thread's Looper, and this method must be
     * called from a thread that has one, such as the UI thread.
     */
    public static void downloadAndUpdateHint(final Context context, final FormEntryPrompt p, final ViewUpdater listener) {
        final String md5Str = getMd5Hash(p.getHintLink());
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                Bitmap b;
                // A message with what set to 1 means the file was downloaded and recorded, so the
                // bitmap is decoded back from the preference entry. Prompts that fit to their
                // container get the shrunk copy, and all others get the untouched "org" copy.
                if (message.what == 1) {
                    if (p.isFitToContainer()) {
                        b = HintImageView.getHintImage(context, md5Str);
                    } else {
                        b = HintImageView.getOriginalHintImage(context, md5Str);
                    }
                    // If decoding yields nothing, the handler returns without calling either
                    // listener method.
                    if (b == null) {
                        Log.i(HintImageView.LOG_TAG, "redownloadHintImage image null: exit ");
                        return;
                    }
                    Log.i(HintImageView.LOG_TAG, "redownloadHintImage downloaded image file: , w x h: " + b.getWidth() + " x " + b.getHeight());
                    // The available width is the display width minus both paddings and 5 more
                    // pixels, capped by the display height. On a 1080x1920 screen with 32 px inner
                    // and 48 px question padding this gives min(1080-32-48-5, 1920) = 995.
                    int width = ((int) ((Activity) context).getResources().getDimension(R.dimen.inside_widget_container_padding_left)) + ((int) ((Activity) context).getResources().getDimension(R.dimen.inside_widget_container_padding_right));
                    int contentW = ((int) ((Activity) context).getResources().getDimension(R.dimen.question_container_padding_left)) + ((int) ((Activity) context).getResources().getDimension(R.dimen.question_container_padding_right));
                    width = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - width;
                    width = Math.min((width - contentW) - 5, ((Activity) context).getWindowManager().getDefaultDisplay().getHeight());
                    if (listener == null) {
                        return;
                    }
                    // Only images wider than the available width are rescaled; the original height
                    // is passed as the height bound. The listener gets the rescaled bitmap, and
                    // the source is recycled only if it is a separate object.
                    if (b.getWidth() > width) {
                        Bitmap mBitmap = CommonUtils.getInstance().rescaleBitmapAspectRatio(b, width, b.getHeight());
                        listener.onViewUpdateSuccess(mBitmap);
                        if (b != mBitmap) {
                            b.recycle();
                            return;
                        }
                        return;
                    }
                    listener.onViewUpdateSuccess(b);
                    return;
                }
                // Any message other than 1 is a failure. message.obj carries a reason only for an
                // empty link or an exception, and stays null when the download simply returns
                // false.
                Log.i(HintImageView.LOG_TAG, "redownloadHintImage downloaded image file error: " + message.obj);
                if (listener != null) {
                    listener.onViewUpdateFail();
                }
            }
        };
        new Thread(new Runnable() {
            public void run() {
                Message message = new Message();
                // The message starts as a failure (2) and becomes 1 only after both the download
                // and setHintImage finish.
                message.what = 2;
                String hint_url = p.getHintLink();
                if (hint_url == null || hint_url.trim().equals("")) {
                    Log.i(HintImageView.LOG_TAG, "redownloadHintImage hintLink empty");
                    message.obj = "Image lLink empty!";
                    handler.sendMessage(message);
                    return;
                }
                // The folder is created before the target path is built so that the download has a
                // directory to write into. The file is named after the link's MD5 key.
                FileUtils.createFolder(GlobalConstants.HINT_IMAGE_PATH);
                String filePath = GlobalConstants.HINT_IMAGE_PATH + md5Str + ".jpg";
                boolean downloadSuccess = false;
                try {
                    downloadSuccess = CommonUtils.getInstance().downloadFileToTemp(p.getHintLink(), filePath, null);
                    if (downloadSuccess) {
                        message.what = 1;
                        HintImageView.setHintImage(context, filePath, md5Str);
                        Log.i(HintImageView.LOG_TAG, "redownloadHintImage download successfully");
                    } else {
                        Log.i(HintImageView.LOG_TAG, "redownloadHintImage downloaded image file error ");
                    }
                    handler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    message.obj = "Image loading error!";
                    handler.sendMessage(message);
                }
            }
        }).start();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the input's bytes, or null if MD5 is
     * unavailable. BigInteger drops leading zeros, so a digest that starts with byte 0x0a prints
     * as 31 characters and one '0' is prepended.
     */
    public static String getMd5Hash(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest = messageDigest.digest((input == null ? "" : input).getBytes());
            String md5 = new BigInteger(1, digest).toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            return md5;
        } catch (NoSuchAlgorithmException e) {
            Log.e("MD5", e.getMessage());
            return null;
        }
    }

    /**
     * Writes the bitmap to the keyed file with PNG compression and records the path. The path is
     * recorded whenever storage is available and the folder exists, even when hintImage is null
     * and nothing was written.
     */
    private static void setHintImage(Context ctx, Bitmap hintImage, String mdstr) {
        if (FileUtils.isStorageAvailable() && FileUtils.createFolder(GlobalConstants.HINT_IMAGE_PATH)) {
            String filePath = GlobalConstants.HINT_IMAGE_PATH + mdstr + ".jpg";
            if (hintImage != null) {
                try {
                    FileOutputStream out = new FileOutputStream(filePath);
                    hintImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } catch (Exception e) {
                    Log.e(LOG_TAG, "setHintImage error :");
                    e.printStackTrace();
                }
            }
            SharedPreferences.Editor editor = ctx.getSharedPreferences(HINT_IMAGE_PREFS_NAME, 0).edit();
            editor.putString(mdstr, filePath);
            editor.commit();
        }
    }

    /**
     * Keeps an untouched copy at path + "org" for getOriginalHintImage, then shrinks the file at
     * path in place and records it under mdstr. An image whose size cannot be read (width or
     * height not above zero) is not recorded at all.
     */
    public static void setHintImage(Context ctx, String path, String mdstr) {
        FileUtils.copyFile(new File(path), new File(path + "org"));
        ImageUtils.BitmapInfo bmpInfo = ImageUtils.getBitmapInfo(path);
        Log.d(LOG_TAG, String.format("setHintImage - Bitmap size : %1$dx%2$d", new Object[]{bmpInfo.width, bmpInfo.height}));
        if (bmpInfo.width > 0 && bmpInfo.height > 0) {
            // Compares the image width to 800 px. For example, a 400 px wide image gives a factor
            // of 0.5, and with a box size of 300 the target 600 is halved to 300. Wider images
            // keep the target at twice the box size.
            float bmpFactor = ((float) bmpInfo.width) / 800.0f;
            int hintW = CommonUtils.getInstance().getBoxSize(ctx) * 2;
            // When the target is exactly 800 no rescaling happens, and the file is recorded as
            // downloaded.
            if (hintW != 800) {
                if (!(bmpFactor >= 1.0f)) {
                    hintW = (int) (((float) hintW) * bmpFactor);
                }
                Bitmap bmpScale = ImageUtils.createScaleBitmap(bmpInfo, hintW, 0);
                if (bmpScale == null) {
                    Log.d(LOG_TAG, "setHintImage - bitmap is null! Return...");
                    return;
                }
                boolean success = false;
                File f = new File(path);
                // The file is first moved aside under a timestamp name so that the scaled image
                // can be written to the original path and the old file restored if writing fails.
                File fnew = new File(f.getParentFile(), System.currentTimeMillis() + ".jpg");
                boolean renamed = f.renameTo(fnew);
                try {
                    if (!renamed) {
                        Log.d(LOG_TAG, "Cannot rename file " + f + " -> " + fnew);
                    } else {
                        FileOutputStream out = new FileOutputStream(f);
                        bmpScale.compress(Bitmap.CompressFormat.PNG, 0, out);
                        out.close();
                        success = true;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e2) {
                    e2.printStackTrace();
                } finally {
                    Log.d(LOG_TAG, "setHintImage - success:" + success + " hintW:" + hintW + " factor:" + bmpFactor);
                    bmpScale.recycle();
                    // On success the moved-aside file is deleted. If the rename or the write
                    // failed, the old file is moved back and the method returns without recording
                    // the path, so getHintImage will not find this key.
                    if (success) {
                        fnew.delete();
                    } else {
                        // Restore the original file and skip saving the preference
                        fnew.renameTo(f);
                        return;
                    }
                }
            }
            SharedPreferences.Editor editor = ctx.getSharedPreferences(HINT_IMAGE_PREFS_NAME, 0).edit();
            editor.putString(mdstr, path);
            editor.commit();
        }
    }

    /**
     * Saves a copy no more than 200 px wide under the key with a ".thumb" suffix. For example,
     * 800x600 is scaled by 0.25 to 200x150, while images narrower than 200 px are written as they
     * are. The thumbnail preference is set only after the file is written, and out-of-memory
     * errors are caught and logged.
     */
    public static void setHintImageThumbnail(Context ctx, Bitmap hintImage, String mdstr) {
        if (FileUtils.isStorageAvailable() && FileUtils.createFolder(GlobalConstants.HINT_IMAGE_PATH)) {
            String filePath = GlobalConstants.HINT_IMAGE_PATH + mdstr + ".thumb";
            if (hintImage != null) {
                try {
                    Bitmap bitmap = hintImage;
                    if (hintImage.getWidth() >= 200) {
                        float scaleWidth = 200.0f / ((float) hintImage.getWidth());
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleWidth);
                        bitmap = Bitmap.createBitmap(hintImage, 0, 0, hintImage.getWidth(), hintImage.getHeight(), matrix, true);
                    }
                    if (bitmap != null) {
                        FileOutputStream out = new FileOutputStream(filePath);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                        if (hintImage != bitmap) {
                            bitmap.recycle();
                        }
                        SharedPreferences.Editor editor = ctx.getSharedPreferences(HINT_IMAGE_THUMB_PREFS_NAME, 0).edit();
                        editor.putString(mdstr, filePath);
                        editor.commit();
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "setHintImageThumbnail error :");
                    e.printStackTrace();
                } catch (OutOfMemoryError e2) {
                    Log.e(LOG_TAG, "setHintImageThumbnail OutOfMemoryError");
                }
            }
        }
    }

    /**
     * Returns null when the key has no entry or decoding fails. Out-of-memory errors are caught
     * and logged rather than thrown.
     */
    public static Bitmap getHintImage(Context ctx, String mdstr) {
        SharedPreferences sp = ctx.getSharedPreferences(HINT_IMAGE_PREFS_NAME, 0);
        Bitmap mBitmap = null;
        if (sp.contains(mdstr)) {
            try {
                mBitmap = CommonUtils.getInstance().decodeFile(sp.getString(mdstr, ""));
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "getHintImage OutOfMemoryError");
            } catch (Exception e2) {
                Log.e(LOG_TAG, "getHintImage error :");
                e2.printStackTrace();
            }
        }
        return mBitmap;
    }

    /**
     * Reads the copy that setHintImage(Context, String, String) made before shrinking, by adding
     * "org" to the recorded path. It returns null under the same conditions as getHintImage.
     */
    public static Bitmap getOriginalHintImage(Context ctx, String mdstr) {
        SharedPreferences sp = ctx.getSharedPreferences(HINT_IMAGE_PREFS_NAME, 0);
        Bitmap mBitmap = null;
        if (sp.contains(mdstr)) {
            try {
                mBitmap = CommonUtils.getInstance().decodeFile(sp.getString(mdstr, "") + "org");
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "getOriginalHintImage OutOfMemoryError");
            } catch (Exception e2) {
                Log.e(LOG_TAG, "getOriginalHintImage error :");
                e2.printStackTrace();
            }
        }
        return mBitmap;
    }

    /**
     * Reads from the thumbnail preference file that setHintImageThumbnail fills, and returns null
     * when no entry exists or decoding fails.
     */
    private Bitmap getHintImageThumbnail(Context ctx, String mdstr) {
        SharedPreferences sp = ctx.getSharedPreferences(HINT_IMAGE_THUMB_PREFS_NAME, 0);
        Bitmap mBitmap = null;
        if (sp.contains(mdstr)) {
            try {
                mBitmap = CommonUtils.getInstance().decodeFile(sp.getString(mdstr, ""));
            } catch (OutOfMemoryError e) {
                Log.e(LOG_TAG, "getHintImageThumbnail OutOfMemoryError");
            } catch (Exception e2) {
                Log.e(LOG_TAG, "getHintImageThumbnail error :");
                e2.printStackTrace();
            }
        }
        return mBitmap;
    }

    /**
     * Sends clicks to the image when the prompt uses an image, and otherwise to the action button.
     * It does nothing before buildView has stored a prompt, or when the prompt's action is
     * negative.
     */
    public void setActionOnClickListener(OnClickListener l) {
        if (this.formEntryPrompt == null || this.formEntryPrompt.getAction() < 0) {
            return;
        }
        if (this.formEntryPrompt.isUseImage()) {
            Log.d(LOG_TAG, "setActionOnClickListener: Image");
            ((ImageView) findViewById(R.id.hint_image)).setOnClickListener(l);
            return;
        }
        Log.d(LOG_TAG, "setActionOnClickListener: Button");
        ((doFormsButton) findViewById(R.id.hint_button)).setOnClickListener(l);
    }

    public void cleanUp() {
        Log.d(LOG_TAG, "cleanUp: mHintBitmap:" + this.mHintBitmap);
        // The ImageView is cleared before the bitmap is recycled so that it never draws a recycled
        // bitmap.
        ImageView imgView = (ImageView) findViewById(R.id.hint_image);
        if (imgView != null) {
            imgView.setImageBitmap(null);
        }
        if (this.mHintBitmap != null && !this.mHintBitmap.isRecycled()) {
            this.mHintBitmap.recycle();
            this.mHintBitmap = null;
        }
    }

    /**
     * The listener is always set on the layout itself. It is also set on the action button only
     * for prompts with a non-negative action that do not use an image.
     */
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        if (this.formEntryPrompt == null || this.formEntryPrompt.getAction() < 0 || this.formEntryPrompt.isUseImage()) {
            return;
        }
        Log.d(LOG_TAG, "setActionOnClickListener: Button");
        ((doFormsButton) findViewById(R.id.hint_button)).setOnClickListener(l);
    }

    public FormEntryPrompt getFormEntryPrompt() {
        return this.formEntryPrompt;
    }

    /**
     * Releases the hint bitmap whenever the view leaves its window.
     */
    protected void onDetachedFromWindow() {
        Log.i(LOG_TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();
        cleanUp();
    }
}
