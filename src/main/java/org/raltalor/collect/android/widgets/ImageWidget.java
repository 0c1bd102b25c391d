/*
 * Runs an image question in a form: it offers buttons to take, choose or draw on a picture, shows
 * a preview, and stores the answer as a bare image file name in the instance folder. buildView
 * reads any saved answer and lays out the buttons and preview. The capture, select and sketch
 * actions each launch another activity for a result and write their action name into the host
 * activity's intent under ACTION. setBinaryData later takes the returned file, scales it, moves it
 * into the instance folder, copies its EXIF, writes a thumbnail and a backup copy, and may stamp
 * it with location, direction, altitude and time. A flag that resets after a short delay turns
 * away a second tap while an activity is starting.
 */
package org.raltalor.collect.android.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.ElapseTime;
import com.renvorio.doforms.android.utilities.ImageInfo;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * A vertical LinearLayout holding the capture, select and sketch buttons, a status text and a
 * preview image. It also receives the camera permission result so that a capture refused for lack
 * of permission can restart once permission is granted.
 */
public class ImageWidget extends LinearLayout implements IQuestionWidget, IBinaryWidget, IPrint,
		ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = "ImageWidget";

	/**
	 * Suffixes added to an image's full path, not in place of its extension: "/a/P1.jpg" gives
	 * backup "/a/P1.jpg.imgbak" and thumbnail "/a/P1.jpg.thumb".
	 */
	public static String IMAGE_BACKUP_EXT = ".imgbak";
	public static String THUMBNAIL_EXT = ".thumb";
	public static final String CAPTURE_SKETCH = "CAPTURE_SKETCH";
	public static final String SELECT_SKETCH = "SELECT_SKETCH";
	/**
	 * Values stored under the ACTION extra and in the per-folder action map; buildView uses
	 * CAPTURE and SELECT to choose which button reads "replace".
	 */
	public static final String CAPTURE = "CAPTURE";
	public static final String SELECT = "SELECT";
	public static final String SKETCH = "SKETCH";
	/**
	 * SharedPreferences file that maps an image's bare file name to the full path of its thumbnail
	 * file.
	 */
	public static final String IMAGE_THUMB_PREFS_NAME = "ImageThumbPref";

	/**
	 * EXIF attribute name passed as a plain string, so addExifToBitmap can copy it along with the
	 * standard tags.
	 */
	public static final String TAG_GPS_H_POSITIONING_ERROR = "GPSHPositioningError";

	/**
	 * Hosting activity; stays null when the context is not an Activity, and capture, select and
	 * getLastAction all rely on it.
	 */
	protected Activity app;
	boolean bJeg = false;
	protected Button mSketchButton;
	protected Button mCaptureButton;
	protected Button mSelectButton;
	protected TextView mDisplayText;

	protected FormEntryPrompt mFormEntryPrompt;

	/**
	 * The answer: a bare file name inside mInstanceFolder, or null when there is no image.
	 */
	protected String mBinaryName;
	/**
	 * Folder of the instance file, with its trailing slash; mInstancePath is the full instance
	 * file path.
	 */
	protected String mInstanceFolder;
	protected String mInstancePath;

	protected Uri mExternalUri;
	protected String mCaptureIntent;
	/**
	 * Capture and select both use this request code, so the result can only be told apart by the
	 * ACTION value that was written before launch.
	 */
	protected int mRequestCode;
	protected int mReplaceText;
	protected int mCaptureText;
	protected int mSelectText;
	protected int mSketchText;
	protected ImageView mImageView;

	/**
	 * Serves as two keys: the intent extra name on the host activity and the file name of the
	 * serialized action map in the instance folder.
	 */
	public static final String ACTION = "ImageWidgetLastAction";
	/**
	 * Maps each image file name to the action (capture, select or sketch) that produced it; it is
	 * reloaded from disk by openLastActions.
	 */
	protected HashMap<String, String> lastActions;

	/**
	 * Intent extra holding the newest media store image id taken just before the camera starts.
	 */
	public static final String LAST_ID = "org.raltalor.collect.android.widgets.ImageWidget.LAST_ID";

	/**
	 * initialize runs before the cast, so the path fields are set even when the context is not an
	 * Activity and app ends up null.
	 */
	public ImageWidget(Context context, String instancePath) {
		super(context);

		initialize(instancePath);
		try {
			app = (Activity) context;
		} catch(ClassCastException e) {
			e.printStackTrace();
			app = null;
		}
	}

	/**
	 * The next four fields form the double-tap guard: isOnButtonAction is set by the first tap,
	 * and clearButtonAction, posted on the handler DELAY_FOR_NEW_ACTION ms later, clears it again.
	 */
	private Runnable clearButtonAction;
	private int parentWidth = 0;
	private boolean isOnButtonAction = false;
	private static final long DELAY_FOR_NEW_ACTION = 500;
	/**
	 * Created with no arguments, so it posts to the looper of the thread that builds the widget.
	 */
	private Handler handler = new Handler();
	/**
	 * Splits the instance path at its last slash and keeps the slash, e.g. "/data/inst/form.xml"
	 * gives folder "/data/inst/"; a path with no slash gives an empty folder because lastIndexOf
	 * returns -1.
	 */
	private void initialize(String instanceFolder) {
		mInstancePath = instanceFolder;
		mInstanceFolder = instanceFolder.substring(0,
				instanceFolder.lastIndexOf("/") + 1);
		mExternalUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		mCaptureIntent = MediaStore.ACTION_IMAGE_CAPTURE;
		mRequestCode = 1;  // request code for image capture intent
		mCaptureText = R.string.capture_image;
		mReplaceText = R.string.replace_image;
		mSketchText = R.string.sketch;
		mSelectText = R.string.choose_image;

		clearButtonAction = new Runnable() {
			@Override
			public void run() {
				isOnButtonAction = false;
			}
		};
	}

	/**
	 * Replaces lastActions with the map serialized in the instance folder, or with an empty map
	 * when the file is absent; if reading fails, the exception is only printed and lastActions
	 * keeps its previous value, which may be null.
	 */
	private void openLastActions() {
		File fileVendingMachine = new File(mInstanceFolder, ACTION);
		if (fileVendingMachine.exists() && fileVendingMachine.isFile()) {
			ObjectInputStream input;
			try {
				input = new ObjectInputStream(new FileInputStream(fileVendingMachine));
				// Unchecked cast: the file is expected to hold exactly what getLastAction wrote, a
				// HashMap of file names to action strings.
				lastActions = (HashMap<String, String>) input.readObject();
				input.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}else{
			lastActions = new HashMap<>();
		}
	}

	/**
	 * Looks up the media store row whose _data column equals the image's full path and deletes it
	 * through its id URI. mBinaryName is cleared even when no row matches, so the caller loses the
	 * answer name in every case.
	 */
	private void deleteMedia() {
		// get the file path and delete the file
		Context c = getContext();
		String[] projection = { android.provider.BaseColumns._ID };
		// Single quotes are doubled so the path stays inside the SQL string literal, e.g.
		// "it's.jpg" becomes "it''s.jpg".
		String where = "_data='" + (mInstanceFolder + mBinaryName).replace("'", "''") + "'";
		Cursor c2 = query(c, mExternalUri, projection, where, null, null);

		int del = 0;
		if (c2.getCount() > 0) {
			// Get the current URI
			c2.moveToFirst();
			String imageId = c2.getString(c2
					.getColumnIndex(android.provider.BaseColumns._ID));

			Uri contentUri = Uri.withAppendedPath(mExternalUri, imageId);
			Log.i(TAG, "attempting to delete: " + contentUri);
			// let the media provider delete the image and
			// delete from this content resolver
			del = c.getContentResolver().delete(contentUri, null, null);
		}
		c2.close();
		mBinaryName = null;
		Log.i(TAG, "Deleted " + del + " rows from media content provider");
	}

	@Override
	public void clearAnswer() {
		// remove the image from the media store
		deleteMedia();
		mImageView.setImageBitmap(null);
		mImageView.setOnClickListener(null);
		mSketchButton.setEnabled(false);
		mCaptureButton.setText(mCaptureText);
		mCaptureButton.setVisibility(View.VISIBLE);
		mSelectButton.setText(mSelectText);
		mSelectButton.setVisibility(View.VISIBLE);
		mDisplayText.setText(R.string.no_capture);
	}

	@Override
	public IAnswerData getAnswer() {
		if (mBinaryName != null) {
			return new StringData(this.mBinaryName.toString());
		} else {
			return null;
		}
	}

	/**
	 * Test-and-set: the first call after a reset sets the flag and returns false, meaning the
	 * caller may proceed; later calls return true until clearButtonAction runs. A caller that
	 * proceeds must call removeOnButtonAction, or the flag is never cleared.
	 */
	protected boolean isOnButtonAction() {
		if(!isOnButtonAction){
			isOnButtonAction = true;
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Removing the pending reset before posting a new one means repeated calls restart the 500 ms
	 * window instead of stacking resets.
	 */
	protected void removeOnButtonAction() {
		handler.removeCallbacks(clearButtonAction);
		handler.postDelayed(clearButtonAction, DELAY_FOR_NEW_ACTION);
	}

	/**
	 * Called when another activity returns information to answer this
	 * question.
	 */
	@Override
	public void setBinaryData(Object binaryuri, String suffix) {
		// The "imagescale" preference is stored as a string and parsed here, defaulting to "1". A
		// negative value drops the returned data, 1 means fit to the screen (resolved in
		// setBinDataNew), 0 keeps the file unscaled and only builds a thumbnail, and any larger
		// value is the target width in pixels.
		int expectedWidth = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(app)
				.getString("imagescale", "1"));
		Log.d(TAG, "expectedWidth (switch key for data) : " + expectedWidth);
		if (expectedWidth < 0) {
			return;
		}
		setBinDataNew(binaryuri, suffix, expectedWidth);
	}

	/**
	 * Sets whether the sketch button is enabled: read-only prompts disable it, SketchWidget and
	 * SignatureWidget instances always enable it, and any other widget enables it only while the
	 * answer file exists on disk.
	 */
	public void refresh() {
		if (mSketchButton != null) {
			if (mFormEntryPrompt != null && mFormEntryPrompt.isReadOnly()) {
				mSketchButton.setEnabled(false);
			} else {
				if (!(this instanceof SketchWidget) && !(this instanceof SignatureWidget)) {
					if (mBinaryName == null) {
						mSketchButton.setEnabled(false);

					} else {
						File image = new File(mInstanceFolder + "/" + mBinaryName);
						if (image.exists()) {
							mSketchButton.setEnabled(true);
						} else {
							mSketchButton.setEnabled(false);
						}
					}
				} else {
					mSketchButton.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Every button is full width, 23 sp bold with 20 px padding; because it always gets
	 * LinearLayout params, setMargins can adjust it.
	 */
	private Button createButton(int resourceId) {
		Button button = new Button(getContext());

		button.setText(resourceId);
		button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		button.setPadding(20, 20, 20, 20);
		button.setTextColor(getResources().getColorStateList(R.drawable.button_text_color));
		button.setBackgroundResource(R.drawable.new_style_blue_button);
		button.setTypeface(null, Typeface.BOLD);
		button.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,  //entire width
				LayoutParams.WRAP_CONTENT));  //as much as needed by content

		return button;
	}

	/**
	 * Does nothing when the view has no layout params; the new margins apply at the next layout
	 * pass.
	 */
	private void setMargins(Button button, int left,int top,int right,int bottom) {
		LinearLayout.LayoutParams viewParams = (LinearLayout.LayoutParams) button
				.getLayoutParams();
		if (viewParams == null) {
			return;
		}
		viewParams.setMargins(left,top,right,bottom);
	}

	@Override
	public void buildView(FormEntryPrompt prompt) {
		mBinaryName = prompt.getAnswerText();
		final String imgFilePath = mInstanceFolder + "/" + mBinaryName;

		// save the prompt
		mFormEntryPrompt = prompt;

		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// setup capture button
		mCaptureButton = createButton(mCaptureText);
		mCaptureButton.setEnabled(!prompt.isReadOnly());
		setMargins(mCaptureButton, 10, 35, 10, 0);
		mCaptureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				captureImage();
			}
		});

		//select image
		mSelectButton = createButton(mSelectText);
		mSelectButton.setEnabled(!prompt.isReadOnly());
		setMargins(mSelectButton, 10, 15, 10, 0);
		mSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImage();
			}
		});

		// setup sketch button -- to draw on existing image
		mSketchButton = createButton(mSketchText);
		mSketchButton.setEnabled(!prompt.isReadOnly());
		setMargins(mSketchButton, 10, 15, 10, 0);

		mSketchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sketch(imgFilePath);  //need to literally send actual path to sketch(...)
			}
		});

		mDisplayText = new TextView( getContext() );
		mDisplayText.setPadding(5, 0, 0, 0);

		// For an existing file, the recorded last action decides the labels: after a capture only
		// the capture button stays, reading "replace"; after a select only the select button
		// stays; with no recorded action both keep their normal labels.
		if (mBinaryName != null) {
			File f = new File(imgFilePath);
			if (f.exists()) {
				// getLastAction may also consume the ACTION extra still on the host intent and
				// record it under this file name.
				String sLastAction = getLastAction(f.getName());
				if (CAPTURE.equals(sLastAction)) {
					mCaptureButton.setText(getContext().getString(mReplaceText));
					mSelectButton.setVisibility(View.GONE);
				} else if (SELECT.equals(sLastAction)) {
					mSelectButton.setText(getContext().getString(mReplaceText));
					mCaptureButton.setVisibility(View.GONE);
				}
				mDisplayText.setText(getContext().getString(R.string.one_capture));
			} else {  //name exists but not the image
				mSketchButton.setEnabled(false);
				mDisplayText.setText(getContext().getString(R.string.no_capture));
			}
		} else {  //name does not exist
			mSketchButton.setEnabled(false);
			mDisplayText.setText(getContext().getString(R.string.no_capture));
		}

		boolean bAvailable = CommonUtils.getInstance().isCameraReady(getContext());
		if (bAvailable) {
			addView(mCaptureButton);
		}

		if (prompt.isAllowImgSel()) {  //allow choose button
			addView(mSelectButton);
		}
		if (bAvailable) {
			addView(mSketchButton);
		}

		// Without a camera, the placeholder answers "media error" and "no media" are shown as
		// large centred text instead of the sketch button; an empty answer becomes "no media",
		// which getAnswer then returns as the answer.
		if (!bAvailable) {  //camera is not available
			if (mBinaryName != null) {
				if (!mBinaryName.equals("media error") && !mBinaryName.equals("no media")) {
					addView(mSketchButton);
				} else {
					mDisplayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
					mDisplayText.setGravity(Gravity.CENTER);
					mDisplayText.setText(mBinaryName);
					addView(mDisplayText);
				}
			} else {
				mBinaryName = "no media";
				mDisplayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
				mDisplayText.setGravity(Gravity.CENTER);
				mDisplayText.setText(mBinaryName);
				addView(mDisplayText);
			}
		}

		mImageView = new ImageView(getContext());
		Bitmap frame;
		// On large screens the preview is the stored thumbnail; if none exists yet, one is built
		// from the full image and loaded. On other screens the full image is decoded and scaled to
		// the screen width, and the unscaled bitmap is recycled only when scaling returned a
		// different object.
		if (CommonUtils.getInstance().isLargeScreen((Activity) getContext())) {
			frame = createThumbnail(imgFilePath);
			mImageView.setImageBitmap(frame);
			if (frame == null) {
				Bitmap b = CommonUtils.getInstance().decodeFile(imgFilePath);
				if (b != null) {
					setImageThumbnail(getContext(), b, imgFilePath);
					b.recycle();
					frame = createThumbnail(imgFilePath);
					mImageView.setImageBitmap(frame);
				}
			}
		}else {
			Bitmap b = CommonUtils.getInstance().decodeFile(imgFilePath);
			frame = scaleToWidth(b);
			mImageView.setImageBitmap(frame);
			if (frame != b && b != null) {
				b.recycle();
			}
		}
		mImageView.setPadding(10, 10, 10, 10);
		mImageView.setAdjustViewBounds(true);
		// A preview with no bitmap is disabled, so tapping it does not try to open a missing file.
		if (frame == null) {
			mImageView.setEnabled(false);
		} else {
			mImageView.setEnabled(true);
		}

		mImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showImage(new File(imgFilePath));
			}
		});

		addView(mImageView);
		invalidate();
	}  //end of buildView(...)

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (parentWidth != w) {
			parentWidth = w;
		}
	}

	/**
	 * Only the height is changed: a bitmap narrower than the parent keeps WRAP_CONTENT, while a
	 * wider one gets the height its aspect ratio needs, e.g. parent 480 and bitmap 960x640 give
	 * ratio 0.5 and height 320. Layout params of any type other than this class's LayoutParams
	 * throw and are left unchanged.
	 */
	protected void scaleDownWidthView(View view, Bitmap bm) {
		if (parentWidth != 0 && bm != null) {
			int bmw = bm.getWidth();

			try {
				LayoutParams lp = (LayoutParams) view.getLayoutParams();
				if (lp == null) {
					lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
				if (parentWidth >= bmw) {
					lp.height = LayoutParams.WRAP_CONTENT;
				} else {
					float ratio = (float) parentWidth / bmw;
					lp.height = (int) ((float) bm.getHeight() * ratio);
				}
				view.setLayoutParams(lp);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reloads the map from disk on every call. If the file name has no entry, it takes the ACTION
	 * extra from the host intent, stores it under the name, writes the whole map back and removes
	 * the extra, so a later image does not inherit it. Returns null when neither source has a
	 * value; app must not be null.
	 */
	protected String getLastAction(String sFileName) {
		openLastActions();
		if (lastActions == null) {
			lastActions = new HashMap<>();
		}
		String lastAction = lastActions.get(sFileName);
		if (lastAction == null) {
			lastAction = app.getIntent().getStringExtra(ACTION);
			if (StringUtils.isNullOrEmpty(lastAction)) {
				Log.d(TAG, "There is no last action, don't save object!");
				return null;
			}
			lastActions.put(sFileName, lastAction);
			try {
				FileOutputStream fileout = new FileOutputStream(new File(mInstanceFolder, ACTION));
				ObjectOutputStream output = new ObjectOutputStream(fileout);
				output.writeObject(lastActions);
				output.close();
				Log.d(TAG, "Save object successful!");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// the action is now kept on disk, so the intent extra is dropped
			app.getIntent().removeExtra(ACTION);
		}
		return lastAction;
	}

	protected synchronized void captureImage() {
		// if we have CAMERA permission, all is good
		boolean bPermGranted = (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
		Log.d(TAG, "captureImage bPermGranted:" + bPermGranted);

		if (!bPermGranted) {
			// The form activity passes the permission result on through this field, so the widget
			// registers itself before asking.
			if (getContext() instanceof FormEntryActivity)
				((FormEntryActivity) getContext()).mRequestPermissionsCallback = this;

			((Activity) getContext()).requestPermissions(
					new String[]{Manifest.permission.CAMERA},
					27);
		} else {
			// Check data saved before camera call
			if (getContext() instanceof FormEntryTabletActivity) {
				// The question index is stored on the tablet activity before the camera leaves it.
				FormEntryTabletActivity formEntryTablet = (FormEntryTabletActivity) getContext();
				formEntryTablet.bOnPauseIndex = mFormEntryPrompt.getIndex();
				// Since && binds tighter than ||, saving first is needed when auto-save applies
				// and either the record is not a retrieved one, or retrieval is not read-only and
				// the record is not an encrypted dispatch.
				if (CommonUtils.getInstance().isNeedAutoSaveBeforeTakingPict(getContext()) &&
						(!CommonUtils.getInstance().isRetrieveRecord(mInstancePath) ||
								!CommonUtils.getInstance().isRetrieveReadOnly(getContext()) &&
										!CommonUtils.getInstance().isRetrieveDispatchEncryptedRecord(mInstancePath)))  {
					Log.d(TAG, "captureImage - bCaptureImage:" + formEntryTablet.bCaptureImage);
					// Re-entry guard: the save runs the callback, which sets bCaptureImage around
					// a second captureImage call so that call skips this branch and goes straight
					// to the camera.
					if (!formEntryTablet.bCaptureImage) {
						Runnable callback = new Runnable() {
							@Override
							public void run() {
								FormEntryTabletActivity formEntryTablet = (FormEntryTabletActivity) getContext();
								formEntryTablet.bCaptureImage = true;
								captureImage();
								formEntryTablet.bCaptureImage = false;
							}
						};
						((FormEntryTabletActivity) getContext()).saveBeforeCapture(callback);
						return;
					}
				}
			}

			if (app == null) {
				Log.d(TAG, "captureImage - Context is null !!!!");
				return;
			}
			if (!isOnButtonAction()) {
				Intent i = new Intent(mCaptureIntent);
				setCameraPackage(i, mFormEntryPrompt);

				// The action is written before launch so that result handling and getLastAction
				// can tell a capture from a select, which shares the request code.
				app.getIntent().putExtra(ACTION, CAPTURE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// From Android M the camera gets a FileProvider content URI with a read grant;
					// if building it throws, and on older versions, a plain file URI is used.
					// Either way the picture goes to the fixed temporary path.
					try {

						Uri photoURI = FileProvider.getUriForFile(getContext(),
								getResources().getString(R.string.authorities_provider),
								new File(GlobalConstants.TMPFILE_PATH));

						i.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						Log.d(TAG, "captureImage uri:" + photoURI.getPath());

					} catch (Exception e) {
						e.printStackTrace();
						i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(GlobalConstants.TMPFILE_PATH)));
					}
				} else {
					i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(GlobalConstants.TMPFILE_PATH)));
				}

				// The newest media store image id before capture is kept on the host intent, so
				// images added by the camera can later be told apart from earlier ones.
				int lastId = org.raltalor.collect.android.utilities.FileUtils.getLastImageId(getContext());
				app.getIntent().putExtra(LAST_ID, lastId);
				app.startActivityForResult(i, mRequestCode);
				// Starts the timer that clears the double-tap flag; without it every later tap
				// would be refused.
				removeOnButtonAction();
			} else {
				Log.d(TAG, "captureImage - You click too fast, please wait for a moment!");
			}
		}
	}

	/**
	 * Opens any image picker with the shared request code; when no picker exists a toast is shown,
	 * and the tap guard is still reset so the user can try again after the delay.
	 */
	protected synchronized void selectImage() {
		if (app == null) {
			return;
		}
		if (!isOnButtonAction()) {
			if (getContext() instanceof FormEntryTabletActivity) {
				((FormEntryTabletActivity) getContext()).bOnPauseIndex = mFormEntryPrompt.getIndex();
			}

			app.getIntent().putExtra(ACTION, SELECT);
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setType("image/*");
			try {
				app.startActivityForResult(i, mRequestCode);
			} catch (ActivityNotFoundException anf) {
				handleNoApplicationError();
			}
			removeOnButtonAction();
		} else {
			Log.d(TAG, "selectImage - You click too fast, please wait for a moment!");
		}
	}

	/**
	 * Opens the file in an external viewer with a read grant. Below Android M a file URI is used
	 * and the intent is pinned to the first resolver whose package or activity name contains
	 * "gallery"; if none does, only the toast appears. From M on any viewer may open it, and a
	 * launch failure shows the toast.
	 */
	protected void showImage(File file) {
		Log.d(TAG, "View " + file + " : " + file.exists());
		if (file.exists() && file.canRead()) {
			PackageManager manager = getContext().getPackageManager();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				uri = FileProvider.getUriForFile(getContext(),
						getResources().getString(R.string.authorities_provider), file);
				Log.d(TAG, "showImage uri:" + uri.getPath());
			} else {
				uri = Uri.fromFile(file);
			}
			intent.setDataAndType(uri, "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				List<ResolveInfo> list = manager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
				String foundPackage = null;
				for (ResolveInfo info : list) {
					ActivityInfo actInfo = info.activityInfo;
					if ((actInfo.packageName.toLowerCase().contains("gallery")) ||
							(actInfo.name.toLowerCase().contains("gallery"))) {
						foundPackage = actInfo.packageName;
						break;
					}
				}
				if (foundPackage == null) { //No application found, notify
					handleNoApplicationError();
				} else { // else, set package to use gallery
					intent.setPackage(foundPackage);
					getContext().startActivity(intent);
				}
			} else {
				try {
					getContext().startActivity(intent);
				} catch (Exception e) {
					handleNoApplicationError();
				}
			}
		} else {
			Log.w(TAG, "File not found or cannot be read!");
		}
	}

	/**
	 * Protected wrapper around the content resolver query, used by deleteMedia; a subclass can
	 * override it to change the lookup.
	 */
	protected Cursor query( Context context, Uri uri, String[] projection,
	                        String selection, String[] selectionArgs, String sortOrder) {
		return context.getContentResolver().query( uri, projection, selection,
				selectionArgs, sortOrder);
	}

	/**
	 * The last "no app" toast is kept so a new one cancels it instead of queuing behind it.
	 */
	protected Toast noApp;
	private void handleNoApplicationError() {
		Log.w(TAG, "There is no gallery or any image viewer application in this device!");
		if (noApp != null) {
			noApp.cancel();
		}
		noApp = Toast.makeText(getContext(), R.string.no_app, Toast.LENGTH_LONG);
		noApp.show();
	}

	/**
	 * Whenever a prompt is set, capturePath is replaced by the path of the prompt's current
	 * answer, so the argument matters only without a prompt. The sketch button stays disabled
	 * until refresh enables it again. Request code 6 marks a sketch result.
	 */
	public synchronized void sketch(String capturePath) {

		if (getContext() instanceof FormEntryTabletActivity)
			((FormEntryTabletActivity) getContext()).bOnPauseIndex = mFormEntryPrompt.getIndex();

		if (!isOnButtonAction()) {
			if (mFormEntryPrompt != null) {
				String sPath = mInstanceFolder + "/" + mFormEntryPrompt.getAnswerText();
				File f = new File(sPath);
				capturePath = f.getPath();
			}

			if (mSketchButton != null) {
				mSketchButton.setEnabled(false);
			}
			Intent i = new Intent(getContext(), NewSketchActivity.class);
			i.putExtra("instancepath", capturePath);
			i.putExtra("sketch_type", "sketch_type_image");
			i.putExtra("showAdvancedToolbar", mFormEntryPrompt.isShowAdvancedToolbar());

			app.getIntent().putExtra(ACTION, SKETCH);
			((Activity) getContext()).startActivityForResult(i,

					6);  //set request code to 6

			removeOnButtonAction();
		} else {
			Log.d(TAG, "sketch - You click too fast, please wait for a moment!");
		}
	}

	/**
	 * Drops the preview bitmap reference from the view; the bitmap itself is not recycled here.
	 */
	public void cleanUp() {
		if (mImageView != null) {
			Log.e(TAG, "cleanUp");
			mImageView.setImageBitmap(null);
		}
	}

	/**
	 * Scales both sides by one factor so the width matches the screen width, or
	 * R.dimen.widget_width on large screens; this can enlarge as well as shrink. For example
	 * 1200x900 on a 600 px screen gives factor 0.5 and 600x450. On any failure the source object
	 * itself is returned, so callers compare identity before recycling.
	 */
	public Bitmap scaleToWidth(Bitmap src) {
		if (src == null) return null;

		Bitmap bm = null;
		Display disp = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		final int width = disp.getWidth();  //width of screen
		float newWidth = width;

		try {
			boolean largeScreen = CommonUtils.getInstance().isLargeScreen((Activity) getContext());
			if (largeScreen) {
				newWidth = getContext().getResources().getDimension(R.dimen.widget_width);
				Log.i(TAG, "scaleToWidth: in large screen widget width " + newWidth);
			}

			float factor = newWidth / src.getWidth();
			Matrix m = new Matrix();
			m.postScale(factor, factor);

			bm = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
					src.getHeight(), m, true);
		} catch (Exception e) {
			Log.i(TAG, "scaleToWidth  Exception!! ");
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Log.i(TAG, "scaleToWidth  OutOfMemoryError!! ");
			e.printStackTrace();
		}
		if (bm != null) {
			Log.i(TAG, "scaleToWidth: " + newWidth + " from w: " + src.getWidth() + " to new w: " + bm.getWidth());
			return bm;
		} else {
			return src;  //no scaling
		}
	}

	private Bitmap rescaleBitmapAspectRatio(Bitmap bitmap, int limitWidth, int limitHeight) {
		float widthScale = (float) (limitWidth) / (float) bitmap.getWidth();
		float heightScale = (float) (limitHeight) / (float) bitmap.getHeight();
		float scaleSize = Math.min(widthScale, heightScale);

		Matrix matrix = new Matrix();
		matrix.postScale(scaleSize, scaleSize);

		Bitmap resizedBitmap;
		try {
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
					bitmap.getWidth(), bitmap.getHeight(),
					matrix, true);
			return resizedBitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return null;
	}

	private void setBinData(Object binaryuri, String suffix) {
		String oldName = mInstanceFolder + mBinaryName;
		Log.i(TAG, "setBinaryData old name: " + oldName);

		// delete the original copy...
		if (mBinaryName != null) {
			deleteMedia();
		}

		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		Log.i(TAG, "setBinaryData - display.getWidth(): " + display.getWidth());
		Log.i(TAG, "setBinaryData - display.getHeight():" + display.getHeight());

		if (binaryuri instanceof Uri) {
			String sTempFileName = FileUtils.getPathFromUri(getContext(), (Uri) binaryuri);
			String newName = CommonUtils.getInstance().getNewMediaName(getContext(), "P",
					mInstancePath, sTempFileName.substring(sTempFileName.lastIndexOf('/') + 1), suffix);
			File tmpB64Bitmap = new File(sTempFileName);

			try {
				Log.i(TAG, "setBinaryData - org:" + new File(sTempFileName).length() / 1024);

				//Now just shrink large image to 1/2 of screen at best quality (divide by 2)
				byte incSize = 2;
				Log.i(TAG, "setBinaryData - incSize:" + incSize);
				Bitmap bmp = CommonUtils.getInstance().decodeFileByWidth(sTempFileName,
						display.getWidth() / incSize, display.getHeight() / incSize);

				float innerRotation = rotationForImage(getContext(), sTempFileName);
				if (innerRotation != 0) {
					Matrix m = new Matrix();
					m.preRotate(innerRotation);
					Bitmap dstBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m,
							true);
					if (dstBitmap != bmp) {
						bmp.recycle();
						bmp = dstBitmap;
						Log.i(TAG, "setBinaryData - rotate image " + innerRotation + " degree successfully !");
					}
				} else {
					Log.i(TAG, "setBinaryData - NOT rotate image due to " +
							innerRotation + " degree");
				}

				//overwrite temp file and save data.uri to newName
				saveBitmapToFile(bmp, sTempFileName);
				Log.i(TAG, "setBinaryData - bmp.compress(CompressFormat.PNG, 100, fos)");
				setImageThumbnail(getContext(), bmp, newName);
				bmp.recycle();
				Log.i(TAG, "setBinaryData - setImageThumbnail(getContext(), bmp, newName);");
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (!tmpB64Bitmap.renameTo(new File(newName))) {
				Log.i(TAG, "Failed to rename " + tmpB64Bitmap.getAbsolutePath());
			}

			File imgFile = new File(newName);
			Log.i(TAG, "setBinaryData - org2:" + imgFile.length() / 1024);

			mBinaryName = newName.substring(newName.lastIndexOf('/') + 1);
			createBackupImage(newName);
			Log.i(TAG, "A Setting current answer to " + newName);
		} else {
			String sFileName = (String) binaryuri;
			try {
				Bitmap bmp = CommonUtils.getInstance().decodeFileByWidth(sFileName,
						display.getWidth(), display.getHeight());
				saveBitmapToFile(bmp, sFileName);
				setImageThumbnail(this.getContext(), bmp, sFileName);
				bmp.recycle();
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			String oldImgName = getBackupImageName(oldName);
			String newImgName = getBackupImageName(sFileName);
			renameBackupImage(oldImgName, newImgName);
			mBinaryName = sFileName.substring(sFileName.lastIndexOf('/') + 1);
			Log.i(TAG, "B Setting current answer to " + sFileName);
		}
	}  //end of setBinData(Object, String)

	protected void setChildSize(View child, int width, int height) {
		if(child == null){
			Log.w(TAG, "Invalid child view!");
			return;
		}
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if(lp == null){
			lp = new LinearLayout.LayoutParams(width, height);
		}else{
			lp.width = width;
			lp.height = height;
		}
		child.setLayoutParams(lp);
		child.invalidate();
		this.invalidate();
	}

	/**
	 * Reads the header through ImageInfo and treats format code 0 as JPEG; a missing file or any
	 * read error gives false.
	 */
	static boolean isJpegImageFile(File imgFile) {
		if (imgFile.exists()) {
			FileInputStream fi;
			try {
				fi = new FileInputStream(imgFile);
				ImageInfo imageInfo = new ImageInfo();
				imageInfo.setInput(fi);
				imageInfo.check();
				Log.i(TAG, "isJpegImageFile getFormatName: "  + imageInfo.getFormatName());
				return (imageInfo.getFormat() == 0);  // JPEG format
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Draws a stamp onto a copy of the image and saves it back over the same file. Each part
	 * (direction, lat/long, altitude, date-time, description) is enabled by a flag on the
	 * question's tree element. EXIF values come first; for images that were not selected, missing
	 * values are taken from the device's compass or location. The string str gathers the parts
	 * only to decide whether anything is drawn and for logging.
	 */
	private void addAutoStampToImage(Context context, String bitmapPath, boolean isJpegImage) {
		boolean bHasAltitude;
		float[] outLatLong;
		StaticLayout layoutDescript;
		boolean bHasLatLong;

		String action = "";
		String str = "";

		TreeElement treeElement = mFormEntryPrompt.getTreeElement();
		if (!treeElement.isAllowAutoStampImage()) {
			Log.w(TAG, "addAutoStampToImage - not allow");
			return;
		}

		if (bitmapPath == null || bitmapPath.trim().equals("")) {
			Log.w(TAG, "addAutoStampToImage - Path is null or empty!");
			return;
		}

		File imgFile = new File(bitmapPath);
		if (!imgFile.exists()) {
			Log.w(TAG, "addAutoStampToImage - File not found! ~ " + bitmapPath);
			return;
		}

		Bitmap overlay = null;
		Bitmap bmp = null;
		try {
			ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(bitmapPath);
			bmp = ImageUtils.createScaleBitmap(info, info.width, info.height);
			if (bmp == null) {
				Log.w(TAG, "addAutoStampToImage - bmp = null");
				return;
			}
			overlay = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());

			Paint paintRect = new Paint(Paint.ANTI_ALIAS_FLAG);
			ExifInterface exif = new ExifInterface(bitmapPath);

			TextPaint textPaint = new TextPaint();
			textPaint.setColor(Color.WHITE);
			// Text size follows the longer side, e.g. 4000x3000 gives 100 px.
			int textSize = Math.max(bmp.getHeight(), bmp.getWidth()) / 40;
			Log.w(TAG, "addAutoStampToImage - textSize: " + textSize);
			textPaint.setTextSize(textSize);
			textPaint.setAntiAlias(true);

			Canvas canvas = new Canvas(overlay);
			canvas.drawBitmap(bmp, 0, 0, null);

			// Read while the ACTION extra is still on the intent; setBinDataNew calls this method
			// before its final getLastAction, which removes the extra.
			action = app.getIntent().getStringExtra(ACTION);

			int heading = 0;
			String direction = null;
			StaticLayout layoutDirection = null;
			if (treeElement.isAllowAutoStampDirection()) {
				String strBearing = exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION);
				if (strBearing != null) {
					// EXIF stores the bearing as a rational "numerator/denominator"; only the
					// numerator is parsed, e.g. "180/1" gives 180 and "S".
					heading = Integer.valueOf(strBearing.split("/")[0]);
					direction = convertDegreeToCardinalDirection(heading);
				}

				// The compass fallback applies only to captured images with no EXIF bearing whose
				// orientation is ROTATE_90.
				if (!SELECT.equals(action) && strBearing == null) {
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					Log.w(TAG, "addAutoStampToImage orientation: " + orientation);
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
						double head = CommonUtils.getInstance().captureDirection((byte) 10);
						heading = (int) head;
						direction = convertDegreeToCardinalDirection(heading);
					}
				}

				Log.w(TAG, "addAutoStampToImage heading: " + heading + ", direction:" + direction);
				if (!StringUtils.isNullOrEmpty(direction)) {
					direction = direction.toUpperCase();
					layoutDirection = new StaticLayout(direction, textPaint, canvas.getWidth(),
							Layout.Alignment.ALIGN_CENTER, 1f, 0, false);
					str = str + ", " + direction;
				}
			}

			bHasLatLong = false;
			outLatLong = new float[2];
			StaticLayout latitude = null;
			if (treeElement.isAllowAutoStampLocation()) {
				// getLatLong fills outLatLong with latitude then longitude and returns whether
				// both were present.
				bHasLatLong = exif.getLatLong(outLatLong);
				if (!SELECT.equals(action) && !bHasLatLong) {
					CommonUtils.getInstance().setGlobalContext(getContext());
					Location location = CommonUtils.getInstance().captureLocation((byte) 10, 100);
					if (location != null) {
						outLatLong[0] = (float) location.getLatitude();
						outLatLong[1] = (float) location.getLongitude();
						bHasLatLong = true;
					} else {
						// The toast is shown from a new thread that prepares its own Looper first,
						// and Looper.loop keeps that thread running.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Looper.prepare();
								try {
									CommonUtils.getInstance().showCustomToast(getContext(),
											getContext().getResources().
													getString(R.string.gps_not_available));
								} catch (SecurityException e) {
									e.printStackTrace();
								}
								Looper.loop();
							}
						}).start();
					}
				}

				if (bHasLatLong) {
					String sLatLong = outLatLong[0] + " " + outLatLong[1];
					latitude = new StaticLayout(sLatLong, textPaint, canvas.getWidth(),
							Layout.Alignment.ALIGN_OPPOSITE, 1f, 0, false);
					str = str + ", " + sLatLong;  //Latitude, Longitude
				}
			}

			int altitude = 0;
			bHasAltitude = false;
			StaticLayout layoutAltitude = null;
			if (treeElement.isAllowAutoStampAltitude()) {
				// getAltitude returns the default 0 when the tag is absent, so whether altitude
				// exists is decided from the raw attribute instead.
				altitude = Double.valueOf(exif.getAltitude(0)).intValue();
				String strAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
				if (strAltitude != null) {
					bHasAltitude = true;
				}

				if (!SELECT.equals(action) && !bHasAltitude) {
					CommonUtils.getInstance().setGlobalContext(getContext());
					Location location = CommonUtils.getInstance().captureLocation((byte) 10, 100);
					if (location != null) {
						altitude = Double.valueOf(location.getAltitude()).intValue();  //meter
						bHasAltitude = true;
					} else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								Looper.prepare();
								try {
									CommonUtils.getInstance().showCustomToast(getContext(),
											getContext().getResources().
													getString(R.string.gps_not_available));
								} catch (SecurityException e) {
									e.printStackTrace();
								}
								Looper.loop();
							}
						}).start();
					}
					Log.w(TAG, "addAutoStampToImage - bHasAltitude: " + bHasAltitude);
				}

				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
				String unit = "m";
				try {
					// Unit mode 1 selects feet: meters divided by 0.3048 and truncated, e.g. 100 m
					// gives 328 ft; a value stored under another type leaves meters.
					int unitMode = sharedPreferences.getInt(ServerPreferences.KEY_SPEED_UNIT, 0);
					if (1 == unitMode) {
						unit = "ft";
						altitude = (int) (altitude / 0.30479999999999996);  //meter -> feet
					}
				} catch (ClassCastException e) {e.printStackTrace();}

				Log.w(TAG, "addAutoStampToImage - bHasAltitude 2: " + bHasAltitude);
				if (bHasAltitude) {
					layoutAltitude = new StaticLayout( //feet or meter
							String.valueOf(altitude + " " + unit), textPaint,
							canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1f, 0, false);
					str = str + ", " + String.valueOf(altitude + " " + unit);
				}
			}

			String dateTimeString = null;
			StaticLayout layoutDateTime = null;
			if (treeElement.isAllowAutoStampDateTime()) {  //Date Time
				Date LastModDate;
				// Selected images use the EXIF capture time, and no time is shown when it is
				// missing; captured images use the current time. A malformed EXIF time throws into
				// the outer catch, and then nothing is stamped.
				if (SELECT.equals(action)) {  //get the date time from EXIF, not device
					String datetime = exif.getAttribute(ExifInterface.TAG_DATETIME);  //yyyy:MM:dd HH:mm:ss
					if (!StringUtils.isNullOrEmpty(datetime)) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
						LastModDate = sdf.parse(datetime);
					} else {
						LastModDate = null;
					}
				} else {
					LastModDate = new Date();
				}
				if (LastModDate != null) {
					String dateFormat = DateUtils.getAccDateTimeFormat(getContext());
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
					dateTimeString = sdf.format(LastModDate);
					Log.w(TAG, "addAutoStampToImage accDateTimeFormat: " + dateFormat);

					// When the format should carry a time zone but the formatted text has no
					// "GMT", the "zzz" pattern is dropped and a numeric offset for that date is
					// appended instead, e.g. UTC-5 gives "...GMT-05:00".
					if (CustomLayoutUtils.getInstance().isTimeZoneInFormat(getContext()) &&
							(!dateTimeString.contains("GMT"))) {

						String formatWithoutZ = dateFormat.replace("zzz", "");
						TimeZone timeZone = TimeZone.getDefault();
						Log.w(TAG, "addAutoStampToImage - getDefault tz: " + timeZone);
						String zoneString = getGmtOffsetString(timeZone.getOffset(LastModDate.getTime()));
						SimpleDateFormat sdfWithoutZ = new SimpleDateFormat(formatWithoutZ);
						dateTimeString = sdfWithoutZ.format(LastModDate) + zoneString;
						Log.w(TAG, "addAutoStampToImage - dateTime: " + dateTimeString);
					}
					dateTimeString = dateTimeString.toUpperCase();
					layoutDateTime = new StaticLayout(dateTimeString, textPaint, canvas.getWidth(),
							Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
					str = str + ", " + dateTimeString;
				}
			}

			layoutDescript = null;
			// The element holds a path; the description text is the answer at that path, which
			// only the form activity can look up.
			String values = treeElement.getAllowAutoStampDescriptionPath();
			if (getContext() instanceof  FormEntryActivity &&
					!StringUtils.isNullOrEmpty(values)) {
				textPaint.setTextAlign(Paint.Align.LEFT);

				values = "" + ((FormEntryActivity)getContext()).getAnswerValueFromPath(values);
				if (!StringUtils.isNullOrEmpty(values)) {
					layoutDescript = new StaticLayout(values, textPaint, canvas.getWidth(),
							Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
					str = str + ", " + values;
				}
			}

			// draw and save the stamp only when there is something to show
			if (!StringUtils.isNullOrEmpty(str)) {
				// Rows are stacked upward from the bottom: the description fills the bottom band,
				// and the other rows share one band just above it, each in its own alignment (date
				// left, direction centred, lat/long right). A 50% black rectangle (alpha 128) is
				// painted once for that shared band.
				int top = canvas.getHeight();
				if (layoutDescript != null) {
					top = canvas.getHeight() - layoutDescript.getHeight();

					paintRect.setColor(Color.BLACK);
					paintRect.setAlpha(128);
					canvas.drawRect(0, top, canvas.getWidth(), canvas.getHeight(), paintRect);
					canvas.save();
					canvas.translate(0, top);
					layoutDescript.draw(canvas);
					canvas.restore();
				}

				paintRect.setColor(Color.BLACK);
				paintRect.setAlpha(128);
				// the other rows share one line above the description, each with its own alignment;
				// altitude moves one line higher when direction is also shown
				boolean hadDrawnBlack = false;
				if (latitude != null) {
					int rowTop = top - latitude.getHeight();
					canvas.drawRect(0, rowTop, canvas.getWidth(), top, paintRect);
					hadDrawnBlack = true;
					canvas.save();
					canvas.translate(0, rowTop);
					latitude.draw(canvas);
					canvas.restore();
				}
				if (layoutDateTime != null) {
					int rowTop = top - layoutDateTime.getHeight();
					if (!hadDrawnBlack) {
						canvas.drawRect(0, rowTop, canvas.getWidth(), top, paintRect);
						hadDrawnBlack = true;
					}
					canvas.save();
					canvas.translate(0, rowTop);
					layoutDateTime.draw(canvas);
					canvas.restore();
				}
				if (layoutDirection != null) {
					int rowTop = top - layoutDirection.getHeight();
					if (!hadDrawnBlack) {
						canvas.drawRect(0, rowTop, canvas.getWidth(), top, paintRect);
						hadDrawnBlack = true;
					}
					canvas.save();
					canvas.translate(0, rowTop);
					layoutDirection.draw(canvas);
					canvas.restore();
				}
				if (layoutAltitude != null) {
					// Altitude is centred like direction, so when direction is present it moves
					// one row higher and gets its own background band.
					int rowBottom = layoutDirection != null ? top - layoutDirection.getHeight() : top;
					int rowTop = rowBottom - layoutAltitude.getHeight();
					if (!hadDrawnBlack || layoutDirection != null) {
						canvas.drawRect(0, rowTop, canvas.getWidth(), rowBottom, paintRect);
					}
					canvas.save();
					canvas.translate(0, rowTop);
					layoutAltitude.draw(canvas);
					canvas.restore();
				}
				// Bitmap.compress writes no source EXIF, so the saved file gets the original tags
				// copied back from the exif read before drawing, and its thumbnail is rebuilt from
				// the stamped bitmap.
				saveBitmapToFile(overlay, bitmapPath, isJpegImage);
				addExifToBitmap(exif, bitmapPath);
				setImageThumbnail(getContext(), overlay, bitmapPath, true, isJpegImage);
			}
			Log.w(TAG, "addAutoStampToImage - bitmapPath: " + bitmapPath + ", action:"
					+ action + ", str:" + str);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both bitmaps are recycled on every path, including early failure, so they must not
			// be used after this method returns.
			if (bmp != null) {
				bmp.recycle();
			}
			if (overlay != null) {
				overlay.recycle();
			}
		}
	}

	/**
	 * Whole minutes only, with the sign handled apart from the magnitude: 19800000 ms gives
	 * "GMT+05:30" and -18000000 ms gives "GMT-05:00".
	 */
	public static String getGmtOffsetString(int offsetMillis) {
		int offsetMinutes = offsetMillis / 60000;
		char sign = '+';
		if (offsetMinutes < 0) {
			sign = '-';
			offsetMinutes = -offsetMinutes;
		}
		String ret = String.format(
				"GMT%c%02d:%02d",
				sign,
				offsetMinutes / 60,
				offsetMinutes % 60);
		Log.w(TAG, "getGmtOffsetString - ret: " + ret);
		return ret;
	}

	void addExifToBitmap(ExifInterface srcExif, String bitmapPath) {
		ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(bitmapPath);
		if (info == null || info.exif == null) {
			return;
		}
		try {
			Log.i(TAG, "addExifToBitmap bitmapPath:" + bitmapPath);
			ExifInterface dstExif = new ExifInterface(bitmapPath);
			dstExif.setAttribute(ExifInterface.TAG_ORIENTATION,
					srcExif.getAttribute(ExifInterface.TAG_ORIENTATION));

			dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
					srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
			dstExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
					srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
			dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,
					srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
			dstExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
					srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
			dstExif.setAttribute(ExifInterface.TAG_DATETIME,
					srcExif.getAttribute(ExifInterface.TAG_DATETIME));

			dstExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
					srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
			dstExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,
					srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
			dstExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP,
					srcExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
			dstExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP,
					srcExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
			dstExif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION,
					srcExif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION));
			dstExif.setAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF,
					srcExif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF));
			dstExif.setAttribute(ExifInterface.TAG_ARTIST,
					srcExif.getAttribute(ExifInterface.TAG_ARTIST));
			dstExif.setAttribute(ExifInterface.TAG_COPYRIGHT,
					srcExif.getAttribute(ExifInterface.TAG_COPYRIGHT));
			// GPS processing method and positioning error
			dstExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD,
					srcExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
			dstExif.setAttribute(TAG_GPS_H_POSITIONING_ERROR,
					srcExif.getAttribute(TAG_GPS_H_POSITIONING_ERROR));
			dstExif.saveAttributes();
			Log.i(TAG, "addAutoStampToImage - set location data:" + dstExif.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The main handler for a returned image. A Uri is resolved to a temporary file path, which is
	 * scaled, renamed into the instance folder and then stamped; a plain string path is treated as
	 * a file already in place and rewritten there. At the end the last action is recorded under
	 * the resulting file name.
	 */
	private void setBinDataNew(Object binaryuri, String suffix, int expectedWidth) {
		String oldName = mInstanceFolder + mBinaryName;
		Log.i(TAG, "setBinaryData old name: " + oldName);

		// delete the original copy... (for a Uri, only once the new file is known to be good)
		if (mBinaryName != null && !(binaryuri instanceof Uri)) {
			deleteMedia();
		}

		boolean isUri = (binaryuri instanceof Uri);
		String sTempFileName;

		if (isUri) {  //from file
			sTempFileName = FileUtils.getPathFromUri(getContext(), (Uri) binaryuri);
		} else {
			sTempFileName = (String) binaryuri;
		}

		// Read before the file is rewritten, so info keeps the original size, EXIF rotation and
		// EXIF data used further down.
		ImageUtils.BitmapInfo info = ImageUtils.getBitmapInfo(sTempFileName);
		if (expectedWidth == 1) {
			// scale to the screen, using its height for rotated images whose sides need swapping
			Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();
			final int w = display.getWidth();
			int h = w;
			if (info.rotation == 90 || info.rotation == 270) {
				h = display.getHeight();
				// For images with a 90 or 270 degree EXIF rotation, the screen height becomes the
				// target only when image and screen share orientation, e.g. a 1080x1920 screen and
				// 3000x4000 raw pixels give (-1000)(-840) > 0, so the target is 1920; 4000x3000
				// gives a negative product, so it stays 1080.
				boolean swap = (info.width - info.height) * (w - h) > 0;
				Log.d(TAG, String.format("setBinDataNew - w:%d h:%d bmW:%d bmH:%d swap:%s",
						w, h, info.width, info.height, swap));
				if (!swap) {
					h = w;
				}
			}
			expectedWidth = h;
		}

		// Checked before saveBitmapToFile may rewrite the temporary file as PNG.
		boolean isJpegImage = isJpegImageFile(new File(sTempFileName));
		if (isUri) {
			String newName = CommonUtils.getInstance().getNewMediaName(getContext(), "P",
					mInstancePath, sTempFileName.substring(sTempFileName.lastIndexOf('/') + 1), suffix);
			File tmpB64Bitmap = new File(sTempFileName);

			// Save bitmap to temporary File
			Bitmap bmp = null;

			boolean bScaled = false;
			try {
				// A positive width rescales and overwrites the temporary file; 0 leaves the file
				// untouched and only builds a bitmap for the thumbnail, which is then saved
				// without rescaling.
				if (expectedWidth > 0) {
					bScaled = true;
					bmp = ImageUtils.createScaleBitmap(info, expectedWidth, 0);
					ElapseTime et = new ElapseTime("saveBitmapToFile");
					saveBitmapToFile(bmp, sTempFileName, isJpegImage);
					if (info.rotation == 90 || info.rotation == 270) {
						// If the scaled bitmap's shape differs from the raw file's, the pixels are
						// already upright, so the orientation tag is reset to normal to keep
						// viewers from rotating them again; e.g. raw 4000x3000 and scaled
						// 1080x1440 give a negative product.
						boolean bRotated = (info.width - info.height) * (bmp.getWidth() - bmp.getHeight()) < 0;
						Log.d(TAG, String.format("setBinDataNew - bmp.w:%d bmp.h:%d info.W:%d info.H:%d, bRotated:%b, info.rotation:%d",
								bmp.getWidth(), bmp.getHeight(), info.width, info.height, bRotated, info.rotation));
						if (bRotated) {
							info.exif.setAttribute(ExifInterface.TAG_ORIENTATION,
									String.valueOf(ExifInterface.ORIENTATION_NORMAL));
							info.exif.saveAttributes();
						}
					}
					et.end();
				} else {
					bmp = createThumbnail(sTempFileName);
				}
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Log.i(TAG, "setBinaryData - setImageThumbnail isRescale:" + bScaled + " bmp:" + bmp);
				if (bmp != null && !bmp.isRecycled()) {
					setImageThumbnail(getContext(), bmp, newName, bScaled, isJpegImage);
					bmp.recycle();
				}
			}

			File newImgFile = new File(newName);
			// Moves the temporary file to the new media name; if that fails and the paths differ,
			// it retries with the new name inside the temporary file's own folder and logs why
			// that may fail as well.
			if (!tmpB64Bitmap.renameTo(newImgFile)) {  // rename the temporary file to the new media name
				Log.i(TAG, "Failed to rename " + tmpB64Bitmap.getPath() + " -> " + newName);
				if (!tmpB64Bitmap.getPath().equalsIgnoreCase(newImgFile.getPath())) {
					Log.w(TAG, "Both files may not be in the same location!");
					if (!tmpB64Bitmap.renameTo(new File(tmpB64Bitmap.getParent(), newImgFile.getName()))) {
						if (!tmpB64Bitmap.canRead()) {
							Log.e(TAG, tmpB64Bitmap.getPath() + " can't be read!");
						} else if (newImgFile.exists()) {
							Log.e(TAG, newImgFile.getPath() + " had already existed!");
						}
					}
				} else {
					Log.w(TAG, "Unknow error!");
				}
			}

			addExifToBitmap(info.exif, newName);
			Log.i(TAG, "setBinDataNew - org2:" + newImgFile.length() / 1024);
			// The old media entry is deleted and the answer switched only when the new file has
			// content; an empty file leaves the previous answer as it was and shows an
			// out-of-memory toast.
			if (newImgFile.length() > 0) {
				if (mBinaryName != null) {
					deleteMedia();
				}
				mBinaryName = newName.substring(newName.lastIndexOf('/') + 1);
				createBackupImage(newName);  //Back Up scaled newImage to .imgbak
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						CommonUtils.getInstance().showCustomToast(getContext(),
								getContext().getString(R.string.saving_error_out_of_memory));
						Looper.loop();
					}
				}).start();
			}
			// Stamping runs on the final file, after the answer and backup are set and before
			// getLastAction removes the ACTION extra this method reads.
			addAutoStampToImage(getContext(), newImgFile.getAbsolutePath(), isJpegImage);
			Log.i(TAG, "A Setting current answer to " + newName);
		} else {
			Bitmap bmp;
			try {
				if (expectedWidth > 0) {  //Here, just use selected image (.jpg) and do scale - not taking a
					// picture
					bmp = ImageUtils.createScaleBitmap(info, expectedWidth, 0);
					// Saved through the two-argument overload, which treats the image as JPEG.
					saveBitmapToFile(bmp, sTempFileName);
				} else {
					bmp = createThumbnail(sTempFileName);
				}

				addExifToBitmap(info.exif, sTempFileName);
				setImageThumbnail(this.getContext(), bmp, sTempFileName);
				bmp.recycle();
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The backup file follows the answer: the old name's ".imgbak" is renamed to the new
			// name's, and failure is only logged.
			String oldImgName = getBackupImageName(oldName);
			String newImgName = getBackupImageName(sTempFileName);
			renameBackupImage(oldImgName, newImgName);
			mBinaryName = sTempFileName.substring(sTempFileName.lastIndexOf('/') + 1);
			Log.i(TAG, "B Setting current answer to " + sTempFileName);
		}
		// Records the action under the new file name and drops the intent extra.
		getLastAction(mBinaryName);
	}  //end of setBinDataNew(Object, String)

	/**
	 * Treats the bitmap as JPEG, so JPEG output depends only on
	 * CommonConsts.IMPROVED_SPEED_MODE_FLAG.
	 */
	public void saveBitmapToFile(Bitmap bmp, String bitmapPath) throws IOException {
		saveBitmapToFile(bmp, bitmapPath, true);
	}

	/**
	 * Overwrites the file: JPEG at quality 100 only when the speed flag is on and the source was
	 * JPEG, otherwise PNG, which ignores quality. The file name is not changed to match. A media
	 * scan is then requested so the media store sees the new content.
	 */
	public void saveBitmapToFile(Bitmap bmp, String bitmapPath, boolean isJpegImage) throws IOException {
		File f = new File(bitmapPath);
		FileOutputStream fos = new FileOutputStream(f);
		if (CommonConsts.IMPROVED_SPEED_MODE_FLAG && isJpegImage) {
			bmp.compress(CompressFormat.JPEG, 100, fos);
		} else {
			bmp.compress(CompressFormat.PNG, 100, fos);
		}
		fos.flush();
		fos.close();
		if (f.exists()) {
			MediaScannerConnection.scanFile(getContext(), new String[]{bitmapPath}, new String[]{"image/*"}, null);
		}
	}

	/**
	 * Prefers the stored thumbnail; when there is none, it builds one from the full image, reloads
	 * it, and then updates the sketch button.
	 */
	public void refreshImage() {
		String imagePath = mInstanceFolder + "/" + mBinaryName;
		Bitmap b = getImageThumbnail(getContext(), imagePath);
		mImageView.setImageBitmap(b);
		if (b == null) {
			b = CommonUtils.getInstance().decodeFile(mInstanceFolder + "/" + mBinaryName);
			if (b != null) {
				setImageThumbnail(this.getContext(), b, mInstanceFolder + "/" + mBinaryName);
				b.recycle();
				b = getImageThumbnail(getContext(), mInstanceFolder + "/" + mBinaryName);
				mImageView.setImageBitmap(b);
			}
		}
		refresh();
	}

	//Resize image to fit the screen
	private void setBinaryData2(Object binaryuri, String suffix) {
		if (mBinaryName != null) {
			deleteMedia();
		}

		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		Log.e("ImageWidget - setBinaryData - display.getWidth()", String.valueOf(display.getWidth()));
		Log.e("ImageWidget - setBinaryData - display.getHeight()", String.valueOf(display.getHeight()));

		if (binaryuri instanceof Uri) {
			String sTempFileName = FileUtils.getPathFromUri(getContext(), (Uri) binaryuri);

			String sNewImageFile = CommonUtils.getInstance().getNewMediaName(getContext(), "P",
					mInstancePath, sTempFileName.substring(sTempFileName.lastIndexOf('/') + 1), suffix);
			File tmpB64Bitmap = new File(sTempFileName);

			BitmapFactory.Options options = new BitmapFactory.Options();
			Log.e("ImageWidget - setBinaryData 1 : length", String.valueOf(tmpB64Bitmap.length()));
			if (tmpB64Bitmap.length() > 100000) {
				Log.i("ImageWidget - setBinaryData", "options.inSampleSize = 4");
				options.inSampleSize = 4;
			} else {
				options = null;  //unchanged original resolution
			}

			try {
				Bitmap bmp;
				bmp = BitmapFactory.decodeFile(sTempFileName, options);
				Log.e("ImageWidget - bmp.getWidth()", String.valueOf(bmp.getWidth()));
				Log.e("ImageWidget - bmp.getHeight()", String.valueOf(bmp.getHeight()));
				FileOutputStream fos = new FileOutputStream(sTempFileName);
				Bitmap resizedBitmap = rescaleBitmapAspectRatio(bmp, display.getWidth(),
						display.getHeight());
				resizedBitmap.compress(CompressFormat.PNG, 80, fos);

				Log.e("ImageWidget - setBinaryData 2 : length", String.valueOf(tmpB64Bitmap.length()));
				resizedBitmap.recycle();
				fos.flush();
				fos.close();
				bmp.recycle();
			} catch (Exception ex) {
				Log.e("ImageWidget - setBinaryData", ex.getMessage());
			}

			if (!tmpB64Bitmap.renameTo(new File(sNewImageFile))) {
				Log.i(TAG, "Failed to rename " + tmpB64Bitmap.getAbsolutePath());
			}

			mBinaryName = sNewImageFile.substring(sNewImageFile.lastIndexOf('/') + 1);
			Log.i(TAG, "Setting current answer to " + tmpB64Bitmap.getName());
		} else {
			String sFileName = (String) binaryuri;
			File tmpB64Bitmap = new File(sFileName);

			BitmapFactory.Options options = new BitmapFactory.Options();
			Log.e("ImageWidget - setBinaryData 1B : length", String.valueOf(tmpB64Bitmap.length()));
			if (tmpB64Bitmap.length() > 500000) {
				options.inSampleSize = 4;
				Log.i("ImageWidget - setBinaryData B", "options.inSampleSize = 4");
				try {
					Bitmap bmp = BitmapFactory.decodeFile(sFileName, options);
					FileOutputStream fos2 = new FileOutputStream(sFileName);
					Bitmap resizedBitmap = rescaleBitmapAspectRatio(bmp, display.getWidth(),
							display.getHeight());
					resizedBitmap.compress(CompressFormat.PNG, 70, fos2);
					Log.e("ImageWidget - setBinaryData 2B : length", String.valueOf(tmpB64Bitmap.length
							()));
					fos2.flush();
					fos2.close();
					bmp.recycle();
				} catch (Exception ex) {
					Log.e("ImageWidget - setBinaryData B", ex.getMessage());
				}
			}

			mBinaryName = sFileName.substring(sFileName.lastIndexOf('/') + 1);
			Log.i(TAG, "B Setting current answer to " + sFileName);
		}
	}  //end of setBinaryData2(Object, String)

	@Override
	public void setFocus(Context context) {
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/**
	 * Entries are keyed by bare file name, so files with the same name in different folders share
	 * one entry. Returns null when there is no entry or decoding fails.
	 */
	public static Bitmap getImageThumbnail(Context context, String imagePath) {
		SharedPreferences settings = context.getSharedPreferences(IMAGE_THUMB_PREFS_NAME, 0);
		Bitmap b = null;
		File imageFile = new File(imagePath);

		if (settings.contains(imageFile.getName())) {
			try {
				String thumbnailImageFile = settings.getString(imageFile.getName(), "");
				b = CommonUtils.getInstance().decodeFile(thumbnailImageFile);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "getHintImageThumbnail OutOfMemoryError");
			} catch (Exception ex) {
				Log.e(TAG, "getHintImageThumbnail error :");
				ex.printStackTrace();
			}
		}
		return b;
	}

	/**
	 * Writes imagePath + ".thumb" and records it in the thumbnail preferences with commit, which
	 * writes synchronously. With isRescale the bitmap is first scaled to fit a square of
	 * R.dimen.form_view_image_width; only that scaled copy is recycled here, so the caller still
	 * owns b. Nothing is written when storage is unavailable or b is null.
	 */
	public static void setImageThumbnail(Context context, Bitmap b, String imagePath,
	                                     boolean isRescale, boolean isJpegImage) {
		if (!FileUtils.isStorageAvailable()) {
			return;
		}

		File imageFile = new File(imagePath);
		String thumbnailImageFile = imagePath + THUMBNAIL_EXT;

		if (b != null) {
			try {
				Bitmap newB = b;
				if (isRescale) {
					int targetSide = context.getResources().getDimensionPixelSize(
							R.dimen.form_view_image_width);
					ImageUtils.BitmapInfo info = new ImageUtils.BitmapInfo(b);
					newB = ImageUtils.createScaleBitmap(info, targetSide, targetSide);
				}
				if (newB != null) {
					FileOutputStream fos = new FileOutputStream(thumbnailImageFile);
					if (CommonConsts.IMPROVED_SPEED_MODE_FLAG && isJpegImage) {
						newB.compress(CompressFormat.JPEG, 100, fos);
					} else {
						newB.compress(CompressFormat.PNG, 100, fos);
					}
					fos.flush();
					fos.close();
					if (newB != b) {
						newB.recycle();
					}

					SharedPreferences settings = context.getSharedPreferences(IMAGE_THUMB_PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(imageFile.getName(), thumbnailImageFile);
					Log.d(TAG, "setImageThumbnail " + imageFile.getName() + "," + thumbnailImageFile);
					editor.commit();
				}
			}
			catch (Exception ex) {
				Log.e(TAG, "setHintImageThumbnail error :");
				ex.printStackTrace();
			}
			catch (OutOfMemoryError e) {
				Log.e(TAG, "setHintImageThumbnail OutOfMemoryError");
			}
		}
	}

	/**
	 * Always rescales and always writes PNG.
	 */
	public static void setImageThumbnail(Context context, Bitmap b, String imagePath) {
		setImageThumbnail(context, b, imagePath, true, false);
	}

	private void setImageThumbnail2(Context context, Bitmap bmp, String imagePath) {
		if (!FileUtils.isStorageAvailable()) {
			return;
		}

		File imageFile = new File(imagePath);
		String thumbnailImageFile = imagePath + THUMBNAIL_EXT;

		try {
			int targetSide = context.getResources().getDimensionPixelSize(
					R.dimen.form_view_image_width);

			if (bmp != null) {
				float ratio = (float) targetSide / bmp.getWidth();
				Matrix transMat = new Matrix();
				if (ratio != 1) {
					transMat.postScale(ratio, ratio);
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), transMat, true);
				}
				if (bmp != null) {
					FileOutputStream fos = new FileOutputStream(thumbnailImageFile);
					bmp.compress(CompressFormat.PNG, 100, fos);
					fos.flush();
					fos.close();
					bmp.recycle();

					SharedPreferences settings = context.getSharedPreferences(IMAGE_THUMB_PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(imageFile.getName(), thumbnailImageFile);
					editor.commit();
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "setHintImageThumbnail error :");
			ex.printStackTrace();
		}
		catch (OutOfMemoryError e) {
			Log.e(TAG, "setHintImageThumbnail OutOfMemoryError");
		}
	}

	/**
	 * The preference entry is removed only if deleting the thumbnail file succeeds, so an entry
	 * whose file is already gone is kept.
	 */
	public static void clearImageThumbnail(Context context, String imagePath) {
		SharedPreferences settings = context.getSharedPreferences(IMAGE_THUMB_PREFS_NAME, 0);
		File imageFile = new File(imagePath);

		if (settings.contains(imageFile.getName())) {
			// remove entry
			SharedPreferences.Editor editor = settings.edit();
			String thumbFile = settings.getString(imageFile.getName(), "");
			File thumbFileToDelete = new File(thumbFile);
			boolean b = thumbFileToDelete.delete();
			if (b) {
				editor.remove(imageFile.getName());
				editor.commit();
			}
		}
	}

	// Name of the backup copy of originalImagePath
	public static String getBackupImageName(String originalImagePath) {
		// Null or empty input gives "", which no real backup file name can match.
		if (originalImagePath == null || originalImagePath.equals("")) {
			return "";
		}
		return originalImagePath + IMAGE_BACKUP_EXT;
	}

	public static void renameBackupImage(String oldBackupImageName, String newBackupImageName) {
		File fi = new File(oldBackupImageName);
		File fo = new File(newBackupImageName);
		if (fi.renameTo(fo)) {
			;
		} else {
			Log.i(TAG, "renameBackupImage Failed to rename: " + newBackupImageName);
		}
	}

	/**
	 * Copies the image, so later edits to the original leave the backup as it was.
	 */
	public static void createBackupImage(String originalImagePath) {
		FileUtils.copyFile(new File(originalImagePath), new File(getBackupImageName(originalImagePath)));
	}

	/**
	 * Converts the EXIF orientation to degrees through ImageUtils; an unreadable file gives 0.
	 */
	public static float rotationForImage(Context context, String imagePath) {
		// Checking if the image has been rotated.
		try {
			ExifInterface exif = new ExifInterface(imagePath);
			int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			return ImageUtils.exifOrientationToDegrees(rotation);
		} catch (IOException e) {
			Log.e(TAG, "rotationForImage Error checking exif", e);
			return 0;
		}
	}

	// Need to recycle bitmap
	public static Bitmap rotateBitmap(Bitmap source, int degrees) {
		// Returns null for a null or recycled source and the source itself for 0 degrees;
		// otherwise a new bitmap, with the caller still owning and recycling the source.
		if (source == null || source.isRecycled()) {  //sanity check
			return null;
		}
		if (degrees == 0) {
			return source;
		}
		Matrix m = new Matrix();
		m.preRotate((float) degrees);
		Bitmap dstBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m,
				true);
		Log.d(TAG, String.format("rotateBitmap - oriW:%1$d oriH:%2$d w:%3$d h:%4$d", source.getWidth(),
				source.getHeight(), dstBitmap.getWidth(), dstBitmap.getHeight()));
		return dstBitmap;
	}

	/**
	 * Takes an image file path despite the parameter name and delegates to ImageUtils with the
	 * hosting activity.
	 */
	public Bitmap createThumbnail(String mInstanceFolder) {
		return ImageUtils.createThumbnail(app, mInstanceFolder);
	}

	@Override
	public void hideNoPrintView(String printType) {
		if (mSelectButton != null) {
			this.removeView(mSelectButton);
		}
		if (mCaptureButton != null) {
			this.removeView(mCaptureButton);
		}
		if (mSketchButton != null) {
			this.removeView(mSketchButton);
		}

		if (findViewById(R.id.bottom_line) != null) {
			View bottomLine = findViewById(R.id.bottom_line);
			bottomLine.setVisibility(View.VISIBLE);

			if (findViewById(R.id.btnGrp) instanceof LinearLayout) {
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bottomLine.getLayoutParams();
				LinearLayout btnGrp = (LinearLayout) findViewById(R.id.btnGrp);
				LinearLayout.LayoutParams btnGrpParams = (LinearLayout.LayoutParams) btnGrp.getLayoutParams();
				btnGrpParams.height = layoutParams.height;
			}
		}
	}

	/**
	 * Pins the camera intent to the question's configured camera app only when that package is
	 * installed; otherwise any camera app may answer.
	 */
	private void setCameraPackage(Intent i, FormEntryPrompt mFormEntryPrompt) {
		if (!StringUtils.isNullOrEmpty(mFormEntryPrompt.getCameraApp())) {
			Context context = getContext();
			String camPackageName = CommonUtils.getInstance().getPackageName(context, mFormEntryPrompt.getCameraApp());
			if (CommonUtils.getInstance().isPackageInstalled(camPackageName, context)) {
				Log.d(TAG, "setCameraPackage: " + camPackageName);
				i.setPackage(camPackageName);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
	                                       int[] grantResults) {
		boolean bPermGranted = (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
		Log.d(TAG, "onRequestPermissionsResult bPermGranted:" + bPermGranted);
		if(bPermGranted) captureImage();
	}

	/**
	 * Splits the compass into eight 45-degree sectors with N spanning the wrap at 0 and 360;
	 * shared boundaries go to the earlier branch. For example 34 gives "NE", 90 "E", 200 "S" and
	 * 350 "N"; values outside 0 to 360 give "?".
	 */
	public String convertDegreeToCardinalDirection(int heading) {
		String pPos = "?";
		if ((heading >= 348.75 && heading <= 360) || (heading >= 0 && heading <= 33.75)) {
			pPos = "N";
		} else if (heading >= 33.75 && heading <= 78.75) {
			pPos = "NE";
		} else if (heading >= 78.75 && heading <= 123.75) {
			pPos = "E";
		} else if (heading >= 123.75 && heading <= 168.75) {
			pPos = "SE";
		} else if (heading >= 168.75 && heading <= 213.75) {
			pPos = "S";
		}else if (heading >= 213.75 && heading <= 258.75) {
			pPos = "SW";
		}else if (heading >= 258.75 && heading <= 303.75) {
			pPos = "W";
		}else if (heading >= 303.75 && heading <= 348.75) {
			pPos = "NW";
		}
		return pPos;
	}

    public void setRouteImage(Uri routeImage, String routeName) {

    }
}
