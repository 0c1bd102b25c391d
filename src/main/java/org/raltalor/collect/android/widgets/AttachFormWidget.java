/*
 * Shows a question widget for attaching a record. It has an action button to pick one and, once an
 * answer exists, the record's name in a container. The constructor inflates the layout and wires
 * all three buttons to one shared click listener. It then calls buildView, which applies
 * justification, shading and read-only state. setAnswer switches between the empty state (action
 * button only) and the filled state (container shown, action button hidden). The container's
 * visibility is the shared state that getAnswer reads and clearAnswer resets. Each click first
 * passes the question-view change listener, which can veto it; clear is then handled here and the
 * other buttons go to the hosting context.
 */
package org.raltalor.collect.android.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Objects;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.views.QuestionView.OnQuestionViewChangeListener;

@SuppressLint("ViewConstructor")
public class AttachFormWidget extends LinearLayout implements IQuestionWidget, IPrint, IFormViewQuestionWidget,
        ITableLayout {

    private static final String logTag = AttachFormWidget.class.getName();
    /**
     * Passed with the shared listener to the OnClickSensitive wrapper of each of the three
     * buttons, so all of them use the same value.
     */
    private final int ONCLICK_SENSITIVE = 1000;
    private View.OnClickListener actionClickListener = null;
    private OnClickSensitive mOnClickSensitive;
    private OnClickSensitive mOnClickSensitive4Image;
    private TextView attachRecordNameText;
    private Button actionButton;
    private Button replaceAttachFormButton;
    private Button clearAttachFormButton;
    /**
     * Optional; when it is null, clicks act without asking and buildView skips button shading.
     */
    private OnQuestionViewChangeListener mQvChangeListener;
    /**
     * May be null at construction; the click listener and getQuesionView fill it lazily from the
     * parent view.
     */
    private QuestionView mQuestionView;
    private FormEntryPrompt mFormEntryPrompt = null;
    private boolean mIsInGrid = false;
    private Context mContext = null;

    public AttachFormWidget(Context context) {
        super(context);
        mContext = context;
    }

    public AttachFormWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachFormWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, OnQuestionViewChangeListener changeListener, boolean isInGrid) {
        super(context);

        mContext = context;
        mIsInGrid = isInGrid;

        mQvChangeListener = changeListener;

        mFormEntryPrompt = prompt;
        mQuestionView = questionView;

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.attach_form_widget, this, true);

        attachRecordNameText = findViewById(R.id.attach_form_name);
        actionButton = findViewById(R.id.action_button);
        replaceAttachFormButton = findViewById(R.id.replace_button);
        clearAttachFormButton = findViewById(R.id.clear_button);

        // Only the action and replace buttons carry the prompt as their tag, and that tag travels
        // with the view handed to the host context; clear is handled inside this widget.
        actionButton.setTag(prompt);
        replaceAttachFormButton.setTag(prompt);
        mQuestionView = questionView;

        actionClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean shouldAct = false;
                // Resolving the question view at click time lets a widget built with a null
                // question view work once it sits in its parent; getQuesionView throws if there is
                // no parent.
                if(mQuestionView == null)
                    mQuestionView = getQuesionView();
                // The listener gets a veto: if it returns false, nothing happens beyond a debug
                // log line. Without a listener or a question view, the click always goes ahead.
                if(mQvChangeListener != null && mQuestionView != null)
                    shouldAct = mQvChangeListener.onButtonClicked(mQuestionView);
                else
                    shouldAct = true;
                if(shouldAct) {
                    // Clear stays local. The action and replace buttons go to the host context and
                    // are ignored if that context does not implement OnClickListener.
                    if(view.getId()==R.id.clear_button)
                        clearAnswer();
                    else {
                        Context hostContext = getContext();
                        if(hostContext instanceof OnClickListener)
                            ((OnClickListener) hostContext).onClick(view);
                    }
                }
                else
                    Log.d(logTag, "onClick not act due to saving current answer not valid!");
            }
        };
        new OnClickSensitive(actionButton, actionClickListener, ONCLICK_SENSITIVE);
        new OnClickSensitive(replaceAttachFormButton, actionClickListener, ONCLICK_SENSITIVE);
        new OnClickSensitive(clearAttachFormButton, actionClickListener, ONCLICK_SENSITIVE);
        // buildView runs last because it styles the button fields found above; the answer itself
        // shows only once setAnswer is called.
        buildView(prompt);
    }

    public AttachFormWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, OnQuestionViewChangeListener changeListener) {
        this(context, prompt, questionView, changeListener, false);
    }

    @Override
    public void cleanUp() {

    }

    @Override
    public IAnswerData getAnswer() {
        // The answer comes straight from the prompt, not from the displayed name, while the
        // record-name container shows; once clearAnswer hides it there is no answer.
        return mFormEntryPrompt != null && findViewById(R.id.view_container).getVisibility() == View.VISIBLE
                ? mFormEntryPrompt.getAnswerValue() : null;
    }

    @Override
    public void clearAnswer() {
        // Resets the display to the same state setAnswer uses for an empty answer, so getAnswer
        // returns no answer.
        attachRecordNameText.setText("");
        // Hiding the container is what makes getAnswer return null; this method does not touch the
        // prompt.
        findViewById(R.id.view_container).setVisibility(View.GONE);
        actionButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideNoPrintView(String status) {

    }

    @Override
    public void buildView(FormEntryPrompt prompt) {
        LinearLayout.LayoutParams btnLayoutParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Justification is matched case-insensitively against left, right and center. Any other
        // value keeps the parameters' default gravity and only logs.
        if (prompt.getImageJustification().equalsIgnoreCase("left"))
            btnLayoutParam.gravity = Gravity.LEFT;
        else if (prompt.getImageJustification().equalsIgnoreCase("right"))
            btnLayoutParam.gravity = Gravity.RIGHT;
        else if (prompt.getImageJustification().equalsIgnoreCase("center"))
            btnLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;
        else
            Log.d(logTag, "buildView:NOT DEFINE");
        Log.d(logTag, "buildView: " + prompt.getDefaultText() + " ; Action:" + prompt.getAction() + " ; UseImage = " + prompt.isUseImage() + " ; ImageJustification: " + prompt.getImageJustification());
        // Shading applies only when a change listener was supplied, so a widget built without one
        // keeps the layout's button look. All three buttons get the same drawable and text color.
        if (mQvChangeListener != null && prompt.isShadedButton(this.getContext())) {
            actionButton.setBackground(prompt.getShadedButtonDrawable(this.getContext()));
            actionButton.setTextColor(prompt.getShadedButtonTextColor(this.getContext()));
            replaceAttachFormButton.setBackground(prompt.getShadedButtonDrawable(this.getContext()));
            replaceAttachFormButton.setTextColor(prompt.getShadedButtonTextColor(this.getContext()));
            clearAttachFormButton.setBackground(prompt.getShadedButtonDrawable(this.getContext()));
            clearAttachFormButton.setTextColor(prompt.getShadedButtonTextColor(this.getContext()));
        }
        actionButton.setText(CommonUtils.getInstance().fromHtml(prompt.getActionBtnText()));
        actionButton.setVisibility(View.VISIBLE);
        // The new parameters keep the width the inflated layout gave the action button, so only
        // the justification gravity changes where it sits.
        btnLayoutParam.width = ((LinearLayout.LayoutParams) actionButton.getLayoutParams()).width;
        actionButton.setLayoutParams(btnLayoutParam);
        btnLayoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Read-only disables all three buttons, and nothing in this widget enables them again;
        // setReadOnly leaves them unchanged.
        if (prompt.isReadOnly()) {
            actionButton.setEnabled(false);
            replaceAttachFormButton.setEnabled(false);
            clearAttachFormButton.setEnabled(false);
        }
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        String answer = prompt.getAnswerText();
        // Empty state: no name, container hidden and action button shown, the same state
        // clearAnswer produces.
        if(StringUtils.isNullOrEmpty(answer)) {
            attachRecordNameText.setText("");
            findViewById(R.id.view_container).setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
        }
        else {
            // answer is stored as "<id>$$<record name>"
            String[] arr = answer.split("\\$\\$");
            // Example: "17$$Pump A" shows "Pump A", and "a$$b$$c" shows "b". An answer without the
            // separator shows a blank name, yet the container still becomes visible, so getAnswer
            // still returns the prompt's value.
            if (arr != null && 2 <= arr.length)
                attachRecordNameText.setText(arr[1]);
            else
                attachRecordNameText.setText("");
            findViewById(R.id.view_container).setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void performAction() {

    }

    @Override
    public QuestionView getQuesionView() {
        if(mQuestionView == null) {
            // The parent is cast directly, so a parent that is not a QuestionView throws
            // ClassCastException. A missing parent leaves null, which requireNonNull turns into a
            // NullPointerException with the message below.
            ViewGroup v = (ViewGroup) getParent();
            mQuestionView = (QuestionView) v;
        }
        return Objects.requireNonNull(mQuestionView, "Please attach widget to a viewgroup");
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    public void setFocus(Context context) {

    }
}
