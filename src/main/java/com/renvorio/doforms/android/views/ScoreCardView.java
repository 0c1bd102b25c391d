/*
 * Renders one row of a score card table as a horizontal RadioGroup. A header row shows each
 * choice's caption or a cached image, and a question row shows one centered radio button (single
 * choice) or check box (multiple choice) per choice, then an optional comment column. Answers come
 * in through the constructor and setAnswer, which raise isSettingAnswer so that checks made by
 * code notify no one, and go out through getAnswer as select-one or select-multi data. User check
 * changes reach the registered listeners in order through a collection object, while comment focus
 * and clicks go to a single separate listener. Header images missing from the cache are fetched by
 * a background task.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class ScoreCardView extends RadioGroup {
	private static final String LOG_TAG = "ScoreCardView";

	/**
	 * Static, so all instances share it. The first SelectButtonDrawable2 creates it; it is keyed
	 * by drawable resource id and its size is counted in kilobytes.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Id of the radio button last known to be checked, or -1. The id equals the choice index. It
	 * detects a second tap on the same button when unchecking is allowed, and it restores the
	 * choice when the row is read-only.
	 */
	private int mRadioChecked = -1;
	/**
	 * Only 2 and 3 build buttons; with any other value the row stays empty and getAnswer returns
	 * null.
	 */
	private int mScoreCardType = 0;
	/**
	 * Index i matches radio id i, or check box id i + CHECKBOX_ID, and, before the comment cell,
	 * child position i.
	 */
	private Vector<SelectChoice> mItems;
	private FormIndex mFormIndex = null;
	private FormEntryPrompt mFormEntryPrompt = null;

	private doFormsEditText mCommentEditText = null;
	private boolean bHeader = false;
	/**
	 * Constants compared with bHeader in isHeader.
	 */
	public static boolean HEADER_ROW = true;
	public static boolean QUESTION_ROW = false;
	/**
	 * Raised while code sets or clears answers, so the change callbacks skip notifying listeners.
	 */
	private boolean isSettingAnswer = false;

	int mTextColor;
	boolean bShadedHeading;

	/**
	 * Receives check changes and passes them on to the listeners added with
	 * setOnScoreCardChangeListener.
	 */
	private OnScoreCardChangeListenerCollection listenerScoreCardCollector;
	/**
	 * Single listener for comment focus and clicks, set by setOnScoreCardCommentChangeListener; it
	 * stays null until then.
	 */
	OnScoreCardChangeListener listenerCommentChange;

	// implement something similar to RadioButtonListener without using RadioButton or CheckBox
	public interface OnScoreCardChangeListener {
		boolean onCheckedChanged(ScoreCardView s);
		void onClick(View v);
		public void onCommentChanged(doFormsEditText s, boolean hasFocus);
	}
	/**
	 * Calls the listeners in the order they were added. Its onClick and onCommentChanged do
	 * nothing, since comment events use the separate comment listener.
	 */
	public class OnScoreCardChangeListenerCollection implements OnScoreCardChangeListener {
		private ArrayList<OnScoreCardChangeListener> listeners;
		public OnScoreCardChangeListenerCollection()  {
			listeners = new ArrayList<OnScoreCardChangeListener>();
		}
		public void addScoreCardChangeListener(OnScoreCardChangeListener l)  {
			listeners.add(l);
		}
		@Override
		public boolean onCheckedChanged(ScoreCardView s) {
			// stop notifying as soon as a listener returns false
			for (OnScoreCardChangeListener l : listeners)  {
				boolean ret  = l.onCheckedChanged(s);
				if (ret == false) {
					break;
				}
			}
			// Returns true whether or not the loop stopped early.
			return true;
		}
		@Override
		public void onClick(View view) {
		}
		@Override
		public void onCommentChanged(doFormsEditText s, boolean hasFocus) {
		}
	}

	/**
	 * Children are built at once. buildView gets the header flag as a parameter, so setting the
	 * field afterwards does not change what is built.
	 */
	public ScoreCardView(Context context, FormEntryPrompt prompt,
			FormEntryPrompt commentPrompt, boolean bShadedHeading,
			int textColor, boolean bHeader) {
		super(context);
		this.mTextColor = textColor;
		this.bShadedHeading = bShadedHeading;
		this.listenerScoreCardCollector = new OnScoreCardChangeListenerCollection();
		buildView(prompt, commentPrompt, bHeader);
		this.bHeader = bHeader;

	}

	public boolean isHeader() {
		return bHeader == HEADER_ROW;
	}

	/**
	 * Passes the selected state on to the text view linked by setSelectedText, so an outside label
	 * follows this row's selection.
	 */
	@Override
	public void setSelected(final boolean selected) {
		super.setSelected(selected);
		if (mSelectedTextView != null) {
			mSelectedTextView.setSelected(selected);
		}
	}

	TextView mSelectedTextView;

	public void setSelectedText(TextView textView) {
		mSelectedTextView = textView;
	}

	public boolean isRelevant() {
		// Reads relevance from the prompt stored by buildView, cast to TreeElement.
		return ((TreeElement) mFormEntryPrompt.getFormElement()).isRelevant();
	}

	/**
	 * Adds one cell per choice, then the comment column, in that order. For type 2 the single
	 * answer value is matched against each choice value; for type 3 each choice is checked against
	 * every selection in the answer vector.
	 */
	public void buildView(final FormEntryPrompt prompt, FormEntryPrompt comment, final boolean bHeader) {
		mFormEntryPrompt = prompt;
		this.setOrientation(RadioGroup.HORIZONTAL);

		mItems = prompt.getSelectChoices();
		mFormIndex = prompt.getIndex();

		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// control type 2 allows only one column to be selected (radio), type 3 multiple columns (checkbox)
		mScoreCardType = prompt.getControlType();

		// With no choices, or any other control type, no child is added, though mItems and
		// mFormIndex are already set.
		if (prompt.getSelectChoices() == null
				|| mScoreCardType != 2 && mScoreCardType != 3) {
			return;

		} else if (mScoreCardType == 2) {
			// s stays null when there is no answer, so equals(s) matches no choice and nothing
			// starts checked.
			String s = null;
			if (prompt.getAnswerValue() != null) {
				s = ((Selection) prompt.getAnswerValue().getValue()).getValue();
			}

			for (int i = 0; i < mItems.size(); i++) {
				if (bHeader) {
					TextView tv = (TextView) inflater.inflate(R.layout.tablet_fixed_table_scorecard_cell_header, null,
							true);
					tv.setTextAppearance(getContext(), R.style.TabletQuestionText);
					tv.setTextColor(mTextColor);
					tv.setText(CommonUtils.getInstance().fromHtml(mItems.get(i).getCaption()));
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					
					// A header cell with a bitmap link shows the cached image. On a cache miss,
					// setHeaderBitmap starts a download and this build falls back to the caption
					// text.
					String bitmap = mItems.get(i).getBitmapLink();
					if (bitmap == null || bitmap.equals("")) {
						this.addView(tv);
						continue;
					}
					ImageView iv = new ImageView(this.getContext());
					String caption = CommonUtils.getInstance().fromHtml(mItems.get(i).getCaption()).toString();
					boolean exists = setHeaderBitmap(iv, bitmap, caption, true);
					if (exists) {
						Resources res = getContext().getResources();
						// Vertical padding only, taken from a dimension resource, with
						// CENTER_INSIDE scaling so the image is never enlarged beyond the cell.
						int value = (int) res.getDimension(R.dimen.shading_half_padding);
						iv.setPadding(0, value, 0, value);
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						this.addView(iv);
					} else
						this.addView(tv);
				} else {
					// The radio id equals the choice index i; getAnswer uses the checked id
					// directly as an index into mItems.
					RadioButtonCenter rb = new RadioButtonCenter(getContext(), null);
					rb.setId(i);
					rb.setEnabled(!prompt.isReadOnly());
					rb.setFocusable(!prompt.isReadOnly());

					// RadioGroup watches children once they are added, so checking after addView
					// records this button as the group's checked id.
					this.addView(rb);
					if (mItems.get(i).getValue().equals(s)) {
						rb.setChecked(true);
						mRadioChecked = i;
					}
					
					rb.setEnabled(!prompt.isReadOnly());
					// A second tap on the checked button clears the group. Example: mRadioChecked
					// is 2 and button 2 is tapped, so c is 2, they match, the check is cleared and
					// -1 is stored; tapping button 3 instead stores 3.
					if (prompt.isAllowUncheck()) {
						rb.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								int c = getCheckedRadioButtonId();
								Log.i(LOG_TAG, "onClick: " + mRadioChecked + "-" + c);
								if (mRadioChecked == c) {
									clearCheck();
									mRadioChecked = -1;
								} else {
									mRadioChecked = c;
								}
							}
						});
					}
				}
			}

			addCommentColumn(inflater, comment, bHeader);
			// Attached only after all buttons exist and the initial answer is checked, so building
			// the row notifies no one.
			setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
                    Log.i(LOG_TAG, "onCheckedChanged RadioGroup:mFormIndex:" + mFormIndex + ", isSettingAnswer: " + isSettingAnswer);
					// When read-only, re-checks the stored button and so reverts any change.
					if (mRadioChecked != -1 && prompt.isReadOnly()) {// if read-only
						check(mRadioChecked);
					}
					if (!isSettingAnswer) {
						// Posting moves the notification to a later turn of this thread's message
						// loop, after the group has finished changing its checked state.
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								listenerScoreCardCollector.onCheckedChanged(ScoreCardView.this);
							}
						});
					}
				}

			});
		} else if (mScoreCardType == 3) {
			// retrieve answers from main prompt
			Vector<Selection> vTmp = new Vector<Selection>();
			// The cast assumes that a type 3 answer value is a Vector of Selection.
			if (prompt.getAnswerValue() != null) {
				vTmp = (Vector<Selection>) prompt.getAnswerValue().getValue();
			}

			for (int i = 0; i < mItems.size(); i++) {
				if (!bHeader) {
					CheckBoxCenter cb = new CheckBoxCenter(getContext(), null);
					// getAnswer finds each box by this offset id; for example, choice 2 gets id
					// 102.
					cb.setId(i + CHECKBOX_ID);
					cb.setEnabled(!prompt.isReadOnly());// if readOnly=true, unable to click on

					cb.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

					// A box starts checked when its value equals any selection in the answer. Its
					// listener is attached afterwards, so this initial state notifies no one.
					for (int j = 0; j < vTmp.size(); j++) {
						if (mItems.get(i).getValue().equals(vTmp.elementAt(j).getValue())) {
							cb.setChecked(true);
							break;
						}
					}

					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
	                        Log.i(LOG_TAG, "onCheckedChanged Checkbox:mFormIndex:" + mFormIndex + ", isSettingAnswer: " + isSettingAnswer);
							// Unlike the radio path, this notifies at once, with no Handler post.
							if (!isSettingAnswer) {
								listenerScoreCardCollector.onCheckedChanged(ScoreCardView.this);
							}
						}
					});

					this.addView(cb);
				} else {
					TextView tv = (TextView) inflater.inflate(R.layout.tablet_fixed_table_scorecard_cell_header, null,
							true);
					tv.setTextAppearance(getContext(), R.style.TabletQuestionText);
					tv.setTextColor(mTextColor);
					tv.setText(CommonUtils.getInstance().fromHtml(mItems.get(i).getCaption()));
					tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					this.addView(tv);
				}
			}

			addCommentColumn(inflater, comment, bHeader);

		}

	}

	/**
	 * Adds a last cell only when a comment prompt exists. In a header row it is a label showing
	 * the comment's long text, or the string resource when that text is empty. In a question row
	 * it is an edit field bound to the comment's form index.
	 */
	private void addCommentColumn(LayoutInflater inflater, FormEntryPrompt comment, boolean bHeader) {
		if (comment == null) {
			return;
		}
		if (bHeader) {
			TextView tv = (TextView) inflater.inflate(R.layout.tablet_fixed_table_scorecard_cell_header, null, true);
			tv.setTextAppearance(getContext(), R.style.TabletQuestionText);
			tv.setTextColor(mTextColor);
			String s = getContext().getResources().getString(R.string.score_card_comment);
			tv.setText(s);
			String longText = comment.getLongText();
			if (longText != null && !longText.equals("")) {
				tv.setText(CommonUtils.getInstance().fromHtml(longText));
			}
					
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			this.addView(tv);

		} else {// question row
			// Kept in mCommentEditText so that getCommentEditText and clearCommentAnswer can reach
			// it.
			mCommentEditText = (doFormsEditText) inflater.inflate(R.layout.tablet_fixed_table_edit_cell, null, true);
			mCommentEditText.setBackgroundDrawable(getContext().getResources().getDrawable(
					R.drawable.tablet_scoretable_edit_text_cell_border));

			int padding = (int) getContext().getResources().getDimension(R.dimen.table_edit_text_padding);
			mCommentEditText.setPadding(padding, padding, padding, padding);

			mCommentEditText.setFormIndex(comment.getIndex());
			mCommentEditText.setText(comment.getAnswerText());
			mCommentEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					Log.i(LOG_TAG, "buildScoreCard onFocusChange v:" + v + ": focus:" + hasFocus);
					// Unlike the click handler, this call does not check for null, so the comment
					// listener has to be set before the field can gain focus.
					listenerCommentChange.onCommentChanged((doFormsEditText) v, hasFocus);
				}
			});
			mCommentEditText.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(LOG_TAG, "onClick , isFocused()" + ScoreCardView.this.isFocused());
					if (listenerCommentChange != null) {
						listenerCommentChange.onClick(mCommentEditText);
					}
				}
			});
			mCommentEditText.setGravity(Gravity.LEFT);
			this.addView(mCommentEditText);
			// Read-only comments keep their text, but the field cannot be clicked, focused or
			// long-pressed.
			if (comment.isReadOnly()) {
				mCommentEditText.setClickable(false);
				mCommentEditText.setFocusable(false);
				mCommentEditText.setLongClickable(false);

			}

			mCommentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView view, int actionId, KeyEvent arg2) {
					Log.i(LOG_TAG, "mCommentEditText onEditorAction view:" + view + ": actionId:" + actionId + " : event:" + arg2);

					boolean ret = false;
					// The Next action only hides the keyboard and consumes the event, so focus
					// does not move on. Other actions return false and get default handling.
					if (actionId == EditorInfo.IME_ACTION_NEXT) {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						ret = true;
					}
					return ret;
				}
			});
			// Replaces any filters set by the layout with the single filter from StringUtils.
			mCommentEditText.setFilters(new InputFilter[] { StringUtils.getInputFilterForKXmlSerializer(getContext()) });
		}
	}
	public void cleanUp () {
		
	}

	// clicks on the row itself are ignored
	@Override
	public void setOnClickListener(OnClickListener l) {
	}
	
	public doFormsEditText getCommentEditText() {
		return mCommentEditText;
	}

	/**
	 * Unchecks every button while isSettingAnswer is raised, so no listener fires. The comment
	 * text is left as it is; clearCommentAnswer handles that.
	 */
	public void clearAnswer() {
		isSettingAnswer = true;

		mRadioChecked = -1;
		if (mScoreCardType == 2) {
			clearCheck();
		} else if (mScoreCardType == 3) {
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof CheckBox) {
					CheckBox c = (CheckBox) getChildAt(i);
					c.setChecked(false);
				}
			}
		}
		isSettingAnswer = false;
	}
	
	public void clearCommentAnswer() {
		if (mCommentEditText != null)
			mCommentEditText.setText("");
	}

	/**
	 * Re-applies the prompt's answer to the existing children without rebuilding them. For type 2,
	 * radio child i is matched against mItems[i]. For type 3, every box is cleared first and then
	 * rechecked if its choice appears among the selections.
	 */
	@SuppressWarnings("unchecked")
	public void setAnswer(final FormEntryPrompt prompt ) {
		isSettingAnswer = true;
		mItems = prompt.getSelectChoices();
		if (mScoreCardType == 2) {
			String s = null;
			if (prompt.getAnswerValue() != null) {
				s = ((Selection) prompt.getAnswerValue().getValue()).getValue();
			}
			mRadioChecked = -1;
			clearCheck();
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof RadioButton) {
					RadioButton r = (RadioButton) getChildAt(i);
					if (mItems.get(i).getValue().equals(s)) {
						r.setChecked(true);
						mRadioChecked = i;
					}
				}
			}
			
		} else if (mScoreCardType == 3) {
			// retrieve answers from main prompt
			Vector<Selection> vTmp = new Vector<Selection>();
			if (prompt.getAnswerValue() != null) {
				vTmp = (Vector<Selection>) prompt.getAnswerValue().getValue();
			}

			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof CheckBox) {
					CheckBox c = (CheckBox) getChildAt(i);
					c.setChecked(false);

					for (int j = 0; j < vTmp.size(); j++) {
						if (mItems.get(i).getValue().equals(vTmp.elementAt(j).getValue())) {
							c.setChecked(true);
							break;
						}
					}
				}
			}
		}
		isSettingAnswer = false;
	}

	/**
	 * Type 2 maps the checked id to a choice: id 1 gives SelectOneData holding the value of
	 * mItems[1], and no check gives null. Type 3 collects the values of checked boxes in choice
	 * order and returns null rather than an empty selection when none is checked. Any other type
	 * returns null.
	 */
	public IAnswerData getAnswer() {
		if (mScoreCardType == 2) {
			int i = this.getCheckedRadioButtonId();
			if (i == -1) {
				return null;
			}
			String vo = mItems.elementAt(i).getValue();
			return new SelectOneData(new Selection(vo));
		} else if (mScoreCardType == 3) {
			Vector<Selection> vc = new Vector<Selection>();
			for (int i = 0; i < mItems.size(); i++) {
				CheckBox cb = (CheckBox) findViewById(i + CHECKBOX_ID);
				if (cb.isChecked()) {
					Selection s = new Selection(mItems.get(i).getValue());
					vc.add(s);
				}
			}

			if (vc.size() == 0) {
				return null;
			} else {
				return new SelectMultiData(vc);
			}
		} else {
			return null;
		}
	}

	public FormIndex getFormIndex() {
		return mFormIndex;
	}

	public void setFormIndex(FormIndex index) {
		mFormIndex = index;
	}

	public void setOnScoreCardChangeListener(OnScoreCardChangeListener ocl) {
		this.listenerScoreCardCollector.addScoreCardChangeListener(ocl);
	}

	/**
	 * Lower bound, in pixels, applied to a button's laid-out width and height before its drawable
	 * is sized.
	 */
	private int itemMinSize = 50;

	public int getItemMinSize() {
		return itemMinSize;
	}

	public void setItemMinSize(int itemMinSize) {
		this.itemMinSize = itemMinSize;
	}

	public void setOnScoreCardCommentChangeListener(OnScoreCardChangeListener ocl) {
		listenerCommentChange = ocl;
	}

	/**
	 * Measures a throwaway text view with the TabletStringWidgetText style and unbounded specs.
	 * The measured height sizes the button drawable in improved speed mode.
	 */
	public int getSelectButtonHeight() {
		TextView txt = new TextView(getContext());
		String s = "dp";
		txt.setText(s);
		txt.setTextAppearance(this.getContext(), R.style.TabletStringWidgetText);
		txt.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		return txt.getMeasuredHeight();
	}

	/**
	 * Looks up a bitmap under the hash HintImageView gives for the link. On a hit, it shows the
	 * bitmap at its intrinsic size and returns true. On a miss, it starts DownloadTask when
	 * download is set and returns false.
	 */
	private boolean setHeaderBitmap(ImageView iv, String bitmapLink, String caption, boolean download) {
		String fileName = HintImageView.getMd5Hash(bitmapLink);
		Bitmap bmp = ImageUtils.getSelectBitmap(getContext(), fileName);
		Log.i(LOG_TAG, "setHeaderBitmap " + fileName + ", link: " + bitmapLink + ", bmp:" + bmp);
		boolean exists = true;
		if (bmp != null) {
			Drawable d = new BitmapDrawable(getResources(), bmp);
			int h = d.getIntrinsicHeight();
			int w = d.getIntrinsicWidth();
			d.setBounds(0, 0, w, h);
			Log.i(LOG_TAG, "setHeaderBitmap setBounds w:" + w + ", h:" + h);
			iv.setImageDrawable(d);
		} else {
			// image is not cached yet, fetch it in the background
			if (download) {
				new DownloadTask().execute(new String[] { bitmapLink });
			}
			exists = false;
		}
		return exists;
	}

	/**
	 * Saves the image as HINT_IMAGE_PATH plus hash plus .jpg, then registers it with ImageUtils
	 * under the same hash key that setHeaderBitmap reads. A null or blank link returns at once
	 * without doing anything.
	 */
	private class DownloadTask extends AsyncTask<String, Void, Boolean> {
		String bitmapLnk;
		@Override
		protected Boolean doInBackground(String... params) {
			boolean bSuccess = true;
			bitmapLnk = params[0];
			if (bitmapLnk == null)
				return bSuccess;
			try {
				if (bitmapLnk.trim().equals("")) {
					return bSuccess;
				}
				
				final String fileName = HintImageView.getMd5Hash(bitmapLnk);
				FileUtils.createFolder(GlobalConstants.HINT_IMAGE_PATH);
				final String filePath = GlobalConstants.HINT_IMAGE_PATH + fileName
						+ ".jpg";
				
				// Downloads only the part of the link before "&fileName". If that marker is
				// absent, indexOf gives -1, substring throws, and the catch returns false.
				bSuccess = CommonUtils.getInstance().downloadFileToTemp(bitmapLnk.substring(0, bitmapLnk.indexOf("&fileName")),
						filePath, null);
				
				if (bSuccess) {
					ImageUtils.setSelectBitmap(getContext(), filePath, fileName);
					Log.i(LOG_TAG, "DownloadTask bitmap link successfully: " + filePath);
				} else {
					Log.e(LOG_TAG, "DownloadTask bitmap link failed");
				}
			} catch (Exception ex) {
				Log.e(LOG_TAG, "DownloadTask error :");
				ex.printStackTrace();
				return false;
			}
			// The download result only decides what is logged and cached; the task result is true
			// unless an exception was thrown.
			return true;
		}
	}

	/**
	 * Holds the checked, unchecked and pressed bitmaps for the button kind and rescales them in
	 * changeSize to fit the cell. The const fields keep the first scaled set so that they are
	 * never recycled.
	 */
	private class SelectButtonDrawable extends StateListDrawable {
		@SuppressWarnings("unused")
	    private int width = 0 , height = 0;
		private Bitmap bmChecked;
		private Bitmap bmUnChecked;
		private Bitmap bmUnCheckedPressed;
		private Bitmap constChecked;
		private Bitmap constUnChecked;
		private Bitmap constUnCheckedPressed;
		
		public void changeSize(int new_w, int new_h) {
			// width and height stay 0 when the constructor was given neither a check box nor a
			// radio button, so no scaling happens.
			if (width <= 0 || height <=0) {
				Log.d(LOG_TAG, "SelectButtonDrawable - It's not radio or checkbox!");
				return;
			}
			if (new_w < 0 || new_h < 0 || (new_w == 0 && new_h == 0)) {
				Log.d(LOG_TAG, "SelectButtonDrawable - Invalid new size: (" + new_w + ", " + new_h + ")");
				return;
			}
			// Example: the current size is 32x32 and the new size is 32x40. The widths match and
			// the height does not shrink, so nothing changes.
			if (width == new_w && height <= new_h || width <= new_w && height == new_h) {
				Log.d(LOG_TAG, "SelectButtonDrawable - There is no change!");
				return;
			}
			// The smaller ratio keeps the aspect and fits both sides. Example: 32x32 into 48x64
			// gives f_w 1.5 and f_h 2.0, so f is 1.5 and the result is 48x48. If one ratio is 0,
			// the other is used.
			float f_w = (float) new_w / width;
			float f_h = (float) new_h / height;
			float f = (f_w == 0) ? f_h : ((f_h == 0)? f_w : Math.min(f_w, f_h));
			
			Log.d(LOG_TAG, String.format(
					"SelectButtonDrawable - changeSize w:%1$d->%2$d h:%3$d->%4$d f:%5$f",
					width, new_w, height, new_h, f));
			// Compound assignment from a float truncates back to int.
			width *= f; height *= f;
			bmChecked = changeSize(bmChecked, f);
			bmUnChecked = changeSize(bmUnChecked, f);
			bmUnCheckedPressed = changeSize(bmUnCheckedPressed, f);
			// Only the first scaled set is stored as constants. changeSize(Bitmap, float) never
			// recycles these, so later rescales can start from them.
			if (constChecked == null) {
				constChecked = bmChecked;
				constUnChecked = bmUnChecked;
				constUnCheckedPressed = bmUnCheckedPressed;
			}
			// States are added on every resize. StateListDrawable uses the first added entry that
			// matches the current state.
			addState(new int[] { -android.R.attr.state_checked }, new BitmapDrawable(bmUnChecked));
			addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(bmChecked));
			addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(bmUnCheckedPressed));
		}
		
		/**
		 * Scales with filtering. The source is recycled unless createBitmap returned it unchanged
		 * or it is one of the stored constants.
		 */
		private Bitmap changeSize(Bitmap bm, float f) {
			Matrix matrix = new Matrix();
			matrix.setScale(f, f);
			Bitmap ret = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
			ret.setDensity(Bitmap.DENSITY_NONE);
			if (ret == null || ret == bm) {
				return bm;
			}
			if (bm != constChecked && bm != constUnChecked && bm != constUnCheckedPressed) 
				bm.recycle(); 			
			return ret;
		}
		
		
		/**
		 * Decodes the three images for a check box or radio button. The size is taken from the
		 * checked image.
		 */
		public SelectButtonDrawable(CompoundButton button) {
			Resources r = ScoreCardView.this.getResources();
			if (button instanceof CheckBox) {
				bmChecked = BitmapFactory.decodeResource(r, R.drawable.btn_check_on);
				bmUnChecked = BitmapFactory.decodeResource(r, R.drawable.btn_check_off);
				bmUnCheckedPressed = BitmapFactory.decodeResource(r, R.drawable.btn_check_off_pressed);
			} else if (button instanceof RadioButton) {
				bmChecked = BitmapFactory.decodeResource(r, R.drawable.btn_radio_on);
				bmUnChecked = BitmapFactory.decodeResource(r, R.drawable.btn_radio_off);
				bmUnCheckedPressed = BitmapFactory.decodeResource(r,
						R.drawable.btn_radio_off_pressed);
			}
			if (bmChecked != null) {
				width = bmChecked.getWidth();
				height = bmChecked.getHeight();
			}
		}
		@Override
		public String toString() {
			return String.format("checked:%1$s unchecked:%2$s pressed:%3$s", 
					bmChecked.isRecycled(), bmUnChecked.isRecycled(), bmUnCheckedPressed.isRecycled());
		}
	}		
	
	/**
	 * Builds a state drawable whose bitmaps are scaled to the measured height of a comment edit
	 * cell. Each scaled bitmap is cached by resource id in the shared mMemoryCache, so later
	 * buttons reuse it without decoding again.
	 */
	private class SelectButtonDrawable2 extends StateListDrawable {

		public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
			// Stores only when the key is absent, so the first bitmap cached for a key stays.
			if (getBitmapFromMemCache(key) == null) {
				mMemoryCache.put(key, bitmap);
			}
		}

		public Bitmap getBitmapFromMemCache(String key) {
			return mMemoryCache.get(key);
		}

		public Bitmap loadBitmap(Context context, int resId) {
			String key = String.valueOf(resId);
			Bitmap ret = getBitmapFromMemCache(key);
			if (ret == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				doFormsEditText tmp = (doFormsEditText) inflater.inflate(R.layout.tablet_fixed_table_edit_cell,
						null, true);
				tmp.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.tablet_scoretable_edit_text_cell_border));

				int padding = (int) context.getResources()
						.getDimension(R.dimen.table_edit_text_padding);
				tmp.setPadding(padding, padding, padding, padding);
				tmp.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				// Both sides come from the measured height, so the target is a square whose side
				// is the edit cell's height.
				int new_width = tmp.getMeasuredHeight();
				int new_height = tmp.getMeasuredHeight();

				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId);
				int width = 0, height = 0;
				if (bm != null) {
					width = bm.getWidth();
					height = bm.getHeight() - 30; // for v-space
				}
				// These checks only log; scaling goes ahead in every case.
				if (width <= 0 || height <= 0) {
					Log.d(LOG_TAG,"loadBitmap - It's not radio or checkbox!");
				}
				if (new_width < 0 || new_height < 0 || (new_width == 0 && new_height == 0)) {
					Log.d(LOG_TAG,"loadBitmap - Invalid new size: (" + new_width + ", " + new_height + ")");
				}
				if (width == new_width && height <= new_height|| width <= new_width && height == new_height) {
					Log.d(LOG_TAG,"loadBitmap - There is no change!");
				}
				// Example: a 40x40 bitmap with a 60x60 target gives f_w and f_h of 1.5, so f is
				// 1.5.
				float f_w = (float) new_width / width;
				float f_h = (float) new_height / height;
				float f = (f_w == 0) ? f_h : ((f_h == 0) ? f_w : Math.min(f_w, f_h));
				Log.d(LOG_TAG,String.format("loadBitmap w:%1$d->%2$d h:%3$d->%4$d f:%5$f",
						width, new_width, height, new_height, f));
				ret = changeSize(bm, f);
				if (ret != null) {
					addBitmapToMemoryCache(key, ret);
				}
			}
			return ret;
		}

		private Bitmap changeSize(Bitmap bm, float f) {
			Matrix matrix = new Matrix();
			matrix.setScale(f, f);
			Bitmap ret = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
					matrix, true);
			ret.setDensity(Bitmap.DENSITY_NONE);
			if (ret == null || ret == bm) {
				return bm;
			}
			// The source was freshly decoded in loadBitmap and is not shared, so it is recycled
			// once a new bitmap exists.
			bm.recycle();
			return ret;
		}

		public SelectButtonDrawable2(CompoundButton button) {
			// Use 1/8th of the available memory for this memory cache.
			final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
			
			if (mMemoryCache == null) {
				mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
					@Override
					protected int sizeOf(String key, Bitmap bitmap) {
						// The cache size will be measured in kilobytes rather than
						// number of items.
						return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
					}
				};
			}

			Resources r = ScoreCardView.this.getResources();

			Bitmap bmChecked = null;
			Bitmap bmUnChecked = null;
			Bitmap bmUnCheckedPressed = null;

			if (button instanceof CheckBox) {
				bmChecked = loadBitmap(ScoreCardView.this.getContext(), R.drawable.btn_check_on);
				bmUnChecked = loadBitmap(ScoreCardView.this.getContext(), R.drawable.btn_check_off);
				bmUnCheckedPressed = loadBitmap(ScoreCardView.this.getContext(), R.drawable.btn_check_off_pressed);
			} else if (button instanceof RadioButton) {
				bmChecked = loadBitmap(ScoreCardView.this.getContext(), R.drawable.btn_radio_on);
				bmUnChecked = loadBitmap(ScoreCardView.this.getContext(), R.drawable.btn_radio_off);
				bmUnCheckedPressed = loadBitmap(ScoreCardView.this.getContext(), 
						R.drawable.btn_radio_off_pressed);
			}

			// States are added only when the checked bitmap loaded, which needs a check box or
			// radio button.
			if (bmChecked != null) {
				addState(new int[] { -android.R.attr.state_checked },
						new BitmapDrawable(bmUnChecked));
				addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(
						bmChecked));
				addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(
						bmUnCheckedPressed));
			}
		}
	}


	/**
	 * Offset added to check box ids so that getAnswer can find each box by its choice index.
	 */
	private final static int CHECKBOX_ID = 100;

	/**
	 * A transparent button drawable hides the standard check box, and onDraw paints a state
	 * drawable centered in the cell instead. The drawable is made in onLayout, so nothing is
	 * painted before the first layout that changes the bounds.
	 */
	public class CheckBoxCenter extends CheckBox {
		private Drawable buttonDrawable;
		@SuppressWarnings("unused")
		private boolean usedCustomDrawable = false;

		public CheckBoxCenter(Context context, AttributeSet attrs) {
			super(context, attrs);
			setTextAppearance(getContext(), R.style.TabletStringWidgetText);
			this.setButtonDrawable(R.color.transparent);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (changed) {
				int width = right - left;
				int height = bottom - top;
				
				// Clamps small cells up to itemMinSize; example: a 30x80 cell is sized as 50x80
				// when itemMinSize is 50.
				if (width < itemMinSize) {
					width = itemMinSize;
				}
				if (height < itemMinSize) {
					height = itemMinSize;
				}
				// In improved speed mode, each layout change makes a new drawable sized from the
				// text height. Otherwise the inner SelectButtonDrawable is made once and rescaled
				// to the clamped cell size.
				if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
					int h = getSelectButtonHeight();
					buttonDrawable = new com.renvorio.doforms.android.views.SelectButtonDrawable(getContext(), this, h);
				} else {
					if (!usedCustomDrawable) {
						buttonDrawable = new SelectButtonDrawable(this);
						usedCustomDrawable = true;
					}
					((SelectButtonDrawable) buttonDrawable).changeSize(width, height);
				}
			}

		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (buttonDrawable == null)
				return;

			// Copies the button's checked and pressed state so the state list picks the matching
			// bitmap.
			buttonDrawable.setState(getDrawableState());

			int vspace = getHeight();
			int hspace = getWidth();
			int vlocation = 0;
			int hlocation = 0;
			int drawableHeight = buttonDrawable.getIntrinsicHeight();
			int drawableWidth = buttonDrawable.getIntrinsicWidth();
			// Example: a 100x60 cell with a 48x48 drawable gives left 26 and top 6.
			vlocation = (vspace - drawableHeight) / 2;
			hlocation = (hspace - drawableWidth) / 2;
			buttonDrawable.setBounds(hlocation, vlocation, hlocation + drawableWidth, vlocation
					+ drawableHeight);
			buttonDrawable.draw(canvas);

		}
	};
	
	/* RadioButton centered in cell */
	public class RadioButtonCenter extends RadioButton {
		private Drawable buttonDrawable;
		@SuppressWarnings("unused")
		private boolean usedCustomDrawable = false;
		
		public RadioButtonCenter(Context context, AttributeSet attrs) {
			super(context, attrs);
			setTextAppearance(getContext(), R.style.TabletStringWidgetText);
			this.setButtonDrawable(R.color.transparent);
		}

		/**
		 * Same sizing as CheckBoxCenter.onLayout: the cell is clamped to itemMinSize, and then
		 * either a speed-mode drawable is made or the inner drawable is rescaled.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			if (changed) {
				int width = right - left;
				int height = bottom - top;
				
				if (width < itemMinSize) {
					width = itemMinSize;
				}
				if (height < itemMinSize) {
					height = itemMinSize;
				}
				if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
					int h = getSelectButtonHeight();
					buttonDrawable = new com.renvorio.doforms.android.views.SelectButtonDrawable(getContext(), this, h);
				} else {
					if (!usedCustomDrawable) {
						buttonDrawable = new SelectButtonDrawable(this);
						usedCustomDrawable = true;
					}
					((SelectButtonDrawable) buttonDrawable).changeSize(width, height);
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (buttonDrawable == null)
				return;

			// Copies the button's drawable state, such as checked or pressed, before drawing.
			buttonDrawable.setState(getDrawableState());

			int vspace = getHeight();
			int hspace = getWidth();
			int vlocation = 0;
			int hlocation = 0;
			int drawableHeight = buttonDrawable.getIntrinsicHeight();
			int drawableWidth = buttonDrawable.getIntrinsicWidth();
			// Example: a 70x70 cell with a 40x40 drawable gives left 15 and top 15; a drawable
			// larger than the cell gives negative offsets, centered past its edges.
			vlocation = (vspace - drawableHeight) / 2;
			hlocation = (hspace - drawableWidth) / 2;
			buttonDrawable.setBounds(hlocation, vlocation, hlocation + drawableWidth, vlocation
					+ drawableHeight);
			buttonDrawable.draw(canvas);
		}
	};
}
