/*
 * Shows the projects from FileDbAdapter in a list through ProjectListAdapter, marks the tapped
 * project and stores its id in the "FirstStartPress" preferences under "defaultproject". The
 * initial mark comes from saved state or from getRememberSelection. For a demo account, tapping a
 * project for which hasDownloaded returns false starts StartUpSignUpActivity for a result. A
 * non-cancelled result tells a NavBarStyleMainActivity parent to refresh all its tabs. Database
 * cursors are opened, counted or read, then closed and unmanaged within each method.
 */
package com.renvorio.doforms.android.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.adapters.ProjectListAdapter;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;

/**
 * 選択画面(プロジェクト、フォーム)
 *
 */
public class ProjectListActivity extends ListActivity
{
	/**
	 * Uses the same preferences file name and first-start flag literals as ProjectFormChooserList,
	 * so storing a choice here also clears that screen's first-start state.
	 */
	public static final String KEY_DEFAULT_PROJECT = "defaultproject";

    private static final String SCREEN_PROJECT = "project";
    private Toast customToast;
    /**
     * Request code for StartUpSignUpActivity, matched in onActivityResult.
     */
    private final static int REQ_UPDATE = 1;

    /**
     * Built once in loadProjectList. getItem returns the project id for a row position.
     */
    ProjectListAdapter mProjectApdater;

    private ListView mListView;
    private String mDefaultProjectId;

    private final String logTag = "TabletProjectFormChooserList";

    public ProjectListActivity() {
    	mDefaultProjectId = "";
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doFormsActivity.setLocalLanguage(this);
		setContentView( R.layout.project_list_no_header );
		mListView = (ListView)findViewById( android.R.id.list );
		// A tap marks and stores the project before the demo check, so the choice is kept even
		// when a storage check then stops the sign-up step.
		mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position,  long id )
			{
				mDefaultProjectId = mProjectApdater.getItem( position );
	        	mProjectApdater.setSelectedProjectId( mDefaultProjectId );
	        	mProjectApdater.notifyDataSetInvalidated();
	        	rememberSelection( mDefaultProjectId );
				if ( DemoWelcomeActivity.isDemoAccount(ProjectListActivity.this) ) {
					// hasDownloaded returns false when the project has pending forms, and only
					// then is the sign-up activity started for a demo account.
					if ( !hasDownloaded( mDefaultProjectId ) ) {
						// SDカードのアクセス確認
						if (!FileUtils.isStorageAvailable()) {
							showCustomToast(getString( com.renvorio.powereqmobile.android.R.string.sd_card_is_not_available ));
							return;
						}
						// SD空き容量の確認
						if (!FileUtils.isAvailableSDCardSize()) {
							showCustomToast(getString(com.renvorio.powereqmobile.android.R.string.sdcard_full,10));
							return;
						}

						Intent i = new Intent( getApplicationContext(), StartUpSignUpActivity.class );
						i.putExtra( "selectedProject", mDefaultProjectId );
						ProjectListActivity.this.startActivityForResult( i, REQ_UPDATE );
					}
				}
			}
		});
        // The adapter must exist before setListAdapter and setSelectedProjectId use it.
        loadProjectList();
        setListAdapter( mProjectApdater );

		// After recreation the saved id is used as it is. Only a fresh start searches preferences
		// and the project list.
		if( savedInstanceState != null)
		{
			mDefaultProjectId = savedInstanceState.getString(SCREEN_PROJECT);
		}
		else
		{
			getRememberSelection();
		}

		mProjectApdater.setSelectedProjectId( mDefaultProjectId );

		CustomLayoutUtils.getInstance().setWallpaper( this );
    }

	/**
	 * Returns false when the project has at least one pending form and true when it has none. For
	 * example, a count of 3 gives false. An exception is logged and true is returned, so a failed
	 * query never starts the sign-up step.
	 */
	private boolean hasDownloaded( String projectId )
    {
        Log.i(logTag, "hasDownloaded: projectId = " + projectId);

    	Cursor formCursor = null;
    	FileDbAdapter db = null;
        try {
        	db = new FileDbAdapter(ProjectListActivity.this);
        	db.openReadOnly();

        	formCursor = db.fetchPendingFormByProject( projectId  );
        	// The cursor is registered and then closed and unregistered right after counting, so
        	// the activity does not manage a closed cursor later.
        	startManagingCursor(formCursor);
        	int count = formCursor.getCount();

            Log.i(logTag, "hasDownloaded: Count = " + count);

        	//カーソル入替
        	formCursor.close();
        	stopManagingCursor(formCursor);
        	if( count > 0)
        		return false;
        	return true;
        }catch(Exception e){
        	Log.e(logTag,e.toString());
        }finally{
        	if(formCursor != null && !formCursor.isClosed())
        		formCursor.close();
        	if(db != null)
        		db.closeReadOnly();
        }
        return true;
	}

    private void loadProjectList()
    {
    	Log.i(logTag, "loadProjectList" );
		FileDbAdapter db = new FileDbAdapter(this);
		Cursor projCursor = null;
        try {
			db.openReadOnly();
	        projCursor = db.fetchAllProjectsByFile();
	        startManagingCursor(projCursor);
	        // The adapter gets the demo flag, and the cursor is closed and unmanaged right after
	        // the adapter is built.
	        mProjectApdater = new ProjectListAdapter( this, projCursor, DemoWelcomeActivity.isDemoAccount(this) );
        	//カーソル入替
	        projCursor.close();
	        stopManagingCursor(projCursor);
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	if(projCursor != null && !projCursor.isClosed())
        		projCursor.close();
			db.closeReadOnly();
        }
    }

    /**
     * Picks the id to mark. On first start it is the training form's project; otherwise it is the
     * stored id. In a demo first start, the project named like nav_bar_main_project overrides that
     * choice. If no listed project matches, the first project is used: a stored "P9" with projects
     * P1 and P2 gives P1. With no projects the result is "".
     */
    private void getRememberSelection()
    {
    	Log.i(logTag, "getRememberSelection: Start" );
        String firstId = "";
        boolean exit = false;
		SharedPreferences settings = getSharedPreferences(
				"FirstStartPress", 0);
		Cursor trainingCursor = null;

		if(settings.getBoolean("firststart", true))
		{
			FileDbAdapter db = new FileDbAdapter(ProjectListActivity.this);
	        try
	        {
	        	db.openReadOnly();

				// 研修用フォームを取得
				trainingCursor = db.fetchTrainingForm();
				startManagingCursor(trainingCursor);

				if (trainingCursor.getCount() > 0) {
					mDefaultProjectId = trainingCursor.getString( trainingCursor.getColumnIndex( "project_id" ) );
					trainingCursor.close();
				} else {
					trainingCursor.close();
				}
				stopManagingCursor(trainingCursor);
	        }catch(Exception e){
	        	e.printStackTrace();
	        }finally{
	        	if(trainingCursor != null && !trainingCursor.isClosed())
					trainingCursor.close();
	        	db.closeReadOnly();
	        }
		}
		else
		{
			mDefaultProjectId = settings.getString(KEY_DEFAULT_PROJECT,"");
		}

    	FileDbAdapter db = new FileDbAdapter(ProjectListActivity.this);
        Cursor projectCursor = null;
        try {
        	db.openReadOnly();

        	//プロジェクトを取得しデフォルトプロジェクトと一致しているものがあれば選択
			projectCursor = db.fetchAllProjectsByFile();
			startManagingCursor(projectCursor);
			// Walks the rows until one matches mDefaultProjectId. firstId keeps the first row's id
			// for the fallback.
			projectCursor.moveToFirst();
			while( !projectCursor.isAfterLast() )
			{
		    	String projectId = projectCursor.getString(projectCursor.getColumnIndex("project_id"));
		    	if( firstId.equals("") )
		    	{
		    		firstId = projectId;
		    	}

		    	//DemoAccountの場合は、メインプロジェクトを選択
		    	if (DemoWelcomeActivity.isDemoAccount(this) && settings.getBoolean("firststart", true))
		    	{
					String defaultProjectName = getString(R.string.nav_bar_main_project);
					if(defaultProjectName.equals(projectCursor.getString(projectCursor.getColumnIndex("project_name"))))
						mDefaultProjectId = projectId;
		    	}

		    	if(projectId.equals( mDefaultProjectId ) )
		    	{
		    		exit = true;
		    		break;
		    	}
		    	projectCursor.moveToNext();
			}
			stopManagingCursor(projectCursor);
			//デフォルトプロジェクトが見つからない場合は最初のプロジェクトを設定
	        if(exit == false)
	        {
	        	mDefaultProjectId = firstId;
	        }
        }catch(Exception e){
        	e.printStackTrace();
        }finally{
        	if(projectCursor != null && !projectCursor.isClosed())
        		projectCursor.close();
        	db.closeReadOnly();
        }
		Log.i(logTag, "getRememberSelection: END" );
    }

    private void rememberSelection( String selectedProjectId )
    {
		// Clears the first-start flag and stores the project id; commit writes synchronously.
		SharedPreferences settings = getSharedPreferences(
				"FirstStartPress", 0);
		SharedPreferences.Editor editor = settings.edit();
		if( settings.getBoolean( "firststart", true ) )
		{
			editor.putBoolean( "firststart", false );
		}
		editor.putString( KEY_DEFAULT_PROJECT, selectedProjectId );
		editor.commit();
    }

    @Override
	protected void onResume() {
    	super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the marked project so onCreate can restore it without querying preferences.
		outState.putString(SCREEN_PROJECT, mDefaultProjectId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        doFormsActivity.setLocalLanguage(this);
        // A cancelled result is ignored. For REQ_UPDATE, the parent refreshes all tabs only when
        // it is a NavBarStyleMainActivity.
        if (resultCode == RESULT_CANCELED)
        	return;
        switch(requestCode){
        	case REQ_UPDATE:
    			//ダウンロードが完了したことを親Activityへ通知
        		if(getParent() instanceof NavBarStyleMainActivity)
        			((NavBarStyleMainActivity)getParent()).setNeedRefreshAllTab(true);
        		break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

	/**
	 * Custom Toast表示処理
	 * @param message
	 */
	protected void showCustomToast(String message)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(
				LAYOUT_INFLATER_SERVICE );
		//Custom Toastの設定
		View toastView = inflater.inflate( com.renvorio.powereqmobile.android.R.layout.toast_view, null );
		TextView messateView = (TextView)toastView.findViewById( com.obvovan.sdk.lmprinter.R.id.message  );
		messateView.setText(message);

		//キャンセルできるように毎回Instanceを作成しない
		if(customToast == null)
			customToast = new Toast(this);

		customToast.setView(toastView);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity( Gravity.CENTER, 0, 0 );
		customToast.show();
	}

	/**
	 * クライアントMENUキー押下時
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed inside a NavBarStyleMainActivity parent and handled normally elsewhere.
		// Menu opens the parent's menu dialog and is still passed to the base class.
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:	//キーコードBACKを指定
				if(getParent() instanceof NavBarStyleMainActivity)
					return true;
					break;
		case KeyEvent.KEYCODE_MENU: //キーコードMENUを指定
				if(getParent() instanceof NavBarStyleMainActivity)
					((NavBarStyleMainActivity)getParent()).showMenuDialog();
					break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 画面回転時の処理
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Only logs; no state is rebuilt on rotation here.
		Log.i(logTag, "onConfigurationChanged" );
		super.onConfigurationChanged(newConfig);
	}

}
