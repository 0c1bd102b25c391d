package com.renvorio.doforms.android.tablet.activities;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.popup.NoMenuBarPopup;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.QuestionNavigation;
import com.renvorio.doforms.android.views.SynchronizerScrollView;
import com.renvorio.doforms.android.views.doFormsEditText;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.Hashtable;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.utilities.GestureDetector;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.IQuestionWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.TableDateTimeWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

/**
 * Tablet form-entry screen. It lays the form out as a full scrolling list of questions, with
 * pages, a bottom menu and a popup menu, and keeps that layout in step with the soft keyboard and
 * with orientation changes.
 */
public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener{
	private static final String					t;
	protected boolean 							bPlaceHolder = false;
	boolean 									bIsLayoutRefresh = false;

	private PopupWindow							mBottomMenuPopupWindow;
    public GestureDetector 						mGestureDetector2;
    NoMenuBarPopup 								mNoMenuBarPopup;
    View 										scoreView;
    View.OnClickListener 						mPageButtonListener;
    
	Hashtable<String,Integer>					inputTypeHeightPortrait;
	Hashtable<String,Integer>					inputTypeHeightLandscape;
	Hashtable<String,Integer>					inputTypeHeight;
	private boolean 							isKeyBoardVisible;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(t, "onCreate");
		super.onCreate(savedInstanceState);
		// Allows every operation on the main thread. Work that StrictMode would otherwise report
		// or block, such as deserializing the form below, runs on the UI thread here.
		StrictMode.ThreadPolicy pol = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(pol);
		
		// The bottom menu must be set up before the menu buttons and popup are wired to it,
		// because initMenuButtons receives this instance.
		FormEntryBottomMenu bottomMenu = ((FormEntryBottomMenu)((FormEntryBottomMenu)findViewById(R.id.bottom_menu_container)));
		bottomMenu.invalidate2();
		mbSingleWidget = false;
		createFullWidgetLayout();
		initMenuButtons(bottomMenu);
		initPopUpView();
		resizeBottomSpacer();
		initMenuBarButton();
		initNextButton();
		// On a restore, the single-widget flag and page are read back from the bundle.
		// bPlaceHolder marks that the screen is being rebuilt rather than opened fresh.
		if (savedInstanceState != null) {
			mbSingleWidget = savedInstanceState.getBoolean("single widget");
			mCurrentPage = savedInstanceState.getInt("current page");
			bPlaceHolder = true;
			
			// The controller can be gone after a restore. The form definition is then deserialized
			// again so the model and controller exist before questions are shown. On failure the
			// controller stays null and only the single-widget flag is reset.
			if ( this.mFormEntryController == null ) {
				Log.i(t, "deserialize FormDef for null pointer");
				try {
					FormDef formDef = this.deserializeFormDef();
					mFormEntryModel = new FormEntryModel(formDef);
					mFormEntryController = new FormEntryController(mFormEntryModel);
					mbSingleWidget = false;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					mbSingleWidget = false;
					Log.i(t, "onCreate disconnect bluetooth keyboard");
				}
			}
			else {
				// The controller survived but the model reference did not. It is taken back from
				// the controller so both point at the same model.
				if ( mFormEntryModel == null ) {
					mFormEntryModel = mFormEntryController.getModel();
					mbSingleWidget = false;
				}

			}
		    // The page listener is attached before showQuestionsInFullWidget so the rebuilt
		    // pagination buttons respond at once.
		    PaginationView paginationView = ((PaginationView) findViewById(R.id.paginationview));
			paginationView.setPageButtonListener(mPageButtonListener);

		    showQuestionsInFullWidget();			
		} else {
			bPlaceHolder = false;
			if(mKeyId != null && !mKeyId.equals("")){
				((TextView)findViewById(R.id.title_text)).setText(mFormName + " > " + getString(R.string.review_data));
			}
			else{
				((TextView)findViewById(R.id.title_text)).setText(mFormName + " > " + getString(R.string.enter_data));	
			}
		}
		((TextView)findViewById(R.id.form_name)).setText(mFormName);
		// The chosen mode is applied once, after both the fresh and the restored paths have set
		// mbSingleWidget.
		toggleSingleOrFullWidget(mbSingleWidget);
	    
	    // Leave room for the required label beside the form name.

		TextView formNameTxtView = (TextView)findViewById(R.id.form_name);
		TextView requiredLabel = (TextView)findViewById(R.id.required_title);

		// Measures the rendered width of the required label using its own text size and typeface.
		// The form name is then narrowed so the two fit side by side. For example, a 1280 px
		// display with 16 + 16 px padding and a 60 px label gives 1280 - (32 + 60 + 5) = 1183 px.
		Paint paint = new Paint();
		paint.setTextSize(requiredLabel.getTextSize());
		paint.setTypeface(requiredLabel.getTypeface());
		Rect bounds = new Rect();
		String text_requiredlabel = requiredLabel.getText().toString();
		paint.getTextBounds(text_requiredlabel, 0, text_requiredlabel.length(), bounds);

		int requiredlabel_width = bounds.width();
		int paddingLR = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
		int newWidth = this.getWindowManager().getDefaultDisplay().getWidth() - ( paddingLR + requiredlabel_width + 5 ); // Added padding
		formNameTxtView.setWidth( newWidth );
		
		// The form name view is cleared after its width is set, so only the width calculation is
		// kept from this block.
		formNameTxtView.setText("");
		
		// Display ID is exist or not.
		if(mKeyId != null && !mKeyId.equals("")){
			bPlaceHolder = true;
		}
	    ((Button)findViewById(R.id.close_button)).setOnClickListener(mCloseOnClickListener);
	    // An invisible full-screen view added to the content root. Its onLayout runs on every
	    // relayout of the window, including when the soft keyboard opens or closes, and reacts to
	    // those changes.
	    View blind = new View(this) {
	    	@Override
	    	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    		Log.i(t, "onLayout START");
	    		super.onLayout(changed, left, top, right, bottom);
		    	final Rect r = new Rect();
		    	// r.bottom is the lowest visible pixel of the window, above the keyboard when it
		    	// is shown. It is passed to the date-time popup so the popup can place itself
		    	// within that area.
		    	getWindowVisibleDisplayFrame(r);
		    	
		    	Log.i(t, "onLayout r.bottom:" + r.bottom);
		    	Log.i(t, "onLayout mCurrentView:" + mCurrentView);
		    	
            	// In single-widget mode, once the keyboard has closed, a lookup widget is told to
            	// act as if "done" was pressed so its drop-down can appear.
            	if (!isKeyBoardShowing() && mbSingleWidget && mCurrentView instanceof QuestionView ) {
            		IQuestionWidget iqw2 = ((QuestionView) mCurrentView).getWidgetClass();
            		if (iqw2 instanceof LookupWidget) {
            			((LookupWidget)iqw2).requestDropDownByAction(LookupWidget.Action.KEYBOARD_DONE);
            		}
            	}
            	doFormsLinearLayout widgetContainer = (doFormsLinearLayout) FormEntryTabletActivity.this.findViewById(R.id.inside_widget_container);
            	final View currFocus = widgetContainer.getCurrentFocus();
            	Log.i(t, "onLayout in currFocus:" + currFocus);
            	
            	Rect scrollBounds = new Rect();
            	final ScrollView scrollView = (ScrollView) FormEntryTabletActivity.this.findViewById(R.id.widget_full_view);
            	if( currFocus != null && scrollView != null ) {
               		scrollView.getHitRect(scrollBounds);
            		// getLocalVisibleRect reports whether any part of the focused view is still on
            		// screen after the relayout.
            		if (currFocus.getLocalVisibleRect(scrollBounds) ) {
            			Log.i(t, "onLayout in currFocus: SEEING");
						// Posted so it runs after the layout pass has finished. The date-time
						// popup is re-shown only when its question is the model's current index.
						// On Android Q and newer it is not re-shown in this case.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								if( mCurrentView instanceof QuestionView ) {
									QuestionView qv = (QuestionView) mCurrentView;
				        			if (qv.getWidgetClass() instanceof TableDateTimeWidget) {
				        				FormIndex datetimeIdx = ((TableDateTimeWidget)qv.getWidgetClass()).getQuesionView().getFormIndex(); 
				        				Log.i(t, "onLayout datetimeIdx:" + datetimeIdx + ", curr: " + mFormEntryModel.getFormIndex());
				        				if(datetimeIdx.equals(mFormEntryModel.getFormIndex())) {
				        					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				        						Log.i(t, "onLayout not reShowPopup");
				        					} else {
				        						((TableDateTimeWidget)qv.getWidgetClass()).reShowPopup(r.bottom, true);
				        					}
				        				}
				        			}
								}
							}
						});
                	} else {
                		Log.i(t, "onLayout in currFocus: BLIND");
                		// The focused view is hidden, usually behind the keyboard. The scroll view
                		// is scrolled down by the focused view's height to bring it back into
                		// view.
                		scrollView.post(new Runnable() {
        					@Override
        					public void run() {
                        		Log.i(t, "onLayout in currFocus: BLIND scrollView.getScrollY():" +  scrollView.getScrollY());
                        		scrollView.scrollTo(scrollView.getScrollX(), scrollView.getScrollY() + currFocus.getHeight());
            					if( mCurrentView instanceof QuestionView ) {
            						QuestionView qv = (QuestionView) mCurrentView;
            	        			if (qv.getWidgetClass() instanceof TableDateTimeWidget) {
            	        				FormIndex datetimeIdx = ((TableDateTimeWidget)qv.getWidgetClass()).getQuesionView().getFormIndex(); 
            	        				Log.i(t, "onLayout datetimeIdx:" + datetimeIdx + ", curr: " + mFormEntryModel.getFormIndex());
            	        				if(datetimeIdx.equals(mFormEntryModel.getFormIndex())) {
            	    						((TableDateTimeWidget)qv.getWidgetClass()).reShowPopup(r.bottom, isKeyBoardShowing());
            	        				}
            	        			}
            					}
                        	}
                		});
                	}
            	}
            	if( !mbSingleWidget && !(currFocus instanceof doFormsEditText) ) {
            		if (currFocus instanceof IFormViewQuestionWidget) {
            		}
            	}
            	if( mbSingleWidget ) {
            		if (currFocus instanceof IFormViewQuestionWidget) {
            		}
            	}
            	
            	// For one second after each layout, bIsLayoutRefresh is true. During that time the
            	// widget container intercepts touches, so taps do not land on views that are still
            	// moving. Each relayout posts a new reset, so a burst of layouts shortens the
            	// window for the last one.
            	Handler handler = new Handler();
            	handler.postDelayed(new Runnable() {
                	public void run() {
                		Log.i(t, "onLayout AFTER 1000 milisecs, bIsLayoutRefresh: " + bIsLayoutRefresh);
                		bIsLayoutRefresh = false;
                	}
                }, 1000);
            	bIsLayoutRefresh = true;
            	cancelANRToasts();
            	cancelImmediateToast();

    			// The no-menu-bar popup is shown again so it is positioned for the new layout.
    			if (mNoMenuBarPopup != null && mNoMenuBarPopup.isShowing()) {
    				showNoMenuBarPopup();
    			}
            	Log.i(t, "onLayout END");
	    	}
	    };
	    ((RelativeLayout) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0)).addView(blind, new LinearLayout.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    
		((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).setOnLayoutListener(this);
		((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).setOnInterceptTouchListener(new doFormsLinearLayout.InterceptTouchListener(){

			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				Log.i(t, "onInterceptTouchEvent bIsLayoutRefresh:" + bIsLayoutRefresh);
				
				// Returning true makes the container consume the touch instead of its children.
				return bIsLayoutRefresh;
			}
			
		});

		if ( findViewById(R.id.horizontal_scroll_handle) != null ) {
			((SynchronizerScrollView) findViewById(R.id.horizontal_scroll_handle)).setScrollViewListener( this );
	        final HorizontalScrollView horizontalTuneScrollView = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView01);
	        
	        // Consumes every touch on the horizontal scroll view so the user cannot drag it
	        // directly. Its position is expected to follow the synchronized scroll handle.
	        horizontalTuneScrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
	        });
		}
		
        mGestureDetector2 = new GestureDetector();

        Button nextButton = (Button) findViewById(R.id.page_next_button);
        if ( nextButton != null ) {
        	nextButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		// Stops at the last page, which is index size - 1.
            		if (mCurrentPage < (mPageBreakList.size() - 1)) 
            		{
                		mCurrentPage++;
            			showPage(AnimationType.RIGHT);
            		}
            	}
            });
        }
        Button prevButton = (Button) findViewById(R.id.page_prev_button);
        if ( prevButton != null ) {
        	prevButton.setOnClickListener(new View.OnClickListener() {
            	@Override
            	public void onClick(View v) {
            		// Page 0 is never reached this way. The lowest page the previous button goes
            		// back to is 1.
            		if (mCurrentPage > 1 && mPageBreakList.size() > 0) 
            		{
            			mCurrentPage--;
            			showPage(AnimationType.LEFT);
            		}
            	}
            });
        }

	    PaginationView paginationView = ((PaginationView) findViewById(R.id.paginationview));
		paginationView.setPageButtonListener(mPageButtonListener);
		
		if ( CommonUtils.getInstance().isShowFullQuestion(this) ) {
			showFullQuestionView();
		}
		
		// On a fresh start the next button and its container begin hidden. On a restore their
		// state is left as it was.
		if ( savedInstanceState == null ) {
			findViewById(R.id.bottom_menu_controlling_button_next).setVisibility( View.GONE );
			findViewById(R.id.bottom_menu_controlling_container).setVisibility( View.GONE );
		}
		
		// A hidden footer element keeps its view but has its size set to 0. When neither the next
		// button nor the page view is enabled, the whole footer is collapsed to 0 height.
		if ( CommonUtils.getInstance().isShowNextButton(this) ||  CommonUtils.getInstance().isShowPageView(this) ) {
			if ( CommonUtils.getInstance().isShowNextButton(this) == false ) {
				RelativeLayout container = (RelativeLayout) findViewById(R.id.bottom_menu_controlling_container2);
				container.getLayoutParams().width = 0; 				
			} 
			if ( CommonUtils.getInstance().isShowPageView(this) == false ) {
				LinearLayout paginationContainer = (LinearLayout) findViewById(R.id.paginationview_cont);
				paginationContainer.getLayoutParams().width = 0;
				paginationContainer.getLayoutParams().height = 0;
			}
		} else {
			RelativeLayout container = (RelativeLayout) findViewById(R.id.form_view_footer_container);
			container.getLayoutParams().height = 0; 
		}
		
		setCustomBackground(findViewById(R.id.bottom_menu_controlling_button_next));
		setCustomBackground(findViewById(R.id.paginationview_cont));

	}
	
	/**
	 * Tints the next button's shape layer with the custom color and swaps its icon for the dark or
	 * light variant. Any other view gets a flat background of that color. A failure to cast or
	 * find a layer is ignored, and the view keeps its default look.
	 */
	private void setCustomBackground(View mView) {
		if (mView != null) {
			try {
				int color = CustomLayoutUtils.getInstance().getCustomColor(this, "mb_icon_unselected_color", R.color.new_style_blue_button_color);
				if (mView.getId() == R.id.bottom_menu_controlling_button_next) {
					StateListDrawable selDrawable = (StateListDrawable) mView.getBackground();
					// Only the drawable for the current state is recolored. The other states of
					// the selector are left unchanged.
					LayerDrawable ldrable = (LayerDrawable)selDrawable.getCurrent();
					GradientDrawable gdrawable = (GradientDrawable)ldrable.findDrawableByLayerId(R.id.question_next_layer_shape); 
					if ( gdrawable != null ) {
						gdrawable.setColor(color);
						ldrable.setDrawableByLayerId(R.id.question_next_layer_shape, gdrawable);
					}
					BitmapDrawable icon = (BitmapDrawable)ldrable.findDrawableByLayerId(R.id.question_next_layer_icon); 
					if ( icon != null ) {
						Drawable dr = getResources().getDrawable(selectByDarkOrLight(R.drawable.question_next, R.drawable.question_next_black));
						ldrable.setDrawableByLayerId(R.id.question_next_layer_icon, dr);
					}
				} else {
					Drawable drawable = new ColorDrawable(color);
					mView.setBackgroundDrawable(drawable);
				}
			} catch (Exception ee) { }
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The keyboard state is captured before super runs, because that call can change it.
		// Lookup widgets later restore their drop-down or keyboard from this value.
		boolean bKeyboardShowing = isKeyBoardVisible;
		
		super.onConfigurationChanged(newConfig);

		Log.i(t, "onConfigurationChanged " + newConfig.orientation );

		// Selects the height table that matches the new orientation.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			inputTypeHeight = inputTypeHeightPortrait;
		}
		else {
			inputTypeHeight = inputTypeHeightLandscape;
		}
        
		// Layout setting.
		hideMenuPopup();
		
		if ( mFormEntryModel != null ) {
			
			// Before relayout, the soft keyboard is closed for the focused input, including the
			// platform NumberPicker matched by class name. Otherwise it would stay open over a
			// layout that has been rebuilt.
			if ( mbSingleWidget == false ) {
				View currFocus = null;
				if ( mCurrentView == null ) {
					doFormsLinearLayout widgetContainer = (doFormsLinearLayout) findViewById(R.id.inside_widget_container);
					currFocus = widgetContainer.findFocus();
				}
				else {
					currFocus = mCurrentView.findFocus();
				}

				Log.d(t, "onConfigurationChanged currFocus:" + currFocus);
				
				// Hide the keyboard for any focused input, not only plain text fields.
				if ( currFocus instanceof EditText || currFocus instanceof doFormsAutoCompleteTextView ||
					currFocus instanceof NumberPicker || (currFocus != null && currFocus.getClass().getName().equals("android.widget.NumberPicker") )|| currFocus instanceof IFormViewQuestionWidget) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
		        	      Context.INPUT_METHOD_SERVICE);
		    		imm.hideSoftInputFromWindow(currFocus.getWindowToken(), 0);
		    		if (  currFocus instanceof doFormsAutoCompleteTextView ) {
		    			((doFormsAutoCompleteTextView)currFocus).getLookupWidget().backupDropDownOrKeyboard(bKeyboardShowing);
		    		}
				}
				
			}
			else {
				if ( mCurrentView != null ) {
					View currFocus = mCurrentView.findFocus();

					Log.i(t, "onConfigurationChanged QV currFocus:" + currFocus);

					if ( currFocus instanceof doFormsAutoCompleteTextView ) {
		    			((doFormsAutoCompleteTextView)currFocus).getLookupWidget().backupDropDownOrKeyboard(bKeyboardShowing);
		    		}
				}
			}
			// formIndex is captured before the layout is rebuilt. It is not used later in this
			// method.
			FormIndex formIndex = mFormEntryModel.getFormIndex();

			if ( CommonUtils.getInstance().isShowFullQuestion(this) ) {
				showFullQuestionView();
			} else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( (int) getResources().getDimension(R.dimen.widget_width), 
						(int) getResources().getDimension(R.dimen.widget_height) );
				RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
				rl.setLayoutParams(params);
				
				RelativeLayout.LayoutParams qv_params = new RelativeLayout.LayoutParams( (int) getResources().getDimension(R.dimen.widget_width), 
						(int) getResources().getDimension(R.dimen.widget_height) );
				RelativeLayout questionNavigation = (RelativeLayout) findViewById(R.id.question_navigation);
				questionNavigation.setLayoutParams(qv_params);
				questionNavigation.invalidate();
			}

			TextView formNameTxtView = (TextView)findViewById(R.id.form_name);

			// Leave room for the required label beside the form name.
			TextView requiredLabel = (TextView)findViewById(R.id.required_title);

			Paint paint = new Paint();
			paint.setTextSize(requiredLabel.getTextSize());
			paint.setTypeface(requiredLabel.getTypeface());
			Rect bounds = new Rect();
			String text_requiredlabel = requiredLabel.getText().toString();
			paint.getTextBounds(text_requiredlabel, 0, text_requiredlabel.length(), bounds);

			int requiredlabel_width = bounds.width();
			int paddingLR = (int) getResources().getDimension(R.dimen.inside_widget_container_padding_left) + (int) getResources().getDimension(R.dimen.inside_widget_container_padding_right);
			int newWidth = this.getWindowManager().getDefaultDisplay().getWidth() - ( paddingLR + requiredlabel_width + 5);
			formNameTxtView.setWidth( newWidth );
			Log.i(t, "onConfigurationChanged newWidth: " + newWidth);

			// The form name view is cleared again after its width is recomputed, as in onCreate.
			formNameTxtView.setText("");
				LinearLayout scrollView = (LinearLayout)findViewById(R.id.full_widget_container);
				Log.i(t, "onConfigurationChanged full_widget_container: " + scrollView.getWidth());
				scrollView.invalidate(); 
				// Every question view is invalidated so it redraws at the new width. Fixed tables
				// need invalidate2 rather than a plain invalidate.
				for(int childIdx = 0; childIdx < scrollView.getChildCount(); childIdx++) {
					View childView = scrollView.getChildAt(childIdx);
					if ( childView instanceof FixedTableQuesionView ) {
						((FixedTableQuesionView) childView).invalidate2();
					} else {
						childView.invalidate();
					}
				}

				FormEntryBottomMenu bottomMenu = ((FormEntryBottomMenu)((FormEntryBottomMenu)findViewById(R.id.bottom_menu_container)));
				// The bottom menu's visibility is saved before the menu is rebuilt, and restored
				// below together with the opposite visibility for question navigation.
				int nOldBottomMenuVisible = bottomMenu.getVisibility();
				bottomMenu.invalidate2();
				initMenuButtons(bottomMenu);
				refreshMenuButtons(bottomMenu);
				FormEntryBottomMenu bottomMenuPopUp = (FormEntryBottomMenu)(mBottomMenuPopupWindow.getContentView().findViewById(R.id.bottom_menu_container_popup));
				refreshMenuButtons(bottomMenuPopUp);
			
			// Switching modes can replace mCurrentView. The current view is kept and put back, and
			// skipping is turned off for the duration of the switch.
			View popWebView = mCurrentView;
			setAllowSkip(false);
			toggleSingleOrFullWidget(mbSingleWidget );
			setAllowSkip(true);
			mCurrentView = popWebView;
			
			QuestionNavigation questionNavigation = (QuestionNavigation) findViewById(R.id.question_navigation);
			if ( nOldBottomMenuVisible == View.VISIBLE ) {
				bottomMenu.setVisibility(View.VISIBLE);
				questionNavigation.setVisibility(View.GONE);
			}
			else {
				bottomMenu.setVisibility(View.GONE);
				questionNavigation.setVisibility(View.VISIBLE);
			}

			if ( scoreView != null ) {
				// The score view is given the same width as the form name.
				LinearLayout.LayoutParams lppp = new LinearLayout.LayoutParams(newWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
				scoreView.setLayoutParams(lppp);
			}
	

		}
		
		// The bottom spacer is resized on every configuration change, even when no form model is
		// loaded.
		resizeBottomSpacer();
		Log.d(t, "onConfigurationChanged END");
	}
}
