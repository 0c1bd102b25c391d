package com.renvorio.doforms.android.tablet.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import com.renvorio.doforms.android.activities.HoneywellActivity;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {
	private final static String t;
	
	private boolean isKeyBoardVisible = false;
	protected AlertDialog mAlertDialog;
	View.OnFocusChangeListener insideWidgetListener;
	public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;
										    
	boolean bNeedImmediateToast;
	Hashtable<String, Integer> inputTypeHeight;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(t, "onActivityResult START");
		// Skipping is turned off while the parent handles the result so focus changes caused by
		// that work are not treated as navigation; it is turned back on at the end.
		setAllowSkip(false);
		if (HoneywellActivity.isHoneywellDevice()) {
			questionViewChangeListener.setEnable(true);
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Request code 13 is the keyboard-height probe; a positive height is cached per input type
		// so later layouts can reserve that space.
		if (resultCode == Activity.RESULT_OK && requestCode == 13) {
			int keyHeight = intent.getIntExtra("keyboard height", 0);
			int inputType = intent.getIntExtra("input type", 0);
			Log.d(t, "onActivityResult inputType:" + inputType + ", height:" + keyHeight);
			if (keyHeight > 0) {
				// The input type is stored as a String key, so lookups must use String.valueOf of
				// the same int or they will miss.
				inputTypeHeight.put(String.valueOf(inputType), keyHeight);
				showMenuPopup();
				Log.i(t, "onActivityResult force show keyboard");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			    
			} else {
				Log.i(t, "onActivityResult force show keyboard 2 and hideMenuPopup SDK:" + Build.VERSION.SDK_INT);
				// On SDK 26 and above the menu popup stays shown when no height came back; only
				// older versions hide it before forcing the keyboard.
				if (Build.VERSION.SDK_INT < 26) {
					hideMenuPopup();
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
			} 
		}
		setAllowSkip(true);
		Log.d(t, "onActivityResult END");
    	
	}

	@Override
	protected void onPause() {
		Log.d(t, "onPause isFinishing():" + isFinishing() + ", isDetectKeyboadHeight():" + isDetectKeyboadHeight() +", isKeyBoardVisible: " + isKeyBoardVisible);
		if (isDetectKeyboadHeight()) {
			// While the keyboard-height probe runs, pausing skips all focus and keyboard teardown
			// and runs the parent's resume path instead, so the form stays in its current
			// interactive state.
			super.onResume(); //Directly call parent's onResume()
			Log.d(t, "onPause END: " + isDetectKeyboadHeight());
			return;
		}
		stopDetectANR();
		bNeedImmediateToast = false;
		questionViewChangeListener.setEnable(false);
		if (!mbSingleWidget && isKeyBoardVisible ) {
			
			// With no current view, focus is looked up inside the inside-widget container instead.
			View currFocus = mCurrentView == null?
					((doFormsLinearLayout)findViewById(R.id.inside_widget_container)).findFocus(): mCurrentView.findFocus();
			
			Log.d(t, "onPause currFocus:" + currFocus);
			
			if (currFocus instanceof EditText 
					|| currFocus instanceof NumberPicker 
					|| (currFocus != null && currFocus.getClass().getName().equals("android.widget.NumberPicker")) 
					|| currFocus instanceof IFormViewQuestionWidget) {
				Log.d(t, "onPause clear focus and hide keyboard: " + currFocus);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
				hideMenuPopup();
				// When finishing, focus is not moved because the views are about to go away.
				if (!isFinishing()) {
					setAllowSkip(false);
					doFormsLinearLayout insideWidgetContainer = (doFormsLinearLayout)findViewById(R.id.inside_widget_container);
					// The focus listener is detached while focus moves to the container so this
					// forced move does not trigger the listener's handling, then it is reattached.
					insideWidgetContainer.setOnFocusChangeListener(null);
					insideWidgetContainer.requestFocus();
					insideWidgetContainer.setOnFocusChangeListener(insideWidgetListener);
					setAllowSkip(true);
				}
				
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(t, "onDestroy()");
		// The parent is destroyed first; the cleanup below is wrapped so a failure in it is only
		// logged.
		super.onDestroy();
		try {
			stopDetectANR();
			Button upBtn = (Button)findViewById(R.id.bottom_menu_controlling_button_up);
			Button downBtn = (Button)findViewById(R.id.bottom_menu_controlling_button_down);
			if(downBtn != null) {
				// Clearing the drawable callback and background drops the references from the
				// buttons' backgrounds back to their views.
				downBtn.getBackground().setCallback(null);
				downBtn.setBackgroundDrawable(null);
			}
			if(upBtn != null) {
				upBtn.getBackground().setCallback(null);
				upBtn.setBackgroundDrawable(null);
			}
			
			// The form definition is serialized only if a save task exists.
			if(mSaveToDiskTask != null) {
				Log.d(t, "onDestroy() - serializeFormDef"); 
				serializeFormDef();
			}
		} catch (Exception e) {
			Log.e(t, "onDestroy error !");
			e.printStackTrace();
		}
	}
	
	private Bitmap getScreenViewBitmap(View v) {
		v.setDrawingCacheEnabled(true);
		v.buildDrawingCache(true);
		// A copy is taken before the drawing cache is disabled, since disabling it releases the
		// cached bitmap.
		Bitmap createBitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false); // clear drawing cache
		Log.i(t, "getScreenViewBitmap thumbnail Path :" + createBitmap);
		if(createBitmap != null) {
			Bitmap cropScrollBars = cropScrollBars(createBitmap);
			// The uncropped copy is recycled once the cropped one exists; callers receive only the
			// cropped bitmap.
			createBitmap.recycle();
			return cropScrollBars;
		}
		return createBitmap;
	}

	private Bitmap cropScrollBars(Bitmap b) {
		Matrix m = new Matrix();
		m.postScale(1, 1); // you can use it for scale
		Bitmap bfinal = null;
		try {

			// Trims 10 pixels from the right and bottom edges to drop the scroll bars; a 480x800
			// capture becomes 470x790. Bitmaps 10 pixels or smaller in either size make this
			// throw, which is caught, and null is returned.
			bfinal = Bitmap.createBitmap(b, 0, 0, b.getWidth() - 10, b.getHeight() - 10, null,
					false);

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return bfinal;
	}

	@Override
	protected void onResume() {
		Log.d(t, "onResume: "+ mbSingleWidget);
		// Matches the early return in onPause: the probe's resume only resets the flag, so the
		// delayed focus restore and header refresh do not run twice.
		if (isDetectKeyboadHeight()) {
			super.onResume(); //Directly call parent's onResume()
			Log.d(t, "onResume END: "+ isDetectKeyboadHeight());
			setDetectKeyboadHeight(false);
			return;
		}
		
		FormEntryController mFormEntryController = ((FormEntryController)this.mFormEntryController);
		 bNeedImmediateToast = true;
		 questionViewChangeListener.setEnable(true);
		 
		 super.onResume();
		 boolean singleWidget = mbSingleWidget;
		 
		 if(mFormEntryModel != null) {
			 final FormIndex formIndex = mFormEntryModel.getFormIndex();
			 if(mFormEntryModel.getForm().getChild(formIndex) instanceof QuestionDef 
					 && !formIndex.isBeginningOfFormIndex() && !formIndex.isEndOfFormIndex()) {
				if(!mbSingleWidget) {
					// Focus is restored after a 1000 ms delay and the form index is read again
					// when it runs, so it uses the index current at that time rather than the one
					// seen at resume.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							try {
								final FormIndex formIndex = mFormEntryModel.getFormIndex();
								FormEntryPrompt formEntryPrompt = new FormEntryPrompt(
										mFormEntryModel.getForm(), formIndex);
								if (formEntryPrompt.isHideKeyboard()) {
									Log.i(t,
											"onResume request focus and HIDE keyboard");

									setSelectedIntactByFormIndex(
											formIndex, 1000, false);
								} else {
									setSelectedIntactByFormIndex(formIndex,
											1000);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1000);
				}
			}
		}
		CommonUtils.getInstance().setdoFormsHeader(this);
		setStatusTitle();
	}
	

	@Override
	protected void createQuitDialog() {
		saveScoreCardComment(false);
		// The current focused answer is saved with skipping disabled so saving does not move to
		// another question.
		setAllowSkip(false);
		saveCurrentFocusAnswer(false);
		setAllowSkip(true);
		
		// Non-scalable layouts use the parent dialog unchanged.
		if(!CommonUtils.getInstance().isScalableUI(this)) {
			super.createQuitDialog();
			return;
		}
	
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.exit_form_title));
		String html = "";
		if(CommonUtils.getInstance().isHubTruck(this)) {
			mAlertDialog.setMessage(getString(R.string.hubtruck_entry_exit_confirm));
			mAlertDialog.setCancelable(false);
			DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					if (i == AlertDialog.BUTTON_POSITIVE) {
						Log.i(t, "onClick hubtruck exit");
						cleanUpTempForm();
						finish();
					} 
				}
			};
			 html = "<font><b>" + getString(R.string.yes) + "</b></font>";
			mAlertDialog.setButton(Html.fromHtml(html), quitListener);
			mAlertDialog.setButton2(getString(R.string.cancel), quitListener);
		} else if(isRetrieveReadOnly() || isBayadaReadOnlyRecord()) {
			mAlertDialog.setMessage(getString(R.string.retrieve_read_onnly_confirm_exit));
			mAlertDialog.setCancelable(false);
			DialogInterface.OnClickListener cancelListener =  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int i) {
					switch (i) {
					case AlertDialog.BUTTON_POSITIVE: // yes
						cleanUpTempForm();
						if(CommonUtils.getInstance().isRetrieveRecord(mInstancePath)) {
							createDeleteLockRecordDialog();
						} else {
							finish();
						}
						break;
					}
				}
			};
			html = "<font><b>" + getString(R.string.yes) + "</b></font>";
			mAlertDialog.setButton(Html.fromHtml(html), cancelListener);
			mAlertDialog.setButton3(getString(R.string.no), cancelListener);
		} else { 
			mAlertDialog.setMessage(getString(R.string.exit_form_confirm_save));
			mAlertDialog.setCancelable(false);
			DialogInterface.OnClickListener FinalUpdateListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int i) {
					switch (i) {

					case AlertDialog.BUTTON_POSITIVE: // save
						Log.i(t, "onClick exit[1/2]_button - YES");
						createSaveAndExitDialog();
						break;
					case AlertDialog.BUTTON_NEUTRAL: // do not save
						createExitWithoutSavingDialog();
						break;
					}
				}
			};
			html = "<font><b>" + getString(R.string.yes) + "</b></font>";
			mAlertDialog.setButton(Html.fromHtml(html), FinalUpdateListener);
			mAlertDialog.setButton2(getString(R.string.cancel), FinalUpdateListener);
			mAlertDialog.setButton3(getString(R.string.no), FinalUpdateListener);
		}
		
		mAlertDialog.show();
		// On SDK 28 and above the message is set again after 100 ms with a trailing newline and
		// tab added. The non-read-only message is also used for the hub-truck dialog.
		if (Build.VERSION.SDK_INT >= 28) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if(isRetrieveReadOnly() || isBayadaReadOnlyRecord()) {
						mAlertDialog.setMessage(getString(R.string.retrieve_read_onnly_confirm_exit)+ "\n\t");
					} else {
						mAlertDialog.setMessage(getString(R.string.exit_form_confirm_save)+ "\n\t");
					}
				}
			}, 100);
		}
	}
	
	protected void createDeleteLockRecordDialog() {
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.lock_encrypt_delete_confirm_title));
		mAlertDialog.setMessage(getString(R.string.lock_encrypt_delete_confirm));
		DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				if (i == DialogInterface.BUTTON_POSITIVE) {
					deleteSelectedFiles();
				}
				// The activity finishes whichever button is pressed; only Yes deletes the selected
				// files.
				finish();
			}
		};
		mAlertDialog.setCancelable(false);
		mAlertDialog.setButton(getString(R.string.yes), dialogYesNoListener);
		mAlertDialog.setButton2(getString(R.string.no), dialogYesNoListener);
		mAlertDialog.show();
	}
	

	public void cleanUpTempForm() {
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.open();
		Cursor fileCursor = null;
		try {
			fileCursor = fda.fetchFilesByPath(mInstancePath,
					null);
			if (fileCursor != null && fileCursor.getCount() > 0) {
				String status = fileCursor.getString(fileCursor.getColumnIndex("status"));
				String type = fileCursor.getString(fileCursor.getColumnIndex("type"));
				
				Log.i(t, "cleanUpTempForm: Remove from review if no changes are saved. mIsRemoveFromReview: "+mIsRemoveFromReview);
				// A recalled dispatch, a review removal or a temp_invisible record is deleted
				// along with its folder. Any other saved record is restored from its instance
				// file, and its media and backup are discarded.
				if((status != null && status.equals("dispatch_recalled")) || mIsRemoveFromReview || "temp_invisible".equals(type)) {	
					if (fda.deleteFile(mInstancePath, null)) {
						// Keeps everything up to and including the last slash, giving the
						// instance's folder.
						String path = mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1);
						FileUtils.deleteFolder(path);
						
						cleanUpInternalFiles(path);
					}
					Log.i(t, "cleanUpTempForm delete recalled-record: " + mInstancePath
							+ ", succ:" + mInstancePath); 
				} else {
					FormLoaderTask.importData(mInstancePath,
							mFormEntryController);
					// Delete media information
					cleanUpMediaFiles();				
					Log.i(t, "prevously saved");
					deleteBackupInstance();
				}
			} else {
				// With no database row the instance was never saved, so its folder and any
				// media-store images under it are removed.
				String path = mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1);
				// Remove the images stored under this folder from the media content provider.
				try {
					String selectImage = MediaStore.Images.Media._ID;
					String[] selectionArgs = new String[] { selectImage };
					String where = MediaStore.Images.Media.DATA
							+ " like '%" + path.replace("'","''") + "%'";
					Cursor imageCursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							selectionArgs, where, null, null);
					int totalMatchCount = 0;
					try {
						// A null cursor throws here; that exception is caught below, and the
						// folder is still deleted afterwards.
						if (imageCursor.getCount() > 0) {
							while (imageCursor.moveToNext()) {
								String imageId = imageCursor
										.getString(imageCursor
												.getColumnIndex(MediaStore.Images.Media._ID));
								Uri deleteUri = Uri.withAppendedPath(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										imageId);
								Log.i(t,
										"attempting to delete unused image: " + deleteUri);
								int nameCount = getContentResolver().delete(
										deleteUri, null, null);
								totalMatchCount += nameCount;
							}
						}
					} finally {
						imageCursor.close();
					}
					Log.i(t, "Deleted " + totalMatchCount
							+ " images from content provider");
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				FileUtils.deleteFolder(path);
				cleanUpInternalFiles(path);
			}
		} finally {
			if (fileCursor != null && !fileCursor.isClosed()) {
				fileCursor.close();
			}
			fda.close();
		}
	}
	
	@Override
	protected void createExitWithoutSavingDialog() {
		mAlertDialog = new AlertDialog.Builder(this).create();
		mAlertDialog.setTitle(getString(R.string.exit_form_title));
		mAlertDialog.setMessage(getString(R.string.exit_form_confirm_exit));
		mAlertDialog.setCancelable(false);
		DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int i) {
				if (i == DialogInterface.BUTTON_POSITIVE) {
					cleanUpTempForm();
					finish();
				}  // else default (Button_negative - cancel) 
			}
		};
		mAlertDialog.setButton(getString(R.string.yes), dialogYesNoListener);
		mAlertDialog.setButton2(getString(R.string.cancel), dialogYesNoListener);
		mAlertDialog.show();
		if (Build.VERSION.SDK_INT >= 28) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mAlertDialog.setMessage(getString(R.string.exit_form_confirm_exit)+ "\n\t");
				}
			}, 100);
		}
	}
	
	@Override
	protected void createSaveExitDialog(boolean saveStatus) {
		super.createSaveExitDialog(saveStatus);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the layout mode and page so they can be restored after the activity is recreated.
		outState.putBoolean("single widget", this.mbSingleWidget);
		outState.putInt("current page", this.mCurrentPage);
	}
	
}
