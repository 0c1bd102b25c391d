package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.ILookupWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener,LocationListener{

	private static final String t;
	
	Looper mLooper;
	
	OnClickSensitive mOnClickSensitive;
	OnClickSensitive mOnClickSensitivePopupMenu;
	
	boolean bIsFlipping = false;
	
	public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;
	
	public boolean isValueChanged;
	
	Vector<TreeReference> mVariableRepeatCountTableList;
	Hashtable<TreeElement, IAnswerData> mVariableRepeatCountTableOldAnswer;
	
	public boolean bRefreshingVariableRepeatCountTables;
	public boolean bNeedToConfirmVariableRepeatCountTables;
	
	String mModalDialogResult;
	
	boolean bIsNextAction = false;
	
	private String mLocationString;
	
	private class ElapseTime{
		Date ellapedTime ;
		String functionName;
		
		public ElapseTime(String functionNameParam){
			functionName = functionNameParam;
			start();
		}
		
		public void start() {
			
			ellapedTime = new Date();
		}
		
		public void end() {
			
			long timeMilliseconds = (new Date()).getTime() - ellapedTime.getTime();
			
			Log.i("ElapseTime","ELAPSED TIME: "+functionName+": "+(timeMilliseconds / 1000.0F)+" second(s)");
		}
		
	}
	
	/**
	 * Returns true when the change may go ahead without asking, either because nothing is
	 * relevant, no old count is positive, or the user answered YES. It returns false only when the
	 * user declines.
	 */
	private boolean showConfirmDeleteVarCountTable() {
		
		// 1. check if at least one relevant for mVariableRepeatCountTableList in current index.
		boolean bHasOneRelevantTrue = false;
		for (TreeReference ref : mVariableRepeatCountTableList) {

			TreeElement te = mFormEntryModel.getForm().getInstance().resolveReference(ref);
			// A reference that no longer resolves to an element is treated as relevant, so a
			// missing node still counts toward asking for confirmation.
			if ( te == null || (te != null && te.isRelevant())){

				bHasOneRelevantTrue = true;
				break;
			}
		}
		
		// 2. no confirmation needed when no old answer has a positive count
		if(bNeedToConfirmVariableRepeatCountTables){
			
			boolean bResult = true;
			Iterator<TreeElement> keys = mVariableRepeatCountTableOldAnswer.keySet().iterator();
			while(keys.hasNext()) {
				
			    TreeElement key = keys.next();
			    
				Double count = 0d;
				IAnswerData oldAns = mVariableRepeatCountTableOldAnswer.get(key);
				
				if(oldAns==null){
					continue;
				}
				
				Log.d(t,"showConfirmDeleteVarCountTable: oldAns: " + oldAns.getDisplayText() );
				
				// The old count is read from the answer's display text, so it is compared as a
				// number only after conversion; any value above zero means existing rows could be
				// lost.
				count = XPathFuncExpr.toNumeric(oldAns.getDisplayText());
				
				if( count > 0){
					
					bResult = false;
					break;
				}
			}
			
			// When confirmation is pending and no old answer holds a positive count, there is
			// nothing to delete, so this returns true before relevance is even considered.
			if(bResult){
				
				Log.i(t,"showConfirmDeleteVarCountTable: NO NEED TO CONFIRM");
				return true;
			}
		}
		
		if(!bHasOneRelevantTrue){
			
			Log.i(t,"showConfirmDeleteVarCountTable all relevant = false: NO NEED TO CONFIRM");
			return true;
		}
		
		// 3. check where to trigger delete alert
		if(!bNeedToConfirmVariableRepeatCountTables){
			
			boolean bResult = false;
			for (TreeReference ref : mVariableRepeatCountTableList) {

				Log.i(t,"showConfirmDeleteVarCountTable ref:" + ref);
				
				if(ref.isAmbiguous()){
					
					continue;
				}
				
				bResult = true;
				
				for (TreeReference areaRef : mVariableRepeatCountTableList) {
					
					if(!areaRef.isAmbiguous()){
						
						continue;
					}
					
					// A concrete reference is matched against an ambiguous one by its generic
					// form; if some ambiguous entry covers it, that reference alone does not
					// trigger the alert.
					if(ref.genericize().equals(areaRef)){
						
						bResult = false;
						break;
					}
				}
				
				if(bResult){
					
					break;
				}
			}
			
			if(!bResult){
				
				Log.i(t,"showConfirmDeleteVarCountTable: NO NEED TO CONFIRM");
				return true;
			}
		}
		
		// The dialog result is stored in a field because the button listener writes it there; the
		// value is read only after the modal call returns.
		mModalDialogResult = showModalDialog(1);
		
		Log.i(t,"showConfirmDeleteVarCountTable: "+mModalDialogResult+", bNeedToConfirmVariableRepeatCountTables:"+bNeedToConfirmVariableRepeatCountTables);
		
		// Only an exact "YES" result confirms the deletion; any other value stored in
		// mModalDialogResult, including "NO", counts as a refusal.
		if (mModalDialogResult.equals("YES")) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * The modal dialog is expected to fill mLocationString before it returns; otherwise the last
	 * stored value, possibly null, is returned.
	 */
	private String getLocationForAutoStamp() {
		
		showModalDialog(10);
		return mLocationString;
	}
	
	private  AlertDialog createUpdateVariableCountTableDialog(){
		
		AlertDialog mAlertDialog = new AlertDialog.Builder(this).create();

		DialogInterface.OnClickListener modalClickListener = new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				switch(which){
					case DialogInterface.BUTTON1:
						
						mModalDialogResult = "YES";
						break;
						
					case DialogInterface.BUTTON2:
						
						mModalDialogResult = "NO";
						break;
				}
			}
		};
		
		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				
				// Quitting the looper on dismiss is what ends the modal wait in showModalDialog;
				// without it the waiting caller would not resume.
				if(mLooper!=null){
					
					try{
						
						mLooper.quit();
						Log.i(t,"onDismiss: mLooper.quit()");
					}catch(Exception e){
						
						e.printStackTrace();
					}
				}
			}
		});
		
		mAlertDialog.setMessage(getString(R.string.variable_repeat_delete_confirm));
		mAlertDialog.setButton(getString(R.string.yes), modalClickListener);
		mAlertDialog.setButton2(getString(R.string.no), modalClickListener);
		// The dialog cannot be cancelled, so it only closes through YES or NO, and
		// mModalDialogResult is always set before dismiss ends the wait.
		mAlertDialog.setCancelable(false);
		
		return mAlertDialog;
	}
	
	@Override
	protected void performNextAction(FormIndex fi){
		
		ElapseTime etime = new ElapseTime("performNextAction");
		
		Log.i( t ,"performNextAction START idx: "+mFormEntryModel.getFormIndex());
		
		bIsNextAction = true;
		mIndexForAction = null;
		
		try {
			
			fi.getReference();
			
			IAnswerData oldAns = null;
			boolean bReadOnly = false;
			
			// The old answer and read-only state are captured before saving, so they can later be
			// compared with the saved answer to detect a real change.
			if(mFormEntryModel.getEvent(fi) ==FormEntryController.EVENT_QUESTION){
			
				oldAns = mFormEntryModel.getQuestionPrompt(fi).getAnswerValue();
				bReadOnly = mFormEntryModel.getQuestionPrompt(fi).isReadOnly();
			}
			
			Log.i( t ,"performNextAction mCurrentView: "+mCurrentView+", bReadOnly:"+bReadOnly);
			
			// If no question view is attached, it is recovered from the widget container at the
			// current index so later removal and focus logic have a view to work on.
			if(mCurrentView==null){
				
				doFormsLinearLayout fvScrollView = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
				
				View view = traverseQuestionWidget(fvScrollView, mFormEntryModel.getFormIndex());
				
				if(view instanceof IFormViewQuestionWidget){
					
					mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();
					Log.i( t ,"performNextAction set mCurrentView:"+mCurrentView);
				}
				
			}
			
			// The skip setting is saved and put back right after the save, so a trend widget's
			// temporary "no skip" rule does not leak into later actions.
			boolean isSkipAllowed = isAllowSkip();
			
			LinearLayout linLayout = (LinearLayout)findViewById(R.id.full_widget_container);
			
			View widget = null;
			if(linLayout!=null){
				
				widget = getFVQuestionViewByIndex(mFormEntryModel.getFormIndex());
			}
			
			// a trend question may not be skipped while saving
			if( widget!=null && widget instanceof TabletTrendWidget ){
				
				setAllowSkip(false);
			}
			
			boolean success = saveCurrentAnswer(true);
			
			setAllowSkip(isSkipAllowed);
			
			// When flipping, the code moves on even if the save failed.
			if (success || bIsFlipping) {
				
				
				boolean isTrendAction = true;
				
				if(widget instanceof TabletTrendWidget){
					
					isTrendAction = ((TabletTrendWidget)widget).performNextAction(isValueChanged);
				}
				
				// A skippable question ends the action here without moving to the next index, and
				// the return also skips the OnClickSensitive resets at the end.
				if( !currentPromptIsQuestion()){
					
					
				} else if(mFormEntryModel.getQuestionPrompt(fi).isSkipable()){
					
					Log.i( t ,"performNextAction END current question has a SKIP - isTrendAction:"+isTrendAction);
					
					if(!isTrendAction){
						
						// clear the focus on current
						clearFocusAndHideKeyboard();
					}
					
					bIsNextAction =false;
					return;
				}
				
				Log.i( t ,"performNextAction current widget:"+widget);
				
				// set here the case for the email report
				if(widget instanceof EmailReportWidget && ((EmailReportWidget)widget).isMailToFocus() ){
					
					Log.i( t ,"performNextAction focus to mail content");
					
					((EmailReportWidget)widget).requestMailContentFocus();
					
					if(!isKeyBoardShowing()){
						
						InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.SHOW_IMPLICIT);
						
						Log.i( t ,"performNextAction show keyboard for Email Content");
					}
					
				}else if ( !isTrendAction ) {
					
					Log.i(t,"performNextAction TabletTrendWidget performNextAction isValueChanged:"+isValueChanged);
					
					if(isValueChanged){
						
						showQuestionsInFullWidget();
					}
					
					clearFocusAndHideKeyboard();
					
				} else {
					
					boolean bRefreshed = false;
					
					if ( isFormIndexInCurrentPage(mFormEntryModel.getFormIndex())) {
						
						boolean bChanged = false;
						boolean bFModifyOldAnsFlag = false;
						
						if(mFormEntryModel.getEvent(fi) ==FormEntryController.EVENT_QUESTION){
							
							IAnswerData	newAns = mFormEntryModel.getQuestionPrompt(fi).getAnswerValue();
							
							// A read-only question never counts as changed, even if its stored
							// answer differs after the save.
							if ( !bReadOnly && !compareAnswerData(oldAns, newAns)) {
								
								bChanged = true;
							}
							
							if(widget instanceof ILookupWidget){
								
								// For lookup widgets, a limit-to-list prompt forces a redraw as if
								// the answer had changed.
								bFModifyOldAnsFlag = mFormEntryModel.getQuestionPrompt(fi).isLimitToList();
							}
						}
						
						if (mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
							
							findAndMoveToNextIndex( true);
							// The change listener is disabled while the page refreshes, so
							// rebuilding views does not fire change events; it is re-enabled right
							// after.
							questionViewChangeListener.setEnable(false);
							bRefreshed = refreshCurrentPage();
							questionViewChangeListener.setEnable(true);
						}
						
						Log.i( t ,"performNextAction bChanged: "+bChanged+", bRefreshed: "+bRefreshed);
						
						// A full redraw is needed only if the answer changed and neither the page
						// refresh nor a variable repeat count table refresh has already redrawn
						// it.
						if( ( bChanged || bFModifyOldAnsFlag) && !bRefreshed && !bRefreshingVariableRepeatCountTables){
						
							
							showQuestionsInFullWidget();
							
						}
							
						
					}else{
						
				
						Log.i( t ,"performNextAction SEARCH TOP INDEX FOR PAGE idx: "+mPageBreakList.get(mCurrentPage-1));
						
						// mCurrentPage is one-based here: page 1 reads mPageBreakList entry 0, so
						// mCurrentPage must be at least 1.
						FormIndex topIndex = mPageBreakList.get(mCurrentPage-1);
						
						mFormEntryController.jumpToIndex(topIndex);
						
						
						findAndMoveToNextIndex( true );
						if ( !isFormIndexInCurrentPage(mFormEntryModel.getFormIndex())) {
							
							refreshCurrentPage();
						}
					}
					
					View fqView = getFVQuestionViewByIndex(mFormEntryModel.getFormIndex());
					
					if(fqView instanceof IFormViewQuestionWidget){
						
						IFormViewQuestionWidget fvWidget =(IFormViewQuestionWidget)fqView;
						
						QuestionView nextQuestion = fvWidget.getQuesionView();
						
						View fouceView = null;
						
						// The old question view is taken off the layout before the next one takes
						// its place; every branch below that changes mCurrentView does the same.
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView = nextQuestion;
						
						Log.i( t ,"performNextAction performAction widget: "+fvWidget);
						
						// Date-time and geopoint widgets start their own action as soon as they
						// get focus.
						if( fqView instanceof TableDateTimeWidget || fqView instanceof GeoPointWidget){
							
							fvWidget.performAction();
						}
						
						if(fqView instanceof CounterWidget || fqView instanceof EditText){
						
							fouceView = (View) fqView;
						}else{
							
							fouceView = fqView.findFocus();
						}
						
						if ( nextQuestion.getFormEntryPrompt().isHideKeyboard() ) {
							
							Log.i( t ,"performNextAction request focus and HIDE keyboard");
							
							clearFocusAndHideKeyboard(true, false );
							setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 1000, false );
							
						}else{
							
							
							if (fouceView instanceof EditText && fouceView.isFocusable()) {

								// Autocomplete lookups get focus without a forced keyboard, and
								// their drop-down is told that the keyboard action means "next in
								// form view".
								if(!(fouceView instanceof doFormsAutoCompleteTextView)){
									
									fouceView.requestFocus();
									InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
									
									Log.i( t ,"performNextAction request focus and show keyboard");
								}else{
									
									Log.i( t ,"performNextAction NOT show keyboard due to Lookup");
									
									doFormsAutoCompleteTextView view = (doFormsAutoCompleteTextView)fouceView;
									
									if(view.getLookupWidget()!=null){
										
										view.getLookupWidget().setDropDownKeyboardAction(LookupWidget.Action.NEXT_FORMVIEW);
										view.requestFocus();
									}
								}

							} else {
								
								Log.i( t ,"performNextAction focused: "+fouceView);
								
								clearFocusAndHideKeyboard();
							}
							
							setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 1000 );
						}
						
					}else if(fqView instanceof ScoreCardView ){
						
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView =null;
						
						mCurrentScoreCardView = (ScoreCardView)fqView;
						Log.i(t,"performNextAction set mCurrentScoreCardView:"+mCurrentScoreCardView);
						
						setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 1000 );
						
					} else if (mFormEntryModel.getEvent() == FormEntryController.EVENT_GROUP || mFormEntryModel.getEvent() == FormEntryController.EVENT_REPEAT) {
						
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView = null;
						
						setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 1000 );
						
					} else if (mFormEntryModel.getEvent() == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
						
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView = null;
						
						createRepeatDialog(mFormEntryModel.getFormIndex(), true);
						
					} else {
				
						Log.i( t ,"performNextAction widget: "+fqView);
						clearFocusAndHideKeyboard();
					}
					
				}
			}else{
				
				bIsNextAction =false;
				
				Log.i( t ,"performNextAction END save error idx: "+mFormEntryModel.getFormIndex());
				// After a failed save, the current index is selected again with a shorter delay,
				// 100 instead of 1000, and the resets at the end are skipped.
				setSelectedIntactByFormIndex( mFormEntryModel.getFormIndex(), 100 );
				return;
			}
			
		} catch ( Exception e) {
			
			e.printStackTrace();
		}
		
		bIsNextAction =false;
		
		if(mOnClickSensitive!=null){
			
			mOnClickSensitive.reset();
		}
		
		if(mOnClickSensitivePopupMenu!=null){
			
			mOnClickSensitivePopupMenu.reset();
		}
		
		Log.i( t ,"performNextAction END idx: "+mFormEntryModel.getFormIndex());
		etime.end();
	}
	
	/**
	 * Steps forward until it reaches a stop point: a new repeat that can be created, a question
	 * that is shown, or a label when labels are not skipped. Returns the event it stopped on,
	 * which is EVENT_END_OF_FORM if nothing fits.
	 */
	public int findAndMoveToNextIndex( boolean stopAtLabel ){
		
		Log.i( t ,"findAndMoveToNextIndex START:"+getGroupName(mFormEntryModel.getFormIndex()));
	
		int event;
		
		mFormEntryModel.getFormIndex();

		event = stepToNextEvent(mFormEntryController);
		
		while ( event != FormEntryController.EVENT_END_OF_FORM ) {
			
			if( event == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
				
				Log.i( t ,"findAndMoveToNextIndex move on due to EVENT_PROMPT_NEW_REPEAT");
				
				// A new-repeat prompt is passed over when no model can be created, the index is
				// not relevant, or it belongs to a table group.
				if ( !mFormEntryModel.canCreateModelIfNecessary() || !isSubIndexRelevant( mFormEntryModel.getFormIndex() ) || CommonUtils.getInstance().isTableGroup(mFormEntryModel, mFormEntryModel.getFormIndex())) {
					
					Log.i( t ,"findAndMoveToNextIndex move on due to [not canCreate]/[not isSubIndexRelevant]/[tablegroup]");
					
				} else {
					
					break;
				}
			}else if( event == FormEntryController.EVENT_QUESTION ){
				
				FormEntryPrompt prompt = mFormEntryModel.getQuestionPrompt();
				
				
				final View currentString = getFVQuestionViewByIndex(mFormEntryModel.getFormIndex());
			
				IFormViewQuestionWidget widget = null;
				
				if(currentString instanceof IFormViewQuestionWidget){
					
					
					widget = (IFormViewQuestionWidget)currentString;
				}
				
				Log.i( t ,"findAndMoveToNextIndex widget:"+currentString);
				
				// 17: page break
				if( prompt.getDataType() == 17 ){
					
					Log.i( t ,"findAndMoveToNextIndex DATATYPE_PAGE_BREAK auto-return:"+prompt.isAutoReturnToFormView());
					
					// The first page break, at local index 0 with instance index -1, is passed
					// over, as is one that returns to form view by itself. Every page break is
					// stepped past either way.
					if(prompt.getIndex().getLocalIndex() == 0 && prompt.getIndex().getInstanceIndex() == -1){
					
						Log.i( t ,"findAndMoveToNextIndex move on due to FIRST DATATYPE_PAGE_BREAK");
					} else if( prompt.isAutoReturnToFormView()){
						
						Log.i( t ,"findAndMoveToNextIndex move on due to FIRST DATATYPE_PAGE_BREAK 2");
					}
				// 15: label
				} else if( prompt.getDataType() == 15 ){
					
					// A label is passed over only when stopAtLabel is set and its view exists on
					// the page; otherwise stepping stops on it.
					if(stopAtLabel && currentString != null ){
						
						Log.i( t ,"findAndMoveToNextIndex move on due to DATATYPE_LABEL");
					}else  {
						
						break;
					}
				} else if (prompt.isScoreTable()&&  prompt.getDataType() == 1 ){
					
					// text question of a score table, move on
					Log.i( t ,"findAndMoveToNextIndex move on due to Questionnaire Comment");
				
				}else if( prompt.isHideInMobile() || prompt.isAutoStamp()){
					
					// skip questions hidden in mobile or auto stamped
					Log.i( t ,"findAndMoveToNextIndex move on due to [HideInMobile/AutoStamp/Calculation/ReadOnly]");
					
				}else{
					
					break;
				}
			}
			
			event = stepToNextEvent(mFormEntryController);
		}
		
		Log.i( t ,"findAndMoveToNextIndex END: "+getGroupName(mFormEntryModel.getFormIndex()));
		
		return event;
	}
}
