package com.renvorio.doforms.android.tablet.activities;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.ZebraPrintView;
import com.renvorio.powereqmobile.android.R;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, android.location.LocationListener {
    private static final String t;

    public enum PrintStatus { START, PRINTING, COMPLETED, NONE }

    /** Holds the question views and the positional index of the form data */
    protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();
    @SuppressWarnings("unused")
    public FormEntryPrompt mFepForPrinting;
    public PrintStatus mPrintStatus;

    /**
     * Holds repeat section place-holders, table views (fixed tables) and POD views.
     */
    protected Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
    protected Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
    public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
    protected Hashtable<String, PODWidget> mPODViewList = new Hashtable<String, PODWidget>();


    /**
     * Holds the bottom section views of repeats, keyed by the FormIndex used by their "add new" button.
     */
    protected Hashtable<FormIndex, TabletRepeatQuesionView> mAddNewViewList = new Hashtable<FormIndex, TabletRepeatQuesionView>();

    /**
     * Holds new FormIndex created by "add new" buttons
     */
    protected Hashtable<TreeIndexElement, FormIndex> mNewRepeatIdx = new Hashtable<TreeIndexElement, FormIndex>();


    /**
     * Manages FixedTableQuesionView click.
     */
    private final View.OnClickListener tableCellClickListener;

    /**
     * Manages the QuestionView change.
     */
    public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;

    private final ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener;

    /**
     * Rebuilds or refreshes the on-screen widgets for every child of tc, recursing into groups and
     * repeats. Views are created once and cached in the lookup tables, so later passes only update
     * answers and visibility. tab is the nesting depth handed to new views. When belowChild is not
     * null, new views are inserted at belowChild's current index, which places them just before
     * it.
     */
    protected void printTree(TreeIndexElement tc, int tab, View belowChild) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout widgetContainer = (LinearLayout) findViewById(R.id.full_widget_container);

        try {

            // The page-break checks below read mPageBreakList.get(mCurrentPage - 1) and
            // get(mCurrentPage), so with any page breaks present mCurrentPage must be at least 1
            // and less than the list size.
            for (int i = 0; i < tc.getNumChildren(); i++) {
                TreeIndexElement tc1 = tc.getChildAt(i);
                FormIndex idx = tc1.getValue();

                // While a print is in progress, only the element whose index equals
                // mFepForPrinting's index is handled; every other child is skipped. The loop stops
                // after the first match, so the rest of this level is not refreshed on that pass.
                if (mPrintStatus == PrintStatus.PRINTING) {
                    // Only action 31 takes the print path. Any other action falls through to
                    // normal rendering even while mPrintStatus is PRINTING.
                    if (mFepForPrinting.getAction() == 31) {
                        if (mFepForPrinting.getIndex().equals(idx)) {
                            Log.i(t, "printTree show zebra view for action button: " + idx.getReference());
                            final ZebraPrintView zebraPrintView = new ZebraPrintView(
                                    this,
                                    mFormEntryModel,
                                    idx,
                                    questionViewChangeListener,
                                    mInstancePath,
                                    getPaper(mFepForPrinting));
                            widgetContainer.addView(zebraPrintView, getViewPositionByFormIndex(idx));
                            // The bitmap is captured in a posted Runnable rather than directly.
                            // This gives the container a chance to lay out the view it just added
                            // before it is drawn.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {
                                public void run() {
                                    FormEntryTabletActivity.createBitmapFromView(zebraPrintView, 0, 0);
                                }
                            });
                            break;
                        } else {
                            continue;
                        }
                    }
                }

                // skip on pagination
                if (idx != null && mPageBreakList.size() > 0) {
                    //skip if current idx is before previous page break, stop if beyond current page
                    if (idx.compareTo(mPageBreakList.get(mCurrentPage - 1)) <= 0)
                        continue;
                    // break rather than continue: the children are visited in form order, so once
                    // one index is past the current page's break, so is every later sibling.
                    if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                        break;
                }

                if (tc1.isTable()) {
                    // POD Widget (POD question)
                    if (CommonUtils.getInstance().isPOD(mFormEntryModel, idx)) {
                        // POD widgets are keyed by node name, not FormIndex, so a second node with
                        // the same name reuses the same widget.
                        if (mPODViewList.containsKey(tc1.getName())) {
                            PODWidget currentWidget = mPODViewList.get(tc1.getName());
                            currentWidget.setAnswer();
                            if (!mFormEntryController.getModel().isIndexRelevant(idx))
                                currentWidget.setVisibility(View.GONE);
                            else
                                currentWidget.setVisibility(View.VISIBLE);

                            //hide if beyond current page
                            if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                currentWidget.setVisibility(View.GONE);
                        } else {
                            // A POD node that is not relevant creates no widget and no cache
                            // entry. It is created on a later pass once it becomes relevant.
                            if (mFormEntryController.getModel().isIndexRelevant(idx)) {
                                PODWidget currentWidget = new PODWidget(
                                        this,
                                        mFormEntryModel,
                                        idx,
                                        questionViewChangeListener,
                                        mInstancePath);
                                widgetContainer.addView(currentWidget, getViewPositionByFormIndex(idx));
                                mPODViewList.put(tc1.getName(), currentWidget);
                                //hide if beyond current page
                                if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                    currentWidget.setVisibility(View.GONE);
                            }
                        }
                        // Fixed Table Widget
                    } else if (mFixedTableViewList.containsKey(tc1.getName())) {
                        // An existing table's answer is always refreshed. Its visibility is then
                        // decided in order: relevance and collapse state first, then the element's
                        // visible flag, then the page limit, and last the row count. Any of these
                        // steps can hide the table, but only the second can show it.
                        FixedTableQuesionView currentWidget = mFixedTableViewList
                                .get(tc1.getName());
                        currentWidget.setAnswer(tc1, mFormEntryModel);
                        if (mFormEntryController.getModel().isIndexRelevant(idx) && !isInCollapsedSection(idx.getReference())) {
                            TreeElement ele = mFormEntryModel.getForm().getInstance().resolveReference(idx.getReference());
                            Log.i(t, "printTree table/grid 1 ref:" + idx.getReference() + ", visible: " + ele.isVisible());
                            if (!ele.isVisible()) {
                                currentWidget.setVisibility(View.GONE);
                            } else {
                                currentWidget.setVisibility(View.VISIBLE);
                            }
                            currentWidget.setTableHeaderVisibility();
                            currentWidget.setRowVisible();
                        } else {
                            currentWidget.setVisibility(View.GONE);
                        }
                        //hide if beyond current page
                        if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                            currentWidget.setVisibility(View.GONE);

                        // A table with no visible rows is hidden even if every other rule would
                        // show it.
                        if (currentWidget.getVisibleRowCount() == 0) {
                            currentWidget.setVisibility(View.GONE);
                        }

                    } else {
                        TreeElement ele = mFormEntryModel.getForm().getInstance().resolveReference(idx.getReference());
                        // For a table that is not relevant or is hidden on mobile, no table view
                        // is built. Instead, a hidden place-holder keyed by the repeat template
                        // name is appended, so that repeat positioning can still find an anchor
                        // for it.
                        if (!mFormEntryController.getModel().isIndexRelevant(idx) || ele.hideInMobile) {
                            if (tc1.getGroupIndex() != null) {
                                final FormIndex id = tc1.getGroupIndex();
                                final TreeElement template = mFormEntryModel.getForm().getInstance().getTemplatePath(id.getReference());
                                if (!mRepeatViewList.containsKey(template.getName())) {
                                    TabletRepeatQuesionView rp = new TabletRepeatQuesionView(this, getString(R.string.entering_repeat_tablet, tc1.getAltValue()), tab);
                                    mRepeatViewList.put(template.getName(), rp);
                                    widgetContainer.addView(rp);
                                    rp.setVisibility(View.GONE);
                                    Log.i(t, "printTree 1 put place-holder: " + template.getName() + ", pos:" + widgetContainer.indexOfChild(rp));
                                }
                            }
                        } else {
                            int pos = 0;
                            FixedTableQuesionView newWdget = new FixedTableQuesionView(
                                    this,
                                    tc1.getAltValue(),
                                    tc1,
                                    mFormEntryModel,
                                    tc1.isUseCheckList(),
                                    tableCellClickListener,
                                    scoreCardChangeListener,
                                    questionViewChangeListener,
                                    mInstancePath);
                            // When inserting under belowChild, the table goes to whichever is
                            // earlier: its own form position or the slot just before belowChild.
                            // This keeps it inside the enclosing repeat section.
                            if (belowChild != null) {
                                int tgtPos = getViewPositionByFormIndex(idx);
                                int insertPos = widgetContainer.indexOfChild(belowChild);
                                Log.i(t, "printTree 3 get place-holder pos: " + tgtPos + " _ " + insertPos + " of " + idx.getReference());
                                if (tgtPos < insertPos)
                                    widgetContainer.addView(newWdget, tgtPos);
                                else
                                    widgetContainer.addView(newWdget, insertPos);
                            } else {
                                pos = getViewPositionByFormIndex(idx);
                                Log.i(t, "printTree 4 get nearest pos: " + pos + " of " + idx.getReference());
                                if (CommonUtils.getInstance().isLUFacings(mFormEntryModel, idx)) {
                                    widgetContainer.addView(newWdget, pos);
                                } else {
                                    widgetContainer.addView(newWdget, pos);
                                }
                            }

                            // pos stays 0 on the belowChild path, so the top padding is cleared
                            // there too, not only when the table is the first child.
                            if (pos == 0) {
                                newWdget.clearPaddingTop();
                            }
                            mFixedTableViewList.put(tc1.getName(), newWdget);

                            if (isInCollapsedSection(idx.getReference())) {
                                newWdget.setVisibility(View.GONE);
                            } else {
                                Log.i(t, "printTree table/grid 2 ref:" + idx.getReference() + ", visible: " + ele.isVisible());
                                if (!ele.isVisible()) {
                                    newWdget.setVisibility(View.GONE);
                                } else {
                                    newWdget.setVisibility(View.VISIBLE);
                                }

                                newWdget.setTableHeaderVisibility();
                                newWdget.setRowVisible();
                            }

                            //hide if beyond current page
                            if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                newWdget.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // (Regular) Fixed form.
                    if (tc1.isLeaf()) {// leaf=question

                        // Regular form, fixed form
                        if (idx == null) {
                            if (!mRepeatViewList.containsKey(tc1.getName())) {
                                TabletRepeatQuesionView rp = new TabletRepeatQuesionView(
                                        this,
                                        getString(R.string.entering_repeat_tablet, tc1.getAltValue()), tab);

                                if (belowChild != null)
                                    widgetContainer.addView(rp, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(rp);
                                mRepeatViewList.put(tc1.getName(), rp);

                                // The same header is also registered under the template name, so
                                // lookups by either name find the one view.
                                if (tc1.getGroupIndex() != null) {
                                    final FormIndex id = tc1.getGroupIndex();
                                    rp.setFormIndexForPosition(id);
                                    // put fixed item with template name
                                    final TreeElement template = mFormEntryModel.getForm().getInstance().getTemplatePath(id.getReference());
                                    mRepeatViewList.put(template.getName(), rp);
                                    Log.i(t, "printTree 2 put place-holder: " + template.getName() + ", pos:" + widgetContainer.indexOfChild(rp));
                                }
                                rp.setVisibility(View.GONE);
                            } else {
                                mRepeatViewList.get(tc1.getName()).setVisibility(View.GONE);
                            }

                            if (!mEndRepeatViewList.containsKey(tc1.getName())) {
                                TabletRepeatQuesionView rp = new TabletRepeatQuesionView(
                                        this,
                                        getString(R.string.end_of_repeatable_section, tc1.getAltValue()), tab);

                                if (belowChild != null)
                                    widgetContainer.addView(rp, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(rp);
                                mEndRepeatViewList.put(tc1.getName(), rp);
                                rp.setVisibility(View.GONE);
                            } else {
                                mEndRepeatViewList.get(tc1.getName()).setVisibility(View.GONE);
                            }
                        } else {
                            // creates a view that will hold the label, a farrow
                            // to appear if the question has children, and a
                            // place-holder for the answer display
                            TabletQuesionView qv = (TabletQuesionView) getQuestionViewByIndex(idx);
                            // Only real questions get a TabletQuesionView. Other events, and
                            // prompts whose data type is 17, are not drawn here.
                            if (mFormEntryModel.getEvent(idx) == FormEntryController.EVENT_QUESTION &&
                                    mFormEntryModel.getQuestionPrompt(idx).getDataType() != 17
                                    ) {
                                if (qv == null) {
                                    // A question that is not relevant still gets a dummy view.
                                    // This holds its slot in the container order so that it can be
                                    // swapped in place when the question becomes relevant.
                                    if (mFormEntryController.getModel().isIndexRelevant(idx)) {
                                        qv = new TabletQuesionView(
                                                mFormEntryModel.getQuestionPrompt(idx), this,
                                                mInstancePath, tab, questionViewChangeListener);
                                        qv.setOnClickListener(this);
                                    } else {
                                        Log.i(t, "printTree create dummy question for non relevant " + idx + ", name: " + mFormEntryModel.getQuestionPrompt(idx).getDataName());
                                        qv = new TabletQuesionView(
                                                mFormEntryModel.getQuestionPrompt(idx), this,
                                                mInstancePath, tab, true);
                                    }

                                    if (belowChild != null)
                                        widgetContainer.addView(qv, widgetContainer.indexOfChild(belowChild));
                                    else
                                        widgetContainer.addView(qv);
                                    mFormIndexQuestionViewList.put(idx, qv);
                                } else {
                                    if (!qv.isDummy()) {
                                        // In speed mode, the answer is only pushed when it has
                                        // changed, to avoid needless widget rebinding. Score
                                        // summaries are always refreshed, because their value
                                        // depends on other answers.
                                        if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
                                            if (!(qv.getWidgetClass() instanceof ScoreSummaryWidget)) {
                                                final IAnswerData oldAnswerData = qv.getAnswer();
                                                final IAnswerData newAnswerData = mFormEntryModel.getQuestionPrompt(idx).getAnswerValue();

                                                if (!compareAnswerData(oldAnswerData, newAnswerData, false))
                                                    qv.setAnswer(mFormEntryModel.getQuestionPrompt(idx));
                                            } else {
                                                qv.setAnswer(mFormEntryModel.getQuestionPrompt(idx));
                                            }
                                        } else {
                                            qv.setAnswer(mFormEntryModel.getQuestionPrompt(idx));
                                        }

                                        // re-create the question when its read only condition has changed
                                        final TreeElement formElem = mFormEntryModel.getQuestionPrompt(idx).getTreeElement();
                                        // A change to the read-only state cannot be applied to an
                                        // existing view. The view is rebuilt at the same container
                                        // index, and the flag is cleared first so that the next
                                        // pass does not rebuild it again.
                                        if (formElem.isEnableChanged()) {
                                            Log.i(t, "isEnabled() = " + formElem.isEnabled());
                                            Log.i(t, "printTree re-create question due to read only condition change" + idx);
                                            formElem.setEnableChanged(false);
                                            final TabletQuesionView tbQuestionView = new TabletQuesionView(
                                                    mFormEntryModel.getQuestionPrompt(idx), this,
                                                    mInstancePath, tab, questionViewChangeListener);
                                            tbQuestionView.setOnClickListener(this);
                                            // Add before remove: indexOfChild(qv) must be read
                                            // while qv is still attached, or the new view would
                                            // lose its position.
                                            widgetContainer.addView(tbQuestionView, widgetContainer.indexOfChild(qv));
                                            widgetContainer.removeView(qv);
                                            this.removeQuestionViewByIndex(idx);
                                            mFormIndexQuestionViewList.put(idx, tbQuestionView);
                                            qv = tbQuestionView;
                                        }
                                    } else {
                                        //dummy question expected to be invisible
                                        //re-creating question from dummy to visible if related condition satisfied
                                        if (mFormEntryController.getModel().isIndexRelevant(idx)) {
                                            Log.i(t, "printTree re-create question from dummy " + idx);
                                            final TabletQuesionView newQuestionView = new TabletQuesionView(
                                                    mFormEntryModel.getQuestionPrompt(idx), this,
                                                    mInstancePath, tab, questionViewChangeListener);
                                            newQuestionView.setOnClickListener(this);
                                            widgetContainer.addView(newQuestionView, widgetContainer.indexOfChild(qv));
                                            widgetContainer.removeView(qv);
                                            this.removeQuestionViewByIndex(idx);
                                            mFormIndexQuestionViewList.put(idx, newQuestionView);
                                            qv = newQuestionView;
                                        }
                                    }
                                }

                                TreeReference _ref = idx.getReference();

                                // don't show question if hidden or not relevant
                                Log.i(t, "printTree ref:" + _ref + ", visible: " + mFormEntryModel.getQuestionPrompt(idx).getTreeElement().isVisible());
                                // Visibility order: not relevant, hide-in-mobile, or a collapsed
                                // section hides the view. Otherwise the element's visible flag
                                // decides. A hide-after-parse question shows only while its answer
                                // is null or has empty display text. The page limit is applied
                                // last and can hide even a visible view.
                                if (!mFormEntryController.getModel().isIndexRelevant(idx) || mFormEntryModel.getQuestionPrompt(idx).isHideInMobile() || isInCollapsedSection(idx.getReference())) {
                                    qv.setVisibility(View.GONE);
                                } else {
                                    if (!mFormEntryModel.getQuestionPrompt(idx).getTreeElement().isVisible()) {
                                        qv.setVisibility(View.GONE);
                                    } else {
                                        qv.setVisibility(View.VISIBLE);
                                        if (mFormEntryModel.getQuestionPrompt(idx).isHideAfterParse()) {
                                            IAnswerData ad = mFormEntryModel.getQuestionPrompt(idx).getAnswerValue();
                                            if (ad == null || "".equals(ad.getDisplayText())) {
                                                // empty - display

                                            } else {
                                                qv.setVisibility(View.GONE);
                                                Log.i(t, "printTree GONE formIdx:" + _ref);
                                            }
                                        }
                                    }
                                }

                                //hide if beyond current page
                                if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                    qv.setVisibility(View.GONE);

                                // Only the very first view in the container loses its top padding,
                                // so the form starts flush with the top.
                                final View firstChild = widgetContainer.getChildAt(0);
                                if (qv != null && firstChild == qv) {
                                    qv.clearPaddingTop();
                                }
                            }
                        }
                    } else {
                        // A non-leaf with a null index is a repeat group node. Its "entering"
                        // header is created once, and then its children are drawn above the footer
                        // when one exists. This keeps instances between the header and the footer.
                        if (idx == null) {// repeat
                            // to scroll to proper place.
                            if (!mRepeatViewList.containsKey(tc1.getName())) {
                                TabletRepeatQuesionView rp = new TabletRepeatQuesionView(
                                        this,
                                        getString(R.string.entering_repeat_tablet, tc1.getAltValue()), tab);

                                if (belowChild != null)
                                    widgetContainer.addView(rp, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(rp);
                                mRepeatViewList.put(tc1.getName(), rp);
                            }

                            if (mEndRepeatViewList.containsKey(tc1.getName())) {
                                View fixedView = mEndRepeatViewList.get(tc1.getName());
                                printTree(tc1, tab + 1, fixedView);
                            } else {
                                printTree(tc1, tab + 1, belowChild);
                            }

                            // Once the repeat has any instances, the header and footer are shown.
                            // This may be overridden by the relevance and collapse checks further
                            // down.
                            if (tc1.getNumChildren() > 0) {
                                if (mRepeatViewList.containsKey(tc1.getName()))
                                    mRepeatViewList.get(tc1.getName()).setVisibility(View.VISIBLE);
                                if (mEndRepeatViewList.containsKey(tc1.getName()))
                                    mEndRepeatViewList.get(tc1.getName()).setVisibility(View.VISIBLE);
                            }

                            // The footer is built as a bottom section from the caption of the
                            // index stored for its "add new" button. An earlier plain footer whose
                            // delete index is null is replaced in place, keeping its visibility
                            // and position.
                            if (!mEndRepeatViewList.containsKey(tc1.getName())) {
                                FormIndex firstEndFormIndex = mNewRepeatIdx.get(tc1);
                                TabletRepeatQuesionView rp = new TabletRepeatQuesionView(
                                        this,
                                        mFormEntryModel.getCaptionPrompt(firstEndFormIndex),
                                        mFormEntryModel.getForm().getFormKey(),
                                        null,
                                        TabletRepeatQuesionView.SectionType.BOTTOM_SECTION);

                                if (belowChild != null)
                                    widgetContainer.addView(rp, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(rp);
                                mEndRepeatViewList.put(tc1.getName(), rp);
                                rp.setVisibility(View.GONE);
                            } else {
                                TabletRepeatQuesionView firstEndFixedView = mEndRepeatViewList.get(tc1.getName());
                                if (firstEndFixedView.getDeleteIndex() == null) {
                                    FormIndex firstEndFormIndex = mNewRepeatIdx.get(tc1);
                                    TabletRepeatQuesionView repeatQuesionView = new TabletRepeatQuesionView(
                                            this,
                                            mFormEntryModel.getCaptionPrompt(firstEndFormIndex),
                                            mFormEntryModel.getForm().getFormKey(),
                                            null,
                                            TabletRepeatQuesionView.SectionType.BOTTOM_SECTION);
                                    repeatQuesionView.setVisibility(firstEndFixedView.getVisibility());
                                    widgetContainer.addView(repeatQuesionView, widgetContainer.indexOfChild(firstEndFixedView));

                                    // The old footer is detached only after the replacement has
                                    // been inserted at its index, for the same ordering reason as
                                    // the question rebuild above.
                                    widgetContainer.removeView(firstEndFixedView);
                                    mEndRepeatViewList.remove(tc1.getName());
                                    mEndRepeatViewList.put(tc1.getName(), repeatQuesionView);
                                    firstEndFixedView = repeatQuesionView;
                                }
                            }

                            refreshDeleteSectionControls(tc1, mEndRepeatViewList.get(tc1.getName()));
                            refreshAddNewSectionControls(tc1, mEndRepeatViewList.get(tc1.getName()));
                            // The footer is registered under its "add new" index so the button's
                            // handler can find which section to extend.
                            if (mNewRepeatIdx.get(tc1) != null)
                                mAddNewViewList.put(mNewRepeatIdx.get(tc1), mEndRepeatViewList.get(tc1.getName()));

                            if (tc1.getNumChildren() > 0) {
                                boolean isEmpty = !isVisibleChildren(tc1);
                                QuestionView qv = getQuestionViewByIndex(tc1.getValue());
                                boolean isCollapsedSection = false;
                                boolean bIsVisible = true;
                                boolean isRelevant = true;

                                if (mNewRepeatIdx.get(tc1) != null) {
                                    FormIndex firstChildFormIndex = mNewRepeatIdx.get(tc1);
                                    Log.i(t, "printTree relevant ref: " + mNewRepeatIdx.get(tc1).getReference() + ", fi:" + (firstChildFormIndex != null ? firstChildFormIndex.getReference() + ", relevant: " + mFormEntryController.getModel().isIndexRelevant(firstChildFormIndex) : ""));
                                    // Relevance of the whole repeat is judged from its stored "add
                                    // new" index, and visibility from its first child's element.
                                    // The header and footer are hidden when either of these fails,
                                    // or when the section is collapsed and has no visible
                                    // children.
                                    isRelevant = firstChildFormIndex != null ? mFormEntryController.getModel().isIndexRelevant(firstChildFormIndex) : true;

                                    TreeElement te = null;
                                    if (tc1.getNumChildren() > 0) {
                                        FormIndex fiChild = tc1.getChildAt(0).getValue();
                                        te = mFormEntryModel.getForm().getInstance().resolveReference(fiChild.getReference());
                                        if (te != null)
                                            bIsVisible = te.isVisible();
                                    }

                                    isCollapsedSection = isInCollapsedSection(mNewRepeatIdx.get(tc1).getReference());
                                    Log.i(t, "printTree ref: " + mNewRepeatIdx.get(tc1).getReference() + ", bRelevant: " + isRelevant + ", bIsVisible: " + bIsVisible + ", bInCollapsedSection: " + isCollapsedSection);
                                }

                                if (mRepeatViewList.containsKey(tc1.getName())) {
                                    if ((isEmpty && isCollapsedSection) || !bIsVisible || !isRelevant)
                                        mRepeatViewList.get(tc1.getName()).setVisibility(View.GONE);
                                    else
                                        mRepeatViewList.get(tc1.getName()).setVisibility(View.VISIBLE);
                                }

                                if (mEndRepeatViewList.containsKey(tc1.getName())) {
                                    //when not relevant, not visible, or collapsed without visible children, should be hidden
                                    if ((isEmpty && isCollapsedSection) || !bIsVisible || !isRelevant)
                                        mEndRepeatViewList.get(tc1.getName()).setVisibility(View.GONE);
                                    else
                                        mEndRepeatViewList.get(tc1.getName()).setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            // A non-leaf with an index is one repeat instance. It gets a
                            // top-section view that is refreshed on every pass, and then its
                            // children are drawn at the same depth, not one level deeper.
                            final FormIndex _fi = getAddNewFormIndex(idx);

                            TabletRepeatQuesionView qv = (TabletRepeatQuesionView) getQuestionViewByIndex(idx);

                            if (qv == null) {
                                int index = mFormEntryModel.getCaptionPrompt(idx).getMultiplicity();
                                qv = new TabletRepeatQuesionView(
                                        this,
                                        mFormEntryModel.getCaptionPrompt(idx),
                                        mFormEntryModel.getForm().getFormKey(),
                                        tc1.getGroupIndex(),
                                        TabletRepeatQuesionView.SectionType.TOP_SECTION);

                                qv.refresh(mFormEntryModel.getCaptionPrompt(idx));

                                if (belowChild != null)
                                    widgetContainer.addView(qv, widgetContainer.indexOfChild(belowChild));
                                else
                                    widgetContainer.addView(qv);

                                mFormIndexQuestionViewList.put(idx, qv);
                            } else {
                                qv.refresh(mFormEntryModel.getCaptionPrompt(idx));
                            }


                            if (!mFormEntryController.getModel().isIndexRelevant(idx))
                                qv.setVisibility(View.GONE);
                            else
                                qv.setVisibility(View.VISIBLE);


                            if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0)
                                qv.setVisibility(View.GONE);

                            // The children are drawn before the collapse and delete controls are
                            // refreshed, so those controls see the instance's current child views.
                            printTree(tc1, tab, belowChild);

                            refreshCollapseSectionControls(tc1, qv);
                            refreshDeleteSectionControls(tc1, qv);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.i(t, "printTree Exception");
            ex.printStackTrace();
            finish();
        } catch (OutOfMemoryError e) {
            Log.i(t, "printTree OutOfMemoryError:");
            e.printStackTrace();
            finish();
        } catch (StackOverflowError e) {
            Log.i(t, "printTree StackOverflowError");
            e.printStackTrace();
            finish();
        }
        widgetContainer.invalidate();
        final View v = findViewById(R.id.widget_full_view);
        // These read-only rules run after every pass, including recursive ones, so views created
        // in this pass are disabled as well.
        if (isBayadaReadOnlyRecord()) {
            setViewGroupEnabled((ViewGroup) v, false);
        } else if (CommonUtils.getInstance().isBayadaAccount(this) &&
                (bBayadaLastSentRecord || bBayadaLastSentEditedRecord)) {
            setQuestionReadOnly((ViewGroup) v);
        }
    }
}
