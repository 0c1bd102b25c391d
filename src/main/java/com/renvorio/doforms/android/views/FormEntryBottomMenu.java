/*
 * Inflates a bottom button bar for form entry and styles its buttons. Within a container, the
 * button with the longest label wraps its content, and every other button stretches to match the
 * container's height. Each button then gets a press-state background whose base color comes from
 * CustomLayoutUtils. invalidate2 rebuilds the whole bar the same way and also resizes the third
 * container when the saved language is not "en".
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.preferences.ServerPreferences;

public class FormEntryBottomMenu extends RelativeLayout 
{
	private final String logTag = this.getClass().getName();
	
	public FormEntryBottomMenu(Context pContext) 
    {
		super(pContext);
		
		buildView();
	}
	
	public FormEntryBottomMenu(Context pContext, AttributeSet pAttrSet) 
    {
		super(pContext, pAttrSet);
		
		buildView();
	}
	
	public FormEntryBottomMenu(Context pContext, AttributeSet pAttrSet, int pDefStyle) 
    {
		super(pContext, pAttrSet, pDefStyle);
		
		buildView();
	}
	
	/**
	 * The inflated layout must hold containers 2, 3 and 12, because the background step uses each
	 * of them without a null check; only containers 3 and 2 are resized here.
	 */
	public void buildView()
    {
		LayoutInflater vInflater = (LayoutInflater)getContext()
    		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
		vInflater.inflate(R.layout.form_entry_bottom_menu_single_row, this, true);
		resizeButtonHeigths((LinearLayout)findViewById(R.id.bottom_menu_container3));
		resizeButtonHeigths((LinearLayout)findViewById(R.id.bottom_menu_container2));
		setFormButtonBackGrounds((LinearLayout)findViewById(R.id.bottom_menu_container2));
		setFormButtonBackGrounds((LinearLayout)findViewById(R.id.bottom_menu_container3));
		setFormButtonBackGrounds((LinearLayout)findViewById(R.id.bottom_menu_container12));
	}

	/**
	 * Equalizes heights inside a container: the longest label sets its own height, and the rest
	 * match the container. For labels "Save", "Save and exit" and "Back", only "Save and exit"
	 * wraps its content.
	 */
	private void resizeButtonHeigths(LinearLayout pContainer)
	{
		if (pContainer != null)
		{
			int vLongestTextIdx = 0;
			Button vLongestButtoneView = null;
			
			String vLongestText = "";
			
			for(int i = 0; i < pContainer.getChildCount(); ++i)
			{
			    View vView = pContainer.getChildAt(i);
			    
			    if(vView instanceof Button)
			    {
			    	Button vTmpInnerButton = (Button)vView;
			    	String vTextValue = vTmpInnerButton.getText().toString();
			    	// The strict comparison keeps the first of several equally long labels; if
			    	// every label is empty, no button is picked and all of them match the parent.
			    	if (vLongestTextIdx < vTextValue.length())
			        {
			        	vLongestTextIdx = vTextValue.length();
			        	
			        	vLongestButtoneView = vTmpInnerButton;
			        	vLongestText = vTextValue;
			        }
			    }
			}
			
			Log.i(logTag, "resizeButtonHeigths longest text: " + vLongestText);
			
			// Every child is cast to Button with LinearLayout.LayoutParams, so the container is
			// expected to hold only buttons.
			for(int i = 0; i < pContainer.getChildCount(); ++i)
			{
			    View vView = pContainer.getChildAt(i);
			    if (vLongestButtoneView == vView)
			    {
			    	LinearLayout.LayoutParams vParams = (LinearLayout.LayoutParams)((Button)vView).getLayoutParams();
					vParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
					vLongestButtoneView.setLayoutParams(vParams);
			    }
			    else
			    {
			    	LinearLayout.LayoutParams vParams = (LinearLayout.LayoutParams)((Button)vView).getLayoutParams();
			        vParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
			        
			        ((Button)vView).setLayoutParams(vParams);
			    }
			}
		}
	}
	
	/**
	 * Rebuilds the bar from scratch; the old children are removed first so that inflating again
	 * does not add a second copy.
	 */
	public void invalidate2()
    {
		super.invalidate();
		
		removeAllViews();
		
		LayoutInflater vInflater = (LayoutInflater)getContext()
    		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
		vInflater.inflate(R.layout.form_entry_bottom_menu_single_row, this, true);
		resizeButtonHeigths((LinearLayout)findViewById(R.id.bottom_menu_container3));
    	resizeButtonHeigths((LinearLayout)findViewById(R.id.bottom_menu_container2));
    	
    	// The language is read from a preferences file and key that share the same name,
    	// defaulting to "en".
    	String vLanguage = getContext()
    		.getSharedPreferences(ServerPreferences.KEY_LANGUAGE_CHANGED, Context.MODE_PRIVATE)
    		.getString(ServerPreferences.KEY_LANGUAGE_CHANGED, "en");
        
        if (!vLanguage.equals("en"))
        {
        	if (findViewById(R.id.bottom_menu_container12) != null)
        		resizeButtonHeigths((LinearLayout)findViewById(R.id.bottom_menu_container12));
        }
    	
    	setFormButtonBackGrounds((LinearLayout)findViewById(R.id.bottom_menu_container2));
    	setFormButtonBackGrounds((LinearLayout)findViewById(R.id.bottom_menu_container3));
    	setFormButtonBackGrounds((LinearLayout)findViewById(R.id.bottom_menu_container12));
	}
	
	/**
	 * StateListDrawable uses the first state set that matches, so the order matters. Idle and
	 * disabled buttons show the custom color, pressed or focused enabled buttons show the pressed
	 * color, and a pressed, disabled button matches none of the sets.
	 */
	private void setFormButtonBackGrounds(LinearLayout pLayout)
	{
		for (int i = 0; i < pLayout.getChildCount(); i++) 
		{
			View vView = pLayout.getChildAt(i);
			if (vView instanceof Button)
			{
				StateListDrawable vDr = new StateListDrawable();
				ColorDrawable vDrawable = new ColorDrawable(
						CustomLayoutUtils.getInstance().getCustomColor(getContext(), 
						"mb_form_button_color", R.color.light_blue));
				vDr.addState(new int[] {-android.R.attr.state_pressed, 
	    				android.R.attr.state_enabled,
	    				-android.R.attr.state_focused}, vDrawable);
	            vDr.addState(new int[] {android.R.attr.state_pressed, 
	    				android.R.attr.state_enabled}, 
	    				new ColorDrawable(getContext().getResources().getColor(R.color.new_style_button_pressed_color)));
	            vDr.addState(new int[] {-android.R.attr.state_pressed, 
	    				android.R.attr.state_enabled, 
	    				android.R.attr.state_focused}, 
	    				new ColorDrawable(getContext().getResources().getColor(R.color.new_style_button_pressed_color)));
	            vDr.addState(new int[] {-android.R.attr.state_pressed, 
	    				-android.R.attr.state_enabled}, 
	    				vDrawable);

	            vView.setBackgroundDrawable(vDr);
			}
		}
	}
}
