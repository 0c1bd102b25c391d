/*
 * A LookupWidget attaches itself with setLookupWidget and toggles suppression with the enable and
 * disable methods. Both constructors start with the drop-down allowed and no widget attached.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AutoCompleteTextView;

/**
 * AutoCompleteTextView whose drop-down is not shown while filter completion
 * is disabled, and which lets its LookupWidget resize the drop-down first.
 */
public class doFormsAutoCompleteTextView extends AutoCompleteTextView {
	
	/**
	 * True by default; while false, showDropDown only logs and the drop-down is not opened.
	 */
	boolean bAllowFilterComplete;
	LookupWidget parentLW;
	
	public doFormsAutoCompleteTextView(Context context) {
		super(context);
		bAllowFilterComplete = true;
		parentLW = null;
	}

	public doFormsAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		bAllowFilterComplete = true;
		parentLW = null;
		
	}

	public void enableAllowFilterComplete() {
		bAllowFilterComplete = true;
	}
	
	public void disableAllowFilterComplete() {
		bAllowFilterComplete = false;
	}
	
	@Override
	public void showDropDown () {
		// Any exception from the resize or from the base class is caught and logged by class name
		// only, so it never reaches the caller.
		try {
			if( bAllowFilterComplete ) {
				if( parentLW != null) {
					parentLW.resizeDropDownHeight();
				}
				super.showDropDown();
			} else {
				Log.e("doFormsAutoCompleteTextView", "showDropDown NOT SHOW due to bAllowFilterComplete = false");
			} 
		} catch(Exception e){
			Log.e("doFormsAutoCompleteTextView", "showDropDown Exception: " + e.getClass().getName());
        }
	}
	
	public LookupWidget getLookupWidget() {
		return parentLW;
	}
	
	public void setLookupWidget( LookupWidget lw ) {
		parentLW = lw;
	}
	
	@Override
	public void dismissDropDown () {
		try {
			// Exceptions while dismissing are likewise logged and swallowed.
			super.dismissDropDown();
		} catch(Exception e){
			Log.e("doFormsAutoCompleteTextView", "dismissDropDown Exception: " + e.getClass().getName());
        }
	}
}
