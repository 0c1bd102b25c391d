/*
 * Shows the stored notices in a list and lets the user dismiss them one at a time. refreshView
 * reads every notice row from FileDbAdapter into Notice objects and binds them to a
 * NoticeListAdapter. The adapter's click listener marks the notice dismissed in the database and
 * then takes it off the list. When the activity runs inside NavBarStyleMainActivity, finish does
 * nothing, Back is swallowed, Menu opens the parent's menu, and an empty list sends the parent to
 * its home page.
 */
package com.renvorio.doforms.android.activities;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.adapters.NoticeListAdapter;
import com.renvorio.doforms.android.data.Notice;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.database.FileDbAdapter;

public class NoticesListActivity extends ListActivity {

	private static final String TAG = "NoticesListActivity";
    private Toast customToast;


	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The language is applied before the layout is inflated, so its strings use that locale.
		doFormsActivity.setLocalLanguage(this);

        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.notice_list);

        // Loads the notices and binds the list once, when the activity is created.
        refreshView();
        CustomLayoutUtils.getInstance().setWallpaper(this);
	}

    /**
     * Creates the adapter for the display for notices and displays refreshed data
     */
    private void refreshView(){
        List<Notice> notices = null;
        FileDbAdapter fda = null;
        Cursor cursor = null;

        try {
            fda = new FileDbAdapter(this);
            fda.openReadOnly();
            // Passing false to getNotices decides which notices are included; all the rows it
            // returns are listed.
            cursor = fda.getNotices(false);

            startManagingCursor(cursor);
            notices = new ArrayList<Notice>();

            // Reads rows from the cursor's current position until it passes the last one.
            while (!cursor.isAfterLast()) {
                Notice curNotice = new Notice();
                curNotice.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                curNotice.setNoticeKey(cursor.getString(cursor.getColumnIndex("noticeKey")));
                curNotice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                curNotice.setBody(cursor.getString(cursor.getColumnIndex("body")));
                curNotice.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                curNotice.setExpiryDate(cursor.getString(cursor.getColumnIndex("expiry_date")));
                curNotice.setDispIndex(cursor.getInt(cursor.getColumnIndex("dispIndex")));
                // Only a stored value of 1 counts as dismissed; any other value counts as not
                // dismissed.
                if (cursor.getInt(cursor.getColumnIndex("dismissed")) == 1) {
                    curNotice.setDismissed(true);
                } else {
                    curNotice.setDismissed(false);
                }
                notices.add(curNotice);
                cursor.moveToNext();
            }

            // The cursor is released from management here because the finally block closes it by
            // hand.
            stopManagingCursor(cursor);
        } finally {

            // If reading threw, notices may still be null, so the log reports 0; the exception
            // then propagates and the adapter is never built.
            Log.i(TAG, "refreshView finally Notices.size: " + (notices == null ? 0 : notices.size()));

            // The nested finally still closes the database even if closing the cursor throws.
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } finally {
                if (fda != null) {
                    fda.closeReadOnly();
                }
            }
        }

        // Show the notices, each with a dismiss handler
        NoticeListAdapter adapter = new NoticeListAdapter(this,
                R.layout.notice_list_item, notices);
        adapter.setOnClickListener(dismissNoticeClickListener);
        setListAdapter(adapter);
    }

    private OnClickListener dismissNoticeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter must put the Notice in the clicked view's tag.
            Notice notice = (Notice)v.getTag();
            // The row is removed only if the database update reports success; otherwise the list
            // stays unchanged.
            if (updateNotice(notice)) {
                NoticeListAdapter adapter = (NoticeListAdapter) getListAdapter();
                adapter.remove(notice);
                if (getParent() instanceof NavBarStyleMainActivity) {
                    // Once the last notice is dismissed while hosted, the user gets a toast and
                    // the parent goes to its home page.
                    if (adapter.getCount() <= 0) {
                        showCustomToast(getResources().getString(R.string.no_notices));
                        ((NavBarStyleMainActivity)getParent()).moveToHomePage();
                    }
                }
            }
        }
    };

    
    /**
	 *  Keeps the activity open while it is hosted in NavBarStyleMainActivity.
	 */
	@Override
	public void finish() {
		// While hosted, calls to finish from any path are ignored, so the activity stays alive.
		if (getParent() instanceof NavBarStyleMainActivity) {
			Log.i(TAG, "finish not exit due to parent is NavBarStyleMainActivity");
		} else {		
			super.finish();
		}
	}
	

    /**
     * To accept input from the key board.
     */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes Back, so the parent stays on this page.
			if (getParent() instanceof NavBarStyleMainActivity) {
				return true;
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			if (getParent() instanceof NavBarStyleMainActivity) {
				((NavBarStyleMainActivity)getParent()).showMenuDialog();
			}
			break;
		}
	    return super.onKeyDown(keyCode, event);
	}
	

    /**
     * Update the notice to dismiss.
     */
    private boolean updateNotice(Notice notice) {
        FileDbAdapter fda = null;
        boolean updated = false;

        try {
            fda = new FileDbAdapter(this);
            // Opened for writing, unlike the read-only open in refreshView, and closed in finally
            // even if the update throws.
            fda.open();

            // Sets the dismissed flag to true for this notice's id; the return value tells the
            // caller whether the row changed.
            updated = fda.updateNotice(notice.getId(), true);
        } finally {
            if (fda != null) {
                fda.close();
            }
        }
        return updated;
    }

    protected void showCustomToast(String text) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.toast_view, null);

        // set a message
        TextView tv = (TextView) layout.findViewById(R.id.message);
        tv.setText(text);

        // Toast...
        if(customToast == null)
            customToast = new Toast(this);

        // Each call inflates a new view into the single toast, shown centered for a short time.
        customToast.setView(layout);
        customToast.setDuration(Toast.LENGTH_SHORT);
        customToast.setGravity(Gravity.CENTER, 0, 0);
        customToast.show();
    }
}
