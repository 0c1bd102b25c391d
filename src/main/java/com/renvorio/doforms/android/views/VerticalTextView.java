package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A caption written upwards (turned 90 degrees to the left) for narrow table columns. The text
 * to turn is handed over with setVerText; the TextView's own text is then cleared by the caller.
 * Lines run along the view's height and wrap at it.
 */
public class VerticalTextView extends TextView {

    private CharSequence mVerText;

    public VerticalTextView(Context context) {
        super(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setVerText(CharSequence text) {
        mVerText = text;
        invalidate();
    }

    private static StaticLayout layout(TextView tv, CharSequence text, int lineLength, Layout.Alignment align) {
        TextPaint paint = new TextPaint(tv.getPaint());
        // Setting the colour on this copy leaves the TextView's own paint alone. The current text
        // colour follows the view's state.
        paint.setColor(tv.getCurrentTextColor());
        // A view not yet measured gives a length of 0 or less. Taking at least 1 keeps the layout
        // width positive.
        return new StaticLayout(text, paint, Math.max(1, lineLength), align, 1.0f, 0.0f, false);
    }

    /** The width the turned text of tv needs when its lines are at most lineLength long. */
    public static float getApproxWidth(TextView tv, int lineLength) {
        // Measures tv.getText(), so this must run before the caller clears that text. Once turned,
        // the layout's height is the width across.
        return layout(tv, tv.getText(), lineLength, Layout.Alignment.ALIGN_NORMAL).getHeight();
    }

    /**
     * The height the turned text needs: its single-line length (textWidth) when that fits in
     * lineLength, otherwise lineLength, where it wraps.
     */
    public static float getApproxHeight(TextView tv, int textWidth, int lineLength) {
        // Nothing is measured here; textWidth comes from the caller.
        return Math.min(textWidth, lineLength);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // This draws the TextView's own text as well, which is why the caller clears it.
        super.onDraw(canvas);
        if (mVerText == null || mVerText.length() == 0) {
            return;
        }
        int lineLength = getHeight() - getPaddingTop() - getPaddingBottom();
        int hGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Across the turned lines the horizontal gravity becomes the reading direction's alignment.
        Layout.Alignment align = hGravity == Gravity.LEFT ? Layout.Alignment.ALIGN_NORMAL
                : hGravity == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;
        // After the turn, NORMAL puts each line at the bottom of the view and OPPOSITE at the top.
        StaticLayout text = layout(this, mVerText, lineLength, align);
        // The space left across the turned lines, halved to centre them. When it is negative, the
        // text starts at the left padding.
        int free = getWidth() - getPaddingLeft() - getPaddingRight() - text.getHeight();
        canvas.save();
        canvas.translate(getPaddingLeft() + Math.max(0, free) / 2f, getHeight() - getPaddingBottom());
        // From the bottom-left of the content, the -90 turn makes the layout's lines run upwards
        // and stack to the right.
        canvas.rotate(-90);
        text.draw(canvas);
        canvas.restore();
    }
}
