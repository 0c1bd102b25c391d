/*
 * Draws a three-bar menu icon as the background of a CanvasView subclass. initBackground builds a
 * state list with one HeaderMenuShape for the pressed state and one for the default state, each in
 * its own color, before handing off to the parent. Each shape recomputes its bars from its current
 * size on every draw.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Log;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

public class HeaderMenuView extends CanvasView {

	
	
	private static final String TAG = "HeaderMenuView";


	public HeaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

	
	@Override
	public void initBackground() {
		mBackgroundDrawable  = new StateListDrawable();
		// The pressed state is added first because a StateListDrawable uses the first matching
		// entry. The empty state set added next matches any state.
		mBackgroundDrawable.addState(new int [] {android.R.attr.state_pressed}, new ShapeDrawable(new HeaderMenuShape(getContext().getResources().getColor(R.color.new_style_button_pressed_color))));
		mBackgroundDrawable.addState(new int [] {}, new ShapeDrawable(new HeaderMenuShape(CustomLayoutUtils.getInstance().getCustomMenuIconColor(getContext()))));
		
		super.initBackground();
	}

	class HeaderMenuShape extends Shape {
		private static final String TAG = "HeaderMenuShape";
		RectF R1;
		RectF R2;
		RectF R3;
		int div3 ;
		int height;
		int width ;
		/**
		 * Replaced in init by height / 20 before any bar is built.
		 */
		int separatorH = 10;
		int mColor = Color.YELLOW;
		
		
		public HeaderMenuShape() {
		}
		
		public HeaderMenuShape(int color) {
			mColor = color;
		}

		@Override
		public void draw(Canvas canvas, Paint paint) {
			Log.i(TAG, "draw canvas:" + getHeight() );
			width = (int)getWidth();
			height= (int)getHeight();
			// Drawing is skipped until the shape has a positive width.
			if (width > 0) {
				init();
				paint.setColor(mColor);
				
				// The radius is half a bar's height, which gives each bar fully rounded ends.
				int cornerRadius = (int)(R1.height()/2f);
				
				canvas.drawRoundRect(R1, cornerRadius, cornerRadius, paint);
				canvas.drawRoundRect(R2, cornerRadius, cornerRadius, paint);
				canvas.drawRoundRect(R3, cornerRadius, cornerRadius, paint);
				
				canvas.restore();
			}
		}
		
		
		// Splits the height into three bars separated by gaps of height/20
		protected void init() {
			
			
			// For example, a height of 100 gives separatorH 5 and div3 = (100 - 10) / 3 = 30. The
			// bars then span 0–30, 35–65 and 70–100.
			separatorH= height / 20;
			Log.i(TAG, "init separatorH:" +separatorH +", height:" + height);
			div3 = (height - 2 * separatorH)/3;
			int colStart = 0;
			int colEnd = width;
			
			R1 = new RectF(colStart, 0, colEnd ,div3 );
			int y0 = div3 + separatorH;
			R2 = new RectF(colStart, y0, colEnd ,y0 +div3 );
			// 2 * y0 equals two bars plus two gaps, so the third bar starts after the second gap.
			R3 = new RectF(colStart, 2 * y0, colEnd ,2*y0+div3 );
			
			
		}
		
		

		
		
	}
	
	


	

}
