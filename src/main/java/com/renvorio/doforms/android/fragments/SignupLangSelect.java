/*
 * Wizard step 0, listing languages as radio buttons built from two parallel resource arrays of
 * names and values. The choice starts from the default shared preferences, and each new pick is
 * applied at once through doFormsActivity.setLocalLanguage and a page refresh. onNext stores it
 * only when it differs from the last stored value. White-label builds list only the languages
 * whose names appear in a space-separated list from CommonUtils.
 */
package com.renvorio.doforms.android.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Arrays;
import java.util.Vector;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class SignupLangSelect extends SignupBaseFragment {

	/**
	 * onCreate overwrites this with the stored language; "en" also stands in when none is stored.
	 */
	private String lang = "en";
	/**
	 * The last stored value, which saveLang compares against.
	 */
	private String preLang;

	public SignupLangSelect() {
		super(0);
		helpTextResId = R.string.signup_help_scr_lang;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mProcess);
		lang = settings.getString(ServerPreferences.KEY_LANGUAGE, "en");
		preLang = lang;

		Log.d(TAG, "onCreate new KEY_LANGUAGE: " + lang);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.signup_lang_select, container, false);
		setupLayout(root);
		return root;
	}

	private void setupLayout(View root) {
		Resources res = getResources();
		String[] langs = res.getStringArray(R.array.language_names);
		String[] langsVal = res.getStringArray(R.array.language_values);
		// Ends up as the shorter of the two lengths; 5 values and 4 names give 4 buttons.
		int LangSize = langsVal.length;

		if (langsVal.length != langs.length) {
			Log.w(TAG, "Please check array language_values & language_names. They are different size!");
			if (langsVal.length > langs.length)
				LangSize = langs.length;
		}
		Vector<String> whiteLabelLangArr = null;
		if (CommonUtils.getInstance().isWhiteLabel((Context) mProcess)) {
			// The list is split on single spaces and matched against display names, not values.
			whiteLabelLangArr = new Vector<String>(Arrays.asList(CommonUtils.getInstance().getWhiteLabelLanguages(mProcess).split(" ")));
		}
		final RadioGroup rg = (RadioGroup) root.findViewById(R.id.lang_container);

		RadioButton rbtn;
		for (int k = 0; k < LangSize; k++) {
			rbtn = new RadioButton(mProcess);
			// If whiteLabelLangArr is null, this app is not white labeled
			if (whiteLabelLangArr == null || whiteLabelLangArr.contains(langs[k])) {
				rbtn.setText(langs[k]);
				// Button ids are k + 1, so id - 1 maps back into the arrays even when white-label
				// filtering leaves gaps.
				rbtn.setId(k + 1);
				rbtn.setTextSize(23);
				if (lang.equalsIgnoreCase(langsVal[k])) {
					rbtn.setChecked(true);
				}
				rg.addView(rbtn);
			}
		}

		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				final int id = checkedId;
				// Ids outside 1 to langsVal.length, such as -1 for a cleared group, are only
				// logged.
				if (id > 0 && id <= langsVal.length) {
					lang = langsVal[id - 1];
					// apply language here
					doFormsActivity.setLocalLanguage(mProcess, lang);
					// Pages are refreshed so they pick up the new locale straight away.
					mProcess.refreshPages();
				} else {
					Log.e(TAG, "Array index out of bound");
				}
			}
		});

		// The first page hides back and cancel and drops the next button's left margin.
		root.findViewById(R.id.back).setVisibility(View.GONE);
		Button nextButton = (Button) root.findViewById(R.id.next);
		// Reset the left margin of the next button
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) nextButton.getLayoutParams();
		lp.leftMargin = 0;
		root.findViewById(R.id.cancel).setVisibility(View.GONE);
	}

	@Override
	protected void onNext(View sender) {
		Log.i(TAG, "onClick selected KEY_LANGUAGE: " + lang + " ~ " + preLang);
		saveLang();
		mProcess.showNext();
	}

	void saveLang() {
		// Case-insensitive, so "EN" after "en" causes no write.
		if (!lang.equalsIgnoreCase(preLang)) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mProcess);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(ServerPreferences.KEY_LANGUAGE, lang);
			editor.commit();

			// A separate preferences file, named by KEY_LANGUAGE_CHANGED, records the new language
			// under the same key.
			SharedPreferences shared = mProcess.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED, 0);
			SharedPreferences.Editor editor1 = shared.edit();
			editor1.putString(ServerPreferences.KEY_LANGUAGE_CHANGED, lang);
			editor1.commit();

			// Updated so a repeated onNext with the same choice writes nothing.
			preLang = lang;
		}
	}
}
