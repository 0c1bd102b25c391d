/*
 * Lists the dispatch records held in the local file database, either as a flat checkable list or,
 * when jobs are shown by project or in agenda view, as an expandable grouped list. onCreate,
 * onResume, the broadcast receiver and the status-update callback rebuild the list through
 * refreshView or refreshJobList. Each of these reads the rows, rewrites their status text, then
 * filters in the background before it attaches an adapter. Checked rows are tracked by key id in
 * mSelected, which drives the action buttons and the reject flow. Rejecting or opening a record
 * runs an UpdateDispatchStatusTask, whose progressUpdate and updateStatusComplete callbacks drive
 * the dialogs, counters and local file cleanup. Counters, dialog id and selection survive
 * recreation through the saved-state bundle, and a running task survives through the
 * non-configuration instance.
 */
package com.renvorio.doforms.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.adapters.FormInstanceAdapter;
import com.renvorio.doforms.android.adapters.JobsExpandableListAdapter;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnListItemClickListener;
import com.renvorio.doforms.android.listeners.UpdateStatusDispatchListener;
import com.renvorio.doforms.android.services.GeofenceMonitorService;
import com.renvorio.doforms.android.tasks.UpdateDispatchStatusTask;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.utils.DateUtils;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implements UpdateStatusDispatchListener so that every UpdateDispatchStatusTask started here
 * reports per-item progress to progressUpdate and the final result list to updateStatusComplete.
 * The task holds this activity as listener, so onResume re-attaches it and updateStatusComplete
 * detaches it.
 */
public class DispatchListActivity extends ListActivity implements UpdateStatusDispatchListener {

   /**
    * Saved-state key for mCurrentDlg, so that after recreation dismissDialogs removes whichever
    * managed dialog was showing last.
    */
   private static final String KEY_CURRENT_DIALOG = "state_dialog";

   /**
    * These keys save the success, failure and total counters, the accumulated error text and the
    * progress message. With them, a RESULT_DIALOG or PROGRESS_DIALOG rebuilt by onCreateDialog
    * after rotation shows the same figures as before.
    */
   private static final String KEY_TOTALCOUNT_SUCCESS = "totalcountsuccess";
   private static final String KEY_TOTALCOUNT_FAILED = "totalcountfailed";
   private static final String KEY_TOTALCOUNT = "totalcount";
   private static final String KEY_RESULT_DETAIL = "result_detail";
   private static final String KEY_UPDATE_PROGRESS = "updatedprogress";

   /**
    * Keys for the request strings of the running reject batch, the paths the server reported as
    * deleted, and the indices of expanded groups in the grouped list.
    */
   private static final String KEY_SELECTED_INSTANCE = "selectedinstance";
   private static final String KEY_DELETED_INSTANCE = "deletedinstance";
   private static final String KEY_EXPANDED_GROUP = "expandedGroups";

   /**
    * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog builds one per id
    * and records it in mCurrentDlg.
    */
   private static final int PROGRESS_DIALOG = 1;
   private static final int RESULT_DIALOG = 2;
   private static final int CANCEL_PROGRESS_DIALOG = 3;

   private static final String SORT_STATE_KEY = "sort state";
   private static final String BUNDLE_SELECTED_ITEMS_KEY = "selected_items";

   /**
    * Separates the five fields of a status request string: instance path, record key, status word,
    * form name and mobile key. Form names have "::" turned into "..", so a name such as "Job::A"
    * cannot add a field and a split gives exactly five parts, e.g.
    * "/r/a.xml::42::Rejected::Job..A::K1".
    */
   public static final String SPLIT_CHAR = "::";

   /**
    * Request code for the search screen; onActivityResult forwards its result and closes this
    * list.
    */
   private static final int SEARCH_ACTIVITY = 1;

   private static final String TAG = "DispatchListActivity";
   
   /**
    * True means ascending order, both for the database sort in refreshView and refreshJobList and
    * for the adapter sort in sort(); the sort button flips it.
    */
   boolean mSort = true;
   
   /**
    * Filter text handed to the adapter filter on each rebuild; it comes from the
    * "search_condition" extra or from saved state, and an empty string is used when neither gives
    * one.
    */
   String mCondition = "";
   private FormInstanceAdapter mInstances;
   private AlertDialog mAlertDialog;
   private ProgressDialog mProgressDialog;
   private AlertDialog mInformDialog;
   private Button mSearchButton;
   private Button mRejectSortButton;

   /**
    * Key ids of the checked rows; it is the single source for check marks (refreshItemsChecked),
    * for the button bar state and for which records are rejected. refreshData clears it.
    */
   private ArrayList<String> mSelected = new ArrayList<String>();
   /**
    * Record paths that the server reported as deleted during the last status update; the result
    * dialog offers a button that removes their local folders.
    */
   private ArrayList<String> mDeletedList = new ArrayList<String>();
   private UpdateDispatchStatusTask mUpdateDispatchStatusTask;
   /**
    * Request strings sent in the current reject batch; updateStatusComplete removes each entry as
    * its result arrives.
    */
   private ArrayList<String> selectedInstances;
   /**
    * Starts as a single newline so each appended error detail begins on its own line after the
    * heading; the result dialog shows details only when it holds more than whitespace, and every
    * dialog close path resets it to "\n".
    */
   private String results = "\n";
   /**
    * Last progress text, kept so that a progress dialog rebuilt after recreation shows the latest
    * "X of Y" message instead of the default wait text.
    */
   private String updatedProgress = "";
   private int totalCount = 0;
   private int totalCountSuccess = 0;
   private int totalCountFailed = 0;
   private int mCurrentDlg = 0;

   /**
    * Shared close handler for the no-internet and load-error dialogs; it only dismisses the
    * dialog.
    */
   DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int i) {
         dialog.dismiss();
      }
   };
   /**
    * One toast instance reused for every custom message, so a new message cancels the one still on
    * screen instead of queuing behind it.
    */
   private Toast customToast;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      Log.i(TAG, "onCreate");
      super.onCreate(savedInstanceState);
      doFormsActivity.setLocalLanguage(this);
      
      
      // View type comes from the launching intent; without the extra the activity behaves as the
      // all-dispatch list.
      mViewType = getIntent().getIntExtra(EXTRA_VIEW_TYPE, ALL_DISPATCH_VIEW);
      // The agenda date defaults to the current time when the caller does not pass one; it drives
      // the header text, the start-date filter and the group expanded in agenda view.
      long agendaDateMilis =  getIntent().getLongExtra(EXTRA_AGENDA_DATE, Calendar.getInstance().getTimeInMillis());
      Calendar mCalAgendaDate = Calendar.getInstance();
      mCalAgendaDate.setTimeInMillis(agendaDateMilis);
      mAgendaDate = mCalAgendaDate.getTime();
      
      String title = getString(R.string.dispatch_title);

      // Grouped layouts are used for project and agenda views and flat layouts otherwise; the
      // "_no_header" variants are chosen when this activity is embedded in one of the two
      // container activities.
      if (isShowJobsByProject() || isAgendaView()) {

         if ((getParent() instanceof NavBarStyleMainActivity) ||
        	 (getParent() instanceof DispatchTabbedActivity)) {
            
            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.jobs_by_project_no_header);

         } else {

            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.jobs_by_project);

         }

      } else {

         if ((getParent() instanceof NavBarStyleMainActivity) ||
        	 (getParent() instanceof DispatchTabbedActivity)) {

            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.dispatch_list_no_header);
         } else {
            CommonUtils.getInstance().setdoFormsContentView(this, R.layout.dispatch_list);
         }

      }

      TextView headerTitleTextView = (TextView) findViewById(R.id.title_text);
      this.mAgendaDateView = (TextView)findViewById(R.id.agenda_date);
      // A search-result list is recognised only by the presence of the "search_condition" extra;
      // its longer breadcrumb title is trimmed to the display width when the header view exists.
      boolean isSearchResult = (this.getIntent().getStringExtra("search_condition") != null);

      if (isSearchResult) {
         title = title + " > " + getString(R.string.search_title) + " > " + getString(R.string.get_data_search_results);
         if (headerTitleTextView != null) {
            title = CommonUtils.getInstance().getStringByWidth(title, headerTitleTextView,
                  this.getWindowManager().getDefaultDisplay().getWidth());
         }
      }
      CommonUtils.getInstance().setdoFormsTitle(this, title);

      // restore changed request if there is changed state
      Object retained = this.getLastNonConfigurationInstance();
      // A status task still running when the previous instance was torn down is taken over here;
      // onResume then points its listener at this instance.
      if (retained != null && retained instanceof UpdateDispatchStatusTask) {
         mUpdateDispatchStatusTask = (UpdateDispatchStatusTask) retained;
      }

      // initialize progress dialog.
      updatedProgress = getString(R.string.please_wait);
      // The reusable toast is created before the list is built, since showCustomToast and the
      // reject checks rely on it.
      customToast = new Toast(this);
      mRejectSortButton = (Button) findViewById(R.id.reject_sort_button);
      mSearchButton = (Button) findViewById(R.id.search_button);

      // Agenda view shows the chosen date in the full date format and hides the search and sort
      // buttons, since the agenda list has its own fixed ordering.
      if (mViewType == AGENDA_VIEW) {
	      if (mAgendaDateView != null) {
	    	  mAgendaDateView.setVisibility(View.VISIBLE);
	    	  DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
	    	  mAgendaDateView.setText(dateFormat.format(mAgendaDate));
	      }
	      mSearchButton.setVisibility(View.GONE);
	      mRejectSortButton.setVisibility(View.GONE);
     
      }

      // On recreation the selection, sort direction, filter text and batch state come from the
      // bundle; onSaveInstanceState always stores the selection array, so the loop relies on it
      // being present.
      if (savedInstanceState != null) {
         mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
         String[] selectedItemsId = savedInstanceState.getStringArray(BUNDLE_SELECTED_ITEMS_KEY);
         for (int i = 0; i < selectedItemsId.length; i++) {
            mSelected.add(selectedItemsId[i]);
         }
         mSort = savedInstanceState.getBoolean(SORT_STATE_KEY);
         mCondition = savedInstanceState.getString("condition");
         updatedProgress = savedInstanceState.getString(KEY_UPDATE_PROGRESS);
         selectedInstances = savedInstanceState.getStringArrayList(KEY_SELECTED_INSTANCE);
         mDeletedList = savedInstanceState.getStringArrayList(KEY_DELETED_INSTANCE);
         expandedGroups = savedInstanceState.getIntegerArrayList(KEY_EXPANDED_GROUP);
      } else {

         // A fresh start takes the filter from the search extra, falling back to an empty string
         // so the filter and string checks never see null.
         mCondition = getIntent().getStringExtra("search_condition");
         if (mCondition == null) {
            mCondition = "";
         }
      }

      // The first build picks the grouped or flat path with the same test used in every later
      // refresh.
      if (isShowJobsByProject() || isAgendaView()) {
         refreshJobList();
      } else {
         refreshView();
      }

      // Listens for list refresh events; updateStatusComplete sends this same action itself. The
      // receiver is unregistered in onDestroy.
      registerReceiver(broadcastDispatchReceiver, new IntentFilter("com.renvorio.doforms.android.services.displayevent"));

      // Set background wallpaper
      CustomLayoutUtils.getInstance().setWallpaper(this);
   }

   /**
    * Re-sorts in memory without touching the database. The grouped adapter takes the direction
    * flag; the flat adapter gets a null comparator for its default order, or
    * Collections.reverseOrder, which reverses the items' natural ordering, for descending.
    */
   private void sort() {
      Log.i(TAG, "sort() mSort: " + mSort);
      if (isShowJobsByProject()) {
         mJobsExpandableListAdapter.sort(mSort);
      } else {
         if (mSort) {
            mInstances.sort(null); // null for default order
         } else {
            Comparator<FormInstance> comparator = Collections.reverseOrder();
            mInstances.sort(comparator);
         }
      }
   }

   public static final String CONDITION_KEY = "condition";

   
   /**
    * Builds the flat list by reading every "dispatch" row into FormInstance objects, adjusting
    * each row's status text, and wrapping the list in a FormInstanceAdapter. The adapter is
    * attached only when the asynchronous filter finishes, so the list shown on screen changes
    * after this method has returned.
    */
   private void refreshView() {

      Cursor cursor = null;
      FileDbAdapter dba = null;
      try {
         dba = new FileDbAdapter(this);
         dba.openReadOnly();
         // With mSort true the order clause is "form_name ASC,createdate ASC"; with false both
         // columns are DESC.
         String sortOrder = (mSort) ? " ASC" : " DESC", sortColumn = "form_name" + sortOrder + ",createdate" + sortOrder;
         
         // Agenda view always uses descending order, whatever the sort toggle says.
         if (mViewType == AGENDA_VIEW) {
        	 sortOrder = " DESC";	             
        	 sortColumn = "form_name" + sortOrder + ",createdate" + sortOrder;
         }

         // The loop below runs until isAfterLast, so it relies on the cursor coming back
         // positioned on its first row.
         cursor = dba.fetchFilesByType("dispatch", null, sortColumn);
         startManagingCursor(cursor);
         
         // Key ids of dispatches currently being downloaded; a matching row gets the downloading
         // label appended.
         Vector<String> vectDownloadingDispatchIds = CommonUtils.getInstance().getDispatchQueue();

         arrFormInstance = new ArrayList<FormInstance>();

         while (cursor.isAfterLast() == false) {
            FormInstance fm = new FormInstance();
            fm.setDataByCursor(cursor, new String[] { "form_name", "createdate" }, false);
            // For rows still in the "Received" state the stored English word is replaced by a
            // localized label. When dispatches download immediately the label reads as received;
            // otherwise it reads as added, and an already localized received label is swapped for
            // the added one.
            if (fm.getStatus().equals("Received")) {

               if (CommonUtils.getInstance().isImmediatelyDownloadDispatch(DispatchListActivity.this)) {
                  fm.setMeta(fm.getMeta().replace("Received", getString(R.string.database_received)));
               } else {
                  fm.setMeta(fm.getMeta().replace("Received", getString(R.string.database_added))
                        .replace(getString(R.string.database_received), getString(R.string.database_added)));
               }
            	 
               // check if this dispatch is being downloaded
               if (vectDownloadingDispatchIds != null) {
                  // The Vector is locked for the whole loop because iterating it while another
                  // thread adds or removes ids would throw ConcurrentModificationException.
                  synchronized (vectDownloadingDispatchIds) {
                    for(String keyId : vectDownloadingDispatchIds) {
                        if (keyId.equals(fm.getKeyId())) {
                           Log.i(TAG, "refreshView set downloading to id:" + keyId + ", " + fm.getFormName());
                           // The " - " plus downloading suffix is the marker that
                           // mOnListItemClickListener tests to avoid starting a second download of
                           // the same item.
                           fm.setMeta(fm.getMeta() + " - " + getResources().getString(R.string.downloading));
                           break;
                        }
                     }
                  }
               }
            } else {
            	// Rows past the "Received" state show the localized received label in place of the
            	// added label.
            	if (CommonUtils.getInstance().isImmediatelyDownloadDispatch(DispatchListActivity.this)) {
            		fm.setMeta(fm.getMeta().replace(getString(R.string.database_added), getString(R.string.database_received)));
            	} else {
            		fm.setMeta(fm.getMeta().replace(getString(R.string.database_added), getString(R.string.database_received)));
            	}
            }
           	
           	// In agenda view the main text is the scheduled time range and the secondary text is
           	// the form name; otherwise the main text is the form name and meta keeps the status
           	// text.
           	if (mViewType == AGENDA_VIEW) {
        	      fm.setViewData(getScheduledStartEndTimeString(fm));
        	      fm.setMeta(fm.getFormName());
            } else {
        	      fm.setViewData(fm.getFormName());
            }
            
            // False marks the row unchecked; refreshItemsChecked later sets it to true for ids
            // found in mSelected.
            fm.setObjectViewData(new Boolean(false));
            arrFormInstance.add(fm);
            cursor.moveToNext();
         }
         // The activity stops managing the cursor before the finally block closes it, so the
         // framework will not try to requery or close it again.
         stopManagingCursor(cursor);

         Log.i(TAG, "refreshView arrFormInstance.size: " + arrFormInstance.size());

         // if showing the search result then don't give user multiple choices
         // for selection
         if (this.getIntent().getStringExtra("search_condition") != null) {
            mInstances = new FormInstanceAdapter(this, R.layout.two_item_dispatch, R.id.text1, arrFormInstance);
            findViewById(R.id.buttonholder).setVisibility(View.GONE);
         } else {
            mInstances = new FormInstanceAdapter(this, R.layout.two_item_multiple_choice2, R.id.text1, arrFormInstance);
         }
         
         // Only the all-dispatch view marks scheduled jobs with an icon.
         if (isAllJobsView()) {
        	 mInstances.setShowScheduledJobIcon(true);
         }

         // While filtering runs, the progress bar replaces the empty-list view so "no items" does
         // not flash before the result is known.
         final View progressBar = findViewById(R.id.search_progress_bar);
         Log.i(TAG, "refreshView search_progress_bar " + progressBar);
         if (progressBar != null) {
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
         }

         Log.i(TAG, "refreshView currentFirstVisibleItem: " + currentFirstVisibleItem);
         // The scroll position is copied into a final local because the listener runs later and
         // the field may change in the meantime.
         final int selectionPos = currentFirstVisibleItem; 
         FormInstanceAdapter.FormInstanceFilter mInstancesFilter = (FormInstanceAdapter.FormInstanceFilter) mInstances
               .getFilter();
         // Agenda view also limits the filter to records whose start date matches mAgendaDate.
         if (AGENDA_VIEW == mViewType) {
        	 mInstancesFilter.setStartDateCondition(mAgendaDate);
         }
         // Attaching the adapter, choice mode and click listeners inside the callback means they
         // apply to the filtered data; the empty view is shown only when the filter leaves zero
         // items.
         mInstancesFilter.filter(mCondition, new Filter.FilterListener() {

            @Override
            public void onFilterComplete(int count) {
               setListAdapter(mInstances);
               getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
               getListView().setItemsCanFocus(false);
               mInstances.setOnItemClickListener(mOnListItemClickListener);
               mInstances.setOnCheckBoxItemClickListener(mOnListCheckboxClickListener);

               View progressBar = findViewById(R.id.search_progress_bar);
               if (progressBar != null) {
                  if (count == 0) {
                     findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                  } else {
                     findViewById(android.R.id.empty).setVisibility(View.GONE);
                  }
                  progressBar.setVisibility(View.GONE);
               }
               
               // The selection is posted to the list's queue so it runs after the new adapter has
               // been laid out; position 0 needs no restore.
               if (selectionPos > 0) {
                    getListView().post(new Runnable() {
                         @Override
                         public void run() {
                            getListView().setSelectionFromTop(selectionPos, 0);
                         }
                    });
               } 

               Log.i(TAG, "onFilterComplete count:" + count);
            }
         });
         // The scroll listener records the first visible row so the next rebuild can return to it.
         getListView().setOnScrollListener(mOnScrollListener);

      } finally {
         // The cursor and database are closed even when reading fails; the filter callback above
         // uses only arrFormInstance and does not need them.
         Log.i(TAG, "refreshView finally arrFormInstance.size: " + arrFormInstance.size());
         if (cursor != null && !cursor.isClosed()) {
            cursor.close();
         }
         if (dba != null) {
            dba.closeReadOnly();
         }
      }

   }

   
   /**
    * Sets the button bar from mSelected. With nothing checked it shows search and sort; with a
    * selection it hides search, turns the second button into reject and makes sure the bar is
    * visible. In non-all views search is always hidden and the bar disappears when nothing is
    * checked.
    */
   private void refreshActionButtons(View v) {
      if (this.getIntent().getStringExtra("search_condition") != null) {
         findViewById(R.id.buttonholder).setVisibility(View.GONE);
      } else {
         if (mSelected.isEmpty()) {
            mSearchButton.setText(getString(R.string.search_button));
            mSearchButton.setVisibility(View.VISIBLE);
            mSearchButton.setOnClickListener(mSearchListener);
            if (mViewType != ALL_DISPATCH_VIEW) {
      	         mRejectSortButton.setVisibility(View.GONE);
            }
            mRejectSortButton.setText(getString(R.string.sort_button));
            mRejectSortButton.setOnClickListener(mSortListener);

         } else {

            mSearchButton.setVisibility(View.INVISIBLE);
            mRejectSortButton.setVisibility(View.VISIBLE);
            mRejectSortButton.setText(getString(R.string.reject_button));
            mRejectSortButton.setOnClickListener(mRejectListener);

            if (findViewById(R.id.buttonholder).getVisibility() != View.VISIBLE) {
               findViewById(R.id.buttonholder).setVisibility(View.VISIBLE);
            }
         }
         if (mViewType != ALL_DISPATCH_VIEW) {
             mSearchButton.setVisibility(View.GONE);
             if (mSelected.isEmpty()) {
            	 findViewById(R.id.buttonholder).setVisibility(View.GONE);
            }     
         }
      }

   }

   /**
    * Turns each selected key id into a "Rejected" status request by scanning the current adapter
    * items, then sends the whole batch in one task and shows the progress dialog. Ids that no
    * longer match any item are silently skipped.
    */
   private void rejectSelectedRecords() {
      mDeletedList.clear();
      selectedInstances = new ArrayList<String>();
      String mobileKey = CommonUtils.getInstance().getMobileKey(this);

      // Every selected id is compared against every item, so a batch costs selected count times
      // list size comparisons.
      for (String keyId : mSelected) {
         if (isShowJobsByProject() || isAgendaView()) {
            List<FormInstance> items = mJobsExpandableListAdapter.getItems();
            if (items != null) {
               for (int i = 0; i < items.size(); i++) {
                  FormInstance item = items.get(i);
                  if (item.getKeyId().equals(keyId)) {
                     // For path "/r/a.xml", record key "42", form "Job::A" and mobile key "K1"
                     // this produces "/r/a.xml::42::Rejected::Job..A::K1".
                     selectedInstances.add(item.getInstancePath() + SPLIT_CHAR + item.getRecordKey() + SPLIT_CHAR
                           + "Rejected" + SPLIT_CHAR + item.getFormName().replace("::", "..") + SPLIT_CHAR + mobileKey);
                     Log.i(TAG, "reject path: " + item.getInstancePath() + " with recordkey" + item.getRecordKey());
                  }
               }
            }
         } else {
            for (int i = 0; i < mInstances.getCount(); i++) {
               FormInstance item = mInstances.getItem(i);
               if (item.getKeyId().equals(keyId)) {
                  selectedInstances.add(item.getInstancePath() + SPLIT_CHAR + item.getRecordKey() + SPLIT_CHAR
                        + "Rejected" + SPLIT_CHAR + item.getFormName().replace("::", "..") + SPLIT_CHAR + mobileKey);
                  Log.i(TAG, "reject path: " + item.getInstancePath() + " with recordkey" + item.getRecordKey());
               }
            }
         }
      }

      // totalCount fixes the "Y" of the later "X of Y" messages and the result summary; the
      // counters are reset only when a batch is actually sent.
      totalCount = selectedInstances.size();
      if (totalCount > 0) {
         totalCountFailed = 0;
         totalCountSuccess = 0;

         // The task gets its server endpoint and this activity as listener before execute, because
         // execute starts the work straight away.
         mUpdateDispatchStatusTask = new UpdateDispatchStatusTask();
         mUpdateDispatchStatusTask.setDispatchServer("https://dispatch-server.example/updateDispatchStatus");
         mUpdateDispatchStatusTask.setUpdateStatusListener(this);

         String[] selectedItemsArray = selectedInstances.toArray(new String[selectedInstances.size()]);
         mUpdateDispatchStatusTask.execute(selectedItemsArray);
         showDialog(PROGRESS_DIALOG);
      } else {
         // Reached when no selected id matched an item, for example after the list was rebuilt.
         Toast.makeText(this, getString(R.string.noselect_error), Toast.LENGTH_SHORT).show();
      }
   }

   View.OnClickListener mSearchListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         // Using intent
         Intent searchIntent = new Intent(getApplicationContext(), SearchActivity.class);
         // The extras tell the search screen to look up and remember dispatch records.
         searchIntent.putExtra("remembertype", "rememberdispatch");
         searchIntent.putExtra("type", "dispatch");
         startActivityForResult(searchIntent, SEARCH_ACTIVITY);

         Log.i(TAG, "onClick 3");
      }
   };

   View.OnClickListener mSortListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
         // Flipping the flag before sorting keeps mSort in step with what is shown, so a later
         // rebuild from the database uses the same direction.
         mSort = !mSort;
         sort();
      }

   };

   View.OnClickListener mRejectListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {

         // check availability of sdcard
         if (!FileUtils.isStorageAvailable()) {
             CommonUtils.getInstance().showCustomToast(DispatchListActivity.this, customToast, getString(R.string.sd_card_is_not_available));
         } else if (!FileUtils.isAvailableSDCardSize()) {
             CommonUtils.getInstance().showCustomToast(DispatchListActivity.this, customToast,getString(R.string.sdcard_full, 10));
         } else {

            if (CommonUtils.getInstance().isInternetReady(DispatchListActivity.this)) {
               rejectSelectedRecords();
            } else {
               // The no-internet notice is a custom-title dialog that can only be closed with its
               // button, since it is not cancelable.
               View customeTitle = View.inflate(DispatchListActivity.this, R.layout.no_internet_dialog, null);
               ImageView iv = ((ImageView) customeTitle.findViewById(R.id.image));
               iv.setImageResource(android.R.drawable.ic_dialog_info);

               TextView titleText = ((TextView) customeTitle.findViewById(R.id.text));
               titleText.setText(getString(R.string.reject_no_internet_msg_));

               mInformDialog = new AlertDialog.Builder(DispatchListActivity.this).create();
               mInformDialog.setCancelable(false);
               mInformDialog.setCustomTitle(customeTitle);
               mInformDialog.setButton(getString(R.string.close), closeListener);

               mInformDialog.show();
            }
         }
      }

   };

   /**
    * Returns true for the search key so dialogs using this listener treat that key as handled; all
    * other keys get default handling.
    */
   DialogInterface.OnKeyListener onKeyDialog = new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
         if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
         }
         return false;
      }
   };

   /**
    * Cancels the task only when it reports itself cancellable, then swaps the progress dialog for
    * the "cancelling" dialog; progressUpdate keeps the button's enabled state in step with the
    * same flag.
    */
   DialogInterface.OnClickListener loadingButtonListener = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
         if (mUpdateDispatchStatusTask.isCancellable) {
            mUpdateDispatchStatusTask.cancel(true);
         }

         removeDialog(PROGRESS_DIALOG);
         showDialog(CANCEL_PROGRESS_DIALOG);
      }
   };
   private ProgressDialog mCancelProgressDialog;
   
   /**
    * View types read from EXTRA_VIEW_TYPE: the all-dispatch list or the agenda for
    * EXTRA_AGENDA_DATE, given as epoch milliseconds.
    */
   public static final int ALL_DISPATCH_VIEW = 0;
   public static final int AGENDA_VIEW = 1;
   public static final String EXTRA_VIEW_TYPE = "DispatchListActivity.ViewType";
   public static final String EXTRA_AGENDA_DATE = "DispatchListActivity.AgendaDate";   
   private int mViewType = ALL_DISPATCH_VIEW;
   private Date mAgendaDate;
   
   /**
    * Builds the managed dialogs. Each case stores its id in mCurrentDlg, so dismissDialogs and
    * saved state know which one is open. All of them are non-cancelable and consume the search
    * key.
    */
   @Override
   protected Dialog onCreateDialog(int id) {

      switch (id) {
      case PROGRESS_DIALOG:
         // getContext returns the parent when embedded, so the dialog is created with the hosting
         // activity's context.
         mProgressDialog = new ProgressDialog(getContext());
         mProgressDialog.setTitle(getString(R.string.update_status_dispatch));
         mProgressDialog.setMessage(updatedProgress);
         mProgressDialog.setIndeterminate(true);
         mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         mProgressDialog.setCancelable(false);
         mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.cancel), loadingButtonListener);
         mProgressDialog.setOnKeyListener(onKeyDialog);
         mCurrentDlg = PROGRESS_DIALOG;
         return mProgressDialog;
      case RESULT_DIALOG:
         mAlertDialog = new AlertDialog.Builder(getContext()).create();

         mAlertDialog.setTitle(getString(R.string.update_status_dispatch_result));

         String dialogMessage = "";
         // Chooses the summary from the counters. With 3 sent, 2 succeeded and 1 failed the first
         // message gets (2, 3, 1, 3); with both counters 0 no summary is added.
         if (totalCountSuccess > 0 && totalCountFailed > 0) {
            dialogMessage += getString(R.string.update_status_dispatch_uccessful_and_failed,
                  totalCountSuccess, totalCount, totalCountFailed, totalCount);

         } else if (totalCountSuccess > 0 && totalCountFailed == 0) {

            dialogMessage += getString(R.string.uupdate_status_dispatch_all_successful, totalCountSuccess, totalCount);

         } else if (totalCountSuccess == 0 && totalCountFailed > 0) {
            dialogMessage += getString(R.string.update_status_dispatch_some_failed, totalCountFailed, totalCount);

         }

         // Error details are appended under a heading only when the accumulated text holds more
         // than the initial newline.
         if (!results.trim().equals("")) {
            dialogMessage += "\n" + getString(R.string.error_details) + results;
         }

         mAlertDialog.setMessage(dialogMessage);
         // Closing the result dialog clears the selection, reloads the list, re-syncs check marks,
         // resets the counters and error text, and asks the container activity to refresh its
         // tabs.
         DialogInterface.OnClickListener dialogYesNoListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
               dismissDialogs();

               refreshData();
               refreshItemsChecked();

               totalCountFailed = 0;
               totalCountSuccess = 0;
               results = "\n";

               if (getParent() instanceof NavBarStyleMainActivity) {

                  ((NavBarStyleMainActivity) getParent()).refreshAllTabs("Dispatchs");

               }

            }
         };

         // The OK button is added only when something failed; with no failures the dialog closes
         // itself after one second, as set up below.
         if (totalCountFailed != 0) {
            mAlertDialog.setButton(getString(R.string.ok), dialogYesNoListener);
         }

         // Offered only when the server reported some records deleted; it removes their local
         // folders instead of leaving them in the list.
         if (mDeletedList.size() > 0) {
            mAlertDialog.setButton2(getString(R.string.delete_without_update_status),
                  new DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        for (String recordPath : mDeletedList) {
                           Log.i(TAG, "onClick Delete record: " + recordPath);

                           // The parent folder of the record file is removed, e.g. "/r/42/rec.xml"
                           // gives "/r/42", and then the same folder under the internal app path.
                           String deletedFolderPath = recordPath.substring(0, recordPath.lastIndexOf("/"));
                           FileUtils.deleteFolder(deletedFolderPath);

                           deletedFolderPath = deletedFolderPath.replace(GlobalConstants.APP_PATH,
                                 GlobalConstants.INTERNAL_APP_PATH);
                           boolean isDeleted = FileUtils.deleteFolder(deletedFolderPath);
                           Log.i(TAG, "onClick deleteFolder: " + deletedFolderPath + ":" + isDeleted);

                        }

                        // clean files (path) that are not existed
                        FileDbAdapter db = new FileDbAdapter(DispatchListActivity.this);
                        // The database is opened for writing here because cleanFilesByType removes
                        // rows.
                        db.open();
                        db.cleanFilesByType(DispatchListActivity.this, "dispatch");
                        db.close();

                        dismissDialogs();

                        refreshData();
                        refreshItemsChecked();

                        totalCountFailed = 0;
                        totalCountSuccess = 0;
                        results = "\n";

                        if (getParent() instanceof NavBarStyleMainActivity) {
                           ((NavBarStyleMainActivity) getParent()).refreshAllTabs("Dispatchs");
                        }
                     }
                  });
         }

         mAlertDialog.setCancelable(false);
         mAlertDialog.setOnKeyListener(onKeyDialog);

         mCurrentDlg = RESULT_DIALOG;

         // With no failures a one-second delayed task removes the dialog, reloads the list and
         // resets the counters; any exception inside it is only printed, so a failing refresh does
         // not crash the activity.
         if (totalCountFailed == 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
               public void run() {
                  try {
                     removeDialog(RESULT_DIALOG);

                     refreshData();
                     refreshItemsChecked();

                     totalCountFailed = 0;
                     totalCountSuccess = 0;
                     results = "\n";
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            }, 1000);
         }

         return mAlertDialog;
      case CANCEL_PROGRESS_DIALOG:
         mCancelProgressDialog = new ProgressDialog(getContext());
         mCancelProgressDialog.setIndeterminate(true);
         mCancelProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
         mCancelProgressDialog.setCancelable(false);
         mCancelProgressDialog.setMessage(getString(R.string.cancelling));
         mCancelProgressDialog.setOnKeyListener(onKeyDialog);

         mCurrentDlg = CANCEL_PROGRESS_DIALOG;
         return mCancelProgressDialog;
      }

      // Unknown ids get no dialog.
      return null;
   }

   /**
    * Hands a task that has not finished to the next instance across a configuration change; a
    * finished or absent task is not kept.
    */
   @Override
   public Object onRetainNonConfigurationInstance() {
      Log.i(TAG, "onRetainNonConfigurationInstance");

      if (mUpdateDispatchStatusTask != null && mUpdateDispatchStatusTask.getStatus() != AsyncTask.Status.FINISHED) {
         return mUpdateDispatchStatusTask;
      } else {
         return null;
      }

   }

   /**
    * The selection is cleared before the rebuild because ids of removed records would otherwise
    * stay selected.
    */
   private void refreshData() {
      mSelected.clear();

      if (isShowJobsByProject() || isAgendaView()) {
         refreshJobList();
      } else {
         refreshView();
      }
   }

   /**
    * Pushes the contents of mSelected into the list's check state and into each item's checked
    * flag, then updates the buttons. In grouped mode each item's group and child position are
    * converted to a flat list position; items the adapter cannot place are skipped, and any
    * exception is only printed.
    */
   private void refreshItemsChecked() {

      if (isShowJobsByProject() || isAgendaView()) {
         if (jobsListView != null && mJobsExpandableListAdapter != null) {
            try {

               List<FormInstance> items = mJobsExpandableListAdapter.getItems();

               for (FormInstance item : items) {

                  int groupPosition = mJobsExpandableListAdapter.getGroupPosition(item);
                  int childPosition = mJobsExpandableListAdapter.getChildPosition(item);
                  if (groupPosition >= 0 && childPosition >= 0) {
                     int flatPosition = jobsListView.getFlatListPosition(ExpandableListView
                           .getPackedPositionForChild(groupPosition, childPosition));
      
                     if (mSelected.contains(item.getKeyId())) {
                        jobsListView.setItemChecked(flatPosition, true);
                        item.setObjectViewData(new Boolean(true));
                     } else {
                        jobsListView.setItemChecked(flatPosition, false);
                        item.setObjectViewData(new Boolean(false));
                     }
                  }
               }

            } catch (Exception ex) {
               ex.printStackTrace();
            }
         }
      } else {

         // In flat mode every visible position is checked against mSelected, so rows that are
         // recycled or re-filtered get the right mark.
         ListView listView = getListView();

         for (int i = 0; i < listView.getCount(); i++) {
            FormInstance oItem = (FormInstance) listView.getItemAtPosition(i);

            if (mSelected.contains(oItem.getKeyId())) {
               listView.setItemChecked(i, true);
               oItem.setObjectViewData(new Boolean(true));
            } else {
               listView.setItemChecked(i, false);
               oItem.setObjectViewData(new Boolean(false));
            }

         }

      }

      refreshActionButtons(null);
   }

   /**
    * Managed dialogs are removed on pause so they are not leaked with the window. The
    * expanded-group list is stored in the launching intent so onResume can read it back, even when
    * the activity is only paused.
    */
   @Override
   protected void onPause() {
      Log.i(TAG, "onPause");
      dismissDialogs();
      super.onPause();
      if (getParent() instanceof NavBarStyleMainActivity) {
         ((NavBarStyleMainActivity) getParent()).setNeedRefreshAllTab(false);
      }

      if (getIntent() != null) {
         getIntent().putExtra(KEY_EXPANDED_GROUP, expandedGroups);
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The expanded groups are written to the intent again on stop, since they may have changed
      // after the last pause.
      getIntent().putExtra(KEY_EXPANDED_GROUP, expandedGroups);
   }

   
   /**
    * Indices of expanded groups in the grouped list; null means none have been recorded yet, and
    * refreshJobList then expands every group in the all-jobs view.
    */
   private ArrayList<Integer> expandedGroups = null;

   /**
    * On each resume the expanded groups are read from the intent, the retained task is pointed
    * back at this instance, and the whole list is rebuilt from the database.
    */
   @Override
   protected void onResume() {
      Log.i(TAG, "onResume");      
      super.onResume();
      
      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         expandedGroups = extras.getIntegerArrayList(KEY_EXPANDED_GROUP);
      }
      
      if (mUpdateDispatchStatusTask != null) {
         mUpdateDispatchStatusTask.setUpdateStatusListener(this);
      }

      if (isShowJobsByProject() || isAgendaView()) {
         refreshJobList();
      } else {
         refreshView();
      }
      refreshItemsChecked();
   }

   /**
    * Derives the form file path from the instance path by replacing its last extension:
    * "/r/job.xml" becomes "/r/job.xmlorg". A path without a dot gives index -1, and substring then
    * throws StringIndexOutOfBoundsException.
    */
   private String getFormPathFromInstancePath(String path) {
      int index = path.lastIndexOf(".") + 1 - 1;
      return path.substring(0, index) + ".xmlorg";
   }

   /**
    * Runs after onCreate, so it overwrites the counters, error text, dialog id, selection and
    * expanded groups that the list build read, using the values saved in onSaveInstanceState.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      Log.i("DispatchActivity", "onRestoreInstanceState");
      super.onRestoreInstanceState(savedInstanceState);
      totalCount = savedInstanceState.getInt(KEY_TOTALCOUNT);
      totalCountSuccess = savedInstanceState.getInt(KEY_TOTALCOUNT_SUCCESS);
      totalCountFailed = savedInstanceState.getInt(KEY_TOTALCOUNT_FAILED);
      mCurrentDlg = savedInstanceState.getInt(KEY_CURRENT_DIALOG);
      results = savedInstanceState.getString(KEY_RESULT_DETAIL);
      String[] selectedItemsId = savedInstanceState.getStringArray(BUNDLE_SELECTED_ITEMS_KEY);
      // The selection is cleared first because onCreate already filled it from the same bundle;
      // without this every id would be added twice.
      mSelected.clear();
      for (int i = 0; i < selectedItemsId.length; i++) {
         mSelected.add(selectedItemsId[i]);
      }

      expandedGroups = savedInstanceState.getIntegerArrayList(KEY_EXPANDED_GROUP);
   }

   /**
    * Saves everything needed to rebuild the dialogs and selection: ids as a String array, sort and
    * filter, dialog id, counters, messages and the batch lists.
    */
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      String[] selectedItemsId = new String[mSelected.size()];
      for (int i = 0; i < mSelected.size(); i++) {
         selectedItemsId[i] = mSelected.get(i).toString();
      }
      outState.putStringArray(BUNDLE_SELECTED_ITEMS_KEY, selectedItemsId);

      outState.putBoolean(SORT_STATE_KEY, mSort);
      outState.putString(CONDITION_KEY, mCondition);
      outState.putInt(KEY_CURRENT_DIALOG, mCurrentDlg);
      outState.putInt(KEY_TOTALCOUNT_FAILED, totalCountFailed);
      outState.putInt(KEY_TOTALCOUNT_SUCCESS, totalCountSuccess);
      outState.putInt(KEY_TOTALCOUNT, totalCount);
      outState.putString(KEY_RESULT_DETAIL, results);
      outState.putString(KEY_UPDATE_PROGRESS, updatedProgress);
      outState.putStringArrayList(KEY_SELECTED_INSTANCE, selectedInstances);
      outState.putStringArrayList(KEY_DELETED_INSTANCE, mDeletedList);
      outState.putIntegerArrayList(KEY_EXPANDED_GROUP, expandedGroups);
   }

   /**
    * Backing list for whichever adapter is current; refreshView and refreshJobList replace it, the
    * receiver tests it before patching rows, and onDestroy clears it.
    */
   List<FormInstance> arrFormInstance;

   AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
         // Only the first visible position is kept; it is used to restore scrolling after the next
         // rebuild.
         currentFirstVisibleItem =  firstVisibleItem;
         Log.i(TAG, "onScroll currentFirstVisibleItem: " + currentFirstVisibleItem);

      }
   };

   /**
    * Shows a centred short toast from the toast_view layout, cancelling the previous message on
    * the shared instance before showing the new one.
    */
   private void showCustomToast(String message) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

      View layout = inflater.inflate(R.layout.toast_view, null);

      // set a message
      TextView textMessage = (TextView) layout.findViewById(R.id.message);
      textMessage.setText(message);

      // display toast
      if (customToast != null) {
         customToast.cancel();
      }

      customToast.setView(layout);
      customToast.setDuration(Toast.LENGTH_SHORT);
      customToast.setGravity(Gravity.CENTER, 0, 0); 

      customToast.show();
   }

   /**
    * ListActivity callback for rows that handle their own clicks; it opens the record directly,
    * without the download check done in mOnListItemClickListener.
    */
   @Override
   protected void onListItemClick(ListView listView, View view, int position, long id) {
      openRecord((FormInstance) listView.getItemAtPosition(position));
   }

   /**
    * Row click handler set on both adapters. Items in the "Downloading" state are ignored,
    * "Received" items start a download of their entries, and any other item is opened as a form.
    */
   OnListItemClickListener mOnListItemClickListener = new OnListItemClickListener() {
      @Override
      public void onItemClick(View view, FormInstance item) {
    	  
    	  
         Log.i(TAG, "mOnListItemClickListener item.getStatus():" + item.getStatus());
         if ("Downloading".equals(item.getStatus())) {

         } else {

            if ("Received".equals(item.getStatus())) {

               // The downloading suffix is added only once, so repeated taps do not stack labels;
               // the download request is sent either way.
               if (!item.getMeta().contains(getResources().getString(R.string.downloading))) {
                  item.setMeta(item.getMeta() + " - " + getResources().getString(R.string.downloading));

                  if (isShowJobsByProject() || isAgendaView()) {
                     mJobsExpandableListAdapter.notifyDataSetChanged();
                  } else {
                     mInstances.notifyDataSetChanged();
                  }
               }

               CommonUtils.getInstance().downloadSingleDispatchEntries(item.getKeyId());

            } else {
               // open record
               openRecord(item);
            }

         }

      }
   };

   /**
    * Checkbox handler set on both adapters. It adds or removes the item's key id in mSelected
    * according to the box state, then updates the list's check state for that row. A click from a
    * view that is not a CheckBox counts as unchecked and removes the id.
    */
   OnListItemClickListener mOnListCheckboxClickListener = new OnListItemClickListener() {
      @Override
      public void onItemClick(View view, FormInstance item) {
         boolean isSelected = false;
         if(view instanceof CheckBox) {
        	 isSelected = ((CheckBox)view).isChecked();        	 
         }
         Log.i(TAG, "onItemClick: " + isSelected + " " + mSelected.contains(item.getKeyId()) + "  " + item.getKeyId());

         // add/remove status to mSelected
         if (isSelected) {
            if (!mSelected.contains(item.getKeyId())) {
               mSelected.add(item.getKeyId());
            }
         } else {
            if (mSelected.contains(item.getKeyId())) {
               mSelected.remove(item.getKeyId());
            }
         }

         // update checkbox position, in case it is checked due to recycle
         if (isShowJobsByProject() || isAgendaView()) {
            // In grouped mode the row is located through its group and child position; the stored
            // flag is updated too, so a recycled row view shows the right state.
            if (jobsListView != null && mJobsExpandableListAdapter != null) {
               try {
                  int groupPosition = mJobsExpandableListAdapter.getGroupPosition(item);
                  int childPosition = mJobsExpandableListAdapter.getChildPosition(item);
                  if (groupPosition >= 0 && childPosition >= 0) {
                     int flatPosition = jobsListView.getFlatListPosition(ExpandableListView
                           .getPackedPositionForChild(groupPosition, childPosition));

                     if (mSelected.contains(item.getKeyId())) {
                        jobsListView.setItemChecked(flatPosition, true);
                        item.setObjectViewData(new Boolean(true));
                     } else {
                        jobsListView.setItemChecked(flatPosition, false);
                        item.setObjectViewData(new Boolean(false));
                     }
                  }

               } catch (Exception ex) {
                  ex.printStackTrace();
               }
            }
         } else {

            ListView listView = getListView();
            if(view instanceof CheckBox) {
                CheckBox cbView = ((CheckBox)view);
            	// In flat mode the adapter puts the row position in the checkbox tag, and that
            	// value is used as the list position.
            	listView.setItemChecked((Integer) cbView.getTag(), cbView.isChecked());
            }
            
         }

         // Updating the buttons after each click switches between the search/sort and reject
         // layouts as the selection empties or fills.
         refreshActionButtons(view);

      }
   };

   /**
    * Opens a dispatch in form entry. A record not yet marked "dispatch_viewed" is first reported
    * as "Viewed": offline, a notice is shown whose close button opens the form; online, a status
    * task is started and the local row is marked viewed. A viewed record opens directly. Storage
    * must be available and have free space before anything else happens.
    */
   public void openRecord(final FormInstance item) {
      Log.i(TAG, "openRecord item:" + item);
      // check availability of sdcard
      if (!FileUtils.isStorageAvailable()) {
         showCustomToast(getString(R.string.sd_card_is_not_available));

      } else if (!FileUtils.isAvailableSDCardSize()) {
         showCustomToast(getString(R.string.sdcard_full, 10));

      } else {

         FileDbAdapter db = new FileDbAdapter(this);
         Cursor cs = null;
         try {
            db.open();

            // The key id is parsed as a long row id; when no cursor comes back the status check is
            // skipped and the form is opened.
            cs = db.fetchFile(Long.valueOf(item.getKeyId()));

            if (cs != null) {
               String status = cs.getString(cs.getColumnIndex("status"));

               if (!status.equals("dispatch_viewed")) {

                  if (!CommonUtils.getInstance().isInternetReady(DispatchListActivity.this)) {
                     final View customeTitle = View.inflate(DispatchListActivity.this, R.layout.no_internet_dialog, null);
                     ImageView iv = ((ImageView) customeTitle.findViewById(R.id.image));
                     iv.setImageResource(android.R.drawable.ic_dialog_info);

                     TextView titleText = ((TextView) customeTitle.findViewById(R.id.text));
                     titleText.setText(getString(R.string.no_internet_dispatch));

                     AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
                     AlertDialog ad = ab.create();

                     ad.setCancelable(false);
                     ad.setCustomTitle(customeTitle);

                     DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                           dialog.dismiss();

                           Intent i_general = new Intent(CommonUtils.getInstance().getFormEntryIntent(DispatchListActivity.this));
                           i_general.putExtra("formpath", getFormPathFromInstancePath(item
                                 .getInstancePath()));
                           i_general.putExtra("instancepath", item.getInstancePath());
                           i_general.putExtra("project_id", item.getProjectId());
                           i_general.putExtra("project_name", item.getProjectName());
                           i_general.putExtra("form_id", item.getFormId());
                           i_general.putExtra("form_name", item.getFormName());
                           i_general.putExtra("form_key", item.getFormKey());
                           i_general.putExtra("_id", item.getKeyId());

                           startActivity(i_general);
                        }
                     };

                     ad.setButton(getString(R.string.close), onClickListener);
                     ad.show();

                     // Returning here still runs the finally block that closes the cursor and
                     // database; the form is opened later from the dialog's close button instead.
                     return;
                  } else {

                     mUpdateDispatchStatusTask = new UpdateDispatchStatusTask();

                     mUpdateDispatchStatusTask.setDispatchServer("https://dispatch-server.example/updateDispatchStatus");
                     mUpdateDispatchStatusTask.setUpdateStatusListener(this);

                     File currentRecord = new File(item.getInstancePath());
                     // The mobile key stored in the record XML is preferred; an empty result from
                     // parsing falls back to this device's key.
                     String givenMobileKey = getMobileKeyFromXml(currentRecord);
                     if (givenMobileKey == null || (givenMobileKey != null && givenMobileKey.equals(""))) {
                        givenMobileKey = CommonUtils.getInstance().getMobileKey(DispatchListActivity.this);
                     }

                     Log.i(TAG, "openRecord mobileKey:" + givenMobileKey);

                     // Same five-field layout as the reject requests, with "Viewed" as the status
                     // word.
                     String SMSkey = item.getInstancePath() + SPLIT_CHAR + item.getRecordKey() + SPLIT_CHAR + "Viewed" + SPLIT_CHAR + item.getFormName().replace("::", "..") + SPLIT_CHAR + givenMobileKey;
                     String[] selectedItemsArray = { SMSkey };
                     // The task runs in the background; the local row is marked viewed right away,
                     // without waiting for the server result.
                     mUpdateDispatchStatusTask.execute(selectedItemsArray);

                     try {
                        db.updateDispatchFile(item.getInstancePath(), "dispatch_viewed", "");
                     } catch (Exception e) {
                        e.printStackTrace();
                        // Only a FileNotFoundException gets one retry after 500 ms; other
                        // exceptions are printed and the form is still opened.
                        if (e instanceof FileNotFoundException) {
                           try {
                              Thread.sleep(500);
                              db.updateDispatchFile(item.getInstancePath(), "dispatch_viewed", "");
                           } catch (Exception e2) {
                              AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                              alertDialog.setMessage(getString(R.string.load_error, item.getFormName()));
                              alertDialog.setCancelable(false);
                              alertDialog.setButton(getString(R.string.ok), closeListener);
                              alertDialog.show();
                              // If the retry also fails, an error dialog is shown and the form is
                              // not opened.
                              return;
                           }
                        }
                     }

                  }

               }
            }

         } finally {
            if (cs != null) {
               cs.close();
            }
            db.close();

         }

         // The form entry intent carries the derived form path, the instance path and the project,
         // form and row identifiers.
         Intent i = new Intent(CommonUtils.getInstance().getFormEntryIntent(this));
         i.putExtra("formpath", getFormPathFromInstancePath(item.getInstancePath()));
         i.putExtra("instancepath", item.getInstancePath());
         i.putExtra("project_id", item.getProjectId());
         i.putExtra("project_name", item.getProjectName());
         i.putExtra("form_id",item.getFormId());
         i.putExtra("form_name", item.getFormName());
         i.putExtra("form_key", item.getFormKey());
         i.putExtra("_id", item.getKeyId());
         startActivity(i);
      }

   };

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // A cancelled child activity leaves the list untouched.
      if (resultCode == RESULT_CANCELED) {
         // request was canceled...
         return;
      }

      switch (requestCode) {
      case SEARCH_ACTIVITY:
         // A finished search is passed back to this activity's caller with the search result.
         // finish is overridden below and does nothing when the activity is embedded in the main
         // container.
         setResult(RESULT_OK, intent);
         finish();
         break;
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * A value of -1 for either argument means no progress figure. The message uses totalCount from
    * the batch rather than the task's total, e.g. 2 of a 3-item batch reads "2 of 3". The cancel
    * button is enabled only while the task says it can be cancelled.
    */
   @Override
   public void progressUpdate(int progress, int total) {
      if (progress != -1 && total != -1 && mProgressDialog != null) {
         updatedProgress = getString(R.string.updating_status_XofY, progress, totalCount);
         mProgressDialog.setMessage(updatedProgress);

         Log.i(TAG, "mInstanceUploaderTask.isCancellable: " + mUpdateDispatchStatusTask.isCancellable);
         
         mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mUpdateDispatchStatusTask.isCancellable);
         mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE).invalidate();

      }

   }

   /**
    * Parses the record file as XML and returns the text of the first "mobilekey" element, so
    * <mobilekey>K1</mobilekey> gives "K1". A parse failure, a missing element or an empty element
    * all give "".
    */
   public String getMobileKeyFromXml(File item) {

      DocumentBuilderFactory dbf;
      DocumentBuilder db = null;
      Document doc = null;

      try {
         dbf = DocumentBuilderFactory.newInstance();
         db = dbf.newDocumentBuilder();
         doc = db.parse(item);

      } catch (Exception e1) {
         e1.printStackTrace();
      }

      if (doc != null) {
         Node mobileKeyNode = doc.getElementsByTagName("mobilekey").item(0);
         if (mobileKeyNode != null && mobileKeyNode.getChildNodes().getLength() > 0) {
            return mobileKeyNode.getChildNodes().item(0).getNodeValue();

         }
      }
      return "";

   }

   /**
    * Handles list-change broadcasts. A positive "count" rebuilds the whole list and re-applies the
    * check marks. A "download_failed" extra removes the downloading label from that item.
    * Otherwise the "itemId" extra names a downloaded dispatch, whose row is reloaded in place.
    */
   private BroadcastReceiver broadcastDispatchReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {

         Log.i(TAG, "broadcastDispatchReceiver");
         if (intent.getIntExtra("count", 0) > 0) {
            Log.i(TAG, "broadcastDispatchReceiver count: " + intent.getIntExtra("count", 0));
            
            if (isShowJobsByProject() || isAgendaView()) {
               refreshJobList();
            } else {
               refreshView();
            }

            // refresh modified list
            refreshItemsChecked();
         } else {

            if (intent.hasExtra("download_failed")) {

               // remove "Downloading"
               String itemId = intent.getStringExtra("download_failed");
               Log.i(TAG, "broadcastDispatchReceiver KEY_DOWNLOAD_FAILED id:" + itemId);

               // Nothing is patched before the first list build has produced items.
               if (arrFormInstance != null && arrFormInstance.size() > 0) {

                  if (isShowJobsByProject() || isAgendaView()) {

                     List<FormInstance> items = mJobsExpandableListAdapter.getItems();
                     if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                           FormInstance item = items.get(i);
                           // until found matched id
                           if (item.getKeyId().equals(itemId)) {
                              // Removing the label lets the user tap the item again to retry the
                              // download.
                              item.setMeta(item.getMeta().replace(getResources().getString(R.string.downloading), ""));
                              mJobsExpandableListAdapter.notifyDataSetChanged();
                              Log.i(TAG, "broadcastDispatchReceiver Failed ShowJobsByProject update id:" + itemId);
                              break;
                           }
                        }
                     }

                  } else {
                     for (int i = 0; i < mInstances.getCount(); i++) {
                        FormInstance item = mInstances.getItem(i);
                        // until found matched id
                        if (item.getKeyId().equals(itemId)) {
                           item.setMeta(item.getMeta().replace(getResources().getString(R.string.downloading), ""));
                           mInstances.notifyDataSetChanged();
                           Log.i(TAG, "broadcastDispatchReceiver Failed update id:" + itemId);
                           break;
                        }
                     }
                  }
               }

            } else {

               // UPDATE "Success" status
               String itemId = intent.getStringExtra("itemId");

               // find item item
               FormInstance item = null;

               int i = 0;
               if (isShowJobsByProject() || isAgendaView()) {

                  List<FormInstance> items = mJobsExpandableListAdapter.getItems();
                  if (items != null) {
                     for (i = 0; i < items.size(); i++) {
                        // until found matched id
                        if (items.get(i).getKeyId().equals(itemId)) {
                           item = items.get(i);
                           break;
                        }
                     }
                  }

               } else {

                  for (i = 0; i < mInstances.getCount(); i++) {
                     // until found matched id
                     if (mInstances.getItem(i).getKeyId().equals(itemId)) {
                        item = mInstances.getItem(i);
                        break;
                     }
                  }
               }

               if (null != item) {

                  // The status is cleared before the row is re-read, so the item stops counting as
                  // "Received".
                  item.setStatus("");

                  FileDbAdapter db = new FileDbAdapter(DispatchListActivity.this);
                  db.openReadOnly();
                  Cursor cs = null;
                  try {
                     // The row is fetched by its numeric id; an empty cursor leaves the item with
                     // a cleared status and its old texts.
                     cs = db.fetchFileById(Long.valueOf(itemId));
                     if (cs != null && cs.getCount() > 0) {
                        // set text and image here !
                        item.setDataByCursor(cs, new String[] { "form_name", "createdate" }, false);
                        
                        // The scheduled times are shifted to the record's time zone before they
                        // are formatted, the same way refreshJobList does it.
                        changeTimeZoneOfScheduledStartEndTime(item);
                    	
                        if (mViewType == AGENDA_VIEW) {
                    	      item.setViewData(getScheduledStartEndTimeString(item));
                    	      item.setMeta(item.getFormName());
                        } else {
                    	      item.setViewData(item.getFormName());
                        }
                        item.setObjectViewData(new Boolean(false));
         
                        Log.i(TAG, "broadcastDispatchReceiver Success update id:" + itemId);

                        if (isShowJobsByProject() || isAgendaView()) {
                           mJobsExpandableListAdapter.notifyDataSetChanged();
                        } else {
                           mInstances.notifyDataSetChanged();
                        }

                     }

                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  // The cursor and database are closed outside the try block, after any exception
                  // has been printed.
                  if (cs != null && !cs.isClosed()) {
                     cs.close();
                  }
                  db.closeReadOnly();

               }

            }

         }
      }
   };

   /**
    * The grouped list view and its adapter are set by refreshJobList; both stay null in flat mode,
    * which the refresh and click code tests for.
    */
   private ExpandableListView jobsListView = null;
   private JobsExpandableListAdapter mJobsExpandableListAdapter;
private TextView mAgendaDateView;
private int currentFirstVisibleItem;

   /**
    * Removes whichever managed dialog was created last, as recorded in mCurrentDlg.
    */
   private void dismissDialogs() {
	      removeDialog(mCurrentDlg);
   }

   /**
    * Receives one String[] per request: [0] the request string, [1] the outcome action, [2] the
    * detail text. Deleted and failed outcomes add to totalCountFailed and the error text; the
    * deleted ones also go to mDeletedList. Any other outcome updates the local row, queues its
    * folder for deletion and adds to totalCountSuccess. Afterwards geofences are cleared, folders
    * removed, the result dialog shown and the list rebuilt.
    */
   @Override
   public void updateStatusComplete(ArrayList<String[]> updateResults) {

      Log.i("DispatchActibity", "updateStatusComplete");
      mDeletedList.clear();
      Cursor cursor = null;
      FileDbAdapter db = null;
      try {

         dismissDialogs();

         // The listener is detached so the finished task holds no reference to this activity.
         if (mUpdateDispatchStatusTask != null) {
            mUpdateDispatchStatusTask.setUpdateStatusListener(null);
         }

         if (updateResults == null) {
            finish();
         }

         int totalNum = updateResults.size();
         String result;
         int i = 0;
         db = new FileDbAdapter(this);
         db.open();

         ArrayList<String> validPathList = new ArrayList<String>();

         while (i < totalNum) {
            result = updateResults.get(i)[0];
            String[] resultArray = result.split(SPLIT_CHAR);
            String recordKey = "";
            String status = "";
            // Only a five-part string gives a record path and a status field; with the request
            // layout built in this class, index 0 is the instance path, index 1 the record key and
            // index 3 the form name, which heads the error line.
            if (resultArray.length == 5) {

               Log.i(TAG, "Start get recordkey and status in request");

               recordKey = resultArray[0];
               status = resultArray[3];

            } else {
               Log.i(TAG, "Don't find key in response");
            }
            if (updateResults.get(i)[1].equals(UpdateDispatchStatusTask.ACTION_RECORD_DELETED)) {

               // remove key from selected list
               if (selectedInstances.contains(updateResults.get(i)[0])) {
             	  selectedInstances.remove(updateResults.get(i)[0]);
               }
               mDeletedList.add(recordKey);

               // Each error line reads as the fourth field, a space and the localized detail, e.g.
               // "Job..A Sent failed".
               results += status + " " + parseDetailString(updateResults.get(i)[2]) + "\n";
               totalCountFailed++;
            } else if (updateResults.get(i)[1].equals(UpdateDispatchStatusTask.ACTION_UPDATE_FAILDED)) {
               // remove key from selected list
               if (selectedInstances.contains(updateResults.get(i)[0])) {
             	  selectedInstances.remove(updateResults.get(i)[0]);
               }

               results += status + " " + parseDetailString(updateResults.get(i)[2]) + "\n";
               totalCountFailed++;
            } else {

               String oldFolderPath = recordKey;

               // When the recorded path still exists its row is updated with the returned detail.
               // Otherwise the row is looked up by the second field, and its path is updated when
               // found, or the row is deleted when that file is gone as well.
               if (new File(oldFolderPath).exists()) {
                  validPathList.add(oldFolderPath);
                  db.updateFile(oldFolderPath, "", updateResults.get(i)[2]);
               } else {
                  // the path no longer exists, look the record up by its sms key
                  String oldSmsId = resultArray[1];

                  cursor = db.fetchDispatchBySmsKey(oldSmsId);

                  if (cursor.getCount() > 0) {

                     oldFolderPath = cursor.getString(cursor.getColumnIndex("path"));

                     if (new File(oldFolderPath).exists()) {
                        validPathList.add(oldFolderPath);
                        db.updateFile(oldFolderPath, "", updateResults.get(i)[2]);
                     } else {
                        // remove in db also
                        db.deleteFileBySmsKey(oldSmsId);
                     }

                     cursor.close();
                  }
               }

               // remove this key from selected list
               if (selectedInstances.contains(updateResults.get(i)[0])) {
             	  selectedInstances.remove(updateResults.get(i)[0]);
               }
               totalCountSuccess++;

            }

            // Geofences for the record are removed whatever the outcome, and the monitor service
            // is told to reload them.
            db.deleteDispatchedGeofences(resultArray[1]);
            Log.i(TAG, "Send broadcast : " + GeofenceMonitorService.GEOFENCE_CHANGED);
            sendBroadcast(new Intent(GeofenceMonitorService.GEOFENCE_CHANGED));

            i++;
         }

         // Folders are deleted only after the loop, so every database update above still sees its
         // files; each folder is removed under both the external and internal app paths.
         for (String deletedFolder : validPathList) {
            String deletedFolderPath = deletedFolder.substring(0, deletedFolder.lastIndexOf("/"));
            FileUtils.deleteFolder(deletedFolderPath);

            deletedFolderPath = deletedFolderPath.replace(GlobalConstants.APP_PATH, GlobalConstants.INTERNAL_APP_PATH);
            boolean isDeleted = FileUtils.deleteFolder(deletedFolderPath);
            Log.i(TAG, "updateStatusComplete deleteFolder: " + deletedFolderPath + ":" + isDeleted);

         }

         // clean files (path) that are not existed
         db.cleanFilesByType(this, "instance");

         // With neither successes nor failures no result dialog is needed, and only the container
         // tabs are refreshed.
         if (totalCountFailed == 0 && totalCountSuccess == 0) {
            if (getParent() instanceof NavBarStyleMainActivity) {
               ((NavBarStyleMainActivity) getParent()).refreshAllTabs("Dispatchs");
            } 
  
         } else {
            showDialog(RESULT_DIALOG);
         }

         if (isShowJobsByProject() || isAgendaView()) {
            refreshJobList();
         } else {
            refreshView();
         }
         refreshItemsChecked();
         refreshActionButtons(null);

         // Broadcasting the success count makes listeners, this activity's receiver included,
         // rebuild their lists when at least one record changed.
         Intent displayIntent = new Intent("com.renvorio.doforms.android.services.displayevent");
         displayIntent.putExtra("count", Integer.valueOf(totalCountSuccess));
         sendBroadcast(displayIntent);

      } catch (Exception e) {
         // Any exception counts as one more failure and still shows the result dialog, so the user
         // sees the batch ended.
         e.printStackTrace();
         totalCountFailed++;
         showDialog(RESULT_DIALOG);
      } finally {
         // The lookup cursor and the writable database are released on every path.
         if (cursor != null && !cursor.isClosed()) {
            cursor.close();
         }
         if (db != null) {
            db.close();
         }

      }

   }

   /**
    * Maps known English server messages to localized text by substring match in a fixed order; the
    * first match wins, and unknown text is returned unchanged.
    */
   private String parseDetailString(String status) {
      // 1. Sent failed
      if (status.contains("Sent failed")) {
         status = getString(R.string.upload_sending_sent_failed);

      }
      // 2.Form is not the current version
      else if (status.contains("Form is not the current version.")) {
         status = getString(R.string.upload_sending_not_current_version);

      }
      // 3. no Internet connection
      else if (status.contains("no Internet connection")) {
         status = getString(R.string.upload_sending_no_internet_connection);
      }
      // 4. Mobile unit unavailable
      else if (status.contains("Mobile unit unavailable")) {
         status = getString(R.string.upload_sending_mobile_unit_unavailable);
      } else if (status.contains("Record has been deleted in server")) {
         status = getString(R.string.upload_sending_record_deleted_in_server);
      }

      return status;
   }

   /**
    * When embedded in the main container the activity is not finished, so the container keeps its
    * tab content.
    */
   @Override
   public void finish() {
      if (getParent() instanceof NavBarStyleMainActivity) {
         Log.i(TAG, "finish not exit due to parent is NavBarStyleMainActivity");
      } else {
         super.finish();
      }
   }

   @Override
   protected void onDestroy() {
      Log.i(TAG, "onDestroy");
      // Unregistering matches the registration in onCreate; a receiver left registered would still
      // reach this destroyed activity.
      unregisterReceiver(broadcastDispatchReceiver);

      // Tells a pending filter that it has been cancelled, so its result need not be applied to
      // this destroyed activity.
      if (this.mInstances != null) {
         ((FormInstanceAdapter.FormInstanceFilter) this.mInstances.getFilter()).setCancelled(true);
      }


      if (arrFormInstance != null) {
    	  arrFormInstance.clear();
    	  arrFormInstance = null;
      }

      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
         // Back goes to the container's previous screen and is consumed; menu opens the
         // container's menu but still reaches the default handling.
         if (getParent() instanceof NavBarStyleMainActivity) {
            ((NavBarStyleMainActivity) getParent()).backToPrevious();
            return true;
         }
         break;
      case KeyEvent.KEYCODE_MENU:
         if (getParent() instanceof NavBarStyleMainActivity) {
            ((NavBarStyleMainActivity) getParent()).showMenuDialog();
         }
         break;
      }

      return super.onKeyDown(keyCode, event);
   }

   /**
    * Grouped counterpart of refreshView. It reads the "dispatch" rows, shifts their scheduled
    * times to the record time zone, sets texts, wraps them in a JobsExpandableListAdapter and
    * filters in the background. It then restores expanded groups, installs listeners that keep
    * expandedGroups current, and expands the agenda date's group half a second later.
    */
   private void refreshJobList() {
      Cursor cursor = null;
      FileDbAdapter dba = null;
      try {
         dba = new FileDbAdapter(this);
         dba.openReadOnly();
         String sortOrder = (mSort) ? " ASC" : " DESC", sortColumn = "form_name" + sortOrder + ","
               + "createdate" + sortOrder;

         if (isAgendaView()) {
            // The agenda orders rows only by scheduled start time, ascending, whatever the sort
            // toggle says.
            sortColumn = "start_time" + " ASC";
         }

         cursor = dba.fetchFilesByType("dispatch", null, sortColumn);
         startManagingCursor(cursor);
         
         Vector<String> vectDownloadingDispatchIds = CommonUtils.getInstance().getDispatchQueue();

         arrFormInstance = new ArrayList<FormInstance>();

         while (cursor.isAfterLast() == false) {
            FormInstance fm = new FormInstance();
            
            if (isAgendaView()) {
               // Agenda items are read with "start_time" as their sort field; other views use form
               // name and creation date.
               fm.setDataByCursor(cursor, new String[] {"start_time"}, false);               	
            } else {
               fm.setDataByCursor(cursor, new String[] {"form_name", "createdate" }, false);
            }
            
            changeTimeZoneOfScheduledStartEndTime(fm);
            
            if (mViewType == AGENDA_VIEW) {
            	  fm.setViewData(getScheduledStartEndTimeString(fm));
        	      fm.setMeta(fm.getFormName());
            } else {
            	  fm.setViewData(fm.getFormName());
            	  
                 // Outside the agenda, meta gets the same localized status label and downloading
                 // suffix as in refreshView.
                 if (fm.getStatus().equals("Received")) {

                   if (CommonUtils.getInstance().isImmediatelyDownloadDispatch(DispatchListActivity.this)) {
                      fm.setMeta(fm.getMeta().replace("Received", getString(R.string.database_received)));
                   } else {
                      fm.setMeta(fm.getMeta().replace("Received", getString(R.string.database_added))
                            .replace(getString(R.string.database_received), getString(R.string.database_added)));
                   }
  
                  // check if this dispatch is being downloaded
                  if (vectDownloadingDispatchIds != null) {
                     // As in refreshView, the queue is locked while it is read here.
                     synchronized (vectDownloadingDispatchIds) {
                     for (String keyId : vectDownloadingDispatchIds) {
                        if (keyId.equals(fm.getKeyId())) {
                           Log.i(TAG, "refreshJobList set downloading to id:" + keyId + ", " + fm.getFormName());
                           fm.setMeta(fm.getMeta() + " - " + getResources().getString(R.string.downloading));
                           break;
                        }
                     }
                     }
                  }
               } else {
               	if (CommonUtils.getInstance().isImmediatelyDownloadDispatch(DispatchListActivity.this)) {
               		fm.setMeta(fm.getMeta().replace(getString(R.string.database_added), getString(R.string.database_received)));
            	} else {
            		fm.setMeta(fm.getMeta().replace(getString(R.string.database_added), getString(R.string.database_received)));
            	}
               }
            }

            // Every item starts unchecked; refreshItemsChecked applies the saved selection
            // afterwards.
            fm.setObjectViewData(new Boolean(false));
            arrFormInstance.add(fm);
            cursor.moveToNext();
         }
         stopManagingCursor(cursor);

         Log.i(TAG, "refreshJobList arrFormInstance.size: " + arrFormInstance.size());

         // if showing the search result then don't give user multiple choices
         // for selection
         if (this.getIntent().getStringExtra("search_condition") != null) {
            mJobsExpandableListAdapter = new JobsExpandableListAdapter(this, R.layout.two_item_dispatch, R.id.text1,
                  arrFormInstance, isAgendaView());
            findViewById(R.id.buttonholder).setVisibility(View.GONE);
         } else {
            mJobsExpandableListAdapter = new JobsExpandableListAdapter(this, R.layout.two_item_multiple_choice2,
                  R.id.text1, arrFormInstance, isAgendaView());
         }

         // show scheduled icon
         if (isAllJobsView()) {
            mJobsExpandableListAdapter.setShowScheduledJobIcon(true);
         } else {
            mJobsExpandableListAdapter.setShowScheduledJobIcon(false);
         }

         final View progressBar = findViewById(R.id.search_progress_bar);
         Log.i(TAG, "refreshJobList search_progress_bar " + progressBar);
         if (progressBar != null) {
            findViewById(android.R.id.empty).setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
         }

         // The grouped layouts put an ExpandableListView under the standard list id, so the cast
         // relies on the layout chosen in onCreate.
         jobsListView = (ExpandableListView) findViewById(android.R.id.list);

         Log.i(TAG, "refreshJobList currentFirstVisibleItem: " + currentFirstVisibleItem);
         final int selectionPos = currentFirstVisibleItem;
         JobsExpandableListAdapter.FormInstanceFilter mInstancesFilter = (JobsExpandableListAdapter.FormInstanceFilter) mJobsExpandableListAdapter
               .getFilter();

         if (isAgendaView()) {
            // The agenda shows only jobs that have a schedule.
            mInstancesFilter.setFilterScheduledJobsOnly(true);
         }
         mInstancesFilter.filter(mCondition, new Filter.FilterListener() {

            @Override
            public void onFilterComplete(int count) {
               jobsListView.setAdapter(mJobsExpandableListAdapter);

               jobsListView.setChoiceMode(ExpandableListView.CHOICE_MODE_MULTIPLE);
               jobsListView.setItemsCanFocus(false);

               // Saved group indices are re-expanded by position, so they stay correct only while
               // the grouping is unchanged. With no saved indices the all-jobs view expands every
               // group, and the agenda view expands none here.
               if (expandedGroups != null) {
                  for (int i = 0; i < mJobsExpandableListAdapter.getGroupCount(); i++) {
                     if (expandedGroups.contains(i)) {
                        jobsListView.expandGroup(i);
                     }
                  }
               } else {
                  if (isAllJobsView()) {
                     // expand all groups
                     for (int i = 0; i < mJobsExpandableListAdapter.getGroupCount(); i++) {
                        jobsListView.expandGroup(i);
                     }
                  }
               }

               mJobsExpandableListAdapter.setOnItemClickListener(mOnListItemClickListener);
               mJobsExpandableListAdapter.setOnCheckBoxItemClickListener(mOnListCheckboxClickListener);

               View progressBar = findViewById(R.id.search_progress_bar);
               if (progressBar != null) {
                  if (count == 0) {
                     findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                  } else {
                     findViewById(android.R.id.empty).setVisibility(View.GONE);
                  }
                  progressBar.setVisibility(View.GONE);
               }
               
               if (selectionPos > 0) {
                  jobsListView.post(new Runnable() {
                     @Override
                     public void run() {
                        jobsListView.setSelectionFromTop(selectionPos + 1, 0);
                     }
                  });
               }

               Log.i(TAG, "onFilterComplete count:" + count);
            }
         });

      } finally {
         Log.i(TAG, "refreshJobList finally arrFormInstance.size: " + arrFormInstance.size());
         if (cursor != null && !cursor.isClosed()) {
            cursor.close();
         }
         if (dba != null) {
            dba.closeReadOnly();
         }
      }

      // The expand and collapse listeners keep expandedGroups equal to the open groups; onPause
      // and onStop copy it into the intent.
      jobsListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

         @Override
         public void onGroupExpand(int groupPosition) {
            if (expandedGroups == null) {
               expandedGroups = new ArrayList<Integer>();
            }

            if (!expandedGroups.contains(groupPosition)) {
               expandedGroups.add(groupPosition);
            }
         }
      });

      jobsListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

         @Override
         public void onGroupCollapse(int groupPosition) {

            if (expandedGroups != null) {

               if (expandedGroups.contains(groupPosition)) {
                  // Integer.valueOf makes remove drop the matching value instead of the element at
                  // that index.
                  expandedGroups.remove(Integer.valueOf(groupPosition));
               }
            }
         }
      });

      jobsListView.setOnScrollListener(mOnScrollListener);

      // The 500 ms delay gives the background filter time to attach the adapter before the agenda
      // group is expanded; the delay does not wait for the filter to complete.
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
         public void run() {
            expandGroupByAgendaDate(mAgendaDate);
         }
      }, 500);

   }
   
   private boolean isShowJobsByProject() {
      return CustomLayoutUtils.getInstance().isShowJobsByProject(this);
   }

   
   private boolean isAgendaView() {
      return (mViewType == AGENDA_VIEW);
   }
   
   private boolean isAllJobsView() {
	      return (mViewType == ALL_DISPATCH_VIEW);
	   }
   
   /**
    * Expands the group that matches the agenda date; a negative position means there is no such
    * group.
    */
   private void expandGroupByAgendaDate(Date agendaDate) {
      int agendaPos = mJobsExpandableListAdapter.getGroupPosByAgendaDate(agendaDate);
      if (agendaPos >= 0) {
          jobsListView.expandGroup(agendaPos);  
      }    	  
   }
   
   /**
    * Formats the scheduled range as "hh:mm aa - hh:mm aa", e.g. "09:00 AM - 05:30 PM". With no
    * start it gives " - " plus the end; with no end it gives the start and " - ". When start and
    * end fall on different dates, the end also carries the locale date. The offset values are only
    * logged.
    */
   private String getScheduledStartEndTimeString(FormInstance valueObject) {

      TimeZone timeZoneObject = TimeZone.getDefault();
      String timezoneId = timeZoneObject.getID();
      int ZONE_OFFSET = (Calendar.getInstance()).get(Calendar.ZONE_OFFSET) / (60 * 1000);
      int DST = (Calendar.getInstance()).get(Calendar.DST_OFFSET) / (60 * 1000);

      Log.i(TAG, "getScheduledStartEndTimeString, name:" + timezoneId + ", ZONE_OFFSET:" + ZONE_OFFSET + ", DST:" + DST);

      SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("hh:mm aa");
      String startJobSumTime = " - ";
      String endJobSumTime = "";
      Date startJobDate = valueObject.getScheduledStartTime();
      long startJobSumTimeVal = 0L;

      if (startJobDate != null) {
         startJobSumTimeVal = valueObject.getScheduledStartTime().getTime();
         startJobSumTime = mSimpleDateFormat.format(new Date(startJobSumTimeVal)) + " - ";
      }

      Date endJobDate = valueObject.getScheduledEndTime();
      long endJobSumTimeVal = 0L;

      if (endJobDate != null) {
         endJobSumTimeVal = valueObject.getScheduledEndTime().getTime();

         // start and end job on different day
         SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
         String startDateStr = dateFormat.format(new Date(startJobSumTimeVal));
         String endDateStr = dateFormat.format(new Date(endJobSumTimeVal));

         if (!startDateStr.equals(endDateStr)) {
            String localeDateTimeFormat = CustomLayoutUtils.getInstance().getDateFormat(this.getContext()) + " hh:mm aa";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(localeDateTimeFormat);
            mSimpleDateFormat = simpleDateFormat;
         }
         endJobSumTime = mSimpleDateFormat.format(new Date(endJobSumTimeVal));

      }

      return startJobSumTime + endJobSumTime;
   }

   /**
    * Adds a time offset to the parsed start and end strings and stores the results as the
    * scheduled times. The default offset is the device zone plus daylight saving, in milliseconds.
    * A non-empty record time zone is read as minutes, so "-300" becomes -18,000,000 ms and a
    * parsed 14:00 start becomes 09:00.
    */
   private void changeTimeZoneOfScheduledStartEndTime(FormInstance valueObject) {
      int ZONE_OFFSET2 = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
      int DST2 = Calendar.getInstance().get(Calendar.DST_OFFSET);

      // in miliseconds
      long gmtTimezoneOffset = ZONE_OFFSET2 + DST2;

      // get timezone of record
      String timezone = CommonUtils.getInstance().getTimezoneOfRecord(DispatchListActivity.this,
            valueObject.getInstancePath());

      Log.i(TAG, "getStartEndTime timezone:" + timezone);

      if (!timezone.equals("")) {

         gmtTimezoneOffset = Long.valueOf(timezone);
         // convert offset from minutes to miliseconds
         gmtTimezoneOffset *= (60 * 1000);
      }

      // Missing or empty start and end strings leave the matching scheduled time as it was.
      if (!StringUtils.isNullOrEmpty(valueObject.getStartTime())) {
         Date startJobDate2 = DateUtils.parseDateTime(valueObject.getStartTime());
         long startJobSumTimeVal2 = startJobDate2.getTime();
         startJobSumTimeVal2 = startJobSumTimeVal2 + gmtTimezoneOffset;
         valueObject.setScheduledStartTime(new Date(startJobSumTimeVal2));
      }

      if (!StringUtils.isNullOrEmpty(valueObject.getEndTime())) {
         Date endJobDate2 = DateUtils.parseDateTime(valueObject.getEndTime());
         long endJobSumTimeVal2 = endJobDate2.getTime();
         endJobSumTimeVal2 = endJobSumTimeVal2 + gmtTimezoneOffset;
         valueObject.setScheduledEndTime(new Date(endJobSumTimeVal2));
      }
   }

   /**
    * Returns the parent activity when this one is embedded, otherwise this activity; the dialogs
    * here are built with this context.
    */
   private Context getContext() {
      return (this.getParent() != null) ? this.getParent() : this;
   }
}
