package com.renvorio.doforms.android.tablet.activities;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.ANRWatchDog;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsEditText;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {
    private static final String t;
    private int keyboardHeight;
    ANRWatchDog mWatchDog;

    /**
     * Keyboard shown: screen height minus header, menu popup and keyboard height. Keyboard hidden:
     * top of the footer minus header. Example: screen 1280, header 80, popup 100, keyboard 400
     * gives 1280 - 80 - 100 - 400 = 700.
     */
    private int getViewableHeight() {
        int scrH = getWindowManager().getDefaultDisplay().getHeight();
        int topYNextButtonX = 0;
        float headerHeight = getResources().getDimension(R.dimen.doforms_header_height);
        float height;
        Log.i(t, "getViewableHeight keyboardHeight: " + keyboardHeight);
        if(keyboardHeight > 0) {
            height = scrH - headerHeight - getMenuPopupHeight();
            // Reusing headerHeight here makes the subtraction below remove the keyboard height
            // instead of the header, which this branch has already taken off.
            headerHeight = keyboardHeight;
        } else {
            View footerView = findViewById(R.id.form_view_footer_container);
            View quesionFrame = findViewById(R.id.form_view_container);
            topYNextButtonX = getTopYForQuestionView(quesionFrame, footerView);
            Log.i(t, "getViewableHeight scrH: " + scrH + ", topYNextButton: " + topYNextButtonX + ", headerH: " + headerHeight);
            // A zero top for the footer falls back to the full screen height, so the result is
            // screen minus header.
            if(topYNextButtonX == 0) {
                topYNextButtonX = scrH;
                Log.i(t, "getViewableHeight SET topYNextButton<--scrH: " + topYNextButtonX);
            }
            height = topYNextButtonX;
        }
        int viewableHeight = (int)(height - headerHeight);
        Log.i(t, "getViewableHeight height: " + viewableHeight);
        return viewableHeight;
    }

    /**
     * Keys are compared one by one with equals rather than looked up directly. Returns null when
     * no key matches.
     */
    @Override
    protected QuestionView getQuestionViewByIndex(FormIndex cIndex) {
        QuestionView qv = null;
        for (Enumeration e = mFormIndexQuestionViewList.keys();
                e.hasMoreElements();) {
            FormIndex idx = (FormIndex)e.nextElement();
            if(idx.equals(cIndex)) {
                qv = (QuestionView)mFormIndexQuestionViewList.get(idx);
                break;
            }
        }
        return qv;
    }

    /**
     * Removes at most the first key equal to cIndex. Always returns null.
     */
    private QuestionView removeQuestionViewByIndex(FormIndex cIndex) {
        for (Enumeration e = mFormIndexQuestionViewList.keys();
                e.hasMoreElements();) {
            FormIndex idx = (FormIndex)e.nextElement();
            if(idx.equals(cIndex)) {
                mFormIndexQuestionViewList.remove(idx);
                break;
            }
        }
        return null;
    }

    /**
     * Only question events are written back. Questions not held in a TabletQuesionView are pushed
     * to every fixed table that contains the index.
     */
    @Override
    protected void saveAnswerQuestionViewByIndex(FormIndex cIndex) {
        if(mFormEntryModel.getEvent(cIndex) != FormEntryController.EVENT_QUESTION) {
            return;
        }
        QuestionView qv = getQuestionViewByIndex(cIndex);
        if(qv instanceof TabletQuesionView) {
            ((TabletQuesionView)qv).setAnswer(mFormEntryModel.getQuestionPrompt(cIndex));
        }  else {
            for (Enumeration e = mFixedTableViewList.keys();
                    e.hasMoreElements();) {
                String key = (String)e.nextElement();
                FixedTableQuesionView tv = (FixedTableQuesionView)mFixedTableViewList.get(key);
                if(tv.containsQuestion(cIndex)) {
                    tv.setAnswerForCell(cIndex, mFormEntryModel);
                }
            }
        }
    }

    /**
     * Runs 10 ms later on this thread's handler, so the capture happens after the pending layout
     * work. It quietly does nothing if storage or the thumbnail folder is unavailable.
     */
    private void saveFormThumbnail() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!FileUtils.isStorageAvailable())
                    return;
                if(!FileUtils.createFolder(GlobalConstants.FORM_THUMBNAIL_PATH))
                    return;
                // File name between the last "/" and the last ".". For example "/x/forms/abc.xml"
                // gives "abc", saved as "abc.jpg".
                int startIndex = mFormPath.lastIndexOf("/") + 1;
                int endIndex = mFormPath.lastIndexOf(".") + 1;
                String fname = mFormPath.substring(startIndex, endIndex - 1);
                String filePath = GlobalConstants.FORM_THUMBNAIL_PATH + fname + ".jpg";
                Log.i(t, "saveFormThumbnail thumbnail Path :" + filePath);
                try {
                    Bitmap bmp = getScreenViewBitmap(findViewById(R.id.widget_full_view));
                    Log.i(t, "saveFormThumbnail bmp: " + bmp);
                    if(bmp != null) {
                        FileOutputStream fos = new FileOutputStream(filePath);
                        // The capture is rescaled to the configured thumbnail size keeping its
                        // aspect ratio. Both bitmaps are recycled once the JPEG is written.
                        Bitmap finalBmp = CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp,
                                getResources().getInteger(R.integer.form_thumbnail_width),
                                getResources().getInteger(R.integer.form_thumbnail_height));
                        finalBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        finalBmp.recycle();
                        if(bmp != null){
                            bmp.recycle();
                        }
                        fos.flush();
                        fos.close();
                    }
                } catch (OutOfMemoryError err) {
                    Log.i(t, "saveFormThumbnail OutOfMemoryError error :");
                    err.printStackTrace();
                } catch (Exception exception) {
                    Log.i(t, "saveFormThumbnail error :");
                    exception.printStackTrace();
                }
            }
        },10);
    }

    public boolean validateCurrentAnswerInFV() {
        return validateCurrentAnswerInFV(false);
    }

    /**
     * Always false in single-widget mode. True when no question view can be found for the current
     * index, so nothing blocks moving on.
     */
    public boolean validateCurrentAnswerInFV(boolean bMarkComplete) {
        boolean ret = true;
        Log.i(t, "validateCurrentAnswerInFV START bMarkComplete:" + bMarkComplete);
        if (!(mbSingleWidget)) {
            FormIndex idx = mFormEntryModel.getFormIndex();
            Log.i(t, "validateCurrentAnswerInFV currIdx: " + idx.getReference() + ", mCurrentView:" + mCurrentView);
            // With no current view, the widget for the model's index is looked up in the layout. A
            // score card only sets mCurrentScoreCardView, so it is not validated here.
            if (mCurrentView == null) {
                doFormsLinearLayout viewGroup = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
                View currFocus = traverseQuestionWidget(viewGroup, idx);
                if(currFocus instanceof IFormViewQuestionWidget) {
                    mCurrentView = ((IFormViewQuestionWidget)currFocus).getQuesionView();
                } else if(currFocus instanceof ScoreCardView) {
                    mCurrentScoreCardView = (ScoreCardView)currFocus;
                }
                Log.i(t, "validateCurrentAnswerInFV currFocus: " + currFocus + ", reset mCurrentScoreCardView:" + mCurrentScoreCardView + ", reset mCurrentView:" + mCurrentView);
            }
            if (mCurrentView != null) {
                ret = validateCurrentAnswer(bMarkComplete);
            }
        } else {
            ret = false;
        }
        Log.i(t, "validateCurrentAnswerInFV END ret:" + ret);
        return ret;
    }

    /**
     * Adds a row only when the table is set to auto-add rows and idx sits in the same row as the
     * last existing row, so editing an earlier row never appends one. Returns true only when a row
     * was really created.
     */
    public boolean createTableRowIfNeeded(FormIndex idx) {
        boolean bCreated = false;
        if(CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx)) {
            for (Enumeration fvi = mFixedTableViewList.keys(); fvi.hasMoreElements();) {
                FixedTableQuesionView tv = mFixedTableViewList.get((String)fvi.nextElement());
                FormEntryPrompt fep = mFormEntryModel.getCaptionPrompt(tv.getFormIndex()).toEntryPrompt();
                if(tv.containsQuestion(idx)) {
                    if(fep.isAutoAddNewRow()) {
                        FormIndex addNewIdx = getAddNewFormIndex(tv.getFormIndex());
                        FormIndex lastIdx = mFormEntryModel.getForm().decrementIndex(addNewIdx);

                        {
                            // Compares parent references, i.e. the row containing each question,
                            // not the questions themselves.
                            if(lastIdx.getReference().getParentRef().equals(idx.getReference().getParentRef())) {

                                Log.i(t, "createTableRowIfNeeded create row: " + ", lastIdx:" + lastIdx.getReference().getParentRef() + ", currIdx:" + idx.getReference().getParentRef());
                                int curRowCount = getRowCount(idx.getReference().getParentRef());
                                int maxRowNumber = fep.getMaxRowNumber();
                                Log.i(t, "createTableRowIfNeeded: curRowCount :" + curRowCount + ", maxRowNumber:" + fep.getMaxRowNumber());
                                // A maximum of zero or less means there is no row limit.
                                // Otherwise, once the limit is reached the table shows an error
                                // and no row is made.
                                if(maxRowNumber > 0 && maxRowNumber<=curRowCount) {
                                    Log.i(t, "createTableRowIfNeeded: The maximum number of rows has been reached ");
                                    tv.setError(getString(R.string.max_row_number_reached));
                                } else {
                                    bCreated = true;
                                    createTableRow(addNewIdx);
                                }
                            } else {
                                Log.i(t, "createTableRowIfNeeded addNewIdx: " + addNewIdx.getReference() + ", lastIdx:" + lastIdx.getReference()+ ", currIdx:" + idx.getReference());
                            }
                        }
                    }
                    // Stops at the first table that holds idx, whether or not a row was added.
                    break;
                }
            }
        }
        Log.i(t, "createTableRowIfNeeded bCreated: " + bCreated);
        return bCreated;
    }

    /**
     * The last step's multiplicity is a zero-based row index, so index 2 gives a count of 3. The
     * values -1 and -2 are passed back unchanged rather than turned into counts.
     */
    private int getRowCount(TreeReference varRef) {
        Log.i(t, "getRowCount: " + varRef);
        int itemCount = varRef.getMultiplicity(varRef.size() - 1);
        if (itemCount != -2 &&
                itemCount != -1) {
            itemCount = itemCount + 1; //we want a count, not an index
        }
        Log.i(t, "getRowCount: Result " + itemCount);
        return itemCount;
    }


    /**
     * Exceptions are printed and swallowed, so a failed row creation leaves the form as it was up
     * to the failing step.
     */
    protected void createTableRow(FormIndex idx) {
        Log.i(t, "createTableRow fi:" + idx.getReference());
        try {
            // The root is given the model before the repeat is created.
            mFormEntryModel.getForm().getInstance().getRoot().model = mFormEntryModel;

            // The flag is raised only around creating the new repeat, then lowered again so later
            // steps see it off.
            mFormEntryModel.bResetIfThenElse = true;
            mFormEntryController.newRepeatWithAutoNumber(idx); // auto-numbering enabled
            mFormEntryModel.bResetIfThenElse = false;

            // Lookup defaults and default media are filled in only after the new repeat exists,
            // since they target idx.
            LookupUtils.getInstance().fillDefaultLookup(FormEntryTabletActivity.this, mFormEntryController, idx, true, true);
            copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any earlier watchdog has its toasts cancelled and is interrupted first, so only one watchdog
     * runs at a time.
     */
    private void startDetectANR(int elapsedTime) {
        Log.i(t, "startDetectANR elapsedTime:" + elapsedTime + ", mWatchDog:" + mWatchDog);
        if (mWatchDog != null) {
            Log.i(t, "startDetectANR cleanup old one");
            cancelANRToasts();
            stopDetectANR();
        }
        mWatchDog = null;
        mWatchDog = new ANRWatchDog(getApplicationContext(), elapsedTime);
        mWatchDog.start();
    }

    private void cancelANRToasts() {
        Log.i(t, "cancelANRToast mWatchDog:" + mWatchDog);
        if (mWatchDog != null)
            mWatchDog.cancelToasts();
    }

    private void stopDetectANR() {
        Log.i(t, "stopDetectANR mWatchDog:" + mWatchDog);
        if (mWatchDog != null)
            mWatchDog.interrupt();
    }

    /**
     * Searches for a focusable EditText whose index comes after idx. Within one group a later
     * match replaces an earlier one, so the last match wins. A match found in a nested group stops
     * the scan of that group at once.
     */
    private View findNextFocusByFormIndex(ViewGroup viewGroup, FormIndex idx) {
        View currFocus = null;
        try {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof IFormViewQuestionWidget) {
                    IFormViewQuestionWidget e = (IFormViewQuestionWidget) child;
                    // A widget that is not an EditText is checked through its focused child, so an
                    // unfocused widget does not match.
                    View vc = child instanceof EditText ? child : child.findFocus();
                    if (e.getQuesionView() != null && e.getQuesionView().getFormIndex().compareTo(idx) > 0 && vc instanceof EditText &&
                            ((EditText) vc).isFocusable()) {
                        currFocus = vc;
                        Log.i(t, "findNextFocusByFormIndex FOUND: " + currFocus + ", index: [" + e.getQuesionView().getFormIndex() + "]");
                    } else {
                        Log.i(t, "findNextFocusByFormIndex view: " + vc + ", index: [" + e.getQuesionView().getFormIndex() + "]");
                    }
                } else {
                    if (child instanceof doFormsEditText) {
                        doFormsEditText et = (doFormsEditText) child;
                        if (et.getFormIndex().compareTo(idx) > 0 && et.isFocusable()) {
                            currFocus = et;
                            Log.i(t, "findNextFocusByFormIndex FOUND: " + currFocus + ", index: " + et.getFormIndex());
                        } else {
                            Log.i(t, "findNextFocusByFormIndex view: " + et + ", index: " + et.getFormIndex());
                        }
                    } else if (child instanceof ViewGroup) {
                        currFocus = findNextFocusByFormIndex((ViewGroup) child, idx);
                        if (currFocus != null)
                            break;
                    }
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return currFocus;
    }

    /**
     * Depth-first search for the view that owns cqChange. It returns the first match or null.
     * Caption views and score card headers never match.
     */
    @Override
    protected View traverseQuestionWidget(ViewGroup viewGroup, FormIndex cqChange) {
        View currFocus = null;
        try {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof IFormViewQuestionWidget) {
                    IFormViewQuestionWidget e = (IFormViewQuestionWidget) child;
                    if (e.getQuesionView() != null && !e.getQuesionView().isCaption() && e.getQuesionView().getFormIndex().equals(cqChange)) {
                        Log.i(t, "traverseQuestionWidget e.getQuesionView(): " + e.getQuesionView() +", child: " + child);
                        currFocus = child;
                        break;
                    }
                } else {
                    // A table matches on its own index; otherwise its cells are searched.
                    if (child instanceof FixedTableQuesionView) {
                        FixedTableQuesionView table = (FixedTableQuesionView) child;
                        if (table.getFormIndex() != null && table.getFormIndex().equals(cqChange)) {
                            currFocus = child;
                            break;
                        } else {
                            currFocus = traverseQuestionWidget((ViewGroup) child, cqChange);
                            if (currFocus != null)
                                break;
                        }
                    } else if (child instanceof TabletRepeatQuesionView) {
                        TabletRepeatQuesionView e = (TabletRepeatQuesionView) child;
                        if (e.getFormIndex() != null && e.getFormIndex().equals(cqChange)) {
                            currFocus = child;
                            break;
                        }
                    } else if (child instanceof ScoreCardView) {
                        ScoreCardView card = (ScoreCardView) child;
                        if (!card.isHeader()) {
                            if (card.getFormIndex() != null && card.getFormIndex().equals(cqChange)) {
                                currFocus = child;
                                break;
                            } else if (card.getCommentEditText() != null && card.getCommentEditText().getFormIndex().equals(cqChange)) {
                                currFocus = child;
                                Log.i(t, "traverseQuestionWidget FOUND: " + currFocus +", comment index: " + card.getCommentEditText().getFormIndex() +", index: [" + cqChange + "]");
                                break;
                            }
                        }
                    } else if (child instanceof ViewGroup) {
                        currFocus = traverseQuestionWidget((ViewGroup) child, cqChange);
                        if (currFocus != null)
                            break;
                    }
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return currFocus;
    }

    /**
     * Question views keyed by form index, and fixed tables keyed by string; both are scanned in
     * full by the lookups above.
     */
    protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();
    public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();

    void testLoop() {
        mFormEntryController.stepToNextEvent();
        TreeIndexElement tr = new TreeIndexElement("root");
        TreeIndexElement ch = new TreeIndexElement("child1");
        tr.addChild(ch);
        LinearLayout container = (LinearLayout) findViewById(R.id.full_widget_container);
        TabletQuesionView question = new TabletQuesionView(mFormEntryModel.getQuestionPrompt(), this, mInstancePath, 0);
        container.addView(question);
        TabletQuesionView question2 = new TabletQuesionView(mFormEntryModel.getQuestionPrompt(), this, mInstancePath, 0);
        container.addView(question2);
        TabletRepeatQuesionView tabletRepeatQuestion = new TabletRepeatQuesionView("repeat root 1", this, false);
        container.addView(tabletRepeatQuestion);
        TabletRepeatQuesionView tabletRepeatSection = new TabletRepeatQuesionView("repeat section 1", this, true, 1);
        container.addView(tabletRepeatSection);
        TabletQuesionView question3 = new TabletQuesionView(mFormEntryModel.getQuestionPrompt(), this, mInstancePath, 1);
        container.addView(question3);
        TabletRepeatQuesionView tabletRepeatQuestion1 = new TabletRepeatQuesionView("repeat root 2", this, false, 1);
        container.addView(tabletRepeatQuestion1);
        TabletRepeatQuesionView tabletRepeatSection1 = new TabletRepeatQuesionView("repeat section 2", this, true, 2);
        container.addView(tabletRepeatSection1);
        TabletQuesionView question4 = new TabletQuesionView("child 4", this, mInstancePath, 2);
        container.addView(question4);
        TabletRepeatQuesionView tabletRepeatQuestion2 = new TabletRepeatQuesionView("repeat root 3", this, false, 2);
        container.addView(tabletRepeatQuestion2);
        TabletRepeatQuesionView tabletRepeatSection2 = new TabletRepeatQuesionView("repeat section 3", this, true, 3);
        container.addView(tabletRepeatSection2);
        TabletQuesionView question5 = new TabletQuesionView("child 4", this, mInstancePath, 3);
        container.addView(question5);
        TabletQuesionView question6 = new TabletQuesionView("child 5", this, mInstancePath, 3);
        container.addView(question6);
        TabletQuesionView question7 = new TabletQuesionView(mFormEntryModel.getQuestionPrompt(), this, mInstancePath);
        container.addView(question7);
    }

    /**
     * Mirrors each scroll position onto the horizontal scroll view so the two stay in step.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        HorizontalScrollView mHorizontalScrollView = ((HorizontalScrollView) findViewById(R.id.HorizontalScrollView01));
        mHorizontalScrollView.scrollTo(l, t);
    }

}
