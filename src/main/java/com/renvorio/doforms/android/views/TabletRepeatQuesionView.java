/*
 * Builds the tablet form-entry rows for repeatable sections. Each constructor inflates one of
 * several layouts: a plain question or section row indented by TabletCommonUtils.addGroupView, an
 * end-of-section add-new row, a caption header labelled with its repeat number, or a shaded header
 * or add-another row. The shaded constructor stores the caption, delete index and section type,
 * and later border redraws, refresh, heading colors and the IRemoveSpace queries read that stored
 * state. setLayoutParamforViewFrame sizes the header container or the question text from the
 * display width; constructors call it, and so does every invalidate. Collapse state lives only in
 * the collapse text view's text, and "+" reads as collapsed.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.drawable.ShadingShape;
import com.renvorio.doforms.android.tablet.utilities.TabletCommonUtils;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.OnClickSensitive;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;
import com.renvorio.powereqmobile.android.R;

import java.util.EnumSet;

import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.StringWidget;

public class TabletRepeatQuesionView extends QuestionView implements IRemoveSpace { 
    /**
     * isCollapsedSection compares the collapse text with COLLAPSE, so setCollapseSection must be
     * given COLLAPSE or OPEN for the state to read back correctly.
     */
    public static String COLLAPSE = "+";
	public static String OPEN = "-";
	/**
	 * setOnClickListener hands its listener to this view instead of to the row itself, and
	 * getIntactView returns it.
	 */
	LinearLayout mQuestionIntact = null;
	/**
	 * setAnswer passes its prompt straight to this widget.
	 */
	ITabletQuestionWidget mTabletQuestionWidget = null;	
	/**
	 * Only the caption constructor with an offset count assigns this; getFormIndex returns it and
	 * getName turns it into text.
	 */
	FormIndex mFormIndex = null;
	/**
	 * The shaded constructor starts this at the caption's index, and setFormIndexForPosition can
	 * replace it afterwards.
	 */
	FormIndex mFormIndexForPosition = null;
	/**
	 * refresh looks up the caption prompt at this index to read the repeat header, so that lookup
	 * uses whatever the shaded constructor received.
	 */
	FormIndex mDeleteIndex;
	/**
	 * Only the shaded constructor sets the section type; redrawBorder and the border-width and
	 * heading methods branch on it.
	 */
	SectionType mType;

	/**
	 * Holds the width returned by addGroupView in the caption constructor, or 0 when the row is
	 * nested; setLayoutParamforViewFrame subtracts it from the question text width.
	 */
	int mOffsetCntWidth =0;
	/**
	 * The delete and collapse setters both store their OnClickSensitive here, so the field holds
	 * whichever was built last.
	 */
	OnClickSensitive mOnClickSensitive;
	/**
	 * Only the shaded constructor sets this; heading colors, border drawing and the remove-space
	 * checks all read from it.
	 */
	FormEntryCaption mFormEntryCaption;
	String mFormKey;
	
	/**
	 * True only for shaded views; in setNewRepeatOnClickListener it decides whether a read-only
	 * add-new control is disabled rather than hidden.
	 */
	boolean bShading = false;
    /**
     * TOP_SECTION is the shaded header with title, delete and collapse controls; BOTTOM_SECTION is
     * the shaded add-another button row.
     */
    public enum SectionType {
    	TOP_SECTION, BOTTOM_SECTION
    }
    
    /**
     * Passed as the third argument to each OnClickSensitive built in this class.
     */
    final int ONCLICK_SENSITIVE = 1000;
	/**
	 * Builds either the end-of-section add-new row (addGroupView style 4) or an empty question row
	 * (style 0), indented by nOffsetCnt. The context must be an Activity, or the cast throws.
	 */
	public TabletRepeatQuesionView(Context context, String text, int nOffsetCnt){ 
		super(context, "");
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
	      (Context.LAYOUT_INFLATER_SERVICE);		
		
		TextView questionText = null;
		LinearLayout linearLayout3 = null;
		// The marker is found with contains, so any text that includes the phrase picks the
		// add-new layout.
		if(text.contains("End of repeatable section")){
			inflater.inflate(R.layout.tablet_repeat_add_new_view, this, true);
			questionText = (TextView)findViewById(R.id.add_new_text);
		}
		else {
			inflater.inflate(R.layout.tablet_repeat_question_view, this, true);
			questionText = (TextView)findViewById(R.id.question_text);
		}
		
		Activity activity = (Activity)context;
		int nQuestionTextLeftPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left);
		int nQuestionTextRightPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int nWidth = activity.getWindowManager().getDefaultDisplay().getWidth();

	    linearLayout3 = (LinearLayout)findViewById(R.id.offset_container);
		if(text.contains("End of repeatable section")){
			TabletCommonUtils.getInstance().addGroupView(this.getContext(), linearLayout3, 4, nOffsetCnt);
		}
		else {
		    // Other rows show no text at all: the text is emptied and its height set to 0, leaving
		    // the offset container to give the row its look.
		    questionText.setText("");
		    questionText.setHeight(0);
			TabletCommonUtils.getInstance().addGroupView(this.getContext(), linearLayout3, 0, nOffsetCnt);
		}
	}
	
	/**
	 * Labels a repeat instance as "long text (n)" or "long text (n/total)". Example: multiplicity
	 * 2 with count display on and a count of 5 gives "Title (3/5)".
	 */
	public TabletRepeatQuesionView(Context context, FormEntryCaption fc, int nOffsetCnt){ 
		super(context, "");
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		
		TextView questionText = null;
		
		inflater.inflate(R.layout.tablet_repeat_section_view, this, true);
		questionText = (TextView)findViewById(R.id.question_text);
		
		Activity activity = (Activity)context;
		int nQuestionTextLeftPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left);
		int nQuestionTextRightPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int nWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		// Multiplicity counts from zero but is shown counting from one, so the first instance
		// reads 1.
		int nDisplayIndex = fc.getMultiplicity() + 1;
		String repeatCountHeader = "";
		if(fc.isRepCountDisplay()){
		    // Reads the static controller held by FormEntryActivity, so that controller must
		    // already be set when a counting header is built.
		    FormEntryController controller = FormEntryActivity.mFormEntryController;
		    int repeatCnt = CommonUtils.getInstance().getVariableCountRepeat(controller.getModel() , fc.getIndex());
		    // A count of 0 is shown as 1, so the header never reads "(1/0)".
		    if(repeatCnt==0){
		    	repeatCnt=1;
		    }
		    repeatCountHeader = "/"+String.valueOf(repeatCnt);
		}
		questionText.setText(CommonUtils.getInstance().fromHtml(fc.getLongText()+" "+"("+nDisplayIndex +repeatCountHeader+")"));

		LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.offset_container);
		// The first instance gets addGroupView style 3; every later instance gets style 1.
		if(nDisplayIndex==1){
			mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(this.getContext(), linearLayout3, 3, nOffsetCnt);					
		}
		else {
			mOffsetCntWidth = TabletCommonUtils.getInstance().addGroupView(this.getContext(), linearLayout3, 1, nOffsetCnt);			
		}
    	// Nested rows throw away the returned width, so setLayoutParamforViewFrame subtracts no
    	// offset width for them.
    	if (nOffsetCnt>0){
    		mOffsetCntWidth = 0;
    	}
        setLayoutParamforViewFrame();
		mFormIndex = fc.getIndex();
	}
	
	/**
	 * Shaded row. In Zebra printing, a top section gets a plain header with zero padding and
	 * margins and with delete and collapse hidden, and a bottom section inflates nothing.
	 * Otherwise the shaded header or add-another layout is inflated, colored, bordered and sized.
	 */
	public TabletRepeatQuesionView(Context context, FormEntryCaption fc, String formKey, FormIndex deleteIndex, SectionType type){ 
		super(context, "");
		bShading = true;
		mFormEntryCaption = fc;
		mFormIndexForPosition = fc.getIndex();
		mDeleteIndex = deleteIndex;
		Log.i("", "TabletRepeatQuesionView " + (mDeleteIndex != null? mDeleteIndex.getReference():"null"));
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		TextView questionText;
		
	     mType = type;
	     mFormKey = formKey;
	    
	     // The printing branch never calls setLayoutParamforViewFrame, so container width is left
	     // to the inflated layout.
	     if(CommonUtils.getInstance().isZebraPrinting(getContext())){
		     if(type == SectionType.TOP_SECTION){
		    	 inflater.inflate(R.layout.shading_tablet_repeat_question_view, this, true); 

		    	 LinearLayout addnewContainer = (LinearLayout)findViewById(R.id.add_new_container);
		    	 addnewContainer.setPadding(0, 0, 0, 0);
		    	 LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)addnewContainer.getLayoutParams();
		    	 p.setMargins(0, 0, 0, 0);
		    	 findViewById(R.id.collapse_section_text).setVisibility(View.GONE);
		    	 findViewById(R.id.delete_section_text).setVisibility(View.GONE);
		    	 questionText = (TextView)findViewById(R.id.question_text);
		    	 questionText.setTextAppearance(context, R.style.TabletQuestionPrintingText);
		     }
		     else if(type == SectionType.BOTTOM_SECTION){
		     }
	     }
	     else {
		     LinearLayout addnewContainer = null;
		     if(type == SectionType.TOP_SECTION){
		    	 inflater.inflate(R.layout.shading_tablet_repeat_question_view, this, true);
		    	 questionText = (TextView)findViewById(R.id.question_text);
		    	 // Takes the prompt's text color when the heading is shaded, or black otherwise.
		    	 questionText.setTextColor(getHeadingTextColor());
		    	 
		    	 int height = (int)getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
		    	 questionText.setText(" ");
		    	 StringWidget.makeHeightByPadding(height, questionText);
		    	 
		    	 addnewContainer = (LinearLayout)findViewById(R.id.add_new_container);
		    	 // ALL matches neither the ABOVE nor the BELOW branch, so both border flags stay
		    	 // true and the header gets fill plus all four borders.
		    	 redrawBorder(BorderStyle.ALL, true);
		    	 
		    	 TextView deleteText = (TextView)findViewById(R.id.delete_section_text);
		    	 // States are matched in order, so pressed beats enabled: pressed uses the pressed
		    	 // color, disabled uses the disabled color, and everything else uses the heading
		    	 // text color. Delete and collapse share this list.
		    	 ColorStateList csl = new ColorStateList(
		    			 new int[][] {
		    				new int[] { android.R.attr.state_pressed},
		    				new int[]{-android.R.attr.state_enabled},
		    				new int[] { android.R.attr.state_enabled}
		    				},
		    			new int[]{
		    				context.getResources().getColor(R.color.shading_button_pressed_color),
		    				context.getResources().getColor(R.color.shading_disable_text_color),
		    				getHeadingTextColor()
		    				}
		    			);
		    	 deleteText.setTextColor(csl);
		    	 TextView collpaseText = (TextView)findViewById(R.id.collapse_section_text);
		    	 collpaseText.setTextColor(csl);
		     }
		     else if(type == SectionType.BOTTOM_SECTION){
		    	 inflater.inflate(R.layout.shading_tablet_repeat_add_new_view, this, true);
		    	 addnewContainer = (LinearLayout)findViewById(R.id.add_new_container);
		    	 Button addNewBtn = (Button)findViewById(R.id.add_new_text);
		    	 String repeateTransitionText = mFormEntryCaption.getRepeateTransitionText();
		    	 // A null or empty transition text falls back to the add_new_add_another_repeat
		    	 // string resource.
		    	 repeateTransitionText = (repeateTransitionText==null||repeateTransitionText.equals(""))?context.getResources().getString(R.string.add_new_add_another_repeat):repeateTransitionText;
		    	 addNewBtn.setText(repeateTransitionText);
		    	 
		    	 // For a bottom section, redrawBorder only swaps the button background for the
		    	 // prompt's shaded button drawable.
		    	 redrawBorder(BorderStyle.ALL, true);
		    	 addNewBtn.setTextColor(mFormEntryCaption.toEntryPrompt().getShadedButtonTextColor(getContext()));
		    	 
		    	 int height = (int)getContext().getResources().getDimension(R.dimen.formview_edit_text_min_height);
		    	 StringWidget.makeHeightByPadding(height, addNewBtn);
		     }
		     // The add-new view is found by id and hidden only if the inflated layout has it.
		     if(mFormEntryCaption != null && mFormEntryCaption.toEntryPrompt().isReadonlyAddNew()){
		    	 if(findViewById(R.id.add_new_text) != null){
		    		 findViewById(R.id.add_new_text).setVisibility(View.GONE);
		    	 }
		     }
		     if(addnewContainer != null){
		    	 // The margins are changed on the container's existing LayoutParams;
		    	 // setLayoutParamforViewFrame below gets that same object and applies it with
		    	 // setLayoutParams.
		    	 if(mFormEntryCaption.isRemovingSpaveAbove()){
		    		 LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)addnewContainer.getLayoutParams();
		    		 p.topMargin = 0;
		    	 }
		    	 if(mFormEntryCaption.isRemovingSpaveBelow()){
		    		 LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)addnewContainer.getLayoutParams();
		    		 p.bottomMargin = 0;
		    	 }
			 }
	         setLayoutParamforViewFrame();
	     }
	}
	
	/**
	 * Unindented row; sections get the suffix " ( section )" after their text.
	 */
	public TabletRepeatQuesionView(String text, Context context, boolean isSection){ 
		super(context, "");
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
	      (Context.LAYOUT_INFLATER_SERVICE);		
		if(isSection){
			inflater.inflate(R.layout.tablet_repeat_section_view, this, true);
			TextView questionText = (TextView)findViewById(R.id.question_text);
			questionText.setText(text + " ( section )");
		}
		else{
			inflater.inflate(R.layout.tablet_repeat_question_view, this, true);
			TextView questionText = (TextView)findViewById(R.id.question_text);
			questionText.setText(text);
		}
	}
	
	/**
	 * Same as the unindented row, plus the offset container: style 1 for sections and style 0 for
	 * questions.
	 */
	public TabletRepeatQuesionView(String text, Context context, boolean isSection, int nOffsetCnt){ 
		super(context, "");
		LayoutInflater inflater = (LayoutInflater)context.getSystemService
	      (Context.LAYOUT_INFLATER_SERVICE);		
		if(isSection){
			inflater.inflate(R.layout.tablet_repeat_section_view, this, true);
			TextView questionText = (TextView)findViewById(R.id.question_text);
			questionText.setText(text + " ( section )");
			
		    LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.offset_container);
			TabletCommonUtils.getInstance().addGroupView(this.getContext(), linearLayout3, 1, nOffsetCnt);			
		}
		else{
			inflater.inflate(R.layout.tablet_repeat_question_view, this, true);
			TextView questionText = (TextView)findViewById(R.id.question_text);
			questionText.setText(text);
		    LinearLayout linearLayout3 = (LinearLayout)findViewById(R.id.offset_container);
			TabletCommonUtils.getInstance().addGroupView(this.getContext(), linearLayout3, 0, nOffsetCnt);
		}
	}
	
	@Override
	public FormIndex getFormIndex(){
		return mFormIndex;
	}
	
	public void setFormIndexForPosition(FormIndex formIndexForPosition){
		mFormIndexForPosition = formIndexForPosition;
	}
	
	public FormIndex getFormIndexForPosition(){
		return mFormIndexForPosition;
	}
	
	/**
	 * Rebuilds the caption label the same way the caption constructor does. If the prompt at
	 * mDeleteIndex has a repeat header, the label becomes "(header n/total)", or just "(header)"
	 * when counts are off. Example: header "Item", instance 2 of 4 gives "Title (Item 2/4)".
	 */
	public void refresh(FormEntryCaption fc){
		TextView questionText = (TextView)findViewById(R.id.question_text);
		int nDisplayIndex = fc.getMultiplicity() + 1;
		String repeatCountHeader = "";
		if(fc.isRepCountDisplay()){
		    FormEntryController controller = FormEntryActivity.mFormEntryController;
		    int repeatCnt = CommonUtils.getInstance().getVariableCountRepeat(controller.getModel() , fc.getIndex());
		    if(repeatCnt==0){
		    	repeatCnt=1;
		    }
		    repeatCountHeader = "/"+String.valueOf(repeatCnt);
		}
		Log.i("TabletRepeatQuesionView", "refresh: " + fc.getLongText()+ " ("+nDisplayIndex +repeatCountHeader+")");
		questionText.setText(CommonUtils.getInstance().fromHtml(fc.getLongText()+ " ("+nDisplayIndex +repeatCountHeader+")"));
		String repeatHeader = FormEntryActivity.mFormEntryController.getModel().getCaptionPrompt(mDeleteIndex).toEntryPrompt().getRepeatHeader();
		if(!StringUtils.isNullOrEmpty(repeatHeader)){
			// The leading space is added only when a count suffix exists, so the header and number
			// stay apart.
			repeatCountHeader = (!"".equals(repeatCountHeader))? " "+nDisplayIndex +repeatCountHeader: "";
			questionText.setText(CommonUtils.getInstance().fromHtml(fc.getLongText()+ " ("+repeatHeader +repeatCountHeader+")"));
		}
	}

	/**
	 * Every invalidate re-applies the widths, so they follow the current display width.
	 */
	@Override
	public void invalidate(){
		super.invalidate();
        setLayoutParamforViewFrame();
	}
	
	/**
	 * If an add-new container exists, its width becomes display width minus both paddings, or the
	 * print width under Zebra printing. Otherwise the question text width is that table width
	 * minus the offset width, the group bar width and 30. Example: 1200 - 20 - 20 = 1160, then
	 * 1160 - 40 - 10 - 30 = 1080.
	 */
	private void setLayoutParamforViewFrame(){
		TextView questionText = (TextView)findViewById(R.id.question_text);
		LinearLayout addNewContainer = (LinearLayout)findViewById(R.id.add_new_container);
	    if(addNewContainer != null){
		    int nLeftPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left);
	        int nRightPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		    Activity activity = (Activity)getContext();
		    int nWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		    
		    int nTableWidth = nWidth - nLeftPadding - nRightPadding;
		    
		    LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)addNewContainer.getLayoutParams();
		    int nViewWidth = nTableWidth;
		    if(CommonUtils.getInstance().isZebraPrinting(getContext())){
		    	nViewWidth = CommonUtils.getInstance().getPrintWidth(getContext());
		    }
		    p.width = nViewWidth;
		    addNewContainer.setLayoutParams(p);
	    }
	    else if(questionText != null){
		    int nLeftPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_left);
	        int nRightPadding = (int)getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		    Activity activity = (Activity)getContext();
		    int nWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		    
		    int nTableWidth = nWidth - nLeftPadding - nRightPadding;
		    int linearLayout3Width = (int)getResources().getDimension(R.dimen.tablet_group_hor_bar_width);

	    	Log.i("TabletRepeatQuesionView", "buildView newWidth:"+ nTableWidth +", mOffsetCntWidth:" + mOffsetCntWidth + ", linearLayout3Width:" + linearLayout3Width );
			questionText.setWidth( nTableWidth  - mOffsetCntWidth - linearLayout3Width - 30);
	    }

	}
	
	public FormIndex getDeleteIndex(){
		return mDeleteIndex;
	}
	
	public SectionType getSectionType(){
		return mType;
	}
	
    /**
     * Depends on mFormEntryCaption, so only shaded views can call it.
     */
    int getHeadingTextColor(){
    	FormEntryPrompt fep = mFormEntryCaption.toEntryPrompt();
    	if(fep.isShadedHeading(getContext()))
    		return fep.getTextColor(getContext());
    	return Color.BLACK;
    }
    
    /**
     * Starts from the shading fill color resource and takes the prompt's heading color instead
     * when the heading is shaded.
     */
    int getHeadingColor(){
		int headerColor = TabletRepeatQuesionView.this.getContext().getResources().getColor(R.color.shading_fill_color);
		FormEntryPrompt fep = mFormEntryCaption.toEntryPrompt();
		if(fep.isShadedHeading(TabletRepeatQuesionView.this.getContext())){
			headerColor = fep.getHeadingColor(TabletRepeatQuesionView.this.getContext());
		}
		return headerColor;
	}
	
	/**
	 * Shows the plain long text with no instance number and hides help_text; the inflated layout
	 * must contain both ids.
	 */
	public void buildView(FormEntryCaption fc){
	    TextView question = (TextView) findViewById(R.id.question_text);
        question.setText(fc.getLongText());
        TextView helpText= (TextView) findViewById(R.id.help_text);
        helpText.setVisibility(View.GONE);
	}
	
	/**
	 * findViewById returns null when the inflated layout has no question_view_content.
	 */
	public ViewGroup getQuestionContents() {
		return (ViewGroup) findViewById(R.id.question_view_content);
	}

	@Override
	public boolean hasCaptionText(){
		return true;
	}
	
	/**
	 * Clicks go to mQuestionIntact, not to this view.
	 */
	@Override
	public void setOnClickListener(OnClickListener l){
		mQuestionIntact.setOnClickListener(l);
	}
	
	public View getIntactView(){
		return mQuestionIntact;
	}
	
	public void setAnswer(FormEntryPrompt prompt) {
       	mTabletQuestionWidget.setAnswer(prompt);
    }
	
	/**
	 * dispatchThawSelfOnly restores only this view's own state, so child views get nothing from
	 * the container.
	 */
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container){
		dispatchThawSelfOnly(container);
	}
	
	/**
	 * A non-null listener makes the add-new control usable: a shaded read-only one is enabled, and
	 * any other is made visible. It is then made clickable and focusable and given the listener. A
	 * null listener disables a shaded read-only control and hides every other kind.
	 */
	public void setNewRepeatOnClickListener(OnClickListener l, boolean bReadonlyAddNew)
	{
	    View findView = findViewById(R.id.add_new_text);
	    if(findView != null){
		    if(l!=null){
		    	if(bShading){
			        if(bReadonlyAddNew)
			        	findView.setEnabled(true);
			        else{
			        	findView.setVisibility(View.VISIBLE);
			        }
		    	}
		    	else{
		    		findView.setVisibility(View.VISIBLE);
		    	}
	    		findView.setClickable(true);
	    		findView.setFocusable(true);
		    	findView.setOnClickListener(l);
		    }
		    else
		    {
		    	if(bShading){
			        if(bReadonlyAddNew)
			        	findView.setEnabled(false);
			        else
			        	findView.setVisibility(View.GONE);
		    	}
		    	else{
		    		findView.setVisibility(View.GONE);			        	
		    	}
		    }
	    }
	}
	
	/**
	 * Does nothing during Zebra printing. A non-null listener is wrapped in OnClickSensitive and
	 * the delete text is shown; null hides it.
	 */
	public void setDeleteSectionOnClickListener(OnClickListener l)
	{
		if(!CommonUtils.getInstance().isZebraPrinting(this.getContext())){
			View view = findViewById(R.id.delete_section_text);
			if(view != null){
				if(l!=null){
					mOnClickSensitive = new OnClickSensitive(view, l, ONCLICK_SENSITIVE);
					view.setVisibility(View.VISIBLE);
				}
				else
					view.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Wraps the listener even when it is null, and never changes visibility; setCollapseVisible
	 * controls that.
	 */
	public void setCollapseSectionOnClickListener(OnClickListener l)
	{
		TextView view = (TextView)findViewById(R.id.collapse_section_text);
		if(view != null){
			mOnClickSensitive = new OnClickSensitive(view, l, ONCLICK_SENSITIVE);;
		}
	}
	
	public void setCollapseSection(String collapse){
		TextView view = (TextView)findViewById(R.id.collapse_section_text);
		if(view != null){
			view.setText(collapse);
		}
	}
	
    /**
     * visible is a View visibility constant such as VISIBLE or GONE.
     */
    public void setCollapseVisible(int visible){
	    TextView _v = (TextView)findViewById(R.id.collapse_section_text);
	    if(_v != null)
	    	_v.setVisibility(visible);
	}
    
    /**
     * False when the view is missing; true only when its text is exactly COLLAPSE.
     */
    public boolean isCollapsedSection(){
	    TextView _v = (TextView)findViewById(R.id.collapse_section_text);
	    return _v != null && COLLAPSE.equals(_v.getText().toString());
	}
    
    /**
     * Selecting turns the question text to the selected-border color. Deselecting copies the
     * colors of a fresh TextView, which replaces any color set earlier, such as the heading text
     * color.
     */
    @Override
    public void setSelected(boolean selected)
    {
    	super.setSelected(selected);
        TextView questionText = (TextView)findViewById(R.id.question_text);
    	if(!selected)
    	{
    		// restore the default text colors of a plain TextView
    		questionText.setTextColor(new TextView(getContext()).getTextColors());
    	}
    	else
    	{
    		questionText.setTextColor(getContext().getResources().getColor(R.color.cell_border_selected_color));
    	}
    }
    
    /**
     * Views built without a caption, meaning every non-shaded constructor, always report false.
     */
    @Override
    public boolean isRemovingSpaceAbove(){
        if(mFormEntryCaption == null)
        	return false;
		Log.i("TabletRepeatQuesionView", "isRemovingSpaceAbove "+mFormEntryCaption.isRemovingSpaveAbove());
        return mFormEntryCaption.isRemovingSpaveAbove();
    };
    @Override
    public boolean isRemovingSpaceBelow(){
        if(mFormEntryCaption == null)
        	return false;
		Log.i("TabletRepeatQuesionView", "isRemovingSpaceBelow "+mFormEntryCaption.isRemovingSpaveBelow());
        return mFormEntryCaption.isRemovingSpaveBelow();
    }
    
    /**
     * ABOVE and BELOW each toggle one flag; ALL leaves both flags alone and just redraws.
     */
    public static enum BorderStyle{
    	ALL,
    	ABOVE,
    	BELOW,
    }
    // default is that both above and below should be drawn 
    boolean bBorderAboveDrawn = true;
    /**
     * Both flags persist between calls, so each redraw combines the latest state of both edges.
     */
    boolean bBorderBelowDrawn = true;
    
    /**
     * Returns early when an ABOVE or BELOW flag already matches setDrawn, and ALL always redraws.
     * Fill, left and right borders are always in the shape; top and bottom depend on the flags.
     * Example: redrawBorderAbove(false) on a new header redraws it with FILL, LEFT, RIGHT and
     * BOTTOM.
     */
    void redrawBorder(BorderStyle bordertype,boolean setDrawn){
    	if(bordertype.equals(BorderStyle.ABOVE)){
	       	if(bBorderAboveDrawn == setDrawn){
	    		Log.i("TabletRepeatQuesionView", "redrawBorder "+bordertype+" return due to no change:"+bBorderAboveDrawn);
	    		return; // no change
	    	}
	    	bBorderAboveDrawn = setDrawn;
    	} else if(bordertype.equals(BorderStyle.BELOW)){
	       	if(bBorderBelowDrawn == setDrawn){
	    		Log.i("TabletRepeatQuesionView", "redrawBorder "+bordertype+" return due to no change:"+bBorderBelowDrawn);
	    		return; // no change
	    	}
	    	bBorderBelowDrawn = setDrawn;
    	}
    	
        EnumSet<ShadingShape.FillStyle> fillStyles = EnumSet.of(
        		ShadingShape.FillStyle.FILL,
                ShadingShape.FillStyle.BORDER_LEFT,
                ShadingShape.FillStyle.BORDER_RIGHT);
    	if(bBorderAboveDrawn)
            fillStyles.add(ShadingShape.FillStyle.BORDER_TOP);
    	if(bBorderBelowDrawn)
            fillStyles.add(ShadingShape.FillStyle.BORDER_BOTTOM);

        // A top section gets a ShadingShape in the heading color; a bottom section only gets the
        // prompt's button drawable, and the fill styles are unused there.
        if(getSectionType()==SectionType.TOP_SECTION){
	    	LinearLayout addNewContainer = (LinearLayout)findViewById(R.id.add_new_container);
	    	int nFillColor = getHeadingColor();
	    	float borderWidth = getContext().getResources().getDimension(R.dimen.shading_border_width);
	    	int borderColor = getContext().getResources().getColor(R.color.table_grid_line_color);
	    	boolean bBorderAroundHeading = mFormEntryCaption.toEntryPrompt().isBorderAroundHeading(getContext());
	    	// With no border around the heading, the border takes the fill color, so edges drawn
	    	// at the flagged sides match the fill.
	    	if(!bBorderAroundHeading)
	    		borderColor = nFillColor;
	    	addNewContainer.setBackgroundDrawable(new ShapeDrawable(new ShadingShape(getContext(), nFillColor, borderColor,borderWidth, fillStyles)));
        }
        else if(getSectionType()==SectionType.BOTTOM_SECTION){
            Button addNewText = (Button)findViewById(R.id.add_new_text);
            addNewText.setBackgroundDrawable(mFormEntryCaption.toEntryPrompt().getShadedButtonDrawable(getContext()));
        }
    }
    
    /**
     * Sets whether the top border is drawn and redraws the section.
     * @param setDrawn true to draw the top border
     */
    @Override
    public void redrawBorderAbove(boolean setDrawn){
    	redrawBorder(BorderStyle.ABOVE,setDrawn);
    }    
    
    /**
     * Sets whether the bottom border is drawn and redraws the section.
     * @param setDrawn true to draw the bottom border
     */
    @Override
    public void redrawBorderBelow(boolean setDrawn){
    	redrawBorder(BorderStyle.BELOW,setDrawn);
    }    
    
    /**
     * A top section reports the same width as its above border; a bottom section reports 0.
     */
    @Override
    public int getBelowBorderWidth(){
    	if(getSectionType().equals(SectionType.TOP_SECTION))
    		return getAboveBorderWidth();
    	else
    		Log.i("TabletRepeatQuesionView", "getBelowBorderWidth return 0 due to BOTTOM_SECTION");
    	return 0; // nothing should be drawn
    }
    
    @Override
    public int getAboveBorderWidth(){
    	int nWidth =0;
    	if(getSectionType().equals(SectionType.TOP_SECTION))
    	{
	    	TextView questionText = (TextView)findViewById(R.id.question_text);
	        LinearLayout addNewContainer = (LinearLayout)findViewById(R.id.add_new_container);
	        if(addNewContainer != null){
	            ViewGroup.LayoutParams p = addNewContainer.getLayoutParams();
	            nWidth = p.width;
	        }
	        else if(questionText != null){
	        	nWidth = questionText.getWidth();
	        }
	    	Log.i("TabletRepeatQuesionView", "getAboveBorderWidth " + nWidth);
    	}
    	else
    		Log.i("TabletRepeatQuesionView", "getAboveBorderWidth return 0 due to BOTTOM_SECTION");
    	return nWidth;
    }
    
    /**
     * Only a top section asks the prompt; every other type returns false.
     */
    @Override
    public boolean isBorderAroundHeading(){
        if(getSectionType()==SectionType.TOP_SECTION){
        	return mFormEntryCaption.toEntryPrompt().isBorderAroundHeading(getContext());
        }
        return false;
    }
    
    /**
     * Returns "null" when mFormIndex is unset, which is the case for every view not built by the
     * caption constructor.
     */
    @Override
    public String getName(){
    	return (mFormIndex!=null)?mFormIndex.getReference().toString():"null";
    }
    
    
	/**
	 * Always true for this view, whatever its type.
	 */
	@Override
    public boolean isBorderAroundAnswer() {
	    return true;
    }
}
