package com.renvorio.doforms.android.utilities;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

public class ViewUtils
{
    /**
     * @param sz font size
     * @param text text to get length in pixels for
     * @return length in pixels
     */
    public static float getTextLenInPixels(float sz, String text)
    {
        // A fresh Paint with only the size set, so this measures in the default typeface.
        Paint paint = new Paint();
        paint.setTextSize(sz);

        return paint.measureText(text);
    }

    public static int calCompoundWidth(CompoundButton cb)
    {
        Drawable bg = cb.getBackground();
        int bgwidth = 0;
        if (bg != null)
        {
            bgwidth = bg.getIntrinsicWidth();
        }
        // Sum of view padding, compound padding and background intrinsic width; a background with
        // no intrinsic width adds -1.
        int totalpadding = cb.getPaddingLeft() + cb.getPaddingRight() + cb.getCompoundPaddingLeft() + bgwidth + cb.getCompoundPaddingRight();
        int textWidth = (int) ViewUtils.getTextLenInPixels(cb.getTextSize(), cb.getText().toString());

        Drawable[] drawables = cb.getCompoundDrawables();
        // Index 1 is the top drawable; left and right drawables are not added to the width.
        if (drawables[1] != null)
        {
            int picWidth = drawables[1].getIntrinsicWidth();

            // if the text is smaller than the pic, the width
            // becomes the width of the pic
            if (textWidth < picWidth)
            {
                textWidth = picWidth;
            }
        }
        return totalpadding + textWidth;
    }

}
