/*
 * Builds one row of a form hierarchy list, choosing its layout in the constructor from the
 * element's numeric type. Type 1 shows a question with its prompt and answer, type 2 a
 * repeat-section header with its instance number, and type 3 either an add-new row or a repeat row
 * with its text hidden. Each builder inflates its layout into this view and sizes the main child
 * to the display width minus the two inside-widget padding dimensions. It then has FormViewUtils
 * add indentation into the offset container based on the element's FormIndex depth. The context
 * must be an Activity, because all three builders cast it to read the display width.
 */
package org.raltalor.collect.android.views;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.FormViewUtils;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.HierarchyElement;
import org.elrovex.core.model.Constants;

public class HierarchyElementView extends RelativeLayout {

    /**
     * Used for logging.
     */
    private static final String t = "HierarchyElementView";
    /**
     * Element this row shows; the builders read its form index, texts and repeat state from here,
     * so it is set before the type switch runs.
     */
    private HierarchyElement mElement;
    /**
     * Taken from the element so that the repeat-section header builder can look up the caption
     * prompt at the element's index.
     */
    private FormEntryModel mFormEntryModel;
    LinearLayout mQuestionIntact = null;

    public HierarchyElementView(Context context, HierarchyElement element) {
        super(context);
        mFormEntryModel = element.getFormEntryModel();
        mElement = element;
        // Any type other than 1, 2 or 3 is only logged, and the view stays empty with no children.
        switch (element.getType()) {
            case 1:
                buildView(element.getmEntryPrompt(), context, element);
                break;
            case 2:
                buildRepeatViewSection(context);
                break;
            case 3:
                buildRepeatViewSection2(context);
                break;
            default:
            	Log.d(t, "HierarchyElementView - Type " + element.getType());
        }
    }
    
    public void setColor(int color){
    	setBackgroundColor(color);
    }
    
    /**
     * Inflates question_view with attachToRoot true, so the findViewById calls below search the
     * inflated children; the prompt supplies the data type and required flag, while the element
     * supplies the texts shown.
     */
    public void buildView(FormEntryPrompt r, Context context,
            HierarchyElement element) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        inflater.inflate(R.layout.question_view, this, true);
        
        TextView tx;
        
        // data type 17: header without question or value text
        if (r.getDataType() != Constants.DATATYPE_PAGE_BREAK)
        {
        	tx = (TextView) findViewById(R.id.question_text);
	        tx.setHorizontallyScrolling(false);
	        // Special characters in the primary text are processed first, because the result is
	        // then parsed as HTML.
	        String qt = CommonUtils.getInstance().processSpecialChars(element.getPrimaryText()) ;;
	        // A required question gets a red asterisk added as HTML markup, which is why both
	        // branches go through fromHtml.
	        if ( r.isRequired() ) {
	            tx.setText(CommonUtils.getInstance().fromHtml(qt + " <font color=\"red\">*</font>"));
	        } else {
	            tx.setText(CommonUtils.getInstance().fromHtml(qt));
	        }
	        
	        tx = (TextView) findViewById(R.id.value_text);
	        tx.setHorizontallyScrolling(false);
	        String answer = element.getSecondaryText();
	        // A null, empty or whitespace-only answer hides the value line with GONE so it takes
	        // no space; a real answer is shown with one trailing space added.
	        if(answer != null && !answer.trim().equals("")){
	        	tx.setText(element.getSecondaryText()+ " ");
	        }else{
	        	tx.setVisibility(View.GONE);
	        }
        }
        else
        {
        	// For a page break, both texts are hidden and the question_intact background is
        	// removed, leaving only the sized frame and the indentation.
        	findViewById(R.id.question_text).setVisibility(android.view.View.GONE);
        	findViewById(R.id.value_text).setVisibility(android.view.View.GONE);
        	findViewById(R.id.question_intact).setBackgroundDrawable(null);
        }

        // Runs after the text setup above, so a label row's texts are already filled in; it then
        // gets a full-width question text, 10/5 pixel padding on both texts and 2 pixel container
        // padding.
        if (r.getDataType() == Constants.DATATYPE_LABEL) {
	        tx = (TextView) findViewById(R.id.question_text);
	        tx.setLayoutParams(new LinearLayout.LayoutParams(
	                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	        tx.setPadding(10, 5, 10, 5);
	        tx = (TextView) findViewById(R.id.value_text);
	        tx.setPadding(10, 5, 10, 5);
	        LinearLayout ll = (LinearLayout)findViewById(R.id.question_container);
	        ll.setPadding(2, 2, 2, 2);
        }
        
        final Activity activity = (Activity) context;
        FrameLayout frame =  ((FrameLayout)findViewById(R.id.question_view_frame));        

		int padding_left = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
	    int padding_right = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		// getDimension returns pixels as a float, and the cast truncates it; for example, a
		// 720-pixel display with 16-pixel paddings on each side gives a frame 688 pixels wide,
		// with its height wrapping the content.
		int width = activity.getWindowManager().getDefaultDisplay().getWidth() - padding_left - padding_right;
        frame.setLayoutParams(new LinearLayout.LayoutParams(width,LayoutParams.WRAP_CONTENT));
        
        // Add offset 
        LinearLayout offsetContainer = (LinearLayout)findViewById(R.id.offset_container);        
        int depth = mElement.getFormIndex().getDepth();
        
        // Only depths above 1 are indented, and the call passes one less than the depth, so a
        // question at depth 1 gets no indentation and one at depth 3 passes 2.
        if(depth >1)
        {
        	FormViewUtils.getInstance().addGroupView(getContext(), offsetContainer, 2, depth -1);	
        }
    }
    
    /**
     * The caption prompt supplies the long text and a zero-based multiplicity, which the header
     * shows one-based in parentheses.
     */
    private void buildRepeatViewSection(Context context) {
    	
    	FormEntryCaption prompt = mFormEntryModel.getCaptionPrompt(mElement.getFormIndex());
    	
    	int depth = mElement.getFormIndex().getDepth();
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        inflater.inflate(R.layout.repeat_section_view, this, true);
        TextView header = (TextView)findViewById(R.id.question_text);
        final Activity activity = (Activity) context;
        int padding_left = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
	    int padding_right = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth() - padding_left - padding_right;
        header.setWidth(width);
        // Example: multiplicity 0 becomes mult 1, so the header reads "Caption (1)".
        int mult = prompt.getMultiplicity() + 1;
        header.setText(prompt.getLongText() + " ("+mult +")");
        
        LinearLayout offsetContainer = (LinearLayout)findViewById(R.id.offset_container);        
        
        // The first instance passes 3 and later instances pass 1; unlike question rows, the full
        // depth is passed, not depth minus one.
        if( mult == 1){
        	FormViewUtils.getInstance().addGroupView(getContext(), offsetContainer, 3, depth);	
        }
        else{
        	FormViewUtils.getInstance().addGroupView(getContext(), offsetContainer, 1, depth);
        }
        
    }

    /**
     * The text view found in either branch is the one sized to the display width, so each layout
     * must contain the id looked up in its branch.
     */
    private void buildRepeatViewSection2(Context context) {
    	int depth = mElement.getFormIndex().getDepth();
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	
    	TextView tx;
    	
    	if( mElement.IsEndOfRepeatableSection() ){
    		inflater.inflate(R.layout.repeat_add_new_view, this, true);
    		tx = (TextView) findViewById(R.id.add_new_text);        	
        }
    	else
    	{
    		inflater.inflate(R.layout.repeat_question_view, this, true);
    		
    		tx = (TextView) findViewById(R.id.question_text);
    		tx.setVisibility(android.view.View.GONE);
    	}
        
        final Activity activity = (Activity) context;
        int padding_left = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left);
	    int padding_right = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int width = activity.getWindowManager().getDefaultDisplay().getWidth() - padding_left - padding_right;
		tx.setWidth(width);
        
        LinearLayout offsetContainer = (LinearLayout)findViewById(R.id.offset_container);       
        // Both branches pass 4 with depth minus one; only the end-of-section case wires the
        // element's listener, and that must follow the inflation because the listener method looks
        // up add_new_text.
        if( mElement.IsEndOfRepeatableSection() ){
        	FormViewUtils.getInstance().addGroupView(getContext(), offsetContainer, 4, depth -1);
        	setNewRepeatOnClickListener(mElement.getNewRepeatOnClickListener());
        }
        else{
        	FormViewUtils.getInstance().addGroupView(getContext(), offsetContainer, 4, depth -1);   	
        }
    }
        
    /**
     * Does nothing when add_new_text is absent from this row's layout. A null listener makes the
     * view INVISIBLE, so it keeps its space; a non-null listener makes it visible, clickable and
     * focusable.
     */
    public void setNewRepeatOnClickListener(OnClickListener click) {
    	View addNew = findViewById(R.id.add_new_text);        
        if (addNew != null) {
            // Hide the button when there is no listener
            if (click != null) {
            	addNew.setVisibility(android.view.View.VISIBLE);
            	addNew.setClickable(true);
                addNew.setFocusable(true);
                addNew.setOnClickListener(click);            	
            } else {            	
            	addNew.setVisibility( android.view.View.INVISIBLE);
            }
        }
    }
}
