package com.renvorio.doforms.android.tablet.activities;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.PODWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements
        View.OnClickListener, ScrollViewListener, LocationListener {

	private static final String t;

	protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();

	protected Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	protected Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();

	public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
	protected Hashtable<String, PODWidget> mPODViewList = new Hashtable<String, PODWidget>();
	
	boolean bSwitchingView = false;
	
	public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;
	
	int ANR_ELAPSED_TIME;
	public boolean isValueChanged;
	
	public FormElementStateListener formElmStateListener;
	
	Vector<TreeReference> mVariableRepeatCountTableList;
	
	Hashtable<TreeElement, IAnswerData> mVariableRepeatCountTableOldAnswer;
	public boolean bRefreshingVariableRepeatCountTables;
	public boolean bNeedToConfirmVariableRepeatCountTables;
	
	MenuBarMode mMenuBarMode;

	enum MenuBarMode {
		ON,
		OFF
	}
	
	/**
	 * Walks forward from searchIndex through the rest of the form. Repeat instances it meets are
	 * deleted and question answers are cleared, until it reaches the "add new repeat" prompt of
	 * the same group as searchIndex. The controller is left on the index just before that prompt,
	 * and that index is returned. If the end of the form is reached first, or an error is caught,
	 * the result is null.
	 */
	public FormIndex clearAllDataOfLastSection(FormIndex searchIndex) {
		Log.i(t, "clearAllDataOfLastSection searchIndex "
				+ searchIndex.getReference() + ", group name: "
				+ getGroupName(searchIndex));
		FormIndex originalIdx = searchIndex;
		FormIndex ret = null;
		try {
			while (true) {
				searchIndex = mFormEntryModel.getForm().incrementIndex(
						searchIndex);
				if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT
						&& (getGroupName(searchIndex)
								.equals(getGroupName(originalIdx)))) {
					Log
							.i(t,
									"clearAllDataOfLastSection EVENT_PROMPT_NEW_REPEAT ");
					FormIndex formIndex = mFormEntryModel.getForm()
							.decrementIndex(searchIndex);
					mFormEntryController.jumpToIndex(formIndex);
					ret = formIndex;
					break;
				} else if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_REPEAT) {
					int mult = mFormEntryModel
							.getCaptionPrompt(searchIndex).getMultiplicity();
					Log
							.i(t,
									"clearAllDataOfLastSection EVENT_REPEAT: "
											+ searchIndex.getReference()
											+ ", canCreateModelIfNecessary"
											+ mFormEntryModel
									.canCreateModelIfNecessary(searchIndex)
											+ ", mutiplicity:" + mult);
					// Only repeats that have a created instance are deleted: either the
					// multiplicity is positive, or it is 0 and the model cannot create a new one.
					if (mult > 0
							|| (mult == 0
									 && !mFormEntryModel
											.canCreateModelIfNecessary(searchIndex))) {

						Log.i(t,
								"clearAllDataOfLastSection EVENT_REPEAT: delete sub section"
										+ searchIndex.getReference());
						mFormEntryController.deleteRepeat(searchIndex);
						// After deleteRepeat the following instances shift down, so the index is
						// stepped back one; the next increment then visits the position that moved
						// into place.
						searchIndex = mFormEntryModel.getForm().decrementIndex(
								searchIndex);
					}
				} else if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_QUESTION) {
					Log
							.i(
									t,
									"clearAllDataOfLastSection EVENT_QUESTION: "
											+ mFormEntryModel
													.getQuestionPrompt(
															searchIndex)
													.getDataName());
					mFormEntryController.saveAnswer(searchIndex, null);

				}

				if (!searchIndex.isInForm()) {
					break;
				}

			}

		} catch (OutOfMemoryError e) {
			Log.i(t, "clearAllDataOfLastSection OutOfMemoryError");
		} catch (StackOverflowError overFlowError) {
			overFlowError.printStackTrace();
			Log.i(t, "clearAllDataOfLastSection StackOverflowError");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i(t, "clearAllDataOfLastSection ret: " + ret);
		return ret;

	}

	@Override
	protected FormIndex createAllSubGroup(FormIndex searchIndex) {
		Log.i(t, "createAllSubGroup searchIndex " + searchIndex
				+ ", group name: " + getGroupName(searchIndex));
		FormIndex originalIdx = searchIndex;
		FormIndex ret = null;
		try {
			while (true) {
				searchIndex = mFormEntryModel.getForm().incrementIndex(
						searchIndex);
				FormEntryCaption group = mFormEntryModel.getCaptionPrompt(
						searchIndex);
				if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
					Log.i(t, "createAllSubGroup EVENT_PROMPT_NEW_REPEAT: "
							+ getGroupName(searchIndex));
					if (getGroupName(searchIndex)
							.equals(getGroupName(originalIdx))) {

						Log.i(t, "createAllSubGroup break at "
								+ searchIndex);
						ret = searchIndex;
						break;
					}

					if (CommonUtils.getInstance().isVariableCountRepeat(
							mFormEntryModel, searchIndex))
					{
						if (mFormEntryModel
								.canCreateModelIfNecessary(searchIndex)) {
							mFormEntryController
									.newRepeatWithAutoNumber(searchIndex);
							Log.i(t, "createAllSubGroup newRepeat: "
									+ group.getLongText());
						}
					}
					else
					{
						if (mFormEntryModel
							.canCreateModelIfNecessary(searchIndex)
							&& group.getMultiplicity() == 0) {
							mFormEntryController
									.newRepeatWithAutoNumber(searchIndex);
							Log.i(t, "createAllSubGroup newRepeat: "
									+ group.getLongText());
						}
					}
				} else if (mFormEntryModel.getEvent(searchIndex) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt prompt = mFormEntryModel
							.getQuestionPrompt(searchIndex);
					Log
							.i(t,
									"createAllSubGroup triggerTriggerables EVENT_QUESTION: "
											+ prompt.getLongText());

					// Re-running triggerables updates the calculations and relevance that depend
					// on the repeats just created, before later questions are visited.
					mFormEntryModel.getForm().triggerTriggerables(
							searchIndex.getReference());

				}

				if (!searchIndex.isInForm()) {
					break;
				}

			}
		} catch (OutOfMemoryError e) {
			Log.i(t, "createAllSubGroup OutOfMemoryError");
		} catch (StackOverflowError overFlowError) {
			overFlowError.printStackTrace();
			Log.i(t, "createAllSubGroup StackOverflowError");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i(t, "createAllSubGroup ret: " + ret);
		return ret;

	}

	@Override
	protected void reNewForm() {
		Log.i(t, "reNewForm");
		mKeyId = null;
		mFormIndexQuestionViewList.clear();
		mRepeatViewList.clear();
		mEndRepeatViewList.clear();
		mPageBreakList.clear();
		mFixedTableViewList.clear();
		mPODViewList.clear();
		mCurrentPage = 1;
		cleanUpViews();

		LinearLayout fullWidgetLayout = (LinearLayout) findViewById(R.id.full_widget_container);
		fullWidgetLayout.removeAllViews();
		
		if(mbSingleWidget)
		{
			toggleSingleOrFullWidget(false);
		}
		
		mMenuBarMode = MenuBarMode.OFF;
		findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);	
		QuestionNavigation navigater = (QuestionNavigation) findViewById(R.id.question_navigation);
		navigater.setVisibility(View.GONE);
		
		super.reNewForm();
	
	}

	/**
	 * The current answer is saved while bSwitchingView is true. In full-question mode the caches
	 * are rebuilt only when the current index has moved to a different page; otherwise the widgets
	 * are reshown only if the save succeeded.
	 */
	private void viewForm() {
		Log.i(t, "viewForm mCurrentView: " + mCurrentView);

		lockAdjustResize();
		cleanUpPopupMenu();
		initPopUpView();
		initNextButton();
		
		if(mCurrentView instanceof QuestionView && mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION )
		{
			hideSoftKey();
		}

		bSwitchingView = true;
		boolean saveCurrentAnswer = saveCurrentAnswer(false);
		bSwitchingView = false;

		if (CommonUtils.getInstance().isShowFullQuestion(this)) {
			
			int oldPage = mCurrentPage;
			refreshCurrentPageNotShowPage();
			Log.i(t, "viewForm oldPage: " + oldPage + ",mCurrentPage: " + mCurrentPage);
			if(oldPage != mCurrentPage)
			{
				mFormIndexQuestionViewList.clear();
				mRepeatViewList.clear();
				mEndRepeatViewList.clear();
				mPageBreakList.clear();
				mFixedTableViewList.clear();
				mPODViewList.clear();
				
				cleanUpViews();				
				
				LinearLayout fullWidgetLayout = (LinearLayout) findViewById(R.id.full_widget_container);
				fullWidgetLayout.removeAllViews();
			}
			

			if (mFormEntryModel.getFormIndex() != null) {
				openCollapsedSectionIfNeed(mFormEntryModel.getFormIndex()
						.getReference());
			}
			showQuestionsInFullWidget();
		}
		else if(saveCurrentAnswer)
		{
			showQuestionsInFullWidget();
		}
		
		toggleSingleOrFullWidget(false);
		hideSoftKey();
		setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000, false);
		

		QuestionView qv = getQuestionViewByIndex(mFormEntryModel.getFormIndex());

		if (mCurrentView == null) {
			if (qv instanceof QuestionView) {
				mCurrentView = (QuestionView) qv;
				Log.i(t, "viewForm set mCurrentView:" + mCurrentView);
			}
		}

		hideMenuPopup();
		
	}

	/**
	 * Pages are numbered from 1. Page i covers indexes after break i-1, up to and including break
	 * i. If no page matches, mCurrentPage is returned. The break list is rebuilt on each call and
	 * cleared afterwards.
	 */
	protected int getCurrentPageByCurrentIndex() {
		int ret = mCurrentPage;

		getAllBreakPageQuestions(mFormEntryController);

		FormIndex searchIndex = mFormEntryModel.getFormIndex();
		for (int i = 1; i < mPageBreakList.size(); i++) {
			if (searchIndex != null && searchIndex.compareTo(mPageBreakList.get(i - 1)) > 0
					&& searchIndex.compareTo(mPageBreakList.get(i)) <= 0) {
				ret = i;
				break;
			}
		}

		mPageBreakList.clear();

		Log.i(t, "getCurrentPageByCurrentIndex:" + ret);
		return ret;
	}

	// Moves mCurrentPage to the page holding the current index without rendering it;
	// returns true if the page changed.
	protected boolean refreshCurrentPageNotShowPage()
	{
		boolean bSamePage = true;
		boolean ret = false;
		
		getAllBreakPageQuestions(mFormEntryController);
		
		FormIndex searchIndex = mFormEntryModel.getFormIndex();
		for (int i = 1; i < mPageBreakList.size(); i++) {
			if (searchIndex != null && searchIndex.compareTo(mPageBreakList.get(i - 1)) > 0
					&& searchIndex.compareTo(mPageBreakList.get(i)) <= 0) {
				if(i != mCurrentPage)
				{
					mCurrentPage = i;
					bSamePage = false;
				}
				break;
			}
		}
		
		// searchIndex is dereferenced here without a null check, unlike the loop above, so this
		// method expects a current index to be set.
		if(searchIndex.isBeginningOfFormIndex())
		{
			if(mCurrentPage != 1)
			{
				mCurrentPage = 1;
				bSamePage = false;
			}
		}
		
		
		if(!bSamePage)
		{
			ret = true;
		}		
		
		return ret;
	}

	
	@Override
	public void cleanUpView(FormIndex index) {
		if (CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
			Log.i(t, "cleanUpView fi: " + index);
		}		
		
		// for fix table, remove the current table
		FixedTableQuesionView tableLayout = mFixedTableViewList.get(index.toString());
		if(tableLayout != null)
		{
			tableLayout.cleanUp();
			if (tableLayout.getParent() != null) {
				((LinearLayout) tableLayout.getParent()).removeView(tableLayout);
			}
			mFixedTableViewList.remove(index.toString());
		}
		
	}
	
	@Override
	protected void showBeginningView(boolean bHideMsg) {
		viewForm();
		refreshCurrentPage();
	};

	@Override
	protected void refreshFormView() {
		viewForm();
	}
	
	IAnswerData mOldAns;
	
	@Override
	protected void handleFormElementState() {
		Log.d(t, "handleFormElementState");
		isValueChanged = false;
		
		if(mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION)
		{
			mOldAns = mFormEntryModel.getQuestionPrompt().getAnswerValue();
		}
		
		mFormEntryModel.getForm().formElmStateListener = formElmStateListener;
		
		mDeleteRepeatList.clear();
	};

	
	@Override
	protected void unhandleFormElementState() {
		mFormEntryModel.getForm().formElmStateListener = null;
		
		if(mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION)
		{
			IAnswerData newAns = mFormEntryModel.getQuestionPrompt().getAnswerValue();

			// Questions are recounted only in full-widget mode and only when the answer actually
			// changed.
			isValueChanged = !compareAnswerData(mOldAns, newAns);
			if(isValueChanged && !mbSingleWidget)
			{
				countQuestions();
			}
		}
		
		mDeleteRepeatList.clear();
		Log.d(t, "unhandleFormElementState isValueChanged:" + isValueChanged);
	};

	/**
	 * Compares two answers as whole-number repeat counts. A null answer counts as 0, and each
	 * display text is converted with XPathFuncExpr.toNumeric and then truncated, so 3.7 and 3 are
	 * equal while 2 and 3 differ.
	 */
	private boolean isRepeatCountChanged(IAnswerData initialAnswer, IAnswerData newAnswer)
	{
		Double fa = 0.0;
		Double fb = 0.0;
		Log.d(t, "isRepeatCountChanged: oldAns: " + initialAnswer + " ;newAns: " + newAnswer);
		if(initialAnswer != null)
		{
			Log.d(t, "isRepeatCountChanged: oldAns: " + initialAnswer.getDisplayText());
			fa = XPathFuncExpr.toNumeric(initialAnswer.getDisplayText());

		}
		if(newAnswer != null)
		{
			Log.d(t, "isRepeatCountChanged: newAns: " + newAnswer.getDisplayText());
			fb = XPathFuncExpr.toNumeric(newAnswer.getDisplayText());
		}

		int ia = fa.intValue();
		int ib = fb.intValue();
		boolean result = !(Math.abs(ia - ib) == 0);

		Log.d(t, "isRepeatCountChanged: fa:" +  String.valueOf(ia) + ", fb:" + String.valueOf(ib) + ", ret:" + result);
		
		return result;
	}
	
	/**
	 * Marks every group whose count changed as accepted or not; when not accepted, each group's
	 * value is restored from the answer saved in mVariableRepeatCountTableOldAnswer.
	 */
	private void setAcceptedVariableRepeatCount(boolean bAcceptedVariableRepeatCount)
	{
		Set<TreeElement> keys = mVariableRepeatCountTableOldAnswer.keySet();
		Iterator<TreeElement> itr = keys.iterator();

		while (itr.hasNext()) {
		   TreeElement group = itr.next();
		   group.setAcceptedVarRepeatCount(bAcceptedVariableRepeatCount);
		   if(!bAcceptedVariableRepeatCount)
		   {
			   group.setValue(mVariableRepeatCountTableOldAnswer.get(group));
		   }
		   Log.i(t, "setAcceptedVariableRepeatCount ref:" + group.getRef());
		}
	}

    public void refreshVariableRepeatCountTables()
    {
    	Log.i(t, "refreshVariableRepeatCountTables size:" + mVariableRepeatCountTableList.size() + ", isValueChanged:" + isValueChanged);
    	boolean bAcceptedVariableRepeatCount;
    	if(isValueChanged && mVariableRepeatCountTableList.size() > 0 && (bAcceptedVariableRepeatCount = showConfirmDeleteVarCountTable()))
    	{
    		Log.i(t, "refreshVariableRepeatCountTables startDetectANR 1");
    		showExceedMaximumWarning();
    		startDetectANR(ANR_ELAPSED_TIME);
    		
    		
    		setAcceptedVariableRepeatCount(bAcceptedVariableRepeatCount);
    		
    		boolean[] result = deleteVariableRepeatCountTablesE2B();
    		
    		// Set before the deferred refresh is posted, so it stays true until the posted
    		// runnable finishes rebuilding the full widget; when no runnable is posted it is
    		// cleared at once in the else branch.
    		bRefreshingVariableRepeatCountTables = true;
    		
    		if(result[1])
    		{
    			// re-create the variable repeat count table
    			FormLoaderTask task = new FormLoaderTask();
    	        task.setFormLoaderListener(this);
    			task.createRepeatSectionN(mFormEntryController, false, true, mVariableRepeatCountTableList);
    			copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
    		}
    		
    		mVariableRepeatCountTableList.clear();
    		mVariableRepeatCountTableOldAnswer.clear();
    		
    		// result[0] and result[1] come from deleteVariableRepeatCountTablesE2B; the view is
    		// rebuilt only if at least one of them is true, otherwise the current layout is kept.
    		if(true == result[0] || true == result[1])
    		{
    			if(!mbSingleWidget)
    			{
    				// The rebuild is posted to run after this call returns, so it happens after
    				// the surrounding cancelANRToasts and stopDetectANR; that is why a second ANR
    				// detection is started inside the runnable.
    				new Handler().post(
    						new Runnable() {
    							public void run() {
    					        	Log.i(t, "refreshVariableRepeatCountTables refresh FV" + ", mbSingleWidget:" + mbSingleWidget + 
    					        			", mFormEntryModel.getFormIndex().ref: " + mFormEntryModel.getFormIndex().getReference()
    					        			+ ", bSaving:" + bSaving);
    					        	
    					        	// mbSingleWidget is checked again because the mode may change
    					        	// between posting and running.
    					        	if(!mbSingleWidget)
    					        	{		
    					        		Log.i(t, "refreshVariableRepeatCountTables startDetectANR 2");
    					        		startDetectANR(ANR_ELAPSED_TIME);
    					        		
    					        		LinearLayout fullWidgetLayout = (LinearLayout) findViewById(R.id.full_widget_container);
    									mFormIndexQuestionViewList.clear();
    									mRepeatViewList.clear();
    									mFixedTableViewList.clear();
    									mPODViewList.clear();
    									mEndRepeatViewList.clear();
    									mPageBreakList.clear();
    									
    					        		FormIndex currIdx = null;
    					        		if(mCurrentView instanceof QuestionView)
    					        		{
    					        			currIdx = ((QuestionView) mCurrentView).getFormIndex();
    					        		}
    					        		Log.i(t, "refreshVariableRepeatCountTables currIdx:" + currIdx);
    					        		mCurrentView = null;
    									cleanUpViews();				

    									fullWidgetLayout.removeAllViews();
    									// Listener events are disabled while views are torn down
    									// and rebuilt so that focus changes made during the
    									// rebuild are not treated as user navigation; they are
    									// enabled again below on every path through this block.
    									questionViewChangeListener.setEnable(false);
    					        		
    					        		if (!mbSingleWidget && !bSaving)
    					        		{
    					        			showQuestionsInFullWidget();
    					        			
    					        			// If showQuestionsInFullWidget did not set a current
    					        			// view, the focus is restored by finding the widget
    					        			// for the index that was current before the rebuild
    					        			// and jumping the controller back to it.
    					        			if(mCurrentView == null)
    					        			{
    					        				View view = null;
    					                		doFormsLinearLayout mainLayout = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
    					                		view = traverseQuestionWidget(mainLayout, currIdx);
    					                		if (view instanceof IFormViewQuestionWidget) {
    					                			mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();	
    					                			mFormEntryController.jumpToIndex(currIdx);
    					                		}
    					                		Log.i(t, "refreshVariableRepeatCountTables currFocus: " + view + ", reset mCurrentView:" + mCurrentView);
    					        			}
    					        			
    					        		}

    									TreeElement node = null;
    									// The current index may point into a repeat instance that
    									// was just deleted; resolving its reference to a node
    									// tells the two cases apart, and a missing node sends the
    									// form back to its beginning.
    									if(mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM )
    									{
    					        			try
    					        			{
    					        				node = mFormEntryModel.getForm().getInstance().resolveReference(mFormEntryModel.getFormIndex().getReference());
    					        			}
    					        			catch(Exception ex)
    					        			{
    					        				ex.printStackTrace();
    					        			}
    					        		
    										if(node != null)
    										{
    											setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000, true);
    										}
    										else
    										{
    											Log.i(t, "refreshVariableRepeatCountTables node has been deleted -> jump to begin");
    					    					mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
    										}
    									}
    									
    									questionViewChangeListener.setEnable(true);
    									
    					        		bRefreshingVariableRepeatCountTables = false;
    					        		
    					        		cancelANRToasts();
    					        		stopDetectANR();
    					        		Log.i(t, "refreshVariableRepeatCountTables stopDetectANR 2");
    					        		
    					        		Log.i(t, "refreshVariableRepeatCountTables refresh FV END (2)");
    					        	}
    					        	else
    					        	{									        		
    					        		Log.i(t, "refreshVariableRepeatCountTables refresh FV END (3)");
    					        	}
    							}
    						});
    			}
    			else
    			{
    				bRefreshingVariableRepeatCountTables = false;
    				Log.i(t, "refreshVariableRepeatCountTables END (1)");
    			}

    		}

    		cancelANRToasts();
    		stopDetectANR();
    		Log.i(t, "refreshVariableRepeatCountTables stopDetectANR 1");
    	}
    	else
    	{
    		// Declined, unchanged or empty: the old counts are written back into each group before
    		// the lists are cleared.
    		setAcceptedVariableRepeatCount(false);
    		mVariableRepeatCountTableList.clear();
    		mVariableRepeatCountTableOldAnswer.clear();
    		
    		// The list was cleared just above, so size() is 0 here and this runnable is never
    		// posted.
    		if(!mbSingleWidget && mVariableRepeatCountTableList.size() > 0 )
    		{
				new Handler().post(
						new Runnable() {
							public void run() {
					        	Log.i(t, "refreshVariableRepeatCountTables refresh FV NOT DELETE AND RE-CREATE " + ", mbSingleWidget:" + mbSingleWidget + 
					        			", bSaving:" + bSaving);
					        	
					        	if (!mbSingleWidget && !bSaving)
					        	{
					    			showQuestionsInFullWidget();
					        	}

							}
						});
    		}
    	}
    	
    	// Set on every path, whether the change was accepted or not.
    	bNeedToConfirmVariableRepeatCountTables = true;

    }
                    
	
}
