package org.raltalor.collect.android.views;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.TableLabelWidget;
import org.raltalor.collect.android.widgets.WidgetFactory;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

/**
 * Holds the widget of one question: the whole screen of the phone form entry, or one cell of a
 * table. Subclasses build the tablet layouts on top of it.
 */
public class QuestionView extends LinearLayout {
    private static final String t = "QuestionView";

    /**
     * Told by the widgets when the user works on a question; the boolean answers say whether the
     * action may go on (false when the current answer could not be saved).
     */
    public interface OnQuestionViewChangeListener {
        boolean isEnabled();

        void setEnable(boolean enable);

        boolean onClick(QuestionView questionView, View v);

        boolean onEditTextChanged(QuestionView questionView);

        boolean onCheckedChanged(QuestionView questionView);

        boolean onButtonClicked(QuestionView questionView);

        boolean onFocusChanged(QuestionView questionView, boolean focused, boolean questionViewClicked);

        boolean onFocusChanged(QuestionView questionView, boolean focused);

        void setOnEditorActionListener(QuestionView questionView, TextView view);

        boolean isKeyboardShowing();

        void hideMenuPopup();

        void showMenuPopup();

        void resizeDropDownHeight(doFormsAutoCompleteTextView view);
    }

    protected IQuestionWidget mQuestionWidget;
    protected IFormViewQuestionWidget mIFormViewQuestionWidget;
    protected String mInstancePath;
    protected LinearLayout.LayoutParams mLayout;
    private FormEntryPrompt mFormEntryPrompt;
    private QuestionView mExtraQv;
    /**
     * True only for the caption constructor.
     */
    private boolean bCaption = false;

    public QuestionView(Context context, String instancePath) {
        super(context);
        mInstancePath = instancePath;
        setOrientation(LinearLayout.VERTICAL);
        // The widget gets these params; the text views get their own.
        mLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /** A table cell: the widget comes from the table factory and fills the view. */
    public QuestionView(Context context, FormEntryPrompt prompt, String instancePath,
            OnQuestionViewChangeListener listener) {
        this(context, instancePath);
        mFormEntryPrompt = prompt;
        // The factory is given this view; setWidget adds the widget only if the factory has not
        // attached it already.
        setWidget(WidgetFactory.createWidgetFromPromptForTable(context, prompt, this, instancePath, listener));
    }

    /** A caption cell of a table shows the question label only. */
    public QuestionView(Context context, FormEntryPrompt prompt, String instancePath,
            OnQuestionViewChangeListener listener, boolean isCaption) {
        this(context, instancePath);
        mFormEntryPrompt = prompt;
        bCaption = isCaption;
        if (isCaption) {
            setWidget(new TableLabelWidget(context, prompt, this, listener));
        } else {
            setWidget(WidgetFactory.createWidgetFromPromptForTable(context, prompt, this, instancePath, listener));
        }
    }

    private void setWidget(IQuestionWidget widget) {
        mQuestionWidget = widget;
        if (widget instanceof IFormViewQuestionWidget) {
            mIFormViewQuestionWidget = (IFormViewQuestionWidget) widget;
        }
        // addView throws for a child that already has a parent, so a widget that is already
        // attached is not added again.
        if (widget instanceof View && ((View) widget).getParent() == null) {
            addView((View) widget, mLayout);
        }
    }

    /**
     * The phone screen of one question: its text, its help text and the widget of its type.
     */
    public void buildView(FormEntryPrompt prompt) {
        mFormEntryPrompt = prompt;
        // Calling buildView again replaces the old texts and widget. The texts are added before
        // the widget so the widget sits below them.
        removeAllViews();
        // A page break gets no question or help text, only its widget.
        if (prompt.getDataType() != Constants.DATATYPE_PAGE_BREAK) {
            // Line breaks become <br/> before fromHtml, which would otherwise collapse them.
            String text = CommonUtils.getInstance().processSpecialChars(reformatString(prompt.getLongText()));
            if (prompt.isRequired()) {
                // Added after processSpecialChars, so the marker tag does not go through it.
                text = text + " <font color=\"red\">*</font>";
            }
            // Question text is 23sp; help text below is 17sp.
            addText(CommonUtils.getInstance().fromHtml(text), 23, R.id.question_text);
            String help = reformatString(prompt.getHelpText());
            // Blank help adds no view. Help made only of line breaks is not blank once it becomes
            // "<br/>", so it still shows.
            if (!help.trim().equals("")) {
                addText(CommonUtils.getInstance().fromHtml(help), 17, R.id.help_text);
            }
        }
        // The widget is added last, below the texts.
        setWidget(WidgetFactory.createWidgetFromPrompt(prompt, getContext(), mInstancePath, this));
    }

    private void addText(CharSequence text, int sizeSp, int id) {
        TextView tv = new TextView(getContext());
        tv.setId(id);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        // setPadding takes pixels, not dp.
        tv.setPadding(10, 10, 10, 10);
        tv.setHorizontallyScrolling(false);
        addView(tv, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public IQuestionWidget getWidgetClass() {
        return mQuestionWidget;
    }

    public IAnswerData getAnswer() {
        // null until a widget is set.
        return mQuestionWidget == null ? null : mQuestionWidget.getAnswer();
    }

    public void clearAnswer() {
        if (mQuestionWidget != null) {
            mQuestionWidget.clearAnswer();
        }
    }

    public void setFocus(Context context) {
        if (mQuestionWidget != null) {
            mQuestionWidget.setFocus(context);
        }
    }

    public FormIndex getFormIndex() {
        // null until a prompt is set; the two-argument constructor sets none.
        return mFormEntryPrompt == null ? null : mFormEntryPrompt.getIndex();
    }

    public FormEntryPrompt getFormEntryPrompt() {
        return mFormEntryPrompt;
    }

    public void setFormEntryPrompt(FormEntryPrompt prompt) {
        mFormEntryPrompt = prompt;
    }

    public boolean isCaption() {
        return bCaption;
    }

    /** The other half of a caption/answer pair in a table, or null. */
    public QuestionView getExtraQv() {
        return mExtraQv;
    }

    public void setExtraQv(QuestionView qv) {
        mExtraQv = qv;
    }

    /** Lookup widgets say whether they want the soft keyboard; others do not. */
    public boolean isNeededSoftkey() {
        // False for a null widget, because instanceof fails.
        return mQuestionWidget instanceof org.raltalor.collect.android.widgets.ILookupWidget
                && ((org.raltalor.collect.android.widgets.ILookupWidget) mQuestionWidget).isNeededSoftkey();
    }

    /** A record fetched from the server that the account may only look at. */
    public boolean isRetrieveReadOnly() {
        // Read-only only when both hold.
        return CommonUtils.getInstance().isRetrieveRecord(mInstancePath)
                && CommonUtils.getInstance().isRetrieveReadOnly(getContext());
    }

    /** The control types the form-view widget factory builds itself. */
    public boolean isSupportedDirectView(FormEntryPrompt fep) {
        // Any other control type gives false.
        switch (fep.getControlType()) {
            case Constants.CONTROL_INPUT:
            case Constants.CONTROL_SELECT_ONE:
            case Constants.CONTROL_SELECT_MULTI:
            case Constants.CONTROL_IMAGE_CHOOSE:
            case Constants.CONTROL_AUDIO_CAPTURE:
            case Constants.CONTROL_VIDEO_CAPTURE:
            case Constants.CONTROL_SKETCH:
            case Constants.CONTROL_SIGNATURE:
                return true;
            default:
                return false;
        }
    }

    /** Question texts are shown as HTML: null becomes "" and line breaks become break tags. */
    public String reformatString(String text) {
        if (text == null) {
            return "";
        }
        // CRLF is folded first so it gives a single <br/> with no stray \r: "a\r\nb" becomes
        // "a<br/>b".
        return text.replace("\r\n", "\n").replace("\n", "<br/>");
    }

    /**
     * For the comment question that follows a select question in a score table, the name shown
     * for it: "select question text - comment caption"; "" for any other question.
     */
    public static String getScoreCardCommentQuestionText(Context context, FormEntryModel model, FormIndex fi) {
        // fi must point at a question, because getQuestionPrompt is called on it directly.
        FormEntryPrompt comment = model.getQuestionPrompt(fi);
        if (comment.getControlType() != Constants.CONTROL_INPUT || !comment.isScoreTable()) {
            return "";
        }
        // Any step back that is null, outside the form, or not a question gives "".
        FormIndex previous = model.getForm().decrementIndex(fi);
        if (previous == null || !previous.isInForm() || model.getEvent(previous) != FormEntryController.EVENT_QUESTION) {
            return "";
        }
        FormEntryPrompt question = model.getQuestionPrompt(previous);
        // Only a select-one or select-multi question right before the comment counts.
        if (question.getControlType() != Constants.CONTROL_SELECT_ONE && question.getControlType() != Constants.CONTROL_SELECT_MULTI) {
            return "";
        }
        String caption = comment.getLongText();
        // A blank or null comment caption falls back to the string resource.
        if (caption == null || caption.trim().equals("")) {
            caption = context.getString(R.string.score_card_comment);
        }
        // E.g. "Condition - Notes".
        return question.getLongText() + " - " + caption;
    }
}
