/*
 * Models one saved form instance: a record of string fields plus a table mapping question names to
 * answers, built from the instance's XML. Values usually come from a database Cursor through
 * setDataByCursor. Setting the instance path runs parseFormFields, which either restores the table
 * from a .srch cache file next to the instance or walks the XML's data element with parseNodes and
 * writes that cache. The fields and the table travel between components as a Parcel, and instances
 * sort by a string built from chosen cursor columns. importData is separate: it loads a saved
 * instance file into a FormEntryController's form model.
 */
package com.renvorio.doforms.android.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renvorio.doforms.android.utilities.ElapseTime;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.xform.parse.XFormParser;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FormInstance implements Comparable<FormInstance>, Parcelable, Serializable{
    /**
     * Slots in the string array written to and read from a Parcel. Both sides fill it by index, so
     * the order of setter calls does not matter. MAX_INDEX is END_TIME_INDEX + 1, so a new slot
     * must fit below it, or MAX_INDEX must change.
     */
    public static final int PROJECT_ID_INDEX  = 0;
    public static final int PROJECT_NAME_INDEX= 1;
    public static final int FORM_ID_INDEX       = 2;
    public static final int FORM_NAME_INDEX     = 3;
    public static final int KEY_ID_INDEX        = 4;
    public static final int INSTANCE_PATH_INDEX = 5;
    public static final int SAVE_DATE_INDEX     = 6;
    public static final int SORT_DATA_INDEX     = 7;
    public static final int VIEW_DATA_INDEX     = 8;
    public static final int RECORD_KEY_INDEX    = 9;
    public static final int META_KEY_INDEX      = 10;
    public static final int FORM_KEY_INDEX      = 11;
    public static final int BULK_SIGNATURE_INDEX = 12;
    public static final int START_TIME_INDEX  = 13;
    public static final int END_TIME_INDEX   = 14;
    public static final int MAX_INDEX       = END_TIME_INDEX + 1;


    private String mProjectName = "";
    private String mProjectId   = "";
    private String mFormName = "";
    private String mFormId = "";
    private String mInstancePath = "";
    private String mFormKey = "";
    private String mKeyId   = "";
    private String mSavedDate = "";
    private String mSortData  = "";
    private String mViewData  = "";
    /**
     * Changed only through its own accessors; it is not parcelled, cloned or filled from a cursor.
     */
    private Object mObjectViewData = "";
    private String mRecordKey = "";
    private String mMeta      = "";
    private String mBulkSignature = "";
    /**
     * Status and type are filled only from the cursor; neither is parcelled or cloned.
     */
    private String mStatus = "";
    private String mType = "";
    private String mStartTime = "";
    private String mEndTime = "";
    /**
     * Filled from the last_send_edited column; not parcelled or cloned.
     */
    private String mBayadaEdited = "";

    /**
     * Maps a bare XML element name to its text, with repeated names joined by commas.
     * parseFormFields rebuilds it, or it is replaced from the .srch cache. clone and
     * setQuestionAnswersTable share this object rather than copying it.
     */
    private Hashtable<String,String> mQuestionAnswersTable = new Hashtable<String,String>();

    /**
     * Element names skipped, together with everything under them, when building the answer table.
     * Matching is exact and case-sensitive, so "group" would not match "Group".
     */
    private final List<String> NOT_QUESTION_LIST = Arrays.asList(new String[] {"start","end","today","deviceid","subscriberid","simid","phonenumber","mobilekey","projectkey","score-data","recordid","Group","repeat_count"});

    /**
     * Parsing, the cursor and the parcel never fill these; they stay null unless their setters are
     * called.
     */
    private Date mScheduledStartTime = null;
    private Date mScheduledEndTime = null;

    public FormInstance(){

    }
    /**
     * Rebuilds from a Parcel in the order writeToParcel wrote: the fixed string array, then the
     * table size, then equal-length question and answer arrays. setInstancePath runs
     * parseFormFields, which may read the instance or its cache from disk. The table built there
     * is then cleared and refilled from the parcel, so the parcel's answers win.
     */
    private FormInstance(Parcel parcel){
        String [] propertiesList = new String[MAX_INDEX];
        parcel.readStringArray(propertiesList);
        setProjectId(propertiesList[PROJECT_ID_INDEX]);
        setProjectName(propertiesList[PROJECT_NAME_INDEX]);
        setFormId(propertiesList[FORM_ID_INDEX]);
        setFormName(propertiesList[FORM_NAME_INDEX]);
        setFormKey(propertiesList[FORM_KEY_INDEX]);
        setKeyId(propertiesList[KEY_ID_INDEX]);
        setInstancePath(propertiesList[INSTANCE_PATH_INDEX]);
        setSavedDate(propertiesList[SAVE_DATE_INDEX]);
        setSortData(propertiesList[SORT_DATA_INDEX]);
        setViewData(propertiesList[VIEW_DATA_INDEX]);
        setRecordKey(propertiesList[RECORD_KEY_INDEX]);
        setMeta(propertiesList[META_KEY_INDEX]);
        setBulkSignature(propertiesList[BULK_SIGNATURE_INDEX]);
        setStartTime(propertiesList[START_TIME_INDEX]);
        setEndTime(propertiesList[END_TIME_INDEX]);

        // The count written before the two arrays sizes them, because readStringArray expects the
        // array length to match what was written.
        int len = parcel.readInt();

        String [] questionList = new String[len];
        String [] answerList = new String[len];
        parcel.readStringArray(questionList);
        parcel.readStringArray(answerList);
        mQuestionAnswersTable.clear();
        for (int i = 0; i < len; i++) {
            mQuestionAnswersTable.put(questionList[i], answerList[i]);
        }

    }
    public String getBayadaEdited() {
        return mBayadaEdited;
    }

    public void setBayadaEdited(String mBayadaEdited) {
        this.mBayadaEdited = mBayadaEdited;
    }

    public Hashtable<String, String> getQuestionAnswersTable() {
        return mQuestionAnswersTable;
    }

    /**
     * Stores the given table itself, not a copy. parseFormFields and restoreQuestionAnswerTable
     * later replace the field with another table instead of editing the one passed in.
     */
    public void setQuestionAnswersTable(
            Hashtable<String, String> mQuestionAnswersTable) {
        this.mQuestionAnswersTable = mQuestionAnswersTable;
    }

    public String getProjectName() {
        return mProjectName;
    }
    public void setProjectName(String projectName){
        this.mProjectName = projectName;
    }
    public void setRecordKey(String recordKey){
        this.mRecordKey = recordKey;
    }
    public String getRecordKey(){
        return mRecordKey;
    }
    public String getProjectId() {
        return mProjectId;
    }
    public void setProjectId(String projectId){
        this.mProjectId = projectId;
    }
    public String getFormName() {
        return mFormName;
    }
    public void setFormName(String formName){
        this.mFormName = formName;
    }
    public String getFormId() {
        return mFormId;
    }
    public void setFormId(String formId){
        this.mFormId = formId;
    }
    /**
     * Setting a path parses at once, using the .srch cache when it exists; a null or empty path
     * leaves the table untouched. To avoid the parse, assign the field directly, as clone and
     * setDataByCursor do.
     */
    public void setInstancePath(String path) {
        mInstancePath = path;
        parseFormFields(mInstancePath, false);
    }
    public String getInstancePath() {
        return mInstancePath;
    }
    public void setFormKey(String formKey){
        this.mFormKey = formKey;
    }
    public String getFormKey(){
        return mFormKey;
    }
    public void setKeyId(String recordId){
        this.mKeyId = recordId;
    }
    public String getKeyId(){
        return mKeyId;
    }
    public void setSavedDate(String savedDate){
        this.mSavedDate = savedDate;
    }
    public String getSavedDate(){
        return mSavedDate;
    }
    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String mStartTime) {
        this.mStartTime = mStartTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String mEndTime) {
        this.mEndTime = mEndTime;
    }
    /**
     * A non-null, non-empty start time is what marks an instance as scheduled.
     */
    public boolean isScheduledInstance(){
        return !StringUtils.isNullOrEmpty(mStartTime);
    }

    @Override
    public int compareTo(FormInstance instance) {
        int status = 0;

        status = this.getSortData().compareTo(instance.getSortData());

        return status;
    }

    public void setDataByCursor(Cursor cursor, String[] sortBy){
        setDataByCursor(cursor, sortBy, true);
    }
    /**
     * Copies each known column only if the cursor has it; absent columns leave earlier values in
     * place. The cursor must already sit on a row, and sortBy must not be null.
     */
    public void setDataByCursor(Cursor cursor, String[] sortBy, boolean parse) {
        if(cursor == null){
            return;
        }
        if(cursor.getColumnIndex("project_id") >= 0){
            setProjectId(cursor.getString(cursor.getColumnIndex("project_id")));
        }
        if(cursor.getColumnIndex("project_name") >= 0){
            setProjectName(cursor.getString(cursor.getColumnIndex("project_name")));
        }

        if(cursor.getColumnIndex("form_id") >= 0){
            setFormId(cursor.getString(cursor.getColumnIndex("form_id")));
        }
        if(cursor.getColumnIndex("form_name") >= 0){
            setFormName(cursor.getString(cursor.getColumnIndex("form_name")));
        }
        if(cursor.getColumnIndex("form_key") >= 0){
            setFormKey(cursor.getString(cursor.getColumnIndex("form_key")));
        }
        if(cursor.getColumnIndex("_id") >= 0){
            setKeyId(cursor.getString(cursor.getColumnIndex("_id")));
        }
        if(cursor.getColumnIndex("createdate") >= 0){
            setSavedDate(cursor.getString(cursor.getColumnIndex("createdate")));
        }
        if(cursor.getColumnIndex("sms_key") >= 0){
            setRecordKey(cursor.getString(cursor.getColumnIndex("sms_key")));
        }
        if(cursor.getColumnIndex("meta") >= 0){
            setMeta(cursor.getString(cursor.getColumnIndex("meta")));
        }
        if(cursor.getColumnIndex("bulk_signature") >= 0){
            setBulkSignature(cursor.getString(cursor.getColumnIndex("bulk_signature")));
        }
        if(cursor.getColumnIndex("status") >= 0){
            setStatus(cursor.getString(cursor.getColumnIndex("status")));
        }
        if(cursor.getColumnIndex("type") >= 0){
            setType(cursor.getString(cursor.getColumnIndex("type")));
        }
        if(cursor.getColumnIndex("start_time") >= 0){
            setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
        }
        if(cursor.getColumnIndex("end_time") >= 0){
            setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
        }
        // The sort key joins the sortBy columns in the given order with no separator and skips
        // absent ones. For sortBy {"form_name","_id"} with values "Visit" and "7", it becomes
        // "Visit7". A null column value appends the text "null".
        String sort = "";
        for (String column : sortBy) {
            if(cursor.getColumnIndex(column)>=0){
                sort += cursor.getString(cursor.getColumnIndex(column));
            }
        }
        setSortData(sort);
        if(cursor.getColumnIndex("path") >= 0){
            // With parse false, only the path is stored, and the answer table keeps its current
            // contents.
            if (parse) {
                setInstancePath(cursor.getString(cursor.getColumnIndex("path")));
            }else{
                mInstancePath = cursor.getString(cursor.getColumnIndex("path"));
            }
        }
        if(cursor.getColumnIndex("last_send_edited") >= 0){
            setBayadaEdited(cursor.getString(cursor.getColumnIndex("last_send_edited")));
        }
    }

    public void setSortData(final String SortData){
        this.mSortData = SortData;
    }
    public String getSortData(){
        return mSortData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String [] propertiesList = new String[MAX_INDEX];
        propertiesList[PROJECT_ID_INDEX] = getProjectId();
        propertiesList[PROJECT_NAME_INDEX] = getProjectName();
        propertiesList[FORM_ID_INDEX] = getFormId();
        propertiesList[FORM_NAME_INDEX] = getFormName();
        propertiesList[FORM_KEY_INDEX] = getFormKey();
        propertiesList[KEY_ID_INDEX] = getKeyId();
        propertiesList[INSTANCE_PATH_INDEX] = getInstancePath();

        propertiesList[SAVE_DATE_INDEX] = getSavedDate();
        propertiesList[SORT_DATA_INDEX] = getSortData();
        propertiesList[VIEW_DATA_INDEX] = getViewData();
        propertiesList[RECORD_KEY_INDEX] = getRecordKey();
        propertiesList[META_KEY_INDEX] = getMeta();
        propertiesList[BULK_SIGNATURE_INDEX] = getBulkSignature();
        propertiesList[START_TIME_INDEX] = getStartTime();
        propertiesList[END_TIME_INDEX] = getEndTime();

        dest.writeStringArray(propertiesList);
        String[] questionList = new String[mQuestionAnswersTable.size()];
        String[] answerList = new String[mQuestionAnswersTable.size()];
        int index = 0;
        for(String question : mQuestionAnswersTable.keySet()){
            questionList[index] = question;
            answerList[index] = mQuestionAnswersTable.get(question);
            index++;
        }
        dest.writeInt(mQuestionAnswersTable.size());
        dest.writeStringArray(questionList);
        dest.writeStringArray(answerList);

    }
    /**
     * Returns the keys sorted case-insensitively by comparing lowercased copies. Sorting the
     * Arrays.asList view reorders the backing array, which is what is returned. Example: keys "b",
     * "A", "c" come back as "A", "b", "c".
     */
    public String[] getQuestionsArray(){
        String[] resultList = new String[mQuestionAnswersTable.size()];
        int i = 0;
        for(String question:mQuestionAnswersTable.keySet()){
            resultList[i++] = question;
        }

        Collections.sort(Arrays.asList(resultList), new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                return lhs.toLowerCase().compareTo(rhs.toLowerCase());
            }
        });

        return resultList;
    }
    /**
     * A fixed-size list view over a new sorted array, so add or remove throws
     * UnsupportedOperationException.
     */
    public List<String> getQuestionsList(){
        return Arrays.asList(getQuestionsArray());
    }
    /**
     * The key is the bare element name. An unknown name returns null, and a null question throws
     * NullPointerException because Hashtable rejects null keys.
     */
    public String getAnswerByQuestion(String question){
        return mQuestionAnswersTable.get(question);
    }
    @Override
    public FormInstance clone(){
        FormInstance resultInstance = new FormInstance();
        resultInstance.setProjectId(getProjectId());
        resultInstance.setProjectName(getProjectName());
        resultInstance.setFormId(getFormId());
        resultInstance.setFormName(getFormName());
        resultInstance.setFormKey(getFormKey());
        resultInstance.setKeyId(getKeyId());
        resultInstance.mInstancePath = getInstancePath();

        resultInstance.setSavedDate(getSavedDate());
        resultInstance.setSortData(getSortData());
        resultInstance.setViewData(getViewData());
        resultInstance.setRecordKey(getRecordKey());
        resultInstance.setMeta(getMeta());
        resultInstance.setBulkSignature(getBulkSignature());
        resultInstance.setQuestionAnswersTable(getQuestionAnswersTable());
        resultInstance.setStartTime(getStartTime());
        resultInstance.setEndTime(getEndTime());

        return resultInstance;
    }
    public void setViewData(final String viewData){
        this.mViewData = viewData;
    }
    public String getViewData(){
        return mViewData;
    }
    /**
     * Returns true when the table came from the cache or a fresh parse. It returns false for a
     * null or empty path, missing decrypted data or any parse error. With refresh true, the XML is
     * re-read without consulting the cache.
     */
    public boolean parseFormFields(String formPath, boolean refresh){
        if (StringUtils.isNullOrEmpty(formPath)) {
            return false;
        }
        ElapseTime elapseTime = new ElapseTime("parseFormFields");
        // Swaps the extension for .srch, so "/forms/a.xml" becomes "/forms/a.srch". The +1-1
        // cancels out, so the dot is cut and then added back with the new extension.
        String srchPath = formPath.substring(0,formPath.lastIndexOf(".")+1-1) + ".srch";
        if(refresh || !restoreQuestionAnswerTable(srchPath)){
            try {
                Document doc;
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder;
                builder = factory.newDocumentBuilder();
                // With encryption on, the whole instance file is decrypted into memory before
                // parsing. A null result returns false and leaves the table as it was.
                if (EncryptionUtils.ENABLED) {
                    byte[] dataEnc = EncryptionUtils.getInstance().decryptXMLFile(formPath);

                    if(dataEnc == null){
                        Log.e("FormInstance", "parseFormFields dataEnc=NULL");
                        return false;
                    }

                    doc = builder.parse(new ByteArrayInputStream(dataEnc));
                    Log.i("FormInstance", "parseFormFields dataEnc:" + (dataEnc != null ? dataEnc.length : ""));
                } else {
                    doc = builder.parse(new File(formPath));
                }

                // Only the first element named "data" is read. Each of its element children starts
                // a recursive walk into a new table, so answers from an earlier parse are dropped.
                // If there is no such element, the resulting exception is caught and false is
                // returned.
                Node nodeData = doc.getElementsByTagName("data").item(0);
                mQuestionAnswersTable = new Hashtable<>();
                for (int i = 0; i < nodeData.getChildNodes().getLength(); i++) {
                    Node node1 = nodeData.getChildNodes().item(i);
                    if(node1.getNodeType() == Node.ELEMENT_NODE){
                        parseNodes(node1, "Node[" + i + "] ", mQuestionAnswersTable);
                    }
                }
                // The cache is written before the logging loop. Save failures are only printed, so
                // the method still returns true.
                saveQuestionAnswerTable(srchPath);
                for(String question:mQuestionAnswersTable.keySet()){
                    String value = mQuestionAnswersTable.get(question).trim();
                    // Answers that are blank or only commas are not logged, such as the "," left
                    // when two repeated entries were both empty.
                    if(value.equals("") || value.replace(",","").equals("")){
                        continue;
                    }
                    Log.i("FormInstance", String.format("parseFormFields %s:%s", question, mQuestionAnswersTable.get(question)));
                }
            }catch (Exception e){
                e.printStackTrace();
                return false;
            }

        }
        elapseTime.end();
        return true;
    }
    /**
     * Writes only when storage is available and FileUtils.createFolder on
     * GlobalConstants.FORMDEF_PATH returns true. With encryption on it writes an encrypted table
     * to srchPath; otherwise it writes a plain Java-serialized Hashtable. Errors are printed and
     * swallowed.
     */
    public void saveQuestionAnswerTable(String srchPath) { 
    	if(!FileUtils.isStorageAvailable()){
    		return;
    	}
    	if(FileUtils.createFolder(GlobalConstants.FORMDEF_PATH)){
	    	try {
	    		 if (EncryptionUtils.ENABLED) {
	                 EncryptionUtils.getInstance().encryptFile(mQuestionAnswersTable, srchPath);
	             } else {
	            	 FileOutputStream fileOutputStream = new FileOutputStream(srchPath);
	     	        ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
	     	        objectOutputStream.writeObject(mQuestionAnswersTable);
	            	 objectOutputStream.close(); 
	             }
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    /**
     * Returns false only when the cache file is missing, which makes parseFormFields parse the
     * XML. In every other case it returns true, and a read error is printed and leaves the current
     * table unchanged.
     */
    public boolean restoreQuestionAnswerTable(String srchPath){
    	try {
    		File srchFile = new File(srchPath);
    		if(!srchFile.exists()){
    			return false;
    		}
	        if (EncryptionUtils.ENABLED) {
	            mQuestionAnswersTable =  (Hashtable<String, String>) EncryptionUtils.getInstance().decryptFile(srchPath);
	        } else {
	        	FileInputStream fileInputStream = new FileInputStream(srchPath);
	        	// resolveClass admits only the Hashtable and String class names. A stream naming
	        	// any other class fails with InvalidClassException before that class is resolved,
	        	// and the exception is caught below.
	        	ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream) {
	        		@Override
	        		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        			String name = desc.getName();
	        			if (!Hashtable.class.getName().equals(name) && !String.class.getName().equals(name)) {
	        				throw new InvalidClassException(name, "Unexpected class in question answer table");
	        			}
	        			return super.resolveClass(desc);
	        		}
	        	};
	        	mQuestionAnswersTable = (Hashtable<String, String>) objectInputStream.readObject();
	        	objectInputStream.close();
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return true;
    }
    /**
     * Adds one entry for each element not in NOT_QUESTION_LIST, keyed by its bare name. The value
     * is the joined non-blank text of its direct non-element children, while child elements
     * recurse and add their own entries. A listed name skips its whole subtree, and an element
     * with only child elements still gets an entry with an empty value.
     */
    void parseNodes(Node node, String tag, Hashtable<String, String> answersTable){
    	String value = "";
    	if(node.getNodeType() != Node.ELEMENT_NODE){
    		return;
    	}
        if(!NOT_QUESTION_LIST.contains(node.getNodeName())) {
            if(node.getChildNodes().getLength() > 0){
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    Node node1 = node.getChildNodes().item(i);
                    if(node1.getNodeType() == Node.ELEMENT_NODE){
                        parseNodes(node1, tag+"["+i+"] ", answersTable);
                    }else {
                        if(node1.getNodeValue() == null || node1.getNodeValue().trim().equals("")){
                            continue;
                        }
                        // With encryption on, each text piece is decrypted from hex on its own
                        // before being appended.
                        if (EncryptionUtils.ENABLED) {
                            value += EncryptionUtils.getInstance().decryptFromHexStr(node1.getNodeValue());
                        } else {
                            value += node1.getNodeValue();
                        }
                    }
                }
            }
            // Keys carry no path, so a name seen again, from a repeat or another group, is
            // appended to the earlier value after a comma: "Ann" then "Bob" gives "Ann,Bob".
            if (answersTable.get(node.getNodeName()) != null) {
                    value = answersTable.get(node.getNodeName()) + "," + value;
                }
            answersTable.put(node.getNodeName(), value);
        }
    }

    /**
     * Loads a saved instance file into the controller's form model. Returns false, changing
     * nothing, when the saved root's name differs from the template root's or the saved root's
     * multiplicity is not 0.
     */
    public boolean importData(String filePath, FormEntryController formEntryController) {
        Log.e("FormInstance", "importData start");
        // convert files into a byte array
        byte[] fileBytes = FileUtils.getFileAsBytes(new File(filePath));

        // get the root of the saved and template instances
        TreeElement savedRoot = XFormParser.restoreDataModel(fileBytes, null).getRoot();
        // The template root is deep-copied, so the live instance is replaced only at setRoot,
        // after populate has finished.
        TreeElement templateRoot = formEntryController.getModel().getForm().getInstance().getRoot().deepCopy(true);

        // weak check for matching forms
        if (!savedRoot.getName().equals(templateRoot.getName()) || savedRoot.getMult() != 0) {
            Log.e("FormInstance", "importData end - Saved form instance does not match template form definition");
            return false;
        } else {
            // populate the data model
            TreeReference tr = TreeReference.rootRef();
            tr.add(templateRoot.getName(), TreeReference.INDEX_UNBOUND);
            templateRoot.populate(savedRoot, formEntryController.getModel().getForm());

            // populated model to current form
            formEntryController.getModel().getForm().getInstance().setRoot(templateRoot);

            // re-apply the current language to the populated form
            if (formEntryController.getModel().getLanguages() != null) {
                formEntryController.getModel()
                        .getForm()
                        .localeChanged(formEntryController.getModel().getLanguage(),
                                formEntryController.getModel().getForm().getLocalizer());
            }

            Log.e("FormInstance", "importData end");
            return true;
        }
    }

    public void setObjectViewData(Object objectViewData) {
        this.mObjectViewData = objectViewData;
    }

    public Object getObjectViewData() {
        return mObjectViewData;
    }
    public void setMeta(String mMeta) {
        this.mMeta = mMeta;
    }
    public String getMeta() {
        return mMeta;
    }

    public String getBulkSignature() {
        return mBulkSignature;
    }
    public void setBulkSignature(String bulkSignature){
        mBulkSignature = bulkSignature;
    }
    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public String getType() {
        return mType;
    }

    public void setType(String mType) {
        this.mType = mType;
    }
    /**
     * Android uses this to rebuild instances from a Parcel through the private constructor;
     * newArray only allocates, leaving the slots null.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){
        @Override
        public FormInstance createFromParcel(Parcel p){
            return new FormInstance(p);
        }

        @Override
        public FormInstance[] newArray(int size) {
            return new FormInstance[size];
        }

    };
    public Date getScheduledStartTime() {
        return mScheduledStartTime;
    }
    public Date getScheduledEndTime() {
        return mScheduledEndTime;
    }

    public void setScheduledStartTime(Date mScheduledStartTime) {
        this.mScheduledStartTime = mScheduledStartTime;
    }

    public void setScheduledEndTime(Date mScheduledEndTime) {
        this.mScheduledEndTime = mScheduledEndTime;
    }

}
