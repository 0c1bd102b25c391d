package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.PrintBuffer;
import com.renvorio.doforms.android.views.CompoundGroup;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TableTextView;
import com.renvorio.doforms.android.views.doFormsEditText;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.doforms.android.widgets.TabletAudioWidget;
import com.renvorio.doforms.android.widgets.TabletImageWidget;
import com.renvorio.doforms.android.widgets.TabletSignatureWidget;
import com.renvorio.doforms.android.widgets.TabletSketchWidget;
import com.renvorio.doforms.android.widgets.TabletTrendWidget;
import com.renvorio.doforms.android.widgets.TabletVideoWidget;
import com.renvorio.powereqmobile.android.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.BarcodeWidget;
import org.raltalor.collect.android.widgets.CounterWidget;
import org.raltalor.collect.android.widgets.EmailReportWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.ILookupWidget;
import org.raltalor.collect.android.widgets.LabelWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.NFCWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.RetrieveWidget;
import org.raltalor.collect.android.widgets.SaveAndSendWidget;
import org.raltalor.collect.android.widgets.ScoreSummaryWidget;
import org.raltalor.collect.android.widgets.SelectMultiWidget;
import org.raltalor.collect.android.widgets.SelectOneWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.TableImageWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener,
        LocationListener {
	
	private static final String t;
	
	/**
	 * Delay in milliseconds passed to setSelectedIntactByFormIndex when a validation failure has
	 * to pull the selection back.
	 */
	final int ONCLICK_SENSITIVE = 1000;
	private Date bNextable = new Date();
	FormIndex emptyGroupIdx = null;
	
	View scoreView = null;  
 
	boolean bIsFlipping = false;
    boolean bSwitchingView = false;
			
	FormIndex mIndexForSkip = null;
	boolean bIsSkipRunning = false;

	View.OnFocusChangeListener insideWidgetListener = new View.OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean focus) {
			Log.i(t, "onFocusChange 2 inside_widget_container mbSingleWidget:"
					+ mbSingleWidget + ", bRefreshing...:" + bRefreshingVariableRepeatCountTables + ", v:" + v + ", focus:" + focus);
			
			// Only the multi-question view reacts here. With no controller yet, or in
			// single-widget mode, focus inside the container is ignored.
			if(mFormEntryController == null || mbSingleWidget) {
				return;
			} else if(focus && !bRefreshingVariableRepeatCountTables){
				// The keyboard is hidden only when the current answer passes validation. Otherwise
				// the selection is put back on the current model index after ONCLICK_SENSITIVE
				// milliseconds, so focus returns to the question that failed.
				if(validateCurrentAnswerInFV()){
					Log.e(t, "onFocusChange 2 inside_widget_container hide keyboard");
					hideTemporarilyBottomBar();
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
							v.getWindowToken(), 0);
				}				
				else{
					setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), ONCLICK_SENSITIVE);
				}
			}
		}
	};
	
	private final View.OnClickListener tableCellClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			try {
				// The click target must be a TableTextView. The cell carries its own FormIndex, so
				// the controller jumps straight there and the view switches to single-widget mode.
				final FormIndex formIndex = ((TableTextView)v).getFormIndex();
				mFormEntryController.jumpToIndex(formIndex);
				clearFocusAndHideKeyboard();
				toggleSingleOrFullWidget(true);
				refreshCurrentView();
			} catch (Exception e) {
				// The diagnostic path repeats the jump only so the prompt's data name and lookup
				// can be logged. Its own failure is caught separately so the original exception is
				// still printed.
				try {
					final FormIndex formIndex = ((TableTextView)v).getFormIndex();
					mFormEntryController.jumpToIndex(formIndex);
					final FormEntryPrompt p = mFormEntryModel.getQuestionPrompt();
					Log.e(t, "tableCellClickListener onClick: FormIndex: " + formIndex);
					Log.e(t, "tableCellClickListener onClick p.getDataName(): " + p.getDataName());
					Log.e(t, "tableCellClickListener onClick p.getLookup(): " + p.getLookup());
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				e.printStackTrace();				
			}
		}
	};

	private boolean bNeedToSaveOnFocusChanged = true;

	/**
	 * This listener is shared by every QuestionView in the full-form view. bEnable lets callers
	 * mute onEditTextChanged and the body of onFocusChanged while views are being rebuilt
	 * programmatically.
	 */
	public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener = new QuestionView.OnQuestionViewChangeListener() {

		private boolean bEnable = true;

		@Override
		public boolean isEnabled() {
			return bEnable;
		}

		@Override
		public void setEnable(boolean enable) {
			Log.i(t, "OnQuestionViewChangeListener setEnable bEnable:" + enable);
			bEnable = enable;
		}
		
		@Override
		public boolean onClick(final QuestionView questionView, View v) {
			
			Log.i(t, "OnQuestionViewChangeListener onClick , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", v: " + v + ", isFocused: " + v.isFocused());
			
			// The soft keyboard is forced open only for a focused view in multi-question mode
			// whose prompt does not ask to hide it. A failure to toggle the keyboard is logged and
			// otherwise ignored.
			if(!mbSingleWidget && !questionView.getFormEntryPrompt().isHideKeyboard() && v.isFocused()) {
				showMenuPopup();
				Log.i(t, "OnQuestionViewChangeListener onClick force show keyboard");
				try {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
							InputMethodManager.SHOW_FORCED, 1);
				} catch (Exception e) {
					Log.e(t, "OnQuestionViewChangeListener onClick exception:" + e.getMessage());
				}
			}
		    
		    return true;
		}

		@Override
		public boolean onEditTextChanged(QuestionView questionView) {
			CommonUtils.getInstance().printStackTrace("onEditTextChanged");
			Log.i(t, "OnQuestionViewChangeListener onEditTextChanged Start");
			Log.i(t, "OnQuestionViewChangeListener onEditTextChanged , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", bIsFlipping: " + bIsFlipping + ", mCurrentView: " + mCurrentView
					+ ", mCurrentView != questionView: " + (mCurrentView != questionView) + ", bNeedToSaveOnFocusChanged: "
					+ bNeedToSaveOnFocusChanged + ", mbSingleWidget: " + mbSingleWidget);
			if (!isEnabled()) {
				Log.i(t, "OnQuestionViewChangeListener onEditTextChanged END isEnalbled():" + isEnabled());
				return true;
			}
			
			// When bNeedToSaveOnFocusChanged is false, text changes are not written to the model
			// at all.
			if(!bNeedToSaveOnFocusChanged){
				Log.i(t, "OnQuestionViewChangeListener onEditTextChanged Not save due to bNeedToSaveOnFocusChanged = false");
				return true;
			}
			
			boolean bChangeWidget = true;
			boolean ret = true;
			
			if(!mbSingleWidget) {
				// bChangeWidget is false only when the edited view is already the current one.
				// Only that case saves in place. Moving to a different view is handled by the
				// focus and click callbacks.
				bChangeWidget = (mCurrentView != null && mCurrentView != questionView);										
				if (!bChangeWidget) {
					// The mail-content field of an EmailReportWidget is treated as leaving the
					// widget, so its text is not saved through this path.
					if (questionView.getWidgetClass() instanceof EmailReportWidget 
							&& ((EmailReportWidget) questionView.getWidgetClass()).isMailToFocus()) {
						Log.i(t, "OnQuestionViewChangeListener onEditTextChanged mail content focusing ");
						bChangeWidget = true;
					} else if (questionView.getWidgetClass() instanceof SelectMultiWidget) {
						Log.i(t, "OnQuestionViewChangeListener onEditTextChanged SelectMultiWidget");
																
						// A multi-select answer is saved immediately. The table row and full view
						// are rebuilt only when the save reports isValueChanged.
						saveCurrentAnswer(false);
						if (isValueChanged) {
							final FormIndex formIndex = mFormEntryModel.getFormIndex();
							createTableRowIfNeeded(formIndex);
							showQuestionsInFullWidget();
						}
						bChangeWidget = true;
					}
				}

				if (!bChangeWidget) {
				
					ret = validateCurrentAnswerInFV();
					if (ret) {
						View oldView = mCurrentView;
						FormIndex oldFormIndex = mFormEntryModel.getFormIndex();
								
						// The model is moved temporarily to the edited question so
						// saveCurrentAnswer writes to the right index. The previous index and view
						// are restored at the end of this block.
						mCurrentView = questionView;
						
						FormIndex formIndex = questionView.getFormIndex();
						mFormEntryController.jumpToIndex(formIndex);
						
						// The instance root must point at this model before the triggerables are
						// looked up. Keep this assignment ahead of getTriggerTriggerables.
						mFormEntryModel.getForm().getInstance().getRoot().model = mFormEntryModel;
						Vector triggerables = mFormEntryModel.getForm().getTriggerTriggerables(formIndex.getReference());
						Log.i(t, "OnQuestionViewChangeListener onEditTextChanged getTriggerTriggerables: "
								+ triggerables);

						// The old answer is captured before the save so it can be compared with
						// the saved value. This decides whether a refresh is needed.
						IAnswerData oldAnswer = null;
						if(questionView.getFormEntryPrompt() != null)
							oldAnswer = questionView.getFormEntryPrompt().getAnswerValue();
						// Skip processing is switched off only while a TabletTrendWidget is saved.
						// The previous allow-skip state is put back right after the save.
						boolean bNeedToSkip = isAllowSkip();
						
						if(questionView.getWidgetClass() instanceof TabletTrendWidget) {
							setAllowSkip(false);
						}
						boolean bSaved = saveCurrentAnswer(false);
						setAllowSkip(bNeedToSkip);
												
						// Nothing is refreshed while a page flip is running (bIsFlipping), even if
						// the save succeeded.
						if (bSaved && !bIsFlipping) {
							boolean bChanged = false;
							boolean bLimitToList = false;
							if(questionView.getFormEntryPrompt() != null) {
								final IAnswerData newAns = questionView.getFormEntryPrompt().getAnswerValue();
								bChanged = !compareAnswerData(oldAnswer, newAns);
								if (questionView.getWidgetClass() instanceof ILookupWidget) {
									bLimitToList = questionView.getFormEntryPrompt().isLimitToList();
								}
							}
							
							Log.i(t, "OnQuestionViewChangeListener onEditTextChanged bChanged: " + bChanged
									+ " ; bLimitToList: " + bLimitToList);
							// Lookup widgets limited to a list refresh even when the value is
							// unchanged, except while variable repeat-count tables are being
							// refreshed. handleFormElementState and unhandleFormElementState wrap
							// the redraw so state changes are collected only during it.
							if(bChanged || (bLimitToList && !bRefreshingVariableRepeatCountTables)) {
								createTableRowIfNeeded(formIndex);
								handleFormElementState();
								showQuestionsInFullWidget();
								unhandleFormElementState();
							}
						}							
						// Restoring the old index and view keeps typing in one field from moving
						// the selection. Without this, focus bookkeeping would drift to the edited
						// view.
						mFormEntryController.jumpToIndex(oldFormIndex);
						mCurrentView = oldView;
					}
				}
			}		
			
			if(mCurrentView instanceof QuestionView){
				Log.i(t, "OnQuestionViewChangeListener onEditTextChanged: " + ((QuestionView) mCurrentView).getWidgetClass());					
			}else{
				Log.i(t, "OnQuestionViewChangeListener onEditTextChanged:" + "mCurrentView:" + mCurrentView);					
			}	
			
			Log.i(t, "OnQuestionViewChangeListener onEditTextChanged End ret:" + ret);	
			return ret;
		}
		
		@Override
		public boolean onCheckedChanged(final QuestionView questionView) {

			Log.i(t, "OnQuestionViewChangeListener onCheckedChanged , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", questionView: " + questionView + ", mCurrentView : "
					+ mCurrentView+ ", mbSingleWidget: "
					+ mbSingleWidget);

			boolean bChangeWidget = true;
			boolean ret = true;
			
			if (!mbSingleWidget) {

				bChangeWidget = (mCurrentView != null && mCurrentView != questionView);

				// With no current view yet, the widget at the model's index is searched for in the
				// container. If it is a score card, its comment and focus answer are saved first
				// and the move is always treated as a widget change.
				if(mCurrentView == null) {
					doFormsLinearLayout insideContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
					View view = traverseQuestionWidget(insideContainer, mFormEntryModel.getFormIndex());
					
					if(view instanceof IFormViewQuestionWidget) {
						mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();								
						bChangeWidget = (questionView != mCurrentView);
						Log.i(t, "OnQuestionViewChangeListener onCheckedChanged set mCurrentView:"
								+ mCurrentView);													
					} else if(view instanceof ScoreCardView){
						saveScoreCardComment(false);
						bChangeWidget = true;
						saveCurrentFocusAnswer(false);						
						Log.i(t, "OnQuestionViewChangeListener onCheckedChanged save comment for: " + view);
					}
				}
				
				if (bChangeWidget) {					
					ret = validateCurrentAnswerInFV();

					if (ret) {
						// The comparison and save run only when the model's event is 4. For other
						// events the old answer is not compared or saved here.
						if(mFormEntryModel.getEvent() == 4) {
							IAnswerData oldAnswer = mFormEntryModel.getQuestionPrompt().getAnswerValue();
							// Without a current view, the stored answer is compared with itself,
							// so nothing counts as changed.
							IAnswerData curAnswer = (mCurrentView != null) ? ((QuestionView) mCurrentView).getAnswer() : oldAnswer;
										
							Log.i(t, "OnQuestionViewChangeListener onCheckedChanged oldAns:"
									+ ((oldAnswer != null) ? oldAnswer.getDisplayText() : "null") + ", curAns: "
									+ ((curAnswer != null) ? curAnswer.getDisplayText() : "null") 
									+ ", " + mFormEntryModel.getFormIndex().getReference());	
							boolean bValueChanged = !compareAnswerData(oldAnswer, curAnswer);		
							
							if(bValueChanged) {
								saveCurrentAnswer(false);

								FormIndex selectedIdx = questionView.getFormIndex();
								Log.i(t, "OnQuestionViewChangeListener onCheckedChanged ref:" + selectedIdx + ", q"
										+ questionView);
								// If the save leaves the clicked view without an index, the change
								// is refused and the selection is left as is.
								if (selectedIdx == null) {
									ret = false;
									Log.i(t, "OnQuestionViewChangeListener onCheckedChanged index turns null END "
											+ ret);
									return ret;
								}
							}
							
							if(isValueChanged && !bRefreshingVariableRepeatCountTables) {
								showQuestionsInFullWidget();
							}
						}
						
						// The current view is detached from mRelativeLayout before the new one is
						// selected, so only one view is attached there at a time.
						mRelativeLayout.removeView(mCurrentView);
						mCurrentView = questionView;
						FormIndex currentIndex = questionView.getFormIndex();
						mFormEntryController.jumpToIndex(currentIndex);						

						// On API level 24 and above, clearing focus and changing the selection can
						// scroll widget_full_view. The scroll offsets are captured first and
						// reapplied 10 ms later, after layout.
						if (Integer.valueOf(Build.VERSION.SDK) >= 24) // Android 7.0
						{
							final ScrollView rootView = (ScrollView) findViewById(R.id.widget_full_view);
							final int scrollX = rootView.getScrollX();
							final int scrollY = rootView.getScrollY();
							
							clearFocusAndHideKeyboard();
							changeSelectedWidget(questionView);

							// restore the scroll position once the selection change has been laid out
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									((ScrollView) findViewById(R.id.widget_full_view)).scrollTo(scrollX, scrollY);
									Log.i(t, "OnQuestionViewChangeListener onCheckedChanged " + Build.VERSION.SDK + " scrollTo " + scrollX + "," + scrollY);	
								}
							}, 10);

						} else {
							clearFocusAndHideKeyboard();
							changeSelectedWidget(questionView);	
						}
																			
					} else {
						// On a failed validation the selection returns to the current model index
						// after 100 ms.
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
					}
				}
				
				// If no current view could be found, the clicked view becomes the current one
				// without any validation step.
				if(ret && mCurrentView == null) {
					Log.i(t, "OnQuestionViewChangeListener onCheckedChanged SET mCurrentView = questionView ");
					mFormEntryController.jumpToIndex(questionView.getFormIndex());
					changeSelectedWidget(questionView);
					mCurrentView = questionView;
				}					
			}
			
			Log.i(t, "OnQuestionViewChangeListener onCheckedChanged END " + ret);
			return ret;		
		
		}

		@Override
		public boolean onButtonClicked(final QuestionView questionView) {

			Log.i(t, "OnQuestionViewChangeListener onButtonClicked , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", mCurrentView: " + mCurrentView + ", mCurrentView != questionView: "
					+ (mCurrentView != questionView) + ", mbSingleWidget: " + mbSingleWidget);

			boolean bChangeWidget = true;
			boolean ret = true;
			
			if (!mbSingleWidget) {

				bChangeWidget = (mCurrentView != null && mCurrentView != questionView);

				if(mCurrentView == null) {
					doFormsLinearLayout insideContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
					View view = traverseQuestionWidget(insideContainer, mFormEntryModel.getFormIndex());
					if(view instanceof IFormViewQuestionWidget) {
						mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();
						Log.i(t, "OnQuestionViewChangeListener onButtonClicked set mCurrentView:"
								+ mCurrentView);
						bChangeWidget = (questionView != mCurrentView);
					} else if(view instanceof ScoreCardView){
						Log.i(t, "OnQuestionViewChangeListener onButtonClicked set bChangeWidget=true due to " + view);
						bChangeWidget = true;
					}
				}
				
				if (bChangeWidget) {
					ret = validateCurrentAnswerInFV();
					if(ret) {

						if(mFormEntryModel.getEvent() == 4) {
							IAnswerData oldAnswer = mFormEntryModel.getQuestionPrompt().getAnswerValue();
							IAnswerData curAnswer = (mCurrentView != null) ? ((QuestionView) mCurrentView).getAnswer() : oldAnswer;
										
							Log.i(t, "OnQuestionViewChangeListener onButtonClicked oldAns:" + oldAnswer + ", curAns: " + curAnswer);		
							boolean bValueChanged = !compareAnswerData(oldAnswer, curAnswer);
							
							if(bValueChanged) {
								saveCurrentAnswer(false);
								FormIndex selectedIdx = questionView.getFormIndex();
								Log.i(t, "OnQuestionViewChangeListener onButtonClicked ref:" + selectedIdx + ", questionView:"
										+ questionView);
								if (selectedIdx == null) {
									ret = false;
									Log.i(t, "OnQuestionViewChangeListener onButtonClicked index turns null END " + ret);									
									return ret;
								}
							}
							
							if(isValueChanged && !bRefreshingVariableRepeatCountTables) {
								createTableRowIfNeeded(mFormEntryModel.getFormIndex());
								showQuestionsInFullWidget();
							}
						}							
												
						// On Samsung devices the focus is cleared and the keyboard hidden before
						// the current view is removed.
						if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
							clearFocusAndHideKeyboard(false, true);
						
						mRelativeLayout.removeView(mCurrentView);
						
						mCurrentView = questionView;
											
						FormIndex currentIndex = questionView.getFormIndex();
						mFormEntryController.jumpToIndex(currentIndex);
										
						// These widget types have no text field, so the keyboard is hidden when
						// one of them is selected.
						if (bChangeWidget && 
								(questionView.getWidgetClass() instanceof TableImageWidget 
								|| questionView.getWidgetClass() instanceof TabletSketchWidget
								|| questionView.getWidgetClass() instanceof TabletSignatureWidget
								|| questionView.getWidgetClass() instanceof NFCWidget								
								|| questionView.getWidgetClass() instanceof CounterWidget
								|| questionView.getWidgetClass() instanceof TableDateTimeWidget 
								|| questionView.getWidgetClass() instanceof BarcodeWidget
								|| questionView.getWidgetClass() instanceof ActionWidget
								|| questionView.getWidgetClass() instanceof RetrieveWidget
								|| questionView instanceof PODWidget)) {
							clearFocusAndHideKeyboard();
						}
						
						changeSelectedWidget(questionView);
										
					} else {
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
					}				
				}
				
				if(ret && mCurrentView == null) {
					Log.i(t, "OnQuestionViewChangeListener onButtonClicked SET mCurrentView = questionView ");
					mFormEntryController.jumpToIndex(questionView.getFormIndex());
					changeSelectedWidget(questionView);
					mCurrentView = questionView;
				}					
			}
		
			if(mCurrentView instanceof QuestionView){
				Log.i(t, "OnQuestionViewChangeListener onButtonClicked: " + ((QuestionView) mCurrentView).getWidgetClass());					
			}else{
				Log.i(t, "OnQuestionViewChangeListener onButtonClicked:" + mCurrentView);					
			}	
			
			Log.i(t, "OnQuestionViewChangeListener END ret:" + ret);
			return ret;
			
		}		
		
		@Override
		public boolean onFocusChanged(final QuestionView questionView, boolean focused, boolean questionViewClicked) {
			CommonUtils.getInstance().printStackTrace("onFocusChanged");
			Log.i(t, "OnQuestionViewChangeListener onFocusChanged , questionView ref:"
					+ questionView.getFormIndex().getReference() + ", index:" + questionView.getFormIndex() + ", class:"
					+ questionView.getWidgetClass() + ", bFocus: " + focused + ", isKeyBoardShowing: "
					+ isKeyBoardShowing() + ", mCurrentView != questionView: " + (mCurrentView != questionView) 
					+ ", questionViewClicked: " + questionViewClicked
					+ ", isFinishing():" + isFinishing() + ", mbSingleWidget: " + mbSingleWidget);
			
			// A row is created on focus when the focused question needs one. The full view is
			// redrawn only when createTableRowIfNeeded reports that it did.
			if(focused && createTableRowIfNeeded(questionView.getFormIndex())) {
				showQuestionsInFullWidget();
			}									

			if (!mbSingleWidget && !questionViewClicked) {
				if (focused) {
					boolean nowShowing = true;
					// Validation runs only when focus moves to another view. A failed validation
					// hides the menu popup, and so do lookup and table date-time widgets.
					if (mCurrentView != questionView && isEnabled()) {
						nowShowing = validateCurrentAnswerInFV();
					}
					if (questionView.getWidgetClass() instanceof LookupWidget
							|| questionView.getWidgetClass() instanceof TableDateTimeWidget
							|| !nowShowing) {
						hideMenuPopup();
					} else {
						showMenuPopup();
					}
				} else {
					hideMenuPopup();
				}
			}

			// The menu popup is updated above even while the listener is disabled. Everything
			// after this point is skipped.
			if (!isEnabled()) {
				Log.i(t, "OnQuestionViewChangeListener onFocusChanged END isEnalbled():" + isEnabled());
				return true;
			}

			boolean bChangeWidget = true;
			boolean ret = true;
			boolean bClearFocusAndHideKeyboard = true;

			if (!mbSingleWidget && focused) {
				bChangeWidget = (mCurrentView != questionView);
				if(!bChangeWidget) {
					
					// When the same view regains focus, the keyboard stays hidden if the prompt
					// requests it. A click reapplies the selection after 100 ms.
					if(questionView.getFormEntryPrompt().isHideKeyboard()) {
						clearFocusAndHideKeyboard(false, true);
					} else {
						if (questionViewClicked) {
							setSelectedIntactByFormIndex(questionView.getFormEntryPrompt().getIndex(), 100);
						}
						bClearFocusAndHideKeyboard = false;
					}
					
					// A null reference on the model's index means it points at no question, so the
					// model is moved back to the focused view.
					if(mFormEntryModel.getFormIndex().getReference() == null) {
						mFormEntryController.jumpToIndex(questionView.getFormIndex());
					}					
				} else {
					ret = validateCurrentAnswerInFV();
					if (ret) {

						boolean isValueEqual = false;
						if (currentPromptIsQuestion() && mCurrentView != null) {
							IAnswerData curAnswer = ((QuestionView) mCurrentView).getAnswer();
							isValueEqual = compareAnswerData(
									mFormEntryModel.getQuestionPrompt().getAnswerValue(),
									curAnswer);
							Log.i(t, "OnQuestionViewChangeListener isValueEqual:" + isValueEqual);
						}
						
						// A skip runs only when the current answer is unchanged, skippable and has
						// a skip target. In that case the skip replaces the normal change of
						// selection.
						if(currentPromptIsQuestion() && isValueEqual && mFormEntryModel.getQuestionPrompt().isSkipable()
								&& getIndexForSkip(mFormEntryModel.getQuestionPrompt()) != null){
							Log.i(t, "OnQuestionViewChangeListener onFocusChanged current question has a SKIP");

							processSkipAction(mFormEntryModel.getQuestionPrompt());
							bClearFocusAndHideKeyboard = true;
						} else {
							if (!questionViewClicked) {
								mRelativeLayout.removeView(mCurrentView);
								mCurrentView = questionView;

								FormIndex currentIndex = questionView.getFormIndex();
								mFormEntryController.jumpToIndex(currentIndex);
								
								// Read-only questions hide the keyboard unless their parent
								// element is a POD group.
								if(questionView.getFormEntryPrompt().isReadOnly() 
										&&  !(questionView.getFormEntryPrompt().getTreeElement().getParent().isPOD())) {
									clearFocusAndHideKeyboard(true, false);
								} else if(questionView.getFormEntryPrompt().isHideKeyboard()) {
									clearFocusAndHideKeyboard(false, true);
								} else if (isNeedToHideKeyboard(questionView.getWidgetClass())) {
									clearFocusAndHideKeyboard();
								} else if (isKeyBoardShowing()) {
									bClearFocusAndHideKeyboard = false;
								} 																													
							} else {
								if(mFormEntryModel.getEvent() == 4) {
									IAnswerData oldAnswer = mFormEntryModel.getQuestionPrompt().getAnswerValue();
									IAnswerData curAnswer = (mCurrentView != null) ? ((QuestionView) mCurrentView).getAnswer() : oldAnswer;
												
									Log.i(t, "OnQuestionViewChangeListener onFocusChanged oldAns:" + oldAnswer + ", curAns: " + curAnswer);		
									boolean bValueChanged = !compareAnswerData(oldAnswer, curAnswer);		
									
									if(bValueChanged) {
										saveCurrentAnswer(false);
										FormIndex selectedIdx = questionView.getFormIndex();
										Log.i(t, "OnQuestionViewChangeListener onFocusChanged ref:" + selectedIdx + ", q"
												+ questionView);
										if (selectedIdx == null) {
											ret = false;
											Log.i(t, "OnQuestionViewChangeListener onFocusChanged index turns null END " + ret);
											return ret;
										}
									}
									
									if(isValueChanged && !bRefreshingVariableRepeatCountTables) {
										showQuestionsInFullWidget();
									}
								}								
								mRelativeLayout.removeView(mCurrentView);
								mCurrentView = questionView;
								
								FormIndex currentIndex = questionView.getFormIndex();
								mFormEntryController.jumpToIndex(currentIndex);
								
								// Select widgets keep their own focus handling. Other widget types
								// get the selection reapplied after 100 ms.
								if(questionView.getWidgetClass() instanceof SelectMultiWidget 
										|| questionView.getWidgetClass() instanceof SelectOneWidget) {
									// do nothing
								} else {
									setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
								}
								bClearFocusAndHideKeyboard = false;
							}
							
							changeSelectedWidget(questionView);	
							mCurrentIndex = mFormEntryModel.getFormIndex();
						}
					} else {
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
						// After a failed validation, the unsaved answer is cleared only when the
						// element has no duplicate check, the value is duplicated in its column,
						// and duplicates are not allowed for this reference.
						if(!mFormEntryModel.getForm().getInstance().resolveReference(mFormEntryModel.getFormIndex().getReference()).isDuplicateCheck()
								&& CommonUtils.getInstance().isDupplicatedInSameColumn(mFormEntryModel, mFormEntryModel.getFormIndex(), ((QuestionView)mCurrentView).getAnswer())
								&& !CommonUtils.getInstance().isAllowDupplicated(
										mFormEntryModel, mFormEntryModel.getFormIndex().getReference())){
							// Fail & duplicated check store data, clear answer
							Log.i(t, "OnQuestionViewChangeListener onFocusChanged clearAnswer due to duplicate");
							((QuestionView)mCurrentView).clearAnswer();
						}
					}					
				}								
																						
			} else {
				// In single-widget mode, or on focus loss, this returns false and never clears the
				// keyboard.
				ret = false;
			}
			
			Log.i(t, "OnQuestionViewChangeListener onFocusChanged ret:" + ret
					+ ", bClearFocusAndHideKeyboard:" + bClearFocusAndHideKeyboard);											

			if(ret && bClearFocusAndHideKeyboard) {
				clearFocusAndHideKeyboard(false, true);
			}
			
			return ret;
		}
		
		// Widget types listed here have no text input, so selecting one hides the keyboard.
		private boolean isNeedToHideKeyboard(Object widget){
			Log.i(t, "isNeedToHideKeyboard widget:" + widget.getClass().getName());
			boolean ret = (widget instanceof TabletImageWidget
				|| widget instanceof TabletSketchWidget 
				|| widget instanceof TabletSignatureWidget
				|| widget instanceof TabletAudioWidget
				|| widget instanceof TabletVideoWidget
				|| widget instanceof GeoPointWidget
				|| widget instanceof TableDateTimeWidget
				|| widget instanceof SaveAndSendWidget
				|| widget instanceof LabelWidget
				|| widget instanceof ActionWidget 
				|| widget instanceof ScoreSummaryWidget
				|| widget instanceof SelectMultiWidget
				|| widget instanceof SelectOneWidget
				|| widget instanceof TableImageWidget
				|| widget instanceof RetrieveWidget
				);
			Log.i(t, "isNeedToHideKeyboard ret:" + ret);
			return ret;
		}

		@Override
		public boolean onFocusChanged(QuestionView questionView, boolean focused) {
			return onFocusChanged(questionView, focused, false);
		}

		@Override
		public void setOnEditorActionListener(final QuestionView questionView, final TextView view) {

			if (view == null) {
				Log.i(t, "OnQuestionViewChangeListener setOnEditorActionListener view = null");
				return;
			}
			
			if(CommonConsts.IMPROVED_SPEED_TRACE_LOG_FLAG) {
				Log.i(t, "OnQuestionViewChangeListener setOnEditorActionListener questionView:" + questionView + ", view:" + view);				
			}
			
			// Every text view gets IME_ACTION_NEXT, so the Enter or Next key reaches the handler
			// below.
			view.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView editorView, int actionId, KeyEvent event) {
					/*
					 * Enter pressed in keyboard-first mode is treated as 'Next'
					 */
					Log.i(t, "OnQuestionViewChangeListener onEditorAction view:" + editorView + ": actionId:" + actionId
							+ " : event:" + event + ", bIsFlipping: " + bIsFlipping + ", mbSingleWidget: " + mbSingleWidget);

					boolean keyboardFirst = false;
					if(editorView instanceof doFormsAutoCompleteTextView){
						final int orientation = getResources().getConfiguration().orientation;
						// In landscape, a hardware Enter key-down in a keyboard-first lookup
						// counts as Next.
						if((event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
								&& (((doFormsAutoCompleteTextView) editorView).getLookupWidget() != null
										&& ((doFormsAutoCompleteTextView) editorView).getLookupWidget().isKeyBoardFirst()
										&& orientation == Configuration.ORIENTATION_LANDSCAPE))
							keyboardFirst = true;
						Log.i(t, "OnQuestionViewChangeListener onEditorAction keyboard first: " + keyboardFirst);
					}

			        boolean foundValue = false;

					if (actionId == EditorInfo.IME_ACTION_NEXT || keyboardFirst) {
						if(!mbSingleWidget) {
							if (questionView != null) {
								Log.i(t, "OnQuestionViewChangeListener onEditorAction , questionView.getFormIndex():"
										+ questionView.getFormIndex() + ", questionView.getWidgetClass():"
										+ questionView.getWidgetClass());
								questionView.getFormIndex();
							} else if (view != null) {
								Log.i(t, "OnQuestionViewChangeListener onEditorAction , view:" + view);
								((doFormsEditText) view).getFormIndex();
							}
							
							Log.d(t, "OnQuestionViewChangeListener onEditorAction hide keyboard ");
							
							((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editorView.getWindowToken(), 0);	
							hideMenuPopup();
							View currentFocus = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus();
							Log.i(t, "OnQuestionViewChangeListener onEditorAction currFocus:" + currentFocus);
							// After Next, a focused lookup field gets its drop-down resized and
							// requested as if the keyboard Done action was pressed.
							if (currentFocus instanceof doFormsAutoCompleteTextView) {

								doFormsAutoCompleteTextView lookup = (doFormsAutoCompleteTextView) currentFocus;
								resizeDropDownHeight(lookup);
								if (lookup.getLookupWidget() != null)
									lookup.getLookupWidget().requestDropDownByAction(LookupWidget.Action.KEYBOARD_DONE);
							}
							// True is returned only in multi-question mode, which consumes the
							// action. Otherwise the default IME behaviour runs.
							foundValue = true;
						}
						
					} else if(event != null &&
							event.getAction() == KeyEvent.ACTION_DOWN &&
							event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                                (CommonUtils.getInstance().isHoneywellBrand()
								 || CommonUtils.getInstance().isXT30Model() 
								|| CommonUtils.getInstance().isAMLBrand()
								|| CommonUtils.getInstance().isKeyenceBrand() 
								|| CommonUtils.getInstance().isDatalogicBrand()
								||CommonUtils.getInstance().isAMobileBrand())) {
						// On the listed scanner brands and models, Enter ends a scan typed into
						// the field. The text is cleared in both branches, so the field never
						// keeps the raw scan.
						String data = view.getText().toString();
						Log.i(t, "OnQuestionViewChangeListener onEditorAction RFID reader: " + data);
						
						if(!isValidBarcode(data)) {
							Log.e(t, "onEditorAction Honeywell failed data str:" + data + " --> replace with empty");
							view.setText("");
						} else {
							Intent intent = new Intent();
				        	intent.putExtra("SCAN_RESULT", data);
				        	setResult(RESULT_OK, intent);
				        	view.setText("");
					        // A valid scan is fed through onActivityResult with request code 2 and
					        // a SCAN_RESULT extra, the same path as a returned scan intent.
					        onActivityResult(2, RESULT_OK, intent);
					        FormIndex formIndex = mFormEntryModel.getFormIndex();
                            // Focus is moved to the question only when its prompt does not ask to
                            // hide the keyboard.
                            boolean moveFocus =
								    !mFormEntryModel.getQuestionPrompt(formIndex).isHideKeyboard();
					        setSelectedIntactByFormIndex(formIndex, 10, moveFocus);
						}
					}

					Log.i(t, "OnQuestionViewChangeListener onEditorAction END ret:" + foundValue);
					return foundValue;
				}
			});
		}

		@Override
		public boolean isKeyboardShowing() {
			return isKeyBoardShowing();
		}

		@Override
		public void hideMenuPopup() {
			FormEntryTabletActivity.this.hideMenuPopup();
		}

		@Override
		public void showMenuPopup() {
			FormEntryTabletActivity.this.showMenuPopup();
		}

		@Override
		public void resizeDropDownHeight(doFormsAutoCompleteTextView view) {
			FormEntryTabletActivity.this.resizeDropDownHeight(view);
		}

	};
	
	int ANR_ELAPSED_TIME = 1000;

	private final ScoreCardView.OnScoreCardChangeListener scoreCardChangeListener = new ScoreCardView.OnScoreCardChangeListener() {

		@Override
		public boolean onCheckedChanged(ScoreCardView scoreCardView) {
			Log.i(t, "OnScoreCardChangeListener onCheckedChanged , mCurrentScoreCardView:"
					+ mCurrentScoreCardView + ", scoreCardView:" + scoreCardView + ", mCurrentView:" + mCurrentView
					+ ", scoreCardView.getFormIndex():" + scoreCardView.getFormIndex());
			
			boolean bChangeWidget = false;
			// Validation runs when a question view is current or a different score card is chosen.
			// Picking the same card again skips it.
			bChangeWidget = (mCurrentView != null ||(mCurrentScoreCardView != null && mCurrentScoreCardView != scoreCardView));
			boolean ret = true;
			
			if(bChangeWidget) {
				ret = validateCurrentAnswerInFV();
			}
			
			if (ret) {
				if(mCurrentView != null) {
					saveCurrentAnswer(false);
				}
				
				mCurrentScoreCardView = scoreCardView;
				FormIndex formIndex = scoreCardView.getFormIndex();
				// While a score card is selected, mCurrentView is null. The question-view
				// listeners rely on this to look the widget up again.
				mCurrentView = null;
				
				mFormEntryController.jumpToIndex(formIndex);
				final FormEntryPrompt p = mFormEntryModel.getQuestionPrompt(formIndex);
				
				// Save this answer to the underlying
				// FormEntryModel with the FormController
				handleFormElementState();
				saveAnswer(scoreCardView.getAnswer(), false);
				unhandleFormElementState();

				triggerAutoStampWhenSpecifiedQuestionAnswered();

				Vector triggerables = mFormEntryModel.getForm().getTriggerTriggerables(formIndex.getReference());
				Log.i(t, "OnScoreCardChangeListener onCheckedChanged getTriggerTriggerables: " + triggerables
						+ ", getCategory: " + p.getCategory());	
				// When the answer triggers other elements, dependent tables are refreshed before
				// the comments are saved and the view is redrawn.
				if(triggerables != null) {
					refreshTablesByRelevant(triggerables);
					
					saveScoreCardComment(false);
					saveCurrentFocusAnswer(false);
					showQuestionsInFullWidget();					
					
				} else if (p.getCategory() != null) {
					saveScoreCardComment(false);
					showQuestionsInFullWidget();					
				}
				
				changeSelectedWidget(scoreCardView);
				clearFocusAndHideKeyboard();
				
				Log.i(t, "OnScoreCardChangeListener onCheckedChanged bIsSkipRunning: " + bIsSkipRunning);
				// Skip is switched off before the delayed check, so the same answer cannot start a
				// second skip. It is switched back on if the skip does not run.
				if(isAllowSkip() && mFormEntryModel.getEvent() == 4){
					setAllowSkip(false);
					final FormEntryPrompt entryPrompt = mFormEntryModel.getQuestionPrompt();
					// bRunSkip is captured at click time. A view switch in progress then cancels
					// the skip even if it has finished by the time the 100 ms delay expires.
					final boolean bRunSkip = !bSwitchingView;

					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Log.i(t, "OnScoreCardChangeListener onCheckedChanged AFTER 100 milisecs, bSaving: "
									+ bSaving + ", bRunSkip: " + bRunSkip);
							// A save in progress also cancels the skip.
							if(!bSaving && bRunSkip)
								processSkipAction(entryPrompt);
							else {
								setAllowSkip(true);
							}
							Log.i(t, "OnScoreCardChangeListener onCheckedChanged bIsSkipRunning: " + bIsSkipRunning);
						}
					}, 100);
				}
				
			} else {
				// On a failed validation the card's displayed answer is reset from the model, so
				// the card does not show an unsaved choice.
				FormIndex formIndex = scoreCardView.getFormIndex();
				scoreCardView.setAnswer(mFormEntryModel.getQuestionPrompt(formIndex));
				setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
			}
			return ret;
		}

		@Override
		public void onCommentChanged(doFormsEditText editTextComment, boolean hasFocus) {

			Log.i(t, "OnScoreCardChangeListener onCommentChanged editTextComment.getFormIndex():"
					+ editTextComment.getFormIndex() + ", mbSingleWidget: " + mbSingleWidget + " , hasFocus: " + hasFocus
					+ " answer: " + editTextComment.getAnswer());

			if(!mbSingleWidget) {
				if(hasFocus) {
					showMenuPopup();
				} else {
					hideMenuPopup();
				}
				
				if(!hasFocus) {
					// A comment is saved at its own index on focus loss. The model index is then
					// restored so the current selection is unaffected.
					FormIndex savedIndex = mFormEntryModel.getFormIndex();
					FormIndex formIndex = editTextComment.getFormIndex();
					mFormEntryController.jumpToIndex(formIndex);
					saveAnswer(editTextComment.getAnswer(), false);
					mFormEntryController.jumpToIndex(savedIndex);
				} else {
					editTextComment.setCursorVisible(true);
					if(validateCurrentAnswerInFV()) {
						final FormIndex formIndex = editTextComment.getFormIndex();
						mFormEntryController.jumpToIndex(formIndex);
						changeSelectedWidget((ScoreCardView) editTextComment.getParent());
						
						// Focusing a comment selects its score card, which leaves no current
						// question view.
						mCurrentView = null;
					} else {
						editTextComment.setCursorVisible(false);
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 100);
					}
				}
			}			
		}

		@Override
		public void onClick(View v) {
			Log.i(t, "OnScoreCardChangeListener onClick , v: " + v + ", isFocused: "+ v.isFocused());
			if(!mbSingleWidget && v.isFocused()){
				showMenuPopup();
				Log.i(t, "OnScoreCardChangeListener onClick force show keyboard");
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
						InputMethodManager.SHOW_FORCED, 1);
			}
		}		
	};

	public enum PrintStatus {START, PRINTING, COMPLETED, NONE};

	enum MenuBarMode {ON, OFF};
	
	public FormEntryTabletActivity() {
	}

	BasePrint myPrint = null;

	public int mPrintingPage = 0;
	public int mSinglePrintPage = 0;	
	
	public Vector<CompoundGroup> compoundGroups = new Vector<>();

	public PrintStatus mPrintStatus = PrintStatus.NONE;
	boolean bRequestBluetoothPerm = false;
	
	private ElapseTime mElapseTimeForPrint = null;

	/**
	 * Logs wall-clock time since construction or start(). For example, 1500 ms is logged as 1.5
	 * second(s).
	 */
	private class ElapseTime {
		Date ellapedTime;
		String functionName;
		public ElapseTime(String functionName) {
			this.functionName = functionName;
			start();
		}
		public void start() {
			ellapedTime = new Date();
		}		
		public void end() {
			long ellapsedTime = (new Date()).getTime() - ellapedTime.getTime();
			float seconds = (float)ellapsedTime / 1000;
			Log.i("ElapseTime", "ELAPSED TIME: " + functionName + ": " + seconds + " second(s)");
		}

	}

	private boolean mIsPrinting = false;

	/**
	 * Print callbacks are queued in a buffer created with a size argument of 20.
	 */
	private PrintBuffer<PrintCallback> mPrintBuffer = new PrintBuffer<>(20);	

	List<TreeReference> mCollapsedFormIndex = new ArrayList<>();
	boolean bSectionNotEmpty = false;
	public boolean isValueChanged = false;

	public FormElementStateListener formElmStateListener = new FormElementStateListener() {

		@Override
		public void formElementStateChanged(TreeElement element, int flag, IAnswerData oldValue) {
			Log.i(t, "formElementStateChanged question.getName():" + element.getName() + ", getParentRef: "
					+ element.getRef().getParentRef() + ", getRef: " + element.getRef()
					+ ", mCurrentActionAutoStampQuestion: " + mCurrentActionAutoStampQuestion + ", flag: " + flag);
			TreeReference ref = element.getRef();
			// Flag 17 records an element once as an auto-stamp question. Data types 19 and 23 and
			// retrieve elements also go onto the action list, unless they are the current action
			// or already listed.
			if (flag == 17) {
				if (!mAutoStampQuestionList.contains(ref)) {
					mAutoStampQuestionList.add(ref);
					if (element.dataType == 10) {
						mGeopointAutoStampQuestionList.add(ref);
					} else if ((element.dataType == 19 || element.dataType == 23 || element.isRetrieve())
							&& !ref.equals(mCurrentActionAutoStampQuestion)
							&& !mActionAutoStampQuestionList.contains(ref)) {
						mActionAutoStampQuestionList.add(ref);
					}
				}
			} else if (flag == 256) {
				// The reference is cloned before funcName is set, so the element's own reference
				// is not changed. The tagged clone is kept on both lists without duplicates.
				TreeReference autoRunRef = ref.clone();
				autoRunRef.funcName = "autoRunModify";
				if (!autoRunRef.equals(mCurrentActionAutoStampQuestion)
						&& !mActionAutoStampQuestionList.contains(autoRunRef)) {
					Log.i(t, "formElementStateChanged add auto run modify ref:" + autoRunRef);
					mActionAutoStampQuestionList.add(autoRunRef);
					if (!mAutoStampQuestionList.contains(autoRunRef)) {
						mAutoStampQuestionList.add(autoRunRef);
					}
				}
			} else if (flag == 18) {
				if (!mDeleteRepeatList.contains(ref)) {
					Log.i(t, "formElementStateChanged CHANGE_CHANGED_REPEAT ref:" + ref);
					mDeleteRepeatList.add(ref);
				}
			} else if (element.getName().equals("repeat_count")) {
				// A missing old repeat count is treated as 0. The first value set is then compared
				// with 0.
				if (oldValue == null) {
					Log.i(t, "formElementStateChanged set 0 for oldVal null");
					oldValue = new LongData(0L);
				}
				// Only a real change in the repeat count records the old answer and queues the
				// parent table for refresh.
				if (isRepeatCountChanged(oldValue, element.getValue())) {
					mVariableRepeatCountTableOldAnswer.put(element, oldValue);
					mVariableRepeatCountTableList.add(ref.getParentRef());
				}
			}
		}

		@Override
		public void formElementStateChanged(IFormElement element, int flag) {
			Log.i(t, "formElementStateChanged question.getLabelInnerText():" + element.getLabelInnerText()
					+ ", flag: " + flag);
		}

		@Override
		public void formElementStateChanged(TreeReference questionRef, int flag) {
			Log.i(t, "formElementStateChanged questionRef:" + questionRef + ", flag: " + flag);
			mVariableRepeatCountTableList.add(questionRef.getParentRef());
			// Tables queued through this overload are refreshed without asking for confirmation.
			bNeedToConfirmVariableRepeatCountTables = false;
		}
	};

	Vector<TreeReference> mVariableRepeatCountTableList = new Vector<>();
	Hashtable<TreeElement, IAnswerData> mVariableRepeatCountTableOldAnswer = new Hashtable<>();
	public boolean bRefreshingVariableRepeatCountTables = false;
	public boolean bNeedToConfirmVariableRepeatCountTables = true;
	String mModalDialogResult = "";
	AlertDialog mModalDialog = null;
	boolean bIsNextAction = false;
	private String mLocationString = "";
	boolean bContainsLocation = false;
	boolean bHideBottomBar = false;
	
	boolean bNeedImmediateToast = true;

	View.OnClickListener mPageButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// page buttons carry their page number in their id, offset by 100
			Log.i(t, "setPageButtonListener onClick  mbSingleWidget: " + mbSingleWidget
					+ ", page: " + (v.getId() - 100) + ", mCurrentPage: " + mCurrentPage);
			if (mbSingleWidget) {
				// In single-widget mode, the page breaks are rebuilt only after the current answer
				// is saved. An answer that fails to save keeps the user on the current page.
				if (saveCurrentAnswer(true)) {
					mPageBreakList.clear();
					getAllBreakPageQuestions(mFormEntryController);
					// Page numbers come from the button id minus 100 and start at 1, so page n
					// reads entry n-1 of mPageBreakList. For example, id 103 is page 3 and entry
					// 2.
					mCurrentPage = v.getId() - 100;
					PaginationView paginationView = (PaginationView) findViewById(R.id.paginationview);
					paginationView.setPageCount(mPageBreakList, mFormEntryModel);
					paginationView.setSelectedIndex(mCurrentPage);
					if (mPageBreakList.size() > 0) {
						FormIndex index = (FormIndex) mPageBreakList.get(mCurrentPage - 1);
						Log.i(t, "setPageButtonListener jumpToIndex: "
								+ (index != null ? index.getReference() : "null"));
						mFormEntryController.jumpToIndex((FormIndex) mPageBreakList.get(mCurrentPage - 1));
						// step forward until a question or the end of the form is reached
						for (int event = stepEventForQuestionView(true, true); event != 4 && event != 1;
								event = stepEventForQuestionView(true, true)) {
						}
						refreshCurrentView();
					}
				}
			} else if (validateCurrentAnswerInFV()) {
				// Skip is switched off while the focused answer is saved, so changing page does
				// not start a skip.
				saveScoreCardComment(false);
				setAllowSkip(false);
				saveCurrentFocusAnswer(false);
				setAllowSkip(true);
				int previousPage = mCurrentPage;
				mCurrentPage = v.getId() - 100;
				if (mPageBreakList.size() > 0) {
					// In improved-speed mode, tapping the current page only redraws it.
					if (CommonConsts.IMPROVED_SPEED_MODE_FLAG && previousPage == mCurrentPage) {
						showQuestionsInFullWidget();
					} else {
						// The view jumps to the top of the page only when the current index is off
						// that page, or when it equals the entry this comparison reads.
						if (!isFormIndexInCurrentPage(mFormEntryModel.getFormIndex())
								|| mFormEntryModel.getFormIndex().equals(mPageBreakList.get(mCurrentPage))) {
							Log.i(t, "setPageButtonListener SEARCH TOP INDEX FOR PAGE idx: "
									+ mPageBreakList.get(mCurrentPage - 1));
							mFormEntryController.jumpToIndex((FormIndex) mPageBreakList.get(mCurrentPage - 1));
						}
						showPage(FormEntryActivity.AnimationType.FADE, false);
					}
				}
			} else {
				// On a failed validation the selection returns to the current question after 1000
				// ms.
				setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
			}
		}
	};
	
	int previousHeightDifference = 0;

	View.OnClickListener mInsideWidgetContOnClickListenrer = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.i(t, "onClick inside_widget_container mbSingleWidget:"
					+ mbSingleWidget);
			if(!mbSingleWidget) {
				// A tap on empty container space either auto-saves the form or moves to the next
				// action from the current index.
				if(needToSaveForm()) {
					mCurrentIndex = mFormEntryModel.getFormIndex();
					saveFormAutomatic();
				} else {
					performNextAction(mFormEntryModel.getFormIndex());							
				}
			}												
		}
	};
	
	Hashtable<String, Integer> inputTypeHeightPortrait = new Hashtable<String, Integer>();
	Hashtable<String, Integer> inputTypeHeightLandscape = new Hashtable<String, Integer>();
	/**
	 * inputTypeHeight starts as the same table object as the portrait heights. Assigning the
	 * landscape table switches every lookup at once.
	 */
	Hashtable<String, Integer> inputTypeHeight = inputTypeHeightPortrait;
	private ArrayList<FormIndex> mFormViewFormIndexList = new ArrayList<FormIndex>();
	private ArrayList<View> mFormViewQuestionWidgetList = new ArrayList<View>();
	MenuBarMode mMenuBarMode = MenuBarMode.OFF;
	int mCountPB_drf = 0;
	Vector mIndexesPB_drf = new Vector();
	Vector mMultiplicitiesPB_drf = new Vector();
	Vector mElementsPB_drf = new Vector();

	com.renvorio.doforms.android.utilities.ElapseTime mElp_drf = new com.renvorio.doforms.android.utilities.ElapseTime(
			"showQuestionsInFullWidget");

}
