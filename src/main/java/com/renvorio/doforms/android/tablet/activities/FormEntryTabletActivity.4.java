package com.renvorio.doforms.android.tablet.activities;
import android.location.LocationListener;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsEditText;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.tasks.FormLoaderTask;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.GeoPointWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.PODWidget;

public class FormEntryTabletActivity extends FormEntryActivity 
	implements View.OnClickListener, ScrollViewListener, LocationListener {
	
	private static final String t;
	
	private class ElapseTime{
		Date ellapedTime;
		String functionName;
		
		public ElapseTime(String name){
			functionName = name;
			start();
		}
		
		public void start(){
			ellapedTime = new Date();
		}
		
		public void end(){
			Date nowTime = new Date();
			long interval = nowTime.getTime() - ellapedTime.getTime();
			Log.i("ElapseTime", "ELAPSED TIME: " + functionName 
							  + ": " + (float)interval/1000 + " second(s)");
		}
	}
	
	protected Hashtable<FormIndex, View> mFormIndexQuestionViewList = new Hashtable<FormIndex, View>();
	
	protected Hashtable<String, TabletRepeatQuesionView> mRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	
	protected Hashtable<String, TabletRepeatQuesionView> mEndRepeatViewList = new Hashtable<String, TabletRepeatQuesionView>();
	
	public Hashtable<String, FixedTableQuesionView> mFixedTableViewList = new Hashtable<String, FixedTableQuesionView>();
	
	protected Hashtable<String, PODWidget> mPODViewList = new Hashtable<String, PODWidget>();
	
	View scoreView;
	boolean bIsSkipRunning;
	
	@Override
	protected boolean saveCurrentAnswer(boolean evaluateConstraints) {
		CommonUtils.getInstance().printStackTrace("saveCurrentAnswer");
		com.renvorio.doforms.android.utilities.ElapseTime time =
				new com.renvorio.doforms.android.utilities.ElapseTime("saveCurrentAnswer");

		Log.i(t, "saveCurrentAnswer START evaluateConstraints:"+evaluateConstraints);

		boolean bSaved = true;
		
		handleFormElementState();

		View currFocus = null;
		
		// Without a current view the focused widget is found by walking the container for the
		// model's index; only this path can yield a ScoreCardView.
		if (mCurrentView == null) {
			doFormsLinearLayout linearlayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
			currFocus = traverseQuestionWidget(linearlayout, mFormEntryModel.getFormIndex());
		} else {
			FormIndex formIndex = ((QuestionView)mCurrentView).getFormIndex();
			
			Log.i(t, "saveCurrentAnswer model index:"+mFormEntryModel.getFormIndex().getReference()+ ", current view index:"+
					(formIndex != null ? formIndex.getReference() : "null") );
				
			// The model index can lag behind the view the user is on; moving the model first makes
			// the following saves write to the question shown, not to the stale index.
			if (formIndex != null && ! formIndex.equals(mFormEntryModel.getFormIndex())) {
				mFormEntryController.jumpToIndex(formIndex);
				Log.e(t, "saveCurrentAnswer replace "+ 
						mFormEntryModel.getFormIndex().getReference()+" with "+ formIndex.getReference() );
			}
		}
		
		if (mbSingleWidget) {
			bSaved = super.saveCurrentAnswer(evaluateConstraints);
			if (bSaved) {
				saveAnswerQuestionViewByIndex(mFormEntryModel.getFormIndex());
			}
		} else {
			Log.i(t, "saveCurrentAnswer mCurrentView: "+mCurrentView + ", currentFocus:"+currFocus);
			if (mCurrentView instanceof QuestionView) {
				QuestionView qView = (QuestionView)mCurrentView;
				IQuestionWidget qWidget = qView.getWidgetClass();
				if (qWidget instanceof IFormViewQuestionWidget 
					|| (qWidget instanceof GeoPointWidget && 
							((GeoPointWidget)qWidget).isAutoStamp() && bExecuteAutoStamp)) {
					Log.i(t, "saveCurrentAnswer for FormView: qWidget:"+qWidget);
					bSaved = super.saveCurrentAnswer(evaluateConstraints);
					if (bSaved) {
						saveAnswerQuestionViewByIndex(mFormEntryModel.getFormIndex());
					}
				}
			} else if (currFocus instanceof ScoreCardView) {
				ScoreCardView scoreCardView = (ScoreCardView)currFocus;
				// Starts as ANSWER_OK, so when no save branch reports failure no constraint toast
				// is shown and bSaved stays true.
				int saveStatus = FormEntryController.ANSWER_OK;
				if (scoreCardView.getCommentEditText() != null) {
					// A score card holds two answers: the comment box has its own FormIndex, so
					// the model index decides whether the comment or the select answer is saved.
					if (scoreCardView.getCommentEditText().getFormIndex().equals(mFormEntryModel.getFormIndex())) {
						Log.i(t, "saveCurrentAnswer ScoreCardView's comment");
						saveStatus = saveAnswer(
								scoreCardView.getCommentEditText().getAnswer(), evaluateConstraints);
					} else {
						Log.i(t, "saveCurrentAnswer ScoreCardView's select-one/multi");
						saveStatus = saveAnswer(scoreCardView.getAnswer(), evaluateConstraints);
					}
				} else {
					Log.i(t, "saveCurrentAnswer ScoreCardView's select-one/multi");
					saveStatus = saveAnswer(scoreCardView.getAnswer(), evaluateConstraints);
				}
            
				if (saveStatus != FormEntryController.ANSWER_OK) {  
					FormEntryPrompt questionprompt1 = mFormEntryModel.getQuestionPrompt();
					createConstraintToast(questionprompt1.getLongText(), 
							questionprompt1.getConstraintText(), saveStatus);

					bSaved = false;
				}
			}
		}

		// Paired with handleFormElementState above; it runs whatever the save outcome, before any
		// refresh or skip below.
		unhandleFormElementState();
		
		Log.i(t, "saveCurrentAnswer after saving ret: "+bSaved+
				", bIsSkipRunning:"+bIsSkipRunning);

		// These refreshes depend on the answer just stored, so they run only after a successful
		// save.
		if (bSaved) {
			// hook for variable repeat table
			refreshVariableRepeatCountTables();
			
			triggerAutoStampWhenSpecifiedQuestionAnswered();
			
			refreshRelevantVariableRepeat();

			if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
				IQuestionWidget qw = null;
				if (mCurrentView != null) {
					qw = 	((QuestionView)mCurrentView).getWidgetClass();
				}
				
				// Action widgets are left out of the automatic jump that follows saving.
				if (isAllowSkip() && 
					! (qw instanceof ActionWidget)) { // skip
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
		                	// The skip runs 100 ms later on the main looper, and is dropped if a
		                	// save is in progress by then, so it never jumps while another save is
		                	// running.
		                	if (! bSaving) {
		                		triggerJumpToOnSaving(true);
		                	}
						}
					}, 100);
				}
			} 
		}
		
		Log.i(t, "saveCurrentAnswer END ret:"+bSaved);
		
		time.end();
		return bSaved;
	}
	
    public Object getTriggerValue(String trigger) {
        Log.i(t, "getTriggerValue: "+trigger);
        Object obj = null;
    	// Null or empty triggers return null without evaluating; any evaluation failure is logged
    	// and also yields null.
    	if (trigger != null && !trigger.equals("")) {
	        try {
	            FormDef formDef = mFormEntryModel.getForm();
	            TreeElement treeElement = 
	            	formDef.getInstance().resolveReference(mFormEntryModel.getFormIndex().getReference());
	            XPathPathExpr xpath = XPathReference.getPathExpr(trigger);
	            EvaluationContext ec = new EvaluationContext(formDef.exprEvalContext, mFormEntryModel.getFormIndex().getReference());
	            // Evaluated in constraint mode with the current node's value as the candidate, so
	            // a trigger expression can refer to the current answer as ".".
	            ec.isConstraint = true;
	            ec.candidateValue = treeElement.getValue();
	            obj = xpath.eval(formDef.getInstance(), ec);
	            Log.i(t, "getTriggerValue value: "+(obj == null ? obj: obj.getClass()));
	
	            // A path expression evaluates to a node set; only its first node's value is used,
	            // and an empty set is returned unchanged.
	            if (obj instanceof Vector && ((Vector)obj).size() > 0) {
	            	TreeReference ref = (TreeReference) ((Vector)obj).elementAt(0);
	            	obj = XPathPathExpr.getRefValue(mFormEntryModel.getForm().getInstance(), ref);
	                Log.i(t, "getTriggerValue 2 value: "+(obj == null ? obj: obj.getClass()));
	            }
	            
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    	}

        Log.i(t, "getTriggerValue value: "+obj);

        return obj;
    }
    
    public TreeElement getTriggerNode(String trigger) {
        Log.i(t, "getTriggerNode: "+trigger);
        TreeElement obj = null;
    	if (trigger != null && !trigger.equals("")) {
	        try {
	            FormDef formDef = mFormEntryModel.getForm();
	            XPathPathExpr pathExpr = XPathReference.getPathExpr(trigger);
	            Log.i(t, "getTriggerNode path: "+pathExpr.getReference());
	            // Resolves against the template path, so the node is found even when no repeat
	            // instance exists yet.
	            obj = formDef.getInstance().getTemplatePath(pathExpr.getReference());
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
    	}

        Log.i(t, "getTriggerNode value: "+obj);

        return obj;
    }
    
	protected void refreshRelevantVariableRepeat() {
		Log.i(t, "refreshRelevantVariableRepeat");
		if (currentPromptIsQuestion()) {
			Vector triggerVector = 
				mFormEntryModel.getForm().getTriggerTriggerables(mFormEntryModel.getFormIndex().getReference());
			Log.i(t, "refreshRelevantVariableRepeat getTriggerTriggerables: "+triggerVector);
		
        	if (triggerVector != null) {
        		// Only groups whose relevance matched the triggerables are rebuilt; when none
        		// match, no repeat section is recreated.
        		Vector<TreeReference> relevantMatch = refreshGroupByRelevant(triggerVector);
        		
				FormLoaderTask flTask = new FormLoaderTask();
				flTask.setFormLoaderListener(this);
				if (relevantMatch.size() > 0) {
	        		// only replace the corresp. children-view if any
					flTask.createRepeatSectionN(mFormEntryController, false, true, 
	        					relevantMatch);
				}
        	}
		} else {
			Log.i(t, "refreshRelevantVariableRepeat Not a question");
		}
	}

    /**
     * The focused comment box is saved at its own index; with bChangeIndex false the model returns
     * to the index it had before, otherwise it stays on the comment's index.
     */
    private void saveScoreCardComment(boolean bChangeIndex) {
    	doFormsLinearLayout linearlayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
    	View currFocus = linearlayout.getCurrentFocus();
		Log.i(t, "saveScoreCardComment currFocus: "+currFocus + ", bChangeIndex: "+bChangeIndex);
    	if (currFocus instanceof doFormsEditText) {
			doFormsEditText editText = (doFormsEditText)currFocus;
			Log.i(t, "saveScoreCardComment idx: "+editText.getFormIndex()+
					" answer: "+editText.getAnswer());
			
			FormIndex indexBack = mFormEntryModel.getFormIndex();
			FormIndex indexBeforeJump = indexBack;

			mFormEntryController.jumpToIndex(editText.getFormIndex());
			
            saveAnswer(editText.getAnswer(), false);
            
            if (! bChangeIndex) {
            	mFormEntryController.jumpToIndex(indexBeforeJump);
            }
		}
    }
    
    @Override
    protected void createConstraintToast(String longText, String constraintText, int saveStatus) {
        super.createConstraintToast(longText, constraintText, saveStatus);
    }

    private void saveCurrentFocusAnswer(boolean bChangeIndex) {
    	doFormsLinearLayout linearlayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
    	View currFocus = linearlayout.getCurrentFocus();
		Log.i(t, "saveCurrentFocusAnswer currFocus: "+currFocus + 
				", bChangeIndex: "+bChangeIndex + 
				" instance of IFormViewQuestionWidget: "+(currFocus instanceof IFormViewQuestionWidget));
		QuestionView qv = null;

    	// Focus on the container itself names no question, so the question is looked up by the
    	// model's index instead.
    	if (currFocus instanceof doFormsLinearLayout) {
			View view = traverseQuestionWidget(linearlayout, mFormEntryModel.getFormIndex());
			if (view instanceof IFormViewQuestionWidget) {
				qv = ((IFormViewQuestionWidget)view).getQuesionView();
			}
			Log.i(t, "saveCurrentFocusAnswer currFocus2: "+view + ", qv:"+qv);
    	} else {
    		qv = getCurrentFocusQV(currFocus);
    	}
    	
    	
    	if (qv != null) {
			Log.i(t, "saveCurrentFocusAnswer idx: "+qv.getFormIndex());
			
			FormIndex indexBack = mFormEntryModel.getFormIndex();
			FormIndex indexBeforeJump = indexBack;

			mFormEntryController.jumpToIndex(qv.getFormIndex());

			View currentView = mCurrentView;
			// saveCurrentAnswer reads mCurrentView, so it is pointed at the focused question for
			// the save and restored afterwards unless the index is meant to change.
			mCurrentView = qv;
			
            saveCurrentAnswer(false);
			
			if (! bChangeIndex) {
				mFormEntryController.jumpToIndex(indexBeforeJump);
				mCurrentView = currentView;
			} else {
				// When the index changes, the old current view is removed from the layout instead
				// of being restored.
				mRelativeLayout.removeView(currentView);
			}
		}
    }

	/**
	 * Recurses through parents until a question widget is found; returns null on reaching the
	 * container or a view with no parent.
	 */
	private QuestionView getCurrentFocusQV(View currFocus) {
		doFormsLinearLayout linearlayout = (doFormsLinearLayout) this.findViewById(R.id.inside_widget_container);
		if (currFocus instanceof IFormViewQuestionWidget) {
			return ((IFormViewQuestionWidget)currFocus).getQuesionView();
		}
		QuestionView qv = null;
		if (currFocus == null || currFocus == linearlayout) {
			qv = null;
		} else {
			// walk up the parents until a question widget or the container is reached
			qv = getCurrentFocusQV((View)currFocus.getParent());
		}
		Log.i(t, "getCurrentFocusQV qv: "+qv);
		return qv;
	}

	protected void refreshFacingsTables() {
		if (mFormEntryModel.getEvent() == FormEntryController.EVENT_QUESTION) {
			// for facings-record
			String newStoreId = CommonUtils.getInstance().getStoreIdValue(mFormEntryController, null);
			// A change of store id makes every facings table stale, so all facings repeats are
			// deleted before the new id is stored.
			if (! mStoreId.equals(newStoreId)) {
				deleteAllRepeatSectionN();
				mStoreId = newStoreId;
			}
			Log.i(t, "refreshFacingsTables mStoreId: "+mStoreId+ ", newStoreId: " +newStoreId);
		}
	}

	/**
	 * Returns the slot before the first child whose index is at or after formIdx, keeping the
	 * children in form order. Repeat children without a position index are skipped.
	 */
	private int getViewPositionByFormIndex(FormIndex formIdx) {
		int pos = 0;
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);

		TabletQuesionView qView;
		FixedTableQuesionView fxTableView;
		PODWidget podView;
		Log.i(t, "getViewPositionByFormIndex formIdx: "+formIdx);
		for (int i = 0; i < full_widget_container.getChildCount(); i++) {
			View v = (View)full_widget_container.getChildAt(i);

			if (v instanceof TabletQuesionView) {
				qView = (TabletQuesionView)v;
				if (qView.getFormIndex().compareTo(formIdx) >= 0) {
					pos = i;
					break;
				}

			} else if (v instanceof FixedTableQuesionView) {
				fxTableView = (FixedTableQuesionView)v;
				if (fxTableView.getFormIndex().compareTo(formIdx) >= 0) {
					pos = i;
					break;
				}
			} else if (v instanceof PODWidget) {
				podView = (PODWidget)v;
				if (podView.getFormIndex().compareTo(formIdx) >= 0) {
					pos = i;
					break;
				}
			} else if (v instanceof TabletRepeatQuesionView) {
				TabletRepeatQuesionView repeatView = (TabletRepeatQuesionView)v;
				FormIndex formIdxForRepeatView = repeatView.getFormIndexForPosition();
				
				if (formIdxForRepeatView != null && formIdxForRepeatView.compareTo(formIdx) >= 0) {
					pos = i;
					Log.i(t, "getViewPositionByFormIndex TabletRepeatQuesionView: idx:"+formIdxForRepeatView);
					break;
				}
			}
		}
		
		// if not found (e.g. not assigned), add it to the end
		if (pos == 0) {
			pos = full_widget_container.getChildCount();
		}
		Log.i(t, "getViewPositionByFormIndex pos: "+pos+", count: "+full_widget_container.getChildCount());
		return pos;
	}
	/**
	 * Logging helper; returns the slot of the last repeat view that still has an index, or 0 if
	 * none.
	 */
	private int showViewPositionByFormIndex() {
		int pos = 0;
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);

		TabletQuesionView qView;
		FixedTableQuesionView fxTableView;
		Log.i(t, "showViewPositionByFormIndex  ");
		for (int i = 0; i < full_widget_container.getChildCount(); i++) {
			View v = (View)full_widget_container.getChildAt(i);

			if (v instanceof TabletQuesionView) {
				qView = (TabletQuesionView)v;
				FormIndex formIdx = qView.getFormIndex();
				if (formIdx != null) {		
					Log.i(t, "showViewPositionByFormIndex Q: "+formIdx+":"+ formIdx.getReference()+
							", name: "+mFormEntryModel.getCaptionPrompt(formIdx).getLongText());
				} else {
					Log.i(t, "showViewPositionByFormIndex Q null:");
				}
			} else if (v instanceof FixedTableQuesionView) {
				fxTableView = (FixedTableQuesionView)v;
				FormIndex formIdx = fxTableView.getFormIndex();
				if (formIdx != null) {
					Log.i(t, "showViewPositionByFormIndex Fxd: "+formIdx+":"+formIdx.getReference()+
							 ", name: "+mFormEntryModel.getCaptionPrompt(formIdx).getLongText());
				} else {
					Log.i(t, "showViewPositionByFormIndex Fxd null:");
				}
			} else if (v instanceof TabletRepeatQuesionView) {
				TabletRepeatQuesionView rp = (TabletRepeatQuesionView)v;
				FormIndex formIdx = rp.getFormIndex();
				if (formIdx != null) {
					pos = i;
					Log.i(t, "showViewPositionByFormIndex Rp:"+formIdx+":"+formIdx.getReference());
				} else {
					Log.i(t, "showViewPositionByFormIndex Rp null, deleted idx:"+rp.getDeleteIndex() );
				}

			} else {
				Log.i(t, "showViewPositionByFormIndex v:"+v.getClass().getSimpleName());
			}
		}
		Log.i(t, "showViewPositionByFormIndex count: "+full_widget_container.getChildCount());
		return pos;
	}
	
	protected void removeViewIfNotOnPage() {
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);

		Vector v = new Vector();

		
		for (int i = 0; i < full_widget_container.getChildCount(); i++) {
			View view = (View)full_widget_container.getChildAt(i);
			FormIndex formIndex = null;
			
			if (view instanceof TabletQuesionView) {
				formIndex = ((TabletQuesionView)view).getFormIndex();

			} else if (view instanceof FixedTableQuesionView) {
				formIndex = ((FixedTableQuesionView)view).getFormIndex();
			}
			
			if (formIndex != null) {
				// Page k spans indexes after mPageBreakList[k-1] up to and including
				// mPageBreakList[k]; with no page breaks nothing is removed.
				if (mPageBreakList.size() > 0) {
					// outside the current page's range
					if (formIndex.compareTo(mPageBreakList.get(mCurrentPage -1)) <= 0 || 
						formIndex.compareTo(mPageBreakList.get(mCurrentPage)) > 0) {
						
						if (view instanceof TabletQuesionView) {
							((TabletQuesionView)view).cleanUp();
						} else if (view instanceof FixedTableQuesionView) {
							((FixedTableQuesionView)view).cleanUp();
						}
						
						// Views are collected and removed after the loop, since removing inside it
						// would shift the child positions being walked.
						v.add(view);
						removeQuestionViewByIndex(formIndex);
						
						if (view instanceof FixedTableQuesionView) {
							Log.i(t, "removeViewIfNotOnPage table ref: "+formIndex.getReference());
							mFixedTableViewList.remove(formIndex.toString());
						}
					}			
				}
			}
		}
		
		for (int i = 0; i < v.size(); i++) {
			full_widget_container.removeView((View)v.get(i));
		}
	}

	@Override
	public void deleteAllRepeatSectionN() {
		Log.i(t, "deleteAllRepeatSectionN");
		FormEntryModel fem = mFormEntryController.getModel();
		FormIndex savedIndex = fem.getFormIndex();
		FormIndex index = savedIndex;
		
		// Walks forward from the current index to the end of the form, deleting every facings
		// repeat; the model is jumped back to the start index afterwards, even after an error.
		try {
			do {
				index = fem.getForm().incrementIndex(index);
				FormEntryCaption fep = fem.getCaptionPrompt(index);

				int event = fem.getEvent(index);
				if (event == FormEntryController.EVENT_REPEAT) {
					Log.i(t, "deleteAllRepeatSectionN "+ fep.getLongText());
					if (CommonUtils.getInstance().isLUFacings(fem, index)) {
		    			Log.i(t, "deleteAllRepeatSectionN deleteRepeat "+ 
								fep.getLongText());
		    			FixedTableQuesionView fxTableView = mFixedTableViewList.get(index.toString());
		    			if (fxTableView != null) {
		    				fxTableView.cleanUp();
		    				LinearLayout tableLayout = (LinearLayout)fxTableView.getParent();
		    				tableLayout.removeView(fxTableView);
		    			}
		    			mFixedTableViewList.remove(index.toString());
		    			// Deleting a repeat shifts the indexes that follow, so the walk goes on
		    			// from the index deleteRepeat returns.
		    			FormIndex newIndex = mFormEntryController.deleteRepeat(index);
		    			// step back, since the index is incremented at the start of every pass
						index = fem.getForm().decrementIndex(newIndex); 
	    			}
				}
			} while (index.isInForm());
		} catch (OutOfMemoryError e) {
			Log.i(t, "deleteAllRepeatSectionN OutOfMemoryError");
		} catch (StackOverflowError e) {
			e.printStackTrace();
			Log.i(t, "deleteAllRepeatSectionN StackOverflowError");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mFormEntryController.jumpToIndex(savedIndex);
	}

	@Override
	protected void newRepeat() {
		boolean bShowFullQuestionView = CommonUtils.getInstance().isShowFullQuestion(this);
		Log.i(t, "newRepeat bShowFullQuestionView:"+
				bShowFullQuestionView+", mbSingleWidget:"+mbSingleWidget);
		// Same as "not single-widget, or full-question display off".
		if (! mbSingleWidget ||
			(mbSingleWidget && ! bShowFullQuestionView)) {
			showQuestionsInFullWidget();
			setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 1000);
		}
	}

	protected void cleanUpViews() {
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);
		for (int i = 0; i < full_widget_container.getChildCount(); i++) {
			View view = (View)full_widget_container.getChildAt(i);
			if (view instanceof TabletQuesionView) {
				TabletQuesionView qView = (TabletQuesionView)view;
				qView.cleanUp();
			}
			
			if (view instanceof FixedTableQuesionView) {
				FixedTableQuesionView fxTableView = (FixedTableQuesionView)view;
				fxTableView.cleanUp();
			}
		}
		
		// The score view is removed from its own container, apart from the question widgets.
		LinearLayout linearlayout = (LinearLayout) this.findViewById(R.id.score_view_container);
    	linearlayout.removeView(scoreView);
	}
	
    @Override
    protected void refreshAllViews() {
		LinearLayout full_widget_container = (LinearLayout) this.findViewById(R.id.full_widget_container);
		// All index-to-view maps and page breaks are cleared before the views go, so no entry
		// points to a removed view while the page is rebuilt.
		mFormIndexQuestionViewList.clear();
    	mRepeatViewList.clear();
    	mFixedTableViewList.clear();
    	mPODViewList.clear();
    	mEndRepeatViewList.clear();
    	mPageBreakList.clear();

		cleanUpViews();
		full_widget_container.removeAllViews();
		
		showQuestionsInFullWidget();
	}
}
