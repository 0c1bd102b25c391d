/*
 * Loads a form for data entry on a background thread and hands the result to a listener.
 * doInBackground takes a form file path, an instance path (null for a blank form) and an optional
 * form id. It gets a FormDef from a serialized .formdef cache, or parses the form XML and caches
 * it, then wraps it in a FormEntryModel and FormEntryController. A blank form is then initialized
 * with remembered values, repeats, check-list rows and lookup fills, while a saved record is
 * imported and adjusted by its status flags. A final walk normalizes date, time, "today" and
 * midnight answers before onPostExecute passes on the controller or the caught throwable. The
 * listener doubles as the Activity and Context for database and preference calls, and the helper
 * walks save the current index, jump to the start and jump back when done.
 */
package org.raltalor.collect.android.tasks;

import android.database.Cursor;
import android.os.AsyncTask;
import com.renvorio.doforms.android.utilities.ElapseTime;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.Constants;
import org.elrovex.core.model.instance.TreeElement;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.xform.util.XFormUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import com.renvorio.doforms.android.utilities.EncryptionUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import org.elrovex.core.model.GroupDef;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.xform.parse.XFormParser;
import android.text.Html;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.expr.XPathFuncExpr;
import java.util.Calendar;
import java.util.TimeZone;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import java.util.Iterator;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.util.UnregisteredLocaleException;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.parser.XPathSyntaxException;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Enumeration;
import javax.crypto.CipherInputStream;
import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.services.PrototypeManager;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapList;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import javax.crypto.CipherOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.elrovex.core.model.instance.FormInstance;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import android.database.CursorWrapper;
import com.renvorio.doforms.android.utilities.ImageUtils;
import org.raltalor.collect.android.widgets.ImageWidget;

/**
 * Background task for loading a form.
 * 
 */
public class FormLoaderTask extends
		AsyncTask<String, String, Object> {

	/**
	 * Timer started when the task object is built. It is ended only when doInBackground reaches
	 * its final return, so early returns and caught errors leave it running.
	 */
	ElapseTime els = new ElapseTime("FormLoaderTask");
	/**
	 * Set only on the blank-form branch of doInBackground. initialize() fills lookup destinations
	 * only when it is true, so an imported record keeps the lookup values it was saved with.
	 */
	private boolean isNewForm=false;
	/**
	 * True when the instance path lies under the backup instances folder. The index condition in
	 * doInBackground then stops at every answered auto-stamp question, and needToClearAutoStamp
	 * may erase those answers.
	 */
	private boolean isBackupForm = false;
	/**
	 * Receives the result in onPostExecute and is also cast to Activity or Context for database,
	 * preference and lookup calls throughout the load, so it must be an Activity while the task
	 * runs. setFormLoaderListener replaces it under a lock, and null cancels the task.
	 */
	FormLoaderListener mStateListener;
	
	/**
	 * File name extension of the cached initial instance. initialize() exports it after the slow
	 * setup of a blank form and imports it on later loads; doInBackground deletes it when
	 * initializing from the cached definition fails.
	 */
	public static String INT_DATA_EXT=".inixml";
	/**
	 * Bluetooth scan results keyed by the lookup key value of a row; each inner table maps a
	 * Bluetooth field name to the scanned value. Set from outside through setBleScannedResults,
	 * and read only while fillCheckListData fills a row whose children map Bluetooth fields.
	 */
	private Hashtable<String, Hashtable<String, String>> bleScannedResults=null;
	
	/**
	 * Maps a destination question reference to a Bluetooth field name. Cleared and rebuilt from
	 * the lookup definition each time fillCheckListData opens a non-POD check-list cursor.
	 */
	private Hashtable<String, String> bleFieldList = new Hashtable<String, String>();
	/**
	 * Key filter text handed to LookupUtils.injectBluetoothKeys when a check-list destination uses
	 * Bluetooth, merged into the lookup filters; set through setBleKeyFilters.
	 */
	private String bleKeyFilters = "";
	/**
	 * Cursor column, taken from the destination field's lookup key, whose value in the current row
	 * selects the entry of bleScannedResults.
	 */
	private String bleKey = "";
	/**
	 * Deep copy of the instance root, taken after the definition is initialized but before
	 * importData replaces the root with saved answers, so it holds the form's own starting values.
	 * getDefaultValue reads from it when a clear-on-retrieve question is reset.
	 */
	TreeElement mTemplateRoot = null;
	/**
	 * Optional third argument of doInBackground; passed to getNewMediaName when a default image is
	 * copied for a cleared image question.
	 */
	private String mFormId = "";
	/**
	 * First argument of doInBackground. Its file name without extension names the shared .formdef,
	 * .formdef_rmb and .inixml files under FORMDEF_PATH, and it is the XML re-parsed when a cached
	 * definition cannot be used.
	 */
	String mFormPath;
	
	private final String t = "FormLoaderTask";
	private static final int MAX_RELEVANT=100;
	/**
	 * Rows feeding the current check-list or POD table. fillCheckListData opens it on the table's
	 * first repeat prompt, reads one row per later prompt at that prompt's multiplicity, and
	 * closes it after the last row; createRepeatSectionN closes whatever is left after its walk.
	 */
	Cursor mCheckListCursor=null;
	
	/**
	 * Maps a repeat child's name to the cursor column that fills it. fillCheckListData rebuilds it
	 * for each table, either from the POD header or from the lookup field list plus the
	 * destination field and its key.
	 */
	Hashtable<String,String> mFieldList=new Hashtable<String,String>();
	/**
	 * Name of the repeat's second child, the lookup destination. AisleCursorWrapper receives it
	 * and answers a column request for this name with the caption sentinel instead of the data
	 * row.
	 */
	String mFirstLookupDataName="";
	/**
	 * Elements that got a value while check-list rows were filled. Cleared at the start of
	 * createRepeatSectionN; triggerFillCheckListQuestions fires triggerables only for references
	 * that resolve to one of these.
	 */
	Vector<TreeElement> populateTreeElement = new Vector<TreeElement>();
	/**
	 * Carries state between successive calls of the hidePages condition. Each page-break question
	 * sets it from its own hide flag, and every question after it, up to the next page break, is
	 * hidden while it is true.
	 */
	private boolean isInHidePage = false;

	/**
	 * path must hold at least two elements, since path[1] is read unconditionally; a third element
	 * sets mFormId. The result is the FormEntryController on success, null when the task was
	 * cancelled or no definition could be rebuilt, and otherwise the Exception or Error that
	 * stopped the load, which onPostExecute passes unchanged to the listener.
	 */
	@Override
	protected Object doInBackground(String... path) {
		mFormPath = path[0];

		String instancePath = path[1];

		if (path.length == 3) {
			mFormId = path[2];
		}

		new ElapseTime("FormLoaderTask");
		FormEntryController fec = null;
		try {
			// Check locked user
			try {
				// The lock check runs only when the flag is on and the network is reachable. A
				// result of 981 ends the load with an Exception whose message is that number; any
				// exception inside the check is printed and loading goes on.
				if (CommonConsts.isCheckLockedUsers
						&& CommonUtils.getInstance().isInternetReady((Activity)this.mStateListener)) {
					int checkAccount = CommonUtils.getInstance().checkAccount(null,
							null, null, false, true, 5000);
					if (checkAccount == 981) {
						return new Exception(String.valueOf(checkAccount));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			FormDef fd = null;
			FormEntryModel fem = null;

			// Blank-form branch, chosen by a null instance path. It first installs the AES key
			// stored for the form path, leaving the current key when none is found. The definition
			// comes from FORMDEF_PATH by form name, so every blank load of the same form shares
			// one cache.
			if (instancePath == null) {
				// no existing saved answers, reading a new, blank form.

				loadSymmetricKeyByPath(mFormPath);
				
				isNewForm = true;
				
				// Form name from the path: for "/sdcard/forms/Inspection.xml", nameStart points
				// after the last slash and extensionStart after the last dot, so the substring is
				// "Inspection". The path needs a dot after its last slash, or substring throws.
				int nameStart = mFormPath.lastIndexOf("/") + 1;
				int extensionStart = mFormPath.lastIndexOf(".") + 1;
				String formId = mFormPath.substring(nameStart, extensionStart - 1);

				File formDefPath = new File(GlobalConstants.FORMDEF_PATH
						+ formId + ".formdef");

				File formRawData = new File(mFormPath);

				if (formDefPath.exists()) {
					// deserializeFormDef returns null only on EOF or other IO errors, so only
					// those reach reInitFormDef here. A null from reInitFormDef ends the load with
					// a null result.
					fd = deserializeFormDef(formDefPath);
					if (fd == null) {
						// build FormDef from XML data
						fd = reInitFormDef(instancePath, formDefPath);
						if (fd == null) {
							return null;
						}
					}
					// The remember file sits beside the cache as "<name>.formdef_rmb", the same
					// name importRemember reads. When absent, it is exported once from a second
					// deserialized copy read with FormDef.bNotCheckVerion set; the finally block
					// clears the flag so later reads are unaffected.
					String rmPath1 = formDefPath.getAbsolutePath()
							+ "_rmb";
					File rbFile = new File(rmPath1);
					if (!rbFile.exists()) {
						try {
							FormDef.bNotCheckVerion = true;
							FormDef fd2 = deserializeFormDef(formDefPath);
							String rmPath = formDefPath.getAbsolutePath()
									+ "_rmb";
							exportRemember(rmPath, fd2, null);
						} finally {
							FormDef.bNotCheckVerion = false;
						}
					} else{
						Log.i("FormLoaderTask", "rememberFile existed:" + rmPath1);
					}
					// With bNew false, the remembered template values are copied into the blank
					// form.
					importRemember(formId, fd, false);
				} else {
					// No cache yet: the form XML is parsed, remembered values are applied, a fresh
					// EvaluationContext is set, the cache is written with serializeFormDef and
					// read back. This branch therefore continues with a deserialized definition,
					// like the cached one. A missing XML file only prints the exception and leaves
					// fd null.
					try {
						fd = XFormUtils
								.getFormFromInputStream(new FileInputStream(
										formRawData));
						if (fd == null) {
							// An empty-message Exception tells the listener that the XML produced
							// no definition.
							return new Exception("");
						}
						importRemember(formId, fd, false);
						fd.setEvaluationContext(new EvaluationContext());

						serializeFormDef(fd, mFormPath);
						formDefPath = new File(GlobalConstants.FORMDEF_PATH
								+ formId + ".formdef");
						fd = deserializeFormDef(formDefPath);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

				// create FormEntryController from formdef
				try {
					// Cancellation is checked after the controller exists and before the costly
					// initialize().
					fem = new FormEntryModel(fd);
					fec = new FormEntryController(fem);
					if (isCancelled()) {
						Log.i("FormLoaderTask", "doInBackground return due to cancelled!");
						return null;
					}
					// Received-field calculations are rewritten before initialize(), so the added
					// receivedText triggerables take part in its trigger passes.
					reGenerateCalculateForReceived(fd, instancePath);
					initialize(fec);
				} catch (Exception ex) {
					// Any failure while initializing from the cache is retried from the XML. The
					// cached initial instance is deleted so initialize() cannot import it, the
					// cache is overwritten by serializeFormDef2, and the same model, cancellation
					// and initialize steps run again. A second failure is returned to the
					// listener.
					Log.e("FormLoaderTask", "Init form def error ! reload from xml");
					try {
						String inixmlFile = GlobalConstants.FORMDEF_PATH
								+ mFormPath.substring(nameStart, extensionStart - 1)
								+ INT_DATA_EXT;
						File file = new File(inixmlFile);
						if (file.exists()) {
							file.delete();
							Log.e("FormLoaderTask", "delete inixml file:"
									+ file.getAbsolutePath());
						}
						fd = XFormUtils
								.getFormFromInputStream(new FileInputStream(
										formRawData));
						if (fd == null) {
							return new Exception("");
						}
						importRemember(formId, fd, false);
						fd.setEvaluationContext(new EvaluationContext());

						serializeFormDef2(fd, formDefPath);
						fd = deserializeFormDef(formDefPath);

						fem = new FormEntryModel(fd);
						fec = new FormEntryController(fem);
						if (isCancelled()) {
							Log.i("FormLoaderTask",
									"doInBackground return due to cancelled!");
							return null;
						}
						reGenerateCalculateForReceived(fd, instancePath);
						initialize(fec);
					} catch (Exception ex1) {
						ex1.printStackTrace();
						return ex1;
					}
				}

				// For a blank form, the triggerables file is looked up beside the form XML path.
				// When none is imported, auto-number questions are prepared by walking the form.
				requestAutoNumberOnDevice(fec, mFormPath);

			} else {
				// loading a partly-filled-in form
				loadSymmetricKeyByPath(instancePath);
				// Saved-record branch, which first installs the key stored for the instance path.
				// Here the definition is cached per record, beside the instance file.
				isBackupForm = instancePath.contains(GlobalConstants.BACKUP_INSTANCES_PATH);
				// Base path without extension: "/x/rec1.xml" gives "/x/rec1" and so the definition
				// "/x/rec1.formdef"; the +1 and -1 cancel out.
				String instanceBasePath = instancePath.substring(0,
						instancePath.lastIndexOf(".") + 1 - 1);
				File formDefPath = new File(instanceBasePath + ".formdef");
				if (formDefPath.exists()) {
					fd = deserializeFormDef(formDefPath);
					// As for blank forms, only EOF and IO errors yield null here and lead to
					// reInitFormDef.
					if (fd == null) {
						fd = reInitFormDef(instancePath, formDefPath);
						if (fd == null) {
							return null;
						}
					}
				} else {

					// Without a per-record cache, a form XML kept beside the instance as
					// "<instance>org" is parsed and cached, and the record is flagged so the local
					// re-trigger branch below runs. If neither file exists, deserializeFormDef of
					// the missing file returns an empty FormDef rather than null.
					if (instancePath != null
							&& new File(instancePath + "org").exists()) {
						Log.e("FormLoaderTask", "Init dispatch form def :" + instancePath
								+ "org");
						File formRawData = new File(instancePath + "org");
						fd = XFormUtils
								.getFormFromInputStream(new FileInputStream(
										formRawData));
						if (fd == null) {
							return new Exception("");
						}
						fd.setEvaluationContext(new EvaluationContext());

						serializeFormDef2(fd, formDefPath);
						CommonUtils.getInstance().setLocalRecordNeedToTrigger(
								(Activity) mStateListener, instancePath, true);
					}

					fd = deserializeFormDef(formDefPath);
				}
				try {
					fem = new FormEntryModel(fd);
					fec = new FormEntryController(fem);

					// The form name is again taken from mFormPath, so remembered values come from
					// the form's shared remember file; bNew true marks this as a restore.
					int num = this.mFormPath.lastIndexOf("/") + 1;
					int numTo = this.mFormPath.lastIndexOf(".") + 1;

					String formId = mFormPath.substring(num, numTo - 1);
					importRemember(formId, fd, true);

					// The activity and initialize(false) come before the snapshot, so
					// mTemplateRoot holds initialized starting values rather than raw template
					// ones.
					fd.appContext = (Activity) mStateListener;
					fd.initialize(false);

					mTemplateRoot = fec.getModel().getForm().getInstance()
							.getRoot().deepCopy(true);

					// Check if the record has been resetTriggerable
					fd.bResetTrg = isResetTriggerable(instancePath);
					importData(instancePath, fec);
				} catch (Exception ex) {
					// load from xml
					Log.e("FormLoaderTask", "Init instance form def error ! reload from xml");
					// Recovery order: re-parse mFormPath when it exists, also copying it beside
					// the instance as "<instance>org" unless its extension already is "xmlorg";
					// otherwise use an existing "org" copy; with neither, the original exception
					// is returned. The rebuilt definition then goes through the same initialize,
					// snapshot and import steps.
					try {
						if (mFormPath != null
								&& new File(mFormPath).exists()) {
							Log.e("FormLoaderTask", "Init instance form def error ! reload from xml :"
									+ mFormPath);
							File formRawData = new File(mFormPath);
							fd = XFormUtils
									.getFormFromInputStream(new FileInputStream(
											formRawData));
							if (fd == null) {
								return new Exception("");
							}
							fd.setEvaluationContext(new EvaluationContext());

							serializeFormDef2(fd, formDefPath);

							// keep a copy of the form xml beside the instance
							if (!mFormPath
									.substring(
											mFormPath.lastIndexOf(".") + 1,
											mFormPath.length())
									.equals("xmlorg"))
								FileUtils.copyFile(
										new File(mFormPath),
										new File(instancePath
												+ "org"));
						}
						else if (instancePath != null
								&& new File(instancePath + "org").exists()) {
							Log.e("FormLoaderTask", "Init instance form def error ! reload from xml :"
									+ instancePath + "org");

							File formRawData = new File(instancePath + "org");
							fd = XFormUtils
									.getFormFromInputStream(new FileInputStream(
											formRawData));
							if (fd == null) {
								return new Exception("");
							}
							fd.setEvaluationContext(new EvaluationContext());

							serializeFormDef2(fd, formDefPath);
						} else {
							// no xml to reload from
							return ex;
						}

						fd = deserializeFormDef(formDefPath);
						fem = new FormEntryModel(fd);
						fec = new FormEntryController(fem);

						fd.appContext = (Activity) mStateListener;
						fd.initialize(false);

						mTemplateRoot = fec.getModel().getForm()
								.getInstance().getRoot().deepCopy(true);
						// Check if the record has been resetTriggerable
						fd.bResetTrg = isResetTriggerable(instancePath);

						importData(instancePath, fec);
					} catch (Exception ex1) {
						ex1.printStackTrace();
						return ex1;
					}
				}

				// Reached by both the normal and the recovery path once the saved answers are in
				// place, before any status-driven adjustment.
				fd.removeConditionLookup();

				// At most one of three re-trigger modes runs, chosen by record flags: a full
				// rebuild, a local pass over all triggerables except fillFirstMatch, or clearing
				// stored signatures. The full mode converts media links to file names, shifts date
				// and time answers by the record's time zone, and fires the triggerables of
				// relevant answered questions. It then rebuilds the triggerable sort order and
				// stamps mobile id and nickname before running every triggerable.
				if (CommonUtils.getInstance().isRecordNeedToTrigger(
						(Activity) this.mStateListener, instancePath)) {

					changeMediaNameAllQuestions(fec);
					changeTimeZoneAllQuestions(fec, instancePath);

					triggerRequiredCondition(fec);

					sortTriggerable(fec);

					Vector<TreeReference> changedPrototypes = new Vector<TreeReference>();
					TreeElement n = fd.getInstance().getRoot();
					fd.countElementChanged(n, changedPrototypes);

					fec.getModel()
							.getForm()
							.setMobileID(
									CommonUtils.getInstance().getMobileID(
											(Context) mStateListener));
					fec.getModel()
							.getForm()
							.setMobileNickname(
									CommonUtils.getInstance()
											.getMobileNickname(
													(Context) mStateListener));

					/*********************** Trigger All Expressions ***********************/
					String[] excludeFunctions = new String[] { "if",
							"fillFirstMatch", "durationHour", "durationMinutes",
							"durationTotalHours", "durationTotalMinutes",
							"scheduleStartDate", "scheduleStartTime",
							"scheduleStartDateTime" };

					// The functions listed above are left out of this full pass, so their values
					// stay as imported; MobileID and variable are then reset through
					// resetNeededFuntions.
					fd.initializeTriggerables(TreeReference.rootRef(), false,
							true, excludeFunctions);
					String[] resetFunctions = new String[] { "MobileID",
							"variable" };
					fd.resetNeededFuntions(resetFunctions);

					/*********************** Remove Not Relevant Answers ***********************/
					CommonUtils.getInstance().mElapseTime
							.start("removeNotRelevantQuestion");
					// The instance is written to "<instance>_tmp" and read back into a freshly
					// deserialized definition and controller, so fd and fec refer to new objects
					// from here on. An exception here is printed and the load continues with
					// whatever fd and fec were assigned by then.
					try {
						XFormSerializingVisitor exporter = new XFormSerializingVisitor();
						ByteArrayPayload payload = (ByteArrayPayload) exporter
								.createSerializedPayload(fec.getModel()
										.getForm().getInstance());

						String paths = instancePath + "_tmp";

						exportXmlFile(payload, paths);
						fd = deserializeFormDef(formDefPath);
						// create FormEntryController from formdef
						fem = new FormEntryModel(fd);
						fec = new FormEntryController(fem);
						fd.appContext = (Activity) mStateListener;
						fd.initialize(false);

						importData(paths, fec);
						fd.removeConditionLookup();
					} catch (Exception e) {
						e.printStackTrace();
					}
					CommonUtils.getInstance().mElapseTime.end();
				} else if (CommonUtils.getInstance()
						.isLocalRecordNeedToTrigger(
								(Activity) this.mStateListener, instancePath)) {
					// Local records flagged for re-trigger run the triggerables with only
					// fillFirstMatch excluded, without the full rebuild.
					String[] excludeFunctions = new String[] { "fillFirstMatch" };
					fd.initializeTriggerables(TreeReference.rootRef(), false,
							false, excludeFunctions);
				} else if (CommonUtils.getInstance()
						.isLocalRecordNeedToClearSignature(
								(Activity) this.mStateListener, instancePath)) {
					// Triggerables are re-initialized only when at least one signature answer was
					// actually cleared.
					if (clearSignatureAllQuestions(fec, instancePath))
						fd.initializeTriggerables(false);
				}

				// Reset on every saved-record load, whichever mode ran above.
				fd.resetNeededFuntions(new String[] { "fillLUDestination" });

				// Order matters: reply-to-sender fills come before the forward flags, and the
				// retrieve flags run after the forward flags. So for a question both touch, the
				// retrieve setting of required and hidden is the one left. Received calculations
				// and auto numbers come last, as for blank forms.
				checkReplytoSender(fec, instancePath);

				checkReadonlyRequiredHideForward(fec, instancePath);

				checkReadonlyRequiredHideClearOnRetrieve(fec, instancePath);

				reGenerateCalculateForReceived(fd, instancePath);

				requestAutoNumberOnDevice(fec, instancePath);
			}

			// Adjust time, date and autostamp answers of the relevant questions
			ElapseTime el2 = new ElapseTime("FormLoaderTask 2");
			CommonUtils.getInstance().getStatusOfRecord((Context) mStateListener, instancePath);

			fem = fec.getModel();

			FormIndex currentFormIndex = fem.getFormIndex();

			// Decides where the speed-mode walk stops: only at indexes the loop below may change.
			// These are answered auto-stamp questions of backup records, "today" or "24:00:00"
			// answers, time and date-time answers without seconds, and geofence questions holding
			// until departure. The parameter names differ from the other conditions, but the third
			// and second arguments reach getChildInstanceRef in the same positions as elsewhere.
			FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
				@Override
				public boolean passed(Vector elementsChanged,
						Vector elementsConditionChanged,
						Vector elementsIndexChanged, FormDef fd) {

					TreeReference ref = fd.getChildInstanceRef(
							elementsIndexChanged, elementsConditionChanged);

					TreeElement element = fd.getInstance().resolveReference(
							ref);

					if (element != null) {
						IAnswerData data = element.getValue();

						// Check if record is created by backup form
						if (isBackupForm && data!=null && element.autoStamp){
							return true;
						}
						
						// today and midnight values need a recheck
						if (data != null
								&& (data.getDisplayText().equals("today") || data
										.getDisplayText().equals("24:00:00")))
							return true;
						else if (data != null
								&& (element.dataType == Constants.DATATYPE_TIME || element.dataType == Constants.DATATYPE_DATE_TIME)
								&& !element.isShowSeconds()) {
							return true;

						} else if (element.isHoldingUntilDepart()) {
							Log.i("FormLoaderTask", "Geofence widget " + element.getName()
									+ element.isHoldingUntilDepart());
							return true;
						}
					}

					return false;
				}
			};

			if (isCancelled()) {
				Log.i("FormLoaderTask", "doInBackground return due to cancelled!!!");
				return null;
			}

			// Lookup tables with encrypted columns are decrypted before the walk and before the
			// form is shown.
			loadEncryptedOrDecryptedLookupTables(fec);

			// The element state listener is attached only for this walk and detached right after
			// it.
			if (mStateListener instanceof FormEntryTabletActivity) {
				fd.formElmStateListener = ((FormEntryTabletActivity) mStateListener).formElmStateListener;
			}

			// Each pass moves to the next index, or the next matching one in speed mode, and
			// adjusts a relevant question. The loop leaves once the index is outside the form; the
			// end-of-form index is evaluated once before the break, but it is not a question.
			while (true) {
				if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
					currentFormIndex = fem.getForm().incrementIndexByCondition(
							currentFormIndex, condition);

				} else {
					currentFormIndex = fem.getForm().incrementIndex(
							currentFormIndex);

				}

				int event = fem.getEvent(currentFormIndex);

				if (event == FormEntryController.EVENT_QUESTION
						&& fem.isIndexRelevant(currentFormIndex)) {

					FormEntryPrompt fep = fem
							.getQuestionPrompt(currentFormIndex);

					int dataType = fep.getDataType();
					// answer is read once, so every check below tests the loaded value, even after
					// an earlier block has saved a new one; when several blocks match, the last
					// saveAnswer wins.
					IAnswerData answer = fep.getAnswerValue();

					// time and timestamp answers without seconds are rounded
					if (answer != null && answer.getValue() instanceof Date
							&& (dataType == Constants.DATATYPE_TIME || dataType == Constants.DATATYPE_DATE_TIME)
							&& !fep.isShowSeconds()) {

						// Seconds are zeroed and the value is rounded with the prompt's minute
						// interval and rounding mode, then saved back with the type matching the
						// question.
						Date date = (Date) answer.getValue();
						date.setSeconds(0);

						date = CommonUtils.getInstance()
								.roundingDateTime(
										fep.getMinuteInterval(),
										fep.getRounding(), date);
						if (dataType == Constants.DATATYPE_TIME) {
							fec.saveAnswer(currentFormIndex,
									new TimeData(date));
						} else {
							fec.saveAnswer(currentFormIndex,
									new DateTimeData(date));
						}
					}

					// A "today" placeholder stored as text becomes the current moment: a plain
					// date for date questions, a rounded date-time, or a rounded time pinned to
					// the base day used for all time values.
					if (answer != null
							&& answer.getDisplayText().equals("today")) {

						Date date = new Date();

						if (dataType == Constants.DATATYPE_DATE
								&& answer instanceof StringData) {

							fec.saveAnswer(currentFormIndex,
									new DateData(date));

						} else if (dataType == Constants.DATATYPE_DATE_TIME
								&& answer instanceof StringData) {
							date = (Date) CommonUtils.getInstance()
									.roundingDateTime(
											fep.getMinuteInterval(),
											fep.getRounding(), date);
							fec.saveAnswer(currentFormIndex,
									new DateTimeData(date));

						} else if (dataType == Constants.DATATYPE_TIME
								&& answer instanceof StringData) {

							// java.util.Date counts years from 1900. So setYear(1970 -
							// DateUtils.YEARSHIFT), together with month 0 and day 1, puts every
							// time answer on one fixed base day, leaving only the clock part to
							// differ.
							date.setYear(1970 - DateUtils.YEARSHIFT);
							date.setMonth(0);
							date.setDate(1);

							date = (Date) CommonUtils.getInstance()
									.roundingDateTime(
											fep.getMinuteInterval(),
											fep.getRounding(), date);
							fec.saveAnswer(currentFormIndex,
									new TimeData(date));

						}

					}

					// Data save here will be for time only

					if (dataType == Constants.DATATYPE_TIME
							&& answer != null
							&& DateUtils.isMidnightText(answer
									.getDisplayText())) {
						// midnight is stored as 00:00 of the following day
						Date date = new Date();
						// Day 2 is one day after the base day of all other times, so this value
						// lies after every other time of day.
						date.setYear(1970 - DateUtils.YEARSHIFT);
						date.setMonth(0);
						date.setDate(2);
						date.setHours(0);
						date.setMinutes(0);
						date.setSeconds(0);

						fec.saveAnswer(currentFormIndex, new TimeData(
								date));
					}

					else if (dataType == Constants.DATATYPE_TIME
							&& answer != null
							&& !DateUtils.isMidnightText(answer
									.getDisplayText())
							&& !answer.getDisplayText().equals("today")) {

						// Other time answers are re-pinned to the base day and rounded again,
						// overwriting any save made by the rounding block above.
						Date date = (Date) answer.getValue();
						date.setYear(1970 - DateUtils.YEARSHIFT);
						date.setMonth(0);
						date.setDate(1);

						date = CommonUtils.getInstance()
								.roundingDateTime(
										fep.getMinuteInterval(),
										fep.getRounding(), date);
						fec.saveAnswer(currentFormIndex, new TimeData(
								date));

					}

					// Runs after all other saves, so a cleared auto-stamp stays empty.
					if (needToClearAutoStamp(fep)) {
						fec.saveAnswer(currentFormIndex, null);
					}

					// dispatched records keep their geofence-holding questions in the database
					if (instancePath != null
							&& instancePath
									.contains(GlobalConstants.DISPATCH_PATH)) {

						if (fep.isHoldingUntilDepart()) {
							Log.i("FormLoaderTask",
									"Geofence widget " + fep.getDataName());

							// A new adapter is opened and closed for each such question; any
							// exception is swallowed and the walk continues.
							String dfElmId = fep.getDataName();
							String recordKey = CommonUtils.getInstance()
									.getRecordKey(instancePath);
							Context ctx = (Context) mStateListener;
							try {
								FileDbAdapter fda = new FileDbAdapter(ctx);
								fda.open();
								fda.updateDispatchedGeofence(dfElmId,
										recordKey,
										fep.isHoldingUntilDepart(),
										fep.sendDispatchAfter());
								fda.close();
							} catch (Exception e) {
								e.toString();
							}

						}
					}

				}

				// exit this loop when we leave the form
				if (!currentFormIndex.isInForm()) {
					break;
				}
			}
			// Detached so that triggers fired after this load do not reach the listener through
			// the definition.
			fd.formElmStateListener = null;

			// The controller is handed back positioned at the beginning. Pages hidden in mobile
			// then hide their questions before entry starts.
			fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			hidePages(fec);
			el2.end();
		} catch (Exception ex) {
			ex.printStackTrace();
			return ex;
		} catch (OutOfMemoryError ex) {
			Log.i("FormLoaderTask", "doInBackground OutOfMemoryError");
			return ex;
		} catch (StackOverflowError ex) {
			ex.printStackTrace();
			Log.i("FormLoaderTask", "doInBackground StackOverflowError");
			return ex;
		}

		els.end();

		return fec;
	}

	/**
	 * Exports the instance data as the current template
	 * 
	 * @param filePath
	 *            file to write the template to
	 * @param fd
	 *            form definition holding the instance data
	 * @param evt
	 *            optional, specify using instance data based on given event
	 * @return if export is successful
	 */
	public static boolean exportRemember(String filePath, FormDef fd, TreeElement evt) {
		// The result stays false unless the write completes. An empty payload, an IOException
		// while writing, or any exception while reading the payload each leave it false.
		boolean bRet = false;

		try {
		    CommonUtils.getInstance().mElapseTime.start("exportRemember");
			Log.i("FormLoaderTask", "exportRemember START path:" + filePath);

			XFormSerializingVisitor serializer = new XFormSerializingVisitor();

			// The template payload is serialized in memory, read into a byte array of the reported
			// length with one read call, and written either encrypted through EncryptionUtils or
			// as UTF-8 text.
			ByteArrayPayload payload = (ByteArrayPayload) serializer.createSerializedTemplatePayload(fd.getInstance(), evt);

			InputStream of = payload.getPayloadStream();
			int len = (int) payload.getLength();
			byte[] data = new byte[len];
			int read = of.read(data, 0, len);

			if (read > 0) {
			    BufferedWriter bw;
			  
                try {
			    	if (EncryptionUtils.ENABLED) {			    		
			    		EncryptionUtils.getInstance().encryptFile(data, filePath);
			    	} else {
					    bw = new BufferedWriter(new FileWriter(filePath));
					    bw.write(new String(data, "UTF-8"));
					    bw.flush();
					    bw.close();
			    	}
			    	bRet = true;
                } catch (IOException e) {
                    Log.e("FormLoaderTask", "exportRemember Error writing XML file");
                    e.printStackTrace();
                }
			            
		    }
		} catch (Exception e) {
            Log.e("FormLoaderTask", "exportRemember Error reading from payload data stream");
            e.printStackTrace();

		}

	    CommonUtils.getInstance().mElapseTime.end();

	    Log.i("FormLoaderTask", "exportRemember END ret:" + bRet);

		return bRet;
	}
	
	/**
	 * Fills in the data using the saved instance data
	 * 
	 * @param fp
	 *            form name the saved instance file is derived from
	 * @param fd
	 *            form definition to fill
	 * @param bNew
	 *            new data vs. restore data
	 */
	private void importRemember(String fp, FormDef fd, boolean bNew) {
		Log.i("FormLoaderTask", "importRemember filename:" + fp);
	    CommonUtils.getInstance().mElapseTime.start("importRemember");

		try {
			if (fd == null || fd.getInstance() != null) {
				
				
				// "<name>.formdef_rmb" under FORMDEF_PATH, the name doInBackground gives the file
				// it writes with exportRemember.
				File file = new File(GlobalConstants.FORMDEF_PATH + fp + ".formdef_rmb");
				if (file.exists()) {
					// set the current locale to the default locale from the
					// form def
					if (fd.getLocalizer() != null && fd.getLocalizer().getLocale() == null) {
						fd.getLocalizer().setToDefault();
					}
	
					// This model and controller serve only to reach the instance root; nothing
					// else is done with them.
					FormEntryModel m = new FormEntryModel(fd);
					FormEntryController c = new FormEntryController(m);
					
					 byte[] fileBytes;
					
					String formdef = GlobalConstants.FORMDEF_PATH + fp +".formdef_rmb";
					if (EncryptionUtils.ENABLED) {						
						fileBytes = (byte[]) EncryptionUtils.getInstance().decryptFile(formdef);
					} else {
						fileBytes = FileUtils.getFileAsBytes(new File(formdef));
				    }
					
					if (fileBytes == null) {
						Log.e("FormLoaderTask", "importRemember exit due to fileBytes null");
						return;
					}
					
					TreeElement templateRoot = XFormParser.restoreDataModel(fileBytes, null).getRoot();
	
					// Values are copied only when the remembered root has the same name and the
					// default multiplicity, a weak check that the file belongs to this form.
					TreeElement current = c.getModel().getForm().getInstance().getRoot();
					// is templateRoot equal to the current one?
					if (templateRoot.getName().equals(current.getName()) && templateRoot.getMult() == TreeReference.DEFAULT_MUTLIPLICITY) {
						// Populate the current model with the data from the old
						// one.
						current.populateRemember(templateRoot, c.getModel().getForm(), bNew);
					} else {
						Log.e("FormLoaderTask", "importRemember Saved form instance does not match template form definition");
					}
				} else {
					Log.e("FormLoaderTask", "importRemember file not exist: " + file.getAbsolutePath());
				}

			} else {
				Log.e("FormLoaderTask", "importRemember exit due to fd.getInstance():" + fd.getInstance());
				return;
			}
		} catch (Error e) {
            // Errors are only printed. Other exceptions also log the remember file's contents and
            // delete it, so the next blank load of this form exports a fresh one.
            e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
            final File file = new File(GlobalConstants.FORMDEF_PATH + fp +".formdef_rmb");
			if (file.exists()) {
				Log.e("FormLoaderTask", "importRemember :" + new String(FileUtils.getFileAsBytes(new File(file.getAbsolutePath()))));
				file.delete();
				Log.e("FormLoaderTask", "importRemember delete file:" + file.getAbsolutePath());
			}
        }

	    CommonUtils.getInstance().mElapseTime.end();
	}
	
	/**
	 * Steps through every event from the beginning and, at each question, fires and then
	 * initializes the triggerables of its reference; the original index is restored afterwards.
	 * Errors during the walk are printed and end it early. Called after createRepeatSection has
	 * filled a check-list.
	 */
	private void triggerAllQuestions(FormEntryController c)  
    {
		Log.i("FormLoaderTask", "triggerAllQuestions");

        FormEntryModel m = c.getModel();

        FormIndex currFormIndex = m.getFormIndex();

        try {
            /* start from the beginning of the form */
            c.jumpToIndex(FormIndex.createBeginningOfFormIndex());

            /* advance the current view toward the end */
    		c.stepToNextEvent();
            while (m.getEvent() != FormEntryController.EVENT_END_OF_FORM)
    	    { 	    
    		    if (m.getEvent() == FormEntryController.EVENT_QUESTION){
        		    m.getForm().triggerTriggerables(m.getFormIndex().getReference());
    		        m.getForm().initializeTriggerables(m.getFormIndex().getReference());
    		    }

                c.stepToNextEvent();
    	    }
        } catch (OutOfMemoryError e) {
        	Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
        	e.printStackTrace();
        	Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

	    /* return current view to the same place */
	    c.jumpToIndex(currFormIndex);
    }

	/**
	 * Fires triggerables for every element recorded in populateTreeElement, so calculations that
	 * depend on filled check-list cells are updated once, after all rows exist.
	 */
	private void triggerFillCheckListQuestions(FormEntryController c)
    {
		ElapseTime timer = new ElapseTime("triggerFillCheckListQuestions");
		Log.i("FormLoaderTask", "triggerFillCheckListQuestions populateTreeElement.size(); " + populateTreeElement.size());

        final FormEntryModel m = c.getModel();

        FormIndex currFormIndex = m.getFormIndex();

        try {
            // The speed branch does its work inside the condition, which never stops, so one
            // incrementIndexByCondition call walks from the index current at entry to the end of
            // the form; groups are passed over.
            if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
                // walks the whole form (never stops) and fires the triggerables of the filled questions
                FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
                    @Override
                    public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef fd) {
                        int last = indexes.size() - 1;
                        if (last != -1 && !(elements.elementAt(last) instanceof GroupDef)) {
                            TreeReference childRef = fd.getChildInstanceRef(elements, multiplicities);
                            TreeElement element = fd.getInstance().resolveReference(childRef);
                            if (element != null && populateTreeElement.contains(element)) {
                                m.getForm().triggerTriggerables(childRef);
                            }
                        }
                        return false;
                    }
                };
                m.getForm().incrementIndexByCondition(currFormIndex, condition);
            } else {
                /* start from the beginning of the form */
                c.jumpToIndex(FormIndex.createBeginningOfFormIndex());

                // The step branch starts at the beginning and resolves every event. An event with
                // no element gives null, which contains() does not match.
                c.stepToNextEvent();
                while (m.getEvent() != FormEntryController.EVENT_END_OF_FORM)
                {
                    TreeReference childRef = m.getForm().getChildInstanceRef(m.getFormIndex());
                    TreeElement element = m.getForm().getInstance().resolveReference(childRef);
                    if (populateTreeElement.contains(element)) {
                        Log.i("FormLoaderTask", "triggerFillCheckListQuestions triggerTriggerables name: " + element.getName());
                        m.getForm().triggerTriggerables(childRef);
                    }

                    c.stepToNextEvent();
                }
            }
        } catch (OutOfMemoryError e) {
        	Log.i("FormLoaderTask", "triggerFillCheckListQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
        	e.printStackTrace();
        	Log.i("FormLoaderTask", "triggerFillCheckListQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

	    /* return current view to the same place */
	    c.jumpToIndex(currFormIndex);
	    timer.end();
    }

	/**
	 * Same as the four-argument form, with no variable-count refresh and no table list.
	 */
	public void createRepeatSectionN(FormEntryController c, boolean bNew) {
		createRepeatSectionN(c, bNew, false, null);
	}

	/**
	 * Creates missing repeat instances. Each check-list or POD visit fills one row at the prompt's
	 * multiplicity, and since the walk goes on past the new instance, that repeat's next prompt
	 * takes the next row until rows run out. Plain tables get a first instance, or autonumbered
	 * ones when refreshing; other repeats get a first instance or a variable-count refresh.
	 * Afterwards the cursor is closed, the index restored, and triggers fired for filled cells
	 * when an existing record was filled.
	 */
	public void createRepeatSectionN(FormEntryController c, boolean bNew, boolean bVariableCountRefresh,
			Vector<TreeReference> variableRepeatCountTableList)
    {
		Log.i("FormLoaderTask", "createRepeatSectionN [not check relevant] bNew:" + bNew
				+ ", variableRepeatCountTableList:" + variableRepeatCountTableList
				+ ", bVariableCountRefresh:" + bVariableCountRefresh);

		populateTreeElement.clear();

        FormEntryModel m = c.getModel();

        FormIndex currFormIndex = m.getFormIndex();

        // generic references of the table groups a repeat may be created for
        Vector<String> createdRefs = new Vector<String>();
        boolean bFilledCheckList = false;

        try {
            // stops on repeats that have no instance yet
            FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
                @Override
                public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef fd) {
                    int last = indexes.size() - 1;
                    if (last >= 0 && elements.elementAt(last) instanceof GroupDef
                            && ((GroupDef) elements.elementAt(last)).getRepeat()) {
                        TreeReference childRef = fd.getChildInstanceRef(elements, multiplicities);
                        if (fd.getInstance().resolveReference(childRef) == null) {
                            return true;
                        }
                    }
                    return false;
                }
            };

            // In speed mode the walk skips everything except repeat prompts whose instance
            // reference does not resolve yet.
            FormIndex fi = m.getFormIndex();
            do {
                fi = CommonConsts.IMPROVED_SPEED_MODE_FLAG
                        ? m.getForm().incrementIndexByCondition(fi, condition)
                        : m.getForm().incrementIndex(fi);
                // The caption is read for every index; its multiplicity tells whether the repeat
                // already has instances.
                FormEntryCaption caption = m.getCaptionPrompt(fi);

                if (m.getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
                        Log.i("FormLoaderTask", "createRepeatSectionN: " + caption.getLongText() + ", ref: " + fi.getReference());
                    }

                    if (CommonUtils.getInstance().isTableGroup(m, fi)) {
                        if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
                            Log.i("FormLoaderTask", "createRepeatSectionN: isTableGroup");
                        }

                        if (CommonUtils.getInstance().isLUFacings(m, fi)) {
                            Log.i("FormLoaderTask", "createRepeatSectionN 2: " + caption.getLongText());
                            // Facings tables are filled only for existing records (bNew false),
                            // and the fill result decides whether triggers run afterwards.
                            if (!bNew) {
                                bFilledCheckList = fillCheckListData(c, fi);
                            }
                        } else if (!CommonUtils.getInstance().isUseCheckList(m, fi)
                                && !CommonUtils.getInstance().isPOD(m, fi)) {
                            if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
                                Log.i("FormLoaderTask", "createRepeatSectionN: NOT isUseCheckList ref:" + fi.getReference()
                                        + ", multi:" + caption.getMultiplicity());
                            }

                            String genericRef = fi.getReference().genericize().toString();
                            // A table's generic reference is recorded when the table has no
                            // instance yet or variable counts are being refreshed. Once recorded,
                            // later prompts of the same table also pass the contains check below.
                            if (!createdRefs.contains(genericRef) && (caption.getMultiplicity() == 0 || bVariableCountRefresh)) {
                                createdRefs.add(genericRef);
                            }

                            if (c.getModel().isIndexRelevant(fi) && m.canCreateModelIfNecessary(fi)
                                    && createdRefs.contains(genericRef)) {
                                TreeElement element;
                                // During a refresh, variable-count repeats use autonumbered
                                // instances, whether the repeat itself or its parent is
                                // variable-count; otherwise newRepeatN is used.
                                if (bVariableCountRefresh
                                        && (CommonUtils.getInstance().isVariableCountRepeat(m, fi.getReference().getParentRef())
                                        || CommonUtils.getInstance().isVariableCountRepeat(m, fi))) {
                                    element = c.newRepeatWithAutoNumber(fi);
                                } else {
                                    element = c.newRepeatN(fi);
                                }
                                c.getModel().getForm().triggerAllChildInNew(element);
                                Log.i("FormLoaderTask", "createRepeatSectionN 3:  newRepeat " + fi.getReference());

                                // Existing records pass two extra true flags to fillDefaultLookup;
                                // new forms use the short form.
                                if (!bNew) {
                                    LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi, true, true);
                                } else {
                                    LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi);
                                }
                            }
                        } else {
                            Log.i("FormLoaderTask", "createRepeatSectionN: isUseCheckList || isPOD");
                            if (c.getModel().isIndexRelevant(fi)) {
                                Log.i("FormLoaderTask", "createRepeatSectionN 1: " + caption.getLongText());
                                boolean bFilled = fillCheckListData(c, fi);
                                Log.i("FormLoaderTask", "createRepeatSectionN 1: tmpCheck 2: " + bFilled);
                                // A fill on a new form does not set bFilledCheckList, so
                                // triggerFillCheckListQuestions runs only for existing records.
                                if (!bNew && bFilled) {
                                    bFilledCheckList = true;
                                }
                            } else {
                                Log.i("FormLoaderTask", "createRepeatSectionN 1: not create due to relevant FALSE");
                            }
                        }
                    } else if (c.getModel().isIndexRelevant(fi)) {
                        // With no list, every variable-count repeat counts as related. With a
                        // list, a listed reference relates when it has the same generic form and
                        // parent, when it is a parent of the prompt, or when it is already generic
                        // and so stands for any instance. Each created reference is appended, so
                        // later prompts of the same repeat match the first rule.
                        if (bVariableCountRefresh && CommonUtils.getInstance().isVariableCountRepeat(m, fi)) {
                            // without a list every variable count repeat is refreshed
                            boolean isRelated = true;
                            if (variableRepeatCountTableList != null) {
                                Log.i("FormLoaderTask", "createRepeatSectionN 5: fi.getReference():" + fi.getReference());
                                isRelated = false;
                                for (TreeReference ref : variableRepeatCountTableList) {
                                    Log.i("FormLoaderTask", "createRepeatSectionN 5: ref:" + ref
                                            + ", ref.isParentOf(fi.getReference():"
                                            + ref.isParentOf(fi.getReference(), true));
                                    if ((ref.genericize().equals(fi.getReference().genericize())
                                            && ref.getParentRef().equals(fi.getReference().getParentRef()))
                                            || ref.isParentOf(fi.getReference(), true)
                                            || ref.genericize().equals(ref)) {
                                        isRelated = true;
                                        break;
                                    }
                                }
                            }
                            Log.i("FormLoaderTask", "createRepeatSectionN 5: isRelated: " + isRelated);

                            if (isRelated && m.canCreateModelIfNecessary(fi)) {
                                TreeElement element = c.newRepeatWithAutoNumber(fi);
                                if (variableRepeatCountTableList != null) {
                                    variableRepeatCountTableList.add(fi.getReference());
                                }
                                c.getModel().getForm().triggerAllChildInNew(element);
                                Log.i("FormLoaderTask", "createRepeatSectionN 5:  newRepeat " + caption.getLongText());

                                if (!bNew) {
                                    LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi, true, true);
                                } else {
                                    LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi);
                                }
                            }
                        } else if (m.canCreateModelIfNecessary(fi) && caption.getMultiplicity() == 0
                                && !CommonUtils.getInstance().isVariableCountRepeat(m, fi)) {
                            // Other relevant non-table repeats get only their first instance, and
                            // variable-count ones are never created here.
                            TreeElement element = c.newRepeatN(fi);
                            c.getModel().getForm().triggerAllChildInNew(element);
                            LookupUtils.getInstance().fillDefaultLookup((Activity) mStateListener, c, fi);
                            Log.i("FormLoaderTask", "createRepeatSectionN 4:  newRepeat " + caption.getLongText());
                        }
                    } else if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
                        Log.i("FormLoaderTask", "createRepeatSectionN 4: not create due to relevant FALSE");
                    }
                }
            } while (fi.isInForm());
        } catch (OutOfMemoryError e) {
        	Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
        	e.printStackTrace();
        	Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closes a cursor left open when a table's last row was not reached.
        Cursor cursor = mCheckListCursor;
        if (cursor != null) {
            cursor.close();
        }

	    /* return current view to the same place */
	    c.jumpToIndex(currFormIndex);

        // Triggers run after the index is restored, so they see the complete set of filled rows.
        if (bFilledCheckList) {
            triggerFillCheckListQuestions(c);
        }
        Log.i("FormLoaderTask", "createRepeatSectionN END");
    }

	/**
	 * Step-by-step walk that creates missing repeats. Table groups are filled from check-lists, or
	 * get a new repeat when allowed; other repeats get a first instance only for new forms. When
	 * any check-list was filled, every question's triggerables then run through
	 * triggerAllQuestions.
	 */
	public void createRepeatSection(FormEntryController c, boolean bNew)
    {
		Log.i("FormLoaderTask", "createRepeatSection");

        FormEntryModel m = c.getModel();

        FormIndex currFormIndex = m.getFormIndex();

        boolean bCheckList = false;

        try {
            /* start from the beginning of the form */
            c.jumpToIndex(FormIndex.createBeginningOfFormIndex());

    		c.stepToNextEvent();
            while (m.getEvent() != FormEntryController.EVENT_END_OF_FORM)
    	    {
                FormIndex fi = m.getFormIndex();
                FormEntryCaption caption = m.getCaptionPrompt(fi);

    		    if (m.getEvent() == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    if (CommonUtils.getInstance().isTableGroup(m, fi)) {
                        if (CommonUtils.getInstance().isUseCheckList(m, fi)) {
                            fillCheckListData(c, fi);
                            bCheckList = true;
                        } else if (m.canCreateModelIfNecessary(fi)) {
                            c.newRepeat(fi);
                        }
                    } else if (bNew && m.canCreateModelIfNecessary(fi) && caption.getMultiplicity() == 0) {
                        c.newRepeat(fi);
                    }
    		    }

                c.stepToNextEvent();
    	    }
        } catch (OutOfMemoryError e) {
        	Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
        } catch (StackOverflowError e) {
        	e.printStackTrace();
        	Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Cursor cursor = mCheckListCursor;
        if (cursor != null) {
            cursor.close();
        }

	    /* return current view to the same place */
	    c.jumpToIndex(currFormIndex);

        if (bCheckList) {
            triggerAllQuestions(c);
        }
    }

    /**
     * Fills or creates one instance of the table repeat at index and reports whether one was
     * created. The first prompt of a table (multiplicity 0) opens mCheckListCursor; later prompts
     * reuse it and read the row equal to their multiplicity, and the cursor is closed after its
     * last row. Failures are printed, and the flag is returned as far as it got.
     */
    private boolean fillCheckListData(FormEntryController fc, FormIndex index) {
        // The outer catch hands any Throwable that escapes the inner handlers to rethrow$, which
        // throws it unchanged without a checked declaration.
        try {
            boolean bNeedToTrigger = false;
            try {
                FormEntryModel formEntryModel = fc.getModel();
                FormEntryCaption fep = formEntryModel.getCaptionPrompt(index);
                TreeReference treeref = formEntryModel.getForm().getChildInstanceRef(index);
                // The template node, not an instance, carries the table's settings (POD, sort,
                // duplicates), and its children list the columns.
                TreeElement node = formEntryModel.getForm().getInstance().getTemplatePath(treeref);

                boolean bPod = node.isPOD();
                String sortType = node.getSortType();
                boolean bShowDuplication = node.isShowDuplicateValue();
                FileDbAdapter dba = null;
                if(bPod){
                    if (fep.getMultiplicity() == 0) {
                        Context context = (Context)mStateListener;
                        TreeElement mobilekeyNode = null;
                        String mobileKey ="";

                        Vector choices;
                        // The root's "mobilekey" value selects the mobile number whose manifest
                        // table feeds the POD rows; a missing or empty key passes "" to
                        // getMobileNoByKey.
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
                        // Rows are keyed by an "ID" column when the table has one, otherwise by
                        // "_id".
                        String colUniqueId = "_id";
                        if (dba.isColumnsExist(lookupTable, new String[]{"ID"})){
                            colUniqueId = "ID";
                        } else {
                            Log.e("FormLoaderTask", "fillCheckListData POD column ID not existed, use _id instead");
                        }

                        try {
                            // sNumRow, 5000, is passed to the adapter as text, together with the
                            // key column, sort type and duplicate setting.
                            String sNumRow = "5000";
                            Log.i("FormLoaderTask", "fillCheckListData: maxRow: " + sNumRow);
                            if (dba.isTableExists(lookupTable)) {
                                mCheckListCursor = dba.getTableCheckListCursor(lookupTable,
                                        null, colUniqueId, sNumRow, true, sortType, bShowDuplication);
                                mFieldList.clear();
                                // map the POD column headers to the repeat's children
                                List arrDBColName = Arrays.asList(mCheckListCursor.getColumnNames());
                                // Header names are uppercased and split on commas, and a name's
                                // position in the header is used as a position among the cursor's
                                // columns, so the two must line up. Example: header "ID,ITEM,QTY"
                                // and a child named "item" map to the cursor column at position 1.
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
                                // A sort column that maps to a cursor column reopens the rows
                                // through getLookupAllCursor, in ascending order of that column;
                                // otherwise the first cursor stays.
                                String sortColumn = node.getSortColumn();
                                if (sortColumn != null && !sortColumn.equals("")) {
                                    String sortField = mFieldList.get(sortColumn);
                                    if (sortField != null) {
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
                        dba.closeReadOnly();
                    }
                } else if (node.getChildAt(1) != null) {
                    TreeElement destFieldNode = node.getChildAt(1);

                    destFieldNode.isLEBluetooth();
                    boolean bIsSort = destFieldNode.isSortLookupList();

                    if ((destFieldNode.getLookup() != null) && (destFieldNode.getLookup().lookupField != null)
                            && fep.getMultiplicity() == 0)
                    {
                        // Only the first of several comma-separated lookup fields serves as the
                        // key column.
                        String lookupKey = destFieldNode.getLookup().lookupField.split(",")[0];
                        String lookupTable = destFieldNode.getLookup().lookupTable;
                        if(CommonConsts.IMPROVED_SPEED_MODE_FLAG && mStateListener instanceof Context){
                            // save form path to lookup table.
                            CommonUtils.getInstance().setFormPathByLookupTable((Context)mStateListener, lookupTable, mFormPath);
                        }

                        mFieldList.clear();
                        // Field list entries have the form "question=column". Example:
                        // "/data/t/item=ITEM_NAME,/data/t/qty=QTY" yields item→ITEM_NAME and
                        // qty→QTY. Only the last path segment before "=" is kept, and entries
                        // without "=" are skipped.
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

                        // The destination field itself is filled from the key column, and its name
                        // becomes mFirstLookupDataName.
                        mFieldList.put(destFieldNode.getName(), lookupKey);
                        mFirstLookupDataName = destFieldNode.getName();

                        if (mFieldList.size() > 0){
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
                                    // The aisle value is HTML-decoded and doubled single quotes
                                    // are collapsed before it filters rows.
                                    aisleValue = Html.fromHtml(aisleValue).toString().replace("''", "'");
                                    Log.i("FormLoaderTask", "fillCheckListData storeId: " + storeIdValue + ", aisleValue: " + aisleValue);

                                    Cursor cursor = dba.getFacingsLookupData(lookupTable, lookupKey, storeIdValue,
                                            destFieldNode.getLookup().aisleColumn, aisleValue, null, 200,
                                            bIsSort, sortType);
                                    // The facings query result is wrapped so that each fill
                                    // position is one visible column of the matching aisle row
                                    // rather than a database row.
                                    mCheckListCursor = new AisleCursorWrapper(cursor, lookupTable, lookupKey,
                                            destFieldNode.getLookup().aisleColumn, aisleValue,
                                            node.isHideRow(), node.getHideRowValue(), mFirstLookupDataName);
                                } else if (!destFieldNode.isUseDispOnly()) {
                                    Hashtable<String,String> datasourceFilters = null;
                                    Constraint cons = destFieldNode.getLookup().lookupCond;
                                    if(cons!=null){
                                        // The lookup condition is evaluated in constraint mode at
                                        // the destination field with an empty candidate. evalRaw
                                        // returns the filter table, and the retrieved-condition
                                        // entry is removed from it before the query.
                                        EvaluationContext ec = new EvaluationContext(formEntryModel.getForm().exprEvalContext,destFieldNode.getRef());
                                        ec.isConstraint=true; // we want relative references to be to the constraint.
                                        ec.candidateValue = new StringData("");
                                        datasourceFilters = (Hashtable<String,String>)cons.constraint.evalRaw(formEntryModel.getForm().getInstance(),ec);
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
                                    if (destFieldNode.isUseDispOnly()){
                                        Log.i("FormLoaderTask", "fillCheckListData: no fill data due to: isUseDispOnly: " + destFieldNode.isUseDispOnly());
                                    } else {
                                        // maxRow starts at 200 and is raised to the repeat_count
                                        // answer when that is larger: a count of 350 gives "350",
                                        // a count of 120 keeps "200". The table must have a
                                        // "repeat_count" child.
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
                // Nothing is filled when there is no cursor, it is empty, or all its rows are
                // used. With 3 rows, prompts at multiplicity 0, 1 and 2 fill rows 0 to 2, and at 3
                // no instance is created, so the walk can move on.
                if (mCheckListCursor == null
                        || mCheckListCursor.getCount() <= 0
                        || fep.getMultiplicity() >= mCheckListCursor.getCount())
                {
                    // With no rows at all, a single blank instance is still created at
                    // multiplicity 0. Each child gets TableRowCount 0, limited lookups lose
                    // answers not on their list, and POD status children get the codes below for
                    // the "inter form" data source or the "none" source with the "button" method.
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
                                if (oValue != null && oValue.getValue().toString() != "" && promptChild.isLimitToList()) {
                                    // user answer exist in list won't be clean, otherwise will be cleared.
                                    if (!LookupUtils.getInstance().isSelectedOnList((Activity) mStateListener, promptChild, oValue.getValue().toString(), -1)) {
                                        myChild.setValue(null);
                                    }
                                }
                            }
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
                    // For POD tables the instance is created first and its children are filled
                    // directly. For other tables child starts as the template node: the first
                    // mapped child's value is written into the template, the instance is created
                    // from it, and child then points at that instance for the remaining columns.
                    TreeElement child = node;
                    // set once the repeat that receives the row has been created
                    boolean bNewRepeat = false;
                    if (bPod){
                        child = fc.newRepeatN(index);
                        bNewRepeat = true;
                    }
                    bNeedToTrigger = true;
                    mCheckListCursor.moveToPosition(fep.getMultiplicity());

                    for(int i=0;i<child.getNumChildren();i++) {
                        // From the third child on, filling stops when the destination child is
                        // marked no-fill, so only the first two children get row values.
                        if ((i > 1) && (child.getChildAt(1).bNoFillDestination)) {
                            Log.i("FormLoaderTask", "fillCheckListData: no fill destination due to: child.bNoFillDestination: " + child.getChildAt(1).bNoFillDestination);
                            break;
                        }
                        TreeElement myChild = child.getChildAt(i);
                        IAnswerData mValue = null;

                        if (bPod && myChild.getName().contains("__AutoID")){
                            // keep the auto id value
                        } else if (bPod && myChild.getName().contains("__Status")){
                            // POD status children are set before their column is read, so a mapped
                            // column value can still replace the code.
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
                            // Facings rows read the destination child (position 1) through
                            // mFirstLookupDataName, which the wrapper maps to its caption, and
                            // other children from their mapped column.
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
                                    // With a search-underlying destination the plain part is used,
                                    // otherwise the encoded part; a plain part containing "@"
                                    // keeps the whole cell. Example: "A12$$Apples" gives "A12" or
                                    // "Apples".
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

                                    // HTML line breaks, escaped or not, become newlines before
                                    // parsing.
                                    ansStr = replaceBRTagWithOther(ansStr,"\n");
                                    // The type numbers tested here are ElroVex data type
                                    // constants. A value that fails to parse leaves mValue null,
                                    // and the field is then cleared. A NumberFormatException is
                                    // caught below and also clears the value.
                                    if (myChild.dataType == Constants.DATATYPE_DECIMAL) {
                                        BigDecimal bigDecimalData = new BigDecimal(ansStr);
                                        mValue = new BigDecimalData(bigDecimalData);
                                    }
                                    else if (myChild.dataType == Constants.DATATYPE_INTEGER || myChild.dataType == Constants.DATATYPE_COUNTER) {
                                        // POD integers go through BigDecimal, so "3.0" becomes 3.
                                        // Other tables use Long.parseLong, where "3.0" throws and
                                        // the caught NumberFormatException clears the value.
                                        if (!bPod) {
                                            mValue = new LongData(Long.parseLong(ansStr));
                                        } else {
                                            mValue = new LongData(new BigDecimal(ansStr).longValue());
                                        }
                                    }
                                    else if (myChild.dataType == Constants.DATATYPE_DATE) {
                                        // Date cells are parsed only when they contain "/"; any
                                        // other text leaves mValue null and clears the field.
                                        if (ansStr.contains("/")) {
                                            Date date = DateUtils.parseDateTimeN(ansStr.trim());
                                            if (date != null) {
                                                mValue = new DateData(date);
                                            }
                                        }
                                    }
                                    else if (myChild.dataType == Constants.DATATYPE_DATE_TIME) {
                                        // Retrieved records parse with the account's date-time
                                        // format, with the English locale when the display is not
                                        // military or the format includes a time zone.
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
                                    else if (myChild.dataType == Constants.DATATYPE_TIME) {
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
                                                    // Everything up to the first space is dropped:
                                                    // "MM/DD/YYYY 09:30" becomes "09:30".
                                                    ansStr = ansStr.substring(ansStr.indexOf(" ") + 1);
                                                }
                                                Date date = format.parse(ansStr.trim());
                                                // With a time zone in the format, the parsed value
                                                // is corrected against the text through
                                                // DateUtils.correct1970Date.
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
                                    else if (myChild.dataType != Constants.DATATYPE_CHOICE) {
                                        mValue = new StringData(ansStr);
                                    }
                                    else {
                                        // Choice cells are parsed, then checked case-insensitively
                                        // against the question's choices: by value for
                                        // search-underlying destinations, otherwise by caption,
                                        // where a choice without a caption is accepted at once.
                                        // The matching choice's value replaces the parsed
                                        // selection; without a match the answer is cleared.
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
                                                if (selectChoices.get(j).getCaption() == null) {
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
                                fc.getModel().getForm().triggerAllChildInNew(child);

                                myChild.setValue(oValue);
                                // Position 1 is written again on the new instance after its
                                // triggers ran, so the destination keeps the row value.
                                if (i==1){
                                    // protect destination field from wrong values
                                    myChild = child.getChildAt(i);
                                    myChild.setValue(mValue);
                                    Log.i("FormLoaderTask", "fillCheckListData setvalue for new child:  " + myChild.getName() + "=" + ansStr);
                                }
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
                                // The row's key column value picks the scanned entry, and a
                                // missing or non-matching entry sets the child to null. Values of
                                // data types 5 and 6, the codes labelled time and date-time in
                                // changeTimeZoneAllQuestions, are rounded with the child's
                                // interval.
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
                            // The speed branch checks the element directly and skips the
                            // destination child of a check-list table; the other branch resolves
                            // the question prompt first.
                            if (myChild.getLookup() != null && myChild.getLookup().lookupField != null
                                    && (myChild.getParent() == null
                                    || myChild.getParent().getChildAt(1) != myChild
                                    || myChild.getParent().dataType != Constants.DATATYPE_TABLE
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
                            // Elements given today's value are recorded, so their triggerables
                            // fire later with the other filled cells.
                            boolean bToday = false;
                            if (myChild.dataType == Constants.DATATYPE_DATE) {
                                myChild.setAnswer(new DateData(new Date()));
                                Log.i("FormLoaderTask", "fillCheckListData " + myChild.getName() + " today-->" + myChild.getValue().getDisplayText().toString());
                                bToday = true;
                            } else if (myChild.dataType == Constants.DATATYPE_DATE_TIME) {
                                myChild.setAnswer(new DateTimeData(new Date()));
                                Log.i("FormLoaderTask", "fillCheckListData " + myChild.getName() + " today-->" + myChild.getValue().getDisplayText().toString());
                                bToday = true;
                            } else if (myChild.dataType == Constants.DATATYPE_TIME) {
                                myChild.setAnswer(new TimeData(new Date()));
                                Log.i("FormLoaderTask", "fillCheckListData " + myChild.getName() + " today-->" + myChild.getValue().getDisplayText().toString());
                                bToday = true;
                            }
                            if (bToday && !populateTreeElement.contains(myChild)) {
                                populateTreeElement.add(myChild);
                            }
                        }
                    }

                    // After the row at count-1 is used, the cursor is closed and cleared. Example:
                    // with 3 rows the fill at multiplicity 2 closes it, and the prompt at 3 meets
                    // a null cursor with nonzero multiplicity, so nothing more is created.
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

    /**
     * Wraps replaceBRTagWithOther with a single space as the replacement.
     */
    private String replaceBRTag(String text) {
        return replaceBRTagWithOther(text, " ");
    }

    /**
     * Escaped break tags are first unescaped, then the four spellings "<br>", "<BR>", "<br/>" and
     * "<BR/>" are replaced. Example: "a&lt;br&gt;b" with "\n" gives "a\nb"; mixed-case tags such
     * as "<Br>" stay.
     */
    private String replaceBRTagWithOther(String text, String replacement) {
        return text.replace("&lt;br&gt;", "<br>").replace("&lt;BR&gt;", "<BR>").replace("&lt;br/&gt;", "<br/>")
                .replace("&lt;BR/&gt;", "<BR/>").replace("<br/>", replacement).replace("<br>", replacement)
                .replace("<BR/>", replacement).replace("<BR>", replacement);
    }

    /**
     * Shifts every date/time answer of the form by the time zone offset of the record
     * (or by the device offset when the record has none).
     */
    private void changeTimeZoneAllQuestions(FormEntryController controller, String record) {
        // Any Throwable escaping the inner handlers is rethrown unchanged through rethrow$.
        try {
            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions");
            FormEntryModel model = controller.getModel();
            FormIndex formIndex = model.getFormIndex();
            try {
                controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                FormIndex index = model.getFormIndex();
                do {
                    index = model.getForm().incrementIndex(index);
                    // 4: question event
                    if (model.getEvent(index) == FormEntryController.EVENT_QUESTION) {
                        FormEntryPrompt questionPrompt = model.getQuestionPrompt(index);
                        Log.i("FormLoaderTask",
                                "changeTimeZoneAllQuestions, name:"
                                + TimeZone.getDefault().getID() + ", ZONE_OFFSET:"
                                + Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 60000 + ", DST:"
                                + Calendar.getInstance().get(Calendar.DST_OFFSET) / 60000);
                        // The default offset is the device zone plus daylight offset in ms: UTC+2
                        // without daylight saving gives 7,200,000. A non-empty record zone, read
                        // as minutes, replaces it: "-300" gives -18,000,000. A non-numeric record
                        // zone throws and ends the walk at that question.
                        long offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
                                + Calendar.getInstance().get(Calendar.DST_OFFSET);
                        String timezoneOfRecord = CommonUtils.getInstance()
                                .getTimezoneOfRecord((Activity) mStateListener, record);
                        Log.i("FormLoaderTask",
                                "changeTimeZoneAllQuestions record timezone:" + timezoneOfRecord);
                        Log.i("FormLoaderTask",
                                "changeTimeZoneAllQuestions :" + questionPrompt.getDataName() + " Value: "
                                + questionPrompt.getAnswerText());
                        if (!timezoneOfRecord.equals("")) {
                            // record time zone is given in minutes
                            offset = Long.valueOf(timezoneOfRecord) * 60000L;
                        }

                        questionPrompt.getAnswerValue();
                        // 6: date-time question
                        if (questionPrompt.getDataType() == Constants.DATATYPE_DATE_TIME) {
                            if (questionPrompt.getAnswerValue() instanceof DateTimeData) {
                                DateTimeData answerValue = (DateTimeData) questionPrompt.getAnswerValue();
                                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions date:"
                                        + format.format(((Date) answerValue.getValue()).getTime()));
                                // Date-time answers move by adding the offset to their epoch
                                // milliseconds; with the values above, an answer moves two hours
                                // later or five hours earlier.
                                long shifted = ((Date) answerValue.getValue()).getTime() + offset;
                                controller.saveAnswer(index, new DateTimeData(new Date(shifted)));
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                            }
                        } else if (questionPrompt.isCalculate() && questionPrompt.getCalType() == 2) {
                            Log.i("FormLoaderTask",
                                    "changeTimeZoneAllQuestions Date Time Calc :"
                                    + questionPrompt.getDataName() + " = " + questionPrompt.getAnswerText());
                            // Date-time calculations (calType 2) hold text. Text with exactly one
                            // colon, such as "09:30", is skipped; otherwise it is tried as a time,
                            // then as a date-time, and saved shifted with the matching type.
                            if (StringUtils.isNullOrEmpty(questionPrompt.getAnswerText())) {
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions Date Time Calc DO NOTHING due to value is null:");
                            } else if (DateUtils.split(questionPrompt.getAnswerText(), ":", false).size() != 2) {
                                Date date = DateUtils.parseTime(questionPrompt.getAnswerText());
                                if (date == null) {
                                    Date dateTime = DateUtils.parseDateTime(questionPrompt.getAnswerText());
                                    if (dateTime != null) {
                                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                        Log.i("FormLoaderTask",
                                                "changeTimeZoneAllQuestions date:" + format.format(dateTime.getTime()));
                                        long shifted = dateTime.getTime() + offset;
                                        controller.saveAnswer(index, new DateTimeData(new Date(shifted)));
                                        Log.i("FormLoaderTask",
                                                "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                                    }
                                } else {
                                    // A parsed time is moved onto the base day set here before the
                                    // offset is added and it is saved as TimeData.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(date);
                                    calendar.set(Calendar.YEAR, 1970);
                                    calendar.set(Calendar.MONTH, 0);
                                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                    Log.i("FormLoaderTask",
                                            "changeTimeZoneAllQuestions date:" + format.format(date.getTime()));
                                    long shifted = calendar.getTime().getTime() + offset;
                                    controller.saveAnswer(index, new TimeData(new Date(shifted)));
                                    Log.i("FormLoaderTask",
                                            "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                                }
                            }
                        }
                        // 5: time question
                        if (questionPrompt.getDataType() == Constants.DATATYPE_TIME) {
                            if (questionPrompt.getAnswerValue() instanceof TimeData) {
                                long shifted = ((Date) ((TimeData) questionPrompt.getAnswerValue())
                                        .getValue()).getTime() + offset;
                                Date date = new Date(shifted);
                                // The shifted time is re-pinned to the base day unless
                                // DateUtils.isMidnight reports midnight, in which case the date
                                // part is left as shifted.
                                if (!DateUtils.isMidnight(date)) {
                                    date.setYear(1970 - DateUtils.YEARSHIFT);
                                    date.setMonth(0);
                                    date.setDate(1);
                                }
                                controller.saveAnswer(index, new TimeData(date));
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions new date:"
                                        + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z").format(new Date(shifted)));
                            } else if (StringUtils.isNullOrEmpty(questionPrompt.getAnswerText())) {
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions TIME DO NOTHING due to value is null:");
                            } else if (DateUtils.split(questionPrompt.getAnswerText(), ":", false).size() != 2) {
                                Date date = DateUtils.parseTime(questionPrompt.getAnswerText());
                                if (date == null) {
                                    Date dateTime = DateUtils.parseDateTime(questionPrompt.getAnswerText());
                                    if (dateTime != null) {
                                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                        Log.i("FormLoaderTask",
                                                "changeTimeZoneAllQuestions date:" + format.format(dateTime.getTime()));
                                        long shifted = dateTime.getTime() + offset;
                                        controller.saveAnswer(index, new DateTimeData(new Date(shifted)));
                                        Log.i("FormLoaderTask",
                                                "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                                    }
                                } else {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(date);
                                    calendar.set(Calendar.YEAR, 1970);
                                    calendar.set(Calendar.MONTH, 0);
                                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                    Log.i("FormLoaderTask",
                                            "changeTimeZoneAllQuestions date:" + format.format(date.getTime()));
                                    long shifted = calendar.getTime().getTime() + offset;
                                    controller.saveAnswer(index, new TimeData(new Date(shifted)));
                                    Log.i("FormLoaderTask",
                                            "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                                }
                            }
                        }
                    }
                } while (index.isInForm());
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            }
            controller.jumpToIndex(formIndex);
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    /**
     * Stops at each question that has a relevance condition and a value, and fires its
     * triggerables except fillFirstMatch. The loop resumes from each stop until the index leaves
     * the form, then the index is restored.
     */
    private void triggerRequiredCondition(FormEntryController controller) {
        Log.i("FormLoaderTask", "triggerRequiredCondition");
        FormEntryModel model = controller.getModel();
        FormIndex formIndex = model.getFormIndex();
        controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
            @Override
            public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef def) {
                int last = indexes.size() - 1;
                if ((last == -1 || elements.elementAt(last) instanceof QuestionDef) && last >= 0) {
                    TreeReference childInstanceRef = def.getChildInstanceRef(elements, multiplicities);
                    TreeElement element = def.getInstance().resolveReference(childInstanceRef);
                    if (element != null && element.isRelevantCondition() && element.getValue() != null) {
                        def.triggerTriggerables(childInstanceRef, new String[]{"fillFirstMatch"});
                        Log.i("FormLoaderTask", "triggerRequiredCondition " + childInstanceRef);
                        return true;
                    }
                }
                return false;
            }
        };
        FormIndex index = model.getFormIndex();
        try {
            do {
                index = model.getForm().incrementIndexByCondition(index, condition);
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "triggerRequiredCondition OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "triggerRequiredCondition StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        controller.jumpToIndex(formIndex);
    }

    /**
     * Each index of the walk records its generic reference, in form order, through
     * addTriggerableSort. setTriggerableSorts applies that order only when the walk finished
     * without an exception, and the index is restored afterwards.
     */
    private void sortTriggerable(FormEntryController controller) {
        Log.i("FormLoaderTask", "sortTriggerable");
        FormEntryModel model = controller.getModel();
        FormIndex formIndex = model.getFormIndex();
        controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
            @Override
            public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef def) {
                if (indexes.size() - 1 >= 0) {
                    TreeReference childInstanceRef = def.getChildInstanceRef(elements, multiplicities);
                    if (childInstanceRef != null) {
                        def.addTriggerableSort(childInstanceRef.genericize());
                        return true;
                    }
                }
                return false;
            }
        };
        model.getForm().clearTriggerableSorts();
        FormIndex index = model.getFormIndex();
        try {
            do {
                index = model.getForm().incrementIndexByCondition(index, condition);
            } while (index.isInForm());
            model.getForm().setTriggerableSorts();
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "sortTriggerable OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "sortTriggerable StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        controller.jumpToIndex(formIndex);
    }

	/**
	 * Walks the form and, when the account may view encrypted fields,
	 * decrypts every lookup table used by the form that has encrypted
	 * columns (each table once).
	 * 
	 * @param formEntryController
	 *            the FormEntryController for the currently loaded form
	 */
	private void loadEncryptedOrDecryptedLookupTables(
			final FormEntryController formEntryController) {
		Log.i("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables");
		final FormEntryModel model = formEntryController.getModel();
		// The index is saved before jumping to the start, and the adapter is closed after it is
		// restored.
		FormIndex index = model.getFormIndex();
		formEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

		final Context mContext = (Activity) mStateListener;
		FileDbAdapter mDbAdapter = new FileDbAdapter(mContext);
		mDbAdapter.openReadOnly();
		// Nothing is decrypted when the account may not view encrypted fields, though the walk
		// still visits every element.
		boolean bViewEncrypted = AesUtilsIOS.getInstance()
				.isViewEncryptedFields(mContext,
						CommonUtils.getInstance().getMdtAccount(mContext));
		Log.i("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables load encrypted:"
				+ " bViewEncrypted = " + bViewEncrypted);
		final Vector<String> recreatedTables = new Vector<String>();
		final Context ctx = mContext;
		final FileDbAdapter dbAdapter = mDbAdapter;
		FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public boolean passed(Vector stack, Vector mult, Vector eles,
					FormDef formdef) {
				int elementStackIndex = stack.size() - 1;
				if (elementStackIndex >= 0) {
					TreeReference ref = formdef.getChildInstanceRef(eles, mult);
					TreeElement node = formdef
							.getInstance()
							.resolveReference(
									ref);
					if (node != null && node.getLookup() != null
							&& node.getLookup().lookupTable != null) {
						String lookupTable = node.getLookup().lookupTable;

						Log.i("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables load encrypted: "
								+ lookupTable
								+ ", recreatedTables.contains:"
								+ recreatedTables.contains(lookupTable));
						// recreatedTables keeps a table from being decrypted twice when several
						// questions share it.
						if (bViewEncrypted
								&& !recreatedTables.contains(lookupTable)) {
							List<String> encryptedCols = CommonUtils
									.getEncryptedColumns(ctx, lookupTable);
							if (encryptedCols != null
									&& encryptedCols.size() > 0) {
								dbAdapter.decryptTable(lookupTable,
										encryptedCols);
								recreatedTables.add(lookupTable);
							}
						}
					}
				}
				// Never stops, so a single incrementIndexByCondition call covers the whole form.
				return false;
			}
		};
		FormIndex tfi = model.getFormIndex();
		try {
			do {
				tfi = model.getForm().incrementIndexByCondition(tfi, condition);
			} while (tfi.isInForm());
		} catch (OutOfMemoryError e) {
			Log.e("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.e("FormLoaderTask", "loadEncryptedOrDecryptedLookupTables StackOverflowError");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		formEntryController.jumpToIndex(index);
		mDbAdapter.closeReadOnly();
	}

	/**
	 * Each Recalculate whose triggers include received-type fields, and whose target has calc type
	 * 3, gets an extra triggerable. Every received reference r in the target's calculate path
	 * becomes if(isEmpty(r), '{r}', r, 'reset'), and the whole is wrapped in receivedText(...).
	 * Example: "concat(/d/r, 'x')" becomes "receivedText(concat(if(isEmpty(/d/r), '{/d/r}', /d/r,
	 * 'reset'), 'x'))" with placeholder list "/d/r|". Unparsable results are printed and skipped.
	 */
	private void reGenerateCalculateForReceived(FormDef formDef, String fileKey) {
		Vector<Triggerable> triggerables = formDef.triggerables;
		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable tr = triggerables.elementAt(i);
			if (tr instanceof Recalculate) {
				Vector<String> receivedFields = new Vector<String>();
				Vector<TreeReference> triggers = tr.getTriggers();
				for (TreeReference aTrigger : triggers) {
					// A reference counts once even when it appears in several triggers.
					if (formDef.getInstance().getTemplatePath(aTrigger)
							.isReceivedTypePrefix()
							&& !receivedFields.contains(aTrigger.toString())) {
						receivedFields.add(aTrigger.toString());
					}
				}
				if (receivedFields.size() > 0) {
					TreeReference target = (TreeReference) tr.getTargets().elementAt(0);
					TreeElement node = formDef.getInstance().getTemplatePath(
							target);
					if (node.getCalcType() == 3) {
						String expr = node.getCalculatePath();
						String placeHolder = "";
						for (String aReceivedTrigger : receivedFields) {
							expr = expr
									.replace(
											aReceivedTrigger,
											"if(isEmpty("
													+ aReceivedTrigger
													+ "), '{"
													+ aReceivedTrigger
													+ "}', "
													+ aReceivedTrigger
													+ ", 'reset')");
							placeHolder += aReceivedTrigger + "|";
						}
						XPathConditional xpathExpr = null;
						try {
							expr = "receivedText(" + expr + ")";
							Log.i("FormLoaderTask", "reGenerateCalculateForReceived " + expr);
							xpathExpr = new XPathConditional(expr);
						} catch (XPathSyntaxException e) {
							e.printStackTrace();
						}
						if (xpathExpr != null) {
							Recalculate cal = new Recalculate(xpathExpr,
									tr.contextRef);
							cal.placeHolderName = placeHolder;
							// addTriggerable may return an equal triggerable already in the form;
							// the target is added to whichever object it returns.
							cal = (Recalculate) formDef.addTriggerable(cal);
							cal.addTarget(target);
						}
					}
				}
			}
		}
	}

	/**
	 * "/x/rec1.xml" is checked against "/x/rec1_triggerables.formdef": a missing file means true,
	 * a null path false. The path needs a dot.
	 */
	public boolean isResetTriggerable(String absPath) {
		boolean bReset = false;
		if (absPath != null) {
			String fileName = absPath.substring(0,
					absPath.lastIndexOf(".") + 1 - 1);
			File trFile = new File(fileName + "_triggerables.formdef");
			bReset = !trFile.exists();
		}
		Log.i("FormLoaderTask", "isResetTriggerable " + bReset);
		return bReset;
	}

	/**
	 * A stored triggerables file replaces this whole setup. Otherwise form-open numbers are filled
	 * now, from autoNumOnDeviceJson or, failing that and when the question is enabled as collect,
	 * from a local autoNumber() with its localized prefix. Question-answered, page-displayed and
	 * save-as-complete numbers get a Recalculate. Triggerables of filled form-open questions then
	 * run, and the index is restored in finally.
	 */
	public void requestAutoNumberOnDevice(
			FormEntryController formEntryController, String instancePath)
			throws IOException {
		FormDef mFormDef = formEntryController.getModel().getForm();
		if (!importTriggerables(mFormDef, instancePath)) {
			FormEntryModel mFormEntryModel = formEntryController.getModel();
			FormIndex ffi = mFormEntryModel.getFormIndex();
			try {
				Vector<TreeReference> formOpenRefs = new Vector<TreeReference>();
				Vector<Triggerable> autoNumOnDeviceTriggerables = new Vector<Triggerable>();
				Log.i("FormLoaderTask", "requestAutoNumberOnDevice "
						+ formEntryController.getModel().getForm().autoNumOnDeviceJson);
				formEntryController
						.jumpToIndex(FormIndex.createBeginningOfFormIndex());
				FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {

					@SuppressWarnings("rawtypes")
					@Override
					public boolean passed(Vector stack, Vector mult,
							Vector eles, FormDef formdef) {
						int elementStackIndex = stack.size() - 1;
						if ((elementStackIndex == -1 || eles
								.elementAt(elementStackIndex) instanceof QuestionDef)
								&& elementStackIndex >= 0) {
							try {
								TreeReference ref = formdef
										.getChildInstanceRef(eles, mult);
								TreeElement node = formdef.getInstance()
										.resolveReference(ref);
								if (node != null) {
                                    String autoNumOnDeviceExpr = null;
									if (node.getAutoNumType() == TreeElement.AUTO_NUM_TYPE.FORM_OPEN) {
										if (node.getValue() == null) {
                                            QuestionDef question = formdef
													.findQuestionByRef(ref,
															formdef);
                                            // A non-empty prefix id is localized; an unregistered
                                            // locale is logged and leaves the prefix empty.
                                            String autoNumberPrefixID = question.getAutoNumberPrefixID();
                                            String prefix = "";
                                            if (autoNumberPrefixID != null && !question.getAutoNumberPrefixID().equals("")) {
                                                try {
                                                    prefix = formdef.getLocalizer().getLocalizedText(question.getAutoNumberPrefixID());
                                                } catch (UnregisteredLocaleException e) {
                                                    Log.e("FormLoaderTask", "requestAutoNumberOnDevice UnregisteredLocaleException");
                                                }
                                            }
                                            Log.i("FormLoaderTask", "requestAutoNumberOnDevice prefix:"+ prefix);
											XPathFuncExpr.requestAutoNumOnDevice(formdef.getInstance(), node.getName());
											if (formdef != null
													&& formdef.autoNumOnDeviceJson != null) {
												Log.i("FormLoaderTask",
														"requestAutoNumberOnDevice FORM_OPEN set value "
																+ node.getName()
																+ ", "
																+ node.getAutoNumType()
																+ ", "
																+ formdef.autoNumOnDeviceJson
																		.get(node
																				.getName()));
												IAnswerData val = XFormAnswerDataParser
														.getAnswerData(
																(String) formdef.autoNumOnDeviceJson
																		.get(node
																				.getName()),
																node.dataType);
												node.setValue(val);
												formOpenRefs.add(ref);
											} else if (node.isEnableAsCollect()){ //not connected
                                                // Offline path: a one-off autoNumber('<ref>')
                                                // Recalculate is evaluated at the question, and the
                                                // prefix is joined in front of the result before it
                                                // is parsed for the question's data type.
                                                String calculateExp = "autoNumber('" + ref + "')";
                                                try {
                                                    XPathConditional expr = new XPathConditional(calculateExp);
                                                    Recalculate cal = new Recalculate(expr, ref);
                                                    cal.addTarget(ref);
                                                    EvaluationContext ec = new EvaluationContext(mFormEntryModel.getForm().exprEvalContext, ref);
                                                    IAnswerData val = XFormAnswerDataParser
                                                            .getAnswerData(prefix + cal.eval(mFormEntryModel.getForm().getInstance(), ec),
                                                                    node.dataType);
                                                    node.setValue(val);
                                                    formOpenRefs.add(ref);
                                                    Log.i("FormLoaderTask",
                                                            "requestAutoNumberOnDevice FORM_OPEN (not connected) set value "
                                                                    + (node.getValue() != null ? node
                                                                    .getValue().getDisplayText()
                                                                    : "null"));
                                                } catch (XPathSyntaxException e) {
                                                    e.printStackTrace();
                                                }
                                            }
										}
                                    } else if (node.getAutoNumType() == TreeElement.AUTO_NUM_TYPE.QUESTION_ANSWERED) {
                                        // DATANAMES and AUTOCOLLECTS are placeholders filled after
                                        // the walk. addTriggerable returns an existing equal
                                        // triggerable, so all questions with the same expression
                                        // share one object with several targets.
                                        autoNumOnDeviceExpr = "autoNumOnDevice(" + node.getAutoNumQuestion() + ","+"'DATANAMES', 'AUTOCOLLECTS')";
                                    } else if (node.getAutoNumType() == TreeElement.AUTO_NUM_TYPE.PAGE_DISPLAYED) {
                                        autoNumOnDeviceExpr = "autoNumOnDevice(" + node.getAutoNumPage() + ","+"'DATANAMES', 'AUTOCOLLECTS')";
                                    }else if(node.getAutoNumType() == TreeElement.AUTO_NUM_TYPE.FORM_SAVE_AS_COMPLETE){
                                        autoNumOnDeviceExpr = "autoNumOnDeviceSaveComplete('DATANAMES', 'AUTOCOLLECTS')";
                                    }
                                    if (autoNumOnDeviceExpr != null) {
                                        try {
                                            XPathConditional expr = new XPathConditional(
                                                    autoNumOnDeviceExpr);
                                            //use addTriggerable to reuse same expr
                                            Recalculate cal = (Recalculate) formdef
                                                    .addTriggerable(new Recalculate(expr, ref));
                                            cal.addTarget(ref);
                                            Log.i("FormLoaderTask", "requestAutoNumberOnDevice "
                                                    + node.getAutoNumType()
                                                    + " add calculate "
                                                    + autoNumOnDeviceExpr + ", " + cal);
                                            if (!autoNumOnDeviceTriggerables.contains(cal))
                                                autoNumOnDeviceTriggerables.add(cal);
                                        } catch (XPathSyntaxException e) {
                                            e.printStackTrace();
                                        }
                                    }
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return false;
					}
				};

				FormIndex fi = mFormEntryModel.getFormIndex();
				// The form key is looked up in the files database for this path before the walk.
				mFormEntryModel.getForm().setFormKey(getFormKey(instancePath));
				fi = mFormEntryModel.getForm()
						.incrementIndexByCondition(fi, condition);
				// fill in the collected data names and auto-collect flags of all targets
				for (Triggerable tr : autoNumOnDeviceTriggerables) {
					if (tr.expr instanceof XPathConditional
							&& (XPathExpression.findFunction(
									((XPathConditional) tr.expr).getExpr(),
									new String[] { "autoNumOnDevice",
											"autoNumOnDeviceSaveComplete"}))) {
                        Iterator iterator = tr.getTargets().iterator();
                        String datanames = "";
                        String autoCollects = "";
                        while (iterator.hasNext()) {
                            TreeReference treeRef = (TreeReference) iterator
                                    .next();
                            datanames += datanames.equals("") ? "" : ",";
                            datanames += treeRef.getNameLast();
                            TreeElement node = mFormEntryModel.getForm()
                                    .getInstance().getTemplatePath(
                                            treeRef);
                            autoCollects += (autoCollects.equals("") ? ""
                                    : ",")
                                    + node.isEnableAsCollect();
                        }
                        // Example: a shared triggerable with targets /d/a, enabled as collect, and
                        // /d/b, not enabled, becomes "autoNumOnDevice(q,'a,b', 'true,false')",
                        // with names and flags in target order.
                        String newExpr = ((XPathConditional) tr.expr).xpath
                                .replace("DATANAMES", datanames)
                                .replace("AUTOCOLLECTS", autoCollects);
                        tr.expr = new XPathConditional(newExpr);
                        Log.i("FormLoaderTask", "requestAutoNumberOnDevice COMBINED calculate "
                                + newExpr + ", " + tr);
                    }
				}
				for (TreeReference ref : formOpenRefs) {
					Log.i("FormLoaderTask", "requestAutoNumberOnDevice FORM_OPEN triggerTriggerables ref:"
							+ ref);
					mFormEntryModel.getForm().triggerTriggerables(ref);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				formEntryController.jumpToIndex(ffi);
			}
		}
		Log.d("FormLoaderTask", "requestAutoNumberOnDevice END");
	}

	// For a retrieved record, applies the read-only, required, hide, clear and
	// refresh on retrieve settings of each question and clears tables marked
	// clear on retrieve.
	@SuppressWarnings("rawtypes")
	private boolean checkReadonlyRequiredHideClearOnRetrieve(
			final FormEntryController mFormEntryController,
			final String instancePath) {
		Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve " + instancePath);
		final FormEntryModel mFormEntryModel = mFormEntryController.getModel();
		final String status = CommonUtils.getInstance().getStatusOfRecord(
				(Context) mStateListener, instancePath);

		final Vector<TreeReference> clearedOnRetrieveTableList = new Vector<TreeReference>();
		// Applies only to retrieve records; for others nothing changes, and false is returned in
		// every case.
		if (CommonUtils.getInstance().isRetrieveRecord(instancePath)) {
			// Conditions are reset before the walk, which then visits questions and groups.
			mFormEntryModel.getForm().resetConditions(
					new int[] { 4 });
			FormIndex ffi = mFormEntryModel.getFormIndex();
			mFormEntryController
					.jumpToIndex(FormIndex.createBeginningOfFormIndex());

			FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {

				@Override
				public boolean passed(Vector stack, Vector mult,
						Vector eles, FormDef formdef) {
					TreeElement node;
					int elementStackIndex = stack.size() - 1;
					if ((elementStackIndex == -1 || eles
							.elementAt(elementStackIndex) instanceof QuestionDef
							|| eles.elementAt(elementStackIndex) instanceof GroupDef)
							&& elementStackIndex >= 0) {
						TreeReference ref = formdef.getChildInstanceRef(
								eles, mult);
						node = formdef.getInstance().resolveReference(
								ref);
						// For groups, a clear-on-retrieve table, or a group directly inside a
						// table, is collected by generic reference while the record has no status;
						// the walk stops there and resumes after it. Other groups are passed over.
						if (eles.elementAt(elementStackIndex) instanceof GroupDef) {
							if (node != null && node.isClearOnRetrieve()
									&& (status == null || status.equals(""))) {
								if (node.dataType == Constants.DATATYPE_TABLE
										|| node.getParent() != null
										&& node.getParent().dataType == Constants.DATATYPE_TABLE) {
									// clear record
									Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve CLEAR TABLE: "
											+ node.getName());
									clearedOnRetrieveTableList.add(ref
											.genericize());
									return true; // jump to next
								} else {
									return false;
								}
							} else {
								return false;
							}
						}
						if (node != null && node.isReadOnlyOnRetrieve()) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve set READONY: "
									+ node.getName());
							node.setEnabled(false);
						}
						// Required is set on every question and cleared when the retrieve flag is
						// off, so required marks from earlier steps do not survive.
						if (node != null && node.isRequiredOnRetrieve()) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve set REQUIRED: "
									+ node.getName());
							node.setRequired(true);
						} else if (node != null) {
							node.setRequired(false);
						}
						// A question is hidden when hide-on-retrieve is set or when a retrieve
						// field is auto-stamped, and other questions become visible; the reply
						// flag question keeps its current visibility.
						if (node != null
								&& "__reply_flag".equals(node.getName())) {
							// no action
						} else if (node != null
								&& (node.isHideOnRetrieve() || node
										.isRetrieve()
										&& node.autoStamp)) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve set HIDE: "
									+ node.getName());
							node.hideInMobile = true;
						} else if (node != null) {
							node.hideInMobile = false;
						}
						if (node != null
								&& node.isClearOnRetrieve()
								&& (status == null || status.equals(""))) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve CLEAR: "
									+ node.getName());
							// A cleared answer is replaced by the form's starting value from
							// mTemplateRoot; then the same state bit the refresh branch below
							// marks as changed is set, and its triggerables run.
							node.setAnswer(getDefaultValue(
									mFormEntryController, instancePath,
									mTemplateRoot, node));
							node.state |= 1;
							mFormEntryModel.getForm().triggerTriggerables(
									node.getRef());
						}
						if (node != null
								&& node.isRefreshOnRetrieve()
								&& StringUtils.isNullOrEmpty(status)
								&& node.getValue() != null) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve isRefreshOnRetrieve "
									+ node.getRef()
									+ ", val: "
									+ (node.getValue() != null ? node
											.getValue().getDisplayText()
											: "null"));
							// mark is Change
							node.state |= 1;
							// trigger change
							if (mStateListener instanceof FormEntryTabletActivity) {
								// The element state listener is attached only for this lookup
								// trigger and detached right after it.
								mFormEntryModel.getForm().formElmStateListener =
                                        ((FormEntryTabletActivity) mStateListener).formElmStateListener;
							}
							mFormEntryModel.getForm()
									.triggerTriggerablesLU(node.getRef());
							mFormEntryModel.getForm().formElmStateListener =
                                    null;
						}
					}
					return false;
				}
			};

			try {
				FormIndex fi = mFormEntryModel.getFormIndex();
				// The loop also continues when the condition returns the beginning index, not only
				// while inside the form.
				do {
					fi = mFormEntryModel.getForm().incrementIndexByCondition(
							fi, condition);
				} while (fi.isInForm() || FormIndex.createBeginningOfFormIndex().equals(fi));
				// Collected tables are emptied and refilled after the walk, so deletions do not
				// disturb the walk itself.
				if (clearedOnRetrieveTableList.size() > 0) {
					clearOnRetrieveForTable(mFormEntryController,
							clearedOnRetrieveTableList, false);
				}
			} catch (OutOfMemoryError e) {
				Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve OutOfMemoryError");
			} catch (StackOverflowError e) {
				e.printStackTrace();
				Log.i("FormLoaderTask", "checkReadonlyRequiredHideClearOnRetrieve StackOverflowError");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			mFormEntryController.jumpToIndex(ffi);
		}
		return false;
	}
    
	/**
	 * Only records with status "Forwarded" change. Every question's read-only, required and hidden
	 * flags are set both ways from its forwarded settings, so earlier values do not survive.
	 * Always returns false.
	 */
	private boolean checkReadonlyRequiredHideForward(FormEntryController fem, String filename){
		Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward " + filename);
		boolean ret = false;
		FormEntryModel formModel = fem.getModel();
		String status = CommonUtils.getInstance().getStatusOfRecord((Context) mStateListener, filename);
		boolean reset = "Forwarded".equals(status);
		Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward status:" + status);
		if (reset){
			FormIndex formIndex = formModel.getFormIndex();
			fem.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			
			// never matches; walks the whole form and resets the flags of every question
			FormDef.IncrementCondition condition = new FormDef.IncrementCondition(){
				public boolean passed(Vector indexList, Vector promptList, Vector indexes, FormDef form){
					boolean ret = false;
					int idx = indexList.size()-1;
					if (idx == -1 || indexes.elementAt(idx) instanceof QuestionDef) {
						if (idx < 0)
							return ret;

						TreeReference contextRef = form.getChildInstanceRef(indexes, promptList);

						TreeElement node = form.getInstance().resolveReference(contextRef);
						
						if (node == null) {
							return false;
						}
						
						if (node.isReadonlyForwarded()){
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set READONY: " + node.getName());
							node.setEnabled(false);
						} else if (node!=null) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set READONY: FALSE" + node.getName());
							node.setEnabled(true);
						}
						
						if (node.isRequiredForwarded()){
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set REQUIRED: " + node.getName());
							node.setRequired(true);
						} else if (node!=null) {
							Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set REQUIRED: FALSE" + node.getName());
							node.setRequired(false);
						}
						
						// The reply flag question keeps its visibility.
						if (node!=null && !"__reply_flag".equals(node.getName())){
							if (node.isHideForwarded()){
								Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set HIDE: " + node.getName());
								node.hideInMobile = true;
							} else {
								Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward set HIDE: FALSE" + node.getName());
								node.hideInMobile = false;
							}
						}
					}
					return ret;
				}
			};
			
			
			try{
				FormIndex formIndex2 = formModel.getFormIndex();
				
				formIndex2 = formModel.getForm().incrementIndexByCondition(formIndex2, condition);
						
			} catch (java.lang.OutOfMemoryError e) {
				Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward OutOfMemoryError");
			} catch (java.lang.StackOverflowError e) {
				e.printStackTrace();
				Log.i("FormLoaderTask", "checkReadonlyRequiredHideForward StackOverflowError");
			} catch (Exception e) {
				e.printStackTrace();
			}
			fem.jumpToIndex(formIndex);
		}
		
		return ret;
	}
	
	/**
	 * Dispatched records only. The reply flag is the stored record setting or, when the root
	 * "__reply_flag" question has a value, that value, which also stores the setting; the question
	 * is then emptied. When the flag is "true", every forward question marked reply-to-sender gets
	 * the root "phonenumber" value and is disabled. Always returns false.
	 */
	private boolean checkReplytoSender(FormEntryController fem, String filename){
		Log.i("FormLoaderTask", "checkReplytoSender " + filename);
		boolean ret = false;
		if (filename.contains(GlobalConstants.DISPATCH_PATH)){
			FormEntryModel formModel = fem.getModel();
			
			TreeElement rootElement = formModel.getForm().getInstance().getRoot();
			
			String replyToSender = "";
			boolean v = CommonUtils.getInstance().isRecordForwardReplyToSender((Context) mStateListener, filename);
			if (v){
				replyToSender = "true";
			}
			
			String phoneNumber = "";
			
			Vector children = rootElement.getChildrenWithName("phonenumber");
			if (children!=null && children.size()>0){
				TreeElement mChild = (TreeElement) children.get(0);
				if (mChild!=null && mChild.getValue()!=null){
					phoneNumber = mChild.getValue().getDisplayText();
				}
			}
			
			children = rootElement.getChildrenWithName("__reply_flag");
			
			if (children!=null && children.size()>0){
				TreeElement mChild = (TreeElement) children.get(0);
				if (mChild!=null && mChild.getValue()!=null){
					replyToSender = mChild.getValue().getDisplayText();
					CommonUtils.getInstance().setRecordForwardReplyToSender((Context) mStateListener, filename, true);
				}
				// The flag question is emptied even when it had no value.
				mChild.setValue(null);
			}
			
			Log.i("FormLoaderTask", "checkReplytoSender phoneNumber:" + phoneNumber + ", replyFlag:" + replyToSender);
			
			FormIndex formIndex = formModel.getFormIndex();
			fem.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			final String replyFlag = replyToSender;

			FormDef.IncrementCondition condition = new FormDef.IncrementCondition(){
				public boolean passed(Vector indexList, Vector promptList, Vector indexes, FormDef form){
					boolean ret = false;
					int idx = indexList.size()-1;
					// Stops only at forward input questions marked reply-to-sender, and only when
					// the flag is "true"; otherwise the walk runs to the end and the question
					// check below never matches.
					if (idx == -1 || indexes.elementAt(idx) instanceof QuestionDef) {
						if (idx >= 0) {
							
							TreeReference contextRef = form.getChildInstanceRef(indexes, promptList);

							TreeElement node = form.getInstance().resolveReference(contextRef);
							
							if (node == null) {
								return false;
							}
								
							if (node!=null && node.inputType!=null && node.inputType.equals("forward")){
								if (node.isReplyToSender()) {
									if (replyFlag!=null && replyFlag.equals("true")) {
										ret = true;
									}
								}
							}
						} 
					}
					return ret;
				}
			};
			
			
			try{
				FormIndex formIndex2 = formModel.getFormIndex();
				
				do {
					formIndex2 = formModel.getForm().incrementIndexByCondition(formIndex2, condition);
					
					if (formModel.getEvent(formIndex2) == FormEntryController.EVENT_QUESTION){
						IAnswerData ad = new StringData(phoneNumber);
						// An empty phone number leaves those questions untouched.
						if (!"".equals(phoneNumber)){
							fem.saveAnswer(formIndex2, ad);
							Log.i("FormLoaderTask", "checkReplytoSender set phonenumber to " + formIndex2.getReference());
							TreeElement node = formModel.getForm().getInstance().resolveReference(formIndex2.getReference());
							node.setEnabled(false);
						}
					}
					
					if (formIndex2.isInForm() == false)
						break;
				} while (true);
			} catch (java.lang.OutOfMemoryError e) {
				Log.i("FormLoaderTask", "checkReplytoSender OutOfMemoryError");
			} catch (java.lang.StackOverflowError e) {
				e.printStackTrace();
				Log.i("FormLoaderTask", "checkReplytoSender StackOverflowError");
			} catch (Exception e) {
				e.printStackTrace();
			}
			fem.jumpToIndex(formIndex);
		}
		
		return ret;
	}
	
    /**
     * Reads the saved XML, decrypting it when encryption is on, restores it into a data model and
     * populates a deep copy of the template root with its values; that copy becomes the instance
     * root. Returns false when no bytes are read, or when the saved root's name differs or its
     * multiplicity is not 0. Exceptions from restoring reach the caller.
     */
    public static boolean importData(String filePath,
            FormEntryController formEntryController) {
        // convert files into a byte array
        byte[] fileBytes = null;
        if(EncryptionUtils.ENABLED){
        	fileBytes = EncryptionUtils.getInstance().decryptXMLFile(filePath);
        } else {
        	fileBytes = FileUtils.getFileAsBytes(new File(filePath));
        }
        
        if(fileBytes == null){
        	Log.e("FormLoaderTask", "importData exit due to fileBytes null");
        	return false; 
        }

        // get the root of the saved and template instances
        TreeElement savedRoot = XFormParser.restoreDataModel(fileBytes, null)
                .getRoot();
        TreeElement templateRoot = formEntryController.getModel().getForm()
                .getInstance().getRoot().deepCopy(true);

        // weak check for matching forms
        if (!savedRoot.getName().equals(templateRoot.getName())
                || savedRoot.getMult() != 0) {
            Log.e("asdf", "Saved form instance does not match template form definition");
            return false;
        } else {
            // populate the data model
            TreeReference tr = TreeReference.rootRef();
            tr.add(templateRoot.getName(), TreeReference.INDEX_UNBOUND);
            
            if(CommonConsts.IMPROVED_SPEED_MODE_FLAG){
				// The speed-mode populate takes an extra true flag and also copies the saved
				// root's attributes.
				templateRoot.populate(savedRoot, formEntryController.getModel()
                        .getForm(), true);
		        // copy the attributes of savedRoot into templateRoot
		        for (int i = 0; i < savedRoot.getAttributeCount(); i++) {
		            templateRoot.setAttribute(savedRoot.getAttributeNamespace(i),
		                    savedRoot.getAttributeName(i),
		                    savedRoot.getAttributeValue(i));
		        }
			} else {
				templateRoot.populate(savedRoot, formEntryController.getModel()
                        .getForm());
			}

            // populated model to current form
            formEntryController.getModel().getForm().getInstance().setRoot(
                    templateRoot);

            // fix any language issues
            if (formEntryController.getModel().getLanguages() != null) {
                // The current language is re-applied so localized text follows the new root.
                formEntryController.getModel().getForm().localeChanged(
                        formEntryController.getModel().getLanguage(),
                        formEntryController.getModel().getForm()
                                .getLocalizer());
            }
            // The new root is linked back to the model.
            templateRoot.model = formEntryController.getModel();

            return true;
        }
    }
    
    /**
     * "/x/rec1.xml" is read as "/x/rec1_triggerables.formdef", decrypted when encryption is on.
     * The file holds a list of Conditions followed by a list of Recalculates, and true is returned
     * only after both are read; IO and deserialization errors are printed and give false.
     */
    public boolean importTriggerables(FormDef mFormDef, String path){
    	boolean ret = false;
		if (path != null) {
			int In = path.lastIndexOf(".");

			int End = In + 1;
			String filename = path.substring(0, End - 1);
			
			File file = new File(filename + "_triggerables" + ".formdef");
			FileInputStream is = null;
			try {
				if (file.exists()) {
					is = new FileInputStream(file);

					CipherInputStream cis = null;
					DataInputStream dis = null;
					if (EncryptionUtils.ENABLED) {
						cis = EncryptionUtils.getInstance().getDecryptInputStream(
								is);
						dis = new DataInputStream(cis);
					} else {
						dis = new DataInputStream(is);
					}
					
					Vector vTriggerables = null;

					vTriggerables = (Vector) ExtUtil.read(dis, new ExtWrapList(
							Condition.class), ExtUtil.defaultPrototypes());

					Enumeration eTriggerables = vTriggerables.elements();
					Condition c;
					while (eTriggerables.hasMoreElements()) {
						c = (Condition) eTriggerables.nextElement();
						// Each condition is added and evaluated at once in its own context.
						mFormDef.addTriggerable(c);
						Log.i("FormLoaderTask",
								"importTriggerables evaluateTriggerable "
										+ c.getTargets() + ", " + ((XPathConditional)c.expr).getExpr());
						mFormDef.evaluateTriggerable(c, c.contextRef);
					}

					Vector vRecalculate = (Vector) ExtUtil.read(dis,
							new ExtWrapList(Recalculate.class), ExtUtil
									.defaultPrototypes());

					Recalculate rec;
					Recalculate rec2;
					Enumeration eRecalculate = vRecalculate.elements();
					while (eRecalculate.hasMoreElements()) {
						rec = (Recalculate) eRecalculate.nextElement();
						rec2 = (Recalculate) mFormDef.addTriggerable(rec);
						Log.i("FormLoaderTask", "importTriggerables cal " + rec + ", cal2:" + rec2);
						// When an equal Recalculate already exists, that object is kept but takes
						// the stored targets.
						if (rec != rec2){
							rec2.targets = rec.targets;
						}
					}

					dis.close();

					ret = true;
				}
				Log.i("FormLoaderTask", "importTriggerables filename:" + filename + ", ret " + ret);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (EOFException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (DeserializationException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
    
    /**
     * Clears answered signature questions whose answer names a signature file, and returns true
     * when at least one was cleared. The condition stops only at answered questions of the
     * signature control type, and each stop is checked again against the prompt's control type.
     */
    private boolean clearSignatureAllQuestions(FormEntryController fem, String filename){
		Log.i("FormLoaderTask", "clearSignatureAllQuestions");
		boolean ret = false;
		FormEntryModel formModel = fem.getModel();
		FormIndex formIndex = formModel.getFormIndex();
		fem.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		
		FormDef.IncrementCondition condition = new FormDef.IncrementCondition(){
			public boolean passed(Vector indexList, Vector promptList, Vector indexes, FormDef form){
				boolean ret = false;
				int idx = indexList.size()-1;
				if (idx == -1 || indexes.elementAt(idx) instanceof QuestionDef) {
					QuestionDef question = null;
					if (idx >= 0) {
						question = (QuestionDef) indexes.elementAt(idx);
						
						TreeReference contextRef = form.getChildInstanceRef(indexes, promptList);

						TreeElement node = form.getInstance().resolveReference(contextRef);
						
						if (node == null) {
							return false;
						}

						// stops at answered questions of control type 15
						if (node.getValue() != null &&
								question.getControlType() == Constants.CONTROL_SIGNATURE) {
							ret = true;
						} else {
							ret = false;
						}
					} 
				}
				return ret;
			}
		};
		
		try{
			FormIndex formIndex2 = formModel.getFormIndex();
			
			do {
				formIndex2 = formModel.getForm().incrementIndexByCondition(formIndex2, condition);
				
				if (formModel.getEvent(formIndex2) == FormEntryController.EVENT_QUESTION){
					FormEntryPrompt p = formModel.getQuestionPrompt(formIndex2);
					int thisControlType = p.getControlType();
						
						IAnswerData answerData = p.getAnswerValue();

						if (answerData != null &&
								thisControlType == 15) {
							String answerText = answerData.getDisplayText();
							File tempMedia = new File(filename+answerText);
							if (CommonUtils.getInstance().isSignatureFile(answerText)) {
								ret = true;
								fem.saveAnswer(formIndex2, null);
								
								Log.i("FormLoaderTask", "clearSignatureAllQuestions filename:" + answerText);
							}
						}
				}
				
				if (formIndex2.isInForm() == false)
					break;
			} while (true);
		} catch (java.lang.OutOfMemoryError e) {
			Log.i("FormLoaderTask", "clearSignatureAllQuestions OutOfMemoryError");
		} catch (java.lang.StackOverflowError e) {
			e.printStackTrace();
			Log.i("FormLoaderTask", "clearSignatureAllQuestions StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		fem.jumpToIndex(formIndex);
		
		return ret;
	}
	
    /**
     * Replaces each answer of a media control type that is a media link with the file name parsed
     * from the link, over every index of the form; the index is restored afterwards.
     */
    private void changeMediaNameAllQuestions(FormEntryController fem){
		Log.i("FormLoaderTask", "changeMediaNameAllQuestions");
		
		FormEntryModel formModel = fem.getModel();
		
		FormIndex formIndex = formModel.getFormIndex();
		try{
			fem.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			FormIndex formIndex2 = formModel.getFormIndex();
			
			do {
				formIndex2 = formModel.getForm().incrementIndex(formIndex2);
				
				if (formModel.getEvent(formIndex2) == FormEntryController.EVENT_QUESTION){
					FormEntryPrompt p = formModel.getQuestionPrompt(formIndex2);
					int thisControlType = p.getControlType();
					// control types whose answers refer to a media file
					boolean isImage = thisControlType == 10
									|| thisControlType == 14
									|| thisControlType == 15
									|| thisControlType == 12
									|| thisControlType == 13;
					
					if (p.getAnswerValue() != null){
						if (isImage){
							IAnswerData answerData = p.getAnswerValue();
							String answerText = answerData.getDisplayText();
							if (answerText != null){
								if (CommonUtils.getInstance().validateMediaLink(answerText)) {
									
									String s = CommonUtils.getInstance().parseMediaFileNameFromLink(answerText);
									IAnswerData ad = new StringData(s);
									fem.saveAnswer(formIndex2, ad);
									
									Log.i("FormLoaderTask", "changeMediaNameAllQuestions filename:" + s);
								}
							}
						}
					}
				}
				
				if (formIndex2.isInForm() == false)
					break;
			} while (true);
		} catch (java.lang.OutOfMemoryError e) {
			Log.i("FormLoaderTask", "changeMediaNameAllQuestions OutOfMemoryError");
		} catch (java.lang.StackOverflowError e) {
			e.printStackTrace();
			Log.i("FormLoaderTask", "changeMediaNameAllQuestions StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		fem.jumpToIndex(formIndex);
	}
     
    /**
     * Prototypes must be registered before readExternal can recreate the serialized classes. A
     * full read returns the new definition; a missing file or a DeserializationException returns
     * the empty or partly read FormDef, not null. Only EOF and other IO errors return null, so
     * callers' null checks cover only those.
     */
    public static FormDef deserializeFormDef(File formDefFile) {
        PrototypeManager
                .registerPrototypes(GlobalConstants.SERIALIABLE_CLASSES);

        FormDef fd = null;
        FormDef newDef = new FormDef();
        try {
            FileInputStream is = new FileInputStream(formDefFile);
            CipherInputStream cis = null;
            DataInputStream dis = null;
            if (EncryptionUtils.ENABLED) {
                cis = EncryptionUtils.getInstance().getDecryptInputStream(is);
                dis = new DataInputStream(cis);
            } else {
                dis = new DataInputStream(is);
            }

            newDef.readExternal(dis, ExtUtil.defaultPrototypes());
            dis.close();
            return newDef;

        } catch (FileNotFoundException e) {
            fd = newDef;
            e.printStackTrace();
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (DeserializationException e) {
            fd = newDef;
            e.printStackTrace();
        }
        return fd;
    }

    /**
     * Rebuilds the definition in formDefFile. The shared cache for mFormPath is copied when it
     * reads without EOF or IO error; otherwise mFormPath's XML is parsed and written. Without a
     * shared cache, an "<instance>org" XML is parsed and written instead. Whatever formDefFile
     * then holds is deserialized and returned, and a null parse returns null.
     */
    public FormDef reInitFormDef(String instancePath, File formDefFile) {
        try {
            Log.i("FormLoaderTask", "reInitFormDef instancePath:" + instancePath + ", mFormPath: " + mFormPath);
            File cachedFormDef;
            if (mFormPath != null && !"".equals(mFormPath)) {
                int lastPathIx = mFormPath.lastIndexOf("/") + 1;
                int lastDot = mFormPath.lastIndexOf(".") + 1;
                String formName = mFormPath.substring(lastPathIx, lastDot - 1);
                cachedFormDef = new File(GlobalConstants.FORMDEF_PATH + formName + ".formdef");
            } else {
                cachedFormDef = null;
            }
            if (cachedFormDef != null && cachedFormDef.exists()) {
                try {
                    // an unreadable cached definition is rebuilt from the form file
                    if (deserializeFormDef(cachedFormDef) == null) {
                        throw new NullPointerException();
                    }
                    FileUtils.copyFile(cachedFormDef, formDefFile);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("FormLoaderTask", "reInitFormDef from formpath:" + mFormPath);
                    File formFile = new File(mFormPath);
                    FormDef fd = XFormUtils.getFormFromInputStream(new FileInputStream(formFile));
                    if (fd == null) {
                        return null;
                    }
                    fd.setEvaluationContext(new EvaluationContext());
                    serializeFormDef2(fd, formDefFile);
                }
            } else if (instancePath != null && new File(instancePath + "org").exists()) {
                File formFile = new File(instancePath + "org");
                FormDef fd = XFormUtils.getFormFromInputStream(new FileInputStream(formFile));
                if (fd == null) {
                    return null;
                }
                fd.setEvaluationContext(new EvaluationContext());
                serializeFormDef2(fd, formDefFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FormDef fd = deserializeFormDef(formDefFile);
        Log.i("FormLoaderTask", "reInitFormDef form def :" + instancePath + ", ret: " + fd);
        return fd;
    }

    /**
     * Writes only when the folder can be created and no file exists yet, so an existing cache is
     * never overwritten. "/forms/Inspection.xml" is written to FORMDEF_PATH +
     * "Inspection.formdef". Errors are printed.
     */
    public void serializeFormDef(FormDef fd, String formPath) {
        if (FileUtils.createFolder(GlobalConstants.FORMDEF_PATH)) {
            String formName = formPath.substring(formPath.lastIndexOf("/") + 1, formPath.lastIndexOf("."));
            File formDefFile = new File(GlobalConstants.FORMDEF_PATH + formName + ".formdef");
            if (!formDefFile.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(formDefFile);
                    DataOutputStream dos;
                    if (EncryptionUtils.ENABLED) {
                        CipherOutputStream cos = EncryptionUtils.getInstance().getEncryptOutputStream(fos);
                        dos = new DataOutputStream(cos);
                    } else {
                        dos = new DataOutputStream(fos);
                    }
                    fd.writeExternal(dos);
                    dos.flush();
                    dos.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike serializeFormDef, this deletes any existing file first and always writes to the given
     * file.
     */
    public static void serializeFormDef2(FormDef fd, File formDefFile) {
        if (formDefFile.exists()) {
            formDefFile.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(formDefFile);
            DataOutputStream dos;
            if (EncryptionUtils.ENABLED) {
                CipherOutputStream cos = EncryptionUtils.getInstance().getEncryptOutputStream(fos);
                dos = new DataOutputStream(cos);
            } else {
                dos = new DataOutputStream(fos);
            }
            fd.writeExternal(dos);
            dos.flush();
            dos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Runs on the main thread. The lock pairs with setFormLoaderListener, so a listener being
	 * cleared does not get the result; with no listener the result is dropped.
	 */
	@Override
    protected void onPostExecute(Object result) {
        synchronized (this) {
            if (mStateListener != null)
                mStateListener.loadingComplete(result);
        }
    }

    /**
     * Clearing the listener cancels the task with interruption; doInBackground notices the
     * cancellation only at its isCancelled checks.
     */
    public void setFormLoaderListener(FormLoaderListener sl) {
        synchronized (this) {
            mStateListener = sl;
            if (sl == null) {
            	Log.i("FormLoaderTask", "setFormLoaderListener cancel");
            	CommonUtils.getInstance().printStackTrace("setFormLoaderListener");
            	
                this.cancel(true);
            }
        }
    }
    
    
    /**
     * Counts "bind" elements that have a relevant attribute and returns true for more than 100.
     * External entities are disabled when the parser supports it; a parse failure counts 0 and
     * returns false.
     */
    private boolean isComplicatedRelevantFile(String mFormPath) {
    	Log.i("FormLoaderTask", "isComplicatedRelevantFile file: " + mFormPath);
        
    	Document doc = null;
        try {
     		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
     		try {
     			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
     			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
     		} catch (ParserConfigurationException e) {
     			// parser does not support these features
     		}
     		DocumentBuilder db = dbf.newDocumentBuilder();			
     		doc = db.parse(new File (mFormPath));
     	} catch (Exception e) {
     		e.printStackTrace();
     	}
     	
     	int countRel = 0;
     	if (doc != null) {
     		NodeList elements = doc.getElementsByTagName("bind");
     		for (int i = 0; i < elements.getLength(); i++) {
     			Node elm = elements.item(i);	
     			
     			NamedNodeMap tempAttrs = elm.getAttributes();
     			
     			Node attrRel = tempAttrs.getNamedItem("relevant");
     	 						
     			if (attrRel != null) {
     				countRel++;
    			}
     		}
     	}
     	
     	Log.i("FormLoaderTask", "isComplicatedRelevantFile countRel: " + countRel);
     	
     	if (countRel > 100) {
     		return true;
     	} else {
     		return false;
     	}
    }

    /**
     * Initializes the loaded form, either from the cached initial data file
     * or by running the triggers and creating the repeat sections, in which
     * case the resulting instance is cached.
     */
    public void initialize(FormEntryController fec) {
    	Log.i("FormLoaderTask", "initialize START");

    	// Device id, nickname and activity are set on the definition before either path runs
    	// triggerables. The fast path needs both the .inixml file and speed mode.
    	fec.getModel().getForm().setMobileID(CommonUtils.getInstance().getMobileID((Context) mStateListener));
    	fec.getModel().getForm().setMobileNickname(CommonUtils.getInstance().getMobileNickname((Context) mStateListener));
    	fec.getModel().getForm().setDeviceID(CommonUtils.getInstance().getDeviceID((Context) mStateListener));
    	
    	fec.getModel().getForm().appContext  = (Activity)mStateListener;
        ElapseTime time = new ElapseTime("initialize");
        
        int lastPathIx = mFormPath.lastIndexOf("/") + 1;
        int lastDot = mFormPath.lastIndexOf(".") + 1;
        String iniXmlFilePath = GlobalConstants.FORMDEF_PATH + mFormPath.substring(lastPathIx, lastDot - 1) + INT_DATA_EXT;
        File file_ExistHide = new File(iniXmlFilePath);
        
        if (file_ExistHide.exists() && CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
            
        	ElapseTime time1 = new ElapseTime("initialize importData");
        	FormDef fd = fec.getModel().getForm(); 
        	if (mStateListener instanceof FormEntryTabletActivity) {
	            fd.formElmStateListener = ((FormEntryTabletActivity)mStateListener).formElmStateListener;
        	}
        	fd.formElmStateListener = null;

        	try {
        		// A failed import deletes the cached file so the next load takes the slow path; a
        		// mismatch reported as false leaves it in place.
        		importData(file_ExistHide.getAbsolutePath(), fec);
        	} catch (Exception e) {
        		file_ExistHide.delete();
        		
        		Log.e("FormLoaderTask", "initialize delete ini file:" + file_ExistHide.getAbsolutePath()); 
        	}

            
        	// The auto-stamp and if-then-else flags are on only during this initialize(false).
        	fec.getModel().bAutoStampInInitialize = true;
	        fec.getModel().bResetIfThenElse = true;
	        fd.initialize(false);

	        fec.getModel().bAutoStampInInitialize = false;
	        fec.getModel().bResetIfThenElse = false;
	        
	        // Runs on the fast path only, after the cached instance is initialized; the slow path
	        // does not call it.
	        fd.resetNeededFuntions(new String[] { "autoNumber", "NickName", "MobileID", "variable", "getWeekEndingDate", "DeviceID"});
	        
		    
		    // INITIALIZE THE "start" and "today" variables, data type - DateTime and Date
		    Vector<TreeElement> vct = fd.getInstance().getRoot().getChildrenWithName("start");

		    // The root "start" and "today" questions are set to the current moment and date, so
		    // they reflect this load rather than the one that wrote the cache.
		    if (vct != null && vct.size() > 0) {
		    	TreeElement elm = vct.get(0);
		    	if (elm != null) {
		    		elm.setValue(new DateTimeData(new Date()));
		    		Log.i("FormLoaderTask", "initialize set start-date");
		    	}
		    }  
		    
		    vct = fd.getInstance().getRoot().getChildrenWithName("today");

		    if (vct != null && vct.size() > 0) {
		    	TreeElement elm = vct.get(0);
		    	if (elm != null) {
		    		elm.setValue(new DateData(new Date()));
		    		Log.i("FormLoaderTask", "initialize set today-date");
		    	}
		    }	        
		    
            time1.end();
        } else {
        	FormDef fd = fec.getModel().getForm(); 
        	fd.preloadInstance(fd.getInstance().getRoot());
	        
        	if (fd.getLocalizer() != null && fd.getLocalizer().getLocale() == null)
	        	fd.getLocalizer().setToDefault();
	        
	        fec.getModel().bResetIfThenElse = true;
	        
	        ElapseTime time1 = new ElapseTime("initialize initializeTriggerables");
	        fd.initializeTriggerables(TreeReference.rootRef(), true,true);
	        time1.end();
	        
			
			time1 = new ElapseTime("initialize createRepeatSectionN");
			fec.getModel().bInInitialize = true;
			// The instance path is set to the form path only while repeats are created, then
			// restored.
			String oldInstancePath = fd.getInstancePath();
			fd.setInstancePath(mFormPath);
			createRepeatSectionN(fec, true);
			fd.setInstancePath(oldInstancePath);	        
			time1.end();	        
	        
	        // FILL IN LOOKUP DESTINATIONS ONLY FOR NEW FORM
	        if (isNewForm) {
				time1 = new ElapseTime("initialize fillLookupDestinations");
				fillLookupDestinations(fec);
				time1.end();	        
	        }
	        
	        time1 = new ElapseTime("initialize initializeTriggerables");
	        // Triggerables run a second time so calculations see the repeats and lookup fills
	        // added since the first pass.
	        fd.initializeTriggerables(TreeReference.rootRef(), true,true);
	        time1.end();
	        
	        fec.getModel().bInInitialize = false;
	        fec.getModel().bResetIfThenElse = false;
	        
	        if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) 
	    	{
		    	try {
		            FormInstance fi = fd.getInstance();
		            XFormSerializingVisitor serializer = new XFormSerializingVisitor();
		            ByteArrayPayload payload = (ByteArrayPayload) serializer.createSerializedPayload(fi);	    	

		            time1 = new ElapseTime("initialize exportXmlFile");
		            // The instance produced by the slow path is saved as the cache the fast path
		            // imports next time.
		            exportXmlFile(payload, iniXmlFilePath);        
		    		time1.end();	        
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
	    	}	 
	        fd.clearTriggger(fd.getInstance().getRoot());
        }
        time.end();
    }    

    /**
     * Same write as exportRemember, but through encryptXMLFile; returns false for an empty payload
     * or an IO error.
     */
    private boolean exportXmlFile(ByteArrayPayload payload, String exportPath) {
            InputStream is = payload.getPayloadStream();
            int len = (int) (payload.getLength());
            byte[] data = new byte[len];
            try {
                if (is.read(data, 0, len) > 0) {
                	try {
                		if (EncryptionUtils.ENABLED) {
                    		EncryptionUtils.getInstance().encryptXMLFile(data, exportPath);
                    	} else {
                            BufferedWriter osw = new BufferedWriter(new FileWriter(exportPath));
                            String xml = new String(data, "UTF-8");
                            osw.write(xml);
                            osw.flush();
                            osw.close();
                    	}
                    } catch (IOException e) {
                        Log.e("savetodisk", "Error writing XML file");
                        e.printStackTrace();
                        return false;
                    }

                } else {
                    return false;
                }
            } catch (IOException e) {
                Log.e("savetodisk", "Error reading from payload data stream");
                e.printStackTrace();
                return false;
            }
        return true;
    }    

    /**
     * Called for new forms only. Walks questions with fillable lookups. An answer not on the list
     * of a limited lookup is cleared to "". Other answers fire lookup triggers when not on the
     * list, then copy their row into the destinations through setPopulateData. Unanswered
     * questions set to display the first match get that record. Leaves the controller at the
     * beginning of the form.
     */
    private void fillLookupDestinations(FormEntryController fec) {
        FormEntryModel mFormEntryModel = fec.getModel();
        FormIndex mFormIndex;
        
        // STOP ONLY AT ELEMENTS WHOSE LOOKUP DESTINATIONS CAN BE FILLED
		FormDef.IncrementCondition lookupDestnAS = new FormDef.IncrementCondition() {
			@Override
			public boolean passed(Vector indexes,
					Vector multiplicities, Vector fes, FormDef f) {
				TreeReference ref = f.getChildInstanceRef(fes, multiplicities);

		        TreeElement elm = f.getInstance().resolveReference(ref);

		        if (elm == null || elm.getLookup() == null
		        		|| elm.getLookup().lookupField == null) {
		        	return false;
		        }

		        // SKIP THE SECOND CHILD OF A CHECK-LIST PARENT OF DATA TYPE 18
		        if (elm.getParent() != null 
		        		&& elm.getParent().getChildAt(1) == elm 
		        		&& elm.getParent().dataType == Constants.DATATYPE_TABLE) {
		        	// The destination child of a check-list table is skipped, since the row fill
		        	// already placed its values.
		        	TreeElement parent = elm.getParent();
		        	if (parent.bUseCheckList == true)
		        		return false;
		        }
		        
		        if (!elm.bNoFillDestination && !elm.isUseDispOnly())
		        	return true;
		        
		        return false; 
			}
		};	    	    
        
        int outCounter = 0;
        
        mFormIndex = mFormEntryModel.getFormIndex();
        
        do {
        	if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
            	mFormIndex = mFormEntryModel.getForm().incrementIndexByCondition(mFormIndex, lookupDestnAS);
        	}else
        		mFormIndex = mFormEntryModel.getForm().incrementIndex(mFormIndex);
        	
            if (mFormEntryModel.getEvent(mFormIndex) == FormEntryController.EVENT_QUESTION && mFormEntryModel.isIndexRelevant(mFormIndex)) {
                // this is a question, let's see if it has a prefilled answer
                fec.jumpToIndex(mFormIndex);
                
                FormEntryPrompt qp = mFormEntryModel.getQuestionPrompt();
                if (qp.isLookupAvailable() && !qp.isUseCheckList() 
                		&& !qp.isNoFillDestination() && !qp.isUseDispOnly()) {
	                
                	IAnswerData answer = mFormEntryModel.getQuestionPrompt().getAnswerValue();
	                if (answer != null && answer.getValue().toString() != "") {
	                    
	                    if (qp.isLimitToList() && !LookupUtils.getInstance().isSelectedOnList((Activity)mStateListener, qp, answer.getValue().toString(), -1)) {
	                		Log.i("FormLoaderTask", "fillLookupDestinations: LIMIT TO LIST AND VALUE NOT IN LIST");
	                		fec.saveAnswer(mFormEntryModel.getFormIndex(), new StringData(""));
	                	} else {
	                		if (!LookupUtils.getInstance().isSelectedOnList((Activity)mStateListener, qp, answer.getValue().toString(), -1)) {	
			                    mFormEntryModel.getForm().triggerTriggerablesLU(mFormEntryModel.getFormIndex().getReference());
	                		}
			    	    	
			                outCounter++;
	                	    Log.i("FormLoaderTask", "fillLookupDestinations:" + outCounter);
	                	    LookupUtils.getInstance().setPopulateData((Activity)mStateListener, fec, 0, answer.getValue().toString(), false, null, false);
	                	}
	                } else if (qp.isDisplayFirtMatch()) {
	                	LookupUtils.getInstance().fillFirstMatchRecord((Activity)mStateListener, fec, mFormIndex.getReference(), null);
	                }
                }
            }

        } while (mFormIndex.isInForm());

        fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
    } 
    
    /**
     * True only for backup records whose auto-stamp clear preference is on and whose question is
     * auto-stamped.
     */
    private boolean needToClearAutoStamp(FormEntryPrompt qp) {
    	SharedPreferences mSharedPref = PreferenceManager.getDefaultSharedPreferences((Context)mStateListener);
		boolean bClearAutoStamp = mSharedPref.getBoolean(ServerPreferences.KEY_CLEAR_AUTO_STAMP, false);
		
		if (isBackupForm && bClearAutoStamp && qp.isAutoStamp()) // BACKUP FORM
			return true;
		
		return false;
    }
    
    /**
     * Finds the prompt whose instance element is te, compared by identity. The step path scans
     * from the beginning; the speed path scans forward from the current index only, so an element
     * before it is not found, and reads a prompt whenever the returned index has a reference. The
     * index is restored either way.
     */
    private FormEntryPrompt getFormEntryPrompt(FormEntryController fec, final TreeElement te) {
    			    	
    	FormEntryPrompt prompt = null;    		

    	FormEntryModel mFormEntryModel = fec.getModel();
    	FormIndex formIndExist = mFormEntryModel.getFormIndex();
    	
    	try {
    	
    	if (!CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
    		fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
    		
        	FormIndex mFormIndex = mFormEntryModel.getFormIndex();
	        do {
	    		mFormIndex = mFormEntryModel.getForm().incrementIndex(mFormIndex);
	    		
	            if (mFormEntryModel.getEvent(mFormIndex) == FormEntryController.EVENT_QUESTION
	    	            	&& mFormEntryModel.getForm().getInstance().resolveReference(mFormIndex.getReference()) == te) {
	            	
	            	prompt = mFormEntryModel.getQuestionPrompt(mFormIndex);	
	                break;
	            }
	            
	    	} while (mFormIndex.isInForm());
    	}
    	else {

    		FormDef.IncrementCondition incrCond = new FormDef.IncrementCondition() {
    			
    			@Override
    			public boolean passed(Vector indexes,
    					Vector multiplicities, Vector fes,
    					FormDef f) {
    				int len = indexes.size();
    				int lastInd = len - 1;
    				if (lastInd != -1 && !(fes.elementAt(lastInd) instanceof GroupDef)) {
    					
    					TreeReference ref = f.getChildInstanceRef(fes, multiplicities);

    					TreeElement eleTele = f.getInstance().resolveReference(ref);
    					if (eleTele != null && eleTele == te) 
    						return true;
    				}
    				return false;
    			}
    			
    		};
        	FormIndex mFormIndex = formIndExist;

            mFormIndex = mFormEntryModel.getForm().incrementIndexByCondition(mFormIndex, incrCond);

            if (mFormIndex.getReference() != null)
            	prompt = mFormEntryModel.getQuestionPrompt(mFormIndex);            		
    	}
    	

    	} catch (OutOfMemoryError ex) {
    		Log.i("FormLoaderTask", "getFormEntryPrompt OutOfMemoryError");
    	} catch (StackOverflowError ex) {
    		Log.i("FormLoaderTask", "getFormEntryPrompt StackOverflowError");
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	
        fec.jumpToIndex(formIndExist);    		
    	return prompt;
    }


	/**
	 * Looks up the files row for path, takes its form_key and installs the matching symmetric key
	 * when one is stored. The nested finally closes the adapter even if closing the cursor throws.
	 */
	void loadSymmetricKeyByPath(String path) {
		String symmetric_key = "";
		Cursor dbcursor = null;
		FileDbAdapter mFileDbAdapter = new FileDbAdapter((Activity) mStateListener);
		mFileDbAdapter.openReadOnly();
		try {
			dbcursor = mFileDbAdapter.fetchFilesByPath(path, null);
			if ((dbcursor.getCount() > 0)) {
				String formKey = dbcursor.getString(dbcursor.getColumnIndex("form_key"));
				symmetric_key = AesUtilsIOS.getInstance().getSymmetricKeyByFormKey((Activity) mStateListener, formKey);
				if ((symmetric_key != null) && (!symmetric_key.equals(""))) {
					AesUtilsIOS.getInstance().setEncKey(symmetric_key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if ((dbcursor != null) && (!dbcursor.isClosed())) {
					dbcursor.close();
				}
			} finally {
				mFileDbAdapter.closeReadOnly();
			}
		}
		Log.i("FormLoaderTask", "loadSymmetricKeyByPath " + path + ", key found:"
				+ ((symmetric_key != null) && (!symmetric_key.equals(""))));
	}


	
	/**
	 * Same lookup as loadSymmetricKeyByPath, returning form_key, or "" when no row matches or the
	 * read fails.
	 */
	String getFormKey(String path) {
		String formKey = "";
		Cursor dbcursor = null;
		FileDbAdapter mFileDbAdapter = new FileDbAdapter((Activity) mStateListener);
		mFileDbAdapter.openReadOnly();
		try {
			dbcursor = mFileDbAdapter.fetchFilesByPath(path, null);
			if ((dbcursor.getCount() > 0)) {
				formKey = dbcursor.getString(dbcursor.getColumnIndex("form_key"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if ((dbcursor != null) && (!dbcursor.isClosed())) {
					dbcursor.close();
				}
			} finally {
				mFileDbAdapter.closeReadOnly();
			}
		}
		Log.i("FormLoaderTask", "getFormKey " + path + ", ret:" + formKey);
		return formKey;
	}

	// Walks the whole form and forces every question inside a page hidden in mobile to be hidden too
	private void hidePages(FormEntryController c) {
		Log.i("FormLoaderTask", "hidePages");
		FormEntryModel m = c.getModel();
		// Reset so a page-hidden state from an earlier run does not carry into this one.
		isInHidePage = false;
		FormIndex currentIndex = m.getFormIndex();
		c.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		// Never stops, so a single call covers the form. Each page break sets isInHidePage, and
		// while it is true the question, its template, and a table parent of either are hidden.
		FormDef.IncrementCondition preHidePageCondition = new FormDef.IncrementCondition() {
			public boolean passed(Vector ref_level, Vector i_level,
					Vector element_level, FormDef formdef) {
				int top_level = ref_level.size() - 1;
				if ((top_level == -1) || (element_level.elementAt(top_level) instanceof QuestionDef)) {
					if (top_level >= 0) {
						TreeReference ref = formdef.getChildInstanceRef(element_level, i_level);
						TreeElement instanceNode = formdef.getInstance().resolveReference(ref);
						TreeElement templateNode = formdef.getInstance().getTemplate(ref);
						// data type 17: page
						if ((instanceNode != null) && (instanceNode.dataType == Constants.DATATYPE_PAGE_BREAK)) {
							Log.i("FormLoaderTask", "hidePages: Page: " + instanceNode.getRef() + " hide in mobile: "
									+ instanceNode.hideInMobile);
							if (instanceNode.hideInMobile) {
								isInHidePage = true;
							} else {
								isInHidePage = false;
							}

						}
						if (isInHidePage) {
							if (instanceNode != null) {
								Log.i("FormLoaderTask", "hidePages: Force Hide Question: " + instanceNode.getRef());
								instanceNode.hideInMobile = true;
								TreeElement instanceParent = instanceNode.getParent();
								// data type 18: table/grid
								if (instanceParent.dataType == Constants.DATATYPE_TABLE) {
									Log.i("FormLoaderTask", "hidePages: Force Hide table/grid: " + instanceParent.getRef());
									instanceParent.hideInMobile = true;
								}
							}
							if (templateNode != null) {
								templateNode.hideInMobile = true;
								TreeElement templateNodeParent = templateNode.getParent();
								if (templateNodeParent.dataType == Constants.DATATYPE_TABLE) {
									Log.i("FormLoaderTask", "hidePages: Force Hide template table/grid: " + templateNodeParent.getRef());
									templateNodeParent.hideInMobile = true;
								}
							}
						}
					}
				}

				return false;
			}
		};
		try {
			FormIndex fi = m.getFormIndex();
			m.getForm().incrementIndexByCondition(fi, preHidePageCondition);
		} catch (OutOfMemoryError err) {
			Log.i("FormLoaderTask", "hidePages OutOfMemoryError");
		} catch (StackOverflowError error) {
			error.printStackTrace();
			Log.i("FormLoaderTask", "hidePages StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		}
		c.jumpToIndex(currentIndex);
	}

	/**
	 * Must be set before a fill whose table maps Bluetooth fields, since fillCheckListData reads
	 * it for every mapped child.
	 */
	public void setBleScannedResults(Hashtable<String, Hashtable<String, String>> v) {
		bleScannedResults = v;
	}

	public void setBleKeyFilters(String v) {
		bleKeyFilters = v;
	}

	/**
	 * Deletes instances of the listed tables and refills them through createRepeatSectionN when
	 * anything was counted; exceptions are swallowed.
	 */
	private void clearOnRetrieveForTable(FormEntryController c, Vector<TreeReference> vOnRetrieves,
			boolean bCheckRelevant2) {
		try {
			int ret = deleteAllTables(c, vOnRetrieves, bCheckRelevant2);
			if (ret > 0) {
				createRepeatSectionN(c, false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Counts deleted instances of listed tables, plus listed tables still empty at their first
	 * prompt. With bCheckRelevant2, only non-relevant instances are deleted. After a delete the
	 * index steps back, so the next increment lands on what followed.
	 */
	private int deleteAllTables(FormEntryController c, Vector<TreeReference> vOnRetrieves, boolean bCheckRelevant2) {

		Log.i("FormLoaderTask", "deleteAllTables bCheckRelevant:" + bCheckRelevant2);
		ElapseTime e = new ElapseTime("deleteAllTables");
		FormEntryModel m = c.getModel();
		m.getFormIndex();
		int count = 0;
		c.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		FormIndex fi = m.getFormIndex();
		try {
			FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {

				public boolean passed(Vector ref_level, Vector mult_level,
									  Vector element_level, FormDef formDef) {
					int top_level = ref_level.size() - 1;
					if (top_level == -1 || element_level.elementAt(top_level) instanceof GroupDef) {
						// this means we are 'in' a repeat group.
						if (top_level >= 0) {
							GroupDef g = (GroupDef) element_level.elementAt(top_level);
							return g.getRepeat();
						} else {
							return false;
						}
					} else {
						return false;
					}
				}

			};
			// The loop also continues from the beginning index, which stepping back from the first
			// element can return.
			do {
				if (CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
					fi = m.getForm().incrementIndexByCondition(fi, condition);
				} else {
					fi = m.getForm().incrementIndex(fi);
				}

				FormEntryCaption fc = m.getCaptionPrompt(fi);
				if (m.getEvent(fi) == FormEntryController.EVENT_REPEAT) {
					if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
						Log.i("FormLoaderTask", "deleteAllTables " + fc.getLongText() + ", isIndexRelevant:" + m.isIndexRelevant(fi));
					}
					if (vOnRetrieves.contains(fi.getReference().genericize())
							&& (!bCheckRelevant2 || (bCheckRelevant2 && !m.isIndexRelevant(fi)))) {
						if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
							Log.i("FormLoaderTask", "deleteAllTables deleteRepeat " + fc.getLongText());
						}
						fi = c.deleteRepeat(fi);
						fi = m.getForm().decrementIndex(fi); // later, we will
																// move to
																// increment
						count++;
					} 
				} else if (m.getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					if (vOnRetrieves.contains(fi.getReference().genericize())) {

						if (fc.getMultiplicity() == 0) {
							if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
								Log.i("FormLoaderTask", "deleteAllTables EVENT_PROMPT_NEW_REPEAT: " + fc.getLongText());
							}
							count++;
						}
					}

				}
			} while (fi.isInForm() || (FormIndex.createBeginningOfFormIndex()).equals(fi));
		} catch (OutOfMemoryError err) {
			Log.i("FormLoaderTask", "deleteAllTables OutOfMemoryError");
		} catch (StackOverflowError error) {
			error.printStackTrace();
			Log.i("FormLoaderTask", "deleteAllTables StackOverflowError");
		} catch (Exception publapdaterror) {
			publapdaterror.printStackTrace();
		} finally {
		}

		Log.i("FormLoaderTask", "deleteAllTables count: " + count);
		e.end();
		return count;
	}


	/**
	 * True when the parent is clear-on-retrieve, the value is empty, and either the parent or the
	 * grandparent is a table.
	 */
	private boolean needToClearOnRetrieve(TreeElement instance, String Value) {
		boolean bReturn = false;
		TreeElement instanceParent = instance.getParent();
		if (instanceParent != null) {
            
			if ((instanceParent.isClearOnRetrieve())) {
				if (Value == null || Value.equals("")) {
                    
					// data type 18: table/grid
					if (instanceParent.dataType == Constants.DATATYPE_TABLE) {
						bReturn = true;
					} else if (instanceParent.getParent() != null
							&& instanceParent.getParent().dataType == Constants.DATATYPE_TABLE) {
						bReturn = true;
					}

				}
			}
		}
		if (bReturn) {
			Log.i("FormLoaderTask", "needToClearOnRetrieve CLEAR TABLE: " + instance.getName());
		}
		return bReturn;
	}

	/**
	 * Reads the starting value of templateNode from instanceNode's direct child of the same name.
	 * If that child has no value, an image chooser question gets a copied default image. If there
	 * is no such child, a node inside a table is looked up in the table's template child and the
	 * search repeats there; otherwise null is returned.
	 */
	private IAnswerData getDefaultValue(FormEntryController c, String formPath, TreeElement instanceNode,
			TreeElement templateNode) {
		IAnswerData defVal = null;

		if (instanceNode != null) {

			@SuppressWarnings("unchecked")
			Vector<TreeElement> v = instanceNode.getChildrenWithName(templateNode.getName());

			if (v != null && v.size() > 0) {
				TreeElement nodeInstance = v.get(0);
				if (nodeInstance != null) {
                    
					if (nodeInstance.getValue() != null) {
						defVal = nodeInstance.getValue();
					}
				}
				if (defVal == null) {
					FormEntryPrompt fe = CommonUtils.getInstance().getFormEntryPromptByTreeElement(c, templateNode);
					// control type 14: image chooser
					if (fe != null && fe.getControlType() == 14) {
                        
						defVal = this.getDefaultImage(formPath, fe);
					}
				}
			} else {
				if(templateNode.getParent() != null && templateNode.getParent().dataType == Constants.DATATYPE_TABLE){
					// -2 selects the template node
					TreeElement nodeTable = instanceNode.getChild(templateNode.getParent().getName(), -2);
					if(nodeTable != null){
						return getDefaultValue(c, formPath, nodeTable, templateNode);
					}
				}
			}
		}
		return defVal;
	}

	/**
	 * Copies the question's default image into the folder of formPath under a new media name and
	 * returns that name; a backup copy is created too. A failed copy or any exception gives null.
	 */
	private IAnswerData getDefaultImage(String formPath, FormEntryPrompt fe) {
		IAnswerData defVal = null;
		if (fe.getControlType() == 14) {
			try {
				Context context = (Context) mStateListener;
                
				if (!fe.getDefaultImage().equals("")) {
					String path = formPath.substring(0, formPath.lastIndexOf("/") + 1);
					String suffix = "D";
					String mMediaFolder = path;
					String fenameNoExt = path + "/" + "no_name.jpg";
					String filename = CommonUtils.getInstance().getNewMediaName(context, suffix, mMediaFolder,
							fenameNoExt, mFormId);
					File nf = new File(filename);
					File f = new File(ImageUtils.getDefaultImagePath(context,fe.getDefaultImage()));
					if (FileUtils.copyFile(f, nf)) {
						Log.i("FormLoaderTask", "getDefaultImage " + f.getAbsolutePath() + " --> " + nf.getAbsolutePath());
						defVal = new StringData(nf.getName());
						ImageWidget.createBackupImage(filename);
					} else {
						Log.e("FormLoaderTask", "getDefaultImage failed to copy " + f.getAbsolutePath() + " --> " + nf.getAbsolutePath());
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defVal;

	}

	/**
	 * Turns one aisle row of a facings query into a list of fill positions. The constructor finds
	 * the first row whose aisle value before "$$" equals aisleData and keeps its visible columns
	 * with their captions. getCount gives the number of those columns and moveToPosition picks
	 * one. getColumnIndex maps the caption name to a sentinel and any other name to the data row,
	 * and getString returns the caption or the cell, so fillCheckListData fills one repeat per
	 * facing column.
	 */
	private class AisleCursorWrapper extends CursorWrapper {
		private String mStoreIdColumn;
		private String mAisleColumn;
		private Vector<Integer> mWhichRowShow;
		private Vector<Integer> mWhichColShow;
		private Vector<String> mCaptionList;
		private int mCurrentRow;
		private int mCurrentCol;
		private int mCaptionsRow = -1;
		private int mDataRow = -1;
		String mFirstLookupDataName = "";

		public AisleCursorWrapper(Cursor cursor, String facingsKey, String storeIDColumn, String aisleColumn,
				String aisleData, boolean hideRowByAisle2, Object hideRowValByAisle, String firstLookUpDataName) {
			super(cursor);
			mAisleColumn = aisleColumn;
			mStoreIdColumn = storeIDColumn;
			mFirstLookupDataName = firstLookUpDataName;

			mWhichRowShow = new Vector<Integer>();
			mWhichColShow = new Vector<Integer>();
			mCaptionList = new Vector<String>();

			int i = 0;

			// Captions line up with cursor columns: "_id" first, then the facings captions, then
			// "Date_Created".
			String selections = "_id, " + LookupUtils.getInstance()
					.getFacingsCaptions((Activity) mStateListener, facingsKey) + ", Date_Created";

			String[] captionList = selections.split(",");

			while (!cursor.isAfterLast()) {
				String aisleValueOfCursor = cursor.getString(cursor.getColumnIndex(aisleColumn));
				// Only rows whose aisle value contains "$$" can match.
				if (aisleValueOfCursor.indexOf("$$") != -1) {
					Log.i("FormLoaderTask - AisleCursorWrapper", "aisleValueOfCursor:  "
							+ aisleValueOfCursor.substring(0, aisleValueOfCursor.indexOf("$$")));
					if (aisleValueOfCursor.substring(0, aisleValueOfCursor.indexOf("$$")).equals(aisleData)
							|| aisleValueOfCursor.equals(aisleData)) {
						mWhichRowShow.add(i);
						if (mDataRow == -1) {
							mDataRow = i;
							Log.i("FormLoaderTask - AisleCursorWrapper", "mDataRow:  " + mDataRow);
							for (int k = 0; k < cursor.getColumnCount(); k++) {
								String colName = cursor.getColumnName(k);

								String fieldValue = cursor.getString(cursor.getColumnIndex(colName));
								Log.i("FormLoaderTask - AisleCursorWrapper",
										"captionList[" + k + "]: " + captionList[k] + "colName:  " + colName + ", value: "
												+ fieldValue + ", hideRowVal: " + hideRowValByAisle);
								// Excluded are the lookup key (passed as storeIDColumn), the aisle
								// column, CaptionCheck, _id, Date_Created, columns captioned
								// "STORE_ID Error", and, when hiding, cells equal to the hide
								// value. Example: cells F1 "3" and F2 "0" with hide value "0"
								// leave only F1.
								if (!colName.equals(mStoreIdColumn) && !colName.equals(mAisleColumn)
										&& !colName.equals("CaptionCheck") && !colName.equals("_id")
										&& !colName.equals("Date_Created") && !captionList[k].equals("STORE_ID Error")
										&& (!hideRowByAisle2
												|| (hideRowByAisle2 && !fieldValue.equals(hideRowValByAisle)))) {
									mWhichColShow.add(k);
									mCaptionList.add(captionList[k]);
									Log.i("FormLoaderTask - AisleCursorWrapper", "mWhichColShow:  " + k);
									Log.i("FormLoaderTask - AisleCursorWrapper", "captionList[k]:  " + captionList[k]);
								}
							}
							break;
						}
					}
				}
				cursor.moveToNext();
				i++;
			}
			if (mWhichRowShow.size() > 0) {
				mCurrentRow = 0;
			} else {
				mCurrentRow = -1;
			}
			mCurrentCol = 0;
			// Integer.MAX_VALUE serves as a row index no real row has, marking requests for the
			// caption.
			mCaptionsRow = Integer.MAX_VALUE;
		}

		@Override
		public int getCount() {
			Log.i("FormLoaderTask - AisleCursorWrapper", "getCount:  " + mWhichColShow.size());
			return mWhichColShow.size();
		}

		@Override
		public boolean moveToPosition(int position) {
			// A position past the visible columns fails. Otherwise it selects the column, and the
			// wrapped cursor moves to mCurrentRow, which is 0 when a row matched and -1 otherwise.
			if (position >= mWhichColShow.size()) {
				return false;
			}
			int oldRow;
			oldRow = position;
			mCurrentCol = oldRow;
			Log.i("FormLoaderTask - AisleCursorWrapper", "moveToPosition:  mCurrentCol: " + mCurrentCol
					+ ", mCurrentRow: " + mCurrentRow);
			return super.moveToPosition(mCurrentRow);
		}

		@Override
		public int getColumnIndex(String columnName) {
			int out;
			if (mFirstLookupDataName.equals(columnName)) {
				out = mCaptionsRow;
			} else {
				out = mDataRow;
			}
			Log.i("FormLoaderTask - AisleCursorWrapper", "getColumnIndex:  " + columnName + " : " + out);
			return out;
		}

		@Override
		public String getString(int row) {
			String out;
			// The argument is the value getColumnIndex returned; -1 means no row matched and gives
			// "".
			if (mCaptionsRow == row) {
				if (mCurrentCol < mCaptionList.size()) {
					out = mCaptionList.get(mCurrentCol);
				} else {
					out = "";
				}
			} else if (row != -1) {
				super.moveToPosition(row);
				out = super.getString(mWhichColShow.get(mCurrentCol));
			} else {
				out = "";
			}
			Log.i("FormLoaderTask - AisleCursorWrapper", "getString:  " + out);
			return out;
		}

	}

    /**
     * Casts to the caller-inferred T, so a checked Throwable is thrown without being declared. It
     * never returns normally; the RuntimeException return type lets callers write "throw
     * rethrow$(t)".
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }

	
}
