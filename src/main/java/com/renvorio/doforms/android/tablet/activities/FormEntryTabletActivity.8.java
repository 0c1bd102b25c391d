package com.renvorio.doforms.android.tablet.activities;

import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FlipView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.PODWidget;

/**
 * Tablet form entry screen that renders a whole page of questions at once, keeping per-page caches
 * of question, repeat, fixed-table and POD views keyed by form index or string.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements
		View.OnClickListener, ScrollViewListener, LocationListener {

	private static final String t;

	protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();

	protected Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	protected Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
	protected Hashtable<String, PODWidget> mPODViewList = new Hashtable<String, PODWidget>();

	boolean bIsFlipping;
	public enum PrintStatus {
		START, PRINTING, COMPLETED, NONE;
	};

	public PrintStatus mPrintStatus;

	int ANR_ELAPSED_TIME;
	
	@Override
	protected void showPage(AnimationType from, boolean bSetSelected) {
		try {
			boolean forward = true;
			
			// The animations are loaded but not applied; the flip view handles the transition
			switch (from) {
			case RIGHT:
				AnimationUtils.loadAnimation(this, R.anim.push_left_in);
				AnimationUtils.loadAnimation(this, R.anim.push_left_out);
				forward = true;
				break;
			case LEFT:
				AnimationUtils.loadAnimation(this, R.anim.push_right_in);
				AnimationUtils.loadAnimation(this, R.anim.push_right_out);
				forward = false;
				break;
			default:
				AnimationUtils.loadAnimation(this, R.anim.fade_in);
				AnimationUtils.loadAnimation(this, R.anim.fade_out);
				forward = true;
				break;
			}
			
			triggerAutoStampWhenPageIsDisplayFirstTime();
			// Skipping is disallowed only while focus is cleared, so leaving the old page's fields
			// does not act as a skip.
			setAllowSkip(false);
			clearFocusAndHideKeyboard();
			setAllowSkip(true);
			// Clear Question View cache
			mFormIndexQuestionViewList.clear();
			mRepeatViewList.clear();
			mEndRepeatViewList.clear();
			mPageBreakList.clear();
			mPODViewList.clear();
			mFixedTableViewList.clear();
			mCurrentView = null;

			HorizontalScrollView mainScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
			final LinearLayout fullContainerView = (LinearLayout) findViewById(R.id.full_widget_container);
			// The flip is only used for left/right navigation and only once the flip view reports
			// ready; otherwise the fade path below renders the page.
			if (from != AnimationType.FADE
					&& CommonUtils.getInstance().isFlipViewReady()) {
				// Set while the flip runs and cleared on COMPLETED_FLIP; error handlers also clear
				// it so a failed page change cannot leave it stuck.
				bIsFlipping = true;

				Handler flip = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg != null && msg.what == FlipView.COMPLETED_FLIP) {
							bIsFlipping = false;

							Handler showprocessui=new Handler();
							showprocessui.postDelayed(new Runnable() {
								@Override
								public void run() {
									showQuestionsInFullWidget();
									findViewById(R.id.widget_full_view).invalidate();
									if (findViewById(R.id.form_view_footer_container) != null) {
										findViewById(R.id.form_view_footer_container).invalidate();
									}
									removeDialog(13);
									Log.i(t,"removeDialog PROCESSING_DIALOG A2");
								}
							}, PROCESSING_DIALOG_DELAY);
						}
					}
				};
				Log.i(t,"showDialog PROCESSING_DIALOG A2");
				showDialog(13);

				((FlipView) findViewById(R.id.flip_view)).runFlip(forward,
						flip, findViewById(R.id.form_view_container));
			}

			Log.i(t,"showDialog PROCESSING_DIALOG A1");
			startDetectANR(ANR_ELAPSED_TIME);

			cleanUpViews();
			int childCount = fullContainerView.getChildCount();

			doFormsLinearLayout il=(doFormsLinearLayout) findViewById(R.id.inside_widget_container);
			View currFocus=il.getCurrentFocus();
			Log.i(t, "showPage currFocus: "+currFocus);

			// Marked as flipping during removeAllViews so callbacks triggered by view removal can
			// tell the page is being torn down.
			bIsFlipping = true;
			Log.i(t,"showPage getChildCount: "+childCount);
			fullContainerView.removeAllViews();
			bIsFlipping = false;
			ScrollView pageSv = (ScrollView) findViewById(R.id.widget_full_view);
			pageSv.scrollTo(0, 0);
			// Without a flip, the page is rebuilt here after PROCESSING_DIALOG_DELAY; with a flip,
			// the flip handler's COMPLETED_FLIP message triggers the rebuild instead, so only one
			// path renders the page.
			if (from == AnimationType.FADE
					|| !CommonUtils.getInstance().isFlipViewReady()) {
				
				Handler showprocessui=new Handler();
				showprocessui.postDelayed(new Runnable() {

					@Override
					public void run() {
						// While printing, the container may already hold views again by the time
						// this runs, so it is emptied first to avoid duplicated questions.
						if(mPrintStatus == PrintStatus.PRINTING){
							LinearLayout fullContainerView = (LinearLayout) findViewById(R.id.full_widget_container);
							int childCount = fullContainerView.getChildCount();
							Log.i(t,"showPage 2 getChildCount: "+childCount);
							if (childCount > 0) {
								fullContainerView.removeAllViews();
							}
						}
						showQuestionsInFullWidget();		
						FormIndex currentFormIndex = mFormEntryModel.getFormIndex();
						Log.i(t,"showPage formIndex:"+currentFormIndex.getReference()+", bSetSelected:"+bSetSelected);
						// Selection is skipped at the beginning and end of the form, since neither
						// index refers to a question widget.
						if (bSetSelected &&  !currentFormIndex.isBeginningOfFormIndex() &&  !currentFormIndex.isEndOfFormIndex()) {
							boolean shouldFocus = true;
							if (currentPromptIsQuestion()) {
								FormEntryPrompt fep = mFormEntryModel
										.getQuestionPrompt();
								// Calculated questions and data type 15 are treated as read-only,
								// so they are selected without taking focus.
								boolean readonly = (fep.getDataType() == 15) || fep.isCalculate();
								shouldFocus = !readonly;
							}

							// The view cache was cleared before rebuilding, so the current view is
							// found again by walking the new widget tree for the model's index.
							if(mCurrentView==null){
								LinearLayout il=(doFormsLinearLayout) findViewById(R.id.inside_widget_container);
								View currFocus=traverseQuestionWidget(il,mFormEntryModel.getFormIndex());
								if(currFocus instanceof IFormViewQuestionWidget){
									IFormViewQuestionWidget iqw=(IFormViewQuestionWidget)currFocus;
									mCurrentView=iqw.getQuesionView();
								}
								Log.i(t, "showPage currFocus: "+currFocus+", reset mCurrentView:"+mCurrentView);
							}
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1001, true, shouldFocus, true);
							
						}
						showSoftInput();

						// Ends the ANR watch begun before the rebuild; if the rebuild throws
						// inside this runnable, detection is never stopped here.
						cancelANRToasts();
						cancelImmediateToast();
						stopDetectANR();
						
					}
				}, PROCESSING_DIALOG_DELAY);
			}
		} catch (OutOfMemoryError e) {
			bIsFlipping = false;
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
			e.printStackTrace();
		} catch (StackOverflowError e) {
			bIsFlipping = false;
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			bIsFlipping = false;
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
		}
	}
}
