/*
 * Holds one question of the form body: its binding, control type and label, a static list of
 * select choices or an itemset that builds them, and the texts of its child elements. Child texts
 * live in two maps keyed by element name, one for inline text and one for itext ids. Each named
 * getter is therefore a lookup by a fixed key and returns null when that element was not set,
 * except the hint getter. Choices receive their index as they are added, and
 * readExternal/writeExternal carry every field through a stream in the same fixed order.
 */
package org.elrovex.core.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.ExtWrapTagged;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * A question of the form body. Control types: 1 input, 2 select one, 3 select multi, 9 trigger,
 * 10 image, 12 audio, 13 video, 14 sketch, 15 signature. Besides the label it keeps the texts of
 * its child elements (hint, actionBtnText, ...), each inline or as an itext id.
 */
public class QuestionDef implements IFormElement {
    private IDataReference binding;
    private int controlType;
    private String textID;
    private String labelInnerText;
    /**
     * Static choices, kept in the order added. Each choice's index equals its position here as
     * long as every choice comes in through addSelectChoice.
     */
    private Vector<SelectChoice> choices = new Vector<SelectChoice>();
    /**
     * Null when no itemset is set. It is set independently of the static choices list.
     */
    private ItemsetBinding dynamicChoices;
    /** child element name -> inline text, and -> itext id */
    private Hashtable<String, String> texts = new Hashtable<String, String>();
    private Hashtable<String, String> textIDs = new Hashtable<String, String>();

    public QuestionDef() { }

    public QuestionDef(int controlType) {
        this.controlType = controlType;
    }

    public IDataReference getBind() { return binding; }

    public void setBind(IDataReference binding) { this.binding = binding; }

    public int getControlType() { return controlType; }

    public void setControlType(int controlType) { this.controlType = controlType; }

    public String getTextID() { return textID; }

    public void setTextID(String textID) { this.textID = textID; }

    public String getLabelInnerText() { return labelInnerText; }

    public void setLabelInnerText(String labelInnerText) { this.labelInnerText = labelInnerText; }

    /**
     * A question is a leaf, so this returns null, not an empty vector. Callers walking the tree
     * must check for null before iterating.
     */
    public Vector<IFormElement> getChildren() { return null; }

    public IFormElement getChild(int i) { return null; }

    /**
     * Throws IllegalStateException on every call, so nothing can be nested under a question.
     */
    public void addChild(IFormElement child) {
        throw new IllegalStateException("a question has no children");
    }

    public Vector<SelectChoice> getChoices() { return choices; }

    /**
     * Sets the index before appending, so it equals the position: the first choice added to an
     * empty list gets 0, the next gets 1, and so on.
     */
    public void addSelectChoice(SelectChoice choice) {
        choice.setIndex(choices.size());
        choices.addElement(choice);
    }

    public ItemsetBinding getDynamicChoices() { return dynamicChoices; }

    public void setDynamicChoices(ItemsetBinding itemset) { dynamicChoices = itemset; }

    /** Records the text of a child element such as &lt;hint&gt;: inline text and/or itext id. */
    public void setText(String element, String inlineText, String itextID) {
        // Only non-null arguments are stored. Passing null for one kind keeps any value already
        // recorded for that element, and a later non-null call replaces it.
        if (inlineText != null) texts.put(element, inlineText);
        if (itextID != null) textIDs.put(element, itextID);
    }

    /**
     * Hashtable lookup that gives null when the element was never given inline text.
     */
    private String text(String element) { return texts.get(element); }

    private String id(String element) { return textIDs.get(element); }

    /** The hint, "" for a question without one (callers trim it unchecked). */
    public String getHelpText() { String t = text("hint"); return t == null ? "" : t; }
    /**
     * Unlike getHelpText, the id getters return null when no itext id was set.
     */
    public String getHelpTextID() { return id("hint"); }
    public String getActionParamProjectText() { return text("actionParamProjectText"); }
    public String getActionParamProjectTextID() { return id("actionParamProjectText"); }
    public String getActionParamText() { return text("actionParamText"); }
    public String getActionParamTextID() { return id("actionParamText"); }
    public String getActionParamQuestion() { return text("actionParamQuestion"); }
    public String getActionParamQuestionID() { return id("actionParamQuestion"); }
    public String getActionStatusText() { return text("actionStatusText"); }
    public String getActionStatusTextID() { return id("actionStatusText"); }
    public String getActionBtnText() { return text("actionBtnText"); }
    public String getActionBtnTextID() { return id("actionBtnText"); }
    public String getActionParamSendValues() { return text("actionParamSendValues"); }
    public String getActionParamSendValuesID() { return id("actionParamSendValues"); }
    public String getActionParamReturnValues() { return text("actionParamReturnValues"); }
    public String getActionParamReturnValuesID() { return id("actionParamReturnValues"); }
    public String getPrinterSettingFileValues() { return text("printerSettingFile"); }
    public String getPrinterSettingFileID() { return id("printerSettingFile"); }
    public String getPTouchSettingFileValues() { return text("pTouchSettingFile"); }
    public String getPTouchSettingFileID() { return id("pTouchSettingFile"); }
    public String getSetDestinationFieldsValues() { return text("setDestinationFields"); }
    public String getSetDestinationFieldsID() { return id("setDestinationFields"); }
    public String getActionImgText() { return text("actionImgText"); }
    public String getActionImgTextID() { return id("actionImgText"); }
    public String getActionParamValue() { return text("actionParamValue"); }
    public String getActionParamValueID() { return id("actionParamValue"); }
    public String getAdvancedFormat() { return text("advancedFormat"); }
    public String getAdvancedFormatID() { return id("advancedFormat"); }
    public String getCustomErrorMessage() { return text("customErrorMessage"); }
    public String getCustomErrorMessageID() { return id("customErrorMessage"); }
    public String getParsingInfo() { return text("parsingInfo"); }
    public String getParsingInfoID() { return id("parsingInfo"); }
    public String getPurchaseBtnText() { return text("purchaseBtnText"); }
    public String getPurchaseBtnTextID() { return id("purchaseBtnText"); }
    public String getCameraApp() { return text("cameraApp"); }
    public String getCameraAppID() { return id("cameraApp"); }
    public String getAttachFormInfo() { return text("attachFormInfo"); }
    public String getAttachFormInfoID() { return id("attachFormInfo"); }
    public String getAutoNumberPrefixID() { return id("autoNumberPrefix"); }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Reads fields in exactly the order writeExternal writes them. A change to one side must
        // be mirrored in the other, or later fields are read from the wrong bytes.
        binding = ExtUtil.readBool(in) ? (IDataReference) ExtUtil.read(in, new ExtWrapTagged(), pf) : null;
        controlType = ExtUtil.readInt(in);
        textID = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        labelInnerText = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        // Choices are rebuilt from a count followed by each choice's own serialized form. Their
        // indexes come back from the stream, not from addSelectChoice.
        choices = new Vector<SelectChoice>();
        for (int n = ExtUtil.readInt(in); n > 0; n--) {
            SelectChoice c = new SelectChoice();
            c.readExternal(in, pf);
            choices.addElement(c);
        }
        // Cleared first, so a reused object does not keep an old itemset when the stream's flag
        // says there is none.
        dynamicChoices = null;
        if (ExtUtil.readBool(in)) {
            dynamicChoices = new ItemsetBinding();
            dynamicChoices.readExternal(in, pf);
        }
        // Both maps are replaced entirely, and inline texts come before itext ids to match the
        // writeMap calls in writeExternal.
        texts = readMap(in);
        textIDs = readMap(in);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.writeBool(out, binding != null);
        if (binding != null) ExtUtil.write(out, new ExtWrapTagged(binding));
        ExtUtil.writeNumeric(out, controlType);
        ExtUtil.write(out, new ExtWrapNullable(textID));
        ExtUtil.write(out, new ExtWrapNullable(labelInnerText));
        // The count goes first so readExternal knows how many choices follow.
        ExtUtil.writeNumeric(out, choices.size());
        for (int i = 0; i < choices.size(); i++) choices.elementAt(i).writeExternal(out);
        // A presence flag comes before the itemset because ItemsetBinding is written directly, not
        // through a nullable wrapper.
        ExtUtil.writeBool(out, dynamicChoices != null);
        if (dynamicChoices != null) dynamicChoices.writeExternal(out);
        writeMap(out, texts);
        writeMap(out, textIDs);
    }

    /**
     * Reads a count, then that many key/value string pairs; a count of 0 or less yields an empty
     * map.
     */
    static Hashtable<String, String> readMap(DataInputStream in) throws IOException {
        Hashtable<String, String> map = new Hashtable<String, String>();
        for (int n = ExtUtil.readInt(in); n > 0; n--) {
            String key = ExtUtil.readString(in);
            map.put(key, ExtUtil.readString(in));
        }
        return map;
    }

    static void writeMap(DataOutputStream out, Hashtable<String, String> map) throws IOException {
        ExtUtil.writeNumeric(out, map.size());
        // Pairs come out in Hashtable enumeration order, which is unspecified, so the byte layout
        // can vary while readMap still rebuilds the same mapping. Neither keys nor values can be
        // null, because Hashtable rejects nulls.
        for (Enumeration<String> e = map.keys(); e.hasMoreElements(); ) {
            String key = e.nextElement();
            ExtUtil.writeString(out, key);
            ExtUtil.writeString(out, map.get(key));
        }
    }
}
