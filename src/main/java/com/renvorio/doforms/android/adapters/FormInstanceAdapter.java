/*
 * Backs a list of form instances. getView builds each row from the instance's display text, saved
 * date, meta text and status, and adds a retrieve icon, a scheduled-job icon, a separator line or
 * a checkbox depending on the item and the row layout. A nested Filter reads a small XML filter
 * description from the constraint and matches each instance by project, form and question answer.
 * It then keeps only instances started on a chosen day, and publishResults replaces the adapter's
 * rows with the result. The unfiltered source is the copy held in mItems, so each filter pass
 * starts from the full set rather than from the rows currently shown. Row and checkbox click
 * listeners are stored on the adapter by the caller.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.R;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnListItemClickListener;
import com.renvorio.doforms.android.utilities.AesUtilsIOS;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * List adapter for form instances with a filter that can narrow the list by project, form,
 * question answer and start day. The constructors that take a list keep a copy of it as the source
 * for filtering.
 */
public class FormInstanceAdapter extends
		ArrayAdapter<FormInstance> {

	private static final String TAG = "FormInstanceAdapter";

	/**
	 * Full, unfiltered copy of the items. Every filter pass reads from this rather than from the
	 * adapter's current rows, which publishResults overwrites. It is null when built through a
	 * constructor that passes no list.
	 */
	private List<FormInstance> mItems = new ArrayList<FormInstance>();

	/**
	 * Row layout inflated by getView. It is also compared with specific layout ids to decide
	 * whether rows show separators and checkboxes.
	 */
	int mResourceId;
	/**
	 * Id of the TextView inside the row that receives the display text; the retrieve icon's height
	 * is measured from its text size.
	 */
	int mTextViewResourceId;

	/**
	 * Most recent filter result, set by publishResults; before any filtering it refers to the list
	 * given to the constructor.
	 */
	private List<FormInstance> filtered = new ArrayList<FormInstance>();

	/**
	 * Created once by getFilter and reused, so its start-date condition and cancel flag persist
	 * between filter calls.
	 */
	private FormInstanceFilter filter;

	Hashtable<String, Boolean> encryptFormList = new Hashtable<String, Boolean>();
	/**
	 * Set through setShowScheduledJobIcon; when false, getView hides the scheduled-job icon view
	 * in each row it binds.
	 */
	private boolean isShowScheduledJobIcon = false;

	/**
	 * Retrieve icon drawable shared by all rows. It stays null, and no icon is drawn, unless
	 * loadRetrieveIcon found and decoded the image file.
	 */
	Drawable mRetrieveIcon = null;
	
	/**
	 * Uses the same id for the row layout and its text view, so the inflated layout itself is
	 * expected to be that TextView.
	 */
	public FormInstanceAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		setProperties(textViewResourceId, textViewResourceId, null);
	}

	public FormInstanceAdapter(Context context, int resource,
			int textViewResourceId) {
		super(context, resource, textViewResourceId);
		setProperties(resource, textViewResourceId, null);
	}

	/**
	 * Of the constructors, only this one preloads the retrieve icon; the others leave it null
	 * unless loadRetrieveIcon is called afterwards.
	 */
	public FormInstanceAdapter(Context context, int resource,
			int textViewResourceId, List<FormInstance> objects) {
		super(context, resource, textViewResourceId, objects);
		setProperties(resource, textViewResourceId, objects);
		loadRetrieveIcon();
	}

	public FormInstanceAdapter(Context context, int resource,
			int textViewResourceId, FormInstance[] objects) {
		// The array is wrapped in a new ArrayList because the list from Arrays.asList is
		// fixed-size, and ArrayAdapter's clear and add, used by publishResults, would throw on it.
		super(context, resource, textViewResourceId, new ArrayList<FormInstance>(Arrays.asList(objects)));
		setProperties(resource, textViewResourceId, Arrays.asList(objects));
	}

	public FormInstanceAdapter(Context context, int textViewResourceId,
			List<FormInstance> objects) {
		// The given list goes straight to ArrayAdapter, so publishResults clearing and refilling
		// the adapter also changes the caller's list; mItems keeps a separate copy for filtering.
		super(context, textViewResourceId, objects);
		setProperties(textViewResourceId, textViewResourceId, objects);
	}

	public FormInstanceAdapter(Context context, int textViewResourceId,
			FormInstance[] objects) {
		super(context, textViewResourceId, new ArrayList<FormInstance>(Arrays.asList(objects)));
		setProperties(textViewResourceId, textViewResourceId, Arrays.asList(objects));
	}

	/**
	 * Stores the layout ids and two views of the items: filtered refers to the given list, while
	 * mItems is an independent copy, so later changes to the adapter's rows do not shrink the
	 * filter source.
	 */
	private void setProperties(int resource, int textViewResourceId,
			List<FormInstance> objects) {
		filtered = objects;
		mItems = objects != null ? new ArrayList<FormInstance>(objects) : null;
		mResourceId = resource;
		mTextViewResourceId = textViewResourceId;
	}

	/**
	 * Looks up a customized retrieve image by name and decodes it only if the file exists on disk,
	 * then wraps it as a drawable. Any failure is printed and leaves the icon unchanged.
	 */
	public void loadRetrieveIcon()
	{
		try {
			// pre-load the Retrieve icon
			Uri retrieveUri = CustomLayoutUtils.getInstance().getCustomBitmapUri(getContext(), "mb_mmb_retrieve_icon");
			if (retrieveUri != null) {
				String retrieveStr = retrieveUri.getPath();
				File retrieveFile = new File(retrieveStr);
				if (retrieveFile.exists()) {
					Bitmap b = CommonUtils.getInstance().decodeFile(retrieveStr);
					mRetrieveIcon = new BitmapDrawable(getContext().getResources(), b);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// Reuses the recycled row view when one is given and inflates mResourceId only when there
		// is none; every view lookup below assumes that layout.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(mResourceId, parent, false);
		}

		// Display text of the item. It may be replaced or extended below, and its final value is
		// compared with "-" to pick separator rows.
		String str = getItem(position).getViewData();

		SpannableString formNameSpanStr = new SpannableString(str);
		// Extra formatting applies only to one particular account type reported by CommonUtils.
		if(CommonUtils.getInstance().isBayadaAccount(getContext())) {
		
			Log.i("","getView text:"+ str);

			// Bold the "Care Plan Addendum" prefix
			if(str.contains("Care Plan Addendum")) {
				// Bolds characters 0 to 18, the length of "Care Plan Addendum", so the bold lands
				// on the phrase only when the phrase starts the text.
				formNameSpanStr.setSpan(new StyleSpan(Typeface.BOLD), 0, 18, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// Entries containing "User Guide" are shown under that title only
			if(str.contains("User Guide")) {
				str = "User Guide";
				formNameSpanStr = new SpannableString(str);
			}

			getItem(position).getType();
			getItem(position).getBayadaEdited();
		}
		
		FormInstance formInstance = getItem(position);		
		// The retrieve icon is added only when it was loaded, the item has a non-empty record key,
		// and its instance path lies under the instances folder.
		if (mRetrieveIcon != null && (formInstance.getRecordKey() != null) && 
				!formInstance.getRecordKey().equals("") && 
				formInstance.getInstancePath().contains(GlobalConstants.INSTANCES_PATH)){

			//Add an empty space at the end to make room for the Retrieve icon
			str += "\t" + "\t";
			// Rebuilding the span string with the two extra tabs discards any bold span set above.
			formNameSpanStr = new SpannableString(str);

			// Fallback icon size in pixels, used when the row has no text view to measure.
			int height = 50;
			//Size the icon to the text height of the TextView
			if (v.findViewById(mTextViewResourceId) != null){				    	
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
				paint.setTextSize(((TextView)v.findViewById(mTextViewResourceId)).getTextSize());
				Rect bounds = new Rect();
				// Measures a single "|" glyph at the text view's size so the square icon matches
				// the text height; for example, a glyph 24 pixels tall gives a 24 by 24 icon.
				paint.getTextBounds("|", 0, 1, bounds);
				height = bounds.height();
				mRetrieveIcon.setBounds(0, 0, height, height);
			}
			else {
				mRetrieveIcon.setBounds(0, 0, height, height);
			}

			int stringLength = str.length();
			//The Retrieve icon is placed at the end of the TextView
			ImageSpan sRetrieveIcon = new ImageSpan(mRetrieveIcon, ImageSpan.ALIGN_BASELINE);
			// The span covers only the last character, the second tab, so the icon replaces it and
			// the first tab keeps a gap between the text and the icon.
			formNameSpanStr.setSpan(sRetrieveIcon, stringLength-1, stringLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		if (v.findViewById(mTextViewResourceId) != null) {
						
			((TextView) v.findViewById(mTextViewResourceId))
					.setText(formNameSpanStr);
		}

		// This text2 id comes from the support library's R class and is distinct from
		// android.R.id.text2 below; a layout that has it shows the saved date.
		if (v.findViewById(R.id.text2) != null) {
			String str1 = getItem(position).getSavedDate();
			((TextView) v.findViewById(R.id.text2))
					.setText(str1);
		}
		
		// The platform text2 view shows the meta text, with a localized downloading suffix while
		// the item's status is exactly "Downloading".
		if (v.findViewById(android.R.id.text2) != null) {
			String str2 = getItem(position).getMeta();
			String rStr2 = str2;
			if ("Downloading".equals(getItem(position).getStatus())) {
				Resources res = getContext().getResources();
				rStr2 += (" - " + res.getString(com.renvorio.powereqmobile.android.R.string.downloading));
			}
			((TextView) v.findViewById(android.R.id.text2))
					.setText(rStr2);
			if(CommonUtils.getInstance().isBayadaAccount(getContext())) {

			}
		}
		
        if (v.findViewById(com.renvorio.powereqmobile.android.R.id.scheduled_job_icon) != null){
    		ImageView imgScheduledIcon = (ImageView)v.findViewById(com.renvorio.powereqmobile.android.R.id.scheduled_job_icon); 
			if (isShowScheduledJobIcon){
	    		FormInstance formIntance = getItem(position);
	    		// Only scheduled instances get the icon. For other instances the drawable is
	    		// cleared, so a recycled row does not keep the previous row's icon.
	    		if (formIntance.isScheduledInstance()){
	    			imgScheduledIcon.setImageDrawable(getContext().getDrawable(com.renvorio.powereqmobile.android.R.drawable.scheduled_job));

	    			TextView txtView = (TextView)v.findViewById(mTextViewResourceId);
	    			if (txtView != null){
	    				CharSequence cs = txtView.getText();
	    				// Temporarily sets a one-word text so the measured height is that of a
	    				// single line, whatever the length of the real text; the real text is
	    				// restored afterwards.
	    				txtView.setText("DUMMY");
	    				
	    				// Passing 0 for both specs means UNSPECIFIED, so the view reports its
	    				// natural height.
	    				txtView.measure(0, 0);
	    				int txtViewHeight = txtView.getMeasuredHeight();			    				
	    				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imgScheduledIcon.getLayoutParams();
	    				// Centres the icon against one text line and adds 2 pixels; for example, a
	    				// 60 pixel line and a 40 pixel icon give a top margin of 12. The icon must
	    				// sit in a RelativeLayout with a fixed height for this cast and
	    				// arithmetic.
	    				lp.topMargin = (txtViewHeight - lp.height) / 2 + 2;
	    				imgScheduledIcon.requestLayout();
	    				Log.i("FormInstanceAdapter", "getChildView topMargin:" + lp.topMargin);
		    			txtView.setText(cs);
	    			}
	    		}
	    		else{
	    			imgScheduledIcon.setImageDrawable(null);
	    		}
			}
			else{
				imgScheduledIcon.setVisibility(View.GONE);
			}
        }
		
		
		// In the separator layout, an item whose final text is exactly "-" is drawn as a
		// horizontal line instead of text. Because str may have gained tabs above, this holds only
		// for items without the retrieve icon.
		if(this.mResourceId == com.renvorio.powereqmobile.android.R.layout.simple_list_item_with_separator) {
			if(str.equals("-")) {
				v.findViewById(android.R.id.text1).setVisibility(View.GONE);
				v.findViewById(com.renvorio.powereqmobile.android.R.id.hor_separator).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
				v.findViewById(com.renvorio.powereqmobile.android.R.id.hor_separator).setVisibility(View.GONE);
			}
		}

		// These layouts route clicks to the adapter's own listeners, so both listeners must be set
		// before such rows or their checkboxes are clicked.
		if(this.mResourceId == com.renvorio.powereqmobile.android.R.layout.two_item_multiple_choice2
				|| this.mResourceId == com.renvorio.powereqmobile.android.R.layout.one_item_multiple_choice2
				|| this.mResourceId == com.renvorio.powereqmobile.android.R.layout.two_item_dispatch 
				|| this.mResourceId == com.renvorio.powereqmobile.android.R.layout.one_item_multiple_choice) {
			if (v.findViewById(com.renvorio.powereqmobile.android.R.id.twolinecheckbox) != null) {
				CheckBox cb = (CheckBox) v.findViewById(com.renvorio.powereqmobile.android.R.id.twolinecheckbox);
				FormInstance fi = getItem(position);
				// The item's view data doubles as the checked state when it is a Boolean; any
				// other value leaves the recycled checkbox's state as it was.
				if(fi.getObjectViewData() instanceof Boolean) {
					cb.setChecked(((Boolean)fi.getObjectViewData()).booleanValue());
				}
				// Tags the checkbox with its position so the row can be identified from the view
				// alone.
				cb.setTag(position);
				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener runs before the item stores the new state, so it sees the
						// item's previous Boolean while the checkbox already shows the new one.
						mListItemCheckBoxListener.onItemClick(v, getItem(position));
						// set object for view data
						getItem(position).setObjectViewData(new Boolean(((CheckBox)v).isChecked()));
					}
				});
			}
			// Clicks on the row itself go to mListItemClickListener together with the row's item.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListItemClickListener.onItemClick(v, getItem(position));
				}
			});
		}
		
		return v;
	}
	
	/**
	 * Each listener receives the clicked view and its item; getView uses them only for the
	 * checkbox layouts.
	 */
	OnListItemClickListener mListItemClickListener = null;
	OnListItemClickListener mListItemCheckBoxListener = null;
	public void setOnItemClickListener(OnListItemClickListener listener) {
		mListItemClickListener = listener;
	}
	public void setOnCheckBoxItemClickListener(OnListItemClickListener listener) {
		mListItemCheckBoxListener = listener;
	}

	@Override
	public Filter getFilter() {
		// Creates one filter lazily and returns the same instance afterwards, so callers can cast
		// it to FormInstanceFilter to set the start date or the cancel flag.
		if (filter == null)
			filter = new FormInstanceFilter();
		return filter;
	}

	/**
	 * As with any android.widget.Filter, performFiltering runs on a worker thread and
	 * publishResults runs on the main thread.
	 */
	public class FormInstanceFilter extends Filter {
		/**
		 * Checked before each item in the XML filter loop. Once true, it stops every later pass at
		 * its first item until it is reset with setCancelled(false); the empty-constraint path
		 * ignores it.
		 */
		private boolean bCancelled = false;
		/**
		 * When set, only instances whose start time falls on the same calendar day survive, in
		 * both the empty-constraint and XML filter paths.
		 */
		private Date startDateCondition = null;

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			String filterXml = (constraint != null) ? constraint.toString() : null;
			FilterResults results = new FilterResults();
			// A null or empty constraint means no XML filter: the result is the whole source,
			// narrowed only by the start date when one is set.
			if (filterXml == null || filterXml.toString().length() <= 0) {

				List<FormInstance> list = new ArrayList<FormInstance>();
				synchronized (this) {					
					if (startDateCondition != null){
						for (FormInstance formInstance : mItems){
							if (compareStartDate(startDateCondition, formInstance)){
								list.add(formInstance);
							}
						}						
					}
					else{
						list.addAll(mItems);
					}
				}
				results.count = list.size();
				results.values = list;
				return results;
			} else {				
				try {
					String projectId = "";
					String formId = "";
					String question = "";
					String answer = "";
					boolean isEncrypted = false;
					int questiontype = 0;
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		            DocumentBuilder builder = factory.newDocumentBuilder();
		            
		            // The constraint is expected to be XML with a filter element carrying
		            // project_id, form_id, question, encrypted, questiontype and answer
		            // attributes. Malformed XML or a missing attribute other than questiontype
		            // throws, and the catch then returns the unfiltered source.
		            Document doc = builder.parse( new ByteArrayInputStream(filterXml.toString().getBytes("UTF-8")));
		            if (doc != null){
		            	NodeList nodeList = doc.getElementsByTagName("filter");
			            NamedNodeMap attrMap = nodeList.item(0).getAttributes();
			            projectId = attrMap.getNamedItem("project_id").getNodeValue();
			            formId = attrMap.getNamedItem("form_id").getNodeValue();
			            question = attrMap.getNamedItem("question").getNodeValue();
			            isEncrypted = Boolean.valueOf(attrMap.getNamedItem("encrypted").getNodeValue());
			            try {
			            	// An absent or non-numeric questiontype leaves the type at 0, which
			            	// compareAnswer handles as a case-insensitive substring match.
			            	questiontype = Integer.valueOf(attrMap.getNamedItem("questiontype").getNodeValue());
			            }
			            catch (Exception err) {				            	
			            	Log.i(TAG, "performFiltering, questiontype:" + attrMap.getNamedItem("questiontype"));
			            }
			            answer = attrMap.getNamedItem("answer").getNodeValue();
		            }
		            
					final List<FormInstance> list = new ArrayList<FormInstance>();
					
					final List<FormInstance> local = new ArrayList<FormInstance>();
					synchronized (this) {
						// Works on a snapshot taken under the filter's lock, so the loop does not
						// see changes made to mItems during filtering.
						local.addAll(mItems);
					}
					
					Log.i(TAG, "performFiltering, answer:" + answer);

					int localSize = local.size();
					for (int i = 0; i < localSize; i++) {

						if (bCancelled) {
							Log.i(TAG, "performFiltering bCancelled=true --> exit filter");
							break;
						}
						
						FormInstance formInstance = local.get(i);
						String formProjectId = formInstance.getProjectId();
						String formFormKey = formInstance.getFormKey();
						boolean filterProject = false;
						// An empty project id matches every instance; otherwise the instance's
						// project id only needs to contain it, so "12" also matches "112".
						if (projectId.equals("")) {
							filterProject = true;
						} else if (formProjectId.contains(projectId)) {
							filterProject = true;
						}

						// There are three levels: with no form id, every project match is kept; a
						// form id without a question keeps instances whose form key contains it; a
						// question also tests that question's stored answer.
						if (formId.equals("")) {
							if (filterProject) {
								list.add(formInstance);
							}
						}
						else{
							if (question.equals("")){
								if (filterProject && formFormKey.contains(formId)) {
						            list.add(formInstance);
								}
							}
							else{
								// for the filter in the target form
								if (filterProject && formFormKey.contains(formId)) {
									formInstance.setInstancePath(formInstance.getInstancePath());
									Log.i(TAG, "performFiltering setInstancePath " + formInstance.getFormName());
								}
	
								// The (All) answer keeps any matching instance that has an entry
								// for the question, even an empty one.
								if (answer.equals("(All)")){									
									
									if (filterProject && formFormKey.contains(formId)) {
										if (formInstance.getQuestionAnswersTable().get(question) != null)
											list.add(formInstance);
									}
								}
								else{
									// For media answers, the stored value must be non-blank and
									// must not be one of the two placeholder texts that mark
									// missing or failed media.
									if (answer.equals("Audio") || answer.equals("Video") || answer.equals("Image") || answer.equals("Drawing") || answer.equals("Signature")){
										if (filterProject && formFormKey.contains(formId)) {
											if (formInstance.getQuestionAnswersTable().get(question) != null && 
													!formInstance.getQuestionAnswersTable().get(question).trim().equals("") &&
													!formInstance.getQuestionAnswersTable().get(question).trim().equals("no media") &&
													!formInstance.getQuestionAnswersTable().get(question).trim().equals("media error"))
												list.add(formInstance);
										}
									}
									else 
									if (answer.equals("") || answer.equals("(Blank)")){
										// A blank or (Blank) filter answer keeps instances whose
										// stored answer is present but only whitespace.
										if (filterProject && formFormKey.contains(formId)) {
											if (formInstance.getQuestionAnswersTable().get(question) != null && formInstance.getQuestionAnswersTable().get(question).trim().equals(""))
												list.add(formInstance);
											else
											if (formInstance.getQuestionAnswersTable().get(question) != null && formInstance.getQuestionAnswersTable().get(question).split(",").length == 0){												
												Log.i(TAG, "performFiltering, question:" + formInstance.getQuestionAnswersTable().get(question));

												list.add(formInstance);
											}
										}
									}
									else{
										// Any other filter answer is compared with the stored
										// value according to the question type.
										if (filterProject && formFormKey.contains(formId)) {
											if (formInstance.getQuestionAnswersTable().get(question) != null && 
												compareAnswer(questiontype, formInstance.getQuestionAnswersTable().get(question), answer, isEncrypted)){
												list.add(formInstance);
											}
										}
									}
								}
								// The answers table is cleared for every instance that reached a
								// question test, matched or not, so a later pass finds no answers
								// for it unless the table is filled again.
								formInstance.getQuestionAnswersTable().clear();
							}
						}
					}					
					
					// Start-date narrowing runs after the answer tests, over the list already
					// matched.
					if (startDateCondition != null){
						List<FormInstance> list2 = new ArrayList<FormInstance>();
						for (FormInstance formInstance : list){
							if (compareStartDate(startDateCondition, formInstance)){
								list2.add(formInstance);
							}
						}
						list.clear();
						list.addAll(list2);
					}
					results.count = list.size();
					results.values = list;

				} catch (Exception e) {
					// Any failure here, such as malformed XML or a missing attribute, falls back
					// to the same result as an empty constraint.
					e.printStackTrace();
					synchronized (this) {
						List<FormInstance> list = new ArrayList<FormInstance>();
						synchronized (this) {					
							if (startDateCondition != null){
								for (FormInstance formInstance : mItems){
									if (compareStartDate(startDateCondition, formInstance)){
										list.add(formInstance);
									}
								}						
							}
							else{
								list.addAll(mItems);
							}
						}
						results.count = list.size();
						results.values = list;
					}	
					
				}
			}
			
			return results;
		}

		/**
		 * set date condition to search items based on start date
		 * @param filterDate
		 */
		public void setStartDateCondition(Date filterDate) {
			this.startDateCondition = filterDate;
		}

		/**
		 * Returns true only when both dates share year, month and day in the default time zone. An
		 * empty start time, or one that parses to null, gives false, so such instances are dropped
		 * whenever a start date is set.
		 */
		private boolean compareStartDate(Date dateFrom, FormInstance formInstance){			
			if (StringUtils.isNullOrEmpty(formInstance.getStartTime()) == false){
				Date date1 = DateUtils.parseDateTime(formInstance.getStartTime());
				if (dateFrom != null && date1 != null) {
					  Calendar cal1 = Calendar.getInstance();
					  cal1.setTime(dateFrom);
	
					  Calendar cal2 = Calendar.getInstance();
					  cal2.setTime(date1);
					  return (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
					          cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
					          cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH));					 	
				}
			}
			
			return false;
		}
		
		/**
		 * Decrypts the stored answer when it is flagged as encrypted, then compares it with the
		 * filter answer by type. Choice types use case-insensitive equality, the number, date and
		 * time types are tested against a range, and any other type uses a case-insensitive
		 * substring match.
		 */
		private boolean compareAnswer(int dataTypeInt, String answer, String compareAnswer, boolean isEncrypted){
			String answerValue = answer;
			
			if (answer != null && !answer.equals("") && isEncrypted ){
				// If decryption yields nothing, the stored text is used as is.
				String s = AesUtilsIOS.getInstance().decrypt2(answer);
				if (s != null && !s.equals(""))
					answerValue = s;
			}
			
			Log.i(TAG, "compareAnswer answer: " + answerValue + ", compareAnswer : " + compareAnswer + ", isEncrypted : " + isEncrypted);

			try {
				// The filter answer holds an optional range written as from$to: "10$20" gives from
				// 10 and to 20, "10" gives only a lower bound, and "$20" gives only an upper
				// bound. Both bounds are inclusive.
				String[] compValues = compareAnswer.split("\\$");
				String fromValue = "";
				String toValue = "";
				
				if (compValues.length > 0){
					fromValue = compValues[0].trim();
				}
				if (compValues.length > 1){
					toValue = compValues[1].trim();
				}
				
				Double answerDoubleValue = null;
				Double[] answerDoubleValues = null;
				Double[] fromToValues = {null, null};
				
				if (dataTypeInt == 6 || dataTypeInt == 5){
					// Time / DateTime
					if (!answerValue.equals("")){
						// A stored answer may hold several comma-separated values. Each one is
						// converted to a number, and an empty piece becomes NaN.
						String[] ansStr = answerValue.split(",");
						answerDoubleValues = new Double[ansStr.length];
						for (int i = 0;i < ansStr.length; i++){
							if (!ansStr[i].equals("")){
								answerDoubleValues[i] =  XPathFuncExpr.toNumeric(new org.elrovex.core.model.data.DateTime(DateUtils.parseDateTime(ansStr[i]).getTime()));
							}
							else{
								answerDoubleValues[i] =  Double.NaN;
							}
						}						
					}
					
					if (!fromValue.equals("")){
						fromToValues[0] =  XPathFuncExpr.toNumeric(new org.elrovex.core.model.data.DateTime(DateUtils.parseDateTime(fromValue).getTime()));;
					}

					
					if (!toValue.equals("")){
						fromToValues[1] =  XPathFuncExpr.toNumeric(new org.elrovex.core.model.data.DateTime(DateUtils.parseDateTime(toValue).getTime()));;
					}
					
				}
				else 
				if (dataTypeInt == 4){
					// Date
					if (!answerValue.equals("")){
						String[] ansStr = answerValue.split(",");
						answerDoubleValues = new Double[ansStr.length];
						for (int i = 0;i < ansStr.length; i++){
							if (!ansStr[i].equals("")){
								answerDoubleValues[i] =  XPathFuncExpr.toNumeric(DateUtils.parseDate(ansStr[i]));
							}
							else{
								answerDoubleValues[i] =  Double.NaN;
							}
						}						
					}
					
					if (!fromValue.equals("")){
						fromToValues[0] =  XPathFuncExpr.toNumeric(DateUtils.parseDate(fromValue));;
					}
					
					if (!toValue.equals("")){
						fromToValues[1] =  XPathFuncExpr.toNumeric(DateUtils.parseDate(toValue));;
					}
				}
				else 
				if (dataTypeInt == 3){
					// Decimal
					if (!answerValue.equals("")){
						String[] ansStr = answerValue.split(",");
						answerDoubleValues = new Double[ansStr.length];
						for (int i = 0;i < ansStr.length; i++){
							if (!ansStr[i].equals("")){
								answerDoubleValues[i] =  XPathFuncExpr.toNumeric(XPathFuncExpr.toNumeric(new BigDecimal(ansStr[i])));
							}
							else{
								answerDoubleValues[i] =  Double.NaN;
							}
							Log.i(TAG, "compareAnswer answerDoubleValues["+i+"]: " + answerDoubleValues[i]);
						}						
					}
					
					if (!fromValue.equals("")){
						fromToValues[0] =  XPathFuncExpr.toNumeric(new BigDecimal(fromValue));;
					}
					
					if (!toValue.equals("")){
						fromToValues[1] =  XPathFuncExpr.toNumeric(new BigDecimal(toValue));;
					}
				}
				else
				if (dataTypeInt == 2 || dataTypeInt == 21){
					// Integer
					if (!answerValue.equals("")){
						String[] ansStr = answerValue.split(",");
						answerDoubleValues = new Double[ansStr.length];
						for (int i = 0;i < ansStr.length; i++){
							if (!ansStr[i].equals("")){
								answerDoubleValues[i] =  XPathFuncExpr.toNumeric(XPathFuncExpr.toNumeric(Double.parseDouble(ansStr[i])));
							}
							else{
								answerDoubleValues[i] =  Double.NaN;
							}
							Log.i(TAG, "compareAnswer answerDoubleValues["+i+"]: " + answerDoubleValues[i]);

						}						
					}
					
					if (!fromValue.equals("")){
						fromToValues[0] =  XPathFuncExpr.toNumeric(Double.parseDouble(fromValue));;
					}
					
					if (!toValue.equals("")){
						fromToValues[1] =  XPathFuncExpr.toNumeric(Double.parseDouble(toValue));;
					}
				}
				else
				if (dataTypeInt == 7){ // DATATYPE_CHOICE
					Log.i(TAG, "compareAnswer (1) DATATYPE_CHOICE " + answerValue.equalsIgnoreCase(compareAnswer));
					return answerValue.equalsIgnoreCase(compareAnswer);
				}
				else{	
					Log.i(TAG, "compareAnswer (1) " + answerValue.toLowerCase().contains(compareAnswer.toLowerCase()));
					return answerValue.toLowerCase().contains(compareAnswer.toLowerCase());
				}
				
				Log.i(TAG, "compareAnswer answerValue: " + answerDoubleValue + ", fromToValues[0] : " + fromToValues[0] + ", fromToValues[1] : " + fromToValues[1]);

				if (answerDoubleValues != null){
					Log.i(TAG, "compareAnswer answerDoubleValues.length: " + answerDoubleValues.length);
				}
				if (fromToValues[0] != null){
					Log.i(TAG, "compareAnswer fromToValues[0]: " + fromToValues[0]);
				}
				if (fromToValues[1] != null){
					Log.i(TAG, "compareAnswer fromToValues[1]: " + fromToValues[1]);
				}

				// When there are no stored values, the answer matches only if the filter has no
				// bounds either.
				if (answerDoubleValues == null){
					if (fromToValues[0] == null && fromToValues[1] == null){
						Log.i(TAG, "compareAnswer (3) true");
						return true;
					}
					
					Log.i(TAG, "compareAnswer (2) false");
					return false;
				}
				else{
					// Values are tested in order, and the first one inside the bounds makes the
					// result true; for example, stored "5,15" against "10$20" fails on 5 and
					// passes on 15. When neither bound is set, result never changes, so this
					// returns false.
					if (answerDoubleValues != null && answerDoubleValues.length > 0) {
						boolean result = false;
						Double withAnswerValue = null;
						for (int i = 0;i < answerDoubleValues.length; i++){
							if(answerDoubleValues[i] != Double.NaN) {
								
								withAnswerValue = answerDoubleValues[i];
								
								if (fromToValues[0] != null && fromToValues[1] != null){
									if (answerDoubleValues[i] >= fromToValues[0]){
										if (answerDoubleValues[i] <= fromToValues[1]){
											result = true;
										}
										else{
											result = false;
										}
									}
									else{
										result = false;
									}
								}
								else if (fromToValues[0] != null && fromToValues[1] == null){
									if (answerDoubleValues[i] >= fromToValues[0]){									
										result = true;
									}
									else{
										result = false;
									}
								}
								else if (fromToValues[0] == null && fromToValues[1] != null){
									if (answerDoubleValues[i] <= fromToValues[1]){
										result = true;
									}
									else{
										result = false;
									}
								}
								
								if (result) break;
							}
						}
						Log.i(TAG, "compareAnswer(8) " + result + (result ? " with " + withAnswerValue : ""));

						return result;
					}
					else{
						// Reached when the stored text splits into no values, as with ","; it then
						// matches when at least one bound is missing.
						if (fromToValues[0] == null || fromToValues[1] == null){
							Log.i(TAG, "compareAnswer (7) true");
							return true;
						}
					}
				}
				
				Log.i(TAG, "compareAnswer (4) false");
				return false;

			} catch (Exception e) {

				// Any parse failure, such as a non-numeric piece for a number question, means the
				// answer does not match.
				e.printStackTrace();
			}
			

			Log.i(TAG, "compareAnswer (9) false");
			return false;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			filtered = (ArrayList<FormInstance>) results.values;
			
			FormInstanceAdapter.this.notifyDataSetChanged();
			// The result list replaces the adapter's rows by clearing them and adding each item;
			// invalidating at the end makes attached views redraw from scratch.
			FormInstanceAdapter.this.clear();
			if (filtered != null) {
				for (int i = 0, l = filtered.size(); i < l; i++)
					FormInstanceAdapter.this.add(filtered.get(i));
			}
			FormInstanceAdapter.this.notifyDataSetInvalidated();
		}

		
		public boolean isCancelled() {
			return bCancelled;
		}

		/**
		 * Setting this to true from another thread ends a running XML filter pass early, and the
		 * partial list gathered so far is still published.
		 */
		public void setCancelled(boolean bCancelled) {
			this.bCancelled = bCancelled;
		}

	}
	
	/**
	 * getView reads this while binding each row, so only rows bound after the call reflect the
	 * change.
	 */
	public void setShowScheduledJobIcon(boolean isShow){
		this.isShowScheduledJobIcon = isShow;
	}
}
