package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;

public class FormLoaderTask extends AsyncTask<String, String, Object> {

    String mFormPath;

    FormLoaderListener mStateListener;

    private Hashtable<String, Hashtable<String, String>> bleScannedResults = null;

    private Hashtable<String, String> bleFieldList = new Hashtable<String, String>();

    private String bleKeyFilters = "";

    private String bleKey = "";

    Cursor mCheckListCursor;
    Hashtable<String, String> mFieldList;
    String mFirstLookupDataName;

    // use to track multi destination fiedls for one lookup
    Vector<TreeElement> populateTreeElement;

    /**
     * Fills one checklist row for the repeat at index from the lookup table or the
     * proof-of-delivery table. Returns true when a repeat was created and its calculations must be
     * triggered. Every error, including OutOfMemoryError and StackOverflowError, is logged and
     * swallowed, so the result is then whatever was set before the failure.
     */
    private boolean fillCheckListData(FormEntryController fc, FormIndex index) {
        try {
            boolean bNeedToTrigger = false;
            try {
                FormEntryModel formEntryModel = fc.getModel();
                FormEntryCaption fep = formEntryModel.getCaptionPrompt(index);
                TreeReference treeref = formEntryModel.getForm().getChildInstanceRef(index);
                TreeElement node = formEntryModel.getForm().getInstance().getTemplatePath(treeref);

                boolean bPod = node.isPOD();
                String sortType = node.getSortType();
                boolean bShowDuplication = node.isShowDuplicateValue();
                FileDbAdapter dba = null;
                // A proof-of-delivery node reads the whole manifest table once, and only when the
                // first repeat (multiplicity 0) is filled. Later calls reuse mCheckListCursor.
                if(bPod){
                    if (fep.getMultiplicity() == 0) {
                        Context context = (Context)mStateListener;
                        TreeElement mobilekeyNode = null;
                        String mobileKey ="";

                        Vector choices;
                        // The mobile key comes from the first "mobilekey" child of the instance
                        // root. When it is absent or has no value, an empty key is passed to the
                        // lookup of the mobile number.
                        choices = formEntryModel.getForm().getInstance().getRoot().getChildrenWithName("mobilekey");

                        if(choices != null && choices.size() > 0){
                            mobilekeyNode = (TreeElement)choices.get(0);
                            if(mobilekeyNode != null && mobilekeyNode.getValue() != null)
                            {
                                mobileKey = mobilekeyNode.getValue().toString();
                                Log.i("FormLoaderTask", "fillCheckListData 2 mobileKey: " + mobileKey);
                            }
                        }
                        String mobileNo = LookupUtils.getInstance().getMobileNoByKey(context, mobileKey);
                        Log.i("FormLoaderTask", "fillCheckListData mobileNo: " + mobileNo);
                        dba = new FileDbAdapter((Activity) mStateListener);
                        dba.openReadOnly();
                        String lookupTable = LookupUtils.getInstance().getManifestTableName(node.getRef(), mobileNo, formEntryModel.getForm());

                        Log.i("FormLoaderTask", "fillCheckListData POD lookupTable: " + lookupTable);
                        // Rows are keyed by "ID" when the manifest has that column, and by "_id"
                        // otherwise.
                        String colUniqueId = "_id";
                        if (dba.isColumnsExist(lookupTable, new String[]{"ID"})){
                            colUniqueId = "ID";
                        } else {
                            Log.e("FormLoaderTask", "fillCheckListData POD column ID not existed, use _id instead");
                        }

                        try {
                            // Proof-of-delivery reads are capped at 5000 rows. Any rows past that
                            // never get a repeat.
                            String sNumRow = "5000";
                            Log.i("FormLoaderTask", "fillCheckListData: maxRow: " + sNumRow);
                            if (dba.isTableExists(lookupTable)) {
                                mCheckListCursor = dba.getTableCheckListCursor(lookupTable,
                                        null, colUniqueId, sNumRow, true, sortType, bShowDuplication);
                                // mFieldList maps each repeat child name to the cursor column that
                                // feeds it. It is rebuilt on every first-row load, so the mapping
                                // of a previous lookup never leaks into this one.
                                mFieldList.clear();
                                // map the POD column headers to the repeat's children
                                List arrDBColName = Arrays.asList(mCheckListCursor.getColumnNames());
                                // Header names are upper-cased and matched by position. The Nth
                                // header maps to the Nth cursor column, so both lists must hold
                                // the same columns in the same order.
                                List arrPODColName = Arrays.asList(LookupUtils.getInstance()
                                        .getPODColumnHeader((Activity) mStateListener, lookupTable).toUpperCase().split(","));
                                Log.i("FormLoaderTask", "fillCheckListData: arrDBColName.size: " + arrDBColName.size()
                                        + ", arrPODColName.size: " + arrPODColName.size());
                                for (int i = 0; i < node.getNumChildren(); i++) {
                                    TreeElement podChild = node.getChildAt(i);
                                    QuestionDef def = FormDef.findQuestionByRef(podChild.getRef().genericize(), formEntryModel.getForm());
                                    String captionText = "";
                                    if (def != null) {
                                        captionText = formEntryModel.getForm().getLocalizer().getLocalizedText(def.getTextID());
                                    }
                                    Log.i("FormLoaderTask", "fillCheckListData: child: " + podChild.getName() + ", captionText:" + captionText);
                                    String dataName = podChild.getName().toUpperCase();
                                    String caption = captionText.toUpperCase();
                                    // The match order is data name, then caption, then the "__ID",
                                    // "__QTY" and "__AUTOID" suffix rules. The first match wins,
                                    // and a child matching none of them gets no column.
                                    if (arrPODColName.contains(dataName)) {
                                        mFieldList.put(podChild.getName(), (String) arrDBColName.get(arrPODColName.indexOf(dataName)));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (dataname): " + podChild.getName());
                                    } else if (arrPODColName.contains(caption)) {
                                        mFieldList.put(podChild.getName(), (String) arrDBColName.get(arrPODColName.indexOf(caption)));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (caption): " + podChild.getName());
                                    } else if (dataName.contains("__ID".toUpperCase()) && arrPODColName.contains("ID".toUpperCase())) {
                                        mFieldList.put(podChild.getName(), (String) arrDBColName.get(arrPODColName.indexOf("ID".toUpperCase())));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (ID): " + podChild.getName());
                                    } else if (dataName.contains("__Qty".toUpperCase()) && arrPODColName.contains("QTY".toUpperCase())) {
                                        mFieldList.put(podChild.getName(), (String) arrDBColName.get(arrPODColName.indexOf("QTY".toUpperCase())));
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (POD_QTY): " + podChild.getName());
                                    } else if (dataName.contains("__AutoID".toUpperCase()) && arrDBColName.contains("_id")) {
                                        mFieldList.put(podChild.getName(), "_id");
                                        Log.d("FormLoaderTask", "fillCheckListData: add child (KEY_ID): " + podChild.getName());
                                    }
                                }
                                String sortColumn = node.getSortColumn();
                                if (sortColumn != null && !sortColumn.equals("")) {
                                    // sortColumn is a child name, so it is translated through
                                    // mFieldList. When it has no mapping, the cursor sorted by
                                    // sortType is kept.
                                    String sortField = mFieldList.get(sortColumn);
                                    if (sortField != null) {
                                        // The first cursor is closed before it is replaced, so it
                                        // does not leak.
                                        if (mCheckListCursor != null && !mCheckListCursor.isClosed()) {
                                            mCheckListCursor.close();
                                        }
                                        mCheckListCursor = dba.getLookupAllCursor(lookupTable, null, colUniqueId, sNumRow, true, sortField, "ASC");
                                    }
                                    Log.d("FormLoaderTask", "fillCheckListData: sortField: " + sortField + ", sortColumn:" + sortColumn);
                                }
                                if (mStateListener instanceof Context) {
                                    CommonUtils.getInstance().setFormPathByLookupTable((Context) mStateListener, lookupTable, mFormPath);
                                }
                            } else {
                                Log.e("FormLoaderTask", "fillCheckListData: table not exist: " + lookupTable);
                            }
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                        // The adapter is closed even when the read fails, because the exception is
                        // caught just above.
                        dba.closeReadOnly();
                    }
                } else if (node.getChildAt(1) != null) {
                    TreeElement destFieldNode = node.getChildAt(1);

                    // The return value of this call is ignored.
                    destFieldNode.isLEBluetooth();
                    boolean bIsSort = destFieldNode.isSortLookupList();

                    if ((destFieldNode.getLookup() != null) && (destFieldNode.getLookup().lookupField != null)
                            && fep.getMultiplicity() == 0)
                    {
                        // Only the first column of a comma-separated lookupField is used as the
                        // key column.
                        String lookupKey = destFieldNode.getLookup().lookupField.split(",")[0];
                        String lookupTable = destFieldNode.getLookup().lookupTable;
                        if(CommonConsts.IMPROVED_SPEED_MODE_FLAG && mStateListener instanceof Context){
                            // save form path to lookup table.
                            CommonUtils.getInstance().setFormPathByLookupTable((Context)mStateListener, lookupTable, mFormPath);
                        }

                        // fieldList entries have the form "path/name=column". Only the last path
                        // segment is kept as the key. For example, "/data/grp/qty = QTY" maps qty
                        // to QTY. Entries without "=" are skipped.
                        mFieldList.clear();
                        String fieldList = destFieldNode.getLookup().getFieldList();
                        if(!StringUtils.isNullOrEmpty(fieldList)) {
                            String[] fields = fieldList.split(",");
                            if(fields.length > 0) {
                                for(int j=0; j<fields.length; j++) {
                                    String[] item = fields[j].split("=");
                                    if(item.length > 1) {
                                        int pos = item[0].lastIndexOf("/");
                                        String source = item[0].substring(pos+1).trim();
                                        mFieldList.put(source, item[1].trim());
                                        Log.i("FormLoaderTask", "fillCheckListData fieldList: "+source+", "+item[1].trim());
                                    }
                                }
                            }
                        }
                        else
                        {
                            Log.i("FormLoaderTask", "fillCheckListData fieldList null ");
                        }
                        bleKey = destFieldNode.getLookupKey();

                        // load bluetooth field mapping list
                        bleFieldList.clear();
                        // Bluetooth mappings have the form "destination=bluetoothField". Keys are
                        // whole question references and are compared below with
                        // getRef().toString(false).
                        String[] bluetoothFieldList = destFieldNode.getLookup().getBluetoothFieldList();
                        if (bluetoothFieldList != null) {
                            String[] result;
                            for (String fieldItem : bluetoothFieldList) {
                                result = fieldItem.split("=");
                                if (result.length > 1) {
                                    String destField = result[0].trim();
                                    String bleField = result[1].trim();
                                    bleFieldList.put(destField, bleField);
                                }
                            }
                        }

                        // The destination field always maps to the lookup key, so mFieldList is
                        // never empty at the size check below.
                        mFieldList.put(destFieldNode.getName(), lookupKey);
                        mFirstLookupDataName = destFieldNode.getName();

                        if (mFieldList.size() > 0){
                            // The cursor selects only the mapped columns. The first cursor is
                            // closed before a new one is opened.
                            String[] arrColName = new String[mFieldList.values().size()];
                            mFieldList.values().toArray(arrColName);
                            if (mCheckListCursor != null){
                                mCheckListCursor.close();
                            }
                            dba = new FileDbAdapter((Activity) mStateListener);
                            dba.openReadOnly();
                            try{
                                if (CommonUtils.getInstance().isLUFacings(formEntryModel, index))
                                {
                                    String storeIdValue = CommonUtils.getInstance().getStoreIdValue(fc, index);
                                    String aisleValue = destFieldNode.getLookup().aisleValue;
                                    // The aisle value is HTML-unescaped and doubled quotes are
                                    // collapsed. For example, "Kid''s" becomes "Kid's".
                                    aisleValue = Html.fromHtml(aisleValue).toString().replace("''", "'");
                                    Log.i("FormLoaderTask", "fillCheckListData storeId: " + storeIdValue + ", aisleValue: " + aisleValue);

                                    Cursor cursor = dba.getFacingsLookupData(lookupTable, lookupKey, storeIdValue,
                                            destFieldNode.getLookup().aisleColumn, aisleValue, null, 200,
                                            bIsSort, sortType);
                                    mCheckListCursor = new AisleCursorWrapper(cursor, lookupTable, lookupKey,
                                            destFieldNode.getLookup().aisleColumn, aisleValue,
                                            node.isHideRow(), node.getHideRowValue(), mFirstLookupDataName);
                                } else if (!destFieldNode.isUseDispOnly()) {
                                    Hashtable<String,String> datasourceFilters = null;
                                    Constraint cons = destFieldNode.getLookup().lookupCond;
                                    if(cons!=null){
                                        // The lookup condition is evaluated against the
                                        // destination field with an empty candidate value. The raw
                                        // result is a table of column filters.
                                        EvaluationContext ec = new EvaluationContext(formEntryModel.getForm().exprEvalContext,destFieldNode.getRef());
                                        ec.isConstraint=true; // we want relative references to be to the constraint.
                                        ec.candidateValue = new StringData("");
                                        datasourceFilters = (Hashtable<String,String>)cons.constraint.evalRaw(formEntryModel.getForm().getInstance(),ec);
                                        // Removes the internal retrieval flag so that it is not
                                        // sent as a column filter.
                                        datasourceFilters.remove(XPathFuncExpr.RETRIEVED_CONDITION);
                                    }
                                    else{
                                        datasourceFilters=new Hashtable<String,String>();
                                    }
                                    if (destFieldNode.isLEBluetooth()) {
                                        /** inject sent Keys from Bluetooth if existed*/
                                        datasourceFilters = LookupUtils.getInstance().injectBluetoothKeys(
                                                datasourceFilters, bleKeyFilters, destFieldNode.getLookup().lookupField);
                                    }
                                    Log.i("FormLoaderTask", "fillCheckListData: mDatasourceFilters: " + datasourceFilters);
                                    // This test is always false here, because the enclosing branch
                                    // already requires !isUseDispOnly().
                                    if (destFieldNode.isUseDispOnly()){
                                        Log.i("FormLoaderTask", "fillCheckListData: no fill data due to: isUseDispOnly: " + destFieldNode.isUseDispOnly());
                                    } else {
                                        // The row limit is 200 unless the repeat_count value is
                                        // larger. For example, a repeat_count of 350 raises the
                                        // limit to 350, while 120 keeps 200. repeat_count must
                                        // hold a Long.
                                        String maxRow="200";
                                        IAnswerData oValue = ((TreeElement) node.getChildrenWithName("repeat_count").get(0)).getValue();
                                        if (oValue != null) {
                                            int numRow = ((Long) oValue.getValue()).intValue();
                                            Log.i("FormLoaderTask", "fillCheckListData: numRow: " + numRow);
                                            if (Integer.valueOf(maxRow).intValue() < numRow) {
                                                maxRow = String.valueOf(numRow);
                                            }
                                        }
                                        Log.i("FormLoaderTask", "fillCheckListData: maxRow: " + maxRow);
                                        mCheckListCursor = dba.getTableCheckListCursor(lookupTable,
                                                datasourceFilters, lookupKey, maxRow, bIsSort, sortType, bShowDuplication);
                                    }
                                }
                            }
                            catch (Exception err) {
                                err.printStackTrace();
                            }
                            dba.closeReadOnly();
                        }
                    }
                }

                if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) Log.i("FormLoaderTask", "fillCheckListData " + index + " fc.getMultiplicity() : " + fep.getMultiplicity());
                // There is no row for this multiplicity when the cursor is missing or empty, or
                // when the multiplicity is past the last row.
                if (mCheckListCursor == null
                        || mCheckListCursor.getCount() <= 0
                        || fep.getMultiplicity() >= mCheckListCursor.getCount())
                {
                    // Only the first call with no rows adds one blank repeat, so the form still
                    // shows a row. Every child gets TableRowCount 0.
                    if (fep.getMultiplicity() == 0
                            && (mCheckListCursor != null && mCheckListCursor.getCount() == 0 || mCheckListCursor == null)) {
                        Log.e("FormLoaderTask", "fillCheckListData create one repeat due to no cursor");
                        TreeElement child = fc.newRepeatN(index);
                        bNeedToTrigger = true;
                        for(int i=0;i<child.getNumChildren();i++) {
                            TreeElement myChild = child.getChildAt(i);
                            myChild.setAttribute(null, "TableRowCount", String.valueOf(0));

                            FormEntryPrompt promptChild = getFormEntryPrompt(fc, myChild);
                            if (promptChild!= null &&
                                    promptChild.isLookupAvailable() &&
                                    !promptChild.isUseCheckList() &&
                                    !promptChild.isNoFillDestination() &&
                                    !promptChild.isUseDispOnly())
                            {
                                IAnswerData oValue = promptChild.getAnswerValue();
                                // A limit-to-list answer that is no longer on the list is cleared.
                                // The != "" test compares references, not text.
                                if (oValue != null && oValue.getValue().toString() != "" && promptChild.isLimitToList()) {
                                    // user answer exist in list won't be clean, otherwise will be cleared.
                                    if (!LookupUtils.getInstance().isSelectedOnList((Activity) mStateListener, promptChild, oValue.getValue().toString(), -1)) {
                                        myChild.setValue(null);
                                    }
                                }
                            }
                            // The status is chosen from the data source and method: 512 for "inter
                            // form", and 1024 for "none" with the "button" method. A row read from
                            // the table uses 256 for "inter form" and 1 otherwise.
                            if (bPod && myChild.getName().contains("__Status") && node.getPODDataSource().equals("inter form")) {
                                myChild.setValue(new LongData(512L));
                            }
                            if (bPod && myChild.getName().contains("__Status") && node.getPODDataSource().equals("none")
                                    && node.getMethod().equals("button")) {
                                myChild.setValue(new LongData(1024L));
                            }
                        }
                    }
                } else {
                    // A non-POD checklist writes each value into the template node and creates the
                    // repeat from it, one field at a time. A POD checklist creates the repeat
                    // first and writes into it directly.
                    TreeElement child = node;
                    // set once the repeat that receives the row has been created
                    boolean bNewRepeat = false;
                    if (bPod){
                        child = fc.newRepeatN(index);
                        bNewRepeat = true;
                    }
                    bNeedToTrigger = true;
                    // The row read is the one at this repeat's multiplicity, so repeat N receives
                    // row N.
                    mCheckListCursor.moveToPosition(fep.getMultiplicity());

                    for(int i=0;i<child.getNumChildren();i++) {
                        // When the destination field is marked no-fill, only the first two
                        // children (index 0 and 1) are processed.
                        if ((i > 1) && (child.getChildAt(1).bNoFillDestination)) {
                            Log.i("FormLoaderTask", "fillCheckListData: no fill destination due to: child.bNoFillDestination: " + child.getChildAt(1).bNoFillDestination);
                            break;
                        }
                        TreeElement myChild = child.getChildAt(i);
                        IAnswerData mValue = null;

                        // The auto ID child is deliberately left unchanged.
                        if (bPod && myChild.getName().contains("__AutoID")){
                            // keep the auto id value
                        } else if (bPod && myChild.getName().contains("__Status")){
                            if (node.getPODDataSource().equals("inter form")){
                                myChild.setValue(new LongData(256L));
                            } else{
                                myChild.setValue(new LongData(1));
                            }
                        }
                        String colName = mFieldList.get(myChild.getName());
                        if (colName != null) {
                            int colIndex = -1;
                            String cellValue = null;
                            // For facings, the destination (index 1) is read from the column named
                            // after its data name, which the aisle cursor wrapper provides.
                            if (CommonUtils.getInstance().isLUFacings(formEntryModel, index)){
                                if (i ==1){
                                    colIndex = mCheckListCursor.getColumnIndex(mFirstLookupDataName);
                                    cellValue = mCheckListCursor.getString(colIndex);
                                } else {
                                    colIndex = mCheckListCursor.getColumnIndex(colName);
                                    cellValue = mCheckListCursor.getString(colIndex);
                                }
                            } else {
                                colIndex = mCheckListCursor.getColumnIndex(colName);
                                cellValue = mCheckListCursor.getString(colIndex);
                            }

                            String ansStr = cellValue;
                            if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) Log.i("FormLoaderTask", "fillCheckListData: colName: " + colName + " = " + ansStr);
                            if (ansStr != null && !ansStr.equals("")) {
                                try {
                                    // a cell may hold "plain$$encoded"
                                    String plainAnswer = ansStr;
                                    String encodedAnswer = ansStr;
                                    // A cell "plain$$encoded" is split on the "$$" separator. For
                                    // example, "12$$Apple" gives 12 as the underlying value and
                                    // Apple as the caption. A cell without the separator uses the
                                    // whole text for both.
                                    String[] results = ansStr.split("\\$\\$");
                                    if (results.length >= 2) {
                                        plainAnswer = results[0];
                                        encodedAnswer = results[1];
                                    }
                                    if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
                                        Log.i("FormLoaderTask", "fillCheckListData plain answers: " + ansStr + ", bIsSearchUndValue:  " + child.getChildAt(1).bIsSearchUndValue);

                                    if (child.getChildAt(1).bIsSearchUndValue) {
                                        ansStr=plainAnswer;
                                    } else {
                                        ansStr=encodedAnswer;
                                    }
                                    // values holding '@' keep the whole cell text
                                    if (plainAnswer.contains("@")) {
                                        ansStr=cellValue;
                                    }

                                    ansStr = replaceBRTagWithOther(ansStr,"\n");
                                    // The type numbers tested here are ElroVex data type
                                    // constants. A value that fails to parse leaves mValue null,
                                    // and the field is then cleared. A NumberFormatException is
                                    // caught below and also clears the value.
                                    if (myChild.dataType == 3) {
                                        BigDecimal bigDecimalData = new BigDecimal(ansStr);
                                        mValue = new BigDecimalData(bigDecimalData);
                                    }
                                    else if (myChild.dataType == 2 || myChild.dataType == 21) {
                                        if (!bPod) {
                                            mValue = new LongData(Long.parseLong(ansStr));
                                        } else {
                                            // POD integers go through BigDecimal, so a value such
                                            // as "3.0" is accepted and truncated to 3. Non-POD
                                            // integers must be plain digits.
                                            mValue = new LongData(new BigDecimal(ansStr).longValue());
                                        }
                                    }
                                    else if (myChild.dataType == 4) {
                                        if (ansStr.contains("/")) {
                                            Date date = DateUtils.parseDateTimeN(ansStr.trim());
                                            if (date != null) {
                                                mValue = new DateData(date);
                                            }
                                        }
                                    }
                                    else if (myChild.dataType == 6) {
                                        // Date/time text in a non-retrieved cell is parsed only
                                        // when it contains "/". Retrieved values use the format of
                                        // the device settings, with the English locale when the
                                        // format is not 24-hour or includes a time zone.
                                        if (!child.isRetrieve()) {
                                            if (ansStr.contains("/")) {
                                                Date date = DateUtils.parseDateTimeN(ansStr.trim());
                                                if (date != null) {
                                                    mValue = new DateTimeData(date);
                                                }
                                            }
                                        } else {
                                            try {
                                                Activity activity = (Activity) mStateListener;
                                                SimpleDateFormat format = new SimpleDateFormat(DateUtils.getAccDateTimeFormat(activity));
                                                if (!CustomLayoutUtils.getInstance().isDisplayAsMilitary(activity)
                                                        || CustomLayoutUtils.getInstance().isTimeZoneInFormat(activity)) {
                                                    format = new SimpleDateFormat(DateUtils.getAccDateTimeFormat(activity), Locale.ENGLISH);
                                                }
                                                Date date = format.parse(ansStr.trim());
                                                mValue = new DateTimeData(date);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                mValue = null;
                                            }
                                        }
                                    }
                                    else if (myChild.dataType == 5) {
                                        if (!child.isRetrieve()) {
                                            if (ansStr.contains(":")) {
                                                Date date = DateUtils.parseDateTimeN(ansStr.trim());
                                                if (date != null) {
                                                    mValue = new TimeData(date);
                                                }
                                            }
                                        } else {
                                            try {
                                                Activity activity = (Activity) mStateListener;
                                                SimpleDateFormat format = new SimpleDateFormat(DateUtils.getAccTimeFormat(activity));
                                                if (!CustomLayoutUtils.getInstance().isDisplayAsMilitary(activity)
                                                        || CustomLayoutUtils.getInstance().isTimeZoneInFormat(activity)) {
                                                    format = new SimpleDateFormat(DateUtils.getAccTimeFormat(activity), Locale.ENGLISH);
                                                }
                                                // drop the date part of a date/time value
                                                if (ansStr.contains("/")) {
                                                    // For example, "1/2/2020 10:30" becomes "10:30"
                                                    // before it is parsed as a time.
                                                    ansStr = ansStr.substring(ansStr.indexOf(" ") + 1);
                                                }
                                                Date date = format.parse(ansStr.trim());
                                                if (CustomLayoutUtils.getInstance().isTimeZoneInFormat(activity)) {
                                                    DateUtils.correct1970Date(ansStr.trim(), date, format);
                                                }
                                                mValue = new TimeData(date);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                mValue = null;
                                            }
                                        }
                                    }
                                    else if (myChild.dataType != 7) {
                                        mValue = new StringData(ansStr);
                                    }
                                    else {
                                        Log.i("FormLoaderTask", "fillCheckListData captionText: " + encodedAnswer + ", underlyingValue: " + plainAnswer);
                                        if (!child.getChildAt(1).bIsSearchUndValue) {
                                            mValue = XFormAnswerDataParser.getAnswerData(encodedAnswer, myChild.dataType);
                                        } else {
                                            mValue = XFormAnswerDataParser.getAnswerData(plainAnswer, myChild.dataType);
                                        }
                                        Vector<SelectChoice> selectChoices = getFormEntryPrompt(fc, myChild).getSelectChoices();
                                        // the answer is kept only when it matches one of the choices
                                        boolean bFound = false;
                                        if (mValue != null) {
                                            for (int j = 0; j < selectChoices.size(); j++) {
                                                if (child.getChildAt(1).bIsSearchUndValue) {
                                                    String underlyingValue = plainAnswer.trim();
                                                    if (!selectChoices.get(j).getValue().equals(null)) {
                                                        if (!selectChoices.get(j).getValue().toLowerCase().equals(underlyingValue.toLowerCase())) {
                                                            continue;
                                                        }
                                                        mValue.setValue(new Selection(selectChoices.get(j).getValue()));
                                                    }
                                                    bFound = true;
                                                    break;
                                                }
                                                String captionValue = encodedAnswer.trim();
                                                if (selectChoices.get(j).getCaption().equals(null)) {
                                                    mValue.setValue(new Selection(selectChoices.get(j).getValue()));
                                                } else {
                                                    if (!selectChoices.get(j).getCaption().toLowerCase().equals(captionValue.toLowerCase())) {
                                                        continue;
                                                    }
                                                    mValue.setValue(new Selection(selectChoices.get(j).getValue()));
                                                }
                                                bFound = true;
                                                break;
                                            }
                                        }
                                        if (!bFound) {
                                            mValue = null;
                                        }
                                    }
                                    if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) Log.i("FormLoaderTask", "fillCheckListData setvalue:  " + myChild.getName() + "=" + ansStr);
                                }
                                catch (NumberFormatException e) {
                                    mValue = null;
                                    Log.e("FormLoaderTask", "fillCheckListData NumberFormatException: " + ansStr);
                                }
                            }
                            else{
                                if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) Log.i("FormLoaderTask", "fillCheckListData SET null due to null/empty");
                                mValue = null;
                            }

                            // The first mapped child of a non-POD row creates the repeat. The
                            // value is placed in the template, the repeat is cloned from it, and
                            // then the template value is restored, so later rows do not inherit
                            // it.
                            if (!bNewRepeat) {
                                // the template child holds the value only while the new repeat is created
                                IAnswerData oValue = myChild.getValue();
                                myChild.setValue(mValue);
                                child = fc.newRepeatN(index);
                                TreeElement newChild = child.getChildAt(i);
                                Log.i("FormLoaderTask", "fillCheckListData newRepeatN newChild:  " + newChild.getRef() + "=" + (newChild.getValue() != null ? newChild.getValue().getDisplayText() : ""));
                                if (mValue != null && !populateTreeElement.contains(myChild)){
                                    populateTreeElement.add(myChild);
                                }

                                Log.i("FormLoaderTask", "fillCheckListData triggerAllChildInNew newChild: " + child.getRef());
                                // The calculations of the new repeat run before the template is
                                // restored, so they see the filled value.
                                fc.getModel().getForm().triggerAllChildInNew(child);

                                myChild.setValue(oValue);
                                // The destination is set again on the new repeat after the
                                // triggers run, because the calculations may overwrite it.
                                if (i==1){
                                    // protect destination field from wrong values
                                    myChild = child.getChildAt(i);
                                    myChild.setValue(mValue);
                                    Log.i("FormLoaderTask", "fillCheckListData setvalue for new child:  " + myChild.getName() + "=" + ansStr);
                                }
                                // Later children in this row are written straight into the repeat,
                                // which is already created.
                                bNewRepeat = true;
                            } else {
                                myChild.setValue(mValue);
                                if (!populateTreeElement.contains(myChild)){
                                    populateTreeElement.add(myChild);
                                }
                                Log.i("FormLoaderTask", "fillCheckListData setvalue:  " + myChild.getName() + "=" + ansStr);
                            }
                        } //end if lookup key in cursor

                        // fill destination fields from scanned Bluetooth values
                        String questionName = myChild.getRef().toString(false);
                        if (bleFieldList.size() > 0 && bleFieldList.containsKey(questionName)) {
                            String bleField = bleFieldList.get(questionName);
                            Log.d("FormLoaderTask", String.format("Destination question: %s ; Bluetooth field: %s", questionName, bleField));
                            if (!StringUtils.isNullOrEmpty(bleField)) {
                                // Bluetooth values are looked up by the row's value in the bleKey
                                // column. The scanned table must have an entry for that key.
                                String keyValue = mCheckListCursor.getString(mCheckListCursor.getColumnIndex(bleKey));
                                Hashtable<String, String> scannedValues = bleScannedResults.get(keyValue);
                                IAnswerData populateValue = null;
                                if (scannedValues != null && scannedValues.contains(keyValue)) {
                                    String scannedValue = scannedValues.get(bleField);
                                    populateValue = LookupUtils.getInstance().getPopulateValue((Activity) mStateListener,
                                            scannedValue, myChild, child.getChildAt(1).bIsSearchUndValue, fc);
                                }
                                if (populateValue != null && populateValue.getValue() != null
                                        && (5 == myChild.dataType || 6 == myChild.dataType)) {
                                    populateValue.setValue(CommonUtils.getInstance().roundingDateTime(myChild.getMinuteInterval(),
                                            myChild.getRounding(), (Date) populateValue.getValue()));
                                }
                                myChild.setValue(populateValue);
                            }
                        }

                        // clear answers that are not on the lookup list
                        if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
                            if (myChild.getLookup() != null && myChild.getLookup().lookupField != null
                                    && (myChild.getParent() == null
                                    || myChild.getParent().getChildAt(1) != myChild
                                    || myChild.getParent().dataType != 18
                                    || !myChild.getParent().bUseCheckList)
                                    && !myChild.bNoFillDestination && !myChild.isUseDispOnly()) {
                                FormEntryPrompt promptChild = getFormEntryPrompt(fc, myChild);
                                IAnswerData oValue = promptChild.getAnswerValue();
                                if (oValue != null && oValue.getValue().toString() != "" && myChild.isLimitToList()
                                        && !LookupUtils.getInstance().isSelectedOnList((Activity) mStateListener, promptChild, oValue.getValue().toString(), -1)) {
                                    myChild.setValue(null);
                                }
                            }
                        } else {
                            FormEntryPrompt promptChild = getFormEntryPrompt(fc, myChild);
                            if (promptChild != null &&
                                    promptChild.isLookupAvailable() &&
                                    !promptChild.isUseCheckList() &&
                                    !promptChild.isNoFillDestination() &&
                                    !promptChild.isUseDispOnly()) {
                                IAnswerData oValue = promptChild.getAnswerValue();
                                if (oValue != null && oValue.getValue().toString() != "" && promptChild.isLimitToList()
                                        && !LookupUtils.getInstance().isSelectedOnList((Activity) mStateListener, promptChild, oValue.getValue().toString(), -1)) {
                                    myChild.setValue(null);
                                }
                            }
                        }

                        // replace the "today" keyword with the current date/time
                        if (myChild.getValue() != null && myChild.getValue().getDisplayText().equals("today")) {
                            boolean bToday = false;
                            if (myChild.dataType == 4) {
                                myChild.setAnswer(new DateData(new Date()));
                                Log.i("FormLoaderTask", "fillCheckListData " + myChild.getName() + " today-->" + myChild.getValue().getDisplayText().toString());
                                bToday = true;
                            } else if (myChild.dataType == 6) {
                                myChild.setAnswer(new DateTimeData(new Date()));
                                Log.i("FormLoaderTask", "fillCheckListData " + myChild.getName() + " today-->" + myChild.getValue().getDisplayText().toString());
                                bToday = true;
                            } else if (myChild.dataType == 5) {
                                myChild.setAnswer(new TimeData(new Date()));
                                Log.i("FormLoaderTask", "fillCheckListData " + myChild.getName() + " today-->" + myChild.getValue().getDisplayText().toString());
                                bToday = true;
                            }
                            if (bToday && !populateTreeElement.contains(myChild)) {
                                populateTreeElement.add(myChild);
                            }
                        }
                    }

                    // After the last row has been consumed, the cursor is closed and released, so
                    // the next checklist loads a new one.
                    if (fep.getMultiplicity() == mCheckListCursor.getCount()-1){
                        mCheckListCursor.close();
                        mCheckListCursor = null;
                        Log.i("FormLoaderTask", "fillCheckListData close cursor: " + index.getReference());
                    }
                }

            } catch (OutOfMemoryError outMemErr) {
                Log.i("FormLoaderTask", "fillCheckListData OutOfMemoryError");
            } catch (StackOverflowError stackErr) {
                stackErr.printStackTrace();
                Log.i("FormLoaderTask", "fillCheckListData StackOverflowError");
            }
            catch (Exception err) {
                err.printStackTrace();
            }

            if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) Log.i("FormLoaderTask", "fillCheckListData bNeedToTrigger: " + bNeedToTrigger);
            return bNeedToTrigger;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
}
