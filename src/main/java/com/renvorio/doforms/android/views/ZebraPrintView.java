/*
 * Builds a printable layout for one form question whose action parameter describes a grid of
 * cells, each bound to a form field by a data path. The constructor calls buildRows, which parses
 * that parameter into a PrintObj grid, walks the form to attach a FormIndex to each cell whose
 * path resolves, and adds one horizontal row per grid row, with cell widths taken as percentages
 * of getLayoutWidth. createTextCell turns each indexed cell into a barcode, a scaled image, styled
 * caption text, or a bitmap snapshot of a repeat table gathered by collectTableTreeView. The
 * static paper field is shared by all instances and by the static helpers; when it is set it
 * replaces the per-model width table and changes padding, border width and table height limits,
 * and cleanUp clears it. getSplitHeightArray later cuts the built rows into page-height chunks.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.obvovan.ptouch.sdk.Paper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.TableSignatureWidget;

/**
 * Table layout whose rows are plain horizontal LinearLayouts sized in printer dots rather than
 * screen columns, so the shading and column-width hooks of the base class are overridden to stay
 * neutral.
 */
public class ZebraPrintView extends doFormsTableLayout {

    private final static String TAG = "ZebraPrintView";

    ArrayList<Integer[]> mRowWidthPercent = new ArrayList<Integer[]>();

    /**
     * Cell grid indexed as [row][column]; stays null until buildRows sees its first cell segment,
     * and a slot stays null when its item failed to parse.
     */
    PrintObj[][] mCells = null;

    /**
     * Static, so one constructor call changes the result of getPrinterWidth, getPaddingLeft,
     * getBorderLineWidth and the table height limit for every instance until cleanUp sets it back
     * to null.
     */
    static Paper paper = null;

    /**
     * One grid cell as parsed from a "|" separated item of the action parameter, plus the form
     * index found for its data path.
     */
    public class PrintObj {
        public PrintObj() {
        }

        public PrintObj(String type, String dataName) {
            this.type = type;
            this.dataName = dataName;
        }

        /**
         * Takes every parsed setting at once; buildRows fills in defaults for any field missing
         * from the item before calling this.
         */
        public PrintObj(String type, String dataName, int fontSize,
                String align, boolean caption, boolean bold, Integer wPercent,
                float imageScale, boolean actualSizeImage,
                boolean applyGrayScale, int grayScale) {
            this.type = type;
            this.dataName = dataName;
            this.fontSize = fontSize;
            this.align = align;
            this.bCaption = caption;
            this.bBold = bold;
            this.wPercent = wPercent;
            this.imageScale = imageScale;
            this.bActualSizeImage = actualSizeImage;
            this.bApplyGrayScale = applyGrayScale;
            this.grayScale = grayScale;
        }

        public String type;
        public String dataName;
        public int fontSize;
        /**
         * Alignment code as text: "0" left, "1" centre, "2" right; any other value leaves the
         * layout's own gravity in place.
         */
        public String align;
        public boolean bCaption;
        public boolean bBold;
        /**
         * Share of the layout width in percent; a value of 0 or less makes buildRows skip the
         * cell, so it takes no space in its row.
         */
        public Integer wPercent;
        /**
         * Multiplier applied to the cell width when sizing barcodes and images, read from the same
         * field as the font size.
         */
        public float imageScale;
        public boolean bActualSizeImage;
        public boolean bApplyGrayScale;
        /**
         * Brightness bias for getGrayScaleBmp, where 50 leaves the luminance as it is; defaults to
         * 50 in buildRows.
         */
        public Integer grayScale;

        /**
         * Positions of each setting within one "|" separated item; only the first two are
         * required, later ones fall back to defaults when the item is shorter.
         */
        public static final int TYPE_IDX = 0;
        public static final int DATANAME_IDX = 1;
        public static final int FONTSIZE_IDX = 2;
        public static final int ALIGN_IDX = 3;
        public static final int CAPTION_IDX = 4;
        public static final int BOLD_IDX = 5;
        public static final int ACTUAL_SIZE_IMAGE_IDX = 6;
        public static final int APPLY_GRAY_SCALE_IDX = 7;
        public static final int GRAY_SCALE_IDX = 8;

        /**
         * Two cells count as equal when their data paths match, whatever their layout settings;
         * the argument is cast without a type check.
         */
        @Override
        public boolean equals(Object o) {
            return dataName.equals(((PrintObj) o).dataName);
        }

        @Override
        public String toString() {
            return type + "|" + dataName + "|" + fontSize + "|" + align + "|"
                    + bCaption + "|" + bBold + "|" + wPercent + "|"
                    + imageScale + "|" + bActualSizeImage + "|"
                    + bApplyGrayScale + "|" + grayScale;
        }

        /**
         * Set by buildRows when the data path resolves to a question or repeat in the form; null
         * cells are drawn as invisible placeholders.
         */
        public FormIndex index;

    }

    /**
     * Hand-off slot between the increment condition in buildRows, which stores the matching cell
     * here, and the loop that copies the reached index into that cell.
     */
    PrintObj foundCell = null;

    public ZebraPrintView(Context context) {
        super(context);
    }

    public ZebraPrintView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Only this constructor builds content: the model and index must be stored before buildRows
     * runs, because buildRows and getLayoutWidth read the print settings through them.
     */
    public ZebraPrintView(Context context, FormEntryModel model,
            FormIndex index, QuestionView.OnQuestionViewChangeListener listener,
            String instancePath, Paper pPaper) {
        super(context);

        // Stored before buildRows so that widths computed during the build already use the paper's
        // image area.
        paper = pPaper;

        mFormEntryModel = model;
        mFormIndex = index;
        mQuestionViewChangeListener = listener;
        mInstancePath = instancePath;

        // Two equal column weights by default, replaced by a single full weight when the question
        // prints one column; mColumnWidths gets one slot per printed column.
        bUtilizingFullScreenWidth = true;
        bEquallySpaceColumns = false;
        mColumnWeights = new float[] { 50, 50 };
        FormEntryPrompt fep = mFormEntryModel.getQuestionPrompt(mFormIndex);
        if (fep.getPrintColumns() == 1) {
            mColumnWeights = new float[] { 100 };
        }
        mColumnWidths = new int[fep.getPrintColumns()];

        // Zebra construct build view
        buildRows();

        // Horizontal printing adds 25 dots at the top; left and right padding come from
        // getPaddingLeft, which is 10 only for the "RJ2150" model without paper and 0 otherwise.
        int paddingTop = fep.isHorizontalPrint() ? 25 : 0;
        int nPaddingLeft = getPaddingLeft(fep.getPrintType());
        setPadding(nPaddingLeft, paddingTop, nPaddingLeft, 0);
    }

    /**
     * True when the whole string consists of comma-separated pairs of one to three digit numbers
     * joined by "|", such as "50|50,60|40"; "Text|name" or "50|50|50" do not match, so each width
     * row holds exactly two numbers.
     */
    boolean isColumnWidthPart(String str) {
        Pattern p = Pattern
                .compile("^[0-9]{1,3}[|]{1,1}[0-9]{1,3}([,]{1,1}[0-9]{1,3}[|]{1,1}[0-9]{1,3})*$");
        Matcher m = p.matcher(str);
        boolean ret = false;
        while (m.find()) {
            m.group();
            ret = true;
        }
        System.out.println("isColumnWidthPart str: " + str + ", ret:" + ret);
        return ret;
    }

    /**
     * Turns the action parameter into mCells, resolves each cell's data path to a form index by
     * walking the whole form, then adds one row view per grid row; any caught exception or error
     * stops the build early but the model position is still restored.
     */
    public void buildRows() {

        // The controller moves the shared model, so the user's current position is saved here and
        // jumped back to after the walk.
        FormIndex userLocation = mFormEntryModel.getFormIndex();
        FormEntryController fec = new FormEntryController(mFormEntryModel);

        try {
            fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());

            FormEntryPrompt ffep = mFormEntryModel
                    .getQuestionPrompt(mFormIndex);
            // Each ";" segment is one column and each "," item within it one row, for example
            // "Text|a,Text|b;Label|c,Text|d;50|50,60|40" gives two columns of two rows followed by
            // the width part.
            String[] zebraTextFormat = ffep.getActionParam().split(";");
            int nTotalColumn = zebraTextFormat.length;

            Integer[][] mColWidthPercent = null;
            String lastTextFormat = zebraTextFormat[zebraTextFormat.length - 1];
            // Only the last segment may carry widths. For "50|50,60|40" the table becomes
            // [[50,50],[60,40]], read as [row][column], so row 0 splits 50/50 and row 1 splits
            // 60/40.
            if (isColumnWidthPart(lastTextFormat)) {
                String[] matrix = lastTextFormat.split(",");
                int row = 0;
                for (String col : matrix) {
                    String[] rowWidth = col.split("\\|");
                    if (mColWidthPercent == null) {
                        // Sized from the first width row; every row has the same length because
                        // the pattern allows exactly two numbers per row.
                        mColWidthPercent = new Integer[matrix.length][rowWidth.length];
                    }
                    int c = 0;
                    for (String wPercent : rowWidth) {
                        try {
                            mColWidthPercent[row][c] = Integer
                                    .valueOf(wPercent);
                            Log.i(TAG, "buildRow mColWidthPercent [" + row
                                    + "][" + c + "]" + mColWidthPercent[row][c]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        c++;
                    }
                    row++;
                }
            }

            // The segment position c is used directly as the column index, which stays in range
            // because the width part can only be the last segment.
            for (int c = 0; c < zebraTextFormat.length; c++) {
                String textFormat = zebraTextFormat[c];

                // the column width part holds no cells
                if (isColumnWidthPart(textFormat)) {
                    continue;
                }

                String[] textCols = textFormat.split(",");

                // Row count comes from the first cell segment; an item beyond that count in a
                // later column throws an index error that the inner catch logs, so that item gets
                // no cell.
                if (mCells == null) {
                    int nRows = textCols.length;

                    // The width segment is not a column, so it is removed from the count before
                    // the grid is allocated.
                    if (isColumnWidthPart(lastTextFormat))
                        nTotalColumn--;
                    mCells = new PrintObj[nRows][nTotalColumn];
                }

                FormEntryPrompt fep = mFormEntryModel.getQuestionPrompt(mFormIndex);

                // build the cells of this column
                int idx = 0;
                for (String textCol : textCols) {
                    String[] format = textCol.split("\\|");

                    try {
                        // Without a width part the columns split evenly with integer division, for
                        // example 3 columns give 33 percent each.
                        int wPercent = 100 / nTotalColumn;
                        if (mColWidthPercent != null)
                            wPercent = mColWidthPercent[idx][c];
                        String type = format[PrintObj.TYPE_IDX];
                        String dataName = format[PrintObj.DATANAME_IDX];
                        int fontSize = fep.getPrintFontSize();
                        float imageScale = 1f;
                        String align = "0";
                        boolean bCaption = fep.isShowCaption();
                        boolean bBold = false;
                        boolean bActualSizeImage = false;
                        boolean bApplyGrayScale = false;
                        int grayScale = 50;

                        // The third field sets both the font size in pixels and the image scale,
                        // each derived from the same text by the prompt and TreeElement.
                        if (format.length > 2) {
                            fontSize = fep.getPrintFontSizeInPixel(format[2]);
                            imageScale = TreeElement.getPrintImageScale(format[2]);
                        }
                        if (format.length > 3) {
                            align = format[3];
                        }
                        if (format.length > 4) {
                            try {
                                bCaption = Boolean.valueOf(format[4]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (format.length > 5) {
                            try {
                                bBold = Boolean.valueOf(format[5]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (format.length > 6) {
                            try {
                                bActualSizeImage = Boolean.valueOf(format[6]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (format.length > 7) {
                            try {
                                bApplyGrayScale = Boolean.valueOf(format[7]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (format.length > 8) {
                            try {
                                // A non-numeric value throws here and is caught, leaving the
                                // default 50.
                                grayScale = Integer.valueOf(format[8]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        PrintObj obj = new PrintObj(type, dataName, fontSize,
                                align, bCaption, bBold, wPercent, imageScale,
                                bActualSizeImage, bApplyGrayScale, grayScale);

                        // Overwrites any earlier cell in the same slot; a failure anywhere in this
                        // item leaves the slot null.
                        mCells[idx][c] = obj;

                        Log.i(TAG, "buildRow mCells [" + idx + "][" + c + "]"
                                + mCells[idx][c]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    idx++;

                }

            }

            // Condition handed to incrementIndexByCondition: it returns true when the form element
            // at the current record identifiers is the element some unindexed cell's data path
            // points to, and records that cell in foundCell.
            FormDef.IncrementCondition IncrementCondition = new FormDef.IncrementCondition() {

                @Override
                public boolean passed(Vector currentConditions,
                        Vector currentRecordSet,
                        Vector currentRecordIdentifiers, FormDef f) {

                    // Index of the deepest record identifier; the element it names must be a
                    // question or group before any resolution is tried.
                    int last = currentConditions.size() - 1;
                    Object lastObject = currentRecordIdentifiers.elementAt(last);
                    if (lastObject instanceof QuestionDef
                            || lastObject instanceof GroupDef) {
                        TreeReference ref = f.getChildInstanceRef(
                                currentRecordIdentifiers, currentRecordSet);

                        TreeElement el = f.getInstance().resolveReference(ref);

                        if (last >= 0) {

                            for (int row = 0; row < mCells.length; row++) {
                                PrintObj[] cells = mCells[row];
                                for (int col = 0; col < cells.length; col++) {
                                    PrintObj obj = cells[col];

                                    // Cells that already have an index are skipped, so a path is
                                    // matched only once per cell.
                                    if (obj != null && obj.index == null) {
                                        // Cell paths are relative to the print question, so they
                                        // are contextualized against its reference before
                                        // resolving against the instance.
                                        TreeReference refCell = XPathReference
                                                .getPathExpr(obj.dataName)
                                                .getReference();
                                        refCell = refCell
                                                .contextualize(mFormIndex
                                                        .getReference());
                                        TreeElement elCell = f.getInstance()
                                                .resolveReference(refCell);

                                        if (elCell == null) {
                                            // the cell may sit inside a repeated group
                                            Vector v = mFormEntryModel.getForm()
                                                    .getInstance()
                                                    .expandReference(
                                                            refCell);
                                            // Only the first expanded match is used, so a cell
                                            // pointing into a repeated group binds to its first
                                            // instance.
                                            if (v.size() > 0) {
                                                TreeReference refInGroup = (TreeReference) v
                                                        .elementAt(0);

                                                elCell = f.getInstance()
                                                        .resolveReference(
                                                                refInGroup);

                                                Log.i(TAG,
                                                        "buildRow in group ref: "
                                                                + refInGroup);

                                            }
                                        }
                                        // Matching compares instance references, so two cells with
                                        // the same path both match the same element.
                                        if (elCell != null
                                                && el != null
                                                && elCell.getRef().equals(
                                                        el.getRef())) {
                                            foundCell = obj;
                                            Log.i(TAG,
                                                    "buildRow set index foundCell: "
                                                            + foundCell);
                                            return true;
                                        }

                                    }

                                }
                            }
                        }

                    }

                    return false;
                }

            };

            // Starts from the beginning-of-form index set above and stops once the index leaves
            // the form.
            FormIndex index = mFormEntryModel.getFormIndex();

            do {

                index = mFormEntryModel.getForm().incrementIndexByCondition(
                        index, IncrementCondition);

                int event = mFormEntryModel.getEvent(index);
                // Only question and repeat events carry an index a cell can render; other stops
                // leave foundCell for the next pass.
                if (event == FormEntryController.EVENT_QUESTION
                        || event == FormEntryController.EVENT_REPEAT) {

                    // give the found cell its form index
                    for (int row = 0; row < mCells.length; row++) {
                        PrintObj[] cells = mCells[row];
                        for (int col = 0; col < cells.length; col++) {
                            PrintObj obj = cells[col];
                            // Every unindexed cell with the same data path as the found cell gets
                            // this index, so duplicate paths in the grid render the same field.
                            if (obj != null && obj.index == null
                                    && foundCell.dataName.equals(obj.dataName)) {
                                obj.index = index;
                                Log.i(TAG, "buildRow set index for [" + row
                                        + "][" + col + "] :"
                                        + index.getReference());
                            }
                        }
                    }

                    // Cleared so the next match starts fresh.
                    foundCell = null;

                }

            } while (index.isInForm());

            // create views
            for (int row = 0; row < mCells.length; row++) {
                // One horizontal LinearLayout per grid row, cells laid out left to right in column
                // order.
                PrintObj[] cells = mCells[row];
                Context context = getContext();
                LinearLayout rowLayout = new LinearLayout(context);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                rowLayout.setGravity(Gravity.CENTER_VERTICAL);

                for (int col = 0; col < cells.length; col++) {
                    PrintObj obj = cells[col];

                    // Null slots and cells with a zero or negative width add nothing to the row.
                    if (obj != null && obj.wPercent > 0) {
                        TreeReference ref = XPathReference
                                .getPathExpr(obj.dataName).getReference();
                        ref = ref.contextualize(mFormIndex.getReference());
                        TreeElement el = fec.getModel().getForm()
                                .getInstance().resolveReference(ref);

                        if (obj.index != null) {

                            View view = createTextCell(obj, obj.wPercent);

                            // Width in dots from the percentage, for example 592 * 60 / 100 = 355
                            // with integer division.
                            int nWidth = getLayoutWidth()
                                    * obj.wPercent.intValue() / 100;
                            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                                    nWidth, LinearLayout.LayoutParams.MATCH_PARENT);
                            rowLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                            rowLayout.addView(view, rowLayoutParams);
                        } else {

                            // A cell whose path matched nothing still reserves its width, filled
                            // with a single white "X" at the cell's font size so the row keeps the
                            // same height as its neighbours.
                            int nWidth = getLayoutWidth()
                                    * obj.wPercent.intValue() / 100;
                            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                                    nWidth, LinearLayout.LayoutParams.MATCH_PARENT);

                            DisplayMetrics tDisplayMetrics = getContext()
                                    .getResources().getDisplayMetrics();
                            // With the pixel unit the size comes back unchanged, so the cell's
                            // font size is used directly in pixels.
                            float fFontSize = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    (float) obj.fontSize, tDisplayMetrics);
                            SpannableString s = new SpannableString("X");
                            s.setSpan(
                                    new AbsoluteSizeSpan((int) fFontSize),
                                    0,
                                    s.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            TextView view;
                            Context cxt = getContext();
                            view = new TextView(cxt);
                            view.setTextColor(Color.WHITE);
                            view.setText(s);
                            rowLayout.addView(view, rowLayoutParams);

                            Log.i(TAG, "buildRow add blank cell " + obj);
                        }
                    }
                }

                // Each row spans the full layout width and is as tall as its tallest cell.
                TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(getLayoutWidth(),
                        TableLayout.LayoutParams.WRAP_CONTENT);

                addView(rowLayout, layoutParams);

            }

        }

        catch (OutOfMemoryError ørr) {
            // Errors and exceptions are caught here so that the model position below is restored
            // even after a partial build.
            Log.i(TAG, "buildRow OutOfMemoryError");
        } catch (StackOverflowError ers) {
            ers.printStackTrace();
            Log.i(TAG, "buildRow StackOverflowError");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returns the shared model to where the user was before the build walked the form.
        fec.jumpToIndex(userLocation);

    }

    /**
     * Maps a format name taken from a cell type to a barcode format; any name not listed,
     * including a misspelled one, falls back to QR_CODE.
     */
    BarcodeFormat getBarcodeFormat(String barcodeFormat) {
        BarcodeFormat bf = BarcodeFormat.QR_CODE;
        switch (barcodeFormat) {
        case "QR_CODE":
            bf = BarcodeFormat.QR_CODE;
            break;
        case "CODE_128":
            bf = BarcodeFormat.CODE_128;
            break;
        case "ITF":
            bf = BarcodeFormat.ITF;
            break;
        case "PDF_417":
            bf = BarcodeFormat.PDF_417;
            break;
        case "EAN_8":
            bf = BarcodeFormat.EAN_8;
            break;
        case "UPC_A":
            bf = BarcodeFormat.UPC_A;
            break;
        case "CODABAR":
            bf = BarcodeFormat.CODABAR;
            break;
        case "CODE_39":
            bf = BarcodeFormat.CODE_39;
            break;
        case "EAN_13":
            bf = BarcodeFormat.EAN_13;
            break;
        }

        Log.i(TAG, "getBarcodeFormat " + barcodeFormat + " -> " + bf);

        return bf;
    }

    /**
     * Rows are allowed to shrink to their content, since printed rows have no minimum touch
     * height.
     */
    @Override
    protected void setRowMinHeight(TableRow row) {
        row.setMinimumHeight(0);
    }

    /**
     * Usable print width in dots: a paper length, when given, wins; otherwise the model width
     * minus the left padding on both sides, for example "RJ2150" without paper gives 407 - 2 * 10
     * = 387.
     */
    @Override
    public int getLayoutWidth() {
        int nWidth = 592;

        FormEntryPrompt xfep = mFormEntryModel.getQuestionPrompt(mFormIndex);

        String paperLength = xfep.getPaperLength();
        // An empty paper length means the printer model decides; a non-numeric length falls back
        // to 592 inside getPaperLength.
        if (!"".equals(paperLength)) {
            nWidth = getPaperLength(paperLength);
        } else {
            String printerModel = xfep.getPrintType();
            nWidth = getPrinterWidth(printerModel);
            nWidth = nWidth - getPaddingLeft(xfep.getPrintType()) * 2;

            Log.i(TAG, "getLayoutWidth " + nWidth + " <-- " + printerModel);
        }

        return nWidth;
    }

    // paper length to dots (x 25.4, 8 dots per mm)
    public static int getPaperLength(String paperLength) {
        int nWidth = 592;
        try {
            float length = Float.parseFloat(paperLength);
            float inches = length * 25.4f;
            // For a length of "2": 2 * 25.4 = 50.8 mm, times 8 gives 406.4, rounded to 406 dots; a
            // parse failure keeps 592.
            nWidth = Math.round(8 * inches);
            Log.i(TAG, "getPaperLength " + nWidth + " <-- " + length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nWidth;
    }

    /**
     * Width in dots for a printer model string, or the paper's image area width when paper is set.
     */
    public static int getPrinterWidth(String printerModel) {
        int nWidth = 592;
        int margin = 0;
        if (paper != null) {
            nWidth = paper.mImageAreaWidthDot;
        } else {
            // Without paper: "QLN420" gives 832 - 60 = 772, "QLN320" gives 592 - 20 = 572,
            // "QLN220" gives 384, "RJ2150" gives 407, and any other string 592.
            if ("QLN420".equals(printerModel)) {
                nWidth = 832;
                margin = 60;
            } else if ("QLN320".equals(printerModel)) {
                margin = 20;
            } else if ("QLN220".equals(printerModel)) {
                nWidth = 384;
            } else if ("RJ2150".equals(printerModel)) {
                nWidth = 407;
            }
            Log.i(TAG, "getPrinterWidth " + nWidth + " - " + margin + " = "
                    + (nWidth - margin));

            nWidth = nWidth - margin;
        }

        return nWidth;
    }

    /**
     * Returns 10 only when no paper is set and the model string is "RJ2150"; every other case,
     * including any paper, returns 0.
     */
    public static int getPaddingLeft(String printerModel) {
        if (paper == null
                && !"QLN420".equals(printerModel)
                && !"QLN320".equals(printerModel)
                && !"QLN220".equals(printerModel)) {

            if ("RJ2150".equals(printerModel)) {
                return 10;
            }
        }
        return 0;
    }

    /**
     * Black text for enabled cells and the disabled colour from resources otherwise; row, column
     * and shading do not affect the result.
     */
    @Override
    protected ColorStateList getCellTextColor(int row, int col,
            boolean isShading) {

        int BLACK = Color.BLACK;

        int DISABLED = getContext().getResources().getColor(
                R.color.shading_disable_text_color);

        ColorStateList csl = new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled } }, new int[] {
                DISABLED, BLACK });

        return csl;
    }

    /**
     * Builds one cell view from the inflated print cell layout, picking a barcode, signature or
     * image, text or label, or table snapshot based on the cell type and what its form index
     * points to; wPercent sizes all images and barcodes.
     */
    protected View createTextCell(PrintObj obj, int wPercent) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.zebra_print,
                this, false);

        FormEntryPrompt xfep = mFormEntryModel.getQuestionPrompt(mFormIndex);
        int printCol = xfep.getPrintColumns();

        TextView tCaption = (TextView) vg.findViewById(R.id.caption);

        // A question event renders the answer; any other event, in practice a repeat, renders the
        // whole repeat as a table image.
        if (mFormEntryModel.getEvent(obj.index) == FormEntryController.EVENT_QUESTION) {
            FormEntryPrompt fep = mFormEntryModel
                    .getQuestionPrompt(obj.index);

            // create view
            QuestionView cellView = new QuestionView(getContext(), fep,
                    mInstancePath, mQuestionViewChangeListener);

            // A QuestionView is built only to read its displayed answer text, which gives the
            // formatted answer rather than the raw value.
            String answer = getAnswerInFormat(cellView, fep);
            // A type of "BarcodeImage" or one containing "Barcode_" draws a barcode; an empty
            // answer draws nothing but still hides the caption.
            if ((obj.type.equals("BarcodeImage") || obj.type
                    .contains("Barcode_")) && answer != null) {

                BarcodeFormat bf = BarcodeFormat.QR_CODE;
                if (obj.type.contains("Barcode_")) {
                    // Takes everything after the first underscore, so "Barcode_CODE_128" yields
                    // "CODE_128".
                    String format = obj.type.substring(obj.type.indexOf("_") + 1);
                    bf = getBarcodeFormat(format);
                }

                if (answer != null && !answer.trim().equals("")) {
                    Bitmap bitmap = null;
                    try {
                        int printW = getLayoutWidth();
                        // Barcode width in dots, for example 592 * 0.5 * 1.0 = 296 for a
                        // half-width cell at scale 1; the height is then set by
                        // encodeStringToBitmap.
                        int barcodeW = (int) (printW * (wPercent / 100f) * obj.imageScale);

                        bitmap = encodeStringToBitmap(answer, printCol, bf,
                                barcodeW);
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    ImageView imageView = (ImageView) vg
                            .findViewById(R.id.barcode_image);
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);

                    // adjust gravity with align config
                    LinearLayout.LayoutParams cellLayoutParams = (LinearLayout.LayoutParams) imageView
                            .getLayoutParams();

                    if ("0".equals(obj.align)) {
                        cellLayoutParams.gravity = Gravity.LEFT;
                    } else if ("1".equals(obj.align)) {
                        cellLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    } else if ("2".equals(obj.align)) {
                        cellLayoutParams.gravity = Gravity.RIGHT;
                    }
                }

                // hide caption
                tCaption.setVisibility(View.GONE);

                Log.i(TAG, "createTextCell BARCODE: " + answer);
            } else if (cellView.getWidgetClass() instanceof TableSignatureWidget
                    || cellView.getWidgetClass() instanceof TableImageWidget) {

                // Signature and image widgets supply their bitmap directly; a null bitmap leaves
                // the image view hidden.
                Bitmap bmp = null;

                if (cellView.getWidgetClass() instanceof TableSignatureWidget) {
                    bmp = ((TableSignatureWidget) cellView.getWidgetClass())
                            .getBitmap();
                } else if (cellView.getWidgetClass() instanceof TableImageWidget) {
                    bmp = ((TableImageWidget) cellView.getWidgetClass())
                            .getBitmap();
                }

                if (bmp != null) {

                    int printW = getLayoutWidth();

                    // image print width and height
                    ImageUtils.BitmapInfo mBitmapInfo = new ImageUtils.BitmapInfo(bmp);
                    // Same width rule as barcodes, and the square w by w box is passed as both
                    // limits to the scaling helper.
                    int w = (int) (printW * (wPercent / 100f) * obj.imageScale);

                    Bitmap bitmap = ImageUtils.createScaleBitmap(mBitmapInfo,
                            w, w);
                    // The source is recycled only when scaling produced a new bitmap, so a bitmap
                    // returned unchanged stays usable.
                    if (bmp != bitmap)
                        bmp.recycle();
                    bmp = bitmap;

                    ImageView imageView = (ImageView) vg
                            .findViewById(R.id.barcode_image);
                    imageView.setImageBitmap(bmp);
                    imageView.setVisibility(View.VISIBLE);

                    // adjust gravity with align config
                    LinearLayout.LayoutParams cellLayoutParams = (LinearLayout.LayoutParams) imageView
                            .getLayoutParams();

                    if ("0".equals(obj.align)) {
                        cellLayoutParams.gravity = Gravity.LEFT;
                    } else if ("1".equals(obj.align)) {
                        cellLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    } else if ("2".equals(obj.align)) {
                        cellLayoutParams.gravity = Gravity.RIGHT;
                    }

                }

                // hide caption
                tCaption.setVisibility(View.GONE);

                Log.i(TAG, "createTextCell SIGNATURE bmp: " + bmp);
            } else {

                // The question's long text becomes the caption, with non-breaking space entities
                // replaced by two spaces.
                String s = fep.getLongText();
                s = (s == null) ? "" : s.replace("&nbsp;", "  ");

                DisplayMetrics tDisplayMetrics = getContext().getResources()
                        .getDisplayMetrics();
                float fFontSize = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_PX, (float) obj.fontSize,
                        tDisplayMetrics);

                // A non-blank caption gets an optional colon and then a space before the answer is
                // appended.
                if (s != null && !s.trim().equals("")) {
                    if (xfep.isPrintShowColon()) {
                        s = s + ":";
                    }
                    s = s + " ";
                }

                if (cellView.getWidgetClass() instanceof SelectOneWidget) {
                    // in case of SelectOne, get caption of select otherwise get
                    // value

                    answer = fep.getAnswerText();
                    if (answer != null) {

                        Vector<SelectChoice> choices = fep.getSelectChoices();
                        for (int c = 0; c < choices.size(); c++) {

                            // The answer is matched to a choice value ignoring case, and the first
                            // match's caption is printed instead of the stored value.
                            if (choices.get(c).getValue().toLowerCase()
                                    .equals(answer.toLowerCase())) {
                                answer = choices.get(c).getCaption();
                                break;
                            }
                        }
                    } else {
                        answer = "";
                    }
                }

                // Text answers are used as read from the widget, with the same entity replacement
                // as the caption.
                answer = answer.replace("&nbsp;", "  ");

                Spannable sb = new SpannableString("");

                // A "Label" cell prints the question's help text rather than an answer, converted
                // from HTML to plain text.
                if (obj.type.equals("Label")) {

                    // Help text is drawn 15 pixels smaller than the cell font, for example 30
                    // becomes 15.
                    float pxHelpTextFont = fFontSize - 15;

                    answer = CommonUtils
                            .getInstance()
                            .fromHtml(
                                    fep.getHelpText().replace("&nbsp;", "  "))
                            .toString();
                    if (obj.bCaption) {
                        // Size and optional bold cover only the caption characters; the help text
                        // after them gets the smaller size.
                        sb = new SpannableString(s + answer);

                        int beforeLen = s.length();
                        sb.setSpan(
                                new AbsoluteSizeSpan((int) fFontSize),
                                0,
                                beforeLen,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        if (obj.bBold) {
                            sb.setSpan(new StyleSpan(Typeface.BOLD), 0,
                                    beforeLen,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        sb.setSpan(
                                new AbsoluteSizeSpan((int) pxHelpTextFont),
                                beforeLen,
                                sb.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        sb = new SpannableString(answer);

                        sb.setSpan(
                                new AbsoluteSizeSpan((int) pxHelpTextFont),
                                0,
                                sb.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // The hint link is hashed into a file name and looked up as a stored hint
                    // image; no link or no stored image means text only.
                    String filename = fep.getHintLink();
                    Bitmap bmp = null;
                    if (filename != null) {
                        filename = HintImageView.getMd5Hash(filename);
                        bmp = HintImageView
                                .getHintImage(getContext(), filename);
                    }

                    if (bmp != null) {
                        // image print width and height
                        ImageUtils.BitmapInfo mBitmapInfo = new ImageUtils.BitmapInfo(bmp);

                        // Width limit is the cell share times imageScale; with actual size set the
                        // scale is dropped, for example 592 * 0.5 = 296 instead of 296 * scale.
                        int w = (int) (getLayoutWidth()
                                * (wPercent / 100f) * obj.imageScale);

                        if (obj.bActualSizeImage) {
                            w = (int) (getLayoutWidth() * (wPercent / 100f));
                        }

                        Log.i(TAG, "createTextCell Label bmp: " + bmp
                                + ", w:" + bmp.getWidth() + " vs printW:"
                                + w);
                        // Only images wider than the limit are shrunk, with 0 passed as the height
                        // limit; narrower images print at their own size.
                        if (bmp.getWidth() > w) {

                            Bitmap bitmap = ImageUtils.createScaleBitmap(
                                    mBitmapInfo, w, 0);
                            if (bmp != bitmap)
                                bmp.recycle();
                            bmp = bitmap;
                        }

                        // Grayscale runs after scaling so fewer pixels are processed, and the
                        // pre-grayscale bitmap is recycled.
                        if (obj.bApplyGrayScale) {
                            Bitmap bitmap = getGrayScaleBmp(bmp, obj.grayScale);
                            if (bmp != bitmap)
                                bmp.recycle();
                            bmp = bitmap;
                        }

                        ImageView imageView = (ImageView) vg
                                .findViewById(R.id.barcode_image);
                        imageView.setImageBitmap(bmp);
                        imageView.setVisibility(View.VISIBLE);

                        // adjust gravity with align config
                        LinearLayout.LayoutParams cellLayoutParams = (LinearLayout.LayoutParams) imageView
                                .getLayoutParams();

                        if ("0".equals(obj.align)) {
                            cellLayoutParams.gravity = Gravity.LEFT;
                        } else if ("1".equals(obj.align)) {
                            cellLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                        } else if ("2".equals(obj.align)) {
                            cellLayoutParams.gravity = Gravity.RIGHT;
                        }
                    }

                } else {
                    if (obj.bCaption) {
                        sb = new SpannableString(s + answer);

                    } else {
                        sb = new SpannableString(answer);
                    }
                    sb.setSpan(
                            new AbsoluteSizeSpan((int) fFontSize),
                            0,
                            sb.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (obj.bBold) {
                        sb.setSpan(new StyleSpan(Typeface.BOLD), 0,
                                sb.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // An empty result hides the text view so it takes no height in the cell.
                if ("".equals(sb.toString())) {
                    tCaption.setVisibility(View.GONE);
                } else {
                    tCaption.setText(sb);
                }

                if ("0".equals(obj.align)) {
                    tCaption.setGravity(Gravity.LEFT);
                } else if ("1".equals(obj.align)) {
                    tCaption.setGravity(Gravity.CENTER_HORIZONTAL);
                } else if ("2".equals(obj.align)) {
                    tCaption.setGravity(Gravity.RIGHT);
                }

                Log.i(TAG, "createTextCell TEXT: " + sb.toString());
            }
        } else {

            Log.i(TAG, "createTextCell TABLE: " + obj.index.getReference());

            // Gathers the repeat at this index into a tree of rows and questions that the table
            // view renders.
            TreeIndexElement tableTreeView = collectTableTreeView(obj.index);

            // The context must be the form entry activity, since its change listener is read
            // through a cast.
            FixedTableQuesionView tqv = new FixedTableQuesionView(
                    getContext(), tableTreeView.getAltValue(), tableTreeView,
                    mFormEntryModel, tableTreeView.isUseCheckList(), null,
                    null,
                    ((FormEntryTabletActivity) getContext()).questionViewChangeListener,
                            mInstancePath);
            // Headers and rows are switched to their printable state and the question title is
            // hidden, leaving only the table body in the snapshot.
            tqv.setTableHeaderVisibility();
            tqv.setRowVisible();

            tqv.setRowPrintable();
            if (obj.bBold) {
                setBoldTextView(tqv);
            }
            TextView tvQuestion = tqv.findViewById(R.id.question_text);
            tvQuestion.setVisibility(View.GONE);

            TableLayout tableLayout = (TableLayout) tqv
                    .findViewById(R.id.table_body);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tableLayout
                    .getLayoutParams();
            // The table body's top margin is set to zero so the snapshot starts at the first row.
            layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, layoutParams.bottomMargin);

            // Zero specs measure the table at its natural size with no limits, which is the size
            // the snapshot bitmap takes.
            tqv.measure(0, 0);

            Log.i(TAG, "createTextCell TABLE measure w x h:" + tqv.getMeasuredWidth()
                    + " x " + tqv.getMeasuredHeight());
            Bitmap bmp = null;
            // A table that measures empty in either direction yields no bitmap, leaving the image
            // view hidden.
            if (tqv.getMeasuredWidth() > 0 && tqv.getMeasuredHeight() > 0) {
                bmp = Bitmap.createBitmap(tqv.getMeasuredWidth(), tqv.getMeasuredHeight(),
                        Bitmap.Config.ARGB_8888);
                tqv.layout(0, -10, tqv.getMeasuredWidth(), tqv.getMeasuredHeight());
                Canvas c = new Canvas(bmp);
                tqv.draw(c);

            }
            if (bmp != null) {
                ImageUtils.BitmapInfo mBitmapInfo = new ImageUtils.BitmapInfo(bmp);
                FormEntryPrompt fep = mFormEntryModel
                        .getQuestionPrompt(mFormIndex);

                // The snapshot is scaled into a box as wide as the cell share; its height limit
                // equals that width, or with paper a share of the paper's image area height.
                int nMaxWidth = (int) (getLayoutWidth()
                        * (wPercent / 100f));

                int nMaxHeight = nMaxWidth;
                if (paper != null) {
                    nMaxHeight = (int) (paper.mImageAreaHeightDot * (wPercent / 100f));
                }

                Bitmap bitmap = ImageUtils.createScaleBitmap(mBitmapInfo,
                        nMaxWidth, nMaxHeight);

                if (bmp != bitmap)
                    bmp.recycle();
                bmp = bitmap;
                Log.i(TAG, "createTextCell TABLE bmp:" + bmp.getWidth() + " x " + bmp.getHeight());
                ImageView imageView = (ImageView) vg
                        .findViewById(R.id.barcode_image);
                imageView.setImageBitmap(bmp);
                imageView.setVisibility(View.VISIBLE);
            }

            // hide caption
            tCaption.setVisibility(View.GONE);
        }

        return vg;

    }

    /**
     * Returns a new bitmap of the same size and config with each pixel replaced by its luminance
     * plus a bias, keeping alpha; the original is left for the caller to recycle.
     */
    public Bitmap getGrayScaleBmp(Bitmap originalBitmap, int percentGrayScale) {
        int w, h;
        w = originalBitmap.getWidth();
        h = originalBitmap.getHeight();
        Bitmap bmpGrayscale = Bitmap.createBitmap(w, h,
                originalBitmap.getConfig());

        int pixel;
        int red;
        int green;
        int blue;
        int alpha;
        int subtype;

        for (int x = 0; x < w; ++x) {
            for (int y = 0; y < h; ++y) {
                pixel = originalBitmap.getPixel(x, y);

                alpha = Color.alpha(pixel);
                red = Color.red(pixel);
                green = Color.green(pixel);
                blue = Color.blue(pixel);

                // Weighted luminance, for example (200,100,50) gives 59.8 + 58.7 + 5.7 = 124.
                subtype = (int) (0.299 * red + 0.587 * green + 0.114 * blue);

                // The bias is the distance from 50: 70 brightens 124 to 144, 30 darkens it to 104,
                // 50 leaves it.
                if (percentGrayScale > 50) {
                    subtype += (percentGrayScale - 50);
                } else if (percentGrayScale < 50) {
                    subtype -= (50 - percentGrayScale);
                }

                // Clamped to the 0 to 255 channel range before the gray pixel is built.
                if (subtype > 255) {
                    subtype = 255;
                } else if (subtype < 0) {
                    subtype = 0;
                }

                pixel = Color.argb(alpha, subtype, subtype, subtype);
                bmpGrayscale.setPixel(x, y, pixel);
            }
        }
        return bmpGrayscale;
    }

    /**
     * Depth-first search for the first TextView with non-blank text under viewGroup; returns ""
     * when none is found or the walk fails.
     */
    public static String getAnswerInFormat(ViewGroup viewGroup,
            FormEntryPrompt a_fep) {

        String ans = "";

        try {
            for (int t = 0; t < viewGroup.getChildCount(); t++) {
                View c = viewGroup.getChildAt(t);
                if (c instanceof TextView) {
                    TextView tv = (TextView) c;
                    if (tv.getText() != null
                            && !tv.getText().toString().trim().equals("")) {
                        ans = tv.getText().toString();
                        break;
                    }
                } else if (c instanceof ViewGroup) {
                    // A child group's result is kept even when blank, and the search moves on to
                    // later siblings only in that case.
                    ans = getAnswerInFormat((ViewGroup) c, a_fep);
                    if (ans != null && !ans.trim().equals("")) {
                        break;
                    }
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "getAnswerInFormat: " + ans);

        return ans;
    }

    /**
     * Splits the built rows into consecutive chunks no taller than a limit and returns each
     * chunk's height in order; rows are never split, so one row taller than the limit forms its
     * own oversized chunk.
     */
    public int[] getSplitHeightArray(boolean highlightSplitRow) {
        int maxH = 1000;

        // The limit rises from 1000 to 8000 pixels for the model family this check recognises.
        if (CommonUtils.getInstance().isBrotherRJ_TDModel(getContext())) {

            FormEntryPrompt fep = mFormEntryModel
                    .getQuestionPrompt(mFormIndex);
            fep.isHorizontalPrint();
            maxH = 8000;
            Log.i(TAG, "getSplitHeightArray maxH:" + maxH);
        }

        int count = 0;
        // The first chunk starts with the top padding included in its height.
        int tempH = getPaddingTop();
        // one slot more than the rows for the remaining height
        int[] splitH = new int[getChildCount() + 1];

        EnumSet grid = EnumSet.of(ShadingShape.FillStyle.BORDER_TOP);

        // Red top border used to mark the first row of each new chunk when highlightSplitRow is
        // set.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] {},
                new ShapeDrawable(new ShadingShape(getContext(), Color.WHITE,
                        Color.RED, 5, grid)));

        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            // Measured with unspecified specs, so each row reports its natural height.
            row.measure(0, 0);
            int rowH = row.getMeasuredHeight();
            int curH = tempH + rowH;
            // Trace with padding 25 and rows of 400, 500, 300 under 1000: 425, then 925, then 1225
            // overflows, so 925 is stored and the third row starts a chunk of 300.
            if (curH > maxH) {
                splitH[count] = tempH;
                if (highlightSplitRow)
                    row.setBackgroundDrawable(stateListDrawable);
                count++;

                Log.i(TAG, "getSplitHeightArray A plitH2 add : " + tempH);

                tempH = rowH;
            } else {
                tempH = curH;
            }
        }

        // The last partial chunk is added here, so the trace above returns {925, 300}.
        if (tempH > 0) {
            splitH[count] = tempH;
            Log.i(TAG, "getSplitHeightArray B plitH2 add : " + tempH);
            count++;
        }

        // Copies only the filled slots so the result has exactly one entry per chunk.
        int splitH2[] = new int[count];
        for (int j = 0; j < count; j++) {
            splitH2[j] = splitH[j];
        }

        Log.i(TAG, "getSplitHeightArray ret: " + count);
        return splitH2;
    }

    /**
     * Encodes text into a black and white bitmap whose size is whatever the encoder's matrix comes
     * out as; null text returns null, and encoding failures are caught and also return null.
     */
    public Bitmap encodeStringToBitmap(String tagValue, int pRow,
            BarcodeFormat typeCode, int w) throws WriterException {
        if (tagValue == null)
            return null;
        try {
            // UTF-8 content and a one-module margin are passed to the encoder as hints.
            Map hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 1);
            // Linear barcodes get a height of one third of the width, for example 300 by 100; QR
            // codes stay square.
            int h = w / 3;
            if (typeCode == BarcodeFormat.QR_CODE) {
                h = w;
            }
            Log.i(TAG, "encodeStringToBitmap printW: " + w
                    + ", printH:" + h);
            BitMatrix bitMatrix = new MultiFormatWriter()
                    .encode(tagValue, typeCode, w, h, hints);

            int bmWidth = bitMatrix.getWidth();

            int bmHeight = bitMatrix.getHeight();

            int[] pixels = new int[bmWidth * bmHeight];

            // Fills one row-major pixel array, so each row's offset is y times the matrix width.
            for (int y = 0; y < bmHeight; y++) {
                int offset = y * bmWidth;
                for (int x = 0; x < bmWidth; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK
                            : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(bmWidth, bmHeight,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, bmWidth, 0, 0, bmWidth, bmHeight);
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Widths are set per cell in buildRows, so the base class column sizing is bypassed.
     */
    @Override
    protected void setColumnWidth() {
        Log.i(TAG, "setColumnWidth DO NOTHING");
    };

    /**
     * Printed cells are never shaded and heading and shading colours are white, so the base class
     * draws no visible fill.
     */
    @Override
    protected boolean isShadedCell(int row, int col) {
        return false;
    }

    @Override
    protected int getHeadingTextColor() {
        return Color.WHITE;
    }

    @Override
    protected int getShadingCellColor(int rowIdx, int colIdx) {
        return Color.WHITE;
    }

    /**
     * Walks the form from a_fi while inside one repeat and builds a tree: a table node with one
     * child per repeat instance, each holding its visible questions; the model position is
     * restored before returning.
     */
    public TreeIndexElement collectTableTreeView(FormIndex a_fi) {
        FormEntryController fec = new FormEntryController(mFormEntryModel);

        // Saved because jumping and walking move the shared model.
        FormIndex formIndex = mFormEntryModel.getFormIndex();
        fec.jumpToIndex(a_fi);

        FormIndex fi = mFormEntryModel.getFormIndex();
        Log.i(TAG, "collectTableTreeView fi:" + fi.getReference());

        // walk the repeat starting at a_fi and collect its questions
        boolean repeat = false;

        TreeIndexElement currentNode = null;

        // The loop runs while repeat is true, so it ends right after the event that closes the
        // repeat or when the index leaves the form.
        do {
            FormEntryCaption prompt = mFormEntryModel.getCaptionPrompt(fi);
            String ref = fi.getReference().getNameLast();
            int event = mFormEntryModel.getEvent(fi);
            switch (event) {
            case FormEntryController.EVENT_PROMPT_NEW_REPEAT:

                // The closing prompt counts only when a new instance cannot be created or
                // instances already exist; it then climbs from the last row node to the table node
                // and ends the walk.
                if (!mFormEntryModel.canCreateModelIfNecessary(fi)
                        || prompt.getMultiplicity() != 0) {
                    Log.d(TAG,
                            "collectTableTreeView Event = EVENT_PROMPT_NEW_REPEAT ref:"
                                    + fi.getReference());
                    if (currentNode != null && repeat) {
                        currentNode = currentNode.getParent();
                        repeat = false;
                    }
                }
                break;
            case FormEntryController.EVENT_REPEAT: {

                Log.d(TAG, "collectTableTreeView Event = EVENT_REPEAT ref:"
                        + fi.getReference());

                TreeIndexElement tableNode = null;
                // The first repeat event creates the table node with its table and checklist
                // flags; later ones reuse it as the current row's parent.
                if (!repeat) {
                    tableNode = new TreeIndexElement(fi.toString(), ref);
                    tableNode.setTable(CommonUtils.getInstance()
                            .isTableGroup(mFormEntryModel, fi));
                    tableNode
                            .setUseCheckList(CommonUtils.getInstance()
                                    .isUseCheckList(mFormEntryModel, fi)
                                    || CommonUtils
                                            .getInstance()
                                            .isLUFacings(
                                                    mFormEntryModel, fi));
                    if (CommonUtils.getInstance().isTableGroup(
                            mFormEntryModel, fi)) {
                        tableNode.setValue(fi);
                    }
                    tableNode.setGroupIndex(fi);
                    repeat = true;
                } else {
                    tableNode = currentNode.getParent();
                }
                // Each repeat instance becomes a row node under the table and the target for the
                // questions that follow.
                TreeIndexElement tp = new TreeIndexElement(ref, fi);
                tableNode.addChild(tp, true);
                currentNode = tp;

                break;
            }
            case FormEntryController.EVENT_QUESTION: {
                TreeIndexElement tp = new TreeIndexElement(
                        prompt.getLongText(), fi);

                // Questions hidden on mobile are left out of the printed row.
                if (!mFormEntryModel.getQuestionPrompt(fi).isHideInMobile()) {
                    Log.d(TAG,
                            "collectTableTreeView Event = EVENT_QUESTION ref:"
                                    + fi.getReference());
                    currentNode.addChild(tp, true);
                }
                break;
            }
            }
            fi = mFormEntryModel.getForm().incrementIndex(fi);
        } while (fi.isInForm() && repeat == true);

        Log.i(TAG, "collectTableTreeView end");

        fec.jumpToIndex(formIndex);
        // After a normal close this is the table node; if the form ends first it is still the last
        // row node.
        return currentNode;
    }

    /**
     * Recursively replaces every TextView's text with a bold span over its full length; a child
     * that is not a TextView is cast to ViewGroup, so a plain View throws and the catch ends the
     * walk at that level. The return value is always null.
     */
    protected View setBoldTextView(ViewGroup vg) {
        try {
            for (int t = 0; t < vg.getChildCount(); t++) {
                View c = vg.getChildAt(t);
                if (c instanceof TextView) {

                    TextView tv = (TextView) c;
                    Log.i(TAG, "setBoldTextView " + tv.getText());
                    SpannableString s = new SpannableString(tv.getText());
                    s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tv.setText(s);

                } else {
                    setBoldTextView((ViewGroup) c);
                }
            }
        } catch (Error err) {
            err.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Clears the shared paper so later width, padding and border calls fall back to the model
     * string rules.
     */
    public static void cleanUp() {
        Log.i(TAG, "cleanUp " + paper);
        paper = null;
    }

    /**
     * Border width from resources truncated to an int and doubled when paper is set, for example
     * 1.5 becomes 1 and then 2.
     */
    public static int getBorderLineWidth(Context context) {
        int w = (int) context.getResources().getDimension(
                R.dimen.shading_border_width);
        if (paper != null)
            w *= 2;
        Log.i(TAG, "getBorderLineWidth " + w);
        return w;
    }
}
