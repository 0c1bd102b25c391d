package org.raltalor.collect.android.views;

import android.content.Context;
import android.widget.LinearLayout;

public class QuestionView extends LinearLayout {
    public interface OnQuestionViewChangeListener {
    }
    public QuestionView(Context context, String instancePath) {
        super(context);
    }
}
