package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.powereqmobile.android.R;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.model.xform.XPathReference;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.GeoPointActivity;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener,
		LocationListener
{
	private static final String t = FormEntryTabletActivity.class.getSimpleName();


	
	public boolean isValueChanged;
	
	String mModalDialogResult;
	AlertDialog mModalDialog;
	
	/**
	 * Searches depth-first for the view bound to the given index. A ScoreCardView matches on its
	 * own index or on its comment field's index, but header cards never match. The first match
	 * stops the search, and null is returned if nothing matches. Errors and exceptions are caught
	 * and logged, and give null.
	 */
	private View findFVQuestionWidgetByFormIndex(ViewGroup container, FormIndex index){
		View ret = null;
		View outView = ret;
		try
		{
			int nChild = container.getChildCount();
			for(int i=0;i<nChild;i++){
				outView = container.getChildAt(i);
				if (outView instanceof IFormViewQuestionWidget){
					if	(((IFormViewQuestionWidget)outView).getQuesionView()!=null
							&& ((IFormViewQuestionWidget)outView).getQuesionView().getFormIndex().equals(index)){
							ret = outView;
							Log.i(t,"findFVQuestionWidgetByFormIndex FOUND: " + outView + ", index: [" + index+"]");
							break;
						}else {
							Log.i(t,"findFVQuestionWidgetByFormIndex view: " + ((IFormViewQuestionWidget)outView) + ", index: ["+ index+"]");
						}
				}else if (outView instanceof ScoreCardView){
					ScoreCardView e = (ScoreCardView)outView;
					if	(!e.isHeader() && e.getFormIndex().equals(index)){
						ret = outView;
						Log.i(t,"findFVQuestionWidgetByFormIndex FOUND: " + outView + ", view index: "+  e.getFormIndex() + ", index: ["+ index+"]");
						break;
					}
					else if	(!e.isHeader() && e.getCommentEditText() != null && e.getCommentEditText().getFormIndex().equals(index)){
						ret = outView;
						Log.i(t,"findFVQuestionWidgetByFormIndex FOUND: " + outView + ", comment index: "+  e.getCommentEditText().getFormIndex() + ", index: ["+ index+"]");
						break;
					}else {
						Log.i(t,"findFVQuestionWidgetByFormIndex view: " + e + ", index: "+  e.getFormIndex()+
								", e.isHeader()" + e.isHeader()+ ", index: ["+ index+"]");
					}
				}
				else if (outView instanceof ViewGroup)
					ret = findFVQuestionWidgetByFormIndex((ViewGroup)outView, index);
				if (ret != null){
					break;
				}
			}
		} catch (Error e){
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}


		/**
		 * A page holds the indices after mPageBreakList[mCurrentPage - 1] up to and including
		 * mPageBreakList[mCurrentPage]. With a single break entry, the whole form is one page and
		 * the answer is always true. A null index is never on a page when there is more than one
		 * break.
		 */
		public boolean isFormIndexInCurrentPage(FormIndex idx) {
			boolean ret = true;
			getAllBreakPageQuestions(mFormEntryController);
			if (mPageBreakList.size()!=1) {
				Log.i(t, "isFormIndexInCurrentPage mCurrentPage:"
						+ mCurrentPage + ", [mCurrentPage - 1]: "
						+ getGroupName(mPageBreakList
								.get(mCurrentPage - 1))
						+ ", [mCurrentPage]: "
						+ getGroupName(mPageBreakList
								.get(mCurrentPage)));
				if	(idx == null || idx.compareTo(mPageBreakList
						.get(mCurrentPage - 1)) <= 0
						|| idx.compareTo(mPageBreakList
								.get(mCurrentPage)) > 0) {
					ret = false;
				}
			}
			Log.i(t, "isFormIndexInCurrentPage idx:" + idx + ", ret: " + ret);
			return ret;
		}
	
	private LocationManager mLocationManager;
	private ProgressDialog mLocationDialog;
	private AlertDialog mInformDialog;
	private Location mLocation;
	private String mLocationString;
	
	boolean bContainsLocation;
	
	/**
	 * Returns false only when both providers are disabled. When both are enabled, updates are
	 * requested from both, with no minimum time or distance between them.
	 */
	private boolean startCaptureLocation(){
		mLocationString="";
		if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
		// A minimum accuracy of 0 or less falls back to the default, and a negative maximum
		// becomes 0, which turns the maximum check off.
		if (mGpsMinError <= 0) {
			mGpsMinError = GeoPointActivity.LOCATION_ACCURACY;
		}
		if (mGpsMaxError < 0) {
			mGpsMaxError = 0;
		}
		Log.i(t, "startCaptureLocation mGpsMinError: " + mGpsMinError);
		Log.i(t, "startCaptureLocation mGpsMaxError: " + mGpsMaxError);
        if (mLocationManager != null) {
        	if	(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){	            	
        		Log.i(t, "startCaptureLocation GPS_PROVIDER & NETWORK_PROVIDER");
        		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        	} else if	(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){    	            		
        		Log.i(t, "startCaptureLocation GPS_PROVIDER ");
        		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
        	} else if	(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        		Log.i(t, "startCaptureLocation NETWORK_PROVIDER ");
        		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        	} else {
        		Log.i(t, "startCaptureLocation GPS_PROVIDER & NETWORK_PROVIDER disabled !");
        		return false;
			}
        }   
        return true;	
	}
	
	@Override
	public void onLocationChanged(Location location) {
        Log.i(t,"onLocationChanged getAccuracy:" + location.getAccuracy()); 
        mLocationDialog.setMessage(getString(R.string.location_accuracy, location.getAccuracy()));
        mLocation = location;
        // Each fix updates the dialog and is kept as the latest one. Capture ends automatically
        // only once the accuracy reaches mGpsMinError.
        if (location.getAccuracy() <= mGpsMinError) {
	        mLocation = location;
	        returnLocation();
        }
	}
	private AlertDialog createLocationInformDialog() {
        mInformDialog = new AlertDialog.Builder(this).create();
        mInformDialog.setTitle(getString(R.string.gps_not_available));
        mInformDialog.setMessage(getString(R.string.use_last_location_msg));
        DialogInterface.OnClickListener informLocationButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON1: 
                    		// OK takes the first provider that has a last-known fix. Failing that,
                    		// it uses the location last saved to preferences. Either is returned
                    		// only if its accuracy is positive, and otherwise the dialog just
                    		// closes.
                    		Iterator<String> it = mLocationManager.getAllProviders().iterator();
                    		for	 (;it.hasNext();){
                    			String provider = it.next();
                    			if (mLocationManager.getLastKnownLocation(provider) != null){
                    				mLocation = mLocationManager.getLastKnownLocation(provider);
                    				break;
                    			}
                    		}
                        	if	(mLocation == null) {
                        		SharedPreferences settings = getSharedPreferences("LocationPrefsFile", 0);
                        		mLocation = new Location(LocationManager.GPS_PROVIDER);
                        		mLocation.setAccuracy(Float.valueOf(settings.getString("lastAccuracy", "0")));
                        		mLocation.setAltitude(Double.valueOf(settings.getString("lastAltitute", "0")));
                        		mLocation.setLatitude(Double.valueOf(settings.getString("lastLatitude", "0")));
                        		mLocation.setLongitude(Double.valueOf(settings.getString("lastLongitude", "0")));
                        		if	(mLocation.getAccuracy() > 0) {
	                				returnLocation();
	                				break;
	                			}else
	                				break;
	                		}
                        	else if	(mLocation.getAccuracy() > 0) {
	                			returnLocation();
	                			break;

	                		} else
	                			break;
                    case DialogInterface.BUTTON_NEGATIVE:  
	                    	// Cancel ends capture with no location.
	                    	mLocation = null;
	                    	returnLocation();
                    	break;
                }
            }
        };
        mInformDialog.setCancelable(false);
        mInformDialog.setButton(DialogInterface.BUTTON1, getString(R.string.ok),
        		informLocationButtonListener);
        mInformDialog.setButton(DialogInterface.BUTTON2, getString(R.string.cancel), informLocationButtonListener);
        mInformDialog.setOnKeyListener(onKeyDialog);
		return mInformDialog;
	}
	public AlertDialog createLocationProgressDialog() {
        mLocationDialog = new ProgressDialog(this);
        DialogInterface.OnClickListener geopointButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON1:
                    	returnLocation();
                    	break;
                    case DialogInterface.BUTTON_NEGATIVE:
                		mLocation = null;
                    	returnLocation();
                    	break;
                }
            }
        };
        mLocationDialog.setCancelable(false);
        mLocationDialog.setIndeterminate(true);
        mLocationDialog.setTitle(getString(R.string.getting_location));
        mLocationDialog.setMessage(getString(R.string.gps_wait_msg));
        mLocationDialog.setButton(DialogInterface.BUTTON1,getString(R.string.ok), geopointButtonListener);
        mLocationDialog.setButton(DialogInterface.BUTTON2, getString(R.string.cancel),  geopointButtonListener);
        mLocationDialog.setOnKeyListener(onKeyDialog);
		return mLocationDialog;
	}
	/**
	 * Stops updates and closes the progress dialog. A fix whose accuracy is worse than a positive
	 * mGpsMaxError is dropped. mLocationString then stays empty, and nothing is saved.
	 */
	private void returnLocation() {
		mLocationManager.removeUpdates(this);
		if  (mLocationDialog != null && mLocationDialog.isShowing())
			mLocationDialog.dismiss();
		
        if  (mLocation != null){
			Log.i(t, "returnLocation LOCATION_RESULT" + mLocation.getLatitude() + " " + 
					mLocation.getLongitude() + " " + mLocation.getAltitude() + " " + mLocation.getAccuracy());
			
			if (mGpsMaxError > 0 && mLocation.getAccuracy() > mGpsMaxError)
					Log.i(t, "returnLocation mGpsMaxError: " +  mGpsMaxError + "< getAccuracy: " + mLocation.getAccuracy());
			else {
				mLocationString = mLocation.getLatitude() + " " + 
						mLocation.getLongitude() + " " + mLocation.getAltitude() + " " + mLocation.getAccuracy();				        		
				// The accepted fix is saved as strings under the same keys that
				// createLocationInformDialog reads back as a fallback.
				SharedPreferences.Editor ed = getSharedPreferences("LocationPrefsFile", 0).edit();
				ed.putString("lastAccuracy", Float.toString(mLocation.getAccuracy()));
				ed.putString("lastAltitute", Double.toString(mLocation.getAltitude()));
				ed.putString("lastLatitude", Double.toString(mLocation.getLatitude()));
				ed.putString("lastLongitude", Double.toString(mLocation.getLongitude()));
				ed.commit();
			}
		}
        Log.i(t, "returnLocation ret: " + mLocationString);
        // This marks the modal dialog flow as finished whatever the outcome.
        mModalDialogResult = "ExitLocationCapture";
	}
	@Override
	public void onProviderDisabled(String provider) {
		Log.i(t, "onProviderDisabled");
		if  (mLocationDialog != null && mLocationDialog.isShowing())
			mLocationDialog.dismiss();
			// When a provider is disabled, the progress dialog is swapped for a dialog offering
			// the last known location.
			mModalDialog = createLocationInformDialog(); 
            mModalDialog.show();
	}
	private boolean setAutoStampQuestionsRecur(int autoStampType, Vector<TreeReference> autoStampQuestionList, Vector<TreeReference> mLocationList)
	{
		Log.i(t, "setAutoStampQuestionsRecur START" + 
				" autoStampType:" + autoStampType +
				", curr Ref: " + mFormEntryModel.getFormIndex().getReference() +
				", isValueChanged: " + isValueChanged +
				", autoStampQuestionList: " + autoStampQuestionList.size()
				);
		boolean ret = false;
		// snapshot of the list, to find entries added while stamping
		Vector<TreeReference> tmpAutoStampQuestionList = (Vector<TreeReference>) mAutoStampQuestionList.clone();
		FormDef fd = mFormEntryModel.getForm();
		TreeElement elm;
		if	(autoStampQuestionList.size() > 0 && isValueChanged){
			
			for	(Iterator<TreeReference> i = autoStampQuestionList.iterator() ; i.hasNext();){
				TreeReference questionRef = i.next();
				Log.i(t, "setAutoStampQuestionsRecur questionRef:" + questionRef);
				elm = fd.getInstance().resolveReference(questionRef);
				if	(elm == null){
					Log.i(t, "setAutoStampQuestionsRecur elm==null questionRef:" + questionRef);
					continue;
				}

				String triggerPath = elm.getAutoStampTriggerPath();
				if	(this.getTriggerNode(triggerPath) == null){
					Log.i(t, "setAutoStampQuestionsRecur node of triggerPath =null:"+ triggerPath	+ 
					            ", questionRef:" + questionRef);
					continue;
				}
				
				Object triggerAnswer = this.getTriggerValue(triggerPath);
				if	(triggerAnswer instanceof Vector){
					if	(((Vector)triggerAnswer).size() == 0){
						Log.i(t, "setAutoStampQuestionsRecur continue triggerAnswer.size = 0 of triggerPath:" + triggerPath);
						continue;
					}
				}
				
				// The trigger path is resolved relative to the question's own reference. For a
				// repeated question this selects the trigger inside the same repeat instance
				// rather than a generic path.
				TreeReference qualifiedRef = XPathReference.getPathExpr(triggerPath).getReference().contextualize(questionRef);
				
				/* same row */ 
				if	(qualifiedRef.getParentRef().equals(questionRef.getParentRef())){				
					TreeElement targetRef = fd.getInstance().resolveReference(qualifiedRef);
					if (targetRef == null){
						// If the qualified reference does not resolve directly, the first expanded
						// match is used. If nothing matches, the question is skipped.
						Vector<TreeReference> targetRefs = fd.getInstance().expandReference(qualifiedRef);
						if	(targetRefs.size()> 0){
							targetRef = fd.getInstance().resolveReference(targetRefs.get(0));
							Log.i(t, "setAutoStampQuestionsRecur continue get(0) of targetRef:" + qualifiedRef);
						}else{
							Log.i(t,"setAutoStampQuestionsRecur continue elm null of targetRef:" + qualifiedRef);
							continue;
						}
					}
					// A trigger element with a reset in place stops stamping for this question.
					if (targetRef.isResetExisted()){
						Log.i(t, "setAutoStampQuestionsRecur continue isResetExisted targetRef:" + qualifiedRef);
						continue;
					}
					triggerAnswer = targetRef.getValue();
					Log.i(t, "setAutoStampQuestionsRecur in same row:" + qualifiedRef.getParentRef() +
							", triggerAnswer:" + triggerAnswer
							);
				}
				
				boolean isEmptyEmailData = false;
				if	(triggerAnswer instanceof EmailReportData) {
					isEmptyEmailData = ((EmailReportData)triggerAnswer).isNull();
				}
				
				TreeReference ref = mFormEntryModel.getFormIndex().getReference();
				// An action trigger (a retrieve node, or data type 23 or 19) has no answer worth
				// testing. It fires only when the current form index genericizes to exactly the
				// trigger path, which means the user is on that question. A non-action trigger
				// fires on a non-empty answer that is not an empty email report.
				boolean isAction = this.getTriggerNode(triggerPath).isRetrieve() || (this.getTriggerNode(triggerPath).dataType == 23) || (this.getTriggerNode(triggerPath).dataType == 19);
				
				// A geopoint that holds only the last-location placeholder is treated as empty.
				// The placeholder is cleared on a deep copy, so the instance is left unchanged
				// while the "value == null" test below passes.
				if	(elm.dataType == Constants.DATATYPE_GEOPOINT && elm.getValue() != null && elm.getValue().getDisplayText().equals(CommonConsts.GEOPOINT_LAST_LOC.getDisplayText())){
					Log.i(t, "setAutoStampQuestionsRecur set value null due to GEOPOINT_LAST_LOC");
					elm = elm.deepCopy(false);
					elm.setValue(null);
				}
				Log.i(t, "setAutoStampQuestionsRecur questionRef:" + questionRef +
						", elm.getValue():" + elm.getValue() +
						", triggerPath:" + triggerPath +
						", ref.genericize:" + ref.genericize().toString() +
						", triggerAnswer:" + triggerAnswer +
						", isEmptyEmailData:" + isEmptyEmailData +
						", isAction:" + isAction +
						", elm.getAutoStampTrigger():" + elm.getAutoStampTrigger() +
						", elm.isAllowEditAutostamp():" + elm.isAllowEdit()
						);
				// There are three conditions for stamping. The question's trigger mask must
				// include every bit of autoStampType. The question must have no value yet or allow
				// editing. The trigger must have fired.
				if 
					(
							((elm.getAutoStampTrigger() & autoStampType) == autoStampType) 
							&& (elm.getValue() == null || elm.isAllowEdit())
							&& 
							(   (								
									triggerAnswer != null && !triggerAnswer.toString().equals("")
									&&
									!((triggerAnswer instanceof EmailReportData) && isEmptyEmailData)
									&&
									!isAction	
								)
								|| 
								(
									isAction
									&& ref.genericize().toString().equals(triggerPath)
								)
							)
					)
				{
					Date d = new Date();
					// The current time is rounded to the element's minute interval and rounding
					// mode before it is stored.
					d = CommonUtils.getInstance().roundingDateTime(elm.getMinuteInterval(), elm.getRounding(), d);
					if (elm.dataType == Constants.DATATYPE_DATE){
						fd.setValue(new DateData(d), questionRef);
						ret = true;
						Log.i(t, "setAutoStampQuestionsRecur setValue DATATYPE_DATE questionRef:" + questionRef +
											"=" + d
											);
					}
					else if (elm.dataType == Constants.DATATYPE_DATE_TIME){
						fd.setValue(new DateTimeData(d), questionRef);
						ret = true;
						Log.i(t, "setAutoStampQuestionsRecur setValue DATATYPE_DATE_TIME questionRef:" + questionRef +
								"=" + d
								);
					}
					else if (elm.dataType == Constants.DATATYPE_TIME){
						{
							// A time-only stamp keeps the clock part and moves the date to 1
							// January of the epoch year, adjusted by DateUtils.YEARSHIFT.
							// Date.setYear takes years counted from 1900, which is what this shift
							// supplies.
							int year = 1970 - DateUtils.YEARSHIFT;
							d.setYear(year);
							d.setMonth(0);
							d.setDate(1);
						}
						Log.i(t, "setAutoStampQuestionsRecur setValue DATATYPE_TIME questionRef:" + questionRef +
								"=" + d
								);
						fd.setValue(new TimeData(d), questionRef);
						ret = true;
					}else if	(elm.dataType == Constants.DATATYPE_GEOPOINT){
						bContainsLocation = true;
						mLocationList.add(questionRef);
						// Across all collected geopoints, the tightest positive accuracy wins, and
						// 0 means not set yet. For example, limits of 50 and 20 give 20.
						if	(elm.gpsMinError > 0){
							if	(mGpsMinError == 0)
								mGpsMinError = elm.gpsMinError;
							else
								mGpsMinError = Math.min(mGpsMinError, elm.gpsMinError);
						}
						if	(elm.getGpsMaxError() > 0){
							if	(mGpsMaxError == 0)
								mGpsMaxError = elm.getGpsMaxError();
							else
								mGpsMaxError = Math.min(mGpsMaxError, elm.getGpsMaxError());
						}
						Log.i(t, "setAutoStampQuestionsRecur DATATYPE_GEOPOINT questionRef:" + questionRef +
											   ", mGpsMaxError:" + mGpsMaxError +
											   ", mGpsMinError:" + mGpsMinError
											   );
					}
				}/* autotrigger */
			}
			// If no question supplied a minimum accuracy, the default from GeoPointActivity is
			// used.
			if	(mGpsMinError <= 0)
				mGpsMinError = GeoPointActivity.LOCATION_ACCURACY;
			Log.i(t, "setAutoStampQuestionsRecur bContainsLocation:" + bContainsLocation);
			Log.i(t, "setAutoStampQuestionsRecur mGpsMinError: " + mGpsMinError +
					", mGpsMaxError: " + mGpsMaxError
					);
		}/* if	(autoStampQuestionList.size() > 0 && isValueChanged) */
		// This runs even when the stamping loop was skipped, so entries added to
		// mAutoStampQuestionList since the snapshot still get one recursive pass. The recursion
		// stops once a pass adds no new entries.
		Vector<TreeReference> subAutoStampQuestionList =  new Vector<TreeReference>();
		for	(Iterator<TreeReference> i = mAutoStampQuestionList.iterator() ; i.hasNext();){
			TreeReference treeReference = i.next();
			if	(!tmpAutoStampQuestionList.contains(treeReference)){
				Log.i(t, "setAutoStampQuestionsRecur add dif:" + treeReference);
				subAutoStampQuestionList.add(treeReference);
			}
		}
		if	(subAutoStampQuestionList.size() > 0)
			ret |= setAutoStampQuestionsRecur(autoStampType, subAutoStampQuestionList, mLocationList);
		Log.i(t, "setAutoStampQuestionsRecur END bChanged:" + ret);
		return ret;
	}
}
