/*
 * Shows a bar with the title of the first notice in the local database and hides itself when there
 * is none. Every constructor inflates the layout and runs the query at once through buildView.
 * refresh repeats the styling and query, and canShow answers from the title stored by the last
 * refresh.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.database.FileDbAdapter;

public class NoticeView extends RelativeLayout {
    private static final String TAG = "NoticeView";
    String mNoticeTitle = "";

    public NoticeView(Context context) {
        super(context);
        buildView();
    }

    public NoticeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildView();
    }

    public NoticeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        buildView();
    }

    /**
     * Inflation must come first because refresh looks up the title view inside the inflated
     * layout.
     */
    public void buildView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.notice_layout, this, true);


        refresh();

    }

    /**
     * Applies the custom bar and text colors, reads the title column from the adapter's notice
     * cursor, then sets visibility. An exception is logged and leaves mNoticeTitle at its earlier
     * value, so visibility follows the previous result.
     */
    public void refresh() {
        // query the title of the first notice

        FileDbAdapter db = null;
        Cursor c = null;

        String title = "";
        try {


            this.setBackgroundDrawable(new ColorDrawable(CustomLayoutUtils.getInstance()
                    .getCustomColor(getContext(), "mb_notice_alert_bar_color", R.color.notice_alert_bar_default_color)));
            TextView tv = (TextView) findViewById(R.id.notice_title);
            tv.setTextColor(CustomLayoutUtils.getInstance()
                    .getCustomColor(getContext(), "mb_notice_alert_text_color", R.color.notice_alert_text_default_color));

            db = new FileDbAdapter(getContext());
            db.openReadOnly();

            c = db.getNotices(false);

            // A null or empty cursor counts as no notice and gives an empty title.
            if (c != null && c.getCount() > 0) {
                title = c.getString(c.getColumnIndex("title"));
            } else {
                title = "";
            }
            mNoticeTitle = title;
            tv.setText(title);

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            Log.i(TAG, "getNotice finally : " + title);
            // The nested finally closes the database even if closing the cursor throws.
            try {
                if (c != null) {
                    if (!c.isClosed()) {
                        c.close();
                    }
                }
            } finally {
                if (db != null)
                    db.closeReadOnly();
            }
        }

        // An empty title hides the bar with GONE, so it takes no space in the parent layout.
        if (mNoticeTitle == null || mNoticeTitle.equals("")) {
            Log.i(TAG, "refresh: Hide Notice Bar");
            this.setVisibility(GONE);
        } else {
            Log.i(TAG, "refresh: Show Notice Bar");
            this.setVisibility(VISIBLE);
        }

    }

    public boolean canShow() {
        if (mNoticeTitle == null || mNoticeTitle.equals("")) {
            Log.i(TAG, "canShow: FALSE");
            return false;
        } else {
            Log.i(TAG, "canShow: TRUE");
            return true;
        }
    }
}
