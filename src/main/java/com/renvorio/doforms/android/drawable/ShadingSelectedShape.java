/*
 * Draws a table cell the way ShadingShape does, then strokes a second, selection outline inside
 * it. The selection corners are inset from the edges by the selected stroke width plus the base
 * stroke width minus one. For each side whose base border is not drawn (neither BORDER_ALL nor
 * that side's flag is in the set), the two corners on that side move outward by the base stroke
 * width. This lets the selection line sit nearer the edge where no border band takes up the space.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Set;

public class ShadingSelectedShape extends ShadingShape {

	private static final String TAG = "ShadingSelectedShape";
	
	
	float	mSelectedStrokeW;
	int		mSelectedColor;

	public ShadingSelectedShape(Context context,int fillColor,int strokeColor, int selectedColor, float strokeWidth,Set<FillStyle> fs, float selectedStroke)
	{
		super(context,fillColor,strokeColor,strokeWidth,fs);
		mSelectedStrokeW = selectedStroke;
		mSelectedColor = selectedColor;
	}
	
	
	@Override
	public void draw(Canvas canvas, Paint paint) {
		
		int w = (int)getWidth();
		int h = (int)getHeight();
		
		//inset of the selected border from the edges
		float in_stroke_correction_offset = mStrokeWidth - 1;
		// With stroke 1 and selected stroke 2 both insets are 2, so in a 100 by 40 cell the
		// outline runs from (2,2) to (98,38). With no border flags set it moves out to (1,1) and
		// (99,39).
		float extraInset = mStrokeWidth + mSelectedStrokeW - 1;
		
		// The base drawing runs first so the selection lines are painted on top of its fill and
		// borders.
		if (w > 0){
			
			//draw normal
			super.draw(canvas, paint);


			selectedTopLeft = new Point(  0f + mSelectedStrokeW  + in_stroke_correction_offset ,  0f + mSelectedStrokeW  + in_stroke_correction_offset );
			selectedTopRight = new Point(  w - extraInset, selectedTopLeft.y);
			selectedBottomRight = new Point( selectedTopRight.x, h - extraInset);
			selectedBottomLeft = new Point( selectedTopLeft.x, selectedBottomRight.y);
			
			//STROKE BOX
			paint.setStrokeWidth(mSelectedStrokeW);
			paint.setColor(mSelectedColor);
					
			if ( !mFillStyle.contains(FillStyle.BORDER_ALL) && ! mFillStyle.contains(FillStyle.BORDER_TOP))
			{
				this.selectedTopLeft.y -= mStrokeWidth; 
				this.selectedTopRight.y-= mStrokeWidth; 
			}
			
			if ( !mFillStyle.contains(FillStyle.BORDER_ALL) && ! mFillStyle.contains(FillStyle.BORDER_RIGHT))
			{
				this.selectedTopRight.x += mStrokeWidth; 
				this.selectedBottomRight.x+= mStrokeWidth; 
			}
			
			
			if ( !mFillStyle.contains(FillStyle.BORDER_ALL) && ! mFillStyle.contains(FillStyle.BORDER_BOTTOM))
			{
				this.selectedBottomRight.y += mStrokeWidth; 
				this.selectedBottomLeft.y+= mStrokeWidth; 
			}
			
			if ( !mFillStyle.contains(FillStyle.BORDER_ALL) && ! mFillStyle.contains(FillStyle.BORDER_LEFT))
			{
				this.selectedBottomLeft.x -= mStrokeWidth; 
				this.selectedTopLeft.x-= mStrokeWidth; 
			}

			canvas.drawLine(selectedTopLeft.x, selectedTopLeft.y, selectedTopRight.x, selectedTopRight.y, paint);
			canvas.drawLine(selectedTopRight.x, selectedTopRight.y, selectedBottomRight.x, selectedBottomRight.y, paint);
			canvas.drawLine(selectedBottomRight.x, selectedBottomRight.y, selectedBottomLeft.x, selectedBottomLeft.y, paint);
			canvas.drawLine(selectedBottomLeft.x, selectedBottomLeft.y, selectedTopLeft.x, selectedTopLeft.y, paint);
			

		}
		
	}
	

	/**
	 * These points are rebuilt on each draw with a positive width; ShadingShape.init does not
	 * touch them.
	 */
	Point	selectedTopLeft,selectedTopRight,selectedBottomRight,selectedBottomLeft;

	

}
