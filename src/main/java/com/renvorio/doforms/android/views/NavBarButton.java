/*
 * Builds a navigation bar button by inflating a layout into itself and filling in its icon and
 * caption. CustomLayoutUtils can override the icon bitmap, its tint, the caption text, the caption
 * color and whether the button shows at all. The six-argument buildView records the override keys
 * and caption resource before handing off to the four-argument one, which reads those keys.
 * setCount later rebuilds the caption from the same resource and key and tells an optional
 * NotifyTextChanged listener.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

public class NavBarButton extends RelativeLayout {
    private int mIconResId;

    private int mCaptionResId;

    public TextView captionTextView = null;

    View.OnClickListener mOnClickListener;

    NotifyTextChanged mNotifyTextChanged;

    private String mBitmapName = null;
    private String mTextName = null;

    /**
     * Callback that setCount invokes with this button after it rewrites the caption text.
     */
    public interface NotifyTextChanged {
        void notify(NavBarButton navBarButton);
    }

    public String getBitmapName() {
        return mBitmapName;
    }

    public NavBarButton(Context context) {
        super(context);
    }

    public NavBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavBarButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The fields are set first because the overload below reads mBitmapName and mTextName, and
     * setCount later formats the stored caption resource id.
     */
    public void buildView(Context context, int iconBackgroundColorResourceID, int iconResourceID, int captionResourceID, String bitmapName, String textName) {
        mBitmapName = bitmapName;
        mTextName = textName;
        mCaptionResId = captionResourceID;
        mIconResId = iconResourceID;
        buildView(context, iconBackgroundColorResourceID, iconResourceID, context.getString(captionResourceID));
    }

    /**
     * Calling this overload directly uses whatever bitmap and text keys were stored earlier, which
     * are null if none were set.
     */
    public void buildView(Context context, int iconBackgroundColorResourceID, int bigIconResourceID, String caption) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.nav_bar_button, this, true);

        setBackgroundDrawable(new NavBarSelectorDrawable(context));

        ImageView iconImageView = (ImageView) findViewById(android.support.v4.R.id.icon);
        if (iconImageView != null) {
            if (mBitmapName != null) {

                Uri fileUri = CustomLayoutUtils.getInstance().getCustomBitmapUri(context, mBitmapName);
                // A custom bitmap file replaces the resource icon; if a color is defined under its
                // key plus "_color", SRC_ATOP tints only the bitmap's non-transparent pixels with
                // that color.
                if (fileUri != null) {

                    BitmapDrawable bitmapAsDrawable = new BitmapDrawable(context.getResources(), fileUri.getPath());
                    if (CustomLayoutUtils.getInstance().hasCustomColor(context, mBitmapName + "_color")) {
                        int color = CustomLayoutUtils.getInstance()
                                .getCustomColor(context, mBitmapName + "_color", R.drawable.white);
                        bitmapAsDrawable.clearColorFilter();
                        bitmapAsDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                    }
                    iconImageView.setBackground(bitmapAsDrawable);

                } else {

                    iconImageView.setBackgroundResource(bigIconResourceID);

                }


                // The visibility check runs whenever a bitmap key is present, even when no custom
                // bitmap file exists, so a customized layout can hide the button entirely.
                if (!CustomLayoutUtils.getInstance().isNavItemsBtnVisible(context, mBitmapName)) {
                    setVisibility(GONE);
                }

            } else {
                iconImageView.setBackgroundResource(bigIconResourceID);
            }
        }

        captionTextView = (TextView) findViewById(R.id.caption_textview);
        if (captionTextView != null) {
            if (mTextName != null) {
                // The layout's custom text takes priority, and the given caption is passed as the
                // fallback.
                String customText = CustomLayoutUtils.getInstance().getCustomText(context, mTextName, caption);
                captionTextView.setText(customText);
            } else {
                captionTextView.setText(caption);
            }

            // Every button takes its caption color from the shared "mb_icon_text_color" key,
            // whatever its own bitmap or text keys are.
            captionTextView.setTextColor(CustomLayoutUtils.getInstance()
                    .getCustomColor(context, "mb_icon_text_color", R.color.contents_text));
        }
    }

    public int getIconResId() {
        return mIconResId;
    }

    public void setText(String text) {
        if (captionTextView != null) {
            captionTextView.setText(text);
        }
    }

    /**
     * Keeps a copy of the listener as well as registering it, so getOnClickListener can hand it
     * back.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        mOnClickListener = l;
    }

    public OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    /**
     * Rebuilds the caption from the stored caption resource, applies the custom text override,
     * then appends the count, so a caption "Tasks" with count 3 becomes "Tasks (3)". The listener
     * is told only when the caption view exists.
     */
    public void setCount(Context context, int count) {
        if (captionTextView != null) {
            String text = context.getString(mCaptionResId);
            if (mTextName != null) {
                String customText = CustomLayoutUtils.getInstance().getCustomText(context, mTextName, text);
                text = customText;
            }

            captionTextView.setText(String.format("%s (%d)", text, count));

            if (mNotifyTextChanged != null)
                mNotifyTextChanged.notify(this);
        }
    }

    public void setNotifyTextChanged(NotifyTextChanged notifyTextChanged) {
        mNotifyTextChanged = notifyTextChanged;
    }

    public int getCaptionResId() {
        return mCaptionResId;
    }

    /**
     * Returns the text on screen, including any count suffix added by setCount, or an empty string
     * before buildView has found the caption view.
     */
    public String getCaption() {
        if (captionTextView != null) {
            return captionTextView.getText()
                    .toString();
        }
        return "";
    }

}
