/*
 * Exposes a minimum width for a widget placed in a table layout.
 */
package org.raltalor.collect.android.widgets;

public interface ITableLayout {
	int getMinimumWidth();
}
