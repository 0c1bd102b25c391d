/*
 * Adapts a list of HierarchyElement objects to list rows. setListItems swaps in the whole list,
 * and the count and item lookups read straight from it. Each row is a freshly built
 * HierarchyElementView with a transparent background. Whether a row can be selected depends on its
 * element's type.
 */
package org.raltalor.collect.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.views.HierarchyElementView;

public class HierarchyListAdapter extends BaseAdapter {
	private List<HierarchyElement> mItems = new ArrayList<HierarchyElement>();
	
	private Context mContext;
	
	public HierarchyListAdapter(Context context) {
		mContext = context;
	}
	
	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are renumbered whenever the list is replaced.
		return position;
	}

    public boolean isEnabled(int position) {
    	HierarchyElement element = mItems.get(position);
    	if (element != null) {
    		// "add new repeat" prompts are not selectable
    		if (element.getType() == 2) {
    			return false;
    		}
    		// repeat entries are only selectable at the end of a repeatable section
    		else if (element.getType() == 3) {
    			if (element.IsEndOfRepeatableSection() == true)
        			return true;
        		else
        			return false;
    		}
    	}

    	// Null elements and any other type fall back to the BaseAdapter default.
    	return super.isEnabled(position);
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so a new view is built on every call.
		HierarchyElementView hev = new HierarchyElementView(mContext, mItems.get(position));
		
		// In ARGB, 0x00000000 is fully transparent.
		int colorId = 0x00000000;
		hev.setBackgroundColor(colorId);
		return hev;
	}
	
	public void setListItems(List<HierarchyElement> it) {
		// The caller's list is kept by reference, so later changes to it show through here.
		mItems = it;
	}
	
}
