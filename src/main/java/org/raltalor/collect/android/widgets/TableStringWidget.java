/*
 * Shapes the parent string widget's text field for display inside a shaded table cell. The
 * constructor removes the background, applies a table text style, scales the text size by the
 * prompt's table factor and sets padding. buildView and setAnswer right-align numeric calculated
 * values. setShadedTextColor applies the table's shading color only to cells that are enabled or
 * calculated.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Another EditText widget implementation class.
 *
 */
public class TableStringWidget extends StringWidget implements IShadedTableLayout {

	public TableStringWidget(final Context context,
			final FormEntryPrompt prompt,
			final QuestionView questionView,
			final QuestionView.OnQuestionViewChangeListener onQuestionViewChangeListener,
			final String label) {
		super(context, prompt, questionView, onQuestionViewChangeListener, label);
		setBackgroundDrawable(null);
		setTextAppearance(getContext(),
				R.style.TabletStringWidgetText);
		// Scaling adds a fraction of the current size: with a 20px style size and a table factor
		// of 0.5 the result is 20 + 10 = 30px. It runs after setTextAppearance so the size being
		// scaled is the table style's size.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize()
				+ getTextSize() * prompt.getTableTextSize());
		int vPad = (int) context.getResources().getDimension(
				R.dimen.table_edit_text_padding);
		int hPad = (int) context.getResources().getDimension(
				R.dimen.shading_padding);
		setPadding(hPad, vPad, hPad, vPad);
		if (prompt.getNumberOfLines() == 0) {
			StringWidget.setTablePadding(getContext(), this);
		}
		if(prompt.isReadOnly() && prompt.isUseCheckList()){
			// Read-only checklist cells are disabled, which also keeps setShadedTextColor from
			// recoloring them unless they are calculated.
			setEnabled(false);
		}
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	public TableStringWidget(Context context, AttributeSet attrs,
							 int defStyle) {
		super(context, attrs, defStyle);
	}

	public TableStringWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void buildView(FormEntryPrompt prompt) {
		super.buildView(prompt);

		// Only numeric calculated results of type 2 that are not shown as hours and minutes or as
		// hours, minutes and seconds are right-aligned; setAnswer repeats the check whenever the
		// answer changes.
		if(prompt.isCalculate() && prompt.getCalType() == 2
				&& !prompt.isShowAsHM()
				&& !prompt.isShowAsHMS()
				&& CommonUtils.getInstance().isNumber(prompt.getAnswerText())){
			setGravity(Gravity.RIGHT);
		}
		setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
	}

	@Override
	public void setAnswer(FormEntryPrompt prompt) {
		super.setAnswer(prompt);

		if(prompt.isCalculate() && prompt.getCalType() == 2
				&& !prompt.isShowAsHM()
				&& !prompt.isShowAsHMS()
				&& CommonUtils.getInstance().isNumber(prompt.getAnswerText())){
			setGravity(Gravity.RIGHT);
		}
	}

	@Override
	public void setShadedTextColor(ColorStateList csl) {
		if (isEnabled() || this.bCalculate) {
			setTextColor(csl);
		}
	}

}
