/*
 * Shows an integer answer as a table cell. It keeps IntegerWidget's behavior but removes its
 * background, applies the table text style, scales the text size, right-aligns by default and lets
 * the prompt's justification override alignment.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;

import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableIntegerWidget extends IntegerWidget implements IShadedTableLayout{
    private static final String TAG = "TableIntegerWidget";
    public TableIntegerWidget(Context context) {
        super(context);
    }

    public TableIntegerWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener qvChangeListener, String instanceFolder) {
        super(context, prompt, questionView, qvChangeListener, instanceFolder);
        // remove the default background
        setBackgroundDrawable(null);
        setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        // Custom: custom text size
        float textSize = getTextSize();
        // The size grows by the prompt's table factor. For example, 20 px with a factor of 0.5
        // becomes 20 + 0.5 × 20 = 30 px, and a factor of 0 keeps 20 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + prompt.getTableTextSize() * textSize);
        setGravity(Gravity.RIGHT);
        int padding = (int) (context.getResources().getDimension(R.dimen.table_edit_text_padding));
        setPadding(padding, padding, padding, padding);

        // Custom: set padding for table edit text
        StringWidget.setTablePadding(getContext(), this);
        // keep editing inline instead of a full-screen extract UI
        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        if (prompt.hasJustification()) {
            // Justification 0 means left, 1 center and 2 right; any other value keeps the right
            // alignment set earlier.
            if (prompt.getAnswerJustification() == 0) {
                setGravity(Gravity.LEFT);
            } else if (prompt.getAnswerJustification() == 1) {
                setGravity(Gravity.CENTER_HORIZONTAL);
            } else if (prompt.getAnswerJustification() == 2) {
                setGravity(Gravity.RIGHT);
            }
        }
    }

    @Override
    public void setShadedTextColor(ColorStateList colorStateList) {
        // The shaded color becomes the text color.
        setTextColor(colorStateList);
    }
}
