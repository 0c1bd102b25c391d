/*
 * Lets the user pick a project and then one of its forms from two combo boxes filled from
 * FileDbAdapter, and starts form entry with the chosen form's path, ids, names and key. Each
 * onResume calls refreshView, which rebuilds both boxes. Each onPause records the selected ids in
 * mSelectedProjectId and mSelectedFormId and then cleans the boxes up. onSaveInstanceState writes
 * those ids to the Bundle and onCreate reads them back. When no id was recorded, the boxes fall
 * back to defaults from shared preferences, or to the training form on first start;
 * rememberSelection writes those preferences when a form is started.
 */
package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.listeners.OnSelectedChangeListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.ComboBoxWidget;

/**
 * 選択画面(プロジェクト、フォーム)
 *
 */
public class ProjectFormChooserList extends doFormsActivity
{
	/**
	 * Keys of the preferences file named by FIRST_START_PREFS_NAME. KEY_FIRST_START reads as true
	 * until rememberSelection first stores false, and KEY_DEFAULT_FORM holds the id of the form
	 * last started.
	 */
	public static final String KEY_DEFAULT_PROJECT = "defaultproject";
	public static final String KEY_DEFAULT_FORM 	= "defaultform";
	public static final String KEY_FIRST_START 		= "firststart";
	public static final String FIRST_START_PREFS_NAME = "FirstStartPress";

    /**
     * Bundle keys under which the selected project and form ids survive recreation of the
     * activity.
     */
    private static final String SCREEN_PROJECT = "project";
    private static final String SCREEN_FORM = "form";
    private ComboBoxWidget mProjects;
    private ComboBoxWidget mForms;
    private Toast customToast;

    /**
     * An empty string means no id. refreshView prefers the mSelected ids, which come from saved
     * state or onPause, and otherwise uses the mDefault ids, which come from preferences or the
     * training form.
     */
    private String mDefaultProjectId = "";
    private String mDefaultFormId = "";
    private String mSelectedProjectId = "";
    private String mSelectedFormId = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.i("ProjectFormChooserList","onCreate");
    	super.onCreate(savedInstanceState);
    	CommonUtils.getInstance().setdoFormsContentView(this, com.renvorio.powereqmobile.android.R.layout.project_form_chooser );
        CommonUtils.getInstance().setdoFormsTitle(this, getString( com.renvorio.powereqmobile.android.R.string.enter_data ));

        //Smart Phone対応：プロジェクトとフォームの選択リストの状態をリストアする
        if (savedInstanceState != null) {
        	mSelectedProjectId = savedInstanceState.getString(SCREEN_PROJECT);
        	mSelectedFormId = savedInstanceState.getString(SCREEN_FORM);
		}
        // One Toast is kept for the whole activity so showCustomToast can cancel the message still
        // on screen before it shows the next one.
        customToast = new Toast(this);	//あとでキャンセルできるように
    }


    /**
     * 縦横画面切り替え時にプロジェクトリスト、フォームリストの値を保存
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i("ProjectFormChooserList","onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// After onPause the combo boxes are cleaned up and have no selected row; the ids captured
		// in onPause are saved instead.
		Cursor selectedProject = mProjects.getSelectedItem();
		Cursor selectedForm = mForms.getSelectedItem();
		outState.putString(SCREEN_PROJECT, selectedProject != null ? selectedProject.getString( selectedProject.getColumnIndex( "project_id" ) ) : mSelectedProjectId );
		outState.putString(SCREEN_FORM, selectedForm != null ? selectedForm.getString( selectedForm.getColumnIndex( "form_id" ) ) : mSelectedFormId );
	}


	private void refreshView()
	{
		// Runs on every resume, so the boxes are found again and refilled after onPause cleaned
		// them up. The adapter opened here is closed in the finally block, before any click or
		// change listener can run.
		mProjects = (ComboBoxWidget)findViewById( com.renvorio.powereqmobile.android.R.id.project );
		mForms = (ComboBoxWidget)findViewById( com.renvorio.powereqmobile.android.R.id.form );

        FileDbAdapter db = null;
        try {
	        db = new FileDbAdapter(this);
			db.open();
			//"デフォルトプロジェクトID"と"デフォルトフォームID"を選択状態にする
			SharedPreferences settings = getSharedPreferences( FIRST_START_PREFS_NAME, 0);
			// On first start the training form's project and form become the defaults. If there is
			// no training form, the defaults keep their earlier values, which are empty at first.
			if( settings.getBoolean( KEY_FIRST_START, true ) )
			{
				// 研修用フォームを取得
				Cursor c = db.fetchTrainingForm();
				try {
					if(c.getCount() > 0) {
						mDefaultProjectId = c.getString(c.getColumnIndex( "project_id" ) );
						mDefaultFormId = c.getString(c.getColumnIndex( "form_id" ) );
					}
				} finally {
					c.close();
				}
			}
			else
			{
				// On later starts the defaults are the ids that rememberSelection last stored. The
				// project id is read under the tablet chooser's key, the same key
				// rememberSelection writes.
				mDefaultProjectId = settings.getString( TabletProjectFormChooserList.KEY_LAST_SELECTED_PROJECT, "" );
				mDefaultFormId = settings.getString( KEY_DEFAULT_FORM, "" );
			}

	        Cursor projCursor = db.fetchAllProjectsByFile();
	        mProjects.setSuggestionSource(
					getString( com.renvorio.powereqmobile.android.R.string.project1 ), //baloon text
    				projCursor,
    				"project_id",
    				"project_name");
	        // With exactly one project, the label and the box are hidden. The project is still
	        // selected below, so its forms still load.
	        if( projCursor.getCount() == 1 )
	        {
	        	//指定プロジェクトの場合は、プロジェクト選択は不要
	        	findViewById( com.renvorio.powereqmobile.android.R.id.select_project ).setVisibility( View.GONE );
	        	mProjects.setVisibility( View.GONE );
	        }

	        //Smart Phone対応：画面の縦横切り替えの場合は編集中のプロジェクトの値をリストアする
			if( !mSelectedProjectId.equals("") )
			{
				mProjects.setSelectedId( mSelectedProjectId );
			}
	        else
	        {
				//初回起動時のみここで"デフォルトプロジェクトID"をリストに設定する
	        	mProjects.setSelectedId( mDefaultProjectId );
	        }

			//プロジェクトを選択
			mProjects.setOnSelectedChangeListener( new OnSelectedChangeListener(){
				@Override
				public void OnChange( int selectedId )
				{
					FileDbAdapter db = new FileDbAdapter(ProjectFormChooserList.this);
					try
					{
						db.openReadOnly();
						//プロジェクトが変更されたらフォームのリストも再選択する
						Cursor selectedProject = mProjects.getSelectedItem();
						Cursor formCursor = db.fetchFormByProject(selectedProject.getString( selectedProject.getColumnIndex( "project_id" ) ) );

						mForms.setSuggestionSource(getString( com.renvorio.powereqmobile.android.R.string.form1 ), formCursor,
								"form_id", "form_name");
					}
					finally
					{
						db.closeReadOnly();
					}
				}
			});

			//フォーム選択範囲の初期化
			Cursor selectedProject = mProjects.getSelectedItem();
			if(selectedProject != null) {
				Cursor formCursor = db.fetchFormByProject(selectedProject.getString( selectedProject.getColumnIndex( "project_id" ) ) );
				mForms.setSuggestionSource(getString( com.renvorio.powereqmobile.android.R.string.form1 ), formCursor,
    				"form_id", "form_name");
			}

			//Smart Phone対応：画面の縦横切り替えの場合は編集中のフォームの値をリストアする
			if( !mSelectedFormId.equals("") )
			{
				mForms.setSelectedId( mSelectedFormId );
			}
	        else
	        {
				//初回起動時のみここで"デフォルトフォームID"をリストに設定する
	        	mForms.setSelectedId( mDefaultFormId );
	        }

			//--- [開始]ボタン
			Button startButton = (Button)findViewById( com.renvorio.powereqmobile.android.R.id.start_btn );
			// Checks run in order: storage available, free space, a form selected, form not
			// expired. The first check that fails shows a toast or simply returns, and nothing is
			// stored or started.
			startButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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

					// The form row carries the project columns as well, so the project id and name
					// sent on come from the form, not from the project box.
					Cursor selectedForm = mForms.getSelectedItem();
					if (selectedForm == null) {
						return;
					}
					selectedForm.getString( selectedForm.getColumnIndex( "_id" ) );
					String formPath = selectedForm.getString( selectedForm.getColumnIndex( "path" ) );
					String projectId = selectedForm.getString( selectedForm.getColumnIndex( "project_id" ) );
					String projectName = selectedForm.getString( selectedForm.getColumnIndex( "project_name" ) );
					String formId = selectedForm.getString( selectedForm.getColumnIndex( "form_id" ) );
					String formName = selectedForm.getString( selectedForm.getColumnIndex( "form_name" ) );
					String formKey = selectedForm.getString( selectedForm.getColumnIndex( "form_key" ) );
					if (CommonUtils.getInstance().isExpiredForm( ProjectFormChooserList.this, formKey )) {
						showCustomToast(getString( com.renvorio.powereqmobile.android.R.string.demo_paid_expired ));
						return;
					}

					// 保存用ＩＤはすべて問題ない場合格納する
					Intent i = new Intent( CommonUtils.getInstance().getFormEntryIntent( ProjectFormChooserList.this ) );
					i.putExtra( "formpath", formPath );
					i.putExtra( "project_id", projectId );
					i.putExtra( "project_name", projectName );
					i.putExtra( "form_id", formId );
					i.putExtra( "form_name", formName );
					i.putExtra( "form_key", formKey );
					// この選択を覚える
					rememberSelection(projectId, formId);
					startActivity( i );

				}
			});
        }
        finally {
        	if (db != null)
        		db.close();
        }
	}

    /**
     * Clears the first-start flag and stores the project under the tablet chooser's key and the
     * form under KEY_DEFAULT_FORM. commit writes synchronously before startActivity runs.
     */
    private void rememberSelection( String projectId, String formId )
    {
		SharedPreferences settings = getSharedPreferences( FIRST_START_PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		if( settings.getBoolean( KEY_FIRST_START, true ) )
		{
			editor.putBoolean( KEY_FIRST_START, false );
		}
		editor.putString( TabletProjectFormChooserList.KEY_LAST_SELECTED_PROJECT, projectId );
		editor.putString( KEY_DEFAULT_FORM, formId);
		editor.commit();
    }


	@Override
    protected void onDestroy() {
    	Log.i("ProjectFormChooserList","onDestroy");
    	super.onDestroy();
    }
    @Override
    protected void onPause() {
    	Log.i("ProjectFormChooserList","onPause");
    	if(mProjects != null){
    		// The current selection is captured before cleanUp so the next refreshView in onResume
    		// can select it again; a box without a selected row keeps the id captured before.
    		Cursor selectedProject = mProjects.getSelectedItem();
    		mSelectedProjectId = selectedProject != null ? selectedProject.getString( selectedProject.getColumnIndex( "project_id" ) ) : mSelectedProjectId;
    		mProjects.cleanUp();
    	}

    	if(mForms != null){
    		Cursor selectedForm = mForms.getSelectedItem();
    		mSelectedFormId = selectedForm != null ? selectedForm.getString( selectedForm.getColumnIndex( "form_id" ) ) : mSelectedFormId;
    		mForms.cleanUp();
    	}
    	super.onPause();
    }

	@Override
	protected void onResume() {
		Log.i("ProjectFormChooserList","onResume");
		// Rebuilds the boxes before the base class resumes, restoring the ids captured in onPause.
		this.refreshView();
	     //--- 基底クラスの処理を呼び出す
		super.onResume();
	}


	/**
	 * Custom Toast表示処理
	 * @param message
	 */
	private void showCustomToast(String message)
	{
		// Builds a fresh view from the toast layout each time and puts the message in its text
		// view.
		LayoutInflater inflater = (LayoutInflater)getSystemService(
				LAYOUT_INFLATER_SERVICE );
		//Custom Toastの設定
		View toastView = inflater.inflate( com.renvorio.powereqmobile.android.R.layout.toast_view, null );
		TextView messateView = (TextView)toastView.findViewById( com.obvovan.sdk.lmprinter.R.id.message  );
		messateView.setText(message);

		//キャンセルできるように毎回Instanceを作成しない
		if(customToast != null)
			customToast.cancel();

		customToast.setView(toastView);
		customToast.setDuration(Toast.LENGTH_SHORT);
		customToast.setGravity( Gravity.CENTER, 0, 0 );
		customToast.show();
	}
}
