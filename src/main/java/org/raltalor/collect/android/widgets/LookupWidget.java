/*
 * Provides a form question whose answer is typed into an autocomplete field backed by a table in
 * the local lookup database, or filled by a barcode scan or an NFC read. buildView configures the
 * field, icons and buttons from the prompt; AddLookupData parses the field list and calls
 * setPopulateCSVData, which queries the table and installs a DBLookupAdapter as the drop-down
 * source. getAnswer and isSelectedOnList resolve typed text to an exact table value, through a
 * per-filter cache when CommonConsts.IMPROVED_SPEED_MODE_FLAG is on. requestDropDownOrKeyboard
 * decides from an Action and a Request whether the drop-down and soft keyboard show, sharing
 * toggle state with the icon touch handler. The plain-layout constructor leaves buildView to the
 * caller and loads data at once; the form-view constructor builds immediately and loads lookup
 * data lazily on focus.
 */
package org.raltalor.collect.android.widgets;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.NFCActivity;
import com.renvorio.doforms.android.activities.ZebraActivity;
import com.renvorio.doforms.android.adapters.DBLookupAdapter;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.ElapseTime;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.powereqmobile.android.R;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;

public class LookupWidget extends LinearLayout implements IBinaryWidget,
		IPrint, IQuestionWidget, ILookupWidget, IFormViewQuestionWidget, ITableLayout,
		IShadedTableLayout, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOG_TAG = "LookupWidget";
	/**
	 * Condition filters saved when the eraser icon or setAnswer clears the field; while
	 * bCondtionCleared is set, setPopulateCSVData compares fresh prompt conditions against these
	 * instead of mDatasourceFilters.
	 */
	Hashtable <String, String> mBakDatasourceFilters;
	/**
	 * Filters passed to each lookup query; the eraser sets them to null, and in speed mode a null
	 * value also stops setAnswer from reloading the list.
	 */
	Hashtable <String, String> mDatasourceFilters;	
	/**
	 * Pairs parsed from the prompt's field list by AddLookupData, keyed by the text before '=' and
	 * holding the text after it.
	 */
	Hashtable <String, String> mFieldList;
	/**
	 * First comma-separated name from the prompt's lookup field spec; it is the column read back
	 * from every cursor in this class.
	 */
	String mLookupField;
	/**
	 * Set from the prompt in setPopulateCSVData; getCachedExactLookupString treats null as lookup
	 * data not yet loaded and returns the input unchanged.
	 */
	String mTableName;
	boolean bNumericInput;
	Hashtable <TreeElement, String> populateTreeElement = null;
    protected Context context;
	/**
	 * Text of the field after a drop-down pick, after buildView or after setAnswer.
	 */
	public String selectedValue = "";
	/**
	 * _id of the row last picked from the drop-down; the first exact-match query in getAnswer,
	 * isSelectedOnList and getCachedExactLookupString filters by it, and it stays 0 until a pick.
	 */
	protected int cursorId = 0;
	doFormsAutoCompleteTextView mAutoTextView;
	Button mBarcodeButton;
	Button mNFCButton;
	boolean bRequired = false;
	boolean bIsSearchUndValue = true;
	/**
	 * With no-fill-destination or dispatch-only set, setPopulateData returns without touching the
	 * field; dispatch-only also keeps lookup data from loading.
	 */
	boolean bNoFillDestination = false;
	boolean bDisplayNFCButton = true;
	boolean bUseDispOnly = false;
	/**
	 * Makes setPopulateData re-assign the text even when it equals the baseline.
	 */
	boolean bLimitToList = false;
	/**
	 * Copied from the prompt and passed to each lookup query as the sort switch.
	 */
	boolean bSortLookupList = true;
	boolean bDisplayBarcodeButton = true;
	/**
	 * Holds the result of the latest isReadOnly call; setPopulateCSVData reads this cached value
	 * when deciding whether to attach the click listener.
	 */
	boolean bIsReadOnly = false;
	/**
	 * Text colors saved just before the read-only color is applied, so refreshReadOnly can restore
	 * them when the field becomes editable.
	 */
	ColorStateList bakTextColor = null;
	/**
	 * Set by clearAnswer; from then on isValueChanged reports a change whatever the text is.
	 */
	private boolean bForcedClear = false;
	/**
	 * Baseline compared by isValueChanged; updated by buildView, setAnswer, setPopulateData and an
	 * accepted drop-down pick, and set to null by clearAnswer.
	 */
	protected String mOriginalValue = "";
	protected FormEntryPrompt entryPrompt;
	/**
	 * In form-view mode, true once lookup data was loaded on focus; it stays false when the
	 * prompt's lookup has a condition, so the data reloads on every focus gain.
	 */
	private boolean bIsLookupDataInit = false;
	
	// for condition clear
	private boolean bCondtionCleared = false;
	private boolean isFormViewWidget = false;
	
	boolean isUseChooseOneForLookupField = false;
	
	// for formview extra action
	private ImageView actionImage=null;
	private Button actionButton;

    /**
     * Extra key condition injected into the filters for Bluetooth lookups; when empty it defaults
     * to a null test on the lookup field.
     */
    protected String mBluetoothKeys = null;
	
    /**
     * What requestDropDownOrKeyboard may act on: the drop-down, the keyboard or both;
     * HIDE_KEYBOARD and KEYBOARD also serve as the tracked keyboard state.
     */
    public static enum Request {KEYBOARD, DROPDOWN, HIDE_KEYBOARD, BOTH, NONE};
    /**
     * Cause of a drop-down or keyboard request, mapped in requestDropDownOrKeyboard to a show or
     * hide decision for each; LAST replays the previous cause.
     */
    public static enum Action {
        NEXT_FORMVIEW,
        NEXT_QUESTIONVIEW,
        BOTH_SHOW,
        BOTH_HIDE,
        KEYBOARD_DONE,
        ONCLICK,
        ONFOCUS,
        ORIENTATION,
        LAST,
        ONCLEAR,
        ONKEYBOARD,
        ONITEMCLICK,
        NONE
    };
    
    /**
     * Set after a barcode button click so the next focus gain skips auto-scan; that focus gain
     * resets it to false.
     */
    public boolean bScanning = false;

    /**
     * Set by the text watcher on every edit and reset after buildView places the initial text;
     * only logged elsewhere.
     */
    boolean bTextChanged = false;
    /**
     * The three right-hand icons are compared by identity in the touch handler, so they must be
     * the same instances set on the field.
     */
    Drawable iconEraserMagnifier = null;
    Drawable iconMagnifier = null;
    Drawable iconKeyboard = null;
    /**
     * Tracked keyboard state, flipped by taps on the keyboard icon and updated whenever
     * requestDropDownOrKeyboard shows or hides the keyboard.
     */
    Request bToogleKeyboard = Request.HIDE_KEYBOARD;
    /**
     * ONKEYBOARD after a tap on the keyboard half of the compound icon; the next ONFOCUS or
     * ONCLICK request consumes it and resets it to NONE.
     */
    Action bExtraAction = Action.NONE;
    Action lastAction = Action.NONE;  // action reused when a request comes with Action.LAST
    /**
     * Adapter installed by the last setPopulateCSVData run, kept so its open cursor is closed
     * before a new adapter replaces it.
     */
    DBLookupAdapter dbLookupBackup = null;
    /**
     * One-shot action used on the next focus gain instead of ONFOCUS, then reset to NONE.
     */
    Action mDropDownKeyboardAction = Action.NONE;
    /**
     * Drop-down and keyboard visibility saved by backupDropDownOrKeyboard and replayed by an
     * ORIENTATION request after a rotation.
     */
    boolean bBackDropdown = false;
    boolean bBackKeyboard = false;
    /**
     * Input type captured right after buildView in the form-view constructor.
     */
    int inType = 0;

	@Override
	public void setBinaryData(Object object, String instanceFolder) {
		String strBinary = (String) object;
		Log.i(LOG_TAG, "setBinaryData: " + strBinary);
		
		if (strBinary != null) {
            // Display exact match for BC
            if (entryPrompt.isDisplayFirtMatchBC()) {
                FileDbAdapter db = new FileDbAdapter(getContext());
                db.openReadOnly();
                Cursor cursor = null;
                try{       			    
                    cursor = db.getLookupCursor(
                            mTableName, 
                            mDatasourceFilters, 
                            mLookupField, 
                            strBinary, 
                            this.entryPrompt.getMaxRows(), 
                            this.bSortLookupList,
                            this.entryPrompt.isSearchWildCard(),
                            this.entryPrompt.getSortType());
                    if (cursor != null) {
                        if (cursor.getCount() >= 1) {
                            strBinary = cursor.getString(cursor.getColumnIndex(mLookupField));
                            Log.i(LOG_TAG, "setBinaryData: set first match: " + strBinary);
                        }
                        
                        cursor.close();
                    } 
                }catch (Exception ex){
                    ex.printStackTrace();
                    
                }
                db.closeReadOnly();
            }			
            
			// Setting the text fires the text watchers, marking the field dirty and refreshing the
			// icon when empty.
			mAutoTextView.setText(strBinary);
		}
	}

	@Override
	public boolean setPopulateData(Vector values){  
	    
	    ElapseTime time = new ElapseTime("setPopulateData");
        
		String strBinary = mAutoTextView.getText().toString();
		Log.i(LOG_TAG, "setPopulateData: " + strBinary + ", " + "dirty: " + bTextChanged
				+" bLimitToList " + bLimitToList);
		
		if (bNoFillDestination) {
			Log.i(LOG_TAG, "setPopulateData: NO FILL DESTINATION");
			return true;
		}
		
		if (bUseDispOnly) {
			Log.i(LOG_TAG, "setPopulateData: USE ON DISPATCH ONLY");
			return true;
		}	
		
		// Re-assigning the same text fires the text watchers; with limit-to-list this happens even
		// when nothing changed, and the baseline then becomes the current text.
		if (isValueChanged() || bLimitToList) {
			mOriginalValue = strBinary;
			Log.i(LOG_TAG, "setPopulateData: "+ strBinary+":");
			mAutoTextView.setText(strBinary);
		}
		
		time.end();

		return true;
	}

	@Override
	public boolean isValueChanged() {
		String current = mAutoTextView.getText().toString().trim();

		Log.i(LOG_TAG, "isValueChanged: " + "Original: "+ mOriginalValue + " Current: " + current);
		
		if (bForcedClear)
			return true;
		
		if (mOriginalValue == null)
			mOriginalValue = "";
		
		if (current.equals(mOriginalValue.trim())) {
			Log.i(LOG_TAG, "isValueChanged: FALSE");			
			return false;
		}
		else {
			Log.i(LOG_TAG, "isValueChanged: TRUE");
			return true;
		}
	}

	@Override
	public boolean isDisplayBarcodeButton() {
		return bDisplayBarcodeButton;
	}

    /**
     * Recomputed on each call because the show-list-matching rule depends on the current text,
     * saved state and a table query; read-only applies when the prompt is read-only, or when
     * editing is off and either first-match display or the show-list-matching rule holds.
     */
    public boolean isReadOnly() {
    	bIsReadOnly = entryPrompt.isReadOnly() || (entryPrompt.isAllowEdit() == false && (entryPrompt.isDisplayFirtMatch() || isReadOnlyForShowListMatching()));
    	return bIsReadOnly;
    }

    /**
     * Counts rows matching the prompt's condition filters with a limit of "2", so a count of 1
     * means exactly one row exists; a missing table or any exception leaves the count at 0.
     */
    private boolean hasOneRecord(){
        FileDbAdapter db = new FileDbAdapter(getContext());
        db.openReadOnly();
        Cursor cursor = null;
        int count = 0;
        
        try{         
            String tableName = entryPrompt.getLookup().lookupTable;
            String field=""; 
            // Only the first comma-separated name is used, matching mLookupField.
            String strFlds[] = entryPrompt.getLookup().lookupField.split(",");            
            if(strFlds != null && strFlds.length>0){
                field = strFlds[0];                    
            }
            if(db.isTableExists(tableName)){
                cursor = db.getLookupAllCursor(
                        tableName, 
                        entryPrompt.getLookupCondQueryString(), 
                        field, 
                        "2", 
                        this.bSortLookupList,
                        null,
                        this.entryPrompt.getSortType(),
                        new String[]{"_id",field});
                count = cursor.getCount();
            }                    
        }catch (Exception ex){
            ex.printStackTrace();                
        } finally {
            if (cursor != null && cursor.isClosed() == false) {
                cursor.close();
            }
            
            db.closeReadOnly();
        }
        
        Log.i(LOG_TAG, "hasOneRecord count:"+count);
        
        return count == 1;
    }
    
    public boolean isReadOnlyForShowListMatching() {
        // Trace: saved form with text gives true; otherwise the answer is whether the table has
        // exactly one matching row. An unsaved form ignores the text entirely, and a context that
        // is not FormEntryActivity counts as unsaved.
        boolean ret = false;
        if (entryPrompt.isShowListMatching()) {
            boolean bSaved = false;
            if (context instanceof FormEntryActivity) {
                bSaved = ((FormEntryActivity)context).isSaved();
            }
            
            String strAnswer = mAutoTextView.getText().toString();
            
            if (strAnswer==null || strAnswer.equals("")) {
                ret = false;
            }
            else {
                ret = true;
            }
            
            if (bSaved) {
                if (ret) {
                    ret = true;
                }
                else {
                    ret = hasOneRecord();
                }
            }
            else {
                 ret = hasOneRecord();
            }
            
            Log.i(LOG_TAG, "isReadOnlyForShowListMatching bSaved:"+bSaved+" strAnswer:"+strAnswer+" isShowListMatching:"+entryPrompt.isShowListMatching()+" ret:"+ret);
        }
        else {
            ret = false;
            Log.i(LOG_TAG, "isReadOnlyForShowListMatching isShowListMatching:"+entryPrompt.isShowListMatching()+" ret:"+ret);
        }
        return ret;
    }

    @Override
    public boolean isNeededSoftkey() {        
        boolean isNeededSoft = false;
        
        if (isReadOnly()) {
            isNeededSoft = false;
        }
        else {
            Configuration cf = this.context.getResources().getConfiguration();
            
            isNeededSoft =  cf.orientation == Configuration.ORIENTATION_LANDSCAPE ? entryPrompt.isDispKBLandscape() : entryPrompt.isDispKBPortrait();
        }
        
        return isNeededSoft;
    }
    
    @Override
    public void cleanUp() {
		DBLookupAdapter adapter = (DBLookupAdapter) mAutoTextView.getAdapter();
		if (adapter != null && adapter.getCursor() != null)
		try {
			adapter.getCursor().close();
		} catch (Exception e) {
		    Log.i(LOG_TAG, "cleanUp exception: ");
			e.printStackTrace();
		}

		this.qvChangeListener = null;
	}
    
    /**
     * Delegates to the change listener, so this is a no-op in plain mode where no listener exists.
     */
    public void resizeDropDownHeight() {
        if (qvChangeListener != null) {
            qvChangeListener.resizeDropDownHeight(mAutoTextView);
        }
    }
    
	/**
	 * Builds the drop-down source: resolves table and field, decides the filters, queries the
	 * table and installs a fresh DBLookupAdapter, closing the previous adapter's cursor.
	 */
	public void setPopulateCSVData() {
		mTableName = entryPrompt.getLookup().lookupTable;
		
		CommonUtils.getInstance().mElapseTime.start("setPopulateCSVData");
		
	        
		String strFlds[] = entryPrompt.getLookup().lookupField.split(",");
		if(strFlds != null && strFlds.length>0){
			mLookupField = strFlds[0];	 
			
			// Bluetooth lookups without explicit keys get a default condition built from the field
			// name.
			if (entryPrompt.isLEBluetooth() && StringUtils.isNullOrEmpty(mBluetoothKeys)) {
			    mBluetoothKeys = mLookupField + " IS NULL ";
			}
		}

        // In speed mode the query is skipped when the filters have not changed since the last
        // load, which keeps the current adapter and the cache of exact matches.
        if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
            Hashtable condFilters = entryPrompt.getLookupCondQueryString();
            Log.i(LOG_TAG, "setPopulateCSVData mBluetoothKeys:" + mBluetoothKeys);
            
            if (entryPrompt.isLEBluetooth()) {
                condFilters = LookupUtils.getInstance().injectBluetoothKeys(condFilters, mBluetoothKeys, mLookupField);
            }
            
            Hashtable compareFilters = mDatasourceFilters;
            
            // After a clear, the comparison is against the saved conditions, because
            // mDatasourceFilters was set to null by the clear.
            if (bCondtionCleared) {
                compareFilters = mBakDatasourceFilters;
            }
            
            Log.i(LOG_TAG, "setPopulateCSVData bCondtionCleared:" + bCondtionCleared + ", compareFilters:" + compareFilters + ", condFilters:" + condFilters );
            
            boolean bConditionsChanged = false;
            
            // Null on either side or a different size counts as changed; otherwise only keys
            // present on both sides with unequal values count. Example: {Region=East} against
            // {Region=West} is a change.
            if (compareFilters == null || condFilters == null) {
                bConditionsChanged = true;
            }
            else if (compareFilters.size() != condFilters.size()) {
                    bConditionsChanged = true;
                }
            else {                    
	                for (Enumeration e = condFilters.keys(); e.hasMoreElements();) { 
	                    String key = (String) e.nextElement(); 
	                    String value = (String) condFilters.get(key);
	                    
	                    String compareValue = (String) compareFilters.get(key);
	                    
	                    if (compareValue != null) {
	                        if (!compareValue.equals(value)) {
	                            bConditionsChanged = true;
	                            break;
	                        }    
	                    }                    
	                } 
            }
            
            // A change empties the exact-match cache, since cached values depend on the filters,
            // adopts the new filters and ends any cleared-condition state.
            if (bConditionsChanged == true) {
                Log.i(LOG_TAG, "setPopulateCSVData clear cached lookup and reset bCondtionCleared");
                mCachedLookupList.clear();
                mDatasourceFilters = condFilters;
                bCondtionCleared = false;
                mBakDatasourceFilters = null;
            }
            else if (bCondtionCleared) {
                mDatasourceFilters = null;
            }
            else {
                Log.i(LOG_TAG, "setPopulateCSVData exit due to no changes");
                return;
            }
        }
        else {
            // Outside speed mode the filters are rebuilt and the query rerun on every call.
            mDatasourceFilters = entryPrompt.getLookupCondQueryString();
            
            if (entryPrompt.isLEBluetooth()) {
                mDatasourceFilters = LookupUtils.getInstance().injectBluetoothKeys(mDatasourceFilters, mBluetoothKeys, mLookupField);
            }
        }
		
		FileDbAdapter db = new FileDbAdapter(getContext());
		db.openReadOnly();
		
		try {
			if (db.isTableExists(mTableName)){
			    String strSelection = mAutoTextView.getText().toString();
			    
			    Cursor cursor = null;
			    
			    ElapseTime time = new ElapseTime("getLookupCursor");
			    
			    // Empty text loads all rows up to the prompt's max rows; otherwise the rows are
			    // searched with the typed text, honoring the wildcard option.
			    if (strSelection == null || strSelection.equals("")) {
                    cursor = db.getLookupAllCursor(
                            mTableName,
                            mDatasourceFilters,
                            mLookupField,
                            this.entryPrompt.getMaxRows(),
                            this.bSortLookupList,
                            null,
                            this.entryPrompt.getSortType(),
                            new String[]{"_id",mLookupField});
                }                               
                else {
                    cursor = db.getLookupCursor(
                            mTableName,
                            mDatasourceFilters,
                            mLookupField,
                            strSelection,
                            this.entryPrompt.getMaxRows(),
                            this.bSortLookupList,
                            this.entryPrompt.isSearchWildCard(),
                            this.entryPrompt.getSortType());
                }
                
			    time.end();
                
			    // The old adapter's cursor is closed before the field switches to the new adapter,
			    // so each reload leaves only one open cursor.
			    if (dbLookupBackup != null && dbLookupBackup.getCursor() != null && dbLookupBackup.getCursor().isClosed() == false) {
			        dbLookupBackup.getCursor().close();
    			}
			    
                DBLookupAdapter adapter = new DBLookupAdapter(getContext(), cursor);
                adapter.setLookUpInfo(mTableName, mDatasourceFilters, mLookupField,
                        this.bSortLookupList, this.entryPrompt.isSearchWildCard(), this.entryPrompt.getSortType(), isUseChooseOneForLookupField);
                adapter.setMaxRows(this.entryPrompt.getMaxRows());
                
				Log.i(LOG_TAG, "setPopulateCSVData count:" + cursor.getCount());
				
				mAutoTextView.setAdapter(adapter);	
				dbLookupBackup = adapter;
			}			
			
			// Threshold 1 lets filtering start after the first typed character.
			mAutoTextView.setThreshold(1);
			
            // Uses the read-only value cached by the last isReadOnly call, not a fresh check.
            if (!this.bIsReadOnly) {
                mAutoTextView.setOnClickListener(mAutoTextOnClickListener);
            }
            
			mAutoTextView.setOnItemClickListener(mOnItemClickListener);
			
		}catch (Exception ex){
			ex.printStackTrace();
		}
		db.closeReadOnly();
	}
    
    /**
     * Records the picked row's _id for later exact-match queries, lets the change listener
     * validate the pick, moves the caret to the end, closes the keyboard and switches the icon to
     * the eraser.
     */
    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {

            Cursor cursor = (Cursor)parent.getItemAtPosition(position);
            selectedValue = mAutoTextView.getText().toString();
            cursorId = cursor.getInt(cursor.getColumnIndex("_id"));
            Log.i(LOG_TAG, "onItemClick, selected item: " + parent.getItemAtPosition(position));

            if (qvChangeListener != null) {
                ElapseTime time = new ElapseTime("onItemClick");

                // When the listener accepts the value, the baseline is updated so isValueChanged
                // reports no change for this pick.
                if (qvChangeListener.onEditTextChanged(questionView)) {
                    mOriginalValue = mAutoTextView.getText().toString();
                }
                
                time.end();
            }
            
            if (mAutoTextView.getText() == null || "".equals(mAutoTextView.getText())) {
                mAutoTextView.setSelection(0);
            } else {
                mAutoTextView.setSelection(mAutoTextView.getText().toString().length());
            }            
            // In plain mode with no listener, the text is written back to itself, which fires the
            // text watchers.
            if (qvChangeListener == null) {// for FormEntryActivity
                mAutoTextView.setText(mAutoTextView.getText().toString());
            }
            
            // ONITEMCLICK maps to hiding both, and with Request.KEYBOARD only the keyboard hide is
            // posted.
            requestDropDownOrKeyboard(Action.ONITEMCLICK, Request.KEYBOARD);
            
            setCompoundDrawble(mAutoTextView.getText().toString());
        }
    };

	@Override
	public void showDropDown() {	
        try {
            mAutoTextView.showDropDown();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "showDropDown Exception: " + ex.getClass().getName());
        }
	}

    /**
     * Plain-mode constructor using the default auto_complete layout; the caller must call
     * buildView before using the widget.
     */
    public LookupWidget(Context context) {
        this(context, R.layout.auto_complete);
    }
    
    /**
     * Inflates no layout; only stores the context.
     */
    public LookupWidget(Context context, AttributeSet attrs) {
        super(context, attrs);             
        this.context = context;
    }

    /**
     * Inflates the layout into this widget and looks up its children; the NFC button may be absent
     * from a layout, which is why later code null-checks it.
     */
    public LookupWidget(Context context, int layoutId) {
        super(context, null);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layoutId, this, true);

        mAutoTextView = (doFormsAutoCompleteTextView) findViewById(R.id.auto_complete_text);
        mBarcodeButton = (Button) findViewById(R.id.auto_complete_barcode_btn);
        mNFCButton = (Button) findViewById(R.id.auto_complete_nfc_btn);
    }
    
	/**
	 * Clears the field and, two seconds later, asks for the drop-down and keyboard as if the field
	 * were tapped; the Handler binds to the calling thread's looper, so this is called on the UI
	 * thread.
	 */
	public void clearText() {
		Log.i(LOG_TAG, "clearText: " + mAutoTextView.getText());
		mAutoTextView.setText(null);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {	
			       requestDropDownOrKeyboard(Action.ONCLICK, Request.BOTH);
			}
		}, 2000);
	}

	@Override
	public void clearAnswer() {
		
		FormEntryModel formEntryModel = FormEntryActivity.mFormEntryController.getModel();
		TreeElement parentTe = formEntryModel.getForm().getInstance().resolveReference(formEntryModel.getFormIndex().getReference()).getParent();
		
		Log.i(LOG_TAG, "clearAnswer. " + parentTe.getName());
		
		FormEntryPrompt formEntryPrompt = entryPrompt;
		
		LookupUtils.getInstance().processWhenDataChanged(null, parentTe, formEntryPrompt.getDataName(), formEntryPrompt.getDataName(), true);
		mAutoTextView.setText(null);
		// A null baseline plus bForcedClear makes isValueChanged report a change even when the
		// text is empty again.
		mOriginalValue = null;
		bForcedClear = true;
		
        setCompoundDrawble(mAutoTextView.getText().toString());
	}

    @Override
    public IAnswerData getAnswer() {
        String strValue = mAutoTextView.getText().toString();
        
        if (strValue == null || strValue.trim().equals("")) {
            return null;
        }
        
        // Speed mode resolves through the cache; a null result keeps the typed text. Example: if
        // the cache maps "abc" to "ABC", the field shows and the answer holds "ABC".
        if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
            String exact = getCachedExactLookupString(strValue);
            
            if (exact != null && !strValue.equals(exact)) {
                mAutoTextView.setText(exact);
                strValue = exact;
            }
            
            return new StringData(strValue);
        }
        
        FileDbAdapter db = new FileDbAdapter(getContext());
        db.openReadOnly();
        
        try {
            String exact = strValue;
            boolean bFound = false;
            
            // The first query also filters by the last picked row id and must return exactly one
            // row.
            Cursor cursor = db.getExactLookupCursor(
                    this.mTableName, 
                    this.cursorId, 
                    this.mDatasourceFilters,
                    this.mLookupField, 
                    strValue, 
                    this.entryPrompt.getMaxRows(), 
                    this.bSortLookupList,
                    this.entryPrompt.getSortType());
            if (cursor != null && cursor.getCount() == 1) {
                exact = cursor.getString(cursor.getColumnIndex(mLookupField));
                bFound = true;
            }
            if (cursor != null) {
                cursor.close();
            }
            
            // The fallback ignores the row id and takes the value when any row matches.
            if (!bFound) {
                cursor = db.getExactLookupCursor(
                        this.mTableName, 
                        this.mDatasourceFilters,
                        this.mLookupField, 
                        strValue, 
                        this.entryPrompt.getMaxRows(), 
                        this.bSortLookupList,
                        this.entryPrompt.getSortType());
                if (cursor != null && cursor.getCount() >= 1) {
                    exact = cursor.getString(cursor.getColumnIndex(mLookupField));
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
            
            if (!strValue.equals(exact)) {
                strValue = exact;
                mAutoTextView.setText(exact);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            db.closeReadOnly();
        }
        
        return new StringData(strValue);
    }

    // combines the given icon and the search icon side by side
	protected Drawable createCompoundIcon(int keyboardId) {
	    // Decoded bitmaps are copied as ARGB_8888 so both use the compound's pixel format.
	    Bitmap keyboardBitmap = BitmapFactory.decodeResource(getContext().getResources(), keyboardId).copy(Bitmap.Config.ARGB_8888, true);
	    Bitmap searchBitmap = null;
	    // The table variant of the search icon is used when a change listener exists.
	    if (qvChangeListener != null) {
	        searchBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.table_ico_search).copy(Bitmap.Config.ARGB_8888, true);
	    }
	    else {
	        searchBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ico_search).copy(Bitmap.Config.ARGB_8888, true);
	    }
	    
	    Bitmap compound = Bitmap.createBitmap(keyboardBitmap.getWidth()+searchBitmap.getWidth(), 
                Math.max(keyboardBitmap.getHeight(), searchBitmap.getHeight()), Bitmap.Config.ARGB_8888);
	    
	    Paint paint = new Paint();
	    Canvas canvas = new Canvas(compound);
	    canvas.drawBitmap(keyboardBitmap, 0, (compound.getHeight() - keyboardBitmap.getHeight())/2, paint);
	    canvas.drawBitmap(searchBitmap, keyboardBitmap.getWidth(), (compound.getHeight() - searchBitmap.getHeight())/2, paint);
	    return   new BitmapDrawable(context.getResources(), compound);
	}
	   
    /**
     * Sets the right-hand icon: none when read-only, eraser when there is text, and for empty text
     * the keyboard compound icon if the prompt enables it for the current orientation, otherwise
     * the magnifier.
     */
    protected void setCompoundDrawble(String strText) {
        if (isReadOnly()) {
            mAutoTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
        else {        
            // Index 2 of the compound drawables is the right-hand one, the same slot the touch
            // handler tests.
            final Drawable icon = mAutoTextView.getCompoundDrawables()[2];

            Drawable drawableToSet = null;
            
            if (strText == null || strText.toString().equals("")) {
                Configuration cf = this.context.getResources().getConfiguration();
                
                if ((cf.orientation == Configuration.ORIENTATION_PORTRAIT && entryPrompt.getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ICON_PORTR))
                        || (cf.orientation == Configuration.ORIENTATION_LANDSCAPE && entryPrompt.getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ICON_LAND))) {
                    drawableToSet = iconKeyboard;    
                }
                else {
    	        	drawableToSet = iconMagnifier; // magnifier
                }           
            }
            else {
            	drawableToSet = iconEraserMagnifier; // eraser
            }
            
            // The drawable is only replaced when a different instance would be shown.
            if (drawableToSet != icon) {
            	mAutoTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableToSet, null); // icon
            }
        }
    }
    
	@Override
	public void buildView(FormEntryPrompt p) {		
		
	    mAutoTextView.setLookupWidget(this);
	    
		entryPrompt = p;
		
        isUseChooseOneForLookupField = p.isChooseOneField();
		
		if (p.isNumberInput() == true){
			// Signed digits without a decimal point, reported to the keyboard as a plain number
			// type.
			mAutoTextView.setKeyListener(new DigitsKeyListener(true, false) {
				  @Override
				  public int getInputType() {
				    return InputType.TYPE_CLASS_NUMBER;
				  }
				});			
		}else{
			// Free text with sentence capitalization and no auto-text.
			mAutoTextView.setKeyListener(
					new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
		}
		    		
		mAutoTextView.addTextChangedListener(new TextWatcher() {
						
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				Log.i(LOG_TAG, "onTextChanged " + arg0);
				
				bTextChanged = true;
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
                                    // Emptying the field refreshes the icon; non-empty text is
                                    // handled by the callers that set text.
                                    if(arg0 == null || arg0.toString().equals("")){                           
                                        setCompoundDrawble(null);
                                     }
			}
		});
		
		
		// Non-form-view fields get a 23sp text size and the StringWidget background and padding;
		// form-view fields use the tablet text style and the prompt's answer color instead.
		if (!isFormViewWidget){
			mAutoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
			StringWidget.setFormViewBackground(getContext(), mAutoTextView);
			StringWidget.setFormViewPadding(getContext(), mAutoTextView);
			
		} else {
			mAutoTextView.setTextAppearance(getContext(),R.style.TabletStringWidgetText);
			mAutoTextView.setTextColor(p.getAnswerTextColor(getContext(), mAutoTextView.getTextColors())); // override out selector color here
		}
		
		mAutoTextView.setFilters(new InputFilter[] { StringUtils.getInputFilterForKXmlSerializer(getContext()) });
		
		// no icons for check list, dispatch-only or read-only questions
		if(p.isUseCheckList() || p.isUseDispOnly() || isReadOnly()){
			
		}else {
		    iconEraserMagnifier = getResources().getDrawable(R.drawable.eraser_icon);
		    iconKeyboard = createCompoundIcon(R.drawable.keyboard30);
		    if (qvChangeListener != null) {
		        iconMagnifier = getResources().getDrawable(R.drawable.table_ico_search);
		    }
		    else {
		        iconMagnifier = getResources().getDrawable(R.drawable.ico_search);
		    }
		    
		    Drawable drawableToSet = null;
		    // Same icon choice as setCompoundDrawble, made from the prompt's stored answer before
		    // the text is set.
		    if (p.getAnswerText() == null || p.getAnswerText().toString().equals("")) {
	            Configuration cf = this.context.getResources().getConfiguration();
	            
	            if ((cf.orientation == Configuration.ORIENTATION_PORTRAIT && p.getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ICON_PORTR))
	                    || (cf.orientation == Configuration.ORIENTATION_LANDSCAPE && p.getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ICON_LAND))) {
	                drawableToSet = iconKeyboard;    
	            }
	            else {
	                drawableToSet = iconMagnifier;
	            } 
	        }
	        else {
	            drawableToSet = iconEraserMagnifier;
	        }
		    
            mAutoTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableToSet, null);
		
            // Handles only ACTION_UP on the right-hand icon and always returns false, so the text
            // view still processes the touch and can open the keyboard.
            mAutoTextView.setOnTouchListener(new OnTouchListener() {
                
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    
                    final Drawable icon = mAutoTextView.getCompoundDrawables()[2];
                    
                    if ( icon == null) return false;
                    
                    if (event.getAction() != MotionEvent.ACTION_UP ) return false;
                    
                    // A tap counts as on the icon when x lies within the icon width from the right
                    // padding edge; for the eraser the field is cleared and the full list
                    // requested one second later.
                    if ( icon == iconEraserMagnifier && event.getX() > mAutoTextView.getWidth() - mAutoTextView.getPaddingRight() - icon.getIntrinsicWidth()) {
                        
                        mAutoTextView.setText(null); 
				        setCompoundDrawble(null);
				        mAutoTextView.postDelayed(new Runnable() {
				        	
                            @Override
                            public void run() {  
                                Log.i(LOG_TAG, "onTouch postDelayed requestDropDownOrKeyboard");                          
                                requestDropDownOrKeyboard(Action.ONCLICK, Request.BOTH);
                            }
                        }, 1000);
				        
				        
				        Log.i(LOG_TAG, "onTouch isAllowEdit:"+entryPrompt.isAllowEdit()+", isDisplayFirtMatch:"+entryPrompt.isDisplayFirtMatch());
				        // First-match questions that disallow editing enter the cleared state so
				        // the reload below runs unfiltered.
				        if(entryPrompt.isDisplayFirtMatch()){
	                    	bCondtionCleared =  (entryPrompt.isAllowEdit()) ? false : true ;	 
	                    }
	                    
	                    // Saving the conditions and nulling the filters forces setPopulateCSVData
	                    // to reload: with the cleared state it loads unfiltered, otherwise the
	                    // null compare counts as a change and the filtered list returns.
	                    mBakDatasourceFilters = entryPrompt.getLookupCondQueryString();
        	            mDatasourceFilters = null;
        				setPopulateCSVData();	
        				setDropDownLayoutAndTextSize(entryPrompt);
        				
        				// return true does NOT display keyboard
        				return false;
        				
                    }else if ( icon != iconEraserMagnifier && event.getX() 
                        > mAutoTextView.getWidth()-mAutoTextView.getPaddingRight() - icon.getIntrinsicWidth()
                        && icon == iconKeyboard && event.getX() < mAutoTextView.getWidth()-mAutoTextView.getPaddingRight() - icon.getIntrinsicWidth()/2) {
                        Log.i(LOG_TAG, "onTouch bExtraAction:"+bExtraAction+", bToogleKeyboard:"+bToogleKeyboard);
                        
                        // The flag and toggled state are consumed by the ONCLICK or ONFOCUS
                        // request that follows this touch.
                        bExtraAction = Action.ONKEYBOARD; 
                        
                        if (bToogleKeyboard == Request.KEYBOARD) {
                            bToogleKeyboard = Request.HIDE_KEYBOARD;
                        }
                        else {
                            bToogleKeyboard = Request.KEYBOARD;
                        }
                    }else {
                        Log.i(LOG_TAG, "onTouch do nothing: bExtraAction:" + bExtraAction + ", bToogleKeyboard:"
                            + bToogleKeyboard + ", icon: " + (icon==iconKeyboard ? "iconKeyboard" : (icon==iconMagnifier ? "iconMagnifier" : (icon==iconEraserMagnifier ? "iconEraserMagnifier" : "unknown"))));
		            }
                    return false;
                }
                
            });
		}
		// The text wraps onto several lines instead of scrolling sideways.
		mAutoTextView.setHorizontallyScrolling(false);
		mAutoTextView.setSingleLine(false);
		if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
		    Log.e("jdoe", "is prompt null here? "+ (p==null));
		}
		
		// The baseline takes the prompt's answer, possibly null, and the dirty flag is reset after
		// setText because the watcher fired.
		String s = p.getAnswerText();
		if (s != null) {
			mAutoTextView.setText(s);
			selectedValue = s;
		}
		bTextChanged = false;
		
		mOriginalValue = s;

	    Log.d(LOG_TAG,
	        "buildView: isReadOnly:"+p.isReadOnly()+", isAllowEdit:" + p.isAllowEdit() + ", isDisplayFirtMatch:"
	            + p.isDisplayFirtMatch() + ", isUseDispOnly:" + p.isUseDispOnly() + ", isLimitToList:" + p.isLimitToList() + ", ref:"+p.getIndex().getReference());
	    
	    // support read-only
	    if (isReadOnly()) {
	        setBackgroundDrawable(null);
	        setFocusable(false);
	        setClickable(false);
	        mAutoTextView.setFocusable(false);
	        mAutoTextView.setClickable(false);
	        mBarcodeButton.setEnabled(false);
	        if (mNFCButton != null) {
	            mNFCButton.setEnabled(false);
	        }
	        
	        bakTextColor = mAutoTextView.getTextColors();
	        mAutoTextView.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
	    }

		if (p.isDisplayMobile()){
			bDisplayBarcodeButton = true;
			// The barcode click loads lookup data if needed, lets the change listener veto, then
			// scans at once when the camera permission is granted or requests it first.
			mBarcodeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(android.view.View v) {
					
					try {
		                if (!bIsLookupDataInit && !bUseDispOnly) {
		                    AddLookupData(entryPrompt);
		                }   
		                
		                boolean bSetFeed = true;
		                
		                if (qvChangeListener != null && questionView != null) {
		                    bSetFeed = qvChangeListener.onButtonClicked(questionView);
		                }
		                
		                // request camera permission when needed
		                if (bSetFeed) {
		                    // Zero is the platform's granted value for a permission check.
		                    boolean bPermGranted = (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == 0);
		                    Log.d(LOG_TAG, "onClick bPermGranted:"+bPermGranted);
		                    
		                    if (bPermGranted == false) {
		                        // Registers this widget with the activity so its permission result
		                        // reaches onRequestPermissionsResult, which starts the scan when
		                        // granted.
		                        if (getContext() instanceof FormEntryActivity) {
		                            ((FormEntryActivity)getContext()).mRequestPermissionsCallback = LookupWidget.this;
		                        }

		                        ((Activity)getContext()).requestPermissions(
		                                new String[] {Manifest.permission.CAMERA},
		                                27);
		                    }
		                    else {
		                        captureBarcode();
		                    }
		                   
                            // Set even when only the permission was requested, so the focus gain
                            // after returning does not trigger auto-scan.
                            bScanning = true;
		                }
	                    
	                } catch (ActivityNotFoundException e) {
	                    CommonUtils.getInstance().showBarcodeNotInstalledAlert(getContext());
	                } 				
				}
			});
		}else{		
			mBarcodeButton.setVisibility(View.GONE);
			bDisplayBarcodeButton = false;
		}		
		
		if (mNFCButton!= null && p.isDispNFCBtn()){
		    bDisplayNFCButton = true;
		    
			try {
				// Without an NFC adapter the button stays visible but disabled; any Error or
				// Exception during setup also disables it.
				NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());

				if (nfcAdapter != null) {
						mNFCButton.setEnabled(!p.isReadOnly());
						mNFCButton.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(android.view.View v) {
	                            if (!bIsLookupDataInit && !bUseDispOnly) {
	                                AddLookupData(entryPrompt);
	                            }
	                            
	                            boolean bSetSelect = true; 
	                            
	                            if (qvChangeListener != null) {
	                                bSetSelect = qvChangeListener.onButtonClicked(questionView);
	                            }
	                            
                                // After a listener veto nothing is started; otherwise the keyboard
                                // is hidden and NFCActivity is started for a result with its
                                // marker extra.
                                if (bSetSelect) {
                                    InputMethodManager mgr = (InputMethodManager) context
                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                    mgr.hideSoftInputFromWindow(mAutoTextView.getWindowToken(), 0);
    
                                    Intent i = new Intent(getContext(),NFCActivity.class);					
                                    i.putExtra("IS_AUTO_COMPLETE_NFC_SCAN",
                                                        "SEND_FROM_AUTO_COMPLETE_NFC_SCAN");
         
                                    try {
                                        ((Activity)getContext()).startActivityForResult(i, 9);
                                    } catch (ActivityNotFoundException e) {
                                        Toast.makeText(getContext(), getContext().getString(R.string.error_nfc_scan), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                else {
                                    Log.d(LOG_TAG, "onClick not act due to saving current answer not valid!");
			                    }
							}
						});

				} else {
					mNFCButton.setEnabled(false);
				}
				
			} catch (Error e) {
				mNFCButton.setEnabled(false);
				e.printStackTrace();
				Log.i(LOG_TAG, e.toString());

			} catch (Exception e) {
				mNFCButton.setEnabled(false);
				e.printStackTrace();
				Log.i(LOG_TAG, e.toString());
			} 
			
		} else {
		    if (mNFCButton != null) {
		        mNFCButton.setVisibility(View.GONE);
		    }
		    bDisplayNFCButton = false;
		}		
		
		// Prompt flags are copied here, after the button setup, and later methods read these
		// copies.
		bRequired = p.isRequired();
		
		bIsSearchUndValue = p.isSearchUndValue();
		
		bNoFillDestination = p.isNoFillDestination();
		if (this.findViewById(R.id.no_fill_destination_cont) != null) 
		    this.findViewById(R.id.no_fill_destination_cont).setVisibility(View.GONE);
		
		bUseDispOnly = p.isUseDispOnly();
		bLimitToList = p.isLimitToList();
		bSortLookupList = p.isSortLookupList();
		
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) Log.d(LOG_TAG, "isSortLookupList: " + bSortLookupList);
				
        // Plain mode loads the lookup data now; form-view mode sets the listener before buildView
        // and loads on first focus instead.
        if(!p.isUseDispOnly()){
            // table layout loads the lookup data on focus instead
            if (qvChangeListener == null) {
                AddLookupData(p);
            }
        }else{
			Log.d(LOG_TAG, "isUseDispOnly");
		}
        
        setDropDownLayoutAndTextSize(p);
        
		// The button container is hidden when neither barcode nor NFC is enabled.
		LinearLayout cont = (LinearLayout) findViewById(R.id.auto_complete_btn_container);
		// hide button container if no button is displayed
		if (cont != null) {
			CommonUtils.getInstance().resizeButtonWidth(cont);
			if(entryPrompt.isDisplayMobile() || entryPrompt.isDispNFCBtn()){
			}else{
				cont.setVisibility(View.GONE);
			}
		}
		mAutoTextView.setSelection(0);
        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG)
            Log.i(LOG_TAG, "buildView qvChangeListener:" + qvChangeListener + ", getScreenLayout:" + getScreenLayout(getContext()));
        // On normal-size screens and one named model, the full-screen extract editor is turned off
        // for this field.
        if (getScreenLayout(getContext()) == Configuration.SCREENLAYOUT_SIZE_NORMAL
                || Build.MODEL.contains("GT-P1000"))
        {
            mAutoTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            Log.i(LOG_TAG, "buildView setImeOptions: IME_FLAG_NO_EXTRACT_UI");
        }
        // Done, Next, or an Enter key-down in landscape with keyboard-first all hide the keyboard
        // and menu popup; Done and Enter also show the drop-down through KEYBOARD_DONE. Handled
        // events return true.
        mAutoTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.i(LOG_TAG, "onEditorAction actionId:" + actionId + ", event:" + event);
                Configuration cf = getResources().getConfiguration();
                boolean isKeyboardOpen = event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && isKeyBoardFirst()
                        && cf.orientation == Configuration.ORIENTATION_LANDSCAPE;

                if (actionId == EditorInfo.IME_ACTION_DONE || isKeyboardOpen || actionId == EditorInfo.IME_ACTION_NEXT) {
                    Log.i(LOG_TAG, "onEditorAction hide keyboard");
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mAutoTextView.getWindowToken(), 0);

                    if (qvChangeListener != null) {
                        qvChangeListener.hideMenuPopup();
                    }

                    if (actionId == EditorInfo.IME_ACTION_DONE || isKeyboardOpen) {
                        requestDropDownByAction(Action.KEYBOARD_DONE);
                    }
                    
                    return true;
                }
                
                return false;
            }
        });
		
        if (p.hasJustification()){
        	
            // Justification codes 0, 1 and 2 map to left, center and right; other codes leave the
            // gravity unchanged.
            if (p.getAnswerJustification() == 0)               
                mAutoTextView.setGravity(Gravity.LEFT);
            else if (p.getAnswerJustification() == 1)
                mAutoTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            else if (p.getAnswerJustification() == 2)
                mAutoTextView.setGravity(Gravity.RIGHT);
                
        }
        
        // The question text becomes a gray hint in the empty field.
        if(p.isGrayCaptionText()){
        	mAutoTextView.setHint(p.getLongText());
        	mAutoTextView.setHintTextColor(Color.GRAY);      	  
        }          
        
        
        // max length of keyin data
        if(p.getMaxLen() > 0 ){       
            if(p.cannotExceedMaximum()){            
                final int maxLen = p.getMaxLen();
                mAutoTextView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }       
                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                    int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
                        // The watcher removes itself before truncating so its own setText does not
                        // re-enter it, then re-attaches. Example: max 5 and pasted "abcdefg" leave
                        // "abcde" with the caret at the end and a toast.
                        mAutoTextView.removeTextChangedListener(this);
                        if(maxLen > 0 && s !=null && s.length() > maxLen){
                            s = s.subSequence(0,maxLen);
                            mAutoTextView.setText(s);    
                            mAutoTextView.setSelection(mAutoTextView.getText().length());
                            CommonUtils.getInstance().showCustomToast(getContext(),
                                    getResources().getString(R.string.max_length_message, maxLen), 
                                    1000, null);
                        }
                        mAutoTextView.addTextChangedListener(this);
                    }
                });
            }
        }            
        // Locked numeric keyboards replace the earlier key listener with digits only, or digits
        // plus the listed symbols.
        if(p.isLockNumericKeyboard()){
            if(p.isShowSymbols()){
                mAutoTextView.setKeyListener(DigitsKeyListener.getInstance("-+,*/.()=#0123456789"));
            }else{
                mAutoTextView.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            }
        }
		
        // The flags are OR-ed into the existing input type to turn off suggestions.
        int inputType = mAutoTextView.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PHONETIC;
        
        mAutoTextView.setInputType(inputType) ;
	}
	
	private int getScreenLayout(Context context) {
		int screenLayout = 0;
		Configuration cfg = context.getResources().getConfiguration();
		// Keeps only the size bits, so the result is compared against the SCREENLAYOUT_SIZE
		// constants.
		screenLayout = cfg.screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;
		return screenLayout;
	}
	
    /**
     * Rebuilds the field map from the prompt and, for valid non-check-list lookups, loads the
     * drop-down data; bIsLookupDataInit is managed by the focus handler, not here.
     */
    private void AddLookupData(FormEntryPrompt p) {
        mFieldList = new Hashtable<String, String>();
            
        // A prompt with no lookup leaves the field map empty and loads nothing.
        if (p.getLookup() == null) {
            try {
                Log.e(LOG_TAG, "AddLookupData p.getLookup()== null, question: " + p.getLongText());
            } catch (Exception ex) {
                Log.e(LOG_TAG, "AddLookupData Error: ");
                ex.printStackTrace();
            }
            return;
        }
        
        Log.i(LOG_TAG, "AddLookupData lookupTable: " + p.getLookup().lookupTable);
        Log.i(LOG_TAG, "AddLookupData lookupField: " + p.getLookup().lookupField);
        Log.i(LOG_TAG, "AddLookupData fieldList: " + p.getLookup().getFieldList());
        if (!StringUtils.isNullOrEmpty(p.getLookup().getFieldList())) {
            // Parses "A=B" pairs separated by commas, trimming both sides and skipping entries
            // without '='. Example: " Name = CustName, X" gives {Name=CustName}.
            String fieldList[] = p.getLookup().getFieldList().split(",");
            if (fieldList.length > 0) {
                for (int i = 0; i < fieldList.length; i++) {
                    String field[] = fieldList[i].split("=");
                    if (field.length > 1) {
                        mFieldList.put(field[0].trim(), field[1].trim());
                        Log.i(LOG_TAG, "AddLookupData fieldList: " + field[0].trim() + ", " + field[1].trim());
                    }
                }
            }
        } 
        if (!p.isUseCheckList()){
            if(CommonUtils.getInstance().isValidLookup(getContext(), p.getLookup())){
                populateTreeElement = LookupUtils.getInstance().getPopulateTreeElements(mFieldList);
                setPopulateCSVData();
            }
        }
    }
    
	@Override
	public void setFocus(Context context) { 
        mAutoTextView.requestFocus();   	        
	}
	
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {          
        super.onConfigurationChanged(newConfig);     
        setCompoundDrawble(mAutoTextView.getText().toString());
        
        if (mAutoTextView != null && mAutoTextView.isFocused()) {
            Log.i(LOG_TAG, "onConfigurationChanged requestDropDownOrKeyboard");                          
            
            requestDropDownOrKeyboard(Action.ORIENTATION, Request.BOTH);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // prevent crash issue
        try{
            return super.onKeyDown(keyCode, event);
        }catch (Exception ex){
            ex.printStackTrace();
            return true;
        }
    }
     
    /**
     * Needs both the prompt option and a screen diagonal at least the prompt's threshold; the
     * context must be an Activity for the size lookup.
     */
    public boolean isKeyBoardFirst() {
        return entryPrompt.isKeyBoardFirst()
                && CommonUtils.getInstance().getScreenSizeInInch((Activity)getContext()) >= entryPrompt.getKeyBoardFirstScreenSize();
    }
	
	public void requestKeyboardByAction(Action act) {
        requestDropDownOrKeyboard(act, Request.KEYBOARD);
    }
    
    /**
     * Records whether the drop-down is showing now and the caller's keyboard state, for the
     * ORIENTATION request in onConfigurationChanged.
     */
    public void backupDropDownOrKeyboard(boolean bKeyboard) {
        
        bBackKeyboard = bKeyboard;
        bBackDropdown = mAutoTextView.isPopupShowing();
        
        Log.i(LOG_TAG, "backupDropDownOrKeyboard bBackDropdown:" + bBackDropdown + ", bKeyboard:" + bBackKeyboard);
    }
    
    public void setDropDownKeyboardAction(Action act) {
        mDropDownKeyboardAction = act;
    }

    public void requestDropDownByAction(Action act) {
        requestDropDownOrKeyboard(act, Request.DROPDOWN);
    }
    
    /**
     * Shows or hides the drop down list and/or the soft keyboard depending on the action.
     * 
     * @param action
     *            the triggering action, Action.LAST reuses the previous one
     * @param request
     *            which of drop down list and keyboard to handle
     */
    public void requestDropDownOrKeyboard(final Action action, final Request request) {
        
        Log.i(LOG_TAG, "requestDropDownOrKeyboard action:" + action + ", request:" + request
                + ", bExtraAction:" + bExtraAction + ", bToogleKeyboard:" + bToogleKeyboard);
        
        Configuration cfg = context.getResources().getConfiguration();
        String strText = mAutoTextView.getText().toString();
        boolean hasText = strText != null && !strText.trim().equals("");
        
        boolean bShowDropdownList = false;
        boolean bShowKeyboard = false;
        // LAST replays lastAction without overwriting it and also suppresses the delayed-drop-down
        // path below.
        boolean rotatingFilter = action == Action.LAST;
        
        Action realAction = action;
        
        boolean bPortrait = (cfg.orientation == Configuration.ORIENTATION_PORTRAIT);
        boolean bLandscape = (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE);
        
        if (rotatingFilter) {
            Log.i(LOG_TAG, "requestDropDownOrKeyboard USE lastAction:"+lastAction);
            realAction = lastAction;
        }
        else {
            lastAction = action;
        }
    
        // KEYBOARD_DONE shows the list, hides the keyboard and marks it hidden right away.
        if (realAction == Action.KEYBOARD_DONE) {
            bShowDropdownList = true;
            bShowKeyboard = false;
            
            bToogleKeyboard = Request.HIDE_KEYBOARD;
        }
        else if (realAction == Action.BOTH_SHOW) {
            bShowDropdownList = true;
            bShowKeyboard = true;
        }
        else if (realAction == Action.BOTH_HIDE) {
            bShowDropdownList = false;
            bShowKeyboard = false;
        }
        else if (realAction == Action.NEXT_FORMVIEW) {
            bShowDropdownList = true;
            bShowKeyboard = false;
        }
        else if (realAction == Action.ORIENTATION) {
            bShowDropdownList = bBackDropdown;
            bShowKeyboard = bBackKeyboard;
        }
        else if (realAction == Action.ONCLEAR) {
            bShowDropdownList = true;
            bShowKeyboard = false;
        }
        else if (realAction == Action.ONITEMCLICK) {
            bShowDropdownList = false;
            bShowKeyboard = false;
        }
        else if (realAction == Action.ONFOCUS || realAction == Action.ONCLICK) {
            if (bExtraAction == Action.ONKEYBOARD) {
                bExtraAction = Action.NONE;
                            
                if (bToogleKeyboard == Request.KEYBOARD) {
                    bShowDropdownList = true;
                    bShowKeyboard = true;
                }
                else {
                    bShowDropdownList = true;
                    bShowKeyboard = false;
                }
            }
            else {
                // With CommonConsts.CO_3911_FLAG set, a focus gain shows only the drop-down;
                // clicks fall through to the prompt's per-orientation keyboard option.
                if (CommonConsts.CO_3911_FLAG && realAction != Action.ONCLICK) {
                    Log.i(LOG_TAG, "requestDropDownOrKeyboard hide keyboard if onfocus");
                    bShowDropdownList = true;
                    bShowKeyboard = false;
                }
                else {
                    if ((bPortrait && entryPrompt.getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ONCLICK_PORTR))
                            || (bLandscape && entryPrompt.getKeyboardOptions(TreeElement.KeyBoardOptions.KB_ONCLICK_LAND))) {
                        bShowDropdownList = true;
                        bShowKeyboard = true;
                    }
                    else {
                        bShowDropdownList = true;
                    }
                }
            }
        }
        else {
            // show both for other actions
            bShowDropdownList = true;
            bShowKeyboard = true;
        }
        

        Log.i(LOG_TAG, "requestDropDownOrKeyboard enableAllowFilterComplete");
        mAutoTextView.enableAllowFilterComplete();
        
        Log.i(LOG_TAG, "requestDropDownOrKeyboard action:" + realAction + ", request:" + request
                + ", hasText:" + hasText + ", orientation:" + cfg.orientation + ", getScreenLayout:" + getScreenLayout(getContext())
                + ", bShowDropdownList:" + bShowDropdownList + ", hardKeyboardHidden: "+getResources().getConfiguration().hardKeyboardHidden
                + ", bShowKeyboard:" + bShowKeyboard);
        
        if (request == Request.DROPDOWN || request == Request.BOTH) {
            if (bShowDropdownList) {
                if (isReadOnly() == false) {
                    // When the keyboard will also show in a listener-driven field with no exposed
                    // hardware keyboard, the drop-down is not shown in this call.
                    boolean bDelaySD = false;
                    
                    if (bShowKeyboard) {
                        if (rotatingFilter == false) {
                            if (mAutoTextView.isFocusable() && qvChangeListener != null) {
                                if (getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO) {
                                    bDelaySD = true;
    
                                }
                            }
                        }
                    }
                    
                    if (bDelaySD) {
                        Log.i(LOG_TAG, "requestDropDownOrKeyboard show dropdownlist right after showMenuPopup");
                    }
                    else {
                        // A first-match question whose text matches exactly one row gets no
                        // drop-down.
                        if (isNotShowDropDownFirstMatch()) {
                            Log.i(LOG_TAG, "requestDropDownOrKeyboard NOT show dropdownlist due to isNotShowDropDownFirstMatch");
                        }
                        else {
                            Log.i(LOG_TAG, "requestDropDownOrKeyboard show dropdownlist");
                            mAutoTextView.showDropDown();   
                        }
                    }
                }
                else {
                    Log.i(LOG_TAG, "requestDropDownOrKeyboard not show dropdown due to readonly");
                }
            }
            else {
                // When the popup is not showing yet, the dismissal is posted so it runs after
                // pending UI work.
                if (mAutoTextView.isPopupShowing()) {
                    Log.i(LOG_TAG, "requestDropDownOrKeyboard hide dropdownlist");

                    mAutoTextView.dismissDropDown();
                }
                else {
                    mAutoTextView.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(LOG_TAG, "requestDropDownOrKeyboard hide dropdownlist 2");
                            mAutoTextView.dismissDropDown();
                        }
                    });
                }
            }
        }
        
        if (request == Request.KEYBOARD || request == Request.BOTH) {
            if (bShowKeyboard) {
                // The keyboard only opens for a focusable field, and the tracked state becomes
                // KEYBOARD.
                if (mAutoTextView.isFocusable()) {
                    Log.i(LOG_TAG, "requestDropDownOrKeyboard show keyboard");
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mAutoTextView, 0);
                        
                    if (qvChangeListener != null) {
                        qvChangeListener.showMenuPopup();
                    }
                    
                    bToogleKeyboard = Request.KEYBOARD;
                }else {
                    Log.i(LOG_TAG, "requestDropDownOrKeyboard not show keyboard due to isFocusable=false");
                }
            }
            else {// close keyboard
                // Hiding is posted; afterwards the tracked state becomes HIDE_KEYBOARD and the
                // drop-down height is recomputed for the freed space.
                mAutoTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(LOG_TAG, "requestDropDownOrKeyboard hide keyboard");
                        
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mAutoTextView.getWindowToken(), 0);                        
                        
                        if (qvChangeListener != null) {
                            qvChangeListener.hideMenuPopup();
                        }
                        
                        bToogleKeyboard = Request.HIDE_KEYBOARD;                                                
                        resizeDropDownHeight();                                               
                        mAutoTextView.requestLayout();
                    }
                });                
            }
        }        
    }
    
    /**
     * True only when the first-match option is on and the current text yields exactly one lookup
     * row; query errors give false.
     */
    boolean isNotShowDropDownFirstMatch() {        
        String strAnswer = mAutoTextView.getText().toString();
        boolean ret = false;
        
        if (entryPrompt.isDisplayFirtMatchBC()) {
            FileDbAdapter db = new FileDbAdapter(getContext());
            db.openReadOnly();
            Cursor cursor = null;

            try {
                cursor = db.getLookupCursor(
                        mTableName, 
                        mDatasourceFilters, 
                        mLookupField, 
                        strAnswer, 
                        this.entryPrompt.getMaxRows(), 
                        this.bSortLookupList,
                        this.entryPrompt.isSearchWildCard(),
                        this.entryPrompt.getSortType());
                
                if (cursor != null) {
                    if (cursor.getCount() == 1) {
                        ret = true;
                        Log.i(LOG_TAG, "isNotShowDropDownFirstMatch " + strAnswer);
                    }
                    
                    cursor.close();
                } 
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null && cursor.isClosed() == false) {
                    cursor.close();
                }
                
                db.closeReadOnly();
            }            
        }
        
        return ret;
    }

    @Override
    public void setShadedTextColor(ColorStateList colors) {
        if (mAutoTextView != null) {
            mAutoTextView.setTextColor(colors);
        }
    }
    @Override
    public void hideNoPrintView(String type) {
        mAutoTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (mNFCButton != null) {
            mNFCButton.setVisibility(View.GONE);
        }
        
        if (mBarcodeButton != null) {
            mBarcodeButton.setVisibility(View.GONE);
        }        
    }
    
    @Override
    public void setAnswer(FormEntryPrompt prompt) {
        entryPrompt = prompt;
        String s = entryPrompt.getAnswerText();
        
        Log.i(LOG_TAG, "setAnswer ans:" + s);
        if (s != null) {
            // Choose-one answers are split on "$$"; the last piece is shown and the first is the
            // underlying value. Example: "12$$Blue Widget" shows "Blue Widget"; one piece shows
            // the whole string.
            if (isUseChooseOneForLookupField) {
                String[] strLists = s.split("\\$\\$");
                String captionText = null;
                String underlyingValue = null;
                if(strLists.length >=2){
                    captionText = strLists[strLists.length - 1];
                    underlyingValue = strLists[0];
                }else{
                    captionText = s;
                    underlyingValue = s;
                }
                
                Log.i("DBLookupAdapter", "bindView captionText: " + captionText + ", underlyingValue: " + underlyingValue);
                s = captionText;
            }
            
            mAutoTextView.setText(s);
            selectedValue = s;
            mOriginalValue = s;          
        }
        else {
            // A null answer on a first-match question that disallows editing enters the cleared
            // state for the next reload.
            if(prompt.isDisplayFirtMatch()) {
            	bCondtionCleared =  (prompt.isAllowEdit()) ? false : true ;	  
            }
            
            // Show-list-matching discards the saved conditions, so the next speed-mode compare
            // sees null and reloads with the current conditions.
            if (prompt.isShowListMatching()) {
                mBakDatasourceFilters = null;
            }
            else {
                mBakDatasourceFilters = entryPrompt.getLookupCondQueryString();
            }
            mAutoTextView.setText("");
            selectedValue = "";
            mOriginalValue = "";
            
        }
        
        // In speed mode the reload runs only once filters exist, meaning lookup data was loaded
        // before; dispatch-only questions skip it.
        if (!bUseDispOnly) {
            if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
                
                if (mDatasourceFilters != null) {
                    setPopulateCSVData();
                }
                
            }
            else {
                setPopulateCSVData();
            }
            
            setDropDownLayoutAndTextSize(prompt);
        }
           

        mAutoTextView.setOnItemClickListener(mOnItemClickListener);
        

        setCompoundDrawble(mAutoTextView.getText().toString());
         
        refreshReadOnly();
    }
    
    public void refreshReadOnly() {
        // Applies the current read-only result to the widget, field and buttons; enabling uses
        // focusable-in-touch-mode, which also makes the field focusable again.
        boolean bEnable = !isReadOnly();
        // support read-only
        setFocusable(bEnable);
        setClickable(bEnable);
        mAutoTextView.setClickable(bEnable);
        mBarcodeButton.setEnabled(bEnable);
        if (mNFCButton != null) {
            mNFCButton.setEnabled(bEnable);
        }
        Log.i(LOG_TAG, "refreshReadOnly bEnable:" + bEnable);
        
        if (!bEnable) {
            mAutoTextView.setFocusable(false);
            
            bakTextColor = mAutoTextView.getTextColors();
            mAutoTextView.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
        }
        else {
            mAutoTextView.setFocusableInTouchMode(true);
           // Colors are restored only if they were saved when the field turned read-only.
           if (bakTextColor != null) {
               mAutoTextView.setTextColor(bakTextColor);
           }
        }
    }

	protected void setDropDownLayoutAndTextSize(FormEntryPrompt prompt) {
		// Picks the multiline or single-line row layout and text size; does nothing before an
		// adapter is installed.
		DBLookupAdapter dbAdapter = (DBLookupAdapter) mAutoTextView.getAdapter();
		if (dbAdapter != null) {
			if (prompt.isWrapText()) {
				dbAdapter.setDropDrowResId(R.layout.lookup_multiline_dropdown_item);
			} else {
				dbAdapter.setDropDrowResId(R.layout.lookup_dropdown_item);
			}
			dbAdapter.setDropDownTextSize(prompt.getTextSize());
		}
	}

    /**
     * Set only by the form-view constructor; both stay null in plain mode, and the listener also
     * becomes null after cleanUp.
     */
    protected QuestionView questionView;
    protected QuestionView.OnQuestionViewChangeListener qvChangeListener;
	
	public boolean isDisplayNFCButton() {
		return bDisplayNFCButton;
	}
	
	/**
	 * Acts only on an already focused field; a first tap is handled by the focus listener.
	 */
	View.OnClickListener mAutoTextOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) { 
		    Log.i(LOG_TAG, "onClick isFocused():"+mAutoTextView.isFocused());
			
			if(mAutoTextView.isFocused()){
			    requestDropDownOrKeyboard(Action.ONCLICK, Request.BOTH);
			}
		}
				
	};	 
	
	    @Override
	    public View findFocus() {
	    	if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG){
	    	    Log.i(LOG_TAG, "findFocus return mAutoTextView");
	    	}
	    	
	        CommonUtils.getInstance().printStackTrace("findFocus");
	        
	        if (entryPrompt != null) {
	            Log.i(LOG_TAG, "findFocus  ref:" + entryPrompt.getIndex().getReference() + " isFocused:" + mAutoTextView.isFocused());
	        }
	        
	        return mAutoTextView;
	    }	
	    
	    @Override
	    public int getMinimumWidth() {
	    	return (int)getResources().getDimension(R.dimen.lookup_widget_min_width); 
	    }

    /**
     * Maps typed text to its exact lookup value; cleared when setPopulateCSVData sees changed
     * filters. Hashtable holds no null values, so misses are not cached and are queried again.
     */
    Hashtable<String, String> mCachedLookupList = new Hashtable<String, String>();
    /**
     * Returns the cached value; for non-blank text with a loaded table, the exact value or null
     * when neither query finds one row; blank text or an unloaded table returns the input
     * unchanged.
     */
    public String getCachedExactLookupString(String s) {
        String s1 = s;
        
        boolean bCached = false;
        
        if (mCachedLookupList.containsKey(s)) {
            s1 = mCachedLookupList.get(s);
            
            bCached = true;
        }
        else {
            if (s != null && !s.trim().equals("")) {
                if (this.mTableName != null) {
                    // null when no exact match is found
                    s1 = null;
                    FileDbAdapter db = new FileDbAdapter(getContext());
                    db.openReadOnly();
                    Cursor cursor = null;
                    try{
                        // Both queries limit results to "1", so a count of one means at least one
                        // row matched; the first also filters by the last picked row id.
                        cursor = db.getExactLookupCursor(
                                this.mTableName, 
                                this.cursorId, 
                                this.mDatasourceFilters, 
                                this.mLookupField, 
                                s, 
                                "1", 
                                this.bSortLookupList,
                                this.entryPrompt.getSortType());
                        boolean bFound = false;
                        if (cursor != null) {
                            if (cursor.getCount() == 1) {
                                bFound = true;
                                
                                s1 = cursor.getString(cursor.getColumnIndex(this.mLookupField));
                                mCachedLookupList.put(s, s1);
                            }
                            
                            cursor.close();
                        }
                        
                        if (!bFound) {
                            cursor = db.getExactLookupCursor(
                                    this.mTableName, 
                                    this.mDatasourceFilters, 
                                    this.mLookupField, 
                                    s, 
                                    "1", 
                                    this.bSortLookupList,
                                    this.entryPrompt.getSortType());
                            
                            if (cursor != null) {
                                if (cursor.getCount() == 1) {
                                    bFound = true;
                                    
                                    s1 = cursor.getString(cursor.getColumnIndex(this.mLookupField));
                                    mCachedLookupList.put(s, s1);
                                }
                                
                                cursor.close();
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        
                    } finally {
                        if (cursor != null && cursor.isClosed() == false) {
                            cursor.close();
                        }
                        
                        db.closeReadOnly();
                    }
                }
                else {
                    Log.i(LOG_TAG, "getCachedExactLookupString: s:"+s+"-> s1 lookup not yet init");
                }
            }
        }

        Log.i(LOG_TAG, "getCachedExactLookupString: s:" + s + "-> s1:" + s1 + (bCached ? "(cached)" : ""));
        return s1;
    }
    
    @Override
    public boolean isBlank() {
        String strValue = mAutoTextView.getText().toString();

        return (strValue == null || strValue.equals(""));
    }

    @Override
    public boolean isTextFocusable() {
        return mAutoTextView.isFocusable();
    }
    
    @Override
    public boolean isSelectedOnList() {
        boolean bSelected = true;
        String strValue = mAutoTextView.getText().toString();
        Log.i(LOG_TAG, "isSelectedOnList: "+strValue);
        
        if (strValue != null && !strValue.trim().equals("")) {
            if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
                String s = getCachedExactLookupString(strValue);
                
                if (s == null) {
                    bSelected = false;
                }
            }
            else {
                FileDbAdapter db = new FileDbAdapter(getContext());
                db.openReadOnly();
                Cursor cursor = null;
        
                try{
                    // Starts false so a query error reports the value as not on the list; the
                    // second query accepts any match without the row id.
                    bSelected = false;
                    cursor = db.getExactLookupCursor(
                            this.mTableName, 
                            this.cursorId, 
                            this.mDatasourceFilters,
                            this.mLookupField, 
                            strValue, 
                            this.entryPrompt.getMaxRows(), 
                            this.bSortLookupList,
                            this.entryPrompt.getSortType());
                    if (cursor != null) {
                        if (cursor.getCount() == 1) {
                            bSelected = true;            
                        }        
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (!bSelected) {
                        cursor = db.getExactLookupCursor(
                                this.mTableName, 
                                this.mDatasourceFilters,
                                this.mLookupField, 
                                strValue, 
                                this.entryPrompt.getMaxRows(), 
                                this.bSortLookupList,
                                this.entryPrompt.getSortType());
                        if (cursor != null && cursor.getCount() >= 1) {
                            bSelected = true;            
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    db.closeReadOnly();
                }
            }
        }
        return bSelected;
    }

    /**
     * Form-view constructor with the default auto_complete_formview layout.
     */
    public LookupWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener onTouchListener) {
        this(context, prompt, questionView, onTouchListener, R.layout.auto_complete_formview);
    }
    
    public LookupWidget(Context context, FormEntryPrompt prompt, QuestionView questionView, QuestionView.OnQuestionViewChangeListener onTouchListener, int layoutId) {
        
        super(context, null);
        this.context = context;
        
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(layoutId, this, true);

        mAutoTextView = (doFormsAutoCompleteTextView) findViewById(R.id.auto_complete_text);
        mBarcodeButton = (Button) findViewById(R.id.auto_complete_barcode_btn);
        mNFCButton = (Button) findViewById(R.id.auto_complete_nfc_btn);
        
        // The mode flag, listener and question view are set before buildView so it skips eager
        // loading and uses the table search icon.
        isFormViewWidget = true;
        qvChangeListener = onTouchListener;
        this.questionView = questionView;
        
        questionView.setFormEntryPrompt(prompt);
        // Retrieve-type prompts are left with only the inflated layout.
        if (!prompt.isRetrieve()){
        	buildView(prompt);
        	inType = mAutoTextView.getInputType();
        	mAutoTextView.setOnClickListener(mAutoTextOnClickListener);
        	mAutoTextView.setOnFocusChangeListener(new OnFocusChangeListener() {				
        		@Override
        		public void onFocusChange(View v, boolean focus) {
        		    Log.i(LOG_TAG, "onFocusChange v:" + v + ": focus:" + focus);
        		    
        		    // Losing focus lets the listener validate the text; when it accepts, the
        		    // drop-down dismissal is posted.
        		    if (!focus) {
                        if (qvChangeListener != null) {                      
                            
                            ElapseTime time = new ElapseTime("onFocusChange");
                           
                            if (qvChangeListener.onEditTextChanged(questionView)) {
                    			mAutoTextView.post(new Runnable() {
                    				@Override
                    				public void run() {
                    				    Log.i(LOG_TAG, "onFocusChange post dismissDropDown");
                    					mAutoTextView.dismissDropDown();
                    				}
                    			});
                            }
                            
                            time.end();
                        }
                       
        		    }
        		    else {
        		        // First focus loads lookup data; a lookup condition keeps the flag false
        		        // so each focus reloads with current conditions.
        		        if (bIsLookupDataInit == false) {
                            
                            if(!bUseDispOnly){
                                AddLookupData(entryPrompt);
                                
                                setDropDownLayoutAndTextSize(entryPrompt);
                            }
                            
                            if (questionView != null && questionView.getFormEntryPrompt() != null
                                    && questionView.getFormEntryPrompt().getLookup().lookupCond != null) {
                                Log.i(LOG_TAG, "onFocusChange always reload LU Data due to lookupCond!=null");
                                bIsLookupDataInit = false;
                            }
                            else {
                                bIsLookupDataInit = true;
                            }
                        }
                        if (qvChangeListener != null) {
                            qvChangeListener.onFocusChanged(questionView, focus);
                        }
                        Log.i(LOG_TAG, "onFocusChange mDropDownKeyboardAction:"+mDropDownKeyboardAction);
                        // A pending one-shot action takes precedence over the plain focus request.
                        if (mDropDownKeyboardAction != Action.NONE) {
                            requestDropDownOrKeyboard(mDropDownKeyboardAction, Request.BOTH);

                            mDropDownKeyboardAction = Action.NONE;
                        }
                        else {
                            requestDropDownOrKeyboard(Action.ONFOCUS, Request.BOTH);
                        }
                        
                        // Auto-scan runs only when no scan just finished, the text is empty, the
                        // keyboard check in CustomLayoutUtils passes, the prompt enables it and
                        // the barcode button is visible.
                        if (bScanning == false) {
                            Log.i(LOG_TAG, "onFocusChange start auto-scan");
                            
                            boolean bQuiteScan = StringUtils.isNullOrEmpty(mAutoTextView.getText().toString());
                            bQuiteScan = bQuiteScan &&
                                    CustomLayoutUtils.getInstance().isZebraKeyboard(getContext()) &&
                                    questionView.getFormEntryPrompt().isStartAutoScan();
                            
                            if (bQuiteScan && mBarcodeButton.getVisibility() == View.VISIBLE) {
                                mBarcodeButton.performClick();
                            }
                        }
                        else {
                            bScanning = false;
                        }
                    }
        		}
        	});
    
        	mAutoTextView.setOnItemClickListener(mOnItemClickListener);		 

            // Matches buildView: on normal-size screens and the named model the listener does not
            // take over editor actions.
            if (getScreenLayout(getContext()) == Configuration.SCREENLAYOUT_SIZE_NORMAL
                    || Build.MODEL.contains("GT-P1000")) {
                // Skip hook onEditorAction
            }
            else {
                qvChangeListener.setOnEditorActionListener(questionView, mAutoTextView);
            }

            // If no fill destination is true, the widget should only be capable
            // of displaying message
            if (this.findViewById(R.id.no_fill_destination_cont) != null) {
                this.findViewById(R.id.no_fill_destination_cont).setVisibility(
                        View.GONE);
            }

            setGravity(Gravity.CENTER_VERTICAL);

            // clip padding
            if (prompt.isDispNFCBtn() || prompt.isDisplayMobile()) { // nfc or
                                                                     // bc
                mAutoTextView.setBackgroundDrawable(null);
                StringWidget.setShadingLRPadding(getContext(), mAutoTextView);
            } else {
                StringWidget.setShadingBackground(getContext(), prompt,
                        mAutoTextView);
                StringWidget.setShadingLRPadding(getContext(), mAutoTextView);
            }
            if (mBarcodeButton != null) {
                if (mBarcodeButton.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams targetParams = (LinearLayout.LayoutParams) mBarcodeButton
                            .getLayoutParams();
                    // The barcode button gets a bottom margin only when the NFC button is also
                    // shown.
                    if (!prompt.isDispNFCBtn()) {
                        targetParams.bottomMargin = 0;
                    } else {
                        targetParams.bottomMargin = (int) getContext()
                                .getResources().getDimension(
                                        R.dimen.shading_half_padding);
                    }
                }
            }
            // Shaded button styling is applied unless this is a TableLookupWidget.
            if (!(this instanceof TableLookupWidget)) {
                if (mBarcodeButton != null) {
                    mBarcodeButton.setBackgroundDrawable(prompt
                            .getShadedButtonDrawable(getContext()));
                    mBarcodeButton.setTextColor(prompt
                            .getShadedButtonTextColor(getContext()));
                }
                if (mNFCButton != null) {
                    mNFCButton.setBackgroundDrawable(prompt
                            .getShadedButtonDrawable(getContext()));
                    mNFCButton.setTextColor(prompt
                            .getShadedButtonTextColor(getContext()));
                }
            }

            if (!prompt.isDispNFCBtn() && !prompt.isDisplayMobile()) {
                StringWidget.setFormViewPadding(getContext(), mAutoTextView);
            }else {
                StringWidget.setShadingFormViewPadding(getContext(), mAutoTextView);
            }
        }

    }

	@Override
	public void performAction() {
	}    
    
    @Override
    public QuestionView getQuesionView(){
        return this.questionView;
    }
    
    @Override
    public void setReadOnly(boolean readOnly) {
	}
	
	private void buildRetrieveWidget(FormEntryPrompt fep) {
	    
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        
        if (!fep.isUseImage()) {       
            actionButton.setText(fep.getActionBtnText());
            this.findViewById(R.id.action_button_cnt).setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            actionImage.setVisibility(View.GONE);
            
            if(fep.isShadedButton(getContext())){
                actionButton.setBackgroundDrawable(fep.getShadedButtonDrawable(getContext()));                                         
                actionButton.setTextColor(fep.getShadedButtonTextColor(getContext())); 
            }
            int screenHeight = getContext().getResources()
            .getDisplayMetrics().heightPixels;  
            params.width = screenHeight/3;
            ((LinearLayout.LayoutParams)actionButton.getLayoutParams()).weight = 1; 
            this.findViewById(R.id.action_button_cnt).setLayoutParams(params);
            
        }else{  
            this.findViewById(R.id.action_button_cnt).setVisibility(View.GONE);               
            actionButton.setVisibility(View.GONE);        
            
            actionImage.setVisibility(View.VISIBLE);    
            actionImage.setLayoutParams(params);
            
            loadActionImage(fep);
        }
	      
        // if needed, hide question after answered.      
        actionImage.setClickable(true);
        actionButton.setOnClickListener(actionOnClickListener);
        actionImage.setOnClickListener(actionOnClickListener);
        
        boolean hasAnswer = false;
        
        if(!fep.isAllowEditOption()){
        	IAnswerData data = fep.getAnswerValue();  
            hasAnswer = ((data != null 
                    && data.getValue() != null )
                    && !data.getValue().toString().equals(""));
        }
        
        if(fep.isReadOnly() // not allowed to edit
        || hasAnswer)// after saved.
        {
        	actionButton.setEnabled(false);
        	actionImage.setEnabled(false);
        	actionButton.setVisibility(View.GONE);
            actionImage.setVisibility(View.GONE);   
            
        	// remove text
        	View txtView = findViewById(R.id.image_text);			
            if(txtView != null){
				txtView.setVisibility(View.GONE);
			}
        	
        	// remove question
            View qc = questionView.findViewById(R.id.question_container);
			if(qc != null){
				qc.setVisibility(View.GONE);
			}
        }
	}
	
	
	
	private void loadActionImage(final FormEntryPrompt fep){
	    
	    String btnText = fep.getActionImgText();
        TextView txtView = (TextView)findViewById(R.id.image_text);
		if(btnText != null && !btnText.trim().equals("") && txtView != null){
			int topPadding =  (int) (getContext().getResources().getDimension(R.dimen.shading_half_padding));
			
			txtView.setVisibility(View.VISIBLE);
			txtView.setText(CommonUtils.getInstance().fromHtml(btnText));
			
			LinearLayout.LayoutParams destTxtLP = (LinearLayout.LayoutParams)txtView.getLayoutParams();
            destTxtLP.topMargin = topPadding;
            destTxtLP.gravity = ((LinearLayout.LayoutParams)actionImage.getLayoutParams()).gravity;                                      
            
            if(fep.isShadedButton(getContext())){
                txtView.setTextColor(fep.getShadedButtonTextColor(getContext()));                 
            }    
		}	
		
        
	    final String hashValue = HintImageView.getMd5Hash(fep.getHintLink());        	
        Bitmap bmp = null;
        if(fep.isFitToContainer()){ // fit to widget
            bmp = HintImageView.getHintImage(getContext(), hashValue);
        }else{
            bmp = HintImageView.getOriginalHintImage(getContext(), hashValue);// original image
        }                                
                
        if(bmp != null){
            //image exist.  
            
            if(fep.isFitToContainer()){ // fit to widget
             
                int inside_widget_container_padding_left = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left);  
                int inside_widget_container_padding_right = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);  
                int padding = inside_widget_container_padding_left+inside_widget_container_padding_right;  
                Display display = ((Activity)getContext()).getWindowManager().getDefaultDisplay(); 
                int widthCappingPx = display.getWidth() - padding; 
                Log.i(LOG_TAG, "buildView widgetWidth: " + widthCappingPx + " bmp.getWidth():" + bmp.getWidth());
                if(bmp.getWidth() > widthCappingPx){
                    Bitmap scaled = CommonUtils.getInstance().rescaleBitmapAspectRatio(bmp, widthCappingPx, widthCappingPx);
                    actionImage.setImageBitmap(scaled);// fit to device
                    if (bmp != scaled) {
                        bmp.recycle();
                    }
                }else{
                	actionImage.setImageBitmap(bmp);// fit to device
                }           
            }else{
                // original size
            	Log.i(LOG_TAG, "buildView image-size bmp.getWidth():" + bmp.getWidth());
            	actionImage.setImageBitmap(bmp);
            }
            Log.i(LOG_TAG, "buildView get image file: " + hashValue + ".jpg");
	    }else{
	        // download
            HintImageView.ViewUpdater viewUpdater = new HintImageView.ViewUpdater() {                   

                @Override
                public void onViewUpdateSuccess(Bitmap bitMap) {

                    if(actionImage != null){
                        if(fep.isFitToContainer()){ // fit to widget
                            actionImage.setImageBitmap(bitMap);
                        }else{
                            // original size
                            bitMap = HintImageView.getOriginalHintImage(getContext(), hashValue);
                            if(bitMap != null){
                                actionImage.setImageBitmap(bitMap);
                            }                                           
                        }
                    }
                }               

                @Override
                public void onViewUpdateFail() {                    
                    actionImage.setVisibility(View.GONE);
                    TextView txtView = (TextView)findViewById(R.id.error_text);
                    txtView.setVisibility(View.VISIBLE);
                    txtView.setText(getResources().getString( R.string.hint_image_error));
                }
            };
            
            HintImageView.downloadAndUpdateHint(getContext(), fep, viewUpdater);             
        } 
	}
	
	// formview extra event
	OnClickListener actionOnClickListener = new OnClickListener() {        
        @Override
        public void onClick(View v) {
            
        }
    };

    /**
     * Starts a scan in one of three ways: the PDF417 scanner activity, the FormEntryActivity scan
     * when isDataWedgeExist reports true, or the capture intent with optional bounds.
     */
    void captureBarcode() {
        Log.d(LOG_TAG, "captureBarcode");
            
        Intent i = CommonUtils.getInstance().getBarcodeCaptureIntent(getContext());
    
        if(i.getComponent().getClassName().contains("Pdf417ScanActivity")){
            ((Activity)getContext()).startActivityForResult(i, 14);
        }else{
            if (ZebraActivity.isDataWedgeExist(getContext())) {
                if (getContext() instanceof FormEntryActivity) {
                    // The ignore-scan option supplies the timeout; otherwise 0 is passed.
                    long timeout = questionView.getFormEntryPrompt().isIgnoreScanIf() ?
                            questionView.getFormEntryPrompt().getIgnoreScanTimeout() : 0;
                    ((FormEntryActivity)getContext()).startZebraScan(timeout);
                }
            }
            else {
                if (questionView.getFormEntryPrompt().isIgnoreScanIf()) {
                    // Bounds default to "0" and are filled from the question's constraint; both
                    // are parsed as ints, so a non-numeric bound throws NumberFormatException.
                    String[] minMax = new String[] {"0", "0"};
                    FormEntryModel formEntryModel = FormEntryActivity.mFormEntryController.getModel();
                    CommonUtils.getInstance().getMinMaxOfConstraint(questionView.getFormEntryPrompt(), formEntryModel, minMax);
                    i.putExtra("min", Integer.parseInt(minMax[0]));
                    i.putExtra("max", Integer.parseInt(minMax[1]));
                    i.putExtra("timeout", questionView.getFormEntryPrompt().getIgnoreScanTimeout());
                }
                
                ((Activity)getContext()).startActivityForResult(i, 2);
            }
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean bPermGranted = (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == 0);
        
        Log.d(LOG_TAG, "onRequestPermissionsResult bPermGranted:"+bPermGranted);
        
        if (bPermGranted) {
            captureBarcode();
        }
    }
}
