/*
 * Shows a tablet screen listing the forms of one project, or of all projects, and opens form entry
 * when a form is tapped. onCreate wires a ListView and a GridView with identical click handlers,
 * prepares a RecyclerView, and restores the project and form to preselect, either from the saved
 * bundle or through getRememberSelection, which reads the FirstStartPress preferences and the
 * forms database. onResume and onConfigurationChanged choose a loader (loadAllFormList or
 * loadFormListByProjectID) from whether form files exist, the orientation, the screen size and
 * mIsAllProject. Each loader releases the previous cursors through cleanUpCursor, builds an
 * adapter over a fresh database cursor, and highlights the stored selection only when it matches
 * the in-memory pair. Taps write the new selection back through rememberSelection, so the next
 * reload highlights it.
 */
package com.renvorio.doforms.android.tablet.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.renvorio.doforms.android.activities.DemoWelcomeActivity;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.doFormsActivity;
import com.renvorio.doforms.android.adapters.ProjectFormChooserAdapter;
import com.renvorio.doforms.android.drawable.CounterButtonShape;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.DividerDecoration;
import com.renvorio.doforms.android.views.FormListTitleView;
import com.renvorio.doforms.android.views.doFormsSimpleCursorAdapter2;
import com.renvorio.doforms.android.views.doFormsSimpleCursorAdapter3;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.ServerPreferences;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * Tablet screen that lists the forms of the selected project, or of all projects.
 */
public class TabletProjectFormChooserList extends doFormsActivity {

    /**
     * Bundle keys under which onSaveInstanceState stores the preselected project id, form id and
     * title text; onCreate reads them back when the activity is recreated.
     */
    private static final String SCREEN_PROJECT="project";
    private static final String SCREEN_FORM="form";
    private static final String SCREEN_STATUS="status";


    /**
     * Keys in the FirstStartPress preferences for the last tapped project id, form id and the
     * all-projects flag. rememberSelection writes the first two, and onCreate,
     * getRememberSelection and every loader read them.
     */
    public static final String KEY_LAST_SELECTED_PROJECT = "lastSelectedProject";
    public static final String KEY_LAST_SELECTED_FORM = "lastSelectedForm";
    public static final String KEY_ALL_PROJECTS = "isSelectedAllProjects";
    /**
     * Project adapter built by loadProjectList, and only when the database returns at least two
     * projects; otherwise the field keeps its previous value.
     */
    SimpleCursorAdapter mProjectApdater;
    private final String logTag=TabletProjectFormChooserList.class.getSimpleName();


    private ListView mListView;
    /**
     * Project and form to preselect. Each loader compares this pair with the stored last
     * selection, and the project id also decides which project's forms loadFormListByProjectID
     * fetches.
     */
    private String mDefaultProjectId="";
    private String mDefaultFormId="";
    /**
     * Title text pushed into FormListTitleView by setStatus and copied into the recycler adapters
     * for their top title row.
     */
    private String title;
    /**
     * Item count from the last load; onResume and onConfigurationChanged hide the title view when
     * it is zero. For the recycler loaders this counts every adapter position, header rows
     * included.
     */
    private int mNumberOfFormByProject = 0;
    /**
     * When true, the loaders fetch the forms of all projects rather than those of
     * mDefaultProjectId.
     */
    private boolean mIsAllProject = false;


    private GridView mGridView;
    private RecyclerView mRecyclerView;
    /**
     * Held so the list-style loaders can remove the previous divider decoration before adding a
     * new one; otherwise each reload would stack another divider.
     */
    private DividerDecoration mDividerDecoration;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must contain the list, grid, recycler view and both up/down buttons, since
        // they are looked up and used below without null checks.
        setContentView(R.layout.form_chooser_list);
        mListView = (ListView) findViewById(R.id.listview);
        // Tap handler: reads the tapped row from the cursor adapter, shows an alert for an expired
        // form, and otherwise stores the selection and either hands off to the parent activity or
        // starts form entry.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

                // The cast relies on the adapter returning a Cursor positioned on the tapped row,
                // so every column read below refers to that row.
                Cursor c = (Cursor) arg0.getAdapter().getItem(position);

                // formKey and form_key read the same column; formKey drives the expiry check and
                // the test for the special entries below.
                String formKey = c.getString(c.getColumnIndex("form_key"));
                if (CommonUtils.getInstance().isExpiredForm(TabletProjectFormChooserList.this, formKey)) {
                    showAlertMessage(getString(R.string.demo_paid_expired));
                } else {

                    String filepath = c.getString(c.getColumnIndex("path"));
                    String project_id = c.getString(c.getColumnIndex("project_id"));
                    String project_name = c.getString(c.getColumnIndex("project_name"));
                    String form_id = c.getString(c.getColumnIndex("form_id"));
                    String form_name = c.getString(c.getColumnIndex("form_name"));
                    String form_key = c.getString(c.getColumnIndex("form_key"));

                    // Stored before navigating away so the loaders highlight this form when the
                    // list reloads on return; the first call also clears the firststart flag.
                    rememberSelection(project_id, form_id);

                    // For the special account type, a row whose form key equals its form id is one
                    // of the synthetic entries created by the add...Record methods, and it opens a
                    // parent tab instead of form entry.
                    if (CommonUtils.getInstance().isBayadaAccount(TabletProjectFormChooserList.this) && formKey.equals(form_id)) {
                        if (form_key.equals(getResources().getString(R.string.bayada_saved_forms_key))) {
                            showBayadaSavedForms();
                        } else {
                            showBayadaReport();
                        }
                    } else {
                        // Copies the form-entry intent from CommonUtils and adds extras naming the
                        // form file, its project and its key.
                        Intent intent = new Intent(CommonUtils.getInstance().getFormEntryIntent(TabletProjectFormChooserList.this));
                        intent.putExtra("formpath", filepath);
                        intent.putExtra("project_id", project_id);
                        intent.putExtra("project_name", project_name);
                        intent.putExtra("form_id", form_id);
                        intent.putExtra("form_name", form_name);
                        intent.putExtra("form_key", form_key);

                        startActivity(intent);
                    }
                }

            }
        });

        // Divider colour and thickness come from the custom layout settings, given the resource
        // ids of the default values.
        int dividerColor = CustomLayoutUtils.getInstance().getFormListDividerColor(this, R.color.form_list_divider_color);
        int dividerThickness = CustomLayoutUtils.getInstance().getFormListDividerThickness(this, R.integer.form_list_divider_thickness);

        mListView.setDivider(new ColorDrawable(dividerColor));
        mListView.setDividerHeight(dividerThickness);

        Button upButton = (Button)findViewById(R.id.form_list_up_button);
        Button downButton = (Button)findViewById(R.id.form_list_down_button);
        int color = getResources().getColor(R.color.form_list_up_down_button_color);
        // Both scroll indicators use the same filled counter-button shape and colour, differing
        // only in direction; the showHideUpDown methods toggle their visibility.
        upButton.setBackgroundDrawable(new ShapeDrawable(new CounterButtonShape(this, 0, CounterButtonShape.Style.UP, CounterButtonShape.Style.FILL, color, 0.9f)));
        downButton.setBackgroundDrawable(new ShapeDrawable(new CounterButtonShape(this, 0, CounterButtonShape.Style.DOWN, CounterButtonShape.Style.FILL, color, 0.9f)));

        // Visibility of the up/down buttons is re-evaluated on every scroll callback, which also
        // fires when the list first lays out its rows.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                showHideUpDownInList();
            }
        });


        //========= Grid View =========
        mGridView = (GridView) findViewById(R.id.gridview);
        // Starting state is grid shown and list hidden; loadFormList swaps the two when the list
        // appearance is chosen.
        mGridView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        // Same handling as the list's tap handler; a change to one should be mirrored in the
        // other.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = (Cursor) parent.getAdapter().getItem(position);

                String formKey = c.getString(c.getColumnIndex("form_key"));
                if (CommonUtils.getInstance().isExpiredForm(TabletProjectFormChooserList.this, formKey)) {
                    showAlertMessage(getString(R.string.demo_paid_expired));
                } else {


                    String filepath = c.getString(c.getColumnIndex("path"));
                    String project_id = c.getString(c.getColumnIndex("project_id"));
                    String project_name = c.getString(c.getColumnIndex("project_name"));
                    String form_id = c.getString(c.getColumnIndex("form_id"));
                    String form_name = c.getString(c.getColumnIndex("form_name"));
                    String form_key = c.getString(c.getColumnIndex("form_key"));

                    rememberSelection(project_id, form_id);

                    if (CommonUtils.getInstance().isBayadaAccount(TabletProjectFormChooserList.this) && formKey.equals(form_id)) {
                        if (form_key.equals(getResources().getString(R.string.bayada_saved_forms_key))) {
                            showBayadaSavedForms();
                        } else {
                            showBayadaReport();
                        }
                    } else {
                        Intent intent = new Intent(CommonUtils.getInstance().getFormEntryIntent(TabletProjectFormChooserList.this));

                        intent.putExtra("formpath", filepath);
                        intent.putExtra("project_id", project_id);
                        intent.putExtra("project_name", project_name);
                        intent.putExtra("form_id", form_id);
                        intent.putExtra("form_name", form_name);
                        intent.putExtra("form_key", form_key);

                        startActivity(intent);
                    }
                }

            }
        });


        // Grid counterpart of the list scroll listener, using row-based arithmetic in
        // showHideUpDownInGrid.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                showHideUpDownInGrid();
            }
        });


       //====== Recycler View =========
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);


        // Single-column placeholder manager; every recycler loader replaces it with a
        // GridLayoutManager sized for the chosen appearance and makes the view visible.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setVisibility(View.GONE);
        mRecyclerView.setHasFixedSize(true);


        // On recreation, ids and title come from the bundle, but the all-projects flag is read
        // from preferences because it is not saved in the bundle.
        if (savedInstanceState != null) {
            mDefaultProjectId = savedInstanceState.getString(SCREEN_PROJECT);
            mDefaultFormId = savedInstanceState.getString(SCREEN_FORM);
            mIsAllProject = getSharedPreferences("FirstStartPress", 0).getBoolean(KEY_ALL_PROJECTS, false);
            setStatus(savedInstanceState.getString(SCREEN_STATUS));
        } else {
            // On a fresh start the ids and the title are derived from preferences and the
            // database.
            getRememberSelection();
        }

        CustomLayoutUtils.getInstance().setWallpaper(this);

        // Transparent cache color hint so the wallpaper is not drawn black while scrolling.
        mListView.setCacheColorHint(0);
        mGridView.setCacheColorHint(0);
        ViewGroup vg = (ViewGroup)getWindow().getDecorView();
        // Runs refreshWallPaper after every layout pass, so a Fit wallpaper is rescaled to the
        // current visible size, for example after rotation.
        vg.getViewTreeObserver().addOnGlobalLayoutListener
                (new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout()
                    {
                        refreshWallPaper();
                    }
                });
    }

    
    /**
     * Keeps the title in the field as well as in the view, so it stays available for the recycler
     * adapters even when the layout has no title view.
     */
    private void setStatus(String str){
        title = str;
        refreshTitle();
    }
    
    /**
     * Does nothing when the layout lacks a title view; the field still holds the text.
     */
    private void refreshTitle(){
    	FormListTitleView tView=(FormListTitleView)findViewById(R.id.title_view);
    	if(tView!=null){
    		tView.setTitle(title);
            tView.refreshView(this, false);
    	}
    }
    
    /**
     * Reads the title back from the view for onSaveInstanceState; returns an empty string when the
     * layout has no title view.
     */
    private String getStatus(){
    	FormListTitleView tView=(FormListTitleView)findViewById(R.id.title_view);
    	if(tView!=null)
    		return tView.getTitle();
    	return "";
    }


    /**
     * Builds the project adapter from a read-only database query. With fewer than two projects the
     * cursor is closed and no adapter is built; otherwise the cursor stays open inside the
     * adapter.
     */
    private void loadProjectList(){
    	FileDbAdapter mDbAdapter = new FileDbAdapter(this);
        mDbAdapter.openReadOnly();
    	
        Cursor formCursor = mDbAdapter.fetchAllProjectsByFile();
        startManagingCursor(formCursor);
        if (formCursor.getCount()>=2) {
			String[] listviewDisplayFromNames =
			{"project_name","project_id"};
			int[] viewIds = {android.R.id.text1,android.R.id.text2};
			
			mProjectApdater =
			new SimpleCursorAdapter(this, R.layout.simple_list_item_single_choice,
                    formCursor, listviewDisplayFromNames, viewIds);
		}else
			formCursor.close();
        // Stops the activity from managing the cursor, so the adapter alone holds it after the
        // database adapter closes.
        stopManagingCursor(formCursor);
        mDbAdapter.closeReadOnly();
    }

    @Override
    protected void onDestroy() {
    	Log.d(logTag, "onDestroy");
        // Cursors are released before super.onDestroy so the list and grid adapters no longer
        // point at them.
        cleanUpCursor();
    	super.onDestroy();
    }

    /**
     * Closes the cursors behind the list and grid adapters and detaches those adapters; each
     * loader calls it first. The casts expect doFormsSimpleCursorAdapter2 on the list and
     * doFormsSimpleCursorAdapter3 on the grid, and any other adapter type would throw
     * ClassCastException. The recycler view is not touched.
     */
    void cleanUpCursor() {
    	Log.d(logTag, "cleanUpCursor");
    	if(mListView!=null && mListView.getAdapter()!=null) {
        	if(((doFormsSimpleCursorAdapter2) mListView.getAdapter()).getCursor()!=null){
        		((doFormsSimpleCursorAdapter2) mListView.getAdapter()).getCursor().close();      
        		// The adapter is detached only when it held a cursor, so a cursor-less adapter
        		// stays attached.
        		mListView.setAdapter(null);
        		Log.d(logTag, "cleanUpCursor close cursor mListView");
        	}      
        }
        
        if(mGridView!=null && mGridView.getAdapter()!=null) {
        	if(((doFormsSimpleCursorAdapter3) mGridView.getAdapter()).getCursor()!=null){
        		((doFormsSimpleCursorAdapter3) mGridView.getAdapter()).getCursor().close();      
        		mGridView.setAdapter(null);
        		Log.d(logTag, "cleanUpCursor close cursor mGridView");
        	}      
        }
    }
    

    /**
     * Adds the submission entry and then the saved-forms entry; each method does nothing unless
     * the account check in CommonUtils passes.
     */
    public void addBayadaRecords(String projectId) {
        addBayadaSubmissionRecord(projectId);
        addBayadaSavedFormsRecord(projectId);
    }

    /**
     * Counterpart of addBayadaRecords; like it, a no-op for other account types.
     */
    public void deleteBayadaRecords(String projectId) {
        deleteBayadaSubmissionRecord(projectId);
        deleteBayadaSavedFormsRecord(projectId);
    }



    /**
     * Creates the folders and, only when the icon file is absent, copies the bundled saved-forms
     * icon to FORM_ICON_PATH + key + "_ICON.png", records it in preferences and sets its label.
     * With key K the file is FORM_ICON_PATH + "K_ICON.png" and the preference entry "K_ICON" holds
     * K. An existing file means nothing is done.
     */
    public void initBayadaSavedFormsIconFile() {
        FileUtils.createFolder(GlobalConstants.APP_PATH);
        FileUtils.createFolder(GlobalConstants.FORM_ICON_PATH);
        String iconKey = getResources().getString(R.string.bayada_saved_forms_key);
        String name = getResources().getString(R.string.bayada_saved_forms);
        String newFilePath = GlobalConstants.FORM_ICON_PATH + iconKey + "_ICON.png";

        File file = new File(newFilePath);
        if (!file.exists()) {
            //Ready to copy the default icon
            try {
                InputStream in = getAssets().open("SavedForms_ICON.png");

                // The boolean result is only logged; the preference entry and label are written
                // even when the copy reports failure.
                boolean success = FileUtils.copyStream(in, file);
                SharedPreferences pref = getSharedPreferences("layout pref name", 0);
                SharedPreferences.Editor editor = pref.edit();


                // In the "layout pref name" preferences, the entry "<key>_ICON" maps to the icon
                // key itself.
                editor.putString(iconKey + "_ICON", iconKey);
                editor.commit();

                CustomLayoutUtils.getInstance().setFormIconText(this, iconKey, name);

                Log.d("App", "initPartnerSavedFormsIconFile :" + newFilePath + "," + success);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the project's saved-forms entry: any existing row is removed, and a new row is
     * created only while at least one saved file exists, labelled with that count. Three saved
     * files give the label "<saved forms text> (3)"; zero saved files leave the entry deleted and
     * only a log line written.
     */
    public void addBayadaSavedFormsRecord(String projectId) {
        if (CommonUtils.getInstance().isBayadaAccount(this)) {
            initBayadaSavedFormsIconFile();

            String iconKey = getResources().getString(R.string.bayada_saved_forms_key);
            String newFilePath = GlobalConstants.FORM_ICON_PATH + iconKey + "_ICON.png";

            FileDbAdapter fda = new FileDbAdapter(this);
            fda.open();


            // The key is passed both as form id and as form key, matching how the entry's row is
            // created below.
            Cursor c = fda.fetchFormByProjectFormKey(projectId, iconKey, iconKey);

            // Only the row count of this query is used, to decide whether the entry exists and to
            // build its label.
            Cursor savedFormsCursor = fda.fetchBayadaFiles("createdate ASC");

            try {
                // Removing the old row first keeps one entry per project when this runs on every
                // load.
                if (c.getCount() > 0) {
                    //delete exist form first
                    fda.deleteFile(c.getLong(c.getColumnIndex("_id")));
                }
                if (savedFormsCursor.getCount() > 0) {
                    fda.createForm(newFilePath, iconKey, "ZZZZ", projectId, "", iconKey, "", "");
                    String name = getResources().getString(R.string.bayada_saved_forms) + " (" + savedFormsCursor.getCount() + ")";
                    CustomLayoutUtils.getInstance().setFormIconText(this, iconKey, name);
                } else {
                    Log.i(logTag, "addPartnerSavedFormsRecord no record");
                }
            } finally {
                try {
                    if (c != null && !c.isClosed()) c.close();
                    if (savedFormsCursor != null && !savedFormsCursor.isClosed()) savedFormsCursor.close();

                } finally {
                    fda.close();
                }

            }
        }
    }

    /**
     * Removes the project's saved-forms row if one matches the looked-up text; a no-op for other
     * account types or when nothing matches.
     */
    public void deleteBayadaSavedFormsRecord(String projectId) {
        if (CommonUtils.getInstance().isBayadaAccount(this)) {


            String iconKey = getResources().getString(R.string.bayada_saved_forms);


            FileDbAdapter fda = new FileDbAdapter(this);
            fda.open();


            Cursor c = fda.fetchFormByProjectFormKey(projectId, iconKey, iconKey);
            try {
                if (c.getCount() > 0) {
                    //delete exist form first
                    boolean b = fda.deleteFile(c.getLong(c.getColumnIndex("_id")));
                    Log.i(logTag, "addPartnerSavedFormsRecord " + b);
                }
            } finally {
                try {
                    if (c != null && !c.isClosed()) c.close();

                } finally {
                    fda.close();
                }
            }
        }
    }

    /**
     * Same one-time icon setup as initBayadaSavedFormsIconFile, using the submission asset; here
     * the icon key and the label are the same resource string.
     */
    public void initBayadaSubmissionIconFile() {
        FileUtils.createFolder(GlobalConstants.APP_PATH);
        FileUtils.createFolder(GlobalConstants.FORM_ICON_PATH);
        String iconKey = getResources().getString(R.string.bayada_submission_form_item);
        String name = getResources().getString(R.string.bayada_submission_form_item);
        String newFilePath = GlobalConstants.FORM_ICON_PATH + iconKey + "_ICON.png";

        File file = new File(newFilePath);
        if (!file.exists()) {
            //Ready to copy the default icon
            try {
                InputStream in = getAssets().open("Submission_ICON.png");

                boolean success = FileUtils.copyStream(in, file);
                SharedPreferences pref = getSharedPreferences("layout pref name", 0);
                SharedPreferences.Editor editor = pref.edit();


                editor.putString(iconKey + "_ICON", iconKey);
                editor.commit();

                CustomLayoutUtils.getInstance().setFormIconText(this, iconKey, name);

                Log.d("App", "initPartnerSubmissionIconFile :" + newFilePath + "," + success);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Delegates to the hosting NavBarStyleMainActivity; when the activity is hosted by anything
     * else, or not hosted, the tap does nothing further.
     */
    public void showBayadaSavedForms() {
        if (getParent() instanceof NavBarStyleMainActivity) {
            ((NavBarStyleMainActivity) getParent()).showBayadaSavedForms();
        }
    }

    /**
     * Recreates the project's submission entry. Unlike the saved-forms entry, it is always
     * recreated, whatever data exists.
     */
    public void addBayadaSubmissionRecord(String projectId) {
        if (CommonUtils.getInstance().isBayadaAccount(this)) {
            initBayadaSubmissionIconFile();

            String iconKey = getResources().getString(R.string.bayada_submission_form_item);
            String newFilePath = GlobalConstants.FORM_ICON_PATH + iconKey + "_ICON.png";

            FileDbAdapter fda = new FileDbAdapter(this);
            fda.open();


            // Existing row for this project and key; removed below so recreating does not
            // duplicate it.
            Cursor c = fda.fetchFormByProjectFormKey(projectId, iconKey, iconKey);
            try {
                if (c.getCount() > 0) {
                    //delete exist form first
                    fda.deleteFile(c.getLong(c.getColumnIndex("_id")));
                }

                fda.createForm(newFilePath, iconKey, "ZZZZ", projectId, "", iconKey, "", "");


            } finally {
                try {
                    if (c != null && !c.isClosed()) c.close();

                } finally {
                    fda.close();
                }
            }
        }
    }

    /**
     * Removes the project's submission row if present; for other account types it does nothing.
     */
    public void deleteBayadaSubmissionRecord(String projectId) {
        if (CommonUtils.getInstance().isBayadaAccount(this)) {

            String iconKey = getResources().getString(R.string.bayada_submission_form_item);


            FileDbAdapter fda = new FileDbAdapter(this);
            fda.open();


            Cursor c = fda.fetchFormByProjectFormKey(projectId, iconKey, iconKey);
            try {
                if (c.getCount() > 0) {
                    //delete exist form first
                    boolean b=fda.deleteFile(c.getLong(c.getColumnIndex("_id")));
                    Log.i(logTag, "deletePartnerSubmissionRecord " + b);
                }

            } finally {
                try {
                    if (c != null && !c.isClosed()) c.close();

                } finally {
                    fda.close();
                }
            }
        }

    }

    /**
     * Like showBayadaSavedForms, but opens the parent's report tab.
     */
    public void showBayadaReport() {
        if (getParent() instanceof NavBarStyleMainActivity) {
            ((NavBarStyleMainActivity) getParent()).showBayadaReportTab();
        }
    }

    /**
     * Creates an adapter to display the file titles in the list view.
     */
    private void loadFormList(String projectId) {
        Log.d(logTag, "loadFormList: " + projectId);

        // Previous cursors are closed and adapters detached before a new query replaces them.
        cleanUpCursor();



        FileDbAdapter mDbAdapter = new FileDbAdapter(this);

        mDbAdapter.openReadOnly();
        Cursor formCursor = mDbAdapter.fetchFormByProject(projectId);

        // Managed only while the adapter is built, then handed over to the adapter by
        // stopManagingCursor.
        startManagingCursor(formCursor);
        
        String[] listviewDisplayFromNames = { "form_name", "path" };

        // Get the type of form list from preference
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String[] formListAppearanceValues = this.getResources().getStringArray(R.array.form_list_appearance_values);
		// With no stored appearance, the first value of the array applies, which the branch below
		// treats as grid.
		String formListType = settings.getString(ServerPreferences.KEY_FORM_LIST_APPEARANCE, formListAppearanceValues[0]);

        SharedPreferences pref = getSharedPreferences("FirstStartPress", 0);
        String defaultProjectId = pref.getString(TabletProjectFormChooserList.KEY_LAST_SELECTED_PROJECT, "");
        String defaultFormId = pref.getString(TabletProjectFormChooserList.KEY_LAST_SELECTED_FORM, "");

		if (formListType.equals(formListAppearanceValues[0])) { // Grid view
			// Load the form icons in the grid form list
			int[] viewIds = { R.id.form_name_text, R.id.form_thumbnail_image };

            // Shared static flag: the adapter class's static cleanup runs once, and the flag is
            // reset so later loads skip it until it is set again.
            if (NavBarStyleMainActivity.NeedRefreshFormIcons) {
                doFormsSimpleCursorAdapter3.cleanup();
                NavBarStyleMainActivity.NeedRefreshFormIcons = false;
            }

			doFormsSimpleCursorAdapter3 formAdapter = new doFormsSimpleCursorAdapter3(this, R.layout.tablet_form_grid_new, formCursor, listviewDisplayFromNames, viewIds);
			stopManagingCursor(formCursor);
			// Grid column count comes from a resource here, not from the custom layout setting
			// used by the recycler loaders.
			mGridView.setNumColumns(getResources().getInteger(R.integer.gridview_num_column));
			mGridView.setAdapter(formAdapter);
			mGridView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);

            // The remembered form is highlighted only when the stored last selection equals the
            // in-memory pair, for example after returning from form entry or after a bundle
            // restore.
            if (defaultProjectId.equals(mDefaultProjectId) && defaultFormId.equals(mDefaultFormId)) {
                formAdapter.selectedFormId = mDefaultFormId;
                // getPostionByFormId returns -1 when the form is not in this project's cursor.
                mGridView.setSelection(getPostionByFormId(formCursor, mDefaultFormId));
            }

			showHideUpDownInGrid();
		}
        else {
	        // Load the form icons in the list form list
	        int[] viewIds = { android.R.id.text1, R.id.form_thumbnail_image };

            if (NavBarStyleMainActivity.NeedRefreshFormIcons) {
                doFormsSimpleCursorAdapter2.cleanup();
                NavBarStyleMainActivity.NeedRefreshFormIcons = false;
            }

            doFormsSimpleCursorAdapter2 formAdapter = new doFormsSimpleCursorAdapter2(this, R.layout.form_list_item, formCursor, listviewDisplayFromNames, viewIds);
            stopManagingCursor(formCursor);
            mListView.setAdapter(formAdapter);
            mListView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);

            // Make the list view the auto-focus as the prime focus
            mListView.setFocusable(true);
		    mListView.setFocusableInTouchMode(true);

            if (defaultProjectId.equals(mDefaultProjectId) && defaultFormId.equals(mDefaultFormId)) {
                formAdapter.selectedFormId = mDefaultFormId;
                // The list selects one row above the matched position; a match at row 5 selects
                // row 4.
                mListView.setSelection(getPostionByFormId(formCursor, mDefaultFormId) - 1);
            }

            showHideUpDownInList();
        }


        if (formCursor != null) {
            // The count covers only this project's forms, since this cursor has no header rows.
            mNumberOfFormByProject = formCursor.getCount();
        }

        // The read-only database is closed while the cursor stays open inside the adapter.
        mDbAdapter.closeReadOnly();

        
    }

    /**
     * Loads every project's forms into the RecyclerView through ProjectFormChooserAdapter.
     * Appearance value 0 gives a grid with the custom column count, value 1 a single-column list
     * with a divider decoration, and any other value a framed grid with padding. Header rows span
     * the full width. All failures are printed and swallowed, and the cursor and database are
     * closed in finally.
     */
    private void loadAllFormList() {
        Log.d(logTag, "loadAllFormList: START");

        cleanUpCursor();

        // Get the type of form list preference
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String[] formListAppearanceValues = this.getResources().getStringArray(R.array.form_list_appearance_values);
        String formListType = settings.getString(ServerPreferences.KEY_FORM_LIST_APPEARANCE, formListAppearanceValues[0]);
        Log.d(logTag, "loadAllFormList: Form List Type - " + formListType);

        // Only the third appearance uses framed cells.
        boolean isFrameView = false;
        int numColumns;
        int cellLayoutId;
        if (formListType.equals(formListAppearanceValues[0])) {
            // Column count comes from the custom layout settings, unlike loadFormList, which uses
            // a resource.
            numColumns = CustomLayoutUtils.getInstance().getFormListColumnCount(this);
            cellLayoutId = R.layout.form_grid_cell;
            isFrameView = false;
        } else if (formListType.equals(formListAppearanceValues[1])) {
            numColumns = 1;
            cellLayoutId = R.layout.form_grid_cell_2;

            int dividerColor = CustomLayoutUtils.getInstance().getFormListDividerColor(this, R.color.form_list_divider_color);
            int dividerThickness = CustomLayoutUtils.getInstance().getFormListDividerThickness(this, R.integer.form_list_divider_thickness);
            // The previous divider decoration is removed before a new one is added, so repeated
            // loads keep a single decoration.
            if (mDividerDecoration != null) mRecyclerView.removeItemDecoration(mDividerDecoration);
            mDividerDecoration = new DividerDecoration(dividerThickness, dividerColor);
            mRecyclerView.addItemDecoration(mDividerDecoration);

        } else {
            numColumns = CustomLayoutUtils.getInstance().getFormListColumnCount(this);
            cellLayoutId = R.layout.form_grid_cell3;
            isFrameView = true;
            // Padding is given in raw pixels, and it is set only for the framed appearance.
            mRecyclerView.setPadding(10, 10, 10, 10);
        }

        // This view never adds the top title row.
        boolean showTopTitle = false;
        FileDbAdapter mDbAdapter = new FileDbAdapter(this);
        Cursor formCursor = null;
        try {
            mDbAdapter.openReadOnly();

            formCursor = mDbAdapter.fetchAllProjectsByFile();

            startManagingCursor(formCursor);
            // Display options are assigned as fields after construction, so they must be set
            // before the adapter is attached below.
            ProjectFormChooserAdapter formAdapter = new ProjectFormChooserAdapter(this, formCursor, cellLayoutId);
            formAdapter.isShowTopTitle = showTopTitle;
            formAdapter.isFrameView = isFrameView;

            // Colour and thickness of the project header rows come from the custom layout
            // settings, given the resource ids of the default values.
            formAdapter.projectTextColor = CustomLayoutUtils.getInstance().getFormListProjectTextColor(this, R.color.form_list_project_text_color);
            formAdapter.projectDividerColor = CustomLayoutUtils.getInstance().getFormListProjectDividerColor(this, R.color.form_list_project_divider_color);
            formAdapter.projectDividerHeight = CustomLayoutUtils.getInstance().getFormListProjectDividerThickness(this, R.integer.form_list_project_divider_thickness);

            stopManagingCursor(formCursor);
            // Effectively final copy of the column count for the span lookup.
            final int spanCount = numColumns;
            GridLayoutManager layoutManager = new GridLayoutManager(this, numColumns);
            // Header rows take all columns and forms one each, so every project starts on a new
            // row. With 4 columns, a header at position 0 spans 4 and forms 1 to 5 fill a full row
            // and then one cell of the next.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (formAdapter.isHeader(position))
                        return spanCount;
                    return 1;
                }
            });

            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(formAdapter);

            // Make the list view the auto-focus as the prime focus
            mRecyclerView.setFocusable(true);
            mRecyclerView.setFocusableInTouchMode(true);

            // Counts every adapter position, headers included, so a project with one form gives 2.
            mNumberOfFormByProject = formAdapter.getItemCount();

            Log.d(logTag, "loadAllFormList: mNumberOfFormByProject = " + mNumberOfFormByProject);

            SharedPreferences pref = getSharedPreferences("FirstStartPress", 0);
            String defaultProjectId = pref.getString(TabletProjectFormChooserList.KEY_LAST_SELECTED_PROJECT, "");
            String defaultFormId = pref.getString(TabletProjectFormChooserList.KEY_LAST_SELECTED_FORM, "");


            Log.d(logTag, "loadAllFormList: KEY_LAST_SELECTED_PROJECT = " + defaultProjectId);
            Log.d(logTag, "loadAllFormList: KEY_LAST_SELECTED_FORM = " + defaultFormId);

            // Preselection is passed to the adapter only when the stored selection matches the
            // in-memory pair; otherwise the adapter keeps its own defaults.
            if (defaultProjectId.equals(mDefaultProjectId) && defaultFormId.equals(mDefaultFormId)) {
                formAdapter.selectedProjectId = mDefaultProjectId;
                formAdapter.selectedFormId = mDefaultFormId;
            }

            // Scrolls so the adapter's selected position is shown.
            layoutManager.scrollToPosition(formAdapter.getSelectedPos());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor and the database are each closed inside their own finally, so the
            // database is closed even if closing the cursor throws.
            try {
                if (formCursor != null && !formCursor.isClosed()) {
                    Log.d(logTag, "loadAllFormList: Closing Cursor");
                    formCursor.close();
                }
            } finally {
                Log.d(logTag, "loadAllFormList: Closing DB");
                mDbAdapter.close();
            }
        }
        Log.d(logTag, "loadAllFormList: END");
    }


    /**
     * Variant of loadFormListByProjectID that always shows the top title row and, for both grid
     * appearances, uses the resource column count and the form_grid_cell3 layout. Unlike it, there
     * is no try/finally, so any exception propagates to the caller.
     */
    private void loadFormList2(String projectId) {

        cleanUpCursor();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String[] formListAppearanceValues = this.getResources().getStringArray(R.array.form_list_appearance_values);
        String formListType = settings.getString(ServerPreferences.KEY_FORM_LIST_APPEARANCE, formListAppearanceValues[0]);


        int numColumns;
        int cellLayoutId;
        if (formListType.equals(formListAppearanceValues[0])) {
            numColumns = getResources().getInteger(R.integer.gridview_num_column);
            cellLayoutId = R.layout.form_grid_cell3;
        } else if (formListType.equals(formListAppearanceValues[1])) {
            numColumns = 1;
            cellLayoutId = R.layout.form_grid_cell_2;
            int dividerColor = CustomLayoutUtils.getInstance().getFormListDividerColor(this, R.color.form_list_divider_color);
            int dividerThickness = CustomLayoutUtils.getInstance().getFormListDividerThickness(this, R.integer.form_list_divider_thickness);
            if (mDividerDecoration != null) mRecyclerView.removeItemDecoration(mDividerDecoration);
            mDividerDecoration = new DividerDecoration(dividerThickness, dividerColor);
            mRecyclerView.addItemDecoration(mDividerDecoration);

        } else {
            numColumns = getResources().getInteger(R.integer.gridview_num_column);
            cellLayoutId = R.layout.form_grid_cell3;
        }

        boolean showTopTitle = true;
        FileDbAdapter mDbAdapter = new FileDbAdapter(this);
        mDbAdapter.openReadOnly();

        Cursor formCursor = null;

        // All projects, or only the project whose id is given, depending on the shared flag.
        if (mIsAllProject) {
            formCursor = mDbAdapter.fetchAllProjectsByFile();
        } else {
            formCursor = mDbAdapter.fetchProjectsByProjectID(projectId);
        }

        startManagingCursor(formCursor);
        // The adapter receives the top-title flag and the all-projects flag at construction, and
        // the title text right after.
        ProjectFormChooserAdapter formAdapter = new ProjectFormChooserAdapter(this, formCursor, cellLayoutId, showTopTitle, mIsAllProject);
        formAdapter.title = title;


        stopManagingCursor(formCursor);
        final int spanCount = numColumns;
        GridLayoutManager layoutManager = new GridLayoutManager(this, numColumns);

        // The top title row spans the full width as well, like the project headers.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (formAdapter.isHeader(position) || formAdapter.isTopTitle(position))
                    return spanCount;
                return 1;
            }
        });


        mRecyclerView.setVisibility(View.VISIBLE);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(formAdapter);




        // Make the list view the auto-focus as the prime focus
        mRecyclerView.setFocusable(true);
        mRecyclerView.setFocusableInTouchMode(true);

        // Includes the top title and header rows, not just forms.
        mNumberOfFormByProject = formAdapter.getItemCount();


        SharedPreferences pref = getSharedPreferences("FirstStartPress", 0);
        String defaultProjectId = pref.getString(TabletProjectFormChooserList.KEY_LAST_SELECTED_PROJECT, "");
        String defaultFormId = pref.getString(TabletProjectFormChooserList.KEY_LAST_SELECTED_FORM, "");


        if (defaultProjectId.equals(mDefaultProjectId) && defaultFormId.equals(mDefaultFormId)) {
            formAdapter.selectedProjectId = mDefaultProjectId;
            formAdapter.selectedFormId = mDefaultFormId;
        }

        layoutManager.scrollToPosition(formAdapter.getSelectedPos());

    }


    /**
     * Main loader for onResume and onConfigurationChanged. It fetches all projects when
     * mIsAllProject is set, otherwise only projectId, and builds the same three appearances as
     * loadAllFormList; showTopTitle adds a full-width title row showing the title field. Failures
     * are printed and swallowed, and the cursor and database are closed in finally.
     */
    private void loadFormListByProjectID(String projectId, boolean showTopTitle) {
        Log.d(logTag, "loadFormListByProjectID: START - projectId = " + projectId + " showTopTitle = " + showTopTitle);

        cleanUpCursor();

        // Get the type of form list preference
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String[] formListAppearanceValues = this.getResources().getStringArray(R.array.form_list_appearance_values);
        String formListType = settings.getString(ServerPreferences.KEY_FORM_LIST_APPEARANCE, formListAppearanceValues[0]);
        Log.d(logTag, "loadFormListByProjectID: Form List Type - " + formListType);

        // Framed cells only for the third appearance; the padding that loadAllFormList sets for it
        // is not set here.
        boolean isFrameView = false;
        int numColumns;
        int cellLayoutId;
        if (formListType.equals(formListAppearanceValues[0])) {
            numColumns = CustomLayoutUtils.getInstance().getFormListColumnCount(this);
            cellLayoutId = R.layout.form_grid_cell;
        } else if (formListType.equals(formListAppearanceValues[1])) {
            numColumns = 1;
            cellLayoutId = R.layout.form_grid_cell_2;

            int dividerColor = CustomLayoutUtils.getInstance().getFormListDividerColor(this, R.color.form_list_divider_color);
            int dividerThickness = CustomLayoutUtils.getInstance().getFormListDividerThickness(this, R.integer.form_list_divider_thickness);
            if (mDividerDecoration != null) mRecyclerView.removeItemDecoration(mDividerDecoration);
            mDividerDecoration = new DividerDecoration(dividerThickness, dividerColor);
            mRecyclerView.addItemDecoration(mDividerDecoration);

        } else {
            numColumns = CustomLayoutUtils.getInstance().getFormListColumnCount(this);
            cellLayoutId = R.layout.form_grid_cell3;
            isFrameView = true;
        }

        FileDbAdapter mDbAdapter = new FileDbAdapter(this);
        Cursor formCursor = null;
        try {
            mDbAdapter.openReadOnly();


            // With the all-projects flag set, projectId is ignored.
            if (mIsAllProject) {
                formCursor = mDbAdapter.fetchAllProjectsByFile();
            } else {
                formCursor = mDbAdapter.fetchProjectsByProjectID(projectId);
            }

            startManagingCursor(formCursor);
            ProjectFormChooserAdapter formAdapter = new ProjectFormChooserAdapter(this, formCursor, cellLayoutId, showTopTitle, mIsAllProject);
            // The title field supplies the text of the top title row when showTopTitle is true.
            formAdapter.title = title;
            formAdapter.isFrameView = isFrameView;

            stopManagingCursor(formCursor);
            final int spanCount = numColumns;
            GridLayoutManager layoutManager = new GridLayoutManager(this, numColumns);

            // Both header rows and the top title row take every column; forms take one.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (formAdapter.isHeader(position) || formAdapter.isTopTitle(position))
                        return spanCount;
                    return 1;
                }
            });


            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setAdapter(formAdapter);




            // Make the list view the auto-focus as the prime focus
            mRecyclerView.setFocusable(true);
            mRecyclerView.setFocusableInTouchMode(true);

            // Counts every adapter position, so even a project without forms may give a non-zero
            // count when a header or title row is present.
            mNumberOfFormByProject = formAdapter.getItemCount();

            Log.d(logTag, "loadFormListByProjectID: mNumberOfFormByProject = " + mNumberOfFormByProject);

            SharedPreferences pref = getSharedPreferences("FirstStartPress", 0);
            String defaultProjectId = pref.getString(TabletProjectFormChooserList.KEY_LAST_SELECTED_PROJECT, "");
            String defaultFormId = pref.getString(TabletProjectFormChooserList.KEY_LAST_SELECTED_FORM, "");


            Log.d(logTag, "loadFormListByProjectID: KEY_LAST_SELECTED_PROJECT = " + defaultProjectId);
            Log.d(logTag, "loadFormListByProjectID: KEY_LAST_SELECTED_FORM = " + defaultFormId);

            // Highlighting depends on the stored and in-memory selections matching, exactly as in
            // loadAllFormList.
            if (defaultProjectId.equals(mDefaultProjectId) && defaultFormId.equals(mDefaultFormId)) {
                formAdapter.selectedProjectId = mDefaultProjectId;
                formAdapter.selectedFormId = mDefaultFormId;
            }

            layoutManager.scrollToPosition(formAdapter.getSelectedPos());

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (formCursor != null && !formCursor.isClosed()) {
                    Log.d(logTag, "loadFormListByProjectID: Closing Cursor");
                    formCursor.close();
                }
            } finally {
                Log.d(logTag, "loadFormListByProjectID: Closing DB");
                mDbAdapter.close();
            }
        }
    }

    

    /**
     * Scans the cursor linearly from the first row and returns the position of the first row whose
     * form_id equals FormId, or -1 when none does. The cursor is left on the match or past the
     * last row, so callers must not rely on its prior position.
     */
    public int getPostionByFormId( Cursor c,String FormId){
    	c.moveToFirst();
    	while(!c.isAfterLast()){
    		String curr_form_id = c.getString(c.getColumnIndex("form_id")); 
    		if(curr_form_id.equals(FormId))
    			return c.getPosition();
    		c.moveToNext();
    	}	
    	return -1;	
    }


    /**
     * Chooses the startup selection. The ids come first from the stored last selection when a
     * default project is configured (falling back to that configured project), else from the
     * training form on first start, else from the stored selection. The project is then checked
     * against the database and the title set, unless the all-projects flag is on.
     */
    private void getRememberSelection() {
        SharedPreferences pref = getSharedPreferences("FirstStartPress", 0);
        if (hasSettingDefaultProject()) {
            mDefaultProjectId = pref.getString(KEY_LAST_SELECTED_PROJECT, "");
            mDefaultFormId = pref.getString(KEY_LAST_SELECTED_FORM, "");

            // A configured default project replaces an empty stored project id.
            if (mDefaultProjectId == null || mDefaultProjectId.equals("")) {
                mDefaultProjectId = CustomLayoutUtils.getInstance().getDefaultProject(this, "");
            }
        } else if (pref.getBoolean("firststart", true)) {

            FileDbAdapter mDbAdapter = new FileDbAdapter(this);

            Cursor trainingCursor = null;
            try {
                mDbAdapter.openReadOnly();
                trainingCursor = mDbAdapter.fetchTrainingForm();
                startManagingCursor(trainingCursor);

                // When a training form exists, its project and form become the preselection;
                // otherwise the ids keep their previous values.
                if (trainingCursor.getCount() > 0) {
                    mDefaultProjectId = trainingCursor.getString(trainingCursor.getColumnIndex("project_id"));
                    mDefaultFormId = trainingCursor.getString(trainingCursor.getColumnIndex("form_id"));
                    trainingCursor.close();
                } else {
                    trainingCursor.close();
                }
                stopManagingCursor(trainingCursor);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                try {
                    if (trainingCursor != null && !trainingCursor.isClosed()) {
                        trainingCursor.close();
                    }
                } finally {
                    mDbAdapter.closeReadOnly();
                }
            }
        } else {
            mDefaultProjectId = pref.getString(KEY_LAST_SELECTED_PROJECT, "");
            mDefaultFormId = pref.getString(KEY_LAST_SELECTED_FORM, "");
        }

        // Read on every path, so it also controls which branch below validates the project.
        mIsAllProject = pref.getBoolean(KEY_ALL_PROJECTS, false);

        if (!mIsAllProject) {
            FileDbAdapter mDbAdapter = new FileDbAdapter(this);
            Cursor formCursor = null;
            try {
                mDbAdapter.openReadOnly();
                formCursor = mDbAdapter.fetchAllProjectsByFile();
                startManagingCursor(formCursor);
                // Walks the projects in query order, looking for mDefaultProjectId while
                // remembering the first project as a fallback.
                formCursor.moveToFirst();

                String firstProjectId = "";
                String firstProjectName = "";
                String projectId = "";
                String projectName = "";
                String demoWordingType = getString(R.string.nav_bar_main_project);
                boolean found = false;
                while (!formCursor.isAfterLast()) {
                    projectId = formCursor.getString(formCursor.getColumnIndex("project_id"));
                    projectName = formCursor.getString(formCursor.getColumnIndex("project_name"));

                    // Only the first row sets the fallback, because afterwards firstProjectId is
                    // no longer empty.
                    if (firstProjectId.equals("")) {
                        firstProjectId = projectId;
                        firstProjectName = projectName;
                    }

                    projectName = formCursor.getString(formCursor.getColumnIndex("project_name"));

                    // On a demo account's first start, the project named like the
                    // nav_bar_main_project string becomes the default, and the check right below
                    // then matches it.
                    if (DemoWelcomeActivity.isDemoAccount(this) && pref.getBoolean("firststart", true) && demoWordingType.equals(projectName)) {
                        mDefaultProjectId = projectId;
                    }

                    // On a match the loop stops, leaving projectId and projectName on the matching
                    // project for the title below.
                    if (projectId.equals(mDefaultProjectId)) {
                        found = true;
                        break;
                    }
                    formCursor.moveToNext();
                }
                // The cursor is closed here on success; the finally block closes it only if an
                // exception stopped the code earlier.
                stopManagingCursor(formCursor);
                formCursor.close();

                // A custom selection text gets a "%s > " prefix filled with the project name: a
                // custom text "Forms" and a project "Sales" give "Sales > Forms". Without custom
                // text, the project_status resource is used as the format.
                String status = CustomLayoutUtils.getInstance().getCustomText(this, "mb_selection_text", "");
                if (status.equals("")) {
                    status = getString(R.string.project_status);
                } else {
                    status = "%s > " + status;
                }
                // An unknown project falls back to the first one (an empty id when no projects
                // exist). A demo project named like nav_bar_main_project is shown with the
                // all-forms label instead of its own name.
                if (!found) {
                    mDefaultProjectId = firstProjectId;
                    if (DemoWelcomeActivity.isDemoAccount(this) && firstProjectName.equals(demoWordingType)) {
                        setStatus(String.format(status, getString(R.string.nav_bar_all_forms)));
                    } else {
                        setStatus(String.format(status, firstProjectName));
                    }
                } else {
                    if (DemoWelcomeActivity.isDemoAccount(this) && projectName.equals(demoWordingType)) {
                        setStatus(String.format(status, getString(R.string.nav_bar_all_forms)));
                    } else {
                        setStatus(String.format(status, projectName));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

            } finally {
                try {
                    if (formCursor != null && !formCursor.isClosed()) {
                        formCursor.close();
                    }
                } finally {
                    mDbAdapter.closeReadOnly();
                }
            }
        } else {
            // In all-projects mode the project id comes straight from preferences, and the title
            // is the custom text or select_a_form, with no project name inserted.
            mDefaultProjectId = pref.getString(KEY_LAST_SELECTED_PROJECT, "");
            String status = CustomLayoutUtils.getInstance().getCustomText(this, "mb_selection_text", "");
            if (status.equals("")) {
                status = getString(R.string.select_a_form);
            }
            setStatus(status);
        }
    }
    
    /**
     * Stores the tapped project and form and clears firststart on the first call. commit writes
     * synchronously, so a load that starts right afterwards already sees the new values.
     */
    private void rememberSelection(String projectId, String formId) {
        SharedPreferences pref = getSharedPreferences("FirstStartPress", 0);
        SharedPreferences.Editor editor = pref.edit();
        if (pref.getBoolean("firststart", true)) {
            editor.putBoolean("firststart", false);
        }
        editor.putString(KEY_LAST_SELECTED_PROJECT, projectId);
        editor.putString(KEY_LAST_SELECTED_FORM, formId);
        editor.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listing of the forms folder decides whether there is anything to show.
        ArrayList<String> _fnarray = FileUtils.getFilesAsArrayList(
                GlobalConstants.FORMS_PATH);

        // With no form files, the title is hidden and no loader runs, so the views keep whatever
        // they last showed.
        if (_fnarray == null ||
                _fnarray != null && _fnarray.size() == 0) {
            // no forms left
            FormListTitleView ftView = (FormListTitleView) findViewById(R.id.title_view);
            if (ftView != null)
                ftView.setVisibility(View.GONE);
        } else {
            FormListTitleView ftView = (FormListTitleView) findViewById(R.id.title_view);
            if (ftView != null) {
                ftView.setVisibility(View.VISIBLE);
                ftView.refreshView(this, false);
            }

            Log.d(logTag, "mDefaultProjectId = " + mDefaultProjectId);


            // Landscape on a screen under 7 inches hides the title and uses the per-project
            // loader, with a top title row unless the main-menu graphics style is Banner.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && CommonUtils.getInstance().getScreenSizeInInch(this) < 7.0f) {
                ftView.setVisibility(View.GONE);
                String val = CustomLayoutUtils.getInstance().getMainMenuGraphicsStyle(this);
                if (val == null || !val.equals("Banner")) {
                    loadFormListByProjectID(mDefaultProjectId, true);
                } else {
                    loadFormListByProjectID(mDefaultProjectId, false);
                }
            } else {
                // The recycler view is hidden first; the loaders make it visible again once their
                // adapter is built, so a failed load leaves it hidden.
                mRecyclerView.setVisibility(View.GONE);
                if (mIsAllProject) {
                    loadAllFormList();
                } else {
                    loadFormListByProjectID(mDefaultProjectId, false);
                }
            }

            // Nothing loaded means no title.
            if (mNumberOfFormByProject == 0 && ftView != null)
                ftView.setVisibility(View.GONE);

            Log.i(logTag, "onResume isPortraitMode " + CommonUtils.getInstance().isPortraitMode(this));

            // Portrait is forced when portrait mode or the system auto-lock setting is on;
            // otherwise the sensor decides.
            if (CommonUtils.getInstance().isPortraitMode(this) || CommonUtils.getInstance().isSystemAutoLockScreen(this)) {
                Log.i(logTag, "onResume setRequestedOrientation SCREEN_ORIENTATION_PORTRAIT");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            else{
                Log.i(logTag, "onResume setRequestedOrientation SCREEN_ORIENTATION_SENSOR");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }

            CommonUtils.getInstance().setdoFormsHeader(this);
        }

        CustomLayoutUtils.getInstance().getMainMenuGraphicsStyle(this);
    }

	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The all-projects flag is not saved here because onCreate reads it from preferences.
        super.onSaveInstanceState(outState);
        // Save the Id of selected project and form.
        outState.putString(SCREEN_PROJECT, mDefaultProjectId);
        outState.putString(SCREEN_FORM, mDefaultFormId);
        outState.putString(SCREEN_STATUS, getStatus());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Cancelled results return early, so the superclass never sees them.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    

    
    /**
     * Modal alert with a single close button that only dismisses it.
     */
    private void showAlertMessage(String msg){
      AlertDialog dialog= new AlertDialog.Builder(this).create();
      dialog.setButton(getString(R.string.close),new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int option) {
			dialog.dismiss();
		}
	});
      dialog.setMessage(msg);
      dialog.show();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is passed to the hosting NavBarStyleMainActivity and consumed; without that
            // host the default handling runs.
            case KeyEvent.KEYCODE_BACK:
                if (getParent() instanceof NavBarStyleMainActivity) {
                    ((NavBarStyleMainActivity) getParent()).backToPrevious();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // Menu opens the parent's menu dialog and still falls through to the default
                // handling.
                if (getParent() instanceof NavBarStyleMainActivity) {
                    ((NavBarStyleMainActivity) getParent()).showMenuDialog();
                }
                break;

        }


        return super.onKeyDown(keyCode, event);
    }




    /**
     * Repeats the onResume loading logic after a rotation or resize, but refreshes the title view
     * with true so it recalculates its layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(logTag, "onConfigurationChanged");
    	super.onConfigurationChanged(newConfig);

        ArrayList<String> _fnarray = FileUtils.getFilesAsArrayList(
                GlobalConstants.FORMS_PATH);

        FormListTitleView tView = (FormListTitleView) findViewById(R.id.title_view);
        if (_fnarray == null ||
                _fnarray != null && _fnarray.size() == 0) {
            // no forms left
            if (tView != null) {
                tView.setVisibility(View.GONE);
            }
        } else {

            if (tView != null) {
                tView.setVisibility(View.VISIBLE);
                tView.refreshView(this, true);//importance :to recalculate the view;
            }

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && CommonUtils.getInstance().getScreenSizeInInch(this) < 7.0f) {
                tView.setVisibility(View.GONE);
                String val = CustomLayoutUtils.getInstance().getMainMenuGraphicsStyle(this);
                if (val == null || !val.equals("Banner")) {
                    loadFormListByProjectID(mDefaultProjectId, true);
                } else {
                    loadFormListByProjectID(mDefaultProjectId, false);
                }
            } else {
                mRecyclerView.setVisibility(View.GONE);
                if (mIsAllProject) {
                    loadAllFormList();
                } else {
                    loadFormListByProjectID(mDefaultProjectId, false);
                }
            }
        }

        // With the Banner style the title stays hidden, even if the branch above just showed it.
        String val = CustomLayoutUtils.getInstance().getMainMenuGraphicsStyle(this);
        if (val != null && val.equals("Banner")) {
            if (tView != null) {
                tView.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Used only for the list appearance (value 1). Up is hidden when row 0 is visible and down
     * when the last row is; before layout the positions are negative and the buttons keep their
     * state.
     */
    private void showHideUpDownInList() {

        // Get the type of form list preference
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String[] formListAppearanceValues = this.getResources().getStringArray(R.array.form_list_appearance_values);
        String formListType = settings.getString(ServerPreferences.KEY_FORM_LIST_APPEARANCE, formListAppearanceValues[0]);

        if (formListType.equals(formListAppearanceValues[1])) {
            Button upButton = (Button) findViewById(R.id.form_list_up_button);
            Button downButton = (Button) findViewById(R.id.form_list_down_button);

            int firstPosition = mListView.getFirstVisiblePosition();
            int lastPosition = mListView.getLastVisiblePosition();


            if (firstPosition >= 0 && lastPosition >= 0) {
                if (firstPosition == 0) {
                    upButton.setVisibility(View.GONE);
                } else {
                    upButton.setVisibility(View.VISIBLE);
                }
                if (lastPosition == mListView.getCount() - 1) {
                    downButton.setVisibility(View.GONE);
                } else {
                    downButton.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    /**
     * Grid version working in rows. With 3 columns and 10 cells, a last visible cell of 8 gives
     * (8+1)/3 = 3, equal to 10/3 = 3, so down is hidden; a last visible cell of 5 gives 2, so down
     * is shown. A first visible cell of 3 is row 1, so up is shown.
     */
    private void showHideUpDownInGrid() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String[] formListAppearanceValues = this.getResources().getStringArray(R.array.form_list_appearance_values);
        String formListType = settings.getString(ServerPreferences.KEY_FORM_LIST_APPEARANCE, formListAppearanceValues[0]);

        if (formListType.equals(formListAppearanceValues[0])) {
            Button upButton = (Button) findViewById(R.id.form_list_up_button);
            Button downButton = (Button) findViewById(R.id.form_list_down_button);

            int firstPosition = mGridView.getFirstVisiblePosition();
            int lastPosition = mGridView.getLastVisiblePosition();

            int numColumns = CustomLayoutUtils.getInstance().getFormListColumnCount(this);
            // A column count of zero falls back to 3, which also keeps the divisions below from
            // dividing by zero.
            if (numColumns == 0) numColumns = 3;

            if (firstPosition >= 0 && lastPosition >= 0) {

                int A = firstPosition / (numColumns);
                int C = mGridView.getCount();

                if (A == 0) {
                    upButton.setVisibility(View.GONE);
                } else {
                    upButton.setVisibility(View.VISIBLE);
                }
                if (((lastPosition + 1) / (numColumns)) == C / (numColumns)) {
                    downButton.setVisibility(View.GONE);
                } else {
                    downButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Recycler version: both buttons are hidden first and shown again only as the position checks
     * allow. The grid appearances (values 0 and 2) use the row arithmetic of showHideUpDownInGrid,
     * and the list appearance uses plain first and last positions.
     */
    private void showHideUpDownRecyclerView() {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String[] formListAppearanceValues = this.getResources().getStringArray(R.array.form_list_appearance_values);
        String formListType = settings.getString(ServerPreferences.KEY_FORM_LIST_APPEARANCE, formListAppearanceValues[0]);

        Button upButton = (Button) findViewById(R.id.form_list_up_button);
        Button downButton = (Button) findViewById(R.id.form_list_down_button);

        upButton.setVisibility(View.GONE);
        downButton.setVisibility(View.GONE);


        if (mRecyclerView.getAdapter() != null) {
            GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            int getCount = mRecyclerView.getAdapter().getItemCount();

            int firstPosition = 0;
            int lastPosition = 0;
            // If the layout manager throws, the last position is reset to 0 and the checks below
            // still run.
            try {
                firstPosition = layoutManager.findFirstVisibleItemPosition();
                lastPosition = layoutManager.findLastVisibleItemPosition();
            } catch (Exception ex) {
                lastPosition = 0;
            }


            if (formListType.equals(formListAppearanceValues[0]) || formListType.equals(formListAppearanceValues[2])) {
                int numColumns = CustomLayoutUtils.getInstance().getFormListColumnCount(this);
                if (numColumns == 0) numColumns = 3;

                if (firstPosition >= 0 && lastPosition >= 0) {

                    int A = firstPosition / (numColumns);
                    int C = getCount;

                    if (A == 0) {
                        upButton.setVisibility(View.GONE);
                    } else {
                        upButton.setVisibility(View.VISIBLE);
                    }
                    if (((lastPosition + 1) / (numColumns)) == C / (numColumns)) {
                        downButton.setVisibility(View.GONE);
                    } else {
                        downButton.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (firstPosition >= 0 && lastPosition >= 0) {
                    if (firstPosition == 0) {
                        upButton.setVisibility(View.GONE);
                    } else {
                        upButton.setVisibility(View.VISIBLE);
                    }
                    if (lastPosition == getCount - 1) {
                        downButton.setVisibility(View.GONE);
                    } else {
                        downButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Applies only when the window background is a bitmap and the wallpaper position is Fit: it
     * rescales the custom wallpaper to the visible window size and installs it centred. A missing
     * position setting means Fill, while an unrecognised name makes valueOf throw
     * IllegalArgumentException.
     */
    private void refreshWallPaper() {
        Rect rect = new Rect();

        View decorView =  getWindow().getDecorView();
        decorView.getLocalVisibleRect(rect);

        Drawable background = decorView.getBackground();
        if (background instanceof BitmapDrawable){
            BitmapDrawable bmpDrawable = (BitmapDrawable)background;

            CustomLayoutUtils.WallPos wpos = CustomLayoutUtils.WallPos.Fill;
            String val = CustomLayoutUtils.getInstance().getCustomText(this, "wallPaperPosition", null);
            if(!StringUtils.isNullOrEmpty(val)){
                wpos = CustomLayoutUtils.WallPos.valueOf(val);
            }
            if (wpos == CustomLayoutUtils.WallPos.Fit) {
                Log.i(logTag, "refreshWallPaper , top:"+rect.top+", left:"+rect.left+", right:"+rect.right+", bottom:"+rect.bottom);
                float w = rect.right - rect.left;
                float h = rect.bottom - rect.top;

                // Before the first layout the visible rect can be empty, so nothing is scaled.
                if(w > 0 && h > 0) {
                    Drawable wallpaper = CustomLayoutUtils.getInstance().getCustomWallpaper(this, R.color.nav_bar_default_background);
                    if (wallpaper instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) wallpaper).getBitmap();
                        ImageUtils.BitmapInfo srcBInfo = new ImageUtils.BitmapInfo(bitmap);

                        Bitmap bmp = ImageUtils.createScaleBitmap(srcBInfo, (int) w, (int) h);
                        // Only a newly created bitmap replaces the background. The old background
                        // bitmap and the source bitmap are then recycled, and the new background
                        // is the one replaced on the next layout pass.
                        if (bitmap != bmp) {
                            bmpDrawable.getBitmap().recycle();
                            bitmap.recycle();
                            float drwW = wallpaper.getIntrinsicWidth();
                            Log.i(logTag, "refreshWallPaper , drwH:" + (float) wallpaper.getIntrinsicHeight()+ "-> newH:"+bmp.getHeight()+", drwW:"+drwW+ "-> newW:"+bmp.getWidth());
                            BitmapDrawable newBmpDraw = new BitmapDrawable(getResources(), bmp);
                            newBmpDraw.setGravity(Gravity.CENTER);
                            decorView.setBackgroundDrawable(newBmpDraw);
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the custom layout settings name a non-empty default project; this sends
     * getRememberSelection down its first branch.
     */
    private boolean hasSettingDefaultProject() {
        String val = CustomLayoutUtils.getInstance().getDefaultProject(this, "");
        return (val != null && !val.equals(""));
    }
}
