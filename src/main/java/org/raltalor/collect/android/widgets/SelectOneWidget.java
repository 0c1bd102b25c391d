/*
 * Shows one single-choice form question as a switch, a dropdown or a group of radio buttons, and
 * converts between the selection on screen and the prompt's SelectOneData answer. buildView picks
 * the form from the prompt, and for radio and dropdown it first runs initialize, which turns the
 * stored answer into mCheckedPos; getAnswer and setAnswer then map that position or the group's
 * checked id back to a choice value. User changes are posted to a Handler and reported to the
 * listener, which can veto them so that setAnswer restores the stored answer, while
 * isSettingAnswer silences reporting during the widget's own updates. Choice images come from a
 * process-wide LRU memory cache, then device storage, then a background DownloadTask. An editable
 * dropdown that allows unchecking gets a blank entry at index 0, so its positions run one ahead of
 * mItems.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.ViewUtils;
import com.renvorio.doforms.android.views.CompoundGroup;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.SelectButtonDrawable;
import com.renvorio.doforms.android.views.Switch;
import com.renvorio.powereqmobile.android.R;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;

public class SelectOneWidget extends LinearLayout implements IQuestionWidget, IFormViewQuestionWidget, ITableLayout,
        IShadedTableLayout {

    /**
     * Static, so one cache serves every instance in the process; it is keyed by the hash of an
     * image link and its capacity is counted in kilobytes, not entries.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    private static final String logTag = "SelectOneWidget";

    /**
     * The prompt last passed to buildView; clearAnswer, getAnswer, onSizeChanged and the bitmap
     * helpers dereference it unchecked, so buildView has to run before any of them.
     */
    FormEntryPrompt mFormEntryPrompt;

    /**
     * Null selects the general phone style (23 sp text, no margins, no change reporting); non-null
     * selects the tablet style, shaded backgrounds, the across layout and the posted change
     * callbacks.
     */
    protected QuestionView.OnQuestionViewChangeListener mListener;
    /**
     * Passed to every listener callback; its prompt is what setAnswer restores from after a veto,
     * and the spinner adapter reads its text size and justification from it.
     */
    protected QuestionView questionView;
    /**
     * Only one of the three views is in use for a given prompt; dropdownWidget and radioWidget are
     * created once and reused by later buildView calls, while switchWidget is rebuilt each time.
     */
    protected SelectDropdown dropdownWidget;
    protected LinearLayout radioWidget;
    protected Switch switchWidget;
    /**
     * In dropdown mode this is an adapter position, one ahead of the mItems index when the blank
     * entry exists; in radio mode it is the mItems index of the last selection seen by the uncheck
     * click handler.
     */
    protected int mCheckedPos = -1; // no radio button selected.
    protected boolean isDropdown = false; // show as dropdown or as radiobuttons?
    protected boolean isAllowUncheck = false; // allow to uncheck i.e. clear the choice?
    /**
     * Choices of the current prompt, reloaded by initialize and setAnswer; radio button ids equal
     * their index in this list, which is how a checked id becomes an answer.
     */
    private Vector<SelectChoice> mItems;
    /**
     * When true, radio and switch views get shading padding in buildView; dropdowns never do.
     */
    protected boolean bInTable = false;

    // so that Constraint dialogs don't trigger during an answer set
    protected boolean isSettingAnswer = false;

    /**
     * -1 means at least one caption is as wide as defaultMinWidth, and getMinimumWidth then falls
     * back to the default; any positive value is the widest caption measured so far.
     */
    private int minWidth = -1;
    /**
     * Fixed at construction from a dimension resource; buildSpinner tests minWidth for exact
     * equality with it to tell whether any caption has been measured yet.
     */
    private final int defaultMinWidth;
    /**
     * Sum of the measured widths of all radio buttons from the last buildRadio, used by
     * onSizeChanged to estimate how many across columns fit.
     */
    private int totalTextWidth;

    // ----------------------------------------------------------
    // public interface to widget
    // ----------------------------------------------------------

    public SelectOneWidget(Context context) {
        // The bare constructor only prepares the shared cache, vertical orientation and width
        // defaults; the prompt constructors chain to it and then build the views.
        super(context);
        // Only the first instance creates the cache. Example: a 64 MB heap limit gives memClass
        // 65536 KB and a cacheSize of 8192 KB.
        if (mMemoryCache == null) {
            // BEGIN OBTAIN CACHE
            // Maximum memory available to this process, in kilobytes.
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = memClass / 8;

            // sizeOf reports kilobytes to match the capacity unit; a bitmap whose rows take 800
            // bytes and that is 100 rows tall counts as 80000 / 1024 = 78.
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than number of items.
                    return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
                }
            };
            // END OBTAIN CACHE
        }
        setOrientation(LinearLayout.VERTICAL);

        // minWidth starts equal to the default so buildSpinner's first caption can replace it.
        defaultMinWidth = (int) getResources().getDimension(R.dimen.image_widget_min_width);
        minWidth = defaultMinWidth;

    }

    /**
     * An existing entry under the same key is kept, not replaced.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Returns null on a miss; setRadioBitmap then tries device storage.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Same as the five-argument constructor with bInTable false.
     */
    public SelectOneWidget(Context context, FormEntryPrompt prompt, QuestionView view,
                           QuestionView.OnQuestionViewChangeListener listener) {
        this(context, prompt, view, listener, false);
    }

    public SelectOneWidget(Context context, FormEntryPrompt prompt, QuestionView view,
                           QuestionView.OnQuestionViewChangeListener listener, boolean bInTable) {
        // isSettingAnswer stays true for the whole build, so the setChecked calls in buildRadio
        // fire the group listener without reporting a change to mListener.
        this(context);
        this.bInTable = bInTable;
        this.isSettingAnswer = true;

        mListener = listener;

        buildView(prompt);
        this.questionView = view;
        // questionView is assigned only after buildView, so it is still null while the views are
        // being built.
        this.questionView.setFormEntryPrompt(prompt);
        this.isSettingAnswer = false;
    }

    /**
     * Has no effect in switch mode. In dropdown mode only the text and mCheckedPos are reset,
     * which is enough for getAnswer to return null: -1, or -2 after the blank-entry offset, is
     * below zero.
     */
    @Override
    public void clearAnswer() {
        if (!mFormEntryPrompt.isShowAsSwitch()) {
            if (isDropdown) {
                dropdownWidget.setText("");
            } else {
                if (radioWidget instanceof RadioGroup) {
                    ((RadioGroup) radioWidget).clearCheck();
                } else {
                    ((CompoundGroup) radioWidget).clearCheck();
                }
            }
            mCheckedPos = -1;
        }
    }

    @Override
    public IAnswerData getAnswer() {
        // A switch always yields an answer: checked gives the left label as the value, unchecked
        // gives the right label.
        if (mFormEntryPrompt.isShowAsSwitch()) {
            String s = "";
            if (switchWidget.isChecked()) {
                s = switchWidget.getTextLeft().toString();
            } else {
                s = switchWidget.getTextRight().toString();
            }
            return new SelectOneData(new Selection(s));
        } else {
            int i = getSelectedId();
            // Undoes the blank-entry shift. Example: with the blank entry present, adapter
            // position 3 gives i = 2 and the third choice; the blank at position 0 gives -1 and a
            // null answer.
            if (isDropdown && isAllowUncheck && !mFormEntryPrompt.isReadOnly()) {
                // we added a dummy no-op choice to the choice list -- decrement
                // to get the proper selection index
                i--;
            }
            if (i < 0) {
                return null;
            } else {
                // Radio ids were set to their mItems index in buildRadio, so the checked id
                // indexes the list directly.
                SelectChoice sc = mItems.get(i);
                return new SelectOneData(new Selection(sc.getValue()));
            }
        }
    }

    /**
     * Recomputes the choice list, mode flags and mCheckedPos from the prompt; buildView calls it
     * before buildRadio or buildSpinner, which both read its results, but not in switch mode.
     */
    protected void initialize(FormEntryPrompt prompt) {
        mItems = prompt.getSelectChoices();
        isDropdown = prompt.isShowAsDropdown();
        isAllowUncheck = prompt.isAllowUncheck();
        mCheckedPos = -1; // no radio button selected.


        String s = null;
        // A Selection gives its value, a plain String is used as is, and any other type is treated
        // as an empty string; with no answer at all mCheckedPos stays -1.
        if (prompt.getAnswerValue() != null) {
            IAnswerData ans = prompt.getAnswerValue();
            if (ans.getValue() instanceof Selection) {
                s = ((Selection) ans.getValue()).getValue();
            } else if (ans.getValue() instanceof String) {
                Log.i(logTag, "initialize ?? ans instanceof String ??");
                s = (String) ans.getValue(); // need to do since it's answered by
                // answer dialog
            } else {
                s = "";
            }
            // An answer whose value matches no choice leaves mCheckedPos at -1, so nothing is
            // shown as checked.
            for (int i = 0; i < mItems.size(); i++) {
                // The first choice with an equal value wins. Example: values a, b, c and answer b
                // give mCheckedPos 1, or 2 for an editable dropdown that allows unchecking.
                if (mItems.get(i).getValue().equals(s)) {
                    mCheckedPos = i;
                    if (isDropdown && isAllowUncheck && !prompt.isReadOnly()) {
                        // we added the dummy no-op choice to the choice list --
                        // increment to get the proper
                        // checked position
                        mCheckedPos = i + 1;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the widget for a prompt. In switch mode initialize is skipped, so mItems and
     * isDropdown keep the values from the previous prompt, false and null for a fresh widget.
     */
    @Override
    public void buildView(FormEntryPrompt prompt) {

        removeAllViews();
        mFormEntryPrompt = prompt;// store for getAnswerValue later...

        if (prompt.isShowAsSwitch()) {
            addView(buildSwitch(prompt));
        } else {
            initialize(prompt);
            addView(isDropdown ? buildSpinner(prompt) : buildRadio(prompt));
        }
        // Table padding applies to radio groups, and to switches while isDropdown is false.
        if (!isDropdown && bInTable) {
            int mPadding = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
            int mHalfPadding = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);
            setPadding(mPadding, mHalfPadding, mHalfPadding, mHalfPadding);
        }
    }

    /**
     * Fills the reusable group with one RadioButton per choice. Its type, CompoundGroup for the
     * across layout or a plain RadioGroup, is fixed the first time and kept for later prompts.
     */
    protected View buildRadio(FormEntryPrompt prompt) {
        boolean isAcrossSelect = false;

        // The across layout needs both the tablet style and the prompt flag.
        if ((mListener != null) && (prompt.isAcrossSelects())) {
            isAcrossSelect = true;
        }

        if (radioWidget == null) {
            if (isAcrossSelect) {
                boolean isIgnoreAcross = prompt.isIgnoreAcross();
                double selectAcross = prompt.getAcrossScreenSize();
                double screenSize = CommonUtils.getInstance().getScreenSizeInInch(
                        (Activity) getContext());
                Log.d(logTag, String.format("buildRadio - Check more condition for across ~ ignore:%s acrossSize:%f screenSize:%f",
                        isIgnoreAcross, selectAcross, screenSize));

                // Example: ignore-across set with an across size of 7.0 on a screen reported as
                // 5.0 gives a plain RadioGroup; the same prompt on a 10.0 screen, or with
                // ignore-across off, gives a CompoundGroup.
                if (isIgnoreAcross && selectAcross > screenSize) {
                    isAcrossSelect = false;
                } else {
                    isAcrossSelect = true;
                }
            }

            if (isAcrossSelect) {
                radioWidget = new CompoundGroup(getContext());
            } else {
                radioWidget = new RadioGroup(getContext()); // first time
            }
        }
        // A reused group still holds the previous prompt's buttons; clearing them keeps ids equal
        // to indexes in the new mItems.
        radioWidget.removeAllViews(); // clear all old to use with a new prompt

        // The checked-change listener is attached before buttons are added, so the setChecked call
        // at the end of each pass fires it; isSettingAnswer decides whether that reaches
        // mListener.
        setRadioCheckedChange(prompt);

        // Layout holds the horizontal list of buttons
        if (prompt.getSelectChoices() != null) {
            // Reset on each build so the column estimate reflects only the current choices.
            totalTextWidth = 0;
            for (int i = 0; i < mItems.size(); i++) {
                // Create the button
                RadioButton r = new RadioButton(getContext());
                Log.i(logTag, "buildRadio mListener: " + mListener);
                if (mListener == null) {
                    // apply general style
                    r.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);

                } else {
                    // apply tablet screen style
                    r.setTextAppearance(getContext(), R.style.TabletStringWidgetText);

                    float defaultSize = r.getTextSize();
                    // The table text size is a fraction added on top of the style size: 20 px with
                    // a factor of 0.5 becomes 30 px, and a factor of 0 keeps 20 px.
                    r.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize + defaultSize * prompt.getTableTextSize());

                    r.setIncludeFontPadding(false);
                    r.setBackgroundDrawable(null);

                    // Measures a sample line in the tablet style; its height sizes the custom
                    // check mark so it matches the text.
                    TextView dummy = new TextView(this.getContext());
                    dummy.setText("dp");
                    dummy.setTextAppearance(this.getContext(), R.style.TabletStringWidgetText);
                    dummy.measure(0, 0);
                    int height = dummy.getMeasuredHeight();

                    r.setButtonDrawable(new SelectButtonDrawable(getContext(), r, height));
                }


                // check if have image???
                if (!mFormEntryPrompt.getTreeElement().isHideAnswer()) {
                    // Reached only when the answer isn't hidden; with hidden answers the button
                    // gets neither text nor image but still takes its id and place.
                    String bitmapLnk = mItems.get(i).getBitmapLink();
                    if (bitmapLnk != null && !bitmapLnk.equals("")) {
                        // May set the image at once from memory or storage, or start a download
                        // that leaves the button blank until its onPostExecute sets the image or
                        // the caption.
                        setRadioBitmap(r, bitmapLnk, mItems.get(i).hasIconColor(), mItems.get(i).getIconColor(), mItems.get(i)
                                .getCaption(), true, mItems.get(i).isShowAnsweText());
                        // Phone style scales right-side images to the display width minus
                        // container padding, here per choice and once more after the loop.
                        if (mListener == null) {
                            int mPadding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                                    + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                            setRadioBitmapWidth(((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - mPadding);
                        }
                    } else {
                        // Text-only choices go through fromHtml so markup in the caption is
                        // rendered.
                        r.setText(CommonUtils.getInstance().fromHtml(mItems.get(i).getCaption()));
                    }
                }
                // Ids equal indexes, which getAnswer, getSelectedId and the read-only restore in
                // radioCheckedChange rely on.
                r.setId(i);
                r.setEnabled(!prompt.isReadOnly());
                r.setFocusable(!prompt.isReadOnly());

                // if allow uncheck toggle or switch to other answer
                if (prompt.isAllowUncheck()) {
                    // A click on the already checked button unchecks it. CompoundButton updates
                    // the checked state before calling onClick, and a checked radio button stays
                    // checked, so getSelectedId equals the previous mCheckedPos only on a repeat
                    // tap. Example: mCheckedPos 2 and a tap on button 2 clears the group to -1; a
                    // tap on button 1 sets 1.
                    r.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.i(logTag, "onClick: " + mCheckedPos + "-" + getSelectedId());
                            if (mCheckedPos == getSelectedId()) {
                                radioClearCheck();
                                mCheckedPos = -1;
                            } else {
                                mCheckedPos = getSelectedId();
                            }
                        }

                    });
                }

                if (prompt.isReadOnly()) {
                    r.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
                }

                // The button is added before its layout params are read below, so getLayoutParams
                // returns the params the group assigned.
                radioWidget.addView(r);
                // Width is measured per button after it gets its text or image.
                totalTextWidth += ViewUtils.calCompoundWidth(r);

                // Tablet style only; every branch below assigns the same top and bottom margins.
                if (mListener != null) {
                    RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) r.getLayoutParams();
                    int mTopPadding = (int) getContext().getResources().getDimension(R.dimen.select_button_padding_top);
                    int mBottomPadding = (int) getContext().getResources().getDimension(R.dimen.select_button_padding_bottom);
                    if (prompt.isShadedHeading(getContext())) {
                        params.topMargin = mTopPadding;
                        params.bottomMargin = mBottomPadding;
                    } else {
                        if (i == 0) {
                            params.topMargin = mTopPadding;
                            params.bottomMargin = mBottomPadding;
                        } else if (i == mItems.size() - 1) {
                            params.topMargin = mTopPadding;
                            params.bottomMargin = mBottomPadding;
                        } else {
                            params.topMargin = mTopPadding;
                            params.bottomMargin = mBottomPadding;
                        }
                    }
                }

                // Justification 0 aligns left, 1 centres the text in a full-width button, 2 aligns
                // it right; any other value leaves the defaults. Across layouts and prompts
                // without justification only get vertical centring.
                if (prompt.hasJustification() && !isAcrossSelect) {
                    // Set answer alignment for radio button (0 = left, 1 = center, 2 = right)
                    RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) r.getLayoutParams();
                    if (prompt.getAnswerJustification() == 0) {
                        params.gravity = Gravity.LEFT;
                    } else if (prompt.getAnswerJustification() == 1) {
                        params.width = LayoutParams.FILL_PARENT;
                        params.gravity = Gravity.CENTER;
                        // setTextAlignment exists only from API 17, so the gravity set next
                        // applies the alignment on every version.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            r.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        }
                        r.setGravity(Gravity.CENTER);
                    } else if (prompt.getAnswerJustification() == 2) {
                        params.width = LayoutParams.FILL_PARENT;
                        params.gravity = Gravity.RIGHT;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            r.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
                        }
                        r.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    }
                } else {
                    RadioGroup.LayoutParams params = (RadioGroup.LayoutParams) r.getLayoutParams();
                    params.gravity = Gravity.CENTER_VERTICAL;
                }

                // Radio mode never has the blank-entry shift, so mCheckedPos is a plain index
                // here.
                if (i == mCheckedPos) {
                    r.setChecked(true);
                }

            }
            // Rescales every right-side image once all buttons exist, since the per-choice call
            // only covers buttons added so far.
            if (mListener == null) {
                int mPadding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                        + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
                setRadioBitmapWidth(((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - mPadding);
            }
        }


        return radioWidget;
    }

    /**
     * A new Switch is built each time; the stored answer turns it on when it matches the left
     * label, ignoring case, and off otherwise. With no answer the switch keeps its initial state.
     */
    protected View buildSwitch(FormEntryPrompt prompt) {

        switchWidget = new Switch(getContext(), null, prompt);

        String s = null;
        IAnswerData ans = prompt.getAnswerValue();
        if (ans != null) {
            if (ans.getValue() instanceof Selection) {
                s = ((Selection) ans.getValue()).getValue();
            } else if (ans.getValue() instanceof String) {
                s = (String) ans.getValue(); // need to do since it's answered by
            }
            // answer dialog
            else {
                s = "";
            }
            if (s.equalsIgnoreCase(switchWidget.getTextLeft().toString())) { // if equals
                // → ON
                switchWidget.setChecked(true);
            } else { // else → OFF
                switchWidget.setChecked(false);
            }
        }

        // The listener runs in a posted Runnable, after the click has finished; a false result
        // counts as a veto and setAnswer puts back the stored answer.
        switchWidget.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(logTag, "onCheckedChanged isSettingAnswer: " + isSettingAnswer);
                if (!isSettingAnswer) {
                    if (mListener != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // Held true while the listener runs so state changes it causes are
                                // not reported again.
                                isSettingAnswer = true;
                                boolean bResult = mListener.onCheckedChanged(questionView);
                                if (bResult) {
                                    mListener.onEditTextChanged(questionView);
                                } else {// reset
                                    // Cleared first because setAnswer returns at once while the
                                    // flag is set.
                                    isSettingAnswer = false;
                                    setAnswer(questionView.getFormEntryPrompt());
                                }

                                isSettingAnswer = false;
                            }
                        });

                    }
                }
            }
        });

        return switchWidget;
    }

    /**
     * Looks for the image under the hash of its link in the memory cache, then in device storage
     * through ImageUtils. allowDwonload is false when DownloadTask calls back, so one button
     * triggers at most one download chain before falling back to its caption.
     */
    private void setRadioBitmap(RadioButton r, final String bitmapLink, boolean hasIconColor, int iconColor, String text,
                                final boolean allowDwonload, final boolean bShowAnswerText) {
        String md5 = HintImageView.getMd5Hash(bitmapLink);
        Bitmap bmp = getBitmapFromMemCache(md5);
        // Check if jpeg of md5 (from the bitmapLink URL) is stored locally in the memory cached?
        // If not, then check if this jpeg file exist in the local device's storage?
        if (bmp == null) {
            // A storage hit is also put in the memory cache so other buttons and widgets skip the
            // disk read.
            bmp = ImageUtils.getSelectBitmap(getContext(), md5);
            if (bmp != null) {
                addBitmapToMemoryCache(md5, bmp);
            }
        }
        Log.i(logTag, "setRadioBitmap " + md5 + ", link: " + bitmapLink + ", bmp:" + bmp);

        // Three outcomes: a found image is attached as a compound drawable, a missing image starts
        // a DownloadTask when allowed, and otherwise the caption is set as plain text, without
        // fromHtml.
        if (bmp != null) {
            // With text shown and justification 1 or 2, the image is first drawn into a wider
            // transparent bitmap so it sits centred or right-aligned above the text.
            if (bShowAnswerText && mFormEntryPrompt.hasJustification()
                    && (mFormEntryPrompt.getAnswerJustification() != 0)) {
                // center the image
                bmp = getJustificationBitmap(bmp, text, mFormEntryPrompt.getAnswerJustification());
            }
            // Use image from local device's storage
            Drawable iconDrawable = new BitmapDrawable(getResources(), bmp);
            // Both states share one tinted drawable inside a StateListDrawable; since that wrapper
            // is not a BitmapDrawable, onSizeChanged never recomposes tinted icons.
            if (hasIconColor) {
                Drawable iconWOColorFilter = new BitmapDrawable(getResources(), bmp);
                iconWOColorFilter.clearColorFilter();
                iconWOColorFilter.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

                StateListDrawable listDrawable = new StateListDrawable();
                listDrawable.addState(new int[] { android.R.attr.state_pressed }, iconWOColorFilter);
                listDrawable.addState(new int[] {}, iconWOColorFilter);
                iconDrawable = listDrawable;
            }

            // Resize Drawable
            int height = iconDrawable.getIntrinsicHeight();
            // setCompoundDrawables uses the bounds it is given, so they are set to the intrinsic
            // size first.
            int width = iconDrawable.getIntrinsicWidth();
            iconDrawable.setBounds(0, 0, width, height);
            Log.i(logTag, "setRadioBitmap w:" + width + ", h:" + height);

            if (bShowAnswerText) {
                r.setText(text);
                // The tag keeps the source for later resizing: the drawable in the common case, or
                // the raw Bitmap when justified, which setRadioBitmapWidth casts back to Bitmap.
                r.setTag(iconDrawable);

                if (mFormEntryPrompt.hasJustification()
                        && (mFormEntryPrompt.getAnswerJustification() != 0)) {
                    r.setTag(bmp);
                }

                // The image sits above the text, with half shading padding between them.
                r.setCompoundDrawables(null, iconDrawable, null, null);
                r.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.shading_half_padding));

                // Centred by default; justification 0 moves content left and 2 moves it right,
                // both vertically centred.
                int gravity = Gravity.CENTER;
                if (mFormEntryPrompt.hasJustification()) {
                    if (mFormEntryPrompt.getAnswerJustification() == 0) {
                        gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                    } else if (mFormEntryPrompt.getAnswerJustification() == 2) {
                        gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                    }
                }
                r.setGravity(gravity);
            } else {
                // Without text, a centred image goes on top and any other image on the right; only
                // right-side images are scaled by setRadioBitmapWidth.
                if (mFormEntryPrompt.getAnswerJustification() == 1) {
                    r.setCompoundDrawables(null, iconDrawable, null, null);
                } else {
                    // If not show answer text set align to right
                    r.setCompoundDrawables(null, null, iconDrawable, null);
                }
            }

        } else if (allowDwonload) {
            // **** Start the download in BG ****
            // Get the image on background thread.
            new DownloadTask(r, text, bShowAnswerText, hasIconColor, iconColor).execute(bitmapLink);
        } else {
            // Use form caption as radio button
            r.setText(text);
        }
    }

    /**
     * Pads the image into a wider transparent bitmap to position it: gravity 1 centres it in
     * roughly half the usable width, 2 pushes it to the right edge, and other values return the
     * input unchanged.
     */
    private Bitmap getJustificationBitmap(Bitmap bmp, String text, int gravity) {
        // Create total padding for radio button item
        int mPadding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right)
                + (int) getResources().getDimension(R.dimen.question_container_padding_left)
                + (int) getResources().getDimension(R.dimen.question_container_padding_left);
        // Raw display width in pixels, reduced below by twice the summed padding.
        int width = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth();

        TextView testText = new TextView(getContext());
        testText.setText(text);
        testText.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        testText.measure(0, 0);

        if (gravity == 1) {
            // Example: display 1080, padding 60 and a 200-wide image give width (1080 - 120) / 2 +
            // 100 = 580, and the image is drawn at 580 / 2 - 100 = 190.
            width = ((width - mPadding * 2) / 2) + bmp.getWidth() / 2;
        } else if (gravity == 2) {
            // Example: display 1080 and padding 60 give width 960; a 200-wide image is drawn at
            // 760, flush right.
            width -= mPadding * 2;
        }

        // The new bitmap keeps the image's height, so only the horizontal position changes.
        Bitmap bmOverlay = Bitmap.createBitmap(width, bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        Paint paint = new Paint();
        if (gravity == 1) {
            canvas.drawBitmap(bmp, (width / 2) - bmp.getWidth() / 2, 0, paint);
            return bmOverlay;
        } else if (gravity == 2) {
            canvas.drawBitmap(bmp, width - bmp.getWidth(), 0, paint);
            return bmOverlay;
        }
        return bmp;
    }

    /**
     * Widens a top icon to the caption's width so it lines up with the text's left or right edge.
     * Only justification values other than 1 with justification set, and only when the text is
     * wider than the icon, produce a new drawable; every other case returns the input.
     */
    Drawable getCompounDrawable(RadioButton r, BitmapDrawable bmp, float measureWidth) {
        Paint textPaint = new Paint();
        textPaint.setTextSize(r.getTextSize());
        // The text width is capped at the space available. Example: text measuring 300 px with 250
        // px available and a 100 px icon gives a 250-wide canvas; justification 0 draws the icon
        // at x = 0, justification 2 at x = 150.
        float textWidth = Math.min(measureWidth, textPaint.measureText(r.getText().toString()));
        Log.i(logTag, "getCompounDrawable textWidth:" + textWidth + ", width:" + measureWidth + ", image.w:" + bmp.getIntrinsicWidth());

        if (textWidth > bmp.getIntrinsicWidth() && mFormEntryPrompt.getAnswerJustification() != 1
                && mFormEntryPrompt.hasJustification()) {
            Bitmap bmOverlay = Bitmap.createBitmap((int) textWidth, bmp.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Paint paint1 = new Paint();
            Canvas canvas = new Canvas(bmOverlay);
            if (mFormEntryPrompt.getAnswerJustification() == 0) {
                canvas.drawBitmap(bmp.getBitmap(), 0, 0, paint1);
            } else if (mFormEntryPrompt.getAnswerJustification() == 2) {
                canvas.drawBitmap(bmp.getBitmap(), textWidth - bmp.getIntrinsicWidth(), 0, paint1);
            }
            // The wrapped overlay gets explicit bounds because setCompoundDrawables does not size
            // drawables.
            bmp = new BitmapDrawable(getContext().getResources(), bmOverlay);
            int h = bmp.getIntrinsicHeight();
            bmp.setBounds(0, 0, bmp.getIntrinsicWidth(), h);
        }
        return bmp;
    }

    /**
     * Runs on every resize: recomposes tagged top icons to the new width, and for across layouts
     * picks a column count and returns without calling the superclass.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (!mFormEntryPrompt.isShowAsSwitch()) {
            if (radioWidget != null) {
                // Later width maths uses only the content area inside this widget's padding.
                w -= (getPaddingLeft() + getPaddingRight());

                TextView dummy = new TextView(this.getContext());
                dummy.setText("dp");
                dummy.setTextAppearance(this.getContext(), R.style.TabletStringWidgetText);
                dummy.measure(0, 0);
                int height = dummy.getMeasuredHeight();

                // Built only to read the check mark's intrinsic width, which is taken from the
                // space left for the text.
                SelectButtonDrawable drawable = null;
                for (int i = 0; i < getRadioChildCount(); i++) {
                    RadioButton r = (RadioButton) getRadioChildAt(i);
                    // Recomposing from the tagged original, not the current drawable, keeps
                    // repeated resizes from stacking padding.
                    if (r.getCompoundDrawables()[1] instanceof BitmapDrawable && r.getTag() instanceof BitmapDrawable) {
                        if (drawable == null) {
                            drawable = new SelectButtonDrawable(getContext(), r, height);
                        }
                        Log.i(logTag, "onSizeChanged " + w + " resize to measure w:" + (w - drawable.getIntrinsicWidth()));
                        BitmapDrawable bmp = (BitmapDrawable) r.getTag();
                        r.setCompoundDrawables(null, getCompounDrawable(r, bmp, w - drawable.getIntrinsicWidth()), null, null);
                    }
                }
            }
            if (radioWidget != null && radioWidget instanceof CompoundGroup) {
                CompoundGroup compoundGroup = (CompoundGroup) radioWidget;
                // Example for the column estimate below: totalTextWidth 900 over 3 buttons
                // averages 300; width 1000 gives 3 columns, 500 gives 1, 200 gives 0 raised to 1,
                // and 5000 gives 16 capped at 3.
                int childCount = compoundGroup.getWidgetCount();

                // Estimate average width of compound widget
                int average = totalTextWidth / childCount;
                // Estimate number of column can setting for compound widget
                int numOfColumn = w / average;

                numOfColumn = numOfColumn > 0 ? (numOfColumn > childCount ? childCount : numOfColumn) : 1;
                compoundGroup.setColumns(numOfColumn);
                compoundGroup.setMaximumWidth(w);
                // The superclass call is skipped for across layouts.
                return;
            }
        }

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Styles the dropdown once and then, unless read-only, rebuilds its adapter and listeners for
     * the current prompt.
     */
    protected View buildSpinner(FormEntryPrompt prompt) {
        if (dropdownWidget == null) {
            dropdownWidget = new SelectDropdown(getContext(), null, prompt);

            // Phone style uses a fixed 23 sp; tablet style scales the style size by the table
            // factor and uses the prompt's answer colour.
            if (mListener == null) {
                // apply general style
                dropdownWidget.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
            } else {
                // apply tablet screen style
                dropdownWidget.setTextAppearance(getContext(), R.style.TabletStringWidgetText);

                dropdownWidget.setTextSize(TypedValue.COMPLEX_UNIT_PX, dropdownWidget.getTextSize() + dropdownWidget.getTextSize()
                        * prompt.getTableTextSize());
                dropdownWidget.setTextColor(prompt.getAnswerTextColor(getContext(), dropdownWidget.getTextColors()));
            }
            if (mListener != null) {
                StringWidget.setShadingBackground(getContext(), prompt, dropdownWidget);
                StringWidget.setShadingLRPadding(getContext(), dropdownWidget);
            } else {
                // apply general form space
                StringWidget.setFormViewBackground(getContext(), dropdownWidget);
            }
            // Starts with a single space; a match below replaces it with the chosen caption.
            dropdownWidget.setText(" ");
            StringWidget.setFormViewPadding(getContext(), dropdownWidget);
        }

        // Read-only dropdowns are disabled and show the caption directly; no offset applies
        // because initialize skips it for read-only prompts, and no adapter or listeners are set
        // in this call.
        if (prompt.isReadOnly()) {
            dropdownWidget.setEnabled(false);
            dropdownWidget.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
            if (mCheckedPos > -1) {
                dropdownWidget.setText(mItems.get(mCheckedPos).getCaption());
            }
            return dropdownWidget;
        }

        // calculate the minimum width of the SelectDropdown view from the
        // string widths of the choices in the select dropdown.
        int minimumWidth = dropdownWidget.getCompoundPaddingLeft() + dropdownWidget.getCompoundPaddingRight() + dropdownWidget.getPaddingLeft();

        // Despite its name this holds the text size, which getTextLenInPixels uses to measure each
        // caption.
        float maximumStringWidth = dropdownWidget.getTextSize();
        int size = mItems.size();
        String[] choices = new String[size];

        for (int i = 0; i < size; i++) {
            choices[i] = CommonUtils.getInstance().fromHtml(mItems.get(i).getCaption()).toString();
            // Each caption's pixel width plus the padding total.
            int iSW = (int) ViewUtils.getTextLenInPixels(maximumStringWidth, choices[i]) + minimumWidth;
            // Example with a default of 200: captions of 120 and 150 leave minWidth 150; any
            // caption of 200 or more sets -1, and the branches below never raise it again.
            // minWidth carries over between builds, so a later prompt only ever widens it.
            if (iSW >= defaultMinWidth) {
                minWidth = -1;
            } else {
                if (minWidth == defaultMinWidth) {
                    minWidth = iSW;
                } else if (minWidth > 0 && minWidth < iSW) {
                    minWidth = iSW;
                }
            }
        }

        // The blank entry at position 0 lets the user clear the choice; captions A and B become
        // blank, A, B, which is the shift undone in getAnswer and applied in initialize and
        // setAnswer.
        if (isAllowUncheck) {
            // add a 'clear' prompt entry
            String[] temp = new String[choices.length + 1];
            temp[0] = "";
            for (int i = 0; i < choices.length; i++) {
                temp[i + 1] = choices[i];
            }
            choices = temp;
        }

        // A new adapter each time, since the choices may differ between prompts.
        SelectOneSpinnerAdapter adapter = new SelectOneSpinnerAdapter(getContext(), choices);
        dropdownWidget.setAdapter(adapter);
        if (mListener != null) {
            // Set default setting when initial
            setDropDownTextApperance(R.style.TabletStringWidgetText);
        }
        // mCheckedPos already includes the blank-entry shift, so it indexes choices directly.
        if (mCheckedPos >= 0) {
            dropdownWidget.setText(choices[mCheckedPos]);
        }

        dropdownWidget.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(logTag, "onItemSelected isSettingAnswer: " + isSettingAnswer + ", position:" + position);
                // Stored as the adapter position, blank entry included; getAnswer subtracts the
                // shift later.
                mCheckedPos = position;
                // Unlike the radio and switch paths, the listener's result is ignored and the flag
                // is not raised while it runs.
                if (!isSettingAnswer) {
                    if (mListener != null) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mListener.onCheckedChanged(questionView);
                                mListener.onEditTextChanged(questionView);
                            }
                        });
                    }
                }

            }
        });

        // Before the popup opens, the listener's onCheckedChanged acts as a gate; a false result
        // hides the popup temporarily.
        dropdownWidget.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // check if cancel submit
                boolean showPopup = true;
                if (mListener != null && questionView != null) {
                    boolean result = mListener.onCheckedChanged(questionView);
                    if (!result) {
                        showPopup = false;
                    }
                }
                if (!showPopup) {
                    dropdownWidget.temporaryHidePopup();
                    return;
                }
            }
        });

        return dropdownWidget;
    }

    /**
     * Returns an adapter position for dropdowns, or the group's checked id, which equals the
     * mItems index; -1 means nothing is checked.
     */
    protected int getSelectedId() {
        if (isDropdown) {
            return mCheckedPos;
        } else {
            if (radioWidget instanceof CompoundGroup) {
                return ((CompoundGroup) radioWidget).getCheckedRadioButtonId();
            } else {
                return ((RadioGroup) radioWidget).getCheckedRadioButtonId();
            }
        }
    }

    /**
     * Shared handler for both group types. For a read-only prompt with a known selection, the
     * original button is checked again so user taps cannot move it.
     */
    private void radioCheckedChange(LinearLayout view, int checkedId, final FormEntryPrompt prompt) {

        // Keep the original choice checked when the question is read-only
        if (mCheckedPos != -1 && prompt.isReadOnly()) {
            if (view instanceof RadioGroup) {
                ((RadioGroup) view).check(mCheckedPos);
            } else if (view instanceof CompoundGroup) {
                ((CompoundGroup) view).check(mCheckedPos);
            }
        }
        Log.i(logTag, "onCheckedChanged isSettingAnswer: " + isSettingAnswer);
        // Changes made while the widget sets its own state are not reported.
        if (!isSettingAnswer) {
            if (mListener != null) {
                // Same posted veto pattern as the switch: a false result from onCheckedChanged
                // triggers setAnswer to restore the stored answer.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        isSettingAnswer = true;
                        boolean bResult = mListener.onCheckedChanged(questionView);
                        if (bResult) {
                            mListener.onEditTextChanged(questionView);
                        } else {// reset
                            isSettingAnswer = false;
                            setAnswer(questionView.getFormEntryPrompt());
                        }
                        isSettingAnswer = false;
                    }
                });
            }
        }
    }

    /**
     * Dispatches on the group type chosen in buildRadio.
     */
    protected void radioClearCheck() {
        if (radioWidget instanceof CompoundGroup) {
            ((CompoundGroup) radioWidget).clearCheck();
        } else {
            ((RadioGroup) radioWidget).clearCheck();
        }

    }

    /**
     * CompoundGroup exposes its buttons through getWidgetCount and getWidgetAt rather than as
     * direct children, so counting and indexing go through these helpers.
     */
    protected int getRadioChildCount() {
        int count = 0;
        if (radioWidget instanceof RadioGroup) {
            count = ((RadioGroup) radioWidget).getChildCount();
        } else {
            count = ((CompoundGroup) radioWidget).getWidgetCount();
        }
        return count;
    }

    protected View getRadioChildAt(int index) {
        View ob;
        if (radioWidget instanceof CompoundGroup) {
            ob = ((CompoundGroup) radioWidget).getWidgetAt(index);
        } else {
            ob = ((RadioGroup) radioWidget).getChildAt(index);
        }
        return ob;
    }

    /**
     * Attaches radioCheckedChange to whichever group type exists, capturing the prompt it was
     * built for.
     */
    private void setRadioCheckedChange(final FormEntryPrompt prompt) {

        if (radioWidget instanceof CompoundGroup) {
            ((CompoundGroup) radioWidget).setOnCheckedChangeListener(new CompoundGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundGroup view, final int checkedId) {
                    radioCheckedChange(view, checkedId, prompt);
                }
            });
        } else if (radioWidget instanceof RadioGroup) {
            ((RadioGroup) radioWidget).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final RadioGroup view, final int checkedId) {
                    radioCheckedChange(view, checkedId, prompt);
                }
            });
        }
    }

    /**
     * The widget takes no typed input, so gaining focus only hides the soft keyboard.
     */
    @Override
    public void setFocus(Context context) {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {

        // Re-entrant calls are ignored, which is why the veto handlers clear the flag before
        // calling in.
        if (prompt == null || isSettingAnswer) {
            return;
        }
        // Held for the whole update so the checked-change events it causes do not reach the
        // listener.
        isSettingAnswer = true;
        // re-assign items after value change. this may cause different data display by on / off switch
        mItems = prompt.getSelectChoices();

        // The switch follows the same left-label rule as buildSwitch; with no stored answer it
        // keeps its current state.
        if (prompt.isShowAsSwitch()) {
            IAnswerData ans = prompt.getAnswerValue();
            String s = null;
            if (ans != null) {
                if (ans.getValue() instanceof Selection) {
                    s = ((Selection) ans.getValue()).getValue();
                } else if (ans.getValue() instanceof String) {
                    s = (String) ans.getValue(); // need to do since it's answered by
                }
                if (s.equalsIgnoreCase(switchWidget.getTextLeft().toString())) { // if equals → ON
                    switchWidget.setChecked(true);
                } else { // else → OFF
                    switchWidget.setChecked(false);
                }
            }
        } else {
            String s = null;
            mCheckedPos = -1; // an answer matching no choice leaves nothing selected
            // Example: an editable dropdown that allows unchecking, with values x and y and answer
            // y, sets mCheckedPos 2 and shows y's caption.
            if (prompt.getAnswerValue() != null) {
                IAnswerData ans = prompt.getAnswerValue();
                if (ans.getValue() instanceof Selection) {
                    s = ((Selection) ans.getValue()).getValue();
                } else if (ans.getValue() instanceof String) {
                    s = (String) ans.getValue();
                }
                for (int i = 0; i < mItems.size(); i++) {
                    if (mItems.get(i).getValue().equals(s)) {
                        // For dropdowns s becomes the caption, which is shown through fromHtml
                        // below.
                        if (isDropdown) {
                            s = mItems.get(i).getCaption();
                        }
                        mCheckedPos = i;
                        if (isDropdown && isAllowUncheck && !prompt.isReadOnly()) {
                            // we added a dummy no-op choice to the choice list
                            // -- increment to get the proper selection index
                            mCheckedPos = i + 1;
                        }
                        break;
                    }
                }
            } else if (isDropdown) {
                dropdownWidget.setText(null);
                mCheckedPos = -1;
            }

            // An unmatched value or a null answer leaves the dropdown text empty.
            if (isDropdown) {
                if (mCheckedPos != -1) {
                    dropdownWidget.setText(CommonUtils.getInstance().fromHtml(s));
                } else {
                    dropdownWidget.setText(null);
                }
            } else {
                // Clearing first leaves only the matching button checked; a null or unmatched
                // answer leaves none.
                radioClearCheck();
                // Pairs each button with the choice at the same index, so buttons must be in
                // mItems order.
                for (int i = 0; i < getRadioChildCount(); i++) {
                    RadioButton r = (RadioButton) getRadioChildAt(i);
                    if (mItems.get(i).getValue().equals(s)) {
                        r.setChecked(true);
                    }
                }
            }
        }
        Log.i(logTag, "setAnswer isSettingAnswer:" + isSettingAnswer + " checkedbox:" + mCheckedPos);
        isSettingAnswer = false;
    }

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }

    /**
     * Closes an open dropdown popup.
     */
    @Override
    public void cleanUp() {
        if (dropdownWidget != null) {
            dropdownWidget.dismissDropdown();
        }
    }

    /**
     * Returns the widget itself as the focused view.
     */
    @Override
    public View findFocus() {
        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) Log.i(logTag, "findFocus return this");
        return this;
    }

    /**
     * Stores the style in the adapter and invalidates it so getView re-applies it to every row;
     * only dropdown mode with a built widget qualifies.
     */
    public void setDropDownTextApperance(int appearance) {
        if (dropdownWidget != null && isDropdown) {
            SelectOneSpinnerAdapter adapter = (SelectOneSpinnerAdapter) dropdownWidget.getAdapter();
            adapter.textApperanceStyle = appearance;
            adapter.notifyDataSetInvalidated();
        } else {
            Log.e(logTag, "Don't init widget????");
        }
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {

    }

    @Override
    public void performAction() {

    }

    /**
     * Colours the dropdown text or every radio button; switches are left unchanged.
     */
    @Override
    public void setShadedTextColor(ColorStateList colorStateList) {
        if (!mFormEntryPrompt.isShowAsSwitch()) {
            if (isDropdown) {// Update only when widget is defined
                if (dropdownWidget != null) {
                    dropdownWidget.setTextColor(colorStateList);
                }
            } else {
                Log.i(logTag, "setShadedTextColor :" + getRadioChildCount());
                for (int i = 0; i < getRadioChildCount(); i++) {
                    RadioButton r = (RadioButton) getRadioChildAt(i);
                    r.setTextColor(colorStateList);
                }
            }
        }
    }

    /**
     * Example: with a default of 200, minWidth 150 reports 150, while -1 reports 200.
     */
    @Override
    public int getMinimumWidth() {
        Log.d(logTag, String.format("getMinimumWidth - minWidth:%d defaultMin:%d", minWidth, defaultMinWidth));
        return this.minWidth <= 0 ? this.defaultMinWidth : this.minWidth;
    }

    /**
     * Adapter for dropdown rows; a textApperanceStyle of 0 means the general style, a fixed text
     * size defaulting to 23 sp.
     */
    private class SelectOneSpinnerAdapter extends ArrayAdapter<String> {


        public float textSize = 0f;
        public int textSizeUnit = -1;
        public int textApperanceStyle = 0;

        public SelectOneSpinnerAdapter(Context context, String[] options) {
            super(context, android.R.layout.simple_spinner_item, android.R.id.text1, options);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * Lets the base class inflate or reuse the row, then applies style, size, wrapping and
         * justification.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (v instanceof TextView) {
                final TextView tv = (TextView) v;
                if (textApperanceStyle != 0) {
                    tv.setTextAppearance(getContext(), textApperanceStyle);
                    FormEntryPrompt p = questionView.getFormEntryPrompt();
                    // # setting default
                    if (p != null) {
                        // Same table scaling as the radio buttons: a default of 20 px with a
                        // factor of 0.5 gives 30 px.
                        float defaultSize = tv.getTextSize();
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize + defaultSize * p.getTableTextSize());
                    }
                    if (mListener != null) {
                        StringWidget.setFormViewPadding(getContext(), tv);
                        StringWidget.setShadingLRPadding(getContext(), tv);
                    }
                } else {
                    // use application defalut
                    if (textSize == 0 || textSizeUnit == -1) {
                        // Filled in lazily on first use when no size has been set.
                        textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
                        textSize = 23f;
                    }
                    tv.setTextSize(textSizeUnit, textSize);
                }
                // Long captions wrap rather than being cut to one line.
                tv.setSingleLine(false);
                if (questionView != null) {
                    FormEntryPrompt p = questionView.getFormEntryPrompt();
                    // Justification 0, 1 and 2 map to left, centre and right row gravity.
                    if (p != null && p.hasJustification()) {
                        if (p.getAnswerJustification() == 0) {
                            tv.setGravity(Gravity.LEFT);
                        } else if (p.getAnswerJustification() == 1) {
                            tv.setGravity(Gravity.CENTER);
                        } else if (p.getAnswerJustification() == 2) {
                            tv.setGravity(Gravity.RIGHT);
                        }
                    }
                }
            }
            return v;
        }
    }



    /**
     * Fits images to the given width. Right-side images are scaled down proportionally; top images
     * on justified, text-bearing buttons are redrawn from the tagged Bitmap into a canvas of the
     * available width.
     */
    public void setRadioBitmapWidth(int width) {
        // Switches and dropdowns have no radio buttons to resize.
        if (!mFormEntryPrompt.isShowAsSwitch() && !isDropdown) {
            Log.i(SelectOneWidget.logTag, "setRadioBitmapWidth :" + width);

            for (int i = 0; i < getRadioChildCount(); i++) {
                RadioButton r = (RadioButton) getRadioChildAt(i);
                // Example: width 1000, a shading padding of 16 and a compound left padding of 60
                // leave width2 = 1000 - (32 + 60) = 908.
                int width2 =
                        width
                                - ((int) (getContext().getResources().getDimension(R.dimen.shading_padding) * 2) + r.getCompoundPaddingLeft());
                Drawable[] drawable = r.getCompoundDrawables();
                if (drawable[2] != null) {
                    Drawable d = drawable[2];
                    int height = d.getIntrinsicHeight();
                    int w = d.getIntrinsicWidth();
                    // Example: a 1200 x 600 image against width2 908 gives a ratio of about 0.757
                    // and bounds of 908 x 454.
                    if (w > width2) {
                        float scaleRatio = width2 / (float) w;
                        int scaledWidth = (int) (w * scaleRatio);
                        int scaledHeight = (int) (height * scaleRatio);
                        Log.i(logTag, "setRadioBitmapWidth width2:" + width2 + ", w:" + w + "->" + scaledWidth + ", h:" + height + "->"
                                + scaledHeight);
                        d.setBounds(0, 0, scaledWidth, scaledHeight);
                    } else {
                        // Images that already fit go back to their intrinsic size, undoing any
                        // earlier scaling.
                        d.setBounds(0, 0, w, height);
                    }
                    r.setCompoundDrawables(null, null, d, null);
                } else if (drawable[1] != null && drawable[1] instanceof Drawable && r.getText() != null
                        && mFormEntryPrompt.getAnswerJustification() != 0 && r.getTag() != null) {
                    // Reached for top images only when justification is nonzero and a tag exists,
                    // which setRadioBitmap sets for images shown with text.
                    Drawable d = drawable[1];
                    int height = d.getIntrinsicHeight();
                    int w = d.getIntrinsicWidth();
                    if (w > width2) {
                        Bitmap bmOverlay = Bitmap.createBitmap(width2, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmOverlay);
                        Paint paint = new Paint();
                        // In this case the tag is the raw Bitmap stored by setRadioBitmap, not a
                        // drawable.
                        Bitmap bmp = (Bitmap) r.getTag();
                        if (mFormEntryPrompt.getAnswerJustification() == 1) {
                            canvas.drawBitmap(bmp, (width2 / 2) - bmp.getWidth() / 2, 0, paint);
                        } else if (mFormEntryPrompt.getAnswerJustification() == 2) {
                            canvas.drawBitmap(bmp, width2 - bmp.getWidth(), 0, paint);
                        }
                        Drawable iconDrawable = new BitmapDrawable(getResources(), bmOverlay);

                        // The tint is applied again to the new bitmap, looked up by the button's
                        // index in mItems.
                        if (mItems.get(i).hasIconColor()) {
                            Drawable iconWOColorFilter = new BitmapDrawable(getResources(), bmOverlay);
                            iconWOColorFilter.clearColorFilter();
                            iconWOColorFilter.setColorFilter(mItems.get(i).getIconColor(), PorterDuff.Mode.SRC_ATOP);

                            StateListDrawable listDrawable = new StateListDrawable();
                            listDrawable.addState(new int[] { android.R.attr.state_pressed }, iconWOColorFilter);
                            listDrawable.addState(new int[] {}, iconWOColorFilter);
                            iconDrawable = listDrawable;
                        }
                        // The overlay's intrinsic width is width2, so the image keeps its height
                        // and position inside it.
                        iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), height);
                        r.setCompoundDrawables(null, iconDrawable, null, null);
                    } else {
                        d.setBounds(0, 0, w, height);
                        r.setCompoundDrawables(null, d, null, null);
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(logTag, "onConfigurationChanged");
        // Only the phone style tracks the display width, which can change on rotation.
        if (mListener == null) {
            int mPadding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)
                    + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
            setRadioBitmapWidth(((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() - mPadding);

        }

    }


    /**
     * Downloads one choice image off the UI thread and then, on the UI thread, applies it to the
     * captured button through setRadioBitmap.
     */
    private class DownloadTask extends AsyncTask<String, Void, Boolean> {

        RadioButton radioBtn;
        String alterText;
        boolean bShowAnswerText;
        private boolean hasIconColor = false;
        private int iconColor;
        String bitmapLnk;

        /**
         * Keeps the display settings the first setRadioBitmap call received so the retry renders
         * the same way.
         */
        public DownloadTask(RadioButton radioBtn, String alterText, boolean bShowAnswerText, boolean hasIconColor, int iconColor) {
            this.radioBtn = radioBtn;
            this.alterText = alterText;
            this.bShowAnswerText = bShowAnswerText;
            this.iconColor = iconColor;
            this.hasIconColor = hasIconColor;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stored in a field so onPostExecute can pass the same link back to setRadioBitmap.
            String bitmapLnk = params[0];
            this.bitmapLnk = bitmapLnk;
            try {
                // A blank link downloads nothing and still returns true. The image is saved under
                // the link's hash, which is the key setRadioBitmap reads through ImageUtils.
                if (bitmapLnk != null && !bitmapLnk.trim().equals("")) {
                    // Download bitmap image from link URL. Then cache it here
                    String md5 = HintImageView.getMd5Hash(bitmapLnk.toString());
                    // ------ DOWNLOAD IMAGE -----
                    // Create folders
                    FileUtils.createFolder(GlobalConstants.HINT_IMAGE_PATH);

                    // Name of file to download to
                    String downloadPath = GlobalConstants.HINT_IMAGE_PATH + md5 + ".jpg";

                    // Download bitmap from Link
                    boolean result =
                            CommonUtils.getInstance().downloadFileToTemp(
                                    bitmapLnk.substring(0, bitmapLnk.indexOf("&fileName")), downloadPath, null);
                    // Handle result after downloading info from URL.
                    if (result) {
                        // Success download bitmap, store it for later
                        ImageUtils.setSelectBitmap(getContext(), downloadPath, md5);

                        // ------ .DOWNLOAD IMAGE ABOVE -----
                        Log.i(logTag, "DownloadTask bitmap link successfully: " + downloadPath);
                    } else {
                        // Failed download bitmap
                        Log.e(logTag, "DownloadTask bitmap link failed");
                    }
                }
                // True even when the download reports failure; onPostExecute ignores the result in
                // every case.
                return true;
            } catch (Exception e) {
                Log.e(logTag, "DownloadTask error :");
                e.printStackTrace();
                // A link without the "&fileName" marker makes indexOf return -1, the substring
                // call throw, and this path return false.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Retries with downloading disabled, so the button gets the stored image if it now
            // exists, otherwise the caption text.
            try {
                // Set bitmap to radio button now, or fall back to the caption text
                setRadioBitmap(radioBtn, bitmapLnk, hasIconColor, iconColor, alterText, false, bShowAnswerText);
            } catch (Exception e) {
                Log.e(logTag, "onPostExecute error :");
                e.printStackTrace();
            }
        }
    }


}
