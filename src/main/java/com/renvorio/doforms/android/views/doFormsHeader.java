/*
 * Builds the header bar shown on the app's screens by inflating a layout into this RelativeLayout
 * and styling it from branding and account settings held by CommonUtils. Every constructor calls
 * buildView, which inflates the layout, runs setBrandingBanner, and then changes which buttons
 * show and where the user label sits, based on which activity owns the context. setBrandingBanner
 * picks the banner background, sizes the logo, loads a custom logo bitmap on a worker thread and
 * passes it back through a Handler, and places the encryption button. The logo image is cleared
 * again when the view is detached.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.HelpActivity;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.WebSlideShow;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.activities.FormEntryActivity;

public class doFormsHeader extends RelativeLayout{
	private static final String TAG = "doFormsHeader";

	/**
	 * Each constructor builds the whole header at once, so the instanceof checks on the context
	 * see the hosting activity only if the view is created with that activity as its context.
	 */
	public doFormsHeader(Context context) {
		super(context);
		buildView();
	}

	public doFormsHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildView();
	}
	
	public doFormsHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		buildView();
	}

	/**
	 * Public, so it can run again after construction; each call rereads the banner color, logo
	 * setting and account state, but the custom logo shows up only later, when the worker thread
	 * delivers it.
	 */
	public void setBrandingBanner() {
		// branding banner
		RelativeLayout background = (RelativeLayout) this
				.findViewById(R.id.doforms_banner_background);
		
		String bannerColor = CommonUtils.getInstance().getBrandingBannerColor(this.getContext());
		// These are exact, case-sensitive string matches: one color string selects a gradient
		// drawable and the other a white header drawable. Any other value is parsed as a color, so
		// "#ffa9a9a9" in lower case goes to Color.parseColor rather than to this branch.
		if(bannerColor.equals("#FFA9A9A9")) {
			background.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.gradient_white));
		}else{
			Log.e(TAG, "setBrandingBanner bannerColor:" + bannerColor);
			int nColor = Color.parseColor(CommonUtils.BRANDING_BANNER_COLOR_DEFAULT);
			try{
				if(bannerColor.equals("#FFFFFE")){
					background.setBackgroundDrawable(this.getContext().getResources().getDrawable(R.drawable.doforms_header_white_background));
				}else{
					nColor = Color.parseColor(bannerColor);
					background.setBackgroundDrawable(new ColorDrawable(nColor));
				}
			}catch(Exception e){
				// Color.parseColor throws IllegalArgumentException for a string it cannot read,
				// such as one without a leading '#'; the banner then falls back to
				// BRANDING_BANNER_COLOR_DEFAULT.
				Log.e(TAG, "setBrandingBanner invalid color !");
				nColor = Color.parseColor(CommonUtils.BRANDING_BANNER_COLOR_DEFAULT);
				background.setBackgroundDrawable(new ColorDrawable(nColor));
			}
		}
		
		// logo image
		ImageView titleDoForms = (ImageView) this.findViewById(R.id.doforms_image);
		Log.i(TAG , "setBrandingBanner package:" + this.getContext().getPackageName());
		ViewGroup.LayoutParams imageLP = titleDoForms.getLayoutParams();
		// The built-in logo sizing applies only when no tablet branding graphic is set and the
		// package name is one of four fixed names; any other combination sizes the image from the
		// container height instead.
		if(CommonUtils.getInstance().getTabletBrandingGraphic(this.getContext()).equals("") && 
			(this.getContext().getPackageName().equals("com.renvorio.rbQmobile.android") ||
					this.getContext().getPackageName().equals("com.renvorio.Qguard.android") ||
					this.getContext().getPackageName().equals("com.renvorio.dFBETA.android") ||
					this.getContext().getPackageName().equals("com.renvorio.doforms.android")
			)){
			
			float paddingLeft = this.getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_padding_left);
			int paddingTop = (int)this.getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_padding_top);
			int height = (int)this.getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_height);
			int width = (int)this.getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_width);
			Log.i(TAG , "setBrandingBanner setBrandingBanner top:" + paddingTop + ", left:" + titleDoForms.getPaddingLeft()
					+ ", h:" + height +", w:" + width);
			// The ImageView gets a brand-new LayoutParams instead of an edited one, so any margins
			// or relative rules it had in the inflated layout are dropped once this is applied.
			imageLP = new LayoutParams(width, height);
			//If you set an image by calling ImageView.setImageBitmap you can use below code to set the offset for it:
			titleDoForms.setPadding(titleDoForms.getPaddingLeft(), paddingTop, 0, 0);
		}else{ // other branding app or client branding app
			titleDoForms.setImageBitmap(null);
			int height = (int)this.getContext().getResources().getDimension(R.dimen.doforms_header_doforms_title_container_height);
			// Top and bottom padding is 1.5 times the built-in logo's top padding, cut to an int;
			// for example, 10 px gives 15 px.
			int padding = (int)(this.getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_padding_top) * (float)1.5);
			float paddingLeft = this.getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_padding_left);
			float LogoHeight = (float)height;
			// The width is the height times 16/3.6, about 4.44, so a 72 px container height gives
			// a 320 px wide logo box.
			int LogoWidth = (int)((float)height * (16/(float)3.6));
			
			Log.i(TAG , "setBrandingBanner h:" + height +", w:" + LogoWidth + ", paddingLeft:" + titleDoForms.getPaddingLeft() + ", padding:" + padding);
			LayoutParams lp = new LayoutParams(LogoWidth, (int)LogoHeight);
			imageLP = lp;
			//If you set an image by calling ImageView.setImageBitmap you can use below code to set the offset for it:
			titleDoForms.setPadding(titleDoForms.getPaddingLeft(), padding, 0, padding);
		}
		titleDoForms.setLayoutParams(imageLP);
		final CommonUtils instCommonUtils = CommonUtils.getInstance();
		// A non-empty branding graphic setting means a custom logo has to be loaded; otherwise the
		// image stays empty.
		if(!instCommonUtils.getTabletBrandingGraphic(this.getContext()).equals("")){ // is branding app:
			// A Handler built with no Looper argument is bound to the creating thread's looper,
			// which is the UI thread when an activity inflates this view. That lets the worker
			// thread below hand over the bitmap without touching views itself.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if (message != null) {
						// A null bitmap from the loader fails the instanceof test, so the header
						// keeps whatever image it already had.
						if (message.obj instanceof Bitmap) {
							try {
								Bitmap newLogo = (Bitmap) message.obj;
								if(newLogo != null) {
									ImageView titleDoForms = (ImageView) findViewById(R.id.doforms_image);
									Log.i(TAG , "setBrandingBanner setImageBitmap newLogo:" + newLogo);
									titleDoForms.setImageBitmap(null);
									titleDoForms.setImageBitmap(newLogo);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			};
			// getTabletBrandingBitmap runs off the UI thread. An exception there is only printed
			// and no message is sent, which leaves the logo unchanged.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Message msg = new Message();
						Bitmap logo = instCommonUtils.getTabletBrandingBitmap(getContext());
						msg.obj = logo;
						handler.sendMessage(msg);
						Log.i(TAG, "setBrandingBanner newLogo:" + logo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
		}else{ // other branding app or client branding app
			Log.i(TAG , "setBrandingBanner build-in logo");
			titleDoForms.setImageBitmap(null);
		}
		
		// caregiver user name
		if(instCommonUtils.isBayadaAccount(this.getContext())){
			this.findViewById(R.id.bayada_user).setVisibility(View.VISIBLE);
			String caregiverName = instCommonUtils.getCaregiverNameForHeader(this.getContext());
			Log.i(TAG , "setBrandingBanner exampleco user name:" + caregiverName);
			if(!caregiverName.equals("")){
				instCommonUtils.setCaregiverName(this.getContext(), caregiverName);
				((TextView)this.findViewById(R.id.bayada_user)).setText(this.getResources().getString(R.string.bayada_user) + " " + caregiverName);
			}
		}
		
		//encrypt feature button
		if(this.getContext() instanceof NavBarStyleMainActivity && AesUtilsIOS.getInstance().isFieldEncryption(this.getContext(), CommonUtils.getInstance().getMdtAccount(this.getContext()))){
			this.findViewById(R.id.encrypt_button).setVisibility(View.VISIBLE);
			// Right-edge chain: with the header menu visible, a visible back-to-form button goes
			// left of the menu and the encryption button left of that. With the menu hidden,
			// back-to-form takes the parent's right edge. The encryption button sits left of
			// whichever of these is visible, or at the parent's right edge if neither is. addRule
			// with anchor 0 removes ALIGN_PARENT_RIGHT so it does not clash with LEFT_OF.
			if(!CommonUtils.getInstance().isBayadaAccount(this.getContext())){
				RelativeLayout.LayoutParams encryptParams = (RelativeLayout.LayoutParams) this.findViewById(R.id.encrypt_button).getLayoutParams();
				if(this.findViewById(R.id.header_menu).getVisibility() == View.VISIBLE){
					if(this.findViewById(R.id.back_to_form_button).getVisibility() == View.VISIBLE){
						RelativeLayout.LayoutParams backToFormParams = (RelativeLayout.LayoutParams) this.findViewById(R.id.back_to_form_button).getLayoutParams();
						backToFormParams.addRule(RelativeLayout.LEFT_OF, R.id.header_menu);
						backToFormParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						encryptParams.addRule(RelativeLayout.LEFT_OF, R.id.back_to_form_button);
						encryptParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					}else{
						encryptParams.addRule(RelativeLayout.LEFT_OF, R.id.header_menu);
						encryptParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					}
				}else{
					if(this.findViewById(R.id.back_to_form_button).getVisibility() == View.VISIBLE){
						RelativeLayout.LayoutParams backToFormParams = (RelativeLayout.LayoutParams) this.findViewById(R.id.back_to_form_button).getLayoutParams();
						backToFormParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						encryptParams.addRule(RelativeLayout.LEFT_OF, R.id.back_to_form_button);
						encryptParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					}else{
						encryptParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				}
			}
		}else{
			this.findViewById(R.id.encrypt_button).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Called from every constructor. Calling it again would inflate a second copy of the header
	 * into this view.
	 */
	public void buildView(){
		LayoutInflater inf = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true makes the inflated children direct children of this view, which is why
		// findViewById on this finds them; setBrandingBanner depends on that, so it must come
		// after.
		inf.inflate(R.layout.doforms_header, this, true);

		setBrandingBanner();
		
		// header button opens the getting started slide show (except on the help screen)
		if(!(this.getContext() instanceof HelpActivity)){
			Button doformsInfo = (Button) this.findViewById(R.id.header_button);
			doformsInfo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					// The slide show is opened with the Getting Started tag and false for the
					// confirmation extra.
					Intent i = new Intent(getContext(), WebSlideShow.class);
					i.putExtra("Need confirm not show again!", false);
					i.putExtra(WebSlideShow.TAG, "Getting Started");
					

					getContext().startActivity(i);
				}
			});
		}
		
		
		
		
		// For caregiver accounts the user label is anchored per host screen: left of the page menu
		// on tablet form entry, left of the header button on search, and at the parent's right on
		// sign-up.
		if(CommonUtils.getInstance().isBayadaAccount(this.getContext())){
			if(this.getContext() instanceof FormEntryTabletActivity) {
				RelativeLayout.LayoutParams userNameParams1= (RelativeLayout.LayoutParams) ((TextView)this.findViewById(R.id.bayada_user)).getLayoutParams();
				userNameParams1.addRule(RelativeLayout.LEFT_OF, R.id.page_menu);
			}
			if(this.getContext() instanceof SearchActivity) {
				RelativeLayout.LayoutParams userNameParams2 = (RelativeLayout.LayoutParams) ((TextView)this.findViewById(R.id.bayada_user)).getLayoutParams();			
				userNameParams2.addRule(RelativeLayout.LEFT_OF, R.id.header_button);
			}
			if(this.getContext() instanceof StartUpSignUpActivity){
				RelativeLayout.LayoutParams loginParams= (RelativeLayout.LayoutParams) ((TextView)this.findViewById(R.id.bayada_user)).getLayoutParams();
				loginParams.addRule(RelativeLayout.LEFT_OF);
				loginParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			
			Button logoutBtn = (Button) this.findViewById(R.id.bayada_logout);
			Drawable drawable = logoutBtn.getBackground();
			// A background with no intrinsic size reports -1, which never exceeds the limits, so
			// it is left unscaled.
			int drwH = drawable.getIntrinsicHeight();
			int drwW = drawable.getIntrinsicWidth();
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) logoutBtn.getLayoutParams();
			float dim = getResources().getDimension(R.dimen.doforms_header_header_button_height);
			float maxH = dim;
			float maxW = getResources().getDimension(R.dimen.doforms_header_header_button_height);
			
			// Both sides are scaled by maxH/drwH whenever either side is over the header button
			// height. For example, a 96x192 drawable with a 48 px limit gets a ratio of 0.5,
			// giving 48x96 bounds and a 96 px button width; only the width goes into the layout
			// params.
			if (drwH > maxH || drwW > maxW ) {
				float ratio = maxH/drwH;
				int newH = (int)(drwH * ratio);
				int newW = (int)(drwW * ratio);
				Log.i(TAG , "buildView , drwH:" + drwH + "-> newH:" + newH + 
						       ", drwW:" + drwW + "-> newW:" + newW);
				drawable.setBounds(0,0, newW,newH);
				lp.width = newW;
				logoutBtn.setBackgroundDrawable(drawable);
			}
			
			// On the form entry screen the save-and-exit button is scaled the same way, the user
			// label moves left of it, and the header menu is hidden.
			if(this.getContext() instanceof FormEntryActivity){

				Button save_exit = (Button) this.findViewById(R.id.bayada_save_exit);
				Drawable drawable2 = save_exit.getBackground();
				int drwH2 = drawable2.getIntrinsicHeight();
				int drwW2 = drawable2.getIntrinsicWidth();
				
				RelativeLayout.LayoutParams lp2 =(RelativeLayout.LayoutParams) save_exit.getLayoutParams();
				float dim2 = getResources().getDimension(R.dimen.doforms_header_header_button_height);
				float maxH2 = dim2;
				float maxW2 = getResources().getDimension(R.dimen.doforms_header_header_button_height);
				 
				if (drwH2 > maxH2 || drwW2 > maxW2 ) {
					float ratio2 = maxH2/drwH2;
					int newH2 = (int)(drwH2 * ratio2);
					int newW2 = (int)(drwW2 * ratio2);
					Log.i(TAG , "buildView save_exit button: , drwH2:" + drwH2 + "-> newH2:" + newH2 + 
							       ", drwW2:" + drwW2 + "-> newW2:" + newW2);
					drawable2.setBounds(0,0, newW2,newH2);
					lp2.width = newW2;
					save_exit.setBackgroundDrawable(drawable2);					
				}

				RelativeLayout.LayoutParams revParams3 = (RelativeLayout.LayoutParams) ((TextView)this.findViewById(R.id.bayada_user)).getLayoutParams();
				revParams3.addRule(RelativeLayout.LEFT_OF, R.id.bayada_save_exit);
				
				findViewById(R.id.header_menu).setVisibility(View.GONE);
			}
		}
	
		// The header button is hidden at the end for every host, after the click listener and
		// label anchor set above.
		if(this.findViewById(R.id.header_button) != null)
			this.findViewById(R.id.header_button).setVisibility(View.GONE);
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.i(TAG , "onDetachedFromWindow");
		super.onDetachedFromWindow();
		// Clearing the image drops this view's reference to the logo bitmap once the header leaves
		// the window.
		ImageView titleDoForms = (ImageView) this.findViewById(R.id.doforms_image);
		titleDoForms.setImageBitmap(null);
	}
}
