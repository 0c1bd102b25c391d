/*
 * Wizard step 1, where the user picks login by mobile and PIN or by email and password; the tapped
 * button's id decides which connect page is appended before the wizard advances. Showing the page
 * clears the shared signup model and drops a later-step page the user came back from.
 */
package com.renvorio.doforms.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.powereqmobile.android.R;

public class SignupCredentialSelect extends SignupBaseFragment {

	public SignupCredentialSelect() {
		// Step number 1; onShowed compares it with the previous page's step.
		super(1);
		helpTextResId = R.string.signup_help_scr_credential;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.signup_credential_select, container, false);
		// Next is hidden; the two choice buttons advance the wizard instead.
		root.findViewById(R.id.next).setVisibility(View.GONE);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNext(v);
			}
		};

		root.findViewById(R.id.mobile_pin).setOnClickListener(listener);
		root.findViewById(R.id.email_pass).setOnClickListener(listener);

		return root;
	}

	@Override
	public void onShowed(SignupBaseFragment prev) {
		// The result is ignored here; only onNext stops on a failed check.
		validateConnection();
		// reset all data
		SignupProcessModel smodel = mProcess.getSignupModel();
		smodel.reset();

		// Only a previous page with a higher step number is removed, so returning from a connect
		// page discards it.
		if (prev != null && prev.mSignupStep > mSignupStep) {
			mProcess.removePage(prev);
		}
	}

	@Override
	protected void onNext(View sender) {
		if (!validateConnection())
			return;

		switch (sender.getId()) {
		case R.id.mobile_pin:
			mProcess.addPage(new SignupConnectByMobile());
			break;
		case R.id.email_pass:
			mProcess.addPage(new SignupConnectByEmail());
			break;
		}

		// Runs even when the id matches neither case, so no page is appended.
		mProcess.showNext();
	}
}
