package com.renvorio.doforms.android.tablet.activities;

import android.location.LocationListener;
import android.util.Log;
import android.view.View;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.TabletQuesionView;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

public class FormEntryTabletActivity extends  FormEntryActivity
										implements View.OnClickListener, ScrollViewListener, LocationListener
{
	private static final String t;
	View lastSelected = null;
	Vector<TreeReference> mTreeElementChanged = new Vector<TreeReference>();
	boolean bSwitchingView;
	FormIndex mIndexForSkip;
	
	int ANR_ELAPSED_TIME;
	
	boolean bIsNextAction;
	
	private class ElapseTime {
		Date ellapedTime;
		String functionName;
		public ElapseTime(String funcName) {
			functionName = funcName;
			start();
		} 
		public void start() {
			ellapedTime = new Date();
		}
		public void end() {
			
			Date now = new Date();
			// The difference is in milliseconds and is logged in seconds, so 1500 ms prints as
			// 1.5.
			long diff = now.getTime() - ellapedTime.getTime();
			Log.i("ElapseTime", "ELAPSED TIME: " +
					functionName + ": " + (float)diff / 1000 + " second(s)");
		}
	}
	
	/**
	 * Get FormIndex for skip.
	 * @param p the prompt holding the skip action
	 * @return the index to skip to, or null
	 */
	public FormIndex getIndexForSkip(FormEntryPrompt p) {
		Log.i(t, "getIndexForSkip START ref" + p.getIndex().getReference());
		
		FormIndex fi = null;
		if(p.isSkipable() == true)
		{
			int action = p.getAction();
			Log.i(t, "getIndexForSkip action: " + action + 
					  " action param " + p.getActionParam());
			
			// Only action 0 resolves a target; any other action returns null.
			if(action == 0) //ACTION JUMP TO 
			{
				String iRef = p.getActionParam();
				// A conditional jump takes its target from the jump-to-if data name in place of
				// the action parameter.
				if(p.isJumpToIf() == true)
					iRef = p.getJumpToIfDataName();
				
				if(iRef != null && iRef.equals("End Of Form")) {
					Log.i(t, "getIndexForSkip [End Of Form]");
					fi = FormIndex.createEndOfFormIndex();
				} else if(iRef != null && iRef.equals("End Of Group"))
				{
					Log.i(t, "getIndexForSkip [End Of Group]");
					fi = getEndOfGroupIndex(p.getIndex());
				} else {
					fi = getIndexByDataName(iRef, p.getIndex());
				}
			}
		}
		Log.i(t, "getIndexForSkip END ret ref:" + 
					(fi == null ? null : fi.getReference()));
		
		return fi;
	}
	
	public FormIndex getEndOfGroupIndex(FormIndex formIndex) {
		Log.i(t, "getEndOfGroupIndex: formIndex.ref: " + formIndex.getReference());
		
		FormIndex endOfGroupIndex = null;
		FormIndex savedIndex = mFormEntryModel.getFormIndex();
		
		
		try
		{
			mFormEntryController.jumpToIndex(formIndex);
			FormIndex jumpToIndex = mFormEntryModel.getFormIndex();
			
			do 
			{				
				jumpToIndex = mFormEntryModel.getForm().incrementIndex(jumpToIndex);
				if(mFormEntryModel.getEvent(jumpToIndex) == 4)
				{
					FormEntryPrompt p = mFormEntryModel.getQuestionPrompt(jumpToIndex);
					
					Log.i(t, "getEndOfGroupIndex: " + jumpToIndex.getReference() + ", hide in mobile:" + p.isHideInMobile());
					
					if(p.isHideInMobile() == false)
					{
						if(mFormEntryModel.isIndexRelevant(jumpToIndex) == true)
						{
							// Each later relevant question that is not hidden on mobile overwrites
							// the result, so the last visible question before the group ends is
							// returned.
							endOfGroupIndex = jumpToIndex;
						}
					}
				}
				else if(mFormEntryModel.getEvent(jumpToIndex) == 2)
				{
					Log.i(t, "getEndOfGroupIndex: EVENT_PROMPT_NEW_REPEAT: " + jumpToIndex.getReference());
					// A new-repeat prompt whose last name part matches the parent group of the
					// start index marks the end of that group, so the walk stops there; otherwise
					// it continues until the index leaves the form.
					if(jumpToIndex.getReference().genericize().getNameLast().equals(formIndex.getReference().getParentRef().genericize().getNameLast())) {
						Log.i(t, "getEndOfGroupIndex end of group:" + jumpToIndex.getReference());
						break;
					}
				}
				
				if(jumpToIndex.isInForm() == false)
					break;
					
			} while(true);
		} catch (OutOfMemoryError e) {
			Log.i(t, "getEndOfGroupIndex OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "getEndOfGroupIndex StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		//restore old index
		mFormEntryController.jumpToIndex(savedIndex);
		
		// When no later visible question was found the result equals the start index, which is
		// reported as null so callers do not jump onto the prompt they started from.
		if(formIndex.equals(endOfGroupIndex))
		{
			endOfGroupIndex = null;
			Log.i(t, "getEndOfGroupIndex: ret=null due to not found");
		}
		
		Log.i(t, "getEndOfGroupIndex: ret:" + (endOfGroupIndex == null ? null : endOfGroupIndex.getReference()));
		return endOfGroupIndex;
	}
	
	/**
	 * Process skip action. The method should be called after jumping to
	 * formIndex of corresponding QuestionPrompt object.
	 * @param p the prompt holding the skip action
	 */
	public void processSkipAction(FormEntryPrompt p) {
		Log.i(t, "processSkipAction START");
		
		if(p.isSkipable() == true)
		{
			int action = p.getAction();
			if(action == 0)
			{
				Log.i(t, "processSkipAction action: " + action + 
						  " action param " + p.getActionParam());
				
				String iRef = p.getActionParam();
				if(p.isJumpToIf() == true)
					iRef = p.getJumpToIfDataName();
				
				if(iRef != null && iRef.equals("End Of Form"))
				{
					Log.i(t, "processSkipAction [End Of Form]");
					
					mIndexForAction = FormIndex.createEndOfFormIndex();
					mFormEntryController.jumpToIndex(mIndexForAction);
					showView(createView(1), FormEntryActivity.AnimationType.RIGHT);
				} else if(iRef != null && iRef.equals("End Of Group"))
				{
					Log.i(t, "processSkipAction [End Of Group]");
					
					mIndexForAction = getEndOfGroupIndex(p.getIndex());
					if(mIndexForAction != null) {
						mFormEntryController.jumpToIndex(mIndexForAction);
						showView(createView(mFormEntryModel.getEvent(mIndexForAction)), FormEntryActivity.AnimationType.RIGHT);
					}
				} else {
					processActionJumpTo(p);
					
					// In single-widget mode processActionJumpTo alone handles the move; the
					// page-level selection below applies only when several questions share a page.
					if(mbSingleWidget == false)
					{
						mIndexForSkip = getIndexByDataName(iRef, p.getIndex());
						if(mIndexForSkip != null) {
							
							//REPEAT/TABLE
							if(mFormEntryModel.getEvent(mIndexForSkip) == 16)
							{
								Log.i(t, "processSkipAction REPEAT/TABLE");
								
								mFormEntryController.jumpToIndex(mIndexForSkip);
								
								if(CommonUtils.getInstance().isTableGroup(mFormEntryModel, mIndexForSkip) == true)
									findAndMoveToNextIndex(true);
								else
									findAndMoveToNextIndex(false);
							}
						}
						// A page rebuild happens only when the new index is off the current page;
						// otherwise the matching view is just selected.
						if(isFormIndexInCurrentPage(mFormEntryModel.getFormIndex()) == false)
							refreshCurrentPage();
						else
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
					}
					Log.i(t, "processSkipAction current index: " + mFormEntryModel.getFormIndex()
							+ ", ref:" + mFormEntryModel.getFormIndex().getReference());
				}
			} else {
				Log.i(t, "processSkipAction action: " + action);
			}
		}
		//LAST ACTION: setAllowSkip(true);
		setAllowSkip(true);
		Log.i(t, "processSkipAction END");
	}
	
	protected void triggerJumpToAtStartup() {
		
		ElapseTime elapsedTime = new ElapseTime("triggerJumpToAtStartup");
		FormEntryModel fem = mFormEntryController.getModel();
		FormIndex savedIdx = fem.getFormIndex();
		
		//jump to end of form
		mFormEntryController.jumpToIndex(FormIndex.createEndOfFormIndex());
		FormIndex jumpToIdx = fem.getFormIndex();
		
		//do jump to fields
		boolean bExitedDueToException = true;
		try
		{
			do 
			{
					
				FormDef.IncrementCondition cond = new FormDef.IncrementCondition() {
						
					@Override
					public boolean passed(Vector indexes, Vector refStack, Vector multiSelectionStack, FormDef formDef) {
						boolean bPassed = false;
							
						int lastElement = indexes.size() - 1;
						if(lastElement == -1 || multiSelectionStack.elementAt(lastElement) instanceof QuestionDef)
						{
							if(lastElement >= 0)
							{
								TreeReference tr = formDef.getChildInstanceRef(multiSelectionStack, refStack);
								String skipCond = formDef.getInstance().getTemplatePath(tr).getSkipCond();
								if(skipCond != null && !skipCond.equals("")) {
									bPassed = true;
									Log.i(t, "triggerJumpToAtStartup " + tr + ", skipCond: " + skipCond);
								}
							}
						}
						return bPassed;
					}
				};
				// The walk runs backward from the end of the form and the condition matches only
				// question nodes whose template carries a non-empty skip condition, so the first
				// hit is the last skippable question in the form.
				jumpToIdx = fem.getForm().decrementIndexByCondition(jumpToIdx, cond);
				
				if(fem.getEvent(jumpToIdx) == 4)
				{
					FormEntryPrompt p = mFormEntryController.getModel().getQuestionPrompt(jumpToIdx);
					
					if(mFormEntryController.getModel().isIndexRelevant(jumpToIdx) == true && p.isSkipable() == true) 
					{
						mFormEntryController.jumpToIndex(jumpToIdx);
						// processSkipAction may clear this flag when its destination is missing;
						// if it stays set, the jump is treated as done and the saved index is not
						// restored.
						bJumpToAtStartUpExistedDestination = true;
						processSkipAction(p);
						if(bJumpToAtStartUpExistedDestination == true)
							bExitedDueToException = false;
						bJumpToAtStartUpExistedDestination = false;
						break;
					}
				}
				
				if(jumpToIdx.isInForm() == false)
					break;
					
			} while(true);
		} catch (OutOfMemoryError e) {
			Log.i(t, "triggerJumpToAtStartup OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "triggerJumpToAtStartup StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		//restore old index
		if(bExitedDueToException == true) 
		{
			mFormEntryController.jumpToIndex(savedIdx);
			if(isFormIndexInCurrentPage(fem.getFormIndex()) == false)
				refreshCurrentPage();
			else
				setSelectedIntactByFormIndex(fem.getFormIndex(), 10);
		}
		Log.i(t, "triggerJumpToAtStartup end at:" + 
				mFormEntryController.getModel().getFormIndex().getReference());
		elapsedTime.end();
	}
	
	protected void triggerJumpToOnSaving(boolean bScrollTo) {
		Log.i(t, "triggerJumpToOnSaving mTreeElementChanged.size():" + mTreeElementChanged.size());
		
		if(mFormEntryController == null) {
			Log.i(t, "triggerJumpToOnSaving Exited due to mFormEntryController == null");
			return;
		}
		
		FormEntryModel fem = mFormEntryController.getModel();
		
		// No jump processing happens while a save is under way.
		if(bSaving) {
			Log.i(t, "triggerJumpToOnSaving return due to saving");
			return;
		}
		
		FormIndex savedIdx = fem.getFormIndex();
		
		//jump to end of form
		mFormEntryController.jumpToIndex(FormIndex.createEndOfFormIndex());
		FormIndex jumpToIdx = fem.getFormIndex();
		
		//do jump to fields
		boolean bExitedDueToException = true;
		
		try
		{
			do {
				FormDef.IncrementCondition cond = new FormDef.IncrementCondition() {
							
					@Override
					public boolean passed(Vector indexes, Vector refStack, Vector multiSelectionStack, FormDef formDef) {
						boolean bPassed = false;
						
						int lastElement = indexes.size() - 1; 
						if(lastElement == -1 || multiSelectionStack.elementAt(lastElement) instanceof QuestionDef)
						{
							if(lastElement >= 0)
							{
								TreeReference tr = formDef.getChildInstanceRef(multiSelectionStack, refStack);
								//If element changed right now, re-evaluate skip condition
								if(mTreeElementChanged.contains(tr)) { 
									String skipCond = formDef.getInstance().resolveReference(tr).getSkipCond();
									if(skipCond != null && !skipCond.equals("")){  
										bPassed = true;
										Log.i(t, "triggerJumpToOnSaving " + tr + ", skipCond: " + skipCond);
									}
								}
							}
						}
						return bPassed;
					}
				};
				jumpToIdx = fem.getForm().decrementIndexByCondition(jumpToIdx, cond);
				
				if(fem.getEvent(jumpToIdx) == 4)
				{
					FormEntryPrompt p = mFormEntryController.getModel().getQuestionPrompt(jumpToIdx);
					
					if(mFormEntryController.getModel().isIndexRelevant(jumpToIdx) == true && p.isSkipable() == true) {
						mFormEntryController.jumpToIndex(jumpToIdx);
						bJumpToAtStartUpExistedDestination = true;
						
						// The allow-skip flag is dropped before running the skip and raised again
						// after, so a skip triggered while this one runs does not start a second
						// pass; processSkipAction also raises it as its last step.
						if(isAllowSkip() == true) {
							setAllowSkip(false);
							
							final boolean bRunSkip = bSwitchingView == false ? true : false;
							final FormEntryPrompt fEp = p;
							
							if(bSaving == false) {
								final FormIndex currentIdx = currentPromptIsQuestion() == true ? 
										fem.getQuestionPrompt().getIndex() : null;
								
								FormIndex skipIdx = getIndexForSkip(fEp);
								Log.i(t, "triggerJumpToOnSaving " +  "AFTER 100 milisecs, bSaving: " + bSaving +
										", skipIdx: " + (skipIdx == null ? "null" : skipIdx.getReference()) + 
										", currentIdx: " + (currentIdx == null ? "null" : currentIdx.getReference()) +
										", bRunSkip: " + bRunSkip
										);
								// The skip only runs when not switching views, a target exists and
								// it differs from the current question, so a prompt that already
								// points at where the user stands does not jump or redraw.
								if(bRunSkip == true && skipIdx != null && skipIdx.equals(currentIdx) == false) {
									//RETURN ORIGINAL INDEX
									mFormEntryController.jumpToIndex(fEp.getIndex());
									
									//Run skip process
									startDetectANR(ANR_ELAPSED_TIME);
									processSkipAction(fEp);
									cancelANRToasts();
									stopDetectANR();
								}
							}
						
							//LAST ACTION IS TO SET setAllowSkip(true);
							setAllowSkip(true);
						}
						
						if(bJumpToAtStartUpExistedDestination == true) {
							bExitedDueToException = false;
							break;
						}
					}
				}
				
				if(jumpToIdx.isInForm() == false)
					break;
					
			} while(true);
		} catch (OutOfMemoryError e) {
			Log.i(t, "triggerJumpToOnSaving OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "triggerJumpToOnSaving StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		
		//REVERT&CLEAR STATUS
		fem.getForm().countElementChanged(fem.getForm().getInstance().getRoot(), new Vector<TreeReference>());
		mTreeElementChanged.clear();
		bJumpToAtStartUpExistedDestination = false;
		
		//restore old index
		if(bExitedDueToException == true && bScrollTo == true) {
			mFormEntryController.jumpToIndex(savedIdx);
			// When the current question view already shows the saved index it is not selected
			// again, which avoids needless redraws after typing.
			if(isFormIndexInCurrentPage(fem.getFormIndex()) == false)
				refreshCurrentPage();
			else if(mCurrentView instanceof QuestionView)
			{
				if(savedIdx.equals(((QuestionView)mCurrentView).getFormIndex()) == false) {
					setSelectedIntactByFormIndex(fem.getFormIndex(), 10);
				}
			} else 
				setSelectedIntactByFormIndex(fem.getFormIndex(), 10);
		}
		Log.i(t, "triggerJumpToOnSaving end at:" + fem.getFormIndex().getReference());
	}
	
	/**
	 * Marks the given view as selected and deselects the previous one.
	 * @param v the view to select
	 */
	private void changeSelectedWidget(View v) {
		Log.i(t, "changeSelectedWidget v: " + v + ", bIsNextAction:" + bIsNextAction);
		
		if(!mbSingleWidget) {
			// Re-selecting the same view does nothing, so popups on it stay open and the current
			// index is not updated.
			if(lastSelected != v)
			{
				if(v instanceof TabletQuesionView)
				{
					((TabletQuesionView)v).setSelected(true, bIsNextAction);
				}
				else if(v instanceof PODWidget) {
					Log.i(t, "changeSelectedWidget do nothing due to PODWidget");
				} else
					v.setSelected(true);
				
				if(lastSelected != null) {
					if(lastSelected instanceof TabletQuesionView)
						((TabletQuesionView)lastSelected).setSelected(false, bIsNextAction);
					else
						lastSelected.setSelected(false);
					
					//CHECK DATETIME POPUP DIALOG
					Log.i(t, "changeSelectedWidget lastSelected: " + lastSelected);
					
					// Leaving a date-time or lookup question closes its popup or drop-down so it
					// does not float over the newly selected question.
					if(lastSelected instanceof QuestionView)
					{
						QuestionView qV = (QuestionView)lastSelected;
						if(qV.getWidgetClass() instanceof TableDateTimeWidget)
						{
							TableDateTimeWidget qW = (TableDateTimeWidget) qV.getWidgetClass();
							Log.i(t, "changeSelectedWidget datetime dismissPopup");
							qW.dismissPopup();
						}
						else if(qV.getWidgetClass() instanceof LookupWidget)
						{
							LookupWidget qW = (LookupWidget)qV.getWidgetClass();
							// The lookup's focused child is cast to the auto-complete view; this
							// assumes the focused child is that view.
							doFormsAutoCompleteTextView qW_ = (doFormsAutoCompleteTextView)qW.findFocus();
							Log.i(t, "changeSelectedWidget LookupWidget isPopupShowing:" + qW_.isPopupShowing());
							
							if(qW_.isPopupShowing() == true)
							{
								qW_.dismissDropDown();
								Log.i(t, "changeSelectedWidget autoComplete dismissDropDown");
							}
						}
					}
					
				}
					
				lastSelected = v;
				// The current index follows the model each time the selection changes, so it
				// tracks the selected view.
				mCurrentIndex = mFormEntryModel.getFormIndex();
			}
		}
	}

	
	/**
	 * Selects the view holding the given form index.
	 */
	@Override
	public void setSelectedIntactByFormIndex(
			FormIndex formIndex, int refreshType) {
		setSelectedIntactByFormIndex(formIndex, refreshType, true);
	}
	
	@Override
	public void setSelectedIntactByFormIndex(
			FormIndex formIndex, int refreshType, boolean bChangeColor) {
		setSelectedIntactByFormIndex(formIndex, refreshType, bChangeColor, true);
	}
	
	private void setSelectedIntactByFormIndex(
			FormIndex formIndex, int refreshType, boolean bChangeColor, boolean bLastView) {
		setSelectedIntactByFormIndex(formIndex, refreshType, bChangeColor, bLastView, false);
	}
}
