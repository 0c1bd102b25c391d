package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.powereqmobile.android.R;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.widgets.PODWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {

	private class ElapseTime
	{
		Date ellapedTime;
		String functionName;
		public ElapseTime(String functionName)
		{
			this.functionName = functionName;
			start();
		}

		public void start() {
			ellapedTime = new Date();
		}
		public void end() {
			long five = new Date().getTime() - ellapedTime.getTime();  
			Log.i("ElapseTime", "ELAPSED TIME: "+ functionName + ": " + five / 1000.0f + " second(s)");
		}
	}

	private static final String t;
	protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();
	protected Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	protected Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
	protected Hashtable<String, PODWidget> mPODViewList = new Hashtable<String, PODWidget>();

	Vector<TreeReference> mVariableRepeatCountTableList;//for both E2B/QV

	Looper mLooper;
	String mModalDialogResult;
	AlertDialog mModalDialog;
	boolean bNeedToRefreshVarCountTable;

	public boolean deleteVariableRepeatCountTables()
	{
		Log.i(t, "deleteVariableRepeatCountTables");
		FormEntryModel formEntryModel = mFormEntryController.getModel();

		FormIndex index = formEntryModel.getFormIndex();
		FormIndex startIndex = FormIndex.createBeginningOfFormIndex();
		// Each scan moves the controller and restores the saved index at the end, even when an
		// error is caught, so the user's position is kept.
		mFormEntryController.jumpToIndex(startIndex);

		boolean bDeleted =false;		
		try{
			do {
				// Walks forward through every index. At an EVENT_PROMPT_NEW_REPEAT that matches a
				// listed table, it only reports true and deletes nothing.
				startIndex = formEntryModel.getForm().incrementIndex(startIndex);
				FormEntryCaption fc = formEntryModel.getCaptionPrompt(startIndex);

				if (formEntryModel.getEvent(startIndex) == FormEntryController.EVENT_REPEAT) 
				{
					if(mVariableRepeatCountTableList.contains(startIndex.getReference())){
						Log.i(t, "deleteVariableRepeatCountTables DELETE REPEAT:  "+fc.getLongText()+", fc.getMultiplicity(): "+fc.getMultiplicity()+", ref:"+startIndex.getReference());
						startIndex = mFormEntryController.deleteRepeat(startIndex);		
						// deleteRepeat returns an index that the next incrementIndex would step
						// past. Moving back one keeps the following repeat instance from being
						// skipped on the next pass.
						startIndex = formEntryModel.getForm().decrementIndex(startIndex);
						bDeleted = true;
					}
					else
					{
						Log.i(t, "deleteVariableRepeatCountTables "+fc.getLongText());
					}
				}
				else if(formEntryModel.getEvent(startIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT)
				{
					Log.i(t, "deleteVariableRepeatCountTables EVENT_PROMPT_NEW_REPEAT: " + startIndex.getReference());
					for (TreeReference ref1 : mVariableRepeatCountTableList) {
						if(ref1.genericize().equals(startIndex.getReference().genericize()))
						{
							bDeleted = true;
							break;
						}
					}
				}

			}while (startIndex.isInForm());
		}
		catch(OutOfMemoryError e)
		{
			Log.i(t, "deleteVariableRepeatCountTables OutOfMemoryError");
		}		
		catch(StackOverflowError e)
		{
			e.printStackTrace();
			Log.i(t, "deleteAllRepeatSectionN StackOverflowError");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		mFormEntryController.jumpToIndex(index);

		Log.i(t, "deleteVariableRepeatCountTables bDeleted:"+bDeleted);
		return bDeleted;
	}

	protected void refreshVariableRepeatCountTablesE2B() {
		Log.i(t, "refreshVariableRepeatCountTablesE2B size:"+mVariableRepeatCountTableList.size());
		if(mVariableRepeatCountTableList.size() > 0)
		{
			boolean[] result = deleteVariableRepeatCountTablesE2B();//return {deleted, new}
			// New instances are created only after deletion, so createRepeatSectionN builds up to
			// the new count from what remains.
			if(result[1] == true)//added
			{
				FormLoaderTask loader = new FormLoaderTask();
				loader.setFormLoaderListener(this);

				loader.createRepeatSectionN(mFormEntryController, false, true, mVariableRepeatCountTableList);
				copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
			}

			// The list is cleared whether or not anything changed, so each change of a count
			// variable is processed once.
			mVariableRepeatCountTableList.clear();
			if((true == result[0] || true == result[1]) && !mbSingleWidget)
			{				
				// The full-widget view is rebuilt in a later message on the UI thread. Every view
				// cache is cleared first so that no view stays mapped to a deleted instance.
				new Handler().post(new Runnable() {		
					@Override
					public void run() {
						Log.i(t, "refreshVariableRepeatCountTablesE2B refresh FV");
						LinearLayout scrollView = (LinearLayout) findViewById(R.id.full_widget_container);
						mFormIndexQuestionViewList.clear();
						mRepeatViewList.clear();
						mFixedTableViewList.clear();
						mPODViewList.clear();
						mEndRepeatViewList.clear();
						mPageBreakList.clear();

						cleanUpViews();
						scrollView.removeAllViews();
												
						showQuestionsInFullWidget();
						
						TreeElement node = mFormEntryModel.getForm().getInstance().resolveReference(mFormEntryModel.getFormIndex().getReference());
						// The index that was current may point into a deleted instance. In that
						// case, navigation falls back to the beginning of the form.
						if(node != null)
						{
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);		
						}
						else
						{
							Log.i(t, "refreshVariableRepeatCountTablesE2B node has been deleted -> jump to begin");
							mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
						}
					}
				});
			}
		}
	}
	
	public boolean[] deleteVariableRepeatCountTablesE2B()
	{
		Log.i(t, "deleteVariableRepeatCountTablesE2B START");
		// result[0] means the count decreased or instances were deleted. result[1] means more
		// instances must be created.
		boolean[] result = {false, false};
		FormEntryModel formEntryModel = mFormEntryController.getModel();

		FormIndex index = formEntryModel.getFormIndex();
		// Scans from the end of the form backwards, so deleting an instance does not shift the
		// positions of instances not yet visited.
		FormIndex startIndex = FormIndex.createEndOfFormIndex();
		mFormEntryController.jumpToIndex(startIndex);

		try{
			do {
				startIndex = formEntryModel.getForm().decrementIndex(startIndex);
				FormEntryCaption fc = formEntryModel.getCaptionPrompt(startIndex);

				if (formEntryModel.getEvent(startIndex) == FormEntryController.EVENT_REPEAT) 
				{
					int variableCount = CommonUtils.getInstance().getVariableCountRepeat(formEntryModel, fc.getIndex());
					Log.i(t, "deleteVariableRepeatCountTablesE2B:   ref:"+startIndex.getReference()+", fc.getMultiplicity(): "+fc.getMultiplicity()+", variableCount:" + variableCount);
					if(mVariableRepeatCountTableList.contains(startIndex.getReference()))
					{
						if(fc.isDeleteWhenVarChange())
						{					
							startIndex = mFormEntryController.deleteRepeat(startIndex);		
							// Steps back after the delete because the loop decrements before each
							// check. This keeps the scan position on the element just before the
							// removed instance.
							startIndex = formEntryModel.getForm().decrementIndex(startIndex);
							Log.i(t, "deleteVariableRepeatCountTablesE2B [isClearWhenVarChange] DELETE REPEAT: ref:" + startIndex.getReference());
						}
						else if(fc.getMultiplicity()>= variableCount)
						{
							//删除多余的对象
							Log.i(t, "deleteVariableRepeatCountTablesE2B DELETE REPEAT: ref:" + startIndex.getReference());
							startIndex = mFormEntryController.deleteRepeat(startIndex);		
							startIndex = formEntryModel.getForm().decrementIndex(startIndex);
						}
						else if(fc.getMultiplicity()<variableCount)
						{
							Log.i(t, "deleteVariableRepeatCountTablesE2B EVENT_REPEAT count increase: ref:" + startIndex.getReference().genericize());
							result[1] = true;
						}
					}
				}
				else if(formEntryModel.getEvent(startIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					
					int variableCount = CommonUtils.getInstance().getVariableCountRepeat(formEntryModel, fc.getIndex());
					Log.i(t, "deleteVariableRepeatCountTablesE2B: EVENT_PROMPT_NEW_REPEAT  ref:"+startIndex.getReference()+", fc.getMultiplicity(): "+fc.getMultiplicity()+", variableCount:" + variableCount);
					for (TreeReference ref1 : mVariableRepeatCountTableList) {
						if(ref1.genericize().equals(startIndex.getReference().genericize()))
						{
							// A repeat marked to clear on change has all its instances deleted
							// above, so it must be rebuilt from scratch whenever its count is
							// nonzero.
							if(fc.isDeleteWhenVarChange()) {
								Log.i(t, "deleteVariableRepeatCountTablesE2B [isClearWhenVarChange] count decrease: ref:" + startIndex.getReference().genericize());
								result[1] = true;
								break;
							}
														
							if(fc.getMultiplicity()>variableCount){
								Log.i(t, "deleteVariableRepeatCountTablesE2B count decrease: ref:" + startIndex.getReference().genericize());
								result[0] = true;
								break;
							}
							else if(fc.getMultiplicity()<variableCount) {
								Log.i(t, "deleteVariableRepeatCountTablesE2B count increase: ref:" + startIndex.getReference().genericize());
								result[1] = true;
								break;
							}	
							// A matching reference whose count has not changed needs no work, so
							// the search stops here.
							break;
						}
					}
				}
			}while (startIndex.isInForm());
		}
		catch(OutOfMemoryError e)
		{
			Log.i(t, "deleteVariableRepeatCountTablesE2B OutOfMemoryError");
		}		
		catch(StackOverflowError e)
		{
			e.printStackTrace();
			Log.i(t, "deleteVariableRepeatCountTablesE2B StackOverflowError");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		mFormEntryController.jumpToIndex(index);

		Log.i(t, "deleteVariableRepeatCountTablesE2B END deleted: " + result[0] + ", new: "+ result[1]);
		return result;
	}


	@Override
	public void loadingComplete(Object data) {		
		Log.i(t, "loadingComplete START mKeyId:"+mKeyId);
		View nextButton = findViewById(R.id.bottom_menu_controlling_button_next);
		nextButton.setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_menu_controlling_container).setVisibility(View.VISIBLE);
		findViewById(R.id.bottom_menu_controlling_container2).setVisibility(View.VISIBLE);

		// A null key id marks a new record. The flag is set before super.loadingComplete so that
		// the load path can see it, and it is reset once a controller is returned.
		if(mKeyId==null)
		{
			bNeedToRefreshVarCountTable = true;
		}

		super.loadingComplete(data);

		if(data instanceof FormEntryController)
		{
			bNeedToRefreshVarCountTable = false;
			if(!isOpeningViewQV && (false == CommonConsts.NO_MENU_MODE_FLAG || false == CommonUtils.getInstance().isNeedToShowMenuBarPopup(this)))
			{
				triggerAutoStampWhenPageIsDisplayFirstTime();
			}
		}
		else
		{
			Log.i(t, "loadingComplete exit due to:" + data);
			createErrorDialog(getString(R.string.load_error, mFormName),true);
			return;
		}

		if(isOpeningViewQV) {
			unLockAdjustResize();
			int event = stepEventForQuestionView(true, true);
			// Steps past non-question events such as page breaks until a question or the end of
			// the form is reached.
			while(event != FormEntryController.EVENT_QUESTION && event != FormEntryController.EVENT_END_OF_FORM)
			{
				event = stepEventForQuestionView(true, true);
			}
			Log.i(t, "loadingComplete step next due to page-break event:" + event);
			
			toggleSingleOrFullWidget(true, true);
			refreshCurrentView();			
			QuestionNavigation navigator = (QuestionNavigation) findViewById(R.id.question_navigation);
			if(null != navigator)
				navigator.refreshFVButton(allowReturnToFV);
		}

		// Restores the saved position first, then handles any startup jump, which may move the
		// position again.
		String index = getIntent().getStringExtra("STACKED_FORM_INDEX");	
		restoreStackFormIndex(index);
		triggerJumpToAtStartup();
		
		if(mActionAutoStampQuestionList != null) mActionAutoStampQuestionList.clear();
		clearRememberFlag(mFormEntryModel.getForm().getInstance().getRoot());
		Log.i(t, "loadingComplete END");
	}
	
	/**
	 * Returns the number of elements visited. Once a node's hasRememberValue flag is cleared, its
	 * subtree is not descended into.
	 */
	public int clearRememberFlag(TreeElement element) {
		int res = 0;
		if(element != null) {
			res += 1;
			if("true".equals(element.getAttributeValue(null, "hasRememberValue"))) {
				element.setAttribute(null, "hasRememberValue", null);
				Log.i(t, "clearRememberFlag " + element.getRef());
			}
			else {
				for (int ii = 0; ii < element.getNumChildren(); ii++) {
					res += clearRememberFlag(element.getChildAt(ii));
				}
			}
		}
		return res;
	}

        
	/**
	 * Compares the string form of each index with the saved string. If nothing matches, the
	 * controller is left at whatever index the loop reached.
	 */
	protected void restoreStackFormIndex(String indexStr) {
		FormIndex index = null;
		try{
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			index = mFormEntryController.getModel().getFormIndex();
			do {	
				index = mFormEntryController.getModel().getForm().incrementIndex(index);
				if(index.toString().equals(indexStr)){
					mFormEntryController.jumpToIndex(index);
					// The page is redrawn only when the target is off the current page; otherwise
					// the question on the current page is selected.
					if(!isFormIndexInCurrentPage(mFormEntryModel.getFormIndex())) {
						refreshCurrentPage();
					}
					else
					{
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
					}
					break;
				}
			}while (index.isInForm());
		}
		catch(OutOfMemoryError e)
		{
			Log.i(t, "restoreStackFormIndex OutOfMemoryError");
		}		
		catch(StackOverflowError e)
		{
			e.printStackTrace();
			Log.i(t, "restoreStackFormIndex StackOverflowError");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		Log.i(t, "restoreStackFormIndex idx:" + indexStr + ", res:" + (index != null ? index.getReference():"null"));
	}

	/**
	 * show Modal Dialog 
	 * @return mModalDialogResult
	 */
	private String showModalDialog(final int dialogID) {
		Log.i(t, "showModalDialog START dialogID: "+dialogID);
		stopDetectANR();
		// An empty string marks "no answer yet", so a dialog handler must store a non-empty value
		// to release the wait below.
		mModalDialogResult = "";
		// The dialog is built and shown on a new thread with its own Looper, so the caller can
		// wait synchronously for the user's answer. mLooper is kept so that the loop can be
		// stopped later.
		new Thread(new Runnable() {

			@Override
			public void run() {
				Looper.prepare();//in order to create dialog from back-ground thread
				mLooper = Looper.myLooper();		

				if(dialogID == 1)
				{
					mModalDialog = createUpdateVariableCountTableDialog();

				}
				else if (dialogID == 10) {
					if(true == startCaptureLocation())
					{
						mModalDialog = createLocationProgressDialog();
					}
					else
					{
						mModalDialog = createLocationInformDialog();
					}
				}

				if (mModalDialog != null) {
					mModalDialog.show();
				}
				Looper.loop();//keep process running
			}
		}).start();

		// Blocks the calling thread in 100 ms steps until a dialog callback sets a non-empty
		// result; if no dialog is created, or its callback never sets a result, this loop never
		// exits.
		while(mModalDialogResult.equals(""))
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Log.i(t, "showModalDialog END mModalDialogResult: "+mModalDialogResult);
		return mModalDialogResult;
	}

	private void showExceedMaximumWarning()
	{
		FormEntryModel formEntryModel = mFormEntryController.getModel();
		FormIndex index = formEntryModel.getFormIndex();
		ElapseTime elapseTime = new ElapseTime("showExceedMaximumWarning");

		try{
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			// stops at not yet created instances of repeats whose count is variable
			FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
				@Override
				public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef formDef) {
					int last = indexes.size() - 1;
					// The short-circuit order means that last == -1 fails the later last >= 0
					// test, so an empty index vector is never cast.
					if((last == -1 || elements.elementAt(last) instanceof GroupDef) && last >= 0 && ((GroupDef) elements.elementAt(last)).getRepeat())
					{
						TreeReference childRef = formDef.getChildInstanceRef(elements, multiplicities);
						if(formDef.getInstance().resolveReference(childRef) == null)
						{
							for (TreeReference ref1 : mVariableRepeatCountTableList) {
								if(childRef.genericize().equals(ref1.genericize()))
								{
									Log.i(t, "showExceedMaximumWarning ref1: " + ref1);
									return true;
								}
							}
						}
					}
					return false;
				}
			};

			FormIndex repeatIndex = formEntryModel.getFormIndex();
			do {
				repeatIndex = formEntryModel.getForm().incrementIndexByCondition(repeatIndex, condition);
				if(repeatIndex.getReference() != null)
				{
					int variableCount = formEntryModel.getVariableCountRepeat(repeatIndex);
					int maxRepeat = formEntryModel.getMaxRepeat(repeatIndex);
					Log.i(t, "showExceedMaximumWarning " + repeatIndex.getReference() + ", maxRep: " + maxRepeat + ", varcount: " + variableCount);
					// Only the first repeat whose variable count exceeds its maximum triggers the
					// warning. The loop then stops, so the message is shown once.
					if(variableCount > maxRepeat)
					{
						Log.i(t, "showExceedMaximumWarning show warning ");
						showConstraintMsg(getResources().getString(R.string.var_repeat_exceeds_maximum), 3000, new Runnable() {
							@Override
							public void run() {
							}
						});
						break;
					}
				}
			}while (repeatIndex.isInForm());
		}
		catch(OutOfMemoryError e)
		{
			Log.i(t, "showExceedMaximumWarning OutOfMemoryError");
		}		
		catch(StackOverflowError e)
		{
			e.printStackTrace();
			Log.i(t, "showExceedMaximumWarning StackOverflowError");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		mFormEntryController.jumpToIndex(index);
		elapseTime.end();
	}

}
