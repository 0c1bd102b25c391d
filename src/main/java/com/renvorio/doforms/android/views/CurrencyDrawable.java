/*
 * Draws a short currency mark as antialiased text, sized to the mark's text bounds. The mark, text
 * size and color are fixed in the constructor. draw then puts the text on a baseline at the bottom
 * of the intrinsic height, shifted by offsets chosen for particular marks.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

public class CurrencyDrawable extends Drawable
{
	private static final String LOG_TAG = "CurrencyDrawable";

	Rect mBounds = null;
	TextPaint mTextPaint = null;

	String mText;

	int PADDING_TOP = 1;
	int PADDING_LEFT = 2;
	int PADDING_RIGHT = 2;

	public CurrencyDrawable()
	{
		setBounds(new Rect(0,0,getIntrinsicWidth(),getIntrinsicHeight()));
	}

	public CurrencyDrawable(String mark, float textSize, int markColor, Context context)
	{
		mText = mark;

		// A null or empty mark leaves mTextPaint and mBounds null, so draw does nothing and the
		// bounds are never set.
		if ((mText == null) || (mText.equals("")))
			return;
		else {
			Resources r = context.getResources();

			mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			mTextPaint.density = r.getDisplayMetrics().density;
			mTextPaint.setColor(markColor);
			mTextPaint.setTextSize(textSize);

			mBounds = new Rect();
			int len = mText.length();
			mTextPaint.getTextBounds(mText, 0, len, mBounds);
			// The bounds use the bare text size, while getIntrinsicWidth adds PADDING_LEFT and
			// PADDING_RIGHT on top.
			setBounds(new Rect(0, 0, mBounds.width(), mBounds.height()));
		}
			
	}

	@Override
	public int getIntrinsicWidth() 
	{
		int width = 0;
		if (mBounds != null)
			width = mBounds.width();
			
		// Example: text 12 wide gives 16; with no text the width is still 4.
		return width + PADDING_LEFT + PADDING_RIGHT;
	}
		
	@Override
	public int getIntrinsicHeight() 
	{
		int height = 0;
		
		if (mBounds != null)
			height = mBounds.height();

        	return height;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (mTextPaint == null)
			return;

		// dx is the left start and the baseline is the text bounds height plus dy; the marks
		// listed below replace these defaults. Example: "$" with bounds height 20 is drawn at x 2,
		// baseline 19.
		int dx = PADDING_LEFT;
		int dy = PADDING_TOP;
		if (mText.equals("$"))
			dy = -1;
		else if ("ƒ".equals(mText)) {
			dx = 0;
			dy = -2;
		} else if (mText.equals("P") || mText.equals("¢"))
			dx = 0;
		else if (mText.equals("Q")) {
			dx = 0;
			dy = -1;
		} else if (mText.equals("R$"))
			dy = 0;
		else if (mText.equals("Rp"))
			dy = -3;
		else if (mText.equals("J$")) {
			dx = 2;
			dy = -2;
		} else if (mText.equals("C$"))
			dy = -2;
		else if (mText.equals("$U") || mText.equals("Z$") || mText.equals("TT$"))
			dy = -1;

		canvas.drawText(mText, dx, getIntrinsicHeight() + dy, mTextPaint);
	}
	
	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.OPAQUE;
	}
}
