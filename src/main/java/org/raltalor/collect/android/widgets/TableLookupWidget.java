/*
 * Shows a database lookup (autocomplete) field inside a table cell. It reuses LookupWidget with a
 * grid layout, then removes the field background, applies the tablet text style and padding, and
 * scales the text size by the prompt's table factor. The drop-down rows use table-specific item
 * layouts, picked by the prompt's wrap-text setting.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.renvorio.doforms.android.adapters.DBLookupAdapter;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableLookupWidget extends LookupWidget {
    private static final String TAG = "TableLookupWidget";

    public TableLookupWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener mListener){
        super(context, prompt, questionView, mListener, R.layout.auto_complete_grid);
        if (!prompt.isUseCheckList() && !prompt.isUseDispOnly() && !prompt.isReadOnly() ) {
        }
        mAutoTextView.setBackgroundDrawable(null);
        mAutoTextView.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        // The size grows by the prompt's table factor over the styled size: a 20px style with
        // factor 0.5 gives 20 + 20*0.5 = 30px.
        mAutoTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,mAutoTextView.getTextSize()+mAutoTextView.getTextSize()*prompt.getTableTextSize());
        int pad=(int) context.getResources().getDimension(R.dimen.table_edit_text_padding);
        mAutoTextView.setPadding(pad, pad, pad, pad);
        // Shared table padding is applied after the fixed padding above, so any padding it sets
        // takes effect last.
        StringWidget.setTablePadding(getContext(), mAutoTextView);

    }

    @Override
    protected void setDropDownLayoutAndTextSize(FormEntryPrompt prompt) {
        // Nothing is changed while the field has no adapter yet. The cast assumes any adapter set
        // here is a DBLookupAdapter.
        DBLookupAdapter lookupAdapter = (DBLookupAdapter) mAutoTextView.getAdapter();
        if(lookupAdapter != null){
            if(prompt.isWrapText()){
                lookupAdapter.setDropDrowResId(R.layout.table_lookup_multiline_dropdown_item);
            } else {
                lookupAdapter.setDropDrowResId(R.layout.table_lookup_dropdown_item);
            }
            lookupAdapter.setDropDownTextSize(prompt.getTextSize());
        }

    }
    public TableLookupWidget(Context context) {
        super(context, R.layout.auto_complete_grid);

    }
    public TableLookupWidget(Context context, AttributeSet attrs){
        super(context, attrs);
    }

}
