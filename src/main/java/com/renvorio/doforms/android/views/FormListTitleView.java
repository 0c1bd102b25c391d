/*
 * Inflates a title header for a form list and fills its title, caption and hint text views, taking
 * appearance settings from the shared CustomLayoutUtils instance. Every constructor inflates the
 * layout into this view and then runs refreshView. Caption and hint come from custom values set
 * through the setters, or fall back to the layout settings when unset. setTitle only stores the
 * text, so it appears on the next refreshView call. refreshView always hides the image view.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

public class FormListTitleView extends RelativeLayout 
{
	private static final String TAG = FormListTitleView.class.getName();
	
	/**
	 * Stored and returned by its accessors; no other member here reads it.
	 */
	private boolean showImage = false;
	//Titolo
	private String title = "";
	/**
	 * A null value means "use the layout setting". A non-null empty string instead hides the hint.
	 */
	private String customHint = null;
	/**
	 * Same rule as the hint: null falls back to the layout setting, while "" hides the caption
	 * even if a layout caption exists.
	 */
	private String customCaption = null;
	
	
	/**
	 * Read by getMaxHeight and isBannerStyle. buildView assigns it, so every constructor sets it
	 * before anything else reads it.
	 */
	private Context context = null;
	
	//Valorizzazione con l'immagine
	private Bitmap imgTitle = null;
	
	public FormListTitleView(Context context) {
		super(context);
		this.context = context;
		buildView(context);
	}

	public FormListTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        buildView(context);
	}
	
	public FormListTitleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		buildView(context);
	}
	
	/**
	 * Passing this as the root with attach true adds the inflated children directly to this
	 * layout. That is why the findViewById calls in the refresh methods can resolve them.
	 */
	public void buildView(Context context)
	{
		this.context = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.form_list_title_view, this, true);
		refreshView(context, true);
	}
	
	/**
	 * Reapplies caption, hint and title from current state. Caption and hint are capped at two
	 * lines ending in an ellipsis. Title visibility follows the layout setting, and when shown it
	 * uses 20sp text and the configured selection text color, with black as the default.
	 */
	public void refreshView(Context context, boolean calledByAskingServer)
	{
		ImageView imgTitle = (ImageView)findViewById(R.id.img_title);
		TextView txtCaption = (TextView)findViewById(R.id.txt_caption);
		txtCaption.setEllipsize(TextUtils.TruncateAt.END);
		txtCaption.setMaxLines(2);
		TextView txtHint = (TextView)findViewById(R.id.txt_hint);
		txtHint.setEllipsize(TextUtils.TruncateAt.END);
		txtHint.setMaxLines(2);
		TextView txtTitle = (TextView)findViewById(R.id.txt_title);
		
		refreshCaption();
		refreshHint();

		if(CustomLayoutUtils.getInstance().isHideFormListTitle(context))
		{
			txtTitle.setVisibility(View.GONE);
		}
		else
		{
			txtTitle.setVisibility(View.VISIBLE);
			txtTitle.setText(title);
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            txtTitle.setTextColor(CustomLayoutUtils.getInstance().getCustomColor(context, "mb_selection_text_color", android.R.color.black));
		}
		imgTitle.setVisibility(View.GONE);
	}
	
	private boolean isBannerStyle()
	{
		String graphicsStyle = CustomLayoutUtils.getInstance().getMainMenuGraphicsStyle(context);
		return (graphicsStyle != null && graphicsStyle.equals("Banner"));
	}
	
	
	/**
	 * Custom caption first, then the layout caption. An empty or null result collapses the view
	 * with GONE so it takes no space.
	 */
	private void refreshCaption()
	{
		TextView txtCaption = (TextView)findViewById(R.id.txt_caption);
		if (txtCaption != null) {
			
			String sCaption = customCaption;
			if (sCaption == null) {
				sCaption = CustomLayoutUtils.getInstance().getFormListTitleCaption(getContext());
			}
			if (!StringUtils.isNullOrEmpty(sCaption)) {
				txtCaption.setVisibility(View.VISIBLE);
				txtCaption.setText(sCaption);
			} else {
				txtCaption.setVisibility(View.GONE);
			}
		}
	}
	
	private void refreshHint()
	{
		TextView txtHint = (TextView)findViewById(R.id.txt_hint);
		if (txtHint != null) {
			String sHint = customHint;
			if (sHint == null) {
				sHint = CustomLayoutUtils.getInstance().getFormListTitleHint(getContext());
			}
			if (!StringUtils.isNullOrEmpty(sHint)) {
				txtHint.setVisibility(View.VISIBLE);
				txtHint.setText(sHint);
			} else {
				txtHint.setVisibility(View.GONE);
			}
		}
	}
	
    public String getTitle() 
    {
    	return title;
    }
    
    public void setTitle(String title) 
    {
    	this.title = title; 
    }
    
    public String getCustomHint()
    {
    	return customHint;
    }
    
    /**
     * The hint view is refreshed at once, unlike setTitle.
     */
    public void setCustomHint(String customHint)
    {
    	this.customHint = customHint;
    	refreshHint();
    }
    
    public String getCustomCaption()
    {
    	return customCaption;
    }
    
    public void setCustomCaption(String customCaption)
    {
    	this.customCaption = customCaption;
    	refreshCaption();
    }
	
	public boolean isShowImage() 
    {
    	return showImage;
    }
    
    public void setShowImage(boolean showImage) 
    {
    	this.showImage = showImage; 

    }
    
    /**
     * Screen height minus the nav bar, header and notice bar dimensions, halved. For example,
     * 1920px with 150, 120 and 50 gives (1920 - 320) / 2 = 800.
     */
    private int getMaxHeight()
	{
	    Resources r = context.getResources();
		return (int)((r.getDisplayMetrics().heightPixels - r.getDimension(R.dimen.nav_bar_button_height) - r.getDimension(R.dimen.doforms_header_height) - r.getDimension(R.dimen.notice_alert_bar_height)) / 2f);
    
	}
	
    /**
     * Sizes the image so that image plus the three text views fill the getMaxHeight budget. With a
     * budget of 800 and text heights of 60, 40 and 40, the image gets 660.
     */
    private void resize()
    {
    	int maxHeight = getMaxHeight();
	
    	ImageView imgTitle = (ImageView)findViewById(R.id.img_title);
    	TextView txtTitle = (TextView)findViewById(R.id.txt_title);
    	TextView txtCaption = (TextView)findViewById(R.id.txt_caption);
    	TextView txtHint = (TextView)findViewById(R.id.txt_hint);
    	
    	txtCaption.measure(0, 0);
    	txtHint.measure(0, 0);
    	txtTitle.measure(0, 0);
    	
    	imgTitle.getLayoutParams().height = maxHeight - txtTitle.getHeight() - txtCaption.getHeight() - txtHint.getHeight();
    }
}
