/*
 * Holds one choice of a select question and the way it is shown. The displayed label starts as the
 * inline label and is replaced by localized text once localeChanged runs with both a localizer and
 * an itext id. The index stays -1 until the owning question assigns one.
 * readExternal/writeExternal carry all fields in the same order, including the localized caption
 * and display options.
 */
package org.elrovex.core.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

/**
 * One choice of a select question: its value, its label (inline or an itext id) and display
 * options from the item's attributes.
 */
public class SelectChoice implements Externalizable {
    private String textID;
    private String labelInnerText;
    private String value;
    /**
     * -1 means the choice has not yet been placed in a question's choice list.
     */
    private int index = -1;
    private String caption;
    private String bitmapLink;
    private String iconColor;
    private boolean showAnswerText;

    public SelectChoice() { }

    public SelectChoice(String textID, String labelInnerText, String value) {
        this.textID = textID;
        this.labelInnerText = labelInnerText;
        this.value = value;
    }

    public String getValue() { return value; }

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public String getTextID() { return textID; }

    /** the label in the current language, else the inline label */
    public String getCaption() {
        // caption is set only by localeChanged or readExternal. While it is null, including after
        // a lookup that found no text, the inline label is returned, and that may itself be null.
        return caption != null ? caption : labelInnerText;
    }

    public String getBitmapLink() { return bitmapLink; }

    public boolean hasIconColor() { return iconColor != null && iconColor.length() > 0; }

    /** "#RRGGBB", "#AARRGGBB" or a decimal colour int */
    public int getIconColor() {
        // Gives 0 when no colour is set, and 0 is also a valid ARGB value, so callers should test
        // hasIconColor first.
        if (!hasIconColor()) return 0;
        if (iconColor.startsWith("#")) {
            // For example, "#FF0000" is 7 characters long, parses to 0xFF0000 and gets full alpha,
            // giving 0xFFFF0000 (-65536 as an int). "#80FF0000" is 9 characters long and keeps its
            // own alpha 0x80. Parsing as a long lets eight hex digits exceed the int range before
            // the cast, and bad hex throws NumberFormatException.
            long c = Long.parseLong(iconColor.substring(1), 16);
            return (int) (iconColor.length() <= 7 ? c | 0xFF000000L : c);
        }
        // Decimal form, with surrounding spaces allowed; a value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(iconColor.trim());
    }

    public boolean isShowAnsweText() { return showAnswerText; }

    /** Applies the item's own attributes (bitmapLink, iconColor, showAnswerText). */
    public void setDisplay(String bitmapLink, String iconColor, boolean showAnswerText) {
        this.bitmapLink = bitmapLink;
        this.iconColor = iconColor;
        this.showAnswerText = showAnswerText;
    }

    public Selection selection() {
        // Carries this choice's index, so the selection keeps its position as well as its value.
        Selection s = new Selection(value);
        s.index = index;
        return s;
    }

    /** Refreshes the caption (and an "image" itext form as bitmap link) for the new language. */
    public void localeChanged(String locale, Localizer localizer) {
        // Does nothing without an itext id or a localizer, so inline-only choices keep their
        // label.
        if (textID == null || localizer == null) return;
        caption = localizer.getText(textID);
        String image = localizer.getText(textID + ";image");
        // The bitmap link from setDisplay is overwritten only when an image form exists for this
        // id.
        if (image != null) bitmapLink = image;
    }

    public String toString() {
        return value;
    }

    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
        // Fields must be read in the same order writeExternal writes them, one by one.
        textID = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        labelInnerText = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        value = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        index = ExtUtil.readInt(in);
        caption = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        bitmapLink = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        iconColor = (String) ExtUtil.read(in, new ExtWrapNullable(String.class), pf);
        showAnswerText = ExtUtil.readBool(in);
    }

    public void writeExternal(DataOutputStream out) throws IOException {
        ExtUtil.write(out, new ExtWrapNullable(textID));
        ExtUtil.write(out, new ExtWrapNullable(labelInnerText));
        ExtUtil.write(out, new ExtWrapNullable(value));
        ExtUtil.writeNumeric(out, index);
        ExtUtil.write(out, new ExtWrapNullable(caption));
        ExtUtil.write(out, new ExtWrapNullable(bitmapLink));
        ExtUtil.write(out, new ExtWrapNullable(iconColor));
        ExtUtil.writeBool(out, showAnswerText);
    }
}
