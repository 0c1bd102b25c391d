/*
 * Draws a button as a filled box with an equilateral triangle cut out of its middle, and can fill
 * that cut-out with a second color. draw calls init with the current size. init sets the box
 * corners and the three triangle points, pointing up for Style.UP and down otherwise. draw then
 * builds one path holding both outlines with even-odd fill so the triangle stays a hole. It paints
 * the triangle separately only when the fill flag is set.
 */
package com.renvorio.doforms.android.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;

import com.renvorio.powereqmobile.android.R;

public class CounterButtonShape extends Shape {

	private static final String TAG = "CounterButtonShape";

	/**
	 * Only UP is tested for the triangle direction, so DOWN or FILL as the stroke style both point
	 * it down; FILL as the fill style turns on the triangle paint.
	 */
	public enum Style{UP,DOWN,FILL };

	int mColor = Color.parseColor("#e9e9e9");
	int	mFillColor = Color.WHITE;
	Style mStyle = Style.UP;
	boolean bFill = false;
	float mTriangleScale = .5f;

	Context mContext;


	/**
	 * This form takes the border color from resources and keeps the defaults: pointing up, no
	 * triangle fill.
	 */
	public CounterButtonShape(Context context)
	{
		mContext = context;

		mColor = mContext.getResources().getColor(R.color.new_style_gray_button_color);
	}

	public CounterButtonShape(Context context,int border_color,Style stroke_style)
	{
		mContext = context;
		mColor = border_color;			
		mStyle = stroke_style;
	}

	public CounterButtonShape(Context context,int border_color,Style stroke_style,Style fill_style,int fill_color)
	{
		this(context, border_color, stroke_style);
		// Any fill style other than FILL leaves the triangle as a hole that shows whatever lies
		// beneath.
		bFill = (fill_style == Style.FILL);
		mFillColor = fill_color;			
	}

	public CounterButtonShape(Context context,int border_color,Style stroke_style,Style fill_style,int fill_color,float TriangleScale)
	{
		this(context, border_color, stroke_style,fill_style, fill_color);
		mTriangleScale = TriangleScale;				
	}



	@Override
	public void draw(Canvas canvas, Paint paint) {

		int w = (int)getWidth();
		int h = (int)getHeight();

		if (w > 0){

			init(w,h);

			//box with the triangle cut out
			paint.setColor(mColor);


			Path path = new Path();

			path.moveTo(topLeft.x, topLeft.y);
			path.lineTo(topRight.x, topRight.y); 
			path.lineTo(bottomRight.x, bottomRight.y);
			path.lineTo(bottomLeft.x, bottomLeft.y);
			path.close();

			path.moveTo(apex.x, apex.y);
			path.lineTo(baseLeft.x, baseLeft.y); 
			path.lineTo(baseRight.x, baseRight.y);
			path.close();

			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

			// Even-odd makes the triangle, which lies inside the box, count as outside, so only
			// the box around it is painted.
			path.setFillType(Path.FillType.EVEN_ODD);
			canvas.drawPath(path, paint);

			// The fill is drawn after the box so it lands in the hole left by the even-odd path.
			if (bFill){
				Path path2 = new Path();

				path2.moveTo(apex.x, apex.y);
				path2.lineTo(baseLeft.x, baseLeft.y); 
				path2.lineTo(baseRight.x, baseRight.y);
				path2.close();

				paint.setColor(mFillColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path2, paint);

			}


			canvas.restore();

		}

	}



	protected void init(int width, int height)
	{
		topLeft = new Point(0,0);
		topRight = new Point(width, 0);
		bottomRight = new Point(width, height);
		bottomLeft = new Point(0, height);

		//equilateral triangle, its width is mTriangleScale of the width, centered in the box
		float triangleWidth =  mTriangleScale * (float)width; 
		// An equilateral triangle's height is its width times sqrt(3)/2. For example, a 100 by 60
		// box with scale .5 gives a width of 50 and a height of about 43.3.
		float triangleHeight = (float) (triangleWidth * (Math.pow(3, 0.5)/2));

		// These offsets center the triangle: in that example the base left x is (100-50)/2 = 25
		// and the top y is (60-43.3)/2, about 8.35.
		float baseLeftX = ((float)width - triangleWidth ) / 2;
		float baseTopY = ((float)height - triangleHeight ) / 2;

		if (mStyle == Style.UP){
			// width/2 is integer division, so an odd width such as 101 puts the apex at 50 rather
			// than 50.5.
			apex	= new Point(width/2,baseTopY);
			baseLeft = new Point(baseLeftX, baseTopY + triangleHeight);
			baseRight = new Point(baseLeftX + triangleWidth, baseTopY + triangleHeight);

		}else{
			baseLeft = new Point(baseLeftX, baseTopY);
			baseRight = new Point(baseLeftX + triangleWidth, baseTopY);
			apex	= new Point(width/2,baseTopY + triangleHeight);
		}

	}




	/**
	 * These points are set by init on each draw and read right after by draw; they stay null until
	 * the first draw with a positive width.
	 */
	Point	topLeft,topRight,bottomRight,bottomLeft;
	Point   apex,baseLeft,baseRight;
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
