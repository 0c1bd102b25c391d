/*
 * Table-cell version of BluetoothWidget. The prompt-based constructor restyles the lookup text
 * field for a table cell and hides the caption. The overridden dropdown hook picks table-specific
 * item layouts for the lookup adapter. The other constructors only delegate and apply no table
 * styling.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.renvorio.doforms.android.adapters.DBLookupAdapter;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableBluetoothWidget extends BluetoothWidget {

	public TableBluetoothWidget(Context context) {
		super(context);
	}

	public TableBluetoothWidget(Context context, AttributeSet set) {
		super(context, set);
	}

	public TableBluetoothWidget(Context context, int type) {
		super(context, type);
	}

	public TableBluetoothWidget(Context context, FormEntryPrompt prompt, QuestionView qv,
			QuestionView.OnQuestionViewChangeListener listener) {
		super(context, prompt, qv, listener);
		// Styling order matters: the appearance is set first, then the text size is scaled from
		// the style's size as base × (1 + tableTextSize).
		mAutoTextView.setBackground(null);
		mAutoTextView.setTextAppearance(R.style.TabletStringWidgetText);
		mAutoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAutoTextView.getTextSize() + (mAutoTextView.getTextSize() * prompt.getTableTextSize()));
		int padding = (int) context.getResources().getDimension(R.dimen.table_edit_text_padding);	
		mAutoTextView.setPadding(padding, padding, padding, padding);
		// setTablePadding runs after the fixed padding, so any padding it sets takes the place of
		// the dimension-based values.
		StringWidget.setTablePadding(getContext(), mAutoTextView);
		// The caption container may be absent from the inflated layout, so it is hidden only when
		// found.
		View titleView = findViewById(R.id.caption_container);
		if( titleView != null )
		{
			titleView.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike the four-argument prompt constructor, this one applies none of the table styling.
	 */
	public TableBluetoothWidget(Context context, FormEntryPrompt prompt, QuestionView qv,
			QuestionView.OnQuestionViewChangeListener listener, int type) {
		super(context, prompt, qv, listener, type);
	}
	
	@Override
	protected void setDropDownLayoutAndTextSize(FormEntryPrompt prompt)
	{
		// Without an adapter there is nothing to configure. A non-null adapter must be a
		// DBLookupAdapter, or the cast throws.
		DBLookupAdapter adapter = (DBLookupAdapter)mAutoTextView.getAdapter();
		if( adapter != null )
		{
			// Wrapped text uses the multiline item layout so that long lookup values are not cut
			// off in the dropdown.
			if( prompt.isWrapText() ) {
				adapter.setDropDrowResId(R.layout.table_lookup_multiline_dropdown_item);
			} else {
				adapter.setDropDrowResId(R.layout.table_lookup_dropdown_item);
			}
			adapter.setDropDownTextSize(prompt.getTextSize());
		}
	}
}
