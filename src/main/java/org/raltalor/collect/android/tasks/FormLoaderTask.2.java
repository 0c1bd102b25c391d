package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ElapseTime;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.core.services.transport.payload.ByteArrayPayload;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.xform.util.XFormUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Background task for loading a form.
 * 
 */
public class FormLoaderTask extends AsyncTask<String, String, Object> {
	ElapseTime els = new ElapseTime("FormLoaderTask");

	public static String INT_DATA_EXT = ".inixml";

	FormLoaderListener mStateListener;
	String mFormPath;

	// copy of the template instance root, taken before the saved data is imported
	TreeElement mTemplateRoot;

	private boolean isNewForm = false;  // set when a blank form is loaded
	private boolean isBackupForm = false;  // set when the instance lies under the backup path

	private String mFormId = "";

	@Override
	protected Object doInBackground(String... path) {
		mFormPath = path[0];

		String instancePath = path[1];

		// The form id is only taken when exactly three parameters are passed; otherwise it stays
		// empty.
		if (path.length == 3) {
			mFormId = path[2];
		}

		new ElapseTime("FormLoaderTask");
		FormEntryController fec = null;
		try {
			// Check locked user
			try {
				if (CommonConsts.isCheckLockedUsers
						&& CommonUtils.getInstance().isInternetReady((Activity)this.mStateListener)) {
					int checkAccount = CommonUtils.getInstance().checkAccount(null,
							null, null, false, true, 5000);
					// Result code 981 stops the load and is handed back as the exception message;
					// any failure of the check itself is swallowed so the form still opens.
					if (checkAccount == 981) {
						return new Exception(String.valueOf(checkAccount));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			FormDef fd = null;
			FormEntryModel fem = null;

			if (instancePath == null) {
				// no existing saved answers, reading a new, blank form.

				loadSymmetricKeyByPath(mFormPath);
				
				isNewForm = true;
				
				// The form id is the file name without its extension, e.g. "/forms/abc.xml" gives
				// "abc". A path with no dot makes the end index zero and the substring throws.
				int index128 = mFormPath.lastIndexOf("/") + 1;
				int index129 = mFormPath.lastIndexOf(".") + 1;
				String formId = mFormPath.substring(index128, index129 - 1);

				File formDefPath = new File(GlobalConstants.FORMDEF_PATH
						+ formId + ".formdef");

				File formRawData = new File(mFormPath);

				if (formDefPath.exists()) {
					fd = deserializeFormDef(formDefPath);
					// A cached .formdef that cannot be read is rebuilt; only if that also fails is
					// null returned.
					if (fd == null) {
						// build FormDef from XML data
						fd = reInitFormDef(instancePath, formDefPath);
						if (fd == null) {
							return null;
						}
					}
					String rmPath1 = formDefPath.getAbsolutePath()
							+ "_rmb";
					File rbFile = new File(rmPath1);
					// The remember file is exported once per cached form definition; version
					// checking is switched off for that read and is always restored in the finally
					// block so later reads check again.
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
					importRemember(formId, fd, false);
				} else {
					try {
						fd = XFormUtils
								.getFormFromInputStream(new FileInputStream(
										formRawData));
						if (fd == null) {
							return new Exception("");
						}
						importRemember(formId, fd, false);
						fd.setEvaluationContext(new EvaluationContext());

						// The definition is written to the cache and read straight back, so the
						// form is built from the same cached copy later loads use.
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
					fem = new FormEntryModel(fd);
					fec = new FormEntryController(fem);
					// Cancel is checked after the controller is built but before the triggerables
					// run, the slowest part.
					if (isCancelled()) {
						Log.i("FormLoaderTask", "doInBackground return due to cancelled!");
						return null;
					}
					reGenerateCalculateForReceived(fd, instancePath);
					initialize(fec);
				} catch (Exception ex) {
					Log.e("FormLoaderTask", "Init form def error ! reload from xml");
					try {
						String inixmlFile = GlobalConstants.FORMDEF_PATH
								+ mFormPath.substring(index128, index129 - 1)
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

				requestAutoNumberOnDevice(fec, mFormPath);

			} else {
				// loading a partly-filled-in form
				loadSymmetricKeyByPath(instancePath);
				// Backup instances let autostamp answers be rechecked by the increment condition
				// below.
				isBackupForm = instancePath.contains(GlobalConstants.BACKUP_INSTANCES_PATH);
				// Strips the extension, so "rec.xml" gives the cached definition "rec.formdef"
				// beside the instance.
				String index129 = instancePath.substring(0,
						instancePath.lastIndexOf(".") + 1 - 1);
				File formDefPath = new File(index129 + ".formdef");
				if (formDefPath.exists()) {
					fd = deserializeFormDef(formDefPath);
					if (fd == null) {
						fd = reInitFormDef(instancePath, formDefPath);
						if (fd == null) {
							return null;
						}
					}
				} else {

					// With no cached definition beside the instance, a kept copy of the form XML
					// ("<instance>org") is parsed; the record is then marked so its triggerables
					// run once locally. If neither exists the read below works on a missing file.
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

					int num = this.mFormPath.lastIndexOf("/") + 1;
					int numTo = this.mFormPath.lastIndexOf(".") + 1;

					String formId = mFormPath.substring(num, numTo - 1);
					importRemember(formId, fd, true);

					fd.appContext = (Activity) mStateListener;
					fd.initialize(false);

					// The template root is copied before importData, so it holds the blank
					// structure, not the saved answers.
					mTemplateRoot = fec.getModel().getForm().getInstance()
							.getRoot().deepCopy(true);

					// Check if the record has been resetTriggerable
					fd.bResetTrg = isResetTriggerable(instancePath);
					importData(instancePath, fec);
				} catch (Exception ex) {
					// load from xml
					Log.e("FormLoaderTask", "Init instance form def error ! reload from xml");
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

				fd.removeConditionLookup();

				// Records flagged to trigger get media names, time zones and required conditions
				// fixed, then all expressions re-run except those listed, and the listed functions
				// reset.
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

					fd.initializeTriggerables(TreeReference.rootRef(), false,
							true, excludeFunctions);
					String[] resetFunctions = new String[] { "MobileID",
							"variable" };
					fd.resetNeededFuntions(resetFunctions);

					/*********************** Remove Not Relevant Answers ***********************/
					CommonUtils.getInstance().mElapseTime
							.start("removeNotRelevantQuestion");
					// The triggered instance is written to "<instance>_tmp" and re-imported into a
					// fresh controller, so answers of questions made not relevant are dropped. A
					// failure here is only logged and the triggered controller is kept.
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
					// Local records re-run every expression but "fillFirstMatch".
					String[] excludeFunctions = new String[] { "fillFirstMatch" };
					fd.initializeTriggerables(TreeReference.rootRef(), false,
							false, excludeFunctions);
				} else if (CommonUtils.getInstance()
						.isLocalRecordNeedToClearSignature(
								(Activity) this.mStateListener, instancePath)) {
					// Triggerables are re-run only when a signature was actually cleared.
					if (clearSignatureAllQuestions(fec, instancePath))
						fd.initializeTriggerables(false);
				}

				fd.resetNeededFuntions(new String[] { "fillLUDestination" });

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

			// With the speed mode flag set, the walk below only stops at questions this condition
			// accepts: backup autostamps, "today" or midnight texts, time and timestamp values
			// without seconds, and geofence questions held until departure.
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
								&& (element.dataType == 5 || element.dataType == 6)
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

			loadEncryptedOrDecryptedLookupTables(fec);

			// The tablet listener is attached only for the walk and detached after it.
			if (mStateListener instanceof FormEntryTabletActivity) {
				fd.formElmStateListener = ((FormEntryTabletActivity) mStateListener).formElmStateListener;
			}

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
					IAnswerData ravr = fep.getAnswerValue();

					// time and timestamp answers without seconds are rounded
					if (ravr != null && ravr.getValue() instanceof Date
							&& (dataType == 5 || dataType == 6)
							&& !fep.isShowSeconds()) {

						Date date = (Date) ravr.getValue();
						// Seconds are zeroed before rounding to the question's minute interval,
						// e.g. 10:07:42 with a 5 minute interval rounds from 10:07:00.
						date.setSeconds(0);

						date = CommonUtils.getInstance()
								.roundingDateTime(
										fep.getMinuteInterval(),
										fep.getRounding(), date);
						if (dataType == 5) {
							fec.saveAnswer(currentFormIndex,
									new TimeData(date));
						} else {
							fec.saveAnswer(currentFormIndex,
									new DateTimeData(date));
						}
					}

					// A literal "today" answer is replaced with the current date, timestamp or
					// time, by data type, only while it is still stored as a StringData.
					if (ravr != null
							&& ravr.getDisplayText().equals("today")) {

						Date date = new Date();

						if (dataType == 4
								&& ravr instanceof StringData) {

							fec.saveAnswer(currentFormIndex,
									new DateData(date));

						} else if (dataType == 6
								&& ravr instanceof StringData) {
							date = (Date) CommonUtils.getInstance()
									.roundingDateTime(
											fep.getMinuteInterval(),
											fep.getRounding(), date);
							fec.saveAnswer(currentFormIndex,
									new DateTimeData(date));

						} else if (dataType == 5
								&& ravr instanceof StringData) {

							// Time answers are pinned to 1 January 1970, shifted by
							// DateUtils.YEARSHIFT, so only the clock part differs between times.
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

					if (dataType == 5
							&& ravr != null
							&& DateUtils.isMidnightText(ravr
									.getDisplayText())) {
						// midnight is stored as 00:00 of the following day
						Date date = new Date();
						// Midnight is pinned to 2 January, one day after the usual base date, so
						// it sorts after every other time of that day.
						date.setYear(1970 - DateUtils.YEARSHIFT);
						date.setMonth(0);
						date.setDate(2);
						date.setHours(0);
						date.setMinutes(0);
						date.setSeconds(0);

						fec.saveAnswer(currentFormIndex, new TimeData(
								date));
					}

					else if (dataType == 5
							&& ravr != null
							&& !DateUtils.isMidnightText(ravr
									.getDisplayText())
							&& !ravr.getDisplayText().equals("today")) {

						// Other time answers are moved to the base date and rounded; the Date from
						// the answer is changed in place.
						Date date = (Date) ravr.getValue();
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

					// Runs after the adjustments above, so a cleared autostamp is never rewritten
					// in this pass.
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

							String dfElmId = fep.getDataName();
							String recordKey = CommonUtils.getInstance()
									.getRecordKey(instancePath);
							Context ctx = (Context) mStateListener;
							try {
								// A database failure here is ignored, so the load goes on without
								// the geofence update.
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
			fd.formElmStateListener = null;

			// The controller is handed back positioned at the start of the form.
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

}
