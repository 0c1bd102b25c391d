/*
 * Renders the current page of a form on the tablet full-widget screen, and recomputes the form's
 * page breaks, when CommonConsts.IMPROVED_SPEED_MODE_FLAG is set; otherwise it defers to the
 * superclass. showQuestionsInFullWidgetNew drives the flow. It refreshes store-dependent repeats,
 * creates repeat sections and gathers changed elements into mTreeElementChanged. It then rebuilds
 * mPageBreakList through getAllBreakPageQuestionsNew, applies page-break visibility with
 * setVisibleQuestionInPage, and builds a TreeIndexElement tree for page mCurrentPage with
 * collectTreeView. Last it updates scores, pagination, menus and the add-section button. Each form
 * walk moves the shared controller and jumps back to the saved index afterwards, so these steps
 * can run one after another.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ElapseTime;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.powereqmobile.android.R;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.tasks.FormLoaderTask;

/**
 * Each override checks the speed-mode flag and either runs the new path in this class or calls the
 * superclass version.
 */
public class FormEntryHSActivity extends FormEntryTabletActivity {
	private static final String logTag = "FormEntryHSActivity";

	/**
	 * Holds the changed-element count from the previous render. A different count on the next
	 * render forces the page-break list and page tree to be rebuilt.
	 */
	int mCountQuestion = 0;
	
	/**
	 * Caches the page tree built by the last collectTreeView run. It is reused when a render skips
	 * the rebuild.
	 */
	TreeIndexElement mTreeView;
	
	/**
	 * Counts the elements that have a non-null category and appear in changes, recursing
	 * depth-first from element; a null element yields 0. Once an element is counted, its children
	 * are not visited. An element with a category that is not in changes is still searched below.
	 * Example: a root whose first child has a category and is in changes, and whose second child
	 * has one such grandchild, gives 2.
	 */
	public int countScoreQuestionChanged(TreeElement element, Vector<TreeElement> changes) {
		int ret = 0;
		if(element != null) {
			if(element.category != null && changes.contains(element))
				ret++;
			else {
				for(int i = 0; i < element.getNumChildren(); i++)
					ret += countScoreQuestionChanged(element.getChildAt(i), changes);
			}
		}
		return ret;
	}
	
	/**
	 * Recurses into every child that has children and adds up their results. Repeatable children
	 * are where the local bookkeeping on name, repeat count and limit happens.
	 */
	public int countNewRepeatQuestion(TreeElement element) {
		int ret = 0;
		if(element != null) {
			int calCount = 0;
			int repCount = 0;
			String prevName = "";
			for(int i = 0; i < element.getNumChildren(); i++) {
				TreeElement te = element.getChildAt(i);
				if(te.getNumChildren() > 0)
					ret += countNewRepeatQuestion(te);
				if(te.repeatable) {
					// Expects each repeatable child to have a child named repeat_count whose
					// answer value is a Long. That value becomes the limit compared against the
					// run count.
					IAnswerData iad = te.getChildrenWithName("repeat_count").get(0).getValue();
					if(iad != null) {
						calCount = ((Long)iad.getValue()).intValue();
					}
					Log.i("", "countNewRepeatQuestion: " + te.getName() + ", getMult:" + te.getMult() + ", repeatLimit:" + calCount);
					if(prevName.equals(te.getName()))
						repCount++;
					else {
						if(prevName.equals("") || calCount <= repCount - 1) {
							repCount = 0;
							calCount = 0;						
						} else {
							Log.i("", "countNewRepeatQuestion: , repeatCount:" + repCount + ", repeatLimit:" + calCount);
							ret++;
							repCount = 0;
							calCount = 0;						
						}
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	public void showQuestionsInFullWidget() {
		// Times the whole render. The flag value is part of the label, so the two paths can be
		// told apart in the timing log.
		ElapseTime mElapseTime = new ElapseTime("showQuestionsInFullWidgetNew IMPROVED_SPEED_MODE_FLAG:" + CommonConsts.IMPROVED_SPEED_MODE_FLAG);
		mElapseTime.start();
		if(CommonConsts.IMPROVED_SPEED_MODE_FLAG) {
			showQuestionsInFullWidgetNew();
			// When printing, elements under full_widget_container that are not meant for print are
			// hidden after the page is built.
			if(CommonUtils.getInstance().isPrinting(this)) {
				hideNoPrintView((ViewGroup) findViewById(R.id.full_widget_container), "full_widget_container");
			}
		} else
			super.showQuestionsInFullWidget();
		mElapseTime.end();
	}

	/**
	 * Returns without rendering while a save is in progress or before the controller exists. Any
	 * Throwable caught below resets bIsFlipping, and the view may then be left partly updated.
	 */
	protected void showQuestionsInFullWidgetNew() {
		printStackTrace("showQuestionsInFullWidgetNew");
		Log.i(logTag, "showQuestionsInFullWidgetNew mCurrentPage: " + mCurrentPage);
		if(bSaving) {
			Log.i(logTag, "showQuestionsInFullWidgetNew return due to bSaving=true");
			return;
		}		
		if(mFormEntryController == null) {
			printStackTrace("showQuestionsInFullWidgetNew");
			Log.i(logTag, "showQuestionsInFullWidgetNew return due to mFormEntryController=null");
			return;
		}
		
		try {
			// Collects the changed TreeElements. The same vector is passed to countElementChanged
			// before and after repeat creation, and then used for scoring.
			Vector changes = new Vector();
			
		// This log statement also makes the first countElementChanged call with changes. Removing
		// it would drop that call, not just the log output.
		Log.i(logTag, "showQuestionsInFullWidgetNew countElementChanged BEF count:" + mFormEntryModel.getForm().countElementChanged(mFormEntryModel.getForm().getInstance().getRoot(), changes) + ", changes.size:" + changes.size());
		CommonUtils.getInstance().mElapseTime.start("showQuestionsInFullWidgetNew 1 facing-create repeat");
			// Facings, PriceData
			refreshFacingsTablesNew();
			// End Facings
			
			FormLoaderTask mFormLoaderTask = new FormLoaderTask();
		    mFormLoaderTask.setFormLoaderListener(this);
		    // When the variable-count table needs refreshing, the four-argument
		    // createRepeatSectionN is used and default media files are copied into the form.
		    // Otherwise the two-argument form runs.
		    if (bNeedToRefreshVarCountTable) {
		    	// Facing, PriceData
			    mFormLoaderTask.createRepeatSectionN(mFormEntryController, false, true, null);
			    this.copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
			    // End Facings			    	
		    } else
		    	mFormLoaderTask.createRepeatSectionN(mFormEntryController, false);
		    CommonUtils.getInstance().mElapseTime.end();
		    
		    // This count after repeat creation is compared with mCountQuestion below and then
		    // stored there for the next render.
		    int count = mFormEntryModel.getForm().countElementChanged(mFormEntryModel.getForm().getInstance().getRoot(), changes);
		    Log.i(logTag, "showQuestionsInFullWidgetNew countElementChanged AFT count:" + count + ", changes.size:" + changes.size() + ", bRefreshAudit:" + bRefreshAudit + ", bRefreshChecklist:" + bRefreshChecklist + ", mFormIndexQuestionViewList.size:" + mFormIndexQuestionViewList.size());
		    
	    	// Merges each changed element's reference into mTreeElementChanged, skipping
	    	// references already present. isPageBreakListChanged reads this set to decide whether
	    	// page breaks must be recomputed.
	    	Iterator<TreeElement> ee = changes.iterator();
	    	while(ee.hasNext()) {
	    		TreeElement t = ee.next();
	    		if(!mTreeElementChanged.contains(t.getRef())) {
	    			mTreeElementChanged.add(t.getRef());
	    			Log.i(logTag, "showQuestionsInFullWidgetNew mTreeElementChanged.add:" + t.getRef());
	    		}
	    	}
		    mFormEntryModel.getForm().clearTriggger(mFormEntryModel.getForm().getInstance().getRoot());
		    
			// Defaults to the cached tree, so the skip branch below still has a tree to print.
			TreeIndexElement mTreeElement = mTreeView;
			
			// Saves the controller position. The page-break, visibility and tree walks all move
			// the controller, and jumpToIndex near the end restores this position.
			FormIndex nextIndex = mFormEntryModel.getFormIndex();
			
		    // Rebuilds the page breaks and the tree when the change count moved, when an audit or
		    // checklist refresh is pending, or when no question, repeat or fixed-table views exist
		    // yet. Example: a previous count of 3, a new count of 3, both flags false and views
		    // present means the rebuild is skipped.
		    if(mCountQuestion != count || bRefreshAudit || bRefreshChecklist || (mFormIndexQuestionViewList.size() == 0 && mRepeatViewList.size() == 0 && mFixedTableViewList.size() == 0)) {
			CommonUtils.getInstance().mElapseTime.start("showQuestionsInFullWidgetNew 2");
				// Get all PAGE BREAK
		    	mPageBreakList.clear();
		    	getAllBreakPageQuestionsNew(mFormEntryController);
			CommonUtils.getInstance().mElapseTime.end();
				
			CommonUtils.getInstance().mElapseTime.start("showQuestionsInFullWidgetNew 3 collectTreeView");
				// Builds a fresh tree under a node named root and caches it in mTreeView for later
				// renders.
				mTreeElement = new TreeIndexElement("root");
				collectTreeView(mTreeElement);
				mTreeView = mTreeElement;
			CommonUtils.getInstance().mElapseTime.end();
			} else {
				//Skip update treeview
				Log.i(logTag, "showQuestionsInFullWidgetNew showQuestionsInFullWidgetNew 2-3 SKIPPED " + " mCountQuestion:" + mCountQuestion + ", mFormIndexQuestionViewList.size:" + mFormIndexQuestionViewList.size());
				// The list is not cleared here, so getAllBreakPageQuestionsNew recomputes only
				// when memory is low or a page-break-related element changed.
				getAllBreakPageQuestionsNew(mFormEntryController);
			}
		    
		    // Runs after the page breaks are settled, because it spreads each page break's
		    // visibility to the questions that follow it.
		    setVisibleQuestionInPage(mFormEntryController);
		    
			// Save Score
			mCountQuestion = count;
			CommonUtils.getInstance().mElapseTime.start("showQuestionsInFullWidgetNew 4 create score data");
			// The score summary is recomputed only when at least one changed element has a
			// category. The same count later decides whether the score view is rebuilt.
			count = countScoreQuestionChanged(mFormEntryModel.getForm().getInstance().getRoot(), changes);
			Log.i(logTag, "showQuestionsInFullWidget countScore:" + count);
			if(count > 0) {
				scoreSummary = scoreAnswers();
			}
			CommonUtils.getInstance().mElapseTime.end();
			
		    CommonUtils.getInstance().mElapseTime.start("showQuestionsInFullWidgetNew 5 print tree view");
		    printTree(mTreeElement, 0, null);
			CommonUtils.getInstance().mElapseTime.end();
			
			CommonUtils.getInstance().mElapseTime.start("showQuestionsInFullWidget 6");
	    	// Refresh summary-related views			
			View dummyView = this.findViewById(android.R.id.content);
			// Refreshes the controlling buttons in both the screen's bottom menu and the pop-up
			// bottom menu.
			FormEntryBottomMenu bm = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
	    	this.refreshControllingMenuButton(dummyView, bm);
	    	this.refreshControllingMenuButton(mBottomMenuPopUpView, (FormEntryBottomMenu) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_container_popup));
	    	
			PaginationView pv = (PaginationView) findViewById(R.id.paginationview);
			// The list holds the start of page 1, one entry per later page and the end-of-form
			// index, so it has one more entry than there are pages. Example: begin, one break and
			// end give 3 entries and 2 pages, which shows pagination; begin and end alone give 2
			// entries and 1 page, which hides it.
			if(mPageBreakList.size() > 2) {
				pv.setVisibility(View.VISIBLE);
				pv.setPageCount(mPageBreakList, mFormEntryModel);
				pv.setSelectedIndex(mCurrentPage);
				if(findViewById(R.id.paginationview_cont) != null)
					findViewById(R.id.paginationview_cont).setVisibility(View.VISIBLE);
				ScrollView sv = (ScrollView) findViewById(R.id.widget_full_view);
				RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) sv.getLayoutParams());
				lp.addRule(RelativeLayout.ABOVE);
				sv.setLayoutParams(lp);
				
				PaginationView ppv = (PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview);
				ppv.setVisibility(View.VISIBLE);
				ppv.setPageCount(mPageBreakList, mFormEntryModel);
				ppv.setSelectedIndex(mCurrentPage);
				if(mBottomMenuPopUpView.findViewById(R.id.paginationview_cont) != null)
					mBottomMenuPopUpView.findViewById(R.id.paginationview_cont).setVisibility(View.VISIBLE);
			} else {
				pv.setVisibility(View.GONE);
				if(findViewById(R.id.paginationview_cont) != null) {
					findViewById(R.id.paginationview_cont).setVisibility(View.GONE);
					mBottomMenuPopUpView.findViewById(R.id.paginationview_cont).setVisibility(View.GONE);
				}
				ScrollView sv = (ScrollView) findViewById(R.id.widget_full_view);
				RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) sv.getLayoutParams());
				lp.addRule(RelativeLayout.ABOVE);
				sv.setLayoutParams(lp);
				((PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview)).setVisibility(View.GONE);
				if(mBottomMenuPopUpView.findViewById(R.id.paginationview_cont) != null)
					mBottomMenuPopUpView.findViewById(R.id.paginationview_cont).setVisibility(View.GONE);

			}
			
			// The page menu appears only for multi-page forms, and only when CommonUtils does not
			// ask for the page option to be removed.
			if(findViewById(R.id.page_menu) != null) {
				if(mPageBreakList.size() > 2 && !CommonUtils.getInstance().isRemovePageOptionFromMenu(this))
					findViewById(R.id.page_menu).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.page_menu).setVisibility(View.GONE);
				// For this account type, the save-and-exit button sits left of the page menu with
				// a 10dp margin, converted to pixels, when the page menu is shown. Otherwise that
				// rule is dropped by passing 0 and the button aligns to the parent's right edge.
				if(CommonUtils.getInstance().isBayadaAccount(this)) {
					Button rcb = (Button) findViewById(R.id.bayada_save_exit);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rcb.getLayoutParams();
					if(mPageBreakList.size() > 2 && !CommonUtils.getInstance().isRemovePageOptionFromMenu(this)) {
						lp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
						lp.addRule(RelativeLayout.LEFT_OF, R.id.page_menu);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					} else {
						lp.rightMargin = 0;
						lp.addRule(RelativeLayout.LEFT_OF);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				}
			}
			// Refresh Repeat-buttons, section-header-label, page number label...
			LinearLayout mFullWidgetContainer = (LinearLayout) findViewById(R.id.full_widget_container);
			// emptyGroupIdx is the first relevant, non-table repeat prompt on this page with no
			// instances, set by collectTreeView. The scan goes through the container children in
			// order. It stops at the first question view at or after that prompt and keeps the
			// flag true. It stops at any earlier visible view and sets the flag false. An empty
			// container leaves the flag true.
			if(emptyGroupIdx != null) {
				boolean lastRepeatView = true;
				for(int n = 0; n < mFullWidgetContainer.getChildCount(); n++) {
					View assumedView = mFullWidgetContainer.getChildAt(n);
					if(assumedView instanceof TabletQuesionView
							&& ((TabletQuesionView) assumedView).getFormIndex().compareTo(emptyGroupIdx) >= 0) {
						break;
					} else if(assumedView.getVisibility() == View.VISIBLE) {
						lastRepeatView = false;
						break;
					}
				}
				if(lastRepeatView) {
					final FormEntryCaption fec = mFormEntryModel.getCaptionPrompt(emptyGroupIdx);
					findViewById(R.id.add_new_sectione_container).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.add_new_section)).setText(getString(R.string.add_new_section, fec.getLongText()));
					((TextView) findViewById(R.id.add_new_section)).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The listener reads the emptyGroupIdx field when clicked, not when it
							// is registered. It creates the repeat instance, copies default media
							// into it, advances the view and re-renders the page.
							FormEntryActivity.mFormEntryController.newRepeat(emptyGroupIdx);
							copyDefaultMediaFiles(mFormEntryModel.getForm(), true);
							showNextView();
							showQuestionsInFullWidget();
						}
					});
				} else
					findViewById(R.id.add_new_sectione_container).setVisibility(View.GONE);
			} else
				findViewById(R.id.add_new_sectione_container).setVisibility(View.GONE);
			// The old score view is removed on every page, but the rebuilt view is added only on
			// the last page, where mCurrentPage equals size - 1. Its width is the display width
			// minus the container's left and right padding.
			if(count > 0) {
				LinearLayout mScoreContainer = (LinearLayout) findViewById(R.id.score_view_container);
				mScoreContainer.removeView(scoreView);
				scoreView = createScoreView(scoreSummary);
				if(scoreView != null) {
					int paddingWidth = ((int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right));
					int displayWidth = this.getWindowManager().getDefaultDisplay().getWidth()-paddingWidth;
					LinearLayout.LayoutParams vLayoutParam = new LinearLayout.LayoutParams(displayWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
					if(mCurrentPage == mPageBreakList.size() - 1)
						mScoreContainer.addView(scoreView, vLayoutParam);
				}
			}
			
			findViewById(R.id.flip_progress_bar).setVisibility(View.GONE);			
		    
			removeViewIfNotOnPage();
			collectFVQuestionWidgetByFormIndex();
			redrawBorderAboveBelow(mFullWidgetContainer, 0);
			bPlaceHolder = true;
			
			Log.i(logTag, "showQuestionsInFullWidgetNew total of view: " + mFullWidgetContainer.getChildCount() + ", current index: " + nextIndex + ", ref:" + nextIndex.getReference());
			// Returns the controller to the position saved before the page walks.
			mFormEntryController.jumpToIndex(nextIndex);
			CommonUtils.getInstance().mElapseTime.end();
			
		    // While printing, a PRINTING text view is appended after the page content.
		    if(mPrintStatus == PrintStatus.PRINTING) {
			    TextView mCanvas = new TextView(this);
			    mCanvas.setText("PRINTING");
			    mFullWidgetContainer.addView(mCanvas);
			    return;
		    }
		} catch (OutOfMemoryError e) {
			bIsFlipping = false;
			e.printStackTrace();
		} catch (StackOverflowError e) {
			bIsFlipping = false;
			e.printStackTrace();
		} catch (Exception e) {
			bIsFlipping = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * These fields carry state across calls of the anonymous IncrementCondition in
	 * setVisibleQuestionInPage. The inner class cannot assign to local variables of the enclosing
	 * method.
	 */
	boolean isVisiblePage;
	boolean isInPage;
	/**
	 * Builds the tree of elements on page mCurrentPage, which covers indexes after
	 * mPageBreakList[mCurrentPage - 1] up to and including mPageBreakList[mCurrentPage].
	 * mCurrentPage must be at least 1 and less than the list size. groupSkip maps a repeat group
	 * name to true while its header is open, so later instances attach under the same header.
	 */
	void collectTreeView(TreeIndexElement element) {
		Hashtable<String, Boolean> groupSkip = new Hashtable<String, Boolean>();		
		
		// Resets the outputs of this build: the empty-repeat prompt, the add-new indexes per
		// repeat header, and the add-new view list.
		emptyGroupIdx = null;
		mNewRepeatIdx.clear();
		mAddNewViewList.clear();
		
		// 31: zebra print action
		if(mPrintStatus == PrintStatus.PRINTING && mFepForPrinting.getAction() == 31) {
			element.addChild(new TreeIndexElement(mFepForPrinting.getLongText(), mFepForPrinting.getIndex()), true);
			Log.i(logTag, "collectTreeView ACTION_ZEBRA_PRINT fi:" + mFepForPrinting.getIndex().getReference());
			return;
		}
		
		FormIndex mCurrentFormIndex = mFormEntryModel.getFormIndex();
		// Starts at the previous page break; the original index is restored when the walk ends.
		mFormEntryController.jumpToIndex(mPageBreakList.get(mCurrentPage - 1));
		TreeIndexElement mTreeIndex = element;
		FormIndex fi = mFormEntryModel.getFormIndex();
		Log.i(logTag, "collectTreeView fi:" + fi.getReference());
		int impCounter = 0;
		// The index is incremented before it is checked, so the page-start element itself is never
		// added. Indexes at or before the start are skipped, and the first index past the page end
		// stops the walk.
		do {
			fi = mFormEntryModel.getForm().incrementIndex(fi);
			
			if(fi.compareTo(mPageBreakList.get(mCurrentPage - 1)) <= 0) {
				Log.i(logTag, "collectTreeView question is in previous current page: CONTINUE - " + fi.getReference());
				continue;
			}
			if(fi.compareTo(mPageBreakList.get(mCurrentPage)) > 0) {
				Log.i(logTag, "collectTreeView question is behind current page: BREAK");
				break;
			}
			
			String groupName = getGroupName(fi);
			
			FormEntryCaption fec = mFormEntryModel.getCaptionPrompt(fi);
			boolean isRepeat = false;
			// isRepeat is true when a header for this group name is already open, meaning fi
			// belongs to a later instance or to the prompt that follows the last instance.
			if(groupName != null && groupSkip.get(groupName) != null) {
				boolean isSkip = groupSkip.get(groupName).booleanValue();
				if(isSkip)
					isRepeat = true;
			} 
			
			switch(mFormEntryModel.getEvent(fi)) {
				// For a creatable repeat with zero instances, the first relevant, non-table one on
				// this page becomes emptyGroupIdx, and a node carrying the group index is added.
				// Otherwise, at the prompt after an open repeat's last instance, the current node
				// moves from the instance node past its header to the header's parent, and the
				// group is marked closed.
				case FormEntryController.EVENT_PROMPT_NEW_REPEAT:
					if(mFormEntryModel.canCreateModelIfNecessary(fi) && fec.getMultiplicity() == 0) {
						if(fi.compareTo(mPageBreakList.get(mCurrentPage - 1)) > 0
								&& fi.compareTo(mPageBreakList.get(mCurrentPage)) <= 0
								&& emptyGroupIdx == null && mFormEntryModel.isIndexRelevant(fi) && !CommonUtils.getInstance().isTableGroup(mFormEntryModel, fi)) {
							emptyGroupIdx = fi;
						}
						Log.i(logTag, "collectTreeView canCreateModelIfNecessary true");
						if(!bPlaceHolder) {
							TreeIndexElement newTree = new TreeIndexElement(fi.toString(), groupName);
							newTree.setGroupIndex(fi);
							mTreeIndex.addChild(newTree, false);
						} else {
							TreeIndexElement newTree = new TreeIndexElement(fi.toString(), groupName);
							newTree.setGroupIndex(fi);
							mTreeIndex.addChild(newTree, false);
						}
					} else if(mTreeIndex != null && isRepeat) {
						 // Example: with two instances of a group, the current node is the second
						 // instance node; its parent is the header, and the header's parent is
						 // where the walk continues. If there is no such ancestor, the walk falls
						 // back to the root.
						 mTreeIndex = mTreeIndex.getParent().getParent();
						 if(mTreeIndex == null)
							 mTreeIndex = element;
						 groupSkip.put(groupName, new Boolean(false));
					}						
					break;
				// The first instance of a group creates a header carrying the table and checklist
				// flags. Table groups store fi as the header's value, and non-table groups record
				// the add-new index in mNewRepeatIdx. Later instances find the header as the
				// parent of the current node. Each instance gets its own node, which becomes the
				// parent for the questions that follow.
				case FormEntryController.EVENT_REPEAT:
					TreeIndexElement repeat_header;
					if(!isRepeat) {
						groupSkip.put(groupName, new Boolean(true));
						repeat_header = new TreeIndexElement(fi.toString(), groupName);
						// The table flag is left unset while zebra printing.
						if(!CommonUtils.getInstance().isZebraPrinting(this))
							repeat_header.setTable(CommonUtils.getInstance().isTableGroup(mFormEntryModel, fi));
						repeat_header.setUseCheckList(CommonUtils.getInstance().isUseCheckList(mFormEntryModel, fi)||CommonUtils.getInstance().isLUFacings(mFormEntryModel, fi));
						
						if(CommonUtils.getInstance().isTableGroup(mFormEntryModel, fi)) {
							repeat_header.setValue(fi);
						}
						mTreeIndex.addChild(repeat_header, false);
						if(!CommonUtils.getInstance().isTableGroup(mFormEntryModel, fi)) 
							mNewRepeatIdx.put(repeat_header, getAddNewFormIndex(fi));
						repeat_header.setGroupIndex(fi);
					} else
						repeat_header = mTreeIndex.getParent();
					TreeIndexElement repeat_group = new TreeIndexElement(groupName, fi);
					repeat_header.addChild(repeat_group, true);
					repeat_group.setGroupIndex(fi);
					mTreeIndex = repeat_group;
					break;
				// Questions marked hidden on mobile are left out of the tree. impCounter counts
				// the added questions for the log only.
				case FormEntryController.EVENT_QUESTION:
					TreeIndexElement mNoteTree = new TreeIndexElement(fec.getLongText(), fi);
					if(!mFormEntryModel.getQuestionPrompt(fi).isHideInMobile()) {
						mTreeIndex.addChild(mNoteTree, true);
						impCounter++;
					}	
					break;
			}
		} while(fi.isInForm());
		Log.i(logTag, "collectTreeView count = " + impCounter);
		mFormEntryController.jumpToIndex(mCurrentFormIndex);
	}
	
	@Override
	protected void getAllBreakPageQuestions(final FormEntryController fc) {
		if(CommonConsts.IMPROVED_SPEED_MODE_FLAG) 
			getAllBreakPageQuestionsNew(fc);
		else
			super.getAllBreakPageQuestions(fc);
	}	
	
	/**
	 * Returns the share of the maximum heap not yet used, in whole megabytes and integer percent.
	 * Example: a 256 MB maximum with 160 MB used gives (256 - 160) * 100 / 256 = 37. The total
	 * heap size is only logged.
	 */
	private long getFreeMemInPercent() {
		Runtime info = Runtime.getRuntime();
		long maxHeapSizeInMB = info.maxMemory() / 1048576L;
		long totalMemInMB = info.totalMemory() / 1048576L;
		long usedMemInMB = (info.totalMemory() - info.freeMemory()) / 1048576L;
		long ret = (maxHeapSizeInMB - usedMemInMB) * 100L / maxHeapSizeInMB;
		Log.i(logTag, "getFreeMemInPercent maxHeapSizeInMB:" + maxHeapSizeInMB + ", totalMemory:" + totalMemInMB + ", usedMemInMB:" + usedMemInMB + ", ret:" + ret + "%");
		return ret;
	}
	
	/**
	 * An empty list counts as changed. Otherwise it reports a change when any break after the
	 * first entry is among the changed references. Failing that, it reports a change when any
	 * changed element has the data type the code marks as a page break.
	 */
	boolean isPageBreakListChanged() {
		if(mPageBreakList != null && mPageBreakList.size() == 0) {
			return true;
		} else {
			boolean rel = false;
			for(int i = 1; i < mPageBreakList.size(); i++) {
				FormIndex fic = mPageBreakList.get(i);
				if((rel = mTreeElementChanged.contains(fic.getReference())) == true) {
					Log.i(logTag, "isPageBreakListChanged rel=false at:" + fic.getReference());
					break;
				}
			}
			if(!rel) {
				for(TreeReference ttr : mTreeElementChanged) {
					TreeElement te = mFormEntryModel.getForm().getInstance().resolveReference(ttr);
					if(te.dataType == 17) { // page break
						rel = true;
						Log.i(logTag, "isPageBreakListChanged rel=true at:" + ttr);
						break;
					}
				}
			}
			return rel;
		}
	}
	
	/**
	 * Set to true by the first-page check in getAllBreakPageQuestionsNew when a non-hidden element
	 * comes before the first page break.
	 */
	boolean hasQuestionInPage = false;
	/**
	 * Counts elements since the last break, shared between the walk conditions and the loop in
	 * getAllBreakPageQuestionsNew. 400 is the point at which an extra break is added under low
	 * memory.
	 */
	int mCountPB = 0;
	/**
	 * These three vectors are overwritten by each call of the condition in checkMem and read by
	 * RawFormIndex.getFormIndex.
	 */
	Vector mIndexesPB = new Vector();
	Vector mMultiplicitiesPB = new Vector();
	Vector mElementsPB = new Vector();
	/**
	 * Recomputes mPageBreakList only when free heap is below 20% or isPageBreakListChanged reports
	 * a change; otherwise it returns before moving the controller. The list starts with the
	 * beginning-of-form index, gains relevant page-break questions plus, under low memory, extra
	 * breaks about every 400 elements, and ends with the end-of-form index.
	 */
	protected void getAllBreakPageQuestionsNew(FormEntryController fec) {
		ElapseTime et = new ElapseTime("getAllBreakPageQuestionsNew");
		FormEntryModel fm = fec.getModel();
		FormIndex mCurrentIndex = fm.getFormIndex();
		mCountPB = 0;
		
		boolean ADD_SUB_BREAK = false;
		if(getFreeMemInPercent() < 20)
			ADD_SUB_BREAK = true;
		Log.i(logTag, "getAllBreakPageQuestionsNew ADD_SUB_BREAK:" + ADD_SUB_BREAK);

		try {
		if(ADD_SUB_BREAK || isPageBreakListChanged()) { // Reload if any page-break element change
			fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			mPageBreakList.clear();
			mPageBreakList.add(fm.getFormIndex());
			final boolean addSubBreak = ADD_SUB_BREAK;
			// Passes for a non-group element only at top level or under low memory. Irrelevant,
			// invisible or mobile-hidden elements fail, and page-break elements pass. Under low
			// memory, other elements raise mCountPB and pass at 400. Under low memory, repeat
			// groups also raise the count but pass only when they or their parent have the
			// table-group type.
			FormDef.IncrementCondition mPageBreakCondition = new FormDef.IncrementCondition() {

				@Override
				public boolean passed(Vector indexes, Vector multiplicities,
						Vector elements, FormDef fd) {
					int size = indexes.size() - 1;
					if (size != -1 && !(elements.elementAt(size) instanceof GroupDef)) {
						if(addSubBreak || indexes.size() <= 1) {
							TreeReference mItemTreeReference = fd.getChildInstanceRef(elements, multiplicities);
							TreeElement mItemTreeElement = fd.getInstance().resolveReference(mItemTreeReference);

							if(mItemTreeElement != null) {
								if(mItemTreeElement.getRef() != null && (!mItemTreeElement.isRelevant() || !mItemTreeElement.isVisible() || mItemTreeElement.hideInMobile == true)) {
									return false;
								} 
								if(mItemTreeElement != null && mItemTreeElement.dataType == 17) { // page break
									return true;
								} else if(addSubBreak) {
									mCountPB++;
									if(mCountPB >= 400)
										return true;
								}
							} 
						}
					} else if(addSubBreak) {
						if(size >= 0) {
							GroupDef gd = (GroupDef) elements.elementAt(size); 
							if(gd.getRepeat()) {
								TreeReference mItemTreeReference = fd.getChildInstanceRef(elements, multiplicities);
								TreeElement mItemTreeElement = fd.getInstance().resolveReference(mItemTreeReference);

								if(mItemTreeElement != null) {
									mCountPB++;
									// 18: table group
									boolean isGroup = mItemTreeElement.dataType == 18 || mItemTreeElement.getParent().dataType == 18;
									if(mCountPB >= 400 && isGroup)
										return true;
								}								
							}
						}
					}
					return false;
				}

			};

			FormIndex newIndex = fm.getFormIndex();
			do {
				newIndex = fm.getForm().incrementIndexByCondition(newIndex, mPageBreakCondition);
				
				// Only relevant indexes are used, plus those with no reference, such as the
				// beginning or end of the form.
				if(newIndex.getReference() == null || fm.isIndexRelevant(newIndex)) {
					if(fm.getEvent(newIndex) == FormEntryController.EVENT_QUESTION) {
						// A relevant page-break question is added unless an equal index is already
						// listed. When the break is the first top-level element, with local index
						// 0 and instance index -1, the beginning entry at position 0 is removed so
						// page 1 is not empty. The counter then restarts at 1.
						if(fm.getQuestionPrompt(newIndex).getDataType() == 17 && fm.isIndexRelevant(newIndex)) {
							boolean isInMPB = false;
							Iterator<FormIndex> it = mPageBreakList.iterator();
							while(it.hasNext()) {
								FormIndex oldOne = it.next();
								if(oldOne.equals(newIndex))
									isInMPB = true;
							}
							if(!isInMPB)
								mPageBreakList.add(newIndex);
							else
								Log.i(logTag, "getAllBreakPageQuestionsNew index existed:" + newIndex.getReference());
							if((newIndex.getLocalIndex() == 0  && newIndex.getInstanceIndex() == -1))
								mPageBreakList.remove(0);
							mCountPB = 1;
						} else if(mCountPB >= 400){
							FormIndex nextIndex = fm.getForm().incrementIndex(newIndex);
							if(fm.getEvent(nextIndex) == FormEntryController.EVENT_QUESTION
									&& (fm.getQuestionPrompt(nextIndex).getDataType() == 17)
									&& fm.isIndexRelevant(nextIndex)) {
								Log.i(logTag, "getAllBreakPageQuestionsNew omit due to next is page-break: " + newIndex.getReference());
							} else if(newIndex.getInstanceIndex() == -1) {
								mPageBreakList.add(newIndex);
								mCountPB = 0;
							}
						}
					} else if(fm.getEvent(newIndex) == FormEntryController.EVENT_REPEAT) {
						// When a repeat is reached after 400 elements, the walk goes back to the
						// nearest relevant, non-hidden question, or an element without a
						// reference, and puts the break there.
						if(mCountPB >= 400){
							FormDef.IncrementCondition leastFixViewCondition = new FormDef.IncrementCondition() {

								@Override
								public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef fd) {
									int size = indexes.size() - 1;
									if (size != -1 && !(elements.elementAt(size) instanceof QuestionDef)) { }
									else if (size >= 0) { // on the next question
										TreeReference mItemTreeReference = fd.getChildInstanceRef(elements, multiplicities);
										TreeElement mItemTreeElement = fd.getInstance().resolveReference(mItemTreeReference);
										if(mItemTreeElement != null) {
											if(mItemTreeElement.getRef() == null || (mItemTreeElement.isRelevant() && !mItemTreeElement.hideInMobile == true)) {
												return true;
											}
										}
									}
									return false;
								}
							};
							FormIndex fi = fm.getForm().decrementIndexByCondition(newIndex, leastFixViewCondition);
							mPageBreakList.add(fi);
							Log.i(logTag, "getAllBreakPageQuestionsNew EVENT_REPEAT" + newIndex.getReference() + "-->" + fi.getReference());
							mCountPB = 0;
						}
					}
				}
			} while(newIndex.isInForm());
			// Closes the last page. This is why the list always has one more entry than the number
			// of pages.
			mPageBreakList.add(FormIndex.createEndOfFormIndex());
			
			// When the list still starts at the beginning of the form, the walk stops at the first
			// non-hidden element or at a hidden page break. If no visible element was seen, the
			// beginning entry is dropped so the first page is not empty.
			if(mPageBreakList.get(0).isBeginningOfFormIndex()) {
				fec.jumpToIndex(mPageBreakList.get(0));
				FormDef.IncrementCondition mNewCondition = new FormDef.IncrementCondition() {

					@Override
					public boolean passed(Vector indexes, Vector multiplicities,
							Vector elements, FormDef fd) {
						int size = indexes.size() - 1;
						if (size != -1 && !(elements.elementAt(size) instanceof GroupDef)) {
							TreeReference mItemTreeReference = fd.getChildInstanceRef(elements, multiplicities);
							TreeElement mItemTreeElement = fd.getInstance().resolveReference(mItemTreeReference);
	
							if(mItemTreeElement != null) {
								if(!mItemTreeElement.hideInMobile) {
									hasQuestionInPage = true;
									return true;
								} else if(mItemTreeElement != null && mItemTreeElement.dataType == 17) 
									return true;
							} 
						}
						return false;
					}
				};
				FormIndex fi = fm.getFormIndex();
				fi = fm.getForm().incrementIndexByCondition(fi, mNewCondition);
				if(!hasQuestionInPage)
					mPageBreakList.remove(0);
			}
			Log.i(logTag, "getAllBreakPageQuestionsNew mPageBreakList:" + mPageBreakList.size());
		} else {
			Log.i(logTag, "getAllBreakPageQuestionsNew not reload due to no relevant changed");
			return;
		}			
		} catch (OutOfMemoryError e) {
			Log.i(logTag, "getAllBreakPageQuestionsNew OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(logTag, "getAllBreakPageQuestionsNew StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}

		fec.jumpToIndex(mCurrentIndex);
		et.end();
	}
	
	/**
	 * Walks the whole form with a condition that never passes; its work is all side effects on
	 * visibility. A page-break question records whether it is visible and not mobile-hidden. Each
	 * later question's instance and template, along with a table-group parent, take that
	 * visibility until the next break. Example: a hidden break A followed by a visible break B
	 * hides the questions between A and B and shows those after B. Questions before the first
	 * break are left as they are.
	 */
	private void setVisibleQuestionInPage(final FormEntryController fec) {
		Log.i(logTag, "setVisibleQuestionInPage");
		isVisiblePage = true;
		isInPage = false;
		FormEntryModel fm = fec.getModel();
		FormIndex mCurrentIndex = fm.getFormIndex();
		fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		FormDef.IncrementCondition mPageBreakCondition = new FormDef.IncrementCondition() {

			@Override
			public boolean passed(Vector indexes, Vector multiplicities,
					Vector elements, FormDef fd) {
				int size = indexes.size() - 1;
				if (size != -1 && !(elements.elementAt(size) instanceof QuestionDef)) { }
				else if (size >= 0) { // on the next question
					TreeReference mItemTreeReference = fd.getChildInstanceRef(elements, multiplicities);
					TreeElement mItemTreeElement = fd.getInstance().resolveReference(mItemTreeReference);
					TreeElement mTreeTemplate = fd.getInstance().getTemplate(mItemTreeReference);
					if(mItemTreeElement != null && mItemTreeElement.dataType == 17) { // page break
						Log.i(logTag, "setVisibleQuestionInPage Page: " + mItemTreeElement.getRef() + " isVisible: " + mItemTreeElement.isVisible() + " hideInMobile: " + mItemTreeElement.hideInMobile);
						isVisiblePage = mItemTreeElement.isVisible() && !mItemTreeElement.hideInMobile;
						isInPage = true;
					} else if(isInPage) {
						if(mItemTreeElement != null) {
							Log.i(logTag, "setVisibleQuestionInPage setVisibility(" + isVisiblePage + ") " + mItemTreeElement.getRef());
							mItemTreeElement.setVisibility(isVisiblePage, true);
							TreeElement mParent = mItemTreeElement.getParent();
							if(mParent.dataType == 18) { // table group
								Log.i(logTag, "setVisibleQuestionInPage setVisibility(" + isVisiblePage + ") table/grid: " + mParent.getRef());
								mParent.setVisibility(isVisiblePage, true);							
							}							
						} 
						if(mTreeTemplate != null) {
							mTreeTemplate.setVisibility(isVisiblePage, true);
							TreeElement mParent = mTreeTemplate.getParent();
							if(mParent.dataType == 18) { // table group
								Log.i(logTag, "setVisibleQuestionInPage setVisibility(" + isVisiblePage + ") table/grid: " + mParent.getRef());
								mParent.setVisibility(isVisiblePage, true);							
							}							
						}					
					}
				}
				return false;
			}

		};

		
		
		try {
			FormIndex newIndex = fm.getFormIndex();
			newIndex = fm.getForm().incrementIndexByCondition(newIndex, mPageBreakCondition);
		} catch (OutOfMemoryError e) {
			Log.i(logTag, "setVisibleQuestionInPage OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(logTag, "setVisibleQuestionInPage StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		fec.jumpToIndex(mCurrentIndex);
	}
	
	/**
	 * Walks the whole form from the beginning and restores the saved controller position
	 * afterwards, even when an error is caught.
	 */
	protected void checkMem(FormEntryController fec) {
		Log.i(logTag, "checkMem");
		mRawFormIndex.clear();
		ElapseTime et = new ElapseTime("checkMem");
		FormEntryModel fm = fec.getModel();
		FormIndex mCurrentIndex = fm.getFormIndex();

		try {
		fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		FormDef.IncrementCondition mPageBreakCondition = new FormDef.IncrementCondition() {

			@Override
			public boolean passed(Vector indexes, Vector multiplicities,
					Vector elements, FormDef fd) {
				// On each call, stores the vectors describing the element being visited in the
				// shared fields, and passes every element.
				mIndexesPB = indexes;
				mElementsPB = elements;
				mMultiplicitiesPB = multiplicities;
				int size = indexes.size() - 1;
				if (size != -1 && !(elements.elementAt(size) instanceof GroupDef)) { }
				else if (size >= 0) { // on the next question
					GroupDef gd = (GroupDef) elements.elementAt(size);
					if (gd.getRepeat()) {
						TreeReference mItemTreeReference = fd.getChildInstanceRef(elements, multiplicities);
						TreeElement mItemTreeElement = fd.getInstance().resolveReference(mItemTreeReference);
					}
				}
				return true;
			}

		};		
		
		FormIndex newIndex = fm.getFormIndex();
		do {
			newIndex = fm.getForm().incrementIndexByCondition(newIndex, mPageBreakCondition);
			
			if(newIndex.getReference() == null || fm.isIndexRelevant(newIndex)) {
				if(fm.getEvent(newIndex) == FormEntryController.EVENT_QUESTION) {
					if(fm.getQuestionPrompt(newIndex).getDataType() == 17 && fm.isIndexRelevant(newIndex)) {


					} else {
					}
				} else if(fm.getEvent(newIndex) == FormEntryController.EVENT_REPEAT) {
				}
			}
		} while(newIndex.isInForm());
		
		Log.i(logTag, "checkMem mPageBreakList:" + mPageBreakList.size());
		} catch (OutOfMemoryError e) {
			Log.i(logTag, "checkMem OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(logTag, "checkMem StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		fec.jumpToIndex(mCurrentIndex);
		et.end();
	}	
	
	/**
	 * Runs only when the controller is on a question. When the store_id answer's display text
	 * differs from mStoreId, all repeat sections are deleted and the new id is stored. Example: A
	 * then B triggers one delete, while B again triggers nothing.
	 */
	protected void refreshFacingsTablesNew() {
		// Facings, PriceData
		if(mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
			String newStoreId = "";
			TreeElement te = mFormEntryModel.getForm().getTreeElementByName(mFormEntryModel.getForm().getInstance().getRoot(), "store_id");
			if(te != null && te.getValue() != null) {
				newStoreId = te.getValue().getDisplayText();
				if(!mStoreId.equals(newStoreId)) {
					deleteAllRepeatSectionN();
					mStoreId = newStoreId;
				}
			}
			Log.i(logTag, "refreshFacingsTablesNew mStoreId: " + mStoreId + ", newStoreId: " + newStoreId);
		}
	}
	
	/**
	 * Picks the new or old answer-saving routine by the speed flag. In single-widget mode it then
	 * refreshes the bottom menu buttons so they match the saved answer.
	 */
	@Override
	protected void rememberCurrentAnswer() {
		if(CommonConsts.IMPROVED_SPEED_MODE_FLAG)
			super.rememberCurrentAnswerNew();
		else
			super.rememberCurrentAnswer();
		if(mbSingleWidget)
			refreshMenuButtons((FormEntryBottomMenu) findViewById(R.id.bottom_menu_container));
	}
	
	/**
	 * Chooses the clearing routine by the same flag and refreshes the bottom menu in single-widget
	 * mode.
	 */
	@Override
	protected void clearRememberCurrentAnswer() {
		if(CommonConsts.IMPROVED_SPEED_MODE_FLAG)
			super.clearRememberCurrentAnswerNew();
		else
			super.clearRememberCurrentAnswer();
		if(mbSingleWidget)
			refreshMenuButtons((FormEntryBottomMenu) findViewById(R.id.bottom_menu_container));
	}	
	
	/**
	 * Holds the index, multiplicity and element vectors that FormDef.buildIndex takes to produce a
	 * FormIndex.
	 */
	private class RawFormIndex {
		Vector mIndexes;
		Vector mMultiplicities;
		Vector mElements;
		public RawFormIndex(Vector mIndexes, Vector mMultiplicities,
				Vector mElements) {
			this.mIndexes = mIndexes;
			this.mMultiplicities = mMultiplicities;
			this.mElements = mElements;
		}
		public FormIndex getFormIndex() {
			return mFormEntryModel.getForm().buildIndex(mIndexesPB, mMultiplicitiesPB, mElementsPB);
		}		
	}
	
	/**
	 * Emptied at the start of each checkMem call.
	 */
	Vector<RawFormIndex> mRawFormIndex = new Vector<RawFormIndex>();
}
