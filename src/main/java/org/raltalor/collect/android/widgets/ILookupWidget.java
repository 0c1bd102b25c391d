/*
 * Lookup widget contract: report changed, blank and list-selected state, accept populate and
 * binary data, open the drop-down, and report keyboard, focus and barcode-button needs.
 */
package org.raltalor.collect.android.widgets;

import java.util.Vector;

public interface ILookupWidget{
	public boolean isValueChanged();
	public boolean setPopulateData(Vector data);
	public boolean isNeededSoftkey();
	public void showDropDown();
	public boolean isTextFocusable();
	public boolean isDisplayBarcodeButton();
	public boolean isBlank();
	public boolean isSelectedOnList();
	public void setBinaryData(Object binaryuri, String instancePath);
}
