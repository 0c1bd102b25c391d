/*
 * Builds a tile-style menu button by inflating a layout into itself and filling in its background,
 * icon, caption and an optional bracketed count. Nothing is shown until buildView runs, and
 * setAvailableCount only updates the count label after that, and only when the button was built
 * with counting turned on.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.powereqmobile.android.R;

public class MainMenuButton extends RelativeLayout {
    private TextView captionTextView = null;
    private TextView availableCountTextView = null;
    private boolean displayAvailableCount = true;

    public MainMenuButton(Context context) {
        super(context);
    }

    public MainMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before setAvailableCount does anything, since it inflates the layout and looks up
     * the count label; each child is filled in only if the layout contains it.
     */
    public void buildView(Context context, int iconBackgroundColorResourceID, int bigIconResourceID, String caption, boolean displayAvailableCount) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.main_menu_button, this, true);

        this.displayAvailableCount = displayAvailableCount;

        setBackgroundResource(iconBackgroundColorResourceID);

        ImageView iconImageView = (ImageView) findViewById(android.support.v4.R.id.icon);
        if (iconImageView != null) {
            iconImageView.setBackgroundResource(bigIconResourceID);
        }

        captionTextView = (TextView) findViewById(R.id.caption_textview);
        if (captionTextView != null) {
            captionTextView.setText(caption);
        }

        availableCountTextView = (TextView) findViewById(R.id.available_count_textview);

        // With counting on, the label starts at "[ 0 ]"; with it off, the label gets a single
        // space and later setAvailableCount calls leave it alone.
        if (displayAvailableCount) {
            setAvailableCount(0);
        } else {
            if (availableCountTextView != null) {
                availableCountTextView.setText(" ");
            }
        }
    }

    /**
     * Wraps the count in brackets, so 7 shows as "[ 7 ]"; does nothing if counting is off or the
     * label was not found, including before buildView has run.
     */
    public void setAvailableCount(int count) {
        if (displayAvailableCount) {
            if (availableCountTextView != null) {
                availableCountTextView.setText("[ " + count + " ]");
            }
        }
    }
}
