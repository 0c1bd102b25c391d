/*
 * Runs form entry on the phone. onCreate either rebuilds the form that is still in memory or in
 * the cache file, or starts FormLoaderTask; its loadingComplete sets the shared controller and
 * model, chooses the instance path and shows the first screen. After that, createView builds one
 * view for the controller's current event, and buttons, swipes, hierarchy results and action
 * questions move the controller and redraw. Saving goes through saveDataToDisk, which runs one
 * SaveToDiskTask at a time and reports to savingComplete, which stays, exits, sends, reloads or
 * reopens a stacked form. Subclasses share all of this state but skip the phone-only screens and
 * the timer.
 */
package org.raltalor.collect.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.NewSketchActivity;
import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.shippo.ShippoUtils;
import com.renvorio.doforms.android.utilities.ActionWidgetUtils;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.powereqmobile.android.R;
import com.shippo.model.Rate;
import com.shippo.model.Transaction;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xform.parse.XFormParser;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.utilities.GestureDetector;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.BluetoothWidget;
import org.raltalor.collect.android.widgets.IBinaryWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.NFCWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.SaveAndSendWidget;
import org.raltalor.collect.android.widgets.ShippingWidget;

/**
 * Fills in one record of a form on a phone: the form is loaded by FormLoaderTask, then shown one
 * question at a time; next/back buttons and swipes move through it, the hierarchy screen jumps,
 * and the record is written to the instance folder and the files table. The tablet form entry
 * extends it and replaces the screens with its own.
 */
public class FormEntryActivity extends Activity implements FormLoaderListener {
    /**
     * Tag for this class's log lines.
     */
    private static final String t = "FormEntryActivity";

    /**
     * The side showView slides a new view in from; FADE cross-fades instead.
     */
    public enum AnimationType {
        LEFT, RIGHT, FADE
    }

    // request codes, as the widgets start their screens
    protected static final int IMAGE_CAPTURE = 1;
    /**
     * onActivityResult switches on these codes. The hierarchy code is handled before the switch,
     * and a code with no case returns without touching any widget.
     */
    protected static final int BARCODE_CAPTURE = 2;
    protected static final int AUDIO_CAPTURE = 3;
    protected static final int VIDEO_CAPTURE = 4;
    protected static final int LOCATION_CAPTURE = 5;
    protected static final int SKETCH_CAPTURE = 6;
    protected static final int SIGNATURE_CAPTURE = 7;
    protected static final int HIERARCHY_ACTIVITY = 8;
    protected static final int NFC_CAPTURE = 9;
    protected static final int PDF417_CAPTURE = 14;

    // dialog ids
    protected static final int PROGRESS_DIALOG = 1;
    /**
     * Ids for showDialog, built in onCreateDialog. dismissDialogQuietly calls removeDialog, which
     * also drops the built dialog, so the next show builds it again.
     */
    protected static final int SAVING_DIALOG = 2;
    protected static final int SAVE_AND_SEND_DIALOG = 9;
    protected static final int CANCEL_PROGRESS_DIALOG = 11;
    protected static final int PROCESSING_DIALOG = 13;
    protected static final int SEND_AND_RELOAD_DIALOG = 16;
    protected static final int MENU_DIALOG = 19;
    protected static final int POD_NOT_FOUND_DIALOG = 21;
    protected static final int PRINTING_DIALOG = 23;

    // what SaveToDiskTask reports to savingComplete
    public static final int SAVED = 500;
    /**
     * savingComplete treats any value other than these three as an answer refused by
     * validateAllAnswers.
     */
    public static final int SAVE_ERROR = 501;
    public static final int SAVED_AND_EXIT = 504;
    /** saveAnswer's answer for a required question left empty, beside the controller's answers. */
    protected static final int ANSWER_REQUIRED_BUT_EMPTY = 1;

    protected static final long PROCESSING_DIALOG_DELAY = 300;
    /**
     * The form stack is a JSON array, newest entry last, kept in the private preferences
     * STACK_PREFS under STACK_KEY. STACKED_FORM_INDEX carries the index string that a reopened
     * form resumes at.
     */
    private static final String STACK_PREFS = "FormEntryStack";
    private static final String STACK_KEY = "stack";
    private static final String STACKED_FORM_INDEX = "STACKED_FORM_INDEX";

    /** Shared with the hierarchy screen and the widgets, which work on the form being filled in. */
    public static FormEntryController mFormEntryController;
    /** True while one form hands over to another, so the main menu keeps the form stack. */
    public static boolean mIsLoadOtherForm = false;

    /**
     * The controller's model, null until a form is loaded; many methods return early when it is
     * null.
     */
    protected FormEntryModel mFormEntryModel;
    /**
     * Non-null only while a load runs. loadingComplete clears it, and onResume and onDestroy
     * attach this activity as its listener or detach it.
     */
    protected FormLoaderTask mFormLoaderTask;
    /**
     * Non-null while a save runs. saveDataToDisk starts no second save while it is set, and
     * savingComplete clears it.
     */
    protected SaveToDiskTask mSaveToDiskTask;
    protected GestureDetector mGestureDetector;
    /**
     * Set by a widget that asks for a permission. onRequestPermissionsResult clears it before
     * calling it, so each request is answered once.
     */
    public ActivityCompat.OnRequestPermissionsResultCallback mRequestPermissionsCallback;

    protected String mFormPath;
    /**
     * Path of the record's XML. Its parent folder holds the record's media and is what deleting
     * and cleanup remove. For a new record it stays null until loadingComplete builds one.
     */
    protected String mInstancePath;
    protected String mFormName;
    protected String mFormId;
    protected String mFormKey;
    protected String mProjectId;
    protected String mProjectName;
    /**
     * The record's row id in the files table, as text. It comes from the intent, from the row of a
     * saved record, or from createFile on the first save.
     */
    protected String mKeyId;
    protected String mStoreId = "";
    protected String mSendValues;
    /**
     * The last refusal message that createConstraintToast showed.
     */
    protected String constrainText;

    /**
     * The container that showView swaps views in; onCreate finds it by R.id.rl in both layouts.
     */
    protected RelativeLayout mRelativeLayout;
    protected View mCurrentView;
    protected ScoreCardView mCurrentScoreCardView;
    /**
     * Filled by getAllBreakPageQuestions. mCurrentPage starts at 1, and showPage ignores any page
     * outside 1..size-1.
     */
    protected List<FormIndex> mPageBreakList = new ArrayList<FormIndex>();
    protected int mCurrentPage = 1;
    /**
     * This class only ever sets it to true. It controls swiping, which auto-save interval setting
     * is read, and whether a binary result or a stamped location redraws the view.
     */
    public boolean mbSingleWidget = true;

    protected FormIndex mCurrentIndex;
    /**
     * Holds the jump target only while processActionJumpTo draws it.
     */
    protected FormIndex mIndexForAction;
    protected FormIndex mJumpAfterScanIndex;
    /**
     * The action question that processActionEvent last ran. The location wait uses it when it
     * resumes loading another form.
     */
    protected FormEntryPrompt currentActionPrompt;
    /** The question a camera (or other screen) was started for; its result goes there. */
    public FormIndex bOnPauseIndex;
    /** Set while a capture runs right after the save that comes before it. */
    public boolean bCaptureImage = false;

    /**
     * Location questions waiting for the next location capture; stampLocation answers them and
     * empties the list.
     */
    protected Vector<TreeReference> mAutoStampQuestionList = new Vector<TreeReference>();
    /**
     * Action questions queued to run by themselves; triggerAutoStampActionQuestions takes them
     * from the front.
     */
    protected Vector<TreeReference> mActionAutoStampQuestionList = new Vector<TreeReference>();
    /**
     * Repeat instances to delete together. deleteAllRepeatSectionN works through them from the
     * last entry back, then clears the list.
     */
    protected Vector<TreeReference> mDeleteRepeatList = new Vector<TreeReference>();
    protected Vector<TreeReference> mGeopointAutoStampQuestionList = new Vector<TreeReference>();
    protected TreeReference mCurrentActionAutoStampQuestion;
    protected double mGpsMinError = 0;
    /**
     * Accuracy limit for stamped locations, compared with Location.getAccuracy. A value of 0 or
     * less accepts any fix.
     */
    protected double mGpsMaxError = 0;
    /**
     * The action code waiting for a location capture. stampLocation runs it and resets it to 0,
     * which means none.
     */
    protected int mTriggerLocationAutoStampForAction = 0;

    // state shared with the tablet form entry; some of it only the tablet screens read
    protected boolean bSaving = false;
    /**
     * Marks a quiet save before a capture: no saving dialog is shown, and savingComplete runs
     * mRunnableCaptureImage instead of its usual handling.
     */
    protected boolean bSaveInBackup = false;
    /**
     * Set for timer saves, so a plain SAVED result shows no message.
     */
    protected boolean bAutoSaveAfterNMinutes = false;
    protected boolean bExecuteAutoStamp = true;
    /**
     * True while a location capture for stamps runs, so triggerAutoStampQuestions does not start a
     * second one.
     */
    protected boolean bTriggerLocationAutoStamp = false;
    protected boolean bJumpToAtStartUpExistedDestination = false;
    protected boolean bSaveAndSendCheckUntilCurrent = false;
    /**
     * Set by the send-and-reload action. After an exiting save, savingComplete clears it and opens
     * the same form again, blank.
     */
    protected boolean bSendAndReloadForm = false;
    protected boolean bSendAndReloadSelectedForm = false;
    /**
     * Read from the record's row when a saved record opens. Either flag can make the record
     * read-only when quitting.
     */
    protected boolean bBayadaLastSentRecord = false;
    protected boolean bBayadaLastSentEditedRecord = false;
    protected boolean bRefreshAudit = false;
    protected boolean bRefreshChecklist = false;
    protected boolean isOpeningViewQV = false;
    protected boolean allowReturnToFV = false;
    /**
     * Blocks further swipe moves until showView shows the new view or the move is refused, so one
     * gesture moves at most one question.
     */
    protected boolean mBeenSwiped = false;
    /**
     * When set, required questions may stay empty: the save skips whole-form validation and the
     * answer on screen is stored unchecked. The inactivity save sets it.
     */
    protected boolean mIgnoreRequiredQuestions = false;
    protected boolean mIsRemoveFromReview = false;
    /**
     * Passed to the send screen after a save-and-send.
     */
    protected boolean mNeedCheckForUpdates = false;
    protected boolean mRepeatShow = false;
    protected boolean mSaveWithStatus = false;
    /**
     * Widgets turn swiping off through setAllowSkip.
     */
    private boolean mAllowSkip = true;
    private boolean mDetectKeyboardHeight = false;
    /**
     * What the running save was asked to do. doInBackground and savingComplete read these flags,
     * so saveDataToDisk sets them before the task starts.
     */
    private boolean mSaveAndExit = false;
    private boolean mSaveAsComplete = false;
    private boolean mSendAfterSave = false;

    /**
     * Runs once after the next save, and only when that save ends in SAVED. Every other result
     * except SAVED_AND_EXIT drops it; a quiet pre-capture save leaves it in place.
     */
    protected Runnable afterSaveCallback;
    /**
     * The capture that saveBeforeCapture holds until its save ends.
     */
    protected Runnable mRunnableCaptureImage;
    protected ProgressDialog mCancelProgressDialog;
    protected Dialog mMenuDialog;
    /**
     * Page menu entries as {text resource, icon}; onMenuItem dispatches on the text resource.
     */
    protected List<int[]> menuItems = new ArrayList<int[]>();
    /**
     * Runs saveFormAutomatic periodically. Each restart cancels the previous timer, and onDestroy
     * cancels it too.
     */
    private Timer mAutoSaveTimer;
    /** A swipe that begins within SWIPE_QUIET_MS of this (a dialog's tap) is no swipe. */
    protected Date startTouch;
    private static final long SWIPE_QUIET_MS = 500;

    /**
     * Close buttons ask the quit question, the same one the back key asks.
     */
    protected final View.OnClickListener mCloseOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            createQuitDialog();
        }
    };

    /** The back key closes a dialog instead of reaching the form below it. */
    protected final DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The back key is consumed on both key down and key up, but only key up closes the
            // dialog, so one press dismisses once. Other keys pass on.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                return true;
            }
            return keyCode == KeyEvent.KEYCODE_BACK;
        }
    };

    // ---------------------------------------------------------------- start and stop

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is set before any string is read or any view is built.
        doFormsActivity.setLocalLanguage(this);
        Intent intent = getIntent();
        mFormPath = intent.getStringExtra("formpath");
        mInstancePath = intent.getStringExtra("instancepath");
        mFormName = intent.getStringExtra("form_name");
        mFormId = intent.getStringExtra("form_id");
        mFormKey = intent.getStringExtra("form_key");
        mProjectId = intent.getStringExtra("project_id");
        mProjectName = intent.getStringExtra("project_name");
        mKeyId = intent.getStringExtra("_id");
        mIsRemoveFromReview = intent.getBooleanExtra("removeFromReview", false);
        // A recreated activity keeps the instance path that loadingComplete chose for a new
        // record, which the intent does not carry.
        if (savedInstanceState != null && savedInstanceState.getString("instancepath") != null) {
            mInstancePath = savedInstanceState.getString("instancepath");
        }
        // A saved record opened without a form path looks up its form in the files table. That
        // lookup also fills in the form's id, name, key and project.
        if (mFormPath == null && mInstancePath != null) {
            mFormPath = getFormPathOfInstance(mInstancePath);
        }
        // Fallback title is the form file's name without extension; /sdcard/forms/Survey.xml gives
        // Survey.
        if (mFormName == null) {
            mFormName = mFormPath == null ? "" : fileNameWithoutExtension(mFormPath);
        }

        // Subclasses use the tablet layout, which holds its own R.id.rl; only this class sets up
        // the custom title and the scrolling container.
        if (!isPhoneScreen()) {
            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.form_entry_tablet);
        } else {
            // The custom title feature must be requested before setContentView, and setFeatureInt
            // called after it.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            // one question at a time, scrolled when it is longer than the screen
            RelativeLayout rl = new RelativeLayout(this);
            rl.setId(R.id.rl);
            ScrollView sv = new ScrollView(this);
            sv.addView(rl);
            setContentView(sv);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.main_menu_title);
            CommonUtils.getInstance().setdoFormsTitle(this, mFormName);
        }
        mRelativeLayout = (RelativeLayout) findViewById(R.id.rl);
        mGestureDetector = new GestureDetector();

        // The static controller is gone when the process was killed. The state file written in
        // onSaveInstanceState then brings back the form with its answers.
        if (savedInstanceState != null && mFormEntryController == null && getFormStateFile().exists()) {
            // recreated after the process was gone: the form as it was left
            FormDef formDef = deserializeFormDef();
            if (formDef != null) {
                mFormEntryController = new FormEntryController(new FormEntryModel(formDef));
            }
        }
        // Recreated while the form is still in memory: pages are recomputed and, on the phone, the
        // current question is redrawn without reloading.
        if (savedInstanceState != null && mFormEntryController != null) {
            // recreated (rotation): the form in memory is still the one being filled in
            mFormEntryModel = mFormEntryController.getModel();
            mbSingleWidget = true;
            getAllBreakPageQuestions(mFormEntryController);
            if (isPhoneScreen()) {
                refreshCurrentView();
                startAutomaticSaveFormTimer();
            }
        } else if (mFormPath != null || mInstancePath != null) {
            // Drops any controller left from an earlier form before loading; loadingComplete sets
            // the new one.
            mFormEntryController = null;
            mFormLoaderTask = new FormLoaderTask();
            mFormLoaderTask.setFormLoaderListener(this);
            // The progress dialog stays up until loadingComplete removes it.
            showDialog(PROGRESS_DIALOG);
            mFormLoaderTask.execute(mFormPath, mInstancePath, mFormId);
        } else {
            // With neither a form path nor a record path there is nothing to load, and this
            // dialog's OK closes the activity.
            createErrorDialog(getString(R.string.form_not_found), true);
        }
    }

    /**
     * This class draws the phone screens itself; the tablet form entry, which extends it, has its
     * own layout and draws its own.
     */
    private boolean isPhoneScreen() {
        // Compares exact classes rather than using instanceof, so every subclass counts as not the
        // phone screen.
        return getClass() == FormEntryActivity.class;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A loader started before a recreation reports to the new activity.
        if (mFormLoaderTask != null) {
            mFormLoaderTask.setFormLoaderListener(this);
        }
    }

    @Override
    protected void onPause() {
        // Hides the keyboard of the focused field before the activity leaves the foreground.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the periodic saves, whose timer thread would otherwise keep firing after the
        // activity is gone.
        stopAutomaticSaveFormTimer();
        // A loader that is still running is detached from this activity.
        if (mFormLoaderTask != null && mFormLoaderTask.getStatus() != AsyncTask.Status.FINISHED) {
            mFormLoaderTask.setFormLoaderListener(null);
        }
        // the shared controller goes with the form it holds, not with a form opened after this one
        if (isFinishing() && mFormEntryController != null && mFormEntryController.getModel() == mFormEntryModel) {
            // Cleared only when the activity is finishing; a rotation keeps the controller for the
            // recreated activity.
            mFormEntryController = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("instancepath", mInstancePath);
        // Writes the form and its answers to the cache file so onCreate can rebuild it after the
        // process dies. With no model, the old file is deleted instead.
        serializeFormDef();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The callback is cleared before it runs, so a callback that asks for another permission
        // can set a new one.
        if (mRequestPermissionsCallback != null) {
            ActivityCompat.OnRequestPermissionsResultCallback callback = mRequestPermissionsCallback;
            mRequestPermissionsCallback = null;
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The screens the widgets start hand their result to the widget of the current question; the
     * hierarchy screen leaves the controller on the question to show, or asks for a menu action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or failed screen changes nothing. The one exception is the hierarchy screen,
        // whose return redraws, because it may have left the controller elsewhere.
        if (resultCode != RESULT_OK) {
            if (requestCode == HIERARCHY_ACTIVITY && mFormEntryController != null) {
                refreshCurrentView();
            }
            return;
        }
        if (requestCode == HIERARCHY_ACTIVITY) {
            // -1 (no menu item chosen) reaches the default branch of handleHierarchyResult, which
            // redraws.
            int item = intent == null ? -1 : intent.getIntExtra(FormHierarchyActivity.MENU_FORM_HIER, -1);
            handleHierarchyResult(item);
            return;
        }
        // Also moves the controller back to the question the screen was started for, when
        // bOnPauseIndex holds it.
        QuestionView qv = getCurrentQuestionView();
        IQuestionWidget widget = qv == null ? null : qv.getWidgetClass();
        Object data = null;
        switch (requestCode) {
            case IMAGE_CAPTURE:
                // The camera writes to the shared temp file. A gallery pick arrives as a URI whose
                // file is copied onto that temp file, so the widget always receives the temp
                // file's URI.
                File tmp = new File(GlobalConstants.TMPFILE_PATH);
                if (intent != null && intent.getData() != null) {
                    // picked from the gallery: work on a copy, the widget moves the file it gets
                    String picked = FileUtils.getPathFromUri(this, intent.getData());
                    // A file is never copied onto itself.
                    if (picked != null && !picked.equals(tmp.getAbsolutePath())) {
                        FileUtils.copyFile(new File(picked), tmp);
                    }
                }
                data = Uri.fromFile(tmp);
                break;
            case AUDIO_CAPTURE:
            case VIDEO_CAPTURE:
                data = intent == null ? null : intent.getData();
                break;
            case BARCODE_CAPTURE:
                data = intent == null ? null : intent.getStringExtra("SCAN_RESULT");
                break;
            case PDF417_CAPTURE:
                data = CommonUtils.getInstance().getPDF417Data(intent);
                break;
            case NFC_CAPTURE:
                data = intent == null ? null : intent.getStringExtra("SCAN_NFC_RESULT");
                break;
            case LOCATION_CAPTURE:
                data = intent == null ? null : intent.getStringExtra(GeoPointActivity.KEY_LOCATION_RESULT);
                break;
            case SKETCH_CAPTURE:
            case SIGNATURE_CAPTURE:
                // A blank sketch clears the answer instead of storing an empty image.
                if (intent != null && intent.hasExtra(NewSketchActivity.BLANK_RESULT)) {
                    if (widget != null) {
                        widget.clearAnswer();
                        saveCurrentAnswer(false);
                    }
                    return;
                }
                data = intent == null ? null : intent.getStringExtra(NewSketchActivity.SKETCHING_RESULT);
                break;
            default:
                return;
        }
        // With no result data, the answer stays as it was.
        if (data == null) {
            return;
        }
        // A proof-of-delivery question matches the scan against its items instead of storing it.
        if (qv instanceof PODWidget) {
            processScannedResultForPOD(qv, data);
        } else if (widget instanceof IBinaryWidget) {
            ((IBinaryWidget) widget).setBinaryData(data, mFormId);
            // Stored without constraint checks; in single-question mode the view is redrawn so the
            // new file shows.
            saveCurrentAnswer(false);
            if (mbSingleWidget) {
                refreshCurrentView();
            }
        } else if (widget instanceof NFCWidget) {
            ((NFCWidget) widget).setBinaryData(data, mFormId);
            saveCurrentAnswer(false);
        }
    }

    /** The question view of the question the controller is on, as shown on this screen. */
    private QuestionView getCurrentQuestionView() {
        if (mFormEntryModel == null) {
            return null;
        }
        // The index saved when a capture started takes precedence over the controller's index. It
        // is cleared here, so a later result can't reuse it.
        FormIndex index = bOnPauseIndex != null ? bOnPauseIndex : mFormEntryModel.getFormIndex();
        bOnPauseIndex = null;
        // Moves the controller to that question so saveCurrentAnswer writes into it.
        if (!index.equals(mFormEntryModel.getFormIndex())) {
            mFormEntryController.jumpToIndex(index);
        }
        QuestionView qv = getQuestionViewByIndex(index);
        // If the view on screen is not for this index, whatever question view is on screen is
        // used.
        return qv == null && mCurrentView instanceof QuestionView ? (QuestionView) mCurrentView : qv;
    }

    /**
     * Maps the hierarchy screen's menu choice onto the same save, exit, delete and repeat paths as
     * the phone's own menus; any other value just redraws.
     */
    private void handleHierarchyResult(int item) {
        switch (item) {
            case FormHierarchyActivity.MENU_SAVE:
                saveDataToDisk(true, false, false);
                break;
            case FormHierarchyActivity.MENU_COMPLETE:
                saveAsCompleted();
                break;
            case FormHierarchyActivity.MENU_SAVE_AND_SEND:
                saveAndSend(false);
                break;
            case FormHierarchyActivity.MENU_SAVE_AND_CONTINUE:
                saveAndContinue();
                break;
            case FormHierarchyActivity.EXIT_NO_SAVE:
                createExitWithoutSavingDialog();
                break;
            case FormHierarchyActivity.DELETE_FORM:
                createDeleteDialog();
                break;
            case FormHierarchyActivity.NEW_REPEAT:
                newRepeat();
                break;
            default:
                refreshCurrentView();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event asks the quit question; repeats from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            createQuitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Swipes move to the next (left) or previous (right) question when the screen allows it. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A touch that comes within SWIPE_QUIET_MS of startTouch, such as 300 ms after a dialog's
        // tap, is not read as a swipe.
        boolean quiet = startTouch != null && new Date().getTime() - startTouch.getTime() < SWIPE_QUIET_MS;
        if (mGestureDetector != null && mFormEntryModel != null && isSwipable() && !quiet) {
            switch (mGestureDetector.getGesture(event)) {
                case SWIPE_LEFT:
                    if (!mBeenSwiped) {
                        mBeenSwiped = true;
                        showNextView();
                    }
                    break;
                case SWIPE_RIGHT:
                    if (!mBeenSwiped) {
                        mBeenSwiped = true;
                        showPreviousView();
                    }
                    break;
                default:
                    break;
            }
        }
        // The event is always passed on, so the views below also receive a swipe.
        return super.dispatchTouchEvent(event);
    }

    protected boolean isSwipable() {
        // No swipes while a save runs, when a widget has turned skipping off, or outside
        // single-question mode.
        return mAllowSkip && !bSaving && mbSingleWidget;
    }

    public void setAllowSkip(boolean bAllowSkip) {
        mAllowSkip = bAllowSkip;
    }

    // ---------------------------------------------------------------- loading

    /** The form is loaded (a FormEntryController) or not (null or the exception met). */
    @Override
    public void loadingComplete(Object result) {
        dismissDialogQuietly(PROGRESS_DIALOG);
        mFormLoaderTask = null;
        if (!(result instanceof FormEntryController)) {
            Log.e(t, "loadingComplete failed: " + result);
            // Subclasses show their own failure; only the phone screen raises the error dialog
            // that closes the activity.
            if (isPhoneScreen()) {
                createErrorDialog(getString(R.string.load_error, mFormName), true);
            }
            return;
        }
        mFormEntryController = (FormEntryController) result;
        mFormEntryModel = mFormEntryController.getModel();
        // A form is now open, so the hand-over from another form is over.
        mIsLoadOtherForm = false;
        // A new record gets a fresh timestamped path, and its folder is created now, before any
        // media is captured into it. A saved record reads its sent marks instead.
        if (mInstancePath == null) {
            mInstancePath = newInstancePath();
            FileUtils.createFolder(mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1));
        } else {
            readBayadaSentMarks();
        }
        // The form definition is given the instance path as well.
        mFormEntryModel.getForm().setInstancePath(mInstancePath);
        // Stores the record's row id in the shared utilities, or "" for a record with no row yet.
        CommonUtils.getInstance().setCurrentEditRecordKey(this, mKeyId == null ? "" : mKeyId);
        // Pages are computed before the jump, because getAllBreakPageQuestions walks the whole
        // form and then returns to the index it started from.
        getAllBreakPageQuestions(mFormEntryController);
        mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        if (!isPhoneScreen()) {
            // the tablet screen draws its first page here, then jumps on by itself
            showBeginningView(false);
        } else {
            String stacked = getIntent().getStringExtra(STACKED_FORM_INDEX);
            // A form reopened from the stack resumes at its saved index string. If that index is
            // no longer found, the form starts at the beginning screen.
            if (stacked != null && jumpToIndexString(stacked)) {
                refreshCurrentView();
            } else {
                showBeginningView(false);
            }
            // The periodic save starts only after a form has loaded.
            startAutomaticSaveFormTimer();
        }
    }

    /**
     * A partner account keeps a sent record's copy: "clone" marks the copy of the last sent
     * record, "edited_sent" a record sent again after editing.
     */
    private void readBayadaSentMarks() {
        // Only partner accounts keep these marks; for every other account both flags stay false.
        if (!CommonUtils.getInstance().isBayadaAccount(this)) {
            return;
        }
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.open();
        Cursor c = null;
        try {
            c = fda.fetchFilesByPath(mInstancePath, null);
            // With no row for the record, both flags keep their values.
            if (c != null && c.getCount() > 0) {
                String mark = c.getString(c.getColumnIndex(FileDbAdapter.KEY_BAYADA_LAST_SEND_EDITED));
                bBayadaLastSentRecord = FileDbAdapter.KEY_BAYADA_CLONED.equals(mark);
                bBayadaLastSentEditedRecord = FileDbAdapter.KEY_BAYADA_EDITED_AND_SENT.equals(mark);
            }
        } finally {
            if (c != null) {
                c.close();
            }
            fda.close();
        }
    }

    /** instances/<form>_<time>/<form>_<time>.xml */
    private String newInstancePath() {
        String name = mFormPath == null ? "form" : fileNameWithoutExtension(mFormPath);
        // The time is stamped in a fixed English locale as yyyy-MM-dd_HH-mm-ss. The folder and the
        // file carry the same stamp, so the XML and its media share a folder named after the
        // record.
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH).format(new Date());
        return GlobalConstants.INSTANCES_PATH + name + "_" + time + "/" + name + "_" + time + ".xml";
    }

    private static String fileNameWithoutExtension(String path) {
        String name = path.substring(path.lastIndexOf("/") + 1);
        // lastIndexOf > 0 keeps a name that only begins with a dot whole, so .hidden stays
        // .hidden, while a.b.xml gives a.b.
        return name.lastIndexOf(".") > 0 ? name.substring(0, name.lastIndexOf(".")) : name;
    }

    /** The form file a saved record was made with, from the files table. */
    private String getFormPathOfInstance(String instancePath) {
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.open();
        Cursor c = null;
        try {
            c = fda.fetchFilesByPath(instancePath, null);
            // The record's row supplies the form's identity; an id that came with the intent is
            // kept.
            if (c != null && c.getCount() > 0) {
                mFormId = c.getString(c.getColumnIndex("form_id"));
                mFormName = c.getString(c.getColumnIndex("form_name"));
                mFormKey = c.getString(c.getColumnIndex("form_key"));
                mProjectId = c.getString(c.getColumnIndex("project_id"));
                mProjectName = c.getString(c.getColumnIndex("project_name"));
                if (mKeyId == null) {
                    mKeyId = c.getString(c.getColumnIndex("_id"));
                }
            }
            if (c != null) {
                c.close();
            }
            // the form it was made with: the form row of the same form key (or id)
            c = fda.fetchFilesByType("form", null, null);
            // Walks every form row. The form key is matched when known, and the form id only when
            // there is no key. The first match wins, and no match gives null.
            while (c != null && c.getCount() > 0 && !c.isAfterLast()) {
                String key = c.getString(c.getColumnIndex("form_key"));
                String id = c.getString(c.getColumnIndex("form_id"));
                if ((mFormKey != null && mFormKey.equals(key)) || (mFormKey == null && mFormId != null && mFormId.equals(id))) {
                    return c.getString(c.getColumnIndex("path"));
                }
                c.moveToNext();
            }
            return null;
        } finally {
            // c holds whichever cursor was opened last; the first one was already closed above.
            if (c != null) {
                c.close();
            }
            fda.close();
        }
    }

    private boolean jumpToIndexString(String indexStr) {
        // Walks every index from the start comparing printed forms, which costs one pass over the
        // form. The end index is compared too before the loop stops, and on a match the controller
        // is left there.
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        do {
            index = mFormEntryModel.getForm().incrementIndex(index);
            if (index.toString().equals(indexStr)) {
                mFormEntryController.jumpToIndex(index);
                return true;
            }
        } while (index.isInForm());
        return false;
    }

    /**
     * Page breaks (questions of data type 17) cut the form into pages: page i lies between
     * entries i-1 and i of mPageBreakList, which starts at the beginning and ends at the end.
     */
    protected void getAllBreakPageQuestions(FormEntryController formEntryController) {
        FormEntryModel model = formEntryController.getModel();
        // Remembers where the controller is, because the walk below moves it; it is restored at
        // the end.
        FormIndex current = model.getFormIndex();
        mPageBreakList.clear();
        formEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        // The beginning index is the lower bound of page 1. A form with one page break gives three
        // entries (beginning, break, end), which is two pages.
        mPageBreakList.add(model.getFormIndex());
        int event = formEntryController.stepToNextEvent();
        while (event != FormEntryController.EVENT_END_OF_FORM) {
            if (event == FormEntryController.EVENT_QUESTION
                    && model.getQuestionPrompt().getDataType() == Constants.DATATYPE_PAGE_BREAK) {
                mPageBreakList.add(model.getFormIndex());
            }
            event = formEntryController.stepToNextEvent();
        }
        // The end index closes the last page.
        mPageBreakList.add(FormIndex.createEndOfFormIndex());
        formEntryController.jumpToIndex(current);
    }

    /** Sets mCurrentPage to the page of the current question; true when it changed. */
    protected boolean refreshCurrentPage() {
        FormIndex index = mFormEntryModel.getFormIndex();
        for (int i = 1; i < mPageBreakList.size(); i++) {
            // A question is on page i when it lies after entry i-1 and not after entry i, so a
            // page-break question ends its own page. An index in no range, such as the beginning
            // index, leaves the page unchanged.
            if (index.compareTo(mPageBreakList.get(i - 1)) > 0 && index.compareTo(mPageBreakList.get(i)) <= 0) {
                if (i != mCurrentPage) {
                    mCurrentPage = i;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /** Where the form in memory (with its answers) is kept while the activity is recreated. */
    private File getFormStateFile() {
        return new File(getCacheDir(), "form_entry_state.formdef");
    }

    protected void serializeFormDef() {
        if (mFormEntryModel != null) {
            FormLoaderTask.serializeFormDef2(mFormEntryModel.getForm(), getFormStateFile());
        } else {
            getFormStateFile().delete();
        }
    }

    protected FormDef deserializeFormDef() {
        return FormLoaderTask.deserializeFormDef(getFormStateFile());
    }

    protected void createErrorDialog(String message, final boolean shouldExit) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(message);
        // Not cancelable, so OK is the only way out; when shouldExit is set, OK also closes the
        // activity.
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (shouldExit) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    // ---------------------------------------------------------------- the screen of one question

    /**
     * The view for an event: the question of the current index, the start screen, the end screen
     * (save), or the offer to add another repeat.
     */
    protected View createView(int event) {
        switch (event) {
            case FormEntryController.EVENT_BEGINNING_OF_FORM:
                // The start screen's own button moves on, just like the next button.
                return createTextScreen(mFormEntryModel.getFormTitle(), getString(R.string.next), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNextView();
                    }
                });
            case FormEntryController.EVENT_END_OF_FORM:
                return createEndView();
            case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
                FormEntryCaption caption = mFormEntryModel.getCaptionPrompt();
                // A multiplicity above 0 asks whether to add another instance; 0 names the section
                // to add.
                String question = caption.getMultiplicity() > 0 ? getString(R.string.add_new_add_another_repeat)
                        : getString(R.string.add_new_section, caption.getLongText());
                return createTextScreen(question, getString(R.string.yes), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newRepeat();
                    }
                });
            default:
                QuestionView qv = new QuestionView(this, mInstancePath);
                qv.buildView(mFormEntryModel.getQuestionPrompt());
                if (qv.getWidgetClass() instanceof SaveAndSendWidget) {
                    // as the tablet's save_and_send_button: saved complete, then sent
                    ((SaveAndSendWidget) qv.getWidgetClass()).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveAndSend(false);
                        }
                    });
                }
                // Only the phone screen adds the next/back bar under a question; text screens
                // always get one.
                if (isPhoneScreen()) {
                    qv.addView(createNavigationButtons());
                }
                return qv;
        }
    }

    private View createTextScreen(String text, String buttonText, View.OnClickListener listener) {
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(20, 20, 20, 20);
        TextView tv = new TextView(this);
        // The text may contain HTML, which is rendered.
        tv.setText(CommonUtils.getInstance().fromHtml(text == null ? "" : text));
        tv.setTextSize(22);
        screen.addView(tv);
        Button b = new Button(this);
        b.setText(buttonText);
        b.setOnClickListener(listener);
        screen.addView(b);
        // Every text screen gets the navigation bar, whatever the subclass.
        screen.addView(createNavigationButtons());
        return screen;
    }

    /** The end of the form: save for later, or mark as complete. */
    private View createEndView() {
        LinearLayout screen = (LinearLayout) createTextScreen(getString(R.string.save_form) + ": " + mFormName,
                getString(R.string.save_for_later), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveDataToDisk(true, false, false);
                    }
                });
        Button complete = new Button(this);
        complete.setText(R.string.finalize_for_send);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAsCompleted();
            }
        });
        // Inserted at position 2, after the text and the save-for-later button and before the
        // navigation bar.
        screen.addView(complete, 2);
        return screen;
    }

    private View createNavigationButtons() {
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        Button back = new Button(this);
        back.setText(R.string.back);
        // Back is disabled on the start screen and next on the end screen, matching the early
        // returns in showPreviousView and showNextView.
        back.setEnabled(mFormEntryModel.getEvent() != FormEntryController.EVENT_BEGINNING_OF_FORM);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousView();
            }
        });
        Button next = new Button(this);
        next.setText(R.string.next);
        next.setEnabled(mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextView();
            }
        });
        // Width 0 with weight 1 splits the bar evenly between the two buttons.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        bar.addView(back, lp);
        bar.addView(next, lp);
        return bar;
    }

    /** Replaces the view on screen, sliding in from the side it comes from. */
    public void showView(View next, AnimationType from) {
        Animation in;
        Animation out;
        // LEFT uses the push_right animations: a view coming from the left moves to the right.
        switch (from) {
            case LEFT:
                in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
                out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
                break;
            case RIGHT:
                in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
                out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
                break;
            default:
                in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                out = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                break;
        }
        // The very first call has no earlier view to remove.
        if (mCurrentView != null) {
            mCurrentView.startAnimation(out);
            mRelativeLayout.removeView(mCurrentView);
        }
        mCurrentView = next;
        mRelativeLayout.addView(next, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        next.startAnimation(in);
        // Each view shown ends a swipe, so the next swipe can move again.
        mBeenSwiped = false;
        if (next instanceof QuestionView) {
            ((QuestionView) next).setFocus(this);
        }
    }

    /** Shows the current event again, after an answer, a jump or a new repeat changed it. */
    protected void refreshCurrentView() {
        if (mFormEntryModel == null) {
            return;
        }
        int event = mFormEntryModel.getEvent();
        // a group or repeat header is never a screen of its own
        if (event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT) {
            // Steps forward to the first event below the header that gets a screen.
            event = stepEventForQuestionView(true, true);
        }
        showView(createView(event), AnimationType.FADE);
    }

    /** Saves the answer on screen and moves on, when the answer passes its checks. */
    protected void showNextView() {
        if (mFormEntryModel.getEvent() == FormEntryController.EVENT_END_OF_FORM) {
            mBeenSwiped = false;
            return;
        }
        // Checks constraints first. A refused answer keeps the user on this question and lets
        // swiping move again.
        if (currentPromptIsQuestion() && !saveCurrentAnswer(true)) {
            mBeenSwiped = false;
            return;
        }
        int event = stepEventForQuestionView(true, true);
        showView(createView(event), AnimationType.RIGHT);
    }

    protected void showPreviousView() {
        if (mFormEntryModel.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM) {
            mBeenSwiped = false;
            return;
        }
        // Going back stores the answer without checks, so an unfinished answer is kept but never
        // blocks.
        if (currentPromptIsQuestion()) {
            saveCurrentAnswer(false);
        }
        int event = stepEventForQuestionView(false, true);
        showView(createView(event), AnimationType.LEFT);
    }

    /**
     * Steps to the next (or previous) event that gets a screen: relevant questions that are not
     * hidden and not page breaks, new-repeat prompts and the two ends. bMove false only looks.
     */
    protected int stepEventForQuestionView(boolean bNext, boolean bMove) {
        FormIndex start = mFormEntryModel.getFormIndex();
        int event;
        while (true) {
            // Backward steps go through stepBack, which reads the event after stepping.
            event = bNext ? mFormEntryController.stepToNextEvent() : stepBack();
            // The two ends and the new-repeat prompt always stop the loop, so it ends on any form.
            if (event == FormEntryController.EVENT_END_OF_FORM || event == FormEntryController.EVENT_BEGINNING_OF_FORM
                    || event == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                break;
            }
            if (event == FormEntryController.EVENT_QUESTION) {
                FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
                // Questions hidden on mobile and page breaks are passed over; group and repeat
                // headers never stop the loop either.
                if (!p.isHideInMobile() && p.getDataType() != Constants.DATATYPE_PAGE_BREAK) {
                    break;
                }
            }
        }
        // With bMove false the controller returns to where it was, and only the event found is
        // reported.
        if (!bMove) {
            mFormEntryController.jumpToIndex(start);
        }
        return event;
    }

    private int stepBack() {
        mFormEntryController.stepToPreviousEvent();
        return mFormEntryModel.getEvent();
    }

    /** Steps on to the next event that is not a group or repeat header. */
    protected int stepToNextEvent(FormEntryController fec) {
        // Skips only group and repeat headers; unlike stepEventForQuestionView, it stops at hidden
        // questions and page breaks.
        int event;
        do {
            event = fec.stepToNextEvent();
        } while (event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT);
        return event;
    }

    /** Moves past groups and repeat headers to the next event that is not one. */
    protected int getNextNotGroupEvent() {
        // Checks the current event first, so it does not move when the controller is already on
        // something other than a header.
        int event = mFormEntryModel.getEvent();
        while (event == FormEntryController.EVENT_GROUP || event == FormEntryController.EVENT_REPEAT) {
            event = mFormEntryController.stepToNextEvent();
        }
        return event;
    }

    protected boolean currentPromptIsQuestion() {
        return mFormEntryModel != null && mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION;
    }

    /** The start screen, or with bHideMsg the first question at once. */
    protected void showBeginningView(boolean bHideMsg) {
        mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        // Page 1 goes with the beginning index.
        mCurrentPage = 1;
        if (bHideMsg) {
            showView(createView(stepEventForQuestionView(true, true)), AnimationType.FADE);
        } else {
            showView(createView(FormEntryController.EVENT_BEGINNING_OF_FORM), AnimationType.FADE);
        }
    }

    /** Shows the first question of page mCurrentPage. */
    protected void showPage(AnimationType from, boolean bSetSelected) {
        // Pages outside 1..size-1 are ignored. With entries beginning, break, end, pages 1 and 2
        // are valid.
        if (mCurrentPage < 1 || mCurrentPage >= mPageBreakList.size()) {
            return;
        }
        // Starts at the page's lower bound and steps on to its first question that gets a screen.
        mFormEntryController.jumpToIndex(mPageBreakList.get(mCurrentPage - 1));
        showView(createView(stepEventForQuestionView(true, true)), from);
    }

    /** The phone shows one question at a time: these show the current question again. */
    public void showQuestionsInFullWidget() {
        refreshCurrentView();
    }

    protected void toggleSingleOrFullWidget(boolean showSingleWidget, boolean forceRefresh) {
        // The phone stays in single-question mode whatever is asked.
        mbSingleWidget = true;
        if (forceRefresh) {
            refreshCurrentView();
        }
    }

    protected void swithToQV() {
        mbSingleWidget = true;
        refreshCurrentView();
    }

    protected void refreshFullWidgets() {
        refreshCurrentView();
    }

    protected void refreshFormView() {
        refreshCurrentView();
    }

    protected void refreshAllViews() {
        refreshCurrentView();
    }

    /** Gives the focus to the question the controller is on. */
    protected void setSelectedIntactByFormIndex() {
        setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 0, true);
    }

    public void setSelectedIntactByFormIndex(FormIndex formIndex, int refreshType) {
        setSelectedIntactByFormIndex(formIndex, refreshType, true);
    }

    /**
     * delay is in milliseconds; the two-argument overload passes its second argument here as the
     * delay.
     */
    public void setSelectedIntactByFormIndex(final FormIndex formIndex, int delay, final boolean bChangeColor) {
        // Posted so the view is laid out before it takes focus and scrolls. If no view for
        // formIndex is on screen, nothing happens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                QuestionView qv = getQuestionViewByIndex(formIndex);
                if (qv != null) {
                    qv.setFocus(FormEntryActivity.this);
                    scrollToCurrentQuestion(qv);
                }
            }
        }, delay);
    }

    protected void scrollToCurrentQuestion(View currFocus) {
        if (currFocus != null) {
            // Asks the enclosing scroll view to bring the whole view into sight.
            currFocus.requestRectangleOnScreen(new android.graphics.Rect(0, 0, currFocus.getWidth(), currFocus.getHeight()));
        }
    }

    /** The question view showing the question at cIndex, or null when it is not on screen. */
    protected QuestionView getQuestionViewByIndex(FormIndex cIndex) {
        QuestionView qv = shownQuestionView();
        return qv != null && cIndex != null && cIndex.equals(qv.getFormIndex()) ? qv : null;
    }

    private QuestionView shownQuestionView() {
        return mCurrentView instanceof QuestionView ? (QuestionView) mCurrentView : null;
    }

    /** Writes the answer of the question at cIndex, as shown, into the form. */
    protected void saveAnswerQuestionViewByIndex(FormIndex cIndex) {
        QuestionView qv = getQuestionViewByIndex(cIndex);
        if (qv != null) {
            // Stored without constraint checks; if no view shows the index, nothing is stored.
            mFormEntryController.saveAnswer(cIndex, qv.getAnswer());
        }
    }

    /** Finds, below viewGroup, the question widget of the question at cqChange. */
    protected View traverseQuestionWidget(ViewGroup viewGroup, FormIndex cqChange) {
        // Depth first. A question widget whose view is for another index is not searched any
        // further.
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof IFormViewQuestionWidget) {
                QuestionView qv = ((IFormViewQuestionWidget) child).getQuesionView();
                if (qv != null && cqChange.equals(qv.getFormIndex())) {
                    return child;
                }
            } else if (child instanceof ViewGroup) {
                View found = traverseQuestionWidget((ViewGroup) child, cqChange);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the widgets of the question at index drop what they hold (files, listeners). */
    public void cleanUpView(FormIndex index) {
        QuestionView qv = getQuestionViewByIndex(index);
        if (qv != null && qv.getWidgetClass() instanceof IFormViewQuestionWidget) {
            ((IFormViewQuestionWidget) qv.getWidgetClass()).cleanUp();
        }
    }

    protected void showSoftInput() {
        View focus = getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    protected void showCustomToast(String message) {
        CommonUtils.getInstance().showCustomToast(this, message, 3000, null);
    }

    public boolean isDetectKeyboadHeight() {
        return mDetectKeyboardHeight;
    }

    public void setDetectKeyboadHeight(boolean detect) {
        mDetectKeyboardHeight = detect;
    }

    /** Buttons work only when no save is running. */
    protected boolean isPressable() {
        return !bSaving && mSaveToDiskTask == null;
    }

    /** The number of relevant questions in the form. */
    protected int countQuestions() {
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        int count = 0;
        // Visits every index after the beginning, and counts only question events that are
        // relevant.
        while ((index = mFormEntryModel.getForm().incrementIndex(index)).isInForm()) {
            if (mFormEntryModel.getEvent(index) == FormEntryController.EVENT_QUESTION && mFormEntryModel.isIndexRelevant(index)) {
                count++;
            }
        }
        return count;
    }

    protected void printStackTrace(String where) {
        CommonUtils.getInstance().printStackTrace(where);
    }

    @Override
    public String toString() {
        return super.toString() + " form:" + mFormName + " instance:" + mInstancePath;
    }

    // ---------------------------------------------------------------- answers

    /**
     * Writes the answer on screen into the form. With evaluateConstraints the answer must meet
     * its constraint and a required question must be answered; a failure is shown and false
     * returned.
     */
    protected boolean saveCurrentAnswer(boolean evaluateConstraints) {
        // Off a question screen, such as the start or end screen, there is nothing to save, and
        // true lets the caller go on.
        if (!currentPromptIsQuestion() || !(mCurrentView instanceof QuestionView)) {
            return true;
        }
        QuestionView qv = (QuestionView) mCurrentView;
        // The controller may have moved, for example after a jump or a validation walk, so the
        // answer is written to the question this view shows.
        if (qv.getFormIndex() != null && !qv.getFormIndex().equals(mFormEntryModel.getFormIndex())) {
            mFormEntryController.jumpToIndex(qv.getFormIndex());
        }
        // Read-only questions are never written and never block.
        if (mFormEntryModel.isIndexReadonly()) {
            return true;
        }
        if (qv.getWidgetClass() instanceof BluetoothWidget) { // the device's readings for the lookup's destinations
            ((BluetoothWidget) qv.getWidgetClass()).setParsingDestinations();
        }
        int status = saveAnswer(qv.getAnswer(), evaluateConstraints);
        // On refusal the message is shown and the controller stays on this question.
        if (status != FormEntryController.ANSWER_OK) {
            FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
            createConstraintToast(p.getLongText(), p.getConstraintText(), status);
            return false;
        }
        return true;
    }

    /** Stores answer for the current question; the controller's answer code, or ANSWER_REQUIRED_BUT_EMPTY. */
    protected int saveAnswer(IAnswerData answer, boolean evaluateConstraints) {
        // Without checks the answer is written straight to the index, and the result is always
        // ANSWER_OK.
        if (!evaluateConstraints) {
            mFormEntryController.saveAnswer(mFormEntryModel.getFormIndex(), answer);
            return FormEntryController.ANSWER_OK;
        }
        // An empty required question is refused before the controller sees it, unless required
        // questions are being ignored; answerQuestion decides everything else.
        if (answer == null && mFormEntryModel.getQuestionPrompt().isRequired() && !mIgnoreRequiredQuestions) {
            return ANSWER_REQUIRED_BUT_EMPTY;
        }
        return mFormEntryController.answerQuestion(answer);
    }

    /** Checks the answer on screen without storing it; false (and the message) when it fails. */
    protected boolean validateCurrentAnswer(boolean evaluateRequired) {
        if (!(mCurrentView instanceof QuestionView) || !currentPromptIsQuestion()) {
            return true;
        }
        FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
        IAnswerData answer = ((QuestionView) mCurrentView).getAnswer();
        int status = FormEntryController.ANSWER_OK;
        // An empty answer is only checked for being required; a given answer is only checked
        // against its constraint, at the current question's reference.
        if (answer == null) {
            if (evaluateRequired && p.isRequired()) {
                status = ANSWER_REQUIRED_BUT_EMPTY;
            }
        } else if (!mFormEntryModel.getForm().evaluateConstraint(mFormEntryModel.getFormIndex().getReference(), answer)) {
            status = FormEntryController.ANSWER_CONSTRAINT_VIOLATED;
        }
        if (status != FormEntryController.ANSWER_OK) {
            createConstraintToast(p.getLongText(), p.getConstraintText(), status);
            return false;
        }
        return true;
    }

    /** Tells why an answer was refused: the constraint's own message, or that it is required. */
    protected void createConstraintToast(String longText, String constraintText, int saveStatus) {
        String message;
        // The required message names the question, with its HTML turned into trimmed text. A blank
        // constraint message falls back to the generic invalid-answer text.
        if (saveStatus == ANSWER_REQUIRED_BUT_EMPTY) {
            String question = CommonUtils.getInstance().fromHtml(longText == null ? "" : longText).toString().trim();
            message = getString(R.string.geotab_required_error_msg, question);
        } else if (constraintText != null && !constraintText.trim().equals("")) {
            message = constraintText;
        } else {
            message = getString(R.string.invalid_answer_error);
        }
        constrainText = message;
        showCustomToast(message);
    }

    /** Two answers are equal when both are missing or their display texts match. */
    protected boolean compareAnswerData(IAnswerData a, IAnswerData b) {
        return compareAnswerData(a, b, false);
    }

    /** As above; sameType also asks for answers of the same kind (a date is not its text). */
    protected boolean compareAnswerData(IAnswerData a, IAnswerData b, boolean sameType) {
        // Two nulls are equal; a null and a non-null never are.
        if (a == null || b == null) {
            return a == b;
        }
        if (sameType && a.getClass() != b.getClass()) {
            return false;
        }
        // Display texts decide, so answers of different types that show the same text are equal
        // unless sameType is set.
        return a.getDisplayText().equals(b.getDisplayText());
    }

    /** Clears the answer of the image question the controller is on (the widget's clear button). */
    public void clearImageAnswer() {
        QuestionView qv = getCurrentQuestionView();
        if (qv != null) {
            qv.clearAnswer();
        }
        // Also clears the stored answer at the controller's index, which getCurrentQuestionView
        // may have moved to the captured question.
        mFormEntryController.saveAnswer(mFormEntryModel.getFormIndex(), null);
    }

    /** Shows msg for duration ms, then runs afterDismiss. */
    protected void showConstraintMsg(String msg, int duration, final Runnable afterDismiss) {
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg).create();
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The user may already have closed the dialog; afterDismiss runs either way.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (afterDismiss != null) {
                    afterDismiss.run();
                }
            }
        }, duration);
    }

    /**
     * Writes value into the field path names, relative to the question at formIndex; a value the
     * field can't take is logged and skipped.
     */
    protected void setAnswerByPath(FormIndex formIndex, FormDef formDef, String path, Object value) {
        if (path == null || path.trim().equals("")) {
            return;
        }
        try {
            // The path is parsed and placed relative to the question at formIndex.
            TreeReference ref = XPathReference.getPathExpr(path).getReference().contextualize(formIndex.getReference());
            IAnswerData data;
            // null clears the field, and an IAnswerData is stored as given. Anything else is
            // stored as its text, so the Double 12.5 becomes StringData "12.5".
            if (value == null) {
                data = null;
            } else if (value instanceof IAnswerData) {
                data = (IAnswerData) value;
            } else {
                data = new StringData(String.valueOf(value));
            }
            formDef.setValue(data, ref);
            // Fires the form's triggers that depend on the changed field.
            formDef.triggerTriggerables(ref);
        } catch (Exception e) {
            // A failure is only logged, so in a list of destinations one bad entry does not stop
            // the rest.
            Log.e(t, "setAnswerByPath " + path + ": " + e);
        }
    }

    /** The value at an XPath relative to the current question; null when there is none. */
    public Object getAnswerValueFromPath(String path) {
        return getAnswerValueFromPath(path, mFormEntryModel.getFormIndex().getReference());
    }

    public Object getAnswerValueFromPath(String path, TreeReference contextRef) {
        try {
            FormDef form = mFormEntryModel.getForm();
            XPathPathExpr expr = XPathReference.getPathExpr(path);
            // Evaluated with contextRef as the context node, so relative paths start from it.
            Object value = expr.eval(form.getInstance(), new EvaluationContext(form.exprEvalContext, contextRef));
            // A node set returns the value of its first node, or null when the set is empty. A
            // single value comes back as eval gave it, which is "" for a missing node.
            if (value instanceof Vector) {
                Vector nodes = (Vector) value;
                return nodes.size() == 0 ? null
                        : XPathPathExpr.getRefValue(form.getInstance(), (TreeReference) nodes.elementAt(0));
            }
            return value;
        } catch (Exception e) {
            Log.e(t, "getAnswerValueFromPath " + path + ": " + e);
            return null;
        }
    }

    /**
     * Changing a question fires the form's triggers; while the activity saves several answers in
     * a row these are gathered and the views refreshed once, after unhandleFormElementState.
     */
    protected void handleFormElementState() {
        // bResetIfThenElse stays false while answers are written in a row, and
        // unhandleFormElementState sets it back to true, so the two calls must always be paired.
        mFormEntryModel.bResetIfThenElse = false;
    }

    protected void unhandleFormElementState() {
        mFormEntryModel.bResetIfThenElse = true;
    }

    /** A scan is kept only when it has printable text. */
    protected boolean isValidBarcode(String data) {
        if (data == null || data.trim().length() == 0) {
            return false;
        }
        // Tabs are allowed, but any other control character, such as a newline, makes the scan
        // invalid; blank text is invalid too.
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            if (Character.isISOControl(c) && c != '\t') {
                return false;
            }
        }
        return true;
    }

    protected void createClearDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.clear));
        dialog.setMessage(CommonUtils.getInstance().fromHtml(mFormEntryModel.getQuestionPrompt().getLongText()));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Clears what the widget shows and stores the empty answer without checks, so even
                // a required question can be cleared.
                if (mCurrentView instanceof QuestionView) {
                    ((QuestionView) mCurrentView).clearAnswer();
                    saveCurrentAnswer(false);
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    // ---------------------------------------------------------------- repeats and pages

    /** Adds an instance of the repeat the controller is on and shows its first question. */
    protected void newRepeat() {
        // The controller adds the instance at the index it is on; the next event that gets a
        // screen is then shown.
        mFormEntryController.newRepeat(mFormEntryModel.getFormIndex());
        showView(createView(stepEventForQuestionView(true, true)), AnimationType.RIGHT);
    }

    /** Deletes the repeat instance the current question is in and shows what follows it. */
    protected void deleteRepeat() {
        // The controller returns a valid index near the deleted instance. Pages are recomputed
        // because the deleted instance may have held page breaks.
        FormIndex validIndex = mFormEntryController.deleteRepeat(mFormEntryModel.getFormIndex());
        mFormEntryController.jumpToIndex(validIndex);
        getAllBreakPageQuestions(mFormEntryController);
        showView(createView(stepEventForQuestionView(true, true)), AnimationType.FADE);
    }

    protected void createDeleteRepeatConfirmDialog() {
        // The caption's long text names the section in the confirmation.
        String name = mFormEntryModel.getCaptionPrompt().getLongText();
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.delete_repeat));
        dialog.setMessage(getString(R.string.delete_repeat_confirm, name));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                deleteRepeat();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    /** Is index inside an instance of a repeat? */
    protected boolean doesIndexContainRepeatableGroup(FormIndex index) {
        FormEntryCaption[] levels = captionHierarchy(index);
        for (FormEntryCaption c : levels) {
            // A level counts when its caption has a multiplicity of 0 or more and its event is a
            // repeat.
            if (c.getMultiplicity() >= 0 && mFormEntryModel.getEvent(c.getIndex()) == FormEntryController.EVENT_REPEAT) {
                return true;
            }
        }
        return false;
    }

    private FormEntryCaption[] captionHierarchy(FormIndex index) {
        Vector<FormEntryCaption> levels = new Vector<FormEntryCaption>();
        FormIndex level = index;
        TreeReference ref = index.getReference();
        // Climbs the reference one parent at a time to the top level, collecting outermost first
        // the caption of each ancestor that has an index. Each lookup walks the whole form.
        while (ref != null && ref.size() > 1) {
            ref = ref.getParentRef();
            FormIndex parent = findIndexOfReference(ref);
            if (parent != null) {
                levels.add(0, mFormEntryModel.getCaptionPrompt(parent));
            }
        }
        return levels.toArray(new FormEntryCaption[0]);
    }

    private FormIndex findIndexOfReference(TreeReference ref) {
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        // A linear walk that compares whole references, multiplicities included, so it finds the
        // exact instance. It returns null when no index has the reference, for example a deleted
        // repeat instance.
        while ((index = mFormEntryModel.getForm().incrementIndex(index)).isInForm()) {
            if (ref.equals(index.getReference())) {
                return index;
            }
        }
        return null;
    }

    /** The "add new" prompt that follows the repeat instances of the repeat at idx. */
    protected FormIndex getAddNewFormIndex(FormIndex idx) {
        // The search starts after idx, and genericized references ignore instance numbers, so the
        // prompt of any instance of the same repeat matches.
        TreeReference generic = idx.getReference().genericize();
        FormIndex index = idx;
        while ((index = mFormEntryModel.getForm().incrementIndex(index)).isInForm()) {
            if (mFormEntryModel.getEvent(index) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                    && generic.equals(index.getReference().genericize())) {
                return index;
            }
        }
        return null;
    }

    /**
     * The question whose data name is dataName, looking first in the repeat instance of fromIndex
     * and then in the whole form.
     */
    protected FormIndex getIndexByDataName(String dataName, FormIndex fromIndex) {
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        FormIndex anywhere = null;
        // The question's parent decides the first choice. From /data/row[2]/a, the name b picks
        // /data/row[2]/b even though /data/row[1]/b comes first; otherwise the first match
        // anywhere is used, or null.
        TreeReference parent = fromIndex.getReference() == null ? null : fromIndex.getReference().getParentRef();
        while ((index = mFormEntryModel.getForm().incrementIndex(index)).isInForm()) {
            TreeReference ref = index.getReference();
            if (ref != null && dataName.equals(ref.getNameLast())) {
                if (parent != null && parent.equals(ref.getParentRef())) {
                    return index;
                }
                if (anywhere == null) {
                    anywhere = index;
                }
            }
        }
        return anywhere;
    }

    /** Is any question below index relevant? */
    protected boolean isSubIndexRelevant(FormIndex index) {
        TreeReference ref = index.getReference();
        FormIndex i = index;
        while ((i = mFormEntryModel.getForm().incrementIndex(i)).isInForm()) {
            // The walk stops at the first index that isParentOf no longer covers.
            if (!ref.isParentOf(i.getReference(), true)) {
                break;
            }
            if (mFormEntryModel.getEvent(i) == FormEntryController.EVENT_QUESTION && mFormEntryModel.isIndexRelevant(i)) {
                return true;
            }
        }
        return false;
    }

    /** Creates the instances of the repeats inside searchIndex that have none yet; returns searchIndex. */
    protected FormIndex createAllSubGroup(FormIndex searchIndex) {
        TreeReference ref = searchIndex.getReference();
        FormIndex i = searchIndex;
        while ((i = mFormEntryModel.getForm().incrementIndex(i)).isInForm() && ref.isParentOf(i.getReference(), true)) {
            // Only prompts for repeats with no instance yet (multiplicity 0) that the model may
            // create get a new instance.
            if (mFormEntryModel.getEvent(i) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
                    && mFormEntryModel.getCaptionPrompt(i).getMultiplicity() == 0
                    && mFormEntryModel.canCreateModelIfNecessary(i)) {
                mFormEntryController.newRepeat(i);
            }
        }
        return searchIndex;
    }

    /** Deletes the repeat instances listed in mDeleteRepeatList, last first. */
    public void deleteAllRepeatSectionN() {
        for (int i = mDeleteRepeatList.size() - 1; i >= 0; i--) {
            // Each reference is looked up afresh, and one that no longer resolves is skipped.
            FormIndex index = findIndexOfReference(mDeleteRepeatList.get(i));
            if (index != null) {
                mFormEntryController.deleteRepeat(index);
            }
        }
        mDeleteRepeatList.clear();
    }

    /**
     * The repeat groups whose relevance is among the triggerables fired, and which are now
     * relevant: their instances are to be created again.
     */
    protected Vector<TreeReference> refreshGroupByRelevant(Vector triggerables) {
        Vector<TreeReference> matches = new Vector<TreeReference>();
        for (Object o : triggerables) {
            if (!(o instanceof Triggerable)) {
                continue;
            }
            // Targets are genericized, so a relevance firing for /data/row[1] and for /data/row[2]
            // adds /data/row only once.
            for (Object target : ((Triggerable) o).getTargets()) {
                TreeReference ref = ((TreeReference) target).genericize();
                TreeElement template = mFormEntryModel.getForm().getInstance().getTemplatePath(ref);
                if (template != null && template.repeatable && !matches.contains(ref)
                        && mFormEntryModel.getForm().isRepeatRelevant(ref)) {
                    matches.add(ref);
                }
            }
        }
        return matches;
    }

    /** Rebuilds the check-list tables whose relevance changed with these triggerables. */
    protected void refreshTablesByRelevant(Vector triggerables) {
        Vector<TreeReference> groups = refreshGroupByRelevant(triggerables);
        // When no group changed, the view is left as it is.
        if (groups.size() > 0) {
            FormLoaderTask task = new FormLoaderTask();
            task.setFormLoaderListener(this);
            task.createRepeatSectionN(mFormEntryController, false, true, groups);
            refreshCurrentView();
        }
    }

    /** Fills the check-list tables of the form again from their lookup data. */
    protected void refreshCheckListTables2() {
        FormLoaderTask task = new FormLoaderTask();
        task.setFormLoaderListener(this);
        task.createRepeatSectionN(mFormEntryController, false);
        refreshCurrentView();
    }

    /** Fills the check-list tables of these repeats from what the Bluetooth scanner found. */
    public void refreshBLETableChecklist(Vector<TreeReference> pendingRepeats,
            Hashtable<String, Hashtable<String, String>> bleScannedResults, String bleKeyFilters, boolean bNew) {
        FormLoaderTask task = new FormLoaderTask();
        task.setFormLoaderListener(this);
        task.setBleScannedResults(bleScannedResults);
        task.setBleKeyFilters(bleKeyFilters);
        task.createRepeatSectionN(mFormEntryController, bNew, true, pendingRepeats);
        showQuestionsInFullWidget();
    }

    /** Copies a question's default image into the instance folder where it has no answer yet. */
    protected void copyDefaultMediaFiles(FormDef formDef, boolean bNewOnly) {
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        // The record's folder, with its trailing slash, receives the copies.
        String folder = mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1);
        while ((index = formDef.incrementIndex(index)).isInForm()) {
            if (mFormEntryModel.getEvent(index) != FormEntryController.EVENT_QUESTION) {
                continue;
            }
            FormEntryPrompt p = mFormEntryModel.getQuestionPrompt(index);
            // Only questions of control type 14 that have a default image are handled; with
            // bNewOnly, answered questions are left alone.
            if (p.getControlType() != 14 || p.getDefaultImage() == null || p.getDefaultImage().equals("")
                    || (bNewOnly && p.getAnswerValue() != null)) {
                continue;
            }
            // Each question gets a fresh media name in the folder.
            String name = CommonUtils.getInstance().getNewMediaName(this, "D", folder, folder + "no_name.jpg", mFormId);
            File target = new File(name);
            // The answer is set only when the copy succeeds, so a failed copy leaves no answer
            // naming a missing file.
            if (FileUtils.copyFile(new File(com.renvorio.doforms.android.utilities.ImageUtils
                    .getDefaultImagePath(this, p.getDefaultImage())), target)) {
                mFormEntryController.saveAnswer(index, new StringData(target.getName()));
            }
        }
    }

    // ---------------------------------------------------------------- saving

    /**
     * Saves the record in the background: the answer on screen first, then (when marked
     * complete) every relevant question is checked, then the instance file is written and the
     * files table updated. exit closes the form once saved; send hands it to the send screen.
     */
    protected void saveDataToDisk(boolean exit, boolean complete, boolean send) {
        saveDataToDisk(exit, complete, send, false);
    }

    private void saveDataToDisk(boolean exit, boolean complete, boolean send, boolean automatic) {
        // A save already running turns this call into a no-op. saveBeforeCapture checks
        // mSaveToDiskTask afterwards to learn whether its save started.
        if (mSaveToDiskTask != null) {
            return;
        }
        bAutoSaveAfterNMinutes = automatic;
        // The answer on screen is checked only when the save leaves or completes and required
        // questions count. A refused answer stops the save before any save flag is set.
        if (currentPromptIsQuestion() && !saveCurrentAnswer(!mIgnoreRequiredQuestions && (exit || complete))) {
            return;
        }
        mSaveAndExit = exit;
        mSaveAsComplete = complete;
        mSendAfterSave = send;
        bSaving = true;
        // Quiet saves, before a capture or from the timer, show no dialog.
        if (!bSaveInBackup && !bAutoSaveAfterNMinutes) {
            showDialog(SAVING_DIALOG);
        }
        mSaveToDiskTask = new SaveToDiskTask();
        mSaveToDiskTask.execute();
    }

    /**
     * Runs the whole-form check and the file write off the main thread; onPostExecute hands the
     * result to savingComplete on the main thread.
     */
    protected class SaveToDiskTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... nothing) {
            // Only a complete save validates the whole form, and only when required questions are
            // not ignored.
            if (mSaveAsComplete && !mIgnoreRequiredQuestions) {
                int invalid = validateAllAnswers();
                if (invalid != FormEntryController.ANSWER_OK) {
                    return invalid;
                }
            }
            // A valid complete save that exits gives SAVED_AND_EXIT; a written save that stays
            // gives SAVED; a failed write gives SAVE_ERROR.
            return exportData(mSaveAsComplete) ? (mSaveAndExit ? SAVED_AND_EXIT : SAVED) : SAVE_ERROR;
        }

        @Override
        protected void onPostExecute(Integer result) {
            savingComplete(result);
        }
    }

    /**
     * Checks every relevant question; on the first that fails the controller stays on it and
     * the failure is returned.
     */
    private int validateAllAnswers() {
        FormIndex current = mFormEntryModel.getFormIndex();
        // The walk starts at the beginning and moves the shared controller while it runs on the
        // save task's thread.
        mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        int event;
        while ((event = mFormEntryController.stepToNextEvent()) != FormEntryController.EVENT_END_OF_FORM) {
            if (event != FormEntryController.EVENT_QUESTION) {
                continue;
            }
            FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
            // Read-only questions are not checked.
            if (p.isReadOnly()) {
                continue;
            }
            IAnswerData answer = p.getAnswerValue();
            // The first failure returns at once and leaves the controller on that question, which
            // savingComplete's default branch then redraws.
            if (answer == null && p.isRequired()) {
                return ANSWER_REQUIRED_BUT_EMPTY;
            }
            if (answer != null && !mFormEntryModel.getForm().evaluateConstraint(mFormEntryModel.getFormIndex().getReference(), answer)) {
                return FormEntryController.ANSWER_CONSTRAINT_VIOLATED;
            }
        }
        // Everything passed, so the controller goes back to where it was.
        mFormEntryController.jumpToIndex(current);
        return FormEntryController.ANSWER_OK;
    }

    /** Writes the instance XML and records it in the files table as complete or incomplete. */
    private boolean exportData(boolean complete) {
        try {
            // Creates the record's folder if it is missing, before writing.
            FileUtils.createFolder(mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1));
            FormInstance instance = mFormEntryModel.getForm().getInstance();
            // The instance is serialized to XML bytes in memory first.
            ByteArrayPayload payload = (ByteArrayPayload) new XFormSerializingVisitor().createSerializedPayload(instance);
            if (!writePayload(payload, mInstancePath)) {
                return false;
            }
        } catch (IOException e) {
            Log.e(t, "exportData: " + e);
            return false;
        }
        String status = complete ? FileDbAdapter.STATUS_COMPLETE : FileDbAdapter.STATUS_INCOMPLETE;
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.open();
        Cursor c = null;
        try {
            c = fda.fetchFilesByPath(mInstancePath, null);
            // An existing row only has its status updated. A new record gets a row, and its id
            // becomes mKeyId.
            if (c != null && c.getCount() > 0) {
                fda.updateFile(mInstancePath, status, "");
            } else {
                long id = fda.createFile(mInstancePath, "instance", status, mProjectId, mProjectName, mFormId, mFormName,
                        mFormKey, "");
                // -1 from createFile leaves mKeyId as it was.
                if (id != -1) {
                    mKeyId = String.valueOf(id);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
            fda.close();
        }
        return true;
    }

    private static boolean writePayload(ByteArrayPayload payload, String path) throws IOException {
        InputStream in = payload.getPayloadStream();
        int len = (int) payload.getLength();
        byte[] buf = new byte[len];
        int read = 0;
        // Reads until the declared length or the end of the stream, whichever comes first.
        while (read < len) {
            int n = in.read(buf, read, len - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        // An empty payload counts as a failure, so an empty file is never written.
        if (read <= 0) {
            return false;
        }
        // With encryption on, the whole buffer goes to the encrypted file. Otherwise the bytes
        // read are decoded as UTF-8 and written as text.
        if (EncryptionUtils.ENABLED) {
            EncryptionUtils.getInstance().encryptXMLFile(buf, path);
        } else {
            BufferedWriter bw = new BufferedWriter(new FileWriter(path));
            bw.write(new String(buf, 0, read, "UTF-8"));
            bw.close();
        }
        return true;
    }

    /** What the save came to: saved, saved and leaving, failed, or an answer that is refused. */
    public void savingComplete(int saveStatus) {
        // Save state is reset first, so buttons and swipes work again whatever the result.
        bSaving = false;
        mSaveToDiskTask = null;
        dismissDialogQuietly(SAVING_DIALOG);
        // A quiet save before a capture runs the capture whatever the result, and skips the
        // messages and the after-save callback.
        if (bSaveInBackup) {
            bSaveInBackup = false;
            Runnable capture = mRunnableCaptureImage;
            mRunnableCaptureImage = null;
            if (capture != null) {
                capture.run();
            }
            return;
        }
        switch (saveStatus) {
            case SAVED:
                // Timer saves show no message.
                if (!bAutoSaveAfterNMinutes) {
                    showCustomToast(getString(R.string.database_saved));
                }
                break;
            case SAVED_AND_EXIT:
                showCustomToast(getString(R.string.database_saved));
                // Sending happens in the upload screen, which is started before this activity
                // finishes.
                if (mSendAfterSave) {
                    ArrayList<String> instances = new ArrayList<String>();
                    instances.add(mInstancePath);
                    Intent i = new Intent(this, InstanceUploaderActivity.class);
                    i.putExtra("instances", instances);
                    i.putExtra("checkForUpdates", mNeedCheckForUpdates);
                    startActivity(i);
                }
                // Send-and-reload opens the same form again, blank, instead of going back.
                if (bSendAndReloadForm) {
                    bSendAndReloadForm = false;
                    reNewForm();
                    return;
                }
                // If a form is waiting on the stack, that form opens instead of this activity
                // simply closing.
                if (!openStackedForm()) {
                    finish();
                }
                break;
            case SAVE_ERROR:
                showCustomToast(getString(R.string.data_saved_error));
                break;
            default:
                // an answer is refused: the controller is on that question
                refreshCurrentPage();
                if (mbSingleWidget) {
                    refreshCurrentView();
                }
                FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
                createConstraintToast(p.getLongText(), p.getConstraintText(), saveStatus);
                break;
        }
        // Every result except SAVED_AND_EXIT uses up the callback, and it runs only for SAVED; a
        // refused answer therefore drops a pending hand-over to another form.
        if (afterSaveCallback != null && saveStatus != SAVED_AND_EXIT) {
            Runnable r = afterSaveCallback;
            afterSaveCallback = null;
            if (saveStatus == SAVED) {
                r.run();
            }
        }
    }

    /**
     * Saves quietly before the camera opens (so a restart of the app loses nothing) and then
     * runs capture.
     */
    public void saveBeforeCapture(Runnable capture) {
        // Set before the save so that savingComplete finds the capture to run.
        mRunnableCaptureImage = capture;
        bSaveInBackup = true;
        saveDataToDisk(false, false, false);
        if (mSaveToDiskTask == null) {
            // nothing to save (the answer on screen was refused): capture anyway
            bSaveInBackup = false;
            capture.run();
        }
    }

    /** Has this record been written to the device? */
    public boolean isSaved() {
        // Only whether the file exists counts; whether it holds the latest answers is for
        // needToSaveForm to decide.
        return mInstancePath != null && new File(mInstancePath).exists();
    }

    /** Is there an answer on screen or in the form the record file does not hold yet? */
    protected boolean needToSaveForm() {
        if (mFormEntryModel == null) {
            return false;
        }
        // A record never saved always needs a save. A saved record needs one only when the answer
        // on screen differs, by display text, from the one stored in the form.
        if (!isSaved()) {
            return true;
        }
        if (mCurrentView instanceof QuestionView && currentPromptIsQuestion()) {
            return !compareAnswerData(((QuestionView) mCurrentView).getAnswer(),
                    mFormEntryModel.getQuestionPrompt().getAnswerValue());
        }
        return false;
    }

    protected void saveAndContinue() {
        saveDataToDisk(false, false, false);
    }

    protected void saveAsCompleted() {
        saveDataToDisk(true, true, false);
    }

    /** Marks the record complete, saves it and opens the send screen for it. */
    protected void saveAndSend(boolean bConfirmed) {
        saveDataToDisk(true, true, true);
    }

    /** The periodic save (no messages) while the form stays open. */
    protected void saveFormAutomatic() {
        // Skips when a save is already running or when nothing changed.
        if (mSaveToDiskTask == null && needToSaveForm()) {
            saveDataToDisk(false, false, false, true);
        }
    }

    /**
     * Saves every few minutes when the settings ask for it (the auto-save interval of the
     * question view or of the form view, in minutes; 0 = off).
     */
    protected void startAutomaticSaveFormTimer() {
        // Cancels any earlier timer first, so at most one runs.
        stopAutomaticSaveFormTimer();
        // In single-question mode the question-view interval setting is read.
        String key = mbSingleWidget ? ServerPreferences.KEY_AUTO_SAVE_INTERVAl : ServerPreferences.KEY_AUTO_SAVE_FORMVIEW_INTERVAl;
        String minutes = android.preference.PreferenceManager.getDefaultSharedPreferences(this).getString(key, "0");
        long period;
        try {
            // Minutes become milliseconds, so "5" gives 300000. Text that is not a whole number
            // turns the timer off.
            period = Long.parseLong(minutes) * 60000L;
        } catch (NumberFormatException e) {
            period = 0;
        }
        if (period <= 0) {
            return;
        }
        final Handler handler = new Handler();
        mAutoSaveTimer = new Timer();
        mAutoSaveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread. The save is posted to the handler of the
                // thread that started the timer, which is the main thread here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        saveFormAutomatic();
                    }
                });
            }
        }, period, period);
    }

    private void stopAutomaticSaveFormTimer() {
        if (mAutoSaveTimer != null) {
            mAutoSaveTimer.cancel();
            mAutoSaveTimer = null;
        }
    }

    /** The screen lock after inactivity: what is on screen is kept and the form closed. */
    public void saveAndExitForTimeInActivity() {
        if (mFormEntryModel == null) {
            finish();
            return;
        }
        // Required questions are ignored from now on for this activity, so nothing the user left
        // unfinished can block this save and exit.
        mIgnoreRequiredQuestions = true;
        saveDataToDisk(true, false, false);
    }

    /** After a save that asks for it: the same form again, blank. */
    protected void reNewForm() {
        // A copy of the starting intent without the record path, row id and stacked index, so the
        // new activity loads the form as a new record.
        Intent intent = new Intent(getIntent());
        intent.removeExtra("instancepath");
        intent.removeExtra("_id");
        intent.removeExtra(STACKED_FORM_INDEX);
        finish();
        startActivity(intent);
    }

    // ---------------------------------------------------------------- leaving

    protected void createQuitDialog() {
        // Records that may only be read close without the save question.
        if (isRetrieveReadOnly() || isBayadaReadOnlyRecord()) {
            finish();
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.exit_form_title));
        dialog.setMessage(getString(R.string.exit_form_confirm_save));
        // Yes asks how to save, No asks to confirm leaving without saving, and Cancel does
        // nothing.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    createSaveChoiceDialog();
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    createExitWithoutSavingDialog();
                }
            }
        };
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), listener);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.no), listener);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), listener);
        dialog.show();
    }

    /** Save and leave: as it is (for later) or marked complete. */
    protected void createSaveExitDialog(boolean saveStatus) {
        saveDataToDisk(true, saveStatus, false);
    }

    /** Asks how to save and leave: as it is (for later) or marked complete. */
    private void createSaveChoiceDialog() {
        final CharSequence[] items = {getString(R.string.save_for_later), getString(R.string.finalize_for_send)};
        new AlertDialog.Builder(this).setTitle(getString(R.string.save_form))
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // 0 saves for later and 1 marks the record complete.
                        createSaveExitDialog(which == 1);
                    }
                }).show();
    }

    protected void createExitWithoutSavingDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.exit_form_title));
        dialog.setMessage(getString(R.string.exit_form_confirm_exit));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                discardUnsavedRecord();
                finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    /** A record that was never saved leaves nothing behind: its folder goes. */
    private void discardUnsavedRecord() {
        if (mInstancePath == null) {
            return;
        }
        // A record never saved loses its whole folder and its internal copy. A saved record keeps
        // its file but loses media captured since the save, along with its backup copy.
        if (!isSaved()) {
            String folder = mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1);
            FileUtils.deleteFolder(folder);
            cleanUpInternalFiles(folder);
        } else {
            cleanUpMediaFiles();
            deleteBackupInstance();
        }
    }

    protected void createDeleteDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.delete_from_device));
        dialog.setMessage(getString(R.string.delete_confirm_many, 1));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                deleteSelectedFiles();
                finish();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    /** Deletes this record: its row in the files table and its folder. */
    protected void deleteSelectedFiles() {
        if (mInstancePath == null) {
            return;
        }
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.open();
        try {
            // The row goes first, then the folder with the XML and its media.
            fda.deleteFile(mInstancePath, null);
        } finally {
            fda.close();
        }
        String folder = mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1);
        FileUtils.deleteFolder(folder);
        cleanUpInternalFiles(folder);
        CommonUtils.getInstance().traceInfoInAction(this, "Delete");
    }

    /** The copy of a record's folder under the internal app path goes with it. */
    protected void cleanUpInternalFiles(String path) {
        // Maps the app path prefix to the internal one; a path not under the app path is left
        // alone.
        String internal = path.replace(GlobalConstants.APP_PATH, GlobalConstants.INTERNAL_APP_PATH);
        if (!internal.equals(path)) {
            FileUtils.deleteFolder(internal);
        }
    }

    /**
     * Media captured since the last save are not part of the saved record: files in the record's
     * folder that its saved XML does not name are deleted.
     */
    protected void cleanUpMediaFiles() {
        File folder = new File(mInstancePath).getParentFile();
        // Reads the saved XML, decrypting it when encryption is on, to learn which file names it
        // still mentions.
        byte[] saved = EncryptionUtils.ENABLED ? EncryptionUtils.getInstance().decryptXMLFile(mInstancePath)
                : FileUtils.getFileAsBytes(new File(mInstancePath));
        if (folder == null || saved == null || folder.listFiles() == null) {
            return;
        }
        String xml = new String(saved);
        String instanceName = new File(mInstancePath).getName();
        for (File f : folder.listFiles()) {
            // A file survives when its name starts with the XML's file name or appears anywhere in
            // the XML text; img2.jpg, if absent from the XML, is deleted.
            if (f.isFile() && !f.getName().startsWith(instanceName) && !xml.contains(f.getName())) {
                Log.i(t, "cleanUpMediaFiles delete " + f);
                f.delete();
            }
        }
    }

    /** Removes the backup copy of this record (backup/<record folder>). */
    protected void deleteBackupInstance() {
        File folder = new File(mInstancePath).getParentFile();
        if (folder != null) {
            FileUtils.deleteFolder(GlobalConstants.BACKUP_INSTANCES_PATH + folder.getName());
        }
    }

    /** A record fetched from the server that the account may only look at. */
    protected boolean isRetrieveReadOnly() {
        return CommonUtils.getInstance().isRetrieveRecord(mInstancePath)
                && CommonUtils.getInstance().isRetrieveReadOnly(this);
    }

    /** A partner record already sent, which a caregiver may only read. */
    protected boolean isBayadaReadOnlyRecord() {
        return CommonUtils.getInstance().isBayadaAccount(this)
                && (bBayadaLastSentRecord || bBayadaLastSentEditedRecord)
                && CommonUtils.getInstance().isBayadaCaregiverReadonly(this);
    }

    // ---------------------------------------------------------------- one form calling another

    /**
     * Saves this record and opens the form the action names (its form name, in its project or
     * this one). This record goes on the form stack and opens again, at this question, when the
     * other form is finished.
     */
    protected void saveAndLoadOtherForm(final FormEntryPrompt prompt) {
        final String formName = prompt.getActionParamText();
        final String projectName = prompt.getActionParamProjectText();
        // The hand-over waits for the save. savingComplete runs it only when the save ends in
        // SAVED and drops it otherwise.
        afterSaveCallback = new Runnable() {
            @Override
            public void run() {
                Intent other = findFormIntent(formName, projectName);
                if (other == null) {
                    showCustomToast(getString(R.string.form_not_found));
                    return;
                }
                // This record goes on the stack before the other form starts, with the action
                // question's index to come back to.
                pushStackFormList(prompt.getIndex());
                // loadingComplete of the form being opened clears this again.
                mIsLoadOtherForm = true;
                startActivity(other);
                finish();
            }
        };
        saveDataToDisk(false, false, false);
    }

    private Intent findFormIntent(String formName, String projectName) {
        if (formName == null) {
            return null;
        }
        FileDbAdapter fda = new FileDbAdapter(this);
        fda.open();
        Cursor c = null;
        try {
            c = fda.fetchFilesByType("form", null, null);
            Intent found = null;
            while (c != null && !c.isAfterLast() && c.getCount() > 0) {
                // With no project name, the form must belong to this record's project, matched by
                // id; otherwise it must belong to the named project. The first form row with the
                // name and project wins.
                boolean sameProject = projectName == null || projectName.equals("")
                        ? String.valueOf(mProjectId).equals(c.getString(c.getColumnIndex("project_id")))
                        : projectName.equals(c.getString(c.getColumnIndex("project_name")));
                if (formName.equals(c.getString(c.getColumnIndex("form_name"))) && sameProject) {
                    // Built from the form-entry intent that the shared utilities provide.
                    found = new Intent(CommonUtils.getInstance().getFormEntryIntent(this));
                    found.putExtra("formpath", c.getString(c.getColumnIndex("path")));
                    found.putExtra("form_name", formName);
                    found.putExtra("form_id", c.getString(c.getColumnIndex("form_id")));
                    found.putExtra("form_key", c.getString(c.getColumnIndex("form_key")));
                    found.putExtra("project_id", c.getString(c.getColumnIndex("project_id")));
                    found.putExtra("project_name", c.getString(c.getColumnIndex("project_name")));
                    break;
                }
                c.moveToNext();
            }
            return found;
        } finally {
            if (c != null) {
                c.close();
            }
            fda.close();
        }
    }

    private static JSONArray readStack(Context context) {
        try {
            // A missing or unreadable stack reads as empty.
            return new JSONArray(context.getSharedPreferences(STACK_PREFS, Context.MODE_PRIVATE).getString(STACK_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void writeStack(Context context, JSONArray stack) {
        // commit writes synchronously, so a form started right after this sees the new stack.
        context.getSharedPreferences(STACK_PREFS, Context.MODE_PRIVATE).edit().putString(STACK_KEY, stack.toString()).commit();
    }

    private void pushStackFormList(FormIndex index) {
        JSONArray stack = readStack(this);
        try {
            JSONObject entry = new JSONObject();
            // The entry holds everything needed to reopen this record. The index is stored in
            // printed form, which jumpToIndexString matches later.
            entry.put("id", mKeyId == null ? "" : mKeyId);
            entry.put("formpath", mFormPath);
            entry.put("instancepath", mInstancePath);
            entry.put("form_name", mFormName);
            entry.put("form_id", mFormId);
            entry.put("form_key", mFormKey);
            entry.put("project_id", mProjectId);
            entry.put("project_name", mProjectName);
            entry.put("index", index == null ? "" : index.toString());
            stack.put(entry);
        } catch (JSONException e) {
            Log.e(t, "pushStackFormList: " + e);
        }
        writeStack(this, stack);
    }

    /** The record id at the top of the form stack ("" when it is empty); the stack is not changed. */
    public static String popStackFormListId(Context context) {
        JSONArray stack = readStack(context);
        // The newest entry is the last in the array.
        return stack.length() == 0 ? "" : stack.optJSONObject(stack.length() - 1).optString("id");
    }

    /** Takes the record id off the form stack, wherever it is. */
    public static void removeStackFormListById(Context context, String id) {
        JSONArray stack = readStack(context);
        JSONArray kept = new JSONArray();
        // Removes every entry with this id, not just the top one, and drops entries that are not
        // objects.
        for (int i = 0; i < stack.length(); i++) {
            JSONObject entry = stack.optJSONObject(i);
            if (entry != null && !id.equals(entry.optString("id"))) {
                kept.put(entry);
            }
        }
        writeStack(context, kept);
    }

    public static void clearAllStackFormList(Context context) {
        writeStack(context, new JSONArray());
    }

    /** When this form was opened from another one, that one opens again where it was left. */
    private boolean openStackedForm() {
        JSONArray stack = readStack(this);
        if (stack.length() == 0) {
            return false;
        }
        // The newest entry reopens. It is removed first, along with any other entry for the same
        // record.
        JSONObject entry = stack.optJSONObject(stack.length() - 1);
        removeStackFormListById(this, entry.optString("id"));
        Intent intent = new Intent(CommonUtils.getInstance().getFormEntryIntent(this));
        // Fields the entry lacks come out of optString as "".
        for (String key : new String[] {"formpath", "instancepath", "form_name", "form_id", "form_key", "project_id", "project_name"}) {
            intent.putExtra(key, entry.optString(key));
        }
        intent.putExtra("_id", entry.optString("id"));
        intent.putExtra(STACKED_FORM_INDEX, entry.optString("index"));
        mIsLoadOtherForm = true;
        startActivity(intent);
        finish();
        return true;
    }

    public String getFormKey() {
        return mFormKey;
    }

    public String getProjectKey() {
        return mProjectId;
    }

    // ---------------------------------------------------------------- remembered answers

    /** The saved answers that new records of this form start with (FORMDEF_PATH/<form>.formdef_rmb). */
    private File getRememberFile() {
        // Named after the form file, so every record of that form shares it.
        return new File(GlobalConstants.FORMDEF_PATH + fileNameWithoutExtension(mFormPath) + ".formdef_rmb");
    }

    private FormInstance readRemember() {
        File file = getRememberFile();
        if (!file.exists()) {
            return null;
        }
        // Decrypted when encryption is on, then parsed back into an instance; null when there are
        // no bytes.
        byte[] bytes = EncryptionUtils.ENABLED ? (byte[]) EncryptionUtils.getInstance().decryptFile(file.getAbsolutePath())
                : FileUtils.getFileAsBytes(file);
        return bytes == null ? null : XFormParser.restoreDataModel(bytes, null);
    }

    /** Does the remember file hold an answer for the question at index? */
    protected boolean isQuestionRemembered(FormIndex index) {
        try {
            FormInstance remembered = readRemember();
            // Looks up the question's full reference, instance numbers included, in the remembered
            // instance.
            TreeElement e = remembered == null ? null : remembered.resolveReference(index.getReference());
            return e != null && e.getValue() != null;
        } catch (Exception e) {
            Log.e(t, "isQuestionRemembered: " + e);
            return false;
        }
    }

    /** Puts the current question's answer (or null) into the remember file. */
    private void setRememberedAnswer(IAnswerData answer) {
        try {
            FormInstance remembered = readRemember();
            // With no remember file yet, one is exported from the form and then read again.
            if (remembered == null) {
                FormLoaderTask.exportRemember(getRememberFile().getAbsolutePath(), mFormEntryModel.getForm(), null);
                remembered = readRemember();
            }
            TreeReference ref = mFormEntryModel.getFormIndex().getReference();
            TreeElement e = remembered == null ? null : remembered.resolveReference(ref);
            // A question the remembered instance does not have, such as a repeat instance missing
            // from it, is not stored.
            if (e == null) {
                return;
            }
            e.setValue(answer);
            ByteArrayPayload payload = (ByteArrayPayload) new XFormSerializingVisitor().createSerializedPayload(remembered);
            // The whole remembered instance is rewritten for each change.
            if (EncryptionUtils.ENABLED) {
                InputStream in = payload.getPayloadStream();
                byte[] data = new byte[(int) payload.getLength()];
                in.read(data, 0, data.length);
                EncryptionUtils.getInstance().encryptFile(data, getRememberFile().getAbsolutePath());
            } else {
                writePayload(payload, getRememberFile().getAbsolutePath());
            }
        } catch (Exception e) {
            Log.e(t, "setRememberedAnswer: " + e);
        }
    }

    protected void rememberCurrentAnswer() {
        // Only an answer that passes its checks is remembered, and it is read back from the form
        // after saving.
        if (saveCurrentAnswer(true)) {
            setRememberedAnswer(mFormEntryModel.getQuestionPrompt().getAnswerValue());
        }
    }

    protected void clearRememberCurrentAnswer() {
        setRememberedAnswer(null);
    }

    /** As rememberCurrentAnswer, taking the answer already in the form. */
    protected void rememberCurrentAnswerNew() {
        setRememberedAnswer(mFormEntryModel.getQuestionPrompt().getAnswerValue());
    }

    protected void clearRememberCurrentAnswerNew() {
        clearRememberCurrentAnswer();
    }

    protected void createRememberDialog() {
        confirm(R.string.remember_answer, new Runnable() {
            @Override
            public void run() {
                rememberCurrentAnswer();
            }
        });
    }

    protected void createForgetDialog() {
        confirm(R.string.forget_answer, new Runnable() {
            @Override
            public void run() {
                clearRememberCurrentAnswer();
            }
        });
    }

    /**
     * Shows the question's text under the given title; only Yes runs onYes.
     */
    private void confirm(int titleId, final Runnable onYes) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(titleId));
        dialog.setMessage(CommonUtils.getInstance().fromHtml(mFormEntryModel.getQuestionPrompt().getLongText()));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                onYes.run();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener) null);
        dialog.show();
    }

    // ---------------------------------------------------------------- actions of action questions

    /** The actions not handled by the screen itself: web page, app, payment, jumps, saves, triggers. */
    protected void processActionEvent(FormEntryPrompt prompt) {
        // Kept so the location wait knows which action question to resume.
        currentActionPrompt = prompt;
        // Dispatches on the action number as the cases show: 0 and 5 jump; 1 and 2 open a web
        // page; 3 launches an app; 6, 9 and 21 save; 7 opens the route map; 8 takes a card
        // payment; 13 opens another form; 31 prints. Any other number runs the question's
        // triggers.
        switch (prompt.getAction()) {
            case 0:
            case 5:
                // Jumps first move the controller to the action question itself, so a data name is
                // looked up from it.
                mFormEntryController.jumpToIndex(prompt.getIndex());
                processActionJumpTo(prompt);
                break;
            case 1:
            case 2:
                ActionWidgetUtils.getInstance().openWebPage(this, prompt, mFormEntryModel);
                break;
            case 3:
                ActionWidgetUtils.getInstance().launchApp(this, prompt);
                break;
            case 6:
                saveAndSend(false);
                break;
            case 7:
                getRouteSummaryAndOpenMapOfRoute(prompt);
                break;
            case 8:
                ActionWidgetUtils.getInstance().doCreditCardPayment(this, prompt);
                break;
            case 9:
                // Set before saving, so savingComplete reopens the form blank after sending.
                bSendAndReloadForm = true;
                saveAndSend(false);
                break;
            case 13:
                saveAndLoadOtherForm(prompt);
                break;
            case 21:
                saveAsCompleted();
                break;
            case 31:
                startPrint(prompt);
                break;
            default:
                mFormEntryController.jumpToIndex(prompt.getIndex());
                triggerActionOnClick();
                break;
        }
    }

    /** Prints the form view to the printer of the settings; only the tablet screen has a form view to print. */
    public void startPrint(FormEntryPrompt fep) {
    }

    /**
     * Jump to the question the action names (0: its data name, "End Of Form"; 5: a page
     * number) and show it.
     */
    protected void processActionJumpTo(FormEntryPrompt prompt) {
        // A jump-to-if question uses its conditional data name; every other question uses its
        // action parameter.
        String target = prompt.isJumpToIf() ? prompt.getJumpToIfDataName() : prompt.getActionParam();
        if (target == null) {
            return;
        }
        // For action 5, " 3 " trims to page 3. showPage ignores a page outside the list, and text
        // that is not a number is only logged.
        if (prompt.getAction() == 5) {
            try {
                mCurrentPage = Integer.parseInt(target.trim());
                showPage(AnimationType.RIGHT, true);
            } catch (NumberFormatException e) {
                Log.e(t, "processActionJumpTo page " + target);
            }
            return;
        }
        // The literal "End Of Form" goes to the end screen; a name that is not found does nothing.
        FormIndex index = "End Of Form".equals(target) ? FormIndex.createEndOfFormIndex()
                : getIndexByDataName(target, prompt.getIndex());
        if (index != null) {
            mIndexForAction = index;
            mFormEntryController.jumpToIndex(index);
            refreshCurrentPage();
            showView(createView(mFormEntryModel.getEvent()), AnimationType.RIGHT);
            mIndexForAction = null;
        }
    }

    /** Moves to fi and shows it, as the next button would. */
    protected void performNextAction(FormIndex fi) {
        mFormEntryController.jumpToIndex(fi);
        refreshCurrentPage();
        showView(createView(mFormEntryModel.getEvent()), AnimationType.RIGHT);
    }

    /** Records from the server: the retrieve screen, as the main menu opens it. */
    protected void processRetrieveData(FormEntryPrompt prompt) {
        Intent i = new Intent(this, com.renvorio.doforms.android.activities.SearchActivity.class);
        i.putExtra("remembertype", "rememberget");
        startActivity(i);
    }

    /**
     * An action's destinations, "path=expression,...", are written before the action runs; a
     * path variable('name') sets a user variable that already exists.
     */
    protected void processSetDestinations(FormEntryPrompt fep) {
        String destinations = fep.getTreeElement().getActionDestinations();
        if (destinations == null || destinations.equals("")) {
            return;
        }
        // Destinations are placed relative to the question the controller is on.
        FormIndex formIndex = mFormEntryModel.getFormIndex();
        FormDef formDef = mFormEntryModel.getForm();
        // Trigger handling is gathered for the whole list and released once at the end.
        handleFormElementState();
        // Entries split on commas, then on =. "../total=../a + ../b" gives the path ../total and
        // the expression ../a + ../b; an entry without exactly one = is skipped.
        for (String destination : destinations.split(",")) {
            String[] parts = destination.trim().split("=");
            if (parts.length != 2) {
                continue;
            }
            try {
                EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext, formIndex.getReference());
                ec.isConstraint = true;
                Object value = new org.elrovex.xpath.XPathConditional(parts[1]).evalRaw(formDef.getInstance(), ec);
                // A user variable is named by the text between the first and last single quote,
                // and a variable that does not already exist is left alone.
                if (parts[0].startsWith("variable")) {
                    String name = parts[0].substring(parts[0].indexOf("'") + 1, parts[0].lastIndexOf("'"));
                    com.renvorio.doforms.android.utilities.CustomLayoutUtils cl =
                            com.renvorio.doforms.android.utilities.CustomLayoutUtils.getInstance();
                    if (cl.getUserVariable(this, name) != null) {
                        cl.updateUserVariable(this, name, value);
                    }
                } else {
                    setAnswerByPath(formIndex, formDef, parts[0], value);
                }
            } catch (Exception e) {
                Log.e(t, "processSetDestinations " + destination + ": " + e);
            }
        }
        unhandleFormElementState();
    }

    protected void openMapOfRoute(FormEntryPrompt fep) {
        FormDef formDef = mFormEntryModel.getForm();
        // The route is evaluated in the context of the current question.
        com.renvorio.doforms.android.utilities.MapUtils.openMapOfRoute(this, formDef.getInstance(),
                new EvaluationContext(formDef.exprEvalContext, mFormEntryModel.getFormIndex().getReference()), fep.getRoute());
    }

    protected void getRouteSummaryAndOpenMapOfRoute(FormEntryPrompt fep) {
        openMapOfRoute(fep);
    }

    /**
     * The shipping question shows the rates kept in its answer; buying one goes through
     * purchaseRate.
     */
    protected void processShipping(FormEntryPrompt fep) {
        // Only a shipping widget on screen receives the prompt.
        if (mCurrentView instanceof QuestionView && ((QuestionView) mCurrentView).getWidgetClass() instanceof ShippingWidget) {
            ((ShippingWidget) ((QuestionView) mCurrentView).getWidgetClass()).setAnswer(fep);
        }
    }

    /** Buys the label of a shipping rate and opens it; what went wrong is shown. */
    public void purchaseRate(final Rate rate, final FormEntryPrompt fep) {
        // Offline, nothing is attempted.
        if (!CommonUtils.getInstance().isInternetReady(this)) {
            showCustomToast(getString(R.string.shippo_no_internet_msg));
            return;
        }
        // The label is bought off the main thread, and the processing dialog stays up until the
        // result returns.
        showDialog(PROCESSING_DIALOG);
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... nothing) {
                return ShippoUtils.getInstance(FormEntryActivity.this).createLabelFromRate(rate, "PDF");
            }

            @Override
            protected void onPostExecute(Object result) {
                dismissDialogQuietly(PROCESSING_DIALOG);
                // A transaction shows its tracking number and opens its label URL; any other
                // result is shown as text.
                if (result instanceof Transaction) {
                    Transaction transaction = (Transaction) result;
                    showCustomToast(String.valueOf(transaction.getTrackingNumber()));
                    Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(transaction.getLabelUrl())));
                    try {
                        startActivity(view);
                    } catch (android.content.ActivityNotFoundException e) {
                        // Shown when no app can open the label.
                        showCustomToast(getString(R.string.no_app));
                    }
                } else {
                    showCustomToast(String.valueOf(result));
                }
            }
        }.execute();
    }

    /** A card payment's result goes into the fields the payment question names. */
    protected void setMiPosDestinations(Intent intent) {
        if (intent == null) {
            return;
        }
        FormEntryPrompt fep = mFormEntryModel.getQuestionPrompt();
        FormIndex formIndex = mFormEntryModel.getFormIndex();
        FormDef formDef = mFormEntryModel.getForm();
        // Each payment field is written only when the question names a path for it. A missing
        // amount extra gives 0, stored as "0.0".
        setAnswerByPath(formIndex, formDef, fep.getMiPosAmountPath(), intent.getDoubleExtra("geopagos.response.total_amount", 0));
        setAnswerByPath(formIndex, formDef, fep.getMiPosCardHolderNamePath(), intent.getStringExtra("geopagos.response.card_holder_name"));
        setAnswerByPath(formIndex, formDef, fep.getMiPosCardHolderNumberPath(), intent.getStringExtra("geopagos.response.card_number"));
        setAnswerByPath(formIndex, formDef, fep.getMiPosAuthorizationCodePath(), intent.getStringExtra("geopagos.response.authorization_code"));
        setAnswerByPath(formIndex, formDef, fep.getMiPosRefPath(), intent.getStringExtra("geopagos.response.reference_number"));
        setAnswerByPath(formIndex, formDef, fep.getMiPosPayMethodPath(), intent.getStringExtra("geopagos.response.payment_method_name"));
        refreshCurrentView();
    }

    /** A scan on a proof-of-delivery question delivers the matching item, or says it is not listed. */
    public void processScannedResultForPOD(QuestionView tqv, Object source) {
        // Only a proof-of-delivery view handles scans, and the scan is matched as text.
        if (source == null || !(tqv instanceof PODWidget)) {
            return;
        }
        PODWidget pod = (PODWidget) tqv;
        FormEntryPrompt item = pod.findMatchItem(source.toString());
        if (item != null) {
            // Remembers the delivered item; the not-found dialog reads this index when it is set.
            mCurrentIndex = item.getIndex();
            pod.processDelivery(item);
        } else {
            pod.setNotFoundID(source.toString());
            showDialog(POD_NOT_FOUND_DIALOG);
        }
    }

    /** A soft scan through the Zebra DataWedge screen; its result comes back as a barcode scan. */
    public void startZebraScan(long timeoutSeconds) {
        if (timeoutSeconds > 0) {
            // Seconds become milliseconds, so 5 gives 5000; 0 or less keeps the scan screen's
            // current timeout. The result returns through BARCODE_CAPTURE.
            ZebraActivity.TIMEOUT = (int) (timeoutSeconds * 1000);
        }
        startActivityForResult(new Intent(this, ZebraActivity.class), BARCODE_CAPTURE);
    }

    /** A link to a file (http...) is downloaded for printing; a media name is the instance's file. */
    protected String downloadFileForPrint(String value) {
        if (value == null || value.equals("")) {
            return null;
        }
        if (value.startsWith("http")) {
            // A remote file goes to the temp path plus _print plus the URL's last segment with
            // other characters dropped, so .../a b.pdf gives _printab.pdf. The result is null when
            // the download fails.
            String path = GlobalConstants.TMPFILE_PATH + "_print" + value.substring(value.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "");
            return CommonUtils.getInstance().downloadFileToTemp(value, path, null) ? path : null;
        }
        // Anything else is a file name in the record's folder, and the result is null when the
        // file is not there.
        File f = new File(mInstancePath.substring(0, mInstancePath.lastIndexOf("/") + 1) + value);
        return f.exists() ? f.getAbsolutePath() : null;
    }

    /** Score per category of the scored questions: {possible, scored, order}. */
    protected Hashtable<String, float[]> scoreAnswers() {
        return CommonUtils.getInstance().scoreAnswers(mFormEntryController, null);
    }

    /** One line per category: scored / possible (percent). */
    protected View createScoreView(Hashtable<String, float[]> scoreSummary) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        for (Enumeration<String> e = scoreSummary.keys(); e.hasMoreElements();) {
            String name = e.nextElement();
            float[] score = scoreSummary.get(name);
            TextView line = new TextView(this);
            // A category with no possible points shows no percent. 3 of 4 prints 3.0 / 4.0 (75%).
            // Lines follow Hashtable order.
            String pct = score[0] == 0 ? "" : String.format(Locale.getDefault(), " (%.0f%%)", 100 * score[1] / score[0]);
            line.setText(name + ": " + score[1] + " / " + score[0] + pct);
            view.addView(line);
        }
        return view;
    }

    // ---------------------------------------------------------------- automatic answers

    /** An action question's own triggers run as if it had been answered, then it is cleared. */
    public void triggerActionOnClick() {
        FormIndex curr = mFormEntryModel.getFormIndex();
        TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(curr.getReference());
        if (element == null) {
            return;
        }
        // A temporary value makes the question look answered so that its triggers fire. It is then
        // cleared without firing again, so only the triggers' effects remain.
        element.setValue(new StringData("SET"));
        handleFormElementState();
        mFormEntryModel.getForm().triggerTriggerables(curr.getReference());
        unhandleFormElementState();
        element.setValue(null);
        refreshCurrentView();
    }

    /** The action question gets its parameter (or the time) as answer, which fires its stamps. */
    public void triggerAutoStampWhenActionButtonClick() {
        FormIndex curr = currentActionPrompt != null ? currentActionPrompt.getIndex() : mFormEntryModel.getFormIndex();
        // An action question that already has an answer is not stamped again.
        if (curr.getReference() == null || mFormEntryModel.getQuestionPrompt(curr).getAnswerValue() != null) {
            return;
        }
        String param = mFormEntryModel.getQuestionPrompt(curr).getActionParam();
        // Uses the parameter, or the current time in milliseconds as text when the parameter is
        // blank.
        mFormEntryController.saveAnswer(curr, new StringData(param != null && !param.trim().equals("")
                ? param : String.valueOf(new Date().getTime())));
        // Stamps wait on the genericized path, so any instance of a repeated action question
        // matches.
        triggerAutoStampQuestions(curr.getReference().genericize().toString());
    }

    /** Stamps the questions waiting for the question just answered. */
    public void triggerAutoStampWhenSpecifiedQuestionAnswered() {
        // Only an answered question triggers stamps.
        if (currentPromptIsQuestion() && mFormEntryModel.getQuestionPrompt().getAnswerValue() != null) {
            triggerAutoStampQuestions(mFormEntryModel.getFormIndex().getReference().genericize().toString());
        }
    }

    /**
     * Gives the auto-stamp questions triggered by triggerPath ("" = those with no trigger, on
     * opening) that have no answer yet the date and time now; location questions are queued for
     * one location capture.
     */
    protected void triggerAutoStampQuestions(String triggerPath) {
        // One time for every stamp in this call, so all stamped questions get the same moment.
        Date now = new Date();
        boolean queuedLocation = false;
        FormIndex index = FormIndex.createBeginningOfFormIndex();
        while ((index = mFormEntryModel.getForm().incrementIndex(index)).isInForm()) {
            if (mFormEntryModel.getEvent(index) != FormEntryController.EVENT_QUESTION || !mFormEntryModel.isIndexRelevant(index)) {
                continue;
            }
            TreeElement e = mFormEntryModel.getForm().getInstance().resolveReference(index.getReference());
            String path = e == null ? null : e.getAutoStampTriggerPath();
            // Only relevant, unanswered auto-stamp questions whose trigger matches are stamped.
            if (e == null || !e.autoStamp || e.getValue() != null || !triggerMatches(path, triggerPath)) {
                continue;
            }
            switch (e.dataType) {
                case Constants.DATATYPE_DATE:
                    mFormEntryController.saveAnswer(index, new DateData(now));
                    break;
                case Constants.DATATYPE_TIME:
                    mFormEntryController.saveAnswer(index, new TimeData(now));
                    break;
                case Constants.DATATYPE_DATE_TIME:
                    mFormEntryController.saveAnswer(index, new DateTimeData(now));
                    break;
                case Constants.DATATYPE_GEOPOINT:
                    // Each reference is queued only once.
                    if (!mAutoStampQuestionList.contains(index.getReference())) {
                        mAutoStampQuestionList.add(index.getReference());
                    }
                    queuedLocation = true;
                    break;
                default:
                    break;
            }
        }
        // One capture serves the whole queue, and a capture already running stamps these questions
        // too.
        if (queuedLocation && !bTriggerLocationAutoStamp) {
            triggerAutoStampGeoPointStart();
        }
    }

    private static boolean triggerMatches(String questionTrigger, String triggerPath) {
        // The opening pass (no trigger path) matches only questions without a trigger. Otherwise
        // the trigger path must equal the question's trigger, end with / plus it, or be a suffix
        // of it; /data/a matches a question trigger of a or /data/a.
        boolean none = questionTrigger == null || questionTrigger.trim().equals("");
        if (triggerPath == null || triggerPath.equals("")) {
            return none;
        }
        return !none && (triggerPath.equals(questionTrigger) || triggerPath.endsWith("/" + questionTrigger)
                || questionTrigger.endsWith(triggerPath));
    }

    /** Stamps the location questions of a form just opened; true when a capture started. */
    protected boolean triggerGeopointQuestionsWhenFormIsOpened() {
        int before = mAutoStampQuestionList.size();
        triggerAutoStampQuestions("");
        // Also true when a capture was already running.
        return mAutoStampQuestionList.size() > before || bTriggerLocationAutoStamp;
    }

    /**
     * Captures one location for the queued location questions, then resumes the action that was
     * waiting for it (save and send, send and reload, load other form, save as completed).
     */
    protected void triggerAutoStampGeoPointStart() {
        bTriggerLocationAutoStamp = true;
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The capture blocks, so it runs on its own thread, and its result is handled on
                // the main thread through the handler.
                final Location location = CommonUtils.getInstance().captureLocation((byte) 10, 100);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stampLocation(location);
                    }
                });
            }
        }).start();
    }

    private void stampLocation(Location location) {
        // A fix is used only when present and, if mGpsMaxError is set, when its accuracy is no
        // worse; a limit of 50 rejects an accuracy of 80.
        boolean accepted = location != null && (mGpsMaxError <= 0 || location.getAccuracy() <= mGpsMaxError);
        for (TreeReference ref : mAutoStampQuestionList) {
            FormIndex index = findIndexOfReference(ref);
            if (index != null && accepted) {
                // The point holds latitude, longitude, altitude and accuracy, in that order.
                mFormEntryController.saveAnswer(index, new GeoPointData(new double[] {location.getLatitude(),
                        location.getLongitude(), location.getAltitude(), location.getAccuracy()}));
            }
        }
        // The queue is emptied even when the fix was rejected, so those questions stay unanswered
        // until they are stamped again.
        mAutoStampQuestionList.clear();
        bTriggerLocationAutoStamp = false;
        // The waiting action is read and reset to 0 before it runs, so it runs once.
        int action = mTriggerLocationAutoStampForAction;
        mTriggerLocationAutoStampForAction = 0;
        switch (action) {
            case 6:
                saveAndSend(false);
                break;
            case 9:
                bSendAndReloadForm = true;
                saveAndSend(false);
                break;
            case 13:
                if (currentActionPrompt != null) {
                    saveAndLoadOtherForm(currentActionPrompt);
                }
                break;
            case 21:
                saveAsCompleted();
                break;
            default:
                if (mbSingleWidget) {
                    refreshCurrentView();
                }
                break;
        }
    }

    /** Runs the first queued auto-run action question and takes it off the queue. */
    protected void triggerAutoStampActionQuestions() {
        if (mActionAutoStampQuestionList.isEmpty()) {
            return;
        }
        // One question per call, taken from the front of the queue.
        mCurrentActionAutoStampQuestion = mActionAutoStampQuestionList.remove(0);
        FormIndex index = findIndexOfReference(mCurrentActionAutoStampQuestion);
        if (index != null) {
            FormIndex back = mFormEntryModel.getFormIndex();
            mFormEntryController.jumpToIndex(index);
            processActionEvent(mFormEntryModel.getQuestionPrompt(index));
            // If the action left the controller on the question, the controller returns to where
            // it was; an action that moved it keeps that move.
            if (mFormEntryModel.getFormIndex().equals(index)) {
                mFormEntryController.jumpToIndex(back);
            }
        }
        mCurrentActionAutoStampQuestion = null;
    }

    // ---------------------------------------------------------------- dialogs and menu

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id until removeDialog drops the dialog.
        switch (id) {
            case PROGRESS_DIALOG:
                return progress(getString(R.string.loading_form), false);
            case SAVING_DIALOG:
                return progress(getString(R.string.please_wait), false);
            case PROCESSING_DIALOG:
            case PRINTING_DIALOG:
                return progress(getString(R.string.processing), false);
            case CANCEL_PROGRESS_DIALOG:
                // Kept in mCancelProgressDialog; it is the only progress dialog the user can
                // cancel.
                mCancelProgressDialog = progress(getString(R.string.please_wait), true);
                return mCancelProgressDialog;
            case SAVE_AND_SEND_DIALOG:
            case SEND_AND_RELOAD_DIALOG:
                return new AlertDialog.Builder(this).setTitle(getString(R.string.widget_save_and_send))
                        .setMessage(getString(R.string.finalize_for_send) + "?")
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                saveAndSend(true);
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                // No clears the reload flag, so a later save does not reload the
                                // form.
                                bSendAndReloadForm = false;
                            }
                        }).create();
            case POD_NOT_FOUND_DIALOG:
                // The not-found message comes from the caption at the last delivered item, or at
                // the current question when there is none.
                FormIndex podIndex = mCurrentIndex != null ? mCurrentIndex : mFormEntryModel.getFormIndex();
                return new AlertDialog.Builder(this)
                        .setMessage(new FormEntryCaption(mFormEntryModel.getForm(), podIndex).getScannedNotFoundMsg())
                        .setPositiveButton(getString(R.string.ok), null).create();
            case MENU_DIALOG:
                return createMenuDialog();
            default:
                return super.onCreateDialog(id);
        }
    }

    private ProgressDialog progress(String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    private void dismissDialogQuietly(int id) {
        // removeDialog also forgets the dialog, so the next showDialog builds it again.
        try {
            removeDialog(id);
        } catch (IllegalArgumentException e) {
            // it was not shown
        }
    }

    /** The page menu: menuItems holds {text, icon} of each entry. */
    private Dialog createMenuDialog() {
        mMenuDialog = new Dialog(this, android.R.style.Theme_Dialog);
        mMenuDialog.setTitle(getString(R.string.page_menu));
        mMenuDialog.setCancelable(true);
        mMenuDialog.setCanceledOnTouchOutside(true);
        mMenuDialog.setOnKeyListener(onKeyDialog);
        ListView list = new ListView(this);
        List<String> texts = new ArrayList<String>();
        // Each entry shows its text resource.
        for (int[] item : menuItems) {
            texts.add(getString(item[0]));
        }
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, texts));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The menu closes before the chosen action starts, since the action may open its
                // own dialog.
                mMenuDialog.dismiss();
                onMenuItem(menuItems.get(position)[0]);
            }
        });
        mMenuDialog.setContentView(list);
        return mMenuDialog;
    }

    private void onMenuItem(int textId) {
        // Dispatches on the entry's text resource id; an id not listed does nothing.
        if (textId == R.string.save_and_continue) {
            saveAndContinue();
        } else if (textId == R.string.exit_without_saving) {
            createExitWithoutSavingDialog();
        } else if (textId == R.string.remember_answer) {
            createRememberDialog();
        } else if (textId == R.string.forget_answer) {
            createForgetDialog();
        } else if (textId == R.string.copy_answer) {
            // Copies the display text of the answer on screen, not the stored one, and labels the
            // clip with the form name.
            IAnswerData answer = mCurrentView instanceof QuestionView ? ((QuestionView) mCurrentView).getAnswer() : null;
            if (answer != null) {
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText(mFormName, answer.getDisplayText()));
            }
        } else if (textId == R.string.bottom_menu_question_view) {
            swithToQV();
        }
    }

    /**
     * Option menu item ids, separate from the page menu's text ids.
     */
    private static final int MENU_SAVE = 1;
    private static final int MENU_HIERARCHY = 2;
    private static final int MENU_EXIT = 3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, getString(R.string.save_form));
        menu.add(Menu.NONE, MENU_HIERARCHY, Menu.NONE, getString(R.string.page_menu));
        menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, getString(R.string.exit_without_saving));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAVE:
                createSaveChoiceDialog();
                return true;
            case MENU_HIERARCHY:
                if (currentPromptIsQuestion()) {
                    // The answer on screen is stored, without checks, before the hierarchy screen
                    // reads the form.
                    saveCurrentAnswer(false);
                }
                Intent i = new Intent(this, FormHierarchyActivity.class);
                i.putExtra("form_name", mFormName);
                // NEW_FORM tells the hierarchy screen that no record file exists yet.
                i.putExtra(FormHierarchyActivity.NEW_FORM, !isSaved());
                i.putExtra(FormHierarchyActivity.BEGINNING_OF_VIEW,
                        mFormEntryModel.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM);
                startActivityForResult(i, HIERARCHY_ACTIVITY);
                return true;
            case MENU_EXIT:
                createExitWithoutSavingDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
