package com.renvorio.doforms.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renvorio.doforms.android.listeners.SynchronizationVariablesListener;
import com.renvorio.doforms.android.tasks.SynchronizationVariablesTask;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils.UserVariables;
import com.renvorio.powereqmobile.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The MyInfo tab: the user variables to read and, where editable, change; changed synced ones are
 * sent to the server. In single mode (a variable marked Ask is still empty) the terms and
 * conditions come first when the account shows them, then the variables to ask one at a time, and
 * the full main menu returns when all are answered. The mode, the variable asked and whether the
 * terms are on screen are kept by the main menu, so they survive a restart of this screen.
 */
public class MyInfoActivity extends Activity {

	private static final int TERMS_AND_CONDITIONS = 1;

	private Vector<UserVariables> mVariables;
	private final Map<UserVariables, EditText> mFields = new LinkedHashMap<UserVariables, EditText>();
	private boolean mSingleMode;
	private int mIndex;
	private boolean mShowingTerms;
	private boolean mTermsAccepted;
	private String mNextTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSingleMode = getIntent().getBooleanExtra("SingleMode", false);
		mIndex = getIntent().getIntExtra("CurrentVariableIndex", 0);
		mShowingTerms = getIntent().getBooleanExtra("ShowingTermsAndCondtion", false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The main menu's values win over the extras read in onCreate, so a recreated screen
		// resumes at the same variable and terms state.
		NavBarStyleMainActivity host = host();
		if (host != null) {
			mSingleMode = host.isShowMyInfoInSingleMode();
			mIndex = host.getCurrentVariableIndex();
			mShowingTerms = host.isShowingTermsAndCondtion();
		}
		if (mSingleMode && host != null) {
			host.hideHamburgerView();
		}
		// mTermsAccepted lives only in this instance, so a recreated screen still in single mode
		// shows the terms again. The host's flag keeps a second copy from starting while they are
		// open.
		if (mSingleMode && !mShowingTerms && !mTermsAccepted
				&& CustomLayoutUtils.getInstance().isShowTermAndConditions(this)) {
			// The flag is set before starting, so a restart of this screen while the terms are up
			// does not start them twice.
			setShowingTerms(true);
			startActivityForResult(new Intent(this, TermConditionActivity.class), TERMS_AND_CONDITIONS);
		}
		buildView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != TERMS_AND_CONDITIONS) {
			return;
		}
		setShowingTerms(false);
		// This runs before onResume on the return from the terms, so onResume sees them accepted
		// and does not start them again. Back or cancel counts as refusal.
		mTermsAccepted = resultCode == RESULT_OK;
		if (!mTermsAccepted) {
			// without agreeing there is no way on
			if (host() != null) {
				host().exit();
			} else {
				finish();
			}
		}
	}

	/** The tab the user asked for while on this one; canLeave goes there once the user decided. */
	public void setNextTab(String nextTab) {
		mNextTab = nextTab;
	}

	/**
	 * False while variables are still to be asked (only Exit may leave then), and while there are
	 * unsaved changes: the user is asked to save or drop them first, and then taken to the next tab.
	 */
	public boolean canLeave() {
		if (mSingleMode) {
			// Only Exit can leave while variables are being asked, and no dialog is shown.
			return "Exit".equals(mNextTab);
		}
		if (!hasChanges()) {
			return true;
		}
		new AlertDialog.Builder(dialogContext())
				.setMessage(R.string.user_variables_save_changes)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (save()) {
							goToNextTab();
						}
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Rebuilding from the stored values drops the edits, so a later canLeave
						// finds no changes.
						buildView();
						goToNextTab();
					}
				})
				.show();
		// Any move to the next tab happens from the dialog, through goToNextTab.
		return false;
	}

	private void buildView() {
		mVariables = CustomLayoutUtils.getInstance().getUserVariables(this);
		mFields.clear();
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(24, 24, 24, 24);
		String header = CustomLayoutUtils.getInstance().getUserVariableHeaderText(this, "");
		if (header.length() > 0) {
			addText(content, header);
		}
		if (mSingleMode) {
			// An index outside the list, for example after the list shrank, shows only the button.
			if (mIndex >= 0 && mIndex < mVariables.size()) {
				// In single mode the asked variable can be edited even when it is not editable in
				// the full list.
				addField(content, mVariables.get(mIndex), true);
			}
		} else {
			for (UserVariables variable : mVariables) {
				addField(content, variable, variable.isEditable());
			}
		}
		Button button = new Button(this);
		// Only the label looks past the current index; askNext decides where to go.
		button.setText(mSingleMode && firstToAsk(mIndex + 1) >= 0 ? R.string.next : R.string.done);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (save() && mSingleMode) {
					askNext();
				}
			}
		});
		content.addView(button);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(content);
		setContentView(scroll);
	}

	private void addText(LinearLayout content, String text) {
		TextView view = new TextView(this);
		view.setText(text);
		content.addView(view);
	}

	private void addField(LinearLayout content, final UserVariables variable, boolean editable) {
		addText(content, variable.Caption);
		final EditText field = new EditText(this);
		field.setHint(variable.Hint);
		field.setText(variable.Value);
		field.setEnabled(editable);
		final String format = dateFormat(variable.Type);
		if (format != null) {
			// The field is not focusable, so no keyboard opens; the value comes only from the
			// pickers.
			field.setFocusable(false);
			field.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pickDate(field, variable.Type, format);
				}
			});
		} else if (UserVariables.TYPE_INTEGER.equals(variable.Type)) {
			field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else if (UserVariables.TYPE_DECIMAL.equals(variable.Type)) {
			field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else if (UserVariables.TYPE_PHONE_NUMBER.equals(variable.Type)
				|| UserVariables.TYPE_TEXT_NUM_LOCK.equals(variable.Type)) {
			field.setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (UserVariables.TYPE_EMAIL.equals(variable.Type)) {
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		}
		content.addView(field);
		mFields.put(variable, field);
	}

	private static String dateFormat(String type) {
		if (UserVariables.TYPE_DATE.equals(type)) {
			return UserVariables.VARIABLE_DATE_FORMAT;
		} else if (UserVariables.TYPE_TIME.equals(type)) {
			return UserVariables.VARIABLE_TIME_FORMAT;
		} else if (UserVariables.TYPE_DATE_TIME.equals(type)) {
			return UserVariables.VARIABLE_DATE_TIME_FORMAT;
		}
		return null;
	}

	/** Date, then time as the type needs, written into the field in the variable's format. */
	private void pickDate(final EditText field, final String type, final String format) {
		final Calendar calendar = Calendar.getInstance();
		try {
			// This parses with the default locale, the same one the formatting below uses.
			calendar.setTime(new SimpleDateFormat(format).parse(field.getText().toString()));
		} catch (Exception e) {
			// empty or unreadable: start from now
		}
		final TimePickerDialog.OnTimeSetListener timeSet = new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hour, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				field.setText(new SimpleDateFormat(format).format(calendar.getTime()));
			}
		};
		if (UserVariables.TYPE_TIME.equals(type)) {
			new TimePickerDialog(dialogContext(), timeSet, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), false).show();
			return;
		}
		new DatePickerDialog(dialogContext(), new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePicker months are 0-based, as Calendar.MONTH expects.
				calendar.set(year, month, day);
				if (UserVariables.TYPE_DATE_TIME.equals(type)) {
					// The date is written at once with the calendar's current time, so cancelling
					// the time picker keeps the chosen date.
					timeSet.onTimeSet(null, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
					new TimePickerDialog(dialogContext(), timeSet, calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE), false).show();
				} else {
					field.setText(new SimpleDateFormat(format).format(calendar.getTime()));
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
	}

	private boolean hasChanges() {
		for (Map.Entry<UserVariables, EditText> entry : mFields.entrySet()) {
			// A null value counts as empty, so an untouched empty field is not a change.
			String value = entry.getKey().Value == null ? "" : entry.getKey().Value;
			if (entry.getValue().isEnabled() && !value.equals(entry.getValue().getText().toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the shown fields (an Ask variable needs a value, an email must be one), stores the
	 * changed ones and sends the changed synced variables. False, with a message, when a field is
	 * not valid.
	 */
	private boolean save() {
		// Every field is checked before any is stored, so one invalid field leaves all values as
		// they were.
		for (Map.Entry<UserVariables, EditText> entry : mFields.entrySet()) {
			UserVariables variable = entry.getKey();
			String value = entry.getValue().getText().toString().trim();
			if (!entry.getValue().isEnabled()) {
				continue;
			}
			// Ask is stored as the text "true".
			if (value.length() == 0 && "true".equals(variable.Ask)) {
				showMessage(getString(R.string.user_variables_required, variable.Caption));
				return false;
			}
			if (value.length() > 0 && UserVariables.TYPE_EMAIL.equals(variable.Type)
					&& !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
				showMessage(getString(R.string.email_invalid));
				return false;
			}
		}
		for (Map.Entry<UserVariables, EditText> entry : mFields.entrySet()) {
			String value = entry.getValue().getText().toString().trim();
			String old = entry.getKey().Value == null ? "" : entry.getKey().Value;
			if (entry.getValue().isEnabled() && !value.equals(old)) {
				CustomLayoutUtils.getInstance().updateUserVariable(this, entry.getKey().ID, value);
			}
		}
		// This sends every variable not yet synchronized, including ones left from earlier saves.
		// Nothing is sent when that list is empty.
		synchronizeVariables();
		// In single mode askNext rebuilds the view instead.
		if (!mSingleMode) {
			buildView();
		}
		return true;
	}

	private void synchronizeVariables() {
		List<UserVariables> changed = CustomLayoutUtils.getInstance().getNotSynchronizedVariablesList(this);
		if (changed.isEmpty()) {
			return;
		}
		SynchronizationVariablesTask task = new SynchronizationVariablesTask(this);
		task.setLocalVariablesList(changed);
		if (getParent() instanceof SynchronizationVariablesListener) {
			// the main menu clears the changed flags of what the server took
			task.setListener((SynchronizationVariablesListener) getParent());
		}
		// The task takes a single empty String array as its argument.
		task.execute(new Object[] { new String[0] });
	}

	/** Index of the first variable from start on that is marked Ask and still empty, or -1. */
	private int firstToAsk(int start) {
		// The list is read again from storage, so values saved just now count as answered.
		Vector<UserVariables> variables = CustomLayoutUtils.getInstance().getUserVariables(this);
		for (int i = Math.max(start, 0); i < variables.size(); i++) {
			UserVariables variable = variables.get(i);
			if ("true".equals(variable.Ask) && (variable.Value == null || variable.Value.length() == 0)) {
				return i;
			}
		}
		return -1;
	}

	/** Moves to the next variable to ask, or, when all are answered, back to the full main menu (or to the sign-up). */
	private void askNext() {
		// The search starts at 0, so an earlier Ask variable that is still empty is asked again
		// before later ones.
		int next = firstToAsk(0);
		NavBarStyleMainActivity host = host();
		if (next >= 0) {
			mIndex = next;
			if (host != null) {
				host.setCurrentVariableIndex(next);
			}
			buildView();
			return;
		}
		mSingleMode = false;
		if (host == null) {
			finish();
			return;
		}
		// This extra means the host was started for the sign-up, so its caller gets the result and
		// the menu is not restored.
		if (host.getIntent().getBooleanExtra(NavBarStyleMainActivity.SHOW_MY_INFO_IN_SINGLE_MODE_KEY, false)) {
			// started for the sign-up (SUBMIT_MY_INFO), which finishes the set-up on "next_back"
			host.setResult(RESULT_OK, new Intent().putExtra("action", "next_back"));
			host.finish();
			return;
		}
		// Host state is reset before the tabs are rebuilt, so they come back in full mode.
		host.setShowMyInfoInSingleMode(false);
		host.setCurrentVariableIndex(0);
		host.setUpdating(false);
		host.showHamburgerView();
		// rebuild the tabs single mode hid; "Projects" keeps them from reselecting MyInfo
		host.refreshAllTabs("Projects");
		host.moveToHomePage();
	}

	private void goToNextTab() {
		if (mNextTab != null && host() != null) {
			host().moveToTab(mNextTab);
		}
	}

	private void setShowingTerms(boolean showing) {
		mShowingTerms = showing;
		if (host() != null) {
			host().setShowingTermsAndCondtion(showing);
		}
	}

	private NavBarStyleMainActivity host() {
		// This is null when the screen runs outside the main menu; single mode then just finishes.
		return getParent() instanceof NavBarStyleMainActivity ? (NavBarStyleMainActivity) getParent() : null;
	}

	private Context dialogContext() {
		return getParent() != null ? getParent() : this;
	}

	private void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
