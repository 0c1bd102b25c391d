/*
 * Draws a two-sided toggle from custom shapes: a rounded track, a round thumb covering the left
 * half when unchecked and the right half when checked, and one caption centered in each half. The
 * form-prompt constructor fills in the sizes, the active track color and the two captions from the
 * prompt's first two choices. setBackground swaps the track and thumb drawables to match the
 * checked state. It runs from the constructor and again from drawableStateChanged whenever the
 * state changes. onMeasure builds and caches the caption layouts that onDraw later centers, and
 * onTouchEvent toggles the switch on touch-down and calls the stored click listener itself.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.renvorio.powereqmobile.android.R;

import java.util.Vector;

import org.elrovex.core.model.SelectChoice;
import org.elrovex.form.api.FormEntryPrompt;

public class Switch extends CompoundButton {

    /**
     * Kept alongside the one given to super so onTouchEvent can call it directly when it toggles
     * on ACTION_DOWN.
     */
    private View.OnClickListener onClickListener;
    /**
     * Both caption layouts are built once, on the first onMeasure, and reused by every later
     * measure and draw.
     */
    private Layout layoutRight;
    private Layout layoutLeft;
    //region THE DRAWABLE FOR TURNING THE SWITCH OFF
    LayerDrawable offBackgroundDrawable = new LayerDrawable(new Drawable[]{
            new ShapeDrawable(new Shape() {
                // Bottom layer of the off track: the border color fills the whole shape, inset
                // only by topPadding and bottomPadding, with a fixed 45px corner radius.
                @Override
                public void draw(Canvas canvas, Paint paint) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(getResources().getColor(R.color.switch_button_off_background_stroke_color));
                    Rect rect = new Rect(0, topPadding, (int) getWidth(), (int) getHeight() - bottomPadding);
                    RectF rectF = new RectF(rect);
                    canvas.drawRoundRect(rectF, 45, 45, paint);
                }
            }),
            new ShapeDrawable(new Shape() {

                @Override
                public void draw(Canvas canvas, Paint paint) {
                    // Read at draw time from resources, so the inner fill shrinks by the same
                    // border width on every side, leaving a frame of the border color around it.
                    final int borderWidth = (int) getResources().getDimension(R.dimen.switch_button_border_width);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(getResources().getColor(R.color.switch_button_off_background_color));
                    // Example: with a border of 2 and a 100x40 shape, the outer layer covers y
                    // 5..35 and this fill covers x 2..98, y 7..33.
                    Rect rect = new Rect(borderWidth, borderWidth + topPadding, (int) getWidth() - borderWidth, (int) getHeight() - borderWidth - bottomPadding);
                    RectF rectF = new RectF(rect);
                    canvas.drawRoundRect(rectF, 45, 45, paint);

                }
            })});
    //endregion
    //region ALL AVAILABLE DRAWABLES
    private Drawable drawableBackground;
    private Drawable drawableSwitch;
    //endregion

    //region VALUES FOR CALCULATIONS
    private int switchPadding;
    private int innerPadding;
    private int switchMinWidth;
    private int height;
    private int width;
    private int textColorChecked;
    /**
     * The vertical insets make the track shorter than the view, so the full-height thumb circle
     * stands out above and below it; the shapes read these fields only when they draw.
     */
    private int topPadding = 5;
    private int bottomPadding = 5;
    //endregion

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Used only inside onShapeBackgroundDrawable's draw, so the value the constructor assigns is
     * the one painted.
     */
    private int sliderActiveColor;

    //region THE DRAWABLES FOR TURNING THE SWITCH ON
    private ShapeDrawable onShapeBackgroundDrawable = new ShapeDrawable(new Shape() {
        @Override
        public void draw(Canvas canvas, Paint paint) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sliderActiveColor);
            Rect rect = new Rect(0, topPadding, (int) getWidth(), (int) getHeight() - bottomPadding);
            RectF rectF = new RectF(rect);
            canvas.drawRoundRect(rectF, 45, 45, paint);
        }
    });
    /**
     * Inside these anonymous shapes getWidth and getHeight are the Shape's own size, which follows
     * the bounds onDraw sets, while getResources resolves to the enclosing view.
     */
    private ShapeDrawable switchOnShapeDrawable = new ShapeDrawable(new OvalShape() {
        @Override
        public void draw(final Canvas canvas, final Paint paint) {
            float borderWidth = getResources().getDimension(R.dimen
                    .switch_button_border_width);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.switch_button_on_color));
            // The circle is centered in the thumb bounds with radius height/2 minus the border
            // width, e.g. 18 for a height of 40 and a border of 2.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getHeight() / 2) - borderWidth, paint);
        }
    });
    //endregion
    //region THE DRAWABLES FOR TURNING THE SWITCH OFF
    private ShapeDrawable switchOffShapeDrawable = new ShapeDrawable(new OvalShape() {
        @Override
        public void draw(final Canvas canvas, final Paint paint) {
            float borderWidth = getResources().getDimension(R.dimen
                    .switch_button_border_width);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(getResources().getColor(R.color.switch_button_off_color));
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, (getHeight() / 2) - borderWidth, paint);
        }
    });
    private CharSequence textLeft;
    private CharSequence textRight;
    private int textColorUnChecked;
    //endregion


    public Switch(Context context, AttributeSet attrs, FormEntryPrompt prompt) {
        super(context);
        // Both sizes are taken in whole pixels. switchMinWidth is the floor for the track width in
        // onMeasure, and height is the height of both the track and the view.
        this.switchMinWidth = getResources().getDimensionPixelSize(R.dimen.switch_button_width);
        this.height = getResources().getDimensionPixelSize(R.dimen.switch_button_height);
        this.textColorUnChecked = 0x00000000;
        // Checked and unchecked text colors are given the same value, so the captions keep one
        // color whichever side is active.
        this.textColorChecked = 0x00000000;

        // A prompt color of opaque white (0xffffffff) is replaced with the resource color for the
        // on track. Any other value is used exactly as given.
        if (prompt.getSliderActiveColor() == 0xffffffff) {
            this.sliderActiveColor = getResources().getColor(R.color.switch_button_on_background_color);
        } else {
            this.sliderActiveColor = prompt.getSliderActiveColor();
        }

        // Field initializers, including all the shape drawables, run only after super returns, so
        // the drawables are picked here once they exist.
        setBackground();

        Vector<SelectChoice> choices = prompt.getSelectChoices();
        // With no choices, or only one, both captions are left null.
        if (choices == null || choices.size() <= 1) {
            return;
        } else {
            this.textLeft = choices.get(0).getCaption();
            this.textRight = choices.get(1).getCaption();
        }
    }

    public void setTextLeft(final CharSequence textLeft) {
        if (textLeft == null) {
            throw new IllegalArgumentException("The text for the left side must not be null!");
        }
        this.textLeft = textLeft;
        requestLayout();
    }

    public CharSequence getTextLeft() {
        return textLeft;
    }

    public CharSequence getTextRight() {
        return textRight;
    }

    public void setTextRight(final CharSequence textRight) {
        if (textRight == null) {
            throw new IllegalArgumentException("The text for the right side must not be null!");
        }
        this.textRight = textRight;
        requestLayout();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (layoutLeft == null) {
            layoutLeft = makeLayout(textLeft);
        }
        if (layoutRight == null) {
            layoutRight = makeLayout(textRight);
        }

        // The wider caption sets the width of each half, so both halves come out equal.
        int switchWidth = Math.max(layoutLeft.getWidth(), layoutRight.getWidth());
        // Example: with a minimum of 100, captions 30 and 45 wide and zero padding, max(100, 90)
        // gives 100. A 60-wide caption would give 120.
        int width = Math.max(switchMinWidth, switchWidth * 2 + getPaddingLeft() + getPaddingRight() + innerPadding * 4);
        int height = this.height;

        // Only the track size is stored; the width onDraw and getCompoundPaddingRight use leaves
        // out the CompoundButton's own text.
        this.width = width;
        this.height = height;
        if (getText() != null) {
            Layout switchText = makeLayout(getText());
            // The measured width grows by the button's own text plus switchPadding, which
            // getCompoundPaddingRight reserves on the right for the track.
            width += switchText.getWidth() + this.switchPadding;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int switchRight = getWidth() - getPaddingRight();
        // The track is right-aligned. Example: a view 200 wide with paddingRight 10 and a track of
        // 120 gives switchRight 190 and switchLeft 70.
        int switchLeft = switchRight - width;
        drawableBackground.setBounds(switchLeft, 0, switchRight, height);
        drawableBackground.draw(canvas);
        if (!isChecked()) {
            // In that example the thumb covers 70..130 when unchecked and 130..190 when checked.
            drawableSwitch.setBounds(switchLeft, 0, switchLeft + width / 2, height);
        } else {
            drawableSwitch.setBounds(switchLeft + (width / 2), 0, switchRight, height);
        }
        drawableSwitch.draw(canvas);
        canvas.save();


        // The layouts were built with getPaint(), and StaticLayout draws with that same paint
        // object, so setting its color here colors the caption drawn next.
        getPaint().setColor(isChecked() ? textColorChecked : textColorUnChecked);
        // Each offset centers a caption within one half. Example: track 120 and a caption 40 wide
        // give (60-40)/2 = 10, so the left caption starts at switchLeft+10.
        final int switchLeftCenterX = (width / 2 - layoutLeft.getWidth()) / 2;
        final int switchRightCenterX = (width / 2 - layoutRight.getWidth()) / 2;
        canvas.translate(switchLeft + switchLeftCenterX, (height - layoutLeft.getHeight()) / 2);
        layoutLeft.draw(canvas);
        canvas.restore();
        canvas.save();

        getPaint().setColor(!isChecked() ? textColorChecked : textColorUnChecked);
        canvas.translate(switchLeft + switchRightCenterX + width / 2, (height
                - layoutRight.getHeight()) / 2);
        layoutRight.draw(canvas);
        canvas.restore();
    }


    @Override
    public int getCompoundPaddingRight() {
        // Reserves the track width, plus switchPadding when there is text, on the right, so the
        // inherited text layout ends before the track starts.
        int padding = super.getCompoundPaddingRight() + width;
        if (!TextUtils.isEmpty(getText())) {
            padding += switchPadding;
        }
        return padding;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        super.setOnClickListener(listener);
        this.onClickListener = listener;
    }


    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final int action = ev.getAction();
        // Only an enabled touch-down toggles the switch. Any other action, or any touch while
        // disabled, gets the default handling.
        if (action != MotionEvent.ACTION_DOWN || !isEnabled()) {
            return super.onTouchEvent(ev);
        }
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        setChecked(!isChecked());
        invalidate();
        if (onClickListener != null) {
            onClickListener.onClick(this);
        }
        // Returning false on the down event means the rest of the gesture is not sent to this
        // view. The inherited click handling therefore does not run for it, and the listener is
        // called only once, from above.
        return false;
    }

    /**
     * The layout width is the caption's desired width rounded up, so a caption without line breaks
     * fits on one line. A null caption is passed straight to StaticLayout.
     */
    private Layout makeLayout(CharSequence text) {
        return new StaticLayout(text, getPaint(), (int) Math
                .ceil(Layout.getDesiredWidth(text, getPaint())),
                Layout.Alignment.ALIGN_NORMAL, 1.f, 0, true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // setChecked refreshes the drawable state, which ends up here, so the track and thumb are
        // swapped to match the new state before the redraw.
        setBackground();
        int[] myDrawableState = getDrawableState();
        if (drawableSwitch != null) {
            drawableSwitch.setState(myDrawableState);
        }
        invalidate();
    }

    /**
     * The checked state alone picks the on or off pair; no other input changes the choice.
     */
    private void setBackground() {
        if (isChecked()) {
            this.drawableBackground = onShapeBackgroundDrawable;
            this.drawableSwitch = switchOnShapeDrawable;
        } else {
            this.drawableBackground = offBackgroundDrawable;
            this.drawableSwitch = switchOffShapeDrawable;
        }
    }

}
