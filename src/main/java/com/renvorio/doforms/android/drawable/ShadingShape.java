/*
 * Paints a table cell background: an optional full fill plus any subset of four border bands,
 * chosen by the FillStyle set. draw calls init with the current integer size to compute the outer
 * corners and inner corners inset by the stroke width. It fills the cell when FILL is present. It
 * then draws each side as a filled rectangle between the outer edge and the inner line when
 * BORDER_ALL or that side's flag is present. ShadingSelectedShape reuses the stroke width, the
 * style set and the Point class.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.powereqmobile.android.R;

import java.util.EnumSet;
import java.util.Set;

public class ShadingShape extends Shape {

	private static final String TAG = "ShadingShape";

	public enum BorderStyle{BORDER,FILL,BORDER_FILL,NONE};

	/**
	 * NONE, the one-argument default, matches no check in draw, so such a shape paints nothing.
	 */
	public enum FillStyle {FILL,BORDER_ALL,BORDER_TOP,BORDER_BOTTOM,BORDER_LEFT,BORDER_RIGHT,NONE};

	Set<FillStyle> mFillStyle;

	int mColor = Color.parseColor("#e9e9e9");
	int mBorderColor;

	Context mContext;

	float	mStrokeWidth;

	public ShadingShape(Context context)
	{
		mFillStyle = EnumSet.of(FillStyle.NONE);

		mContext = context;	
		

		mBorderColor = mContext.getResources().getColor(R.color.table_grid_line_color);
		mStrokeWidth = 1;		
	}

	public ShadingShape(Context context,int fillColor,int strokeColor, float strokeWidth,Set<FillStyle> fs)
	{
		mContext = context;	
		mColor = fillColor;		
		mBorderColor = strokeColor;			
		mStrokeWidth = strokeWidth;	
		// The set is stored as given rather than copied, so later changes the caller makes to it
		// show on the next draw.
		mFillStyle = fs;



	}


	@Override
	public void draw(Canvas canvas, Paint paint) {

		// The size is truncated to int, so a shape 99.7 wide draws as 99.
		int w = (int)getWidth();
		int h = (int)getHeight();

		if (w > 0){

			init(w,h);

			//FILL BOX
			paint.setColor(mColor);

			if (mFillStyle.contains(FillStyle.FILL))
			{
				// The fill covers the whole bounds and is drawn first, so the border bands lie
				// over it.
				canvas.drawRect( 0, 0, w, h, paint);
			}


			//STROKE BOX
			paint.setColor(mBorderColor);


			//top
			if (mFillStyle.contains(FillStyle.BORDER_ALL) || mFillStyle.contains(FillStyle.BORDER_TOP))
				canvas.drawRect(topLeft.x, topLeft.y, topRight.x, innerTopRight.y, paint);

			//right
			if (mFillStyle.contains(FillStyle.BORDER_ALL) || mFillStyle.contains(FillStyle.BORDER_RIGHT))
				canvas.drawRect(innerTopRight.x, topRight.y, bottomRight.x, bottomRight.y, paint);

			//bottom
			if (mFillStyle.contains(FillStyle.BORDER_ALL) || mFillStyle.contains(FillStyle.BORDER_BOTTOM))
				canvas.drawRect(bottomLeft.x, innerBottomLeft.y, bottomRight.x, bottomRight.y, paint);

			//left
			if (mFillStyle.contains(FillStyle.BORDER_ALL) || mFillStyle.contains(FillStyle.BORDER_LEFT))
				canvas.drawRect(topLeft.x, topLeft.y, innerBottomLeft.x, bottomLeft.y, paint);







		}

	}


	protected void init(int width, int height)
	{
		topLeft = new Point(0,0);
		topRight = new Point(width, 0);
		bottomRight = new Point(width, height);
		bottomLeft = new Point(0, height);


		// With stroke 2 in a 100 by 40 cell the inner corners are (2,2) and (98,38). The bands are
		// then top (0,0)-(100,2), right (98,0)-(100,40), bottom (0,38)-(100,40) and left
		// (0,0)-(2,40), overlapping at the corners.
		float extraInset = mStrokeWidth;


		innerTopLeft = new Point(  0f + extraInset,  0f + extraInset );
		innerTopRight = new Point(  (float)width - extraInset, innerTopLeft.y);
		innerBottomRight = new Point( innerTopRight.x, (float)height - extraInset);
		innerBottomLeft = new Point( innerTopLeft.x, innerBottomRight.y);


	}




	Point	topLeft,innerTopLeft,topRight,innerTopRight,bottomRight,innerBottomRight,bottomLeft,innerBottomLeft;
	public	class Point{


		float	x,y;

		public Point(float x,float y)
		{
			this.x = x;
			this.y = y;
		}

		@Override
		public String toString()
		{
			return "x: " + x + ", y:" + y;
		}

	}


}
