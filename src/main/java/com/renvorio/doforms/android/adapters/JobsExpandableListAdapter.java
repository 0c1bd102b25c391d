/*
 * Adapts a flat list of FormInstance jobs into a two-level ExpandableListView whose groups are
 * either distinct projects or, in agenda mode, distinct formatted scheduled start dates. The group
 * lists are built once, from the list given to the five-argument constructor. Children are found
 * again on each call by scanning items for the entries of a group. The nested FormInstanceFilter
 * parses an XML filter string on Filter's worker thread, builds a new list and, in publishResults,
 * copies it into items; this changes the children but not the groups. Row and checkbox taps call
 * the two OnListItemClickListener fields directly, so they should be set before rows are shown.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.data.Project;
import com.renvorio.doforms.android.listeners.OnListItemClickListener;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

public class JobsExpandableListAdapter extends BaseExpandableListAdapter {
	private Context context;

	/**
	 * Source list for all children. After the five-argument constructor it is the same list object
	 * the caller passed in, and publishResults replaces its contents in place.
	 */
	private List<FormInstance> items = new ArrayList<FormInstance>();
	private List<FormInstance> filtered = new ArrayList<FormInstance>();
	private int resourceId;
	private int textViewResourceId;

	/**
	 * Distinct projects in first-seen order. When not grouping by agenda date, an entry's index is
	 * its group position.
	 */
	private List<Project> projects = new ArrayList<Project>();
	
	/**
	 * Chooses which group list getGroup, getGroupCount, getChild and getChildrenCount read.
	 */
	private boolean isGroupByAgendaDate = false;
	/**
	 * Distinct FULL-style date strings of scheduled start times, in first-seen order. Every lookup
	 * below formats dates with the same DateFormat call, because groups are matched by string
	 * equality.
	 */
	private List<String> agendaDateList = new ArrayList<String>();
	/**
	 * When false, getChildView hides the scheduled-job icon view entirely instead of clearing its
	 * image.
	 */
	private boolean isShowScheduledJobIcon = false;
	
	/**
	 * Leaves items, projects and agendaDateList empty, so the adapter reports no groups; calling
	 * setItems afterwards still builds none.
	 */
	public JobsExpandableListAdapter(Context context, int resourceId,
			int textViewResourceId) {
		this.context = context;
		this.resourceId = resourceId;
		this.textViewResourceId = textViewResourceId;
	}

	/**
	 * The grouping flag is stored before setProperties runs, because setProperties reads it to
	 * decide whether to build agenda dates or projects.
	 */
	public JobsExpandableListAdapter(Context context, int resourceId,
			int textViewResourceId, List<FormInstance> filtered, boolean isGroupByAgendaDate) {
		this.context = context;
		this.isGroupByAgendaDate = isGroupByAgendaDate;
		this.setProperties(resourceId, textViewResourceId, filtered);		
	}
	
	/**
	 * Builds the group's child list from items again and returns the entry at childPosition, or
	 * null when the position is past the end or the agenda date is empty. For example, with items
	 * in projects P1, P2, P1 and group 0 = P1, child 1 is the third item.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
	    List<FormInstance> children = new ArrayList<FormInstance>();
	    if(isGroupByAgendaDate){
	    	String agendaDate = agendaDateList.get(groupPosition);
    		if(!StringUtils.isNullOrEmpty(agendaDate)){
		    	children = getSubFormInstancesByAgendaDate(items, agendaDate);			
				if ((children == null)||childPosition >= children.size()) {
					return null;
				}
				return children.get(childPosition);
	    	}	    
	    }else {
	    	final Project project = projects.get(groupPosition);
		    if(project != null){
		    	children = getSubFormInstances(items, project.projectID);			
				if ((children == null)||childPosition >= children.size()) {
					return null;
				}
				return children.get(childPosition);
		    }
	    }
	    return null;
	   
	}

	
	/**
	 * Returns a new list of the entries whose project id equals curProjectId exactly, in items
	 * order; a null input gives an empty list.
	 */
	private List<FormInstance> getSubFormInstances(List<FormInstance> formInstanceList, String curProjectId){	
		List<FormInstance> list = new ArrayList<FormInstance>();
		if(formInstanceList != null){
			for (Iterator<FormInstance> iterator = formInstanceList.iterator(); iterator
					.hasNext();) {
				final FormInstance formInstance = iterator.next();
				if (formInstance.getProjectId().equals(curProjectId)) {
					list.add(formInstance);
				}
			}
		}
		return list;
	}
	
	/**
	 * Ids are positions within a group, so children in different groups can share an id.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * Reuses convertView when one is given, otherwise inflates resourceId without attaching it to
	 * parent. Each field is bound only if the layout contains its id, so one method serves several
	 * row layouts.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View itemView = convertView;
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(resourceId, parent, false);
		}

		final FormInstance formInstance = (FormInstance) getChild(groupPosition, childPosition);
		String data = formInstance.getViewData();
		if (itemView.findViewById(textViewResourceId) != null) {
			((TextView) itemView.findViewById(textViewResourceId)).setText(data);
		}

		// R here is the support library R from the imports, distinct from android.R.id.text2
		// checked next; a layout holding both ids gets both bound.
		if(itemView.findViewById(R.id.text2)!= null){
			String savedDate = formInstance.getSavedDate();
			((TextView) itemView.findViewById(R.id.text2)).setText(savedDate);
		}	
		if(itemView.findViewById(android.R.id.text2)!= null){
			String metaData = formInstance.getMeta();
			((TextView) itemView.findViewById(android.R.id.text2)).setText(metaData);
		}			
		
		if(itemView.findViewById(com.renvorio.powereqmobile.android.R.id.scheduled_job_icon)!= null){
			ImageView scheduleJobIconView = (ImageView) itemView.findViewById(com.renvorio.powereqmobile.android.R.id.scheduled_job_icon);
			// With the icon enabled, non-scheduled rows get a null drawable, so a recycled view
			// does not keep an icon from an earlier row.
			if(isShowScheduledJobIcon){
				if(formInstance.isScheduledInstance()){
					scheduleJobIconView.setImageDrawable(context.getDrawable(com.renvorio.powereqmobile.android.R.drawable.scheduled_job));
					
					// Measure a single text line to center the icon vertically against it
					TextView tx = (TextView)itemView.findViewById(textViewResourceId);
					if(tx != null){
						CharSequence originalTx = tx.getText();
						// Putting a single word in the view before measure(0, 0), which uses
						// unspecified size, yields the height of one text line; the real text is
						// put back afterwards.
						tx.setText("DUMMY");
						tx.measure(0, 0);
						int h = tx.getMeasuredHeight();
						
						RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams)scheduleJobIconView.getLayoutParams();
						// Centres the icon on that line and adds 2 px. For example, a 40 px line
						// and a 24 px icon give (40 - 24) / 2 + 2 = 10. The cast requires the
						// icon's parent to be a RelativeLayout.
						marginParams.topMargin =  (h - marginParams.height)/2 + 2;
																	
						scheduleJobIconView.requestLayout();
						Log.i("FormInstanceAdapter", "getChildView topMargin:"+marginParams.topMargin);
						
						tx.setText(originalTx);
					}
				}else{
					scheduleJobIconView.setImageDrawable(null);
				}					
			}else{
				scheduleJobIconView.setVisibility(View.GONE);
			}				
		}	
		
		// In the separator layout, a row whose view data is exactly "-" shows the horizontal
		// separator in place of text1, and any other row shows text1.
		if (resourceId == com.renvorio.powereqmobile.android.R.layout.simple_list_item_with_separator) {
			// Handling Separator items
			if (data.equals("-")) {
				itemView.findViewById(android.R.id.text1).setVisibility(View.GONE);
				itemView.findViewById(com.renvorio.powereqmobile.android.R.id.hor_separator).setVisibility(View.VISIBLE);
			} else {
				itemView.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
				itemView.findViewById(com.renvorio.powereqmobile.android.R.id.hor_separator).setVisibility(View.GONE);
			}
		}
		
		if((resourceId == com.renvorio.powereqmobile.android.R.layout.two_item_multiple_choice2) 
	   	   ||(resourceId == com.renvorio.powereqmobile.android.R.layout.one_item_multiple_choice2)	
	   	   ||(resourceId == com.renvorio.powereqmobile.android.R.layout.one_item_multiple_choice)){
	    	if(itemView.findViewById(com.renvorio.powereqmobile.android.R.id.twolinecheckbox) != null){
	    		CheckBox cb = (CheckBox)itemView.findViewById(com.renvorio.powereqmobile.android.R.id.twolinecheckbox);
	    		// The box is set only when the object view data is a Boolean; for any other value
	    		// a recycled box keeps its previous checked state.
	    		if(formInstance.getObjectViewData() instanceof Boolean){
	    			cb.setChecked((Boolean)formInstance.getObjectViewData());
	    		}
		    	// The tag holds the position within the group, not a flat list position.
		    	cb.setTag(childPosition);
		    	
		    	cb.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View buttonView) {						
				    	
				    	// The listener runs before the new checked state is stored, so the
				    	// instance still holds the old value while the CheckBox already shows the
				    	// new one.
				    	listItemCheckBoxListener.onItemClick(buttonView, formInstance);
				    	
			    		formInstance.setObjectViewData((Boolean)(((CheckBox)buttonView).isChecked()));
					}
				});
	    	}
	    }
	
		// A new click listener is attached on each bind, so a recycled row reports the instance it
		// currently shows.
		itemView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {				
				listItemClickListener.onItemClick(view, formInstance);
			}
		});
		
		return itemView;
	}

	/**
	 * Counts by building the same child list that getChild uses; an empty agenda date string gives
	 * 0.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
	    List<FormInstance> children = new ArrayList<FormInstance>();
	    if(isGroupByAgendaDate){
	    	String agendaDate = agendaDateList.get(groupPosition);
    		if(!StringUtils.isNullOrEmpty(agendaDate)){
		    	children = getSubFormInstancesByAgendaDate(items, agendaDate);			
				if (children != null) {
					return children.size();
				}		    	
	    	}	    
	    }else {
	    	final Project project = projects.get(groupPosition);
		    if(project != null){
		    	children = getSubFormInstances(items, project.projectID);			
				if (children != null) {
					return children.size();
				}				
		    }
	    }
		
		return 0;
	}
	/**
	 * Returns a String date in agenda mode and a Project otherwise, so callers must cast according
	 * to the mode.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		if(isGroupByAgendaDate)
			return agendaDateList.get(groupPosition);
		else
			return projects.get(groupPosition);
	}

	/**
	 * Reads the list chosen by the current flag. If the flag is switched after construction, the
	 * other list was never built and may be empty.
	 */
	@Override
	public int getGroupCount() {
		if(isGroupByAgendaDate)
			return agendaDateList.size();
		else
			return projects.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Inflates the header with a null root, so layout params from its XML root are not applied.
	 * Agenda headers get a background colour and show only the date. Project headers show the name
	 * and child count, for example "Site A (3)". The indicator text is "-" when expanded and "+"
	 * when collapsed.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
        View itemView = convertView;
		
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(com.renvorio.powereqmobile.android.R.layout.jobs_group_header, null);
		}
	    
	    // set group count
		final int childCount = getChildrenCount(groupPosition);
	    TextView groupNameTv = (TextView)itemView.findViewById(com.renvorio.powereqmobile.android.R.id.group_name);
	    if(isGroupByAgendaDate){
	    	groupNameTv.setBackgroundColor(context.getResources().getColor(com.renvorio.powereqmobile.android.R.color.agenda_group_name_background_color));
	    	groupNameTv.setText(agendaDateList.get(groupPosition));
	    }else {
		    groupNameTv.setText(projects.get(groupPosition).projectName + " ("+childCount+")");
	    }
	    
	    if(isExpanded){
	    	TextView groupIndTv = (TextView)itemView.findViewById(com.renvorio.powereqmobile.android.R.id.group_indicator);
	    	groupIndTv.setText("-");	    	
	    }else{
	    	TextView groupIndTv = (TextView)itemView.findViewById(com.renvorio.powereqmobile.android.R.id.group_indicator);
	    	groupIndTv.setText("+");	
	    }
	    
	    return itemView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Created lazily and then reused, so the cancel flag and the scheduled-only flag persist
	 * across filter runs.
	 */
	private FormInstanceFilter filter;

	public Filter getFilter() {
		if (filter == null)
			filter = new FormInstanceFilter();
		return filter;
	}

	public class FormInstanceFilter extends Filter {
		
		/**
		 * Checked before each item in the main loop. Setting it stops the scan early, and the
		 * matches found so far are still published. Nothing here resets it apart from
		 * setCancelled.
		 */
		private boolean bCancelled = false;
		
		/**
		 * Runs on Filter's worker thread. A typical constraint is <filter project_id="P1"
		 * form_id="F2" question="q1" questiontype="3" answer="10$20"/>. A null or empty constraint
		 * returns all items, or only the scheduled ones.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String BLANK="(Blank)";
			String AUDIO="Audio";
			String VIDEO="Video";
			String IMAGE="Image";
			String DRAWING="Drawing";
			String SIGNATURE="Signature";
			
			String filterValue = (constraint != null) ? constraint.toString() : null;
			// The constraint is an XML <filter> element with project_id, form_id, question, questiontype and answer attributes
			FilterResults results = new FilterResults();
			if ((filterValue != null)&&(filterValue.length() > 0)) {
				
				
				// A parse error, or a missing attribute other than questiontype, throws to the
				// catch below, which returns the unfiltered list instead.
				try {		
					String fproj_id="";
					String fform_id="";
					String fquestion="";
					int fquestiontype = 0;
					String fanswer="";
					
					DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					ByteArrayInputStream bis = new ByteArrayInputStream(filterValue.getBytes("UTF-8"));
					Document doc = dBuilder.parse(bis);
					if(doc != null) {
						// Only the first <filter> element is read.
						NamedNodeMap namedNode = doc.getElementsByTagName("filter").item(0).getAttributes();
						fproj_id= namedNode.getNamedItem("project_id").getNodeValue();
						fform_id= namedNode.getNamedItem("form_id").getNodeValue();
						fquestion= namedNode.getNamedItem("question").getNodeValue();
						try{
						    // A missing or non-numeric questiontype falls back to 0, which
						    // compareAnswer handles as a case-insensitive substring match.
						    fquestiontype = Integer.valueOf(namedNode.getNamedItem("questiontype").getNodeValue());
						}catch(Exception e){
							Log.i("FormInstanceAdapter", "performFiltering, questiontype:"+namedNode.getNamedItem("questiontype"));
							fquestiontype = 0;
						}
						fanswer= namedNode.getNamedItem("answer").getNodeValue();
						
				    }
					Log.i("FormInstanceAdapter", "performFiltering, answer:"+fanswer);
					
					ArrayList<FormInstance> filtered = new ArrayList<FormInstance>();
					List<FormInstance> copiedItems = new ArrayList<FormInstance>();
					// Copies items under the filter's own lock, so the loop works on a snapshot
					// even if publishResults changes items meanwhile.
					synchronized(this){
						copiedItems.addAll(items);
					}
					int i = 0;
					int size = copiedItems.size();
					while (i < size){
						if(bCancelled){
							Log.i("FormInstanceAdapter", "performFiltering bCancelled=true --> exit filter" );
							break;
						}
						final FormInstance formInstance = copiedItems.get(i++);
						String curProjectId = formInstance.getProjectId();
						String curFormKey = formInstance.getFormKey();
							// Project and form ids match by substring, so "P1" also matches "P12",
							// and an empty id matches everything.
							boolean bIsProjectMatched = fproj_id.equals("") || curProjectId.contains(fproj_id);
								
							// Three cases: with no form id every project match is kept; with a
							// form id but no question a form-key match is also required; with a
							// question, the answer tests below decide.
							if(fform_id.equals("")){
								if(bIsProjectMatched){
									filtered.add(formInstance);
								}
								continue;
							}else if(fquestion.equals("")){
								if ((bIsProjectMatched)
									&&(curFormKey.contains(fform_id))){
									filtered.add(formInstance);
								}
								continue;
							}else{
								if ((bIsProjectMatched)
									&&(curFormKey.contains(fform_id))){
									formInstance.setInstancePath(formInstance.getInstancePath());
									Log.i("FormInstanceAdapter", "performFiltering setInstancePath "+formInstance.getFormName());
								}
								
								// "(All)" keeps any instance whose table has a value for the
								// question, even an empty value.
								if(fanswer.equals("(All)")){//All
									if ((bIsProjectMatched)
										&&(curFormKey.contains(fform_id))
										&&(formInstance.getQuestionAnswersTable().get(fquestion) != null)){
										filtered.add(formInstance);
									}
								}else if((fanswer.equals(BLANK)||fanswer.equals(""))){
									if ((bIsProjectMatched)
										&&(curFormKey.contains(fform_id))
										&&(formInstance.getQuestionAnswersTable().get(fquestion) != null)&&formInstance.getQuestionAnswersTable().get(fquestion).trim().equals("")){
										filtered.add(formInstance);
									}else if ((bIsProjectMatched)
										&&(curFormKey.contains(fform_id))
										&&(formInstance.getQuestionAnswersTable().get(fquestion) != null)&&(formInstance.getQuestionAnswersTable().get(fquestion).split(",").length == 0)){
										Log.i("FormInstanceAdapter", "performFiltering, question:"+formInstance.getQuestionAnswersTable().get(fquestion));
										filtered.add(formInstance);
									}
								}else if((fanswer.equals(AUDIO))
										||(fanswer.equals(VIDEO))
										||(fanswer.equals(IMAGE))
										||(fanswer.equals(DRAWING))
										||(fanswer.equals(SIGNATURE))){
									// Media answers match when something other than a placeholder was captured
									if (
										(bIsProjectMatched)
										&&(curFormKey.contains(fform_id))
										&&(formInstance.getQuestionAnswersTable().get(fquestion) != null)
										&&(!formInstance.getQuestionAnswersTable().get(fquestion).trim().equals(""))
										&&(!formInstance.getQuestionAnswersTable().get(fquestion).trim().equals("no media"))
										&&(!formInstance.getQuestionAnswersTable().get(fquestion).trim().equals("media error"))
									   )
									{
											filtered.add(formInstance);
									}							
								}else if ((bIsProjectMatched)
									&&(curFormKey.contains(fform_id))
									&&(formInstance.getQuestionAnswersTable().get(fquestion) != null)
									&&(compareAnswer(fquestiontype, formInstance.getQuestionAnswersTable().get(fquestion), fanswer))){
									// Other answers go to compareAnswer with the parsed question
									// type. For example, type 3 with answer "10$20" keeps an
									// instance whose value is "15".
									filtered.add(formInstance);
								}
								// Empties the instance's question-answer table once the instance
								// has been tested in the question branch, so later reads of that
								// table find it empty.
								formInstance.getQuestionAnswersTable().clear();
						}
					}
					
					// The scheduled-only restriction is applied after all other conditions and
					// keeps instances with a non-empty start time.
					if(isFilterScheduledJobsOnly){
						List<FormInstance> tempList = filtered;
						filtered = new ArrayList<FormInstance>();
						for (Iterator<FormInstance> iterator = tempList.iterator(); iterator
								.hasNext();) {
							FormInstance formInstance = iterator.next();
							if(isScheduledJob(formInstance)){
								filtered.add(formInstance);
							}							
						}
					}
					
					results.count = filtered.size();
					results.values = filtered;
				} catch (Exception e) {
					// Fallback result: every item, or only the scheduled ones when that flag is
					// set.
					e.printStackTrace();
					synchronized(this){
						ArrayList<FormInstance> filtered = new ArrayList<FormInstance>();
						List<FormInstance> copiedItems = new ArrayList<FormInstance>();
						synchronized(this){
							if(isFilterScheduledJobsOnly){
								for (Iterator<FormInstance> iterator = items.iterator(); iterator
								.hasNext();) {
						    		final FormInstance formInstance = iterator.next();
						    		if(isScheduledJob(formInstance)){
						    			filtered.add(formInstance);
						    		}											
						    	}							
							}else{
								copiedItems.addAll(items);
								filtered.addAll(copiedItems);
							}
						}
						
						results.count = filtered.size();
						results.values = filtered;
					}					
				}
			} else {
				// With no constraint the result is all items, or only scheduled ones, gathered
				// under the same lock as the main path.
				ArrayList<FormInstance> filtered = new ArrayList<FormInstance>();
				List<FormInstance> copiedItems = new ArrayList<FormInstance>();
				synchronized(this){
					if(isFilterScheduledJobsOnly){
						for (Iterator<FormInstance> iterator = items.iterator(); iterator
						.hasNext();) {
				    		final FormInstance formInstance = iterator.next();
				    		if(isScheduledJob(formInstance)){
				    			filtered.add(formInstance);
				    		}											
				    	}							
					}else{
						copiedItems.addAll(items);
						filtered.addAll(copiedItems);
					}
				}
				
				results.count = filtered.size();
				results.values = filtered;
			}
			return results;
		}
		
		private Date startDateCondition = null;
		public void setStartDateCondition(Date startDateCondition){
			this.startDateCondition = startDateCondition;
		}
		
		/**
		 * Returns true when the instance's start time, parsed with DateUtils.parseDateTime, falls
		 * on the same calendar day as compareAnswer in the default time zone. An empty start time,
		 * a null date or a null parse result gives false.
		 */
		private boolean compareStartDate(Date compareAnswer, FormInstance formInstance){
			String startTime = formInstance.getStartTime();
			if(StringUtils.isNullOrEmpty(startTime))
				return false;
			
			Date answerDate = DateUtils.parseDateTime(formInstance.getStartTime());
			if(compareAnswer == null||answerDate==null)
				return false;
			
			Calendar calendar1 = Calendar.getInstance();
			calendar1.setTime(compareAnswer);
			Calendar calendar2 = Calendar.getInstance();
			calendar2.setTime(answerDate);
						
			boolean sameDay = calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
			                  calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
			                  calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH);
			
			return sameDay;
		}
		
		/**
		 * Read by all three result paths of performFiltering.
		 */
		private boolean isFilterScheduledJobsOnly = false;
		public void setFilterScheduledJobsOnly(boolean isFilterScheduledJobsOnly){
			this.isFilterScheduledJobsOnly = isFilterScheduledJobsOnly;			
		}
		
		/**
		 * Treats a job as scheduled when getStartTime is non-empty. This is a different test from
		 * isScheduledInstance, which the agenda grouping uses.
		 */
		private boolean isScheduledJob(FormInstance formInstance){
			String startTime = formInstance.getStartTime();
			if(StringUtils.isNullOrEmpty(startTime))
				return false;
			else
				return true;
		}
		
		/**
		 * Returns whether any comma-separated value in answer lies within the filter range for the
		 * numeric and date types; types 7 and others compare text instead. Any exception gives
		 * false.
		 */
		private boolean compareAnswer(int questionType, String answer, String compareAnswer){
			/* compareAnswer holds a range as "from$to" (either side may be empty),
			 * answer may hold several comma-separated values.
			 */
            Log.i("FormInstanceAdapter", "compareAnswer answer: "+answer+ ", compareAnswer : "+compareAnswer);
			try{
				// split drops trailing empty strings, so "10$" gives ["10"] and sets only a lower
				// bound, while "$20" gives ["", "20"] and sets only an upper bound. Text with no
				// "$" is treated as a lower bound.
				String[] splitStr = compareAnswer.split("\\$");
				String str0 = "";
				if(splitStr.length > 0){
				    str0 = splitStr[0].trim();
				}
				
				String str1 = "";
				if(splitStr.length > 1){
				    str1 = splitStr[1].trim();
				}	
				  
				Double[] answerValues = null;
				Double[] fromToValues = new Double[]{null,null}; //{min,max}
				
				String atom="";
				
				// For types 6 and 5, values and bounds are parsed as date-times; for 4 as dates;
				// for 3 through BigDecimal; for 2 and 21 as doubles. Each is then turned into a
				// Double by XPathFuncExpr.toNumeric, so all are compared as numbers.
				if((questionType == 6)
					||(questionType == 5)){
					
					if(!answer.equals("")){					
					    atom = answer;
					    String[] splitAnswer0 = atom.split(",");
						
					    // Empty parts between commas become NaN, so "5,,12" gives {5, NaN, 12}. A
					    // trailing comma adds no element.
					    answerValues = new Double[splitAnswer0.length];
						
						for(int i=0; i < splitAnswer0.length; i++){
							if(!splitAnswer0[i].equals("")){
								org.elrovex.core.model.data.DateTime dt = new org.elrovex.core.model.data.DateTime(DateUtils.parseDateTime(splitAnswer0[i]).getTime());
								answerValues[i] = XPathFuncExpr.toNumeric(dt);
							}else{
								answerValues[i] = Double.NaN;	
							}
						}
					    
					}else{
						answerValues = null;
					}
					
					if(!str0.equals("")){					    
					    atom = str0;
					    fromToValues[0] = XPathFuncExpr.toNumeric(new DateTime(DateUtils.parseDateTime(atom).getTime()));
    				}
					
					if(!str1.equals("")){
						atom = str1;
						fromToValues[1] = XPathFuncExpr.toNumeric(new DateTime(DateUtils.parseDateTime(atom).getTime()));
    				}
				}else if(questionType == 4){
					if(!answer.equals("")){					
					    atom = answer;
					    String[] splitAnswer0 = atom.split(",");
						
					    answerValues = new Double[splitAnswer0.length];
						
						for(int i=0; i < splitAnswer0.length; i++){
							if(!splitAnswer0[i].equals("")){
								answerValues[i] = XPathFuncExpr.toNumeric(DateUtils.parseDate(splitAnswer0[i]));
							}else{
								answerValues[i] = Double.NaN;	
							}
						}
					    
					}else{
						answerValues = null;
					}
					
					if(!str0.equals("")){					    
					    atom = str0;
					    fromToValues[0] = XPathFuncExpr.toNumeric(DateUtils.parseDate(atom));
    				}
					
					if(!str1.equals("")){
						atom = str1;
						fromToValues[1] = XPathFuncExpr.toNumeric(DateUtils.parseDate(atom));
    				}
					
				}else if(questionType == 3){	
					
					if(!answer.equals("")){					
					    atom = answer;
					    String[] splitAnswer0 = atom.split(",");
						
					    answerValues = new Double[splitAnswer0.length];
						
						for(int i=0; i < splitAnswer0.length; i++){
							if(!splitAnswer0[i].equals("")){
								BigDecimal dv = new BigDecimal(splitAnswer0[i]);
								answerValues[i] = XPathFuncExpr.toNumeric(XPathFuncExpr.toNumeric(dv));
							}else{
								answerValues[i] = Double.NaN;	
							}
							
							Log.i("FormInstanceAdapter", "compareAnswer answerDoubleValues["+i+"]: "+answerValues[i]);
						}
					    
					}else{
						answerValues = null;
					}
						
					if(!str0.equals("")){
						BigDecimal dv = new BigDecimal(str0);
						fromToValues[0] = XPathFuncExpr.toNumeric(dv);
					}
					
					if(!str1.equals("")){
						BigDecimal dv = new BigDecimal(str1);
						fromToValues[1] = XPathFuncExpr.toNumeric(dv);
					}					
				}else if((questionType == 2)
						||(questionType == 21)){
					if(!answer.equals("")){					
					    atom = answer;
					    String[] splitAnswer0 = atom.split(",");
						
					    answerValues = new Double[splitAnswer0.length];
						
						for(int i=0; i < splitAnswer0.length; i++){
							if(!splitAnswer0[i].equals("")){
								answerValues[i] = XPathFuncExpr.toNumeric(XPathFuncExpr.toNumeric(Double.parseDouble(splitAnswer0[i])));
							}else{
								answerValues[i] = Double.NaN;	
							}
							
							Log.i("FormInstanceAdapter", "compareAnswer answerDoubleValues["+i+"]: "+answerValues[i]);
						}
					    
					}else{
						answerValues = null;
					}
					
					if(!str0.equals("")){
						fromToValues[0] = XPathFuncExpr.toNumeric(Double.parseDouble(str0));
					}
					
					if(!str1.equals("")){
						fromToValues[1] = XPathFuncExpr.toNumeric(Double.parseDouble(str1));
					}											
				}else if(questionType == 7){
					
					Log.i("FormInstanceAdapter", "compareAnswer (1) DATATYPE_CHOICE "+
							    (answer.equalsIgnoreCase(compareAnswer)));
					
					// Type 7 needs the whole answer to equal the filter text, ignoring case, so a
					// multi-value answer "a,b" does not match "a".
					return answer.equalsIgnoreCase(compareAnswer);
				}else{
					Log.i("FormInstanceAdapter", "compareAnswer (1) "+
						    (answer.toLowerCase().contains(compareAnswer.toLowerCase())));
				
					// Other types match when the filter text appears anywhere in the answer,
					// ignoring case; for example, "Red" matches "dark red".
					return answer.toLowerCase().contains(compareAnswer.toLowerCase());
				}			
				
				Log.i("FormInstanceAdapter", "compareAnswer answerValue: "+null
					    + ", fromToValues[0] : "+fromToValues[0]+ ", fromToValues[1] : "+fromToValues[1]);
						
				if(answerValues!= null)Log.i("FormInstanceAdapter", "compareAnswer answerDoubleValues.length: "+answerValues.length);
				if(fromToValues[0]!= null)Log.i("FormInstanceAdapter", "compareAnswer fromToValues[0]: "+fromToValues[0].doubleValue());
				if(fromToValues[1]!= null)Log.i("FormInstanceAdapter", "compareAnswer fromToValues[1]: "+fromToValues[1].doubleValue());
												
				// An empty answer matches only when the filter gave neither bound.
				if(answerValues== null){
					if((fromToValues[0]== null)&&(fromToValues[1]== null)){
						Log.i("FormInstanceAdapter", "compareAnswer (3) true");
						return true;
					}else{
						Log.i("FormInstanceAdapter", "compareAnswer (2) false");
						return false;
					}
				}
				
				if(answerValues != null){
					if(answerValues.length > 0){
						boolean bMatched = false;
						Double matchedValue = null;
						
						// The first value inside the bounds ends the loop. For example, answer
						// "5,12" with "10$20" rejects 5 and accepts 12, so the result is true. If
						// neither bound is set, bMatched stays false.
						for(int i=0; i < answerValues.length; i++){
							if(answerValues[i] != Double.NaN){
								matchedValue = answerValues[i];
								if((fromToValues[0] != null)&&(fromToValues[1] != null)){
									if((matchedValue >= fromToValues[0])&&(matchedValue <= fromToValues[1])){
										bMatched = true;
									}else{
										bMatched = false;
									}
								}else if((fromToValues[0] != null)&&(fromToValues[1] == null)){
									if(matchedValue >= fromToValues[0]){
										bMatched = true;
									}else{
										bMatched = false;
									}									
								}else if((fromToValues[0] == null)&&(fromToValues[1] != null)){
									if(matchedValue <= fromToValues[1]){
										bMatched = true;
									}else{
										bMatched = false;
									}									
								}
								
								if(bMatched){
									break;
								}
							}						   
						}
						
						if(bMatched){
							Log.i("FormInstanceAdapter", "compareAnswer(8) "+bMatched+" with "+(matchedValue));
						}else{
							Log.i("FormInstanceAdapter", "compareAnswer(8) "+bMatched);
						}
						return bMatched;
					}else{
						// An answer made only of commas gives an empty array. It fails a two-sided
						// range and passes a one-sided or open one.
						if((fromToValues[0]!= null)&&(fromToValues[1]!= null)){
							Log.i("FormInstanceAdapter", "compareAnswer (4) false");
							return false;
						}else{
							Log.i("FormInstanceAdapter", "compareAnswer (7) true");
							return true;
						}
					}
				}
				
			}catch(Exception e){
				// Parse errors, such as a non-numeric value for type 3, end here and count as no
				// match.
				e.printStackTrace();
			}
			
			Log.i("FormInstanceAdapter", "compareAnswer (9) false");
			return false;
		}


		/**
		 * Runs on the UI thread. It copies the new list into items in place, so getChild and
		 * getChildrenCount see it. projects and agendaDateList are not rebuilt, so groups left
		 * with no matches show zero children. A null result leaves items empty.
		 */
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			filtered = (ArrayList<FormInstance>) results.values;
			notifyDataSetChanged();
			items.clear();
			if(filtered != null){
				for (int i = 0, l = filtered.size(); i < l; i++)
					items.add(filtered.get(i));
			}
			notifyDataSetInvalidated();
		}

		public boolean isCancelled(){
			return bCancelled;
		}
		
		public void setCancelled(boolean bCanceled){
			this.bCancelled = bCanceled;
		}
		
	}
	
	public int getChildFlatPos(FormInstance formInstance){
		return -1;
	}
	
	/**
	 * In agenda mode, scheduled instances are located by their formatted start date. Every other
	 * case searches projects by exact project id. Returns -1 when nothing matches.
	 */
	public int getGroupPosition(FormInstance formInstance){
		int groupPos = -1;
		
		if(isGroupByAgendaDate()&&formInstance.isScheduledInstance()){
			Date startDate = formInstance.getScheduledStartTime();
			
			String firstDateString = DateFormat.getDateInstance(DateFormat.FULL).format(startDate);
			
			if(agendaDateList != null){
				if(agendaDateList.size() > 0){
					for(int i=0; i<agendaDateList.size(); i++){
						if(agendaDateList.get(i).equals(firstDateString)){
							groupPos = i;
							break;
						}
					}	
				}
			}
		}else{
			if(projects != null){
				if(projects.size() > 0){
					for(int i=0; i<projects.size(); i++){
						if(projects.get(i).projectID.equals(formInstance.getProjectId())){
							groupPos = i;
							break;
						}
					}	
				}
			}
		}
			
		return groupPos;
	}
	/**
	 * Finds the index by building the instance's group list again and comparing getKeyId with
	 * equals. Returns -1 when the instance is absent, for example after a filter removed it from
	 * items.
	 */
	public int getChildPosition(FormInstance formInstance){
		int childPos = -1;
		List<FormInstance> children = null;
	    if(isGroupByAgendaDate&&formInstance.isScheduledInstance()){
			Date startDate = formInstance.getScheduledStartTime();
			
			String firstDateString = DateFormat.getDateInstance(DateFormat.FULL).format(startDate);			
			if(!StringUtils.isNullOrEmpty(firstDateString)){
		    	children = getSubFormInstancesByAgendaDate(items, firstDateString);
			}	    
	    }else {
	    	children = getSubFormInstances(items, formInstance.getProjectId());
	    }
		
		if(children != null	){
			if(children.size() > 0){
				for(int i=0; i<children.size(); i++){
					if(children.get(i).getKeyId().equals(formInstance.getKeyId())){
						childPos = i;
						break;
					}
				}	
			}
		}
			
		return childPos;
	}
	
	/**
	 * items and filtered both refer to the caller's list, not a copy, so later filtering and
	 * sorting rewrite that list.
	 */
	private void setProperties(int resourceId, int textViewResourceId,
			List<FormInstance> filtered) {
		this.filtered = filtered;
		this.items = filtered; 
		this.resourceId = resourceId;
		this.textViewResourceId = textViewResourceId;
		if(isGroupByAgendaDate()) {
			setAgendaDateList(filtered);
		}else {
			setProjectList(filtered);
		}
	}
	
	/**
	 * Creates a list of unique projects from the supplied forms list.
	 */
	private void setProjectList(List<FormInstance> forms) {
		// Duplicates are detected with List.contains, which depends on Project.equals; kept
		// entries stay in first-seen order.
		projects.clear();
		if(forms != null){
			for (Iterator<FormInstance> iterator = forms.iterator(); iterator
					.hasNext();) {
				final FormInstance formInstance = iterator.next();
	    		Project item = new Project();
	    		item.projectID = formInstance.getProjectId();
	    		item.projectName = formInstance.getProjectName();
	    		
	    		if (!projects.contains(item)) {
	    			this.projects.add(item);
	    		}
			}
		}
	}
	
	/**
	 * Package-private; each row tap in getChildView calls it.
	 */
	OnListItemClickListener listItemClickListener = null;
	public void setOnItemClickListener(OnListItemClickListener listener) {
		this.listItemClickListener = listener;
	}
	
	/**
	 * Called on checkbox taps before the instance's stored value is updated.
	 */
	OnListItemClickListener listItemCheckBoxListener = null;
	public void setOnCheckBoxItemClickListener(OnListItemClickListener listener) {
		this.listItemCheckBoxListener = listener;
	}

    /**
     * Returns the live list, not a copy.
     */
    public List<FormInstance> getItems(){
    	return items;
    }
    
    /**
     * Replaces the list without rebuilding groups or notifying the view.
     */
    public void setItems(List<FormInstance> formInstaceList){
    	items = formInstaceList;
    }
    
    /**
     * Ascending uses FormInstance's natural ordering. Descending only reverses the current order,
     * so it yields descending order only if the list was sorted ascending first. The list is
     * reordered in place.
     */
    public void sort(boolean asc){
    	this.notifyDataSetChanged();
    	if(asc){
    		Collections.sort(this.items);
    	}else{
    		Collections.reverse(this.items);
    	}
    	this.notifyDataSetInvalidated();
    }
	
	/**
	 * Only instances for which isScheduledInstance is true create groups. The FULL style formats
	 * in the default locale, so strings change with the device locale but stay consistent within
	 * one run.
	 */
	private void setAgendaDateList(List<FormInstance> forms) {
		this.agendaDateList.clear();
		
		for (Iterator<FormInstance> iterator = forms.iterator(); iterator
				.hasNext();) {
			final FormInstance formInstance = iterator.next();
			if(formInstance.isScheduledInstance()){
				Date startDate = formInstance.getScheduledStartTime();
				
				String firstDateString = DateFormat.getDateInstance(DateFormat.FULL).format(startDate);
				if(!agendaDateList.contains(firstDateString)){
			    	this.agendaDateList.add(firstDateString);
				}
			}				
		}
	}
	
	public void setShowScheduledJobIcon(boolean isShowScheduledJobIcon){
		this.isShowScheduledJobIcon = isShowScheduledJobIcon;
	}

	public boolean isGroupByAgendaDate() {
		return isGroupByAgendaDate;
	}

	/**
	 * Changes which group list is read but builds neither list.
	 */
	public void setGroupByAgendaDate(boolean isGroupByAgendaDate) {
		this.isGroupByAgendaDate = isGroupByAgendaDate;
	}
	
	/**
	 * Formats each scheduled instance's start date and keeps the instances whose string equals
	 * compareDate. Instances that are not scheduled are never returned, so they appear in no
	 * agenda group.
	 */
	private List<FormInstance> getSubFormInstancesByAgendaDate(List<FormInstance> formInstanceList, String compareDate){	
		List<FormInstance> list = new ArrayList<FormInstance>();
		if(formInstanceList != null){
			for (Iterator<FormInstance> iterator = formInstanceList.iterator(); iterator
					.hasNext();) {
				final FormInstance formInstance = iterator.next();
				if(formInstance.isScheduledInstance()){
					Date startDate = formInstance.getScheduledStartTime();
					
					String firstDateString = DateFormat.getDateInstance(DateFormat.FULL).format(startDate);
				    if (firstDateString.equals(compareDate)) {
						list.add(formInstance);
				    }
				}				
			}
		}
		return list;
	}
	
    /**
     * Maps any date to the index of its agenda group by formatting it the same way as
     * setAgendaDateList. Returns -1 outside agenda mode or when no listed job falls on that day.
     */
    public int getGroupPosByAgendaDate(Date curDate){
    	int groupPos = -1;
    	
		if(isGroupByAgendaDate()){
			String firstDateString = DateFormat.getDateInstance(DateFormat.FULL).format(curDate);
			
			if(agendaDateList != null){
				if(agendaDateList.size() > 0){
					for(int i=0; i<agendaDateList.size(); i++){
						if(agendaDateList.get(i).equals(firstDateString)){
							groupPos = i;
							break;
						}
					}	
				}
			}
		}
			
		return groupPos;
	}
}
