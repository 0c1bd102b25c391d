/*
 * Tablet form widget for an image answer. It inflates a layout with capture, select, sketch and
 * clear controls and an image preview, then switches between an empty state (a dashed capture box)
 * and a filled state (a thumbnail with replace, sketch and clear) based on the prompt's answer
 * text. The constructor attaches one shared click listener to every control. Each click, and each
 * tap on the preview, first asks the question-change listener to accept the current answer and
 * does nothing if it returns false. setAnswer does the redraw and is called from the constructor
 * and from setRouteImage, and refreshButtons then adjusts margins for the buttons that are still
 * visible.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.drawable.DashRectDrawable;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.util.Objects;

import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.ImageWidget;

public class TabletImageWidget extends ImageWidget implements
        IFormViewQuestionWidget {
    private final static String TAG = "TabletImageWidget";
    /**
     * Can start as null; it is then resolved lazily from the parent view through getQuesionView
     * the first time a control is clicked.
     */
    private QuestionView questionView;
    private QuestionView.OnQuestionViewChangeListener qvChangeListener;

    public TabletImageWidget(Context context, FormEntryPrompt fep, QuestionView questionView, String path, QuestionView.OnQuestionViewChangeListener qvChangeListener) {
        super(context, path);
        fep.getFormKey();
        this.qvChangeListener = qvChangeListener;
        this.questionView = questionView;
        // Read before the layout is inflated so that the listener built below can form its file
        // path from it.
        mBinaryName = fep.getAnswerText();

        LayoutInflater.from(getContext()).inflate(R.layout.tablet_shading_media_widget, this);
        mFormEntryPrompt = fep;
        //Clicks listener
        final View.OnClickListener listener = new View.OnClickListener() {

            // Built once, when the listener is created, from the instance folder and the binary
            // name held at that moment; the sketch action receives this path.
            String imgFilePath = mInstanceFolder + "/" + mBinaryName;

            @Override
            public void onClick(View v) {
                // Resolves the question view here rather than in the constructor because the
                // widget may not have a parent yet while it is being built.
                if (TabletImageWidget.this.questionView == null) {
                    TabletImageWidget.this.questionView = getQuesionView();
                }
                boolean isValid = true;

                if (TabletImageWidget.this.qvChangeListener != null && TabletImageWidget.this.questionView != null) {
                    // A false result vetoes the click, so no capture, select, clear or sketch
                    // action starts while the current answer does not pass the listener's check.
                    isValid = TabletImageWidget.this.qvChangeListener.onButtonClicked(TabletImageWidget.this.questionView);
                }

                if (isValid) {
                    // The last-action marker on the host intent is dropped before any new action
                    // starts.
                    app.getIntent().removeExtra("ImageWidgetLastAction");
                    switch (v.getId()) {
                        case R.id.capture:
                        case R.id.captureBox:
                            captureImage();
                            break;
                        case R.id.select:
                            selectImage();
                            break;
                        case R.id.clear:
                            // Clearing is delegated to the host activity, and only when the
                            // context is a FormEntryTabletActivity; with any other context this
                            // button does nothing.
                            if( getContext() instanceof FormEntryTabletActivity) {
                                ((FormEntryTabletActivity)getContext()).clearImageAnswer();
                            }
                            break;
                        case R.id.sketch:
                            // The sketch view is disabled until the posted runnable has run, so
                            // taps that arrive before then are not dispatched and cannot queue a
                            // second sketch.
                            v.setEnabled(false);
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    sketch(imgFilePath);
                                    v.setEnabled(true);
                                }
                            });

                            break;

                        default:
                            break;
                    }
                }else{
                    Log.d(TAG,"onClick not act due to saving current answer not valid!");
                }
            }
        };

        mCaptureButton = (Button) findViewById(R.id.captureBox);
        // The dashed-box background uses the prompt's answer-border colour, which keeps the empty
        // capture area in line with the other answer borders.
        mCaptureButton.setBackgroundDrawable(new DashRectDrawable(getContext(), fep.getBorderAnswerColor(getContext())));

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCaptureButton.getLayoutParams();
        if (params != null && !fep.isReadOnly()) {
            int size = CommonUtils.getInstance().getBoxSize(getContext());
            // A box size of 0 is treated as unavailable, and the height falls back to the
            // form_view_image_width dimension. The height is only changed for editable prompts.
            if (size == 0) {
                Log.d(TAG, "Activity is null ?????");
                size = getResources().getDimensionPixelSize(R.dimen.form_view_image_width);
            }
            params.height = size;
        }
        mCaptureButton.setEnabled(!fep.isReadOnly());
        mCaptureButton.setOnClickListener(listener);

        TextView captureTextView = (TextView) findViewById(R.id.capture);
        captureTextView.setOnClickListener(listener);
        captureTextView.setEnabled(!fep.isReadOnly());


        TextView selectTextView = (TextView) findViewById(R.id.select);
        selectTextView.setOnClickListener(listener);
        selectTextView.setEnabled(!fep.isReadOnly());

        TextView sketchTextView = (TextView) findViewById(R.id.sketch);
        sketchTextView.setEnabled(!fep.isReadOnly());
        sketchTextView.setOnClickListener(listener);

        Button clearBtn = (Button) findViewById(R.id.clear);
        clearBtn.setOnClickListener(listener);

        //Shading button
        if (fep.isShadedButton(getContext())) {
            ColorStateList colorStateList = fep.getShadedButtonTextColor(getContext());
            captureTextView.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
            captureTextView.setTextColor(colorStateList);

            selectTextView.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
            selectTextView.setTextColor(colorStateList);

            sketchTextView.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
            sketchTextView.setTextColor(colorStateList);

            clearBtn.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));
            clearBtn.setTextColor(colorStateList);
        }
        // These string resource ids must be set before the setAnswer call below, because setAnswer
        // uses them to label the capture and select views.
        mCaptureText = R.string.capture;
        mReplaceText = R.string.fv_replace_location;
        mSelectText = R.string.choose_image_fv;

        Log.d(TAG,"Call setAnswer from constructor!!!");
        setAnswer(fep);
    }

    /**
     * Returns the injected question view, or else casts the parent to QuestionView and caches it.
     * With no parent, requireNonNull throws a NullPointerException that carries the given message.
     */
    @Override
    public QuestionView getQuesionView() {
        if(questionView == null) {
            questionView = (QuestionView)getParent();
        }
        return  Objects.requireNonNull(questionView,"Please attach widget to a viewgroup");
    }

    @Override
    public void buildView(FormEntryPrompt fep) {
        // Existing children are removed first so that the parent's build does not stack a second
        // layout on top of the first.
        removeAllViews();
        //Rebuild a new view
        super.buildView(fep);
    }

    @Override
    public void clearAnswer() {
        // Returns the layout to its empty state: capture box shown, preview, sketch and clear
        // hidden. The capture and select text views are left as they are.
        mBinaryName = null;
        ImageView imageView = (ImageView) findViewById(R.id.img);
        imageView.setImageBitmap(null);
        TextView sketch = (TextView) findViewById(R.id.sketch);
        mCaptureButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        sketch.setVisibility(View.GONE);

        findViewById(R.id.clear).setVisibility(View.GONE);

        refreshButtons();

    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        mBinaryName = prompt.getAnswerText();
        Log.i(TAG, "setAnswer : " + mBinaryName + " - " + this);
        TextView captTextView = (TextView)findViewById(R.id.capture);
        TextView selectTextView = (TextView) findViewById(R.id.select);
        TextView sketchTextView = (TextView) findViewById(R.id.sketch);
        ImageView imageView = (ImageView) findViewById(R.id.img);

        // Each call first resets to the empty state, so a redraw with no loadable image leaves
        // only the capture box and the capture and select labels.
        imageView.setImageBitmap(null);
        mCaptureButton.setVisibility(View.VISIBLE);
        if(!prompt.isAllowImgSel()) {
            selectTextView.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) captTextView.getLayoutParams()).rightMargin = 0;
        }else{
            selectTextView.setVisibility(View.VISIBLE);
            selectTextView.setText(mSelectText);
        }

        captTextView.setVisibility(View.VISIBLE);
        captTextView.setText(mCaptureText);

        imageView.setVisibility(View.GONE);
        sketchTextView.setVisibility(View.GONE);

        // Try to load the image
        Bitmap bmImage = null;
        if (mBinaryName != null) {
            final String imgFilePath = mInstanceFolder + "/" + mBinaryName;
            final File fileImage = new File(imgFilePath);
            if (fileImage.exists()) {
                // The cached thumbnail is tried only when the speed-mode flag is on. In every case
                // createThumbnail is the fallback when no bitmap was obtained.
                if(CommonConsts.IMPROVED_SPEED_MODE_FLAG){
                    bmImage = ImageWidget.getImageThumbnail(getContext(),imgFilePath);
                }
                if(bmImage==null) {
                    bmImage = createThumbnail(imgFilePath);
                }

                if (bmImage != null) {
                    // The last action recorded for this file name picks which button becomes
                    // "replace". CAPTURE or CAPTURE_SKETCH relabels capture and hides select;
                    // SELECT or SELECT_SKETCH does the reverse. Any other value, including null,
                    // keeps both default labels.
                    String lastAction = getLastAction(fileImage.getName());

                    if ("CAPTURE".equals(lastAction) || "CAPTURE_SKETCH".equals(lastAction)) {
                        captTextView.setText(getContext().getString(mReplaceText));
                        captTextView.setVisibility(View.VISIBLE);
                        selectTextView.setVisibility(View.GONE);
                    } else if ("SELECT".equals(lastAction) || "SELECT_SKETCH".equals(lastAction)) {
                        selectTextView.setText(getContext().getString(mReplaceText));
                        selectTextView.setVisibility(View.VISIBLE);
                        captTextView.setVisibility(View.GONE);
                    }
                    sketchTextView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                    mCaptureButton.setVisibility(View.GONE);

                    findViewById(R.id.clear).setVisibility(View.VISIBLE);

                    imageView.setImageBitmap(bmImage);

                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The same validation gate as the buttons applies here, so the full
                            // image opens only when the question-change listener accepts the
                            // current answer.
                            if(questionView == null) {
                                questionView = getQuesionView();
                            }
                            boolean isValid = true;

                            if (qvChangeListener != null&&questionView != null) {
                                isValid = qvChangeListener.onButtonClicked(questionView);
                            }

                            if (isValid) {
                                showImage(fileImage);
                            }
                        }
                    });

                    // When editing is not allowed, only the preview remains, plus sketch unless
                    // the last action involved sketching. For example, CAPTURE_SKETCH hides all
                    // four buttons.
                    if(!prompt.isAllowEdit()){

                        captTextView.setVisibility(View.GONE);
                        selectTextView.setVisibility(View.GONE);
                        findViewById(R.id.clear).setVisibility(View.GONE);

                        if(lastAction != null && (lastAction.equals("SKETCH") || lastAction.equals("CAPTURE_SKETCH")
                                || lastAction.equals("SELECT_SKETCH"))){
                            sketchTextView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    Log.d(TAG, "Bitmap is null! Check for reason before this log! Path: "+imgFilePath);
                    // Returning here skips the sketch-permission check, refreshButtons, the
                    // bottom-line check and invalidate, so the view keeps the empty state that was
                    // set above.
                    return;
                }
            }
        }


        if(!prompt.isAllowSketch()){
            sketchTextView.setVisibility(View.GONE);
        }
        refreshButtons();

        //Show bottom line when all buttons are hidden
        if (findViewById(R.id.capture).getVisibility() == View.GONE
                &&findViewById(R.id.select).getVisibility() == View.GONE
                &&findViewById(R.id.clear).getVisibility() == View.GONE
                &&findViewById(R.id.sketch).getVisibility() ==View.GONE
                &&findViewById(R.id.bottom_line)!=null) {
            findViewById(R.id.bottom_line).setVisibility(View.VISIBLE);
        }


        invalidate();
    }

    @Override
    public void performAction() {
        Log.i(TAG, "performAction isAllowImgSel: " + mFormEntryPrompt.isAllowImgSel());
        if(mFormEntryPrompt.isAllowImgSel()) {
            if (findViewById(R.id.select).isEnabled()) {
                findViewById(R.id.select).performClick();
            }
        }else{
            if(findViewById(R.id.capture).isEnabled()){
                findViewById(R.id.capture).performClick();
            }
        }
    }

    private void refreshButtons(){
        View captV = findViewById(R.id.capture);
        View selectV = findViewById(R.id.select);
        View clearV = findViewById(R.id.clear);
        View sketchV = findViewById(R.id.sketch);
        // The first matching case wins. Sketch alone gets a zero left margin; select without
        // capture gets zero; capture and select together give select the shading_padding
        // dimension, cast from float to whole pixels. Any other combination keeps the current
        // margins.
        if(captV.getVisibility() == View.GONE &&
            clearV.getVisibility() == View.GONE &&
            selectV.getVisibility() == View.GONE&&
            sketchV.getVisibility() ==View.VISIBLE){
            ((LinearLayout.LayoutParams) sketchV.getLayoutParams()).leftMargin=0;
        }else if(captV.getVisibility() == View.GONE &&
                selectV.getVisibility() == View.VISIBLE){
            ((LinearLayout.LayoutParams) selectV.getLayoutParams()).leftMargin=0;
        }else if(captV.getVisibility() == View.VISIBLE &&
                        selectV.getVisibility() == View.VISIBLE){
            ((LinearLayout.LayoutParams) selectV.getLayoutParams()).leftMargin =(int)getResources().getDimension(R.dimen.shading_padding);
        }
    }

    @Override
    public void hideNoPrintView(String noPrintNotice) {
        // After the parent's handling, the capture, select and sketch views are hidden where they
        // exist; the clear button and capture box are not changed here.
        super.hideNoPrintView(noPrintNotice);
        View captV = findViewById(R.id.capture);
        View selectV = findViewById(R.id.select);
        View sketchV = findViewById(R.id.sketch);
        if(captV!=null){
            captV.setVisibility(View.GONE);
        }
        if(selectV!=null){
            selectV.setVisibility(View.GONE);
        }
        if(sketchV!=null){
            sketchV.setVisibility(View.GONE);
        }
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {

    }

    @Override
    public void setRouteImage(Uri imageURI, String imageName) {
        // The binary data is stored first; whatever mBinaryName holds afterwards is then written
        // into the form tree, and setAnswer re-reads the prompt to redraw from that stored answer.
        setBinaryData(imageURI,imageName);
        mFormEntryPrompt.getTreeElement().setAnswer(new StringData(mBinaryName));
        setAnswer(mFormEntryPrompt);
    }
}
