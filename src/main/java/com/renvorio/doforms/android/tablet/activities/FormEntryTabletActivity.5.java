package com.renvorio.doforms.android.tablet.activities;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Date;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

public class FormEntryTabletActivity extends FormEntryActivity implements OnClickListener,
		ScrollViewListener, LocationListener {

	private static final String t;


	protected View mBottomMenuPopUpView;
	OnClickSensitive mOnClickSensitive;
	protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();
	protected Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	protected Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
	protected Hashtable<String, PODWidget> mPODViewList = new Hashtable<String, PODWidget>();




	private int keyboardHeight;
	private boolean isKeyBoardVisible;
	private Date bNextable;



	/** Set to true while switching view between QuestionView and Fullwidget. */
	boolean bSwitchingView;
	View.OnFocusChangeListener insideWidgetListener;
	private boolean bNeedToSaveOnFocusChanged;



	/**
	 * Deleting a repeat changes the indexes of every later question, so all cached views keyed by
	 * index or name are dropped. The full widget is then rebuilt from scratch and the current
	 * index is reselected.
	 */
	@Override
	protected void deleteRepeat() {
		super.deleteRepeat();

		LinearLayout ll = (LinearLayout)findViewById(R.id.full_widget_container);

		mFormIndexQuestionViewList.clear();

		mRepeatViewList.clear();
		mFixedTableViewList.clear();
		mPODViewList.clear();
		mEndRepeatViewList.clear();
		mPageBreakList.clear();

		// The view caches are cleared before the layout is emptied and rebuilt. The rebuild then
		// fills them again from fresh views only.
		cleanUpViews();
		ll.removeAllViews();
		showQuestionsInFullWidget();
		// Reselect after the rebuild, because showQuestionsInFullWidget replaces the views the old
		// selection pointed at.
		setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
	}
	OnClickListener mInsideWidgetContOnClickListenrer;
	/**
	 * Wires the full-widget containers. Clicking the question area re-selects the current index
	 * while its answer fails validation. The Next button is wrapped in an OnClickSensitive with a
	 * 1000 ms window.
	 */
	private void createFullWidgetLayout(){

		View insideWidgetView = findViewById(R.id.inside_widget_container);
		// on click, re-select the current question if its answer is not valid
		if(insideWidgetView != null) {

			insideWidgetView.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Log.i(t, "onClick inside_widget_container mbSingleWidget:"+mbSingleWidget);

					if(!mbSingleWidget){
						if(!validateCurrentAnswerInFV())
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
					}
				}
			});

			insideWidgetView.setOnFocusChangeListener(insideWidgetListener);

		}

		// set next button listener
		View menuNextButton =  findViewById(R.id.bottom_menu_controlling_button_next);

		if(menuNextButton != null){
			menuNextButton.setOnClickListener(mInsideWidgetContOnClickListenrer);
			mOnClickSensitive = new OnClickSensitive(menuNextButton, mInsideWidgetContOnClickListenrer, 1000);

		}

		// click on single widget container goes back to the form view, unless it was swiped

		findViewById(R.id.single_widget_container).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// A swipe on the single-widget container also delivers a click. mBeenSwiped keeps
				// that swipe from being taken as a request to return to the form view.
				if(!mBeenSwiped){

					viewForm();
				}
			}
		});

	}
	/**
	 * Debounce gate, not a pure check. It returns true at most once per 1000 ms, and each true
	 * result restarts the window. For example, calls at t=0 (with bNextable set at t=-1500), t=400
	 * and t=1200 give true, false, true. bNextable must be set before the first call.
	 */
	protected boolean isNextable(){
		boolean rtnV =  new Date().getTime() - bNextable.getTime() > 1000 ? true: false;
		if(rtnV)
			bNextable = new Date();
		return  rtnV;
	}

	/**
	 * Attaches handlers to every menu button in the given layout. Buttons guarded by a null check
	 * are optional in some layouts. The rest are expected to exist, or a NullPointerException
	 * follows.
	 */
	private void initMenuButtons(View layout) {

		((Button) layout.findViewById(R.id.save_and_continue_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Log.i(t, "onClick save_and_continue_button");

				// The scorecard comment and the focused answer are stored before isPressable is
				// checked, so typed input is kept even when the continue action itself is refused.
				saveScoreCardComment(false);
				saveCurrentFocusAnswer(false);
				if(isPressable()){
					saveAndContinue();
				}else
					Log.i(t, "save_and_continue_button click: isPressable=false");

			}
		});




		if(layout.findViewById(R.id.save_and_exit_button)!=null){
			((Button) layout.findViewById(R.id.save_and_exit_button)).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					createSaveAndExitDialog();
				}
			});
		}


		((Button) layout.findViewById(R.id.save_form_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				createSaveFormDialog();
			}
		});

		// adjust for the different exit buttons;


		((Button) layout.findViewById(R.id.exit1_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				createQuitDialog();
			}
		});

		Button exitInQvButton = (Button) layout.findViewById(R.id.exit_in_qv_button);
		if(exitInQvButton!=null){
			exitInQvButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					createQuitDialog();
				}
			});
		}
		((Button) layout.findViewById(R.id.exit2_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				createQuitDialog();
			}
		});

		((Button) layout.findViewById(R.id.clear_answer_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (!mFormEntryModel.isIndexReadonly()) {
					createClearDialog();
				}

			}
		});

		((Button) layout.findViewById(R.id.done_with_question_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				viewForm();

			}
		});

		((Button) layout.findViewById(R.id.remember_answer_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// the button text tells whether it remembers or forgets the answer
				String currentValue = (String) ((Button) v).getText().toString();

				if (currentValue.equals(getResources().getString(R.string.remember_answer))) {
					if (validateCurrentAnswer(false) && !mFormEntryModel.isIndexReadonly()) {
						createRememberDialog();
					}
				} else if (currentValue.equals(getResources().getString(R.string.forget_answer))) {
					if (!mFormEntryModel.isIndexReadonly()) {
						createForgetDialog();
					}
				}
			}
		});


		if(layout.findViewById(R.id.delete_section_button)!=null){

			((Button) layout.findViewById(R.id.delete_section_button)).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if (doesIndexContainRepeatableGroup(mFormEntryModel.getFormIndex())) {
						createDeleteRepeatConfirmDialog();
					}
				}
			});
		}


		Button btnDelete1 = (Button)layout.findViewById(R.id.delete_from_device_button_1);
		Button btnDelete2 = ((Button) layout.findViewById(R.id.delete_from_device_button_2));
		// Delete handlers are only attached when the record has a non-empty mKeyId. A form without
		// a stored key has nothing to delete from the device.
		if(mKeyId != null && !mKeyId.equals("")){
			btnDelete1.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					createDeleteDialog();
				}
			});

			btnDelete2.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					createDeleteDialog();
				}
			});

		}else
		{
			btnDelete1.setVisibility(View.GONE);
			int rotation = getWindowManager().getDefaultDisplay().getOrientation();
			Log.i(t, "rotate : " + rotation);
			if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270)
			{
				btnDelete2.setEnabled(false);


			}else
			{

				btnDelete2.setEnabled(false);
			}
		}

		((Button) layout.findViewById(R.id.settings_button)).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Intent pref = new Intent(FormEntryTabletActivity.this, ServerPreferences.class);

				FormEntryTabletActivity.this.startActivity(pref);

			}
		});

		Button qvButton = (Button) layout.findViewById(R.id.question_view_button);
		if(qvButton != null){

			qvButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					Log.i(t,"onClick question_view_button mCurrentView:"+String.valueOf(mCurrentView));
					// When no question view is current yet, derive it from the full-widget entry
					// at the model's index so that validation below has a view to check.
					if(mCurrentView == null){
						doFormsLinearLayout mTopContainerView = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
						View vTopQW = traverseQuestionWidget(mTopContainerView, mFormEntryModel.getFormIndex());
						if(vTopQW instanceof IFormViewQuestionWidget){
							mCurrentView = ((IFormViewQuestionWidget)vTopQW).getQuesionView();
							Log.i(t,"onClick set mCurrentView:"+String.valueOf(mCurrentView));
						}
					}


					// Leave before any state changes if the current answer breaks a constraint.
					// The user stays on the invalid question.
					if(!validateCurrentAnswer(false)){
						Log.i(t,"onClick return due to constraint error");
						return;
					}
					unLockAdjustResize();
					cleanUpPopupMenu();
					// bSwitchingView stays true for the whole switch. The early returns below
					// leave it true.
					bSwitchingView = true;
					saveScoreCardComment(true);
					saveCurrentFocusAnswer(true);
					// Remembered so that a fruitless search in either direction can put the
					// controller back where it was.
					FormIndex originalFormIndex = mFormEntryModel.getFormIndex();

					Log.i(t,"question_view_button click: event:"+mFormEntryModel.getEvent());

					int event = mFormEntryModel.getEvent();
					if(event == FormEntryController.EVENT_END_OF_FORM){

						Log.i(t,"question_view_button click: EVENT_END_OF_FORM");

					}else if(event != FormEntryController.EVENT_QUESTION){

						// move to the next question shown in the question view
						do{
							event = stepEventForQuestionView(true,true);
							Log.i(t,"question_view_button click: stepToNextEvent event:"+event);
						} while(event != FormEntryController.EVENT_QUESTION && event != FormEntryController.EVENT_END_OF_FORM);

						if(event == FormEntryController.EVENT_END_OF_FORM){
							// Nothing shown lies ahead, so restart from the original index and
							// search backwards instead.
							mFormEntryController.jumpToIndex(originalFormIndex);	// here we have step to end of form, then we should get back
							do{
								event = stepEventForQuestionView(false,true);
								Log.i(t,"question_view_button click: stepToPreviousEvent event:"+event);
							} while(event != FormEntryController.EVENT_QUESTION && event != FormEntryController.EVENT_BEGINNING_OF_FORM);
							if(event == FormEntryController.EVENT_BEGINNING_OF_FORM){
								Log.i(t,"question_view_button click: not show QuestionView due to no question existed !");
								// The form holds no shown question at all. The controller is
								// restored and the question view is not opened.
								mFormEntryController.jumpToIndex(originalFormIndex);	// here we have step to beginning of form, then we should get back
								return;
							}
						}

					}else if(mFormEntryModel.getQuestionPrompt(originalFormIndex).getDataType() == 17){
						// current question is a page break, move on to the next question
						do{
							event = stepEventForQuestionView(true,true);
						}while (event != FormEntryController.EVENT_QUESTION && event != FormEntryController.EVENT_END_OF_FORM);
						Log.i(t,"question_view_button click: step next due to page-break event:"+event);
					}


					// Focus changes fired while the views are swapped must not trigger answer
					// saves. The answers were already saved just above.
					bNeedToSaveOnFocusChanged = false;
					toggleSingleOrFullWidget(true,true);
					refreshCurrentView();
					bNeedToSaveOnFocusChanged = true;
					bSwitchingView = false;
				}
			});
		}
		Button controllingButton;
		// the controlling buttons are looked up from the root view
		controllingButton = (Button) layout.getRootView().findViewById(R.id.bottom_menu_controlling_button_up);
		Log.i(t, "initMenuButtons controlling_menu_button_up:" + controllingButton);

		if(controllingButton != null){
			controllingButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					animateBottomMenu(true);

				}
			});
		}


		controllingButton = (Button) layout.getRootView().findViewById(R.id.bottom_menu_controlling_button_down);
		if(controllingButton != null){
			controllingButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					animateBottomMenu(true);

				}
			});

		}
		// Whatever the mKeyId branch above did, both delete buttons end up hidden.
		btnDelete1 = (Button)layout.findViewById(R.id.delete_from_device_button_1);
		btnDelete2 = ((Button) layout.findViewById(R.id.delete_from_device_button_2));
		btnDelete1.setVisibility(View.GONE);
		btnDelete2.setVisibility(View.GONE);


		QuestionNavigation questionNavigation = (QuestionNavigation)findViewById(R.id.question_navigation) ;
		if(questionNavigation != null){
			questionNavigation.setMenuControllingButtonListener(new OnClickListener() {

				public void onClick(View v) {
					animateBottomMenu(true);

				}
			});
		}
		if(layout.findViewById(R.id.save_and_continue_in_qv_button) != null){
			((Button) layout.findViewById(R.id.save_and_continue_in_qv_button)).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					if(isPressable()){

						saveAndContinue();
					}else
						Log.i(t, "save_and_continue_in_qv_button click: isPressable=false");
				}
			});
		}

		if( CommonUtils.getInstance().isHubTruck(this))
		{
			((Button) layout.findViewById(R.id.save_and_continue_in_qv_button)).setEnabled(false);
		}
		// for readonly mode, disable button
		if(isRetrieveReadOnly()){
			int buttonIds[] = {R.id.save_and_continue_in_qv_button, R.id.save_form_button, R.id.save_and_continue_button, R.id.save_and_exit_button};
			for(int i=0; i< buttonIds.length; i++){
				if(findViewById(buttonIds[i]) instanceof Button)
					((Button) layout.findViewById(buttonIds[i])).setEnabled(false);
			}
		}
	}

	/**
	 * Steps forward or backward to the next relevant index, skipping questions that are hidden
	 * on mobile and page breaks. If bMove is false, the controller goes back to the starting
	 * index and only the event at the found index is returned.
	 */
	@Override
	protected int stepEventForQuestionView(boolean bNext, boolean bMove) {


		Log.i(t,"stepEventForQuestionView");
		FormEntryModel formEntryModel = mFormEntryController.getModel();
		FormIndex finalFormIndex = formEntryModel.getFormIndex();
		FormIndex originalFormIndex = finalFormIndex;
		// Each pass moves one index. A question that is hidden on mobile or is a page break sets
		// bMoveToNext and loops again. A non-relevant index in the form loops through the
		// continue. Any other index, including one outside the form, stops the loop.
		while(true){
			boolean bMoveToNext;
			try
			{
				if (bNext) {
					// Incrementing from the beginning-of-form event starts from a controller that
					// has first been stepped onto real content, so the first question is not
					// skipped past.
					if(mFormEntryController.getModel().getEvent()==FormEntryController.EVENT_BEGINNING_OF_FORM)
						mFormEntryController.stepToNextEvent();
					finalFormIndex = mFormEntryController.getModel().getForm().incrementIndex(finalFormIndex);
				} else {
					// Likewise, when stepping backwards from end-of-form, the controller first
					// steps back once before the index is decremented.
					if(mFormEntryController.getModel().getEvent()==FormEntryController.EVENT_END_OF_FORM)
						mFormEntryController.stepToPreviousEvent();
					finalFormIndex = mFormEntryController.getModel().getForm().decrementIndex(finalFormIndex);
				}
				bMoveToNext = false;
				if (formEntryModel.getEvent(finalFormIndex) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt question = formEntryModel.getQuestionPrompt(finalFormIndex);

					// hidden questions and page breaks are not shown, move on
					if(question.isHideInMobile() || question.getDataType() == 17){
						bMoveToNext = true;
					}
				}
				// skip indexes that are not relevant
				if(finalFormIndex.isInForm() && !mFormEntryController.getModel().isIndexRelevant(finalFormIndex))
					continue;
			}
			catch(OutOfMemoryError oom)
			{
				Log.i(t, "stepEventForQuestionView OutOfMemoryError");
				break;
			}
			catch(StackOverflowError soe)
			{
				soe.printStackTrace();
				Log.i(t, "stepEventForQuestionView StackOverflowError");
				break;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				break;
			}
			if(!bMoveToNext)
				break;
		}

		// With bMove false this works as a peek. The controller is put back on the starting index,
		// and only the event found further on is reported.
		if(!bMove)
		{
			mFormEntryController.jumpToIndex(originalFormIndex);
			return formEntryModel.getEvent(finalFormIndex);
		}

		// With bMove true the controller really lands on the found index, and the event there is
		// returned.
		return mFormEntryController.jumpToIndex(finalFormIndex);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_MENU && !mbSingleWidget){

			// The focused child is taken from the current question view, or from the full-widget
			// container when there is none.
			View currFocus = mCurrentView == null ? ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).findFocus() : mCurrentView.findFocus();
			Log.d(t, "onKeyDown currFocus:" + currFocus + (currFocus != null ?", isFocused:"+ currFocus.isFocused() :""));

			// MENU hides the popup and the keyboard when the keyboard is up. Otherwise it shows
			// the popup and brings the keyboard back, but only when a keyboard height has been
			// measured and a text field has focus.
			if(isKeyBoardVisible ){
				hideMenuPopup();
				if(currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView) ){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
					Log.i(t,"onKeyDown hide keyboard");
				}
			}else{
				showMenuPopup();
				if(keyboardHeight>0 && currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView) ){
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
					Log.i(t,"onKeyDown show keyboard");
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Toggles the bottom menu between shown and hidden. While the keyboard is up in full-widget
	 * mode, the popup copy is toggled along with it and no animation is started. The animate flag
	 * only applies to the plain menu.
	 */
	private void animateBottomMenu(boolean animate) {
		Log.i(t,"animateBottomMenu isKeyBoardVisible:"+isKeyBoardVisible);

		Animation an = null;
		FormEntryBottomMenu bottomMenuButton = (FormEntryBottomMenu)findViewById(R.id.bottom_menu_container);
		bottomMenuButton.clearAnimation();

		FormEntryBottomMenu bottomMenuButtonPopup = (FormEntryBottomMenu) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_container_popup);
		bottomMenuButtonPopup.clearAnimation();

		if( isKeyBoardVisible && !mbSingleWidget){

			// The popup's current visibility decides the direction, and both menus are set to
			// match it.
			if(bottomMenuButtonPopup.isShown())		{
				bottomMenuButton.setVisibility(View.GONE);
				if(!mbSingleWidget)
					bottomMenuButtonPopup.setVisibility(View.GONE);
				an = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
			}
			else{

				bottomMenuButton.setVisibility(View.VISIBLE);
				if(!mbSingleWidget)
					bottomMenuButtonPopup.setVisibility(View.VISIBLE);
				an = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
			}
			// only need to refresh visibility of control button
			refreshControllingMenuButton(findViewById(android.R.id.content), bottomMenuButton);
			if(!mbSingleWidget)
				refreshControllingMenuButton(mBottomMenuPopUpView, bottomMenuButtonPopup);

		}else{

			if (bottomMenuButton.isShown()) {

				bottomMenuButton.setVisibility(View.GONE);
				an = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
			} else {

				bottomMenuButton.setVisibility(View.VISIBLE);
				an = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
			}
			// only need to refresh visibility of control button
			refreshControllingMenuButton(findViewById(android.R.id.content), bottomMenuButton);

			if(animate)
				bottomMenuButton.startAnimation(an);
		}

		Log.i(t,"animateBottomMenu bottomMenuButton.isShown():"+bottomMenuButton.isShown());
		Log.i(t,"animateBottomMenu bottomMenuButtonPopup.isShown():"+bottomMenuButtonPopup.isShown());
	}
}
