package org.raltalor.collect.android.tasks;

import android.database.Cursor;
import android.os.AsyncTask;
import com.renvorio.doforms.android.utilities.ElapseTime;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.listeners.FormLoaderListener;

/**
 * Loads a form off the UI thread: String inputs, String progress updates, and an Object result.
 * The class body declares only state fields and no overrides, so no loading work runs here.
 */
public class FormLoaderTask extends
		AsyncTask<String, String, Object> {

	ElapseTime els = new ElapseTime("FormLoaderTask");
	private boolean isNewForm=false;
	private boolean isBackupForm = false;
	FormLoaderListener mStateListener;
	
	/**
	 * Public, static and not final, so any class can reassign this extension at runtime.
	 */
	public static String INT_DATA_EXT=".inixml";
	/**
	 * Starts null, unlike the other tables here, so readers must check for null first.
	 */
	private Hashtable<String, Hashtable<String, String>> bleScannedResults=null;
	
	private Hashtable<String, String> bleFieldList = new Hashtable<String, String>();
	private String bleKeyFilters = "";
	private String bleKey = "";
	TreeElement mTemplateRoot = null;
	private String mFormId = "";
	String mFormPath;
	
	private final String t = "FormLoaderTask";
	/**
	 * Not read anywhere in this class.
	 */
	private static final int MAX_RELEVANT=100;
	Cursor mCheckListCursor=null;
	
	Hashtable<String,String> mFieldList=new Hashtable<String,String>();
	String mFirstLookupDataName="";
	Vector<TreeElement> populateTreeElement = new Vector<TreeElement>();
	private boolean isInHidePage = false;

	
}
