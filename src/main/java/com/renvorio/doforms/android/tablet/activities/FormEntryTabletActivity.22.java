package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Date;
import java.util.Vector;
import org.elrovex.core.model.FormElementStateListener;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {

    enum MenuBarMode {
        ON,
        OFF
    }


    private static final String t;

    private PopupWindow mBottomMenuPopupWindow;
    protected View mBottomMenuPopUpView;

    public boolean isValueChanged;


    OnClickSensitive mOnClickSensitivePopupMenu;
    Toast immediateToast;

    private boolean isKeyBoardVisible;
    private int keyboardHeight;
    public FormElementStateListener formElmStateListener;

    boolean bHideBottomBar;
    boolean bNeedImmediateToast;
    boolean bContainsLocation;
    View.OnClickListener mPageButtonListener;
    View.OnClickListener mInsideWidgetContOnClickListenrer;

    MenuBarMode mMenuBarMode;


    /**
     * Sets the values of the pending auto-stamp questions.
     * Location questions start a geo-point capture, action questions are triggered directly.
     * @param endType auto-stamp type
     */
    private void setAutoStampQuestions(int endType) {
        Log.i(t, "setAutoStampQuestions autoStampType:" + endType +", curr Ref: " + mFormEntryModel.getFormIndex().getReference() + ", isValueChanged: " + isValueChanged + ", mAutoStampQuestionList: " + mAutoStampQuestionList.size());

        bContainsLocation = false;

        if (mAutoStampQuestionList.size() > 0 && isValueChanged) {
            Vector<TreeReference> geoStampQuestions = new Vector<TreeReference>();

            //Check if location question is included in AutoStamp question list
            mGpsMinError = 0;
            mGpsMaxError = 0;
            // The auto-stamp list is cloned so the recursive pass can walk it while this method
            // clears and refills the live list below; bContainsLocation and the GPS error bounds
            // are reset first because that pass sets them.
            boolean bNeedRefresh = false | setAutoStampQuestionsRecur(endType, (Vector) mAutoStampQuestionList.clone(), geoStampQuestions);
            Log.i(t, "setAutoStampQuestions bContainsLocation:" + bContainsLocation);
            Log.i(t, "setAutoStampQuestions mGpsMinError: " + mGpsMinError + ", mGpsMaxError: " + mGpsMaxError);

            if (bContainsLocation){
                // While a location capture is already running the pending list is kept, so
                // questions still waiting on a fix are not dropped; otherwise it is rebuilt from
                // only the geo questions found by the recursive pass.
                if (!bTriggerLocationAutoStamp) {
                    mAutoStampQuestionList.clear();
                }else{
                    Log.i(t, "setAutoStampQuestions NOT CLEAR GEO-LIST list due to capturing");
                }
                for(TreeReference ref : geoStampQuestions) {
                    mAutoStampQuestionList.add(ref);
                }
                if (bNeedRefresh && !mbSingleWidget){
                    showQuestionsInFullWidget();
                }
                // The flag is set before the capture starts, so later calls keep the list until
                // the capture ends.
                bTriggerLocationAutoStamp = true;
                triggerAutoStampGeoPointStart();
            }else{
                //trigger Action question
                if (mActionAutoStampQuestionList != null && mActionAutoStampQuestionList.size() > 0){
                    // Loops until the list is empty; it relies on each call removing at least one
                    // entry, otherwise this never returns.
                    while(mActionAutoStampQuestionList.size() != 0) {
                        triggerAutoStampActionQuestions();
                    }
                }
                if (!bTriggerLocationAutoStamp) {
                    mAutoStampQuestionList.clear();
                }else{
                    Log.i(t, "setAutoStampQuestions 2 NOT CLEAR GEO-LIST list due to capturing");
                }
                if (bNeedRefresh && !mbSingleWidget){
                    showQuestionsInFullWidget();
                }
            }
        }else{
            Log.i(t, "setAutoStampQuestions return due to value not changed bTriggerLocationAutoStamp:" +bTriggerLocationAutoStamp);
            // Nothing changed, so pending auto-stamp and action entries are dropped unless a
            // location capture is still in progress and needs them.
            if (!bTriggerLocationAutoStamp) {
                mAutoStampQuestionList.clear();
                mCurrentActionAutoStampQuestion = null;
                mActionAutoStampQuestionList.clear();
            }
        }
    }

    public void triggerAutoStampAtStartUp() {
        Log.i(t, "triggerAutoStampAtStartUp");

        triggerAutoStampWhenPageIsDisplayFirstTime();
        // Plain auto-stamp questions are triggered only when no geo-point questions were started
        // at form open.
        if (!triggerGeopointQuestionsWhenFormIsOpened()) {
            triggerAutoStampQuestions("");
        }
    }

    public void triggerAutoStampWhenPageIsDisplayFirstTime() {
        FormIndex originalFormIndex = mFormEntryModel.getFormIndex();
        // mCurrentPage is 1-based while mPageBreakList is 0-based, so page 1 maps to element 0.
        FormIndex pageFormIndex = mPageBreakList.get(mCurrentPage - 1);
        Log.i(t, "triggerAutoStampWhenPageIsDisplayFirstTime page ref: " + pageFormIndex.getReference());

        //update current form index
        mFormEntryController.jumpToIndex(pageFormIndex);

        handleFormElementState();
        if (pageFormIndex.isBeginningOfFormIndex()) {
            Log.i(t, "triggerAutoStampWhenPageIsDisplayFirstTime BEGINNING page break!!");
        } else if (pageFormIndex.getReference() != null) {
            TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(pageFormIndex.getReference());
            // Only a page-break element of data type 17 is stamped, with the current time in
            // milliseconds as a string; other types are treated as sub-page breaks and left alone.
            if (element.dataType != 17) {
                Log.i(t, "triggerAutoStampWhenPageIsDisplayFirstTime sub-pagebreak!!");
            } else {
                StringData strData = new StringData(String.valueOf(new Date().getTime()));
                mFormEntryController.saveAnswer(pageFormIndex, strData);
            }
        }
        unhandleFormElementState();

        //set autostamp question next value
        setAutoStampQuestions(4);
        if (isValueChanged) {
            showQuestionsInFullWidget();
        }
        // The caller's position is restored, since this method moved the controller to the page
        // break.
        mFormEntryController.jumpToIndex(originalFormIndex);
    }



    @Override
    public void triggerAutoStampWhenActionButtonClick() {
        FormIndex curr;
        // An action prompt being handled takes priority over the model's current index.
        if (currentActionPrompt != null) {
            curr = currentActionPrompt.getIndex();
        }else{
            curr = mFormEntryModel.getFormIndex();
        }


        Log.i(t, "triggerAutoStampWhenActionButtonClick action question ref: " + curr.getReference());
        if (curr.getReference() == null) {
            Log.i(t, "triggerAutoStampWhenActionButtonClick return due to ref null " + curr);
            return;
        }
        handleFormElementState();
        IAnswerData ans = mFormEntryModel.getQuestionPrompt(curr).getAnswerValue();
        TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(curr.getReference());

        Log.i(t, "triggerAutoStampWhenActionButtonClick action's ans:" + ((ans == null) ? "null" : ans.getDisplayText()));
        // An unanswered action question is given its action parameter, or the current time in
        // milliseconds when the parameter is null or blank; an answered one is only marked with
        // state bit 1 and has its triggerables re-run.
        if(ans == null) {
            // if action question is AutoStamp one, must need to save value
            String param = mFormEntryModel.getQuestionPrompt(curr).getActionParam();
            if (param != null && !param.trim().equals("")){
                StringData strData = new StringData(param);
                mFormEntryController.saveAnswer(curr, strData);
            }else {
                StringData strData = new StringData(String.valueOf(new java.util.Date().getTime()));
                mFormEntryController.saveAnswer(curr, strData);
            }
        }else{
            element.state |= 1;
            mFormEntryModel.getForm().triggerTriggerables(curr.getReference());
        }
        Vector changes = new Vector();
        mFormEntryModel.getForm().traceElementChanged(mFormEntryModel.getForm().getInstance().getRoot(),changes);
        // More than one changed element means something besides the action question itself
        // changed, so the widgets are redrawn.
        if (changes.size()>1){
            //need to trigger rendering
            showQuestionsInFullWidget();
        }else{
            Log.i(t, "triggerAutoStampWhenActionButtonClick not refresh vie due to changes.size():" + changes.size());
        }
        unhandleFormElementState();


        isValueChanged = true;

        // Auto-stamp questions whose trigger path matches the current question's generic reference
        // are cleared so the following setAutoStampQuestions call assigns them a fresh value.
        for(TreeReference ref : mAutoStampQuestionList) {
            TreeElement element1 = mFormEntryModel.getForm().getInstance().resolveReference(ref);
            TreeReference _ref = this.mFormEntryModel.getFormIndex().getReference();
            String path = element1.getAutoStampTriggerPath();
            if (_ref.genericize().toString().equals(path)) {
                Log.i(t, "triggerAutoStampWhenActionButtonClick set null for ref: " + ref);
                element1.setValue(null);
            }
        }
        handleFormElementState();
        //set autostamp question by ref
        isValueChanged = true;
        setAutoStampQuestions(2);
        unhandleFormElementState();

        // The controller is moved back to the action question, since the work above can change the
        // current index.
        mFormEntryController.jumpToIndex(curr);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any exception thrown while dispatching a key is logged and the event is reported as
        // consumed, so it does not reach the caller.
        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    @Override
    public void triggerActionOnClick(){
        FormIndex curr = mFormEntryModel.getFormIndex();
        Log.i(t, "triggerActionOnClick ref: " + curr.getReference());
        TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(curr.getReference());
        // A temporary value is set so the triggerables see the question as answered, then it is
        // cleared again so the action question itself keeps no answer.
        element.setValue(new StringData("SET"));

        //set autostamp question by ref
        handleFormElementState();
        mFormEntryModel.getForm().triggerTriggerables(curr.getReference());

        unhandleFormElementState();

        element.setValue(null);

        showQuestionsInFullWidget();
    }


    @Override
    public void triggerAutoStampWhenSpecifiedQuestionAnswered() {
        if (currentPromptIsQuestion()) {
            Log.i(t, "triggerAutoStampWhenSpecifiedQuestionAnswered isValueChanged:" + isValueChanged + ", answer:" + mFormEntryModel.getQuestionPrompt().getAnswerValue() +", mbSingleWidget: " + mbSingleWidget);
            if(mFormEntryModel.getQuestionPrompt().getAnswerValue() != null) {
                // The listener is attached only while auto-stamp values are set, so changes made
                // elsewhere are not reported to it.
                mFormEntryModel.getForm().formElmStateListener = formElmStateListener;
                setAutoStampQuestions(2);
                mFormEntryModel.getForm().formElmStateListener = null;
            }
        } else {
            Log.i(t, "triggerAutoStampWhenSpecifiedQuestionAnswered: current is not a question");
        }
    }


    public boolean isKeyBoardShowing() {
        boolean ret = false;
        View mRootView = findViewById(R.id.form_view_container);

        if (mRootView != null) {
            Rect r = new Rect();
            mRootView.getWindowVisibleDisplayFrame(r);

            int heightDiff = mRootView.getRootView().getHeight() - (r.bottom - r.top);
            Log.d(t, "isKeyBoardShowing " + String.valueOf(mRootView.getRootView().getHeight()) + " - " + String.valueOf(r.bottom - r.top) + " = " + String.valueOf(heightDiff));
            // The root view's height minus the visible frame's height is the area covered by
            // system UI; anything over 100 pixels is taken to be the soft keyboard, e.g. 1200 -
            // 700 = 500 means shown.
            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                ret = true;
            }
        }

        // The cached flag is only refreshed in single-widget mode, so reShowBottomBar sees a stale
        // value in full-widget mode.
        if (mbSingleWidget) {
            isKeyBoardVisible = ret;
        }
        Log.d(t, "isKeyBoardShowing ret: " + ret);
        return ret;
    }

    public boolean isLUDropDownShown() {
        boolean bRet = false;

        // Assumes the inside-widget container exists in the current layout; the cast and
        // getCurrentFocus call fail otherwise.
        doFormsLinearLayout	insideWidegtCont = (doFormsLinearLayout)findViewById(R.id.inside_widget_container);
        View v = insideWidegtCont.getCurrentFocus();
        Log.d(t, "isLUDropDownShown currFocus:" + v);
        if (v instanceof doFormsAutoCompleteTextView) {
            return ((doFormsAutoCompleteTextView) v).isPopupShowing();
        }
        return bRet;
    }


    public void hideTemporarilyBottomBar() {
        Log.d(t, "hideTemporarilyBottomBar");
        hideMenuPopup();

        doFormsLinearLayout	insideWidgetCont = (doFormsLinearLayout)findViewById(R.id.inside_widget_container);
        View v = insideWidgetCont.getCurrentFocus();
        Log.i(t, "hideTemporarilyBottomBar currFocus:" + v);
        if (v instanceof doFormsAutoCompleteTextView) {
            resizeDropDownHeight((doFormsAutoCompleteTextView)v);
            doFormsAutoCompleteTextView searchView = (doFormsAutoCompleteTextView)v;
            if (searchView.getLookupWidget() != null) {
                searchView.getLookupWidget().requestDropDownByAction(LookupWidget.Action.KEYBOARD_DONE);
            }
        }
    }


    private int getMenuPopupHeight() {
        int iRet = 0;
        if (mMenuBarMode == MenuBarMode.ON) {
            // The popup view is not attached to a window yet, so it has to be measured with
            // unspecified specs before its height can be read; when the menu bar is off the height
            // is 0.
            mBottomMenuPopUpView.measure(0,0);//must call measure!
            iRet = mBottomMenuPopUpView.getMeasuredHeight(); //get height of popupwindow
        }

        Log.d(t, "getMenuPopupHeight ret:" + iRet);
        return iRet;
    }




    public void reShowBottomBar() {
        Log.d(t, "reShowBottomBar isKeyBoardVisible:" + isKeyBoardVisible);
        {
            View bottomBarContainer = findViewById(R.id.form_view_footer_container);
            if (bottomBarContainer != null) {
                if (!bottomBarContainer.isShown()) {
                    Log.d(t, "reShowBottomBar form_view_footer_container VISIBLE");
                    bottomBarContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        {
            View v = findViewById(R.id.bottom_menu_container);
            if (bHideBottomBar) {
                if (v != null) {
                    if (!v.isShown()) {
                        Log.d(t, "reShowBottomBar bottom_menu_container VISIBLE");
                        v.setVisibility(View.VISIBLE);
                        bHideBottomBar = false;
                    }
                }
            }
        }

        // The popup is always dismissed first and is shown again only while the keyboard is up,
        // offset by keyboardHeight so it sits above the keyboard.
        mBottomMenuPopupWindow.dismiss();
        doFormsLinearLayout	insideWidgetCont = (doFormsLinearLayout)findViewById(R.id.inside_widget_container);
        if (isKeyBoardVisible) {
            mBottomMenuPopupWindow.showAtLocation(insideWidgetCont, Gravity.BOTTOM, 0, keyboardHeight);
        }
    }

    /**
     * cancelImmediateToast
     * cancels the processing toast if one was created
     */
    private void cancelImmediateToast() {
        if (immediateToast != null){
            Log.i(t, "cancelImmediateToast");
            immediateToast.cancel();
        }
    }
    /**
     * ShowImmediatelyToast
     * shows the processing toast on its own looper thread
     * when bNeedImmediateToast is set
     */
    private void showImmediatelyToast() {
        if (bNeedImmediateToast) {
            // The toast is shown from a separate thread with its own Looper so it can appear while
            // the UI thread is busy; Looper.loop() keeps that thread running so the toast can be
            // displayed.
            Thread task = (new Thread() {
                public void run() {
                    try {
                        Looper.prepare();

                        // An existing toast is cancelled and shown again rather than inflated a
                        // second time.
                        if(immediateToast != null) {
                            immediateToast.cancel();
                        } else {
                            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View layout = inflater.inflate(R.layout.processing_dialog,null);
                            immediateToast = null;
                            immediateToast = new Toast(FormEntryTabletActivity.this);
                            immediateToast.setView(layout);
                            immediateToast.setDuration(Toast.LENGTH_SHORT);
                            immediateToast.setGravity(Gravity.CENTER, 0, 0);
                        }
                        immediateToast.show();
                        Log.i(t, "showImmediatelyToast show Toast!");

                        Looper.loop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }catch (Error e) {
                        e.printStackTrace();
                    }
                }
            });
            task.start();
        }
    }

    /**
     * it shows ConstraintMsg alert dialog that is prepared by Form(xml) expression
     * the dialog is dismissed automatically six seconds after it is shown
     * @param msg
     */
    private void showConstraintMsg(String msg) {
        View titleview = View.inflate(this, R.layout.no_internet_dialog,null);
        ImageView titleimageview = (ImageView)titleview.findViewById(com.obvovan.sdk.lmprinter.R.id.image);
        titleimageview.setImageResource(android.R.drawable.ic_dialog_info);
        TextView textView = (TextView)titleview.findViewById(android.support.v4.R.id.text);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        dialog.setCustomTitle(titleview);

        textView.setText(msg);

        // The dismiss is posted before show(), on the current thread's looper, and closes the
        // dialog 6000 ms later; a failure during dismiss, such as the window being gone, is only
        // logged.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                }
            }
        }, 6000);

        dialog.show();
    }

    private void lockAdjustResize() {
        Log.i(t,"lockAdjustResize");
        // With ADJUST_NOTHING the window is not resized when the keyboard opens, so the layout
        // stays put until unLockAdjustResize restores ADJUST_RESIZE.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }
    private void unLockAdjustResize() {
        Log.i(t,"unLockAdjustResize");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void initPopUpView(){
        mBottomMenuPopUpView = getLayoutInflater().inflate(R.layout.form_entry_bottom_bar_popup, null);
        // The popup is not focusable, so focus stays with the form's input fields.
        mBottomMenuPopupWindow = new PopupWindow(mBottomMenuPopUpView,
                ViewGroup.LayoutParams.MATCH_PARENT,  //width
                ViewGroup.LayoutParams.WRAP_CONTENT, //heigh
                false); //isFocusable?
        initMenuButtons(mBottomMenuPopUpView);

        refreshControllingMenuButton(mBottomMenuPopUpView, (FormEntryBottomMenu) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_container_popup));

        View btn = mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_button_next);
        if(btn != null) {
            btn.setOnClickListener(mInsideWidgetContOnClickListenrer);
            // The guard is built with 1000, the value it uses against repeated taps on the NEXT
            // button.
            mOnClickSensitivePopupMenu = new OnClickSensitive(btn, mInsideWidgetContOnClickListenrer, 1000);
        }

        final PaginationView pageView = ((PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview));
        pageView.setPageButtonListener(mPageButtonListener);

        /*
         collapse the parts of the footer whose NEXT/BACK/COMPLETE button
         or PageView (for Form) are not shown
         */
        if(!CommonUtils.getInstance().isShowNextButton(this) && !CommonUtils.getInstance().isShowPageView(this)) {
            RelativeLayout controller = (RelativeLayout) mBottomMenuPopUpView.findViewById(R.id.form_view_footer_container);
            ViewGroup.LayoutParams lpParam = controller.getLayoutParams();
            lpParam.height = 0;
        } else if(!CommonUtils.getInstance().isShowNextButton(this)) {
            RelativeLayout controller = (RelativeLayout) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_container2);
            ViewGroup.LayoutParams lpParam = controller.getLayoutParams();
            lpParam.width = 0;
        } else if (!CommonUtils.getInstance().isShowPageView(this)) {
            LinearLayout controller = (LinearLayout) mBottomMenuPopUpView.findViewById(R.id.paginationview_cont);
            ViewGroup.LayoutParams lpParam = controller.getLayoutParams();
            lpParam.width = 0;
            lpParam.height = 0;
        }

        setCustomBackground(mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_button_next));
        setCustomBackground(mBottomMenuPopUpView.findViewById(R.id.paginationview_cont));
    }

    private void cleanUpPopupMenu() {
        // up/down buttons
        if(mBottomMenuPopUpView != null) {
            Button btnBack = (Button) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_button_up);
            Button btnNext = (Button) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_controlling_button_down);
            if (btnNext != null) {
                // The button backgrounds are released when the popup menu is cleaned up.
                btnNext.setBackgroundDrawable(null);
            }
            if (btnBack != null) {
                btnBack.setBackgroundDrawable(null);
            }
        }
    }


}
