package com.renvorio.doforms.android.tablet.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.renvorio.doforms.android.activities.DetectKeyboardHeightActivity;
import com.renvorio.doforms.android.adapters.DBLookupAdapter;
import com.renvorio.doforms.android.adapters.PageItemAdapter;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.popup.NoMenuBarPopup;
import com.renvorio.doforms.android.utilities.CommonConsts;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.views.FormEntryBottomMenu;
import com.renvorio.doforms.android.views.NumberPicker;
import com.renvorio.doforms.android.views.PaginationView;
import com.renvorio.doforms.android.views.ScoreCardView;
import com.renvorio.doforms.android.views.doFormsLinearLayout;
import com.renvorio.powereqmobile.android.R;
import java.util.ArrayList;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;
import org.raltalor.collect.android.widgets.LookupWidget;
import org.raltalor.collect.android.widgets.doFormsAutoCompleteTextView;

public class FormEntryTabletActivity extends FormEntryActivity implements View.OnClickListener, ScrollViewListener, LocationListener {

    private static final String t;

    private boolean isKeyBoardVisible;
    private int keyboardHeight;
    protected View mBottomMenuPopUpView;
    private PopupWindow mBottomMenuPopupWindow;
    NoMenuBarPopup mNoMenuBarPopup;
    View.OnClickListener mPageButtonListener;
    Hashtable<String, Integer> inputTypeHeight;
    
    protected void showMenuPopup() {
    	CommonUtils.getInstance().printStackTrace("showMenuPopup");
    	Log.i(t, "showMenuPopup");

        int orientation = this.getResources().getConfiguration().orientation;
        boolean bShowMenuPopup = this.getResources().getBoolean(R.bool.show_menu_popup_landscape);
        Log.i(t, "showMenuPopup orientation: " + orientation + ", hardKeyboardHidden: " + this.getResources().getConfiguration().hardKeyboardHidden + ", bShowMenuPopup: " + bShowMenuPopup );
		// Leaves without touching the popup when landscape has the popup disabled by the bool
		// resource, or whenever a hardware keyboard is attached. The && binds tighter than ||, so
		// an attached hard keyboard skips the popup in any orientation.
		if(!bShowMenuPopup && orientation == Configuration.ORIENTATION_LANDSCAPE || this.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
    		Log.i(t, "showMenuPopup END due to landscape with [show_menu_popup_landscape]: false");
			return;
		}
		
		View currFocus = ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus();
		Log.i(t, "showMenuPopup Lookup ?  "+currFocus);

		if(CommonUtils.getInstance().isShowNextButton(this) || CommonUtils.getInstance().isShowPageView(this)) {
		
	    	int inputType = InputType.TYPE_NULL;
	    	if(currFocus instanceof EditText) {
	    		EditText et = (EditText) currFocus;
	    		if(et.getShowSoftInputOnFocus())
	    			inputType = ((EditText) currFocus).getInputType();
	    	} else if(currFocus instanceof NumberPicker)
	    		inputType = InputType.TYPE_CLASS_NUMBER;
	    	else if(currFocus instanceof AutoCompleteTextView)
	    		inputType = ((AutoCompleteTextView) currFocus).getInputType();
				
	    	
	    	// Keeps the height from the previous call so the popup is only repositioned when the
	    	// height actually changes; keyboardHeight is reset to 0 just below.
	    	int previousPos = keyboardHeight;

	    	Log.i(t, "showMenuPopup currFocus:" + currFocus + ", inputType:" + inputType + ", previousPos:" + previousPos);

	    	// A prompt that asks to hide the keyboard overrides the focused widget's input type,
	    	// so no popup is placed above a keyboard that will not appear.
	    	if(currFocus instanceof IFormViewQuestionWidget){
	    		QuestionView questionView = ((IFormViewQuestionWidget)currFocus).getQuesionView();
	    		if(questionView.getFormEntryPrompt().isHideKeyboard()){
	    			Log.i(t, "showMenuPopup set inputType NULL of ref:"+questionView.getFormEntryPrompt().getTreeElement().getRef());
	    			inputType = InputType.TYPE_NULL;
	    		}
	    	}
	    	
	    	this.keyboardHeight = 0;
	    	if(inputType != InputType.TYPE_NULL) {
	
	    		// Heights are cached per input type, keyed by the type's decimal string, because
	    		// different keyboards (text, number) have different heights.
	    		if(inputTypeHeight.containsKey(String.valueOf(inputType))) {
	    			keyboardHeight = inputTypeHeight.get(String.valueOf(inputType));
	    			Log.i(t, "showMenuPopup cached keyboardHeight:" + keyboardHeight);
	    		}
	    		else {
	    			// With the menu bar off, the height is estimated rather than measured.
	    			// Example: a 1280 px portrait screen gives 640 on a normal-size layout or the
	    			// GT-P1000 model, otherwise 426; landscape always uses half.
	    			if(mMenuBarMode == MenuBarMode.OFF) {
	    				int screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
	    				if(orientation == Configuration.ORIENTATION_PORTRAIT) {
    						if(getScreenLayout(this) == Configuration.SCREENLAYOUT_SIZE_NORMAL || (Build.MODEL.contains("GT-P1000")))
	    						keyboardHeight = screenHeight / 2;
    						else
	    						keyboardHeight = screenHeight / 3;
	    				} else {
    						keyboardHeight = screenHeight / 2;
	    				}
	    				Log.i(t, "showMenuPopup MenuBarMode.OFF: get approximate keyboardHeight:" + keyboardHeight);
	    			} else {
		    			Log.i(t, "showMenuPopup start detect height");
		    			
		    			// Measuring the real height means starting a separate activity, so
		    			// keyboardHeight stays 0 on this pass. The popup is hidden below and
		    			// placed later, once request code 13 returns a result.
		    			setDetectKeyboadHeight(true);
		    			final int fnInputType = inputType;
	    				// Waits one second before starting the detector so the soft keyboard has
	    				// time to open first.
	    				new Handler().postDelayed(new Runnable(){
	    					
	    				     @Override
	    				     public void run() {
			    				Intent mIntent = new Intent(FormEntryTabletActivity.this, DetectKeyboardHeightActivity.class);
			    				mIntent.putExtra("input type", fnInputType);
			    				startActivityForResult(mIntent, 13);
	    				     }
	    				}, 1000);
    				
		    			if(currFocus instanceof IFormViewQuestionWidget)
		    				scrollToCurrentQuestion(((IFormViewQuestionWidget)currFocus).getQuesionView());
		    			else
		    				scrollToCurrentQuestion(currFocus);
	    			}
	    		}
	    		
	    		// A height of 0 means there is either no keyboard or one still being measured, so
	    		// the popup is hidden instead of being shown at the bottom edge.
	    		if(keyboardHeight > 0) {
			    		Log.i(t, "showMenuPopup keyboardHeight:" + keyboardHeight);
			    		
			    		isKeyBoardVisible = true;
			    		
			        	View contentView = findViewById(android.R.id.content);
			        	if(previousPos != keyboardHeight) {

			        		Log.i(t, "showMenuPopup mMenuBarMode:" + mMenuBarMode);

			        		if(mMenuBarMode == MenuBarMode.ON) {
			        			Log.i(t, "showMenuPopup showAtLocation:" + keyboardHeight);
					    		// The popup is dismissed before showAtLocation so it can be moved
					    		// to the new offset; showing an already showing PopupWindow again
					    		// is not allowed. Any failure is only logged.
					    		try{
					    			mBottomMenuPopupWindow.dismiss();
					    			mBottomMenuPopupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, keyboardHeight);
					    		}catch (Exception e) {
									e.printStackTrace();
								}
					    		
					    		
					    		//show the popup's bottom menu only when the main bottom menu is shown
					    		Rect r = new Rect();
						    	mBottomMenuPopUpView.getWindowVisibleDisplayFrame(r);
						    	FormEntryBottomMenu bottomMenuInPopup = (FormEntryBottomMenu) mBottomMenuPopUpView.findViewById(R.id.bottom_menu_container_popup);
						    	FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
					    		if(bottomMenu.isShown())
					    			bottomMenuInPopup.setVisibility(View.VISIBLE);
					    		else
					    			bottomMenuInPopup.setVisibility(View.GONE);
					    		refreshControllingMenuButton(mBottomMenuPopUpView, bottomMenuInPopup);
			        		}
			        		
			        		// A scroll is needed only when the popup first appears. When it just
			        		// moves between two nonzero heights, the question is already above it.
			        		if(previousPos == 0) { //for the first time or previous no pop-up
			        			if(currFocus instanceof IFormViewQuestionWidget) {
			    				scrollToCurrentQuestion(((IFormViewQuestionWidget)currFocus).getQuesionView());
			        			} else {
			        				scrollToCurrentQuestion(currFocus);
			        			}
			        		}

				        	PaginationView paginationview = (PaginationView) mBottomMenuPopUpView.findViewById(R.id.paginationview);
				        	// The pagination view counts pages from 1, while mCurrentPage counts
				        	// from 0.
				        	paginationview.scrollToSelectedItem(mCurrentPage+1);
			        	}
			
				    	// The lookup drop-down is asked for again after the popup moves so it is
				    	// laid out against the new keyboard position.
				    	if(currFocus instanceof doFormsAutoCompleteTextView) {
			    			doFormsAutoCompleteTextView autoComplete = (doFormsAutoCompleteTextView) currFocus;
			    			if(autoComplete.getLookupWidget() != null )
			    	    		autoComplete.getLookupWidget().requestDropDownByAction(LookupWidget.Action.LAST);
			    		}
	    		} else {
	    			hideMenuPopup();
	    		}
	    	} //inputType != null
		} //bShowPage
		else {
			// With neither the Next button nor the page bar shown, no popup is used. For a lookup
			// field, half the screen height is still stored as the keyboard height and cached for
			// its input type, so resizeDropDownHeight limits the list.
			if(currFocus instanceof doFormsAutoCompleteTextView) {
				doFormsAutoCompleteTextView autoComplete = (doFormsAutoCompleteTextView) currFocus;
				if(autoComplete.getLookupWidget() != null) {
					keyboardHeight = this.getWindowManager().getDefaultDisplay().getHeight() / 2;
					isKeyBoardVisible = true;
					inputTypeHeight.put(String.valueOf(((AutoCompleteTextView) currFocus).getInputType()), keyboardHeight);
					autoComplete.getLookupWidget().requestDropDownByAction(LookupWidget.Action.LAST);
					Log.i(t, "showMenuPopup requestDropDownByAction LAST for Lookup with keyboardHeight:" + keyboardHeight);
				}
			}
			if(currFocus instanceof IFormViewQuestionWidget) {
				scrollToCurrentQuestion(((IFormViewQuestionWidget)currFocus).getQuesionView());
    		} else {
				scrollToCurrentQuestion(currFocus);
			}
    		Log.i(t, "showMenuPopup END due to both Next button and Page bar not showed");
		}
    }
    
    /**
     * Resets the keyboard state along with dismissing the popup, so the next showMenuPopup treats
     * the keyboard as newly opened (previousPos 0).
     */
    void hideMenuPopup() {
    	CommonUtils.getInstance().printStackTrace("hideMenuPopup");
    	Log.i(t, "hideMenuPopup");
    	
		keyboardHeight = 0;
		isKeyBoardVisible = false;
		mBottomMenuPopupWindow.dismiss();

    	Log.i(t, "hideMenuPopup currFocus:" + ((doFormsLinearLayout) findViewById(R.id.inside_widget_container)).getCurrentFocus());	
    }
    
    /**
     * resize autocomplete drop-down height when number of items < dropdown height
     * or when keyboard is not visible
     * @param autoComplete
     */
    void resizeDropDownHeight(doFormsAutoCompleteTextView autoComplete) {
		int viewableHeight, totalH = 0, count = 0;
		ListAdapter adapter = autoComplete.getAdapter();
		if(adapter != null)
			count = autoComplete.getAdapter().getCount();
		int dropDownH = ListPopupWindow.WRAP_CONTENT;
		
		// The height is limited only when there are items and the keyboard is up. Example: with a
		// viewable height of 800, a field 60 high and items 40 high, the limit is 800*3/4-60-20 =
		// 520. Fewer than 13 items (total under 520) fall back to WRAP_CONTENT.
		if(count > 0 && isKeyBoardVisible) {
			viewableHeight = getViewableHeight();
			dropDownH = viewableHeight * 3 / 4 - autoComplete.getHeight();

			if(autoComplete.getAdapter() instanceof DBLookupAdapter){
				int itemH = ((DBLookupAdapter)autoComplete.getAdapter()).getItemHeight(this);
				totalH = autoComplete.getAdapter().getCount() * itemH;
				dropDownH -= itemH/2;
			}
			Log.i(t, "resizeDropDownHeight viewableH:" + viewableHeight + ", autoComplete.getHeight():" + autoComplete.getHeight() + ", totalH:" + totalH + ", dropDownH:" + dropDownH);
			
			// For adapters other than DBLookupAdapter, totalH stays 0. Any positive limit is then
			// replaced by WRAP_CONTENT.
			if(totalH < dropDownH)
				dropDownH = ListPopupWindow.WRAP_CONTENT;
		}

		Log.i(t, "resizeDropDownHeight mBottomMenuPopupWindow.isShowing():" + mBottomMenuPopupWindow.isShowing() + ", count:" + count + ", dropDownH:" + (dropDownH == ListPopupWindow.WRAP_CONTENT ? "WRAP_CONTENT" : dropDownH));
		
		autoComplete.setDropDownHeight(dropDownH);
	}
	
	void resizeBottomSpacer() {
		int scrH = this.getWindowManager().getDefaultDisplay().getHeight();
		float headerH = getResources().getDimension(R.dimen.doforms_header_height);
		float footerH2 = getResources().getDimension(R.dimen.form_view_controlling_container_width);
		int footerH = getMenuPopupHeight();
		Log.i(t, "resizeBottomSpacer scrH:"+scrH + ",headerH: " + headerH+ ",footerH: " + footerH+ ",footerH2: " + footerH2);

		// The spacer is three quarters of the screen height left after the header and both
		// footers. Example: (1280 - (80+100+60)) * 3/4 = 780.
		scrH = (int)(scrH - (headerH + footerH + footerH2)) * 3 / 4;
		View view = findViewById(R.id.bottom_spacer_for_menu_popup);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		layoutParams.height = scrH;
		view.setLayoutParams(layoutParams);
		Log.i(t, "resizeBottomSpacer height:" + scrH);
	}
	
	private int getScreenLayout(Context cxt) {
        // Keeps only the size bits (small, normal, large, xlarge) of screenLayout.
        return cxt.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
	
    private ArrayList<FormIndex> mFormViewFormIndexList;
    private ArrayList<View> mFormViewQuestionWidgetList;
    
    /**
     * The two lists are parallel. The widget for a form index sits at the same position as that
     * index, and null is returned when the index is not collected.
     */
    public View getFVQuestionViewByIndex(FormIndex fi) {
    	View retQv = null;
    	int found = mFormViewFormIndexList.indexOf(fi);
    	if(found != -1)
    		retQv = mFormViewQuestionWidgetList.get(found);
    	Log.i(t, "getFVQuestionViewByIndex retQv:" + retQv);
		return retQv;
    }
    
    /**
     * Both lists are cleared before the walk so that their positions stay paired.
     */
    protected void collectFVQuestionWidgetByFormIndex() {
    	Log.i(t, "collectFVQuestionWidgetByFormIndex START");
    	
    	mFormViewFormIndexList.clear();
    	mFormViewQuestionWidgetList.clear();
    	collectFVQuestionWidgetByFormIndex((LinearLayout)findViewById(R.id.full_widget_container));
    	
    	Log.i(t, "collectFVQuestionWidgetByFormIndex END size:" + mFormViewFormIndexList.size());
    }
    
    /**
     * Walks the view tree depth first. A question widget or a score card is recorded but not
     * searched further; any other ViewGroup is searched recursively. A score card header is never
     * recorded, since both branches require !isHeader(). Errors are logged, and the walk stops
     * with whatever it has collected so far.
     */
    private void collectFVQuestionWidgetByFormIndex(ViewGroup vg) {
    	try{
	    	for (int i = 0; i < vg.getChildCount(); i++) {
	    		View view = vg.getChildAt(i);
	    		if (view instanceof IFormViewQuestionWidget) {
					IFormViewQuestionWidget iw = (IFormViewQuestionWidget) view;
					if(iw.getQuesionView() != null && iw.getQuesionView().getFormIndex() != null) {
						mFormViewFormIndexList.add(iw.getQuesionView().getFormIndex());
						mFormViewQuestionWidgetList.add((View) iw);
					} 
	    		} else if (view instanceof ScoreCardView) {
	    			ScoreCardView iw = (ScoreCardView)view;
	    			if(!iw.isHeader()) {
					if(iw.getFormIndex() != null) {
						mFormViewFormIndexList.add(iw.getFormIndex());
						mFormViewQuestionWidgetList.add(view);
						} 
	    			} else {
	    				if(!iw.isHeader() && iw.getCommentEditText() != null && iw.getCommentEditText().getFormIndex() != null) {
							mFormViewFormIndexList.add(iw.getFormIndex());
							mFormViewQuestionWidgetList.add(view);
	    				}
					}
	    		} else {
	        		if(view instanceof ViewGroup)
	    				collectFVQuestionWidgetByFormIndex((ViewGroup) view);
	    		}
	    	}
    	} catch (java.lang.Error e) {
    		e.printStackTrace();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    void initMenuBarButton() {
    	// When the no-menu mode flag is off, the menu bar is always forced on and no header
    	// buttons are wired up.
    	if(CommonConsts.NO_MENU_MODE_FLAG) {
    		toggleMenuBarIcon();
    		if(mMenuBarMode == MenuBarMode.OFF) {
    			View footer = findViewById(R.id.form_view_footer_container);
				View menu = findViewById(R.id.bottom_menu_container);
				if(footer != null)
					footer.setVisibility(View.GONE);
				if(menu != null)
					menu.setVisibility(View.GONE);
    		}
    		if(findViewById(R.id.header_menu) != null)
    			findViewById(R.id.header_menu).setOnClickListener(new View.OnClickListener(){
		
		    			@Override
		    			public void onClick(View view) {
		    				// In single-question mode the header toggles the question navigation
		    				// together with the bottom menu. In form view it clears focus and
		    				// hides the keyboard before toggling the menu.
		    				if(mbSingleWidget) {
				    			Log.i(t, "toggle menu/navigation bar");    				
			    				toggleQuestionNaveAndBottomMenu();
			    				FormEntryBottomMenu bottomMenu = (FormEntryBottomMenu) findViewById(R.id.bottom_menu_container);
			    				refreshMenuButtons(bottomMenu);
		    				} else {
					    		clearFocusAndHideKeyboard(false, true);
				    			toggleMenu();
		    				}
		    			}
		    			});
			
			if(CommonUtils.getInstance().isBayadaAccount(this)) {
				if(findViewById(R.id.bayada_save_exit) != null)
					findViewById(R.id.bayada_save_exit).setOnClickListener(new View.OnClickListener(){
				
		    			@Override
		    			public void onClick(View view) {
		    				createSaveExitDialog(false);
		    			}
		    		});
			}
		
			if(findViewById(R.id.page_menu) != null)
				findViewById(R.id.page_menu).setOnClickListener(new View.OnClickListener(){
		
			    			@Override
			    			public void onClick(View view) {
			    				Log.i(t, "Page menu dialog click");
				    			
			    				//make sure keyboard is hidden
			    				if(mbSingleWidget) {
				    				if(mCurrentView != null) {
					    				Log.i(t, "Page menu dialog click QV hide keyboard");
							    		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							    		imm.hideSoftInputFromWindow(mCurrentView.getWindowToken(), 0);
					    			}
			    				} else  {
					    			Log.i(t, "Page menu dialog click FV hide keyboard");
					    			clearFocusAndHideKeyboard(false, true);
			    				}
				    			
								PaginationView paginationview = (PaginationView) findViewById(R.id.paginationview);
								final TextView[] items = paginationview.getPageItems();
					    	
								if(items.length > 0) {
							    	PageItemAdapter adapter = new PageItemAdapter(FormEntryTabletActivity.this, android.R.layout.simple_list_item_1, items);
								    		final Dialog mMenuDialog = new Dialog(FormEntryTabletActivity.this, android.R.style.Theme_Dialog);
								    		mMenuDialog.setContentView(R.layout.custom_popup_menu_dialog);
								    		mMenuDialog.setTitle(FormEntryTabletActivity.this.getString(R.string.page_menu));
								    		mMenuDialog.setCancelable(true);
								    		mMenuDialog.setCanceledOnTouchOutside(true);
								    		mMenuDialog.show();
								    		mMenuDialog.setOnKeyListener(onKeyDialog);
								    		
								    		ListView list = (ListView) mMenuDialog.findViewById(R.id.dialoglist);
								    		list.setAdapter(adapter);
								    		
								    		// The list selection is 0-based, while page numbers
								    		// are 1-based. Single-question mode first works out
								    		// the page from the current form index and syncs the
								    		// pagination view to it.
								    		if(mbSingleWidget) {
								    			int currentPageByIndex = getCurrentPageByCurrentIndex();
								    			paginationview.setSelectedIndex(currentPageByIndex);
								    			list.setSelection(currentPageByIndex - 1);
								    		} else
								    			list.setSelection(mCurrentPage - 1);
								    		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
								
								    			@Override
								    			public void onItemClick(AdapterView<?> parent,
								    					View view, int position, long id) {
								    				try{
								    					mMenuDialog.dismiss();
									    				// Choosing a page reuses the page button listener
									    				// with the same TextView the pagination bar holds,
									    				// so navigation goes through one path.
									    				mPageButtonListener.onClick(items[position]);
									    	    	
								    				}catch(Exception e){
								    					Log.e(t, e.toString());
								    				}
								    			}
								    		});
								    		
								    		Log.i(t, "Show Page menu dialog");

								    	}
			    				
			    			}
			    		});
	    	} else {
	    		mMenuBarMode = MenuBarMode.ON;
	    		Log.i(t, "initMenuBarButton NOT USE NO-MENU-MODE");
	    	}
	    	
	    	
	    }
    
    void showNoMenuBarPopup() {
    	Log.d(t, "showNoMenuBarPopup mArrowPopupControler:" + mNoMenuBarPopup);
		// The popup is created once and then reused on later calls.
		if(CommonUtils.getInstance().isNeedToShowMenuBarPopup(this)) {
			if(mNoMenuBarPopup == null)
				mNoMenuBarPopup = new NoMenuBarPopup(this);
			mNoMenuBarPopup.show(findViewById(R.id.header_menu));
		}
    }
    
    void initNextButton() {
    	Log.i(t, "initNextButton : mbSingleWidget:" + mbSingleWidget);
    	
    	if(!mbSingleWidget) {	    
	    	View footer = findViewById(R.id.form_view_footer_container);
	
	    	if(footer != null) {
				footer.setVisibility(View.VISIBLE);
				LinearLayout layoutPage = (LinearLayout)findViewById(R.id.paginationview_cont);
			}

			mMenuBarMode = MenuBarMode.ON;

			View footer_pop = mBottomMenuPopUpView.findViewById(R.id.form_view_footer_container);
			if(footer_pop != null) {
				footer_pop.setVisibility(View.VISIBLE);
				LinearLayout layoutPage = (LinearLayout)findViewById(R.id.paginationview_cont);
			}
    	}
    }
    
   enum MenuBarMode {
	   ON,
	   OFF,
    }

   MenuBarMode mMenuBarMode;
   
   void toggleMenuBarMode() {
	   
	   Log.i(t, "toggleMenuBarMode current:" + mMenuBarMode + ", mbSingleWidget:" + mbSingleWidget);
	   
	   // Toggling applies only to form view (more than one widget). When the keyboard is up, the
	   // popup is hidden and the keyboard is closed first, so the bar is not left floating above
	   // it.
	   if(!mbSingleWidget) {
	    	View footerContainer = findViewById(R.id.form_view_footer_container);
			View bottomMenu = findViewById(R.id.bottom_menu_container);
			Button bottomMenuButton = ((Button)findViewById(R.id.bottom_menu_controlling_button_down)); 
			if(isKeyBoardVisible) {
		    		View focusView;
		    		if(mCurrentView == null)
		    			focusView = ((doFormsLinearLayout)findViewById(R.id.inside_widget_container)).findFocus();
		    		else
		    			focusView = mCurrentView.findFocus();
				
				Log.d(t, "toggleMenuBarMode currFocus:" + focusView + (focusView != null ? ", isFocused:" + focusView.isFocused() : ""));
				hideMenuPopup();
				if(focusView != null && focusView.isFocused() && (focusView instanceof EditText || focusView instanceof doFormsAutoCompleteTextView)) {
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0); 
					Log.i(t, "toggleMenuBarMode hide keyboard");
				}
			}
			
			// Turning the bar off hides it at once, while turning it back on animates the bottom
			// menu in.
			if(mMenuBarMode == MenuBarMode.ON) {
				mMenuBarMode = MenuBarMode.OFF;
				if(footerContainer != null)
					footerContainer.setVisibility(View.GONE);
				bottomMenu.setVisibility(View.GONE);
			} else {
				mMenuBarMode = MenuBarMode.ON;
				if(footerContainer != null)
					footerContainer.setVisibility(View.VISIBLE);
				animateBottomMenu(false);
			}
	   		}
   		}
   
}
