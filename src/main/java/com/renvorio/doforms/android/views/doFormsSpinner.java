/*
 * A spinner-like control: a text field and an arrow inflated from R.layout.spinner show the
 * current choice, and a tap opens an AlertDialog that lists the adapter's items. One of the two
 * setSuggestionSource overloads must run first; it builds the adapter and the dialog, selects
 * index 0 and shows that item's text. Items come either from a cursor, labelled by its name column
 * with the id column as fallback, or from an ArrayAdapter of Strings or of Vectors whose element 1
 * is the label. The chosen index lives in mCurrentIdx, is reported to listeners when picked in the
 * dialog, and survives view state save and restore through SavedState.
 */
package com.renvorio.doforms.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.listeners.OnItemSpinnerChangeListener;
import com.renvorio.doforms.android.listeners.OnSelectedChangeListener;
import com.renvorio.powereqmobile.android.R;

import java.util.Vector;

public class doFormsSpinner extends LinearLayout
{
	/**
	 * Position of the selection in the adapter; set by the dialog, setSelectedIndex, setSelectedId
	 * and state restore.
	 */
	private int mCurrentIdx;
	private TextView mText;
	private AlertDialog mListDialog;

	private OnSelectedChangeListener mSelectedChangeListener;
	private OnItemSpinnerChangeListener mOnItemSpinnerChangeListener;
	
	/**
	 * Null until setSuggestionSource runs; it is either a SimpleCursorAdapter or an ArrayAdapter,
	 * and the methods below branch or cast on which one it is.
	 */
	private BaseAdapter mApdater = null;
	
	/**
	 * Column names used to read the id and the label from cursor rows; only the cursor overload
	 * sets them.
	 */
	private String mIdColumn;
	private String mNameColumn;

	public doFormsSpinner(Context context) 
	{
		super(context);
		
		createChildControls(context);
	}
	
	public doFormsSpinner(Context context, AttributeSet attr) 
	{
		super(context, attr);
		
		createChildControls(context);
	}
	
	private void createChildControls(Context context)
	{
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.spinner, this, true);	
        
        mText = (TextView) findViewById(R.id.selectedText);
        // The text, the arrow and the layout itself share one listener, so a tap anywhere on the
        // control opens the list.
        mText.setOnClickListener(mOnClickListener);
        ImageView imgView = (ImageView) findViewById(R.id.arrow_drop_img);
        imgView.setOnClickListener(mOnClickListener);
        this.setOnClickListener(mOnClickListener);
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() 
	{
		public void onClick(View view)
		{	
			// Taps do nothing before a source is set, and a list of one item or fewer is never
			// shown.
			if (mListDialog != null)
			{
				if (mApdater.getCount() > 1)
				{
					mListDialog.show();
				}
			}
		}
	};
	
	public void setOnSelectedChangeListener(OnSelectedChangeListener listener)
	{
		this.mSelectedChangeListener = listener;
	}
	
	public void setOnItemSpinnerChangeListener(OnItemSpinnerChangeListener listener)
	{
		this.mOnItemSpinnerChangeListener = listener;
	}
	
	public void setSuggestionSource(String title, Cursor cursor, String idColumn, String nameColumn)
	{
		mIdColumn = idColumn;
		mNameColumn = nameColumn;
		
		// text1 receives the name column and text2 the id column.
		String[] from = new String[] { nameColumn, idColumn };
		int[] to = new int[] { android.R.id.text1, android.R.id.text2 };
		
		mApdater = new SimpleCursorAdapter(getContext(), android.R.layout.simple_list_item_1, cursor, from, to);
		
		AlertDialog.Builder listDialogBuilder = new AlertDialog.Builder(getContext());
		listDialogBuilder.setTitle(title);
		listDialogBuilder.setAdapter(mApdater, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) 
			{
				// Picking a row stores its index, shows its name (or its id if the name is null or
				// empty) and notifies only mSelectedChangeListener; the item listener is not
				// called for cursor sources.
				mCurrentIdx = choice;
				// getItem moves the adapter's cursor to the chosen row, so the column reads below
				// come from that row.
				Cursor c = (Cursor) mApdater.getItem(choice);
				String id = c.getString(c.getColumnIndex(mIdColumn));
				String text = c.getString(c.getColumnIndex(mNameColumn));
				
				if (text != null && !text.equals(""))
				{
					mText.setText(text);
				}
				else
				{
					mText.setText(id);
				}
					
				if (mSelectedChangeListener != null)
					mSelectedChangeListener.OnChange(choice);
				
			}
		});
		mListDialog = listDialogBuilder.create();
		
		// Starts on row 0, so the cursor needs at least one row.
		mCurrentIdx = 0;
		Cursor c = (Cursor) mApdater.getItem(mCurrentIdx);
		String id = c.getString(c.getColumnIndex(mIdColumn));
		String text = c.getString(c.getColumnIndex(mNameColumn));
		
		if (text != null && !text.equals(""))
		{
			mText.setText(text);
		}
		else
		{
			mText.setText(id);
		}
	}
	
	public void setSuggestionSource(String title, ArrayAdapter<?> adapter)
	{
		// Items must be all Strings or all Vectors, because the type of the currently selected
		// item decides how the picked item is read.
		mApdater =  adapter;
		
		AlertDialog.Builder listDialogBuilder = new AlertDialog.Builder(getContext());
		listDialogBuilder.setTitle(title);
		listDialogBuilder.setAdapter(mApdater, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) 
			{
			   {
				    ArrayAdapter<?> adapter = (ArrayAdapter<?>) mApdater;
					// A Vector item shows its element 1; any other item is cast to String.
					if (adapter.getItem(mCurrentIdx) instanceof Vector)
					{
						Vector currentColumns = (Vector) adapter.getItem(choice);
						mText.setText((CharSequence)currentColumns.get(1));
					}
					else
					    mText.setText((String)adapter.getItem(choice));
					
					mCurrentIdx = choice;
					
					if (mSelectedChangeListener != null)
					mSelectedChangeListener.OnChange(choice);
					
					// Unlike the cursor source, this also hands the picked object itself to the
					// item listener.
					if (mOnItemSpinnerChangeListener != null)
					{
						mOnItemSpinnerChangeListener.OnChange(adapter.getItem(choice));
						
					}
			   }
			}
		});
		mListDialog = listDialogBuilder.create();
		
		
		// Starts on item 0, so the adapter must not be empty.
		mCurrentIdx = 0;
		ArrayAdapter<?> adapterTmp = (ArrayAdapter<?>) mApdater;
		if (adapterTmp.getItem(0) instanceof Vector)
		{
			Vector currentColumns = (Vector) adapterTmp.getItem(mCurrentIdx);
			mText.setText((CharSequence)currentColumns.get(1));
		}
		else
			mText.setText((String)adapterTmp.getItem(mCurrentIdx));

	}
	
	/**
	 * Only for cursor sources, since an ArrayAdapter item fails the Cursor cast; the returned
	 * cursor is the adapter's own, moved to the selection. getSelectedItemArray returns the item
	 * untyped for either source.
	 */
	public Cursor getSelectedItem()
	{
		return (Cursor) mApdater.getItem(mCurrentIdx);
	}
	
	public Object getSelectedItemArray()
	{
		return mApdater.getItem(mCurrentIdx);
	}
	
	public String getText()
	{
		return mText.getText().toString();
	}
	
	public int getSelectedIndex()
	{
		return mCurrentIdx;
	}
	
	/**
	 * Moves the selection and refreshes the shown text without notifying listeners; with no
	 * adapter set yet, only the index is stored.
	 */
	public void setSelectedIndex(int idx)
	{
		mCurrentIdx = idx;
		
		if (mApdater instanceof SimpleCursorAdapter)
		{
			Cursor c = (Cursor) mApdater.getItem(mCurrentIdx);
			String id = c.getString(c.getColumnIndex(mIdColumn));
			String text = c.getString(c.getColumnIndex(mNameColumn));
			
			if (text != null && !text.equals(""))
			{
				mText.setText(text);
			}
			else
			{
				mText.setText(id);
			}
		}
		else if(mApdater instanceof ArrayAdapter)
		{
			ArrayAdapter<?> adapter = (ArrayAdapter<?>) mApdater;
			if (adapter.getItem(mCurrentIdx) instanceof Vector)
			{
				Vector currentColumns = (Vector) adapter.getItem(mCurrentIdx);
				mText.setText((CharSequence)currentColumns.get(1));
			}
			else
			    mText.setText((String)adapter.getItem(mCurrentIdx));
		}
		
	}
	
	/**
	 * Scans the cursor from its first row for an id column equal to id; the first match becomes
	 * the selection and the shown text, and if nothing matches, nothing changes. Listeners are not
	 * notified, the cursor is left on the match or past the last row, and array sources are
	 * ignored.
	 */
	public void setSelectedId(String id)
	{
		if (mApdater instanceof SimpleCursorAdapter)
		{		
			SimpleCursorAdapter adapter = (SimpleCursorAdapter)mApdater;
			
			Cursor c = adapter.getCursor();
	        c.moveToFirst();
	        while(!c.isAfterLast())
	        {
	            if (c.getString(c.getColumnIndex(mIdColumn)).equals(id)) 
	             {
	                 mCurrentIdx = c.getPosition();
	            	 id = c.getString(c.getColumnIndex(mIdColumn));
	     			 String text = c.getString(c.getColumnIndex(mNameColumn));
	     			 
	     			 if (text != null && !text.equals(""))
	     			 {
	     				 mText.setText(text);
	     			 }
	     			 else
	     			 {
	     				 mText.setText(id);
	     			 }
	     			 
	     			 break;
	             }
	           c.moveToNext();
	        }
		}
	}
			
 	/**
 	 * Overrides the shown text only; the selected index stays as it was.
 	 */
 	public void setText(String text) 
	{
		mText.setText(text);
	}
	
	/**
	 * Dismisses the list dialog if it is showing; the adapter, the selection and the listeners are
	 * kept.
	 */
	public void cleanUp()
	{
		if (mListDialog != null && mListDialog.isShowing()){
			mListDialog.dismiss();
		}
	}
	   
	/**
	 * Saved view state: the parent's state plus mCurrentIdx.
	 */
	private static class SavedState extends BaseSavedState {
      public final int mCurrentIdx;
  
      private SavedState(Parcelable superState, int currentIdx) {
          super(superState);
          mCurrentIdx = currentIdx;
      }
  
      private SavedState(Parcel in)
      {
          super(in);
          mCurrentIdx = in.readInt();
      }
  
      @Override
      public void writeToParcel(Parcel out, int in) 
      {
          // The int is written after the parent's data, the same order in which the Parcel
          // constructor reads it back.
          super.writeToParcel(out, in);
          out.writeInt(mCurrentIdx);
      }
  
      /**
       * Parcelable requires this static CREATOR to rebuild the state from a Parcel.
       */
      public static final Parcelable.Creator<SavedState> CREATOR
              = new Parcelable.Creator<SavedState>() {
          public SavedState createFromParcel(Parcel in) 
          {
        	  return new SavedState(in);
          }
  
          public SavedState[] newArray(int arg0) 
          {
        	  return new SavedState[arg0];
          }
        };
	}
	
	@Override
    protected Parcelable onSaveInstanceState() 
	{
		// Wraps the parent's state so that only the index is added to it.
		Parcelable parcelable = super.onSaveInstanceState();
		parcelable = new SavedState(parcelable, mCurrentIdx);
		
		return parcelable;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) 
    {
    	// The cast assumes the state came from onSaveInstanceState above.
    	SavedState s = (SavedState) state;
        super.onRestoreInstanceState(s.getSuperState());
        mCurrentIdx = s.mCurrentIdx; 
        
        // Re-applies the index to refresh the text; if no source is set yet, setSelectedIndex
        // matches neither adapter type and only the index is kept.
        setSelectedIndex(mCurrentIdx);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) 
    {
        // Restores this view's own state from the container but skips its children.
        dispatchThawSelfOnly(container);
    }
}
