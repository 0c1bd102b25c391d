/*
 * Signup wizard page that collects a phone or account number and a PIN, both restricted to digits,
 * and submits them by launching TestAccountActivity under request code 23. CommonUtils branding
 * checks change the titles and hide the back, PIN and header views, and they cap the number at 10
 * digits. They also set when submit is enabled: normally a PIN of four or more characters, and in
 * white-label builds also a 10-digit number. A returned list of partner states inserts a
 * SignupPartnerInfo page, and coming back from it removes that page and clears the partner fields
 * in the shared signup model. Other results set bSignup, then either call showMyInfo or finish the
 * host with the result.
 */
package com.renvorio.doforms.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.TestAccountActivity;
import com.renvorio.doforms.android.data.SignupProcessModel;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.powereqmobile.android.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SignupConnectByMobile extends SignupAbstractSubmit {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		helpTextResId = R.string.signup_help_scr_connect_mobile;

		View root = inflater.inflate(R.layout.signup_connect_by_mobile, container, false);

		// Only allows to type number
		EditText pinET = (EditText) root.findViewById(R.id.pin);
		EditText phoneET = (EditText) root.findViewById(R.id.phone);

		// One listener serves both fields; DigitsKeyListener accepts only 0-9, and the override
		// reports a numeric input type so the soft keyboard opens in number mode.
		DigitsKeyListener numberListener = new DigitsKeyListener() {
			@Override
			public int getInputType() {
				return InputType.TYPE_CLASS_NUMBER;
			}
		};

		pinET.setKeyListener(numberListener);
		phoneET.setKeyListener(numberListener);

		if (CommonUtils.getInstance().isWhiteLabel((Context) mProcess)) {
			if (CommonUtils.getInstance().isWhiteLabelSingleLanguage((Context) mProcess)) {
				View backBtn = root.findViewById(R.id.back);
				backBtn.setVisibility(View.GONE);
			}
			TextView textView = (TextView) root.findViewById(R.id.phone_title);
			textView.setText(CommonUtils.getInstance().fromHtml(getResources().getString(R.string.white_label_account_num_title)));
			textView = (TextView) root.findViewById(R.id.pin_title);
			// When no PIN is required the field is hidden, and the white-label watcher treats a
			// hidden PIN as satisfied.
			if (CommonUtils.getInstance().isWhiteLabelPinRequired(inflater.getContext()) == false) {
				textView.setVisibility(View.GONE);
				// Hide pin
				root.findViewById(R.id.pin).setVisibility(View.GONE);
			} else {
				textView.setText(CommonUtils.getInstance().fromHtml(getResources().getString(R.string.white_label_pin_title)));
			}
			// Caps the number at 10 characters, the exact length the white-label watcher requires.
			phoneET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
			// White label make visible phone hint
			TextView phoneET_hint = (TextView) root.findViewById(R.id.phone_hint);
			phoneET_hint.setVisibility(View.VISIBLE);
			// Hide header button
			root.findViewById(R.id.header_button).setVisibility(View.GONE);
			// Reset the left margin of the next button
			if (root.findViewById(R.id.next) != null) {
				// Assumes the next button sits in a LinearLayout; only its left margin changes.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) root.findViewById(R.id.next).getLayoutParams();
				lp.leftMargin = 0;
			}
		} else if (CommonUtils.getInstance().isHubTruck((Context) mProcess)) {
			// Set private label branding
			((TextView) root.findViewById(R.id.phone_title)).setText(CommonUtils.getInstance().fromHtml(
					getResources().getString(R.string.hubtruck_account_num_title)));
			((TextView) root.findViewById(R.id.pin_title)).setText(CommonUtils.getInstance().fromHtml(
					getResources().getString(R.string.hubtruck_pin_title)));
		}

		// The cancel button is hidden under every branding.
		if (root.findViewById(R.id.cancel) != null) {
			root.findViewById(R.id.cancel).setVisibility(View.GONE);
		}
		return root;
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);

		View root = getView();

		EditText pinView = (EditText) root.findViewById(R.id.pin);
		pinView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// "123" disables submit and "1234" enables it. In white-label builds a second
				// watcher on this field is added later, so its decision is applied last.
				setSubmitEnabled(s.length() >= 4);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		// The same watcher goes on both fields, so editing either one re-checks the pair.
		if (CommonUtils.getInstance().isWhiteLabel((Context) mProcess)) {
			TextWatcher textWatcher = new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					EditText phoneET = (EditText) getView().findViewById(R.id.phone);
					EditText pinET = (EditText) getView().findViewById(R.id.pin);
					// For example, "0123456789" with a visible PIN "12" disables submit, while the
					// same number with the PIN hidden enables it; 9 or 11 characters always
					// disable.
					if (phoneET != null && phoneET.getText() != null && phoneET.getText().toString().length() == 10) {
						if (pinET != null
								&& (pinET.getVisibility() == View.GONE || (pinET.getText() != null && pinET.getText().toString().length() >= 4))) {
							// Mobile number is correct
							setSubmitEnabled(true);
						} else {
							setSubmitEnabled(false);
						}
					} else {
						setSubmitEnabled(false);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
				}
			};
			EditText phoneET = (EditText) root.findViewById(R.id.phone);
			phoneET.addTextChangedListener(textWatcher);
			pinView.addTextChangedListener(textWatcher);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Focus and open keyboard
		if (getView().findViewById(R.id.phone) != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput((EditText) getView().findViewById(R.id.phone), 0);
		}
		// Set HubTruck banner
		if (CommonUtils.getInstance().isHubTruck((Context) getActivity())) {
			setHubBanner();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (!mActionProcessing)
			return;

		switch (requestCode) {
		// 23 is the request code set in getSubmition.
		case 23:
			if ("next_back".equals(data
					.getStringExtra("action"))) {
				// A JSON array of states; a parse error is only logged, and the partner page is
				// still added without states.
				String stateString = data
						.getStringExtra("accountpartner");
				if (stateString != null) {
					SignupPartnerInfo partInfo = new SignupPartnerInfo();
					try {
						partInfo.setStates(new JSONArray(stateString));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mProcess.addPage(partInfo);
					mProcess.showNext();
					// Leaving the switch here skips the bSignup handling, so the wizard moves to
					// the partner page rather than finishing.
					break;
				}

			}
			// HubTruck and white-label builds force bSignup to false; only white-label also writes
			// it into the result extras.
			if (CommonUtils.getInstance().isHubTruck((Context) mProcess)) {
				bSignup = false;
			} else if (CommonUtils.getInstance().isWhiteLabel((Context) mProcess)) {
				bSignup = false;
				data.putExtra("signup", bSignup);
			} else
				bSignup = data.getBooleanExtra("signup", false);

			// The host finishes with the result only when showMyInfo returns false.
			if (!showMyInfo()) {
				mProcess.setResult(Activity.RESULT_OK, data);
				mProcess.finish();
			}
			break;
		case 25:
			// Unlike case 23, a null intent is tolerated here.
			if (data != null) {
				if ("next_back".equals(data
						.getStringExtra("action"))) {
					data.putExtra("signup", bSignup);

					mProcess.setResult(Activity.RESULT_OK, data);
					mProcess.finish();
				}
			}
			break;

		}
	}

	@Override
	public void onShowed(SignupBaseFragment prev) {
		super.onShowed(prev);

		// Coming back from the partner page removes it and clears the partner fields, so a later
		// visit starts empty.
		if (prev != null && prev instanceof SignupPartnerInfo) {
			mProcess.removePage(prev);

			// reset info
			SignupProcessModel smodel = mProcess.getSignupModel();
			smodel.setFirstName("");
			smodel.setLastName("");
			smodel.setPartnerPhone("");
			smodel.setPartnerEmail("");
			smodel.setPartnerState("");
		}
		// Open keyboard
		final View root = getView();
		// Focus and keyboard are posted 300 ms later rather than run at once.
		root.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) mProcess.getSystemService(Context.INPUT_METHOD_SERVICE);

				EditText phoneView = (EditText) root.findViewById(R.id.phone);
				phoneView.requestFocus();
				imm.showSoftInput(phoneView, 0);
			}
		}, 300);
	}

	@Override
	protected View findFirstInvalidInput() {
		// Order is the base checks, then phone, then PIN; the first invalid view found is
		// returned.
		View inv = super.findFirstInvalidInput();
		View root = getView();

		if (inv == null)
			inv = validateInput((EditText) root.findViewById(R.id.phone), true);

		if (inv == null)
			inv = validateInput((EditText) root.findViewById(R.id.pin), true);

		return inv;
	}

	@Override
	protected void updateData() {
		SignupProcessModel model = mProcess.getSignupModel();
		View root = getView();

		TextView txv = (TextView) root.findViewById(R.id.phone);
		// Both values are trimmed before they are stored in the shared model.
		model.setPhoneNumber(txv.getText().toString().trim());

		txv = (TextView) root.findViewById(R.id.pin);
		model.setPIN(txv.getText().toString().trim());
	}

	@Override
	protected Intent getSubmition() {
		Intent testAccAct = new Intent(mProcess, TestAccountActivity.class);

		mRequestCode = 23;
		return testAccAct;
	}

	/**
	 * If the banner decodes, the image view is stretched with FIT_XY to full screen width and a
	 * quarter of screen height, for example 1080x480 on a 1080x1920 screen. The bitmap is first
	 * scaled to width by width. If decoding fails, the view is hidden and its click listener
	 * removed.
	 */
	private void setHubBanner() {
		// Set Hub banner
		if (getView() != null) {
			ImageView dfImagView = (ImageView) getView().findViewById(R.id.doforms_image);
			Bitmap bmp = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.banner_title_hub_login);
			if (bmp != null) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				int deviceResWidth = metrics.widthPixels;
				dfImagView.setScaleType(ImageView.ScaleType.FIT_XY);
				ViewGroup.LayoutParams params = dfImagView.getLayoutParams();
				params.height = (int) (metrics.heightPixels * 0.25);
				params.width = deviceResWidth;
				dfImagView.setPadding(0, 0, 0, 0);

				bmp = ImageUtils.createScaleBitmap(new ImageUtils.BitmapInfo(bmp), deviceResWidth, deviceResWidth);
				dfImagView.setImageDrawable(new BitmapDrawable(getResources(), bmp));
				dfImagView.setVisibility(View.VISIBLE);

				// Reset header layout
				RelativeLayout header = (RelativeLayout) getView().findViewById(R.id.header_signup);
				if (header != null) {
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) header.getLayoutParams();
					// Assumes the header sits in a LinearLayout; it wraps its content with no left
					// margin once the banner shows.
					params1.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					params1.leftMargin = 0;
				}
			} else {
				dfImagView.setImageDrawable(null);
				dfImagView.setVisibility(View.GONE);
				dfImagView.setOnClickListener(null);
			}
		}
	}
}
