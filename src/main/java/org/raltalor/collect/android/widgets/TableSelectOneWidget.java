/*
 * Shows a single-choice question inside a table cell, as a switch, a drop-down or a radio group.
 * The constructor inflates the table layout and connects the listener and question view. For
 * non-switch prompts it runs the parent's initialize, which decides whether the choices show as a
 * drop-down. It then builds only that form and hides the other. Shading recolours whichever form
 * is in use.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renvorio.doforms.android.views.Switch;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableSelectOneWidget extends SelectOneWidget implements ITableLayout,IShadedTableLayout {

    public TableSelectOneWidget(Context context) {
        // Passes null for the prompt, question view and listener.
        this(context, null, null, null);
    }

    public TableSelectOneWidget(Context context, FormEntryPrompt prompt, QuestionView qv, QuestionView.OnQuestionViewChangeListener listener) {
        super(context);

        if (prompt.isShowAsSwitch()) {
            LayoutInflater.from(context).inflate(R.layout.table_sel_one_widget, this);
            mListener = listener;
            questionView=qv;
            // The question view must be non-null, since the prompt is set on it right away.
            questionView.setFormEntryPrompt(prompt);

            switchWidget = (Switch)findViewById(R.id.switch_view);
            switchWidget.setVisibility(View.VISIBLE);

        } else {

            LayoutInflater.from(context).inflate(R.layout.table_sel_one_widget, this);
            dropdownWidget = ((SelectDropdown)findViewById(R.id.dropdown));
            radioWidget = (RadioGroup)findViewById(R.id.radio);

            mListener = listener;
            questionView=qv;
            questionView.setFormEntryPrompt(prompt);

            // initialize runs before isDropdown is read, since the drop-down or radio choice
            // depends on the prompt it loads.
            initialize(prompt);
            // isSettingAnswer stays raised while the spinner or radio buttons are built, and is
            // lowered at the end of the constructor.
            isSettingAnswer = true;

            if (isDropdown) {
                dropdownWidget.setVisibility(View.VISIBLE);
                radioWidget.setVisibility(View.GONE);

                buildSpinner(prompt);

                // The drop-down is restyled to look like a plain table text cell: transparent
                // background, tablet text style, form-view padding, then shading side padding.
                dropdownWidget.setBackgroundColor(Color.TRANSPARENT);
                dropdownWidget.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
        		dropdownWidget.setText(" ");
                StringWidget.setFormViewPadding(getContext(), dropdownWidget);
                Log.i("", "TableSelectOneWidget getPaddingTop:"+dropdownWidget.getPaddingTop());
                StringWidget.setShadingLRPadding(getContext(), dropdownWidget);
        		// The drop-down text style is applied only when the prompt can be edited.
        		if (!prompt.isReadOnly()) {
                    setDropDownTextApperance(R.style.TabletStringWidgetText);
        		}

            } else {
                dropdownWidget.setVisibility(View.GONE);
                radioWidget.setVisibility(View.VISIBLE);
                buildRadio(prompt);
            }
        }
        isSettingAnswer = false;
    }


    @Override
    public int getMinimumWidth() {
        // A fixed minimum width from resources, whatever the choice text.
        return (int) getResources().getDimension(R.dimen.image_widget_min_width);
    }
    @Override
    public void setShadedTextColor(ColorStateList color) {
        // Switch prompts get no shaded colour. Radio children are cast to RadioButton, so every
        // child counted must be one.
        if (mFormEntryPrompt.isShowAsSwitch()) {

        } else {
            if (isDropdown) {
                if (dropdownWidget != null) {
                    dropdownWidget.setTextColor(color);
                }
            } else {
                Log.i("", "setShadedTextColor :"+getRadioChildCount());
                for (int i = 0; i < getRadioChildCount(); i ++) {
                    RadioButton b = (RadioButton)getRadioChildAt(i);
                    b.setTextColor(color);
                }
            }
        }
    }

}
