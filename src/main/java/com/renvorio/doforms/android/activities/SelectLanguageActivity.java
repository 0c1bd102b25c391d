/*
 * A first-time-setup step that lists languages from two parallel resource arrays as radio buttons,
 * checks the saved one, and stores the choice when next is pressed. setupLayout builds the list,
 * and its change listener writes the selected value into the lang field. Next commits lang to the
 * default preferences and to a separate private preferences file, then returns RESULT_OK with an
 * action extra. Cancel returns RESULT_CANCELED and saves nothing.
 */
package com.renvorio.doforms.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.preferences.ServerPreferences;

public final class SelectLanguageActivity extends doFormsActivity {

    private final String logTag = "SelectLanguageActivity";
    /**
     * setupLayout replaces en with the saved value, and each checked radio button replaces it
     * again, so next stores the saved value unchanged if the user touches nothing.
     */
    private String lang = "en";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(logTag, "onCreate");
        super.onCreate(savedInstanceState);

        CommonUtils.getInstance().setdoFormsContentView(this,
                R.layout.select_language);
        CommonUtils.getInstance().setdoFormsTitle(this,
                this.getString(R.string.firsttimesetup));
        setupLayout(this);

        ((Button) findViewById(R.id.cancel_button)).setOnClickListener(cancelListener);
        ((Button) findViewById(R.id.next_button)).setOnClickListener(backnextListener);
    }

    private final OnClickListener cancelListener = new OnClickListener() {
        public void onClick(View v) {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    };

    private final OnClickListener backnextListener = new OnClickListener() {
        public void onClick(View v) {

            // The choice is written under KEY_LANGUAGE in the default preferences and, under
            // KEY_LANGUAGE_CHANGED, in a private file of that name. commit writes synchronously,
            // so both are stored before finish runs.
            SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(SelectLanguageActivity.this);
            Log.i(logTag, "onClick selected KEY_LANGUAGE: " + lang);
            Editor dsp_ed = dsp.edit();
            dsp_ed.putString(ServerPreferences.KEY_LANGUAGE, lang);
            dsp_ed.commit();

            SharedPreferences langcpreferences = getSharedPreferences(
                    ServerPreferences.KEY_LANGUAGE_CHANGED, Context.MODE_PRIVATE);
            Editor langcchange = langcpreferences.edit();
            langcchange.putString(ServerPreferences.KEY_LANGUAGE_CHANGED, lang);

            langcchange.commit();

            Intent i = new Intent();
            // This extra goes back with RESULT_OK, so the caller can see which kind of button
            // closed the screen.
            i.putExtra("action", "next_back");
            setResult(RESULT_OK, i);
            finish();
        }
    };

    private void setupLayout(Context ctx) {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio_language_grp);
        // Clears any views the layout declared, so the group holds only the buttons added below.
        radioGroup.removeAllViews();

        Resources res = getResources();
        String[] langVal = res.getStringArray(R.array.language_values);
        String[] langName = res.getStringArray(R.array.language_names);
        int size = langVal.length;
        // The loop runs over the shorter of the two arrays; for example, 5 values and 4 names give
        // 4 buttons, so neither array is read past its end.
        if (langVal.length != langName.length) {
            Log.w(logTag,
                    "Please check array language_values & language_names. " +
                            "They are different size!");
            if (langVal.length > langName.length) {
                size = langName.length;
            }
        } else {
            size = langVal.length;
        }

        SharedPreferences dsp = PreferenceManager.getDefaultSharedPreferences(this);
        // Falls back to en when nothing is saved; a saved value that matches no entry leaves every
        // button unchecked.
        lang = dsp.getString(ServerPreferences.KEY_LANGUAGE, "en");
        Log.i(logTag, "onCreate new KEY_LANGUAGE: " + lang);

        ViewGroup.LayoutParams radioLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 23, metrics);
        for (int i = 0; i < size; i++) {
            RadioButton r = new RadioButton(ctx);
            r.setGravity(Gravity.CENTER_VERTICAL
                    | Gravity.LEFT);
            r.setTextSize(23);
            r.setText(langName[i]);
            // Matching ignores case, so a saved "EN" checks the button whose value is "en".
            if (langVal[i].equalsIgnoreCase(lang)) {
                r.setChecked(true);
            }
            // Each id is the array index plus one, and the listener maps it back with checkedId -
            // 1; for example, the third button has id 3 and selects langVal[2].
            r.setId(i + 1);
            radioGroup.addView(r, radioLayoutParams);
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only ids from 1 to the array length change lang; any other id is logged and
                // leaves lang as it was.
                if (checkedId > 0 && checkedId <= langVal.length) {
                    lang = langVal[checkedId - 1];
                } else {
                    Log.e(logTag, "Array index out of bound");
                }
            }
        });
    }

}
