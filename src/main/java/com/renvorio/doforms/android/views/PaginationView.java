package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.List;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryModel;

/**
 * This is a custom RelativeLayout that holds several TextViews for use in
 * creating a pagination view.
 */
public class PaginationView extends RelativeLayout {
	private static final String TAG = "PaginationView";
	/**
	 * Page buttons get ids starting at PAGE_OFFSET_ID + 1 so that page numbers map to view ids.
	 */
	public static final int PAGE_OFFSET_ID = 100;
	
	/**
	 * Zero-based index of the highlighted button, or -1 when none is selected yet.
	 */
	private int mSelectedIndex = -1;
	private int mPageCount = 0;
	private View.OnClickListener mListener;

	public PaginationView(Context context) {
		super(context);
		buildView();
	}
	
	public PaginationView(Context context, AttributeSet attrs){
		super(context, attrs);
		buildView();
	}
	
	public PaginationView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		buildView();
	}
	
	/**
	 * Inflates the pagination layout into this view and applies the
	 * custom background color.
	 */
	public void buildView(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        inflater.inflate(R.layout.pagination, this, true);

    	int backgroundColor = CustomLayoutUtils.getInstance().getCustomColor(getContext(),"mb_icon_unselected_color", R.color.new_style_blue_button_color);
		setBackgroundDrawable(new ColorDrawable(backgroundColor));

		View activityRoot = this.findViewById(R.id.nav_button_cont);
		
		activityRoot.setBackgroundDrawable(new ColorDrawable(backgroundColor));
	}
	
	/**
	 * Sets the provided View.OnClickListener to be used with page 
	 * navigation button events.
	 * 
	 * @param listener A View.OnClickListener to handle button events.
	 */
	public void setPageButtonListener(View.OnClickListener listener){
		mListener= listener;
	}
	
	/**
	 * Returns the currently selected index.
	 * 
	 * @return An int representing the selected (visible) index.
	 */
	public int getSelectedIndex(){
		return mSelectedIndex;
	}
	
	/**
	 * Sets the currently selected index, updating the visual elements 
	 * associated with the selection.
	 * 
	 * @param index An int representing the index number to be set as selected.
	 */
	public void setSelectedIndex(int index){
		Log.i(TAG, "setSelectedIndex: "+index);
		// Callers pass a one-based page number; it is converted to a child index. Out-of-range
		// values leave the selection unchanged.
		index = index-1;
		LinearLayout buttonCont = (LinearLayout) findViewById(R.id.nav_button_cont);

            if (buttonCont.getChildCount() > index && index >= 0) {
            	float size = getContext().getResources().getDimension(R.dimen.new_style_button_textsize);
            	
            	if(mSelectedIndex != -1) {
	            	View oldSelected = (TextView) buttonCont.getChildAt(mSelectedIndex);
	            	oldSelected.setSelected(false);
	            	((TextView)buttonCont.getChildAt(mSelectedIndex)).setTextSize(TypedValue.COMPLEX_UNIT_PX,size);            	
            	}
            	
            	TextView newSelected = (TextView) buttonCont.getChildAt(index);
            	newSelected.setSelected(true);
            	// The selected button's text is enlarged by 10%; for example 20 px becomes 22 px.
            	float sizeTextView=size+ 0.1f*size;
            	Log.i(TAG, "setSelectedIndex: size*0.1f+size "+sizeTextView+", size:"+size);
            	newSelected.setTextSize(TypedValue.COMPLEX_UNIT_PX,sizeTextView);

            	// Apply the custom background color
            	setCustomBackground(newSelected);
            	
            	mSelectedIndex = index;
            	
                // scrollToSelectedItem also expects a one-based number, so the index is converted
                // back.
                scrollToSelectedItem(index + 1);
                
            }
	}
	
	public void scrollToSelectedItem(int index) {
		
		Log.i(TAG, "scrollToSelectedItem: "+index);
		index = index-1;
		LinearLayout buttonCont = (LinearLayout) findViewById(R.id.nav_button_cont);
		// The bound uses >= rather than >, so an index equal to the child count passes; getChildAt
		// then returns null, and the null check below handles that case.
		if (buttonCont.getChildCount() >= index && index >= 0) {
			final TextView tv = (TextView) buttonCont.getChildAt(index);

			// Scroll after a delay so the buttons have been laid out
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try{
                    Log.i(TAG, "scrollToSelectedItem tv:"+tv);
                    if(tv != null){
                    	boolean isVisible = isViewVisible(tv);
                    	
                    	if(!isVisible){
		        			HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.nav_scrollview);
		        			
		        			// Moves the button's left edge to the middle of the scroll view; a
		        			// negative x is clamped by the scroll view.
		        			int intX = tv.getLeft() - scrollView.getWidth()/2;
		        			
		        			int intY = tv.getTop();
		        			
		        			Log.i(TAG, "scrollToSelectedItem intX:"+intX+", intY: "+intY+", scrollView: "+scrollView.getWidth());
		        			scrollView.scrollTo(intX, intY);
                    	}
                    }
                    }catch(Exception e){
                    	e.printStackTrace();
                    }

                }
            }, 1000);
		}
		
	}

	/**
	 * Returns the number of pages in the PaginationView.
	 * 
	 * @return An int representing the number of pages in the PaginationView.
	 */
	public int getPageCount() {
		return mPageCount;
	}

	private boolean isViewVisible(View v){
		HorizontalScrollView scrollView = (HorizontalScrollView)findViewById(R.id.nav_scrollview);
		LinearLayout buttonCont = (LinearLayout) findViewById(R.id.nav_button_cont);
		boolean isVisible = false;
		LinearLayout.LayoutParams params= (LinearLayout.LayoutParams) v.getLayoutParams();
		// A button counts as visible only if it lies fully inside the scrolled window, including
		// its margins.
		if(v.getLeft()+params.leftMargin >= scrollView.getScrollX()
				&& v.getRight() +params.rightMargin <= (scrollView.getScrollX() +scrollView.getWidth())){
			isVisible = true;
		}
		return isVisible;
	}
	
	/**
	 * Rebuilds the page buttons from the provided page list, titling each
	 * button from the FormEntryModel.
	 * 
	 * @param pageList A List containing the indexes of the individual pages.
	 * @param formEntryModel The FormEntryModel used to resolve the page titles.
	 */
	public void setPageCount(List<FormIndex> pageList, FormEntryModel formEntryModel){
		
		// The last entry in pageList is not given its own button, so an empty list yields -1 and
		// no buttons.
		int pageCount = pageList.size() - 1;
		Log.i(TAG, "setPageCount: "+pageCount);
		mPageCount = pageCount;
		
		LinearLayout buttonCont = (LinearLayout) findViewById(R.id.nav_button_cont);
		buttonCont.removeAllViews();
		mSelectedIndex = -1;

		LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		String groupHeadername="";
		int numQuestion = 0;

		for(int i= 1;i <= pageCount; i++) {
			TextView btn = (TextView)inflater.inflate(R.layout.pagination_button, null, true);
			btn.setId(PAGE_OFFSET_ID+i);
			btn.setTextColor(CustomLayoutUtils.getInstance().getCustomColor(getContext(), "mb_icon_text_color", R.color.enabled_text_color));
			
            String buttonTitle;
            
            FormIndex index = pageList.get(i-1);
            
			if (!index.isBeginningOfFormIndex() && !index.isEndOfFormIndex()) {
                // Data type 17 marks a group header page; other pages are numbered as questions
                // under the latest header, for example "Header(2)".
                if (formEntryModel.getForm().getInstance().resolveReference(index.getReference()).dataType != Constants.DATATYPE_PAGE_BREAK) {
					// numbered entry under the last header
					numQuestion++;
					buttonTitle = groupHeadername+"("+numQuestion+")";
				} else {
					groupHeadername = formEntryModel.getQuestionPrompt(index).getLongText();

					// Reads ahead one entry, which always exists because the loop stops one short
					// of the list size.
					FormIndex indexTemp = pageList.get(i);
					if(!indexTemp.isBeginningOfFormIndex() && !indexTemp.isEndOfFormIndex()
							&& formEntryModel.getForm().getInstance().resolveReference(indexTemp.getReference()).dataType != Constants.DATATYPE_PAGE_BREAK){
						buttonTitle = groupHeadername+"(1)";
						numQuestion = 1;
					}else{
						buttonTitle = groupHeadername;
						numQuestion = 0;
					}
				}
			} else {
				buttonTitle = "";
			}

            // Pages with no title, including the beginning and end of the form, fall back to their
            // one-based page number.
            if(buttonTitle!=null && !buttonTitle.equals("")){
				btn.setText(buttonTitle);
            }else{
            	btn.setText(String.valueOf(i));
            }
				
			btn.setOnClickListener(mListener);
			setCustomBackground(btn);
				
			LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lparams.setMargins(3, 3, 3, 3);
			buttonCont.addView(btn, lparams);
		}
	}
	
	/**
	 * Returns a TextView array of the current page items.
	 * 
	 * @return A TextView[] containing the current page item TextViews.
	 */
	public TextView[] getPageItems(){
		LinearLayout buttonCont = (LinearLayout) findViewById(R.id.nav_button_cont);
		TextView[] views = new TextView[buttonCont.getChildCount()];
		for(int i = 0; i < buttonCont.getChildCount(); i++) {
			TextView view = (TextView) buttonCont.getChildAt(i);
			Log.i(TAG, "getPageItems: view:"+view.getText());
			views[i] = view;
		}
		
		return views;
	}
	
	private void setCustomBackground(View theView) { 
		if (theView != null) {
			// Alter the background color
			int backgroundColor = CustomLayoutUtils.getInstance().getCustomColor(getContext(),"mb_icon_unselected_color", R.color.new_style_blue_button_color);
			
			try {
				// Assumes the button background is a StateListDrawable whose current state is a
				// GradientDrawable; any other drawable type is silently left unchanged.
				StateListDrawable sld = (StateListDrawable) theView.getBackground();
				GradientDrawable normalColor = (GradientDrawable) sld.getCurrent();
				
				 if (normalColor != null) {
					 normalColor.setColor(backgroundColor);
				 }
			} catch (Exception ex) {}			
		}
	}
}
