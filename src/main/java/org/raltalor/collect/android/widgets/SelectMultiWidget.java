/*
 * Renders a multiple-choice question as one CheckBox per choice and turns the checked boxes back
 * into a selection answer. Choice images are loaded from a shared memory cache, from local storage
 * or by a background download. buildView creates the boxes with ids counting up from CHECKBOX_ID
 * and sets their first checked state from the prompt's answer. It adds them either directly or
 * inside a CompoundGroup for across layouts, and childCount and childAt hide which container holds
 * them. The constructor, setAnswer and the deferred change callback share the isSettingAnswer
 * flag, so boxes changed by code are not reported back to the listener. Size and configuration
 * changes refit images and column counts to the available width.
 */
package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.ViewUtils;
import com.renvorio.doforms.android.views.CompoundGroup;
import com.renvorio.doforms.android.views.HintImageView;
import com.renvorio.doforms.android.views.SelectButtonDrawable;
import com.renvorio.powereqmobile.android.R;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.views.QuestionView;

/**
 * SelectMultiWidget handles multiple selection fields using checkboxes.
 */
public class SelectMultiWidget extends LinearLayout implements IQuestionWidget, IFormViewQuestionWidget, ITableLayout, IShadedTableLayout {
	private static final String TAG = "SelectMultiWidget";
	
    /**
     * Choices in display order; index i maps to the box with id CHECKBOX_ID + i and, through
     * childAt, to the i-th child.
     */
    private Vector<SelectChoice> mItems;
    /**
     * True while boxes are changed by code (building, setAnswer, the deferred listener callback);
     * change events seen while it is set are not forwarded to mListener.
     */
    private boolean isSettingAnswer = false;
    /**
     * Static, so every instance of this widget shares one image cache keyed by the MD5 of the
     * image link; the first instance constructed creates it.
     */
    private static LruCache<String, Bitmap> mMemoryCache;
    /**
     * True only while buildView runs; cleared at its end or at its early return for a prompt
     * without choices.
     */
    private boolean mCheckboxInit = true;
    FormEntryPrompt mFormEntryPrompt;
    
    private boolean inTable = false;
	private QuestionView questionView;
	
    /**
     * Base id for the boxes: choice i gets id 100 + i, which clearAnswer and getAnswer use to find
     * it again.
     */
    private static final int CHECKBOX_ID = 100;
    
    /**
     * When null, the widget uses the phone-style text size and fits images to the screen width;
     * when set, it uses the tablet text style and reports user changes.
     */
    private QuestionView.OnQuestionViewChangeListener mListener;
    /**
     * Sum of the measured widths of all boxes, used by onSizeChanged to estimate how many columns
     * fit.
     */
    private int totalTextWidth = 0;
    
	public SelectMultiWidget(Context context) {
		super(context);
		
		// Both the budget and sizeOf are in kilobytes: with a 64 MB heap, maxMemory/1024 is 65536
		// KB and the cache holds 8192 KB.
		if(mMemoryCache == null){
        //get memory class of this device, exceeding this amount will throw an
        //OutOfMemory exception
	        final int memClass = 
	        		(int) (Runtime.getRuntime().maxMemory() / 1024);
	
	        //set cache size to 1/8 of app memory
	        final int cacheSize = memClass / 8;
	
	        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
	        	
	        	// A 200x100 ARGB_8888 bitmap has 800 row bytes, so it counts 800*100/1024 = 78 KB
	        	// against the budget.
	        	@Override
	        	protected int sizeOf(String key, Bitmap bitmap) {
	                //measure cached object size
	        		return (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
	        	}
	        };
        }
	}
	/**
	 * Keeps the first bitmap stored for a key; a later add with the same key is ignored.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null)
			mMemoryCache.put(key, bitmap);
	}
	
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
	
    /**
     * Builds a widget that is not placed inside a table.
     */
    public SelectMultiWidget(Context context, FormEntryPrompt prompt,  QuestionView questionView ,QuestionView.OnQuestionViewChangeListener listener) {
        this(context, prompt, questionView, listener, false);
    }

    /**
     * The flag is raised around buildView so that setting the initial checked states does not post
     * change callbacks to the listener.
     */
    public SelectMultiWidget(Context context, FormEntryPrompt prompt, QuestionView questionView,QuestionView.OnQuestionViewChangeListener listener, boolean inTable) {
       this(context);
       this.inTable = inTable;
       this.isSettingAnswer = true;
       
       mListener = listener;
      
       this.questionView = questionView;
       //set formEntryPrompt to view
       this.questionView.setFormEntryPrompt(prompt);
       buildView(prompt);
       this.isSettingAnswer = false;
    }
    
    /**
     * Unchecks the boxes found by id; because isSettingAnswer is not raised here, each uncheck is
     * forwarded to mListener when one is set.
     */
    @Override
    public void clearAnswer() {
        // clear all the checkboxes
        int index = mItems.size();

        for (int i = 0; i < index; i++) {
            CheckBox c = (CheckBox) findViewById(i + CHECKBOX_ID);
            if (c.isChecked()) {
                c.setChecked(false);
            }
        }
    }


    /**
     * Collects the value of each checked choice in choice order; with nothing checked it returns
     * null rather than an empty SelectMultiData.
     */
    @Override
    public IAnswerData getAnswer() {
        Vector<Selection> vc = new Vector<Selection>();

        for (int i = 0; i < mItems.size(); i++) {
            CheckBox c = (CheckBox) findViewById(i + CHECKBOX_ID);
            if (c.isChecked()) {
                Selection s = new Selection(mItems.get(i).getValue());
                vc.add(s);
            }
        }

        if (vc.size() == 0) {
            return null;
        } else {
            return new SelectMultiData(vc);
        }
    }


    /**
     * Builds a box for each of the prompt's choices. It has to run before clearAnswer, getAnswer
     * or setAnswer, which index into mItems and the created boxes.
     */
    @Override
    public void buildView(FormEntryPrompt prompt) {
        mItems = prompt.getSelectChoices();
        mFormEntryPrompt = prompt;
        setOrientation(LinearLayout.VERTICAL);
        
        // Inside a table the widget gets the full shading padding on the left and half padding on
        // the other sides.
        if(inTable)
        {
        	int padding  = (int) getContext().getResources().getDimension(R.dimen.shading_padding);
        	int headingBottom  = (int) getContext().getResources().getDimension(R.dimen.shading_half_padding);
        	this.setPadding(padding, headingBottom, headingBottom, headingBottom);
        }
        
        Vector<Selection> ve = new Vector<Selection>();
        // The answer value is cast to a vector of selections; without an answer, the empty vector
        // leaves every box unchecked.
        if (prompt.getAnswerValue() != null) {
            ve = (Vector<Selection>) prompt.getAnswerValue().getValue();
        }
        
        // A prompt without choices gets no boxes, and mItems stays null.
        if (prompt.getSelectChoices() == null) {
            mCheckboxInit = false;
            return;
        }
        totalTextWidth = 0;
        // Layout holds the vertical list of buttons
        for (int i = 0; i < mItems.size(); i++) {
        	
            CheckBox checkBox = new CheckBox(getContext());
            // Events that arrive while building or during setAnswer are only logged; user changes
            // are handed to mListener on a later turn of the message loop.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){  
            	@Override
            	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            				//set for readonly prompt  
            				if(!mCheckboxInit && prompt.isReadOnly()) {
            					Log.d(TAG, "isChecked:" + isChecked);
            					buttonView.setChecked(isChecked);
            				}
            				
            				Log.i(TAG, "setOnCheckedChangeListener isSettingAnswer: " + isSettingAnswer);
            				if(!isSettingAnswer)
            				{
            					if(mListener !=null)
            					{
            						// Inside the posted run the flag is raised before the listener
            						// is asked, so a setAnswer triggered by the listener and the
            						// revert below post no new callback. If the listener rejects
            						// the change, the box is set back to its previous state.
            						new Handler().post(new Runnable(){
											@Override
											public void run() {
												isSettingAnswer  = true;
							            		boolean bSuccess = mListener .onCheckedChanged(questionView);
							            		if(bSuccess)
							            		{
							            			mListener .onEditTextChanged(questionView);
							            		}
							            		else
							            			buttonView.setChecked(!isChecked);
							            		
						            			isSettingAnswer = false;
											}
            						});
            					}
            				}
            	}  
            });
            // Id that matches the choice index, needed by clearAnswer and getAnswer.
            checkBox.setId(CHECKBOX_ID + i);
            if(mListener == null)
            	checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23.0F);
            else
            {
            	checkBox.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
            	// Scales the style size by the prompt's factor: a 20 px style size with a factor
            	// of 0.25 becomes 20 + 5 = 25 px.
            	checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, checkBox.getTextSize() + checkBox.getTextSize() * prompt.getTableTextSize());
            	checkBox.setIncludeFontPadding(false);
            	checkBox.setBackgroundDrawable(null);
            	
            	// Measures one line of the tablet text style so SelectButtonDrawable gets a check
            	// mark height that matches the text.
            	TextView template = new TextView(getContext());
            	template.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
            	template.setBackgroundDrawable(null);
            	template.setText("dp");
            	template.measure(0, 0);
            	int buttonHeight = template.getMeasuredHeight();
            	
            	Drawable buttonDrawable = new SelectButtonDrawable(getContext(), checkBox, buttonHeight);
            	checkBox.setButtonDrawable(buttonDrawable);
            	
            	//set text color
            	checkBox.setTextColor(prompt.getAnswerTextColor(getContext(), checkBox.getTextColors()));
            }
            // Checks the box if any stored selection has the same value as this choice; the first
            // match ends the search.
            for (int vi = 0; vi < ve.size(); vi++) {
                // match based on value, not key
                if (mItems.get(i).getValue().equals(ve.elementAt(vi).getValue())) {
                	checkBox.setChecked(true);
                    break;
                }
            }
            
            // For hidden answers the box gets neither a caption nor an image.
            if(!mFormEntryPrompt.getTreeElement().isHideAnswer())
            {
            	String bitmapLnk = mItems.get(i).getBitmapLink();
	           // A choice with an image link gets the image, possibly with its caption; otherwise
	           // the caption is rendered from HTML.
	           if(bitmapLnk != null && !bitmapLnk.equals(""))
	           {
	        	   setCheckBoxBitmap(checkBox, bitmapLnk, mItems.get(i).hasIconColor(), mItems.get(i).getIconColor(), mItems.get(i).getCaption(), true, mItems.get(i).isShowAnsweText());
	        	   if(mListener == null)
	        	   {
	        		   // Fits the images of boxes already added to the screen width minus the
	        		   // container's side padding.
	        		   int padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
	        		   int maxWidth = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth() - padding;
	        		   
	        		   setCheckboxBitmapWidth(maxWidth);
	        	   }
	           }
	           else
	        	   checkBox.setText(CommonUtils.getInstance().fromHtml(mItems.get(i).getCaption()));
            }
            // Read-only prompts get disabled, unfocusable boxes drawn in the read-only text color.
            checkBox.setFocusable(!prompt.isReadOnly());
            checkBox.setEnabled(!prompt.isReadOnly());
            
            if(prompt.isReadOnly())
            	checkBox.setTextColor(getContext().getResources().getColor(R.color.readonly_text_color));
            

            
           	// addChild decides whether the box goes straight into this layout or into the across
           	// CompoundGroup; its width is summed after adding, for the column estimate.
           	addChild(checkBox);
            totalTextWidth += ViewUtils.calCompoundWidth(checkBox);
            
            if(mListener !=null)
            {
            	// Every branch below applies the same dimension-based top and bottom margins to
            	// the box.
            	LinearLayout.LayoutParams params =  (LinearLayout.LayoutParams)checkBox.getLayoutParams();
            	int paddingTop = (int) getContext().getResources().getDimension(R.dimen.select_button_padding_top);
            	int paddingBottom = (int) getContext().getResources().getDimension(R.dimen.select_button_padding_bottom);
 
            	if(prompt.isShadedHeading(getContext()))
            	{
	            	params.topMargin =  paddingTop;
	            	params.bottomMargin = paddingBottom;
            	}
            	else if( i == 0)
            	{
	            	params.topMargin =  paddingTop;
	            	params.bottomMargin = paddingBottom;
	            }
	            else if(i == mItems.size() -1)
	            {
	            	params.topMargin = paddingTop;
	            	params.bottomMargin =paddingBottom;
	            } 
	            else
	            {
	            	params.topMargin = paddingTop;
	            	params.bottomMargin = paddingBottom;
	            }
            }
            
            // Justification applies only when the prompt has one and the boxes are not laid out
            // across in tablet mode.
            boolean bAcross = mListener != null  && prompt.isAcrossSelects();
            if(prompt.hasJustification() && !bAcross )
            {
	           	LinearLayout.LayoutParams p = (LayoutParams) checkBox.getLayoutParams();
	           	p.width = LayoutParams.WRAP_CONTENT;
	           	p.height = LayoutParams.WRAP_CONTENT;
	           	
	           	// justification: 0 = left, 1 = center, 2 = right
	           	if(prompt.getAnswerJustification() == 0)
	           		p.gravity = Gravity.LEFT ;
	           	else if(prompt.getAnswerJustification() == 1)
	           	{
	           		// Center and right justification stretch the box to full width so its gravity
	           		// can move the content; on API 17 and above, text alignment is set as well.
	           		p.width = LayoutParams.MATCH_PARENT;
	           		p.gravity = Gravity.CENTER;
	           		 
	           		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	                	checkBox.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
	           		checkBox.setGravity(Gravity.CENTER);
	           	}
	           	else if(prompt.getAnswerJustification() == 2)
	           	{
	           		p.width = LayoutParams.MATCH_PARENT;
	           		p.gravity = Gravity.RIGHT  ;
	           		 
	           		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
	                	checkBox.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
	           		checkBox.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	           	}
            }
        }
        // The fitting in the loop runs before each box is added, so the last box is fitted here.
        if(mListener == null)
        {
        	int padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
        	setCheckboxBitmapWidth(((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth() - padding);
        }
        
        // Ends the building phase that the read-only check in the change listener tests.
        mCheckboxInit = false;
    }


    /**
     * The widget takes no text input, so focusing it only hides the soft keyboard.
     */
    @Override
    public void setFocus(Context context) {
        // Hide the soft keyboard if it's showing.
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }


    /*
    * call when direct update bitmap
    */
    private void setCheckBoxBitmap(CheckBox checkBox, String bitmapLnk, boolean hasIconColor, int iconColor, String text, boolean isGetFromRemote, boolean bShowAnswerText)
    {
		// Looks up the image by the MD5 of its link, first in the memory cache and then through
		// ImageUtils in local storage; a hit from storage is put into the cache.
		String strFileKey = HintImageView.getMd5Hash(bitmapLnk);
		
		Bitmap bitmap = getBitmapFromMemCache(strFileKey);
		if(bitmap == null)
		{
			bitmap = ImageUtils.getSelectBitmap(getContext(), strFileKey);
			if (bitmap != null)
				addBitmapToMemoryCache(strFileKey, bitmap);
    	  }
		Log.i(TAG, "setCheckBoxBitmap " + strFileKey + ", link: " + bitmapLnk + ", bmp:" + bitmap);
		
   		if(bitmap != null)
   		{
			// With a caption and center or right justification, the image is first padded into a
			// wider bitmap so it sits centered or right-aligned above the text.
			if(bShowAnswerText  && mFormEntryPrompt.hasJustification()  && mFormEntryPrompt.getAnswerJustification() != 0)
			{
				bitmap = getJustificationBitmap(bitmap, text, mFormEntryPrompt.getAnswerJustification());
			}
			
   			BitmapDrawable drawableTmp = new BitmapDrawable(getResources(), bitmap);
			Drawable drawable = drawableTmp;
			// SRC_ATOP colors only the image's opaque pixels; the same tinted drawable serves both
			// the pressed and the default state.
			if(hasIconColor)
   			{
				BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), bitmap);
				bmpDrawable.clearColorFilter();
				bmpDrawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

				StateListDrawable stateDrawable = new StateListDrawable();
				stateDrawable.addState(new int[]{android.R.attr.state_pressed}, bmpDrawable);
				stateDrawable.addState(new int[]{}, bmpDrawable);
			
				drawable = stateDrawable;
  			}
   			
            int height = drawable.getIntrinsicHeight();
   		    int width = drawable.getIntrinsicWidth();
   		    
   		    // Compound drawables are drawn within their bounds, so the bounds are set before the
   		    // drawable is attached.
   		    drawable.setBounds(0, 0, width, height);
   		    
   		 	Log.i(TAG, "setCheckBoxBitmap w:" + width + ", h:" + height);
   		 	
			// With a caption, the image goes above the text. The tag keeps the source for later
			// resizing: the drawable normally, or the padded bitmap for center or right
			// justification, which is the form setCheckboxBitmapWidth reads back.
			if(bShowAnswerText )
			{
	   			checkBox.setText(text);
	   			checkBox.setTag(drawable);

	   			if(mFormEntryPrompt.hasJustification()  && mFormEntryPrompt.getAnswerJustification() != 0)
	   			{
	   				checkBox.setTag(bitmap);
   				}
	   			checkBox.setCompoundDrawables(null, drawable, null, null);
	   			
	   			checkBox.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.shading_half_padding));

	   			// Gravity defaults to center; justification 0 aligns left and 2 aligns right, both
	   			// centered vertically.
	   			int gravity = Gravity.CENTER;
	           	if(mFormEntryPrompt.hasJustification())
	           	{
	           		if(mFormEntryPrompt.getAnswerJustification() == 0)
	           			gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
	           		else if(mFormEntryPrompt.getAnswerJustification() == 2)
	           			gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
	           	}

	           	checkBox.setGravity(gravity);
			}
			else
			{
				// Without a caption, a centered image sits above the box and any other
				// justification puts it to the right of the box.
				if(mFormEntryPrompt.getAnswerJustification() == 1)
	   		   		checkBox.setCompoundDrawables(null, drawable,  null, null);
	   		    else
	   		    	checkBox.setCompoundDrawables(null, null ,drawable, null);
			}
   		}
   		else
   		{
   			// With no image yet, the first call starts a download. The call made after the
   			// download passes false, so a still-missing image falls back to the caption instead of
   			// starting another download.
   			if(isGetFromRemote)
   	        	new DownloadTask(checkBox, text, bShowAnswerText, hasIconColor, iconColor).execute(bitmapLnk);
   			else
   			{
   				checkBox.setText(text);
   			}
   		}
    }
    /**
     * Places the image in a transparent bitmap so it lands centered (1) or right (2). With a 1080
     * px screen, 60 px padding and a 200 px image, center gives width (1080-120)/2 + 100 = 580
     * with the image at 190, and right gives 960 with the image at 760. Any other value returns
     * the image unchanged.
     */
    private Bitmap getJustificationBitmap(Bitmap bitmap, String text, int justification)
    {
			int padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right) + (int) getResources().getDimension(R.dimen.question_container_padding_left) + (int) getResources().getDimension(R.dimen.question_container_padding_left);
			int screenWidth = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth();

   			TextView textView = new TextView(getContext());
   			textView.setText(text);
   			textView.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
   			textView.measure(0, 0);
	   		
	   		int width = screenWidth;
   		    if(justification == 1)
   		    	width = (screenWidth - padding * 2)/2 + bitmap.getWidth()/2;
   		    else if(justification == 2)
   		    	width = screenWidth - padding * 2;
   		    
   		    Bitmap newBitmap = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	   		Canvas canvas = new Canvas(newBitmap);
	   		Paint paint = new Paint();
	   		if(justification == 1)
	   		    canvas.drawBitmap(bitmap, width/2 - bitmap.getWidth()/2, 0, paint);
	   		else if(justification == 2)
	   		    canvas.drawBitmap(bitmap, width - bitmap.getWidth(), 0, paint);
	   		else 
	   			return  bitmap;

	   		return newBitmap;
    }
    /**
     * Widens a top image to the caption's width so left or right justification lines the image up
     * with the text. The text width is capped at txtWidth; for example, a 300 px caption and a 120
     * px image justified right give a 300 px bitmap with the image drawn at 180. Otherwise the
     * given drawable is returned as is.
     */
    Drawable getCompounDrawable(CheckBox checkBox, BitmapDrawable bitmapDrawable, float txtWidth)
    {
   		//new text w
		int paddingText = 0;
		Paint textPaint = new Paint();
		textPaint.setTextSize(checkBox.getTextSize());

		
		float textWidth = Math.min(txtWidth, textPaint.measureText(checkBox.getText().toString()));
		Log.i(TAG, "getCompounDrawable textWidth:" + textWidth + ", width:" + txtWidth + ", image.w:" + bitmapDrawable.getIntrinsicWidth());

		Drawable drawable = bitmapDrawable;
   		if( textWidth > drawable.getIntrinsicWidth() && mFormEntryPrompt.getAnswerJustification() != 1 && mFormEntryPrompt.hasJustification())
		{
   			Bitmap newBitmap = Bitmap.createBitmap((int)(textWidth),drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			Canvas canvas = new Canvas(newBitmap);
			if(mFormEntryPrompt.getAnswerJustification() == 0)
			{
				canvas.drawBitmap(bitmapDrawable.getBitmap(), -paddingText, 0,  paint);
			}
			else if(mFormEntryPrompt.getAnswerJustification() == 2)
			{
				canvas.drawBitmap(bitmapDrawable.getBitmap(), textWidth - bitmapDrawable.getIntrinsicWidth() + paddingText, 0,  paint);
			}
				
			drawable = new BitmapDrawable(getContext().getResources(), newBitmap);
		    int height = drawable.getIntrinsicHeight();
		    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), height);

		}
   		
   		return drawable;
    }
    /**
     * Shrinks images wider than the given width minus twice the shading padding and the box's left
     * compound padding. Right-side images keep their aspect ratio through their bounds: with 600
     * px available, an 800x400 image becomes 600x300.
     */
    public void setCheckboxBitmapWidth(int width)
    {
    	// check to space for text
    	Log.i(TAG, "setCheckboxBitmapWidth :" + width);

        int count = childCount();

        for (int i = 0; i < count; i++) 
        { 
        	CheckBox checkBoxTmp = (CheckBox)childAt(i);
       		int width2 = width - ((int) (2 * getContext().getResources().getDimension(R.dimen.shading_padding)) + checkBoxTmp.getCompoundPaddingLeft());
        	
        	Drawable[] compoundDrawables = checkBoxTmp.getCompoundDrawables();
        	//right drawable
   		    if(compoundDrawables[2] != null)
        	{
        		Drawable drawable = compoundDrawables[2];
        		int h = drawable.getIntrinsicHeight();
        		int w = drawable.getIntrinsicWidth();
        		
        		if(w > width2)
        		{
        			//set new bitmap
        			float ratio = (float)width2/w;
	    		    int w2 = (int) (w * ratio);
	    		    int h2 = (int)(h * ratio);
	    		    Log.i(TAG, "setCheckboxBitmapWidth width2:" + width2 +", w:" + w + "->" + w2 + ", h:" + h + "->" + h2);
	    			drawable.setBounds(0, 0, w2, h2);
		    		checkBoxTmp.setCompoundDrawables(null, null, drawable, null);
        		}
        	}
        	else if(compoundDrawables[1] != null && compoundDrawables[1] instanceof Drawable && checkBoxTmp.getText() != null
        			&& mFormEntryPrompt.getAnswerJustification() != 0 && checkBoxTmp.getTag() != null)
        	{
        		// Top images with a tag are redrawn from the tagged padded bitmap into a canvas of
        		// the available width, centered or right-aligned, and tinted again if the choice
        		// has an icon color; child i is matched to choice i.
        		Drawable drawable = compoundDrawables[1];
        		int h = drawable.getIntrinsicHeight();
        		int w = drawable.getIntrinsicWidth();
        		
        		if(w > width2)
        		{
    		    	//redraw bitmap
    		   		
    				Bitmap newBitmap = Bitmap.createBitmap(width2, h, Bitmap.Config.ARGB_8888);
    		   		Canvas canvas = new Canvas(newBitmap);
    		   		Paint paint = new Paint();
    		   		Bitmap bitmapTmp = (Bitmap) checkBoxTmp.getTag();
    		   		if(mFormEntryPrompt.getAnswerJustification() == 1)
    		   		    canvas.drawBitmap(bitmapTmp, width2/2 - bitmapTmp.getWidth()/2, 0, paint);
    		   		else if(mFormEntryPrompt.getAnswerJustification() == 2)
    		   		    canvas.drawBitmap(bitmapTmp,width2 - bitmapTmp.getWidth(), 0, paint);
					
	   		   		BitmapDrawable drawableTmp = new BitmapDrawable(getResources(), newBitmap);
	   		   		Drawable drawable2 = drawableTmp;
	   		   		
	   		   		if(mItems.get(i).hasIconColor())
	   		   		{
	   		   			BitmapDrawable bmpDrawable = new BitmapDrawable(getResources(), newBitmap);
	   		   			bmpDrawable.clearColorFilter();
	   		   			bmpDrawable.setColorFilter(mItems.get(i).getIconColor(), PorterDuff.Mode.SRC_ATOP);
					
	   		   			StateListDrawable stateDrawable = new StateListDrawable();
	   		   			stateDrawable.addState(new int[]{android.R.attr.state_pressed}, bmpDrawable);
	   		   			stateDrawable.addState(new int[]{}, bmpDrawable);
						
	   		   			drawable2 = stateDrawable;
	   		   		}
	    		    drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), h);
		    		checkBoxTmp.setCompoundDrawables(null, drawable2, null, null);
    		    }
    		    else
	    		{
	    			// Images that already fit get their intrinsic bounds back.
	    			drawable.setBounds(0, 0, w, h);
	        		checkBoxTmp.setCompoundDrawables(null, drawable, null, null);
	    		}
        	}
        }
        
    
    }
    /**
     * After a rotation the screen width changes, so phone-style widgets refit their images to the
     * new width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.i(TAG, "onConfigurationChanged");

        //resize images
        if(mListener == null)
        {
		   		int padding = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
        	    int screenWidth = ((Activity)getContext()).getWindowManager().getDefaultDisplay().getWidth();
        		screenWidth -= padding;
        		
        		setCheckboxBitmapWidth(screenWidth);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) 
    {

    	// Works with the content width: the layout padding is removed before images and columns
    	// are fitted.
    	if(getPaddingLeft() > 0 || getPaddingRight() > 0)
    		w = w - (getPaddingLeft() + getPaddingRight());
    	
    	// Measures one line of the tablet text style to size a default check mark, whose width is
    	// taken off the space left for each caption.
    	TextView  template = new TextView(getContext());
    	template.setText("dp");
       	template.setTextAppearance(getContext(), R.style.TabletStringWidgetText);
       	template.measure(0, 0);
       	int buttonHeight = template.getMeasuredHeight();
       	
       	SelectButtonDrawable defaultDrawable = null;
        int count = childCount();

    	for (int i = 0; i < count; i++) 
    	{
    		CheckBox checkBoxTmp = (CheckBox)childAt(i);
    		Drawable drawable = checkBoxTmp.getCompoundDrawables()[1];
    		
    		// Only plain bitmap top images are widened; tinted images are StateListDrawables and
    		// are skipped. When the tag holds a BitmapDrawable, widening starts from that original
    		// rather than from an earlier widened image.
    		if(drawable instanceof BitmapDrawable)
    		{
    			if(defaultDrawable == null )
	    			defaultDrawable = new SelectButtonDrawable(getContext(), checkBoxTmp, buttonHeight);
    			
    			Log.i(TAG, "onSizeChanged " + w + " resize to measure w:" + (w - defaultDrawable.getIntrinsicWidth()));
    			BitmapDrawable sourceDrawable = checkBoxTmp.getTag() instanceof BitmapDrawable ? (BitmapDrawable) checkBoxTmp.getTag() : (BitmapDrawable) drawable;
    			checkBoxTmp.setCompoundDrawables(null, getCompounDrawable(checkBoxTmp, sourceDrawable, w - defaultDrawable.getIntrinsicWidth()), null, null);
    		}
    	}
    	
    	//resize to col
    	if(shadedWidget !=null && w > 0)
    	{
    		// Columns are the width divided by the average box width, clamped to 1..childCount:
    		// with 900 px of text over 3 boxes the average is 300, so 720 px gives 2 columns and
    		// 1500 px gives 5, clamped to 3.
    		int cols = 1;
    		int childCount = childCount();
    		int avgWidth = totalTextWidth /childCount;
    		
    		cols = w / avgWidth;
    		if(cols > 0)
    			cols = cols > childCount ? childCount : cols;
    		else
    			cols = 1;  
    				
    		shadedWidget.setColumns(cols);
    		shadedWidget.setMaximumWidth(w);
	    }
	    else
    	{
			// Only the branch without columns passes the size change on to the superclass.
			super.onSizeChanged(w, h, oldw, oldh);
    	}
    }
    /**
     * Re-applies the prompt's answer to the existing boxes. It returns at once while the flag is
     * set, so it has no effect during construction or inside the deferred listener callback. Each
     * box is unchecked first, then checked if its choice value appears in the answer.
     */
    @Override
    public void setAnswer(FormEntryPrompt prompt)
    {
    	Log.i(TAG, "setAnswer isSettingAnswer: " + isSettingAnswer);
    	if(prompt == null)
    		return;
    	if(isSettingAnswer)
    		return;
    	
    	isSettingAnswer = true;
    	
    	mItems = prompt.getSelectChoices();
        Vector<Selection> selection = new Vector<Selection>();
        if (prompt.getAnswerValue() != null) {
        	selection = (Vector<Selection>) prompt.getAnswerValue().getValue();
        }
        for (int i = 0; i < childCount(); i++) 
        {
        	CheckBox checkBoxTmp = (CheckBox)childAt(i);
        	checkBoxTmp.setChecked(false);
        
            for (int vi = 0; vi < selection.size(); vi++) {
                // match based on value, not key
                if (mItems.get(i).getValue().equals(selection.elementAt(vi).getValue())) {
                	checkBoxTmp.setChecked(true);
                    break;
                }
            }
        }
    	isSettingAnswer = false;
    }
    
    @Override
    public QuestionView getQuesionView() {
        return questionView;
    }
    
    
    
    /*
     * AsyncTask to download bitmap data from remote server
     * 
     */
    private class DownloadTask extends AsyncTask<String, Void, Boolean> {
    	
    	/**
    	 * Link of the image being fetched; set in doInBackground and passed back to
    	 * setCheckBoxBitmap.
    	 */
    	String bitmapLnk;  
    	CheckBox chkbBtn;
    	boolean bShowAnswerText;
    	String alterText;
    	private int iconColor;
    	private boolean hasIconColor = false;
    	
    	/**
    	 * Keeps the target box and its display options so the result can be applied once the
    	 * download ends.
    	 */
    	public DownloadTask(CheckBox checkBox, String text, boolean showAnswerText, boolean hasIconColor, int iconColor) {
    		super();
    		chkbBtn = checkBox;
    		alterText = text;
    		bShowAnswerText = showAnswerText;
    		this.iconColor = iconColor;
    		this.hasIconColor = hasIconColor;
    	}
    	
		@Override
		protected Boolean doInBackground(String... imgLnk) {
			
			try {
				bitmapLnk = imgLnk[0];
		
				if(bitmapLnk != null && !bitmapLnk.trim().equals(""))
				{
					// The file is named after the MD5 of the link, the same key setCheckBoxBitmap
					// uses for cache and storage lookups.
					String strFileKey = HintImageView.getMd5Hash(bitmapLnk);

					FileUtils.createFolder(GlobalConstants.HINT_IMAGE_PATH);
					String strFile = GlobalConstants.HINT_IMAGE_PATH + strFileKey + ".jpg";

	     			// Only the part of the link before "&fileName" is requested; a link without
	     			// that text makes substring throw, which the catch turns into false.
	     			boolean bSuccess = CommonUtils.getInstance().downloadFileToTemp(bitmapLnk.substring(0, bitmapLnk.indexOf("&fileName")), strFile, null);
	     			if(bSuccess)
	     			{
	     				ImageUtils.setSelectBitmap(getContext(), strFile, strFileKey);
	     				Log.i(TAG, "DownloadTask bitmap link successfully: " + strFile);
	     			}
	     			else
	     				Log.e(TAG, "DownloadTask bitmap link failed");
				}
				
				// Returns true even when the download failed; onPostExecute ignores the result
				// either way.
				return true;
			} catch (Exception e) {
				Log.e(TAG, "DownloadTask error :");
				e.printStackTrace();
				return false;
			}
 		}
	
	   
		@Override
		protected void onPostExecute(Boolean b) 
		{
			try 
			{
	    		// Runs on the UI thread and repeats the lookup without allowing another download;
	    		// if the image is still missing, the caption is shown.
	    		setCheckBoxBitmap(chkbBtn, bitmapLnk, hasIconColor, iconColor, alterText, false, bShowAnswerText);
	    		
			} catch (Exception e) 
			{
				Log.e(TAG, "onPostExecute error :");
				e.printStackTrace();
			}
		}
    }
    /**
     * Created lazily by addChild for across layouts; once it exists, all box access goes through
     * it.
     */
    private CompoundGroup shadedWidget;
    
    /**
     * Counts the boxes in whichever container holds them.
     */
    private int childCount()
    {
		if(shadedWidget == null)
			return getChildCount();
		
		return shadedWidget.getWidgetCount();
    }
    
    private View childAt(int index)
    {
		if(shadedWidget == null)
			return getChildAt(index);
		
		return shadedWidget.getWidgetAt(index);
    }
    
    /**
     * Across layout applies when the prompt asks for it, unless it is set to be ignored and the
     * prompt's across size exceeds the screen size in inches. Across boxes share one
     * CompoundGroup, which is added to this layout together with the first of them.
     */
    private void addChild(View view)
    {
    	boolean bAcross = questionView != null;
    	if(bAcross)
    	{
    		FormEntryPrompt formEntryPrompt = questionView.getFormEntryPrompt();
    		bAcross = formEntryPrompt.isAcrossSelects();
    		boolean ignoreAcross = formEntryPrompt.isIgnoreAcross();
    		double acrossSize = formEntryPrompt.getAcrossScreenSize();
    		
    		double screenSize = CommonUtils.getInstance().getScreenSizeInInch((Activity)getContext());
    		Log.d(TAG, String.format("addChild - Check more condition for across ~ enabled:%s ignore:%s acrossSize:%f screenSize:%f", bAcross, ignoreAcross, acrossSize, screenSize));
    		if(bAcross && ignoreAcross && acrossSize > screenSize)
    			bAcross = false;
    	}
		if(!bAcross)
		{
			addView(view);
		}
		else
		{
			if(shadedWidget == null)
			{
				shadedWidget = new CompoundGroup(getContext());
				addView(shadedWidget);
			}
			
			shadedWidget.addView(view);
		}
    }
    
    
	
	@Override
	public void setReadOnly(boolean readOnly) {
	}
	@Override
	public void performAction() {
	}
	
    /**
     * Applies the shaded color to every box, in whichever container holds them.
     */
    @Override
    public void setShadedTextColor(ColorStateList colorStateList)
    {
    	Log.i(TAG, "setShadedTextColor :" +  childCount());
  
    	for (int i = 0; i < childCount(); i++) 
    	{
    		((CheckBox)childAt(i)).setTextColor(colorStateList);
    	}

    }
    
    /**
     * Reports the image widget minimum width dimension, whatever the boxes contain.
     */
    @Override
	public int getMinimumWidth()
    {
    	int min = (int) getResources().getDimension(R.dimen.image_widget_min_width);
    	return min;
    }

	@Override
	public void cleanUp() {
	}
}
