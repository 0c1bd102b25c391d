package com.renvorio.doforms.android.tablet.activities;
import android.location.LocationListener;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.TreeIndexElement;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.TabletQuesionView;
import com.renvorio.doforms.android.views.TabletRepeatQuesionView;
import com.renvorio.doforms.android.views.doFormsButton;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Enumeration;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.ActionWidget;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.PODWidget;
import org.raltalor.collect.android.widgets.SignatureWidget;

public class FormEntryTabletActivity extends FormEntryActivity 
							implements View.OnClickListener, 
										ScrollViewListener,
										LocationListener{ 

	private static final String t;
	View lastSelected=null;
	protected Hashtable<FormIndex,View> mFormIndexQuestionViewList = new Hashtable<FormIndex,View>() ;
	public Hashtable<String,FixedTableQuesionView> mFixedTableViewList = new Hashtable<String,FixedTableQuesionView>();
	boolean bIsSkipRunning;

	public final QuestionView.OnQuestionViewChangeListener questionViewChangeListener;

	/** Makes every child of the group non-interactive; action buttons are removed. */
	public static void setViewGroupEnabled(ViewGroup vg, boolean enabled){
		int count = vg.getChildCount();
		for(int i=0;i<count;i++){
			View child = vg.getChildAt(i);
			if(child instanceof ActionWidget)
				((ActionWidget)child).removeActionButton();
			else if(child instanceof ViewGroup)
				setViewGroupEnabled((ViewGroup)child, enabled);
			else{
				child.setClickable(false);
				child.setLongClickable(false);
				child.setFocusable(false);
				if(child instanceof AutoCompleteTextView)
					((AutoCompleteTextView)child).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
		}
		vg.setEnabled(enabled);
	}

	/** Disables signature widgets found anywhere under the group. */
	public static void setQuestionReadOnly(ViewGroup vg){
		int count = vg.getChildCount();
		for(int i=0;i<count;i++){
			View child = vg.getChildAt(i);
			if(child instanceof SignatureWidget){
				Log.i(t,"setQuestionReadOnly SignatureWidget ");
				setViewGroupEnabled((ViewGroup)child, false);
			}else if(child instanceof ViewGroup)
				setQuestionReadOnly((ViewGroup)child);
		}
	}

	/*** Updates visibility of group views and reports whether any child is visible ***/
	private boolean isVisibleChildren(TreeIndexElement e){
		boolean ret = false;

		for(int i=0;i < e.getNumChildren(); i++){
			TreeIndexElement c = e.getChildAt(i);
			FormIndex index = c.getValue();
			boolean bVisible = false;
			boolean bRelevant = true;
			QuestionView qv = getQuestionViewByIndex(index);
			if(c.getNumChildren() > 0 && qv!=null){

				// ret is overwritten on each child that has children, so a later group that is
				// hidden can reset the result from an earlier visible group, unless the loop
				// breaks first.
				ret = isVisibleChildren(c);
				if(qv instanceof TabletRepeatQuesionView){
					// A repeat section counts as visible when it is itself collapsed and not
					// nested in another collapsed section, even if none of its children is
					// visible.
					bVisible = ((TabletRepeatQuesionView)qv).isCollapsedSection() && !isInCollapsedSection(index.getReference());
					bRelevant = mFormEntryModel.isIndexRelevant(index);
					Log.i(t,"isVisibleChildren ref: "+index.getReference()+", relevant:"+mFormEntryModel.isIndexRelevant(index));
				}
				// Stops at the first visible group, so later siblings keep whatever visibility
				// they had before and are not updated on this pass.
				if((ret || bVisible) && bRelevant){
					qv.setVisibility(View.VISIBLE);
					break;
				}
				else
					qv.setVisibility(View.GONE);

			}else if(c.getNumChildren() > 0 && index==null)
				ret = isVisibleChildren(c);
			else if(qv!=null && qv.getVisibility()==View.VISIBLE)
				return true;
			else if(qv==null && mFixedTableViewList.containsKey(c.getName())){
				// grid inside a repeat
				Log.i(t,"isVisibleChildren grid in repeat: "+c.getName());
				FixedTableQuesionView grid =mFixedTableViewList.get(c.getName()); 
				if(grid!=null && grid.getVisibility()==View.VISIBLE)
					return true;
			}


		}
		return ret;
	}

	public void hideButtonAfterClick(FormEntryPrompt prompt){
		TreeElement element = prompt.getTreeElement();
		if(!element.isHideButtonAfterClick())
			return;

		// Action 7 buttons stay shown when the route check fails or there is no internet. The
		// check is skipped for every other action.
		if(element.getAction()==7 
				&& (!checkRoute(prompt) ||!CommonUtils.getInstance().isInternetReady(this) )){
			Log.i(t,"hideButtonAfterClick not hide due to no internet/checkRoute failed "+element.getRef());
			return;
		}
		FormIndex index = prompt.getIndex();
		// The flag is set both on the field and as an attribute so that the element stays hidden
		// when it is next read back.
		element.hideInMobile = true;
		element.setAttribute(null, "hideInMobile", "true");

		TabletQuesionView tv = (TabletQuesionView) getQuestionViewByIndex(index);
		// A null view means the button sits inside a fixed table. Only the first table holding an
		// ActionWidget for the index is hidden, and it is made INVISIBLE rather than GONE.
		if(tv==null){
			Enumeration<String> enumKey = mFixedTableViewList.keys();
			while(enumKey.hasMoreElements()){
				String key = enumKey.nextElement();
				FixedTableQuesionView t_view = mFixedTableViewList.get(key);
				IFormViewQuestionWidget qw = t_view.getQuestionViewWidgetByIndex(index);
				if(qw instanceof ActionWidget){
					ActionWidget aw = (ActionWidget) qw;
					aw.setVisibility(View.INVISIBLE);
					Log.i(t,"hideButtonAfterClick hide ActionWidget in table: "+index.getReference());
					break;
				}
			}
		}else{
			tv.setVisibility(View.GONE);
			Log.i(t,"hideButtonAfterClick hide ActionWidget "+index.getReference());
		}

	}


	@Override
	public void onClick(View v) {
		Log.i(t,"onClick: "+v.toString());
		int action = -1;
		FormEntryPrompt prompt = null ;
		if(v instanceof HintImageView){
			HintImageView hiv = (HintImageView)v;

			prompt = hiv.getFormEntryPrompt();
			action = hiv.getFormEntryPrompt().getAction();
		}else if(v instanceof doFormsButton){
			doFormsButton btn = (doFormsButton)v;
			action = btn.getFormEntryPrompt().getAction();
			prompt = btn.getFormEntryPrompt();
			// A hint button also moves the form to its question before the action is dispatched.
			if(btn.getId() == R.id.hint_button){
				action = btn.getFormEntryPrompt().getAction();
				prompt = btn.getFormEntryPrompt();
				if(btn.getFormEntryPrompt() != null){
					mCurrentIndex = btn.getFormEntryPrompt().getIndex();
					mFormEntryController.jumpToIndex(btn.getFormEntryPrompt().getIndex());
				}
			}
			else if(btn.getId() == R.id.save_and_send_button){
				Log.i(t,"onClick: save_and_send_button");
				bSaveAndSendCheckUntilCurrent = true;
				if(btn.getFormEntryPrompt() != null)
					mCurrentIndex = btn.getFormEntryPrompt().getIndex();
				else
					mCurrentIndex = null;
				Log.i(t,"onClick: mCurrentIndex: "+mCurrentIndex);
				saveAndSend(false);
				return;
			}
		}else if (v instanceof Button || v instanceof ImageView) {
			// Plain buttons carry their prompt in the view tag. A null tag clears mCurrentIndex,
			// so the save checks the whole form.
			if(v.getId() == R.id.save_and_send_button){
				Log.i(t,"onClick: save_and_send_button");
				bSaveAndSendCheckUntilCurrent = true;
				if(v.getTag() != null)
					mCurrentIndex = ((FormEntryPrompt)v.getTag()).getIndex();
				else
					mCurrentIndex = null;
				Log.i(t,"onClick: mCurrentIndex: "+mCurrentIndex);
				saveAndSend(false);
				return;
			}
			if(v.getTag()!=null){
				prompt = (FormEntryPrompt)v.getTag();
				action = prompt.getAction();
			}
		}

		Log.i(t,"onClick: action = "+action);

		if(prompt != null && prompt.isRetrieve())
			processRetrieveData(prompt);
		else if(prompt != null && prompt.isShippingWidget()){
			Log.i(t,"onClick: Shipping = ");
			processShipping(prompt);
		}
		else if(action >= 0){
			currentActionPrompt = prompt;
			Log.i(t,"onClick: Question: "+prompt.getDataName()+"Value: "+ ((prompt!= null && prompt.getAnswerValue()!= null)?prompt.getAnswerValue().getDisplayText():"null") );
			hideButtonAfterClick(prompt);
			clearFocusAndHideKeyboard();

			// Action 33 is the only action that does not process destinations.
			if(action != 33)
				processSetDestinations(prompt);

			// jump to question (0) or jump to page (5)
			if(action == 0 
					|| action == 5){

				Log.i(t,"action: ACTION_JUMP_TO_QUESTION or ACTION_JUMP_TO_PAGE");
				triggerAutoStampWhenActionButtonClick();

				// While a save is in progress, the jump is deferred to afterSaveCallback so that
				// it runs on the saved state instead of racing the save.
				if(bSaving){
					final FormEntryPrompt fep = prompt;
					Log.i(t,"onClick hold on processActionJumpTo due to saving");
					afterSaveCallback = new Runnable() {

						@Override
						public void run() {
							Log.i(t,"afterSaveCallback before: "+fep.getIndex().getReference());
							mFormEntryController.jumpToIndex(fep.getIndex());
							processActionJumpTo(fep);
							Log.i(t,"afterSaveCallback after: "+mFormEntryModel.getFormIndex().getReference() );
							setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
						}
					};

				}else{
					mFormEntryController.jumpToIndex(prompt.getIndex());
					processActionJumpTo(prompt);

					Log.i(t,"onClick current index: "+mFormEntryModel.getFormIndex().getReference()+" vs action index: "+prompt.getIndex().getReference());

					// The jump can land on a different question than the button's own index, so
					// the selection is moved only when the two differ.
					if(!mFormEntryModel.getFormIndex().equals(prompt.getIndex()))
						setSelectedIntactByFormIndex(mFormEntryModel.getFormIndex(), 10);
				}

			}			
			else if(action == 6){
				Log.i(t,"onClick current index: "+mFormEntryModel.getFormIndex());
				// A null reference means the model is not on a question, so the model is moved to
				// the button before the save path reads it.
				if(mFormEntryModel.getFormIndex().getReference() == null)
					mFormEntryController.jumpToIndex(prompt.getIndex());
				triggerAutoStampWhenActionButtonClick();
				Log.i(t,"onClick ACTION_SAVE_AND_SEND bTriggerLocationAutoStamp: "+bTriggerLocationAutoStamp);
				mTriggerLocationAutoStampForAction = 6;
				mCurrentIndex = prompt.getIndex();
				// When a location auto-stamp was triggered, the save is not started here.
				// mTriggerLocationAutoStampForAction records which action to resume once the stamp
				// completes.
				if(!bTriggerLocationAutoStamp){
					bSaveAndSendCheckUntilCurrent = true;
					mNeedCheckForUpdates = prompt.isCheckForUpdates();
					mIgnoreRequiredQuestions = prompt.isIgnoreRequiredForward();
					saveAndSend(false); 
				}
			}
			else if(action == 9){
				triggerAutoStampWhenActionButtonClick();
				// The answer is read again from the model rather than from the prompt held by the
				// button, so that any value set in the meantime is seen.
				FormEntryPrompt prompt_ = mFormEntryModel.getQuestionPrompt(prompt.getIndex());
				IAnswerData ans = prompt_.getAnswerValue();
				Log.i(t,"onClick action's ans:"+((ans == null)?"null":ans.getDisplayText()));
				Log.i(t,"onClick ACTION_SEND_AND_RELOAD_FORM bTriggerLocationAutoStamp: "+bTriggerLocationAutoStamp);
				mTriggerLocationAutoStampForAction = 9;
				mCurrentIndex = prompt.getIndex();
				mSendValues = prompt.getActionParamSendValues();
				if(!bTriggerLocationAutoStamp){
					bSaveAndSendCheckUntilCurrent = true;
					bSendAndReloadForm = true;
					mNeedCheckForUpdates = prompt.isCheckForUpdates();
					mIgnoreRequiredQuestions = prompt.isIgnoreRequiredForward();
					saveAndSend(false);
				}
			}
			else if(action == 13){
				triggerAutoStampWhenActionButtonClick();
				Log.i(t,"onClick ACTION_SAVE_AND_LOAD_SELECTED_FORM bTriggerLocationAutoStamp: "+bTriggerLocationAutoStamp);
				mTriggerLocationAutoStampForAction = 13;
				mCurrentIndex = prompt.getIndex();
				mSendValues = prompt.getActionParamSendValues();
				if(!bTriggerLocationAutoStamp){
					bSaveAndSendCheckUntilCurrent = true;
					bSendAndReloadSelectedForm = true;
					mNeedCheckForUpdates = prompt.isCheckForUpdates();
					mIgnoreRequiredQuestions = prompt.isIgnoreRequiredForward();
					saveAndLoadOtherForm(prompt);
				}
			}		else if(action == 20) {//proof of delivery
				mCurrentIndex = prompt.getIndex();
				processPODDelivery(prompt);
				showQuestionsInFullWidget();

			} 			else if(action == 21){
				triggerAutoStampWhenActionButtonClick();
				Log.i(t,"onClick ACTION_SAVE_AS_COMPLETED bTriggerLocationAutoStamp: "+bTriggerLocationAutoStamp+"  isIgnoreRequiredForward:"+prompt.isIgnoreRequiredForward());
				mTriggerLocationAutoStampForAction = 21;
				mCurrentIndex = prompt.getIndex();
				mIgnoreRequiredQuestions = prompt.isIgnoreRequiredForward();
				bSaveAndSendCheckUntilCurrent = true;
				mSaveWithStatus = true;
				if(!bTriggerLocationAutoStamp)
					saveAsCompleted(); 
			}
			else{
				processActionEvent(prompt);
			}
		}else{// select the question holding the clicked view
			setSelectedIntactByView(v);
		}
	}

	/** POD (proof of delivery) */
	protected View findPODWidgetByFormIndex(ViewGroup oInsideView,FormIndex mFormIndex){

		// A null root means the search starts from the inside widget container.
		if(oInsideView==null)
			oInsideView = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
		View v = null;
		try{

			for(int i =0;i<oInsideView.getChildCount();i++){
				View child = oInsideView.getChildAt(i);
				if(child instanceof IFormViewQuestionWidget  ){
					IFormViewQuestionWidget e = (IFormViewQuestionWidget)child;
					// Caption views share the FormIndex of their question and are skipped, so that
					// only the answer widget matches.
					if(e.getQuesionView()!=null && !e.getQuesionView().isCaption() && 
							e.getQuesionView().getFormIndex().equals(mFormIndex)){
						Log.i(t,"findPODWidgetByFormIndex e.getQuesionView(): "+e.getQuesionView()+", child: "+child);
						v = (View)child;
						break;
					}

				}else if(child instanceof PODWidget){
					PODWidget pod = (PODWidget)child;
					v = findPODWidgetByFormIndex( (ViewGroup)child,mFormIndex);
					if(v!=null){
						v = pod;
						break;
					}

				}else if(child instanceof ViewGroup){
					v = findPODWidgetByFormIndex((ViewGroup)child,mFormIndex);
					if(v!=null)
						break;
				}
			}
		}catch(Error e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return v;
	}
	protected void processPODDelivery(FormEntryPrompt prompt){

		// A null result is not handled, so a POD action with no matching widget throws here.
		PODWidget v =(PODWidget) findPODWidgetByFormIndex(null,prompt.getIndex()); 
		v.processDelivery(prompt);

	}

	@Override
	public void processScannedResultForPOD(QuestionView tqv, Object source) {
		if(source!= null ){
			PODWidget pod = (PODWidget) tqv;
			FormEntryPrompt fep = pod.findMatchItem(source.toString());
			if(fep != null){
				mCurrentIndex = fep.getIndex();
				pod.processDelivery(fep);
			}
			else{
				pod.setNotFoundID(source.toString());
				// Dialog 21 is shown when the scanned value matches no item; the unmatched value
				// is stored first so that the dialog can use it.
				showDialog(21);
			}
		}
	}

	public void setCurrentView(View v){
		this.mCurrentView = v;
	}

	@Override
	protected boolean refreshCurrentPage() {
		// determine page...by location...
		getAllBreakPageQuestions(mFormEntryController);
		boolean bUpdatePage = false;
		FormIndex mIndex = mFormEntryModel.getFormIndex();
		// Page i covers indexes strictly after break i-1 up to and including break i. For example,
		// with breaks [b0, b1, b2], an index greater than b0 and at most b1 is page 1. A list with
		// fewer than two entries finds no page.
		for(int i= 1;i < mPageBreakList.size();i++){
			if(mIndex != null && mIndex.compareTo(mPageBreakList.get(i-1))>0 && mIndex.compareTo(mPageBreakList.get(i))<=0){
				if(i!=mCurrentPage){
					// refresh with fade in/out effect.... 
					mCurrentPage = i;
					showPage(AnimationType.FADE);
					bUpdatePage = true;
				}
				break;
			}
		}
		// Runs after the page-break scan: the beginning-of-form index falls in no page range, so
		// it is forced back to page 1 here. This dereferences mIndex, so a null current index
		// throws here, although the loop above tolerates it.
		if(mIndex.isBeginningOfFormIndex() && mCurrentPage!=1){
			// refresh with fade in/out effect.... 
			mCurrentPage = 1;
			showPage(AnimationType.FADE);
			bUpdatePage=true;
		}
		return bUpdatePage;
	}
	@Override
	protected void refreshFullWidgets(){
		FormIndex mIndex = mFormEntryModel.getFormIndex();
		IFormElement fe = mFormEntryModel.getForm().getChild(mIndex);
		if(fe instanceof QuestionDef && !mIndex.isBeginningOfFormIndex() && !mIndex.isEndOfFormIndex() ){
			// In full mode, only questions that are not action buttons (action < 0) are
			// reselected, so clicking a button does not move the selection away from it.
			if(mbSingleWidget || mFormEntryModel.getQuestionPrompt(mIndex).getAction()<0)
				setSelectedIntactByFormIndex(mIndex,1000);

		}
	}
	@Override
	protected void setSelectedIntactByFormIndex(){
		FormIndex mIndex = mFormEntryModel.getFormIndex();
		Log.i(t, "setSelectedIntactByFormIndex ref:"+mIndex.getReference());
		IFormElement fe = mFormEntryModel.getForm().getChild(mIndex);
		if(fe instanceof QuestionDef && !mIndex.isBeginningOfFormIndex() && !mIndex.isEndOfFormIndex()){
			// The change listener is muted during a programmatic selection so that it does not
			// react as if the user had changed the question.
			questionViewChangeListener.setEnable(false);
			setSelectedIntactByFormIndex(mIndex,1000);
			questionViewChangeListener.setEnable(true);
		}
	}
	
	private void setSelectedIntactByView(View v){
		// The Hashtable enumeration order is unspecified. If several views contain v, which one is
		// hit is arbitrary.
		Enumeration<FormIndex> keys  = mFormIndexQuestionViewList.keys();
		FormIndex hitIndex = null;
		while(keys.hasMoreElements()){
			FormIndex key = keys.nextElement();
			if(mFormIndexQuestionViewList.get(key) instanceof TabletQuesionView 
					&& ((TabletQuesionView)mFormIndexQuestionViewList.get(key)).containsQuestionIntact(v)){
				hitIndex = key;
				break;
			}
		}
		if(hitIndex!= null){
			Log.i(t,"contains intact !!!! ");
			mFormEntryController.jumpToIndex(hitIndex);
			clearFocusAndHideKeyboard();
			toggleSingleOrFullWidget( true);
			refreshCurrentView();
		}
		// Only one view is marked selected at a time. The previous view is cleared only when the
		// selection changes.
		if(v!= lastSelected){
			v.setSelected(true);
			if(lastSelected!=null)
				lastSelected.setSelected(false);
			lastSelected = v;
		}
	}

	private void processActionMoveNext(FormIndex nextIndex){

		Log.d(t,"processActionMoveNext: "+nextIndex);

		if (mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {

			FormIndex curIndex = mFormEntryModel.getFormIndex();
			Log.d(t,"processActionMoveNext: Current Index: "+curIndex+"mbSingleWidget = "+mbSingleWidget);
			
			// Moving backward saves the current answer in single-widget mode first. If the save
			// fails, the move is abandoned and the page is refreshed instead.
			if(currentPromptIsQuestion() && nextIndex.compareTo(curIndex) < 0 ){
				mbSingleWidget = true;
				if (!saveCurrentAnswer(true) ){
					mbSingleWidget = false;
					refreshCurrentPage();
					refreshFullWidgets();
					return;
				}
				mbSingleWidget = false;
			}

			// A target ahead of the current index is jumped to directly. An equal or earlier
			// target only advances to the next non-group event.
			if(nextIndex.compareTo(curIndex)>0){
				mFormEntryController.jumpToIndex(nextIndex);
				refreshCurrentView();
				toggleSingleOrFullWidget(false);
			}
			else{
				Log.d(t,"formIndex.compareTo(curIndex): "+nextIndex.compareTo(curIndex));
				getNextNotGroupEvent();
				refreshCurrentPage();
				refreshFullWidgets();
			}
		}

	}
	
	/**
	 * Sums getTop() along the parent chain until parent is reached. For example, a view at top 20
	 * inside a layout at top 100 under parent gives 120. If parent is not an ancestor, the sum
	 * runs to the root.
	 */
	private int getTopYForQuestionView(View parent,View fromView){
		int h =0;
		if(fromView!=null)
			h=  fromView.getTop();
		if(fromView!=null && fromView.getParent()!= parent)
			h+= getTopYForQuestionView(parent,(View)fromView.getParent());
		return h;
	}

	private int getLeftXForQuestionView(View parent,View fromView){
		int h =0;
		if(fromView!=null)
			h=  fromView.getLeft();
		if(fromView!=null && fromView.getParent()!= parent)
			h+= getLeftXForQuestionView(parent,(View)fromView.getParent());
		Log.i(t,"getLeftXForQuestionView ret:"+h);
		return h;
	}

	@Override
	public void setAllowSkip(boolean bAllowSkip) {
		// The stored flag is the inverse of the allow-skip value: true means a skip is running, so
		// skipping is not allowed.
		this.bIsSkipRunning = !bAllowSkip;
	}

	public boolean isAllowSkip() {
		Log.i(t,"isAllowSkip :"+!bIsSkipRunning);
		return !bIsSkipRunning;
	}
}
