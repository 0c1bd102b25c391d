/*
 * Lets a caller set a widget's text colour for display inside a shaded table.
 */
package org.raltalor.collect.android.widgets;

import android.content.res.ColorStateList;

public interface IShadedTableLayout{
	void setShadedTextColor(ColorStateList color);
}
