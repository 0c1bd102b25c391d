/*
 * Renders a form answer as display text in an EditText for the tablet table view. setAnswer is
 * called once from the prompt-taking constructor after the layout is inflated. It picks a
 * formatting branch from the prompt's data type and flags, then decides whether the field is shown
 * and whether a currency symbol drawable sits beside it. Blank results are replaced by
 * EMPTY_SPACES, which then serves as the marker for "no answer" in the visibility checks.
 */
package com.renvorio.doforms.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.CurrencyDrawable;
import com.renvorio.powereqmobile.android.R;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryPrompt;

/**
 * Class for tablet version
 */

public class TabletStringWidget extends LinearLayout implements
		ITabletQuestionWidget {

	/**
	 * Placeholder run of spaces set into the field for a null or blank answer; setAnswer later
	 * compares the answer to it with equals to detect that case. It is public and non-final, so
	 * reassigning it changes that check for every instance.
	 */
	public static String EMPTY_SPACES = "                                      ";

	/**
	 * Creates the view without inflating the layout or calling setAnswer, so answer_text is not
	 * present in this view until something else adds it.
	 */
	public TabletStringWidget(Context context) {
		super(context);
	}

	public TabletStringWidget(Context context, FormEntryPrompt formEntryPrompt) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.tablet_string_widget, this, true);

		setAnswer(formEntryPrompt);
	}

	public void cleanUp() {
		// nothing to clean up
	}

	@SuppressWarnings("deprecation")
	public void setAnswer(FormEntryPrompt formEntryPrompt) {
		String answer = null;
		// If reading the answer text throws, answer stays null and ends up as EMPTY_SPACES unless
		// a later branch sets it.
		try {
			answer = formEntryPrompt.getAnswerText();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For calculated text fields, the runtime type of the answer value decides whether it is
		// shown as a number, a reformatted time or date-time string, or a formatted date.
		if (formEntryPrompt.getDataType() == Constants.DATATYPE_TEXT
				&& formEntryPrompt.isCalculate()) {
			BigDecimal answerNum = null;
			if (formEntryPrompt.getAnswerValue() instanceof BigDecimalData) {
				answerNum = ((BigDecimalData) formEntryPrompt
						.getAnswerValue()).getValue();
			} else if (formEntryPrompt.getAnswerValue() instanceof LongData) {
				LongData dataSample = (LongData) formEntryPrompt
						.getAnswerValue();
				answerNum = new BigDecimal(((Long) dataSample.getValue())
						.longValue());
			} else if (formEntryPrompt.getAnswerValue() instanceof StringData) {
				// A string answer is tried as a number first, with 100 significant digits and
				// HALF_EVEN rounding; for example, "12.5" becomes 12.5 and goes on to the numeric
				// formatting below.
				try {
					MathContext m = new MathContext(100,
							RoundingMode.HALF_EVEN);
					answerNum = new BigDecimal(answer, m);
				} catch (Exception e) {
					// if the answer is not hh:mm then return original answer
					if (DateUtils.split(answer, ":", false).size() != 2) {
						// Reached only when the text is not a number and does not split into
						// exactly two parts on ':'; for example, "08:30" keeps its raw text. Other
						// text is parsed as a time, then as a date-time, and reformatted with a
						// 12-hour or 24-hour pattern chosen by isMilitaryTime. If neither parse
						// succeeds, the raw text is kept.
						Date result = DateUtils.parseTime(formEntryPrompt
								.getAnswerText());
						if (result != null) {
							String pattern = !formEntryPrompt.isMilitaryTime() ? "hh:mm:ss aa": "HH:mm:ss";
							SimpleDateFormat sdf = new SimpleDateFormat(
									pattern);
							answer = sdf
									.format(Long.valueOf(result.getTime()));
						} else {
							// try to parse the answer as date time
							Date dateTime = DateUtils
									.parseDateTime(formEntryPrompt
											.getAnswerText());
							if (dateTime != null) {
								String pattern = !formEntryPrompt
										.isMilitaryTime() ? 
												"MM/dd/yy hh:mm:ss aa": "MM/dd/yy HH:mm:ss";
								SimpleDateFormat sdf = new SimpleDateFormat(
										pattern);
								answer = sdf.format(Long.valueOf(dateTime
										.getTime()));
							}
						}
					}
				}
			} else if ((formEntryPrompt.getAnswerValue() instanceof DateData)
					|| formEntryPrompt.getAnswerValue() instanceof DateTimeData
					|| formEntryPrompt.getAnswerValue() instanceof TimeData) {
				answer = DateUtils.formatDateTime(getContext(),
						formEntryPrompt);
			}

			// For numeric answers, hour-minute and then hour-minute-second display take precedence
			// over plain number formatting.
			if (answerNum != null) {
				if (formEntryPrompt.isShowAsHM()) {
					answer = DateUtils.formatHourAsHM(answerNum);
				} else if (formEntryPrompt.isShowAsHMS()) {
					answer = DateUtils.formatHourAsHMS(answerNum);
				} else {
					// The English locale fixes '.' as the decimal point. With getDecPlace 2 and
					// grouping off, 1234.5 prints "1234.50", or "1234.5" when isDecPlaceNull drops
					// the minimum to 0. Default rounding is HALF_EVEN, so 2.567 gives "2.57",
					// while isRoundDown truncates it to "2.56".
					NumberFormat nf = NumberFormat.getNumberInstance(new Locale(
							"en"));
					nf.setMaximumFractionDigits(formEntryPrompt.getDecPlace());
					nf.setMinimumFractionDigits(formEntryPrompt.isDecPlaceNull() ? 0 : formEntryPrompt.getDecPlace());
					nf.setGroupingUsed(false);
					if (formEntryPrompt.isRoundDown()) {
						nf.setRoundingMode(RoundingMode.DOWN);
					}
					answer = nf.format(answerNum);
				}
			}
		} else if ((formEntryPrompt.getDataType() == Constants.DATATYPE_DATE ||
				formEntryPrompt.getDataType() == Constants.DATATYPE_TIME || formEntryPrompt
				.getDataType() == Constants.DATATYPE_DATE_TIME)
				&& formEntryPrompt.isCalculate()) {
			answer = DateUtils.formatDateTime(getContext(), formEntryPrompt);
		} else if (formEntryPrompt.getDataType() == Constants.DATATYPE_DECIMAL
				&& formEntryPrompt.isUseCurrencySymbol()) {
			if (formEntryPrompt.getAnswerValue() != null) {
				// Currency decimals get two to six fraction digits with thousands grouping; for
				// example, 1234.5 shows "1,234.50" and 0.1234567 shows "0.123457".
				DecimalFormat df = new DecimalFormat("#,###,##0.00####");

				answer = df.format(formEntryPrompt.getAnswerValue().getValue());
			}
		} else if (formEntryPrompt.getDataType() == Constants.DATATYPE_INTEGER
				&& formEntryPrompt.isUseCurrencySymbol()) {
			if (formEntryPrompt.getAnswerValue() != null) {
				// Currency integers get thousands grouping only; for example, 1234567 shows
				// "1,234,567".
				DecimalFormat df = new DecimalFormat("#,###,###");
				answer = df.format(formEntryPrompt.getAnswerValue().getValue());
			}
		} else if (formEntryPrompt.isSocialFormat()) {
			// Social-security and phone formatting apply only when none of the data-type branches
			// above matched; the phone pattern comes from the prompt.
			answer = StringUtils.formatSocialSecurityNumber(answer);

		} else if (formEntryPrompt.isPhoneFormat()) {
			answer = StringUtils
					.formatPhoneNumber(answer, formEntryPrompt.getPhoneFormat());

		}

		// Null or blank answers become EMPTY_SPACES, so answer is non-null for setText and for the
		// equals checks below.
		if (answer == null || answer.trim().equals("")) {
			answer = EMPTY_SPACES;
		}
		((EditText) findViewById(R.id.answer_text)).setText(answer);
		// Because && binds tighter than ||, the field is hidden when it is read-only and empty,
		// for action and shipping types, or for retrieve prompts whatever their content. Clearing
		// the drawables here removes any currency symbol left from an earlier call.
		if (formEntryPrompt.isReadOnly() && answer.equals(EMPTY_SPACES) || formEntryPrompt.getDataType() == Constants.DATATYPE_ACTION
                || formEntryPrompt.getDataType() == Constants.DATATYPE_SHIPPING || formEntryPrompt.isRetrieve()) {
			((EditText) findViewById(R.id.answer_text))
					.setVisibility(View.GONE);
			if (formEntryPrompt.isUseCurrencySymbol()) {
				((EditText) findViewById(R.id.answer_text))
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		} else {
			((EditText) findViewById(R.id.answer_text))
					.setVisibility(View.VISIBLE);
			// show the currency symbol next to the number
			if (formEntryPrompt.isUseCurrencySymbol()
					&& !answer.equals(EMPTY_SPACES)) {
				// The symbol drawable takes the field's text size and default text color so it
				// matches the number it sits to the left of.
				EditText et = (EditText) findViewById(R.id.answer_text);

				CurrencyDrawable d = new CurrencyDrawable(formEntryPrompt
						.getCurrencySymbol(), et.getTextSize(), et
						.getTextColors().getDefaultColor(), getContext());
				((EditText) findViewById(R.id.answer_text))
						.setCompoundDrawablesWithIntrinsicBounds(d, null, null,
								null);

			} else {
				((EditText) findViewById(R.id.answer_text))
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	}

}
