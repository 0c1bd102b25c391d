package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationListener;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.EmailReportData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

// Form entry screen for tablets. The members below handle repeat sections shown in the
// full-width question container: checking whether sections are empty, deleting and
// collapsing them, and refreshing their header controls.
public class FormEntryTabletActivity extends FormEntryActivity implements
		View.OnClickListener, ScrollViewListener, LocationListener {

	private static final String t;
	private boolean isKeyBoardVisible;
	protected AlertDialog mAlertDialog;
	
	protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();
	
	protected Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	
	protected Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
	protected Hashtable<TreeIndexElement, FormIndex> mNewRepeatIdx = new Hashtable<TreeIndexElement, FormIndex>();

	public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;

	public boolean isValueChanged;
	public boolean bRefreshingVariableRepeatCountTables;
	
	/**
	 * Walks backward from searchIndex one index at a time. It stops at the first repeat event of
	 * the same group, on leaving the form, or on reaching another index of that group. It returns
	 * null unless the repeat event was found. Any error, including memory and stack errors, ends
	 * the walk with the result so far.
	 */
	private FormIndex getQuestionInLastSection(FormIndex searchIndex) {
		Log.i(t, "getQuestionInLastSection searchIndex , group name: " + getGroupName(searchIndex));
		FormIndex rtn = null;
		FormIndex fi = searchIndex;//start from index of parent group
		while (true) {
			try {
				FormIndex previousIndex = mFormEntryModel.getForm().decrementIndex(fi);
				fi = previousIndex;
				Log.i(t, "getQuestionInLastSection fi , group name: " + getGroupName(fi));
				// The event check comes first, so a repeat prompt of the same group is returned
				// before the group-name stop below would end the walk.
				if ((mFormEntryController.getModel().getEvent(fi) == FormEntryController.EVENT_REPEAT)
						&& getGroupName(fi) == getGroupName(searchIndex)) {
					Log.i(t, "getQuestionInLastSection FOUND EVENT_REPEAT" );
					rtn = fi;
					break;
				}
				if(!fi.isInForm()) {
					break;
				}
				if (getGroupName(fi) == getGroupName(searchIndex)) {
					break;
				}
			} catch (OutOfMemoryError e) {
				Log.i(t, "getQuestionInLastSection OutOfMemoryError" );
				break;
			} catch (StackOverflowError e) {
				e.printStackTrace();
				Log.i(t, "getQuestionInLastSection StackOverflowError" );
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		
		Log.i(t, "getQuestionInLastSection ret: " + rtn);
		return rtn;
	}
	
	/**
	 * True only when the template element of childFormIdx's parent is the same object as the
	 * template element of parentFormIdx. A null reference or any exception gives false.
	 */
	private boolean isChildFormIndex(FormIndex parentFormIdx, FormIndex childFormIdx) {
		boolean isChild = false;
	    try {
	    	TreeReference refParent = mFormEntryModel.getForm().getChildInstanceRef(parentFormIdx);
	        if (refParent != null) {
	        	TreeElement elParent =  mFormEntryModel.getForm().getInstance().getTemplatePath(refParent);
	        	TreeReference refChild = mFormEntryModel.getForm().getChildInstanceRef(childFormIdx);
	        	if (refChild != null
	        			&& elParent == mFormEntryModel.getForm().getInstance().getTemplatePath(refChild).getParent()) {
	        		isChild = true;
	        	}
	        }
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    Log.i(t, "isChildFormIndex: " + isChild);
		return isChild;
	}
	
	/**
	 * The model is moved to fi only so the caption and repeat header are read for that section.
	 * The finally block moves it back to the current index before the user answers. The delete
	 * itself runs later in the listener, which passes fi directly.
	 */
	protected void createDeleteSectionConfirmDialog(final FormIndex fi) {

		mAlertDialog = new AlertDialog.Builder(this).create();
		FormIndex curFormIndex = mFormEntryModel.getFormIndex();
		mFormEntryController.jumpToIndex(fi);

		DialogInterface.OnClickListener quitListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				case DialogInterface.BUTTON1:
					Log.i(t, "deleteRepeat index.ref:" + fi.getReference());

					try {
						FormEntryCaption repeatGroupLabel = mFormEntryModel.getCaptionPrompt(fi);
						// getMultiplicity is zero-based, so 1 here means the first instance.
						int newRepeatCount = repeatGroupLabel.getMultiplicity() + 1;
		                
						// Counts the expanded instances that share fi's parent. A repeat nested in
						// several parents is counted only within its own parent.
						Vector<TreeReference> v = mFormEntryModel.getForm().getInstance().expandReference(fi.getReference().genericize());
						int count = 0;
						
						for(int g = 0; g < v.size(); g++) {

							Log.i(t, "deleteRepeat  v:" + v.get(g));
							if(fi.getReference().getParentRef().equals(v.get(g).getParentRef()))
								count++;
							
						}
						Log.i(t, "deleteRepeat count:" + count + ", mutiplicity:" + newRepeatCount);
						// The only remaining instance of the first multiplicity is kept and just
						// emptied, so the section never vanishes from the form. In every other
						// case the repeat is deleted and the model jumps to the index deleteRepeat
						// returns.
						if(count == 1 && newRepeatCount == 1) {
							Log.i(t, "deleteRepeat last section: CLEAR VALUE ONLY!");
							clearAllDataOfLastSection(fi);
						} else {
			                FormIndex idx = mFormEntryController.deleteRepeat(fi);
			                mFormEntryController.jumpToIndex(idx);
						}
						
						if (!mbSingleWidget) {
							// dismiss the soft keyboard if an input field has focus
							View currFocus = null;
							if(mCurrentView == null) { 
								doFormsLinearLayout miv = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);		
								currFocus = miv.findFocus();
							} else 
								currFocus = mCurrentView.findFocus();
							Log.d(t, "deleteRepeat currFocus:" + currFocus + (currFocus!=null?", isFocused:" + currFocus.isFocused():""));
							// The keyboard is hidden only when it is up and an EditText or
							// autocomplete field holds focus. The focused view is about to be
							// removed along with the rest of the layout.
							if(isKeyBoardVisible) {
								hideMenuPopup();
								if (currFocus != null && currFocus.isFocused() && (currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView)) {
									InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									inputManager.hideSoftInputFromWindow(
											currFocus.getWindowToken(), 0);
									Log.i(t, "deleteRepeat hide keyboard");
								}
							}
						}
						
		                LinearLayout ll = (LinearLayout) findViewById(R.id.full_widget_container);        

						// Every cached view map refers to views about to be removed. They are
						// emptied before the full-width container is rebuilt so no stale view is
						// reused.
						mFormIndexQuestionViewList.clear();
		                mRepeatViewList.clear();
		                mFixedTableViewList.clear();
		                mEndRepeatViewList.clear();
		                mPageBreakList.clear();
		                cleanUpViews();

		        		// Change notifications are switched off while views are torn down, so
		        		// removal is not taken as an answer edit. They are switched on again
		        		// before the questions are redrawn.
		        		questionViewChangeListener.setEnable(false);
		        		ll.removeAllViews();
		        		questionViewChangeListener.setEnable(true);
		                showQuestionsInFullWidget();
			            setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
		                Log.i(t, "deleteRepeat end: curr index.ref:" + mFormEntryModel.getFormIndex().getReference());
					}
					break;
				case DialogInterface.BUTTON2:
					return;
				}
			}
		};
		try {
			FormEntryCaption repeatSectionCaptionPrompt = mFormEntryModel.getCaptionPrompt(fi);

			// The number shown is the one-based position. For example, multiplicity 2 is shown as
			// "(3)". A non-empty repeat header replaces it.
			String s3 = "" + (repeatSectionCaptionPrompt.getMultiplicity() + 1);
			String s2 = " (" + s3 + ")";
			String s = repeatSectionCaptionPrompt.getLongText() + s2;

			String sRepeatHeader = FormEntryActivity.mFormEntryController.getModel().getCaptionPrompt(fi).toEntryPrompt().getRepeatHeader();
			if(!StringUtils.isNullOrEmpty(sRepeatHeader))  {
				s = repeatSectionCaptionPrompt.getLongText() + " (" + sRepeatHeader + ")";
			}
			
			mAlertDialog.setTitle(getString(R.string.delete_repeat));
			mAlertDialog.setMessage(getString(R.string.delete_repeat_confirm,
					s));

			mAlertDialog.setCancelable(false);
			mAlertDialog.setButton(getString(R.string.yes), quitListener);
			mAlertDialog.setButton2(getString(R.string.no), quitListener);
			mAlertDialog.show();
		} finally {
			mFormEntryController.jumpToIndex(curFormIndex);
		}
	}
	
	/**
	 * True when exactly one instance of fi's repeat exists under fi's parent.
	 */
	private boolean containsOnlyOneSection(FormIndex fi) {
		boolean ret = false;

		Vector<TreeReference> v = mFormEntryModel.getForm().getInstance().expandReference(fi.getReference().genericize());
		int count = 0;
		
		for(int g = 0; g < v.size(); g++) {
			if(fi.getReference().getParentRef().equals(v.get(g).getParentRef()))
				count++;
		}
		Log.i(t, "containsOnlyOneSection count:" + count);
		if(count == 1)
			ret = true;
		return ret;
	}
	
	/**
	 * A newly created repeat index recorded for treeIdx takes precedence over the index held by
	 * the view. A null listener leaves the view with no delete action. That happens when there is
	 * no index, when only one section exists, or when deletion is disallowed and the section holds
	 * data.
	 */
	private void refreshDeleteSectionControls(TreeIndexElement treeIdx, TabletRepeatQuesionView repeatQuestionView) {
		if (repeatQuestionView != null) {
			try {
				FormIndex deleteIdx = mNewRepeatIdx.get(treeIdx);
				if (deleteIdx == null)
					deleteIdx = repeatQuestionView.getDeleteIndex();

				Log.i(t, "refreshDeleteSectionControls index " + 
						((deleteIdx!=null)?deleteIdx.getReference():"null") + repeatQuestionView.getDeleteIndex());				
	            // This is read before the null check. With a null deleteIdx the catch below
	            // handles any failure and the listener is left unchanged.
	            FormEntryCaption repeatSectionCaptionPrompt = mFormEntryModel.getCaptionPrompt(deleteIdx);
				
	            if (deleteIdx == null || containsOnlyOneSection(deleteIdx) || 
	            		(!repeatSectionCaptionPrompt.isAllowDelete() && isSectionNotEmpty(deleteIdx))) {
	            	repeatQuestionView.setDeleteSectionOnClickListener(null);
				} else {			
					final FormIndex fi = deleteIdx;
					repeatQuestionView.setDeleteSectionOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
							// the current or parent section will be deleted, so skip validation
							boolean bWillBeDeleted = false;
							// Builds the reference of the neighbouring lower instance. For
							// example, an fi ending in multiplicity 3 is compared as multiplicity
							// 2. If the current question's parent equals it, the current question
							// is treated as going away and validation is skipped. A non-question
							// prompt always skips validation.
							int nextMult = fi.getReference().getMultLast() - 1;
							TreeReference genericRef = fi.getReference().clone();
							genericRef.setMultiplicity(genericRef.size()-1, nextMult);
							if(currentPromptIsQuestion()) {
								TreeReference refCurr = mFormEntryModel.getFormIndex().getReference();
								if (genericRef.equals(refCurr.getParentRef())) {
									bWillBeDeleted = true;
								}
							} else{//repeat question
								bWillBeDeleted = true;
							}
                            Log.i(t, "refreshDeleteSectionControls index ref " + mFormEntryModel.getFormIndex().getReference() +
                            		", fi.ref:" + fi.getReference() + ", genericRef.ref:" + genericRef + ", bWillBeDeleted:" + bWillBeDeleted);								
							if(bWillBeDeleted) {
								createDeleteSectionConfirmDialog(fi);
							} else if (validateCurrentAnswerInFV()) {
		                        saveCurrentAnswer(false);
		                        if (isValueChanged && !bRefreshingVariableRepeatCountTables) {
									showQuestionsInFullWidget();
								}
		                        createDeleteSectionConfirmDialog(fi);
							} 
						}
					});
				}
	
			} catch (Exception e) {
				Log.e(t, "refreshDeleteSectionControls Error");
				e.printStackTrace();
			}
		}
	}
	
    //
    // Collapsed repeat sections
    //
    List<TreeReference> mCollapsedFormIndex;
    /**
     * Holds only for strict descendants of a collapsed reference. The collapsed header itself is
     * not inside its own section.
     */
    boolean isInCollapsedSection(TreeReference ref) {
    	boolean bCollapsed = false;
    	TreeReference found = null;
		for (Iterator<TreeReference> iter = mCollapsedFormIndex.iterator();
				iter.hasNext();) {
			TreeReference tarIdx = iter.next();
			if ((bCollapsed = (tarIdx.isParentOf(ref, false) && !tarIdx.equals(ref)))) {
				found = tarIdx;
				break;
			}
		}
		Log.i(t, "isInCollapsedSection ret " + ref + " of " + found  + ", ret:" + bCollapsed);	
		return bCollapsed;
    }
    
    /**
     * Reopens ref and every collapsed ancestor of it, so that ref becomes visible. Matches are
     * gathered first and removed afterward, so the list is not changed while its iterator is in
     * use. Returns true if anything was reopened.
     */
    boolean openCollapsedSectionIfNeed(TreeReference ref) {
    	List<TreeReference> founds = new ArrayList<TreeReference>();
		for (Iterator<TreeReference> iter = mCollapsedFormIndex.iterator();
				iter.hasNext();) {
			TreeReference tarIdx = iter.next();
			if (tarIdx.isParentOf(ref, false) || tarIdx.equals(ref)) {
				founds.add(tarIdx);
			}
		}
		for (Iterator<TreeReference> iter = founds.iterator();
				iter.hasNext();) {
			TreeReference refFound  = iter.next();
	    	mCollapsedFormIndex.remove(refFound);
		}
		Log.i(t, "openCollapsedSectionIfNeed ref" + ref + " count: " + founds.size());	
		return (founds.size()>0);

    }
    
    private void refreshCollapseSectionControls(TreeIndexElement treeIdx, final TabletRepeatQuesionView qv) {
		if (qv != null) {
			try {
				FormIndex deleteIdx = qv.getDeleteIndex();
				// The header state is taken from the list, so it survives views being rebuilt.
				if (mCollapsedFormIndex.contains(deleteIdx.getReference()))
					qv.setCollapseSection(TabletRepeatQuesionView.COLLAPSE);
				else
					qv.setCollapseSection(TabletRepeatQuesionView.OPEN);
				Log.i(t, "refreshCollapseSectionControls index " + 
						((deleteIdx!=null)?deleteIdx.getReference():"null"));				
	            qv.setCollapseSectionOnClickListener(new View.OnClickListener() {
                    @Override
                	public void onClick(View v) {
                        // A failed validation does not block toggling. The answer is simply not
                        // saved. The duplicate check keeps each reference in the list at most
                        // once.
                        if (validateCurrentAnswerInFV()) {
                            saveCurrentAnswer(false);
                        } 
                        final boolean bCollapse = qv.isCollapsedSection();
                        Log.i(t, "onClick bCollapse: " + bCollapse);				
                        if (bCollapse) {
                            qv.setCollapseSection(TabletRepeatQuesionView.OPEN);
                            mCollapsedFormIndex.remove(qv.getDeleteIndex().getReference());
                        } else {
                            qv.setCollapseSection(TabletRepeatQuesionView.COLLAPSE);
                            if (!mCollapsedFormIndex.contains(qv.getDeleteIndex().getReference()))
                                mCollapsedFormIndex.add(qv.getDeleteIndex().getReference());
                        }
						showQuestionsInFullWidget();
                    }
                });	
			} catch (Exception e) {
				Log.e(t, "refreshCollapseSectionControls Error");
				e.printStackTrace();
			}
		}		
    	
    }
 
	/**
	 * Walks backward until it leaves the form or returns to the group. Only relevant questions
	 * with a value count as data. An EmailReportData whose isNull is true counts as empty.
	 */
	private boolean isLastSectionNotEmpty(FormIndex searchIndex) {
		boolean isLastSectionNotEmpty = false;
		Log.i(t, "isLastSectionNotEmpty searchIndex , group name: " + getGroupName(searchIndex));
		FormIndex curIdx = searchIndex;
		while (true) {
			try {
				FormIndex previousIndex = mFormEntryModel.getForm().decrementIndex(curIdx);
				curIdx = previousIndex;
				Log.i(t, "isLastSectionNotEmpty fi , group name: " + getGroupName(curIdx));
				if (mFormEntryController.getModel().getEvent(curIdx) == FormEntryController.EVENT_QUESTION) {
					FormEntryPrompt fep = mFormEntryController.getModel().getQuestionPrompt(curIdx);
					if (fep.getAnswerValue() == null) {
						
					} else 
					if (mFormEntryController.getModel().isIndexRelevant(curIdx)) {
						if (fep.getAnswerValue() instanceof EmailReportData 
								&& ((EmailReportData)fep.getAnswerValue()).isNull() ) {
							Log.i(t, "isLastSectionNotEmpty EmailReportData isNull ");
						} else
						{
							Log.i(t, "isLastSectionNotEmpty value: " + fep.getAnswerText());
							isLastSectionNotEmpty = true;
							break;
						}
					}		
				}
				if(!curIdx.isInForm()) {
					break;
				}
				if (getGroupName(curIdx) == getGroupName(searchIndex)) {
					break;
				}
			} catch (OutOfMemoryError e) {
				Log.i(t, "isLastSectionNotEmpty OutOfMemoryError" );
				break;
			} catch (StackOverflowError e) {
				e.printStackTrace();
				Log.i(t, "isLastSectionNotEmpty StackOverflowError" );
				break;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		
		Log.i(t, "isLastSectionNotEmpty ret: " + isLastSectionNotEmpty);
		return isLastSectionNotEmpty;
	}    
 
	
    /**
     * This is a field rather than a local because the anonymous condition below must set it. It is
     * reset at the start of every call.
     */
    boolean bSectionNotEmpty;
    private boolean isSectionNotEmpty(final FormIndex searchIndex) {
    	bSectionNotEmpty = false;
        try {
            FormIndex index = searchIndex;

            // Stops at the first question outside the section or at the first question with a value
            FormDef.IncrementCondition searchForParent = new FormDef.IncrementCondition() {
				@Override
                public boolean passed(Vector v, Vector v1, Vector vector_elements, FormDef form) {
                    // Only question positions are examined. Reaching a question outside the
                    // section, or a question that holds a value, returns true and stops the
                    // increment.
                    int lastMostChild = v.size() - 1;
                    if ((lastMostChild == -1 || vector_elements.elementAt(lastMostChild) instanceof QuestionDef)
                            && lastMostChild >= 0) {
                        TreeReference childRef = form.getChildInstanceRef(vector_elements, v1);
                        if (!searchIndex.getReference().isParentOf(childRef, false)) {
                            Log.i(t, "isSectionNotEmpty break at ref: " + childRef);
                            return true;
                        }
                        TreeElement el = form.getInstance().resolveReference(childRef);
                        if (el != null && el.isRelevant() && el.getValue() != null) {
                            if (el.getValue() instanceof EmailReportData 
                                    && ((EmailReportData)el.getValue()).isNull() ) {
                                Log.i(t, "isSectionNotEmpty EmailReportData isNull ref: " + childRef);	            			
                            } else {
                                Log.i(t, "isSectionNotEmpty break at ref: " + childRef + 
                                        ", val: " + el.getValue().getDisplayText());	            			
                                bSectionNotEmpty = true;
                                return true;
                            }
                        }
                    }
                    return false;
                }
			};
            
            // Keeps stepping while nothing has been found and the index is still in the form under
            // searchIndex. An exception ends the search with whatever was found so far.
            do {
                index = mFormEntryModel.getForm().incrementIndexByCondition(index, searchForParent);
            } while(!bSectionNotEmpty && index.isInForm() && searchIndex.getReference().isParentOf(index.getReference(), false));
        		
        } catch (OutOfMemoryError e) {
			Log.i(t, "isSectionNotEmpty OutOfMemoryError" );
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "isSectionNotEmpty StackOverflowError" );
		} catch (Exception e) {
            e.printStackTrace();
        }
        
        Log.i(t, "isSectionNotEmpty searchIndex " + ((searchIndex!=null)?searchIndex.getReference():"null") + ", ret:" + bSectionNotEmpty);
        return bSectionNotEmpty;
    }
    
}
