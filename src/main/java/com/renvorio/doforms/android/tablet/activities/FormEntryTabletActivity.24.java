package com.renvorio.doforms.android.tablet.activities;

import android.graphics.Color;
import android.location.LocationListener;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.IRemoveSpace;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;

public class FormEntryTabletActivity extends FormEntryActivity implements
		View.OnClickListener, ScrollViewListener, LocationListener {
	private static final String t;
	
	private boolean bNeedToSaveOnFocusChanged;
	boolean bSwitchingView;
	
	Vector mIndexesPB_drf;
	Vector mMultiplicitiesPB_drf;
	Vector mElementsPB_drf;
	int mCountPB_drf;
	private class ElapseTime {
		Date ellapedTime;
		String functionName;
		
		public ElapseTime(String fn) {
			functionName = fn;
			start();
		}
		
		public void start() {
			ellapedTime = new Date();
		}
		
		public void end() {	
			long currentVal = new Date().getTime();
			long startVal = ellapedTime.getTime();
			long diff = currentVal - startVal;
			Log.i("ElapseTime", "ELAPSED TIME: " + functionName + ": "  + (float)diff/1000 + " second(s)");
        }
	}
	private void toggleMenu() {
		if (this.mbSingleWidget == false) {
			// The menu is not shown while an auto-save is running.
			if (bSaving) {
				Log.e(t, "toggleMenu return due to auto-save");
				return;
			}
			// Before API 14 the cached menu dialog (id 19) is removed so that showDialog rebuilds
			// it from the fresh menuItems.
			if (mMenuDialog != null && Integer.valueOf(Build.VERSION.SDK) < 14) {
				FormEntryTabletActivity.this.removeDialog(19);
				Log.e(t, "toggleMenu remove MENU_DIALOG");
			}
			this.getResources();
			
			menuItems.clear();
			
			if (!CommonUtils.getInstance().isHubTruck(FormEntryTabletActivity.this) && 
					!CommonUtils.getInstance().isRemoveSaveOptionFromMenu(FormEntryTabletActivity.this))
				menuItems.add(new int[]{R.string.save_and_continue, selectByDarkOrLight(R.drawable.save_cont, R.drawable.save_cont_black)});
			menuItems.add(new int[]{R.string.exit_without_saving, selectByDarkOrLight(R.drawable.exit_not_saving, R.drawable.exit_not_saving_black)});
			View currentFocus = null;
			// In full-page mode mCurrentView is null, so the focused widget is found from the
			// current form index instead.
			if (mCurrentView == null) {
				currentFocus = traverseQuestionWidget((doFormsLinearLayout)findViewById(R.id.inside_widget_container), 
						mFormEntryModel.getFormIndex());
			}
			Log.i(t, "toggleMenu mCurrentView: " + mCurrentView + ", currentFocus:" + 
					(currentFocus != null ? currentFocus.getClass().getSimpleName() : "null"));
			if ((mCurrentView != null && mCurrentView.isSelected()) ||
					(currentFocus instanceof ScoreCardView)){
				IAnswerData answer;
				if (currentFocus instanceof ScoreCardView) {
					ScoreCardView scv = (ScoreCardView)currentFocus;
					// A ScoreCardView holds both a choice answer and a comment. The comment's
					// answer is used only when its form index is the current one.
					if (scv.getCommentEditText() == null || 
							!scv.getCommentEditText().getFormIndex().equals(mFormEntryModel.getFormIndex())) {
						Log.i(t, "toggleMenu ScoreCardView's select-one/multi");
						answer = scv.getAnswer();
					} else {
						Log.i(t, "toggleMenu ScoreCardView's comment");
						answer = scv.getCommentEditText().getAnswer();
					}
				} else {
					answer = ((QuestionView)mCurrentView).getAnswer();
				}
				if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
					if (!mFormEntryModel.isIndexReadonly()) {
						if (isQuestionRemembered(mFormEntryModel.getFormIndex())) {
							if (CommonUtils.getInstance().isRememberMode(FormEntryTabletActivity.this))
								menuItems.add(new int[]{R.string.forget_answer, selectByDarkOrLight(R.drawable.forget, R.drawable.forget_black)});
						} else {
							if (answer != null && answer.getValue() != null && 
									CommonUtils.getInstance().isRememberMode(FormEntryTabletActivity.this))
								menuItems.add(new int[]{R.string.remember_answer, selectByDarkOrLight(R.drawable.remember, R.drawable.remember_black)});
						}
					}
					int controlType = mFormEntryModel.getQuestionPrompt().getControlType();
					
					// Copy is never offered for control types 10, 12, 13, 14 and 15.
					if ((controlType == 10 || 
							controlType == 14 || 
							controlType == 15 ||
							controlType == 12 ||
							controlType == 13
							) ? false:true) {	
						if (answer != null && answer.getValue() != null && 
								CommonUtils.getInstance().isCopyMode(FormEntryTabletActivity.this))
							menuItems.add(new int[]{R.string.copy_answer, selectByDarkOrLight(R.drawable.copy, R.drawable.copy_black)});
					}
				}
			}
			if (CommonUtils.getInstance().isQuestionViewMode(FormEntryTabletActivity.this)) {
				menuItems.add(new int[]{R.string.bottom_menu_question_view, selectByDarkOrLight(R.drawable.question_view, R.drawable.question_view_black)});
			}
			this.showDialog(19);
		}
	}
	
	int selectByDarkOrLight(int light, int dark) {
		// The light icon goes on a dark unselected menu colour, and the dark (black) icon goes on
		// a light one.
		if (isColorDark(CustomLayoutUtils.getInstance().getCustomColor(this, "mb_icon_unselected_color", R.color.light_blue))) {
			return light;
		} else {
			return dark;
		}
	}
	
	public boolean isColorDark(int color){
		Log.i(t, "isColorDark RGB:" + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color));
		// A colour counts as dark when no channel is above 250, so only near-white colours are
		// light. For example, 251,0,0 is light and 250,250,250 is dark.
		if (Color.red(color) <= 250 && Color.green(color) <= 250 && Color.blue(color) <= 250) {
	        return true; // It's a dark color
	    }else{
	        return false; // It's a light color
	    }
	}

	@Override
	protected void swithToQV() {
		// question_view_button
		if (mCurrentView == null) {
			View view = traverseQuestionWidget((doFormsLinearLayout)findViewById(R.id.inside_widget_container), 
					mFormEntryModel.getFormIndex());
			if (view instanceof IFormViewQuestionWidget) {
				mCurrentView = ((IFormViewQuestionWidget)view).getQuesionView();
				Log.i(t, "onClick set mCurrentView:" + mCurrentView);
			}
		}
		// A constraint error keeps the user in full-page mode and nothing is saved.
		if (!validateCurrentAnswer(false)) {
			Log.i(t, "onClick return due to constraint error");
			return;
		}
		
		unLockAdjustResize();
		cleanUpPopupMenu();
		bSwitchingView = true;
		// Both the score-card comment and the focused answer are saved before the view is
		// switched.
		saveScoreCardComment(true);
		saveCurrentFocusAnswer(true);

		FormIndex currentViewFormIndex = this.mFormEntryModel.getFormIndex();
		int currentEvent = this.mFormEntryModel.getEvent();
		Log.i(t, "question_view_button click: event:" + currentEvent);
		if (currentEvent == FormEntryController.EVENT_END_OF_FORM) {
			Log.i(t, "question_view_button click: EVENT_END_OF_FORM");
		} else if (currentEvent == FormEntryController.EVENT_QUESTION) {
			// The question view cannot show a page break, so the model steps forward to the next
			// question or to the end of the form.
			if (mFormEntryModel.getQuestionPrompt(currentViewFormIndex).getDataType() == 17) {
				// a page-break question: move on to the next question
				do {
					currentEvent = stepEventForQuestionView(true, true);
				} while(currentEvent != FormEntryController.EVENT_QUESTION &&
						currentEvent != FormEntryController.EVENT_END_OF_FORM);
				Log.i(t, "question_view_button click: step next due to page-break event:" + currentEvent);
			}
		} else {
			while(currentEvent != FormEntryController.EVENT_QUESTION &&
					currentEvent != FormEntryController.EVENT_END_OF_FORM) {
				currentEvent = stepEventForQuestionView(true, true);
				Log.i(t, "question_view_button click: stepToNextEvent event:" + currentEvent);
			}
			// If no question follows, the model searches backwards from the starting index. If
			// there is no question at all, it restores the index and stays in full-page mode.
			if (currentEvent == FormEntryController.EVENT_END_OF_FORM) {
				mFormEntryController.jumpToIndex(currentViewFormIndex);
				while(currentEvent != FormEntryController.EVENT_QUESTION &&
						currentEvent != FormEntryController.EVENT_BEGINNING_OF_FORM) {
					currentEvent = stepEventForQuestionView(false, true);
					Log.i(t, "question_view_button click: stepToPreviousEvent event:" + currentEvent);
				}
				if (currentEvent == FormEntryController.EVENT_BEGINNING_OF_FORM) {
					Log.i(t, "question_view_button click: not show QuestionView due to no question existed !");
					mFormEntryController.jumpToIndex(currentViewFormIndex);
					return;
				}
			}
		}
		// Saving on focus change is turned off while the widgets are rebuilt, so that focus
		// changes during the rebuild do not save.
		bNeedToSaveOnFocusChanged = false;

		toggleSingleOrFullWidget(true, true);

		refreshCurrentView();		
		bNeedToSaveOnFocusChanged = true;
		bSwitchingView = false;
	}
	
	private void toggleQuestionNaveAndBottomMenu() {
		QuestionNavigation qn = (QuestionNavigation)findViewById(R.id.question_navigation);
		FormEntryBottomMenu fbm = (FormEntryBottomMenu)findViewById(R.id.bottom_menu_container);
		if (fbm.isShown()) {
			fbm.setVisibility(View.GONE);
			if (qn != null)
				qn.setVisibility(View.VISIBLE);
		} else {
			fbm.setVisibility(View.VISIBLE);
			if (qn != null)
				qn.setVisibility(View.GONE);
		}
	}
	
	void toggleMenuBarIcon() {
		if (CommonConsts.NO_MENU_MODE_FLAG) {
			Button backBtn = (Button)findViewById(R.id.header_button);
			if (mbSingleWidget == false) {
				if (backBtn != null) {
					backBtn.setVisibility(View.GONE);
				}
				if (CommonUtils.getInstance().isBayadaAccount(FormEntryTabletActivity.this)) {
					if (findViewById(R.id.bayada_save_exit) != null) {	
						findViewById(R.id.bayada_save_exit).setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams menuUserParams = (RelativeLayout.LayoutParams)((TextView)findViewById(R.id.bayada_user)).getLayoutParams();
						menuUserParams.addRule(RelativeLayout.LEFT_OF, R.id.bayada_save_exit);
						// For a read-only record the save-and-exit label is kept in the layout but
						// collapsed to zero width.
						if (isBayadaReadOnlyRecord()) {
							RelativeLayout.LayoutParams saveExitParams = (RelativeLayout.LayoutParams)((TextView)findViewById(R.id.bayada_save_exit)).getLayoutParams();
							saveExitParams.width = 0;
						}
					}
					if (findViewById(R.id.header_menu) != null) {
						findViewById(R.id.header_menu).setVisibility(View.GONE);
						RelativeLayout.LayoutParams pageMenuParams = (RelativeLayout.LayoutParams)findViewById(R.id.page_menu).getLayoutParams();
						// Clears the LEFT_OF rule, since header_menu is gone, and pins the page
						// menu to the right edge.
						pageMenuParams.addRule(RelativeLayout.LEFT_OF);
						pageMenuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				}
				else if (findViewById(R.id.header_menu) != null) {
					findViewById(R.id.header_menu).setVisibility(View.VISIBLE);
				}
			}
		} else {
			Log.i(t, "toggleMenuBarIcon NOT USE NO-MENU-MODE");
		}
	}
	protected void getAllBreakPageQuestionsNew_drf(
			FormEntryController formEntryController) {
		Log.i(t, "getAllBreakPageQuestionsNew_drf");
		ElapseTime et = new ElapseTime("getAllBreakPageQuestionsNew_drf");
		// save index
		FormEntryModel model = formEntryController.getModel();	
		FormIndex startIndex = model.getFormIndex();
		mCountPB_drf = 0;
		try {
			formEntryController.jumpToIndex(
					FormIndex.createBeginningOfFormIndex());
			mPageBreakList.clear();
			mPageBreakList.add(model.getFormIndex());
			FormDef.IncrementCondition ic = new FormDef.IncrementCondition() {
	            @Override
	            public boolean passed(Vector elementNames, Vector multiplicities, 
	            		Vector elements, FormDef fd) {
	            	// The condition returns true to stop the increment at an element. A non-group
	            	// element stops only if it resolves to a relevant, visible node of data type
	            	// 17. Irrelevant or hideInMobile nodes never stop it.
	            	int currIndex = elements.size() - 1;
	            	
	            	if (currIndex != -1 && 
	        				(elements.elementAt(currIndex) instanceof GroupDef) == false) {
	                	TreeReference treeRef = fd.getChildInstanceRef(elements, multiplicities);
	                	TreeElement te = fd.getInstance().resolveReference(treeRef);
	                	if (te != null) {
		                	if ((te.getRef() != null && 
		                			(te.isRelevant() == false || te.hideInMobile == true)))
		                		return false;
		                	if (te != null && te.dataType == 17)
		                		return true;
	                	}
	            	} else if (currIndex >= 0 && 	
	            			((GroupDef)elements.elementAt(currIndex)).getRepeat()) {
	                	TreeReference treeRef = fd.getChildInstanceRef(elements, multiplicities);
	                	if (fd.getInstance().resolveReference(treeRef) != null) {
		                	mCountPB_drf++;
		                
		                	TreeElement te = fd.getInstance().resolveReference(treeRef);
		                	boolean isSigForCategory = 
		                		(te.dataType == 18) ||
		                		(te.getParent().dataType == 18);
		                	if (mCountPB_drf >= 100 && isSigForCategory) {
		                		return true;
		                	}
	                	}
	            	}	                
                
                return false;
            	}
	        };
			FormIndex tempIndex = model.getFormIndex();
			do {
				tempIndex = model.getForm().incrementIndexByCondition(tempIndex, ic);
				if (tempIndex.getReference() == null || 
						model.isIndexRelevant(tempIndex) == true)
				{
					if (model.getEvent(tempIndex) == FormEntryController.EVENT_QUESTION) {
						if ((model.getQuestionPrompt(tempIndex).getDataType() == 17) &&
							model.isIndexRelevant(tempIndex) == true)
						{
							mPageBreakList.add(tempIndex);
							// A page break at local index 0 with no instance index sits at the
							// very start of the form. It replaces the beginning-of-form entry
							// added before the loop, so the first page is not empty.
							if (tempIndex.getLocalIndex() == 0 && tempIndex.getInstanceIndex() == -1)
								mPageBreakList.remove(0);
							// The counter restarts at 1, not 0, because the page-break question
							// itself counts toward the next page.
							mCountPB_drf = 1;
						} else {
							// Once 100 or more items have passed without a page break, a break is
							// forced at the current question. It is skipped if the next question
							// is already a relevant page break, so no empty page appears. It is
							// also skipped inside a repeat instance (instance index not -1).
							if (mCountPB_drf >= 100) {
								FormIndex tmpInd = model.getForm().incrementIndex(tempIndex);
								if (model.getEvent(tmpInd) == FormEntryController.EVENT_QUESTION &&
									(model.getQuestionPrompt(tmpInd).getDataType() == 17) &&
									(model.isIndexRelevant(tmpInd) == true)) { 
									// the next question is already a page break
								} else if (tempIndex.getInstanceIndex() == -1) {							
									mPageBreakList.add(tempIndex);
									mCountPB_drf = 0;
								}
							}							
						}
					} else if (model.getEvent(tempIndex) == FormEntryController.EVENT_REPEAT) {
						if (mCountPB_drf >= 100) {
							// Builds the forced break from the three _drf vectors, not from
							// tempIndex. They are read here as they stand; nothing in this method
							// fills them.
							FormIndex tmpA_Index = model.getForm().buildIndex(mIndexesPB_drf, mMultiplicitiesPB_drf, 
									mElementsPB_drf);
							mPageBreakList.add(tmpA_Index);
							mCountPB_drf = 0;
						}
					}
				}
			} while(tempIndex.isInForm());
			mPageBreakList.add(FormIndex.createEndOfFormIndex());
			Log.i(t, "getAllBreakPageQuestionsNew_drf mPageBreakList:" + mPageBreakList.size());
		} catch(OutOfMemoryError err) {
			Log.i(t, "getAllBreakPageQuestionsNew_drf OutOfMemoryError");
		} catch (StackOverflowError soe) {
			soe.printStackTrace();
			Log.i(t, "getAllBreakPageQuestionsNew_drf StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			formEntryController.jumpToIndex(startIndex);
		}
		et.end();
	}
	
	public int countScoreQuestionChanged_drf(TreeElement currentParentNode, Vector<TreeElement> changedQuestions) {
		int ret = 0;
		if (currentParentNode != null) {
			// A node that has a category and is in changedQuestions counts as 1, and its children
			// are not visited.
			if (currentParentNode.category != null && 
					changedQuestions.contains(currentParentNode) == true)
				return 1;
			for (int i = 0; i < currentParentNode.getNumChildren(); i++) {
				ret += countScoreQuestionChanged_drf(currentParentNode.getChildAt(i), changedQuestions);
			}
		}
		
		return ret;
	}
	
	protected void refreshFacingsTablesNew_drf() {
		if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
			String newStoreId = "";
			TreeElement e = mFormEntryModel.getForm().getTreeElementByName(
					mFormEntryModel.getForm().getInstance().getRoot(), "store_id");
			if (e != null && e.getValue() != null) {
				newStoreId = e.getValue().getDisplayText();
				
				// When store_id changes, all repeat sections are deleted before the new id is
				// recorded. mStoreId must be non-null here.
				if (mStoreId.equals(newStoreId) == false) {
					deleteAllRepeatSectionN();
					mStoreId = newStoreId;
				}
			}
			Log.i(t, "refreshFacingsTablesNew_drf mStoreId: " + mStoreId + ", newStoreId: " + newStoreId);
		}
	}
	
	void redrawBorderAboveBelow(ViewGroup parentWidgets, int currIndex) {
		try {
			IRemoveSpace currView = null;			
			for (int j = 0; j < parentWidgets.getChildCount(); j++) {
				View view = parentWidgets.getChildAt(j);
				String caseLog = "";
				if (view instanceof IRemoveSpace) {
					currView = (IRemoveSpace)view;
			    	if (currView.isRemovingSpaceAbove() && (
									currView instanceof TabletQuesionView ||
								    currView instanceof TabletRepeatQuesionView ||
								    (currView instanceof FixedTableQuesionView &&
										currView.hasCaptionText() == false)
									) ) {
						IRemoveSpace prevSpaceRemovingView = null;						
						if (j > 0) {
							int viewIndexOriginal = (j-1);
							int idx = viewIndexOriginal;
							View v = parentWidgets.getChildAt(idx);

							if (currView instanceof TabletRepeatQuesionView && 
									((TabletRepeatQuesionView)currView).getSectionType().
									equals(TabletRepeatQuesionView.SectionType.TOP_SECTION)) {
								// a top section takes the view two places above as its neighbour
								idx = j - 2;
								v = parentWidgets.getChildAt(idx);
								Log.i(t, "redrawBorderAboveBelow 1 new found [" + idx + "] " + parentWidgets.getChildAt(idx).getClass().getSimpleName());
							}
							
							// if the view above is hidden, keep looking upwards for the nearest
							// visible one so that the borders can be drawn
							if (v.getVisibility() == View.GONE) {
								// The search starts at idx itself. If every view above is GONE, v
								// is left as the view at index 0, even though it is hidden.
								for (int k = idx; k >= 0; k--) {
									v = parentWidgets.getChildAt(k);
									if (v.getVisibility() != View.GONE) {									
										Log.i(t, "redrawBorderAboveBelow 2 new found [" + k + "] " + parentWidgets.getChildAt(k).getClass().getSimpleName());
										break;
									}
								}
							}
							if (v instanceof IRemoveSpace)
								prevSpaceRemovingView = (IRemoveSpace)v;
						}
						if (prevSpaceRemovingView != null && prevSpaceRemovingView.isRemovingSpaceBelow()) { 
							// Case 1: the previous answer border and the current heading border
							// differ, so each view redraws its own edge as it is. Case 2: both
							// have borders, so the current view keeps the top edge and the
							// previous one drops its bottom edge. This gives a single shared line;
							// both branches do the same thing. Case 3: neither has a border;
							// between two fixed tables nothing is redrawn.
							if (prevSpaceRemovingView.isBorderAroundAnswer() != currView.isBorderAroundHeading()) {
								prevSpaceRemovingView.redrawBorderBelow(prevSpaceRemovingView.isBorderAroundAnswer());
								currView.redrawBorderAbove(currView.isBorderAroundHeading());
								caseLog = "1";
							} else if (prevSpaceRemovingView.isBorderAroundAnswer()) {
								if (currView.getAboveBorderWidth() > prevSpaceRemovingView.getBelowBorderWidth()) {
									prevSpaceRemovingView.redrawBorderBelow(false);
									currView.redrawBorderAbove(true);
									caseLog = "2.1";
								} else {
									prevSpaceRemovingView.redrawBorderBelow(false);
									currView.redrawBorderAbove(true);
									caseLog = "2.2" ;
								}
							} else {
								if (currView instanceof FixedTableQuesionView &&
										prevSpaceRemovingView instanceof FixedTableQuesionView) {
									caseLog = "3.1";
								} else {
									prevSpaceRemovingView.redrawBorderBelow(false);
									currView.redrawBorderAbove(false);
									caseLog = "3.2";
								}
							}
							Log.i(t, "redrawBorderAboveBelow [" + j + "] " + currView.getName() + ", case:" + caseLog + 
									", prevView below:" + prevSpaceRemovingView.getBelowBorderWidth() + 
									", currView above:" + currView.getAboveBorderWidth());
						} else {
							// With no space-removing neighbour above, a fixed table goes back to
							// its default borders. Any other view draws its own top border.
							if (currView instanceof FixedTableQuesionView) {
								((FixedTableQuesionView)currView).redrawBorderDefault();
								caseLog = "4.1";
							} else {
								currView.redrawBorderAbove(true);
								caseLog = "4.2";
							}
							Log.i(t, "redrawBorderAboveBelow [" + j + "] " + currView.getName() + ", case:" + caseLog);
						}
					}
				}
			}
		} catch (Error e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public EditText findEditTextFocus() {
		EditText finder = null;
		if (mFormEntryModel != null) {
			View widget = getFVQuestionViewByIndex(mFormEntryModel.getFormIndex());
			Log.i(t, "findEditTextFocus widget: " + widget);
			// Date-time table widgets are excluded. The widget itself is used when it is an
			// EditText; otherwise its focused child is used.
			if (widget instanceof IFormViewQuestionWidget && 
					widget instanceof TableDateTimeWidget == false) {
				View v = null;
				if (widget instanceof EditText)
					v = widget;
				else
					v = widget.findFocus();
				Log.i(t, "findEditTextFocus focus: " + v);
				if (v instanceof EditText && v.isFocusable()) {
					finder = (EditText)v;
				}
			}
		}
		Log.i(t, "findEditTextFocus ret:" + finder);
		
		return finder;
	}
}
