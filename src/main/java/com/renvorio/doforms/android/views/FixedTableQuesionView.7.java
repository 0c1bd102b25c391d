package com.renvorio.doforms.android.views;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.drawable.ShadingShape.FillStyle;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.powereqmobile.android.R;
import java.util.EnumSet;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Question view that lays out a table of score-card rows: row 0 is the heading, and each row holds
 * a question cell at child 0 and a ScoreCardView at child 1.
 */
public class FixedTableQuesionView extends QuestionView implements IRemoveSpace {

    FormEntryModel mFormEntryModel;
    private FormIndex mFormIndex;

    boolean bScoreLastBorder;
    boolean bBorderAboveDrawn;
    boolean bBorderBelowDrawn;
    boolean bEquallySpaceColumns;
    boolean bUtilizingFullScreenWidth;

    public enum BorderStyle {
        ALL, ABOVE, BELOW
    }

    float[] mColumnWeights;

    /**
     * Recomputes column widths, row visibility, text colours and shading borders for the whole
     * table, so it can be rerun whenever relevance changes.
     */
    private void invalidateScoreCard(BorderStyle borderStyle) {

        int layoutWidth = getLayoutWidth();

        Log.i("FixedTableQuesionView", "invalidateScoreCard: ref: " + mFormIndex.getReference() + ", mFormIndex: " + mFormIndex + ", Build.MODEL:" + android.os.Build.MODEL);

        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
        // An empty table has no row 0 to size columns from, so nothing is laid out.
        if (tableLayout.getChildCount() == 0) {
            return;
        }

        int[] columnWidths;
        if (isUseColumnWeight(0)) {
            columnWidths = getScoreCardColumnWidthsByWeight();

        } else {
            columnWidths = getScoreCardColumnWidthsByRow(layoutWidth);
        }

        // Column 0 (the question) keeps its width and every option column takes the widest option
        // width. For example, [200, 40, 60, 50] becomes [200, 60, 60, 60].
        if (bEquallySpaceColumns) {
            int maxOptionWidth = 0;
            for (int j = 0; j < columnWidths.length; j++) {
                if (j > 0) {
                    if (maxOptionWidth < columnWidths[j])
                        maxOptionWidth = columnWidths[j];
                }
            }

            for (int j = 0; j < columnWidths.length; j++) {
                if (j > 0)
                    columnWidths[j] = maxOptionWidth;
            }
        }

        // Runs after equal spacing so that it works on the already evened-out widths.
        if (bUtilizingFullScreenWidth) {
            utilizingFullScreenWidthForScoreCard(columnWidths);
        }

        float shadingBorderWidth = getResources().getDimension(R.dimen.shading_border_width);
        int countShadedRows = 0;
        TableRow lastShadedRow = null;

        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow tableRow = (TableRow) tableLayout.getChildAt(i);
            // The previous shading is cleared first, so a row that is now hidden or unshaded does
            // not keep an old background.
            tableRow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            boolean atLeastOneElementNotHidden = false;

            for (int k = 0; k < tableRow.getChildCount(); k++) {
                View question = tableRow.getChildAt(0);
                View scoreCard = tableRow.getChildAt(k);
                boolean isScoreCard = false;

                if (scoreCard instanceof ScoreCardView) {
                    isScoreCard = true;
                    ScoreCardView scoreCardView = (ScoreCardView) scoreCard;

                    if (mFormEntryModel.isIndexRelevant(scoreCardView.getFormIndex())) {

                        tableRow.setVisibility(View.VISIBLE);
                        atLeastOneElementNotHidden = true;
                    } else {

                        // Row 0 is the heading and is never hidden. It always counts as a shaded
                        // row, so row shading starts from it.
                        if (i > 0)
                            tableRow.setVisibility(View.GONE);
                        if (i == 0) {
                            atLeastOneElementNotHidden = true;
                        }
                    }

                    if (question instanceof LinearLayout) {
                        // The shading index is countShadedRows rather than i, so alternating
                        // colours follow visible rows only and hidden rows do not break the
                        // pattern.
                        if (isShadedCell(countShadedRows, 0)) {
                            TableTextView questionText = (TableTextView) question.findViewById(R.id.question_text);
                            if (questionText != null)
                                questionText.setTextColor(getCellTextColor(
                                        countShadedRows, 0, true));
                            TableTextView helpText = (TableTextView) question
                                    .findViewById(R.id.help_text);
                            if (helpText != null)
                                helpText.setTextColor(getCellTextColor(
                                        countShadedRows, 0));
                        } else {
                            TableTextView questionText = (TableTextView) question.findViewById(R.id.question_text);
                            if (questionText != null) {
                                // Unshaded question text gets a state list: one colour when
                                // selected, one when disabled, and black otherwise.
                                ColorStateList colorStateList = new ColorStateList(
                                        new int[][]{
                                                {android.R.attr.state_selected},
                                                {-android.R.attr.state_enabled},
                                                {android.R.attr.state_enabled}},
                                        new int[]{
                                                getContext().getResources().getColor(
                                                        R.color.shading_selected_text_color),
                                                getContext().getResources().getColor(
                                                        R.color.shading_disable_text_color),
                                                Color.BLACK});
                                questionText.setTextColor(colorStateList);
                            }
                        }

                        // Column 0 of the computed widths is always the question cell's width.
                        int columnWidth = columnWidths[0];

                        TableRow.LayoutParams params = new TableRow.LayoutParams(
                                columnWidth, TableRow.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        question.setLayoutParams(params);

                        FormEntryPrompt formEntryPrompt = mFormEntryModel.getQuestionPrompt(scoreCardView.getFormIndex());

                        // Justification only widens the text views to the full cell width when the
                        // prompt asks for it. Without MATCH_PARENT, gravity would have no room to
                        // take effect.
                        if (formEntryPrompt.hasJustification()) {
                            TableTextView questionTextView = (TableTextView) question.findViewById(R.id.question_text);
                            if (questionTextView != null) {
                                LinearLayout.LayoutParams questionParams = (LinearLayout.LayoutParams) questionTextView.getLayoutParams();
                                questionParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

                                // justification: 0 = left, 1 = center, 2 = right
                                if (formEntryPrompt.getCaptionJustification() == 0) {
                                    questionTextView.setGravity(Gravity.LEFT);
                                } else if (formEntryPrompt.getCaptionJustification() == 1) {
                                    questionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                                } else if (formEntryPrompt.getCaptionJustification() == 2) {
                                    questionTextView.setGravity(Gravity.RIGHT);
                                }
                            }

                            TableTextView helpTextView = (TableTextView) question.findViewById(R.id.help_text);
                            if (helpTextView != null) {
                                LinearLayout.LayoutParams helpParams = (LinearLayout.LayoutParams) helpTextView.getLayoutParams();
                                helpParams.width = LinearLayout.LayoutParams.MATCH_PARENT;

                                if (formEntryPrompt.getHintJustification() == 0) {
                                    helpTextView.setGravity(Gravity.LEFT);
                                } else if (formEntryPrompt.getHintJustification() == 1) {
                                    helpTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                                } else if (formEntryPrompt.getHintJustification() == 2) {
                                    helpTextView.setGravity(Gravity.RIGHT);
                                }
                            }
                        }
                    }
                    for (int j = 0; j < scoreCardView.getChildCount(); j++) {
                        View selectButton = scoreCardView.getChildAt(j);

                        // The offset is j + 1 because columnWidths[0] belongs to the question
                        // column, so option j of the score card maps to column j + 1.
                        int expectedWidth = columnWidths[j + 1];

                        // A width below 1 is raised to 1 before it is used as a layout width.
                        if (expectedWidth < 1) {

                            if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                                Log.i("FixedTableQuesionView", "invalidateScoreCard REPLACE expectedWidth: " + expectedWidth + " WITH : 1");

                            expectedWidth = 1;
                        }

                        if (selectButton == null) {
                            continue;
                        }

                        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(expectedWidth,
                                TableRow.LayoutParams.MATCH_PARENT);

                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                            Log.i("FixedTableQuesionView", "invalidateScoreCard , expectedWidth:" + expectedWidth + ", Build.MODEL:" + android.os.Build.MODEL + ", getScreenLayout:" + getScreenLayout(getContext()));

                        if (selectButton instanceof EditText) {

                            // The EditText is made 5 narrower and given a 5 right margin, so the
                            // cell still occupies expectedWidth in total.
                            cellParams = new TableRow.LayoutParams(expectedWidth - 5,
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            cellParams.setMargins(0, 0, 5, 0);
                            cellParams.gravity = Gravity.CENTER_VERTICAL;

                            if (isShadedCell(countShadedRows, 2)) {
                                EditText editText = (EditText) selectButton;
                                editText.setTextColor(getCellTextColor(countShadedRows, 2));
                            }
                        }

                        if (selectButton instanceof RadioButton
                                || selectButton instanceof CheckBox) {
                            cellParams.gravity = Gravity.CENTER_VERTICAL;
                        }

                        if (selectButton instanceof ImageView) {

                            ImageView imgView = (ImageView) selectButton;

                            int imgViewHeight;

                            int boundWidth = imgView.getDrawable().getIntrinsicWidth();
                            int boundHeight = imgView.getDrawable().getIntrinsicHeight();

                            Log.i("FixedTableQuesionView", "invalidateScoreCard , expectedWidth:" + expectedWidth + ", boundWidth:" + boundWidth);

                            // scale the height down when the image is wider than its column
                            if (boundWidth > expectedWidth)
                                imgViewHeight = (int) (boundHeight * ((float) expectedWidth / boundWidth));
                            else
                                imgViewHeight = boundHeight;

                            cellParams.height = imgViewHeight;
                            cellParams.gravity = Gravity.CENTER_VERTICAL;
                        }
                        selectButton.setLayoutParams(cellParams);
                    }
                }

                if (atLeastOneElementNotHidden) {

                    EnumSet<FillStyle> fillStyles;
                    // The heading row only gets side borders, plus a top border when one is drawn
                    // above, if borders around the heading are enabled.
                    if (i == 0) {
                        if (!isBorderAroundHeading()) {
                            fillStyles = EnumSet.of(FillStyle.FILL);
                        } else {
                            fillStyles = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);
                            if (bBorderAboveDrawn) {
                                fillStyles.add(FillStyle.BORDER_TOP);
                            }
                        }
                    } else {
                        fillStyles = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);

                        if (isScoreCard) {

                            ScoreCardView scoreCardView = (ScoreCardView) scoreCard;

                            FormIndex formIndex = scoreCardView.getFormIndex();

                            FormEntryPrompt formEntryPrompt = mFormEntryModel.getQuestionPrompt(formIndex);

                            // The flag is overwritten on every visible score-card row, so the
                            // value from the last visible row decides the bottom-border pass
                            // below.
                            bScoreLastBorder = formEntryPrompt.isBorderAroundAnswer(getContext());

                            if (!bScoreLastBorder) {
                                fillStyles = EnumSet.of(FillStyle.FILL);
                            }
                        }
                    }

                    // The last visible row is remembered so it can be redrawn with the closing
                    // bottom border once all rows are known.
                    lastShadedRow = tableRow;

                    tableRow.setBackgroundDrawable(new ShapeDrawable(new ShadingShape(
                            getContext(), getShadingCellColor(countShadedRows, 0),
                            getResources().getColor(R.color.table_grid_line_color),
                            shadingBorderWidth, fillStyles)));

                    // This counter advances only for rows drawn as visible, and the heading is
                    // included in the count.
                    ++countShadedRows;
                }
            }
        }
        Log.i("FixedTableQuesionView", "invalidateScoreCard , visibleStep:" + countShadedRows);

        // A count of 1 means only the heading row is visible, so both the table and its caption
        // are hidden.
        if (countShadedRows == 1) {

            tableLayout.setVisibility(View.GONE);
            View txtView = findViewById(R.id.question_text);
            txtView.setVisibility(View.GONE);
        } else {
            tableLayout.setVisibility(View.VISIBLE);

            TextView txtView = (TextView) findViewById(R.id.question_text);

            // A caption that is blank or only whitespace is hidden, so it does not leave an empty
            // line above the table.
            if (txtView.getText().toString().trim().equals("")) {
                txtView.setVisibility(View.GONE);
            } else {
                txtView.setVisibility(View.VISIBLE);
            }

            if (lastShadedRow != null) {

                EnumSet<FillStyle> fillStyles;

                fillStyles = EnumSet.of(FillStyle.FILL, FillStyle.BORDER_LEFT, FillStyle.BORDER_RIGHT);

                if (bBorderBelowDrawn) {
                    fillStyles.add(FillStyle.BORDER_BOTTOM);
                }

                // When the last visible row has no answer border, all borders are dropped,
                // including the bottom border just added.
                if (!bScoreLastBorder) {
                    fillStyles = EnumSet.of(FillStyle.FILL);
                }

                // The index countShadedRows - 1 repeats the colour index this row received in the
                // loop, so only the border changes.
                lastShadedRow.setBackgroundDrawable(new ShapeDrawable(new ShadingShape(
                        getContext(), getShadingCellColor(countShadedRows - 1, 0),
                        getResources().getColor(R.color.table_grid_line_color),
                        shadingBorderWidth, fillStyles)));
            }
        }

        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
            Log.i("FixedTableQuesionView", "invalidateScoreCard: end visibleStep:" + countShadedRows);
    }

    /**
     * Splits the layout width by percentage weights. Column 0 uses mColumnWeights[0], a comment
     * column uses its own weight, and the option columns share what is left.
     */
    private int[] getScoreCardColumnWidthsByWeight() {

        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
        TableRow tableRow = (TableRow) tableLayout.getChildAt(0);
        int columnWidths[] = null;
        if (tableRow.getChildCount() > 0) {
            View view = tableRow.getChildAt(1);
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                columnWidths = new int[viewGroup.getChildCount() + 1];
            }
        }

        // columnCount is the index of the last option column. Index 0 is the question column, and
        // a comment column is excluded from the count.
        int columnCount = columnWidths.length - 1;

        boolean comment = false;
        // Row 1, the first answer row, decides whether a comment column exists.
        tableRow = (TableRow) tableLayout.getChildAt(1);
        if (tableRow.getChildCount() > 0) {
            View view = tableRow.getChildAt(1);
            if (view instanceof ScoreCardView) {
                ScoreCardView scoreCardView = (ScoreCardView) view;
                if (scoreCardView.getCommentEditText() != null) {

                    columnCount -= 1;
                    comment = true;
                }
            }
        }

        float fRemainWeight = 0;
        float fLastWeight = 0;

        int remainWidth = 0;

        // With a shorter weight array, mColumnWeights[1] is the whole share for the option columns
        // and mColumnWeights[2] is the comment column's share.
        if (mColumnWeights.length < columnWidths.length) {

            Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByWeight mColumnWeights.length:" + mColumnWeights.length);
            remainWidth = getColumnWidthByWeight(mColumnWeights[1]);
        } else {

            if (comment) {
                fLastWeight = mColumnWeights[columnWidths.length - 1];
            }
            // The weights are percentages of 100. For example, weights of 40 for the question and
            // 20 for the comment leave 40 for the options.
            fRemainWeight = 100 - mColumnWeights[0]
                    - fLastWeight;
            remainWidth = getColumnWidthByWeight(fRemainWeight);
        }

        int remainWidthUsed = 0;

        for (int j = 0; j < columnWidths.length; j++) {

            if (j == 0) {
                columnWidths[j] = getColumnWidthByWeight(mColumnWeights[0]);
            } else if (comment && j == columnWidths.length - 1) {
                if (mColumnWeights.length < columnWidths.length) {
                    columnWidths[j] = getColumnWidthByWeight(mColumnWeights[2]);
                } else
                    columnWidths[j] = getColumnWidthByWeight(mColumnWeights[j]);
            } else if (j == columnCount) {

                // the last option column takes whatever is left over from rounding
                columnWidths[j] = remainWidth - remainWidthUsed;
            } else {
                // Each option column is rounded, and the last one takes the remainder instead. For
                // example, 301 split across 3 columns gives 100, 100 and 101, so the total is
                // exact.
                columnWidths[j] = Math.round(remainWidth / (float) columnCount);

                remainWidthUsed += columnWidths[j];
            }
        }

        String strColumnWidths = "";
        for (int j = 0; j < columnWidths.length; j++) {
            strColumnWidths += "[" + j + "]" + columnWidths[j] + " ";

        }
        Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByWeight " + strColumnWidths);

        return columnWidths;
    }

    /**
     * Sizes each option column to its content: an image's intrinsic width or a text's bound width,
     * plus padding on both sides. The first non-zero width found for a column is kept.
     */
    private int[] getScoreCardColumnWidthsByRow(int fullScreenWidth) {
        Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow: fullWidth: " + fullScreenWidth);

        TableLayout tableLayout = (TableLayout) findViewById(R.id.table_body);
        int selectButtonHeight = 0;

        int columnWidths[] = null;

        for (int i = 0; i < tableLayout.getChildCount(); i++) {
            TableRow tableRow = (TableRow) tableLayout.getChildAt(i);

            if (tableRow.getChildCount() > 0) {
                View question = tableRow.getChildAt(0);
                View scoreCard = tableRow.getChildAt(1);
                if (scoreCard instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) scoreCard;
                    if (columnWidths == null) {

                        // The column count comes from the first score card found and is the number
                        // of its children plus one for the question column.
                        columnWidths = new int[viewGroup.getChildCount() + 1];
                    }

                    ScoreCardView scoreCardView = (ScoreCardView) scoreCard;
                    if (selectButtonHeight == 0) {
                        selectButtonHeight = scoreCardView.getSelectButtonHeight();
                    }

                    if (mFormEntryModel.isIndexRelevant(scoreCardView.getFormIndex())) {

                        if (question instanceof LinearLayout) {
                            question.setVisibility(View.VISIBLE);
                            LinearLayout lnrLayout = (LinearLayout) question;
                            TextView textView = (TextView) ((LinearLayout) lnrLayout).findViewById(R.id.question_text);
                            if (textView instanceof TextView) {

                                textView.getText().toString();
                                // The question column always takes a third of the layout width.
                                // For example, 900 gives 300.
                                columnWidths[0] = fullScreenWidth / 3;

                                if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                                    Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow SET fullWidth/3 -> columnWidths[0]: " + columnWidths[0]);


                            }
                        }

                        scoreCardView.setVisibility(View.VISIBLE);

                        for (int childIndex = 0; childIndex < viewGroup.getChildCount(); childIndex++) {
                            View childView = viewGroup.getChildAt(childIndex);

                            if (childView != null) {
                                // A column that already has a width is skipped, so later rows
                                // never resize it.
                                if (columnWidths[childIndex + 1] == 0) {
                                    if (childView instanceof ImageView) {

                                        ImageView imgView = (ImageView) childView;

                                        Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow img.w:" + imgView.getDrawable().getIntrinsicWidth());

                                        int boundWidth = imgView.getDrawable().getIntrinsicWidth();

                                        float shadingHalfPadding = getContext().getResources().getDimension(
                                                R.dimen.shading_half_padding);

                                        // the select button height serves as the minimum column width
                                        int colMinWidth = selectButtonHeight;

                                        // The padding is added on both sides. For example, a 40
                                        // image with a half padding of 6 needs a 52 column.
                                        boundWidth += (int) (shadingHalfPadding * 2);

                                        // A column never exceeds the full width, and it is never
                                        // narrower than the select button height plus padding.
                                        if (boundWidth < fullScreenWidth) {

                                            int minColWidth = colMinWidth + (int) (shadingHalfPadding * 2);
                                            if (boundWidth < minColWidth) {

                                                columnWidths[childIndex + 1] = minColWidth;
                                            } else {

                                                columnWidths[childIndex + 1] = boundWidth;
                                            }
                                        } else {

                                            columnWidths[childIndex + 1] = boundWidth = fullScreenWidth;
                                        }

                                        Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow columnWidths[" + (childIndex + 1) + "]: " + columnWidths[childIndex + 1]);

                                    }
                                }
                                if (columnWidths[childIndex + 1] == 0) {
                                    if (childView instanceof TextView) {
                                        TextView textView = (TextView) childView;

                                        String optionName = textView.getText().toString();

                                        float shadingHalfPadding = getContext().getResources().getDimension(
                                                R.dimen.shading_half_padding);

                                        int colMinWidth = selectButtonHeight;

                                        int columnWidth = getBoundWidthNew(textView);
                                        columnWidth += (int) (shadingHalfPadding * 2);

                                        if (columnWidth < fullScreenWidth) {

                                            int minColWidth = colMinWidth + (int) (shadingHalfPadding * 2);
                                            if (columnWidth < minColWidth) {

                                                columnWidths[childIndex + 1] = minColWidth;
                                            } else {

                                                columnWidths[childIndex + 1] = columnWidth;
                                            }
                                        } else {

                                            columnWidths[childIndex + 1] = columnWidth = fullScreenWidth;
                                        }

                                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                                            Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow SET optionName: " + optionName + ", columnWidths[" + (childIndex + 1) + "]: " + columnWidths[childIndex + 1]);

                                    }
                                }
                            }
                        }
                    } else {

                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                            Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow omit row[" + i + "] due to NOT RELEVANT");
                    }

                    // Heading labels in row 0 size any column still unset, whether or not the row
                    // is relevant. These columns only get the padding and the full-width cap, not
                    // the select-button minimum.
                    if (i == 0) {

                        for (int childIndex = 0; childIndex < viewGroup.getChildCount(); childIndex++) {
                            View childView = viewGroup.getChildAt(childIndex);

                            if (childView != null) {

                                if (columnWidths[childIndex + 1] == 0) {
                                    if (childView instanceof TextView) {
                                        TextView textView = (TextView) childView;

                                        String optionName = textView.getText().toString();

                                        float shadingHalfPadding = getContext().getResources().getDimension(
                                                R.dimen.shading_half_padding);

                                        int columnWidth = getBoundWidthNew(textView);

                                        {
                                            columnWidth = columnWidth + (int) (shadingHalfPadding * 2);
                                        }

                                        if (columnWidth < fullScreenWidth) {
                                            columnWidths[childIndex + 1] = columnWidth;
                                        } else {

                                            columnWidths[childIndex + 1] = columnWidth = fullScreenWidth;
                                        }
                                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                                            Log.i("FixedTableQuesionView", "getScoreCardColumnWidthsByRow in row 0 SET optionName: " + optionName + ", columnWidths[" + (childIndex + 1) + "]: " + columnWidths[childIndex + 1]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The question column is capped at the full width.
        if (columnWidths[0] > fullScreenWidth) {
            columnWidths[0] = fullScreenWidth;
        }

        return columnWidths;
    }

    /**
     * Gives every row the same minimum height taken from the dimension resource.
     */
    void setRowMinHeight(TableRow tableRow) {
        tableRow.setMinimumHeight((int) getResources().getDimension(R.dimen.table_row_min_height));
    }
}
