/*
 * Shows notices in rows with a title, a body, a "more" button that opens the notice's link, and a
 * dismiss button whose click handling is supplied from outside. Count, item lookup and removal are
 * all served from its own notices list rather than the superclass's storage. The first
 * constructor's list is therefore the single source of rows, and the second constructor yields an
 * empty adapter.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.data.Notice;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.List;

import org.raltalor.collect.android.database.FileDbAdapter;

public class NoticeListAdapter extends ArrayAdapter<Notice> {

	private List<Notice> notices;
	private View.OnClickListener dismissClickListener;

	public NoticeListAdapter(Context context, int resource,
			List<Notice> notices) {
		// No list goes to the superclass; the overrides below read notices instead.
		super(context, resource);
		this.notices = notices;
	}

	public NoticeListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		if (notices != null) {
			return notices.size();
		} else {
			return 0;
		}
	}

	@Override
	public Notice getItem(int position) {
		// Returns null for an empty or missing list; other out-of-range positions throw from the
		// list.
		if (notices == null || notices.size() <= 0)
			return null;
		return notices.get(position);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		dismissClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.notice_list_item, parent,
					false);
		}

		Notice notice = notices.get(position);
		TextView title = (TextView) convertView.findViewById(R.id.title_text);
		TextView content = (TextView) convertView
				.findViewById(R.id.content_text);
		Button more = (Button) convertView.findViewById(R.id.more_button);
		Button dismiss = (Button) convertView.findViewById(R.id.dismiss_button);
		// The tag carries the row's notice so the shared dismiss listener can tell which one was
		// clicked.
		dismiss.setTag(notice);

		// One color, looked up by key with a default resource, is applied to all four text views.
		int color = CustomLayoutUtils.getInstance().getCustomColor(
				getContext(), "mb_notice_text_color",
				R.color.notice_text_default_color);
		title.setTextColor(color);
		content.setTextColor(color);
		more.setTextColor(color);
		dismiss.setTextColor(color);

		if (notice != null) {
			title.setText(notice.getTitle());
			content.setText(notice.getBody());

			// The link is stored as the button's tag and read back on click, so the listener does
			// not capture the notice.
			more.setTag(notice.getUrl());
			if (notice.getUrl() != null && !notice.getUrl().equals("")) {
				more.setVisibility(View.VISIBLE);
			} else {
				more.setVisibility(View.GONE);
			}
			if (notice.isDismissed()) {
				dismiss.setVisibility(View.GONE);
			} else {
				dismiss.setVisibility(View.VISIBLE);
			}
		}

		more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = (String) v.getTag();
				if (url != null && !url.equals("")) {
					if (url.indexOf("http://") < 0
							&& url.indexOf("https://") < 0) {
						url = "http://" + url;
					}
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					getContext().startActivity(i);
				}
			}
		});
		dismiss.setOnClickListener(dismissClickListener);



		return convertView;
	}

	@Override
	public void remove(Notice object) {
		// Notifies only when the notice was present; a null list or an absent notice changes
		// nothing.
		if (notices != null && notices.contains(object)) {
			notices.remove(object);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks the notice in the database by passing its id with true. The database adapter is closed
	 * in finally, so it is released even when the update throws.
	 */
	private boolean updateNotice(Notice notice) {
		boolean result = false;
		FileDbAdapter dbAdapter = null;
		try {
			dbAdapter = new FileDbAdapter(getContext());
			dbAdapter.open();
			result = dbAdapter.updateNotice(notice.getId(), true);
		} finally {
			if (dbAdapter != null) {
				dbAdapter.close();
			}
		}
		return result;
	}
}
