/*
 * Spinner-like control that shows the chosen FormInstance as text and offers a choice dialog built
 * from an ArrayAdapter. setSuggestionSource must run first: it stores the adapter, builds the
 * dialog and selects item 0. Tapping the text, the arrow or the layout opens the dialog only when
 * there is more than one item. A choice updates the text and mCurrentIdx and notifies both
 * listeners. The selected index is saved and restored across instance state, and -1 stands for a
 * cleared selection.
 */
package com.renvorio.doforms.android.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnItemSpinnerChangeListener;
import com.renvorio.doforms.android.listeners.OnSelectedChangeListener;
import com.renvorio.powereqmobile.android.R;

public class FormInstanceSpinner extends LinearLayout 
{
	private AlertDialog mListDialog;
	private TextView mText;
	
	private OnItemSpinnerChangeListener mOnItemSpinnerChangeListener;
	private OnSelectedChangeListener mSelectedChangeListener;
	
	private ArrayAdapter<FormInstance> mApdater = null;
	
	/**
	 * Selected position in mApdater; -1 means cleared, with empty text.
	 */
	private int mCurrentIdx;
	
	private String mNameColumn;
	private String mIdColumn;
	
	public ArrayAdapter<FormInstance> getApdater() 
	{
		return mApdater;
	}

	public FormInstanceSpinner(Context context) 
	{
		super(context);
		createChildControls(context);
	}
	
	public FormInstanceSpinner(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		createChildControls(context);
	}

	private void createChildControls(Context context) 
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.spinner, this, true);

		mText = (TextView) findViewById(R.id.selectedText);
		mText.setOnClickListener(mOnClickListener);
		
		ImageView vImage = (ImageView) findViewById(R.id.arrow_drop_img);
		vImage.setOnClickListener(mOnClickListener);
		setOnClickListener(mOnClickListener);		
	}
	
	/**
	 * mApdater is always set when mListDialog exists, because setSuggestionSource assigns both; a
	 * single-item list never opens the dialog.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			if(mListDialog != null)
			{
				if (mApdater.getCount() > 1)
					mListDialog.show();
			}
		}
	};
	
	public void setOnSelectedChangeListener(OnSelectedChangeListener onSelectedChangeListener) 
	{
		mSelectedChangeListener = onSelectedChangeListener;
	}
	
	public void setOnItemSpinnerChangeListener(OnItemSpinnerChangeListener onItemSpinnerChangeListener) 
	{
		mOnItemSpinnerChangeListener = onItemSpinnerChangeListener;
	}
	
	/**
	 * The adapter must hold at least one item, since item 0 is shown immediately; calling this
	 * again replaces the dialog and resets the selection to 0.
	 */
	public void setSuggestionSource(String title, ArrayAdapter<FormInstance> records)
    {
		mApdater = records;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setAdapter(mApdater, new DialogInterface.OnClickListener() 
		{
			// The text, the index and then both listeners are updated; the index listener gets the
			// position, and the other gets the record itself.
			public void onClick(DialogInterface dialog, int item) 
			{
				FormInstance vRec = mApdater.getItem(item);
				mText.setText(vRec.getViewData());
				
				mCurrentIdx = item;
				
	            if (mSelectedChangeListener != null)
	            {
	            	mSelectedChangeListener.OnChange(item);
	            }
	            
	            if (mOnItemSpinnerChangeListener != null)
	            {
	            	mOnItemSpinnerChangeListener.OnChange(vRec);
	            }
			}
		});
		
		mListDialog = builder.create();
		
		mCurrentIdx = 0;
		FormInstance vRec = mApdater.getItem(0);
		mText.setText(vRec.getViewData());
   }
	
	/**
	 * For -1, a new empty FormInstance is returned instead of an adapter item; otherwise the
	 * adapter must already be set.
	 */
	public FormInstance getSelectedItem()
	{
		if (mCurrentIdx == -1)
		{
			return new FormInstance();
		}
		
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
	 * An index at or beyond the item count, or any index before an adapter is set, is ignored, and
	 * the current selection stays.
	 */
	public void setSelectedIndex(int selectedIndex) 
	{
		if(selectedIndex == -1)
		{
			mCurrentIdx = selectedIndex;
			mText.setText("");
			return;
		}
		
		if (mApdater != null && mApdater.getCount() > selectedIndex) 
		{
			mCurrentIdx = selectedIndex;
			FormInstance vRec = mApdater.getItem(selectedIndex);
			mText.setText(vRec.getViewData());
		}
	}
	
	/**
	 * Matches by display text and takes the first equal entry; when nothing matches, the selection
	 * and the text are left unchanged.
	 */
	public void setSelectedFormInstance(FormInstance pFormInstance) 
	{
		
		for (int vTmpIdx = 0; vTmpIdx < mApdater.getCount(); vTmpIdx++) 
		{
			FormInstance vRec = mApdater.getItem(vTmpIdx);
			
			if (vRec.getViewData().equals(pFormInstance.getViewData()))
			{
				mText.setText(vRec.getViewData());
				mCurrentIdx = vTmpIdx;
				break;
			}
		}
	}

	public void setText(String text) 
	{
		mText.setText(text);
	}

	/**
	 * Closes the dialog if it is open.
	 */
	public void cleanUp()
	{
        if (mListDialog != null && mListDialog.isShowing()) 
        {
        	mListDialog.dismiss();
        }
	}
	
	/**
	 * Carries only the selected index; the adapter's contents are not saved, so the owner must set
	 * them again.
	 */
	private static class SavedState extends View.BaseSavedState 
	{
	    public final int mCurrentIdx;

	    private SavedState(Parcelable superState, int mCurrentIdx) 
	    {
	        super(superState);
	        
	        this.mCurrentIdx = mCurrentIdx;
	    }
	    
	    private SavedState(Parcel in) 
	    {
	        super(in);
	        
	        mCurrentIdx = in.readInt();
	    }
	    
	    public void writeToParcel(Parcel out, int flags) 
	    {
	        super.writeToParcel(out, flags);
	        out.writeInt(mCurrentIdx);
	    }
	    
	    //required field that makes Parcelables from a Parcel
	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() 
	    {
	        public SavedState createFromParcel(Parcel in) 
	        {
	            return new SavedState(in);
	        }

	        public SavedState[] newArray(int size) 
	        {
	            return new SavedState[size];
	        }
	    };
	}
	
	@Override
    protected Parcelable onSaveInstanceState() 
    {
        Parcelable parcelable = super.onSaveInstanceState();
        return new SavedState(parcelable, mCurrentIdx);
    }

	/**
	 * The index is assigned before setSelectedIndex, so it survives even when the adapter is not
	 * yet set and the text cannot be updated.
	 */
	@Override
    protected void onRestoreInstanceState(Parcelable state) 
	{
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mCurrentIdx = savedState.mCurrentIdx;
        setSelectedIndex(mCurrentIdx);
    }
    
	/**
	 * Only this view's own state is restored; the inflated children do not restore theirs.
	 */
	@Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) 
	{
        dispatchThawSelfOnly(container);
    }
	
	/**
	 * Enabling only attaches or removes the click listeners and changes the arrow image's enabled
	 * flag; super.setEnabled is not called, so this layout's own enabled flag is left as it was.
	 */
	@Override
	public void setEnabled(boolean pEnabled) 
	{
		mText = (TextView) findViewById(R.id.selectedText);
		ImageView vImage = (ImageView) findViewById(R.id.arrow_drop_img);
		
		vImage.setEnabled(pEnabled);
		
		if (pEnabled)
		{
			mText.setOnClickListener(mOnClickListener);
			vImage.setOnClickListener(mOnClickListener);
			setOnClickListener(mOnClickListener);
		}
		else
		{
			mText.setOnClickListener(null);
			vImage.setOnClickListener(null);
			setOnClickListener(null);
		}
	}
}
