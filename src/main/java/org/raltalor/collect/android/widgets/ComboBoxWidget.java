/*
 * Displays one row of a cursor as text beside an arrow button, and lets the user pick another row
 * from a list dialog built on the same cursor. setSuggestionSource builds the adapter and the
 * dialog and shows row 0. Dialog clicks, setSelectedIndex and setSelectedId each move mCurrentIdx
 * and rewrite the label. The label prefers the name column and falls back to the id column when
 * the name is null or empty. Only dialog clicks notify the listener, and cleanUp dismisses the
 * dialog and closes the cursor the widget was given.
 */
package org.raltalor.collect.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.listeners.OnSelectedChangeListener;
import com.renvorio.powereqmobile.android.R;

/**
 * Shows the chosen row of a cursor as text and opens a list dialog of all rows from the arrow
 * button. setSuggestionSource must be called before setSelectedIndex or mApdater is null; without
 * a source or rows, getSelectedItem gives null.
 */
public class ComboBoxWidget extends LinearLayout {

	/**
	 * Adapter position of the row shown in the label; getSelectedItem reads it and the arrow
	 * button uses it to scroll the dialog list.
	 */
	private int mCurrentIdx;
	private AlertDialog mListDialog;
	private SimpleCursorAdapter mApdater = null;
	private OnSelectedChangeListener mSelectedChangeListener;	

	private TextView mText;
	private ImageButton mButton;
	private String mIdColumn;
	private String mNameColumn;
	
	public ComboBoxWidget(Context context) {
		super(context);
		createChildControls(context);
	}
	
	public ComboBoxWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		createChildControls(context);
	}

	private void createChildControls(Context context) {

		this.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.back));
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);	

		mText = new TextView(context);		
		mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
		mText.setPadding(10, 0, 0, 0);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT );
		textParams.weight = 1.0f;
		this.addView(mText, textParams);

		mButton = new ImageButton(context);
		mButton.setImageResource(android.R.drawable.arrow_down_float);
		mButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// The dialog opens only when there are at least two rows, since a single row
				// leaves nothing else to pick. The selection is set after show so the list scrolls
				// to the current row.
				if(mListDialog != null && mApdater.getCount() > 1) {
					mListDialog.show();
					mListDialog.getListView().setSelection(mCurrentIdx);
				}				
			}
		});
		
		LinearLayout.LayoutParams spinerParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT );
		this.addView(mButton, spinerParams);
	}

	public void setOnSelectedChangeListener(OnSelectedChangeListener l) {
		mSelectedChangeListener = l;		
	}
	
	public void setSuggestionSource(String title, Cursor suggestions, String idColumn, String nameColumn) {

		mIdColumn = idColumn;
		mNameColumn = nameColumn;
		
		// The name column is bound to text1 and the id column to text2; the simple_list_item_1 row
		// layout has only text1, so the list shows names.
		String[] from = new String[]{ nameColumn, idColumn };
		int[] to = new int[]{ android.R.id.text1, android.R.id.text2 };

		mApdater = new SimpleCursorAdapter(this.getContext(), android.R.layout.simple_list_item_1, suggestions, from, to );

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());		
		builder.setTitle(title);
		builder.setAdapter(mApdater,new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				// The index is stored before the listener runs, so getSelectedIndex called from
				// the listener already returns the new row.
				mCurrentIdx = which;
				
				Cursor c = (Cursor)mApdater.getItem(which);
				String id = c.getString(c.getColumnIndex(mIdColumn));
				String name = c.getString(c.getColumnIndex(mNameColumn));
				
				// Label rule shared by every selection path: a name of null or "" shows the id
				// instead, so a row with name "" and id "42" shows "42".
				if(name != null && !name.equals("")) mText.setText(name);
				else mText.setText(id);
				
				if(mSelectedChangeListener != null) mSelectedChangeListener.OnChange(which);		
			}
		});
		mListDialog = builder.create();
		// The index resets to 0 even for an empty cursor, so getSelectedIndex reports 0 while
		// getSelectedItem returns null.
		mCurrentIdx = 0;
		
		// An empty cursor leaves the label as it was.
		if(mApdater.getCount() == 0) return;
		Cursor c = (Cursor)mApdater.getItem(0);
		String id = c.getString(c.getColumnIndex(mIdColumn));
		String name = c.getString(c.getColumnIndex(mNameColumn));
		
		if(name != null && !name.equals("")) mText.setText(name);
		else mText.setText(id);
	}
	
	public Cursor getSelectedItem() {
		// No source or an empty cursor leaves no row to select.
		if(mApdater == null || mApdater.getCount() == 0) return null;
		return (Cursor)mApdater.getItem(mCurrentIdx);
	}
	
	public String getText() {
		return mText.getText().toString();
	}
	
	public int getSelectedIndex() {
		return mCurrentIdx;
	}
	
	public void setSelectedIndex(int index) {
		// The index is not range-checked here, and the listener is not told of the change.
		mCurrentIdx = index;	
		
		Cursor c = (Cursor)mApdater.getItem(mCurrentIdx);
		String id = c.getString(c.getColumnIndex(mIdColumn));
		String name = c.getString(c.getColumnIndex(mNameColumn));
		
		if(name != null && !name.equals("")) mText.setText(name);
		else mText.setText(id);
	}
	
	public void setSelectedId(String id) {		
		if(mApdater == null) return;
		Cursor c = mApdater.getCursor();
		// This linear scan moves the adapter's own cursor, so its position on a match is the
		// adapter index. When no row matches, the index and the label stay unchanged.
		for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			String tempID = c.getString(c.getColumnIndex(mIdColumn));
			if(tempID.equals(id)) {
				mCurrentIdx = c.getPosition();
			
			    String pid = c.getString(c.getColumnIndex(mIdColumn));
				String name = c.getString(c.getColumnIndex(mNameColumn));
				
				if(name != null && !name.equals("")) mText.setText(name);
				else mText.setText(pid);
				
				break;
			}	
		}
	}
	
	public void setText(String text) {
		mText.setText(text);
	}
	
	public void cleanUp() {
		
		if(mListDialog != null && mListDialog.isShowing()) mListDialog.dismiss();
		
		// The widget closes the cursor passed to setSuggestionSource, so the caller must not close
		// it separately.
		if(mApdater != null && !mApdater.getCursor().isClosed()) mApdater.getCursor().close();		
	}
}
