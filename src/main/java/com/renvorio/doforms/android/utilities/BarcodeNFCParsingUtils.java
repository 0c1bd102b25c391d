/*
 * Splits a scanned barcode or NFC string into pieces and writes each piece, by position, into
 * destination fields named in the source question's parsing settings. setDestinationData takes the
 * raw text, or the node's current answer, and cuts out the part between the optional start and end
 * delimiters, then splits it on the separator. It maps destination names to positions and resolves
 * those names as XPath paths into instance elements through getDestinationTreeElements.
 * setDestinations then converts each piece to the destination's data type, checks select answers
 * against the question's choices, and sets or clears each value. It can rerun triggerables
 * afterwards. saveParsingBarcodeNFC is the entry point from a question view: it answers and saves
 * the question, runs lookup triggerables, then parses, while getFormEntryPrompt and
 * triggerDestinationQuestions move the shared controller's index and jump back to the saved index
 * when done.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.util.Log;
import android.view.View;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.BigDecimalData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.raltalor.collect.android.views.QuestionView;

/**
 * Parsing utilities for Barcode and NFC field types.
 *
 * Parses raw barcode/NFC values and populates destination form fields
 * using configurable delimiters and separators.
 */
public class BarcodeNFCParsingUtils {

    /**
     * Log tag shared by every message in this class.
     */
    private static final String tag = "BarcodeNFCParsingUtils";

    /**
     * Eagerly created shared instance; only getDestinationValue needs it, because every other
     * method here is static.
     */
    private static BarcodeNFCParsingUtils instance = new BarcodeNFCParsingUtils();
    public static BarcodeNFCParsingUtils getInstance() {
        return instance;
    }

    /**
     * Parse a barcode/NFC value of the current question and distribute the data to the destination fields.
     *
     * @param context application context
     * @param formcontroller form controller of the form being filled out
     * @param parseString the raw value to parse
     * @param bParentSelected whether the destination questions are triggered afterwards
     */
    public static boolean setDestinationData(Context context, FormEntryController formcontroller,
                                               String parseString, boolean bParentSelected) {
        Log.d(tag,"setDestinationData");

        // The prompt read below belongs to the question at the controller's current index, so the
        // caller must have the controller positioned on the barcode or NFC question.
        FormEntryModel formModel = formcontroller.getModel();

        // Stays true when parsing is switched off or finishes; only an exception reaching the
        // catch below turns it false, and setDestinations catches errors for single destinations
        // itself, so most conversion failures still return true.
        boolean bSuccessSetValue = true;

        try{
            FormEntryPrompt mQuestion = formModel.getQuestionPrompt();
            Log.i(tag,"setDestinationData: Allow Parsing = " + mQuestion.isAllowParsing());
            // Disabled parsing counts as success and leaves every destination untouched.
            if(!mQuestion.isAllowParsing()){
                return bSuccessSetValue;
            }

            // Build destination index mappings from the parse destinations string
            Hashtable<String,String> desIndexList = new Hashtable<String,String>(); // k,index || k is name of des
            // Names are split on commas and trimmed, and each takes its position in the list, so
            // empty entries still use up a position: "a,,b" maps a to 0, the empty name to 1 and b
            // to 2. A name listed twice keeps its last position because put overwrites the earlier
            // one.
            if(mQuestion.getParsingDestinations()!=null){
                String[] parseDestinationList = mQuestion.getParsingDestinations().split(",");
                if(parseDestinationList!=null && parseDestinationList.length>0){
                    for(int i=0;i<parseDestinationList.length;i++){
                        desIndexList.put(parseDestinationList[i].trim(),String.valueOf(i));
                    }
                }
            }

            // Resolve destination names to tree elements
            Hashtable<TreeElement,String> desElementList = getDestinationTreeElements(formcontroller, desIndexList, mQuestion.getIndex().getReference());

            // Map parsed values to their destination indices
            Hashtable<String,String> desList = new Hashtable<String,String>();

            // Delimiter settings come from the prompt; null or empty means that bound is not
            // applied.
            String startDel = mQuestion.getParsingStartDelimeter();
            String endDel = mQuestion.getParsingEndDelimeter();

            String[] values = null;

            // A null or empty input leaves values null, so desList stays empty and setDestinations
            // clears every destination in scope.
            if(parseString != null && !parseString.equals("")){
                int startIndex = 0;
                int endIndex = 0;
                int length = parseString.length();

                // The start bound is the first character after the first occurrence of the start
                // delimiter; when the delimiter is absent, cutting starts at 0.
                if(startDel!=null && !startDel.equals("")){
                    startIndex = parseString.indexOf(startDel);
                    if(startIndex>=0){
                        startIndex = startIndex+startDel.length();
                    }else{
                        startIndex = 0;
                    }
                }

                // The end delimiter is searched from the beginning of the string, not from the
                // start bound, and an absent end delimiter means the end of the string.
                if(endDel!=null && !endDel.equals("")){
                    endIndex = parseString.indexOf(endDel);
                    if(endIndex<0){
                        endIndex = length;
                    }
                }else{
                    endIndex=length;
                }

                String mainValue = null;
                // When the end delimiter occurs before the start delimiter, the end is ignored and
                // everything after the start delimiter is kept. With start "[" and end "]",
                // "[A;B]" gives start 1, end 4 and "A;B", while "X]Y[Z" gives start 4, end 1 and
                // so "Z".
                if(startIndex<=endIndex){
                    mainValue = parseString.substring(startIndex,endIndex);
                }else{
                    mainValue = parseString.substring(startIndex);
                }

                if(mainValue!=null){
                    // The separator is quoted so it matches literally, not as a regular
                    // expression; with ";" the text "A;B;C" yields A, B and C. String.split drops
                    // trailing empty pieces, so "A;;" yields only A and the destinations at
                    // positions 1 and 2 get no value.
                    if(mQuestion.getParsingSeperationDelimeter()!=null && !mQuestion.getParsingSeperationDelimeter().equals("")){
                        values = mainValue.split(Pattern.quote(mQuestion.getParsingSeperationDelimeter()));
                    }else{
                        // Without a separator the whole cut-out text is one value and goes to the
                        // destination at position 0.
                        values = new String[1];
                        values[0] = mainValue;
                    }
                }
            }

            // Keys are positions as decimal strings, matching the position strings stored in
            // desIndexList and desElementList.
            if(values!=null && values.length>0){
                for(int i=0;i<values.length;i++){
                    desList.put(String.valueOf(i), values[i]);
                    Log.d(tag,"setDestinationData: values["+i+"] = "+values[i]);
                }
            }


            // Uses the FormEntryPrompt form of setDestinations, which takes the choice-matching
            // mode from the prompt.
            setDestinations(context,mQuestion,formcontroller,desIndexList,desElementList,desList,bParentSelected);

        }catch(Exception e){
            // Any exception reaching here is printed and reported as false.
            e.printStackTrace();
            bSuccessSetValue = false;
        }

        return bSuccessSetValue;
    }

    /**
     * Get the destination value by index
     */
    public IAnswerData getDestinationValue(Context context, FormEntryModel formModel, TreeElement currentNode,TreeReference destRef, String parseValue, int index){
        // Returns the answer one destination would receive: the piece at position index of
        // parseValue, cut and split with currentNode's delimiter settings, converted by
        // LookupUtils for the element at destRef. An index beyond the number of pieces, or any
        // exception, yields null; "A;B" with separator ";" and index 2 returns null.
        IAnswerData value = null;

        try{
            // A new controller over the given model is built to reach the form definition and to
            // hand to LookupUtils, since no controller is passed in.
            FormEntryController formcontroller = new FormEntryController(formModel);
            FormDef mFormDef = formcontroller.getModel().getForm();
            TreeElement node = mFormDef.getInstance().resolveReference(destRef);

            String[] values = parsingValues(parseValue,currentNode);

            if(values!=null && values.length>index){
                // Choice matching follows the source node's bIsSearchUndValue flag.
                value = LookupUtils.getInstance().getPopulateValue(context, values[index], node,currentNode.bIsSearchUndValue,formcontroller);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        Log.i(tag,"getDestinationValue affectedRef:"+destRef+", value:" + ((value!=null)?value.getDisplayText():"null"));
        return value;
    }


    /**
     * Applies the same cut-and-split rules as setDestinationData, but driven by the delimiter and
     * separator settings stored on node. Returns null for a null or empty input; with start "[",
     * end "]" and separator ";", "[A;B]" becomes A and B.
     */
    public static String[] parsingValues(String parseString, TreeElement node){

        String startDel = node.getParsingStartDelimeter();
        String endDel = node.getParsingEndDelimeter();

        String[] values = null;

        if(parseString != null && !parseString.equals("")){
            int startIndex = 0;
            int endIndex = 0;
            int length = parseString.length();

            // Start delimiter missing means cutting starts at 0; found means cutting starts right
            // after it.
            if(startDel!=null && !startDel.equals("")){
                startIndex = parseString.indexOf(startDel);
                if(startIndex>=0){
                    startIndex = startIndex+startDel.length();
                }else{
                    startIndex = 0;
                }
            }

            if(endDel!=null && !endDel.equals("")){
                endIndex = parseString.indexOf(endDel);
                if(endIndex<0){
                    endIndex = length;
                }
            }else{
                endIndex=length;
            }

            String mainValue = null;
            // End-before-start input keeps only the text after the start delimiter.
            if(startIndex<=endIndex){
                mainValue = parseString.substring(startIndex,endIndex);
            }else{
                mainValue = parseString.substring(startIndex);
            }

            if(mainValue!=null){
                // Separator matched literally; trailing empty pieces are dropped by String.split,
                // and a text made only of separators gives an empty array.
                if(node.getParsingSeperationDelimeter()!=null && !node.getParsingSeperationDelimeter().equals("")){
                    values = mainValue.split(Pattern.quote(node.getParsingSeperationDelimeter()));
                }else{
                    values = new String[1];
                    values[0] = mainValue;
                }
            }
        }
        Log.i(tag,"parsingValues " + parseString + " -> size:"+ ((values!=null)?values.length:""));
        return values;
    }

    /**
     * Parse current field's value and distribute to destination fields.
     *
     * @param context application context
     * @param formcontroller form controller of the form being filled out
     * @param currentNode current field's TreeElement
     * @param bParentSelected whether the destination questions are triggered afterwards
     */
    public static boolean setDestinationData(Context context, FormEntryController formcontroller, TreeElement currentNode,boolean bParentSelected) {
        Log.d(tag,"setDestinationData");
        // Same result contract as the prompt-based method: true unless an exception reaches the
        // catch below.
        boolean bSuccessSetValue = true;

        try{
            Log.i(tag,"setDestinationData: Allow Parsing = " + currentNode.isAllowParsing());

            if(!currentNode.isAllowParsing()){
                return bSuccessSetValue;
            }

            // Build destination index mappings from parsing settings
            Hashtable<String,String> desIndexList = new Hashtable<String,String>(); // k,index || k is name of des
            // Destination names and positions are built from the node's settings with the same
            // comma, trim and overwrite rules.
            if(currentNode.getParsingDestinations()!=null){

                String[] parseDestinationList = currentNode.getParsingDestinations().split(",");

                if(parseDestinationList!=null && parseDestinationList.length>0){
                    for(int i=0;i<parseDestinationList.length;i++){
                        desIndexList.put(parseDestinationList[i].trim(),String.valueOf(i));
                    }
                }
            }

            // Resolve destination names to tree elements
            Hashtable<TreeElement,String> desElementList = getDestinationTreeElements(formcontroller, desIndexList, currentNode.getRef());

            // Map parsed values to their destination indices
            Hashtable<String,String> desList = new Hashtable<String,String>();

            String startDel = currentNode.getParsingStartDelimeter();
            String endDel = currentNode.getParsingEndDelimeter();
            // The text to parse is the display text of the node's current answer; with no answer
            // parseString stays null, nothing is parsed, and every destination in scope is
            // cleared.
            IAnswerData data = currentNode.getValue();
            String parseString = null;

            if(data!=null){
                parseString = currentNode.getValue().getDisplayText();
            }

            String[] values = null;

            Log.i(tag,"setDestinationData: Parsing Value = "+parseString);

            if(parseString != null && !parseString.equals("")){
                int startIndex = 0;
                int endIndex = 0;
                int length = parseString.length();

                // Cutting and splitting follow the same delimiter rules as parsingValues.
                if(startDel!=null && !startDel.equals("")){
                    startIndex = parseString.indexOf(startDel);
                    if(startIndex>=0){
                        startIndex = startIndex+startDel.length();
                    }else{
                        startIndex = 0;
                    }
                }

                if(endDel!=null && !endDel.equals("")){
                    endIndex = parseString.indexOf(endDel);
                    if(endIndex<0){
                        endIndex = length;
                    }
                }else{
                    endIndex=length;
                }

                String mainValue = null;
                if(startIndex<=endIndex){
                    mainValue = parseString.substring(startIndex,endIndex);
                }else{
                    mainValue = parseString.substring(startIndex);
                }

                if(mainValue!=null){
                    if(currentNode.getParsingSeperationDelimeter()!=null && !currentNode.getParsingSeperationDelimeter().equals("")){
                        values = mainValue.split(Pattern.quote(currentNode.getParsingSeperationDelimeter()));
                    }else{
                        values = new String[1];
                        values[0] = mainValue;
                    }
                }
            }

            if(values!=null && values.length>0){
                for(int i=0;i<values.length;i++){
                    desList.put(String.valueOf(i), values[i]);
                    Log.d(tag,"setDestinationData: values["+i+"] = "+values[i]);
                }
            }


            // Goes to the private TreeElement form of setDestinations, which reads the matching
            // mode from the node's bIsSearchUndValue field instead of a prompt.
            setDestinations(context,currentNode,formcontroller,desIndexList,desElementList,desList,bParentSelected);

        }catch(Exception e){
            e.printStackTrace();
            bSuccessSetValue = false;
        }

        return bSuccessSetValue;
    }

    /**
     * Parse a barcode/NFC value and distribute to destination fields.
     *
     * @param context application context
     * @param formcontroller form controller of the form being filled out
     * @param currentNode current field's TreeElement
     * @param parseString the raw value to parse
     * @param bParentSelected whether the destination questions are triggered afterwards
     */
    public static boolean setDestinationData(Context context, FormEntryController formcontroller, TreeElement currentNode,
                                             String parseString, boolean bParentSelected) {
        Log.d(tag,"setDestinationData");
        // The text here comes from the caller, while delimiters, separator and destinations still
        // come from currentNode.
        boolean bSuccessSetValue = true;

        try{
            Log.i(tag,"setDestinationData: Allow Parsing = " + currentNode.isAllowParsing());

            if(!currentNode.isAllowParsing()){
                return bSuccessSetValue;
            }

            // Build destination index mappings from parsing settings
            Hashtable<String,String> desIndexList = new Hashtable<String,String>(); // k,index || k is name of des
            // Same comma, trim and last-position-wins rules for destination names.
            if(currentNode.getParsingDestinations()!=null){

                String[] parseDestinationList = currentNode.getParsingDestinations().split(",");

                if(parseDestinationList!=null && parseDestinationList.length>0){
                    for(int i=0;i<parseDestinationList.length;i++){
                        desIndexList.put(parseDestinationList[i].trim(),String.valueOf(i));
                    }
                }
            }

            // Resolve destination names to tree elements
            Hashtable<TreeElement,String> desElementList = getDestinationTreeElements(formcontroller, desIndexList, currentNode.getRef());

            // Map parsed values to their destination indices
            Hashtable<String,String> desList = new Hashtable<String,String>();

            String startDel = currentNode.getParsingStartDelimeter();
            String endDel = currentNode.getParsingEndDelimeter();


            String[] values = null;

            Log.i(tag,"setDestinationData: Parsing Value = "+parseString);

            // A null or empty parseString gives no pieces, so every destination in scope is
            // cleared.
            if(parseString != null && !parseString.equals("")){
                int startIndex = 0;
                int endIndex = 0;
                int length = parseString.length();

                if(startDel!=null && !startDel.equals("")){
                    startIndex = parseString.indexOf(startDel);
                    if(startIndex>=0){
                        startIndex = startIndex+startDel.length();
                    }else{
                        startIndex = 0;
                    }
                }

                if(endDel!=null && !endDel.equals("")){
                    endIndex = parseString.indexOf(endDel);
                    if(endIndex<0){
                        endIndex = length;
                    }
                }else{
                    endIndex=length;
                }

                String mainValue = null;
                if(startIndex<=endIndex){
                    mainValue = parseString.substring(startIndex,endIndex);
                }else{
                    mainValue = parseString.substring(startIndex);
                }

                if(mainValue!=null){
                    if(currentNode.getParsingSeperationDelimeter()!=null && !currentNode.getParsingSeperationDelimeter().equals("")){
                        // Separator matched literally; trailing empty pieces are dropped by
                        // String.split.
                        values = mainValue.split(Pattern.quote(currentNode.getParsingSeperationDelimeter()));
                    }else{
                        values = new String[1];
                        values[0] = mainValue;
                    }
                }
            }

            if(values!=null && values.length>0){
                for(int i=0;i<values.length;i++){
                    desList.put(String.valueOf(i), values[i]);
                    Log.d(tag,"setDestinationData: values["+i+"] = "+values[i]);
                }
            }


            // Same private conversion path as the method that parses the node's own value.
            setDestinations(context,currentNode,formcontroller,desIndexList,desElementList,desList,bParentSelected);

        }catch(Exception e){
            e.printStackTrace();
            bSuccessSetValue = false;
        }

        return bSuccessSetValue;
    }

    /**
     * Get list of destination TreeElement
     *
     * @param formcontroller form controller
     * @param desIndexList list of destinations (k,index)
     * @param currentDestinationRef reference the destination paths are resolved against
     * @return list of all destinations of target node (element, index)
     */
    public static Hashtable<TreeElement,String> getDestinationTreeElements(FormEntryController formcontroller, Hashtable<String,String> desIndexList, TreeReference currentDestinationRef){

        // Each destination name is compiled as an XPath expression; only plain path expressions
        // are used, and anything else is skipped without error. A relative path is contextualized
        // against currentDestinationRef, then looked up in the main instance.
        Hashtable<TreeElement,String> elementList = new Hashtable<TreeElement,String>(); // node_des,index || k is name of des

        // Only the context reference of this evaluation context is used below, and it wraps
        // currentDestinationRef.
        EvaluationContext ec = new EvaluationContext(formcontroller.getModel().getForm().exprEvalContext, currentDestinationRef);
        ec.isConstraint = true; // set this so "." evals to the new nodeset
        ec.candidateValue = new StringData(""); // provide a drop-in value, for when '.' is in an expression


        // Hashtable key order is unspecified, so if two names resolve to the same element, which
        // position it keeps is not predictable.
        Enumeration<String> e = desIndexList.keys();

        TreeElement refElement = null;
        String k = "";

        while(e.hasMoreElements()){

            // get the key and value
            k = e.nextElement();
            String index = desIndexList.get(k);

            try {
                XPathConditional conditional = new XPathConditional(k);

                if(conditional.getExpr() instanceof XPathPathExpr){
                    XPathPathExpr relativeTarget = ((XPathPathExpr) conditional.getExpr());
                    TreeReference destinationRelativePath = relativeTarget.getReference();
                    destinationRelativePath = destinationRelativePath.contextualize(ec.getContextRef());

                    // If the path does not resolve, refElement is null and Hashtable.put throws
                    // NullPointerException; the catch below logs it and that destination is
                    // skipped.
                    refElement = formcontroller.getModel().getForm().getInstance().resolveReference(destinationRelativePath);

                    elementList.put(refElement, index);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Logging pass only; the map is returned unchanged.
        Enumeration<TreeElement> ee = elementList.keys();
        while(ee.hasMoreElements()){

            refElement = ee.nextElement();
            String index = elementList.get(refElement);
            Log.i(tag,"getDestinationTreeElements key: "+refElement+", value: "+index);
        }

        return elementList;

    }


    /**
     * Convert the parsed values to answers of the destination fields' data types and set them.
     *
     * @param context application context
     * @param currentQuestion prompt of the parsed question
     * @param formcontroller form controller
     * @param desIndexList list of destinations (k,index)
     * @param desElementList destination elements (element,index)
     * @param desList parsed values (index,value)
     * @param bParentSelected whether the destination questions are triggered afterwards
     */
    public static void setDestinations(Context context, FormEntryPrompt currentQuestion, FormEntryController formcontroller, Hashtable<String,String> desIndexList,
                                       Hashtable<TreeElement,String> desElementList, Hashtable<String,String> desList,boolean bParentSelected) throws Exception{

        // For each resolved destination the piece at its position is looked up, converted
        // according to the destination's dataType and written with setValue; a missing, empty or
        // unconvertible piece writes null and so clears the destination.
        FormEntryModel formModel = formcontroller.getModel();
        // Scope comes from the element at the controller's current index, so the controller must
        // still be on the source question; an exception here is not caught inside this method and
        // reaches the caller.
        TreeElement parent = formModel.getForm().getInstance().resolveReference(formModel.getFormIndex().getReference()).getParent(); // get the relevant group of questions

        Enumeration<TreeElement> ee = desElementList.keys();
        String parsingKey = "";
        TreeElement node = null;
        IAnswerData value = null;

        boolean bIsSearchUndValue = currentQuestion.isSearchUndValue(); // match choices by underlying value instead of caption

        // Iteration follows the Hashtable's key order, so destinations are filled in no fixed
        // order.
        while(ee.hasMoreElements()){

            try{
                node = ee.nextElement();

                // Destinations outside the scope computed by hasParent are left unchanged, but the
                // trigger step at the end of the loop body still runs for them.
                if(node != null && hasParent(parent, node)){ // only look at the current group, not searching the entire form def

                    parsingKey = desElementList.get(node); // index of the parsed value
                    String populateValue = "";

                    // An empty desList leaves populateValue as the empty string and a position
                    // with no parsed piece gives null; both reach the clearing branch below.
                    if(desList!=null && !desList.isEmpty()){
                        populateValue = desList.get(parsingKey);

                    }

                    Log.i(tag,"populateN populateValue: \""+populateValue+"\"");

                    // Clear existing answer if populate value is empty
                    if(populateValue==null || populateValue.equals("")){
                        try {
                            // Blank out the destination
                            node.setValue(null);

                            Log.i(tag, "populateN " +"SET null due to null/empty");

                            // Timing covers only the trigger step.
                            ElapseTime mElapse = new ElapseTime("triggerDestinationQuestions");

                            // Because of the continue below, this takes the place of the
                            // end-of-body trigger, so triggering still happens once per
                            // destination key, and each call processes every destination.
                            if(bParentSelected){
                                if(CommonConsts.IMPROVED_SPEED_MODE_FLAG){
                                    triggerDestinationQuestionsNew(context,formcontroller,desElementList);
                                }else{
                                    triggerDestinationQuestions(formcontroller,desElementList);
                                }
                            }
                            mElapse.end();
                            continue;
                        } catch (Exception e) {
                            // The rethrow lands in the loop's own catch further down, which logs
                            // it; the end-of-body trigger then runs and the loop moves on.
                            throw e;
                        }
                    }


                    // Parse value into appropriate IAnswerData type based on tree element data type
                    value = null;
                    if(node!=null){
                        // For "- a<br><br>- b", the text becomes "- a$$- b", then "a$$- b" after
                        // the leading dash is dropped, then "a$$b", which is what
                        // XFormAnswerDataParser receives.
                        if(node.dataType==13){ // items separated by "<br><br>"
                            populateValue = populateValue.replace("<br><br>", "$$");
                            if(populateValue.indexOf("- ")==0){
                                populateValue = populateValue.substring(2);
                            }
                            if(populateValue.indexOf("$$- ")!=0){
                                populateValue = populateValue.replace("$$- ", "$$");
                            }
                            value = XFormAnswerDataParser.getAnswerData(populateValue, node.dataType);
                        }else if(node.dataType==10){ // location: four space separated numbers
                            // Any count other than four tokens, or a token that is not a number,
                            // leaves value null and clears the destination; splitting on a single
                            // space makes doubled spaces produce empty tokens, so "1  2 3 4" is
                            // rejected.
                            String[] coordinates = populateValue.trim().split(" ");
                            if(coordinates.length==4){
                                try{
                                    // These parses only validate; their results are discarded and
                                    // the trimmed text goes to the parser.
                                    Double.parseDouble(coordinates[0]);
                                    Double.parseDouble(coordinates[1]);
                                    Double.parseDouble(coordinates[2]);
                                    Double.parseDouble(coordinates[3]);
                                    value = XFormAnswerDataParser.getAnswerData(populateValue.trim(), node.dataType);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }else if(node.dataType==4){ // date
                            // A date must contain "/" and be accepted by DateUtils.parseDateTimeN,
                            // which runs twice, once to test and once to build the value;
                            // otherwise the destination is cleared.
                            if(populateValue.contains("/") && DateUtils.parseDateTimeN(populateValue.trim())!=null){
                                value = new DateData(DateUtils.parseDateTimeN(populateValue.trim()));
                            }
                        }else if(node.dataType==6){ // datetime
                            if(populateValue.contains("/") && DateUtils.parseDateTimeN(populateValue.trim())!=null){
                                value = new DateTimeData(DateUtils.parseDateTimeN(populateValue.trim()));
                            }
                        }else if(node.dataType==5){  // time
                            // A time must contain ":"; text without it is rejected even if
                            // parseDateTimeN could read it.
                            if(populateValue.contains(":") && DateUtils.parseDateTimeN(populateValue.trim())!=null){
                                value = new TimeData(DateUtils.parseDateTimeN(populateValue.trim()));
                            }
                        }else if(node.dataType==2 || node.dataType==21){ // integer
                            try{
                                // Newlines are removed, not replaced, so "12\n3" becomes 123;
                                // surrounding spaces are not trimmed and make Long.parseLong fail,
                                // which leaves value null.
                                populateValue = populateValue.replace("\n", "");
                                value = new LongData(Long.parseLong(populateValue));
                            }catch(NumberFormatException nfe){
                                Log.d(tag,nfe.toString());
                            }
                        }else if(node.dataType==8){ // multi-select
                            // Line breaks become spaces and every "-" and "/" becomes "_" before
                            // parsing, so the items compared with the choices already carry these
                            // replacements: "a-b" is looked up as "a_b".
                            populateValue = replaceBRTag(populateValue).replace("-","_").replace("/","_");
                            value = XFormAnswerDataParser.getAnswerData(populateValue, node.dataType);


                            Vector<SelectChoice> questionChoiceList = getFormEntryPrompt(formcontroller,node).getSelectChoices();
                            Vector<Selection> dataAnswerList = new Vector<Selection>();

                            if(value!=null){
                                dataAnswerList = (Vector<Selection>)value.getValue();
                            }

                            ArrayList<Selection> rSelectList = new ArrayList<Selection>();
                            // Each parsed selection is checked against the question's choice
                            // values: an exact match is kept, a match ignoring case is replaced by
                            // the choice's own value, and anything else is collected for removal.
                            // With choices red and blue, RED becomes red, blue stays and green is
                            // dropped.
                            for(int i=0;i<dataAnswerList.size();i++){
                                boolean bRemove = true;
                                for(int j=0;j<questionChoiceList.size();j++){
                                    if(questionChoiceList.get(j).getValue().equals(dataAnswerList.elementAt(i).getValue())){
                                        bRemove = false;
                                        break;
                                    }else if(questionChoiceList.get(j).getValue().toLowerCase().equals(dataAnswerList.elementAt(i).getValue().toLowerCase())){
                                        dataAnswerList.setElementAt(new Selection(questionChoiceList.get(j).getValue()), i);
                                        bRemove = false;
                                        break;
                                    }
                                }

                                if(bRemove){
                                    rSelectList.add(dataAnswerList.elementAt(i));

                                }
                            }

                            // Removal happens after the scan so the positions used above stay
                            // valid; populateValue is only logged after this, so stripping it
                            // changes the log line, not the stored answer.
                            for(Selection s : rSelectList){ // remove not found items
                                populateValue = populateValue.replace(s.getValue(), "");
                                Log.i(tag,"populateN remove item: "+s.getValue());
                                dataAnswerList.remove(s);
                            }

                            value.setValue(dataAnswerList);

                        }else if(node.dataType==7){ // select one
                            // Same break, dash and slash replacements as for multi-select, applied
                            // before the "$$" split, so they reach both the underlying value and
                            // the caption.
                            populateValue = replaceBRTag(populateValue).replace("-","_").replace("/","_");
                            String captionText = new String();
                            String underlyingValue = "";

                            // Split "underlying value$$caption" pairs
                            String [] tokens = populateValue.split( "\\$\\$" );
                            // Text with at least one "$$" is read as underlying value then
                            // caption: "v1$$Small" gives v1 and Small, pieces after the second are
                            // ignored, and without "$$" both halves are the whole text.
                            if(tokens != null && tokens.length >= 2){
                                captionText = tokens[1];
                                underlyingValue = tokens[0];
                            }else{
                                captionText = populateValue;
                                underlyingValue = populateValue;
                            }
                            Log.i(tag,"populateN captionText: "+captionText+", underlyingValue: "+underlyingValue);

                            // The matching mode decides which half is parsed and later compared
                            // with the choices.
                            if(bIsSearchUndValue){
                                value = XFormAnswerDataParser.getAnswerData(underlyingValue, node.dataType);

                            }else{
                                value = new SelectOneData();

                                value = XFormAnswerDataParser.getAnswerData(captionText, node.dataType);
                            }


                            Vector<SelectChoice> questionChoiceList = getFormEntryPrompt(formcontroller,node).getSelectChoices();
                            boolean bFound = false;

                            if(value!=null){
                                // In value mode an exact value match keeps the parsed answer and a
                                // match ignoring case swaps in the choice's value; in caption mode
                                // a caption match, exact or ignoring case, stores that choice's
                                // value. The first matching choice wins.
                                for(int i=0;i<questionChoiceList.size();i++){
                                    if(bIsSearchUndValue){
                                        if(questionChoiceList.get(i).getValue().equals(underlyingValue.trim())){
                                            bFound = true;
                                            break;
                                        }else if(questionChoiceList.get(i).getValue().toLowerCase().equals(underlyingValue.trim().toLowerCase())){
                                            value.setValue(new Selection(questionChoiceList.get(i).getValue()));
                                            bFound = true;
                                            break;
                                        }
                                    }else{
                                        if(questionChoiceList.get(i).getCaption().equals(captionText.trim())){
                                            value.setValue(new Selection(questionChoiceList.get(i).getValue()));
                                            bFound = true;
                                            break;
                                        }else if(questionChoiceList.get(i).getCaption().toLowerCase().equals(captionText.trim().toLowerCase())){
                                            value.setValue(new Selection(questionChoiceList.get(i).getValue()));
                                            bFound = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Reject if no matching choice found in the dropdown
                            if(!bFound){
                                // A null parse result also leaves bFound false, so unparseable
                                // text ends here too and the destination is cleared.
                                value = null;
                            }

                        }else if(node.dataType==11 && "int".equals(node.inputType)){
                            // The text is read as a BigDecimal and longValue drops any fraction,
                            // so "12.9" stores 12 and "1E3" stores 1000; text that is not a number
                            // leaves value null.
                            try{
                                populateValue = populateValue.replace("\n", "");
                                BigDecimal _bigdecimal = new BigDecimal(populateValue);
                                Long _installed = _bigdecimal.longValue();
                                value = new LongData(_installed);
                            }catch(NumberFormatException nfe){
                                Log.d(tag,nfe.toString());
                            }
                        }else if(node.dataType==1){ // text
                            // Text destinations with integer input use the same BigDecimal
                            // conversion as the branch above.
                            if("int".equals(node.inputType)){
                                try{
                                    populateValue = populateValue.replace("\n", "");
                                    BigDecimal _bigdecimal = new BigDecimal(populateValue);
                                    Long _installed = _bigdecimal.longValue();
                                    value = new LongData(_installed);
                                }catch(NumberFormatException nfe){
                                    Log.d(tag,nfe.toString());
                                }
                            }else{
                                String captionText = new String();
                                String underlyingValue = "";

                                // Split "underlying value$$caption" pairs
                                String [] tokens = populateValue.split( "\\$\\$" );
                                if(tokens != null && tokens.length >= 2){
                                    captionText = tokens[1];
                                    underlyingValue = tokens[0];
                                }else{
                                    captionText = populateValue;
                                    underlyingValue = populateValue;
                                }
                                // If the first "$$" piece contains "@", the whole text, "$$" and
                                // caption included, is stored; otherwise caption mode stores the
                                // caption and value mode the underlying value. With "id7$$Alice",
                                // caption mode gives Alice and value mode id7.
                                if(underlyingValue.contains("@")){
                                    underlyingValue = populateValue;
                                }else {
                                    Log.i(tag,"populateN plain answers: "+ populateValue+", bIsSearchUndValue:  "+ bIsSearchUndValue);
                                    if(!bIsSearchUndValue){
                                        underlyingValue = captionText;
                                    }
                                }
                                // Break tags become newlines here, not the spaces used for select
                                // destinations.
                                value = XFormAnswerDataParser.getAnswerData(replaceBRTagWithOther(underlyingValue,"\n"), node.dataType);
                            }
                        }else if(node.dataType!=3){
                            value = XFormAnswerDataParser.getAnswerData(populateValue, node.dataType);
                        }else{ // decimal
                            // Decimals are read with BigDecimal after newlines are removed; text
                            // that is not a number leaves value null.
                            try{
                                populateValue = populateValue.replace("\n", "");
                                BigDecimal _bigdecimal = new BigDecimal(populateValue);
                                value = new BigDecimalData(_bigdecimal);
                            }catch(NumberFormatException nfe){
                                Log.d(tag,nfe.toString());
                            }
                        }
                    }

                    if(value!=null){
                        Log.i(tag,"populateN " +"SET value: "+ populateValue);

                    }else{
                        Log.i(tag,"populateN " +"NOT SET due to null/empty/invalid value !");

                    }

                    // Writing null clears any earlier answer, so a rejected piece leaves the
                    // destination empty.
                    node.setValue(value);

                }

            } catch(Exception e) {
                // A destination whose conversion throws is not written; the error is logged and
                // the loop continues.
                Log.e(tag,"populateN error :"	);
                e.printStackTrace();

            }

            // Runs for every key, in scope or not, unless the empty-value branch already triggered
            // and continued.
            if(bParentSelected){
                if(CommonConsts.IMPROVED_SPEED_MODE_FLAG){
                    triggerDestinationQuestionsNew(context,formcontroller,desElementList);
                }else{
                    triggerDestinationQuestions(formcontroller,desElementList);
                }
            }
        }


    }


    /**
     * Convert the parsed values to answers of the destination fields' data types and set them.
     *
     * @param context application context
     * @param currentNode element of the parsed field
     * @param formcontroller form controller
     * @param desIndexList list of destinations (k,index)
     * @param desElementList destination elements (element,index)
     * @param desList parsed values (index,value)
     * @param bParentSelected whether the destination questions are triggered afterwards
     */
    private static void setDestinations(Context context, TreeElement currentNode, FormEntryController formcontroller, Hashtable<String,String> desIndexList,
                                        Hashtable<TreeElement,String> desElementList, Hashtable<String,String> desList,boolean bParentSelected) throws Exception{

        // Same flow as the FormEntryPrompt form; the differences lie in integer handling and in
        // the order of the type branches below.
        FormEntryModel formModel = formcontroller.getModel();
        TreeElement parent = formModel.getForm().getInstance().resolveReference(formModel.getFormIndex().getReference()).getParent(); // get the relevant group of questions

        Enumeration<TreeElement> ee = desElementList.keys();
        String parsingKey = "";
        TreeElement node = null;
        IAnswerData value = null;

        // Read from the source node's field rather than from a prompt.
        boolean bIsSearchUndValue = currentNode.bIsSearchUndValue; // match choices by underlying value instead of caption

        while(ee.hasMoreElements()){

            try{
                node = ee.nextElement();

                // Scope rule and end-of-body triggering match the FormEntryPrompt form.
                if(node != null && hasParent(parent, node)){ // only look at the current group, not searching the entire form def

                    parsingKey = desElementList.get(node); // index of the parsed value
                    String populateValue = "";

                    if(desList!=null && !desList.isEmpty()){
                        populateValue = desList.get(parsingKey);
                    }

                    Log.i(tag,"populateN populateValue: \""+populateValue+"\"");

                    // Empty or missing pieces clear the destination, trigger when requested, then
                    // skip the rest of the body.
                    if(populateValue==null || populateValue.equals("")){
                        try {
                            // Blank out the destination
                            node.setValue(null);

                            Log.i(tag, "populateN " +"SET null due to null/empty");

                            ElapseTime mElapse = new ElapseTime("triggerDestinationQuestions");

                            if(bParentSelected){
                                if(CommonConsts.IMPROVED_SPEED_MODE_FLAG){
                                    triggerDestinationQuestionsNew(context,formcontroller,desElementList);
                                }else{
                                    triggerDestinationQuestions(formcontroller,desElementList);
                                }
                            }
                            mElapse.end();
                            continue;
                        } catch (Exception e) {

                            throw e;
                        }
                    }


                    // Parse value into appropriate IAnswerData type based on tree element data type
                    value = null;
                    if(node!=null){
                        if(node.dataType==13){ // items separated by "<br><br>"
                            populateValue = populateValue.replace("<br><br>", "$$");
                            if(populateValue.indexOf("- ")==0){
                                populateValue = populateValue.substring(2);
                            }
                            if(populateValue.indexOf("$$- ")!=0){
                                populateValue = populateValue.replace("$$- ", "$$");
                            }
                            value = XFormAnswerDataParser.getAnswerData(populateValue, node.dataType);
                        }else if(node.dataType==10){ // location: four space separated numbers
                            String[] coordinates = populateValue.trim().split(" ");
                            if(coordinates.length==4){
                                try{
                                    Double.parseDouble(coordinates[0]);
                                    Double.parseDouble(coordinates[1]);
                                    Double.parseDouble(coordinates[2]);
                                    Double.parseDouble(coordinates[3]);
                                    value = XFormAnswerDataParser.getAnswerData(populateValue.trim(), node.dataType);
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }else if(node.dataType==4){ // date
                            if(populateValue.contains("/") && DateUtils.parseDateTimeN(populateValue.trim())!=null){
                                value = new DateData(DateUtils.parseDateTimeN(populateValue.trim()));
                            }
                        }else if(node.dataType==6){ // datetime
                            if(populateValue.contains("/") && DateUtils.parseDateTimeN(populateValue.trim())!=null){
                                value = new DateTimeData(DateUtils.parseDateTimeN(populateValue.trim()));
                            }
                        }else if(node.dataType==5){  // time
                            if(populateValue.contains(":") && DateUtils.parseDateTimeN(populateValue.trim())!=null){
                                value = new TimeData(DateUtils.parseDateTimeN(populateValue.trim()));
                            }
                        }else if(node.dataType==2 || node.dataType==21){ // integer
                            try{
                                // Newlines become spaces and the text is trimmed, so "12\n" parses
                                // as 12 but "1\n2" becomes "1 2" and is rejected, whereas the
                                // FormEntryPrompt form joins it to 12.
                                populateValue = populateValue.replace("\n", " ").trim();
                                value = new LongData(Long.parseLong(populateValue));
                            }catch(NumberFormatException nfe){
                                Log.d(tag,nfe.toString());
                            }
                        }else if(node.dataType==8){ // multi-select
                            // Same dash, slash and case matching against the choice values as the
                            // FormEntryPrompt form.
                            populateValue = replaceBRTag(populateValue).replace("-","_").replace("/","_");
                            value = XFormAnswerDataParser.getAnswerData(populateValue, node.dataType);


                            Vector<SelectChoice> questionChoiceList = getFormEntryPrompt(formcontroller,node).getSelectChoices();
                            Vector<Selection> dataAnswerList = new Vector<Selection>();

                            if(value!=null){
                                dataAnswerList = (Vector)value.getValue();
                            }

                            ArrayList<Selection> rSelectList = new ArrayList<Selection>();
                            for(int i=0;i<dataAnswerList.size();i++){
                                boolean bRemove = true;
                                for(int j=0;j<questionChoiceList.size();j++){
                                    if(questionChoiceList.get(j).getValue().equals(dataAnswerList.elementAt(i).getValue())){
                                        bRemove = false;
                                        break;
                                    }else if(questionChoiceList.get(j).getValue().toLowerCase().equals(dataAnswerList.elementAt(i).getValue().toLowerCase())){
                                        dataAnswerList.setElementAt(new Selection(questionChoiceList.get(j).getValue()), i);
                                        bRemove = false;
                                        break;
                                    }
                                }

                                if(bRemove){
                                    rSelectList.add(dataAnswerList.elementAt(i));

                                }
                            }

                            for(Selection s : rSelectList){
                                populateValue = populateValue.replace(s.getValue(), "");
                                Log.i(tag,"populateN remove item: "+s.getValue());
                                dataAnswerList.remove(s);
                            }

                            value.setValue(dataAnswerList);

                        }else if(node.dataType==7){ // select one
                            // Same "$$" split and value or caption matching as the FormEntryPrompt
                            // form.
                            populateValue = replaceBRTag(populateValue).replace("-","_").replace("/","_");
                            String captionText = new String();
                            String underlyingValue = "";
                            String [] tokens = populateValue.split( "\\$\\$" );
                            if(tokens != null && tokens.length >= 2){
                                captionText = tokens[1];
                                underlyingValue = tokens[0];
                            }else{
                                captionText = populateValue;
                                underlyingValue = populateValue;
                            }
                            Log.i(tag,"populateN captionText: "+captionText+", underlyingValue: "+underlyingValue);

                            if(bIsSearchUndValue){
                                value = XFormAnswerDataParser.getAnswerData(underlyingValue, node.dataType);

                            }else{
                                value = new SelectOneData();

                                value = XFormAnswerDataParser.getAnswerData(captionText, node.dataType);
                            }

                            Vector<SelectChoice> questionChoiceList = getFormEntryPrompt(formcontroller,node).getSelectChoices();
                            boolean bFound = false;

                            if(value!=null){
                                for(int i=0;i<questionChoiceList.size();i++){
                                    if(bIsSearchUndValue){
                                        if(questionChoiceList.get(i).getValue().equals(underlyingValue.trim())){
                                            bFound = true;
                                            break;
                                        }else if(questionChoiceList.get(i).getValue().toLowerCase().equals(underlyingValue.trim().toLowerCase())){
                                            value.setValue(new Selection(questionChoiceList.get(i).getValue()));
                                            bFound = true;
                                            break;
                                        }
                                    }else{
                                        if(questionChoiceList.get(i).getCaption().equals(captionText.trim())){
                                            value.setValue(new Selection(questionChoiceList.get(i).getValue()));
                                            bFound = true;
                                            break;
                                        }else if(questionChoiceList.get(i).getCaption().toLowerCase().equals(captionText.trim().toLowerCase())){
                                            value.setValue(new Selection(questionChoiceList.get(i).getValue()));
                                            bFound = true;
                                            break;
                                        }
                                    }
                                }

                            }

                            if(!bFound){
                                value = null;
                            }
                        }else if(node.dataType==11 && "int".equals(node.inputType)){
                            try{
                                // Newlines become spaces and the text is trimmed before the
                                // BigDecimal conversion, which drops any fraction.
                                populateValue = populateValue.replace("\n", " ").trim();
                                BigDecimal _bigdecimal = new BigDecimal(populateValue);
                                Long _installed = _bigdecimal.longValue();
                                value = new LongData(_installed);
                            }catch(NumberFormatException nfe){
                                Log.d(tag,nfe.toString());
                            }
                        }else if(node.dataType!=1){
                            value = XFormAnswerDataParser.getAnswerData(populateValue, node.dataType);
                        }else if(!"int".equals(node.inputType)){ // text
                            String captionText = new String();
                            String underlyingValue = "";


                            String [] tokens = populateValue.split( "\\$\\$" );
                            if(tokens != null && tokens.length >= 2){
                                captionText = tokens[1];
                                underlyingValue = tokens[0];
                            }else{
                                captionText = populateValue;
                                underlyingValue = populateValue;
                            }
                            if(underlyingValue.contains("@")){
                                underlyingValue = populateValue;
                            }else {
                                Log.i(tag,"populateN plain answers: "+ populateValue+", bIsSearchUndValue:  "+ bIsSearchUndValue);
                                if(!bIsSearchUndValue){
                                    underlyingValue = captionText;
                                }
                            }
                            value = XFormAnswerDataParser.getAnswerData(replaceBRTagWithOther(underlyingValue,"\n"), node.dataType);
                        }else{ // text with integer input
                            // Text with integer input, converted like type 11 above.
                            try{
                                populateValue = populateValue.replace("\n", " ").trim();
                                BigDecimal _bigdecimal = new BigDecimal(populateValue);
                                Long _installed = _bigdecimal.longValue();
                                value = new LongData(_installed);
                            }catch(NumberFormatException nfe){
                                Log.d(tag,nfe.toString());
                            }
                        }
                    }

                    if(value!=null){
                        Log.i(tag,"populateN " +"SET value: "+ populateValue);
                    }else{
                        Log.i(tag,"populateN " +"NOT SET due to null/empty/invalid value !");
                    }

                    node.setValue(value);

                }

            } catch(Exception e) {
                Log.e(tag,"populateN error :"	);
                e.printStackTrace();
            }

            if(bParentSelected){
                if(CommonConsts.IMPROVED_SPEED_MODE_FLAG){
                    triggerDestinationQuestionsNew(context,formcontroller,desElementList);
                }else{
                    triggerDestinationQuestions(formcontroller,desElementList);
                }
            }
        }


    }

    /**
     * Trigger the triggerables of each destination field directly.
     *
     * @param context application context
     * @param formcontroller form controller
     * @param desElementList destination elements (element,index)
     */
    private static void triggerDestinationQuestionsNew(Context context, FormEntryController formcontroller, Hashtable<TreeElement,String> desElementList){

        // Calls triggerTriggerables with each destination's own reference without moving the
        // controller's index; a failure for one element is logged and the rest still run. Scope is
        // not checked, so destinations outside the group are triggered too.
        Enumeration<TreeElement> e = desElementList.keys();
        TreeElement ed = null;
        while(e.hasMoreElements()){
            try{
                ed = e.nextElement();
                if (ed != null) {

                    formcontroller.getModel().getForm().triggerTriggerables(ed.getRef());
                }
            }catch(Exception ex){
                Log.e(tag,"triggerDestinationQuestionsNew :"+ ex);
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * For each Triggerable in _dynamics whose expression is an XPathConditional that calls
     * joincond, contextualizes its context reference against the controller's current index and
     * asks LookupUtils to fill the first matching record, passing the whole _dynamics collection
     * along. Other triggerables are skipped, and a null collection does nothing.
     */
    static void fillFirstCondLURecord(Context context, FormEntryController formcontroller, Vector _dynamics){
    	// Timing uses the shared mElapseTime of CommonUtils, so start and end stay paired around
    	// the whole method.
    	CommonUtils.getInstance().mElapseTime.start("fillFirstCondLURecord");
    	if(_dynamics!=null){
    		try{
    			// An element that is not a Triggerable raises ClassCastException inside the loop,
    			// and the catch below ends processing at that point.
    			Vector<Triggerable> v = (Vector<Triggerable>)_dynamics;
	    		for (Triggerable trig : v) {
	    			
	    			Log.i(tag,"fillFirstCondLURecord trigger.contextRef: "+trig.contextRef+", targets: "+trig.getTargets());
	                if(trig.expr instanceof XPathConditional){
	                	
	                	boolean bFounded = XPathExpression.findFunction(((XPathConditional)trig.expr).getExpr(),new String[] {
								"joincond"
								});
	                	if(bFounded){

	                		// The contextualized reference depends on the current index, so the
	                		// controller must be on the question whose lookups are being filled.
	                		TreeReference trigRef = trig.contextRef.contextualize(formcontroller.getModel().getFormIndex().getReference());
	                		LookupUtils.getInstance().fillFirstMatchRecord(context, formcontroller, trigRef, _dynamics);
                		}
	                }
	    		}
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	CommonUtils.getInstance().mElapseTime.end();
    }

    /**
     * Trigger all destination fields by walking through the whole form.
     *
     * @param formcontroller form controller
     * @param desElementList destination elements (element,index)
     */
    private static void triggerDestinationQuestions(FormEntryController formcontroller, Hashtable<TreeElement,String> desElementList){
        // Walks the whole form from its start, event by event, and triggers at each event whose
        // instance element is a destination key; the cost grows with the size of the form, not
        // with the number of destinations.
        Log.i(tag,"triggerDestinationQuestions");
        FormEntryModel formModel = formcontroller.getModel();
        // Saved so the controller can be put back where the user was once the walk is over.
        FormIndex fIndex = formModel.getFormIndex();
        TreeReference curRef = null;
        TreeElement currentQuestion = null;
        try{
            // Jumping to the beginning and stepping once reaches the first real event before the
            // loop tests for the end of the form.
            formcontroller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            formcontroller.stepToNextEvent();

            // getEvent reads the event at the controller's current index, which stepToNextEvent
            // advances each round.
            while(formModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
                curRef = formModel.getForm().getChildInstanceRef(formModel.getFormIndex());
                currentQuestion = formModel.getForm().getInstance().resolveReference(curRef);


                // Membership uses the element as a Hashtable key, so only elements equal to those
                // resolved in getDestinationTreeElements are triggered.
                if(currentQuestion!= null && desElementList.get(currentQuestion)!=null){
                    Log.i(tag,"triggerDestinationQuestions " + currentQuestion.getName());
                    formModel.getForm().triggerTriggerables(formModel.getFormIndex().getReference());
                }
                formcontroller.stepToNextEvent();

            }
        } catch(OutOfMemoryError ee){
            // Catching these errors lets execution reach the jump back to fIndex below.
            Log.i(tag,"triggerDestinationQuestions OutOfMemoryError");
        } catch(StackOverflowError ee){
            ee.printStackTrace();
            Log.i(tag,"triggerDestinationQuestions StackOverflowError");
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Runs after every caught failure too, restoring the index saved before the walk.
        formcontroller.jumpToIndex(fIndex);

    }

    /**
     * Check if parent contains element
     */
    private static boolean hasParent(TreeElement parent, TreeElement element) {

        // Climbs element's ancestors one level per call: false at the root or at a repeat-template
        // parent, true when an ancestor's parent is parent, when both are grid tables, or when it
        // equals parent's own parent. With parent grp at /data/grp, /data/grp/sub/d matches
        // through sub and /data/other matches because its parent is data; in effect anything under
        // data qualifies unless a repeat template is met first.
        if (element.getParent() == null || element.getParent().getMult() == -2) { // -2: repeat template
            return false;
        } else if (element.getParent() == parent) {
            return true;
        } else if (parent.isJLLGridTable() && element.getParent().isJLLGridTable()) {
            return true;
        } else if (element.getParent() == parent.getParent()) {
            return true;
        } else {
            return hasParent(parent, element.getParent());
        }
    }
    
    /**
     * Convert html break points to a single space.
     */
    private static String replaceBRTag(String value){
    	return replaceBRTagWithOther(value," ");
    }

    /**
     * Decodes the HTML-escaped break tags first so they are replaced too: "a&lt;br&gt;b" becomes
     * "a<br>b" and then "a", suffix, "b". Only the exact lowercase and uppercase spellings without
     * spaces are handled, so "<Br>" or "<br />" stay in the text.
     */
    private static String replaceBRTagWithOther(String value,String suffix){
        String _value = value.replace("&lt;br&gt;", "<br>");
        _value = _value.replace("&lt;BR&gt;", "<BR>");

        _value = _value.replace("&lt;br/&gt;", "<br/>");
        _value = _value.replace("&lt;BR/&gt;", "<BR/>");

        _value = _value.replace("<br/>", suffix);
        _value = _value.replace("<br>", suffix);
        _value = _value.replace("<BR/>", suffix);
        _value = _value.replace("<BR>", suffix);
        return _value;
    }

    /**
     * Get formentry prompt from tree element.
     *
     * @param formcontroller form controller
     * @param node element of the question
     * @return the question's prompt, or null if not found
     */
    private static FormEntryPrompt getFormEntryPrompt (FormEntryController formcontroller, TreeElement node) {

        // Scans every index from the start of the form and compares the resolved element with node
        // by identity, returning the first question prompt that matches; if no question index
        // resolves to node, null comes back, and the getSelectChoices call in setDestinations then
        // throws inside its per-destination catch.
        FormEntryPrompt prompt = null;
        FormEntryModel formModel = formcontroller.getModel();
        FormIndex fIndex = formModel.getFormIndex(); // save current located index

        try {
            // The controller is moved here, so the saved index must be restored after the search.
            formcontroller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex index = formModel.getFormIndex();

            do {
                // Indexes advance through the form definition directly; only the jump above
                // changes the controller's position.
                index = formModel.getForm().incrementIndex(index);

                if(formModel.getEvent(index)==FormEntryController.EVENT_QUESTION){
                    TreeElement q = formModel.getForm().getInstance().resolveReference(index.getReference());
                    if(q == node){
                        prompt = formModel.getQuestionPrompt(index);
                        break;
                    }
                }

            } while (index.isInForm());

        } catch (OutOfMemoryError ee) {
            Log.i(tag, "getFormEntryPrompt OutOfMemoryError");
        } catch (StackOverflowError ee) {
            Log.i(tag, "getFormEntryPrompt StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restores the caller's position after success or any caught failure, so setDestinations
        // keeps working from the source question.
        formcontroller.jumpToIndex(fIndex);

        return prompt;
    }

    /**
     * Save and parse barcode/NFC value and distribute to fields.
     *
     * @param context application context
     * @param formcontroller form controller of the form being filled out
     * @param view question view
     * @param bParentSelected whether a constraint violation rejects the answer
     */
    public static boolean saveParsingBarcodeNFC(Context context, FormEntryController formcontroller, View view, boolean bParentSelected){

        // Returns false when the answer violates a constraint and bParentSelected is true, or when
        // setDestinationData reports a failure; every other path, including parsing turned off and
        // any exception here, returns true.
        try{
            Log.i(tag,"saveParsingBarcodeNFC");
            FormEntryModel formModel = formcontroller.getModel();
            FormEntryPrompt mQuestion = formModel.getQuestionPrompt();

            // Validate the answer
            int saveStatus;
            // view must be a QuestionView; any other kind throws ClassCastException, which the
            // catch turns into a true result.
            saveStatus = formcontroller.answerQuestion(((QuestionView) view).getAnswer());

            if (saveStatus == FormEntryController.ANSWER_CONSTRAINT_VIOLATED) {
                if(bParentSelected){
                    return false;
                }else{
                    // When rejection is not requested, the violating answer is saved anyway and
                    // parsing is skipped, so destinations keep their values.
                    formcontroller.saveAnswer(formModel.getFormIndex(),((QuestionView) view).getAnswer());
                    return true;
                }
            }

            // With parsing off nothing more happens after answerQuestion, and true is returned.
            if(mQuestion.isAllowParsing()){

                Log.i(tag,"saveParsingBarcodeNFC: Allow parsing.");

                // Save answer and trigger dependent fields
                formcontroller.saveAnswer(formModel.getFormIndex(),((QuestionView) view).getAnswer());

                // Trigger reference fields (Lookup tables)
                boolean bResult = formModel.getForm().triggerTriggerablesLU(formModel.getFormIndex().getReference());
                Log.i(tag,"saveParsingBarcodeNFC calc triggerTriggerablesLU: " + bResult);

                // The answer's display text is parsed, and passing true makes setDestinations
                // rerun triggerables for the destinations; the controller is still on this
                // question, as the prompt-based setDestinationData requires.
                return setDestinationData(context,formcontroller, ((QuestionView) view).getAnswer().getDisplayText(),true);
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return true;

    }

}
