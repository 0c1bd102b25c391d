/*
 * Captures a signature by launching a sketch activity and shows the saved image under a capture
 * button. The image file lives in the form instance's folder and is tracked by its bare name in
 * mBinaryName. A click picks a file name, new or existing, and starts the sketch activity with
 * request code 7. The result path comes back through setBinaryData, which may rename the file to
 * its final media name before recording it. buildView reads the saved answer to choose the button
 * text and visibility, and decodes the image, down-sampled when the file is large.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.activities.SketchActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.elrovex.form.api.FormEntryPrompt;

public class SignatureWidget extends ImageWidget {
    private static final String TAG = SignatureWidget.class.getSimpleName();

    public SignatureWidget(Context context, String instancePath) {
        super(context, instancePath);
        initialize(instancePath);
    }

    private void initialize(String instanceFolder) {
        // Keeps the path up to and including its last "/", for example
        // "/sdcard/forms/inst1/inst1.xml" gives "/sdcard/forms/inst1/". Later joins add another
        // "/", and the file system reads the doubled separator as one.
        mInstanceFolder = instanceFolder.substring(0, instanceFolder.lastIndexOf("/") + 1);
        mInstancePath = instanceFolder;
        mExternalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        mCaptureIntent = MediaStore.ACTION_IMAGE_CAPTURE;
        mRequestCode = 1;
        mReplaceText = R.string.edit_signature;
        mSketchText = R.string.signature;
    }

    @Override
    public synchronized void sketch(String mInstancePath) {

        //Disallow to make a fast double click here
        if(isOnButtonAction()) {
            Log.d(TAG, "sketch - You click too fast, please wait for a moment!");
            return;
        }

        Context context = getContext();

        Log.d(TAG, "sketch - ver:" + Build.VERSION.SDK_INT);
        Intent mIntent;
        // Before Android 6.0 the older sketch screen is used. Newer versions also get the default
        // image and a basic-only toolbar.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mIntent = new Intent(context, SketchActivity.class);
            mIntent.putExtra("sketch_type", "sketch_type_signature");
            mIntent.putExtra("instancepath", mInstancePath);
        } else {
            mIntent = new Intent(context, NewSketchActivity.class);
            mIntent.putExtra("sketch_type", "sketch_type_signature");
            mIntent.putExtra("instancepath", mInstancePath);

            //Pass default image as well
            mIntent.putExtra("default_image", ImageUtils.getDefaultImagePath(context, mFormEntryPrompt.getDefaultImage()));

            //ASSURE ONLY BASIC TOOLBAR ARE PROVIDED HERE!
            mIntent.putExtra("showAdvancedToolbar", false);
        }

        // The value stays 0, forcing landscape, when the auto-rotate setting is on.
        int orientation = 0; //0: landscape, 1: portrait, -1: sensor

        //Get orientation config setting
        boolean autoRotate = PreferenceManager
                .getDefaultSharedPreferences(app)
                .getBoolean(
                        "signature_auto_rotate_landscape",
                        false
                );

        if(!autoRotate) {
            //Keep the current orientation if setting not enabled
            if(mBinaryName == null) {
                //-1: Sensor, 0: Landscape, 1: Portrait
                int configOrientation = context.getResources().getConfiguration().orientation;
                switch(configOrientation) {
                    case Configuration.ORIENTATION_LANDSCAPE:
                        orientation = 0;
                        break;
                    case Configuration.ORIENTATION_PORTRAIT:
                        orientation = 1;
                        break;
                    default:
                        orientation = -1;
                        break;
                }
            } else {
                //Allow sensor rotate image on existed image
                orientation = -1;
            }
        }

        if(orientation != -1) {
            mIntent.putExtra("request_orientation", orientation);
        }

        // The result returns to the hosting activity under request code 7, which then passes the
        // saved path to setBinaryData.
        app.startActivityForResult(mIntent, 7);

        //Don't forget to remove action
        removeOnButtonAction();
    }

    View.OnClickListener sketchClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Disabled at once so repeated taps can't start several sketches.
            mSketchButton.setEnabled(false);

            String sketchFileName = mInstanceFolder + "/" + mBinaryName; //Default to existed name!

            // With no existing image, a fresh "S" media name is made with the form id placeholder.
            // setBinaryData replaces the placeholder once the real form id is known.
            if (mBinaryName == null) {
                sketchFileName = CommonUtils.getInstance().getNewMediaName(
                        getContext(),
                        "S",
                        mInstancePath,
                        mInstanceFolder + "/" + "no_name.jpg",
                        "UNKNOWN_FORM_ID"
                );
            }
            sketch(sketchFileName);
        }
    };

    @Override
    public void buildView(FormEntryPrompt formEntryPrompt) {
        this.setOrientation(LinearLayout.VERTICAL);
        mFormEntryPrompt = formEntryPrompt;

        // setup capture button
        mSketchButton = new Button(getContext());
        mSketchButton.setText(getContext().getString(mSketchText));
        mSketchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
        mSketchButton.setPadding(20, 20, 20, 20);
        // Read-only prompts get a disabled button.
        mSketchButton.setEnabled(!formEntryPrompt.isReadOnly());

        // Give the button a blue style background
        mSketchButton.setBackgroundDrawable(getResources()
                .getDrawable(R.drawable.new_style_blue_button));
        mSketchButton.setTypeface(null, Typeface.BOLD);

        LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 35, 10, 0);

        mSketchButton.setLayoutParams(params);
        mSketchButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));

        // launch capture intent on click
        mSketchButton.setOnClickListener(sketchClick);


        // setup text
        mDisplayText = new TextView(getContext());
        mDisplayText.setPadding(5, 0, 0, 0);

        mBinaryName = formEntryPrompt.getAnswerText();
        // A saved name whose file is missing is treated as no answer: the name is cleared and the
        // capture texts are shown.
        if (mBinaryName != null) {
            if (new File(mInstanceFolder + "/" + mBinaryName).exists()) {
                mSketchButton.setText(getContext().getString(mReplaceText));
                mDisplayText.setText(getContext().getString(R.string.one_capture));
            } else {
                mBinaryName = null;
                mSketchButton.setText(getContext().getString(mSketchText));
                mDisplayText.setText(getContext().getString(R.string.no_capture));
            }

            //Still allow this control(add) when readonly but allowEditOption set true!
            if (!formEntryPrompt.isAllowEditOption()) {
                mSketchButton.setVisibility(View.GONE);
            }

        } else {
            mSketchButton.setText(getContext().getString(mSketchText));
            mDisplayText.setText(getContext().getString(R.string.no_capture));
            mSketchButton.setVisibility(View.VISIBLE);
        }

        addView(mSketchButton);

        mImageView = new ImageView(getContext());

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Files over 500000 bytes decode at 1/8 width and height, so 4000x3000 becomes 500x375.
        // With no answer the path ends in "null", the missing file has length 0 and gets no
        // sampling.
        if (new File(mInstanceFolder + "/" + mBinaryName).length() > 500000) {
            o.inSampleSize = 8;
        } else {
            o = null;
        }

        Bitmap b = BitmapFactory.decodeFile(mInstanceFolder + "/" + mBinaryName, o);

        mImageView.setImageBitmap(scaleToWidth(b));

        mImageView.setPadding(10, 10, 10, 10);
        mImageView.setAdjustViewBounds(true);

        // Tapping the image re-opens the sketch only when editing is allowed.
        if (formEntryPrompt.isAllowEditOption()) {
            mImageView.setOnClickListener(sketchClick);
        } else {
            mImageView.setOnClickListener(null);
        }

        addView(mImageView);
    }

    // take binary data of object (as a String)
    @Override
    public void setBinaryData(Object binaryuri, String formId) {
        String uri = (String) binaryuri;

        // A temporary capture file is renamed to a new media name. mBinaryName takes the new name
        // even when the rename fails.
        if (uri.contains("S_Tmp.jpg")) {

            String newName = CommonUtils.getInstance().getNewMediaName(
                    getContext(),
                    "S",
                    mInstancePath,
                    uri.substring(uri.lastIndexOf('/') + 1),
                    formId
            );
            File from = new File(uri);
            File to = new File(newName);
            if (!from.renameTo(to)) {
                Log.i(TAG, "Failed to rename " + from.getAbsolutePath());
            }
            this.mBinaryName = newName.substring(newName.lastIndexOf('/') + 1);

        } else {
            // A file named with the form id placeholder is renamed using the real formId.
            // mBinaryName changes only if the rename succeeds.
            if (uri.contains("UNKNOWN_FORM_ID")) {
                String newName = CommonUtils.getInstance().getNewMediaName(
                        getContext(),
                        "S",
                        mInstancePath,
                        uri.substring(uri.lastIndexOf('/') + 1),
                        formId
                );

                File from = new File(uri);
                File to = new File(newName);
                if (!from.renameTo(to)) {
                    Log.i(TAG, "Failed to rename " + from.getAbsolutePath());
                } else {
                    this.mBinaryName = newName.substring(newName.lastIndexOf('/') + 1);
                }

            }else
            this.mBinaryName = uri.substring(uri.lastIndexOf('/') + 1);
        }

        //Clear image cache to display on new answer
        clearImageThumbnail(getContext(), mInstanceFolder + "/" + mBinaryName);

        Log.i(TAG, "Setting current answer to " + mBinaryName);
    }

    @Override
    public void clearAnswer() {
        // Only mBinaryName is reset. The image file on disk is left in place, and the view goes
        // back to its capture state.
        deleteMedia();

        mImageView.setImageBitmap(null);
        mSketchButton.setText(getContext().getString(mSketchText));
        mDisplayText.setText(getContext().getString(R.string.no_capture));
        mSketchButton.setVisibility(View.VISIBLE);

    }

    private void deleteMedia() {
        // clean up variables
        mBinaryName = null;
    }

}
