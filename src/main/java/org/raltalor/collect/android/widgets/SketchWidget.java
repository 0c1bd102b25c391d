/*
 * Form widget that records a drawing as an image answer. buildView creates a button, a status line
 * and a preview; a click works out the target file path and passes it to sketch. sketch puts the
 * prompt's sketch options into an Intent and starts NewSketchActivity with request code 6.
 * setBinaryData later receives the saved path, renames temporary or placeholder-named files to a
 * generated media name, and keeps only the file name. mBinaryName and mInstanceFolder are the
 * shared state, and each file path is built as folder plus "/" plus that name.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.elrovex.form.api.FormEntryPrompt;

public class SketchWidget extends ImageWidget {

	private static final String logTag = SketchWidget.class.getSimpleName();

	/**
	 * mInstanceFolder keeps everything up to and including the last slash, e.g. "/a/b/form.xml"
	 * gives "/a/b/"; with no slash, lastIndexOf returns -1 and the folder is "".
	 */
	private void initialize(String instancePath) {
		mInstanceFolder = instancePath.substring(0,
				instancePath.lastIndexOf("/") + 1);
		mInstancePath = instancePath;

		mExternalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		mCaptureIntent = MediaStore.ACTION_IMAGE_CAPTURE;
		mRequestCode = 1;
		mCaptureText = R.string.sketch;
		mReplaceText = R.string.edit_sketch;
	}

	/**
	 * initialize runs after the superclass constructor, so its capture settings replace whatever
	 * ImageWidget set.
	 */
	public SketchWidget(Context context, String instancePath) {
		super(context, instancePath);
		initialize(instancePath);
	}

	/**
	 * Synchronized and guarded so that a burst of taps launches the sketch screen only once; when
	 * isOnButtonAction reports a pending action, the call logs and returns.
	 */
	@Override
	public synchronized void sketch(final String imagePath) {
		if (isOnButtonAction()) {
			Log.d(logTag, "sketch - You click too fast, please wait for a moment!");
			return ; 
		}

		Context context = getContext();
		Intent i = new Intent(context, NewSketchActivity.class);
		i.putExtra("sketch_type", "sketch_type_drawing");
		i.putExtra("instancepath", imagePath);

		i.putExtra("default_image",
				ImageUtils.getDefaultImagePath(context,
						mFormEntryPrompt.getDefaultImage()));

		i.putExtra("showAdvancedToolbar",
				mFormEntryPrompt.isShowAdvancedToolbar());
		
		i.putExtra("allow_clear",
				mFormEntryPrompt.isAllowClear());

		// The screen orientation is passed on only for a new sketch (no current answer). Any
		// orientation other than landscape or portrait leaves -1, and then no extra is sent.
		if (mBinaryName == null) {
			int screenOrientation = -1;
			switch (context.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
			if (screenOrientation != -1)
				i.putExtra("request_orientation", screenOrientation);
		}
		
		// Request code 6 is the value that the result handling uses to recognise a returning
		// sketch.
		app
		.startActivityForResult(i, 6);

		removeOnButtonAction();
	}

	/**
	 * Method that builds the view that displays the widget. The view contains
	 * a button to launch sketch and an image view.
	 */
	@Override
	public void buildView(FormEntryPrompt prompt) {
		// mFormEntryPrompt must be set before the click listener runs, because sketch reads the
		// default image and toolbar options from it.
		setOrientation(LinearLayout.VERTICAL);
		mFormEntryPrompt = prompt;

		mSketchButton = new Button(getContext());
		mSketchButton.setText(getContext().getString(mSketchText));
		mSketchButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		mSketchButton.setPadding(20, 20, 20, 20);
		mSketchButton.setEnabled(!prompt.isReadOnly());
		
		mSketchButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.new_style_blue_button));
		mSketchButton.setTypeface(null, Typeface.BOLD);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		params.setMargins(10, 35, 10, 0);
		mSketchButton.setLayoutParams(params);
		mSketchButton.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));

		// Launch sketch when button is clicked
		mSketchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled at once so that a second tap cannot start another launch
				// while this one is under way.
				mSketchButton.setEnabled(false);

				String imagePath;
				// A new sketch gets a generated name that carries the "UNKNOWN_FORM_ID"
				// placeholder, which setBinaryData later spots and renames; an existing answer
				// reuses its file, so editing writes over it.
				if (mBinaryName == null) {
					imagePath = CommonUtils.getInstance().getNewMediaName(
							getContext(),
							"D", mInstancePath,
							mInstanceFolder + "/" + "no_name.jpg",
							"UNKNOWN_FORM_ID");
				} else {
					imagePath = mInstanceFolder + "/" + mBinaryName;
				}
				sketch(imagePath);
			}
		});

		// image text view
		mDisplayText = new TextView(getContext());
		mDisplayText.setPadding(5, 0, 0, 0);
		// A saved answer whose file is gone from the folder is treated as no answer: the name is
		// cleared and the capture labels are shown.
		mBinaryName = prompt.getAnswerText();
		if (mBinaryName != null) {
			File f = new File(mInstanceFolder + "/" + mBinaryName);
			if (f.exists()) {
				mSketchButton.setText(getContext().getString(mReplaceText));
				mDisplayText.setText(getContext().getString(R.string.one_capture));
			} else {
				mBinaryName = null;
				mSketchButton.setText(getContext().getString(mSketchText));
				mDisplayText.setText(getContext().getString(R.string.no_capture));
			}
		} else {
			mSketchButton.setText(getContext().getString(mSketchText));
			mDisplayText.setText(getContext().getString(R.string.no_capture));
		}

		addView(mSketchButton);
		mImageView = new ImageView(getContext());

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Files over 500000 bytes are decoded with inSampleSize 8, i.e. one eighth of the width
		// and height, or 1/64 of the pixels. With no answer the path ends in "null", so length is
		// 0 and no subsampling is applied.
		if (new File(mInstanceFolder + "/" + mBinaryName).length() > 500000) {
			options.inSampleSize = 8;
		}
		Bitmap b = BitmapFactory.decodeFile(mInstanceFolder + "/" + mBinaryName,
				options);

		mImageView.setImageBitmap(scaleToWidth(b));
		mImageView.setPadding(10, 10, 10, 10);
		mImageView.setAdjustViewBounds(true);
		addView(mImageView);

		// Read-only prompts already had the button disabled; here it is also removed from the
		// layout, which leaves only the preview.
		if (prompt.isReadOnly()) {
			mSketchButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void setBinaryData(Object binaryuri, String uuid) {
		// binaryuri is expected to be a String file path; any other type throws
		// ClassCastException.
		String fileName = (String) binaryuri;
		// A temporary "D_Tmp.jpg" file is renamed to a generated media name that includes uuid.
		// mBinaryName takes the new name even when the rename fails.
		if (fileName.contains("D_Tmp.jpg")) {
			String newMediaName = CommonUtils.getInstance().getNewMediaName(
					getContext(),
					"D", mInstancePath,
					fileName.substring(fileName.lastIndexOf('/') + 1), uuid);
			File oldFile = new File(fileName);
			File newFile = new File(newMediaName);
			if (!oldFile.renameTo(newFile))
				Log.i(logTag, "Failed to rename " + oldFile.getAbsolutePath());

			mBinaryName = newMediaName.substring(newMediaName.lastIndexOf('/') + 1);
		} else if (fileName.contains("UNKNOWN_FORM_ID")) {
			String newMediaName = CommonUtils.getInstance().getNewMediaName(
					getContext(),
					"D", mInstancePath,
					fileName.substring(fileName.lastIndexOf('/') + 1), uuid);
			File oldFile = new File(fileName);
			File newFile = new File(newMediaName);
			if (!oldFile.renameTo(newFile))
				Log.i(logTag, "Failed to rename " + oldFile.getAbsolutePath());
			else
				mBinaryName = newMediaName.substring(newMediaName
						.lastIndexOf('/') + 1);
		} else {
			// Any other path is already final; only its last segment is kept, e.g. "/x/y/D_1.jpg"
			// gives "D_1.jpg".
			mBinaryName = fileName.substring(fileName.lastIndexOf('/') + 1);
		}
		clearImageThumbnail(getContext(), mInstanceFolder + "/" + mBinaryName);
		Log.i(logTag, "Setting current answer to " + mBinaryName);
	}

	@Override
	public void clearAnswer() {
		// deleteMedia only drops the stored name; the image file itself stays on disk.
		deleteMedia();

		mImageView.setImageBitmap(null);
		mSketchButton.setText(getContext().getString(mSketchText));
		mDisplayText.setText(getContext().getString(R.string.no_capture));
	}

	private void deleteMedia() {
		mBinaryName = null;
	}

}
