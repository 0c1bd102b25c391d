/*
 * Table-cell version of BarcodeWidget: it builds from the table_barcode_widget layout and then
 * restyles the answer text with the table look, a size scaled by the prompt, and table padding.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;

import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableBarcodeWidget extends BarcodeWidget {

	public TableBarcodeWidget(Context context, FormEntryPrompt prompt,
			QuestionView qv, QuestionView.OnQuestionViewChangeListener listener) {
		super(context, prompt,qv,listener, R.layout.table_barcode_widget, true);
		mStringAnswer.setBackgroundDrawable(null);
		// The text appearance is set before the size, because applying the style resets the size
		// that the next line scales.
		mStringAnswer.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		// The new size is base × (1 + tableTextSize), e.g. 20px with 0.5 gives 30px.
		mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStringAnswer.getTextSize() + (mStringAnswer.getTextSize() * prompt.getTableTextSize()));
		StringWidget.setTablePadding(getContext(), mStringAnswer);
	}
}
