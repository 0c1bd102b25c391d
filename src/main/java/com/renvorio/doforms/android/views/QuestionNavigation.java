/*
 * Builds a navigation bar of previous, next, up, down and close buttons by inflating a layout into
 * this RelativeLayout, then tints each button with the form's custom button color. Every
 * constructor calls buildView, so the buttons exist before any refresh call. refreshView and
 * refreshFVButton only switch buttons between VISIBLE and GONE from the position flags and form
 * indexes the caller passes. When the bar leaves the window, the backgrounds of the four arrow
 * buttons are released.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import org.elrovex.core.model.FormIndex;

public class QuestionNavigation extends RelativeLayout {

    public QuestionNavigation(Context context) {
        super(context);
        buildView();
    }

    public QuestionNavigation(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildView();
    }

    public QuestionNavigation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildView();
    }

    public void buildView() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this view as root and attachToRoot true puts the buttons inside this bar,
        // so the findViewById calls below, which must follow the inflate, can find them.
        inflater.inflate(R.layout.question_navigation2, this, true);
        setCustomBackground(findViewById(R.id.prev_button));
        setCustomBackground(findViewById(R.id.next_button));
        setCustomBackground(findViewById(R.id.up_button));
        setCustomBackground(findViewById(R.id.down_button));
        setCustomBackground(findViewById(R.id.close_button));
    }

    public void setMenuControllingButtonListener(OnClickListener listener) {
    }

    /**
     * Looks up the custom color stored under "mb_form_button_color", falling back to the given
     * default. The close button gets a new state list. The other buttons must already carry a
     * StateListDrawable whose current item is a LayerDrawable holding a GradientDrawable layer.
     * Any exception from these casts is caught, and that button's background stays as it was.
     */
    private void setCustomBackground(View view) {
        try {
            if (view != null) {
                int colorDefault = R.color.new_style_blue_button_color;
                int colorButton = CustomLayoutUtils.getInstance().getCustomColor(
                        getContext(), "mb_form_button_color", colorDefault);

                ColorDrawable colorDrawable = new ColorDrawable(colorButton);

                // New background
                if (view.getId() == R.id.close_button) {
                    // A StateListDrawable uses the first entry whose state set matches. Pressed
                    // and focused states get the pressed color, and enabled or disabled idle
                    // states get the custom color.
                    StateListDrawable backgrounds = new StateListDrawable();
                    // Enable - no pressed state
                    backgrounds.addState(new int[]{-android.R.attr.state_pressed,
                            android.R.attr.state_enabled, -android.R.attr.state_focused}, colorDrawable);
                    // Enable & pressed
                    backgrounds.addState(new int[]{android.R.attr.state_pressed,
                            android.R.attr.state_enabled}, new ColorDrawable(getContext().getResources().getColor(R.color.new_style_button_pressed_color)));
                    // Enable & focused
                    backgrounds.addState(new int[]{-android.R.attr.state_pressed,
                            android.R.attr.state_enabled, android.R.attr.state_focused}, new ColorDrawable(getContext().getResources().getColor(R.color.new_style_button_pressed_color)));
                    //Disable - no pressed state
                    backgrounds.addState(new int[]{-android.R.attr.state_pressed,
                            -android.R.attr.state_enabled}, colorDrawable);
                    view.setBackgroundDrawable(backgrounds);
                } else {
                    // getCurrent returns only the drawable for the button's state at build time,
                    // so only that layer's shape is recolored.
                    LayerDrawable layers = (LayerDrawable) ((StateListDrawable) view.getBackground()).getCurrent();
                    GradientDrawable shape = (GradientDrawable) layers.findDrawableByLayerId(R.id.question_nav_layer_shape);
                    // Set new background color into the button.
                    if (shape != null) {
                        shape.setColor(colorButton);
                        layers.setDrawableByLayerId(R.id.question_nav_layer_shape, shape);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void refreshMenuControllingButtonListener(int color, boolean isEqualBothSide) {
    }

    /**
     * Decides prev/next visibility by the first matching case. For index 0: prev GONE and next
     * VISIBLE. For index 1 when not last: prev VISIBLE and next GONE. When bClose is false: prev
     * depends on page, and next depends on index. Otherwise both are VISIBLE. Example: index 1,
     * isAtLast true, bClose false, page 0 skips the second case, and both prev and next become
     * GONE.
     */
    public void refreshView(int index, boolean isAtLast, FormIndex indexUp, FormIndex indexDown, boolean bClose,
                            int page,
                            int total_page) {
        if (index == 0) {
            findViewById(R.id.prev_button).setVisibility(View.GONE);
            findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        } else if (!isAtLast && index == 1) {
            findViewById(R.id.prev_button).setVisibility(View.VISIBLE);
            findViewById(R.id.next_button).setVisibility(View.GONE);
        } else if (!bClose) {
            if (page == 0)
                // First page
                findViewById(R.id.prev_button).setVisibility(View.GONE);
            else
                findViewById(R.id.prev_button).setVisibility(View.VISIBLE);

            // Index 1 can only reach here when isAtLast is true, because the earlier branch took
            // the non-last case.
            if (index == 1) {
                findViewById(R.id.next_button).setVisibility(View.GONE);
            } else
                findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.prev_button).setVisibility(View.VISIBLE);
            findViewById(R.id.next_button).setVisibility(View.VISIBLE);
        }
        // Up and down follow their own indexes: each is shown exactly when its FormIndex is
        // non-null.
        if (indexUp != null && indexDown != null) {
            findViewById(R.id.up_button).setVisibility(View.VISIBLE);
            findViewById(R.id.down_button).setVisibility(View.VISIBLE);
        } else if (indexUp != null) {
            findViewById(R.id.up_button).setVisibility(View.VISIBLE);
            findViewById(R.id.down_button).setVisibility(View.GONE);
        } else if (indexDown != null) {
            findViewById(R.id.up_button).setVisibility(View.GONE);
            findViewById(R.id.down_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.up_button).setVisibility(View.GONE);
            findViewById(R.id.down_button).setVisibility(View.GONE);
        }



        // Close visibility mirrors bClose, overriding anything refreshFVButton set earlier.
        if (bClose) {
            findViewById(R.id.close_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.close_button).setVisibility(View.GONE);
        }
    }


    /**
     * Changes only the close button, so the next refreshView call replaces this setting with its
     * bClose argument.
     */
    public void refreshFVButton(boolean bShow) {
        Log.d("QuestionNavigation", "refreshFVButton: Show = "+bShow);
        if(bShow){
            findViewById(R.id.close_button).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.close_button).setVisibility(View.GONE);
        }
    }

    /**
     * Clears the backgrounds after the parent detach logic runs. The casts need these four ids to
     * be ImageViews. The close button's background is not cleared here.
     */
    @Override
    protected void onDetachedFromWindow() {
        Log.i("QuestionNavigation", "onDetachedFromWindow");
        super.onDetachedFromWindow();
        ImageView prevButton = (ImageView) findViewById(R.id.prev_button);
        prevButton.setBackgroundDrawable(null);
        ImageView nextButton = (ImageView) findViewById(R.id.next_button);
        nextButton.setBackgroundDrawable(null);

        ImageView upButton = (ImageView) findViewById(R.id.up_button);
        upButton.setBackgroundDrawable(null);

        ImageView downButton = (ImageView) findViewById(R.id.down_button);
        downButton.setBackgroundDrawable(null);
    }

}
