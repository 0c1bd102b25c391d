/*
 * Lets a widget hide the parts of itself that are not printed, given a label string.
 */
package org.raltalor.collect.android.widgets;

public interface IPrint {
	public void hideNoPrintView(String strLabel);
}
