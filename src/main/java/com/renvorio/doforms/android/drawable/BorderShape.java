/*
 * Draws a rectangular outline for a ShapeDrawable. draw reads the current shape size and has init
 * compute four corner points inset from the edges. It then strokes the four sides as separate
 * lines in one color. The corner fields are rewritten by init on each draw, so they match the size
 * of that call.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

public class BorderShape extends Shape {

	private static final String TAG = "BorderShape";
	
	int mColor = Color.parseColor("#666666");
	
	Context mContext;
	
	float	mStrokeWidth;
	
	public BorderShape(Context context)
	{
		mContext = context;	
		
		mStrokeWidth = 1;		
	}
	
	public BorderShape(Context context, int color)
	{
		// Delegating first sets the stroke width to 1, so this form differs from the one-argument
		// one only in color.
		this(context);
		mContext = context;	
		mColor = color;		
	}


	@Override
	public void draw(Canvas canvas, Paint paint) {
		
		float w = getWidth();
		float h = getHeight();
		
		// Nothing is drawn while the width is zero, as before the drawable has been sized; the
		// height is not checked.
		if (w > 0){

			init(w,h);

			paint.setColor(mColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mStrokeWidth);

			canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, paint);
			canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, paint);
			canvas.drawLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, paint);
			canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, paint);

			canvas.restore();

		}
		
	}
	
	protected void init(float width, float height)
	{
		
		// the border is inset by five stroke widths on every side
		float margin = mStrokeWidth * 5f;
		
		// With the stroke width of 1 that both constructors set, a 100 by 40 shape gets corners
		// (5,5), (95,5), (95,35) and (5,35).
		topLeft = new Point(0f + margin, 0f + margin);
		topRight = new Point(width - margin, topLeft.y);
		bottomRight = new Point(topRight.x, height - margin);
		bottomLeft = new Point(topLeft.x, bottomRight.y);
		
	}
	
	
	
	
	Point	topLeft,topRight,bottomRight,bottomLeft;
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
