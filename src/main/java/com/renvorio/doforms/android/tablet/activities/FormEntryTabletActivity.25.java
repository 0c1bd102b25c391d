package com.renvorio.doforms.android.tablet.activities;

import android.content.Intent;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.utilities.MapUtils;
import com.renvorio.doforms.android.utilities.PrintBuffer;
import java.io.File;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.model.xform.XPathReference;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.activities.FormEntryActivity;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener,
        ScrollViewListener, LocationListener {
    private static final String t;
    private boolean mIsPrinting;
    public boolean isValueChanged = false;

    private PrintBuffer<FormEntryTabletActivity.PrintCallback> mPrintBuffer;

    /**
     * Queued print job. Its cancel and retry callbacks both wait DELAY_TO_NEXT milliseconds first;
     * cancel then moves on to the next queued job, while retry runs this same job again.
     */
    private class PrintCallback implements Runnable {
        private final String className = PrintCallback.class.getSimpleName();
        boolean bSuccess = false;
        public long DELAY_TO_NEXT = 5000;
        public long DELAY_TO_CLOSE = 500;
        Vector<String> fileNames;
        public FormEntryPrompt mFormEntryPrompt;

        public Runnable cancelCallback = new Runnable() {
            @Override
            public void run() {
                Log.i(className, "exportZebra cancel " + PrintCallback.this);
                try {
                    // This blocks whichever thread runs the callback for the full delay, 5000 ms
                    // by default.
                    Thread.sleep(DELAY_TO_NEXT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                printNext();
            }
        };

        public Runnable retryCallback = new Runnable() {
            @Override
            public void run() {
                Log.i(className, "exportZebra retry " + PrintCallback.this);
                try {
                    Thread.sleep(DELAY_TO_NEXT);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A retry re-runs this job with the same fileNames, so the files must not be
                // deleted before this point.
                PrintCallback.this.run();

            }
        };

        /**
         * The creation time in milliseconds, used only to tell jobs apart in toString.
         */
        long id = new Date().getTime();

        public PrintCallback(Vector<String> fileNames,
                             FormEntryPrompt fep) {
            // Works on a shallow copy, so later changes to the caller's vector do not change which
            // files this job deletes.
            this.fileNames = (Vector<String>) fileNames.clone();
            this.mFormEntryPrompt = fep;
        }

        @Override
        public String toString() {
            // Falls back to the default Object text when there is no prompt or index to describe
            // the job.
            String retStr = super.toString();
            if (mFormEntryPrompt != null && mFormEntryPrompt.getIndex() != null)
                retStr = className + ":" + mFormEntryPrompt.getIndex().getReference() + "," + id;
            return retStr;
        }

        /**
         * Ends this job. The printed files are deleted, the job leaves the buffer, and the
         * printing flag is cleared. Only then is processPrint called, so it can start the next
         * queued job.
         */
        public void printNext() {
            // DELETE PRINTED FILES
            for (String fileName : fileNames) {
                Log.i(className, "exportZebra Completed delete fileName:" + fileName
                        + ":" + (new File(fileName)).delete());
            }

            PrintCallback cbk = mPrintBuffer.pop();
            // Must be cleared before processPrint(null), or that call could treat the printer as
            // still busy and not start the next job.
            mIsPrinting = false;
            processPrint(null); // CALL AGAIN IF THERE ARE PRINT CALLBACKS LEFT
        }
    }

    /**
     * Applies the question's action destinations. The list is comma separated, each entry written
     * as "target=expression". A target starting with "variable" sets a user variable. Any other
     * target is an XPath to a form node that receives the evaluated value. Any exception aborts
     * the remaining entries and also the refresh steps at the end, including
     * unhandleFormElementState.
     */
    @Override
    protected void processSetDestinations(FormEntryPrompt fep) {
        try {
            TreeElement treeElement = fep.getTreeElement();
            String destinations = treeElement.getActionDestinations();
            Log.i(t, "processSetDestinations: destinations : " + destinations);

            if (destinations != null && !destinations.equals("")) {

                String[] destinationList = destinations.split(",");
                if (destinationList != null && destinationList.length > 0) {

                    int action = fep.getAction();
                    // Actions in this list only fire the triggerables of their destinations when
                    // the element has trigger action logic enabled. Other actions always fire
                    // them.
                    int[] disableAction = {6, 15, 12, 21, 6, 25, 9, 34, 35, 41, 11};

                    //// SET SKIP TRIGGER ACTION LOGIC FOR NON DEFAULT VALUE ACTION
                    boolean skipTrigger = false;
                    for (int i = 0; i < disableAction.length; i++) {
                        int disAction = disableAction[i];
                        if (action == disAction) {
                            if (!treeElement.isIsTriggerActionLogic()) {
                                skipTrigger = true;
                            }
                            break;
                        }
                    }

                    FormIndex formIndex = mFormEntryModel.getFormIndex();
                    FormDef formDef = mFormEntryModel.getForm();

                    // Paired with unhandleFormElementState after the loop, so that every
                    // destination is written within one handled state.
                    handleFormElementState();

                    for (String destination : destinationList) {

                        if (null != destination && !destination.equals("")) {
                            Log.i(t, "processSetDestinations: destination : " + destination);

                            // An entry must split into exactly two parts. An expression that
                            // itself contains '=' produces more parts, and the entry is skipped
                            // without a log line.
                            String[] elements = destination.trim().split("=");
                            if (elements != null && elements.length == 2) {
                                String variableOrValuePath = elements[0];
                                String conditional = elements[1];

                                if (variableOrValuePath.startsWith("variable")) {
                                    // The variable name is the text between the first and the last
                                    // single quote, e.g. variable('total') gives total.
                                    String variableName = variableOrValuePath.substring(variableOrValuePath.indexOf("'") + 1, variableOrValuePath.lastIndexOf("'"));
                                    Object oldValue = CustomLayoutUtils.getInstance().getUserVariable(FormEntryTabletActivity.this, variableName);
                                    // Only variables that already have a value are updated. A new
                                    // variable is never created here.
                                    if (oldValue != null) {

                                        XPathConditional xPathConditional = new XPathConditional(conditional);
                                        EvaluationContext mEvalContext = new EvaluationContext(formDef.exprEvalContext, formIndex.getReference());
                                        mEvalContext.isConstraint = true; // so that '.' will evaluate to the contextNode
                                        mEvalContext.candidateValue = null;

                                        Object value = null;
                                        value = xPathConditional.evalRaw(formDef.getInstance(), mEvalContext);

                                        Log.i(t, "processSetDestinations: variable : " + variableName + " = " + value);
                                        CustomLayoutUtils.getInstance().updateUserVariable(FormEntryTabletActivity.this, variableName, value);
                                    } else {
                                        Log.i(t, "processSetDestinations: not set variable due to variable not exist or not editable : " + variableName);
                                    }
                                } else {

                                    // A relative path is resolved against the current question's
                                    // reference. A path that matches no node is skipped.
                                    TreeReference ref = (TreeReference) XPathReference.getPathExpr(variableOrValuePath).getReference();
                                    TreeReference destRef = (TreeReference) ref.contextualize(formIndex.getReference());
                                    TreeElement node = formDef.getInstance().resolveReference(destRef);

                                    if (node != null) {
                                        IAnswerData answerData = null;

                                        XPathConditional xPathConditional = new XPathConditional(conditional);
                                        EvaluationContext mEvalContext = new EvaluationContext(formDef.exprEvalContext, formIndex.getReference());
                                        mEvalContext.isConstraint = true; // so that '.' will evaluate to the contextNode
                                        mEvalContext.candidateValue = null;

                                        Object value = null;
                                        value = xPathConditional.evalRaw(formDef.getInstance(), mEvalContext);
                                        Log.i(t, "processSetDestinations: value : " + value + ", dataType:" + node.dataType
                                                + ", class:" + (value != null ? value.getClass() : ""));

                                        // A null result leaves answerData null, so the node's
                                        // answer is cleared.
                                        if (value != null) {

                                            // 4 = date, 5 = time, 6 = date/time
                                            if (value instanceof DateTime) {
                                                if (4 == node.dataType)
                                                    answerData = new DateData((Date) value);
                                                else if (5 == node.dataType)
                                                    answerData = new TimeData((Date) value);
                                                else if (6 == node.dataType)
                                                    answerData = new DateTimeData((Date) value);
                                            }

                                            // Values that are not DateTime, or DateTime values
                                            // going to a node that is not a date or time type, are
                                            // converted as text by the lookup utility, based on
                                            // the node's data type.
                                            if (answerData == null)
                                                answerData =
                                                        LookupUtils.getInstance().getPopulateValue(FormEntryTabletActivity.this,
                                                                XPathFuncExpr.toString(value), node, node.bIsSearchUndValue, mFormEntryController);
                                        }

                                        /// SET ROUNDING VALUE
                                        if (answerData != null && answerData.getValue() != null &&
                                                (5 == node.dataType || 6 == node.dataType)
                                                ) {
                                            // Time values are rounded to the node's minute
                                            // interval before they are stored, so that they match
                                            // what the picker would allow.
                                            Date dateOfTheTime = (Date) answerData.getValue();
                                            dateOfTheTime = CommonUtils.getInstance().roundingDateTime(node.getMinuteInterval(), node.getRounding(), dateOfTheTime);
                                            answerData.setValue(dateOfTheTime);
                                        }

                                        node.setAnswer(answerData);

                                        // Lookup triggerables always run for the destination, even
                                        // when the ordinary triggerables below are skipped.
                                        mFormEntryModel.getForm().triggerTriggerablesLU(destRef);

                                        if (!skipTrigger) {
                                            mFormEntryModel.getForm().triggerTriggerables(node.getRef());

                                            // Clear auto-stamp answers triggered by the current question
                                            for (TreeReference treeReference : mAutoStampQuestionList) {
                                                TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(treeReference);
                                                TreeReference currentRef = mFormEntryModel.getFormIndex().getReference();
                                                String path = element.getAutoStampTriggerPath();
                                                // An auto-stamp question is reset only when its
                                                // trigger path equals the generic form of the
                                                // current question's reference, i.e. with repeat
                                                // positions removed.
                                                if (currentRef.genericize().toString().equals(path)) {
                                                    Log.i(FormEntryTabletActivity.t,
                                                            "processSetDestinations set null for ref: " + treeReference);
                                                    element.setValue(null);

                                                }
                                                Log.i(t, "processSetDestinations AutoStampQuestionList: " + element.getName());
                                            }
                                            isValueChanged = true;
                                            setAutoStampQuestions(2);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // These steps run once after all entries, even when no entry matched. Passing
                    // false to triggerJumpToOnSaving is the difference from setMiPosDestinations,
                    // which passes true.
                    refreshCheckListTables2();

                    showQuestionsInFullWidget();
                    isValueChanged = true;
                    setAutoStampQuestions(2);
                    unhandleFormElementState();
                    triggerJumpToOnSaving(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the route map and evaluates the route in the context of the current question.
     */
    @Override
    protected void openMapOfRoute(FormEntryPrompt fep) {
        FormDef formDef = mFormEntryModel.getForm();
        EvaluationContext evalContext =
                new EvaluationContext(formDef.exprEvalContext,
                        mFormEntryModel.getFormIndex().getReference());
        MapUtils.openMapOfRoute(this, formDef.getInstance(), evalContext, fep.getRoute());
    }

    /**
     * Same as openMapOfRoute: the route is only opened here, no summary is built in this override.
     */
    @Override
    protected void getRouteSummaryAndOpenMapOfRoute(FormEntryPrompt fep) {
        FormDef formDef = mFormEntryModel.getForm();
        EvaluationContext evalContext =
                new EvaluationContext(formDef.exprEvalContext,
                        mFormEntryModel.getFormIndex().getReference());
        MapUtils.openMapOfRoute(this, formDef.getInstance(), evalContext, fep.getRoute());
    }

    /**
     * Returns the result of checking the route, evaluated against the current question.
     */
    protected boolean checkRoute(FormEntryPrompt fep) {
        FormDef formDef = mFormEntryModel.getForm();
        EvaluationContext evalContext =
                new EvaluationContext(formDef.exprEvalContext,
                        mFormEntryModel.getFormIndex().getReference());
        return MapUtils.checkRoute(this, formDef.getInstance(), evalContext, fep.getRoute());
    }

    @Override
    protected void processShipping(FormEntryPrompt fep) {
        super.processShipping(fep);
    }

    /**
     * Copies a payment result from the intent extras into the form paths configured on the current
     * question. Missing string extras come back as null, and setAnswerByPath then clears that
     * field. A missing amount becomes 0.
     */
    @Override
    protected void setMiPosDestinations(Intent intent) {
        Log.i(t, "setMiPosDestinations");
        if (intent != null) {
            FormEntryPrompt fep = mFormEntryModel.getQuestionPrompt();
            double amount          = 0;
            String cardHolderName  = "";
            String cardHolderNmber = "";
            String authorizationCode = "";
            String refCode         = "";
            String payMethod       = "";
            double total_amount = intent.getDoubleExtra("geopagos.response.total_amount", amount);
            cardHolderName = intent.getStringExtra("geopagos.response.card_holder_name");
            cardHolderNmber = intent.getStringExtra("geopagos.response.card_number");
            authorizationCode = intent.getStringExtra("geopagos.response.authorization_code");
            refCode = intent.getStringExtra("geopagos.response.reference_number");
            payMethod = intent.getStringExtra("geopagos.response.payment_method_name");

            FormIndex formIndex = mFormEntryModel.getFormIndex();
            FormDef formDef = mFormEntryModel.getForm();

            // Each setAnswerByPath call catches its own exceptions, so one bad path does not stop
            // the other fields from being written.
            handleFormElementState();

            setAnswerByPath(formIndex, formDef, fep.getMiPosAmountPath(), total_amount);
            setAnswerByPath(formIndex, formDef, fep.getMiPosCardHolderNamePath(), cardHolderName);
            setAnswerByPath(formIndex, formDef, fep.getMiPosCardHolderNumberPath(), cardHolderNmber);
            setAnswerByPath(formIndex, formDef, fep.getMiPosAuthorizationCodePath(), authorizationCode);
            setAnswerByPath(formIndex, formDef, fep.getMiPosRefPath(), refCode);
            setAnswerByPath(formIndex, formDef, fep.getMiPosPayMethodPath(), payMethod);

            refreshCheckListTables2();

            showQuestionsInFullWidget();
            isValueChanged = true;
            setAutoStampQuestions(2);
            unhandleFormElementState();
            triggerJumpToOnSaving(true);
        }
    }

    /**
     * Sets one answer by XPath, resolved relative to formIndex. A null or empty path only logs. A
     * null value clears the node's answer. The node's triggerables always fire, and then
     * auto-stamp questions tied to the current question are reset.
     */
    @Override
    protected void setAnswerByPath(FormIndex formIndex, FormDef formDef, String path, Object value) {
        Log.i(t, "setAnswerByPath path: " + path + " ; Value: " + value);
        try {
            if (path != null && !path.equals("")) {
                TreeReference ref = (TreeReference) XPathReference.getPathExpr(path).getReference();
                TreeReference destRef = (TreeReference) ref.contextualize(formIndex.getReference());
                TreeElement node = formDef.getInstance().resolveReference(destRef);

                if (node != null) {
                    IAnswerData answerData = null;

                    if (value != null) {
                        // Text conversion by node type goes through the lookup utility, the same
                        // way as for action destinations.
                        answerData = LookupUtils.getInstance().getPopulateValue(FormEntryTabletActivity.this,
                                XPathFuncExpr.toString(value), node, node.bIsSearchUndValue,mFormEntryController);
                        Log.i(t, "setAnswerByPath set answerData: " + answerData.getDisplayText());
                    } else {
                        Log.i(t, "setAnswerByPath set answerData: null");
                    }

                    /// SET ROUNDING VALUE (5 = time, 6 = date/time)
                    if (answerData != null && answerData.getValue() != null &&
                            (5 == node.dataType || 6 == node.dataType)
                            ) {
                        Date dateOfTheTime = (Date) answerData.getValue();
                        dateOfTheTime = CommonUtils.getInstance().roundingDateTime(node.getMinuteInterval(), node.getRounding(), dateOfTheTime);
                        answerData.setValue(dateOfTheTime);
                    }

                    node.setAnswer(answerData);
                    mFormEntryModel.getForm().triggerTriggerables(node.getRef());

                    // Clear auto-stamp answers triggered by the current question
                    for (TreeReference treeReference : mAutoStampQuestionList) {
                        TreeElement element = mFormEntryModel.getForm().getInstance().resolveReference(treeReference);
                        TreeReference currentRef = mFormEntryModel.getFormIndex().getReference();
                        String path2 = element.getAutoStampTriggerPath();
                        if (currentRef.genericize().toString().equals(path2)) {
                            Log.i(FormEntryTabletActivity.t,
                                    "setAnswerByPath set null for ref: " + treeReference);
                            element.setValue(null);

                        }
                    }
                    setAutoStampQuestions(2);
                }
            } else {
                Log.i(t, "setAnswerByPath DO NOT SET due to path is null or empty: " + path + " ; Value: " + value);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    enum MenuBarMode {
        ON, OFF
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Returning false means the options menu is never shown for this activity.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        return false;
    }

    /**
     * Simple timer that logs the seconds since construction or the last start(), e.g. 1500 ms is
     * logged as 1.5 second(s).
     */
    private class ElapseTime {
        Date ellapedTime;
        String functionName;

        public ElapseTime(String fctName) {
            functionName = fctName;
            start();
        }

        public void start() {
            ellapedTime = new Date();
        }

        public void end() {
            long startT = ellapedTime.getTime();
            long endT = (new Date()).getTime();
            long elapseT = endT - startT;
            // The 1.0f factor forces floating-point division. Without it, integer division would
            // drop the fraction of a second.
            Log.i("ElapseTime", "ELAPSED TIME: " + functionName + ": " + (1.0f * elapseT) / 1000 + " second(s)");
        }
    }

}
