/*
 * Builds search conditions for three modes (get, view and dispatch), chosen by the
 * KEY_REMEMBER_TYPE intent extra, and launches the matching list activity with them. Form records
 * read through FileDbAdapter go into arrFormInstance and feed the project, form and question
 * spinners. Choosing a form starts a FormLoaderTask; its loadingComplete callback stores the
 * shared static mFormEntryController, and getQuestionList walks that form to fill the
 * mQuestionList and mQuestionFormIndexList lookups. Each question's data type decides whether
 * setAnswerCondition shows free text, a dropdown, or equals/from/to widgets, and
 * getAnswerCondition turns the widgets back into a string. Choices can be saved to
 * SharedPreferences named after the mode and are restored on the next launch.
 */
package com.renvorio.doforms.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.adapters.DBLookupAdapter;
import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnItemSpinnerChangeListener;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.FormInstanceSpinner;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XFormsModule;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.logic.PropertyManager;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.DateTimeWidget;
import org.raltalor.collect.android.widgets.DecimalWidget;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.IntegerWidget;
import org.raltalor.collect.android.widgets.StringWidget;
import org.raltalor.collect.android.widgets.TimeWidget;
import org.xmlpull.v1.XmlSerializer;

/**
 * Implements FormLoaderListener so that loadingComplete receives the result of mFormLoaderTask;
 * the listener is attached in loadQuestion and onResume and detached in onDestroy.
 */
public class SearchActivity extends doFormsActivity implements FormLoaderListener {
	
	/**
	 * Log tag used by every Log call in this class.
	 */
	private static final String t = "SearchActivity";
	
	/**
	 * Intent extra key under which writeFilterXml output is handed to DispatchListActivity and
	 * AdvancedInstanceChooserList.
	 */
	public static final String SEARCH_CONDITIONS = "search_condition";
	
	// request code
	private final int GET_DATA_LIST_ACTIVITY = 1;
	
	// bundle constants
	public static final String PROJECT_RECORDS = "rememberprojectrecord";
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate, refreshSpinners,
	 * updateQuestionList, getFromToAnswerCondition and setAnswerCondition; the question, type,
	 * answer and equals keys are reused inside the nested second-question bundle.
	 */
	public static final String SELECTED_PROJECT = "selected project";
	public static final String SELECTED_FORM = "selected form";
	public static final String SELECTED_QUESTION = "selected question";
	public static final String SELECTED_QUESTION_TYPE = "selected question type";
	public static final String SELECTED_ANSWER = "selected answer";
	public static final String SELECTED_ANSWER_EQUALS = "selected answer equals";
	/**
	 * Holds the text of a failed question load so that onCreate and refreshSpinners can show the
	 * same error panel again after recreation.
	 */
	public static final String LOADING_QUESTION_ERR = "loadingquestionerror";
	/**
	 * Key of the nested Bundle that carries the second question's selection, type, answer and
	 * equals flag, so they do not overwrite the first question's values at the top level.
	 */
	private static final String SELECTED_SECOND_QUESTION = "selected second question";
	/**
	 * Stores the view id of the barcode button last pressed, so a scan result that arrives after
	 * recreation still goes to the right answer field.
	 */
	private static final String SELECTED_BARCODE_BTN = "selected barcode button";
	
	// dialog constants 
	private static final int PROGRESS_DIALOG = 1;

    /**
     * Set by showQuestionProgress when it shows an error message and cleared when the panel is
     * hidden; onSaveInstanceState stores it under LOADING_QUESTION_ERR.
     */
    String mLoadingQuestionErr;
	
	// global record
	List<FormInstance> mItems;
	/**
	 * Raw form records from the database; the project and form spinner lists are derived from it,
	 * and it is saved as a parcelable list so a recreated activity can skip the database query.
	 */
	List<FormInstance> arrFormInstance;
	String answerString;
	
    // Used to load the form.
    private FormLoaderTask mFormLoaderTask; 
	/**
	 * Created in onCreateDialog for PROGRESS_DIALOG.
	 */
	private ProgressDialog mProgressDialog;
	
	// loaded form data
	public static FormEntryController mFormEntryController;
	
	// form instance spinner
	FormInstanceSpinner mProjectSpinner;
	FormInstanceSpinner mFormSpinner;
	FormInstanceSpinner mDateRangeSpinner;
	/**
	 * Per-question arrays: index FIRST_Q (0) holds the first question's views and index SECOND_Q
	 * (1) the second's; the second set is used only in get mode.
	 */
	FormInstanceSpinner[] mQuestionSpinners = new FormInstanceSpinner[2];
	RadioGroup[] mCalculationType = new RadioGroup[2];
	CheckBox[] mFromCheck = new CheckBox[2];
	CheckBox[] mEqualsCheck = new CheckBox[2];
	Button[] mSelectEditBtn = new Button[2];
	/**
	 * For each question, the view ids that showBriefAnswer hid; showFullAnswer and
	 * resetFullAnswerView make them visible again and clear the list. onCreate adds the two inner
	 * vectors, and they must exist before either method runs.
	 */
	Vector<Vector<Integer>> mSelectList = new Vector<Vector<Integer>>();
	
	// answer input
	IQuestionWidget[] mAnswerEquals = new IQuestionWidget[2];
	/**
	 * Widgets created by setFromToAnswerControls for numeric, date and time questions; all three
	 * are null for any other type, and getAnswerCondition reads their answers.
	 */
	IQuestionWidget[] mAnswerFrom = new IQuestionWidget[2];
	IQuestionWidget[] mAnswerTo = new IQuestionWidget[2];
	/**
	 * Button whose click started the current scan; onActivityResult compares its id with
	 * search_barcode_btn to pick the target answer field.
	 */
	Button mCurrentBarcodeBtn = null;

	/**
	 * Answer input kinds returned by getAnswerDataType: free text, a fixed dropdown, or an
	 * equals/from/to range.
	 */
	public static final int ANSWER_DATATYPE_TEXT = 1;
	public static final int ANSWER_DATATYPE_DROPDOWN = 2;	
	public static final int ANSWER_DATATYPE_FROMTO = 3;
	
	/**
	 * Stored values of the fixed dropdown entries; the selected entry's value, not its caption, is
	 * sent as the answer condition.
	 */
	public static final String ANSWER_BLANK = "(Blank)";
	public static final String ANSWER_ALL = "(All)";
	public static final String ANSWER_SEPARATOR = "-";
	public static final String ANSWER_IMAGE = "Image";
	public static final String ANSWER_VIDEO = "Video";
	public static final String ANSWER_AUDIO = "Audio";
	public static final String ANSWER_SIGNATURE = "Signature";
	public static final String ANSWER_SKETCH = "Drawing";

	/**
	 * Joins the two ends of a range, so a range of 5 to 10 is sent as "5$10" and an equals value 7
	 * as "7$7"; readers split on the regex "\\$".
	 */
	public static final String FROMTO_SEPARATOR = "$";
	
	/**
	 * Used as the index into every per-question array and as the questionIndex argument
	 * throughout.
	 */
	int FIRST_Q = 0;
	int SECOND_Q = 1; // second question is supported for retrieve only

	/**
	 * Maps the question text shown in the spinner to the form element name; getQuestionList
	 * rebuilds it on each call, and getQuestionCondition sends the element name, not the text.
	 */
	Hashtable<String, String> mQuestionList = new Hashtable<String, String>();
	/**
	 * Maps the same displayed text to the question's FormIndex in the loaded form, used to get its
	 * prompt, type and lookup settings.
	 */
	Hashtable<String, FormIndex> mQuestionFormIndexList = new Hashtable<String, FormIndex>();
	
	/**
	 * Bound in setAnswerCondition to search_answer or search_answer2; stays null until a question
	 * list has been set up.
	 */
	AutoCompleteTextView[] mAnswerText = new AutoCompleteTextView[2];
	
	// year offset used by java.util.Date
	int YEARSHIFT = 1900;
	
	/**
	 * Rebuilds the form list for the newly chosen project and refreshes both question lists from
	 * the selected form's stored questions array, then clears both answers and hides the question
	 * rows; no form is loaded here, so questions appear only after the form spinner changes.
	 */
	OnItemSpinnerChangeListener mProjectItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {
		@Override
		public void OnChange(Object sender) {
			FormInstanceAdapter fAdapter = new FormInstanceAdapter(SearchActivity.this, 
					android.R.layout.simple_list_item_1, android.R.id.text1, 
					parseFormByInstanceRecords(mProjectSpinner.getSelectedItem().getProjectId(), 
							arrFormInstance));
			// The form entries come out of a Hashtable in no fixed order, so the adapter is sorted
			// before it reaches the spinner.
			fAdapter.sort(null);
			mFormSpinner.setSuggestionSource(getString(R.string.search_condition_select_form), fAdapter);
			
			FormInstance selectedForm = mFormSpinner.getSelectedItem();
			FormInstanceAdapter qAdapter = new FormInstanceAdapter(SearchActivity.this, 
					android.R.layout.simple_list_item_1, android.R.id.text1, 
					parseQuestionByInstanceRecords(selectedForm.getQuestionsArray()));
			mQuestionSpinners[FIRST_Q].setSuggestionSource(
					getString(R.string.search_condition_select_form), qAdapter);
			mQuestionSpinners[SECOND_Q].setSuggestionSource(
					getString(R.string.search_condition_select_form), qAdapter);
			// Hides any loading or error panel left from an earlier form, since no load is started
			// for the new project.
			showQuestionProgress(false, null);
			setAnswerCondition(null, FIRST_Q);
			setAnswerCondition(null, SECOND_Q);
			setQuestionAnswerVisibility(View.GONE);
		}
	};
	
	/**
	 * Resets both question spinners to the blank first entry and clears their answers, then loads
	 * the chosen form so that loadingComplete can replace the lists with the form's real
	 * questions.
	 */
	OnItemSpinnerChangeListener mFormItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {
		@Override
		public void OnChange(Object sender) {
			FormInstance selectedForm = mFormSpinner.getSelectedItem();
			FormInstanceAdapter qAdapter = new FormInstanceAdapter(SearchActivity.this, 
					android.R.layout.simple_list_item_1, android.R.id.text1, 
					parseQuestionByInstanceRecords(selectedForm.getQuestionsArray()));
			mQuestionSpinners[FIRST_Q].setSuggestionSource(
					getString(R.string.search_condition_select_form), qAdapter);
			mQuestionSpinners[FIRST_Q].setSelectedIndex(0);
			setAnswerCondition(null, FIRST_Q);
			mQuestionSpinners[SECOND_Q].setSuggestionSource(
					getString(R.string.search_condition_select_form), qAdapter);
			mQuestionSpinners[SECOND_Q].setSelectedIndex(0);
			setAnswerCondition(null, SECOND_Q);
			
			// load form and its questions
			if (selectedForm.getInstancePath() != null && !selectedForm.getInstancePath().equals("")) {
				// Loading is asynchronous; until loadingComplete runs, the question rows stay
				// hidden by loadQuestion.
				loadQuestion(selectedForm.getInstancePath());
			} else {
				// A form entry without an instance path, such as the blank first entry, has
				// nothing to load, so the rows stay hidden.
				showQuestionProgress(false, null);
				setQuestionAnswerVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * Rebuilds the question lists from the stored questions array and reloads the form, which
	 * resets the selections once loadingComplete calls updateQuestionList.
	 */
	OnItemSpinnerChangeListener mQuestionItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {
		@Override
		public void OnChange(Object sender) {
			FormInstance selectedForm = mFormSpinner.getSelectedItem();
			FormInstanceAdapter qAdapter = new FormInstanceAdapter(SearchActivity.this, 
					android.R.layout.simple_list_item_1, android.R.id.text1, 
					parseQuestionByInstanceRecords(selectedForm.getQuestionsArray()));
			mQuestionSpinners[FIRST_Q].setSuggestionSource(
					getString(R.string.search_condition_select_form), qAdapter);
			mQuestionSpinners[SECOND_Q].setSuggestionSource(
					getString(R.string.search_condition_select_form), qAdapter);
			
			if (selectedForm.getInstancePath() != null && !selectedForm.getInstancePath().equals("")) {
				loadQuestion(selectedForm.getInstancePath());
			} else {
				showQuestionProgress(false, null);
				setAnswerCondition(null, FIRST_Q);
				setAnswerCondition(null, SECOND_Q);
			}
		}
	};
	
	/**
	 * Changing the date range updates the spinner label with the custom dates and shows or hides
	 * the custom date pickers.
	 */
	OnItemSpinnerChangeListener mDateRangeItemSpinnerChangeListener = new OnItemSpinnerChangeListener() {
		@Override
		public void OnChange(Object sender) {
			refreshDateRangeCustomString();
			refreshDateRangeCustom();
		}
	};
	
	/**
	 * Setup order matters: the form-name cache is filled before any spinner list is built, the
	 * radio buttons are checked before their listeners are attached, and the spinners exist before
	 * the mode-specific branch fills them. Restored state, remembered preferences and a retained
	 * loader task are all applied here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(t, "onCreate");
		super.onCreate(savedInstanceState);
		
		// prepare
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.search);
		// Fills mFormNameList, which parseFormByInstanceRecords reads through getFormNameById when
		// it labels form entries.
		getAllFormName();
		String sTitle = "";
		
		if (savedInstanceState != null) {
			
			int selectedIndex = savedInstanceState.getInt(SELECTED_PROJECT);
			int selectedFormIndex = savedInstanceState.getInt(SELECTED_FORM);
			int selectedQIndex = savedInstanceState.getInt(SELECTED_QUESTION);
			String answerCondition = savedInstanceState.getString(SELECTED_ANSWER);
			
			// show loading question if necessary
			mLoadingQuestionErr = savedInstanceState.getString(LOADING_QUESTION_ERR);			
			// A question-load error saved before recreation is shown again instead of a blank
			// question area.
			if (mLoadingQuestionErr != null && !mLoadingQuestionErr.equals("")) {
				showQuestionProgress(true, mLoadingQuestionErr);
			}
			
			// When this list is restored, get mode reuses it in refreshSpinners instead of
			// querying the database again.
			arrFormInstance = savedInstanceState.getParcelableArrayList(PROJECT_RECORDS);
		} else {
			// Registers the XForms module and installs a PropertyManager in the form library
			// before any form is parsed; refreshSpinners repeats the same setup on a fresh start.
			new XFormsModule().registerModule();
			PropertyManager mgr = new PropertyManager(getApplicationContext());
			org.elrovex.core.services.PropertyManager.setPropertyManager(mgr);
		}
		
		// The activity requires this extra: a missing value makes the equals call below throw.
		String type = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
		setQuestionAnswerVisibility(View.GONE);
    	// View mode is matched with contains, so the completed, incompleted and backup view keys,
    	// which all begin with the view key, share one title and one search path.
    	if (type.equals(KEY_REMEMBER_GET_TYPE)) {
    		sTitle = getString(R.string.get_data_title) + " > " + getString(R.string.search_title);
    	} else if (type.contains(KEY_REMEMBER_VIEW_TYPE)) {
    		sTitle = getString(R.string.review_data) + " > " + getString(R.string.search_title);
    	} else if (type.equals(KEY_REMEMBER_DISPATCH_TYPE)) {
    		sTitle = getString(R.string.dispatch_title) + " > " + getString(R.string.search_title);
    	}
		CommonUtils.getInstance().setdoFormsTitle(this, sTitle);

		// Returns the loader task passed on by onRetainNonConfigurationInstance when a form was
		// still loading during a configuration change; onResume later reattaches it as listener
		// target.
		Object retained = this.getLastNonConfigurationInstance();
		if (retained instanceof FormLoaderTask) {
			mFormLoaderTask = (FormLoaderTask) retained;
		}

        
        Log.i(t, "onCreate getRememberCalculationType FIRST_Q: " + getRememberCalculationType(type, FIRST_Q));
        // The remembered calculation type is a radio button view id saved by rememberConditions.
        // If nothing was checked when it was saved, the stored id is -1, findViewById returns
        // null, and the number button is used instead.
        View radioView = findViewById(getRememberCalculationType(type, FIRST_Q));
        RadioButton radioNum;
        if (!(radioView instanceof RadioButton)) {
            radioNum = (RadioButton) findViewById(R.id.calculation_type_number);
        } else {
            radioNum = (RadioButton) radioView;
        }
        // The button is checked before the group listener is attached, so restoring it does not
        // trigger setAnswerCondition.
        radioNum.setChecked(true);
        
        mCalculationType[FIRST_Q] = (RadioGroup) findViewById(R.id.calculation_type_grp);
        // The checked button decides whether getQuestionDataType reports a calculate question as
        // decimal (3) or date-time (6), so the answer widgets are rebuilt on every change.
        mCalculationType[FIRST_Q].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup arg0, int checkedId) {
				Log.i(t, "onCheckedChanged checkedId:" + checkedId);
				setAnswerCondition(null, FIRST_Q);
			}
		});
        
        // second question
        radioView = findViewById(getRememberCalculationType(type, SECOND_Q));
        if (!(radioView instanceof RadioButton)) {
            radioNum = (RadioButton) findViewById(R.id.calculation_type_number2);
        } else {
            radioNum = (RadioButton) radioView;
        }
        radioNum.setChecked(true);
        
        mCalculationType[SECOND_Q] = (RadioGroup) findViewById(R.id.calculation_type_grp2);        
        mCalculationType[SECOND_Q].setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup arg0, int checkedId) {
				Log.i(t, "onCheckedChanged SECOND_Q checkedId:" + checkedId);
				setAnswerCondition(null, SECOND_Q);
			}
		});
        
        // With equals checked only the single-value container is shown; when it is unchecked the
        // from checkbox row returns, and the range inputs reappear only if from is also checked.
        mEqualsCheck[FIRST_Q] = (CheckBox) findViewById(R.id.search_answer_equals_check);
        mEqualsCheck[FIRST_Q].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            public void onCheckedChanged(
                CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                	findViewById(R.id.search_answer_equals_container).setVisibility(View.VISIBLE);
                	findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_from_container2).setVisibility(View.GONE);
                	findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
                	findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
                } else {
                	findViewById(R.id.search_answer_equals_container).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_from_container2).setVisibility(View.VISIBLE);
                    if (mFromCheck[FIRST_Q].isChecked()) {
                    	findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
                    	findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.search_answer_to_container2).setVisibility(View.VISIBLE);
                    }
                }
                // Moves focus and the soft keyboard to whichever text widget is now visible.
                showFromToAnswerKeyboard(FIRST_Q);
            }
        });
        
        mEqualsCheck[SECOND_Q] = (CheckBox) findViewById(R.id.search_answer_equals_check2);
        mEqualsCheck[SECOND_Q].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            public void onCheckedChanged(
                CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.search_answer_equals_container4).setVisibility(View.VISIBLE);
                    findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_from_container22).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.search_answer_equals_container4).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_from_container22).setVisibility(View.VISIBLE);
                    if (mFromCheck[SECOND_Q].isChecked()) {
                        findViewById(R.id.search_answer_from_container21).setVisibility(View.VISIBLE);
                        findViewById(R.id.search_answer_to_container21).setVisibility(View.VISIBLE);
                        findViewById(R.id.search_answer_to_container22).setVisibility(View.VISIBLE);
                    }
                }
                showFromToAnswerKeyboard(SECOND_Q);
            }
        });
        
        // The range inputs are shown only when from is checked and equals is not, so equals always
        // takes priority over a range.
        mFromCheck[FIRST_Q] = (CheckBox) findViewById(R.id.search_answer_from_check);
        mFromCheck[FIRST_Q].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            public void onCheckedChanged(
            		CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !mEqualsCheck[FIRST_Q].isChecked()) {
                	findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
                	findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.search_answer_to_container2).setVisibility(View.VISIBLE);
                } else {
                	findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
                	findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
                }
                showFromToAnswerKeyboard(FIRST_Q);
            }
        });
        
        mFromCheck[SECOND_Q] = (CheckBox) findViewById(R.id.search_answer_from_check2);
        mFromCheck[SECOND_Q].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {            
            public void onCheckedChanged(
                CompoundButton buttonView, boolean isChecked) {
                if (isChecked && !mEqualsCheck[SECOND_Q].isChecked()) {
                    findViewById(R.id.search_answer_from_container21).setVisibility(View.VISIBLE);
                    findViewById(R.id.search_answer_to_container21).setVisibility(View.VISIBLE);
                    findViewById(R.id.search_answer_to_container22).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
                }
                showFromToAnswerKeyboard(SECOND_Q);
            }
        });
        
        // One select/edit button per question toggles between the full answer inputs and a
        // one-line summary.
        mSelectEditBtn[FIRST_Q] = (Button) findViewById(R.id.search_select_edit_btn);
        mSelectEditBtn[SECOND_Q] = (Button) findViewById(R.id.search_select_edit_btn2);
        // Two inner vectors, indexed by FIRST_Q and SECOND_Q, must be present before
        // showBriefAnswer records hidden view ids.
        mSelectList.add(new Vector<Integer>());
        mSelectList.add(new Vector<Integer>());
        
        View.OnClickListener editListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                toogleBriefFullAnswer((Button)v);
            }
        };
        mSelectEditBtn[FIRST_Q].setOnClickListener(editListener);
        mSelectEditBtn[SECOND_Q].setOnClickListener(editListener);
        
        // Only the project and form spinners get listeners here; the question spinners get theirs
        // in updateQuestionList once a form has loaded.
        mProjectSpinner = (FormInstanceSpinner) findViewById(R.id.search_project);
    	mProjectSpinner.setOnItemSpinnerChangeListener(mProjectItemSpinnerChangeListener);
    	mFormSpinner = (FormInstanceSpinner) findViewById(R.id.search_form);
    	mFormSpinner.setOnItemSpinnerChangeListener(mFormItemSpinnerChangeListener);
    	mQuestionSpinners[FIRST_Q] = (FormInstanceSpinner) findViewById(R.id.search_question);
    	mQuestionSpinners[SECOND_Q] = (FormInstanceSpinner) findViewById(R.id.search_question2);
    	
    	Log.i(t, "onCreate 2");
    	// load project
    	String type2 = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
    	
    	// Get mode is the only mode with a date range, an action choice, extra questions and a
    	// second question.
    	if (KEY_REMEMBER_GET_TYPE.equals(type2)) {
    		
    		// A restored record list skips loadProject's database read; either path ends in
    		// refreshSpinners.
    		if (savedInstanceState != null && arrFormInstance != null) {
        		refreshSpinners(savedInstanceState, getIntent());
        	} else {
        		loadProject(savedInstanceState, getIntent());
        	}
    		
			// Called after the project spinner is filled; initExtraQuestions runs last, so
			// extraQuestions stays empty in the other modes and only get mode lists the nickname
			// and mobile entries.
			initAction(savedInstanceState);
	    	initDateRange(savedInstanceState);
	    	initExtraQuestions();	    	
	    } else if (KEY_REMEMBER_DISPATCH_TYPE.equals(type2)) {
	    	
	    	// Dispatch mode has no date range, so its container stays hidden and the records are
	    	// read with the status filters from the intent.
	    	View dateRangeContainer = findViewById(R.id.search_daterange_fromto_container);
	    	dateRangeContainer.setVisibility(View.GONE);
	    	loadArrFormInstance();
	    	
	    	Log.i(t, "onCreate 3");
	    	// initiate spinner
			refreshSpinners(savedInstanceState, getIntent());
			Log.i(t, "onCreate 4");
	    } else {
			View dateRangeContainer = findViewById(R.id.search_daterange_fromto_container);
	    	dateRangeContainer.setVisibility(View.GONE);

	    	// initiate spinner
			loadArrFormInstance();
			
			Log.i(t, "onCreate 5A");
			refreshSpinners(savedInstanceState, getIntent());			
			Log.i(t, "onCreate 5");
	    }
    	
    	// barcode
    	View.OnClickListener barcodeListener = new View.OnClickListener() {
            // Records which button was pressed, then either asks for the camera permission or
            // starts the scan at once; a granted request continues in onRequestPermissionsResult
            // with request code 27.
            public void onClick(View arg0) {
                
                mCurrentBarcodeBtn = (Button) arg0;
        		
        		boolean bPermGranted = false;
        		if (ActivityCompat.checkSelfPermission(
        				SearchActivity.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
        			bPermGranted = true;
        		}
        		Log.d(t, "onClick bPermGranted:" + bPermGranted);
        		if (!bPermGranted) {
        			Activity that = SearchActivity.this;
        			// When this activity is embedded in NavBarStyleMainActivity, the permission
        			// request is issued from that host activity.
        			if (that.getParent() instanceof NavBarStyleMainActivity) {
        				that = that.getParent();
        			}
        			that.requestPermissions(
        					new String[]{Manifest.permission.CAMERA}, 
        					27);
        		} else {
        			captureBarcode();
        		}
            }                
        };
        ((Button)findViewById(R.id.search_barcode_btn)).setOnClickListener(barcodeListener);
        ((Button)findViewById(R.id.search_barcode_btn2)).setOnClickListener(barcodeListener);
        // Restores the pressed barcode button so a scan result that arrives after recreation goes
        // to the matching answer field.
        if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_BARCODE_BTN)) {
            mCurrentBarcodeBtn = (Button) findViewById(savedInstanceState.getInt(SELECTED_BARCODE_BTN));
        }
    	
    	CheckBox rememberCheck = (CheckBox) findViewById(R.id.search_remember);
    	// The remember checkbox reflects the flag saved by the last search in this mode.
    	rememberCheck.setChecked(getRememberCheck(type));
    	
    	// add handler
    	Button searchBtn = (Button) findViewById(R.id.search_btn);
    	// All launching and remembering happens in searchListener.
    	searchBtn.setOnClickListener(searchListener);
    	
    	CustomLayoutUtils.getInstance().setWallpaper(this);
    }

    /**
     * Shows or hides the question and answer rows; the second question's rows are always hidden
     * with the first, but are shown only in get mode.
     */
    private void setQuestionAnswerVisibility(int visibility) {
        findViewById(R.id.reg_form_primary_use_label3).setVisibility(visibility);
        findViewById(R.id.search_question).setVisibility(visibility);
        findViewById(R.id.search_answer_textview1).setVisibility(visibility);
        findViewById(R.id.search_answer_empty).setVisibility(visibility);
        
        // second question is only shown when supported
        if (visibility == View.GONE || isSupportedSecondQuestion()) {
            // In modes without a second question, these rows are never made visible.
            findViewById(R.id.retrieve_and_text).setVisibility(visibility);
            findViewById(R.id.reg_form_primary_use_label4).setVisibility(visibility);
            findViewById(R.id.search_question2).setVisibility(visibility);
            findViewById(R.id.search_answer_textview2).setVisibility(visibility);
            findViewById(R.id.search_answer_empty2).setVisibility(visibility);
        }
    }

    /**
     * Only acts when the from widget is a StringWidget, so date and time widgets get no keyboard
     * handling. The equals widget takes focus when equals is checked, otherwise the from widget
     * when from is checked, and with neither checked the keyboard is hidden from all three
     * widgets.
     */
    private void showFromToAnswerKeyboard(int questionIndex) {
        if (mAnswerFrom[questionIndex] instanceof StringWidget) {
            if (mEqualsCheck[questionIndex].isChecked()) {
                ((StringWidget)mAnswerEquals[questionIndex]).setFocus(this);
                InputMethodManager inputManager = (InputMethodManager)
                        this.getSystemService(Context.INPUT_METHOD_SERVICE); 
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
                		InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else if (mFromCheck[questionIndex].isChecked()) {
                ((StringWidget) mAnswerFrom[questionIndex]).setFocus(this);                        
                InputMethodManager inputManager = (InputMethodManager)
                        this.getSystemService(Context.INPUT_METHOD_SERVICE); 
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
                		InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else if (!mFromCheck[questionIndex].isChecked() && !mEqualsCheck[questionIndex].isChecked()) {
                InputMethodManager inputManager = (InputMethodManager)this.
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(((View) mAnswerEquals[questionIndex]).getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(((View) mAnswerFrom[questionIndex]).getWindowToken(), 0);
                inputManager.hideSoftInputFromWindow(((View) mAnswerTo[questionIndex]).getWindowToken(), 0);                        
            }
        }
    }

    /**
     * Validates the conditions, saves or clears them in preferences, then starts the list activity
     * for the mode. Dispatch and view modes get an XML filter with the first question only; get
     * mode gets a positional string array and requires a form.
     */
    private View.OnClickListener searchListener = new View.OnClickListener() {			
		@Override
		public void onClick(View arg0) {
			// Read again on each click; the same extra decides the mode in onCreate.
			String type2 = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
	    	
			// check valid conditions
			if (!validateCondition(type2)) {
				// validateCondition already showed its toast, so nothing is saved or launched.
				return;
			}
			
			// reset flag
			if (getParent() instanceof NavBarStyleMainActivity) {
				((NavBarStyleMainActivity)getParent()).setNeedRefreshAllTab(false);
			}
			
			// remember conditions
			CheckBox rememberCheck = (CheckBox) findViewById(R.id.search_remember);				
			// Saved before launching, so the next visit to this screen restores the search just
			// run.
			rememberConditions(getIntent().getStringExtra(KEY_REMEMBER_TYPE), rememberCheck.isChecked());
			
			// launch list instance activity
			if (type2.equals(KEY_REMEMBER_DISPATCH_TYPE)) {
				// The filter carries project, form, question element name, data type, answer
				// string and the encrypted flag; see writeFilterXml.
				Intent lIntent = new Intent(SearchActivity.this, 
						DispatchListActivity.class);
				lIntent.putExtra(SEARCH_CONDITIONS, writeFilterXml(
						getProjectCondition(),		
						getFormCondition(),
						getQuestionCondition(FIRST_Q),
						getQuestionDataType(FIRST_Q),
						getAnswerCondition(FIRST_Q), isQuestionEncrypt(FIRST_Q)));
				startActivityForResult(lIntent, DISPATCH_LIST_ACTIVITY);
			} else if (type2.contains(KEY_REMEMBER_VIEW_TYPE)) {
				
		    	// View mode uses contains, so any of the three view type values reaches this
		    	// branch.
		    	Intent lIntent = new Intent(SearchActivity.this, 
						AdvancedInstanceChooserList.class);
		    	
		    	lIntent.putExtra(SEARCH_CONDITIONS, writeFilterXml(
						getProjectCondition(),		
						getFormCondition(),
						getQuestionCondition(FIRST_Q),
						getQuestionDataType(FIRST_Q),
						getAnswerCondition(FIRST_Q), isQuestionEncrypt(FIRST_Q)));
		    	
		    	// The caller's status, type and optional review status are passed through to the
		    	// list activity.
		    	lIntent.putExtra("status", getIntent().getStringExtra("status"));
		    	lIntent.putExtra("type", getIntent().getStringExtra("type"));
		    	String reviewStatus = getIntent().getStringExtra("review_status");
		    	if (reviewStatus != null && !reviewStatus.equals("")) {
		    		lIntent.putExtra("review_status", reviewStatus);
		    	}
		    	startActivityForResult(lIntent, VIEW_DATA_LIST_ACTIVITY);
			} else if (type2.equals(KEY_REMEMBER_GET_TYPE)) {					
				// A get search needs a form; an empty form key shows a toast and launches nothing.
				if (getFormCondition().equals("")) {
					// error toast
					CommonUtils.getInstance().showCustomToast(
							SearchActivity.this, new Toast(SearchActivity.this), 
							getResources().getString(R.string.search_form_required));
				} else {
					Intent lIntent = new Intent(SearchActivity.this, 
							GetDataListActivity.class);
					
					// The receiver reads entries by position: project, form, first question, first
					// answer, second question, second answer, then the two date-range entries from
					// getDateRangeCondition. A question entry may be null when no question is
					// selected.
					List<String> listConditions = new ArrayList<String>();
					listConditions.add(getProjectCondition());
					listConditions.add(getFormCondition());
					listConditions.add(getQuestionCondition(FIRST_Q));
					listConditions.add(getAnswerCondition(FIRST_Q));
					
					listConditions.add(getQuestionCondition(SECOND_Q));
					listConditions.add(getAnswerCondition(SECOND_Q));
					// Appends two more entries only when the date range spinner has an adapter.
					getDateRangeCondition(listConditions);
					
					lIntent.putExtra("key conditions", 
							listConditions.toArray(new String[listConditions.size()]));
					lIntent.putExtra("retrieve type", "menu tab");
					startActivityForResult(lIntent, GET_DATA_LIST_ACTIVITY);
				}
			}
		}
	};
    
	/**
	 * Only get mode is checked: when both custom from and to dates are on, the to date may not be
	 * later than the same day one year after the from date. A from date on day D of year Y allows
	 * a to date up to day D of year Y+1, and one day later fails.
	 */
	boolean validateCondition(String type) {
		boolean ret = true;
		
		if (type.equals(KEY_REMEMBER_GET_TYPE)) {
			CheckBox dateEquals = 
					(CheckBox) findViewById(R.id.search_daterange_from_check);
			CheckBox dateTo = 
					(CheckBox) findViewById(R.id.search_daterange_to_check);
			
			// Equals alone or a one-sided range is never limited.
			if (dateEquals.isChecked() && dateTo.isChecked()) {
				DatePicker datePicker = 
						(DatePicker) findViewById(R.id.search_daterange_from_datepicker);
				// The Date constructor takes the year minus 1900, while DatePicker returns the
				// full year, hence the YEARSHIFT subtraction.
				Date date = new Date(datePicker.getYear() - YEARSHIFT, 
						datePicker.getMonth(), datePicker.getDayOfMonth());
				// Adding 1 to the year before the shift gives the latest allowed to date.
				Date dateMax = 
						new Date(datePicker.getYear() + 1 - YEARSHIFT, 
						datePicker.getMonth(), datePicker.getDayOfMonth());

				datePicker = 
						(DatePicker) findViewById(R.id.search_daterange_to_datepicker);
				Date dateTo2 = 
						new Date(datePicker.getYear() - YEARSHIFT, 
						datePicker.getMonth(), datePicker.getDayOfMonth());
				
				// the range may span at most one year
				if (dateTo2.getTime() > dateMax.getTime()) {
					// A failed check leaves ret false, so the click handler returns before saving
					// or launching.
					CommonUtils.getInstance().showCustomToast(
							SearchActivity.this, new Toast(SearchActivity.this), 
							getResources().getString(R.string.retrieve_date_range_limit));
					ret = false;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the selected action index, 0 when the action spinner has no adapter; in get mode
	 * index 1 is the new-record entry, which isSubmitAsNewRec checks.
	 */
	private int getActionCondition() {
		int ret = 0;
    	FormInstanceSpinner spinnerAction = 
    			(FormInstanceSpinner) findViewById(R.id.search_action);
    	if (spinnerAction.getApdater() != null) {
    		ret = spinnerAction.getSelectedIndex();
    	}
    	return ret;
    }
	
	/**
	 * Returns the selected project id, or "" while the project spinner has no adapter.
	 */
	private String getProjectCondition() {
    	String ret = "";
    	if (mProjectSpinner.getApdater() != null) {
    		ret = mProjectSpinner.getSelectedItem().getProjectId();
    	}
    	return ret;
    }
	
	/**
	 * Returns the selected form key, or "" while the form spinner has no adapter.
	 */
	private String getFormCondition() {
    	String ret = "";
    	if (mFormSpinner.getApdater() != null) {
    		ret = mFormSpinner.getSelectedItem().getFormKey();
    	}
    	return ret;
    }
	
	private String getQuestionCondition(int questionIndex) {
    	String ret = "";
    	if (mQuestionSpinners[questionIndex].getApdater() != null) {
    		ret = getSelectedExtra(questionIndex); // for extra questions
    		// getSelectedExtra returns null whenever the selected text is not an extra question's
    		// display name.
    		if (ret == null) {
    			ret = mQuestionList.get(mQuestionSpinners[questionIndex].getSelectedItem().getViewData());    			
    		}
    	}
    	return ret;
    }
    
    /**
     * Returns the ElroVex data type of the selected question, or -1 when none is selected or the
     * lookup fails. Extra questions count as text (1). Calculate questions of cal type 1 or 2
     * report decimal (3) or date-time (6) according to the radio button.
     */
    private int getQuestionDataType(int questionIndex) {
        // -1 is also what callers get before any form has loaded.
        int ret = -1;
        try {
            // Extra questions have no FormIndex, so they are checked first and always reported as
            // text.
            if (getSelectedExtra(questionIndex) != null) {
                // extra questions are text
                ret = 1;
            } else {
                FormIndex selectedFormIndex = getQuestionFormIndex(questionIndex);
                if (selectedFormIndex != null) {
                	FormEntryPrompt selectedQuestion = mFormEntryController.getModel().
                			getQuestionPrompt(selectedFormIndex);
                	// The stored data type of the prompt; calculate questions may override it
                	// below.
                	ret = selectedQuestion.getDataType();
                    // for calculate questions the radio button decides the type
                    if (selectedQuestion.isCalculate()
                            && (selectedQuestion.getCalType() == 1  ||
                            selectedQuestion.getCalType() == 2)) {
                        RadioButton radioNum = (RadioButton) findViewById(R.id.calculation_type_number);
                        if (questionIndex == SECOND_Q) {
                            radioNum = (RadioButton) findViewById(R.id.calculation_type_number2);
                        }
                        // Example: a calculate question with the number button checked reports 3,
                        // which makes getAnswerDataType choose from/to number widgets; with the
                        // other button checked it reports 6 and gets date-time widgets.
                        ret = radioNum.isChecked() ? 3 : 6;
                    }
                }
            }

        } catch (Exception e) {
        }
        // Any exception during the lookup, for instance when no controller is loaded yet, leaves
        // the result at -1.
        return ret;
    }
    
    /**
     * Reads the encrypted flag from the selected question's prompt; extra and blank questions have
     * no FormIndex and report false, as do lookup failures.
     */
    private boolean isQuestionEncrypt(int questionIndex) {
        boolean ret = false;
        try {
            FormIndex selectedFormIndex = getQuestionFormIndex(questionIndex);
            if (selectedFormIndex != null) {
                FormEntryPrompt selectedQuestion = mFormEntryController.getModel().
                        getQuestionPrompt(selectedFormIndex);
                ret = selectedQuestion.isEncrypt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * When the question names a lookup table that exists in the local database, the answer field
     * gets a cursor-backed DBLookupAdapter. With empty text all rows are fetched, otherwise only
     * rows matching the typed text, with "500" passed as the row limit and the question's sort and
     * wildcard settings. The cursor stays with the adapter until cleanUpLU closes it.
     */
    private void initLookupData(final int questionIndex) {
        FormIndex selectedFormIndex = getQuestionFormIndex(questionIndex);
        if (selectedFormIndex != null) {
            FormEntryPrompt selectedQuestion = mFormEntryController.getModel().
                    getQuestionPrompt(selectedFormIndex);
            // Questions without a lookup leave the field's existing adapter in place;
            // setAnswerCondition has already called cleanUpLU.
            if (selectedQuestion.isLookupAvailable()) {
                FileDbAdapter fda = new FileDbAdapter(this);
                fda.openReadOnly();
                try {
                    String tableName = selectedQuestion.getLookup().lookupTable;
                    // Only the first name of a comma-separated field list is searched; "code,name"
                    // uses "code".
                    String lookupField = selectedQuestion.getLookup().lookupField.split(",")[0];
                    
                    // A missing table leaves the plain text field without suggestions.
                    if (fda.isTableExists(tableName)) {
                        Cursor c = null;
                        String inputStr = mAnswerText[questionIndex].getText().toString();
                        // The field text was set by setAnswerCondition before this call, so a
                        // restored answer filters the first query.
                        if (inputStr == null || inputStr.equals("")) {
                            c = fda.getLookupAllCursor(tableName, null, 
                                    lookupField, "500", selectedQuestion.isSortLookupList(), selectedQuestion.getSortType());
                        } else {
                            c = fda.getLookupCursor(tableName, null, 
                                    lookupField, inputStr, "500", 
                                    selectedQuestion.isSortLookupList(), 
                                    selectedQuestion.isSearchWildCard(),
                                    selectedQuestion.getSortType());
                        }
                        
                        // The adapter receives the same table, field and sort settings, so it can
                        // run its own queries as the user types.
                        DBLookupAdapter dals = new DBLookupAdapter(this, c);
                        dals.setLookUpInfo(tableName, null, lookupField, 
                                selectedQuestion.isSortLookupList(), 
                                selectedQuestion.isSearchWildCard(),
                                selectedQuestion.getSortType(),
                                selectedQuestion.isChooseOneField());
                        
                        mAnswerText[questionIndex].setAdapter(dals);
                        mAnswerText[questionIndex].showDropDown();
                        // A threshold of 1 lets suggestions appear after the first typed
                        // character.
                        mAnswerText[questionIndex].setThreshold(1);
                        
                        // set also a click listener
                        mAnswerText[questionIndex].setOnClickListener(new View.OnClickListener() {
                            // Tapping the field reopens the suggestion list even when the text has
                            // not changed.
                            public void onClick(View v) {
                                mAnswerText[questionIndex].showDropDown();
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even when the query throws.
                    fda.closeReadOnly();
                }
            }
        }
    }

    /**
     * Closes the cursor of the field's current lookup adapter and swaps in an empty adapter, so a
     * cursor is never left open when a new lookup replaces it or the activity is destroyed. The
     * cast expects the field's adapter to be a DBLookupAdapter or null.
     */
    public void cleanUpLU(int questionIndex) {
        if (mAnswerText[questionIndex] != null) {
            // Fields without a lookup keep a null adapter and are left alone.
            DBLookupAdapter dals = (DBLookupAdapter) mAnswerText[questionIndex].getAdapter();
            if (dals != null && dals.getCursor() != null) {
                dals.getCursor().close();
                DBLookupAdapter dals2 = new DBLookupAdapter(this, null);
                mAnswerText[questionIndex].setAdapter(dals2);
            }
        }
    }
    
    /**
     * Control type of the selected question's prompt, used by getDropdownDataAnswer to choose
     * among media kinds; -1 when there is no FormIndex.
     */
    private int getQuestionControlType(int questionIndex) {
        int ret = -1;
        FormIndex selectedFormIndex = getQuestionFormIndex(questionIndex);
        if (selectedFormIndex != null) {
            ret = mFormEntryController.getModel().getQuestionPrompt(
                    selectedFormIndex).getControlType();
        }
        return ret;
    }
    
    /**
     * The selected text is looked up in mQuestionFormIndexList; the blank entry and extra
     * questions are not in it and give null.
     */
    private FormIndex getQuestionFormIndex(int questionIndex) {
        FormIndex ret = null;
        if (mQuestionSpinners[questionIndex].getApdater() != null) {
        	String name = mQuestionSpinners[questionIndex].getSelectedItem().getViewData();
        	ret = mQuestionFormIndexList.get(name);
        }
        return ret;
    }
    
    /**
     * Builds the string sent as a question's answer. Text questions give the typed text, dropdowns
     * the stored value of the chosen entry, and range questions "from$to". For example an integer
     * range of 5 to 10 gives "5$10", an equals value 7 gives "7$7", and an unchecked from box
     * gives "$". The result is "" when no question is selected.
     */
    private String getAnswerCondition(int questionIndex) {
        String ret = "";
        
        // The blank first entry counts as no question.
        if (mQuestionSpinners[questionIndex].getApdater() != null 
        		&& !mQuestionSpinners[questionIndex].getSelectedItem().getViewData().equals("")) {
        	String answerCondition = "";
        	// The same data type that chose the inputs in setAnswerCondition decides how they are
        	// read, so the two must stay in step.
        	int answerType = getAnswerDataType(getQuestionDataType(questionIndex));
        	if (answerType == ANSWER_DATATYPE_TEXT) {
        		answerCondition = mAnswerText[questionIndex].getText().toString();
        	} else if (answerType == ANSWER_DATATYPE_DROPDOWN) {
        	    if (questionIndex == FIRST_Q) {
                    FormInstanceSpinner dropdownList = (FormInstanceSpinner) findViewById(R.id.search_answer_dropdown);
                    // The dropdown stores its value in ObjectViewData; for select questions that
                    // is the choice value, not its caption.
                    answerCondition = (String) dropdownList.getSelectedItem().getObjectViewData();                       
        	    } else {
                    FormInstanceSpinner dropdownList = (FormInstanceSpinner) findViewById(R.id.search_answer_dropdown2);
                    answerCondition = (String) dropdownList.getSelectedItem().getObjectViewData();                   
        	    }
        	} else if (answerType == ANSWER_DATATYPE_FROMTO) {
        		String equalsFrom = "";
        		String from = "";
                String to = "";
        		int questionType = getQuestionDataType(questionIndex);
        		// Date-time, date and time answers are written as ISO 8601 strings, which
        		// getFromToAnswerCondition parses back with the matching DateUtils call.
        		if (questionType == 6) { // date time
        			if (mAnswerEquals[questionIndex].getAnswer() instanceof DateTimeData) {
    	                equalsFrom = DateUtils.formatDateTime((Date)((DateTimeData)mAnswerEquals[questionIndex].
    	                		getAnswer()).getValue(), DateUtils.FORMAT_ISO8601);    	                
    	            } 
    	        	
    	            if (mAnswerFrom[questionIndex].getAnswer() instanceof DateTimeData) {
    	                from = DateUtils.formatDateTime((Date)((DateTimeData)mAnswerFrom[questionIndex].
    	                		getAnswer()).getValue(), DateUtils.FORMAT_ISO8601);    	                
    	            } 
    	        	
    	            if (mAnswerTo[questionIndex].getAnswer() instanceof DateTimeData) {
    	                to = DateUtils.formatDateTime((Date)((DateTimeData)mAnswerTo[questionIndex].
    	                		getAnswer()).getValue(), DateUtils.FORMAT_ISO8601);    	                
    	            } 
        		} else if (questionType == 4) { // date
    	        	if (mAnswerEquals[questionIndex].getAnswer() instanceof DateData) {
                        equalsFrom = DateUtils.formatDate((Date)((DateData)mAnswerEquals[questionIndex].
                                getAnswer()).getValue(), DateUtils.FORMAT_ISO8601);                    
                    } 
                    
                    if (mAnswerFrom[questionIndex].getAnswer() instanceof DateData) {
                        from = DateUtils.formatDate((Date)((DateData)mAnswerFrom[questionIndex].
                                getAnswer()).getValue(), DateUtils.FORMAT_ISO8601);                 
                    } 
                    
                    if (mAnswerTo[questionIndex].getAnswer() instanceof DateData) {
                        to = DateUtils.formatDate((Date)((DateData)mAnswerTo[questionIndex].
                                getAnswer()).getValue(), DateUtils.FORMAT_ISO8601);                 
                    } 
                    
                } else if (questionType == 5) { // time
                    if (mAnswerEquals[questionIndex].getAnswer() instanceof TimeData) {
                        equalsFrom = DateUtils.formatTime((Date)((TimeData)mAnswerEquals[questionIndex].
                                getAnswer()).getValue(), DateUtils.FORMAT_ISO8601);                    
                    } 
                    
                    if (mAnswerFrom[questionIndex].getAnswer() instanceof TimeData) {
                        from = DateUtils.formatTime((Date)((TimeData)mAnswerFrom[questionIndex].
                                getAnswer()).getValue(), DateUtils.FORMAT_ISO8601);                 
                    } 
                    
                    if (mAnswerTo[questionIndex].getAnswer() instanceof TimeData) {
                        to = DateUtils.formatTime((Date)((TimeData)mAnswerTo[questionIndex].
                                getAnswer()).getValue(), DateUtils.FORMAT_ISO8601);                 
                    } 
                } else if (questionType == 2 || 
                        questionType == 21 || 
                        questionType == 3) {                    
                    // Numeric answers use their display text; getFromToAnswerCondition parses it
                    // back with BigDecimal or Long.parseLong.
                    if (mAnswerEquals[questionIndex].getAnswer() != null) {
                        equalsFrom = mAnswerEquals[questionIndex].getAnswer().getDisplayText();                    
                    }
                    
                    if (mAnswerFrom[questionIndex].getAnswer() != null) {
                        from = mAnswerFrom[questionIndex].getAnswer().getDisplayText();                 
                    }
                    
                    if (mAnswerTo[questionIndex].getAnswer() != null) {
                        to = mAnswerTo[questionIndex].getAnswer().getDisplayText();                 
                    }
                } 
        		
        		// With equals checked the single value is sent as both ends; an empty value leaves
        		// the condition "" rather than "$".
        		if (mEqualsCheck[questionIndex].isChecked()) {
        		    if (!equalsFrom.equals("") || !equalsFrom.equals("")) {
        		        answerCondition = equalsFrom + FROMTO_SEPARATOR + equalsFrom;
        		    }
        		} else {
                    // An unchecked from box sends an empty range, "$", even when the widgets still
                    // hold values.
                    if (!mFromCheck[questionIndex].isChecked()) {
                        from = "";
                        to = "";
                    }
                    // A to value is kept only when from is checked; for example from empty and to
                    // 10 gives "$10".
                    answerCondition = from + FROMTO_SEPARATOR + to;
        		}        		
        	}
        	
        	ret = answerCondition;
        }
        Log.i(t, "getAnswerCondition : " + ret);
        return ret;
    }
    
    /**
     * Builds the dropdown choices: every list starts with All, Blank and a separator entry, then
     * adds entries for the question type. Geopoint adds a no-GPS entry, select questions add each
     * choice with caption shown and value stored, and media questions add present and absent
     * entries chosen by control type.
     */
    private List<FormInstance> getDropdownDataAnswer(String questionName, 
            int questionType, int controlType, int questionIndex) {
        List<FormInstance> ret = new ArrayList<FormInstance>();
        
        // Captions come from resources; the stored values are the constants sent as the answer
        // condition.
        FormInstance fInstance = new FormInstance();
        fInstance.setViewData(getString(R.string.search_condition_all));
        fInstance.setObjectViewData(ANSWER_ALL);
        ret.add(fInstance);
        
        fInstance = new FormInstance();
        fInstance.setViewData(getString(R.string.search_condition_blank));
        fInstance.setObjectViewData(ANSWER_BLANK);
        ret.add(fInstance);
        
        fInstance = new FormInstance();
        fInstance.setViewData(ANSWER_SEPARATOR);
        fInstance.setObjectViewData(ANSWER_SEPARATOR);
        ret.add(fInstance);
        
        // Device-error entry, added only for image, audio and video questions.
        FormInstance fInstance2 = new FormInstance();
        fInstance2.setViewData(getString(R.string.search_condition_device_error));
        fInstance2.setObjectViewData("media error");
        
        // The no-GPS entry stores the display text of CommonConsts.GEOPOINT_NO_GPS.
        if (questionType == 10) { // geopoint
        	fInstance = new FormInstance();
        	fInstance.setViewData(getString(R.string.search_condition_no_gps));
        	fInstance.setObjectViewData(CommonConsts.GEOPOINT_NO_GPS.getDisplayText());
        	ret.add(fInstance);
        }
        else if (questionType == 7 
                || questionType == 8) { // select one or multi
            // Choices come from the loaded form's prompt; with no FormIndex only the three fixed
            // entries remain.
            FormIndex selectedFormIndex = getQuestionFormIndex(questionIndex);
            if (selectedFormIndex != null) {
                FormEntryPrompt selectedQuestion = mFormEntryController.getModel().
                        getQuestionPrompt(selectedFormIndex);
                Vector<SelectChoice> selectChoiceList = selectedQuestion.getSelectChoices();
                if (selectChoiceList != null) {
                    // Each choice keeps the form's order after the fixed entries.
                    for (int i=0; i < selectChoiceList.size(); ++i) {
                        fInstance = new FormInstance();
                        fInstance.setViewData(selectChoiceList.get(i).getCaption());
                        fInstance.setObjectViewData(selectChoiceList.get(i).getValue());
                        ret.add(fInstance);
                    }
                }                
            }
            
        } else if (questionType == 12) { // media
            // Control types with no case add nothing beyond the three fixed entries.
            switch (controlType) {
            case 10: // image
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_image));
                fInstance.setObjectViewData(ANSWER_IMAGE);
                ret.add(fInstance);
                
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_no_image));
                fInstance.setObjectViewData("no media");
                ret.add(fInstance);
                // The shared device-error entry follows the absent entry.
                ret.add(fInstance2);
                break;
            case 12: // audio
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_audio));
                fInstance.setObjectViewData(ANSWER_AUDIO);
                ret.add(fInstance);
                
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_no_audio));
                fInstance.setObjectViewData("no media");
                ret.add(fInstance);
                ret.add(fInstance2);
                break;
            case 13: // video
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_video));
                fInstance.setObjectViewData(ANSWER_VIDEO);
                ret.add(fInstance);
                
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_no_video));
                fInstance.setObjectViewData("no media");
                ret.add(fInstance);
                ret.add(fInstance2);
                break;
            // Signature and drawing lists get no device-error entry.
            case 15: // signature
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_signature));
                fInstance.setObjectViewData(ANSWER_SIGNATURE);
                ret.add(fInstance);
                
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_no_signature));
                fInstance.setObjectViewData("no media");
                ret.add(fInstance);
                break;
            case 14: // drawing
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_drawing));
                fInstance.setObjectViewData(ANSWER_SKETCH);
                ret.add(fInstance);
                
                fInstance = new FormInstance();
                fInstance.setViewData(getString(R.string.search_condition_no_drawing));
                fInstance.setObjectViewData("no media");
                ret.add(fInstance);
                break;
            }
        }
        
        return ret;
    }
    
    /**
     * Starts loading the form behind an instance path. Any earlier task is cancelled and detached
     * first, so its late result cannot reach loadingComplete. Paths containing "xmlRecord" are
     * resolved through the selected form key in the database; others through
     * getFormPathFromInstancePath.
     */
    private void loadQuestion(String instancePath) {
        // Clearing the old listener matters because cancel alone does not stop a finished result
        // from being delivered to a still-registered listener.
        if (mFormLoaderTask != null) {
        	mFormLoaderTask.cancel(true);
            mFormLoaderTask.setFormLoaderListener(null);
        }
        mFormLoaderTask = new FormLoaderTask();
        mFormLoaderTask.setFormLoaderListener(this);
        
        // These records carry no form file name, so the form path is looked up by form key.
        if (instancePath.contains("xmlRecord")) {
        	FormInstance selectedForm = mFormSpinner.getSelectedItem();
        	instancePath = getFormPathFromDB(selectedForm.getFormKey());
        	Log.i(t, "loadQuestion instancePath:" + instancePath + ", formkey:" + selectedForm.getFormKey());
        } else {
        	Log.i(t, "loadQuestion instancePath:" + instancePath + ", " + 
            		getFormPathFromInstancePath(instancePath));
        	// Resolution depends on the mode; see getFormPathFromInstancePath.
        	instancePath = getFormPathFromInstancePath(instancePath);
        } 
        
        // The task gets the resolved form path, null, and the string "true"; its result arrives in
        // loadingComplete.
        mFormLoaderTask.execute(instancePath, null, "true");
        
        // The rows stay hidden behind the loading panel until loadingComplete shows them.
        showQuestionProgress(true, null);
        setQuestionAnswerVisibility(View.GONE);
    }
    
    /**
     * Rebuilds the other spinner's list from mItems, leaving out the extra question just chosen in
     * the changed spinner, so one extra cannot be picked in both. Ordinary form questions are
     * never removed. The other spinner's previous choice is then searched for again by key.
     * Example: if both picked the nickname entry, the other list loses it, the search finds
     * nothing, and that spinner falls back to index 0, the blank entry.
     */
    private void updateQuestionListByName(int newQuestionIndex, int oldQuestionIndex) {
        String newQuestionName = mQuestionSpinners[newQuestionIndex].getSelectedItem().getViewData();
        Log.i(t, "updateQuestionListByName questionName: " + newQuestionName);
        
        // remove question that has the same name
        List<String> extraNames = new ArrayList<String>();
        // Only extra question display names are collected, so only they can be filtered out.
        for (int i = 0; i < extraQuestions.length; ++i) {
            extraNames.add(extraQuestions[i][0]);
        }
        // mItems is the full list built by updateQuestionList, so entries removed earlier come
        // back once the other spinner chooses something else.
        List<FormInstance> tmpItems = new ArrayList<FormInstance>();
        for (int idx = 0; idx < mItems.size(); ++idx) {
            FormInstance item = mItems.get(idx);
            // When the new name is not an extra, every item is kept.
            if (extraNames.contains(newQuestionName)) {
                if (!newQuestionName.equals(item.getViewData())) {
                    tmpItems.add(item);
                }
            } else {
                tmpItems.add(item);
            }
        }
        
        // refresh view portion
        FormInstance selectedItem = mQuestionSpinners[oldQuestionIndex].getSelectedItem();
        // The new adapter replaces the old list, which resets the selection, so the earlier choice
        // is saved first.
        FormInstanceAdapter aAdapter = new FormInstanceAdapter(this, 
                android.R.layout.simple_list_item_1, android.R.id.text1, tmpItems);
        mQuestionSpinners[oldQuestionIndex].setSuggestionSource(
                getString(R.string.search_condition_select_question), aAdapter);
        mQuestionSpinners[oldQuestionIndex].getApdater().notifyDataSetChanged();
        
        // reserve selected question
        String selectedQName1 = mQuestionList.get(selectedItem.getViewData());
        // Extra questions are not in mQuestionList, so their key is found through extraQuestions
        // instead.
        if (selectedQName1 == null) {
            for (int i = 0 ; i < extraQuestions.length; ++i) {
                String[] extra = extraQuestions[i];
                if (extra[0].equals(selectedItem.getViewData())) {
                    selectedQName1 = extra[1];
                    break;
                }
            }
        }
        // searchApdapterByQuestion returns 0, the blank entry, when the key is no longer in the
        // list.
        if (selectedQName1 != null) {
            int indexToSelect = 0;           
            indexToSelect = searchApdapterByQuestion(selectedQName1, 
                    (FormInstanceAdapter) mQuestionSpinners[oldQuestionIndex].getApdater());
            mQuestionSpinners[oldQuestionIndex].setSelectedIndex(indexToSelect);
        }
    }
    
    /**
     * Only get mode supports a second question; setAnswerCondition returns early for it otherwise.
     */
    private boolean isSupportedSecondQuestion() {
        return KEY_REMEMBER_GET_TYPE.equals(getIntent().getStringExtra(KEY_REMEMBER_TYPE));
    }
    
    /**
     * Fills the question spinners from the loaded mFormEntryController and restores their
     * selections. The selection comes from the saved bundle, else from remembered preferences on
     * the first call only, else index 0. Each question spinner's listener resets its answer and,
     * in get mode, filters the other list.
     */
    private void updateQuestionList(Bundle savedInstanceState) {
    	if (mFormEntryController != null) {
    		// mItems keeps the full list for updateQuestionListByName; each getQuestionList call
    		// also clears and refills the two lookup maps.
    		mItems = parseQuestionByInstanceRecords(
    				getQuestionList(mFormEntryController), FIRST_Q);
        	// The adapter gets its own list built from another walk of the form, not mItems.
        	FormInstanceAdapter aAdapter = new FormInstanceAdapter(this, 
                    android.R.layout.simple_list_item_1, android.R.id.text1, 
                    parseQuestionByInstanceRecords(
                            getQuestionList(mFormEntryController), FIRST_Q));
        	mQuestionSpinners[FIRST_Q].setSuggestionSource(
        			getString(R.string.search_condition_select_question), aAdapter);
        	// Any change expands the answer inputs again and rebuilds them for the new question
        	// type.
        	mQuestionSpinners[FIRST_Q].setOnItemSpinnerChangeListener(
        			new OnItemSpinnerChangeListener() {				
                @Override
                public void OnChange(Object sender) {
                    showFullAnswer(mSelectEditBtn[FIRST_Q]);
                    setAnswerCondition(null, FIRST_Q);
                    
                    // update second question list
                    if (isSupportedSecondQuestion()) {
                        // Keeps the second list from offering the extra question just chosen here.
                        updateQuestionListByName(FIRST_Q, SECOND_Q);
                    }                    
                }
            });
        	
        	// Index 0 is the blank entry; it is also used when a remembered question no longer
        	// exists in the form.
        	int indexToSelect = 0;
        	// A restored index points into a list built the same way, so it selects the same
        	// entry.
        	if (savedInstanceState != null) {
        	    indexToSelect = savedInstanceState.getInt(SELECTED_QUESTION);
        	} else if (!bRunOnce) {
                String remeberType = getIntent().
                		getStringExtra(KEY_REMEMBER_TYPE);
                // bRunOnce limits remembered selections to the first load; later form changes
                // start blank.
                String selectedQName1 = getRememberQuestion(remeberType, FIRST_Q);
                indexToSelect = searchApdapterByQuestion(selectedQName1, 
                        (FormInstanceAdapter) mQuestionSpinners[FIRST_Q].getApdater());
        	}
        	// Selecting the index does not run the change listener's reset here;
        	// setAnswerCondition below restores the answer with the same bundle.
        	mQuestionSpinners[FIRST_Q].setSelectedIndex(indexToSelect);
        	// Passing the bundle lets the answer restore from saved state instead of preferences.
        	setAnswerCondition(savedInstanceState, FIRST_Q);
        	
        	// UI for brief and full answer
        	showBriefAnswer(mSelectEditBtn[FIRST_Q]);            
            
            // The second spinner gets its own adapter and its own listener, which filters the
            // first list in turn.
            if (isSupportedSecondQuestion()) {
                // add list of items for second list
                FormInstanceAdapter oad2 = new FormInstanceAdapter(this, 
                        android.R.layout.simple_list_item_1, android.R.id.text1, 
                        parseQuestionByInstanceRecords(getQuestionList(mFormEntryController), SECOND_Q));
                // Built from a fresh walk of the form, like the first list.
                mQuestionSpinners[SECOND_Q].setSuggestionSource(
                        getString(R.string.search_condition_select_question), oad2);
                mQuestionSpinners[SECOND_Q].setOnItemSpinnerChangeListener(
                        new OnItemSpinnerChangeListener() {                
                    @Override
                    public void OnChange(Object sender) {
                        showFullAnswer(mSelectEditBtn[SECOND_Q]);
                        setAnswerCondition(null, SECOND_Q);  
                        
                        // update first question list
                        updateQuestionListByName(SECOND_Q, FIRST_Q);                        
                    }
                });
                
                // Reset so the first question's index is never reused for the second.
                indexToSelect = 0;
                // The second question is restored from its own saved state.
                Bundle secondState = savedInstanceState != null
                        ? savedInstanceState.getBundle(SELECTED_SECOND_QUESTION) : null;
                // The nested bundle exists only when get mode saved state.
                if (secondState != null) {
                    indexToSelect = secondState.getInt(SELECTED_QUESTION);
                } else if (!bRunOnce) {
                    String remeberType = getIntent().
                            getStringExtra(KEY_REMEMBER_TYPE);                    
                    // Uses the second set of remembered keys.
                    String selectedQName2 = getRememberQuestion(remeberType, SECOND_Q);
                    indexToSelect = searchApdapterByQuestion(selectedQName2, 
                            (FormInstanceAdapter) mQuestionSpinners[SECOND_Q].getApdater());                    
                }
                mQuestionSpinners[SECOND_Q].setSelectedIndex(indexToSelect);
                // A null nested bundle makes setAnswerCondition fall back to preferences.
                setAnswerCondition(secondState, SECOND_Q);
                
                // UI for brief and full answer
                showBriefAnswer(mSelectEditBtn[SECOND_Q]);
                                
                // Runs both ways so that each list hides the extra question selected in the other.
                updateQuestionListByName(SECOND_Q, FIRST_Q);
                updateQuestionListByName(FIRST_Q, SECOND_Q);
            }
        	
        	// From now on remembered values are no longer applied on form changes.
        	bRunOnce = true;
    	}
    }
    
    /**
     * Builds the blocking loading dialog for PROGRESS_DIALOG; any other id returns null.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Log.i(t, "onCreateDialog");
        switch (id) {
            case PROGRESS_DIALOG:
                // The dialog object is kept in mProgressDialog.
                mProgressDialog = new ProgressDialog(this);
                DialogInterface.OnClickListener loadingButtonListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        // Cancelling detaches and cancels the loader before finishing the
                        // activity, so no result reaches a finishing activity.
                        dialog.dismiss();
                        mFormLoaderTask.setFormLoaderListener(null);
                        mFormLoaderTask.cancel(true);
                        finish();
                    }
                };
                mProgressDialog.setTitle(getString(R.string.loading_form));
                mProgressDialog.setMessage(getString(R.string.please_wait));
                mProgressDialog.setIndeterminate(true);
                // Back cannot dismiss it; only the cancel button ends the wait.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setButton(getString(R.string.cancel), loadingButtonListener);
                return mProgressDialog;
        }
        return null;
    }
    
    /**
     * Calls hideValueAndButtons on all three widgets of a date, date-time or time question; other
     * types are left as built. Date questions also use DateTimeWidget, created in date-only form.
     */
    private void hideNowButton(int dateType, int questionIndex) {
        switch (dateType) {
        case 6: // date time
        case 4: // date
            ((DateTimeWidget)mAnswerFrom[questionIndex]).hideValueAndButtons();
            ((DateTimeWidget)mAnswerTo[questionIndex]).hideValueAndButtons();
            ((DateTimeWidget)mAnswerEquals[questionIndex]).hideValueAndButtons();
            break;
        case 5: { // time
            ((TimeWidget)mAnswerFrom[questionIndex]).hideValueAndButtons();
            ((TimeWidget)mAnswerTo[questionIndex]).hideValueAndButtons();
            ((TimeWidget)mAnswerEquals[questionIndex]).hideValueAndButtons();
            break;
        }
        }
    }
    
    /**
     * Creates equals, from and to widgets for the question's data type, fills them with the saved
     * or remembered values, and places them in the containers of this question. A form question
     * gets its values written into the model before each buildView. Returns false when the type
     * has no range widgets, which makes setAnswerCondition hide the range panel.
     */
    private boolean setFromToAnswerControls(FormInstance selectedQuestion, 
    		Bundle savedInstanceState, int questionIndex) {
    	boolean ret = true;
    	
    	// create apdater for int, decimal, date, time, checkbox and radio
		int questionType = getQuestionDataType(questionIndex);

		// Type 4 widgets are DateTimeWidget instances built with the extra true argument.
		switch (questionType) {
            case 6: // date time
                mAnswerEquals[questionIndex] = new DateTimeWidget(this);
                mAnswerFrom[questionIndex] = new DateTimeWidget(this);
                mAnswerTo[questionIndex] = new DateTimeWidget(this);
                break;
    		case 4: // date
    		    mAnswerEquals[questionIndex] = new DateTimeWidget(this, true);
                mAnswerFrom[questionIndex] = new DateTimeWidget(this, true);
                mAnswerTo[questionIndex] = new DateTimeWidget(this, true);
    			break;
    		case 5: // time
    		    mAnswerEquals[questionIndex] = new TimeWidget(this);
    			mAnswerFrom[questionIndex] = new TimeWidget(this);
    			mAnswerTo[questionIndex] = new TimeWidget(this);
    			break;
    		case 2:
    		case 21: {
    		    mAnswerEquals[questionIndex] = new IntegerWidget(this);
    			mAnswerFrom[questionIndex] = new IntegerWidget(this);
    			mAnswerTo[questionIndex] = new IntegerWidget(this);
    			break;
    		}
    		case 3: // decimal
    		    mAnswerEquals[questionIndex] = new DecimalWidget(this);
    			mAnswerFrom[questionIndex] = new DecimalWidget(this);
    			mAnswerTo[questionIndex] = new DecimalWidget(this);
    			break;    		
    		// Any other type leaves all three null, which makes this method return false.
    		default: 
    		    mAnswerEquals[questionIndex] = null;
    			mAnswerFrom[questionIndex] = null;
    			mAnswerTo[questionIndex] = null;
    			break;
    	}
		
		// Both from and to exist whenever equals does, since each case creates all three.
		if (mAnswerFrom[questionIndex] != null && mAnswerTo[questionIndex] != null) {
			// Keyed by displayed question text, so extra questions give null and take the else
			// branch.
			FormIndex selectedQuestionIndex = mQuestionFormIndexList.get(selectedQuestion.getViewData());
			
			LinearLayout containerE = (LinearLayout) findViewById(R.id.search_answer_equals_container);
			LinearLayout containerF = (LinearLayout) findViewById(R.id.search_answer_from_container);
			LinearLayout containerT = (LinearLayout) findViewById(R.id.search_answer_to_container);
			// The second question has its own set of containers.
			if (questionIndex == SECOND_Q) {
			    containerE = (LinearLayout) findViewById(R.id.search_answer_equals_container4);
	            containerF = (LinearLayout) findViewById(R.id.search_answer_from_container21);
	            containerT = (LinearLayout) findViewById(R.id.search_answer_to_container21);
			}
			
			LinearLayout.LayoutParams params = 
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
							LinearLayout.LayoutParams.WRAP_CONTENT);
			// With a FormIndex, values reach the widgets through the form model.
			if (selectedQuestionIndex != null) {
				// Marks the question's instance node enabled before answers are written into it.
				mFormEntryController.getModel().getForm().getInstance()
		    		.resolveReference(selectedQuestionIndex.getReference()).setEnabled(true);
				
				// Holds the from and to values, each possibly null; see getFromToAnswerCondition.
				IAnswerData[] answers = (IAnswerData[]) getFromToAnswerCondition(savedInstanceState, questionIndex);
				
				// equals input
				containerE.removeAllViews();				
	            // buildView reads the current model value, so every widget must be built right
	            // after its own saveAnswer; the equals widget gets the from value.
	            mFormEntryController.saveAnswer(getQuestionFormIndex(questionIndex), answers[0]);
	            mAnswerEquals[questionIndex].buildView(mFormEntryController.getModel().getQuestionPrompt(selectedQuestionIndex));
	            
				// from input
				containerF.removeAllViews();				
				// The from widget also shows answers[0].
				mFormEntryController.saveAnswer(getQuestionFormIndex(questionIndex), answers[0]);
				mAnswerFrom[questionIndex].buildView(mFormEntryController.getModel().getQuestionPrompt(selectedQuestionIndex));	
				
				// to input
				containerT.removeAllViews();
				// The model keeps this to value after setup.
				mFormEntryController.saveAnswer(getQuestionFormIndex(questionIndex), answers[1]);
				mAnswerTo[questionIndex].buildView(mFormEntryController.getModel().getQuestionPrompt(selectedQuestionIndex));
			} else {
			    // Without a FormIndex only date widgets are given values, set directly on the
			    // widget.
			    IAnswerData[] answers = 
                            (IAnswerData[]) getFromToAnswerCondition(savedInstanceState, questionIndex);
			    // TimeWidget is not a DateTimeWidget, so time values are not set on this path.
			    if (mAnswerEquals[questionIndex] instanceof DateTimeWidget) {
			        if (answers[0] != null) {
                        Date date = (Date)answers[0].getValue();
                        ((DateTimeWidget)mAnswerEquals[questionIndex]).setAnswer(date);
                        ((DateTimeWidget)mAnswerFrom[questionIndex]).setAnswer(date);
                    }
                    if (answers[1] != null) {
                        Date date = (Date)answers[1].getValue();
                        ((DateTimeWidget)mAnswerTo[questionIndex]).setAnswer(date);
                    }
			    }
				
				// Old views are removed even when no values were set, since new widgets are added
				// below.
				containerE.removeAllViews();
				containerF.removeAllViews();
				containerT.removeAllViews();
			}
			
			// Applies to date, date-time and time types only.
			hideNowButton(questionType, questionIndex);
			
			// Both date and date-time widgets pass this check.
			if (mAnswerEquals[questionIndex] instanceof DateTimeWidget) {
	            ((DateTimeWidget)mAnswerEquals[questionIndex]).setTextValue(true);
	            ((DateTimeWidget)mAnswerFrom[questionIndex]).setTextValue(true);
	            ((DateTimeWidget)mAnswerTo[questionIndex]).setTextValue(true);
	        }
			
			if (mAnswerEquals[questionIndex] instanceof TimeWidget) {
                ((TimeWidget)mAnswerEquals[questionIndex]).setTextValue(true);
                ((TimeWidget)mAnswerFrom[questionIndex]).setTextValue(true);
                ((TimeWidget)mAnswerTo[questionIndex]).setTextValue(true);
            }
			
			// Numeric widgets are treated as TextView for the form background.
			if (mAnswerEquals[questionIndex] instanceof IntegerWidget || 
	                mAnswerEquals[questionIndex] instanceof DecimalWidget) {
                StringWidget.setFormViewBackground(this, 
                        (TextView) mAnswerEquals[questionIndex]);
                StringWidget.setFormViewBackground(this, 
                        (TextView) mAnswerFrom[questionIndex]);
                StringWidget.setFormViewBackground(this, 
                        (TextView) mAnswerTo[questionIndex]);
            }
			
			// All three are added; which ones show is controlled by the containers' visibility set
			// in getFromToAnswerCondition.
			containerE.addView((View)mAnswerEquals[questionIndex], params);
			containerF.addView((View)mAnswerFrom[questionIndex], params);
			containerT.addView((View)mAnswerTo[questionIndex], params);
		}
		
		// A false result tells setAnswerCondition to hide the whole range panel.
		if (mAnswerFrom[questionIndex] == null || mAnswerTo[questionIndex] == null) {
			ret = false;
		} 
		
		return ret;
    }
    
    /**
     * Returns the from and to answers for a range question, each possibly null. The source is the
     * given bundle, else remembered preferences before the first load, else nothing. As a side
     * effect it sets the equals and from checkboxes and the matching container visibility.
     * Example: a saved integer answer "5$10" with saved type 2 gives LongData 5 and LongData 10.
     */
    private Object[] getFromToAnswerCondition(Bundle savedInstanceState, int questionIndex) {
    	// The default pair is returned for types without a parse branch, such as 21.
    	Object[] ret = new IAnswerData[] { null, null };
    	
    	try {
    		String answerCondition = "";
        	int questionType = 0;
        	boolean isEquals = false;
        	
        	// Values are read from the bundle whatever the question index is.
        	if (savedInstanceState != null) {
        		answerCondition = savedInstanceState.getString(SELECTED_ANSWER);
        		questionType = savedInstanceState.getInt(SELECTED_QUESTION_TYPE);
        		isEquals = savedInstanceState.getBoolean(SELECTED_ANSWER_EQUALS);
        	} else if (!bRunOnce) {
        		String type = getIntent().
        				getStringExtra(KEY_REMEMBER_TYPE);
        		
        		// Restored from preferences only while bRunOnce is false.
        		answerCondition = getRememberAnswer(type, questionIndex);
        		questionType = getRememberQuestiontType(type, questionIndex);
        		isEquals = getRememberQuestiontAnswerCheckEquals(type, questionIndex);
        	}
        	Log.i(t, "getFromToAnswerCondition : " + answerCondition);
    		
        	String from = "";            
            String to = "";
            // A null saved answer leaves both ends empty.
            if (answerCondition != null) {
                if (answerCondition.contains(FROMTO_SEPARATOR)) {
                    // "$" is a regex metacharacter and must be escaped. "5$" splits to one
                    // element, since trailing empty strings are dropped, so to stays ""; "$10"
                    // gives from "" and to "10".
                    String[] fromToConditions = answerCondition.split("\\$");
                    if (fromToConditions.length > 0) {
                        from = fromToConditions[0].trim();                        
                    }
                    if (fromToConditions.length > 1) {
                        to = fromToConditions[1].trim();                        
                    }
                }
            }
            
            // This setChecked also fires the equals checkbox listener, which adjusts the same
            // containers.
            mEqualsCheck[questionIndex].setChecked(isEquals);
        	if (mEqualsCheck[questionIndex].isChecked()) {
        	    if (questionIndex == FIRST_Q) {
                    findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_from_container2).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_equals_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
        	    } else {
        	        findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_from_container22).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_equals_container4).setVisibility(View.VISIBLE);
                    findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
                    findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
        	    }
        	    
        	    // Equals and from are never left checked together.
        	    mFromCheck[questionIndex].setChecked(false);
        	} else {
        	    if (questionIndex == FIRST_Q) {
                    findViewById(R.id.search_answer_equals_container).setVisibility(View.GONE);
        	    } else {
        	        findViewById(R.id.search_answer_equals_container4).setVisibility(View.GONE);
        	    }
        	    
                // The from box is checked exactly when a from value exists, so "$10" leaves it
                // unchecked and its to value is not shown.
                mFromCheck[questionIndex].setChecked(!from.equals(""));

                if (questionIndex == FIRST_Q) {
                    if (mFromCheck[questionIndex].isChecked()) {
                        findViewById(R.id.search_answer_from_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.search_answer_to_container).setVisibility(View.VISIBLE);
                        findViewById(R.id.search_answer_to_container2).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.search_answer_from_container).setVisibility(View.GONE);
                        findViewById(R.id.search_answer_to_container).setVisibility(View.GONE);
                        findViewById(R.id.search_answer_to_container2).setVisibility(View.GONE);
                    }
                } else {
                    if (mFromCheck[questionIndex].isChecked()) {
                        findViewById(R.id.search_answer_from_container21).setVisibility(View.VISIBLE);
                        findViewById(R.id.search_answer_to_container21).setVisibility(View.VISIBLE);
                        findViewById(R.id.search_answer_to_container22).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.search_answer_from_container21).setVisibility(View.GONE);
                        findViewById(R.id.search_answer_to_container21).setVisibility(View.GONE);
                        findViewById(R.id.search_answer_to_container22).setVisibility(View.GONE);
                    }
                }
        	}
        	
        	// if question type has changed, there is no previous answer
        	if (questionType != getQuestionDataType(questionIndex)) {
        	    // A saved type that differs from the current question's type, for example 2
        	    // against a decimal 3, means the values belong to another question, so none are
        	    // restored.
        	    return new IAnswerData[] { null, null };
        	}
            
            // Parsing follows the type the values were saved with, which now equals the current
            // type.
            if (questionType == 6) { // date time
            	ret = new DateTimeData[] { null, null };
            	if (!from.equals("")) {
            		ret[0] = new DateTimeData(DateUtils.parseDateTime(from));
            	}
            	if (!to.equals("")) {
            		ret[1] = new DateTimeData(DateUtils.parseDateTime(to));
            	}
            } else if (questionType == 4) { // date
            	ret = new DateData[] { null, null };
            	if (!from.equals("")) {
            		ret[0] = new DateData(DateUtils.parseDate(from));
            	}
            	if (!to.equals("")) {
            		ret[1] = new DateData(DateUtils.parseDate(to));
            	}
            } else if (questionType == 5) { // time
            	ret = new TimeData[] { null, null };
            	if (!from.equals("")) {
            		// Time values are parsed with parseDateTime, not a time parser.
            		ret[0] = new TimeData(DateUtils.parseDateTime(from));
            	}
            	if (!to.equals("")) {
            		ret[1] = new TimeData(DateUtils.parseDateTime(to));
            	}
            } else if (questionType == 3) { // decimal
            	ret = new BigDecimalData[] { null, null };
            	if (!from.equals("")) {
            		// BigDecimal accepts the display text written by getAnswerCondition, such as
            		// "12.5".
            		ret[0] = new BigDecimalData(new BigDecimal(from));
            	}
            	if (!to.equals("")) {
            		ret[1] = new BigDecimalData(new BigDecimal(to));
            	}
            } else if (questionType == 2) { // integer
            	ret = new LongData[] { null, null };
            	if (!from.equals("")) {
            		// A value that is not a whole number throws here, and the catch returns empty
            		// values.
            		ret[0] = new LongData(Long.parseLong(from));
            	}
            	if (!to.equals("")) {
            		ret[1] = new LongData(Long.parseLong(to));
            	}
            }					
    	} catch (Exception e) {
    		// Any parse failure yields no restored values rather than an error.
    		e.printStackTrace();
    		ret = new IAnswerData[] { null, null };
    	}
    	
    	return ret;
    }
    
    /**
     * This method has two behaviors:
     * 1. Called when a question is selected, then it will set controls as per question requirement
     * 2. Called when restoring UI from save instant or from saved SharePreferences
     * @param savedInstanceState
     * @param questionIndex
     */
    private void setAnswerCondition(Bundle savedInstanceState, final int questionIndex) {
        // Outside get mode the second question's views are never set up.
        if (!isSupportedSecondQuestion() && questionIndex == SECOND_Q) {
            return;
        }
        
        // Nothing is done until the question spinner has an adapter.
        if (mQuestionSpinners[questionIndex].getApdater() != null) {
        	FormInstance selectedQuestion = mQuestionSpinners[questionIndex].getSelectedItem();
        	String questionName = selectedQuestion.getViewData();
        	// The blank first entry means no question is chosen, which shows the empty
        	// placeholder.
        	boolean isQUestionValid = !questionName.equals("");
        	
            // The text field is bound on every call, so keyboard and lookup code below always have
            // a view.
            if (questionIndex == FIRST_Q) {
            	mAnswerText[questionIndex] = (AutoCompleteTextView) findViewById(R.id.search_answer);            	
            } else {
            	mAnswerText[questionIndex] = (AutoCompleteTextView) findViewById(R.id.search_answer2);
            }
        		
        	// Each answer kind shows one container and hides the other two.
        	if (isQUestionValid) {
                if (questionIndex == FIRST_Q) {
                    findViewById(R.id.search_answer_empty).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.search_answer_empty2).setVisibility(View.GONE);
                }
        	    
        		// show/hide answer input
        		int questionType = getQuestionDataType(questionIndex);
        		// Only the dropdown branch uses the control type.
        		int questionControlType = getQuestionControlType(questionIndex);
        		// Example: type 2 gives the from/to kind, type 7 the dropdown, and -1 for an extra
        		// question falls through to text.
        		int answerType = getAnswerDataType(questionType);
            	// Range questions hide the text and dropdown containers.
            	if (answerType == ANSWER_DATATYPE_FROMTO) {
            	    
            		if (questionIndex == FIRST_Q) {
            			findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);
            			findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);
            		} else {
            			findViewById(R.id.search_answer_text_container2).setVisibility(View.GONE);
            			findViewById(R.id.search_answer_dropdown_container2).setVisibility(View.GONE);
            		}
            		
            		// Extra questions have no FormIndex and are never range questions, so this is
            		// only skipped for failed lookups.
            		FormIndex formIndex = getQuestionFormIndex(questionIndex);
                    if (formIndex != null) {
                        FormEntryPrompt q = mFormEntryController.getModel().getQuestionPrompt(formIndex);
                        // The calculation radio group appears only for calculate questions, where
                        // its choice sets the reported data type.
                        if (q != null && q.isCalculate()) {
                            mCalculationType[questionIndex].setVisibility(View.VISIBLE);
                        } else {
                            mCalculationType[questionIndex].setVisibility(View.GONE);
                        }
                    }
                    
                    // Keyboards are dismissed before the old widgets are replaced.
                    InputMethodManager inputManager = (InputMethodManager)
                            this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    
                    // These are the widgets from the previous question, not yet replaced.
                    if (mAnswerFrom[questionIndex] instanceof StringWidget) {
                        inputManager.hideSoftInputFromWindow(
                                ((View) mAnswerEquals[questionIndex]).getWindowToken(), 0);
                        inputManager.hideSoftInputFromWindow(
                                ((View) mAnswerFrom[questionIndex]).getWindowToken(), 0);
                        inputManager.hideSoftInputFromWindow(
                                ((View) mAnswerTo[questionIndex]).getWindowToken(), 0);            
                    }       
                    
                    // The text field may still own the keyboard from a previous text question.
                    inputManager.hideSoftInputFromWindow(mAnswerText[questionIndex].getWindowToken(), 0);
                    // A false result means no widgets exist for this type.
                    if (setFromToAnswerControls(selectedQuestion, savedInstanceState, questionIndex)) {
                        if (questionIndex == FIRST_Q) {
                            findViewById(R.id.search_answer_fromto_container).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.search_answer_fromto_container2).setVisibility(View.VISIBLE);
                        }
                                              
                        showFromToAnswerKeyboard(questionIndex);
                    } else {
                        // hide fromto panel
                        if (questionIndex == FIRST_Q) {
                            findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.search_answer_fromto_container2).setVisibility(View.GONE);
                        }
                    }
            	} else if (answerType == ANSWER_DATATYPE_TEXT) {
            	    // Each question has its own barcode button, shown only for the type checked
            	    // below.
            	    int barcodeButtonResId = 0;
            	    if (questionIndex == FIRST_Q) {
            	        barcodeButtonResId = R.id.search_barcode_btn;
            			findViewById(R.id.search_answer_text_container).setVisibility(View.VISIBLE);
            			findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);
            			findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);
            		} else {
            		    barcodeButtonResId = R.id.search_barcode_btn2;
            			findViewById(R.id.search_answer_text_container2).setVisibility(View.VISIBLE);
            			findViewById(R.id.search_answer_dropdown_container2).setVisibility(View.GONE);
            			findViewById(R.id.search_answer_fromto_container2).setVisibility(View.GONE);
            		}
            		// Focus goes to the text field before the keyboard is forced open at the end
            		// of this branch.
            		mAnswerText[questionIndex].requestFocus();
            		
            		
            		// set number keyboard if necessary
            		FormIndex formIndex = getQuestionFormIndex(questionIndex);
            		// Form questions take the keyboard type from their prompt; extra questions are
            		// handled in the else branch.
            		if (formIndex != null) {
            			FormEntryPrompt q = mFormEntryController.getModel().getQuestionPrompt(formIndex);
            			// Number-input questions get signed digits without a decimal point, and
            			// any old text is cleared first.
            			if (q.isNumberInput()) {
            				mAnswerText[questionIndex].setText("");
            				// DigitsKeyListener(true, false) allows a sign but no decimal point.
            				mAnswerText[questionIndex].setKeyListener(new DigitsKeyListener(true, false) {
            		            @Override
            		            public int getInputType() {
            		                return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
            		            }
            		        });
            			} else {
            				// Other form questions get sentence capitalisation without
            				// auto-correction.
            				mAnswerText[questionIndex].setKeyListener(new TextKeyListener(
            						TextKeyListener.Capitalize.SENTENCES, false));
            			}
            			
            			// show barcode button for barcode questions
            			if (11 == q.getDataType()) {
            			    findViewById(barcodeButtonResId).setVisibility(View.VISIBLE);
            			} else {
            			    findViewById(barcodeButtonResId).setVisibility(View.GONE);
            			}
            		} else {
            		    // The mobile number extra accepts at most 20 digits; other extra questions
            		    // get the plain text listener.
            		    if (MOBILENO.equals(getSelectedExtra(questionIndex))) {
                            InputFilter[] fArray = new InputFilter[1];
                            fArray[0] = new InputFilter.LengthFilter(20);
                            // The length filter replaces any earlier filters on this field.
                            mAnswerText[questionIndex].setFilters(fArray);
                            mAnswerText[questionIndex].setInputType(InputType.TYPE_CLASS_NUMBER);
                        } else {
            				mAnswerText[questionIndex].setKeyListener(new TextKeyListener(
            						TextKeyListener.Capitalize.SENTENCES, false));
            			}
            		}
            	    
            	    // Unlike the range path, remembered text is restored on every call, not only
            	    // before the first load.
            	    String answer;
                    int answerDataType;                	
                    // The bundle's first-question values are read here whatever the question index
                    // is.
                    if (savedInstanceState != null) {
                        answer = savedInstanceState.getString(SELECTED_ANSWER);
                        answerDataType = savedInstanceState.getInt(SELECTED_QUESTION_TYPE);
                    } else {
                        String type = getIntent().getStringExtra(KEY_REMEMBER_TYPE);                    
                        answer = getRememberAnswer(type, questionIndex);
                        answerDataType = getRememberQuestiontType(type, questionIndex);
                    }
                    // A stored type different from the current one means the text belongs to
                    // another question, so the field is cleared.
                    if (answerDataType != getQuestionDataType(questionIndex)) {
                        mAnswerText[questionIndex].setText("");
                    } else {
                        mAnswerText[questionIndex].setText(answer);
                    }
            		
                    // The previous lookup cursor is closed before initLookupData opens a new one
                    // for this question.
                    cleanUpLU(questionIndex);
                    initLookupData(questionIndex);            		
            		
            	    // Forces the keyboard open for typing the text answer.
            	    InputMethodManager inputManager = (InputMethodManager)
            	            this.getSystemService(Context.INPUT_METHOD_SERVICE); 
            	    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
            	    		InputMethodManager.HIDE_IMPLICIT_ONLY);
            	} else if (answerType == ANSWER_DATATYPE_DROPDOWN) {
                    if (questionIndex == FIRST_Q) {
            			findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);
            			findViewById(R.id.search_answer_dropdown_container).setVisibility(View.VISIBLE);
            			findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);
	            	} else {
	            		findViewById(R.id.search_answer_text_container2).setVisibility(View.GONE);
            			findViewById(R.id.search_answer_dropdown_container2).setVisibility(View.VISIBLE);
            			findViewById(R.id.search_answer_fromto_container2).setVisibility(View.GONE);
	            	}
                    
                    // The answer list depends on the data type and, for media, the control type.
                    List<FormInstance> ltApdater = getDropdownDataAnswer(
                            questionName, questionType, questionControlType, questionIndex);
                    if (ltApdater.size() > 0) {
                        // Each question has its own answer dropdown.
                        FormInstanceSpinner dataSpinner = 
                                (FormInstanceSpinner) findViewById(R.id.search_answer_dropdown);
                        if (questionIndex == SECOND_Q) {
                            dataSpinner = (FormInstanceSpinner) findViewById(R.id.search_answer_dropdown2);
                        }
                        
                        // The layout with a separator is used for the list entries.
                        FormInstanceAdapter dataAdapter = new FormInstanceAdapter(this, 
                                R.layout.simple_list_item_with_separator, android.R.id.text1, ltApdater);
                        
                        dataSpinner.setSuggestionSource(
                                getString(R.string.search_condition_select_answer), dataAdapter);
                        
                        // Index 0 is the All entry, used when no stored value matches.
                        int indexToSelect = 0;
            			if (savedInstanceState != null) {
            			    // The saved answer is the stored value of the chosen item.
            			    indexToSelect = searchApdapterByAnswer(savedInstanceState.getString(SELECTED_ANSWER), 
            			            (FormInstanceAdapter) dataSpinner.getApdater());
            			} else {
                            // Read from preferences on every call, as in the text branch.
                            String remeberType = getIntent().
                            		getStringExtra(KEY_REMEMBER_TYPE);
                            String selectedAnswer = getRememberAnswer(remeberType, questionIndex);                            
                            indexToSelect = searchApdapterByAnswer(selectedAnswer, 
                                    (FormInstanceAdapter) dataSpinner.getApdater());
            			}
                        // Selected before the listener is attached, so restoring never triggers
                        // the separator check.
                        dataSpinner.setSelectedIndex(indexToSelect);
                        final FormInstanceSpinner dataSpinner2 = dataSpinner;
                        
	                    // The view is looked up again on each change, using the final
	                    // questionIndex.
	                    dataSpinner2.setOnItemSpinnerChangeListener(new OnItemSpinnerChangeListener() {
	                        @Override
	                        public void OnChange(Object sender) {
	                            FormInstanceSpinner dataSpinner = 
	                                    (FormInstanceSpinner) findViewById(R.id.search_answer_dropdown);
	                            if (questionIndex == SECOND_Q) {
	                            	dataSpinner = 
		                                    (FormInstanceSpinner) findViewById(R.id.search_answer_dropdown2);
	                            }
	                            
	                            // the separator item cannot be selected
	                            if (dataSpinner.getSelectedItem().getViewData().equals(ANSWER_SEPARATOR)) {
	                                // The separator is only a divider, so choosing it reverts to
	                                // the All entry.
	                                dataSpinner.setSelectedIndex(0);                                
	                            }                            
	                        }
	                    });
                    }
                    
                    InputMethodManager inputManager = (InputMethodManager)
                            this.getSystemService(Context.INPUT_METHOD_SERVICE); 
                    inputManager.hideSoftInputFromWindow(
                            mAnswerText[questionIndex].getWindowToken(), 0);
            	}
            } else {
            	// No question selected: every input is hidden and the placeholder shows.
            	if (questionIndex == FIRST_Q) {
        			findViewById(R.id.search_answer_text_container).setVisibility(View.GONE);            			
        			findViewById(R.id.search_answer_dropdown_container).setVisibility(View.GONE);
        			findViewById(R.id.search_answer_fromto_container).setVisibility(View.GONE);
        			findViewById(R.id.search_answer_empty).setVisibility(View.VISIBLE);
            	} else {
            		findViewById(R.id.search_answer_text_container2).setVisibility(View.GONE);            			
        			findViewById(R.id.search_answer_dropdown_container2).setVisibility(View.GONE);
        			findViewById(R.id.search_answer_fromto_container2).setVisibility(View.GONE);
        			findViewById(R.id.search_answer_empty2).setVisibility(View.VISIBLE);
            	}
                // The keyboard is dismissed since nothing can be typed.
                InputMethodManager inputManager = (InputMethodManager)
                        this.getSystemService(Context.INPUT_METHOD_SERVICE); 
                inputManager.hideSoftInputFromWindow(
                        mAnswerText[questionIndex].getWindowToken(), 0);
            }
        }
    }
    
    /**
     * Returns the first entry whose project id equals id, or 0 when none does; id must not be
     * null.
     */
    private int searchApdapterByProjectId(String id, FormInstanceAdapter dataAdapter) {
    	int ret = 0;
    	for (int i = 0; i < dataAdapter.getCount(); ++i) {
    		if (id.equals(dataAdapter.getItem(i).getProjectId())) {
    			ret = i;
    			break;
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Returns the first entry whose form key equals id, or 0 when none does.
     */
    private int searchApdapterByFormId(String id, FormInstanceAdapter dataAdapter) {
    	int ret = 0;
    	for (int i = 0; i < dataAdapter.getCount(); ++i) {
    		if (id.equals(dataAdapter.getItem(i).getFormKey())) {
    			ret = i;
    			break;
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Extra questions are matched by their display name in the adapter. Other questions are
     * matched by element name through mQuestionList.
     */
    private int searchApdapterByQuestion(String id, FormInstanceAdapter dataAdapter) {
    	// 0 is the blank entry and the fallback when nothing matches.
    	int ret = 0;
    	boolean isFound = false;
    	
    	// try with extra questions
    	for (int i = 0; i < extraQuestions.length; ++i) {
    	    // Extra keys such as "@nickname" are matched through their display name in the list.
    	    if (extraQuestions[i][1].equals(id)) {
    	        for (int j = 0; j < dataAdapter.getCount(); ++j) {
    	            if (extraQuestions[i][0].equals(dataAdapter.getItem(j).getViewData())) {
    	                ret = j;
    	                break;
    	            }
    	        }
    	        // A key that is an extra stops the search here, even when its entry was filtered
    	        // out and nothing was found.
    	        isFound = true;
    	        break;
    	    }
    	}
    	
    	// Form questions are matched by element name, looked up for each entry's displayed text.
    	if (!isFound) {
            for (int i = 0; i < dataAdapter.getCount(); ++i) {
                if (id.equals(mQuestionList.get(dataAdapter.getItem(i).getViewData()))) {
                    ret = i;
                    break;
                }
            }
    	}
    	Log.i(t, "searchApdapterByQuestion " + id + ", ret:" + ret);
    	
    	return ret;
    }
    
    /**
     * Returns the first entry whose stored value equals answer, or 0 (All) when none does.
     */
    private int searchApdapterByAnswer(String answer, FormInstanceAdapter dataAdapter) {
        int ret = 0;
        for (int i = 0; i < dataAdapter.getCount(); ++i) {
            if (answer.equals((String)dataAdapter.getItem(i).getObjectViewData())) {
                ret = i;
                break;
            }
        }       
        
        return ret;
    }
    
    /**
     * Builds one project entry per distinct project id, labelled and sorted by project name. An
     * All entry with only its label set is added when more than one project exists. The caller
     * sorts the adapter.
     */
    private List<FormInstance> parseProjectByInstanceRecords(List<FormInstance> rawRecords) {
    	List<FormInstance> ret = new ArrayList<FormInstance>();
    	Hashtable<String, FormInstance> lt = new Hashtable<String, FormInstance>();
    	for (int i = 0; i < rawRecords.size(); ++i) {
    		// The first record seen for a project id is the one kept.
    		if (!lt.containsKey(rawRecords.get(i).getProjectId())) {
    			// Cloned so changing its display data leaves arrFormInstance as it was.
    			FormInstance fInstance = rawRecords.get(i).clone();
    			fInstance.setViewData(fInstance.getProjectName());
    			// Lower-case sort data makes name ordering ignore case.
    			fInstance.setSortData(fInstance.getProjectName().toLowerCase());
    			lt.put(fInstance.getProjectId(), fInstance);
    		}
    	}
    	
    	// Example: records from two projects give three entries, All plus one per project; a
    	// single project gives just that project.
    	if (lt.size() > 1) {
    		FormInstance fInstance = new FormInstance();
        	fInstance.setViewData(getString(R.string.search_condition_all));
        	ret.add(fInstance);
    	}
    	
    	// Hashtable order is not fixed, which is why callers sort the adapter.
    	for (String key : lt.keySet()) {
            FormInstance fi = lt.get(key);            
    		ret.add(fi);
    	}
    	return ret;
    }
    
    /**
     * The order is blank entry, extra questions, then form questions.
     */
    private List<FormInstance> parseQuestionByInstanceRecords(Vector<String> rawRecords, int questionIndex) {
        // This blank entry is index 0, the fallback of every search method.
        List<FormInstance> ret = new ArrayList<FormInstance>();
        FormInstance fInstance = new FormInstance();
        fInstance.setViewData("");
        ret.add(fInstance);
        
        // add special questions
        for (int i = 0; i < extraQuestions.length; ++i) {
            // Extra questions come before form questions.
            fInstance = new FormInstance();
            fInstance.setViewData(extraQuestions[i][0]);
            ret.add(fInstance);
        }
        
        // Form questions keep the order getQuestionList produced.
        Enumeration<String> elements = rawRecords.elements();
        while (elements.hasMoreElements()) {
        	fInstance = new FormInstance();
        	
            fInstance.setViewData(elements.nextElement());
            ret.add(fInstance);
        }        
        return ret;
    }
    
    /**
     * Builds the form entries for a project: with projectId "" every record's form is listed,
     * otherwise only forms of that project. Labels come from the form-name cache, falling back to
     * the record's own name. A blank leading entry always comes first.
     */
    private List<FormInstance> parseFormByInstanceRecords(String projectId, 
    		List<FormInstance> rawRecords) {
    	List<FormInstance> ret = new ArrayList<FormInstance>();
    	Hashtable<String, FormInstance> lt = new Hashtable<String, FormInstance>();
    	for (int i = 0; i < rawRecords.size(); ++i) {
    		// With no project filter, a later record for the same form key replaces the earlier
    		// one.
    		if (projectId.equals("")) {
    			FormInstance fInstance = rawRecords.get(i).clone();
    	    	String formName = getFormNameById(fInstance.getFormKey());
    	    	if (!formName.equals("")) {
    	    		fInstance.setViewData(formName);    	
    	    	} else {
    	    		fInstance.setViewData(fInstance.getFormName());
    	    	}
    	    	fInstance.setSortData(fInstance.getViewData().toLowerCase());
    	    	// Keyed by form key, so each form appears once.
    	    	lt.put(fInstance.getFormKey(), fInstance);
    		} else {
    			// With a project filter, the first record for each form key is kept.
    			if (!lt.containsKey(rawRecords.get(i).getFormKey())) {
    				// add only same projectId
    				if (projectId.equals(rawRecords.get(i).getProjectId())) {
    					FormInstance fInstance = rawRecords.get(i).clone();
    			    	String formName = getFormNameById(fInstance.getFormKey());
    			    	if (!formName.equals("")) {
    			    		fInstance.setViewData(formName);    	
    			    	} else {
    			    		fInstance.setViewData(fInstance.getFormName());
    			    	}
    			    	fInstance.setSortData(fInstance.getViewData().toLowerCase());
    			    	lt.put(fInstance.getFormKey(), fInstance);
    				}    				
    			}
    		}
    	}
    	
    	// A new FormInstance with only its label set, placed first.
    	FormInstance fInstance = new FormInstance();
    	if (lt.size() <= 0) {
    		fInstance.setViewData("");
    	}
    	ret.add(fInstance);
    	// Hashtable order is not fixed, so callers sort the adapter.
    	for (String key : lt.keySet()) {
            FormInstance fi = lt.get(key);            
    		ret.add(fi);
    	}
    	return ret;
    }
    
    /**
     * Returns the path column of the cursor's current row for the given form id, or "" when the
     * query returns no rows.
     */
    private String getFormPathFromDB(String formId) {
    	String ret = "";
    	FileDbAdapter fda = new FileDbAdapter(this);
    	fda.openReadOnly();
    	Cursor cs = null;
    	try {    		
    		cs = fda.fetchFormByFormId(formId);
    		// A row count of zero leaves the result "".
    		if (cs.getCount() > 0) {
    			ret = cs.getString(cs.getColumnIndex("path"));
    		}
    	} finally {
    		// The nested finally closes the database even if closing the cursor throws.
    		try {
    			if (cs != null) {
    				cs.close();
    			}
    		} finally {
    			fda.closeReadOnly();
    		}
    	}
    	
    	return ret;
    }
    
    /**
     * Cache of form key to form name, filled once in onCreate by getAllFormName.
     */
    Hashtable<String, String> mFormNameList = new Hashtable<String, String>();
    
    /**
     * Returns "" for keys not in the cache, which makes parseFormByInstanceRecords use the
     * record's own name.
     */
    private String getFormNameById(String id) {
    	String ret = "";
    	
    	if (mFormNameList.get(id) != null) {
    		ret = mFormNameList.get(id);
    	}
    	
    	return ret;
    }
    
    /**
     * Reads every form key and name into mFormNameList; when a key repeats, the first name read is
     * kept.
     */
    private void getAllFormName() {
    	FileDbAdapter fda = new FileDbAdapter(this);
    	fda.openReadOnly();
    	Cursor cs = null;
    	try {    		
    		cs = fda.fetchAllFormName();
    		// The cursor is managed only while it is read, then released and closed in finally.
    		startManagingCursor(cs);
    		while (!cs.isAfterLast()) {
    			String key = cs.getString(cs.getColumnIndex("form_key"));
    			String name = cs.getString(cs.getColumnIndex("form_name"));
    			// Only the first name for each key is stored.
    			if (mFormNameList.get(key) == null) {
    				mFormNameList.put(key, name);
    			}
    			cs.moveToNext();
    		}
    		stopManagingCursor(cs);
    	} finally {
    		try {
    			if (cs != null && !cs.isClosed()) {
    				cs.close();
    			}
    		} finally {
    			fda.closeReadOnly();
    		}
    	}
    }
    
    /**
     * Runs after onCreate has built the widgets; for a first question with time or date-time
     * widgets it writes the saved from and to values into the model again and rebuilds those two
     * widgets so they show them.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Date questions also use DateTimeWidget, so they take this path too.
		if (mAnswerFrom[FIRST_Q] instanceof TimeWidget || mAnswerFrom[FIRST_Q] instanceof DateTimeWidget) {
			FormInstance selectedQuestion = mQuestionSpinners[FIRST_Q].getSelectedItem();
        	FormIndex selectedQuestionIndex = mQuestionFormIndexList.get(selectedQuestion.getViewData());
        	IAnswerData[] answers = (IAnswerData[]) getFromToAnswerCondition(savedInstanceState, FIRST_Q);
        	// As in setFromToAnswerControls, each buildView must follow its own saveAnswer.
        	mFormEntryController.saveAnswer(getQuestionFormIndex(FIRST_Q), answers[0]);
        	mAnswerFrom[FIRST_Q].buildView(mFormEntryController.getModel().getQuestionPrompt(selectedQuestionIndex));	
        	mFormEntryController.saveAnswer(getQuestionFormIndex(FIRST_Q), answers[1]);
        	mAnswerTo[FIRST_Q].buildView(mFormEntryController.getModel().getQuestionPrompt(selectedQuestionIndex));
		}
	}
    
    /**
     * The first question's selection and answer are saved at the top level. In get mode the
     * second question's are saved in a nested bundle under the same keys.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		// The first question's values go at the top level; see the method comment for the second.
		super.onSaveInstanceState(outState);
		
		// Read straight from the view, so it is the first question's equals checkbox.
		boolean bEqualsChecked = ((CheckBox) findViewById(R.id.search_answer_equals_check)).isChecked();
		
		outState.putInt(SELECTED_PROJECT, mProjectSpinner.getSelectedIndex());
		outState.putInt(SELECTED_FORM, mFormSpinner.getSelectedIndex());
		outState.putInt(SELECTED_QUESTION, mQuestionSpinners[FIRST_Q].getSelectedIndex());
		outState.putInt(SELECTED_QUESTION_TYPE, getQuestionDataType(FIRST_Q));
		outState.putString(SELECTED_ANSWER, getAnswerCondition(FIRST_Q));
		outState.putBoolean(SELECTED_ANSWER_EQUALS, bEqualsChecked);
		outState.putString(LOADING_QUESTION_ERR, mLoadingQuestionErr);
		// In other modes no nested bundle is written and the second question restores nothing.
		if (isSupportedSecondQuestion()) {
			Bundle secondState = new Bundle();
			secondState.putInt(SELECTED_QUESTION, mQuestionSpinners[SECOND_Q].getSelectedIndex());
			secondState.putInt(SELECTED_QUESTION_TYPE, getQuestionDataType(SECOND_Q));
			secondState.putString(SELECTED_ANSWER, getAnswerCondition(SECOND_Q));
			secondState.putBoolean(SELECTED_ANSWER_EQUALS, mEqualsCheck[SECOND_Q].isChecked());
			outState.putBundle(SELECTED_SECOND_QUESTION, secondState);
		}
		// Saved only once a barcode button has been pressed.
		if (mCurrentBarcodeBtn != null) {
			outState.putInt(SELECTED_BARCODE_BTN, mCurrentBarcodeBtn.getId());
		}
		// The cast expects arrFormInstance to be an ArrayList; every loader in this class creates
		// one.
		outState.putParcelableArrayList(PROJECT_RECORDS, (ArrayList<? extends Parcelable>) arrFormInstance);

		// Measures the finished bundle; getBundleSizeInBytes logs the size.
		int sizeInBytes = getBundleSizeInBytes(outState);
	}
    
    /**
     * Returns the number of bytes the bundle takes when written into a Parcel; the Parcel is
     * recycled before returning.
     */
    public int getBundleSizeInBytes(Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        parcel.writeValue(bundle);
        // marshall returns the Parcel's raw bytes, whose length is the size.
        byte[] bytes = parcel.marshall();
        parcel.recycle();

        int size = bytes.length;
        Log.i(t, "getBundleSizeInBytes " + size);

        return size;
    }
	
	/**
	 * Applies the app language first, then handles results. Scanner results clear the parent's
	 * refresh flag even when cancelled; list activities pass their result up and close this
	 * screen; scan data is written into the answer field of the question whose barcode button was
	 * pressed.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Sets the language before super runs and before any resource string is read.
		doFormsActivity.setLocalLanguage(this);
        super.onActivityResult(requestCode, resultCode, intent);
        
        // barcode request codes: 14 for the PDF417 scanner, 2 for other scanners
        if ((requestCode == 14 
        		|| requestCode == 2)
        		&& getParent() instanceof NavBarStyleMainActivity) {
        	((NavBarStyleMainActivity)getParent()).setNeedRefreshAllTab(false);
        }
        
        // A cancelled result changes nothing else.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        // Request code 1 is the get list, 3 and 4 the view and dispatch lists, 2 and 14 the
        // scanners started by captureBarcode.
        switch (requestCode) {
	        case GET_DATA_LIST_ACTIVITY: {
	        	// The list activity's result intent is passed on unchanged to whoever started this
	        	// one.
	        	this.setResult(RESULT_OK, intent);
	        	finish();
	        	break;
	        }
	        case VIEW_DATA_LIST_ACTIVITY:
	        case DISPATCH_LIST_ACTIVITY: {
	        	this.setResult(RESULT_OK, intent);
	        	finish();
				break;
			}
    		case 2:
    		case 14: {
    			// Code 14 results are read through CommonUtils.getPDF417Data; others through the
    			// SCAN_RESULT extra.
    			String sn;
    			if (14 == requestCode) {
    				sn = CommonUtils.getInstance().getPDF417Data(intent);
    			} else {
    				sn = intent.getStringExtra("SCAN_RESULT");
    			}
        		
    		    // Defaults to the first question; a different button id switches to the second.
    		    FormIndex formIndex = getQuestionFormIndex(FIRST_Q);
    		    AutoCompleteTextView answerField = (AutoCompleteTextView) findViewById(R.id.search_answer);
    		    // mCurrentBarcodeBtn must not be null here; it is set on click or restored from
    		    // the saved bundle.
    		    if (R.id.search_barcode_btn != mCurrentBarcodeBtn.getId()) {
    		        formIndex = getQuestionFormIndex(SECOND_Q);
    		        answerField = (AutoCompleteTextView) findViewById(R.id.search_answer2);
    		    }    		    
    		    // With a form question the scan is checked against the prompt's number-input
    		    // setting.
    		    if (formIndex != null) {
                    FormEntryPrompt q = mFormEntryController.getModel().getQuestionPrompt(formIndex);
                    // When isValidNumber returns non-zero for the scan and the question takes
                    // number input, a toast is shown and the field stays as it was.
                    if (CommonUtils.getInstance().isValidNumber(sn) != 0
							&& mFormEntryController.getModel().getQuestionPrompt(formIndex).isNumberInput()) {
						CommonUtils.getInstance().showCustomToast(SearchActivity.this, 
								new Toast(SearchActivity.this), 
								q.getLongText() + ":" + getResources().getString(R.string.barcode_constraint_number_only));
						return;
					}                    
                    answerField.setText(sn);
                    answerField.requestFocus();
                } else {
                    // Extra questions take any scan text as it is.
                    answerField.setText(sn);
                    answerField.requestFocus();
                }
    			break;
    		}
        }
    }
	
	/**
	 * Hides the keyboard from the text field and any existing range widgets of one question; null
	 * views are skipped.
	 */
	private void hideSoftKeyboard(int index) {
		InputMethodManager inputManager = (InputMethodManager)
				SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mAnswerText[index] != null) {
			inputManager.hideSoftInputFromWindow(
					mAnswerText[index].getWindowToken(), 0);
		}
		if (mAnswerEquals[index] != null) {
			inputManager.hideSoftInputFromWindow(
					((View) mAnswerEquals[index]).getWindowToken(), 0);
		}
		if (mAnswerFrom[index] != null) {
			inputManager.hideSoftInputFromWindow(
					((View) mAnswerFrom[index]).getWindowToken(), 0);
		}
		if (mAnswerTo[index] != null) {
			inputManager.hideSoftInputFromWindow(
					((View) mAnswerTo[index]).getWindowToken(), 0);
		}
	}
	
	/**
	 * Serialises the filter as one filter element whose attributes are project_id, form_id,
	 * question, questiontype, answer and encrypted, for example answer "5$10" with questiontype 2
	 * and encrypted false. Serializer errors are rethrown unchecked.
	 */
	private String writeFilterXml(String projectId, String formId, String question, 
			int questionDataType, String answer, boolean encryptedField) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			// The document is built in memory and returned as a string.
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "filter");
			serializer.attribute("", "project_id", projectId);
			serializer.attribute("", "form_id", formId);
			// getQuestionCondition gives null for the blank question, which is written as an empty
			// attribute.
			if (question == null) {
				question = "";
			}
			serializer.attribute("", "question", question);
			serializer.attribute("", "questiontype", String.valueOf(questionDataType));
			serializer.attribute("", "answer", answer);
			serializer.attribute("", "encrypted", String.valueOf(encryptedField));
			serializer.endTag("", "filter");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
    
	/**
	 * Saves or clears the search in the SharedPreferences file named after the mode. Remembering
	 * stores both questions, their answers, types, equals flags, calculation radio ids and the
	 * action; not remembering writes blank defaults. Get mode also mirrors the action into the
	 * default preferences. The date range and KEY_ACTION_CONDITION are written last, and one
	 * commit saves the mode file.
	 */
	private void rememberConditions(String fileName, boolean isRemember) {
		// The mode value, such as KEY_REMEMBER_GET_TYPE, is also the preferences file name, so
		// each mode remembers its own search.
		SharedPreferences settings = getSharedPreferences(fileName, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_REMEMBER_CHECK, isRemember);		
		// The literal keys match the KEY_REMEMBER_* constants read back by the getRemember
		// methods.
		if (isRemember) {
			editor.putString("rememberproject", getProjectCondition());
			editor.putString("rememberform", getFormCondition());
			editor.putString("rememberquestion", getQuestionCondition(FIRST_Q));
			editor.putString("rememberanswer", getAnswerCondition(FIRST_Q));
			editor.putInt("rememberanswertype", getQuestionDataType(FIRST_Q));
			editor.putBoolean("rememberanswerequals", mEqualsCheck[FIRST_Q].isChecked());
			// getCheckedRadioButtonId returns -1 when nothing is checked; onCreate then falls back
			// to the number button.
			editor.putInt("remembercalculationtype", mCalculationType[FIRST_Q].getCheckedRadioButtonId());
	        
	        // second question
	        editor.putString("rememberquestion2", getQuestionCondition(SECOND_Q));
            editor.putString("rememberanswer2", getAnswerCondition(SECOND_Q));
            editor.putInt("rememberanswertype2", getQuestionDataType(SECOND_Q));
            editor.putBoolean("rememberanswerequals2", mEqualsCheck[SECOND_Q].isChecked());
            // The second question is saved in every mode, though only get mode reads it back.
            editor.putInt("remembercalculationtype2", mCalculationType[SECOND_Q].getCheckedRadioButtonId());
			
			editor.putInt("rememberaction", getActionCondition());
		} else {
			// Blank values make the next visit start with nothing selected.
			editor.putString("rememberproject", "");
			editor.putString("rememberform", "");
			editor.putString("rememberquestion", "");  
			editor.putString("rememberanswer", "");
			editor.putInt("rememberanswertype", 0);
			editor.putBoolean("rememberanswerequals", false);
			// Clearing stores the number button id, which onCreate then checks.
			editor.putInt("remembercalculationtype", R.id.calculation_type_number);
			
			// second question
			editor.putString("rememberquestion2", ""); 
            editor.putString("rememberanswer2", "");
            editor.putInt("rememberanswertype2", 0);
            editor.putBoolean("rememberanswerequals2", false);
            editor.putInt("remembercalculationtype2", R.id.calculation_type_number2);
			
			editor.putInt("rememberaction", 0);
		}
		
		// The action is mirrored as its value string from retrieve_action_values, so the index
		// must stay in step with that array.
		if (fileName.equals(KEY_REMEMBER_GET_TYPE)) {
			SharedPreferences defaultSettings = 
					PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor defaultEditor = defaultSettings.edit();
			
			// Example: index 1 stores the second value of the array under assRetrieveAction.
			String[] values = getResources().getStringArray(R.array.retrieve_action_values);
        	List<String> valueList = Arrays.asList(values);
        	
			if (isRemember) {
				Log.i(t, "rememberConditions action:" + valueList.get(getActionCondition()));
				// getRememberAction turns this value back into an index.
				defaultEditor.putString("assRetrieveAction", 
						valueList.get(getActionCondition()));
			} else {
				// Without remembering, the action goes back to the backup value, or to the first
				// array value when no backup exists.
				String prevAction = defaultSettings.getString(
						"assRetrieveActionBak", 
						values[0]);
				Log.i(t, "rememberConditions action:" + prevAction);
				defaultEditor.putString("assRetrieveAction", prevAction);
			}
			defaultEditor.commit();
		}
		
		// Writes to the same editor, so the single commit below saves it too.
		rememberDateRange(editor, isRemember);
		
		// Written whether or not remembering is on, so isSubmitAsNewRec always sees the action of
		// the latest search.
		editor.putInt(KEY_ACTION_CONDITION, getActionCondition());
		editor.commit();
	}
	
	/**
	 * Remembered project id, "" when none; searchApdapterByProjectId then selects index 0.
	 */
	private String getRememberProject(String fileName) {
		String ret = "";
		SharedPreferences settings = getSharedPreferences(fileName, 0);
		ret = settings.getString("rememberproject", "");
		return ret;
	}
	
	private String getRememberForm(String fileName) {
		String ret = "";
		SharedPreferences settings = getSharedPreferences(fileName, 0);
		ret = settings.getString("rememberform", "");
		return ret;
	}
	
	/**
	 * Remembered element name or extra key of either question, "" when none.
	 */
	private String getRememberQuestion(String fileName, int questionIndex) {
		String ret = "";
		SharedPreferences settings = getSharedPreferences(fileName, 0);
		
		if (questionIndex == FIRST_Q) {
		    ret = settings.getString("rememberquestion", "");
		} else {
		    ret = settings.getString("rememberquestion2", "");
		}
		return ret;
	}
	
	/**
	 * Remembered data type of either question's answer, 0 when none; setAnswerCondition and
	 * getFromToAnswerCondition discard remembered answers whose type differs from the current
	 * question's.
	 */
	private int getRememberQuestiontType(String fileName, int questionIndex) {
		int ret = 0;
		SharedPreferences settings = getSharedPreferences(fileName, 0);
		if (questionIndex == FIRST_Q) {
		    ret = settings.getInt("rememberanswertype", 0);
        } else {
            ret = settings.getInt("rememberanswertype2", 0);
        }
		return ret;
	}
	
	/**
	 * Remembered equals flag of either question, false when none.
	 */
	private boolean getRememberQuestiontAnswerCheckEquals(String fileName, int questionIndex) {
		boolean ret = false;
		SharedPreferences settings = getSharedPreferences(fileName, 0);
		if (questionIndex == FIRST_Q) {
		    ret = settings.getBoolean("rememberanswerequals", false);
        } else {
            ret = settings.getBoolean("rememberanswerequals2", false);
        }		
		return ret;
	}
	
	/**
	 * Whether the remember checkbox was on at the last search in this mode.
	 */
	private boolean getRememberCheck(String fileName) {
		boolean ret = false;
		SharedPreferences settings = getSharedPreferences(fileName, 0);
		// Uses the same key as KEY_REMEMBER_CHECK.
		ret = settings.getBoolean("remembercheck", false);
		return ret;
	}
	
	/**
	 * Remembered answer string of either question in the form written by getAnswerCondition, ""
	 * when none.
	 */
	private String getRememberAnswer(String fileName, int questionIndex) {
		String ret = "";
		SharedPreferences settings = getSharedPreferences(fileName, 0);
		if (questionIndex == FIRST_Q) {
		    ret = settings.getString("rememberanswer", "");
        } else {
            ret = settings.getString("rememberanswer2", "");
        }		
		return ret;
	}
	
	/**
	 * Remembered calculation radio id for either question; the default is that question's number
	 * button id.
	 */
	private int getRememberCalculationType(String fileName, int questionIndex) {
		int ret = 0;
		SharedPreferences settings = getSharedPreferences(fileName, 0);
		if (questionIndex == FIRST_Q) {
		    ret = settings.getInt("remembercalculationtype", R.id.calculation_type_number);
        } else {
            ret = settings.getInt("remembercalculationtype2", R.id.calculation_type_number2);
        }		
		return ret;
	}

	/**
	 * Called when the form loader task has finished.
	 */
	@Override 
	public void loadingComplete(Object data) {
		// Cleared first, so any failed load leaves no controller from an earlier form.
		mFormEntryController = null;
		// Integer, Error and Exception results each show an error panel; a FormEntryController
		// shows the question rows and fills the lists.
		if (data instanceof Integer) {
			// an int usually means a failure during loading
			mFormLoaderTask = null;
			showQuestionProgress(true, "Form too complicated");
		} else if (data instanceof Error) {
            showQuestionProgress(true, "Loading question error (1)");
        } else if (data instanceof Exception) {
            showQuestionProgress(true, "Loading question error (2)");
        } else if (data instanceof FormEntryController) {
			// The form is kept in the static field that all prompt lookups use.
			mFormEntryController = (FormEntryController) data;
			// Unreachable with a non-null result, since instanceof already rejected null.
			if (mFormEntryController == null) {
                showQuestionProgress(true, "Loading question error (3)");
            } else {
                // Rows are shown before the lists are filled, so the second question's rows appear
                // in get mode.
                setQuestionAnswerVisibility(View.VISIBLE);
                updateQuestionList(null);
                showQuestionProgress(false, null);
            }
		}
	}
	
	/**
	 * Returns every element of the form instance mapped to its slash path from the root and logs
	 * each path and value. Example: a question q1 inside group g under root data maps to
	 * "/data/g/q1".
	 */
	public Hashtable<TreeElement, String> getPopulateTreeElements(FormDef formDef) {
		TreeElement root = formDef.getInstance().getRoot();
		Hashtable<TreeElement, String> hTElements = new Hashtable<TreeElement, String>();
		
		Log.i(t, "getFlatTreeElements root : " + root.getName());		
		// The root's own path is "/" plus its name; children add "/" and their names.
		getFlatTreeElements(hTElements, root, "/" +root.getName());
		
		// Iterating only logs; the table is returned as built.
		Enumeration<TreeElement> keys = hTElements.keys();
		while (keys.hasMoreElements()) {
			TreeElement node = keys.nextElement();
			Log.i(t, "getFlatTreeElements key: " + hTElements.get(node) + 
					", value: " + node.getValue());
		}
		
		return hTElements;
	}
	
	/**
	 * Depth-first walk: every child gets context plus "/name", and childable nodes recurse with
	 * that path as the new context.
	 */
	private void getFlatTreeElements(Hashtable<TreeElement, String> hTElements, 
			TreeElement root, String context) {
		for (int i = 0; i < root.getNumChildren(); ++i) {
			TreeElement node = root.getChildAt(i);			
			// An element reached twice would keep only its last path.
			hTElements.put(node, context + "/" + node.getName());
			// Only childable nodes are descended into.
			if (node.isChildable()) {
				getFlatTreeElements(hTElements, node, context + "/" + node.getName());
			}
		}		
		
	}

	/**
	 * Display loading progress
	 */
	private void showQuestionProgress(boolean isVisible, String errMessage) {
		// Visible without a message shows the spinner and the loading text; with a message the bar
		// is hidden and the text replaced by it.
		if (isVisible) {
			findViewById(R.id.search_question_progress).setVisibility(View.VISIBLE);
			if (errMessage == null) {
				// reset
				findViewById(R.id.search_question_progress_bar).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.search_question_progress_text)).
						setText(getResources().getString(R.string.search_condition_question_loading));
			} else {
				// show error and hide bar
				mLoadingQuestionErr = errMessage;
				((TextView) findViewById(R.id.search_question_progress_text)).
				setText(errMessage);
				// The error message is kept in mLoadingQuestionErr so it survives recreation.
				findViewById(R.id.search_question_progress_bar).setVisibility(View.GONE);
			}
		} else {
			// Hiding also forgets the error, so a later save stores none.
			mLoadingQuestionErr = null;
			findViewById(R.id.search_question_progress).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Display loading progress
	 */
	private void showProjectProgress(boolean isVisible, String errMessage) {
		// Swaps the project spinner for a progress or error panel, and back when hidden.
		if (isVisible) {
			findViewById(R.id.search_project_progress).setVisibility(View.VISIBLE);
			// The spinner stays hidden while loading or after an error.
			findViewById(R.id.search_project).setVisibility(View.GONE);
			if (errMessage == null) {
				// reset
				findViewById(R.id.search_project_progress_bar).setVisibility(View.VISIBLE);
			} else {
				// show error and hide bar
				((TextView) findViewById(R.id.search_project_progress_text)).
					setText(errMessage);
				findViewById(R.id.search_project_progress_bar).setVisibility(View.GONE);
			}
		} else {
			findViewById(R.id.search_project_progress).setVisibility(View.GONE);
			findViewById(R.id.search_project).setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Reattaches the listener to a loader kept across recreation and shows the loading panel when
     * it is still running.
     */
    @Override
	protected void onResume() {
		super.onResume();
		
		try {            
			// reattach to a running loader task
			if (mFormLoaderTask != null) {
                // The activity that started the task may be gone, so the current one becomes the
                // listener.
                mFormLoaderTask.setFormLoaderListener(this);
                // A finished task's result has already been delivered, so only the panel is
                // hidden.
                if (mFormLoaderTask.getStatus() == AsyncTask.Status.FINISHED) {
                    showQuestionProgress(false, null);
                } else {
                    showQuestionProgress(true, null);
                }
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Detaches the loader so its result cannot reach a destroyed activity, hides keyboards and
     * closes both lookup cursors.
     */
    @Override
	protected void onDestroy() {
		Log.i(t, "onDestroy");
		
		// The task itself keeps running; only its listener is removed.
		if (mFormLoaderTask != null) {
            mFormLoaderTask.setFormLoaderListener(null);
        }
		
		// Both questions are cleaned, even in modes that never set up the second.
		hideSoftKeyboard(FIRST_Q);
		cleanUpLU(FIRST_Q);
		hideSoftKeyboard(SECOND_Q);
        cleanUpLU(SECOND_Q);
		
		super.onDestroy();
	}
	
	/**
	 * Hides the keyboard from both text fields before the activity pauses; fields not yet bound
	 * are skipped.
	 */
	@Override
	protected void onPause() {
		if (mAnswerText[FIRST_Q] != null) {
			InputMethodManager inputManager = (InputMethodManager)
		    this.getSystemService(Context.INPUT_METHOD_SERVICE); 
		    inputManager.hideSoftInputFromWindow(mAnswerText[FIRST_Q].getWindowToken(), 0);
		}
		if (mAnswerText[SECOND_Q] != null) {
            InputMethodManager inputManager = (InputMethodManager)
            this.getSystemService(Context.INPUT_METHOD_SERVICE); 
            inputManager.hideSoftInputFromWindow(mAnswerText[SECOND_Q].getWindowToken(), 0);
        }
	    super.onPause();
	}
	
	/**
	 * Passes only an unfinished loader to the next instance; a finished or absent one gives null.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(t, "onRetainNonConfigurationInstance");
		// onCreate picks the returned task up through getLastNonConfigurationInstance.
		if ( mFormLoaderTask == null || mFormLoaderTask.getStatus() == AsyncTask.Status.FINISHED) {
			return null;
		} else {
			return mFormLoaderTask;
		}
	}
	
	/**
	 * Maps an instance file path to the form file to load, by mode. Dispatch swaps the extension
	 * for ".xmlorg", get uses the path unchanged, and view mode strips the timestamp suffix to
	 * find the form name. Any other mode, or a view form with no file found, gives null.
	 */
	private String getFormPathFromInstancePath(String instancePath) {
		String ret = null;
		String type = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
		// Example: "/d/job.xml" becomes "/d/job.xmlorg"; a path without a dot would make
		// lastIndexOf return -1 and substring throw.
		if (type.equals(KEY_REMEMBER_DISPATCH_TYPE)) {
			ret = instancePath;
			// Cuts the path just before its last dot and appends ".xmlorg".
			ret = ret.substring(0, 
					ret.lastIndexOf(".") + 1 - 1) + ".xmlorg";
		} else if (type.equals(KEY_REMEMBER_GET_TYPE)) {
			// Get mode's records already point at the form file.
			ret = instancePath;
		} else if (type.contains(KEY_REMEMBER_VIEW_TYPE)) {
			// Matches an underscore, digits in 4-2-2 groups with dashes, another underscore,
			// digits in 2-2-2 groups with dashes, then ".xml" at the end of the path.
			Pattern tp = Pattern.compile("\\_[0-9]{4}\\-[0-9]{2}\\-[0-9]{2}\\_[0-9]{2}\\-[0-9]{2}\\-[0-9]{2}\\.xml$");
			
			// Example: "/inst/Survey_<digits>_<digits>.xml" gives "/inst/Survey"; without a match
			// the whole path is returned.
			String projectPath = tp.split(instancePath)[0];
			
			// The text after the last slash is taken as the form's file name.
			String formPath = projectPath.substring(projectPath.lastIndexOf("/") + 1);
			// Three candidates are tried in order: the .xml form in FORMS_PATH, the instance's
			// .xmlorg copy, then the .xhtml form in FORMS_PATH.
			File formFileXml = new File(GlobalConstants.FORMS_PATH + "/" + formPath + ".xml");
			File formFileXhtml = new File(GlobalConstants.FORMS_PATH + "/" + formPath + ".xhtml");			
			// Built like the dispatch path, by cutting before the last dot.
			File formFileAlt = new File(instancePath.substring(0, 
					instancePath.lastIndexOf(".") + 1 - 1) + ".xmlorg");
			// The first existing file wins.
			if (formFileXml.exists()) {
				ret = formFileXml.getAbsolutePath();
			} else if (formFileAlt.exists()) {
				ret = formFileAlt.getAbsolutePath();
			} else if (formFileXhtml.exists()){
				ret = formFileXhtml.getAbsolutePath();
			}
			
		}
		
		// A null result reaches the loader task in loadQuestion.
		return ret;		
	}
	
	/**
	 * Builds a blank entry followed by one entry per stored question name, used before the form is
	 * loaded; no extra questions are added.
	 */
	private List<FormInstance> parseQuestionByInstanceRecords(String[] questionList) {
        List<FormInstance> ret = new ArrayList<FormInstance>();
        FormInstance fInstance = new FormInstance();
        fInstance.setViewData("");
        ret.add(fInstance);
        
        for (int i = 0; i < questionList.length; ++i) {
        	fInstance = new FormInstance();
            fInstance.setViewData(questionList[i]);
            ret.add(fInstance);            
        }        
        return ret;
    }
	
	/**
	 * Walks the loaded form from its start and returns the display names of questions offered for
	 * searching, refilling mQuestionList and mQuestionFormIndexList as it goes. It moves the
	 * controller's position and can add repeat instances to the form.
	 */
	public Vector<String> getQuestionList(FormEntryController fec) {
		mQuestionList.clear();
		mQuestionFormIndexList.clear();
		// Starting from the beginning index makes the walk visit every question once.
		fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		
		FormEntryModel formEntryModel = fec.getModel();
		Vector<String> questionsArray = new Vector<String>();
		
		// The first incrementIndex moves past the beginning index, so that index itself is never
		// processed.
		FormIndex fi = formEntryModel.getFormIndex();
		do {
			// The loop ends once the index moves past the form's last element.
			fi = formEntryModel.getForm().incrementIndex(fi);
			FormEntryCaption fec2 = formEntryModel.getCaptionPrompt(fi);
			// Only question events and new-repeat prompts are handled; other events are passed
			// over.
			int event = formEntryModel.getEvent(fi);  
			switch (event) {
			    case FormEntryController.EVENT_QUESTION:
			        FormEntryPrompt fep = formEntryModel.getQuestionPrompt(fi);
			        String questionName = fec2.getLongText();
			        // Questions without a caption, score summary controls and the listed data
			        // types are left out.
			        if (questionName != null 
			        		&& fep.getDataType() != 15
			        		&& fep.getDataType() != 16
			        		&& fep.getDataType() != 17
			        		&& !fep.isScoreSummaryControl()
			        		&& fep.getDataType() != 19
			        		&& fep.getDataType() != 22
			        		&& fep.getDataType() != -1) {
			        	// The template element supplies the element name stored in mQuestionList.
			        	TreeReference tr = formEntryModel.getForm().getChildInstanceRef(fi);
			        	TreeElement templateElement = formEntryModel.getForm().getInstance().getTemplatePath(tr);			        	
			        	// A question whose caption is empty uses its element name as display text.
			        	if (questionName.equals("")) {
			        	    questionName = templateElement.getName();
			        	}
			        	
			        	// Encrypted questions are listed only when CommonUtils allows viewing
			        	// encrypted fields for the account and AesUtilsIOS.isMFA is true.
			        	if (templateElement.isEncrypt()
			        	        && (!AesUtilsIOS.getInstance().isViewEncryptedFields(this, 
			        	                CommonUtils.getInstance().getMdtAccount(this)) || !AesUtilsIOS.getInstance().isMFA(this))) {
			        	    Log.i(t, "getQuestionList not add encrypt question: " + questionName);
			        	} else {
			        	    
			        	    // Score tables use their comment question text when QuestionView
			        	    // returns one.
			        	    if (fep.isScoreTable()) {
                                String scQuestionName = QuestionView.getScoreCardCommentQuestionText(this, formEntryModel, fi);
                                if (!scQuestionName.equals("")) {
                                    questionName = scQuestionName;
                                }
                            }
			        	    // HTML in the caption is reduced to plain text, which becomes the map
			        	    // key.
			        	    questionName = CommonUtils.getInstance().fromHtml(questionName).toString();
			        	    
			        	    // resolve duplication
                            if (!mQuestionList.containsKey(questionName)) {
                            } else {
                                // Later instances of a repeated question are skipped; "continue"
                                // goes straight to the loop condition.
                                if (fi.getInstanceIndex() > 0) {
                                    // skip a subsequent occurrence of repeat question
                                    Log.i(t, "getQuestionList questionName: continue due to existed" + questionName);
                                    continue;
                                } else {
                                    // A different question with the same text gets its data name
                                    // appended, so "Name" becomes "Name (dataName)" and both stay
                                    // selectable.
                                    questionName += " (" + fep.getDataName() + ")";
                                    Log.i(t, "getQuestionList questionName: add dataname due to duplicated: " + questionName);
                                }                                
                            }
                            // The list order follows the form's order.
                            questionsArray.add(questionName);
                            mQuestionList.put(questionName, templateElement.getName());
                            mQuestionFormIndexList.put(questionName, fi);			        	    			        	    
			        	}			        	
			        }
			        
			        break;

			    // A repeat group that has no instance yet is handled here.
			    case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
			        // Multiplicity 0 means no instance exists, so one is created and its questions
			        // are visited by the walk.
			        if (fec2.getMultiplicity() == 0) {
			            Log.i(t, "getQuestionList getMultiplicity: " + fec2.getMultiplicity());
			            // This adds the instance to the loaded form's data.
			            fec.newRepeat(fi);
			        }
			        break;	
			}
		} while (fi.isInForm());
		
		return questionsArray;
	}
	
	/**
	 * Reads every "form" file record, newest first, keeps only those CommonUtils allows to
	 * retrieve, stores them in arrFormInstance and then fills the spinners.
	 */
	private void loadProject(Bundle savedInstanceState, Intent intent) {
		// load data
		// local variables
		Cursor cs = null;
		FileDbAdapter fda = new FileDbAdapter(this);
		fda.openReadOnly();
		
				
		try {
			// The second argument is null and the third orders by createdate DESC.
			cs = fda.fetchFilesByType("form", null, 
					"createdate DESC");
			// The cursor is managed only while it is read.
			startManagingCursor(cs);
			
			arrFormInstance = new ArrayList<FormInstance>();
			while (!cs.isAfterLast()) {
				FormInstance aInstance = new FormInstance();
				
				aInstance.setDataByCursor(cs, new String[] {
						"form_name",
				}, false);
				aInstance.setViewData(aInstance.getFormName());
				
				String formKey = cs.getString(cs.getColumnIndex("form_key"));
				// Forms that fail the retrieve check are only logged.
				if (CommonUtils.getInstance().isAllowRetrieve(this, formKey)) {
					arrFormInstance.add(aInstance);
				} else {
					Log.i(t, "loadProject not Allow Retrieve name:" + aInstance.getFormName());
				}
				
				cs.moveToNext();
			}
			
			stopManagingCursor(cs);
		} finally {
			try {
				if (cs != null && !cs.isClosed()) {
					cs.close();
				}
			} finally {
				fda.closeReadOnly();
			}
		}
		
		// The spinners are filled after the database has been closed.
		refreshSpinners(savedInstanceState, intent);
	}

	/**
	 * Reads the same form records on a worker thread, without the retrieve check, and hands them
	 * to a Handler that fills the spinners or shows an error; the project progress panel shows
	 * meanwhile.
	 */
	private void loadProject2(final Bundle savedInstanceState, final Intent intent) {
		
		// The Handler is bound to the thread that calls this method, and its messages run there.
		final Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what 1 carries the record list in obj; any other value shows the error text.
				if (msg.what == 1) {
					showProjectProgress(false, null);
					arrFormInstance = (ArrayList<FormInstance>) msg.obj;
					refreshSpinners(savedInstanceState, intent);
				} else {
					showProjectProgress(true, "Project loading error");
				}
			}
		};
		
		// Database work runs off the calling thread; only the Handler touches views.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Message msg = new Message();
				Cursor cs = null;
				FileDbAdapter fda = null;
				
				try {
					// This method opens the database with open rather than openReadOnly and closes
					// it with close.
					fda = new FileDbAdapter(SearchActivity.this);
					fda.open();
					
					cs = fda.fetchFilesByType("form", null, 
							"createdate DESC");
					startManagingCursor(cs);
										
					List<FormInstance> arrFormInstances = new ArrayList<FormInstance>();
					while (!cs.isAfterLast()) {
						FormInstance aInstance = new FormInstance();
						
						aInstance.setDataByCursor(cs, new String[] {
								"form_name",
						}, false);
						aInstance.setViewData(aInstance.getFormName());
						arrFormInstances.add(aInstance);				

						cs.moveToNext();
					}					
					stopManagingCursor(cs);					
					
					// Set only after the whole cursor was read, so a failure midway sends what 2
					// and no list.
					msg.obj = arrFormInstances;
					msg.what = 1;
				} catch (OutOfMemoryError e) {
					msg.what = 2;
					e.printStackTrace();
				} catch (Exception e) {
					msg.what = 2;
					e.printStackTrace();
				} finally {
					try {
						if (cs != null && !cs.isClosed()) {
							cs.close();
						}
					} finally {
						if (fda != null) {
							fda.close();
						}
					}
				}				
				
				// Sent after the finally block, whether the read succeeded or failed.
				mHandler.sendMessage(msg);
			}
		}).start();
		
		// Shown immediately; handleMessage hides it or turns it into an error.
		showProjectProgress(true, null);
	}
	
	/**
	 * Fills the project and form spinners from arrFormInstance and selects entries from the saved
	 * bundle or remembered ids. A fresh start loads the selected form's questions; a restore calls
	 * updateQuestionList directly with the bundle, using the controller still held in the static
	 * field. arrFormInstance must not be null.
	 */
	private void refreshSpinners(Bundle savedInstanceState, Intent intent) {    	    	
        int indexToSelect = 0;
        int indexToSelect2 = 0;
        int indexToSelect3 = 0;
        String selectedAnswer = "";                
        String remeberType = "";
        // Saved indices select the same entries because the lists are rebuilt and sorted the same
        // way.
        if (savedInstanceState != null) {
            indexToSelect = savedInstanceState.getInt(SELECTED_PROJECT);
            indexToSelect2 = savedInstanceState.getInt(SELECTED_FORM);
            indexToSelect3 = savedInstanceState.getInt(SELECTED_QUESTION);
            selectedAnswer = savedInstanceState.getString(SELECTED_ANSWER);
            
            // load loading question error
            mLoadingQuestionErr = savedInstanceState.getString(LOADING_QUESTION_ERR);            
            if (mLoadingQuestionErr != null && !mLoadingQuestionErr.equals("")) {
                showQuestionProgress(true, mLoadingQuestionErr);
            }
        } else {
            // Fresh starts also register the XForms module here.
            new XFormsModule().registerModule();
            PropertyManager mgr = new PropertyManager(getApplicationContext());
            org.elrovex.core.services.PropertyManager.setPropertyManager(mgr);
            remeberType = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
        }
        // Callers must have set arrFormInstance; a null list throws here.
        Log.i(t, "refreshSpinners arrFormInstance.size:" + arrFormInstance.size());
        // An empty list leaves every spinner without an adapter, so the condition getters return
        // "".
        if (arrFormInstance.size() > 0) {                	
            FormInstanceAdapter aAdapter = new FormInstanceAdapter(this, 
                    android.R.layout.simple_list_item_1, android.R.id.text1, 
                    parseProjectByInstanceRecords(arrFormInstance));    	
            aAdapter.sort(null);
            mProjectSpinner.setSuggestionSource(
                    getString(R.string.search_condition_select_project), aAdapter);
            // Remembered project id, matched by searchApdapterByProjectId.
            if (savedInstanceState == null) {
                String selectedQuestion = getRememberProject(remeberType);
                indexToSelect = searchApdapterByProjectId(selectedQuestion, aAdapter);
            }                
            mProjectSpinner.setSelectedIndex(indexToSelect);
            
            // The form list is filtered by the project selected just above.
            FormInstanceAdapter fAdapter = new FormInstanceAdapter(this, 
                    android.R.layout.simple_list_item_1, android.R.id.text1, 
                    parseFormByInstanceRecords(mProjectSpinner.getSelectedItem().getProjectId(),
                            arrFormInstance));
            fAdapter.sort(null);
            mFormSpinner.setSuggestionSource(getString(R.string.search_condition_select_form), fAdapter);
            // Remembered form key, matched by searchApdapterByFormId.
            if (savedInstanceState == null) {
                String selectedQuestion = getRememberForm(remeberType);
                indexToSelect2 = searchApdapterByFormId(selectedQuestion, fAdapter);
            }                
            mFormSpinner.setSelectedIndex(indexToSelect2);
            
            // load form and its questions
            if (savedInstanceState == null) {
                // Starts the asynchronous question load; loadingComplete later fills the question
                // spinners.
                FormInstance selectedForm = mFormSpinner.getSelectedItem();
                if (selectedForm.getInstancePath() != null && !selectedForm.getInstancePath().equals("")) {
                    loadQuestion(selectedForm.getInstancePath());
                } else {
                    showQuestionProgress(false, null);
                }                  	
            } else {
                // Rebuilds the question lists from the current controller with the saved indices.
                updateQuestionList(savedInstanceState);
            }
        } else {
            // No records: no load is started and the loading panel stays hidden.
            showQuestionProgress(false, null);          
        }
    }
	
	/**
	 * Reads a serialised record list from a file into arrFormInstance. It returns false only when
	 * the file is missing; a read or cast failure is logged and true is still returned.
	 */
	public boolean restoreArrFormInstance(String fileName) {
    	boolean ret = true;
    	
    	try {
    		Log.i(t, "restoreArrFormInstance file: " + fileName);
    		File prevFile = new File(fileName);
        	// A missing file leaves arrFormInstance as it was.
        	if (!prevFile.exists()) {
        		ret = false;
        	} else {
        		
        		FileInputStream fin = new FileInputStream(fileName);
        		ObjectInputStream ois = new ObjectInputStream(fin);
        		// The object in the file must be a list of FormInstance.
        		arrFormInstance = (List<FormInstance>) ois.readObject();
        		ois.close();
        	}    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// true also after a caught exception.
    	return ret;
    }
	
	/**
	 * Fills arrFormInstance for view and dispatch modes from records filtered by the intent's
	 * type, status and review_status extras, grouped by form and project, sorted by form name then
	 * creation date.
	 */
	@SuppressWarnings("unchecked")
	private void loadArrFormInstance() {
		Cursor cs = null;
		FileDbAdapter fda = null;
		try {
			// load from database
			Intent intent = getIntent();
			// These extras come from the activity that started this one.
			String type = intent.getStringExtra("type");
			String status = intent.getStringExtra("status");
			
			fda = new FileDbAdapter(this);	
			fda.openReadOnly();
			
			// some accounts use their own file list
			if (CommonUtils.getInstance().isBayadaAccount(this)) {
				cs = fda.fetchBayadaFiles("form_name ASC, createdate ASC");
			} else {
				// Grouping by "form_id, project_id" leaves one record per form within a project.
				cs = fda.fetchFilesByReviewStatusByGroup(type, 
						status, intent.getStringExtra("review_status"),
						"form_name ASC, createdate ASC", 
						"form_id, project_id");
			}
			
			startManagingCursor(cs);
			arrFormInstance = new ArrayList<FormInstance>();
			
			while (!cs.isAfterLast()) {
				FormInstance aInstance = new FormInstance();
				
				aInstance.setDataByCursor(cs, new String[] {
						"form_name",
						"createdate"
				}, false);
				
				aInstance.setViewData(aInstance.getFormName());
				
				// Every record starts with object data Boolean false.
				aInstance.setObjectViewData(new Boolean(false));
				arrFormInstance.add(aInstance);
				
				cs.moveToNext();
			}			
			
			Log.i(t, "loadArrFormInstance arrFormInstance.size: " + arrFormInstance.size());
			
			stopManagingCursor(cs);
		} finally {
			try {
				if (cs != null && !cs.isClosed()) {
					cs.close();
				}
			} finally {
				if (fda != null) {
					fda.closeReadOnly();
				}
			}
		}
	}
	
	/**
	 * Checks the camera permission again instead of reading grantResults, and starts the scan when
	 * it is granted; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		boolean bPermGranted = false;
		// Any request code leads to this same check.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			bPermGranted = true;
		}
		Log.d(t, "onRequestPermissionsResult bPermGranted:" + bPermGranted);
		if (bPermGranted) {
			captureBarcode();
		}
	}
	
	// launch barcode scanner activity
	void captureBarcode() {
	    // Starts the scanner chosen by CommonUtils, using request code 14 when its class name
	    // contains "Pdf417ScanActivity" and 2 otherwise, so onActivityResult knows how to read the
	    // result.
	    Log.d(t, "captureBarcode");
		// The returned intent must name a component, since its class name is read below.
		Intent intent = CommonUtils.getInstance().getBarcodeCaptureIntent(getApplicationContext());
		try {
			// onActivityResult reads code 14 results through getPDF417Data and code 2 results
			// through the SCAN_RESULT extra.
			if (intent.getComponent().getClassName().contains("Pdf417ScanActivity")) {
				this.startActivityForResult(intent, 14);
			} else {
				this.startActivityForResult(intent, 2);
			}			
		} catch (ActivityNotFoundException e) {
			// Shown when no activity can handle the intent.
			CommonUtils.getInstance().showBarcodeNotInstalledAlert(this);
		}
	}

	/**
	 * Maps a question data type to an answer input kind: numeric, date and time types get the
	 * from/to range, select, geopoint and media get a fixed dropdown, and everything else,
	 * including -1 for no question, gets free text.
	 */
	private int getAnswerDataType(int questionDataType) {
		int ret = ANSWER_DATATYPE_TEXT;
		
		switch (questionDataType) {
		case 2: // integer
		case 3: // decimal
        case 4: // date
        case 5: // time
        case 6: // date time
        case 21:
		    ret = ANSWER_DATATYPE_FROMTO;
			break;		
		case 7: // select one
		case 8: // select multi
		case 10: // geopoint
		case 12: // media
			ret = ANSWER_DATATYPE_DROPDOWN;
			break;
		// Extra questions report type 1 and land here as text.
		default: // text				
			break;
		}
		
		return ret;
	}
	
		/**
		 * When embedded in NavBarStyleMainActivity, the menu key opens that activity's menu and
		 * the back key goes back through it; otherwise the default handling runs.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch (keyCode) {
		        case KeyEvent.KEYCODE_MENU:
		        	if (getParent() instanceof NavBarStyleMainActivity) {
						((NavBarStyleMainActivity)getParent()).showMenuDialog();
					}
					break;
				// Back is consumed only when the parent handles it.
				case KeyEvent.KEYCODE_BACK:
					if (getParent() instanceof NavBarStyleMainActivity) {
						((NavBarStyleMainActivity)getParent()).backToPrevious();
						// Returning true keeps the default back handling from also finishing this
						// activity.
						return true;
					}
					break;					
			}
	
			return super.onKeyDown(keyCode, event);
		}
		
		// request code
		private final int VIEW_DATA_LIST_ACTIVITY = 3;
		/**
		 * These request codes, with GET_DATA_LIST_ACTIVITY (1), pick the branch in
		 * onActivityResult.
		 */
		private final int DISPATCH_LIST_ACTIVITY = 4;
		
	// constants
		public static final String LAST_N_DAYS = "last_n_day";
		/**
		 * Value in retrieve_date_range_values for the last-n-days range, expanded by
		 * getDateRangeCondition and parseDateRange.
		 */
		public static final String ARRAY_RECORD_KEY = "array record";
		
	    /**
	     * Keys in the per-mode preferences files; rememberConditions writes the same strings as
	     * literals.
	     */
	    public static final String KEY_REMEMBER_PROJECT = "rememberproject";
	    public static final String KEY_REMEMBER_FORM = "rememberform";
	    public static final String KEY_REMEMBER_QUESTION = "rememberquestion";
	    public static final String KEY_REMEMBER_ANSWER = "rememberanswer";
	    public static final String KEY_REMEMBER_QUESTION_TYPE = "rememberanswertype";
	    public static final String KEY_REMEMBER_ANSWER_EQUALS = "rememberanswerequals";
	    /**
	     * The flag behind the remember checkbox, read by getRememberCheck.
	     */
	    public static final String KEY_REMEMBER_CHECK = "remembercheck";
	    
	    // second question
        public static final String KEY_REMEMBER_QUESTION2 = "rememberquestion2";
        /**
         * Keys for the second question's remembered values.
         */
        public static final String KEY_REMEMBER_ANSWER2 = "rememberanswer2";
        public static final String KEY_REMEMBER_QUESTION_TYPE2 = "rememberanswertype2";
        public static final String KEY_REMEMBER_ANSWER_EQUALS2 = "rememberanswerequals2";
        public static final String KEY_REMEMBER_CALCULATION_TYPE2 = "remembercalculationtype2";
	    
	    /**
	     * Values of the KEY_REMEMBER_TYPE extra, and also the names of the preferences files.
	     */
	    public static final String KEY_REMEMBER_GET_TYPE = "rememberget";
	    public static final String KEY_REMEMBER_DISPATCH_TYPE = "rememberdispatch";
	    public static final String KEY_REMEMBER_TYPE = "remembertype";
	    public static final String KEY_REMEMBER_VIEW_TYPE = "rememberview";
	    /**
	     * All three view variants contain KEY_REMEMBER_VIEW_TYPE, so code that uses contains
	     * treats them alike.
	     */
	    public static final String KEY_REMEMBER_VIEW_TYPE_COMPLETED = "rememberview_completed";
	    public static final String KEY_REMEMBER_VIEW_TYPE_INCOMPLETED = "rememberview_incompleted";
	    public static final String KEY_REMEMBER_VIEW_TYPE_BACKUP = "rememberview_backup";
	    /**
	     * Written on every search; isSubmitAsNewRec reads it from the get-mode file.
	     */
	    public static final String KEY_ACTION_CONDITION = "actioncondition";
	    
	    /**
	     * Remembered date range index, plus equals, from and to dates as ISO 8601 strings or null.
	     */
	    public static final String KEY_REMEMBER_DATERANGE = "rememberdaterange";
	    public static final String KEY_REMEMBER_DATERANGE_FROM = "rememberdaterangefrom";
	    public static final String KEY_REMEMBER_DATERANGE_TO = "rememberdaterangeto";
	    public static final String KEY_REMEMBER_DATERANGE_EQUALS = "rememberdaterangeequals";
	    
	    public static final String KEY_REMEMBER_CALCULATION_TYPE = "remembercalculationtype";
	    
	    public static final String KEY_REMEMBER_ACTION = "rememberaction";
	    
	    /**
	     * Keys of the two extra questions, sent as the question condition in place of an element
	     * name.
	     */
	    public static final String MOBILENO = "@mobilenumber";
        public static final String NICKNAME = "@nickname";
        
        public static final String RESULT_SEARCH_CANCELLED = "100";
	    
	    /**
	     * False until updateQuestionList finishes once; remembered questions and range answers
	     * apply only before that.
	     */
	    boolean bRunOnce = false;
	    
	    /**
	     * Pairs of {display name, key}; empty until initExtraQuestions runs in get mode.
	     */
	    String[][] extraQuestions = {};	    
	    
	    /**
	     * Fills the action spinner: a read-only setting offers a single read-only entry at index
	     * 0, otherwise update and new-record entries with the remembered index. A mobile setting
	     * set to "true" disables the spinner. Any exception is swallowed and leaves the spinner as
	     * far as it got.
	     */
	    private void initAction(Bundle savedInstanceState) {
	        try {
	            String type = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
	            List<FormInstance> actions = new ArrayList<FormInstance>();
	            FormInstance fInstance = new FormInstance();
	            FormInstanceSpinner spinnerAction = 
	                    (FormInstanceSpinner) findViewById(R.id.search_action);
	            findViewById(R.id.reg_action_label).setVisibility(View.VISIBLE);
	            spinnerAction.setVisibility(View.VISIBLE);
	            int indexToSelect;
	            // In read-only mode index 1 does not exist, so isSubmitAsNewRec stays false.
	            if (CommonUtils.getInstance().isRetrieveReadOnly(this)) {
	                fInstance.setViewData(getString(R.string.retrieve_read_only_record));
	                actions.add(fInstance);
	                indexToSelect = 0;
	            } else {
	                fInstance.setViewData(getString(R.string.retrieve_update_record));
	                actions.add(fInstance);
	                FormInstance fInstance2 = new FormInstance();
	                fInstance2.setViewData(getString(R.string.retrieve_new_record));
	                actions.add(fInstance2);
	                // May be -1 when the mirrored action value is not in the values array; see
	                // getRememberAction.
	                indexToSelect = getRememberAction(type);
	            }
	            FormInstanceAdapter aAdapter = new FormInstanceAdapter(this, 
	                    android.R.layout.simple_list_item_1, android.R.id.text1, actions);
	            spinnerAction.setSuggestionSource(getString(R.string.retrieve_action), aAdapter);
	            // After recreation the spinner keeps its restored selection.
	            if (savedInstanceState == null) {
	                spinnerAction.setSelectedIndex(indexToSelect);
	            }
	            
	            // the action is locked by the mobile setting
	            SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(this);
	            // The key must exist and hold exactly "true".
	            if (defaultSettings.contains("assMobileSettingRetrieve")
	                    && "true".equals(defaultSettings.getString("assMobileSettingRetrieve", "false"))) {
	                spinnerAction.setEnabled(false);
	            }
	        } catch (Exception e) {
	        }
	    }
	    
	    /**
	     * True when the latest get search in preferences chose action index 1, the new-record
	     * entry.
	     */
	    public static boolean isSubmitAsNewRec(Context context) {
	        return context.getSharedPreferences(KEY_REMEMBER_GET_TYPE, 0).getInt(KEY_ACTION_CONDITION, 0) == 1;
	    }
	    
	    /**
	     * Sets up the date range spinner and the custom equals, from and to checkboxes and pickers
	     * from remembered values, wires their listeners and chooses between the two select buttons
	     * by screen size. A mobile setting set to "true" disables the spinner.
	     */
	    private void initDateRange(Bundle savedInstanceState) {
	        String type = getIntent().getStringExtra(KEY_REMEMBER_TYPE);
	        FormInstanceAdapter aAdapter = new FormInstanceAdapter(this, 
	                android.R.layout.simple_list_item_1, android.R.id.text1, parseDateRange());
	        findViewById(R.id.reg_daterange_primary_use_label).setVisibility(View.VISIBLE);
	        findViewById(R.id.search_daterange_fromto_container).setVisibility(View.VISIBLE);
	        mDateRangeSpinner = (FormInstanceSpinner) findViewById(R.id.search_daterange);
	        mDateRangeSpinner.setVisibility(View.VISIBLE);
	        mDateRangeSpinner.setSuggestionSource(getString(R.string.retrieve_date_range), aAdapter);
	        // After recreation the spinner keeps its restored index.
	        if (savedInstanceState == null) {
	            mDateRangeSpinner.setSelectedIndex(getRememberDateRange(type));
	        }
	        mDateRangeSpinner.setOnItemSpinnerChangeListener(mDateRangeItemSpinnerChangeListener);
	        
	        // Each is null when not remembered.
	        String equalsDate = getRememberDateRangeEquals(type);
	        String fromDate = getRememberDateRangeFrom(type);
	        String toDate = getRememberDateRangeTo(type);
	        CheckBox dateEquals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
	        CheckBox dateFrom = (CheckBox) findViewById(R.id.search_daterange_from_check);
	        CheckBox dateTo = (CheckBox) findViewById(R.id.search_daterange_to_check);
	        Calendar.getInstance();
	        DatePicker equalsPicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
	        DatePicker fromPicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
	        DatePicker toPicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
	        // Every picker starts at today; remembered dates overwrite them below.
	        Date today = new Date();
	        // Date.getYear counts from 1900, so YEARSHIFT is added back for the picker.
	        equalsPicker.init(today.getYear() + YEARSHIFT, today.getMonth(), today.getDate(), null);
	        fromPicker.init(today.getYear() + YEARSHIFT, today.getMonth(), today.getDate(), null);
	        toPicker.init(today.getYear() + YEARSHIFT, today.getMonth(), today.getDate(), null);
	        // A remembered equals date takes priority; from and to are then left unchecked.
	        if (equalsDate != null) {
	            dateEquals.setChecked(true);
	            Date date = DateUtils.parseDateTime(equalsDate);
	            equalsPicker.init(date.getYear() + YEARSHIFT, date.getMonth(), date.getDate(), null);
	        } else {
	            dateEquals.setChecked(false);
	            if (fromDate != null) {
	                dateFrom.setChecked(true);
	                Date date = DateUtils.parseDateTime(fromDate);
	                fromPicker.init(date.getYear() + YEARSHIFT, date.getMonth(), date.getDate(), null);
	            } else {
	                dateFrom.setChecked(false);
	            }
	            if (toDate != null) {
	                dateTo.setChecked(true);
	                Date date = DateUtils.parseDateTime(toDate);
	                toPicker.init(date.getYear() + YEARSHIFT, date.getMonth(), date.getDate(), null);
	            } else {
	                dateTo.setChecked(false);
	            }
	        }
	        // Runs before the listeners are attached, so setting the checkboxes above does not
	        // call it twice.
	        refreshDateRangeCustom();
	        
	        // Keeps the range consistent: checking equals clears from and to, and from and to
	        // always change together.
	        CompoundButton.OnCheckedChangeListener dateCheckListener = new CompoundButton.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	                CheckBox equalsCheck = (CheckBox) findViewById(R.id.search_daterange_equals_check);
	                CheckBox fromCheck = (CheckBox) findViewById(R.id.search_daterange_from_check);
	                CheckBox toCheck = (CheckBox) findViewById(R.id.search_daterange_to_check);
	                // Unchecking equals changes nothing else.
	                if (buttonView == equalsCheck && isChecked) {
	                    fromCheck.setChecked(false);
	                    toCheck.setChecked(false);
	                } else if (buttonView == fromCheck) {
	                    // Setting the other box fires this listener again, and the check then
	                    // finds it already in the same state.
	                    toCheck.setChecked(isChecked);
	                } else if (buttonView == toCheck) {
	                    // The mirror of the from case.
	                    fromCheck.setChecked(isChecked);
	                }
	                refreshDateRangeCustom();
	            }
	        };
	        dateEquals.setOnCheckedChangeListener(dateCheckListener);
	        dateFrom.setOnCheckedChangeListener(dateCheckListener);
	        dateTo.setOnCheckedChangeListener(dateCheckListener);
	        
	        // small and normal screens use the phone button
	        int screenSize = getResources().getConfiguration().screenLayout & 0xf;
	        // Screen sizes 1 and 2 (small and normal in the screenLayout size bits), and one
	        // specific device model, get the phone button; larger screens get the other one.
	        Button selectBtn = (Button) findViewById(R.id.select_btn);
	        Button selectPhoneBtn = (Button) findViewById(R.id.select_smartp_btn);
	        // The mask 0xf keeps only the screen size bits of screenLayout.
	        if (screenSize != 1 && screenSize != 2 && !Build.MODEL.contains("GT-P1000")) {
	            selectBtn.setVisibility(View.VISIBLE);
	            selectPhoneBtn.setVisibility(View.GONE);
	        } else {
	            selectBtn.setVisibility(View.GONE);
	            selectPhoneBtn.setVisibility(View.VISIBLE);
	        }
	        // Either button rewrites the spinner text with the custom dates.
	        View.OnClickListener selectListener = new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                refreshDateRangeCustomString();
	            }
	        };
	        selectBtn.setOnClickListener(selectListener);
	        selectPhoneBtn.setOnClickListener(selectListener);
	        // Sets the initial label once the pickers hold their values.
	        refreshDateRangeCustomString();
	        
	        // Same lock as the action spinner.
	        SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(this);
	        if (defaultSettings.contains("assMobileSettingRetrieve")
	                && "true".equals(defaultSettings.getString("assMobileSettingRetrieve", "false"))) {
	            mDateRangeSpinner.setEnabled(false);
	        }
	    }
	    
	    /**
	     * Hides the custom container, then for the custom range replaces the spinner text with the
	     * range name plus getCustomFormattedString; the value and name arrays must be in the same
	     * order as the spinner entries.
	     */
	    private void refreshDateRangeCustomString() {
	        // The container is hidden here; refreshDateRangeCustom decides whether it shows again.
	        findViewById(R.id.search_daterange_fromto_container).setVisibility(View.GONE);
	        mDateRangeSpinner.getSelectedItem().getViewData();
	        String[] values = getResources().getStringArray(R.array.retrieve_date_range_values);
	        String[] names = getResources().getStringArray(R.array.retrieve_date_range);
	        // Only the custom entry gets a changed label.
	        if (values[mDateRangeSpinner.getSelectedIndex()].equals("custom")) {
	            String text = names[mDateRangeSpinner.getSelectedIndex()] + getCustomFormattedString();
	            mDateRangeSpinner.setText(text);
	        }
	    }
	    
	    /**
	     * For the custom range shows the container and either the equals picker or the from and to
	     * pickers for the checked boxes; any other range hides the container and unchecks all
	     * three boxes.
	     */
	    private void refreshDateRangeCustom() {
	        if (mDateRangeSpinner.getApdater() != null) {
	            mDateRangeSpinner.getSelectedItem().getViewData();
	            String dateRange = getResources().getStringArray(
	                    R.array.retrieve_date_range_values)[mDateRangeSpinner.getSelectedIndex()];
	            RelativeLayout fromToContainer = (RelativeLayout) findViewById(R.id.search_daterange_fromto_container);
	            LinearLayout equalsContainer = (LinearLayout) findViewById(R.id.search_daterange_equals_container);
	            LinearLayout fromContainer = (LinearLayout) findViewById(R.id.search_daterange_from_container);
	            LinearLayout toContainer = (LinearLayout) findViewById(R.id.search_daterange_to_container);
	            CheckBox dateEquals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
	            CheckBox dateFrom = (CheckBox) findViewById(R.id.search_daterange_from_check);
	            CheckBox dateTo = (CheckBox) findViewById(R.id.search_daterange_to_check);
	            // The value at the selected index decides, not the visible name.
	            if (dateRange.equals("custom")) {
	                fromToContainer.setVisibility(View.VISIBLE);
	                DatePicker equalsPicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
	                DatePicker fromPicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
	                DatePicker toPicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
	                // Equals shows only its own picker and hides the from and to rows.
	                if (dateEquals.isChecked()) {
	                    fromContainer.setVisibility(View.GONE);
	                    toContainer.setVisibility(View.GONE);
	                    equalsPicker.setVisibility(View.VISIBLE);
	                    fromPicker.setVisibility(View.GONE);
	                    toPicker.setVisibility(View.GONE);
	                } else {
	                    // The equals row stays visible, with its picker hidden, so equals can
	                    // still be checked.
	                    equalsContainer.setVisibility(View.VISIBLE);
	                    equalsPicker.setVisibility(View.GONE);
	                    fromContainer.setVisibility(View.VISIBLE);
	                    toContainer.setVisibility(View.VISIBLE);
	                    if (dateFrom.isChecked()) {
	                        fromPicker.setVisibility(View.VISIBLE);
	                    } else {
	                        fromPicker.setVisibility(View.GONE);
	                    }
	                    // The separator text view follows the to picker.
	                    if (dateTo.isChecked()) {
	                        toPicker.setVisibility(View.VISIBLE);
	                        findViewById(R.id.textView10).setVisibility(View.VISIBLE);
	                    } else {
	                        toPicker.setVisibility(View.GONE);
	                        findViewById(R.id.textView10).setVisibility(View.GONE);
	                    }
	                }
	            } else {
	                // Unchecking here fires the checkbox listener, which calls this method again.
	                fromToContainer.setVisibility(View.GONE);
	                dateEquals.setChecked(false);
	                dateFrom.setChecked(false);
	                dateTo.setChecked(false);
	            }
	        }
	    }
	    
	    /**
	     * Saves or clears the date range index and custom dates in the mode's editor; it does
	     * nothing when the date spinner was never set up, as outside get mode. In get mode the
	     * range value is also mirrored into the default preferences, or the backup value restored
	     * when not remembering.
	     */
	    private void rememberDateRange(SharedPreferences.Editor editor, boolean isRemember) {
	        if (mDateRangeSpinner != null && mDateRangeSpinner.getApdater() != null) {
	            if (isRemember) {
	                // The index must stay in step with retrieve_date_range_values, which
	                // getRememberDateRange uses.
	                editor.putInt(KEY_REMEMBER_DATERANGE, mDateRangeSpinner.getSelectedIndex());
	                mDateRangeSpinner.getSelectedItem().getViewData();
	                String dateRange = getResources().getStringArray(
	                        R.array.retrieve_date_range_values)[mDateRangeSpinner.getSelectedIndex()];
	                // All three dates are first cleared, so switching away from custom forgets old
	                // dates.
	                editor.putString(KEY_REMEMBER_DATERANGE_EQUALS, null);
	                editor.putString(KEY_REMEMBER_DATERANGE_FROM, null);
	                editor.putString(KEY_REMEMBER_DATERANGE_TO, null);
	                if (dateRange.equals("custom")) {
	                    CheckBox dateEquals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
	                    CheckBox dateFrom = (CheckBox) findViewById(R.id.search_daterange_from_check);
	                    CheckBox dateTo = (CheckBox) findViewById(R.id.search_daterange_to_check);
	                    // Dates are stored as ISO 8601 date-time strings, which initDateRange
	                    // reads back with parseDateTime.
	                    if (dateEquals.isChecked()) {
	                        DatePicker datePicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
	                        editor.putString(KEY_REMEMBER_DATERANGE_EQUALS, 
	                                DateUtils.formatDateTime(new Date(datePicker.getYear() - YEARSHIFT, 
	                                        datePicker.getMonth(), datePicker.getDayOfMonth()), DateUtils.FORMAT_ISO8601));
	                    } else {
	                        if (dateFrom.isChecked()) {
	                            DatePicker datePicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
	                            editor.putString(KEY_REMEMBER_DATERANGE_FROM, 
	                                    DateUtils.formatDateTime(new Date(datePicker.getYear() - YEARSHIFT, 
	                                            datePicker.getMonth(), datePicker.getDayOfMonth()), DateUtils.FORMAT_ISO8601));
	                        }
	                        if (dateTo.isChecked()) {
	                            DatePicker datePicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
	                            editor.putString(KEY_REMEMBER_DATERANGE_TO, 
	                                    DateUtils.formatDateTime(new Date(datePicker.getYear() - YEARSHIFT, 
	                                            datePicker.getMonth(), datePicker.getDayOfMonth()), DateUtils.FORMAT_ISO8601));
	                        }
	                    }
	                }
	            } else {
	                // Clearing selects the first range next time.
	                editor.putInt(KEY_REMEMBER_DATERANGE, 0);
	                editor.putString(KEY_REMEMBER_DATERANGE_EQUALS, null);
	                editor.putString(KEY_REMEMBER_DATERANGE_FROM, null);
	                editor.putString(KEY_REMEMBER_DATERANGE_TO, null);
	            }
	            
	            // The default preferences hold the value string, which getRememberDateRange maps
	            // back to an index.
	            if (getIntent().getStringExtra(KEY_REMEMBER_TYPE).equals(KEY_REMEMBER_GET_TYPE)) {
	                SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(this);
	                SharedPreferences.Editor defaultEditor = defaultSettings.edit();
	                String[] values = getResources().getStringArray(R.array.retrieve_date_range_values);
	                List<String> valueList = Arrays.asList(values);
	                if (isRemember) {
	                    Log.i(t, "rememberDateRange date range:" 
	                            + valueList.get(mDateRangeSpinner.getSelectedIndex()));
	                    defaultEditor.putString("assRetrieveCreateDate", 
	                            valueList.get(mDateRangeSpinner.getSelectedIndex()));
	                } else {
	                    // Falls back to the first array value when no backup exists.
	                    String prevDateRange = defaultSettings.getString("assRetrieveCreateDateBak", values[0]);
	                    Log.i(t, "rememberDateRange date range:" + prevDateRange);
	                    defaultEditor.putString("assRetrieveCreateDate", prevDateRange);
	                }
	                defaultEditor.commit();
	            }
	        }
	    }
	    
	    /**
	     * Returns the custom dates as text to append to the range name: " - " followed by the
	     * equals date, or by the from date, a dash and the to date, each as MM/dd/yy. With no box
	     * checked it returns "".
	     */
	    public String getCustomFormattedString() {
	        CheckBox dateEquals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
	        CheckBox dateFrom = (CheckBox) findViewById(R.id.search_daterange_from_check);
	        CheckBox dateTo = (CheckBox) findViewById(R.id.search_daterange_to_check);
	        new Date();
	        String ret;
	        // An equals date hides any from and to dates.
	        if (dateEquals.isChecked()) {
	            DatePicker datePicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
	            ret = DateUtils.formatDate(new Date(datePicker.getYear() - YEARSHIFT, 
	                    datePicker.getMonth(), datePicker.getDayOfMonth()), "MM/dd/yy");
	        } else {
	            if (dateFrom.isChecked()) {
	                DatePicker datePicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
	                ret = DateUtils.formatDate(new Date(datePicker.getYear() - YEARSHIFT, 
	                        datePicker.getMonth(), datePicker.getDayOfMonth()), "MM/dd/yy");
	            } else {
	                // Without a from date the to date still gets its leading dash, so the label
	                // reads " - -MM/dd/yy".
	                ret = "";
	            }
	            if (dateTo.isChecked()) {
	                DatePicker datePicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
	                // Uses the same 1900 year offset as the other pickers.
	                ret = ret + "-" + DateUtils.formatDate(new Date(datePicker.getYear() - YEARSHIFT, 
	                        datePicker.getMonth(), datePicker.getDayOfMonth()), "MM/dd/yy");
	            }
	        }
	        // The separating " - " is added only when there is text to show.
	        return !ret.equals("") ? " - " + ret : ret;
	    }
	    
	    /**
	     * Remembered date range value string, found by index in retrieve_date_range_values.
	     */
	    private String getRememberDateRangeName(String fileName) {
	        return getResources().getStringArray(R.array.retrieve_date_range_values)[getRememberDateRange(fileName)];
	    }
	    
	    /**
	     * Appends two entries to the get-mode conditions: the range value and its dates. Custom
	     * gives "custom" and "from$to" (or "d$d" for equals), last n days becomes "custom" with a
	     * computed range ending today, and any other range gives its value and "". Nothing is
	     * appended when the spinner has no adapter.
	     */
	    private void getDateRangeCondition(List<String> listConditions) {
	        if (mDateRangeSpinner.getApdater() != null) {
	            mDateRangeSpinner.getSelectedItem().getViewData();
	            String dateRange = getResources().getStringArray(
	                    R.array.retrieve_date_range_values)[mDateRangeSpinner.getSelectedIndex()];
	            // The value at the selected index decides the format.
	            boolean isCustom = dateRange.equals("custom");
	            String to = "";
	            if (isCustom) {
	                // Custom dates are ISO 8601 date strings.
	                listConditions.add(dateRange);
	                CheckBox dateEquals = (CheckBox) findViewById(R.id.search_daterange_equals_check);
	                CheckBox dateFrom = (CheckBox) findViewById(R.id.search_daterange_from_check);
	                CheckBox dateTo = (CheckBox) findViewById(R.id.search_daterange_to_check);
	                if (dateEquals.isChecked()) {
	                    DatePicker datePicker = (DatePicker) findViewById(R.id.search_daterange_equals_datepicker);
	                    String equals = DateUtils.formatDate(new Date(datePicker.getYear() - YEARSHIFT, 
	                            datePicker.getMonth(), datePicker.getDayOfMonth()), DateUtils.FORMAT_ISO8601);
	                    // An equals date is sent as a range with equal ends.
	                    listConditions.add(equals + FROMTO_SEPARATOR + equals);
	                } else {
	                    String from;
	                    if (dateFrom.isChecked()) {
	                        DatePicker datePicker = (DatePicker) findViewById(R.id.search_daterange_from_datepicker);
	                        from = DateUtils.formatDate(new Date(datePicker.getYear() - YEARSHIFT, 
	                                datePicker.getMonth(), datePicker.getDayOfMonth()), DateUtils.FORMAT_ISO8601);
	                    } else {
	                        from = "";
	                    }
	                    if (dateTo.isChecked()) {
	                        DatePicker datePicker = (DatePicker) findViewById(R.id.search_daterange_to_datepicker);
	                        to = DateUtils.formatDate(new Date(datePicker.getYear() - YEARSHIFT, 
	                                datePicker.getMonth(), datePicker.getDayOfMonth()), DateUtils.FORMAT_ISO8601);
	                    }
	                    // An unchecked end is empty, for example "$" plus the to date when only to
	                    // is set.
	                    listConditions.add(from + FROMTO_SEPARATOR + to);
	                }
	            } else if (LAST_N_DAYS.equals(dateRange)) {
	                // last n days is sent as a custom range ending today
	                listConditions.add("custom");
	                // Read from the default preferences as a string.
	                String lastNDays = PreferenceManager.getDefaultSharedPreferences(this)
	                        .getString("assRetrieveLastNDays", "");
	                Date today = new Date();
	                Date fromDate = new Date();
	                // Example: a setting of "7" gives a start seven days before today; an empty or
	                // non-numeric setting leaves the start at today.
	                if (!"".equals(lastNDays)) {
	                    try {
	                        Calendar calendar = Calendar.getInstance();
	                        calendar.setTime(today);
	                        // Negated so the start lies in the past.
	                        calendar.add(Calendar.DATE, -Integer.parseInt(lastNDays));
	                        fromDate = calendar.getTime();
	                    } catch (NumberFormatException e) {
	                        e.printStackTrace();
	                    }
	                }
	                // Both ends use the ISO 8601 date format.
	                listConditions.add(DateUtils.formatDate(fromDate, DateUtils.FORMAT_ISO8601) 
	                        + FROMTO_SEPARATOR + DateUtils.formatDate(today, DateUtils.FORMAT_ISO8601));
	            } else {
	                // The list receiver gets the range value and an empty date entry.
	                listConditions.add(dateRange);
	                listConditions.add("");
	            }
	        }
	        Log.i(t, "getDateRangeCondition: " + listConditions.toArray());
	    }
	    
	    /**
	     * In get mode the action mirrored in the default preferences wins, turned back into an
	     * index through retrieve_action_values; otherwise the index saved in the mode's own file
	     * is used, 0 by default.
	     */
	    private int getRememberAction(String fileName) {
	        int ret;
	        if (fileName.equals(KEY_REMEMBER_GET_TYPE)) {
	            SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(this);
	            String[] values = getResources().getStringArray(R.array.retrieve_action_values);
	            // Only present after a get search was saved, or when set elsewhere in the default
	            // preferences.
	            if (defaultSettings.contains("assRetrieveAction")) {
	                String action = defaultSettings.getString("assRetrieveAction", values[0]);
	                // indexOf gives -1 when the stored value is not in the array.
	                ret = Arrays.asList(values).indexOf(action);
	            } else {
	                ret = getSharedPreferences(fileName, 0).getInt(KEY_REMEMBER_ACTION, 0);
	            }
	        } else {
	            ret = getSharedPreferences(fileName, 0).getInt(KEY_REMEMBER_ACTION, 0);
	        }
	        Log.i(t, "getRememberAction " + fileName + " ret: " + ret);
	        return ret;
	    }
	    
	    /**
	     * Builds one spinner entry per range name, in the order of the resource arrays, replacing
	     * "%s" in the last-n-days name with the day count from the default preferences.
	     */
	    private List<FormInstance> parseDateRange() {
	        List<FormInstance> ret = new ArrayList<FormInstance>();
	        String[] names = getResources().getStringArray(R.array.retrieve_date_range);
	        String[] values = getResources().getStringArray(R.array.retrieve_date_range_values);
	        for (int i = 0; i < names.length; ++i) {
	            FormInstance fInstance = new FormInstance();
	            // Matched on the value array, so the two arrays must line up.
	            if (LAST_N_DAYS.equals(values[i])) {
	                String lastNDays = PreferenceManager.getDefaultSharedPreferences(this)
	                        .getString("assRetrieveLastNDays", "");
	                // An empty setting simply removes the placeholder.
	                names[i] = names[i].replace("%s", lastNDays);
	            }
	            fInstance.setViewData(names[i]);
	            ret.add(fInstance);
	        }
	        return ret;
	    }
	    
	    /**
	     * As in getRememberAction: in get mode the value mirrored in the default preferences is
	     * mapped back to an index, which may be -1 when the value is missing from the array;
	     * otherwise the index from the mode's own file, 0 by default.
	     */
	    private int getRememberDateRange(String fileName) {
	        int ret;
	        if (fileName.equals(KEY_REMEMBER_GET_TYPE)) {
	            SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(this);
	            String[] values = getResources().getStringArray(R.array.retrieve_date_range_values);
	            if (defaultSettings.contains("assRetrieveCreateDate")) {
	                String dateRange = defaultSettings.getString("assRetrieveCreateDate", values[0]);
	                ret = Arrays.asList(values).indexOf(dateRange);
	            } else {
	                ret = getSharedPreferences(fileName, 0).getInt(KEY_REMEMBER_DATERANGE, 0);
	            }
	        } else {
	            ret = getSharedPreferences(fileName, 0).getInt(KEY_REMEMBER_DATERANGE, 0);
	        }
	        Log.i(t, "getRememberDateRange " + fileName + " ret: " + ret);
	        return ret;
	    }
	    
	    /**
	     * The three date getters return null when nothing was remembered; initDateRange checks for
	     * null.
	     */
	    private String getRememberDateRangeEquals(String fileName) {
	        return getSharedPreferences(fileName, 0).getString(KEY_REMEMBER_DATERANGE_EQUALS, null);
	    }
	    
	    private String getRememberDateRangeFrom(String fileName) {
	        return getSharedPreferences(fileName, 0).getString(KEY_REMEMBER_DATERANGE_FROM, null);
	    }
	    
	    private String getRememberDateRangeTo(String fileName) {
	        return getSharedPreferences(fileName, 0).getString(KEY_REMEMBER_DATERANGE_TO, null);
	    }
	    
	    /**
	     * Sets the two extra questions, each a display name from resources with its key, which the
	     * question lists place after the blank entry.
	     */
	    void initExtraQuestions() {
	        // add extra columns
	        String questionName1 = getResources().getString(R.string.retrieve_nickname);
	        String questionName2 = getResources().getString(R.string.retrieve_mobile);
	        // The display names must differ from every form question's text, since lookups match
	        // on text.
	        extraQuestions = new String[][] {
	                {questionName1, NICKNAME},
	                {questionName2, MOBILENO},
	        };
        }
	    
	    /**
	     * Returns the key of the extra question whose display name is selected in that spinner, or
	     * null for any other entry.
	     */
	    private String getSelectedExtra(int questionIndex) {
	        String ret = null;
	        String questionName = mQuestionSpinners[questionIndex].getSelectedItem().getViewData();
	        for (int i = 0; i < extraQuestions.length; ++i) {
	            String[] extra = extraQuestions[i];
	            if (extra[0].equals(questionName)) {
	                ret = extra[1];
	                break;
	            }
	        }
	        
	        return ret;
	    }
	    
	    /**
	     * Shows again the views hidden by showBriefAnswer, clears the summary text and the saved
	     * id list, and sets the button label back to select.
	     */
	    private void resetFullAnswerView(int questionIndex) {
	        TextView answerSelect2 = null;
	        if (questionIndex == FIRST_Q) {
	            answerSelect2 = (TextView) findViewById(R.id.search_between_values);
	        } else {
	            answerSelect2 = (TextView) findViewById(R.id.search_between_values2);
	        }
            answerSelect2.setVisibility(View.GONE);
            answerSelect2.setText("");
            // Only ids recorded as hidden by showBriefAnswer are shown again.
            for (Integer resId : mSelectList.get(questionIndex)) {
                findViewById(resId).setVisibility(View.VISIBLE);
            }
            mSelectList.get(questionIndex).clear();
            
            mSelectEditBtn[questionIndex].setText(
                    getResources().getString(R.string.retrieve_select));
	    }
	    
        /**
         * The button label is the state: the select label means inputs are open, so the click
         * collapses them; otherwise it expands them.
         */
        private void toogleBriefFullAnswer(Button selectBtn) {
            String selectLabel = getResources().getString(R.string.retrieve_select);
            // Compares with the localized label, so both labels must stay distinct.
            if (selectBtn.getText().equals(selectLabel)) {
                showBriefAnswer(selectBtn);
            } else {
                showFullAnswer(selectBtn);
            }
        }
        
        /**
         * Runs only when the button shows the edit label: it switches it to select, hides the
         * summary and shows the recorded views again. With the select label already shown it does
         * nothing.
         */
        private void showFullAnswer(Button selectBtn) {
            String selectLabel = getResources().getString(R.string.retrieve_select);
            String editLabel = getResources().getString(R.string.retrieve_edit);
            // The label check keeps a second call from doing anything.
            if (selectBtn.getText().equals(editLabel)) {
                selectBtn.setText(selectLabel);
                int questionIndex = FIRST_Q;
                TextView answerSelect2 = null;
                if (selectBtn == mSelectEditBtn[FIRST_Q]) {
                    questionIndex = FIRST_Q;
                    answerSelect2 = (TextView) findViewById(R.id.search_between_values);
                } else {
                    questionIndex = SECOND_Q;
                    answerSelect2 = (TextView) findViewById(R.id.search_between_values2);
                }
                answerSelect2.setVisibility(View.GONE);                
                // Views that were already hidden before the summary are not in the list and stay
                // hidden.
                for (Integer resId : mSelectList.get(questionIndex)) {
                    findViewById(resId).setVisibility(View.VISIBLE);
                }
                mSelectList.get(questionIndex).clear();
            }
        }
        
        /**
         * Runs only when the button shows the select label: it writes a summary of the current
         * answer, hides those answer views that are visible and records their ids for
         * showFullAnswer. Example: a date-time range is shown as "MM/dd/yy HH:mm:ss - MM/dd/yy
         * HH:mm:ss".
         */
        private void showBriefAnswer(Button selectBtn) {
            String selectLabel = getResources().getString(R.string.retrieve_select);
            String editLabel = getResources().getString(R.string.retrieve_edit);
            // The label check keeps a second call from hiding the views again.
            if (selectBtn.getText().equals(selectLabel)) {
                selectBtn.setText(editLabel);
                int questionIndex = FIRST_Q;
                int[] hideIds = null;
                TextView answerSelect2 = null;
                if (selectBtn == mSelectEditBtn[FIRST_Q]) {
                    questionIndex = FIRST_Q;
                    hideIds = new int[] {
                            R.id.calculation_type_grp, // calculation type
                            R.id.search_answer_equals_container2,
                            R.id.search_answer_equals_container, // input
                            R.id.search_answer_from_container2,
                            R.id.search_answer_from_container,   // from
                            R.id.search_answer_to_container2,
                            R.id.search_answer_to_container,     // to
                            };
                    answerSelect2 = (TextView) findViewById(R.id.search_between_values);
                } else {
                    questionIndex = SECOND_Q;
                    hideIds = new int[] {
                            R.id.calculation_type_grp2, // calculation type
                            R.id.search_answer_equals_container3,
                            R.id.search_answer_equals_container4, // input
                            R.id.search_answer_from_container22,
                            R.id.search_answer_from_container21,  // from
                            R.id.search_answer_to_container22,
                            R.id.search_answer_to_container21,    // to
                            };
                    answerSelect2 = (TextView) findViewById(R.id.search_between_values2);
                }
                // The summary is taken from the same string that is sent with the search.
                String answerString = getAnswerCondition(questionIndex);
                // A text answer without the separator becomes the from part only, so "abc" is
                // shown as "abc - ".
                String[] fromToConditions = answerString.split("\\$");
                String from = "";
                if (fromToConditions.length > 0) {
                    from = fromToConditions[0].trim();                        
                }
                String to = "";
                if (fromToConditions.length > 1) {
                    to = fromToConditions[1].trim();                        
                }
                // Only date, date-time and time answers are reformatted; numbers are shown as they
                // are.
                int dateType = getQuestionDataType(questionIndex);
                if (dateType == 6) { // date time
                    if (!from.equals("")) {
                                from = DateUtils.formatDate(
                                        DateUtils.parseDateTime(from), 
                                        "MM/dd/yy HH:mm:ss");
                    }
                    if (!to.equals("")) {
                                to = DateUtils.formatDate(
                                        DateUtils.parseDateTime(to), 
                                        "MM/dd/yy HH:mm:ss");
                    }
                } else if (dateType == 4) { // date
                    if (!from.equals("")) {
                                from = DateUtils.formatDate(
                                        DateUtils.parseDateTime(from), 
                                        "MM/dd/yy");
                    }
                    if (!to.equals("")) {
                                to = DateUtils.formatDate(
                                        DateUtils.parseDateTime(to), 
                                        "MM/dd/yy");
                    }
                } else if (dateType == 5) { // time
                     if (!from.equals("")) {
                            from = DateUtils.formatDate(
                                    DateUtils.parseDateTime(from), 
                                    "HH:mm:ss");
                     }
                     if (!to.equals("")) {
                              to = DateUtils.formatDate(
                                      DateUtils.parseDateTime(to), 
                                      "HH:mm:ss");
                     }
                }
                // With equals, only the from value is shown, since both ends are equal; an empty
                // value leaves the old summary text.
                if (mEqualsCheck[questionIndex].isChecked()) {
                    if (!from.equals("")) {
                        answerSelect2.setText(from);
                    } 
                } else {
                    // Empty ends still show the separator, so "$" is shown as " - ".
                    answerSelect2.setText(from + " - " + to);
                }
                answerSelect2.setVisibility(View.VISIBLE);
                // Ids from a previous collapse are dropped before new ones are recorded.
                mSelectList.get(questionIndex).clear();
                for (int idx = 0; idx < hideIds.length; ++idx) {
                    View v = findViewById(hideIds[idx]);
                    // Only visible views are hidden and recorded, so expanding restores exactly
                    // what this call hid.
                    if (v.getVisibility() == View.VISIBLE) {
                        v.setVisibility(View.GONE);
                        mSelectList.get(questionIndex).add(hideIds[idx]);                            
                    }
                }
            }                
        }
}
