/*
 * Builds a read-only table cell that shows a form prompt's caption, help text and optional hint
 * image, with no answer of its own. The constructor does all the work. It picks one of two layouts
 * from the parent element's caption settings, then fills and aligns each child view from the
 * prompt, and hides any child that has nothing to show. Selection and shading only change text
 * colours. The colours in force before selection are kept in a field and put back when the cell is
 * deselected. getMinimumWidth sizes the cell from the caption's natural width, capped by the
 * screen's shorter side.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

public class TableLabelWidget extends LinearLayout
        implements IQuestionWidget,
        IFormViewQuestionWidget,
        IShadedTableLayout,
        ITableLayout
{

    /**
     * Tag used by every log call in this class except the justification fallback.
     */
    private static final String TAG = "TableLabelWidget";
    private TextView questionText;
    private TextView hintText;
    private FormEntryPrompt formEntryPrompt;
    private HintImageView hintImg;
    private QuestionView questionView;


    public TableLabelWidget(Context context, FormEntryPrompt fp,QuestionView questionView,QuestionView.OnQuestionViewChangeListener listener) {
        super(context);

        // Must be assigned before the layout choice below, because isUseVerticalCaption and
        // isCaptionBasedGrid both read it.
        formEntryPrompt = fp;
        LayoutInflater inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Caption-based grids with vertical captions use their own layout
        if(isUseVerticalCaption() && isCaptionBasedGrid()) {
            inflator.inflate(R.layout.table_vertical_label_widget, this, true);
        } else {
            inflator.inflate(R.layout.table_label_widget, this, true);
        }
        setBackgroundResource(R.drawable.tablet_table_edit_text_cell_border);
        int padding = (int) context.getResources().getDimension(R.dimen.shading_padding);
        int halfPadding = (int) context.getResources().getDimension(R.dimen.shading_half_padding);
        this.setPadding(padding, halfPadding, padding, halfPadding);

        // CENTER is the fallback when the justification matches none of "left", "right" or
        // "center" (any case).
        int gravity = Gravity.CENTER;

        if(fp.getImageJustification().equalsIgnoreCase("left")) {
            gravity = Gravity.LEFT;

        } else if(fp.getImageJustification().equalsIgnoreCase("right")) {
            gravity = Gravity.RIGHT;
        } else if(fp.getImageJustification().equalsIgnoreCase("center")) {
            gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            Log.d("TabletQuesionView", "buildView:NOT DEFINE - Both Center");
        }
        this.questionView = questionView;
        if(questionView!=null){
            questionView.setFormEntryPrompt(fp);
        }

        // The label is resolved from whichever layout was inflated, so both layouts must define
        // this id.
        questionText = (TextView)findViewById(R.id.label_question_text);
        questionText.setText(fp.getLongText());
        String s = fp.getLongText();
        s = CommonUtils.getInstance().processSpecialChars(s);
        // show * for questions that must be answered...
        if (fp.isRequired()) {
            s += "<font color=\"red\">*</font>";
        }   // do this at end to keep from getting processed by pieces above
        // and then finally spit the formatted string into the label
        if (!s.trim().equals("")) {
            // "&nbsp;" is swapped for a real non-breaking space before HTML parsing, so the
            // spacing holds in the label.
            questionText.setText(CommonUtils.getInstance().fromHtml(s.replace("&nbsp;", "\u00A0")));
            ((LinearLayout.LayoutParams)questionText.getLayoutParams()).gravity=gravity;
        } else {
            // A caption that is blank after markup processing is removed from the layout instead
            // of leaving an empty row.
            questionText.setVisibility(View.GONE);
        }

        hintText = (TextView)findViewById(R.id.label_help_text);
        // Add the hint if it exists...
        String hintStr = fp.getHelpText();
        if (!hintStr.trim().equals("")) {
            hintText.setText(CommonUtils.getInstance().fromHtml(hintStr));
            ((LinearLayout.LayoutParams)hintText.getLayoutParams()).gravity=gravity;
        } else {
            // A blank hint is removed from the layout in the same way.
            hintText.setVisibility(View.GONE);
        }

        hintImg = (HintImageView) findViewById(R.id.img_hint);
        if (fp.isDisplayMobile()) {
            // Because && binds tighter than ||, this holds for label prompts, or for geopoint
            // prompts that are not advanced; every other type hides the image.
            if (fp.getDataType() == Constants.DATATYPE_LABEL
                    || fp.getDataType() != Constants.DATATYPE_ACTION
                    && fp.getDataType() == Constants.DATATYPE_GEOPOINT
                    && !fp.isGeoAdvanced()) {
                // Even for an eligible prompt, the hint image is built only when a hint link is
                // set.
                if(!StringUtils.isNullOrEmpty(fp.getHintLink())){
                    hintImg.buildView(fp);
                    ((LinearLayout.LayoutParams)hintImg.getLayoutParams()).gravity=gravity;
                } else {
                    hintImg.setVisibility(View.GONE);
                }
            } else {
                hintImg.setVisibility(View.GONE);
            }
        } else {
            hintImg.setVisibility(View.GONE);
        }


        // Optional view: only some layouts contain it, so it is looked up and null-checked.
        // Adjusting view bounds lets the image keep its aspect ratio when resized.
        if(findViewById(R.id.hint_image) != null)
        {
            Log.d(TAG, "TabletQuesionView setAdjustViewBounds true");
            ((ImageView)findViewById(R.id.hint_image)).setAdjustViewBounds(true);
        }

    }

    /**
     * Holds the caption colours captured when the cell becomes selected, so deselecting can put
     * them back.
     */
    ColorStateList mBackTextColor;

    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }
    public TextView getQuestionText() {
        return questionText;
    }



    /**
     * Only the hint image needs releasing; the text views hold nothing to free.
     */
    @Override
    public void cleanUp() {
        if (null != hintImg) hintImg.cleanUp();
    }
    @Override
    public void buildView(FormEntryPrompt prompt) {
    }

    @Override
    public void clearAnswer() {

    }

    /**
     * A label carries no answer, so this and the other answer methods below do nothing.
     */
    @Override
    public IAnswerData getAnswer() {
        return null;
    }

    @Override
    public void performAction() {
    }

    @Override
    public void setAnswer(FormEntryPrompt prompt) {
    }

    @Override
    public void setReadOnly(boolean readOnly ) {
    }

    @Override
    public void setFocus(Context context) {
    }

    /**
     * The current colours are saved on select and restored on deselect. When the prompt turns off
     * its outline, the selected caption takes the prompt's own text colour; otherwise it takes the
     * selected-border colour.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (!selected) {
            questionText.setTextColor(mBackTextColor);
        } else {
            mBackTextColor = questionText.getTextColors();

            if (formEntryPrompt.isTurnOffOutline()) {
                questionText.setTextColor(formEntryPrompt.getTextColor(getContext()));
            } else {
                questionText.setTextColor(getContext().getResources().getColor(R.color.cell_border_selected_color));
            }
        }
    }

    /**
     * Shading recolours both the caption and the hint so they stay readable on the shaded
     * background.
     */
    @Override
    public void setShadedTextColor(ColorStateList color) {
        questionText.setTextColor(color);
        hintText.setTextColor(color);
    }

    /**
     * Both checks read the prompt's parent tree element, so the prompt must sit under a parent
     * element.
     */
    public boolean isUseVerticalCaption() {
        return this.formEntryPrompt.getTreeElement().getParent().isUseVerticalCaption();
    }

    public boolean isCaptionBasedGrid() {
        return this.formEntryPrompt.getTreeElement().getParent().getGridType() != FixedTableQuesionView.CaptionBasedGridType.NONE;
    }

    private int parentWidth = 0;

    /**
     * Fits the hint image to parentWidth and grows this cell to hold it. Nothing happens until
     * parentWidth is nonzero and the bitmap is loaded. A bitmap narrower than the parent keeps
     * WRAP_CONTENT height. A wider one is scaled down in proportion: with parentWidth 300 and a
     * 600x400 bitmap, the height is 300/600*400 = 200.
     */
    private void scaleDownWidthView(HintImageView img) {
        Log.d(TAG, "scaleDownWidthView - parentWidth:"+parentWidth+" mHintBitmap:" + img.mHintBitmap );
        if (parentWidth == 0 || img.mHintBitmap == null) {
            return;
        }
        LinearLayout.LayoutParams params;
        int bitmapWidth=img.mHintBitmap.getWidth();
        try {
            params = (android.widget.LinearLayout.LayoutParams) img.getLayoutParams();
            if (null == params) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            int parentHeight=0;
            if (parentWidth >= bitmapWidth) {
                parentHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                parentHeight= (int )((float)parentWidth / bitmapWidth * img.mHintBitmap.getHeight());
            }
            Log.d(TAG, "scaleDownWidthView - bitmapWidth:"+bitmapWidth+" parentHeight:"+parentHeight);
            params.height=parentHeight;
            img.setLayoutParams(params);
            // measure(0, 0) gives the natural, unconstrained heights of both texts. These are
            // added to the image height to get the cell's total height.
            questionText.measure(0, 0);
            hintText.measure(0, 0);
            LinearLayout.LayoutParams paramsThis = (LinearLayout.LayoutParams) getLayoutParams();
            paramsThis.height = parentHeight + questionText.getMeasuredHeight() + hintText.getMeasuredHeight();
            // The layout request is posted rather than made directly, so it runs after the current
            // pass.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });

        } catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    /**
     * Estimates the wrapped text height by laying out the TextView's text at the given width, with
     * its text size and typeface, unit line spacing and no extra padding.
     */
    public int getApproxHeight(TextView tv, int inWidth) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(tv.getTextSize());
        paint.setTypeface(tv.getTypeface());
        StaticLayout la = new StaticLayout(tv.getText(), paint, inWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0, false);
        return la.getHeight();
    }

    /**
     * Width is the caption's bounded width plus this cell's side padding, capped by the shorter
     * screen side minus the container padding. Example: caption 500 + padding 8+8 = 516; on a
     * 720x1280 screen with 32 padding the cap is 688, so 516 is returned. The context must be an
     * Activity.
     */
    @Override
    public int getMinimumWidth() {

        int width;
        width=getBoundWidthNew(questionText);
        width=width+getPaddingLeft()+getPaddingRight();
        Activity act=(Activity) getContext();
        int screen_padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left)+
                (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);


        int scrResolutionMin=Math.min(act.getWindowManager().getDefaultDisplay().getWidth(),act.getWindowManager().getDefaultDisplay().getHeight())-screen_padding;
        int ret=Math.min(scrResolutionMin, width);


        Log.i(TAG, "getMinimumWidth width:"+width+", scr:"+scrResolutionMin+", ret:"+ret);
        return ret;

    }

    /**
     * An unconstrained measure gives the text's natural width. The view's own side padding is
     * removed and a border on each side is added, then rounded. Example: measured 120, padding 10
     * and 10, border 1.5 gives 100 + 3 = 103.
     */
    private int getBoundWidthNew(TextView gridTextView) {
        float bound= getResources().getDimension(R.dimen.shading_border_width);
        String text=gridTextView.getText().toString();
        gridTextView.measure(0, 0);
        if (text.contains("\n")) {
            int width=gridTextView.getMeasuredWidth();
            gridTextView.measure(0, 0);
            int widthAfter=gridTextView.getMeasuredWidth();
            Log.i(TAG, "getBoundWidthNew "+width+">>"+widthAfter);
        }
        int ret=gridTextView.getMeasuredWidth()-gridTextView.getPaddingLeft()-gridTextView.getPaddingRight();
        Log.i(TAG, "getBoundWidthNew "+text+", "+ret+", L:"+gridTextView.getPaddingLeft()+", R:"+gridTextView.getPaddingRight());

        float border=2*bound;
        int x=Math.round(ret+border);
        return x;
    }

}
