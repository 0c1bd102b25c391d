/*
 * Shows one page of the form being filled in as a list of its questions and repeat sections, and
 * hands the user's choices back to the calling activity. It works on the FormEntryController that
 * FormEntryActivity exposes statically, so every walk here moves that shared controller. onCreate
 * first collects the page boundaries with getAllBreakPageQuestions, then picks the page holding
 * the current index with refreshCurrentPage. After that, refreshView walks the whole form from its
 * beginning and keeps only the events between two neighbouring boundaries. Buttons and swipes
 * change mCurrentPage and call showPage, which rebuilds the list. Most ways out call
 * setResult(RESULT_OK) and may put an action code under MENU_FORM_HIER.
 */
package org.raltalor.collect.android.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FlipView;
import com.renvorio.powereqmobile.android.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.adapters.HierarchyListAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.GestureDetector;

/**
 * Lists the questions and repeat sections of the current page of a form and lets the user jump
 * to a question or flip between pages.
 */
public class FormHierarchyActivity extends ListActivity implements Animation.AnimationListener, FormLoaderListener {
    private static final String LOG_TAG = "FormHierarchyActivity";
    /**
     * Bundle key under which onSaveInstanceState stores mCurrentPage and onCreate reads it back.
     */
    private static final String CURRENT_PAGE = "current page";

    TextView mPath;

    /**
     * These ids serve two purposes: they identify the options menu items, and
     * onOptionsItemSelected returns them to the caller under MENU_FORM_HIER.
     */
    public static final int MENU_SUBMENU = 1;
    public static final int MENU_SAVE = 2;
    public static final int MENU_COMPLETE = 3;
    public static final int EXIT_NO_SAVE = 4;
    public static final int DELETE_FORM = 5;
    public static final int MENU_PREFERENCES = 6;
    public static final int MENU_SAVE_AND_SEND = 7;
    public static final int MENU_SAVE_AND_CONTINUE = 8;
    public static final int NEW_REPEAT = 9;
    /**
     * Intent extra key for the action code returned to the caller, either a menu item id or
     * NEW_REPEAT from the repeat dialog.
     */
    public static final String MENU_FORM_HIER = "MenuItem";
    /**
     * Incoming extra. When it is missing, onCreate treats the form as new, and a new form gets no
     * delete menu item.
     */
    public static final String NEW_FORM = "NewForm";
    /**
     * Extra that marks the list as opened at the beginning of the form. onCreate reads it to
     * choose which button bar to show, the jump-to-beginning button sets it, and the back key
     * reads it to decide where the controller should land.
     */
    public static final String BEGINNING_OF_VIEW = "BeginningView";
    /**
     * When true, onPrepareOptionsMenu leaves out the delete item.
     */
    private boolean mNewForm = false;
    private FormEntryController mFormEntryController;
    private FormEntryModel mFormEntryModel;

    /**
     * Rebuilt by every refreshView. onListItemClick reuses it to rebuild the adapter when a
     * non-question row is tapped.
     */
    List<HierarchyElement> formList;

    /**
     * Prefix placed before repeat headers so that they stand out from question rows.
     */
    private final String mIndent = "     ";

    int state;

    /**
     * Ordered page boundaries: the beginning-of-form index, each page-break question's index, then
     * the end-of-form index. Page i shows events after entry i-1 up to and including entry i, so
     * there are size-1 pages.
     */
    private List<FormIndex> mPageBreakList;
    private GestureDetector mGestureDetector;

    /**
     * 1-based page number that indexes mPageBreakList. Page 1 spans entries 0 and 1.
     */
    private int mCurrentPage;
    public boolean mBeenSwiped;
    protected View mCurrentView;
    protected String mFormPath;
    /**
     * Holds the dialog most recently built by createRepeatDialog.
     */
    protected AlertDialog mAlertDialog;
    protected boolean mRepeatShow = false;


    /**
     * Limit applied by getLimitString to question text, answers and repeat captions before they
     * are put in the list.
     */
    int ITEM_MAX_LENGTH = 255;

    /**
     * Set while showPage runs a page flip. While it is true, onTouchEvent ignores swipes so that a
     * second flip cannot start.
     */
    boolean bIsFlipping = false;

    /**
     * Starts on page 1 with no boundaries. onCreate fills the boundaries before anything reads
     * them.
     */
    public FormHierarchyActivity() {

        mPageBreakList = new ArrayList<FormIndex>();
        mCurrentPage = 1;

        // The short limit applies to any release string containing "2.1". Every other release gets
        // 255000 characters.
        if (Build.VERSION.RELEASE.contains("2.1")) {
            ITEM_MAX_LENGTH = 255;
        } else {
            ITEM_MAX_LENGTH = 255000;
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreate");
        super.onCreate(savedInstanceState);
        doFormsActivity.setLocalLanguage(this);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.hierarchy_layout);

        // The controller is shared with FormEntryActivity through its static field, so jumps made
        // here change the position that activity sees.
        mFormEntryController = FormEntryActivity.mFormEntryController;
        mFormEntryModel = mFormEntryController.getModel();
        String formTitle = mFormEntryModel.getFormTitle();

        Intent i = getIntent();
        if (i != null) {
            // The title comes from the "form_name" extra whenever an intent is present, which
            // replaces the model's form title.
            formTitle = i.getStringExtra("form_name");
            mNewForm = i.getBooleanExtra(NEW_FORM, true);
            boolean beginningOfForm = i.getBooleanExtra(BEGINNING_OF_VIEW, false);

            // At the start of the form the lower button bar is hidden and the navigation
            // instruction is shown; elsewhere it is the other way round.
            if (beginningOfForm) {
                findViewById(R.id.buttonholder2).setVisibility(View.GONE);
                findViewById(R.id.navi_instruction).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.buttonholder2).setVisibility(View.VISIBLE);
                findViewById(R.id.navi_instruction).setVisibility(View.GONE);
            }
        }

        // The restored page is only a starting value. refreshCurrentPage below replaces it when
        // the controller's index falls inside a page.
        if (savedInstanceState != null) {
            mCurrentPage = savedInstanceState.getInt(CURRENT_PAGE);
        }

        // The boundaries must be collected before refreshCurrentPage, which compares the current
        // index against them.
        getAllBreakPageQuestions(mFormEntryController);
        refreshCurrentPage();

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
        CommonUtils.getInstance().setdoFormsTitle(this, formTitle);

        // mPath must be assigned before the first refreshView below, because refreshView calls
        // setVisibility on it.
        mPath = (TextView)findViewById(R.id.pathtext);

        ((Button)findViewById(R.id.jumpBeginningButton))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Moves the shared controller to the start and shows page 1. The flag set
                        // on the intent makes a later back press land on the first real question.
                        mFormEntryController
                                .jumpToIndex(FormIndex.createBeginningOfFormIndex());
                        mCurrentPage = 1;
                        getIntent().putExtra(BEGINNING_OF_VIEW, true);
                        findViewById(R.id.buttonholder2).setVisibility(View.GONE);
                        findViewById(R.id.navi_instruction).setVisibility(View.VISIBLE);
                        refreshView(true);

                        showHidePrevNextPageButtons();
                    }
                });

        ((Button)findViewById(R.id.jumpEndButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaves the controller at the end of the form and returns to the caller with no
                // action code.
                mFormEntryController.jumpToIndex(FormIndex.createEndOfFormIndex());
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();
            }
        });

        // build a list view showing the fields in this form
        refreshView(false);
        mGestureDetector = new GestureDetector();
        // Both swipe cases are left empty, and returning false lets the list scroll and handle
        // taps as usual. Page swipes are handled in onTouchEvent through dispatchTouchEvent
        // instead.
        getListView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mGestureDetector != null) {
                    switch (mGestureDetector.getGesture(event)) {
                        case SWIPE_LEFT:
                            break;
                        case SWIPE_RIGHT:
                            break;
                    }
                }
                return false;
            }
        });

        ((Button)findViewById(R.id.page_next_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The last page is size-1. For example, with boundaries [begin, pb1, end] the
                // pages are 1 and 2, so the button does nothing on page 2.
                if (mCurrentPage < mPageBreakList.size() - 1) {
                    mCurrentPage++;
                    showPage(FormEntryActivity.AnimationType.RIGHT);
                }
            }
        });

        ((Button)findViewById(R.id.page_prev_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Page 1 is the first page, so going back stops there.
                if (mCurrentPage > 1 && mPageBreakList.size() > 0) {
                    mCurrentPage--;
                    showPage(FormEntryActivity.AnimationType.LEFT);
                }
            }
        });

        showHidePrevNextPageButtons();
    }


    /**
     * Returns to the previous level element in the form hierarchy
     */
    private void goUpLevel() {
        // Finds the enclosing level of the current index. A null result means the index is already
        // at the top, so the controller goes to the beginning of the form.
        FormIndex currentFormIndex = mFormEntryModel.getFormIndex();
        FormIndex childIndex = stepIndexOut(currentFormIndex);
        int currentevent = mFormEntryModel.getEvent();

        if (childIndex == null) {
            mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        } else {
            // check to see if the question is at the first index of a repeat group
            // if so, exit the group
            if (currentevent == FormEntryController.EVENT_REPEAT) {
                mFormEntryController.jumpToIndex(childIndex);
            } else {

                // A question sits inside its group, so two levels are removed to reach the level
                // above that group. A null result again means the top of the form.
                FormIndex grandChildIndex = stepIndexOut(childIndex);

                if (grandChildIndex == null) {
                    mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                } else {
                    mFormEntryController.jumpToIndex(grandChildIndex);
                }
            }
        }
        refreshView(false);
    }

    // get the current path, up to the current level
    private String getCurrentPath() {
        // Builds the path starting from the current index's parent and prepends each outer level
        // in turn, so the outermost group comes first. For example, the second "Visit" inside the
        // first "Site" gives "Site (1) > Visit (2)".
        FormIndex currentFormIndex = mFormEntryModel.getFormIndex();
        FormIndex childIndex = stepIndexOut(currentFormIndex);

        String path = "";
        while (childIndex != null) {
            // The model's multiplicity is 0-based, so 1 is added to show instance numbers starting
            // at 1.
            int multiplicity = mFormEntryModel.getCaptionPrompt(childIndex).getMultiplicity() + 1;
            path = mFormEntryModel.getCaptionPrompt(childIndex).getLongText() + " (" + multiplicity
                    + ")" + " > " + path;

            childIndex = stepIndexOut(childIndex);
        }

        // dump the extra '>'
        if (!path.equals("")) {
            // Removes the " > " left after the innermost entry. An index at the top level gives an
            // empty path.
            return path.substring(0, path.length() - " > ".length());
        }
        return "";
    }

    /**
     * Null and short values are returned as they are. With the 255 limit, a 300-character value
     * becomes its first 255 characters plus "...", 258 in all.
     */
    private String getLimitString(String value) {
        if ((value != null) && (value.length() > ITEM_MAX_LENGTH)) {
            return (value.substring(0, ITEM_MAX_LENGTH) + "...");
        }
        return value;
    }

    /**
     * Rebuilds the list of questions and repeat sections shown on the current page.
     */
    public void refreshView(boolean beginningOfForm) {
        // The loader task is set up and createRepeatSectionN is called on it before the list is
        // built. This class's loadingComplete callback does nothing.
        FormLoaderTask loaderTask = new FormLoaderTask();
        loaderTask.setFormLoaderListener(this);
        loaderTask.createRepeatSectionN(mFormEntryController, false);

        int currentfocusIndex = 0;
        // The index saved here is where the shared controller is put back after the walk, and it
        // decides which row gets focus.
        FormIndex formIndex = mFormEntryModel.getFormIndex();

        refreshPageCount();

        String summary = "";
        if (beginningOfForm) {
            mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        }
        // Cleared so that an empty-repeat candidate from an earlier refresh cannot show the
        // add-section banner on this page.
        emptyGroupIdx = null;

        formList = new ArrayList<HierarchyElement>();

        // This block only moves the controller and fills summary, which is used only for logging.
        // The walk below restarts from the beginning in every case.
        int startingEvent = mFormEntryModel.getEvent();
        if (startingEvent == FormEntryController.EVENT_REPEAT) {
            summary = getGroupName(mFormEntryModel.getFormIndex());
            mFormEntryController.stepToNextEvent();
        } else if (!beginningOfForm) {
            FormIndex currentFormIndex = mFormEntryModel.getFormIndex();
            FormIndex childIndex = stepIndexOut(currentFormIndex);

            if (childIndex == null) {
                mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            } else {
                Log.e("carl", "not at root, what does this mean?");
                mFormEntryController.jumpToIndex(childIndex);
            }

            int startEvent = mFormEntryModel.getEvent();
            if (startEvent == FormEntryController.EVENT_REPEAT) {
                summary = getGroupName(mFormEntryModel.getFormIndex());
                mFormEntryController.stepToNextEvent();
            }
        }

        int event = mFormEntryModel.getEvent();

        // The walk always starts at the beginning of the form, because page membership is decided
        // by comparing each index with the page's boundaries.
        mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        mFormEntryController.stepToNextEvent();

        // The path display is hidden on every refresh.
        mPath.setVisibility(View.GONE);
        ScrollView path = (ScrollView)findViewById(R.id.pathtext_container);
        path.setVisibility(View.GONE);

        event = mFormEntryModel.getEvent();

        // Walks every event in form order. Events before the page are skipped, and the walk stops
        // at the first event past the page.
        while (event != FormEntryController.EVENT_END_OF_FORM) {
            FormIndex idx = mFormEntryModel.getFormIndex();

            // only the items between the previous and the current page break are shown
            if (idx != null && mPageBreakList.size() > 0 && mCurrentPage > 0) {
                // An index at or before the previous boundary belongs to an earlier page. Events
                // come in form order, so once an index passes the page's upper boundary nothing
                // further can belong to this page.
                if (idx.compareTo(mPageBreakList.get(mCurrentPage - 1)) <= 0) {
                    event = mFormEntryController.stepToNextEvent();
                    continue;
                } else {
                    if (idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0) {
                        break;
                    }
                }
            }

            switch (event) {

                // Group events add no row. Their questions still appear on their own rows.
                case FormEntryController.EVENT_GROUP:

                    break;
                case FormEntryController.EVENT_QUESTION:
                    String value = "";
                    if (!value.equalsIgnoreCase("")) {
                        event = mFormEntryController.stepToNextEvent();
                        continue;
                    }
                    // Questions marked hideInMobile never get a row.
                    FormEntryPrompt question = mFormEntryModel.getQuestionPrompt();

                    if (question.isHideInMobile()) {
                        event = mFormEntryController.stepToNextEvent();
                        continue;
                    }

                    // If reading the answer text throws, the value becomes null. The row is still
                    // added, but with no answer text and none of the formatting below.
                    try {
                        value = question.getAnswerText();
                    } catch (Exception e) {
                        e.printStackTrace();
                        value = null;
                    }
                    // The formatting steps below run in order and each can overwrite value, so a
                    // later matching step wins.
                    if (value != null) {
                        // Plain string form avoids exponent notation; for example, a BigDecimal of
                        // 1E+3 shows as "1000".
                        if (question.getDataType() == Constants.DATATYPE_TEXT
                                && (question.getAnswerValue() instanceof BigDecimalData)) {
                            value = ((BigDecimal)((BigDecimalData)question.getAnswerValue())
                                    .getValue()).toPlainString();
                        }

                        // A calculated text answer is turned into a BigDecimal when it is a
                        // decimal, a long or a numeric string. Other strings are tried as a time,
                        // then as a date-time.
                        if (question.getDataType() == Constants.DATATYPE_TEXT
                                && question.isCalculate()) {
                            NumberFormat nf = null;
                            BigDecimal bigDecimal = null;
                            Log.d(LOG_TAG, "DATATYPE_TEXT and isCalculate :"
                                    + question.getAnswerValue().getClass().getName());

                            if (question.getAnswerValue() instanceof BigDecimalData) {
                                bigDecimal = (BigDecimal)((BigDecimalData)question.getAnswerValue())
                                        .getValue();
                            } else if (question.getAnswerValue() instanceof LongData) {
                                LongData ld = (LongData)question.getAnswerValue();
                                bigDecimal = new BigDecimal((Long)(ld.getValue()));
                            } else if (question.getAnswerValue() instanceof StringData) {
                                try {
                                    // 100 significant digits with HALF_EVEN rounding. A
                                    // non-numeric string throws here and goes to the time and
                                    // date-time parsing.
                                    MathContext mc = new MathContext(100, RoundingMode.HALF_EVEN);
                                    bigDecimal = new BigDecimal(value, mc);
                                } catch (Exception ee) {
                                    // not a number: show it as a time or date-time if it parses as one
                                    Log.d(LOG_TAG, summary.toString());
                                    // A time is tried first. Only if that fails is a full
                                    // date-time tried. If neither parses, value keeps the raw
                                    // answer text.
                                    Date time = DateUtils.parseTime(question.getAnswerText());

                                    String pattern = null;
                                    if (time == null) {
                                        Date dt = DateUtils.parseDateTime(question.getAnswerText());

                                        if (dt != null) {
                                            if (question.isMilitaryTime()) {
                                                pattern = "MM/dd/yy HH:mm:ss";
                                            } else {
                                                pattern = "MM/dd/yy hh:mm:ss aa";
                                            }
                                            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                                            value = sdf.format(dt.getTime());
                                        }
                                    } else {
                                        if (question.isMilitaryTime()) {
                                            pattern = "HH:mm:ss";
                                        } else {
                                            pattern = "hh:mm:ss aa";
                                        }
                                        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                                        value = sdf.format(time.getTime());
                                    }
                                }
                            }
                            // English digits with no grouping. Decimal places come from the
                            // question: with 2 places, 2.456 shows as "2.46", or as "2.45" when
                            // round-down is set. The minimum digits are 0 only when no decimal
                            // place count is set.
                            if (bigDecimal != null) {
                                nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
                                nf.setMaximumFractionDigits(question.getDecPlace());
                                nf.setMinimumFractionDigits(question.isDecPlaceNull() ? 0
                                        : question.getDecPlace());

                                nf.setGroupingUsed(false);
                                if (question.isRoundDown()) {
                                    nf.setRoundingMode(RoundingMode.DOWN);
                                }
                                value = nf.format(bigDecimal);
                            }

                        }

                        // The three special display texts are replaced by short labels. A value
                        // with four space-separated parts is read as latitude, longitude and
                        // altitude, with the fourth part kept as it is.
                        if (question.getDataType() == Constants.DATATYPE_GEOPOINT) {
                            if (value.equals(CommonConsts.GEOPOINT_NO_GPS.getDisplayText())) {
                                value = "no gps";
                            } else if (value.equals(CommonConsts.GEOPOINT_GPS_ERROR
                                    .getDisplayText())) {
                                value = "gps error";
                            } else if (value.equals(CommonConsts.GEOPOINT_LAST_LOC
                                    .getDisplayText())) {
                                value = "last location";
                            } else if (value != null && value.split(" ").length == 4) {
                                // Each number gets 1 to 6 decimals. For example, "12.3456789 45 10
                                // 5" becomes "12.345679 45.0 10.0 5". If parsing fails, the value
                                // is left unchanged.
                                try {
                                    String[] gp = value.split(" ");
                                    double latitude = Double.parseDouble(gp[0]);
                                    double longitude = Double.parseDouble(gp[1]);
                                    double altitude = Double.parseDouble(gp[2]);

                                    NumberFormat nf = NumberFormat
                                            .getNumberInstance(Locale.ENGLISH);
                                    nf.setMaximumFractionDigits(6);
                                    nf.setMinimumFractionDigits(1);
                                    nf.setGroupingUsed(false);

                                    value = nf.format(latitude) + " " + nf.format(longitude)
                                            + " " + nf.format(altitude) + " " + gp[3];
                                } catch (Exception e) {
                                }
                            }
                        }

                        // Shown as two lines, the recipient and then the content, each after its
                        // label. A missing part shows as empty.
                        if (question.getDataType() == Constants.DATATYPE_EMAIL_REPORT) {
                            EmailReportData emailReportData = (EmailReportData)question
                                    .getAnswerValue();
                            value = getString(R.string.widget_mail_to)
                                    + " "
                                    + (emailReportData.getMailTo() != null ? emailReportData
                                            .getMailTo() : "")
                                    + "\n"
                                    + getString(R.string.widget_mail_content)
                                    + " "
                                    + (emailReportData.getMailContent() != null ? emailReportData
                                            .getMailContent()
                                            : "");
                        }

                        // The 24-hour pattern is used for military time, otherwise the 12-hour
                        // pattern with an AM/PM marker. A non-DateTimeData answer keeps its answer
                        // text.
                        if (question.getDataType() == Constants.DATATYPE_DATE_TIME) {
                            if (question.getAnswerValue() instanceof DateTimeData) {
                                DateTimeData dt = (DateTimeData)question.getAnswerValue();
                                String pattern = null;
                                if (question.isMilitaryTime()) {
                                    pattern = "MM/dd/yy HH:mm:ss";
                                } else {
                                    pattern = "MM/dd/yy hh:mm:ss aa";
                                }
                                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                                value = sdf.format(((Date)dt.getValue()).getTime());
                            }
                        }
                        // Dates always use the month/day/two-digit-year form.
                        if (question.getDataType() == Constants.DATATYPE_DATE) {
                            if (question.getAnswerValue() instanceof DateData) {
                                DateData d = (DateData)question.getAnswerValue();
                                Date dt = (Date)d.getValue();

                                value = String.valueOf(DateFormat.format("MM/dd/yy", dt.getTime()));
                            }
                        }
                        // Same rule as date-time: 24-hour for military time, otherwise 12-hour
                        // with a marker.
                        if (question.getDataType() == Constants.DATATYPE_TIME) {
                            if (question.getAnswerValue() instanceof TimeData) {
                                TimeData dt = (TimeData)question.getAnswerValue();
                                String pattern = null;
                                if (question.isMilitaryTime()) {
                                    pattern = "HH:mm:ss";
                                } else {
                                    pattern = "hh:mm:ss aa";
                                }
                                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                                value = sdf.format(((Date)dt.getValue()).getTime());
                            }
                        }

                        // For every calculated question this replaces whatever the steps above
                        // produced, including the calculated-text number formatting.
                        if (question.isCalculate()) {
                            value = DateUtils.formatDateTime(this, question);
                        }

                        // With a currency symbol the decimal gets grouping and 2 to 6 decimals;
                        // for example, 1234.5 becomes "1,234.50". The symbol itself is added
                        // later.
                        if (question.getDataType() == Constants.DATATYPE_DECIMAL
                                && (question.getAnswerValue() instanceof BigDecimalData)
                                && question.getAnswerValue() != null) {
                            if (question.isUseCurrencySymbol()) {
                                value = (new DecimalFormat("#,###,##0.00####")).format(question
                                        .getAnswerValue().getValue());
                            } else {
                                value = CommonUtils.getInstance().decimalFormatText(
                                        question.getAnswerValue().getValue());
                            }
                        }

                        // With a currency symbol the integer gets thousands grouping; for example,
                        // 1234567 becomes "1,234,567".
                        if (question.getDataType() == Constants.DATATYPE_INTEGER) {
                            if (question.isUseCurrencySymbol()) {
                                value = (new DecimalFormat("#,###,###")).format(question
                                        .getAnswerValue().getValue());
                            }
                        }

                        // single select: show the caption of the chosen item
                        if (question.getControlType() == Constants.CONTROL_SELECT_ONE) {
                            // The stored value is matched against each choice's value. With no
                            // match, the raw value stays.
                            Vector<SelectChoice> choices = question.getSelectChoices();
                            if (choices != null) {
                                for (int index = 0; index < choices.size(); index++) {
                                    SelectChoice singleSelectChoice = choices.get(index);
                                    if (singleSelectChoice.getValue().equals(value)) {
                                        value = singleSelectChoice.getCaption();
                                        break;
                                    }
                                }
                            }
                        }

                        // multi select: show the captions of all chosen items
                        if (question.getControlType() == Constants.CONTROL_SELECT_MULTI) {
                            // The captions follow the order of the choices, not the order in which
                            // they were selected; for example, selections c then a over choices a,
                            // b, c show as "A, C". With no choices, value stays as it was.
                            Vector<SelectChoice> choices = question.getSelectChoices();
                            StringBuilder sb = new StringBuilder();
                            Vector<Selection> sels = new Vector<Selection>();
                            Vector<Selection> vSels = (Vector<Selection>)question.getAnswerValue()
                                    .getValue();

                            if (choices != null) {
                                Boolean isFirstItem = true;
                                for (int index = 0; index < choices.size(); index++) {
                                    int sel_index = 0;
                                    while (sel_index < vSels.size()) {
                                        SelectChoice multiSelectChoice = choices.get(index);
                                        if (multiSelectChoice.getValue().equals(
                                                (vSels.elementAt(sel_index)).getValue())) {
                                            if (!isFirstItem) {
                                                sb.append(", ");
                                            } else {
                                                isFirstItem = false;
                                            }
                                            sb.append(choices.get(index).getCaption());
                                            break;
                                        }
                                        sel_index++;
                                    }
                                }
                                value = sb.toString();
                            }
                        }
                    }

                    // Save-and-send and page-break questions are walked but get no row. Page
                    // breaks still count as page boundaries.
                    if ((question.getDataType() != Constants.DATATYPE_SAVE_AND_SEND) && (question.getDataType() != Constants.DATATYPE_PAGE_BREAK)) {
                        // The symbol is only put in front of a non-blank value, so an unanswered
                        // currency question shows nothing.
                        if (question.isUseCurrencySymbol() && value != null && !value.trim().equals("")) {
                            value = question.getCurrencySymbol() + value;
                        }

                        // element type 1: question
                        formList.add(new HierarchyElement(getLimitString(question.getLongText()),
                                getLimitString(value), null, -1, 1,
                                question.getIndex(), question));

                        Log.d(LOG_TAG, "ADD  HierarchyElement.TYPE_QUESTION");
                        // The row for the question the controller was on gets the list selection
                        // at the end.
                        if (formIndex.equals(question.getIndex())) {
                            currentfocusIndex = formList.size() - 1;
                        }
                    }
                    break;
                case FormEntryController.EVENT_PROMPT_NEW_REPEAT:

                    // The repeat's template element name. Both paths of the check below just
                    // break.
                    String sectionName = getGroupName(mFormEntryModel.getFormIndex());

                    // Records the first repeat on this page that has no instances yet, can be
                    // created, is relevant and is not a table group. refreshView may then show the
                    // add-section banner for it.
                    if ((mFormEntryModel.canCreateModelIfNecessary(idx))
                            && mFormEntryModel.getCaptionPrompt().getMultiplicity() == 0
                            && idx.compareTo(mPageBreakList.get(mCurrentPage - 1)) > 0
                            && idx.compareTo(mPageBreakList.get(mCurrentPage)) <= 0) {
                        if (emptyGroupIdx == null) {
                            if (mFormEntryModel.isIndexRelevant(idx)) {
                                if (!CommonUtils.getInstance()
                                        .isTableGroup(mFormEntryModel, idx)) {
                                    emptyGroupIdx = idx;
                                }
                            }
                        }
                    }

                    // A repeat that already has instances gets an end-of-group row. A repeat with
                    // no instances gets no row; it can only be reached through the banner.
                    if (mFormEntryModel.getCaptionPrompt().getMultiplicity() > 0) {
                        // element type 3: end of group
                        HierarchyElement he = new HierarchyElement(
                                3, idx, mFormEntryModel);

                        // The add-new action is offered only when a relevant answer comes before
                        // this prompt in its section, the repeat can be created, and it is not a
                        // table group.
                        if (isLastSectionNotEmpty(idx)
                                && mFormEntryModel.canCreateModelIfNecessary(idx)
                                && !CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx)) {
                            he.setIsEndOfRepeatableSection(true);
                            he.setNewRepeatOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Log.i(LOG_TAG,
                                            "refreshView [Add new] ");
                                    // idx is declared inside the loop body, so each listener keeps
                                    // the index of its own prompt.
                                    createRepeatDialog(idx);
                                }
                            });
                        } else {
                            he.setIsEndOfRepeatableSection(false);
                            he.setNewRepeatOnClickListener(null);
                        }
                        formList.add(he);
                        Log.d(LOG_TAG, "ADD  HierarchyElement.TYPE_END_GROUP"
                                + mFormEntryModel.getCaptionPrompt().getMultiplicity());
                    }

                    if ("".compareTo(sectionName) == 0) {
                        break;
                    }
                    break;
                // Header row for one instance of a repeat, showing its 1-based number.
                case FormEntryController.EVENT_REPEAT:

                    FormEntryCaption caption = mFormEntryModel.getCaptionPrompt();
                    int multiplicity = caption.getMultiplicity() + 1;
                    // element type 2: start of group
                    HierarchyElement groupElement = new HierarchyElement(mIndent
                            + getLimitString(caption.getLongText()) + "  (" + multiplicity + ")",
                            2, idx, mFormEntryModel);
                    Log.d(LOG_TAG, "ADD  HierarchyElement.TYPE_START_GROUP");
                    formList.add(groupElement);

                    // The header gets focus when the controller was on this repeat instance.
                    if (formIndex.equals(caption.getIndex())) {
                        currentfocusIndex = formList.size() - 1;
                    }
                    break;
            }
            event = mFormEntryController.stepToNextEvent();
        }

        // A new adapter is set on each refresh, so rows from the previous page are dropped.
        HierarchyListAdapter mHierarchyList = new HierarchyListAdapter(this);
        mHierarchyList.setListItems(formList);
        setListAdapter(mHierarchyList);

        // The walk left the shared controller at the end of the page or form. This returns it to
        // where it was before refreshView.
        mFormEntryController.jumpToIndex(formIndex);

        findViewById(R.id.empty_text_holder).setVisibility(View.GONE);

        // The banner offers to add the first instance of the empty repeat found during the walk.
        if (emptyGroupIdx != null) {
            boolean isNeedToShow = true;

            // A listed item before the empty repeat, or with no index, turns the banner off. The
            // scan stops at the first item at or after the repeat. So the banner shows only when
            // the list is empty or its first item does not come before the repeat.
            for (int i = 0; i < getListAdapter().getCount(); i++) {
                HierarchyElement h = (HierarchyElement)getListAdapter().getItem(i);
                if (h != null) {
                    if (h.getFormIndex() != null) {
                        if (h.getFormIndex().compareTo(emptyGroupIdx) >= 0) {
                            break;
                        }
                    }
                }
                isNeedToShow = false;
            }

            // The banner text uses the repeat's caption.
            if (isNeedToShow) {
                FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(emptyGroupIdx);
                findViewById(R.id.add_new_sectione_container).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.add_new_section)).setText(getString(
                        R.string.add_new_section, fc.getLongText()));
                ((TextView)findViewById(R.id.add_new_section)).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The field is read when the banner is tapped, not captured when the
                        // listener is set. The repeat is added, then the page is rebuilt.
                        mFormEntryController.newRepeat(emptyGroupIdx);
                        refreshView(false);
                    }
                });
            } else {
                findViewById(R.id.add_new_sectione_container).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.add_new_sectione_container).setVisibility(View.GONE);
        }

        // With no matching row, the selection stays on row 0.
        getListView().setSelection(currentfocusIndex);
    }

    /**
     * Returns the name of the template element that the index's instance reference points to. This
     * name is not the caption shown to the user.
     */
    private String getGroupName(FormIndex idx) {
        TreeReference tr = mFormEntryModel.getForm().getChildInstanceRef(idx);
        TreeElement treeElement = mFormEntryModel.getForm().getInstance().getTemplatePath(tr);
        Log.i(LOG_TAG, "getGroupName: " + treeElement.getName());

        return treeElement.getName();
    }

    /**
     * Candidate repeat for the add-section banner, set during refreshView and read when the banner
     * is tapped.
     */
    FormIndex emptyGroupIdx = null;

    /**
     * Strips the last section of the index and returns either the remainder or null, if there was
     * nothing left
     */
    public FormIndex stepIndexOut(FormIndex fi) {

        // Rebuilds the index with its innermost level removed. For A > B > C, the inner call gives
        // B and the outer call gives A > B. A one-level index gives null.
        if (fi.isTerminal()) {
            return null;
        } else {
            return new FormIndex(stepIndexOut(fi.getNextLevel()), fi);
        }
    }

    /**
     * go to the clicked on item
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Only question rows navigate. Header and end-of-group rows just rebuild the list and keep
        // the tapped position selected.
        HierarchyElement he = (HierarchyElement)l.getItemAtPosition(position);
        Log.i(LOG_TAG, "onListItemClick: position: " + position + "Type: " + he.getType());
        // type 1: question
        if (he.getType() == 1) {
            // Positions the shared controller on the question, then returns to the caller with no
            // action code.
            mFormEntryController.jumpToIndex(he.getFormIndex());

            Intent i = new Intent();
            setResult(RESULT_OK, i);
            finish();
        } else {
            // Rebuilds the adapter from the current formList without walking the form again.
            HierarchyListAdapter mHierarchyList = new HierarchyListAdapter(this);
            mHierarchyList.setListItems(formList);
            setListAdapter(mHierarchyList);
            getListView().setSelection(position);
        }
    }

    /**
     * Logs every index from the start of the form to its end, then puts the controller back where
     * it was.
     */
    private void printAllIndexes() {

        FormIndex mLastAskedFormIndex = mFormEntryModel.getFormIndex();
        mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        mFormEntryController.stepToNextEvent();
        while (mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
            Log.e("carl", "current index = " + mFormEntryModel.getFormIndex().toString());

            mFormEntryController.stepToNextEvent();
        }

        mFormEntryController.jumpToIndex(mLastAskedFormIndex);
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();
        // On resume the title comes from the form model, not from the intent's form name that
        // onCreate used.
        CommonUtils.getInstance().setdoFormsTitle(this, mFormEntryModel.getFormTitle());
    }

    /**
     * Create the menu at the bottom of the activity
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This method runs each time the menu is shown, so existing items are removed first to
        // avoid duplicates. Removing the submenu also removes its four items.
        menu.removeItem(EXIT_NO_SAVE);
        menu.removeItem(DELETE_FORM);
        menu.removeItem(MENU_SUBMENU);
        menu.removeItem(MENU_PREFERENCES);

        SubMenu submenu = menu.addSubMenu(Menu.NONE, MENU_SUBMENU, Menu.NONE, R.string.save_form)
                .setIcon(android.R.drawable.ic_menu_save);
        submenu.add(Menu.NONE, MENU_SAVE_AND_CONTINUE, Menu.NONE,
                getString(R.string.save_and_continue));
        submenu.add(Menu.NONE, MENU_SAVE, Menu.NONE, getString(R.string.save_for_later));
        submenu.add(Menu.NONE, MENU_COMPLETE, Menu.NONE, getString(R.string.finalize_for_send));
        submenu.add(Menu.NONE, MENU_SAVE_AND_SEND, Menu.NONE,
                getString(R.string.widget_save_and_send));

        menu.add(Menu.NONE, EXIT_NO_SAVE, Menu.NONE, getString(R.string.exit_without_saving))
                .setIcon(R.drawable.ic_menu_exit_off);

        // Deleting from the device is only offered for a form that is not new.
        if (!mNewForm) {
            menu.add(Menu.NONE, DELETE_FORM, Menu.NONE, getString(R.string.delete_from_device))
                    .setIcon(R.drawable.ic_menu_delete_form);
        }

        menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, getString(R.string.server_preferences))
                .setIcon(android.R.drawable.ic_menu_preferences);
        return true;
    }

    /**
     * Handle the user clicking a menu item at the bottom of the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Preferences opens in front of this list. The submenu header does nothing. Every other
        // item ends the activity.
        if (item.getItemId() == MENU_PREFERENCES) {
            Intent i = new Intent(this, ServerPreferences.class);
            startActivity(i);
        } else if (item.getItemId() == MENU_SUBMENU) {
            // do nothing...
        } else {
            // The caller receives the chosen item id under MENU_FORM_HIER and acts on it.
            Intent i = new Intent();
            i.putExtra(MENU_FORM_HIER, item.getItemId());
            setResult(RESULT_OK, i);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swipes are ignored during a flip. A right swipe goes to the previous page and a left
        // swipe to the next, with the same bounds as the page buttons.
        if (mGestureDetector != null && !bIsFlipping) {
            switch (mGestureDetector.getGesture(event)) {
                case SWIPE_RIGHT:
                    Log.i(LOG_TAG, "onTouchEvent SWIPE_RIGHT");

                    if (mCurrentPage > 1 && mPageBreakList.size() > 0) {
                        mCurrentPage--;
                        showPage(FormEntryActivity.AnimationType.LEFT);
                    }
                    break;
                case SWIPE_LEFT:
                    Log.i(LOG_TAG, "onTouchEvent SWIPE_LEFT");
                    if (mCurrentPage < mPageBreakList.size() - 1) {
                        mCurrentPage++;
                        showPage(FormEntryActivity.AnimationType.RIGHT);
                    }
                    break;
            }
        }
        // Always returns false, so dispatchTouchEvent still hands every event to the normal view
        // handling.
        return false;
    }

    private void animateView() {
        // Sets the transition used as this activity closes. It is called right after finish.
        overridePendingTransition(R.anim.push_left_in_2, R.anim.push_left_out_2);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns RESULT_OK without an action code. When the list was opened at the
        // start of the form, the controller is first placed on the first real question.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = getIntent();
            boolean beginningOfForm = i.getBooleanExtra(BEGINNING_OF_VIEW, false);

            if (beginningOfForm) {
                // Skips group, repeat, new-repeat and page-break events. The walk stops at the
                // first other question or at the end of the form.
                mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

                // skip groups, repeats and page breaks to land on the first question
                int lastEvent = mFormEntryController.stepToNextEvent();

                while (lastEvent == FormEntryController.EVENT_GROUP
                        || lastEvent == FormEntryController.EVENT_REPEAT
                        || lastEvent == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                        || (lastEvent == FormEntryController.EVENT_QUESTION 
                        		&& mFormEntryModel.getQuestionPrompt().
                        		getDataType() == Constants.DATATYPE_PAGE_BREAK)) {
                    lastEvent = mFormEntryController.stepToNextEvent();
                }
            }

            // Any other path leaves the shared controller where the last list action put it.
            Intent mIntent = new Intent();
            setResult(RESULT_OK, mIntent);
            finish();
            animateView();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the page number is kept. The boundaries and the list are rebuilt in onCreate.
        outState.putInt(CURRENT_PAGE, mCurrentPage);
    }

    /**
     * Collects the indexes bounding the pages: the beginning of the form, every page break
     * question and the end of the form.
     */
    private void getAllBreakPageQuestions(FormEntryController fec) {
        // For example, questions q1, pb1, q2, q3, pb2, q4 give [begin, pb1, pb2, end]. That is 3
        // pages, and page 2 covers q2, q3 and pb2.
        Log.i(LOG_TAG, "getAllBreakPageQuestions");

        FormEntryModel formModel = fec.getModel();

        // The walk moves the shared controller, so its position is saved and restored afterwards.
        FormIndex currentFormIndex = formModel.getFormIndex();
        try {
            fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            mPageBreakList.clear();

            // The first boundary is the beginning-of-form index, so page 1 starts after it.
            mPageBreakList.add(formModel.getFormIndex());

            fec.stepToNextEvent();
            while (formModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
                // Only questions with the page-break data type become boundaries.
                if (formModel.getEvent() == FormEntryController.EVENT_QUESTION
                        && formModel.getQuestionPrompt(formModel.getFormIndex()).getDataType() == Constants.DATATYPE_PAGE_BREAK) {
                    mPageBreakList.add(formModel.getFormIndex());
                }
                fec.stepToNextEvent();
            }

            // The end-of-form entry closes the last page. If an error stops the walk early, the
            // list ends at the last boundary found.
            mPageBreakList.add(FormIndex.createEndOfFormIndex());
        } catch (OutOfMemoryError er) {
            // Errors end the walk silently. The controller is still restored below.
            Log.i(LOG_TAG, "getAllBreakPageQuestions OutOfMemoryError");
        } catch (StackOverflowError er) {
            er.printStackTrace();
            Log.i(LOG_TAG, "getAllBreakPageQuestions StackOverflowError");
        } catch (Exception er) {
            er.printStackTrace();
        }

        // Restores the position saved before the walk.
        fec.jumpToIndex(currentFormIndex);

    }

    protected void refreshCurrentPage() {
        // Picks the page i for which entry i-1 is before the current index and entry i is at or
        // after it. For example, an index on q3 in the example above gives page 2. If no page
        // matches, such as at the beginning-of-form index, the page is unchanged.
        FormIndex formIndex = mFormEntryModel.getFormIndex();
        for (int i = 1; i < mPageBreakList.size(); i++) {
            if (formIndex != null && formIndex.compareTo(mPageBreakList.get(i - 1)) > 0
                    && formIndex.compareTo(mPageBreakList.get(i)) <= 0) {
                if (i != mCurrentPage) {
                    mCurrentPage = i;
                }
                break;
            }
        }
        Log.i(LOG_TAG, "refreshCurrentPage 2 mCurrentPage: " + mCurrentPage);
        refreshPageCount();
    }

    private void refreshPageCount() {
        TextView pageNumber = (TextView)findViewById(R.id.page_number);

        // The page label appears only when there are two or more pages. For example, 4 boundaries
        // on page 2 show page 2 of 3.
        if (mPageBreakList.size() > 2) {
            pageNumber.setText(getResources().getString(R.string.page_of_total, mCurrentPage,
                    mPageBreakList.size() - 1));
            findViewById(R.id.page_text_container).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.page_text_container).setVisibility(View.GONE);
        }
    }

    private void showPage(FormEntryActivity.AnimationType type) {
        // The caller has already changed mCurrentPage. This runs the flip, rebuilds the list for
        // the new page and updates the page buttons.
        bIsFlipping = true;
        try {

            boolean isNext = true;
            Animation inAnimation;
            Animation outAnimation;
            // LEFT goes to the previous page, so isNext is false. isNext is what decides the flip
            // direction.
            switch (type) {
                case LEFT:
                    inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
                    outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
                    isNext = false;
                    break;
                case RIGHT:
                    inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
                    outAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
                    break;
                default:
                    inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                    outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    break;
            }

            ListView root = (ListView)findViewById(android.R.id.list);

            // The handler redraws the page number while the flip starts and ends. The completion
            // message clears bIsFlipping, which lets swipes work again.
            Handler myHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg != null) {
                        if (msg.what == FlipView.START_FLIP) {
                            findViewById(R.id.page_number_container).invalidate();
                        } else if (msg.what == FlipView.COMPLETED_FLIP) {
                            findViewById(R.id.page_number_container).invalidate();
                            bIsFlipping = false;
                        }
                    }

                }
            };
            // Without a ready flip view the flag is cleared at once, so paging does not wait for
            // an animation.
            if (CommonUtils.getInstance().isFlipViewReady()) {
                ((FlipView)findViewById(R.id.flip_view)).setFlipSpeed(50);
                ((FlipView)findViewById(R.id.flip_view)).runFlip(isNext, myHandler,
                        findViewById(R.id.page_number_container));
            } else {
                bIsFlipping = false;
            }

            // The true argument first moves the controller to the beginning. refreshView still
            // puts it back at the index it had before the call.
            refreshView(true);

        } catch (OutOfMemoryError er) {
            bIsFlipping = false;
            er.printStackTrace();
        } catch (StackOverflowError er) {
            bIsFlipping = false;
            er.printStackTrace();
        } catch (Exception er) {
            bIsFlipping = false;
            er.printStackTrace();
        }

        // Runs even after an error so that the buttons match mCurrentPage.
        showHidePrevNextPageButtons();

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches onTouchEvent first so that swipes over the list are detected.
        // onTouchEvent always returns false, so the normal dispatch runs as well.
        boolean dispatchTouchEvent = onTouchEvent(ev);
        if (!dispatchTouchEvent) {
            return super.dispatchTouchEvent(ev);
        } else {
            return dispatchTouchEvent;
        }
    }

    /**
     * These animation callbacks are required by the interface and do nothing.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    /**
     * Callback from the loader task started in refreshView. It does nothing.
     */
    @Override
    public void loadingComplete(Object sender) {
    }

    /**
     * Finds the template element for the index and searches it for a visible leaf. Any exception
     * gives false.
     */
    private boolean hasVisibleChild(FormIndex searchIndex) {

        boolean isVisibleChildExist = false;
        try {
            FormDef formDef = FormEntryActivity.mFormEntryController.getModel().getForm();
            TreeReference grandChildRef = formDef.getChildInstanceRef(searchIndex);
            isVisibleChildExist = hasVisibleChild(formDef.getInstance().getTemplatePath(
                    grandChildRef));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(LOG_TAG, "hasVisibleChild: " + isVisibleChildExist);
        return isVisibleChildExist;
    }

    /**
     * Depth-first search that stops at the first visible leaf. A group counts when any of its
     * descendants does.
     */
    private boolean hasVisibleChild(TreeElement element) {
        boolean isVisibleChildExist = false;
        try {
            for (int idx = 0; idx < element.getNumChildren(); idx++) {
                TreeElement childElement = element.getChildAt(idx);
                // A leaf is visible when it is not hidden on mobile and is not named
                // "repeat_count".
                if (childElement.isLeaf()) {
                    if (!childElement.hideInMobile
                            && !childElement.getName().equals("repeat_count")) {
                        Log.i(LOG_TAG, "hasVisibleChild: " + childElement.getName());
                        isVisibleChildExist = true;
                    }
                } else {
                    // Only a true result stops the loop, so a false result from one subgroup lets
                    // the search continue.
                    isVisibleChildExist = hasVisibleChild(childElement);
                }

                if (isVisibleChildExist) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isVisibleChildExist;
    }

    /**
     * Walks backwards from the given index and reports whether a relevant question before it
     * has an answer.
     */
    private boolean isLastSectionNotEmpty(FormIndex searchIndex) {
        // Gives true only when a relevant question with a non-null answer is found before the
        // search index. Leaving the form, an error, or reaching the stopping group gives false.
        boolean ret = false;
        Log.i(LOG_TAG,
                "isLastSectionNotEmpty searchIndex , group name: " + getGroupName(searchIndex));
        FormIndex fi = searchIndex;
        do {
            try {

                // The first step moves to the index just before the search index, so the search
                // index itself is never checked.
                fi = mFormEntryModel.getForm().decrementIndex(fi);
                Log.i(LOG_TAG, "isLastSectionNotEmpty fi , group name: " + getGroupName(fi));

                // The answer check runs before the stop check, so the element where the walk stops
                // is still checked.
                if (mFormEntryController.getModel().getEvent(fi) == FormEntryController.EVENT_QUESTION) {
                    FormEntryPrompt question = mFormEntryController.getModel().getQuestionPrompt(
                            fi);
                    if (question.getAnswerValue() != null) {
                        if (mFormEntryController.getModel().isIndexRelevant(fi)) {
                            Log.i(LOG_TAG, "isLastSectionNotEmpty value: " + question.getAnswerText());
                            ret = true;
                            break;
                        }
                    }

                }

                // Passing the start of the form ends the walk.
                if (fi.isInForm()) {
                    String currentParent = getGroupName(fi);
                    String searchParent = getGroupName(searchIndex);
                    // The names are compared with ==, so the walk stops here only when
                    // getGroupName returns the same String instance for both indexes.
                    if (currentParent == searchParent) {
                        break;
                    }
                } else {

                    break;

                }
            } catch (OutOfMemoryError er) {
                Log.i(LOG_TAG, "isLastSectionNotEmpty OutOfMemoryError");
                break;
            } catch (StackOverflowError er) {
                er.printStackTrace();
                Log.i(LOG_TAG, "isLastSectionNotEmpty StackOverflowError");
                break;
            } catch (Exception er) {
                er.printStackTrace();
                break;
            }
        } while (true);
        Log.i(LOG_TAG, "isLastSectionNotEmpty ret: " + ret);
        return ret;
    }

    /**
     * Walks forward from the search index to the first new-repeat prompt with the same local index
     * and group name. Leaving the form or an error gives null.
     */
    private FormIndex getAddNewFormIndex(FormIndex searchIndex) {
        Log.i(LOG_TAG, "getAddNewFormIndex searchIndex LocalIndex: " + searchIndex.getLocalIndex()
                + //
                ", InstanceIndex: " + searchIndex.getInstanceIndex() + //
                ", Terminal.LocalIndex: " + searchIndex.getTerminal().getLocalIndex() + //
                ", group name: " + getGroupName(searchIndex));
        FormIndex ret = null;
        FormIndex fi = searchIndex;
        do {
            try {

                // Starts with the index after the search index, so the search index itself can
                // never be the result.
                fi = mFormEntryModel.getForm().incrementIndex(fi);
                if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    // The local index must match and the group names must be equal; both are
                    // needed.
                    if ((fi.getLocalIndex() == searchIndex.getLocalIndex())) {
                        if (getGroupName(fi).equals(getGroupName(searchIndex))) {
                            Log.i(LOG_TAG, "getAddNewFormIndex MATCH ");
                            ret = fi;
                            break;
                        }
                    }
                }

                // Ends the search once the index moves past the form.
                if (!fi.isInForm()) {
                    break;
                }
            } catch (OutOfMemoryError er) {
                Log.i(LOG_TAG, "getAddNewFormIndex OutOfMemoryError");
                break;
            } catch (StackOverflowError er) {
                er.printStackTrace();
                Log.i(LOG_TAG, "getAddNewFormIndex StackOverflowError");
                break;
            } catch (Exception er) {
                er.printStackTrace();
                break;
            }
        } while (true);
        Log.i(LOG_TAG, "getAddNewFormIndex ret: " + ret);
        return ret;
    }

    /**
     * Creates and displays dialog for the user to add a new repeat.
     */
    protected void createRepeatDialog(final FormIndex fi) {
        // Creates a new dialog on each call and keeps it in mAlertDialog.
        mAlertDialog = new AlertDialog.Builder(this).create();

        DialogInterface.OnClickListener repeatListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON2: // no
                        dialog.dismiss();
                        break;

                    // Adding the repeat is left to the caller. The dialog moves the controller to
                    // the prompt, returns NEW_REPEAT and closes the list.
                    case DialogInterface.BUTTON1: // yes

                        try {
                            dialog.dismiss();
                            mFormEntryController.jumpToIndex(fi);
                            Intent mIntent = new Intent();
                            // Read by the caller under MENU_FORM_HIER, the same as the menu
                            // actions.
                            mIntent.putExtra(MENU_FORM_HIER, FormHierarchyActivity.NEW_REPEAT);
                            setResult(RESULT_OK, mIntent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "createRepeatDialog onClick null");
                        }
                        break;
                }
            }
        };
        // The caption's transition text is used when it is set and non-empty. Otherwise a default
        // question is shown.
        FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(fi);
        String repeateTransitionText = fc.getRepeateTransitionText();
        if (repeateTransitionText != null && !repeateTransitionText.equals("")) {
            mAlertDialog.setMessage(repeateTransitionText);
        } else {
            mAlertDialog.setMessage(getString(R.string.add_new_add_another_repeat));
        }
        mAlertDialog.setButton(getString(R.string.yes), repeatListener);
        mAlertDialog.setButton2(getString(R.string.no), repeatListener);
        // Not cancelable, so the dialog closes only through yes or no.
        mAlertDialog.setCancelable(false);
        mAlertDialog.show();
    }

    /**
     * Must run after any change to mCurrentPage. With a single page, boundaries [begin, end], both
     * buttons are hidden.
     */
    private void showHidePrevNextPageButtons() {

        Button previousButton = (Button)findViewById(R.id.page_prev_button);
        Button nextButton = (Button)findViewById(R.id.page_next_button);

        if (mCurrentPage == 1) {
            previousButton.setVisibility(View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
        // The last page is size-1, the same bound used by the next button and the left swipe.
        if (mCurrentPage == mPageBreakList.size() - 1) {
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }

    }

}
