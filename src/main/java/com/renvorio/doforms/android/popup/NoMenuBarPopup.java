/*
 * Shows a fixed-width popup just below an anchor view, with a close button and a "do not show
 * again" checkbox. Each show(anchor) makes the anchor blink, hides any popup already showing, and
 * rebuilds the content view when the position differs from the previous show, carrying the
 * checkbox state across. A dismiss listener set on each show stops the blinking and, on the tablet
 * form entry screen, starts the auto stamp. Closing through the button records the checkbox choice
 * through CommonUtils before dismissing.
 */
package com.renvorio.doforms.android.popup;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.powereqmobile.android.R;

public class NoMenuBarPopup extends PopupWindow {



	private static final String TAG = "NoMenuBarPopup";

	private LayoutInflater mInflater;
	
	private View mRootView;
	
	Context mContext;
	/**
	 * Screen position of the last show; it starts at (0,0), so a first show anywhere else rebuilds
	 * the view once.
	 */
	Point prevPoint = new Point();
	View anchorButton;
	public NoMenuBarPopup(Context context) {
		super(context);
		
		// The inflater must be set before buildView, which uses it to inflate the layout.
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		buildView(R.layout.no_menu_bar_popup);
		mContext = context;
	}
	
	public boolean isDonotShowChecked(){
		CheckBox doNotShowCheckbox = (CheckBox)mRootView.findViewById(R.id.not_show_again);
		return doNotShowCheckbox.isChecked();
	}
	
	public void setDonotShowChecked(boolean checked){
		CheckBox doNotShowCheckbox = (CheckBox)mRootView.findViewById(R.id.not_show_again);
		doNotShowCheckbox.setChecked(checked);
	}
	
	/**
	 * Replaces mRootView with a freshly inflated layout, so any checkbox state on the old view is
	 * lost unless the caller restores it.
	 */
	public void buildView(int layout){
		// Inflate the view
		mRootView = (ViewGroup) mInflater.inflate(layout, null);
		
		setContentView(mRootView);
				
		// Set background drawable
		setBackgroundDrawable(null);

		// Set size
		int width_px = (int)mRootView.getContext().getResources()
				.getDimension(R.dimen.no_menu_popup_width);
		// Width comes from a dimension resource, and show() uses the same value to place the
		// popup.
		setWidth(width_px);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setTouchable(true);
		setFocusable(true);
		// With focusable and outside-touchable both set, touches outside the popup and the back
		// key can close it, which also runs the dismiss listener.
		setOutsideTouchable(true);
		
		Button closeButton = (Button)mRootView.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				CheckBox doNotShowCheckbox = (CheckBox)mRootView.findViewById(R.id.not_show_again);
				// Only a checked box calls CommonUtils; the popup is dismissed either way.
				if(doNotShowCheckbox.isChecked()){
					Log.i(TAG, "onClick doNotShowCheckbox CHECKED");
					CommonUtils.getInstance().setNeedToShowMenuBarPopup(v.getContext());
				}					
				dismiss();					
			}
			
		});
	}

	public void show(View anchor) {
		try {
			anchorButton = anchor;
			int[] anchorPosition = new int[2];
			anchor.getLocationOnScreen(anchorPosition);
			Rect anchorRect = new Rect(anchorPosition[0], anchorPosition[1],
					anchorPosition[0] + anchor.getWidth(), anchorPosition[1]
							+ anchor.getHeight());

			int rootWidth = (int) (mRootView.getContext().getResources()
					.getDimension(R.dimen.no_menu_popup_width));
			int popupHeight = mRootView.getMeasuredHeight();
			// Lines the popup's right edge up with the anchor's right edge, clamped at the
			// screen's left edge. For example, an anchor whose right edge is at 300 with a 400 px
			// popup gives -100, which becomes 0.
			int xPos = anchorRect.right - rootWidth;			
			if (xPos < 0)
				xPos = 0;
			
			// The popup's top sits at the anchor's bottom edge.
			int yPos = anchorRect.bottom;
			
			Log.i(TAG, "show, rootWidth:" + rootWidth + ", popupHeight:"
					+ popupHeight + ", anchor.width:" + anchor.getWidth() + ", anchorRect.centerX:" + anchorRect.centerX()
					+ ", anchorRect.top:" + anchorRect.top + ", anchorRect.left:" + anchorRect.left + ", anchorRect.right:" + anchorRect.right
					+ ", anchorRect.bottom:" + anchorRect.bottom  
					+ ", xPos:" + xPos + ", yPos:" + yPos);
			
			// Fades the anchor from opaque to transparent over 500 ms, then back again,
			// indefinitely, so it blinks once per second until the dismiss listener clears the
			// animation.
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
		        animation.setDuration(500);
		        animation.setInterpolator(new LinearInterpolator());
		        animation.setRepeatCount(Animation.INFINITE);
		        animation.setRepeatMode(Animation.REVERSE);
		        anchorButton.startAnimation(animation);
		    
		    // Hides any popup already showing before it is placed again; that is no closing, so
		    // the listener set below is taken off first.
		    setOnDismissListener(null);
		    dismiss();
		    if (prevPoint.x != xPos || prevPoint.y != yPos){
		    	Log.i(TAG, "show re-inflate prevPoint.x:" + prevPoint.x);
		    	mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    	// The checkbox value is read from the old view before buildView replaces it, then
		    	// written back to the new one.
		    	boolean donotShowChecked = isDonotShowChecked();
		    	buildView(R.layout.no_menu_bar_popup);
		    	setDonotShowChecked(donotShowChecked);
		    }
			// However the popup is closed (close button, touch outside, back), the blinking stops
			setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					anchorButton.clearAnimation();
					// On the tablet form entry screen, closing the popup triggers the start-up auto stamp
					if (mContext instanceof FormEntryTabletActivity){
						Log.i(TAG, "onDismiss triggerAutoStampAtStartUp");
						((FormEntryTabletActivity) mContext).triggerAutoStampAtStartUp();
					}
				}
			});
			// NO_GRAVITY makes xPos and yPos absolute screen coordinates.
			showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
			prevPoint.set(xPos, yPos);
		} catch (Exception e) {
			// Any exception while positioning or showing is only logged, so the popup may stay
			// hidden and the anchor may keep blinking.
			e.printStackTrace();
			Log.i(TAG, e.toString());
		}
	}

}
