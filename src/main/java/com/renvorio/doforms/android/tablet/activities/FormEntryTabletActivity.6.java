package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.powereqmobile.android.R;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.ImageWidget;
import org.raltalor.collect.android.widgets.PODWidget;

/**
 * Tablet form entry screen, able to show either a single question widget or the full list of questions.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {
	
	private static final String t;
	protected AlertDialog	mAlertDialog;
	
	// Content view of the bottom menu popup window
	protected View mBottomMenuPopUpView;
	
	private PopupWindow mBottomMenuPopupWindow;
	
    protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();

    protected Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	
    protected Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();

    public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
    
    protected Hashtable<String, PODWidget> mPODViewList = new Hashtable<String, PODWidget>();
    
    public PrintStatus mPrintStatus;
    
    public enum PrintStatus {
    	START,
    	PRINTING,
    	COMPLETED,
    	NONE
    }
    
    MenuBarMode mMenuBarMode;
    
    enum MenuBarMode {
    	ON,
    	OFF
    }
	
    protected void refreshControllingMenuButton(View mainView, FormEntryBottomMenu bottomMenu) {
    	QuestionNavigation questionNavigation = (QuestionNavigation) mainView.findViewById(R.id.question_navigation);
    	RelativeLayout bottomMenuContainer = (RelativeLayout) mainView.findViewById(R.id.bottom_menu_controlling_container);
    	RelativeLayout bottomMenuContainer2 = (RelativeLayout) mainView.findViewById(R.id.bottom_menu_controlling_container2);
    	
    	if (bottomMenuContainer != null) {
    		Button menuButtonUp = (Button)mainView.findViewById(R.id.bottom_menu_controlling_button_up);
	    	Button menuButtonDown = (Button)mainView.findViewById(R.id.bottom_menu_controlling_button_down);
	    	
	    	RelativeLayout.LayoutParams params;
    	
    	// The up and down buttons are exclusive: down is shown while the menu is open, up while it
    	// is closed. The navigation listener gets the matching flag.
    	if (bottomMenu.isShown()) {    		
    		menuButtonUp.setVisibility(View.GONE);
    		menuButtonDown.setVisibility(View.VISIBLE);
    		
    		if (questionNavigation != null) {
    			questionNavigation.refreshMenuControllingButtonListener(mFormEntryModel.getEvent(), false);	
    		}
			
		} else {
			params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			menuButtonUp.setVisibility(View.VISIBLE);
			menuButtonDown.setVisibility(View.GONE);
			
			if (questionNavigation != null) {
				questionNavigation.refreshMenuControllingButtonListener(mFormEntryModel.getEvent(), true);	
			}
		}
    	
		// If the pagination (full widget) is shown, give the controlling area a grey background
		PaginationView rl = (PaginationView) mainView.findViewById(R.id.paginationview);
		
		// rl is found without a null check, so layouts containing the controlling container must
		// also contain the pagination view.
		if (rl.isShown()) {
			bottomMenuContainer.setBackgroundColor(Color.parseColor("#D9D9D9"));
			bottomMenuContainer2.setBackgroundColor(Color.parseColor("#D9D9D9"));
		} else {
			bottomMenuContainer.setBackgroundDrawable(null);
			bottomMenuContainer2.setBackgroundDrawable(null);
		}
    	}   		
	}	
	
	protected void createSaveAndExitDialog() {
		List<String> optionsList = new ArrayList<String>();

		// The menu entries depend on account checks. The first check's save-for-later and send
		// options are gated separately. The second check always offers the two send options.
		// Otherwise each option flag hides a pair of entries.
		if (CommonUtils.getInstance().isBayadaAccount(this)) {
			if ( ! CommonUtils.getInstance().isRemoveSaveOptionFromMenu(this) ) {
				optionsList.add(getString(R.string.save_for_later));
			}
			
			if ( ! CommonUtils.getInstance().isRemoveSaveAndSendOptionFromMenu(this) ) {
				optionsList.add(getString(R.string.widget_save_and_send));
			}
			
		} else if (CommonUtils.getInstance().isHubTruck(this)) {
			optionsList.add(getString(R.string.widget_save_and_send));
			optionsList.add(getString(R.string.save_send_and_new));

		} else {
			if ( ! CommonUtils.getInstance().isRemoveSaveOptionFromMenu(this) ) {
				optionsList.add(getString(R.string.save_for_later));
				optionsList.add(getString(R.string.finalize_for_send));
			}
			
			if ( ! CommonUtils.getInstance().isRemoveSaveAndSendOptionFromMenu(this) ) {
				optionsList.add(getString(R.string.widget_save_and_send));
				optionsList.add(getString(R.string.save_send_and_new));
			}
		}
		
		final CharSequence[] items = optionsList.toArray(new CharSequence[optionsList.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.save_and_continue));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				// Clicks are matched by label text rather than position, because the list length
				// varies with the account settings above.
				if (items[item].equals(getString(R.string.save_for_later))) {
					
					// save, still editable
					createSaveExitDialog(false);
				
				} else if (items[item].equals(getString(R.string.finalize_for_send))) {
					
					// save as finalized
					createSaveExitDialog(true);
					
				} else if (items[item].equals(getString(R.string.widget_save_and_send))) {
					
					// save and send then finish
					bSaveAndSendCheckUntilCurrent = false;
					showDialog(9);

				} else if (items[item].equals(getString(R.string.save_send_and_new))) {
					
					// save and send, then start a new one
					bSaveAndSendCheckUntilCurrent = false;
					// bSendAndReloadForm tells the send flow to start a new form afterwards. It is
					// set only for the send-and-new entry.
					bSendAndReloadForm = true;
					showDialog(16);
				}
			}
		});

		builder.setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	
	protected void createSaveFormDialog() {
		final CharSequence[] items = {	getString(R.string.save_and_continue),
										getString(R.string.save_for_later),
										getString(R.string.finalize_for_send),
										getString(R.string.widget_save_and_send)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.save_form));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				if ( items[item].equals( getString(R.string.save_and_continue) ) ){
					
					saveAndContinue();

				} else if ( items[item].equals( getString(R.string.save_for_later) ) ){
					
					// save, still editable
					createSaveExitDialog(false);

				} else if ( items[item].equals( getString(R.string.finalize_for_send) ) ){
					
					// save as finalized
					createSaveExitDialog(true);

				} else {
					
					// save and send then finish
					bSaveAndSendCheckUntilCurrent = false;
					showDialog(9);
				}
			}
		});

		mAlertDialog = builder.create();
		mAlertDialog.show();
	}
	
	protected void refreshMenuButtons(View parentView) {
		Button deleteButton = (Button) parentView.findViewById(R.id.clear_answer_button);
		deleteButton.setEnabled(!mFormEntryModel.isIndexReadonly());
		
		// An answered question that doesn't allow editing can't be cleared
		if (currentPromptIsQuestion()) {
			
			FormEntryPrompt formEntryPrompt = mFormEntryModel.getQuestionPrompt();
			if (formEntryPrompt != null) {
				if (!formEntryPrompt.isAllowEdit()) {
					// Clearing is disabled only when the answer is non-null and actually holds a
					// value. An empty answer can still be cleared even if editing is not allowed.
					if (formEntryPrompt.getAnswerValue() != null && formEntryPrompt.getAnswerValue().getValue() != null) {
						parentView.findViewById(R.id.clear_answer_button).setEnabled(false);			
					}
				}
			}
		}
		
		((Button) parentView.findViewById(R.id.remember_answer_button)).setEnabled(!mFormEntryModel.isIndexReadonly());
		
		// For remember/forget button
		boolean bShowRememberButton = !mFormEntryModel.isIndexReadonly() && CommonUtils.getInstance().isRememberMode(this);
		Button rememberButton = (Button) parentView.findViewById(R.id.remember_answer_button);
		rememberButton.setText(R.string.remember_answer);
		
		if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {		
			if (isQuestionRemembered(mFormEntryModel.getFormIndex())) {
				rememberButton.setText(R.string.forget_answer);
				
			} else {
				// A question with no remembered answer shows the remember button only when the
				// current view holds a value. With no current view, the earlier visibility
				// decision stands.
				if (mCurrentView != null) {
					IAnswerData answerData = ((QuestionView) mCurrentView).getAnswer();
					if (answerData != null && answerData.getValue() != null) {
						rememberButton.setText(R.string.remember_answer);
					} else {
						bShowRememberButton = false;
					}
				}
			}
		}
		
		rememberButton.setVisibility(bShowRememberButton ? View.VISIBLE : View.GONE);	
		
		// Deleting a section is only possible for a repeatable group that is not a table group
		if (parentView.findViewById(R.id.delete_section_button) != null) {
			((Button) parentView.findViewById(R.id.delete_section_button)).setEnabled( ( !doesIndexContainRepeatableGroup(mFormEntryModel.getFormIndex()) || CommonUtils.getInstance().isTableGroup(mFormEntryModel, mFormEntryModel.getFormIndex()) ) ? false : true );	
		}
		
		// Deleting from device is not offered here
		if (parentView.findViewById(R.id.delete_from_device) != null) {
			parentView.findViewById(R.id.delete_from_device).setVisibility(View.GONE);
		}
	}

	@Override
	public void showView(View newView, FormEntryActivity.AnimationType from) {
		
		Log.i(t, "showView start mbSingleWidget:" + mbSingleWidget + ", mIndexForAction: " + mIndexForAction );
		
		// In full-widget mode the superclass only swaps the view while a navigation target is
		// pending in mIndexForAction. Single-widget mode always delegates.
		if ( (!mbSingleWidget && mIndexForAction != null) || mbSingleWidget) {
			super.showView(newView, from);	
		}
		
		boolean bShowFullWidget = CommonUtils.getInstance().isShowFullQuestion(this);
		
		FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
		refreshMenuButtons(bottomMenu);
		if (mBottomMenuPopupWindow != null) {
			FormEntryBottomMenu bottomMenuPopUp = (FormEntryBottomMenu) mBottomMenuPopupWindow.getContentView().findViewById(R.id.bottom_menu_container_popup);
			refreshMenuButtons(bottomMenuPopUp);		
		}	

		// The page and full widgets are refreshed unless single-widget mode is on together with
		// the show-full-question setting. In that case the full list is not rebuilt behind the
		// single question.
		if ((!mbSingleWidget) || (mbSingleWidget && !bShowFullWidget)) {
			refreshCurrentPage();
			refreshFullWidgets();
		}
		
		Log.i(t, "showView VERSION.SDK:" + Build.VERSION.SDK);
		// On SDK levels below 10 a no-op click listener is attached to the current view, so clicks
		// on it are consumed and do nothing. Build.VERSION.SDK is a numeric string, so
		// Integer.valueOf parses it without a format check.
		if ( Integer.valueOf(Build.VERSION.SDK).intValue() < 10 && mCurrentView != null) {
			mCurrentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i(t, "mCurrentView onClick do nothing");
			}
			});
		}
		
		setStatusTitle();
		
		// Full question view support
		boolean bTrans = CommonUtils.getInstance().isTransparencyQuestionView(this);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
		
		if (bShowFullWidget) {
			rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.single_widget_border_blue_solid_full));
			
		} else {
			if (mFormEntryModel.getEvent() == FormEntryController.EVENT_BEGINNING_OF_FORM || mFormEntryModel.getEvent() == FormEntryController.EVENT_END_OF_FORM) {
				rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.single_widget_border_blue_solid));
				
			} else {		
				if (! bTrans) {
					rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.single_widget_border_blue_solid));
										
				} else {
					rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.single_widget_border_blue_transparent));
				}
			}
		}
		
		if (mFormEntryModel.getFormIndex() != null && mIndexForAction != null) {
			// The pending target counts as reached once navigation has moved past it in the swipe
			// direction. Moving RIGHT, that means the current index is at or after the target.
			// Moving LEFT, it means at or before. Only then is the target consumed.
			if ( (from == FormEntryActivity.AnimationType.RIGHT && mFormEntryModel.getFormIndex().compareTo(mIndexForAction) >= 0)
					|| (from == FormEntryActivity.AnimationType.LEFT && mFormEntryModel.getFormIndex().compareTo(mIndexForAction) <= 0) ) {
	
				// This must run before mIndexForAction is cleared, because it reads the target's
				// reference. Its result forces the full-widget rebuild below even in the
				// single-widget, show-full-question case.
				boolean bTemp = openCollapsedSectionIfNeed(mIndexForAction.getReference());
				
				Log.i(t, "showView reset mIndexForAction");
		        // Clearing the target here means later showView calls in full-widget mode no
		        // longer pass through to super.showView until a new target is set.
		        mIndexForAction = null;
		        
		        bExecuteAutoStamp = true;
		        
		        if ((!mbSingleWidget) || (mbSingleWidget && !bShowFullWidget) || bTemp) {
		        	showQuestionsInFullWidget();
		        	Log.i(t, "showView showQuestionsInFullWidget done!");
		        	
			        setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
		        }
		     }
		}
		
		Log.i(t, "showView end");
    }	
	
	private void setStatusTitle() {
		TextView titleText = (TextView) findViewById(R.id.title_text);		
    	
    	// The title is truncated to fit three times the display width.
    	int totalSize = getWindowManager().getDefaultDisplay().getWidth()*3;
    	String formName = CommonUtils.getInstance().getStringByWidth(mFormName, titleText, totalSize);
		
		if (mbSingleWidget) {
			String text = formName + " > " + getString(R.string.swipe_screen_to_nav);
			titleText.setText(text);
			
		} else {
			String text = formName + " > " + getString(R.string.swipe_screen_vertically_to_nav);
			titleText.setText(text);
		}
	}
	
	protected void toggleSingleOrFullWidget(boolean showSingleWidget) {
		toggleSingleOrFullWidget(showSingleWidget, false);
	}
	
	@Override
	protected void toggleSingleOrFullWidget(boolean showSingleWidget, boolean forceRefresh) {

		// A forced refresh skips saving the score card comment and the focused answer. A normal
		// toggle keeps pending input before the views are torn down.
		if (!forceRefresh) {
			saveScoreCardComment(false);
			saveCurrentFocusAnswer(false);
		}
		
		int fullWidgetValue = showSingleWidget ? View.GONE : View.VISIBLE;
		int singleWidgetValue = showSingleWidget ? View.VISIBLE : View.GONE;

		FormIndex formIndexOfCurrentView = null;
		// Only when switching to the full list is the single question view detached. Its form
		// index is kept so the page-break path below can jump back to it. An ImageWidget is
		// cleaned up before the reference is dropped.
		if (!showSingleWidget && mCurrentView != null) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
			rl.removeView(mCurrentView);
			if (mCurrentView instanceof QuestionView) {
				IQuestionWidget questionWidget = ((QuestionView)mCurrentView).getWidgetClass();
				if (questionWidget instanceof ImageWidget) {
					((ImageWidget)questionWidget).cleanUp();
				}
				formIndexOfCurrentView = ((QuestionView)mCurrentView).getFormIndex();
			
			}
			mCurrentView = null;
		}

		findViewById(R.id.bottom_menu_container1).setVisibility(fullWidgetValue);
		findViewById(R.id.single_widget_container).setVisibility(singleWidgetValue);
		findViewById(R.id.bottom_menu_container2).setVisibility(singleWidgetValue);
		findViewById(R.id.bottom_menu_container3).setVisibility(singleWidgetValue);
		findViewById(R.id.bottom_menu_container4).setVisibility(singleWidgetValue);
		
		// mBottomMenuPopupWindow is dereferenced without a null check here, unlike in showView.
		// Toggling therefore requires the popup window to exist already.
		FormEntryBottomMenu bottomMenuPopUp = (FormEntryBottomMenu) mBottomMenuPopupWindow.getContentView().findViewById(R.id.bottom_menu_container_popup);
		bottomMenuPopUp.findViewById(R.id.bottom_menu_container1).setVisibility(fullWidgetValue);
		bottomMenuPopUp.findViewById(R.id.bottom_menu_container2).setVisibility(singleWidgetValue);
		// In the popup menu, containers 3 and 4 stay hidden in both modes. Only containers 1 and 2
		// follow the mode.
		bottomMenuPopUp.findViewById(R.id.bottom_menu_container3).setVisibility(View.GONE);
		bottomMenuPopUp.findViewById(R.id.bottom_menu_container4).setVisibility(View.GONE);

		// bChanged must be computed before mbSingleWidget is overwritten. The page-break rebuild
		// and the menu bar switch both act only on a real mode change.
		boolean bChanged = (mbSingleWidget != showSingleWidget);
		mbSingleWidget = showSingleWidget;
		setStatusTitle();
		
		if (CommonUtils.getInstance().isShowFullQuestion(this)) {
			
			Log.i(t, "toggleSingleOrFullWidget singleWidget==View.VISIBLE: " + (singleWidgetValue==View.VISIBLE) + ", bChanged: " + bChanged);
			if (singleWidgetValue==View.VISIBLE) {
				
				findViewById(R.id.required_title).setVisibility(View.GONE);
				
				LinearLayout llContent = (LinearLayout) findViewById(R.id.full_widget_container);
	
				// Entering single-widget mode drops every cached view map and child of the full
				// widget container. The full list will be rebuilt from scratch, and no stale
				// FormIndex-to-view entries survive.
				mFormIndexQuestionViewList.clear();
				mRepeatViewList.clear();
				mEndRepeatViewList.clear();
				mPageBreakList.clear();
				mFixedTableViewList.clear();
				mPODViewList.clear();
				cleanUpViews();
				mCurrentScoreCardView = null;
				// remove all current views
				llContent.removeAllViews();

			} else {
				
				findViewById(R.id.required_title).setVisibility(View.VISIBLE);

				if (mFormEntryModel != null) {
					
					FormIndex currentIndex = mFormEntryModel.getFormIndex();
					
					// Returning to the full view while standing on a page break: rebuild the page
					if (mFormEntryModel.getForm().getChild(currentIndex) instanceof QuestionDef
							&& !currentIndex.isBeginningOfFormIndex()
							&& !currentIndex.isEndOfFormIndex() 
							&& bChanged 
							&& mFormEntryModel.getQuestionPrompt().getDataType() == 17) {
						
						Log.i(t, "toggleSingleOrFullWidget Go back FormView due to auto return at page-break");
						refreshCurrentPageNotShowPage();
						showQuestionsInFullWidget();
						
						if (formIndexOfCurrentView != null) {
							mFormEntryController.jumpToIndex(formIndexOfCurrentView);
							
					        setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000, false);
						}
					}
				}
			}
		} else {
			findViewById(R.id.required_title).setVisibility(View.VISIBLE);
		}
		
		// Container 3 is hidden again after the branches above, whatever mode was chosen.
		findViewById(R.id.bottom_menu_container3).setVisibility(View.GONE);
		
		RelativeLayout bottomMenuContainer = (RelativeLayout) findViewById(R.id.bottom_menu_controlling_container);
		RelativeLayout bottomMenuContainer2 = (RelativeLayout) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_container);
		
    	// When the controlling container is absent from the layout, the menu bar mode and the
    	// footer are left unchanged.
    	if (bottomMenuContainer != null) {
    		if (showSingleWidget) {
    			bottomMenuContainer.setVisibility(View.GONE);
    			bottomMenuContainer2.setVisibility(View.GONE);
    			
    			FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
    			bottomMenu.setVisibility(View.GONE);
    			refreshControllingMenuButton(findViewById(android.R.id.content), bottomMenu);
    			
    			bottomMenuPopUp = (FormEntryBottomMenu) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_container_popup);
    			bottomMenuPopUp.setVisibility(View.GONE);
    			refreshControllingMenuButton(mBottomMenuPopUpView, bottomMenuPopUp);
    			mBottomMenuPopUpView.findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);
    			
                // hide the form view footer
    			findViewById(R.id.form_view_footer_container).setVisibility(View.GONE);

    			mMenuBarMode = MenuBarMode.OFF;
    			
    			QuestionNavigation qn = (QuestionNavigation) findViewById(R.id.question_navigation);
    			qn.setVisibility(View.VISIBLE);
    			
    		} else {
    			bottomMenuContainer.setVisibility(View.VISIBLE);
    			
    			// Returning to the list collapses the bottom menu and turns the menu bar on only
    			// on a real mode change. Repeated calls in list mode leave the user's menu state
    			// alone.
    			if (bChanged && mFormEntryModel != null) {
    				FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
        			bottomMenu.setVisibility(View.GONE);
        			refreshControllingMenuButton(findViewById(android.R.id.content), bottomMenu);
        			
        			findViewById(R.id.form_view_footer_container).setVisibility(View.VISIBLE);
        			
        			mMenuBarMode = MenuBarMode.ON;
    			}
    			
    		}    		
    	}
    	
    	toggleMenuBarIcon();
    	
		Log.i(t, "toggleSingleOrFullWidget END");
    	
	}
	
	private void showFullQuestionView() {
		
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
		rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		RelativeLayout rn = (RelativeLayout) findViewById(R.id.question_navigation);
		rn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rn.invalidate();		
	}	
	
	@Override
	public void savingComplete(final int saveStatus) {
		Log.i(t, "savingComplete saveStatus: " + saveStatus);

		// A backup save finished: only clean up and leave
		if (bSaveInBackup && saveStatus == 500) {
			mBeenSwiped = false;
			bSaveInBackup = false;
			removeDialog(2);
			if (mCancelProgressDialog != null && mCancelProgressDialog.isShowing()) {
				removeDialog(11);
			}
			
			Log.i(t, "savingComplete saveStatus: " + saveStatus + " EXIT due to bSaveInBackup");
			
			if (mRunnableCaptureImage != null) {
				mRunnableCaptureImage.run();	
			}

			return;
		}
		
		// constrainText is cleared before super.savingComplete so that only a message set during
		// this completion is shown as a toast below.
		constrainText = null;

		super.savingComplete(saveStatus);
		mSaveToDiskTask = null;
		
		// The list is rebuilt after a save only in full-widget mode and not for the periodic
		// autosave. This avoids redrawing the list under the user on each timer tick.
		if (!mbSingleWidget && !bAutoSaveAfterNMinutes) {
			
			// Don't rebuild the full widget while printing
			if (mPrintStatus != PrintStatus.PRINTING) {
				showQuestionsInFullWidget();
			}
			
			// For status 504 the selection is restored after the rebuild.
			if (saveStatus == 504) {
				setSelectedIntactByFormIndex();
			}			
			
			if (constrainText != null && !constrainText.equals("")) {
				showCustomToast(constrainText);
				constrainText = null;
			}
			
			mCurrentView = null;
		}
		
		// The autosave flag is reset for every save that gets this far, and the timer is restarted
		// afterwards.
		bAutoSaveAfterNMinutes = false;
		
		startAutomaticSaveFormTimer();
		
		// The callback is cleared after it runs, so it fires once per registration.
		if (afterSaveCallback != null) {
		    afterSaveCallback.run();
		    afterSaveCallback = null;
        }
	}
	
	@Override
	protected void showCustomToast(String message) {
		super.showCustomToast(message);
	}
	
	@Override
	protected boolean isSwipable() {
		// Swiping is allowed only while the single widget container is actually on screen. The
		// full list scrolls vertically instead.
		if (findViewById(R.id.single_widget_container).isShown()) {
			return super.isSwipable();
		} else {
			return false;
		}
	}

}
