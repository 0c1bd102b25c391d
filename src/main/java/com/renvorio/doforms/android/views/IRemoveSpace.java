/*
 * Declares what an element reports about its name, caption and borders, and lets callers redraw
 * its upper or lower border with a boolean flag.
 */
package com.renvorio.doforms.android.views;

public interface IRemoveSpace {
    int getAboveBorderWidth();

    int getBelowBorderWidth();

    String getName();

    boolean hasCaptionText();

    boolean isBorderAroundAnswer();

    boolean isBorderAroundHeading();

    boolean isRemovingSpaceAbove();

    boolean isRemovingSpaceBelow();

    void redrawBorderAbove(boolean z);

    void redrawBorderBelow(boolean z);
}
