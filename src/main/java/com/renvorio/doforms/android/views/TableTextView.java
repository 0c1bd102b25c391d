/*
 * A TextView that also holds a FormIndex. Callers set and read it; the view itself never uses it.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import org.elrovex.core.model.FormIndex;

public class TableTextView extends TextView {
    private FormIndex mFormIndex = null;

    public TableTextView(Context context) {
        super(context);
    }

    public TableTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public TableTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public FormIndex getFormIndex(){
        return mFormIndex;
    }

    public void setFormIndex(FormIndex formIndex){
        mFormIndex = formIndex;
    }
}
