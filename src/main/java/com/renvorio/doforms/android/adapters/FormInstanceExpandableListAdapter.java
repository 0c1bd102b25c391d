/*
 * Shows saved form records in an expandable list, grouped by their status string. setGroupList
 * creates one Group per distinct status. The children of a group are recomputed on every call by
 * scanning items for records with that status. FormInstanceFilter matches the display text of
 * records in allItems and replaces items with the matches, but it does not rebuild groups, so a
 * group whose records are all filtered out stays with a count of 0. setItems replaces both lists
 * and rebuilds the groups. Row and check box clicks go to the listeners registered through the two
 * set methods.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.support.v4.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnListItemClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormInstanceExpandableListAdapter extends BaseExpandableListAdapter{
	
	private int resourceId;
    private int textViewResourceId;
    private Context context;
    private List<FormInstance> items = new ArrayList<FormInstance>();
    private List<FormInstance> filtered = new ArrayList<FormInstance>();
    /**
     * allItems starts as the same list as items; the filter always reads allItems, so it stays the
     * unfiltered source while items holds the current filter result.
     */
    private List<FormInstance> allItems = items;
    private FormInstanceFilter filter;
    private List<Group> groups = new ArrayList<Group>();
	OnListItemClickListener listItemClickListener = null;
	OnListItemClickListener listItemCheckBoxListener = null;
	
	/**
	 * Two groups are equal when their groupID values match; groupName is set only for the three
	 * statuses handled in setGroupList.
	 */
	public class Group{
		public String groupID;
		public String groupName;

		@Override
		public boolean equals(Object o) {
			if (o instanceof Group){
				Group gp = (Group)o;
				return gp.groupID.equals(this.groupID);
			}else{
				return false;
			}
		}
		
		
	}
	
	public FormInstanceExpandableListAdapter(Context context, int resourceId, int textViewResourceId) {
        super();
        this.context = context;
        this.resourceId = resourceId;
        this.textViewResourceId = textViewResourceId;
    }
	
	public FormInstanceExpandableListAdapter(Context context, int resourceId, 
			int textViewResourceId, List<FormInstance> objects) {
        super();
        this.context = context;
        setProperties(resourceId, textViewResourceId, objects);
        
    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Each call scans the whole items list again, and a childPosition past the end of the
		// group gives null.
		List<FormInstance> subItems = new ArrayList<FormInstance>();
		Group gp = groups.get(groupPosition);
		if (gp != null){
			subItems = getSubFormInstances(items, gp.groupID);
		}
		
		if (subItems != null && childPosition < subItems.size()){
			return subItems.get(childPosition);
		}else{
			return null;
		}
	}

	private List<FormInstance> getSubFormInstances(List<FormInstance> items,String groupID) {
		List<FormInstance> subItems = new ArrayList<FormInstance>();
		if (items!=null){
			for(FormInstance instance: items){
				// Every record's status must be non-null because equals is called on it.
				if (instance.getStatus().equals(groupID)){
					subItems.add(instance);
				}
			}
		}
		return subItems;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);
        }
		
		final FormInstance instance = (FormInstance)getChild(groupPosition, childPosition);
        	String vd = instance.getViewData();
        	if (convertView.findViewById(textViewResourceId)!=null){
        		TextView tv = (TextView)convertView.findViewById(textViewResourceId);
        		tv.setText(vd);
        	}
        	// Both the support library's text2 id and the platform's text2 id are checked; a
        	// layout holding both shows the saved date and the meta text.
        	if (convertView.findViewById(R.id.text2)!=null){
        		String saveDate = instance.getSavedDate();
        		TextView tv = (TextView)convertView.findViewById(R.id.text2);
        		tv.setText(saveDate);
        	}
        	if (convertView.findViewById(android.R.id.text2)!=null){
        		String meta = instance.getMeta();
        		TextView tv = (TextView)convertView.findViewById(android.R.id.text2);
        		tv.setText(meta);
        	}
        	// Both branches set both views because convertView may be a recycled row left in the
        	// other state.
        	if (resourceId == com.renvorio.powereqmobile.android.R.layout.simple_list_item_with_separator){
        		// A "-" entry is shown as a horizontal separator
        		if (vd.equals("-")){
        			View hod = convertView.findViewById(android.R.id.text1);
        			hod.setVisibility(View.GONE);
        			hod = convertView.findViewById(com.renvorio.powereqmobile.android.R.id.hor_separator);
        			hod.setVisibility(View.VISIBLE);
        		}else{
        			View hod = convertView.findViewById(android.R.id.text1);
        			hod.setVisibility(View.VISIBLE);
        			hod = convertView.findViewById(com.renvorio.powereqmobile.android.R.id.hor_separator);
        			hod.setVisibility(View.GONE);
        		}
        	}
        	if (resourceId == com.renvorio.powereqmobile.android.R.layout.two_item_multiple_choice2 ||  resourceId == com.renvorio.powereqmobile.android.R.layout.one_item_multiple_choice2|| resourceId == com.renvorio.powereqmobile.android.R.layout.one_item_multiple_choice){
        		if (convertView.findViewById(com.renvorio.powereqmobile.android.R.id.twolinecheckbox)!=null){
        			CheckBox chb = (CheckBox)convertView.findViewById(com.renvorio.powereqmobile.android.R.id.twolinecheckbox);
        			// A record whose object view data is not a Boolean leaves the check box in
        			// whatever state the recycled view had.
        			if (instance.getObjectViewData() instanceof Boolean){
        				chb.setChecked((Boolean)instance.getObjectViewData());
        			}
        			// The tag holds the position within the group, not the flat list position.
        			chb.setTag(childPosition);
        			chb.setOnClickListener(new View.OnClickListener() {
	            		
	        			@Override
	        			public void onClick(View v) {
	        				// The listener runs before the record is updated, so it sees the old
	        				// value in getObjectViewData while v.isChecked() already shows the new
	        				// state.
	        				listItemCheckBoxListener.onItemClick(v, instance);
	        				CheckBox chk = (CheckBox)v;						
	        				instance.setObjectViewData(new Boolean(chk.isChecked()));			
	        			}
        			});
        		}
        	}        	        	
            convertView.setOnClickListener(new View.OnClickListener() {
        		
    			@Override
    			public void onClick(View v) {
    				// setOnItemClickListener must have been called before any row is clicked,
    				// because the listener is used without a null check.
    				listItemClickListener.onItemClick(v, instance);
    			}
    		});
        return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<FormInstance> subItems = new ArrayList<FormInstance>();
		Group gp = groups.get(groupPosition);
		if (gp != null){
			subItems = getSubFormInstances(items, gp.groupID);
		}
		
		if (subItems != null ){
			return subItems.size();
		}else{
			return 0;
		}
	}

	@Override
	public Object getGroup(int groupPosition) {

		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null){
			LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // The header is inflated without a parent, so the layout's own root layout parameters
		    // are not applied here.
		    convertView = infalInflater.inflate(com.renvorio.powereqmobile.android.R.layout.forms_group_header, null);		    
		        
		}
		if(convertView != null){
			// Example header: a group named "Completed" with 3 matching records shows "Completed
			// (3)". The count is taken from items, so after filtering it shows only the filtered
			// records.
			int cCount = getChildrenCount(groupPosition);
        	Group gp = groups.get(groupPosition);
			TextView tv = (TextView)convertView.findViewById(com.renvorio.powereqmobile.android.R.id.group_name);
			tv.setText(gp.groupName + " ("+cCount+")");
			if(isExpanded){
				tv = (TextView)convertView.findViewById(com.renvorio.powereqmobile.android.R.id.group_indicator);
				tv.setText("-");
			}else{
				tv = (TextView)convertView.findViewById(com.renvorio.powereqmobile.android.R.id.group_indicator);
				tv.setText("+");
			}
			
		}
		 
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	
	public int getChildFlatPos(FormInstance instance){
		return -1;
	}
	
	public Filter getFilter() {
        if (filter == null) {
            filter = new FormInstanceFilter();
        }
        return filter;
    }
	
	public int getGroupPosition(FormInstance instance){
		// Returns the index of the first group whose id equals the record's project id, or -1 when
		// none matches or there are no groups.
		if (groups != null && groups.size()>0){
			for(int i=0;i<groups.size();i++){
				if (groups.get(i).groupID.equals(instance.getProjectId())){
					return i;
				}
			}
		}
		return -1;
	}
	
	public int getChildPosition(FormInstance instance){
		int iRet = -1;
		// Looks for the record by key id among the items whose status equals its project id; the
		// result is its index there, or -1.
		List<FormInstance> subItems = getSubFormInstances(items, instance.getProjectId());
        
		if (subItems!=null && subItems.size()>0){
		    for (int i=0; i < subItems.size(); i++) {
                FormInstance formInstance = subItems.get(i);
                if (formInstance.getKeyId().equals(instance.getKeyId())) {
                	iRet = i;
                	break;
                } else {
                	iRet = -1;
                }
            }
            
        }
        return iRet;
        
	}
	
	private void setProperties(int resourceId, int textViewResourceId, List<FormInstance> objects){		
		
		// items and filtered refer to the caller's list itself, so a later sort changes
		// that list.
		this.filtered = objects;
		this.items = objects;
		this.allItems = objects;
		this.resourceId = resourceId;
        this.textViewResourceId = textViewResourceId;
        setGroupList(objects);
	}
	
	private void setGroupList(List<FormInstance> objects){		
		
		// Groups are rebuilt in the order their statuses first appear, so [complete, incomplete,
		// complete] gives two groups with complete first.
		groups.clear();		
		if (objects!=null){
			for (FormInstance formInstance : objects) {	            
	            Group gp = new Group();
	            gp.groupID = formInstance.getStatus();
	            if (gp.groupID.equals("incomplete")){
	            	gp.groupName = context.getResources().getString(com.renvorio.powereqmobile.android.R.string.open_form_from_review_incompleted);	            	
	            }else if(gp.groupID.equals("complete")){
	            	gp.groupName = context.getResources().getString(com.renvorio.powereqmobile.android.R.string.open_form_from_review_completed);	            	
	            }else if (gp.groupID.equals("")&& "backup".equals(formInstance.getType())){
	            	gp.groupName = context.getResources().getString(com.renvorio.powereqmobile.android.R.string.open_form_from_review_sent);
	            }

	            // Because equality uses groupID, a group's name comes from the first record seen
	            // with that status; later records with the same status are skipped.
	            if(! groups.contains(gp)){
	            	groups.add(gp);	            	
	            }
	        }
		}
			
	}
	
	
	
	public void setOnItemClickListener(OnListItemClickListener listener){
		listItemClickListener = listener;
	}
	
	public void setOnCheckBoxItemClickListener(OnListItemClickListener listener){
		listItemCheckBoxListener = listener;
	}
	
	public class FormInstanceFilter extends Filter {

        /**
         * Checked before each item during filtering and only changed through setCancelled, so once
         * set it stops every later filter pass until it is cleared.
         */
        private boolean bCancelled = false;
               
        @Override
        protected FilterResults performFiltering(CharSequence constraint) 
        {
            return getFilterResults(constraint);
        }

		@SuppressWarnings("unchecked")
        @Override
        protected void publishResults(
            CharSequence constraint,
            FilterResults results) 
        {
        	
            // items is replaced by the filter result. Each filter pass starts from the full set,
            // so a later, broader constraint brings earlier removed entries back.
            filtered = (ArrayList<FormInstance>)results.values;
            notifyDataSetChanged();
            items = filtered;
            // Invalidated after the swap so the list re-reads groups and children from the new
            // items.
            notifyDataSetInvalidated();
        }

        public boolean isCancelled() {
            return bCancelled;
        }

        public void setCancelled(boolean bCancelled) {
            this.bCancelled = bCancelled;
        }
        
        
        
        
        private FilterResults getFilterResults(CharSequence constraint) 
        {
            FilterResults results = new FilterResults();
            String answer = constraint != null ? constraint.toString() : null;
            // A null or empty constraint returns a copy of all items.
            if( null != answer && answer.toString().length() > 0)
            {	try{            	
            		Log.i(FormInstanceAdapter.class.getSimpleName (), "performFiltering, answer:");
	            	ArrayList<FormInstance> filtList = new ArrayList<FormInstance>(); 
	            	ArrayList<FormInstance> itemCopy = new ArrayList<FormInstance>();
	            	synchronized(this){
	            		itemCopy.addAll(allItems);
	            	}
	            	for (int i = 0, l = itemCopy.size(); i < l; i++)
	            	{
	            		if (bCancelled == true){
	                    	Log.i(FormInstanceAdapter.class.getSimpleName (), "performFiltering bCancelled=true --> exit filter");
	                        // On cancel, the results hold only the records matched before the
	                        // stop.
	                        break;
	            		}
	            		
	            		FormInstance ts = itemCopy.get(i);
	            		// The match is a case-sensitive substring test, so "pump" does not match
	            		// "Pump Check"; records with null display text are never included.
	            		if (ts.getViewData() != null && ts.getViewData().contains(constraint.toString()))
	            			filtList.add(ts);
	            	}
	            	results.count = filtList.size();
	            	results.values = filtList;
	            	
            	}catch(Exception e){
            		e.printStackTrace();
            		synchronized(this){
            			ArrayList<FormInstance> itemCopy = new ArrayList<FormInstance>();
            			synchronized(this){
	                		itemCopy.addAll(allItems);
	                	}
            			results.count = itemCopy.size();
	                	results.values = itemCopy;
            		}
            	}
            }else{
            	ArrayList<FormInstance> itemCopy = new ArrayList<FormInstance>();
            	synchronized(this){
            		itemCopy.addAll(allItems);
            	}
            	results.count = itemCopy.size();
            	results.values = itemCopy;
            }
            return results;
        }
        
        /**
         * Runs the filter on the calling thread and returns only the count; items and the view are
         * left unchanged.
         */
        public int getFilteredItemCount(CharSequence constraint){
        	FilterResults result = getFilterResults(constraint);
        	return result.count;
        }

    }

	public List<FormInstance> getItems() {
		// Returns the list currently in use, which holds the filtered records after a filter pass.
		return items;
	}

	public void setItems(List<FormInstance> items) {
		// A null list clears every group, so the view becomes empty.
		notifyDataSetChanged();
		
		this.items = items;
		this.allItems = items;
		if (items != null){
			setGroupList(items);
		}else{
			groups.clear();
		}
		
		notifyDataSetInvalidated();
		
	}
	
	public void sort(boolean isAscending) {
		notifyDataSetChanged();
		
		if (isAscending) {
			// Ascending uses FormInstance's natural order, while the descending case only reverses
			// the current order. After an ascending sort, [a,b,c] becomes [c,b,a], but an unsorted
			// list is reversed as it stands. Groups are not rebuilt, but their children follow the
			// new order because they are read from items on each call.
			Collections.sort(items);
		} else {
			Collections.reverse(items);
		}
		notifyDataSetInvalidated();
		
	}
}
