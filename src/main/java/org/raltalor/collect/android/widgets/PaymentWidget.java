/*
 * A numeric text field for a card number whose answer is stored encrypted with AesUtilsIOS and
 * shown decrypted. The prompt field is the shared state: the constructor, buildView and setAnswer
 * store it, and getAnswer falls back to its stored answer. Without focus the text is shown through
 * StringUtils.formatCreditCard; with focus it shows the full number grouped by
 * StringUtils.addSeparatorToText. The focus listener switches between these two forms, and
 * CCTextWatcher reinserts separators after every edit.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.StringUtils;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class PaymentWidget extends StringWidget {
	/**
	 * Counts digits only; the separators are allowed for separately in initialize.
	 */
	private static final int MAXIMUM_CREDIT_CARD_LENGTH = 16;
	public static final String SEPARATOR = "-";
	public static final String X_CHAR = "X";

	/**
	 * Set by the four-argument constructor, buildView and setAnswer, and read by getAnswer. It
	 * stays null for instances built with the view-only constructors.
	 */
	FormEntryPrompt prompt = null;

	public PaymentWidget(Context context) {
		super(context);
		initialize();
	}

	public PaymentWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PaymentWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public PaymentWidget(Context context, FormEntryPrompt prompt,
			QuestionView questionView,
			QuestionView.OnQuestionViewChangeListener onQuestionViewChangeListener,
			String reference) {
		super(context, prompt, questionView, onQuestionViewChangeListener,
				reference);
		this.prompt = prompt;
		initialize();
	}

	@Override
	public IAnswerData getAnswer() {
		String answerText = getText().toString();
		// Blank or whitespace-only input gives no answer rather than an encrypted empty string.
		if (answerText == null || answerText.trim().equals("")) {
			return null;
		}
		// Text containing X_CHAR is taken as the non-editing display form, not user input, so the
		// prompt's stored encrypted answer is returned as it is instead of being re-encrypted.
		if (answerText.contains(X_CHAR)) {
			return this.prompt.getAnswerValue();
		} else {
			// Separators are removed before encryption, so the stored value holds the characters
			// without SEPARATOR, whichever display form produced them.
			String encryptedText = AesUtilsIOS.encrypt(answerText.replace(
					SEPARATOR, ""));
			return new StringData(encryptedText);
		}
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		this.prompt = prompt;
		String text = "";
		// Only a present, non-null answer is decrypted; otherwise the field is cleared.
		if (prompt.getAnswerValue() != null
				&& prompt.getAnswerValue().getValue() != null) {
			String answer = AesUtilsIOS.decrypt(prompt.getAnswerValue()
					.getValue().toString());
			text = answer;
			// The display form depends on focus at load time: formatted when unfocused,
			// separator-grouped for editing when focused.
			if (!isFocused()) {
				text = StringUtils.formatCreditCard(answer);
			} else {
				text = StringUtils.addSeparatorToText(answer);
			}
			setText(text);
		} else {
			setText("");
		}
	}

	@Override
	public void buildView(FormEntryPrompt prompt) {
		super.buildView(prompt);
		this.prompt = prompt;
		// initialize runs again here so input type, length filter, focus listener and text watcher
		// are applied again after super.buildView.
		initialize();

		if (prompt.getAnswerValue() != null
				&& prompt.getAnswerValue().getValue() != null) {
			String text = AesUtilsIOS.decrypt(prompt.getAnswerValue()
					.getValue().toString());
			setText(StringUtils.formatCreditCard(text));
		}
		// With gray caption text, the prompt's long text becomes a grey hint inside the empty
		// field.
		if (prompt.isGrayCaptionText()) {
			setHint(prompt.getLongText());
			setHintTextColor(Color.GRAY);
		}
	}

	private void initialize() {
		setInputType(InputType.TYPE_CLASS_NUMBER);
		setOnFocusChangeListener(mFocusChangeListener);
		// The limit is 16 + 3 × SEPARATOR.length() = 16 + 3 = 19 characters, enough for 16 digits
		// and three separators.
		setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(MAXIMUM_CREDIT_CARD_LENGTH
						+ SEPARATOR.length() + SEPARATOR.length() + SEPARATOR.length())
		});
		addTextChangedListener(new CCTextWatcher());
	}

	/**
	 * Leaving the field strips separators and, when the change listener reports a change,
	 * redisplays the stored answer formatted. Entering the field shows the full decrypted number
	 * with separators, ready to edit.
	 */
	OnFocusChangeListener mFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus) {
				setCursorVisible(false);

				String text = getText().toString();
				if (text != null) {
					text = text.replace(PaymentWidget.SEPARATOR, "");
					setText(text);
				}

				// With no listener registered, change stays false, and the field keeps the
				// separator-free text set just above.
				boolean change = (mListener != null) ? mListener
						.onEditTextChanged(questionView) : false;
				if (change) {
					String answer = "";
					// getAnswer is read back here so the text shown matches what was just
					// encrypted, or the stored answer when the text held X_CHAR.
					if (getAnswer() != null
							&& getAnswer().getValue() != null) {
						answer = AesUtilsIOS.decrypt(getAnswer().getValue()
								.toString());
						answer = StringUtils.formatCreditCard(answer);
					}
					setText(answer);
				}

			} else {
				setCursorVisible(true);
				String answer = "";
				if (getAnswer() != null && getAnswer().getValue() != null) {
					answer = AesUtilsIOS.decrypt(getAnswer().getValue()
							.toString());
				}
				// The first setText puts in the plain decrypted digits. The second reads them back
				// and groups them with separators, and the cursor then goes to the end.
				setText(answer);
				setText(StringUtils.addSeparatorToText(getText().toString()));
				setSelection(getText().length());

				if (mListener != null) {
					mListener.onFocusChanged(questionView, hasFocus);
				}
			}
		}
	};

	/**
	 * Reformats the text on every change so separators stay in place while typing.
	 */
	public class CCTextWatcher implements TextWatcher {

		@Override
		public synchronized void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// setText inside onTextChanged would call this watcher again, so it is removed for the
			// rewrite and added back afterwards.
			removeTextChangedListener(this);
			if (s != null && !s.toString().equals("")) {
				String ccText = s.toString();
				ccText = StringUtils.addSeparatorToText(ccText);
				setText(ccText);
			} else {
				setText("");
			}
			// setText resets the selection, so the cursor is moved back to the end of the
			// reformatted text.
			setSelection(getText().length());
			addTextChangedListener(this);
		}
	}
}
