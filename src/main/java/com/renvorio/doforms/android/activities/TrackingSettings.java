/*
 * Lets the user edit location-tracking settings (interval, accuracy, speed unit and a weekly
 * schedule) kept in the default shared preferences, plus a test-mode flag kept in a private
 * preference file. onCreate calls initialize, which loads the stored values into fields and then
 * builds each widget; each widget's listener writes the user's choice back into those fields.
 * Nothing is persisted until OK is pressed while no schedule row is flagged in error; saveSettings
 * then commits, broadcasts events for what changed and sets RESULT_OK. The static
 * scheduleNextTracking arms an alarm that starts TrackingService at a time taken from the
 * schedules.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.services.TrackingService;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.NumberPicker.OnChangedListener;
import com.renvorio.doforms.android.views.doFormsFooter;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.views.TrackingScheduleView;
import org.raltalor.collect.android.views.TrackingScheduleView.Schedule;

/**
 * Schedule rows report bad or corrected input through onError and onDataChange, which keep errRows
 * current so OK can be refused while any row is flagged.
 */
public class TrackingSettings extends doFormsActivity implements TrackingScheduleView.OnErrorListener {	
	public static final int ACTION_TRACK = 0;
	public static final int ACTION_SLEEP = 1;
	
	private static final String TAG = TrackingSettings.class.getSimpleName();
	
	/**
	 * Name of the private preference file that holds only the test-mode flag.
	 */
	private static final String PREF = TrackingSettings.class.getName();
	private static final String TEST_MODE = "TestMode";
	
	/**
	 * Interval value as stored under KEY_TRACKING; saveSettings treats "0" as tracking off when it
	 * builds the event extra.
	 */
	private String trackingValue;
	/**
	 * Set only by the interval spinner's selection callback and returned to the caller as the
	 * RESULT_OK extra.
	 */
	private String trackingName;
	private int trackingAccuracy;
	private int trackingSpeedUnit;
	private String trackSchedulesInString;
	/**
	 * One flag per schedule row, indexed by the row view's id minus one, so ids must run 1 to 7 or
	 * the index goes out of bounds.
	 */
	private boolean errRows[];
	private Toast errNote;
	
	/**
	 * When false, the second interval entry is hidden; the value is saved with the other settings.
	 */
	private boolean isTestMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.getInstance().setdoFormsContentView(this, R.layout.tracking_settings);		
		// set screen get full available space
		initialize();
		View mainContainer = findViewById(R.id.main_container);
		LayoutParams params = mainContainer.getLayoutParams();
		params.width = LayoutParams.MATCH_PARENT;
	}
	
	/**
	 * Fields must be loaded before the init calls, because each widget reads its field to pick its
	 * starting selection.
	 */
	private void initialize() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		//fix OLD data issue
		Editor editor = prefs.edit();
		
		trackingValue = prefs.getString(ServerPreferences.KEY_TRACKING, "0");
		// Only the field changes here; saveSettings later finds the stored "120" differs from
		// "180", so OK writes 180 and broadcasts a tracking event.
		if (trackingValue.equals("120")){ // map the old 120 value to 180
			trackingValue = "180";
			
		}
		// With no stored schedule, seven empty schedules for days 1 to 7 are used.
		trackSchedulesInString = prefs.getString(ServerPreferences.KEY_TRACKING_SCHEDULE, getDefaultSchedules());
		boolean shouldCommit = false;
		// A value stored as a string makes getInt throw ClassCastException; it is then read as a
		// string, parsed, and the key removed so the int written by saveSettings can take its
		// place. A non-numeric string makes parseInt throw, which is not caught.
		try {
			trackingAccuracy = prefs.getInt(ServerPreferences.KEY_TRACKING_ACC, 150);
		} catch (ClassCastException e) {
			Log.d(TAG, e.getMessage());
			String acc = prefs.getString(ServerPreferences.KEY_TRACKING_ACC, "150");
			trackingAccuracy = Integer.parseInt(acc.trim());
			editor.remove(ServerPreferences.KEY_TRACKING_ACC);
			shouldCommit = true;
		}
		try {
			trackingSpeedUnit  = prefs.getInt(ServerPreferences.KEY_SPEED_UNIT, 1);
		} catch (ClassCastException e) {
			Log.d(TAG, e.getMessage());
			String unit  = prefs.getString(ServerPreferences.KEY_SPEED_UNIT, "1");
			trackingSpeedUnit = Integer.parseInt(unit.trim());
			editor.remove(ServerPreferences.KEY_SPEED_UNIT);
			shouldCommit = true;
		}
		// The editor is committed only when a string-typed key was removed.
		if(shouldCommit) {
			editor.commit();
		}
		// Cancel and Back report RESULT_CANCELED; saveSettings switches to RESULT_OK only after a
		// successful commit.
		setResult(RESULT_CANCELED);
		
		SharedPreferences testModePrefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		isTestMode = testModePrefs.getBoolean(TEST_MODE, false);
		initTracking();
		initAccuracy();
		initSpeed();
		initSchedules();
		initFooter();
		
		// One toast is built here with the schedule error text and reused by onError; the
		// immediate show and cancel leave it hidden until then.
		errNote = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		CommonUtils.getInstance().showCustomToast(this, errNote, getString(R.string.tracking_schedule_error));
		errNote.show();
		errNote.cancel();
	}
	
	/**
	 * Seven Schedule objects for days 1 to 7, joined by ";" from their string forms.
	 */
	private String getDefaultSchedules() {
		Schedule[] defaultSchedules = new Schedule[7];

		for (int i = 0; i < defaultSchedules.length; i++) {
			defaultSchedules[i] = new Schedule();
			defaultSchedules[i].setDay(i + 1);
		}

		return StringUtils.merge(";", (Object[]) defaultSchedules);
	}
	
	private void initTracking() {
		Resources res = getResources();
		String[] names = res.getStringArray(R.array.tracking_service_interval_names);
		String[] values = res.getStringArray(R.array.tracking_service_interval_values);
		// Keeps index 0 and shifts entries from index 2 onward down by one, so names [A, B, C, D]
		// become [A, C, D]; both arrays need at least two entries.
		if(!isTestMode) {
			// drop the second entry, which is only offered in test mode
			String[] n = new String[names.length - 1];
			n[0] = names[0];
			System.arraycopy(names, 2, n, 1, n.length - 1);
			String[] v = new String[values.length - 1];
			v[0] = values[0];
			System.arraycopy(values, 2, v, 1, v.length - 1);
			names = n;
			values = v;
		}
		// Values line up with spinner positions, so a position maps straight to its stored value.
		final List<String> v = Arrays.asList(values);
		
		Spinner spinner = (Spinner) findViewById(R.id.tracking_option);
		spinner.setAdapter(new SpinnerAdapter(this, names));
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				trackingValue = v.get(position);
				trackingName = "" + parent.getItemAtPosition(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		
		// A long press toggles test mode and, after 300 ms, rebuilds the spinner through
		// initTracking with the new list and fresh listeners.
		spinner.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View view) {
				isTestMode = !isTestMode;
				// leaving test mode while the test-only interval is selected
				if(!isTestMode && v.indexOf(trackingValue) == 1) {
					trackingValue = v.get(2);
					Spinner spinner = (Spinner) view;
					spinner.setSelection(2);
					spinner.setOnItemSelectedListener(null);
					spinner.setOnLongClickListener(null);
				}
				view.postDelayed(new Runnable(){
					@Override
					public void run() {
						initTracking();
					}
					
				},300);
				
				Toast.makeText(TrackingSettings.this, "Test Mode: " + isTestMode, Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		// indexOf gives -1 when the stored value is not in the visible list; the spinner then
		// keeps its default position.
		int idx = v.indexOf(trackingValue);
		if (idx != -1) {
			spinner.setSelection(idx);
		}
	}
	
	private void initAccuracy() {		
		NumberPicker accuracy = (NumberPicker) findViewById(R.id.accuracy);
		// Accuracy moves in steps of 25 between 100 and 500.
		accuracy.setStep(25);
		accuracy.setRange(100, 500);
		accuracy.setCurrent(trackingAccuracy);
		accuracy.setOnChangeListener(new OnChangedListener() {
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				trackingAccuracy = newVal;
			}
		});
	}

	private void initSpeed() {
		Spinner spinner = (Spinner) findViewById(R.id.speed_unit);
		String[] names = getResources().getStringArray(R.array.speed_unit);
		spinner.setAdapter(new SpinnerAdapter(this, names));		
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The speed unit is stored as the spinner position, so the order of the speed_unit
				// array defines what each number means; the default 1 is the second entry.
				trackingSpeedUnit = position;
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		spinner.setSelection(trackingSpeedUnit);
	}
	
	private void initSchedules() {
		// Every row starts unflagged each time the schedule view is set up.
		errRows = new boolean[7];
		TrackingScheduleView view = (TrackingScheduleView) findViewById(R.id.schedule);
		view.setupScheduleData(trackSchedulesInString);
		view.setOnErrorListener(this);
	}
	
	/**
	 * Accuracy and speed unit are always written; the interval and the schedule are written, and
	 * their broadcasts queued, only when they differ from what is stored.
	 */
	private void saveSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();
		List<Intent> intentToSend = new ArrayList<Intent>();
		editor.putInt(ServerPreferences.KEY_TRACKING_ACC, trackingAccuracy);
		editor.putInt(ServerPreferences.KEY_SPEED_UNIT, trackingSpeedUnit);
		
		Intent trackingEvent = new Intent("com.renvorio.doforms.android.services.trackingevent");
		if(!prefs.getString(ServerPreferences.KEY_TRACKING, "0").equals(trackingValue)) {
			
			Log.d(TAG, "saveSettings trackingValue " + prefs.getString(ServerPreferences.KEY_TRACKING, "0") + " -> " + trackingValue);
			editor.putString(ServerPreferences.KEY_TRACKING, trackingValue);
			// The extra is true for any interval except "0"; "SC" is set to true alongside it.
			trackingEvent.putExtra("com.renvorio.doforms.android.services.trackingevent", !"0".equals(trackingValue));
			trackingEvent.putExtra("SC", true);
			intentToSend.add(trackingEvent);
		}
			
		TrackingScheduleView view = (TrackingScheduleView) findViewById(R.id.schedule);
		String schedulesString = view.getSchedulesInString();
		if(!trackSchedulesInString.equals(schedulesString)) {
			trackSchedulesInString = schedulesString;
			editor.putString(ServerPreferences.KEY_TRACKING_SCHEDULE, trackSchedulesInString);
			Intent intent = new Intent("com.renvorio.doforms.android.services.TrackingService.PrefChanged");
			intentToSend.add(intent);
			
			// Each schedule also writes its own preferences, but only when the joined string
			// changed.
			Schedule[] schedules = view.getSchedules();
			for(Schedule s : schedules) {
				s.updateToPrefs(this);
			}
		}
		
		// Broadcasts go out only after a successful commit. When the interval itself did not
		// change, a tracking event is still queued if the first value from getNearestSchedules
		// exceeds the third.
		if(editor.commit()) {
			if(!intentToSend.contains(trackingEvent)) { 
				long[] infos = Schedule.getNearestSchedules(view.getSchedules());
				Log.d(TAG, "saveSettings infos changed:" + infos[0]+ " vs " + infos[2]);
				if(infos[0] > infos[2]) {
					trackingEvent.putExtra("com.renvorio.doforms.android.services.trackingevent", !"0".equals(trackingValue));
					trackingEvent.putExtra("SC", true);
					intentToSend.add(trackingEvent);
				}
			}	
			for(Intent intent : intentToSend) {
				sendBroadcast(intent);
			}
			
			Intent i = new Intent();
			i.putExtra(ServerPreferences.KEY_TRACKING, trackingName);
			setResult(RESULT_OK, i);
		}
		
		// The test-mode flag is saved whether or not the main commit succeeded.
		SharedPreferences testModePrefs = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		Editor testModeEditor = testModePrefs.edit();
		testModeEditor.putBoolean(TEST_MODE, isTestMode);
		testModeEditor.commit();
	}
	
	/**
	 * True only when no schedule row is flagged.
	 */
	private boolean validSchedule() {
		for(boolean err : errRows) {
			if(err) {
				return false;
			}
		}
		return true;
	}
	
	private void setError(View v) {
		v.setBackgroundResource(R.drawable.border_red_solid);
	}
	
	private void clearError(View v) {
		v.setBackgroundResource(0);
	}
	
	private void initFooter(){
		// One listener serves both buttons: Cancel finishes without saving, while OK with a
		// flagged row returns early and keeps the screen open.
		OnClickListener listener = new OnClickListener(){
			public void onClick(View view) {
				((NumberPicker) findViewById(R.id.accuracy)).clearTextFocus();
				if(view.getId() == R.id.next) {
					if(!validSchedule()) {
						return;
					}
					saveSettings();
				}
				
				errNote.cancel();
				finish();
			}
		};
		
		View bottomFooter =  LayoutInflater.from(this).inflate(R.layout.footer_button, null);
		// The button with id back becomes Cancel and the one with id next becomes OK; the variable
		// is reused for both.
		Button nextButton = (Button)bottomFooter.findViewById(R.id.back);
		nextButton.setText(R.string.cancel);
		nextButton.setOnClickListener(listener);
		
		nextButton = (Button)bottomFooter.findViewById(R.id.next);
		nextButton.setText(R.string.ok);
		nextButton.setOnClickListener(listener);
		
		((doFormsFooter) findViewById(R.id.bottom_footer)).removeAllViews();
		((doFormsFooter) findViewById(R.id.bottom_footer)).addView(bottomFooter, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		((doFormsFooter) findViewById(R.id.bottom_footer)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Pads and styles both the closed and the dropdown views, falling back to the unstyled view
	 * when the layout root is not a TextView.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String> {
		
		public SpinnerAdapter(Context context, String[] names) {
			super(context, R.layout.base_textview, names);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setPadding(10, 10, 10, 10);
				v.setTextAppearance(getContext(), R.style.preference_title_text_style);
				return v;
			} catch (ClassCastException e) {
				return super.getView(position, convertView, parent);
			}
		}
	
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			try {
				TextView v = (TextView) super.getDropDownView(position, convertView, parent);
				v.setPadding(10, 10, 10, 10);
				v.setTextAppearance(getContext(), R.style.preference_title_text_style);
				return v;
			} catch (ClassCastException e) {
				return super.getDropDownView(position, convertView, parent);
			}
		}
		
	}

	public void onError(View v, String tag, String message) {
		setError(v);
		errNote.show();
		// A row with id 1 sets errRows[0], and so on up to id 7.
		errRows[v.getId() - 1] = true;
	}
	
	public void onDataChange(View v, String tag, String message) {
		clearError(v);
		errRows[v.getId() - 1] = false;
	}
	
	/**
	 * The second value from getNearestSchedules is used as a wall-clock time in epoch
	 * milliseconds, with 0 meaning no schedule; that time is returned, or 0 when nothing was
	 * armed.
	 */
	public static long scheduleNextTracking(Context context, Schedule[] schedules) {
		
		long[] infos = Schedule.getNearestSchedules(schedules);
		if(infos[1] == 0) { // no schedule
			Log.d(TAG, "You don't have any tracking schedule!");
			return 0;
		}
		Intent intent = new Intent(context, TrackingService.class);
		intent.putExtra("action_from", TAG + " - " +"scheduleNextTracking");
		PendingIntent pending = null; 
		// From O on, a foreground-service PendingIntent is used. From S on, the flag is replaced,
		// not combined, with FLAG_IMMUTABLE. Request code 0 with the same intent reuses one
		// PendingIntent, so a new alarm replaces the previous one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_IMMUTABLE;
            }
			Log.d(TAG, "scheduleNextTracking getForegroundService flag:" + flags);
			pending = PendingIntent.getForegroundService(context, 0, intent, flags);
			
		} else {
			pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, infos[1], pending);
		
		return infos[1];
	}
}
