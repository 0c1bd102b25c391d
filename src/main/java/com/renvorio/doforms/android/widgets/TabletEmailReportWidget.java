/*
 * Shows an email-report answer as a recipient field and a content field inside a mail container,
 * or a placeholder text field when there is nothing to show. setAnswer decides which one is
 * visible through showMail, which shows exactly one of the two. On read-only prompts, blank parts
 * and an unused placeholder are hidden as well.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.form.api.FormEntryPrompt;

public class TabletEmailReportWidget extends RelativeLayout implements
		ITabletQuestionWidget {

	EditText mAnswerText;
	private EditText mMailTo;
	private EditText mMailContent;
	LinearLayout mMailContainer;

	public TabletEmailReportWidget(Context context) {
		super(context);
	}

	public TabletEmailReportWidget(Context context, FormEntryPrompt formPrompt) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_email_report_widget,
				this, true);
		mAnswerText = (EditText) findViewById(R.id.answer_text);
		// The field starts as the shared EMPTY_SPACES placeholder; setAnswer compares against it
		// to hide the field on read-only prompts.
		mAnswerText.setText(TabletStringWidget.EMPTY_SPACES);
		mMailContainer = (LinearLayout) findViewById(R.id.mail_container);
		mMailTo = (EditText) findViewById(R.id.email_to);
		mMailContent = (EditText) findViewById(R.id.email_content);
		showMail(false);
		setAnswer(formPrompt);
	}

	@Override
	public void setAnswer(FormEntryPrompt formPrompt) {
		// The answer value must be EmailReportData; a null value hides the mail fields.
		EmailReportData email = (EmailReportData)formPrompt.getAnswerValue();

 		if (email != null) {
			// Mail is hidden when both parts are null, or when both are non-null and blank after
			// trimming. One null part with one blank part, for example a null recipient with
			// content "  ", still shows the mail.
			if ((email.getMailTo() == null && email.getMailContent() == null)
					|| ((email.getMailTo() != null)
					&& email.getMailTo().trim().equals("")
					&& (email.getMailContent() != null) 
					&& email.getMailContent().trim().equals(""))) {
				showMail(false);
			} else {
				// Empty strings become the placeholder; only an exact "" counts here, so
				// whitespace-only values are shown as they are.
				mMailTo.setText((email.getMailTo() == null || email.getMailTo()
						.equals("")) ? TabletStringWidget.EMPTY_SPACES : email
						.getMailTo());
				mMailContent.setText((email.getMailContent() == null || email
						.getMailContent().equals("")) ? TabletStringWidget.EMPTY_SPACES
						: email.getMailContent());
				
				// Read-only prompts hide each blank part; editable prompts always show the content
				// and leave the recipient's visibility as it was.
				if (formPrompt.isReadOnly()){
					if (email.getMailTo() == null
							|| email.getMailTo().trim().equals("")) {
						mMailTo.setVisibility(View.GONE);
					}else {
						mMailTo.setVisibility(View.VISIBLE);
					}
					
					if (email.getMailContent() == null
							|| email.getMailContent().trim().equals("")) {
						mMailContent.setVisibility(View.GONE);
					}else {
						mMailContent.setVisibility(View.VISIBLE);
					}
				} else {
					mMailContent.setVisibility(View.VISIBLE);
				}

				showMail(true);
			}
		} else {
			showMail(false);
		}

		String s = mAnswerText.getText().toString();
		// On a read-only prompt the placeholder field is hidden too, even in the no-mail case, so
		// nothing is shown.
		if (formPrompt.isReadOnly()
				&& s.equals(TabletStringWidget.EMPTY_SPACES)) {
			mAnswerText.setVisibility(View.GONE);
		}
	}

	private void showMail(boolean isShow) {

		if (isShow) {
			mMailContainer.setVisibility(View.VISIBLE);
			mAnswerText.setVisibility(View.GONE);
		} else {
			mMailContainer.setVisibility(View.GONE);
			mAnswerText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void cleanUp() {
		
	}
}
