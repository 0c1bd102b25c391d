/*
 * Builds a full-screen translucent, non-cancelable dialog whose message is rendered as HTML in a
 * WebView and which has up to three buttons: positive, neutral and negative. Each button starts
 * hidden and is shown by its setter, which stores the caller's DialogInterface.OnClickListener in
 * the button's tag. One shared click handler reads that tag, reports the matching BUTTON_*
 * constant and may dismiss, depending on a flag. Setters return the dialog for chaining, and
 * show() adjusts button margins or backgrounds according to how many buttons are visible before
 * displaying.
 */
package com.renvorio.doforms.android.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

public class CustomDialog extends Dialog implements DialogInterface {
	private static final String TAG = "CustomDialog";
	private static final int DEFAULT_FONT_SIZE = 20;
	
	private Button btnPos;
	private Button btnNeg;
	private Button btnNeu;
	private WebView disp;
	private View top;
	private View bottom;
	/**
	 * When true, a button that has a listener also dismisses the dialog after that listener runs;
	 * buttons without a listener always dismiss.
	 */
	private boolean dismissOnActionClick = true;
	
	public enum PositionArea{
		TOP,
		CENTER,
		BOTTOM
	}
	
	public CustomDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		initialize();
	}
	
	private void initialize(){
		// Back-key and outside-touch cancellation are off, so the dialog closes only through a
		// button or an explicit dismiss().
		setCancelable(false);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.error_justify_dialog, null);
		// Calls Dialog's own setContentView directly because this class overrides both
		// setContentView variants to only log.
		super.setContentView(view);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener comes from the button's tag, which the set*Button methods write; a
				// null tag means the button just closes the dialog.
				DialogInterface.OnClickListener onClickListener = (DialogInterface.OnClickListener)v.getTag();
				if(onClickListener == null){
					dismiss();
				}
				else{
					// Any view that is neither btnNeu nor btnNeg is reported as BUTTON_POSITIVE.
					int btnVal = DialogInterface.BUTTON_POSITIVE;
					if(v == btnNeu)
						btnVal = DialogInterface.BUTTON_NEUTRAL;
					else if(v == btnNeg)
						btnVal = DialogInterface.BUTTON_NEGATIVE;
					onClickListener.onClick(CustomDialog.this, btnVal);
					if(dismissOnActionClick)
						dismiss();
				}
			}
		};
		
		btnPos = (Button)view.findViewById(R.id.positive);
		// All three buttons stay GONE until a set*Button call gives them text.
		btnPos.setVisibility(View.GONE);
		btnPos.setOnClickListener(listener);
		btnPos.setBackgroundResource(R.drawable.button_error_orange);
		
		btnNeu = (Button)view.findViewById(R.id.neutral);
		btnNeu.setVisibility(View.GONE);
		btnNeu.setOnClickListener(listener);
		btnNeu.setBackgroundResource(R.drawable.button_error_blue);
		
		btnNeg = (Button)view.findViewById(R.id.negative);
		btnNeg.setVisibility(View.GONE);
		btnNeg.setOnClickListener(listener);
		btnNeg.setBackgroundResource(R.drawable.button_error_black);
		
		disp = (WebView)view.findViewById(R.id.display);
		top = view.findViewById(R.id.top);
		bottom = view.findViewById(R.id.bottom);
		
		// Starts with equal top and bottom spacer weights, so the content sits vertically centred.
		setPositionArea(PositionArea.CENTER);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Don't support this method
		Log.d(TAG, "Don't support this method, will implement later!");
	}

	@Override
	public void setContentView(View view) {
		// Don't support this method
		Log.d(TAG, "Don't support this method, will implement later!");
	}

	@Override
	public void setTitle(int titleId) {
		// Don't support this method
		Log.d(TAG, "Don't support this method, will implement later!");
	}

	@Override
	public void setTitle(CharSequence title) {
		// Don't support this method
		Log.d(TAG, "Don't support this method, will implement later!");
	}
	
	/**
	 * Returns null for any value other than the three BUTTON_* constants.
	 */
	public Button getButton(int whichButton){
		Button btn = null;
		switch(whichButton){
		case BUTTON_POSITIVE:
			btn = this.btnPos;
			break;
		case BUTTON_NEGATIVE:
			btn = this.btnNeg;
			break;
		case BUTTON_NEUTRAL:
			btn = this.btnNeu;
			break;
		}
		return btn;
	}
	
	/**
	 * Moves the content by weighting the spacer views above (top) and below (bottom) it in their
	 * LinearLayout; the larger weight takes the larger share of free space. For example, TOP gives
	 * 1:2, leaving two thirds of the free space below the content and pushing it upward.
	 */
	public CustomDialog setPositionArea(PositionArea area){
		LinearLayout.LayoutParams lp0 = (LinearLayout.LayoutParams)top.getLayoutParams();
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)bottom.getLayoutParams();
		switch(area){
		case TOP:
			lp0.weight = 1;
			lp1.weight = 2;
			break;
		case CENTER:
			lp0.weight = 1;
			lp1.weight = 1;
			break;
		case BOTTOM:
			lp0.weight = 2;
			lp1.weight = 1;
			break;
		}
		return this;
	}
	
	public CustomDialog setPositiveButton(int textResId, final OnClickListener listener){
		// A resource id of zero or less is passed on as null text, which hides the button and
		// clears its listener.
		return setPositiveButton(textResId <= 0 ? null : getContext().getText(textResId), listener);
	}
	
	public CustomDialog setPositiveButton(CharSequence text, final OnClickListener listener){
		// Null text hides the button and drops its listener, so a later show() no longer counts it
		// as visible.
		if(text == null){
			btnPos.setVisibility(View.GONE);
			btnPos.setTag(null);
			return this;
		}
		btnPos.setText(text);
		btnPos.setVisibility(View.VISIBLE);
		btnPos.setTag(listener);
		return this;
	}
	
	public CustomDialog setNeutralButton(int textResId, final OnClickListener listener){
		return setNeutralButton(textResId <= 0 ? null : getContext().getText(textResId), listener);
	}
	
	public CustomDialog setNeutralButton(CharSequence text, final OnClickListener listener){
		if(text == null){
			btnNeu.setVisibility(View.GONE);
			btnNeu.setTag(null);
			return this;
		}
		btnNeu.setText(text);
		btnNeu.setVisibility(View.VISIBLE);
		btnNeu.setTag(listener);
		return this;
	}
	
	public CustomDialog setNegativeButton(int textResId, final OnClickListener listener){
		return setNegativeButton(textResId <= 0 ? null : getContext().getText(textResId), listener);
	}
	
	public CustomDialog setNegativeButton(CharSequence text, final OnClickListener listener){
		if(text == null){
			btnNeg.setVisibility(View.GONE);
			btnNeg.setTag(null);
			return this;
		}
		btnNeg.setText(text);
		btnNeg.setVisibility(View.VISIBLE);
		btnNeg.setTag(listener);
		return this;
	}
	
	public CustomDialog setMessage(String msg){
		return setMessage(msg, DEFAULT_FONT_SIZE);
	}
	
	public CustomDialog setMessage(String msg, int fontSize){
		return setMessage(msg, null, fontSize);
	}
	
	public CustomDialog setMessage(String msg, AlignType align, int fontSize){
		return setMessage(msg, align, null, null, fontSize);
	}
	
	public CustomDialog setMessage(String msg, AlignType align, String fontFamily, String charset){
		return setMessage(msg, align, fontFamily, charset, DEFAULT_FONT_SIZE);
	}
	
	public CustomDialog setMessage(String msg, AlignType align, String fontFamily, String charset, int fontSize){
		Context context = getContext();
		// Keeps everything after the first three characters and adds '#', so a resolved color
		// string such as '#AARRGGBB' becomes '#RRGGBB' for use in CSS.
		String textColor = "#" + context.getString(R.color.doforms_light_black).substring(3);
		String bgColor = "#" + context.getString(R.color.doforms_bg_gray).substring(3);
		return setMessage(msg, align, fontFamily, textColor, bgColor, charset, fontSize);
	}

	/**
	 * Null align becomes CENTER, and a null or empty font family or charset becomes Arial or
	 * utf-8; textColor and bgColor are used as given.
	 */
	public CustomDialog setMessage(String msg, AlignType align, String fontFamily, String textColor, String bgColor, String charset, int fontSize){
		if(align == null)
			align = AlignType.CENTER;
		if(StringUtils.isNullOrEmpty(fontFamily))
			fontFamily = "Arial";
		if(StringUtils.isNullOrEmpty(charset))
			charset = "utf-8";
		
		// Newlines become HTML line breaks because the WebView would otherwise collapse them into
		// spaces.
		msg = msg.replace("\n", "<br />");
		String data = String.format("<html><body align='%s' style='font-family:%s; color:%s; font-size:%dpx' bgcolor='%s'>%s</body></html>", align.getVal(), fontFamily, textColor, fontSize, bgColor, msg);
		// A null base URL loads the HTML without an origin, and the charset tells the WebView how
		// the string is encoded.
		disp.loadDataWithBaseURL(null, data, "text/html", charset, null);
		Log.d(TAG, "Data: " + data);
		return this;
	}

	public boolean isDismissOnActionClick() {
		return dismissOnActionClick;
	}

	public void setDismissOnActionClick(boolean dismissOnActionClick) {
		this.dismissOnActionClick = dismissOnActionClick;
	}
	
	/**
	 * Posts the change to the WebView's message queue, so the flag switches only after delay
	 * milliseconds; until then the previous value applies to clicks.
	 */
	public void setDismissOnActionClick(final boolean dismissOnActionClick, long delay) {
		disp.postDelayed(new Runnable() {
			@Override
			public void run() {
				CustomDialog.this.dismissOnActionClick = dismissOnActionClick;
			}
		}, delay);
	}
	
	@Override
	public void show() {
		// Counts the visible buttons in positive, neutral, negative order and remembers the index
		// of the last visible one.
		Button[] arrAllButtons = new Button[]{btnPos, btnNeu, btnNeg};
		int index = -1;
		int count = 0;
		for(int i = 0 ; i < arrAllButtons.length ; i ++){
			Button btn = arrAllButtons[i];
			if(btn.getVisibility() == View.VISIBLE){
				count ++;
				index = i;
			}
		}
		// With exactly one visible button, its left and right margins are set to zero, provided
		// its layout params support margins.
		if(count == 1){
			Log.d(TAG, "Showed button index: " + index);
			ViewGroup.LayoutParams layoutParams = arrAllButtons[index].getLayoutParams();
			if(layoutParams instanceof ViewGroup.MarginLayoutParams){
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)layoutParams;
				mlp.leftMargin = 0;
				mlp.rightMargin = 0;
			}
		}else{
			// With zero, two or three visible buttons, the negative button is blue when the
			// neutral one is hidden and black when it is shown.
			if(btnNeu.getVisibility() == View.GONE)
				btnNeg.setBackgroundResource(R.drawable.button_error_blue);
			else
				btnNeg.setBackgroundResource(R.drawable.button_error_black);
		}
		super.show();
	}

	/**
	 * Each constant carries the value written into the HTML body's align attribute.
	 */
	public enum AlignType{
		LEFT("left"), JUSTIFY("justify"), RIGHT("right"), CENTER("center");
		
		private final String val;
		
		private AlignType(String val){
			this.val = val;
		}
		
		public String getVal(){
			return this.val;
		}
	}
}
