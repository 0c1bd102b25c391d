package com.renvorio.doforms.android.tablet.activities;
import android.content.Context;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.powereqmobile.android.R;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.utilities.GestureDetector;
import org.raltalor.collect.android.views.QuestionView;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener,  LocationListener {

	private static final String t;

	private class ElapseTime
	{
		Date ellapedTime;
		String functionName;
		
		public ElapseTime(String functionName)
		{
			this.functionName = functionName;
			start();
		}
		public void start()
		{
			ellapedTime = new Date();
		}
		public void end()
		{
			long secInMilli = new Date().getTime() - ellapedTime.getTime();
			long elapsedDate = secInMilli;
			Log.i( "ElapseTime", "ELAPSED TIME: " + functionName + ": " + (float) elapsedDate / 1000f + " second(s)" );
		}
	}

	boolean bNeedToRefreshVarCountTable; 

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View flip = findViewById(R.id.flip_view);    
		if(flip==null){
			return super.onTouchEvent(event);
		}    

		if (!findViewById(R.id.single_widget_container).isShown()) {
			View flipView = findViewById(R.id.swipe_page_handle);
			if (flipView != null) {
				int[] l = new int[2];
				flipView.getLocationOnScreen(l);
				Rect rect = new Rect(l[0], l[1], l[0] + flipView.getWidth(), l[1] + flipView.getHeight());
				// Swipes are taken only inside the page handle and not while a flip animation is
				// running, so a second swipe cannot start another page change mid-animation.
				if (rect.contains((int) event.getX(), (int) event.getY()) && !bIsFlipping) {
					try {
						switch (mGestureDetector2.getGesture(event)) {
						case SWIPE_RIGHT:
							Log.i(t, "onTouchEvent SWIPE_RIGHT");
							// Pages are numbered from 1, so entry mCurrentPage-1 of the break list
							// is the start of the current page. Entry 0 is never a page of its
							// own.
							if (mCurrentPage > 1 && mPageBreakList.size() > 0) {
								mCurrentPage--;
								showPage(AnimationType.LEFT);
							}
							break;

						case SWIPE_LEFT:
							Log.i(t, "onTouchEvent SWIPE_LEFT");
							// The last page number is size-1, because the list holds one more
							// boundary than there are pages.
							if (mCurrentPage < (mPageBreakList.size() - 1)) {
								mCurrentPage++;
								showPage(AnimationType.RIGHT);
							}
							break;
						}               
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				else 
					Log.i(t, "onTouchEvent exit due to flipping !");
			}
		}

		return super.onTouchEvent(event);
	}

	private void hideSoftKey() { 

		if (mCurrentView instanceof QuestionView) {
			InputMethodManager mgrInput = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgrInput.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);
			Log.i(t, "hideSoftKey: SDK Version: " + Build.VERSION.SDK);
			hideMenuPopup();

		}
	}

	@Override
	protected void showSoftInput() {
		if( mbSingleWidget )
			super.showSoftInput();
	}

	private void hideMenuButtonsIfKeyboard() {

		RelativeLayout view = (RelativeLayout) findViewById(R.id.rl);
		if (view != null) {
			Log.i(t, "hideMenuButtonsIfKeyboard view[R.id.rl] height: " + view.getHeight());

			// A height of 0 means the layout has not been measured yet, so nothing is changed. At
			// 170 or less the keyboard is taken to cover the screen, and the bottom menu is kept
			// only in form view.
			if( view.getHeight() > 0 ) {
				if (view.getHeight() <= 170) {
					// The visibility change is posted rather than applied at once, so it runs
					// after the current layout pass.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							View v = findViewById(R.id.bottom_menu_container);
							if( !mbSingleWidget ) {
								v.setVisibility(View.VISIBLE);
								Log.i(t, "hideMenuButtonsIfKeyboard VISIBLE due to FormView");
							}
							else {
								v.setVisibility(View.GONE);
								Log.i(t, "hideMenuButtonsIfKeyboard GONE");
							}
						}
					});
				} 	                
				else {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.bottom_menu_container).setVisibility(View.VISIBLE);
							Log.i(t, "hideMenuButtonsIfKeyboard VISIBLE");
						}
					});
				}

			}
		}
	}

	/**
	 * Builds a copy of the index path with every level except the terminal one, so the result
	 * points at the enclosing group rather than the question. A terminal index yields null, which
	 * ends the recursion.
	 */
	public FormIndex stepIndexOut(FormIndex index) {
		if (index.isTerminal()) {
			return null;
		} else {
			return new FormIndex(stepIndexOut(index.getNextLevel()), index);
		}
	}

	@Override
	protected void getAllBreakPageQuestions(FormEntryController formEntryController) {
		Log.i(t, "getAllBreakPageQuestions");
		FormEntryModel formEntryModel = formEntryController.getModel();
		FormIndex currentIdx = formEntryModel.getFormIndex();

		try {
			formEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			int event;
			mPageBreakList.clear();
			// The beginning-of-form index is always the first entry, so page N spans the indices
			// after entry N-1 up to and including entry N.
			mPageBreakList.add(formEntryModel.getFormIndex());
			formEntryController.stepToNextEvent();
			while((event = formEntryModel.getEvent()) != FormEntryController.EVENT_END_OF_FORM) {
				switch (event) {
				case FormEntryController.EVENT_GROUP:
					break;
				case FormEntryController.EVENT_QUESTION:
					// data type 17 marks a page break question
					if(formEntryModel.getQuestionPrompt(formEntryModel.getFormIndex()).getDataType() == 17){
						mPageBreakList.add(formEntryModel.getFormIndex());
						FormIndex nIdx = formEntryModel.getFormIndex();
						// A page break at local index 0 with no repeat instance is the very first
						// element of the form. Dropping the beginning-of-form entry keeps that
						// break from creating an empty first page.
						if( nIdx.getLocalIndex() == 0 && nIdx.getInstanceIndex() == -1 )
							mPageBreakList.remove(0);
					}
					break;
				case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
					break;
				case FormEntryController.EVENT_REPEAT:
					break;
				}
				formEntryController.stepToNextEvent();
			}
			// The end-of-form index closes the last page. With no page breaks the list holds two
			// entries, so one page; callers treat a size above 2 as "more than one page".
			mPageBreakList.add(FormIndex.createEndOfFormIndex());
		}
		catch( OutOfMemoryError e ) {
			Log.i(t, "getAllBreakPageQuestions OutOfMemoryError");
		}
		catch( StackOverflowError e ) {
			e.printStackTrace();
			Log.i(t, "getAllBreakPageQuestions StackOverflowError");
		}
		catch( Exception e ) {
			e.printStackTrace();
		}
		// Runs even after a caught error, so the controller is always restored to the index it
		// held before the scan. This matters because the scan moves the shared controller.
		formEntryController.jumpToIndex(currentIdx);

	}

	protected  String getGroupName(FormIndex idx){

		String groupName = "";
		try {
			TreeReference treeReference = mFormEntryModel.getForm().getChildInstanceRef(idx);

			if (treeReference != null) {
				// Resolves the reference against the template path, so every instance of a repeat
				// gets the same group name. Any failure leaves the name empty.
				TreeElement element = mFormEntryModel.getForm().getInstance().getTemplatePath(treeReference);
				groupName = element.getName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return groupName;

	}

	public Hashtable<String, float[]> getScoreSummary() {
		// The summary is computed on first use and then cached. showQuestionsInFullWidget
		// refreshes it when scored answers change.
		if( scoreSummary == null )
			scoreSummary = scoreAnswers();
		return scoreSummary;
	}

	Hashtable<String, float[]> scoreSummary;

	@Override
	public void showQuestionsInFullWidget() {
		printStackTrace( "showQuestionsInFullWidget" );
		com.renvorio.doforms.android.utilities.ElapseTime et = new com.renvorio.doforms.android.utilities.ElapseTime("showQuestionsInFullWidget");
		Log.i(t, "showQuestionsInFullWidget mCurrentPage: " + mCurrentPage);

		if(mFormEntryController == null){
			return;
		}
		try{
			ElapseTime et1 = new ElapseTime("showQuestionsInFullWidget refreshFacingsTables");
			int countChange=0;
			Vector<TreeElement> changes = new Vector<TreeElement>();
			if(CommonConsts.IMPROVED_SPEED_MODE_FLAG ) {
				countChange = mFormEntryModel.getForm().countElementChanged( mFormEntryModel.getForm().getInstance().getRoot(), changes);
				Log.i(t, "showQuestionsInFullWidgetNew countElementChanged AFT count:"+countChange+", changes.size:"+changes.size()+", mFormIndexQuestionViewList.size:"+mFormIndexQuestionViewList.size());
				refreshFacingsTablesNew_drf();
			}
			else {
				refreshFacingsTables();
			}

			et1.end();

			ElapseTime et2 = new ElapseTime("showQuestionsInFullWidget createRepeatSectionN");
			FormLoaderTask flt = new FormLoaderTask();
			flt.setFormLoaderListener( this );
			// Rebuilding with the count table refresh also copies default media files, so newly
			// created repeat instances get their default files.
			if (bNeedToRefreshVarCountTable) {
				flt.createRepeatSectionN(mFormEntryController, false, true, null);
				copyDefaultMediaFiles( mFormEntryModel.getForm(), true);
			} else {
				flt.createRepeatSectionN(mFormEntryController , false);
			}
			et2.end();

			TreeIndexElement treeElement = new TreeIndexElement("root");
			Hashtable<String, Boolean> newGroup = new Hashtable<String, Boolean>();

			FormIndex currentIdx = mFormEntryModel.getFormIndex();
			mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());

			FormIndex idx = mFormEntryModel.getFormIndex();

			// The break list is rebuilt on every redraw, because repeats created just above can
			// move page boundaries.
			mPageBreakList.clear();
			ElapseTime et3 = new ElapseTime("showQuestionsInFullWidget getAllBreakPageQuestions");
			if( CommonConsts.IMPROVED_SPEED_MODE_FLAG ) {
				getAllBreakPageQuestionsNew_drf( mFormEntryController );
			}
			else
				getAllBreakPageQuestions( mFormEntryController );
			et3.end();

			emptyGroupIdx = null;
			mNewRepeatIdx.clear();
			mAddNewViewList.clear();

			//
			// Collect the question for the full width view
			//
			ElapseTime et4 = new ElapseTime("showQuestionsInFullWidget collect question");
			TreeIndexElement childElement = treeElement;
			do{

				idx = mFormEntryModel.getForm().incrementIndex(idx);

				if( CommonConsts.IMPROVED_SPEED_MODE_FLAG == true ) {
					// In speed mode only indices strictly after the previous break and up to the
					// current break are collected. For example, with mCurrentPage 2, anything at
					// or before entry 1 is skipped and anything after entry 2 ends the loop.
					if( idx.compareTo(mPageBreakList.get(mCurrentPage-1)) <= 0 ) {
						continue;
					}
					else if( idx.compareTo(mPageBreakList.get(mCurrentPage)) > 0 ) {
						break;
					}
				}

				int eventIdx = -1;

				String groupName = getGroupName(idx);

				FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(idx);

				Boolean existingGroup = false;
				if( groupName != null && newGroup.get(groupName) != null)
				{
					existingGroup = newGroup.get(groupName).booleanValue();

				}

				eventIdx = mFormEntryModel.getEvent(idx);

				switch(eventIdx) {
				case FormEntryController.EVENT_BEGINNING_OF_FORM:
					break;
				case FormEntryController.EVENT_END_OF_FORM:
					break;
				case FormEntryController.EVENT_GROUP:
					break;
				case FormEntryController.EVENT_QUESTION:

					TreeIndexElement questionChild = new TreeIndexElement(fc.getLongText(), idx);
					if(!mFormEntryModel.getQuestionPrompt(idx).isHideInMobile())
						childElement.addChild(questionChild, true);

					break;
				case FormEntryController.EVENT_REPEAT:
					{
						TreeIndexElement newChildElement = null;
						// The first instance of a repeat creates the group node that holds all
						// instances. Later instances reuse the parent of the current node, which
						// is that group node.
						if( existingGroup == false)
						{
							newGroup.put(groupName, new Boolean(true));

							String groupLabel = groupName;
							newChildElement = new TreeIndexElement(idx.toString(), groupLabel);
							newChildElement.setTable( CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx) );
							newChildElement.setUseCheckList( CommonUtils.getInstance().isUseCheckList(mFormEntryModel, idx) || CommonUtils.getInstance().isLUFacings(mFormEntryModel,  idx));

							if( CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx) )
								newChildElement.setValue( idx );

							childElement.addChild(newChildElement, false);

							if( !CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx) )
								mNewRepeatIdx.put( newChildElement, getAddNewFormIndex(idx) );

						}
						else
						{
							newChildElement = childElement.getParent();
						}
						// Each instance becomes the new insertion point, so the questions that
						// follow nest under this instance until the repeat's prompt closes it.
						childElement = new TreeIndexElement( groupName, idx );
						newChildElement.addChild(childElement, true);
					}
					break;
				case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
					// Multiplicity 0 marks the prompt of a repeat with no instances yet. Only the
					// first relevant, non-table one on the current page is offered through the
					// "add new section" link.
					if (mFormEntryModel.canCreateModelIfNecessary(idx) && fc.getMultiplicity() == 0) {
						// remember the first relevant empty repeat on the current page
						if (idx.compareTo(mPageBreakList.get(mCurrentPage - 1)) > 0
								&& idx.compareTo(mPageBreakList.get(mCurrentPage)) <= 0 && emptyGroupIdx == null
								&& mFormEntryModel.isIndexRelevant(idx)
								&& !CommonUtils.getInstance().isTableGroup(mFormEntryModel, idx)) {
							emptyGroupIdx = idx;
						}
						Log.i(t, "showQuestionsInFullWidget canCreateModelIfNecessary true");
						if (!bPlaceHolder) {
							childElement.addChild(new TreeIndexElement(idx.toString(), groupName), false);
						} else {
							childElement.addChild(new TreeIndexElement(idx.toString(), groupName), false);
						}
					}
					else if (childElement != null && existingGroup) {
						// Leaving a repeat climbs from the instance node past the group node. If
						// the climb runs off the tree, insertion falls back to the root, and the
						// group is marked closed.
						childElement = childElement.getParent().getParent();
						if (childElement == null) {
							childElement = treeElement;
						}
						newGroup.put(groupName, new Boolean(false));
					}
					break;
				case FormEntryController.EVENT_REPEAT_JUNCTURE:
					break;
				default:
					break;
				}

			} while (idx.isInForm());
			et4.end();

			mFormEntryController.jumpToIndex(currentIdx);

			PaginationView listview = (PaginationView) findViewById(R.id.paginationview);
			if (mPageBreakList.size() > 2) {
				listview.setVisibility( View.VISIBLE );
				listview.setPageCount(mPageBreakList, mFormEntryModel);
				listview.setSelectedIndex( this.mCurrentPage );

				if( findViewById( R.id.paginationview_cont) != null )
					findViewById( R.id.paginationview_cont).setVisibility( View.VISIBLE );

				ScrollView sv = (ScrollView) findViewById(R.id.widget_full_view);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sv.getLayoutParams();
				params.addRule(RelativeLayout.ABOVE, R.id.form_view_footer_container);
				sv.setLayoutParams(params);

				PaginationView listvie1 = (PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview);
				listvie1.setVisibility( View.VISIBLE );
				listvie1.setPageCount(mPageBreakList, mFormEntryModel);
				listvie1.setSelectedIndex( this.mCurrentPage );

				if( mBottomMenuPopUpView.findViewById( R.id.paginationview_cont) != null )
					mBottomMenuPopUpView.findViewById( R.id.paginationview_cont).setVisibility( View.VISIBLE );
			}
			else {
				listview.setVisibility( View.GONE );
				if( findViewById( R.id.paginationview_cont) != null ) {
					findViewById( R.id.paginationview_cont).setVisibility( View.GONE );
					mBottomMenuPopUpView.findViewById( R.id.paginationview_cont).setVisibility( View.GONE );
				}

				ScrollView sv = (ScrollView) findViewById(R.id.widget_full_view);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sv.getLayoutParams();
				// addRule with no anchor clears the ABOVE rule, so the scroll view can extend over
				// the hidden footer.
				params.addRule(RelativeLayout.ABOVE);
				sv.setLayoutParams(params);

				PaginationView listvie1 = (PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview);
				listvie1.setVisibility( View.GONE );
				if( mBottomMenuPopUpView.findViewById( R.id.paginationview_cont) != null )
					mBottomMenuPopUpView.findViewById( R.id.paginationview_cont).setVisibility( View.GONE );
			}

			if( findViewById(R.id.page_menu) != null ) {
				if (mPageBreakList.size() > 2) {
					findViewById(R.id.page_menu).setVisibility( View.VISIBLE );
				}
				else {
					findViewById(R.id.page_menu).setVisibility( View.GONE );
				}
			}

			if( CommonConsts.IMPROVED_SPEED_MODE_FLAG ) {
				int countChange2 = this.countScoreQuestionChanged_drf(mFormEntryModel.getForm().getInstance().getRoot(), changes);
				Log.i(t, "showQuestionsInFullWidget countScore:"+countChange2);
				if (countChange2 > 0) {
					scoreSummary = scoreAnswers();
				}
			}
			else
				scoreSummary = scoreAnswers();

			refreshControllingMenuButton(findViewById(android.R.id.content), (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container));
			View contentView = mBottomMenuPopUpView;
			refreshControllingMenuButton(contentView, (FormEntryBottomMenu) contentView.findViewById(R.id.bottom_menu_container_popup));

			printTree(treeElement, 0, null);

			LinearLayout fullWidgetLL = (LinearLayout) findViewById(R.id.full_widget_container);

			boolean bShowTodoList = false;

			if (emptyGroupIdx != null) {
				// shown unless a visible view comes before the empty repeat's question view
				bShowTodoList = true;
				int ii = 0;
				while (ii < fullWidgetLL.getChildCount()) {
					View view = fullWidgetLL.getChildAt(ii);
					if( view instanceof TabletQuesionView ) {
						TabletQuesionView v = (TabletQuesionView) view;
						FormIndex fi2 = v.getFormIndex();
						if (fi2.compareTo(emptyGroupIdx) >= 0) {
							break;
						}
					}
					if( view.getVisibility() != View.VISIBLE ) {
						ii++;
						continue;
					}
					bShowTodoList = false;
					break;

				}
			}


			if( bShowTodoList ) {
				FormEntryCaption fc = mFormEntryModel.getCaptionPrompt(emptyGroupIdx);
				findViewById(R.id.add_new_sectione_container  ).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.add_new_section )).setText(this.getString( R.string.add_new_section, fc.getLongText()) );
				((TextView) findViewById(R.id.add_new_section )).setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adding an instance changes the form, so the view is stepped and fully
						// rebuilt.
						mFormEntryController.newRepeat(emptyGroupIdx);

						copyDefaultMediaFiles( mFormEntryModel.getForm(), true);

						showNextView();
						showQuestionsInFullWidget();
					}            		
				});

			}
			else  {
				findViewById(R.id.add_new_sectione_container  ).setVisibility(View.GONE);
			}

			LinearLayout scoreLL = (LinearLayout) findViewById(R.id.score_view_container);
			scoreLL.removeView( scoreView );
			if( CommonConsts.IMPROVED_SPEED_MODE_FLAG ) {
				// In speed mode scoreSummary may stay null when no scored answers changed and none
				// were computed before. In that case the previous scoreView is kept.
				if( scoreSummary != null )
					scoreView = createScoreView( scoreSummary );
			}
			else
				scoreView = createScoreView( scoreSummary );

			if( scoreView != null ) {
				int rightwidth = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
				int width2 = getWindowManager().getDefaultDisplay().getWidth();
				// The width is the display width minus the container's left and right padding. For
				// example, 1280 minus 16 and 16 gives 1248.
				width2 = (width2-rightwidth);

				LinearLayout.LayoutParams  parm = new LinearLayout.LayoutParams( width2, -2 );

				// The score view is attached only on the last page.
				if( mCurrentPage == this.mPageBreakList.size() -1 ) {
					scoreLL.addView(scoreView, parm);
				}

			}
			bPlaceHolder = true;

			Log.i(t, "showQuestionsInFullWidget total of view: " + fullWidgetLL.getChildCount());
			Log.i(t, "showQuestionsInFullWidget current index: " + currentIdx);
			mElp_drf.end();
			mElp_drf = new com.renvorio.doforms.android.utilities.ElapseTime("showQuestionsInFullWidget XX");

			// Restores the controller position again, because the scoring and view-building steps
			// above may have moved it.
			mFormEntryController.jumpToIndex(currentIdx);

		}
		catch( java.lang.OutOfMemoryError e ) {
			bIsFlipping = false;
			e.printStackTrace();
		}
		catch( java.lang.StackOverflowError e ) {
			bIsFlipping = false;
			e.printStackTrace();
		}
		catch( Exception e ) {
			bIsFlipping = false;
			e.printStackTrace();
		}

		//Hide loading progress bar
		findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);
		removeViewIfNotOnPage();
		collectFVQuestionWidgetByFormIndex();
		et.end();

	}

	View scoreView;
	protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();
	protected Hashtable<FormIndex, TabletRepeatQuesionView> mAddNewViewList = new Hashtable<FormIndex, TabletRepeatQuesionView>();
	protected Hashtable<TreeIndexElement, FormIndex> mNewRepeatIdx = new Hashtable<TreeIndexElement, FormIndex>();
	FormIndex emptyGroupIdx;
	protected boolean bPlaceHolder = false;

	boolean bIsFlipping = false;

	protected View mBottomMenuPopUpView;

	com.renvorio.doforms.android.utilities.ElapseTime mElp_drf;

	public GestureDetector mGestureDetector2;

	protected void showPage(AnimationType type) {
		showPage( type, true );
	}

}
