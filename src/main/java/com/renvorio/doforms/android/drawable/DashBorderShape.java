/*
 * Strokes a dashed rectangle over the whole shape area. draw has init set the corner points from
 * the current size, puts a 10-on, 10-off dash effect on the paint and draws one rectangle. The
 * one-argument constructor reads the color and stroke width from resources. The three-argument
 * constructor runs it first and then overrides both.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.powereqmobile.android.R;

public class DashBorderShape extends Shape {

	private static final String TAG = "DashBorderShape";
	
	int mColor = Color.parseColor("#cccccc");
	
	Context mContext;
	
	float	mStrokeWidth;
	
	public DashBorderShape(Context context)
	{
		mContext = context;	
		
		mColor = mContext.getResources().getColor(R.color.gray_light);
		 
		mStrokeWidth = mContext.getResources().getDimension(R.dimen.shading_border_width);
		
	}
	
	public DashBorderShape(Context context, int color,float strokewidth)
	{
		this(context);
		mContext = context;	
		mColor = color;		
		mStrokeWidth = strokewidth;				
	}


	@Override
	public void draw(Canvas canvas, Paint paint) {
		
		float w = getWidth();
		float h = getHeight();
		
		// Nothing is drawn until the shape has a positive width.
		if (w > 0){

			init(w,h);

			paint.setColor(mColor);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(mStrokeWidth);
			// The intervals are in pixels: 10 drawn, then 10 skipped, starting at phase 0.
			paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));


			canvas.drawRect(topLeft.x, topLeft.y, bottomRight.x, bottomRight.y, paint);

			canvas.restore();

		}
		
	}
	
	protected void init(float width, float height)
	{
		
		// Subtracting zero margins leaves the full size, so the rectangle runs from (0,0) to
		// (width,height). Because the stroke is centered on these edges, half of it falls outside
		// the bounds.
		float spaceW = width - (2f * 0f);
		float spaceH = height - (2f * 0f);
		
		topLeft = new Point(0f,0f);
		topRight = new Point(topLeft.x + spaceW, topLeft.y);
		bottomRight = new Point(topRight.x, topRight.y + spaceH);
		bottomLeft = new Point(topLeft.x, topLeft.y + spaceH);
		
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
