/*
 * Strokes a grid-cell outline as four lines, pulling the right and bottom edges in by the stroke
 * width. draw calls init with the current integer size to set the corners, then strokes them in
 * one color. The one-argument constructor uses stroke width 1 and the grid line color from
 * resources. The three-argument form runs it and then overrides both.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.powereqmobile.android.R;

public class TableBorderShape extends Shape {

	private static final String TAG = "TableBorderShape";
	
	int mColor = Color.LTGRAY;
	
	Context mContext;
	
	float	mStrokeWidth;
	
	public TableBorderShape(Context context)
	{
		mContext = context;	
		
		mStrokeWidth = 1;		
		
		mColor = mContext.getResources().getColor(R.color.table_grid_line_color);
	}
	
	public TableBorderShape(Context context, int color,float strokewidth)
	{
		this(context);
		mContext = context;	
		mColor = color;		
		mStrokeWidth = strokewidth;				
	}


	@Override
	public void draw(Canvas canvas, Paint paint) {
		
		int w = (int)getWidth();
		int h = (int)getHeight();
		
		// Nothing is drawn until the shape has a positive width; the height is not checked.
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
	
	protected void init(int width, int height)
	{
		// Only the right and bottom are inset. A 100 by 40 cell with stroke 1 gets corners (0,0),
		// (99,0), (99,39) and (0,39). The right and bottom lines stay inside the bounds, while the
		// top and left lines sit on the edge, half outside.
		float margin = mStrokeWidth;
		
		topLeft = new Point(0,0);
		topRight = new Point(width - margin, 0);
		bottomRight = new Point(width - margin, height - margin);
		bottomLeft = new Point(0, height - margin);
		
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
