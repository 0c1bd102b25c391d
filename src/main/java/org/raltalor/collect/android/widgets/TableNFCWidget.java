/*
 * Shows an NFC text field inside a table cell: it builds NFCWidget with the table layout, then
 * strips the field background, applies the tablet text style and table padding, and scales the
 * text size by the prompt's table factor.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.TypedValue;

import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableNFCWidget extends NFCWidget {

	public TableNFCWidget(Context context, FormEntryPrompt prompt, QuestionView qv, QuestionView.OnQuestionViewChangeListener listener) {
		super(context, prompt, qv, listener, R.layout.table_nfc_widget, true);
		
		
		mStringAnswer.setBackgroundDrawable(null);
		mStringAnswer.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
		// New size is the styled size times one plus the table factor, so a factor of zero keeps
		// it unchanged.
		mStringAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX,mStringAnswer.getTextSize()+mStringAnswer.getTextSize()*prompt.getTableTextSize());

		StringWidget.setTablePadding(getContext(), mStringAnswer);
	}
	
}
