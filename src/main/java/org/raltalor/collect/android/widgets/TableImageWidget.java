/*
 * Shows an image question as a table cell, with buttons to capture, select, sketch, clear or view
 * a picture. All buttons share one click listener. Before acting, it asks the question-change
 * listener whether the current answer could be saved, then dispatches by view id. setAnswer reads
 * the answer's file name, decodes the image from the instance folder and shows or hides controls
 * by the last action, edit permission and view-button mode. onSizeChanged records the width that
 * scaleDownWidthView uses to size the image height. The static losslessRotateImage rewrites a JPEG
 * by its EXIF orientation.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.mediautil.image.jpeg.AbstractImageInfo;
import android.mediautil.image.jpeg.Entry;
import android.mediautil.image.jpeg.Exif;
import android.mediautil.image.jpeg.LLJTran;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.drawable.DashRectDrawable;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Widget that allows user to take or select pictures and add them to the
 * form.
 *
 */
public class TableImageWidget extends ImageWidget implements IFormViewQuestionWidget, ITableLayout{

    private static final String TAG = "TableImageWidget";
    /**
     * May be null at construction; the click listeners resolve it lazily through getQuesionView.
     */
    private QuestionView questionView;
    /**
     * Width this widget received in its last onSizeChanged, not the parent's; it stays 0 until the
     * first layout pass, and scaleDownWidthView does nothing while it is 0.
     */
    private int parentWidth = 0;
    /**
     * Bitmap last decoded by setAnswer, shared with scaleDownWidthView for sizing and returned by
     * getBitmap.
     */
    private Bitmap bitmap;

    /**
     * Consulted before any button acts; a false return from onButtonClicked blocks the action.
     */
    private QuestionView.OnQuestionViewChangeListener qvChangeListener;

    /**
     * setAnswer must run last, after mCaptureButton and the listeners are set up, because it
     * changes the visibility of mCaptureButton and the other inflated children.
     */
    public TableImageWidget(Context context, final FormEntryPrompt mFormEntryPrompt, QuestionView questionView, String instanceFolder, QuestionView.OnQuestionViewChangeListener qvChangeListener) {
        super(context, instanceFolder);
        this.qvChangeListener = qvChangeListener;
        this.questionView = questionView;
        mBinaryName = mFormEntryPrompt.getAnswerText();
        // Inflating with this widget as root attaches the layout's children here, so the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.tablet_grid_image_widget, this);
        this.mFormEntryPrompt = mFormEntryPrompt;

        // setup capture and choose image button
        OnClickListener captureListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The path is built on each click from the current answer name, for the sketch
                // actions below.
                final String imgFilePath = mInstanceFolder + "/" + mBinaryName;
                // getQuesionView throws if the widget has no parent yet, and the cast inside it
                // fails if the parent is not a QuestionView.
                if (TableImageWidget.this.questionView == null) {
                    TableImageWidget.this.questionView = getQuesionView();
                }

                // Defaults to true so buttons still act when no listener or question view is
                // present.
                boolean done = true;
                if (TableImageWidget.this.qvChangeListener != null && TableImageWidget.this.questionView != null){
                    done = TableImageWidget.this.qvChangeListener.onButtonClicked(TableImageWidget.this.questionView);
                }
                if(done){
                    // Clears the last-action extra from app's intent before the new action is
                    // dispatched.
                    app.getIntent().removeExtra("ImageWidgetLastAction");

                    switch (v.getId()) {
                        // The dashed box and the capture text both start a camera capture.
                        case R.id.captureBox:
                        case R.id.capture:
                            captureImage();
                            break;
                        case R.id.select:
                            selectImage();
                            break;
                        case R.id.clear:
                            // Clearing is delegated to the activity; with any other context this
                            // button does nothing.
                            if (getContext() instanceof FormEntryTabletActivity) {
                                ((FormEntryTabletActivity) getContext()).clearImageAnswer();
                            }
                            break;
                        case R.id.sketch:
                            // The button stays disabled until the posted sketch call returns, so
                            // further taps in between are ignored.
                            final View sketchButton = v;
                            sketchButton.setEnabled(false);
                            sketchButton.post(new Runnable() {

                                @Override
                                public void run() {
                                    sketch(imgFilePath);
                                    sketchButton.setEnabled(true);
                                }
                            });
                            break;
                        case R.id.view_image:
                            final View viewImageButton = v;
                            viewImageButton.setEnabled(false);
                            // When sketching is allowed, viewing opens the sketch on the file;
                            // otherwise the image is only shown.
                            if (TableImageWidget.this.mFormEntryPrompt.isAllowSketch()) {
                                viewImageButton.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        sketch(imgFilePath);
                                        viewImageButton.setEnabled(true);
                                    }
                                });
                            } else {
                                viewImageButton.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The path is rebuilt from the prompt's current answer
                                        // text, not from mBinaryName or imgFilePath.
                                        String filePath = mInstanceFolder + "/" + TableImageWidget.this.mFormEntryPrompt.getAnswerText();
                                        File file = new File(filePath);
                                        showImage(file);
                                        viewImageButton.setEnabled(true);
                                    }
                                });
                            }

                            break;
                    }
                }else{
                    Log.d(TAG, "onClick not act due to saving current answer not valid!");
                }
            }
        };
        mCaptureButton = (Button) findViewById(R.id.captureBox);
        // The capture box gets a dashed border in the prompt's answer border color.
        mCaptureButton.setBackgroundDrawable(new DashRectDrawable(getContext(), mFormEntryPrompt.getBorderAnswerColor(getContext())));
        // set the box height explicitly
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCaptureButton.getLayoutParams();
        // The box height is set only for editable prompts that already have layout params. The
        // cast assumes the box sits in a LinearLayout.
        if (params != null && !mFormEntryPrompt.isReadOnly()) {
            // get box size, fall back to the default dimension
            int size = CommonUtils.getInstance().getBoxSize(getContext());
            // A box size of 0 falls back to the form_view_image_width dimension.
            if (size == 0) {
                Log.d(TAG, "Activity is null ?????");
                size = getResources().getDimensionPixelSize(R.dimen.form_view_image_width);
            }
            params.height = size;
        }
        // Read-only disables capture, select and sketch; clear and view_image keep their enabled
        // state.
        mCaptureButton.setEnabled(!mFormEntryPrompt.isReadOnly());
        mCaptureButton.setOnClickListener(captureListener);

        TextView captureTextView = (TextView) findViewById(R.id.capture);
        captureTextView.setOnClickListener(captureListener);
        captureTextView.setEnabled(!mFormEntryPrompt.isReadOnly());

        TextView mSelectButton = (TextView) findViewById(R.id.select);
        mSelectButton.setOnClickListener(captureListener);
        mSelectButton.setEnabled(!mFormEntryPrompt.isReadOnly());

        TextView mSketchButton = (TextView) findViewById(R.id.sketch);
        mSketchButton.setEnabled(!mFormEntryPrompt.isReadOnly());
        mSketchButton.setOnClickListener(captureListener);

        Button mClearButton = (Button) findViewById(R.id.clear);
        mClearButton.setOnClickListener(captureListener);

        Button btnViewImage = (Button) findViewById(R.id.view_image);
        btnViewImage.setOnClickListener(captureListener);

        if (!mFormEntryPrompt.isAllowImgSel()) {
            // hide select button in case user only allow capture from camera
            mSelectButton.setVisibility(View.GONE);
        }
        // setAnswer reads these labels; mReplaceText replaces the capture or select label once an
        // image exists.
        mCaptureText = R.string.capture;
        mReplaceText = R.string.fv_replace_location;
        mSelectText = R.string.choose_image_fv;
        // All five buttons get the same text color list, and each gets the drawable returned by
        // its own getShadedButtonDrawable call.
        if (mFormEntryPrompt.isShadedButton(getContext())) {
            // get color for text in button form formentry prompt
            ColorStateList textColor = mFormEntryPrompt.getShadedButtonTextColor(getContext());

            // set color for capture button
            captureTextView.setBackgroundDrawable(mFormEntryPrompt.getShadedButtonDrawable(getContext()));
            captureTextView.setTextColor(textColor);

            // set color for select button
            mSelectButton.setBackgroundDrawable(mFormEntryPrompt.getShadedButtonDrawable(getContext()));
            mSelectButton.setTextColor(textColor);

            // set color for sketch button
            mSketchButton.setBackgroundDrawable(mFormEntryPrompt.getShadedButtonDrawable(getContext()));
            mSketchButton.setTextColor(textColor);

            // set color for clear button
            mClearButton.setBackgroundDrawable(mFormEntryPrompt.getShadedButtonDrawable(getContext()));
            mClearButton.setTextColor(textColor);

            // set color for view button
            btnViewImage.setBackgroundDrawable(mFormEntryPrompt.getShadedButtonDrawable(getContext()));
            btnViewImage.setTextColor(textColor);
        }
        // In view-image-button mode the dashed box is hidden from the start; setAnswer and
        // clearAnswer keep it hidden.
        if (mFormEntryPrompt.isShowViewImageButton()) {
            // btncapture -> getId = R.id.captureBox
            mCaptureButton.setVisibility(GONE);
        }
        setAnswer(mFormEntryPrompt);
    }


    @Override
    public QuestionView getQuesionView() {
        // Caches the parent on first call. With no parent it throws a NullPointerException
        // carrying the message below.
        if (questionView == null) {
            questionView = (QuestionView) getParent();
        }
        return Objects.requireNonNull(questionView,"Please attach widget to a viewgroup");
    }

    /**
     * Removes all child views before building the view again
     */
    @Override
    public void buildView(FormEntryPrompt mFormEntryPrompt) {
        // Removes the inflated children before the superclass builds its view.
        this.removeAllViews();
        super.buildView(mFormEntryPrompt);
    }

    @Override
    public void clearAnswer() {
        // Shows the dashed box again and hides the image, sketch, clear, view button and
        // container. The capture and select texts keep their current visibility.
        mBinaryName = null;
        ImageView imageView = (ImageView) findViewById(R.id.img);
        imageView.setImageBitmap(null);

        TextView mSketchButton = (TextView) findViewById(R.id.sketch);

        mCaptureButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        mSketchButton.setVisibility(View.GONE);
        findViewById(R.id.clear).setVisibility(View.GONE);
        findViewById(R.id.view_image).setVisibility(View.GONE);
        findViewById(R.id.view_container).setVisibility(View.GONE);
        // This repeats the view-image-button rule, overriding the visibility set for the box
        // above.
        if (mFormEntryPrompt.isShowViewImageButton()) {
            findViewById(R.id.captureBox).setVisibility(View.GONE);
        }
    }

    @Override
    public void setAnswer(FormEntryPrompt fePrompt) {
        // Each call starts from the default state: labels reset, image cleared and hidden, sketch
        // hidden. A second answer therefore never inherits the previous one's controls.
        mBinaryName = fePrompt.getAnswerText();
        Log.i(TAG, "setAnswer - binaryname:" + mBinaryName);
        TextView captureTextView = (TextView) findViewById(R.id.capture);
        TextView mSelectButton = (TextView) findViewById(R.id.select);
        TextView mSketchButton = (TextView) findViewById(R.id.sketch);
        ImageView imageView = (ImageView) findViewById(R.id.img);
        // Clearing first means a missing file or failed decode leaves no stale picture on screen.
        imageView.setImageBitmap(null);

        //show capture text
        if (!fePrompt.isAllowImgSel()) {
            mSelectButton.setVisibility(View.GONE);
        } else {
            mSelectButton.setVisibility(View.VISIBLE);
            mSelectButton.setText(mSelectText);
        }
        captureTextView.setVisibility(View.VISIBLE);
        captureTextView.setText(mCaptureText);

        // default to invisible, make visible if new image exists
        imageView.setVisibility(View.GONE);
        mSketchButton.setVisibility(View.GONE);

        // Only add the imageView if the user has taken a picture
        if (mBinaryName != null) {
            String imgPath = mInstanceFolder + "/" + mBinaryName;
            final File fileImage = new File(imgPath);
            // If the answer names a file that is missing, the widget stays in its empty capture
            // state.
            if (fileImage.exists()) {
                // Loading image
                bitmap = loadImageFromPath(imgPath);
                // catch null bitmap
                if (bitmap == null) {
                    Log.d(TAG, "Image bitmap is null!!!");
                    return;
                }

                // The last action for this file name picks the label to swap. For example,
                // "SELECT" puts the replace text on the select button and hides the capture text.
                // "CAPTURE" does the reverse.
                String action = getLastAction(fileImage.getName());
                if ("CAPTURE".equals(action) || "CAPTURE_SKETCH".equals(action)) {
                    // show replace text instead of capture
                    captureTextView.setText(getContext().getString(mReplaceText));
                    mSelectButton.setVisibility(View.GONE);
                } else if ("SELECT".equals(action) || "SELECT_SKETCH".equals(action)) {
                    mSelectButton.setText(getContext().getString(mReplaceText));
                    captureTextView.setVisibility(View.GONE);
                }
                // With an image present, the sketch, image, clear and container views show and the
                // dashed box hides.
                mSketchButton.setVisibility(View.VISIBLE);
                mCaptureButton.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                findViewById(R.id.clear).setVisibility(View.VISIBLE);
                findViewById(R.id.view_container).setVisibility(View.VISIBLE);

                // Sizing runs before the bitmap is set. It does nothing until a width is known,
                // and onSizeChanged sizes the image again later.
                scaleDownWidthView(imageView);
                imageView.setImageBitmap(bitmap);
                // click on the image to show it
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (questionView == null) {
                            questionView = getQuesionView();
                        }
                        boolean done = true;
                        if (qvChangeListener != null && questionView != null){
                            done = qvChangeListener.onButtonClicked(questionView);
                        }
                        if(done){
                            showImage(fileImage);
                        }else{
                            Log.d(TAG, "onClick not act due to saving current answer not valid!");
                        }
                    }
                });

                // Without edit permission, capture, select and clear hide. Sketch hides only when
                // the image came from a sketch action. The allow-sketch check below can still hide
                // it.
                if (!fePrompt.isAllowEdit()) {
                    findViewById(R.id.capture).setVisibility(View.GONE);
                    findViewById(R.id.select).setVisibility(View.GONE);
                    findViewById(R.id.clear).setVisibility(View.GONE);
                    if ("SKETCH".equals(action) || "CAPTURE_SKETCH".equals(action) || "SELECT_SKETCH".equals(action)) {
                        findViewById(R.id.sketch).setVisibility(View.GONE);
                    }
                }
                // set show view image button
                if (fePrompt.isShowViewImageButton()) {
                    findViewById(R.id.capture).setVisibility(GONE);
                    findViewById(R.id.select).setVisibility(GONE);
                    findViewById(R.id.sketch).setVisibility(GONE);
                    findViewById(R.id.img).setVisibility(GONE);
                    findViewById(R.id.view_image).setVisibility(VISIBLE);
                    findViewById(R.id.view_container).setVisibility(VISIBLE);
                }
            }
        }

        // check for allow sketch action tag
        if (!fePrompt.isAllowSketch()) {
            findViewById(R.id.sketch).setVisibility(GONE);
        }
        /* run invalidate after on 0.5 sec delay */
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
                View parentView = ((View) getParent());
                if (parentView != null) {
                    parentView.invalidate();
                }
            }
        }, 500);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The new width becomes the available width, and the image height is recomputed from it
        // below.
        if (parentWidth != width) {
            parentWidth = width;
        }
        View imageView = findViewById(R.id.img);
        if (imageView != null) {
            scaleDownWidthView(imageView);
        }
    }

    /**
     * Scale view to fit screen width
     * @param imageView: ImageView
     */
    private void scaleDownWidthView(View imageView) {
        Log.d(TAG, "scaleDownWidthView - parentWidth:" + parentWidth + " bitmap:" + bitmap);
        // With no known width or no decoded bitmap, the image keeps its current layout params.
        if (parentWidth == 0 || bitmap == null) {
            return;
        }
        int bitmapWidth = bitmap.getWidth();

        try {
            // A ClassCastException from layout params of another type is caught below, leaving the
            // view unchanged.
            LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
            if (imageParams == null) {
                // default if not assign in xml
                imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
            }
            // Only the height is set. For example, width 400 with a 1000x750 bitmap gives 750 ×
            // (400/1000) = 300 px. A bitmap no wider than the width keeps wrap_content.
            if (parentWidth >= bitmapWidth) {
                imageParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            else{
                imageParams.height = (int)(bitmap.getHeight()*((float)parentWidth/bitmapWidth));
            }
            Log.d(TAG, "scaleDownWidthView - bitmapWidth:" + bitmapWidth + " parentHeight:" + imageParams.height);
            imageView.setLayoutParams(imageParams);
        }catch (ClassCastException e){
            e.printStackTrace();
        }
    }
    /**
     * Load image from path
     *
     * @param imgPath
     * @return
     */
    private Bitmap loadImageFromPath(String imgPath) {
        Bitmap bmp = null;
        // The context must be an Activity, or this cast throws. On large screens a stored
        // thumbnail is used. If none exists, the full image is decoded, stored as a thumbnail,
        // recycled, and the stored thumbnail is read back, which may still be null.
        if (CommonUtils.getInstance().isLargeScreen((Activity) getContext())) {
            // on large screen, use the stored thumbnail, creating it if missing
            bmp = getImageThumbnail(getContext(), imgPath);
            if (bmp == null) {
                bmp = CommonUtils.getInstance().decodeFile(imgPath);
                if (bmp != null) {
                    setImageThumbnail(getContext(), bmp, imgPath);
                    bmp.recycle();
                    bmp = getImageThumbnail(getContext(), imgPath);
                }
            }
        } else {
            // On other screens the decoded image is scaled to width, and the original is recycled
            // only when scaleToWidth returned a different bitmap, so the returned one stays
            // usable.
            Bitmap tmp = CommonUtils.getInstance().decodeFile(imgPath);
            bmp = scaleToWidth(tmp);
            // do recycle if tmp image is new object
            if (bmp != tmp) {
                if (tmp != null) {
                    tmp.recycle();
                }
            }
        }

        return bmp;
    }

    /**
     * Lossless image rotation
     * @param srcPath the path of the source jpeg image. Must not be null.
     * @param destPath the path of the destination jpeg image. If null or empty, the source file will be replaced. If destination exists, it is overwritten.
     * @param rotation if 0 and the EXIF orientation needs no correction, nothing is done.
     * @return true if the operation was successful.  Otherwise, false.
     */
    public static boolean losslessRotateImage(String srcPath, String destPath, int rotation) {
        // Check for invalid input
        if (srcPath == null || srcPath.trim().equals("")) {
            // A null or blank source path fails at once with false.
            Log.w(TAG, "Illegal source path - " + srcPath);
            return false;
        }

        File src = new File(srcPath);
        if (!src.exists() || !src.isFile()) {
            Log.w(TAG, "File not found!");
            return false;
        }

        // Copy the source file to the target if the target is specified
        File file = src;
        // With a destination, the source is copied and only the copy is changed; otherwise the
        // source file itself is overwritten.
        if (destPath != null && !destPath.trim().equals("")) {
            File target = new File(destPath);
            FileUtils.copyFile(src, target);
            file = target;
        }

        // Checked again because the copy step may not have produced the target file.
        if (!file.exists())
        {
            Log.w(TAG, "File not found!");
            return false;
        }

        try {
            LLJTran llj = new LLJTran(file);
            llj.read(1, true);

            AbstractImageInfo imageInfo = llj.getImageInfo();

            int correctionOp = 0;
            // Try to get EXIF data to see if we require ordering
            if(imageInfo instanceof Exif) {
                // Orientation 1 is assumed when the image has no orientation tag.
                int orientation = 1;
                // 274 is the EXIF orientation tag
                Entry firstIFDEntry = ((Exif) imageInfo).getTagValue(274, true);
                if(firstIFDEntry != null) {
                    orientation = (Integer) firstIFDEntry.getValue(0);
                }

                // An orientation outside the table's index range, including 0 or negative, gives
                // operation 0.
                correctionOp = (orientation > 0 && orientation < Exif.opToCorrectOrientation.length)
                        ? Exif.opToCorrectOrientation[orientation] : 0;
                if(correctionOp == 0 && rotation == 0) {
                    // Exceptions serve as early exits. They are caught below, so an
                    // already-correct image and one without EXIF both return false.
                    throw new Exception("Image orientation is already correct");
                }
            } else // Not Exif data
            {
                throw new Exception("Image has no EXIF data");
            }

            OutputStream os = null;
            // The output stream opens only after the image has been read into memory and
            // transformed, since FileOutputStream truncates the file when source and target are
            // the same.
            try {
                // Read the whole file into memory
                llj.read(3, true);
                // Try a lossless transform
                llj.transform(correctionOp, 793);
                // Write the resulting file to the outputstream
                os = new BufferedOutputStream(new FileOutputStream(file));
                llj.save(os, 768);
            } finally {
                if (os != null)
                    os.close();
                // Free the memory
                llj.freeMemory();
            }
            // True is returned only after save finishes and the stream is closed.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public int getMinimumWidth() {
        // The dimension is converted to pixels and truncated to an int.
        return (int) getResources().getDimension(R.dimen.image_widget_min_width);
    }

    @Override
    public void performAction() {
        // show default behavior action
        Log.i(TAG, "performAction " + "isAllowImgSel: " + mFormEntryPrompt.isAllowImgSel());
        // Select is the default action when image selection is allowed, otherwise capture.
        // performClick routes either through the same listener check.
        if (mFormEntryPrompt.isAllowImgSel()) {
            findViewById(R.id.select).performClick();
        }else{
            findViewById(R.id.capture).performClick();
        }
    }

    private View.OnClickListener viewImageButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Hide all button can be used when show data table print
     * @param printPropertyValue: PrintPropertyValue to main Control, do not care here
     */
    @Override
    public void hideNoPrintView(String printPropertyValue) {
        // Only the four action texts are hidden; the image, view button and capture box keep their
        // visibility, and the argument is ignored.
        if (findViewById(R.id.select) != null) {
            findViewById(R.id.select).setVisibility(View.GONE);
        }
        if (findViewById(R.id.capture) != null) {
            findViewById(R.id.capture).setVisibility(View.GONE);
        }
        if (findViewById(R.id.clear) != null) {
            findViewById(R.id.clear).setVisibility(View.GONE);
        }
        if (findViewById(R.id.sketch) != null) {
            findViewById(R.id.sketch).setVisibility(View.GONE);
        }

    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Read-only state comes only from the prompt in the constructor; calls here change nothing.
     */
    @Override
    public void setReadOnly(boolean readOnly) {
        // do nothing
    }
}
