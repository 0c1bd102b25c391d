/*
 * Table-cell version of DecimalWidget that restyles itself as a table entry field. It drops the
 * background, applies the table text style with a prompt-scaled size, sets padding and right
 * alignment, and lets the prompt's justification code override the alignment. It also applies
 * shaded row colours through IShadedTableLayout.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableDecimalWidget extends DecimalWidget implements IShadedTableLayout
{
	private static final String logTag = TableDecimalWidget.class.getSimpleName();

	public TableDecimalWidget(Context context) {
		super(context);
	}

	public TableDecimalWidget(Context context, AttributeSet set, int defStyle) {
		super(context, set, defStyle);
	}

	public TableDecimalWidget(Context context, FormEntryPrompt prompt, QuestionView qv,
			QuestionView.OnQuestionViewChangeListener listener, String question) {
		super(context, prompt, qv, listener, question);
		setBackgroundDrawable(null);
		setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		// The size is scaled after setTextAppearance so that the style's size is the base, e.g.
		// 16px with tableTextSize 0.25 gives 20px.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() + (getTextSize() * prompt.getTableTextSize()));
		// Right alignment is the default; it stays when the prompt has no justification or an
		// unknown code.
		setGravity(Gravity.RIGHT);
		int padding = (int) context.getResources().getDimension(R.dimen.table_edit_text_padding);	
		setPadding( padding, padding, padding, padding  );
		StringWidget.setTablePadding(getContext(), this);
		if( prompt.hasJustification() )
		{
			// 0 = left, 1 = center, 2 = right
			if( prompt.getAnswerJustification() ==  0 )
			{
				setGravity(Gravity.LEFT);
			}
			else if( prompt.getAnswerJustification() ==  1 )
			{
				setGravity(Gravity.CENTER_HORIZONTAL);
			}
			else if( prompt.getAnswerJustification() ==  2 )
			{
				setGravity(Gravity.RIGHT);
			}
		}
	}

	/**
	 * Used by shaded table layouts to recolour this cell's text.
	 */
	@Override
	public void setShadedTextColor(ColorStateList color)
	{
		setTextColor(color);
	}
}
