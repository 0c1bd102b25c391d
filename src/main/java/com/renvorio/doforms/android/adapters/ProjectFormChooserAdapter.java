/*
 * Builds one flat row list for a RecyclerView from a project cursor: an optional top-title row,
 * then for each project an optional header row followed by its form rows read through
 * FileDbAdapter, with the parent nav-bar activity's buttons spliced in as extra cells.
 * mProjectFormList drives the item count, the view types and binding, and each row's flags
 * (isTopTitle, isHeader, NavBarCellItem) decide which holder is created and what a click does.
 * Clicking a form stores the selection and starts the form-entry intent directly, after a one-form
 * download in DownloadTask, or through a saved-form popup. Thumbnails come from custom icon URIs,
 * a thumbnail file or a default drawable, with bitmaps shared through the static LruCache.
 */
package com.renvorio.doforms.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.tablet.activities.TabletProjectFormChooserList;
import com.renvorio.doforms.android.tasks.FormSynchronizerTask;
import com.renvorio.doforms.android.utilities.BitmapCachedUtils;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.views.FormListTitleView;
import com.renvorio.doforms.android.views.NavBarButton;
import com.renvorio.doforms.android.views.NavBarButton.NotifyTextChanged;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.preferences.MobileSettings;

/**
 * Adapter class to populate grid view cells with project name and form name.
 * 
 */
public class ProjectFormChooserAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	/**
	 * View type codes returned by getItemViewType and matched in onCreateViewHolder to pick the
	 * layout and holder class.
	 */
	private static final int ITEM_VIEW_TYPE_HEADER = 0;
	private static final int ITEM_VIEW_TYPE_ITEM = 1;
	private static final int ITEM_VIEW_TYPE_TOP_TITLE = 2;
	private final String logTag = "TabletProjectFormChooserList";

	/**
	 * Row order here is the adapter position order; it is filled only by the constructors, so
	 * positions stay fixed after construction.
	 */
	private List<CellItem> mProjectFormList = new ArrayList<CellItem>();
	private List<Project> mProjects;
	/**
	 * Static, so every adapter instance shares one bitmap cache; constructors and getMemCached
	 * create it lazily and cleanup drops it, after which the next construction builds a new one.
	 */
	public static LruCache<String, Bitmap> mMemoryCache = null;
	private int cellLayoutRes;
	/**
	 * Assigned by DownloadTask on its worker thread and read by the progress dialog's Cancel
	 * button to stop a running download.
	 */
	FormSynchronizerTask fSTask;
	ProgressDialog mProgressDialog;
	
	
	/**
	 * Set from outside; getSelectedPos compares both ids against each form row to find the
	 * highlighted position.
	 */
	public String selectedProjectId;
	public String selectedFormId;
    /**
     * When true, form cells get a bordered shape background and thumbnails are sized from the
     * screen width instead of their layout height.
     */
    public boolean isFrameView = false;
    public boolean isShowTopTitle = false;
    public boolean isShowHeader = true;
    public String title = "";
    /**
     * Header styling values applied to header rows in onBindViewHolder: project name color,
     * divider line color and divider height in pixels.
     */
    public int projectTextColor;
    public int projectDividerColor;
    public int projectDividerHeight;
    /**
     * Holds the form-entry intent while an update download runs, so either the Cancel button or
     * onPostExecute can launch it afterwards.
     */
    public Intent openFormIntent = null;
 	
	/**
	 * Linear scan for the first form row whose projectID and formID both equal the selected ids;
	 * falls back to 0 when nothing matches, which is the same value as a real match at the first
	 * row.
	 */
	public int getSelectedPos() {
		if (mProjectFormList != null) {
			for(int i = 0; i < mProjectFormList.size(); i++) {
				if (mProjectFormList.get(i) != null && !mProjectFormList.get(i).isHeader && !mProjectFormList.get(i).isTopTitle &&
						mProjectFormList.get(i).projectID.equals(selectedProjectId) && 
						mProjectFormList.get(i).formID.equals(selectedFormId)) {
					return i;
				}
			}
		}
		return 0;
		
	}
	
	/**
	 * One row of the list; header rows carry only projectName, the top-title row only its flag,
	 * and form rows fill all the form fields from the database.
	 */
	private class CellItem {
		String formName;
		String formKey;
		String filePath;
		String formID;
		String projectID;
		String projectName;
		boolean isHeader;
		/**
		 * Set on the last form read for each project so isDrawDivider can leave out the divider
		 * before the next group.
		 */
		boolean isLastItemInGroup = false;
		boolean isTopTitle = false;

		public String toString() {
			return String.format("formName:%s, formKey:%s, projectID:%s, projectName:%s",
					formName, formKey, projectID, projectName);
		}

	}

	/**
	 * Project id and name pair read from the constructor's cursor; forms are then fetched per
	 * project id.
	 */
	private class Project {
		String projectID;
		String projectName;
	}

	/**
	 * Used for both header and form rows, so the header layout must also contain the thumbnail and
	 * name view ids looked up here.
	 */
	private class CellViewHolder extends RecyclerView.ViewHolder {
		public CellItem cellItemData;
		public ImageView formThumbnail;
		public TextView formName;
		

		public CellViewHolder(View view) {

			super(view);

			formThumbnail = (ImageView) view
					.findViewById(R.id.form_thumbnail_image);

			formName = (TextView) view.findViewById(R.id.form_name_text);
		}
	}
	
	/**
	 * The holder's whole item view is the FormListTitleView created in onCreateViewHolder, so the
	 * cast always succeeds for top-title holders.
	 */
	private class TopTitleViewHolder extends RecyclerView.ViewHolder {
	    public FormListTitleView formListTitleView;
		public TopTitleViewHolder(View view) {
			super(view);
			formListTitleView = (FormListTitleView) view;
		}
	}
	
	/**
	 * Row that mirrors a nav-bar button; its caption, icon and click action are taken from the
	 * button rather than from form fields.
	 */
	private class NavBarCellItem extends CellItem {
		NavBarButton button;
		
	}

	/**
	 * Deallocates all bitmaps in mMemoryCache and releases the cache.
	 */
	public static void cleanup() {
		// Evicts every cached bitmap and drops the reference; a later constructor or getMemCached
		// call creates a fresh cache.
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
			mMemoryCache = null;
		}
	}

	/**
	 * Constructor for ProjectFormChooserAdapter class.
	 * 
	 * @param c
	 *            The context that called this constructor.
	 * @param projectFormCursor
	 *            The cursor holding all the rows.
	 * @param layoutRes
	 *            Grid cell layout resource id.
	 */
	public ProjectFormChooserAdapter(Context c, Cursor projectFormCursor,
			int layoutRes) {
		// Projects must be loaded and their rows added before addNavBarItems runs, because it
		// picks its insert position and project from the rows already in the list.
		if (mMemoryCache == null)
			mMemoryCache = BitmapCachedUtils.getInstance().init();
		context = c;
		cellLayoutRes = layoutRes;

		cursorToProjectList(projectFormCursor);

		if (mProjects != null) {
			for (Project p : mProjects) {
				addFormsToList(c, p.projectID, p.projectName);
			}
		}
		addNavBarItems();
	}
	
	/**
	 * Constructor for ProjectFormChooserAdapter class.
	 * 
	 * @param c
	 *            The context that called this constructor.
	 * @param projectFormCursor
	 *            The cursor holding all the rows.
	 * @param layoutRes
	 *            Grid cell layout resource id.
	 */
	public ProjectFormChooserAdapter(Context c, Cursor projectFormCursor,
			int layoutRes, boolean isShowTopTitle, boolean isShowHeader) {
		// The top-title row is added before any project rows so it stays at position 0, which
		// addNavBarItems relies on when choosing where to insert nav items.
		if (mMemoryCache == null)
			mMemoryCache = BitmapCachedUtils.getInstance().init();
		context = c;
		cellLayoutRes = layoutRes;
		this.isShowTopTitle = isShowTopTitle;
		this.isShowHeader = isShowHeader;
		
		if (isShowTopTitle) {
			CellItem item = new CellItem();
			item.isHeader = false;
			item.projectName = "";
			item.isTopTitle = true;
			mProjectFormList.add(item);
		}

		cursorToProjectList(projectFormCursor);

		if (mProjects != null) {
			for (Project p : mProjects) {
				addFormsToList(c, p.projectID, p.projectName);
			}
		}
		addNavBarItems();
	}
	

	/**
	 * Lazily creates the shared cache if cleanup or no constructor has run yet, so callers always
	 * get a cache.
	 */
	public static LruCache<String, Bitmap> getMemCached() {
		if (mMemoryCache == null) {
			mMemoryCache = BitmapCachedUtils.getInstance().init();
		}
		Log.i("ProjectFormChooserAdapter", "getMemCached " + mMemoryCache);
		return mMemoryCache;
	}

	/**
	 * Adds nav items only when the context is an Activity whose parent is a
	 * NavBarStyleMainActivity; otherwise the list is left as the constructor built it.
	 */
	private void addNavBarItems() {
		
		List<CellItem> citems = new ArrayList<CellItem>();
		if (context instanceof Activity) {
			String projectID = "";
			String projectName = "";
			// Default insert position is the end of the list, after every form.
			int projectPos = mProjectFormList.size();
			// Nav items are appended after all forms unless the layout asks for them at the front;
			// in that case they take the project of the row they are inserted before, or of the
			// form after it when that row is a header, so a click on them remembers and reports
			// that project.
			if (!CustomLayoutUtils.getInstance().isNavItemsFormViewAtLast(context)) {
				// Example: list [title, header A, form A1] with the top title shown gives
				// projectPos 1; that row is a header, so src becomes form A1 and the nav items are
				// inserted between the title and header A, carrying project A's id and name.
				// Without title but with headers the position is 1, just after the first header.
				projectPos = isShowHeader && mProjectFormList.size() > 0 ? 1 : 0;
				if (isShowTopTitle == true) {
					projectPos = isShowTopTitle == true ? 1 : 0;
				}
				// With too few rows the nav items keep empty project id and name.
				if (mProjectFormList.size() > projectPos) {
					CellItem src = mProjectFormList.get(projectPos);
					if (src.isHeader && mProjectFormList.size() > projectPos + 1) {
						src = mProjectFormList.get(projectPos + 1);
					}
					projectID =  src.projectID;
					projectName = src.projectName;			
				}
			}
			
			Activity a = (Activity) context;
			if (a.getParent() instanceof NavBarStyleMainActivity) {
				NavBarStyleMainActivity parentActivity = (NavBarStyleMainActivity) a.getParent();
				for (final NavBarButton nb : parentActivity.getNavBarButtons()) {

					NavBarCellItem item = new NavBarCellItem();
					item.button = nb;
					item.isHeader = false;
					item.formKey = "";
					item.formName = "";
					// The button's bitmap name fills formID, giving the row an id that getPos and
					// the click handler can compare against.
					item.formID = nb.getBitmapName();
					item.projectID = projectID;
					item.projectName = projectName;
					// When the button's text changes, finds the row holding this exact button by
					// reference and rebinds just that position, stopping at the first match.
					nb.setNotifyTextChanged(new NotifyTextChanged() {
						
						@Override
						public void notify(NavBarButton navButton) {
							if (mProjectFormList != null) {
								for (int i = 0; i < mProjectFormList.size(); i++) {
									if (mProjectFormList.get(i) instanceof NavBarCellItem) {
										NavBarCellItem item = (NavBarCellItem) mProjectFormList.get(i);
										if (item.button == navButton) {
											notifyItemChanged(i);
											Log.i(logTag, "notifyDataSetChanged [" + i + "] " + navButton.getBitmapName());
											break;
										}	
									}
								}
							}
						}
					});
					citems.add(item);
				}	
			}
			
			
			if (citems.size() > 0) {
				// Inserting at projectPos shifts every later row down by the number of nav items.
				mProjectFormList.addAll(projectPos, citems);
			}
		}
		
	}

	@Override
	public int getItemCount() {
		if (mProjectFormList != null)
			return mProjectFormList.size();
		else
			return 0;
	}

	/**
	 * Positions past the end report false instead of throwing.
	 */
	public boolean isHeader(int pos) {
        if (mProjectFormList.size() > pos)
		    return mProjectFormList.get(pos).isHeader;
        else
        	return false;
	}
	
	public boolean isTopTitle (int pos) {
        if (mProjectFormList.size() > pos)
			return mProjectFormList.get(pos).isTopTitle;
		else 
			return false;
	}

	/**
	 * A divider follows only a form or nav row that is not the last in its project group; headers
	 * and the top-title holder never get one.
	 */
	public boolean isDrawDivider(RecyclerView.ViewHolder holder) {
		if (holder instanceof CellViewHolder) {
			CellViewHolder h = (CellViewHolder) holder;
			if (h.cellItemData.isHeader || h.cellItemData.isLastItemInGroup) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
		
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder,
			int position) {
		// The holder's class must match the row kind, which holds because getItemViewType and
		// onCreateViewHolder use the same flags.
		final CellItem d = mProjectFormList.get(position);
        if (d.isTopTitle == true) {
        	TopTitleViewHolder topViewHolder = (TopTitleViewHolder) holder;
        	FormListTitleView form_list_title = topViewHolder.formListTitleView;
        	form_list_title.setTitle(title);
            form_list_title.refreshView(context, false);
        } else {
			final CellViewHolder myHolder = (CellViewHolder) holder;
			myHolder.cellItemData = d;
	
			View view = holder.itemView;
	
			// Header rows clear the background and restyle the divider line; the cast to
			// LinearLayout LayoutParams requires the line's parent in the header layout to be a
			// LinearLayout.
			if (d.isHeader) {
				view.setBackgroundResource(0);
				myHolder.formName.setText(d.projectName);
				myHolder.formName.setTextColor(projectTextColor);
				TextView lineView = (TextView) view.findViewById(R.id.line);
				LayoutParams params  = (LayoutParams) lineView.getLayoutParams();
				params.height = projectDividerHeight;
				lineView.setLayoutParams(params);
				lineView.setBackgroundColor(projectDividerColor);
	
			} else {
				// StateListDrawable uses the first state set that matches, so the pressed entry
				// must be added before the empty set, which matches every state.
				StateListDrawable drawable = new StateListDrawable();
				
				if (isFrameView == false) {	
					drawable
							.addState(
									new int[] { android.R.attr.state_pressed },
									new ColorDrawable(
											context
													.getResources()
													.getColor(
															R.color.shading_button_pressed_color)));
					drawable.addState(new int[] {}, new ColorDrawable(Color.TRANSPARENT));
				} else {
				    // Border width of 4dp converted to pixels for the current density; both frame
				    // shapes draw with it.
				    final float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
				    final Shape normalShape = new Shape() {
				    	
					    @Override
					    public void draw(Canvas canvas, Paint paint) {
					        // Both shapes fill first and then stroke the same rectangle, so the
					        // border is drawn over the fill; the normal state's fill is transparent.
					        paint.setStrokeWidth(0);
							paint.setStyle(Style.FILL);
							paint.setColor(Color.TRANSPARENT);
							canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
							paint.setStyle(Style.STROKE);
							paint.setStrokeWidth(stroke);
							paint.setColor(context.getResources().getColor(R.color.form_list_frame_item_border));
							canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
					    }
					    
					};
					
					Shape pressedShape = new Shape() {
						    
							@Override
						    public void draw(Canvas canvas, Paint paint) {
						        paint.setStrokeWidth(0);
								paint.setStyle(Style.FILL);
								paint.setColor(context.getResources().getColor(R.color.shading_button_pressed_color));
								canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
								paint.setStyle(Style.STROKE);
								paint.setStrokeWidth(stroke);
								paint.setColor(context.getResources().getColor(R.color.form_list_frame_item_border));
								canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
						    }
						};
					
					drawable
							.addState(
									new int[] { android.R.attr.state_pressed },
									new ShapeDrawable(pressedShape));
	
					drawable.addState(new int[] {}, new ShapeDrawable(normalShape));
				}
				

				// A new background drawable is built on every bind, so recycled views never keep
				// another row's pressed state.
				view.setBackgroundDrawable(drawable);
				
				TextView vF = myHolder.formName;
				// Every layout except form_grid_cell_2 gets the fixed text height computed once by
				// setTextViewHeight.
				if (cellLayoutRes != R.layout.form_grid_cell_2)
					setTextViewHeight(vF, context);
				if (d instanceof NavBarCellItem) {
					
					NavBarCellItem navBar = (NavBarCellItem) d;
					Log.i(logTag, "onBindViewHolder " + navBar.button.getCaption());
					vF.setText(navBar.button.getCaption());
					setViewImageByNavButton(myHolder.formThumbnail, navBar.button);
				} else {
					vF.setText(d.formName);					
					// The plain form name is set first so its text can be passed as the default to
					// getFormIconText, which may replace it.
					vF.setText(CustomLayoutUtils.getInstance().getFormIconText(context, d.formKey, vF.getText().toString()));
					setViewImage(myHolder.formThumbnail, d.filePath, d.formKey);
				}
	
				vF.setTextColor(CustomLayoutUtils.getInstance().getFormListTextColor(context));
				// A new listener is set on each bind and captures this row's item, so a click
				// always acts on the row most recently bound to the view.
				holder.itemView.setOnClickListener(new OnClickListener() {
	
					@Override
					public void onClick(View v) {
						// Connect to the db and get the information from the all
						// fields of the form selected from the grid view
						String formFilePath = d.filePath;
						String formPathName = d.formKey;
						String p_id = d.projectID;
						String p_name = d.projectName;
						String f_id = d.formID;
						String f_name = d.formName;
						
						// Expired forms show an alert and stop here, before the selection is
						// remembered or anything is opened.
						if (CommonUtils.getInstance().isExpiredForm(context, formPathName)) {
							String s = context.getResources().getString(R.string.demo_paid_expired);
							showAlertMessage(s);
							return;
						}
						
						// Nav rows are not saved as the last selection; only real forms are.
						if (!(d instanceof NavBarCellItem))
							rememberSelection(p_id, f_id);
		
						// When the account check passes and the form key equals the form id, the
						// row acts as a shortcut: the saved-forms key opens the saved forms list,
						// any other key opens the report, and both require a
						// TabletProjectFormChooserList context.
						if (CommonUtils.getInstance().isBayadaAccount(
								context)
								&& formPathName.equals(f_id)) {
							if (formPathName
									.equals(context
											.getResources()
											.getString(
													(R.string.bayada_saved_forms_key))) && context instanceof TabletProjectFormChooserList) {
								((TabletProjectFormChooserList) context).showBayadaSavedForms();
							} else if ( context instanceof TabletProjectFormChooserList ) {
								((TabletProjectFormChooserList) context).showBayadaReport();
							}
							
						} else if (CommonUtils.getInstance()
								.isBayadaAccount(context)
								&& !(d instanceof NavBarCellItem)) {
							// search for saved form
							FileDbAdapter fda = new FileDbAdapter(context);
							// Saved files for this project and form are queried oldest first; if
							// any exist the popup is offered for the _id read from the cursor
							// instead of opening a blank form.
							fda.open();
							Cursor fc = fda.fetchBayadaFilesByProjectForm(
									"createdate ASC",
									p_id, f_id, formPathName);
							try {
								if (fc.getCount() > 0) {
									String id = fc.getString(fc
											.getColumnIndex("_id"));
									showPopupForSavedForm(Long.parseLong(id));
								} else {
		
									String formEntryIntent = CommonUtils.getInstance().getFormEntryIntent((Activity) context);
									Intent intent = new Intent(formEntryIntent);
									intent.putExtra("formpath",
											formFilePath);
									intent.putExtra(
											"project_id", p_id);
									intent.putExtra(
											"project_name",
											p_name);
									intent.putExtra(
											"form_id", f_id);
									intent.putExtra(
											"form_name",
											f_name);
									intent.putExtra(
											"form_key",
											formPathName);
									context.startActivity(intent);
								}
							} finally {
					            try {
					                if ( fc != null && !fc.isClosed() ) {
					                    fc.close();
					                }
					            } finally {
									fda.close();
					            }
							}
												
	
						} else {
							// Nav rows delegate the click to the button's own listener when it has
							// one; otherwise the click does nothing.
							if (d instanceof NavBarCellItem) {
								NavBarButton b = ((NavBarCellItem) d).button;
								Log.i(logTag, "onClick " + b.getCaption());
								if (b.getOnClickListener() != null) {
									b.getOnClickListener().onClick(b);
								}
							} else {
								String formEntryIntent = CommonUtils.getInstance().getFormEntryIntent((Activity) context);
								Intent intent = new Intent(formEntryIntent);
								intent.putExtra("formpath",
										formFilePath);
								intent.putExtra("project_id", p_id);
								intent.putExtra(
										"project_name", p_name);
								intent.putExtra("form_id", f_id);
								intent.putExtra("form_name",
										f_name);
								intent.putExtra("form_key",
										formPathName);
								
								
								// With update-before-open enabled and allowed, the intent is
								// stashed, a blocking dialog shown and one form downloaded; the
								// form is then opened by onPostExecute or by the Cancel button.
								if (MobileSettings.isCheckForUpdatesBeforeOpeningForm(context) &&
								MobileSettings.canCheckForUpdates(context)) {
									
									openFormIntent = intent;
									showUpdateFormProgressDialog();		
									
									// Argument layout handed to
									// FormSynchronizerTask.downloadOneForm: index 1 to 5 hold
									// project id, project name, form id, form name and form key;
									// the first and last slots are empty.
									String[] downloadFormInfo = new String[] {
											"",
											p_id,
											p_name,
											f_id,
											f_name,
											formPathName,
											""
									};
									
									DownloadTask downloadTask = new DownloadTask();
									downloadTask.execute(downloadFormInfo);
									
								}else {
									context.startActivity(intent);
								}
								
							}
						}
							
					}
				});
			}
        }
		
	}
	
	/**
	 * Shows a message with a single Close button that only dismisses the dialog.
	 */
	private void showAlertMessage(String s) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();					
		alertDialog.setButton(context.getResources().getString(R.string.close),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.setMessage(s);
		alertDialog.show();
	}

	/**
	 * The top-title flag is checked before the header flag, so a top-title row always gets its own
	 * holder.
	 */
	@Override
	public int getItemViewType(int position) {
		if (isTopTitle(position) == true) {
			return ITEM_VIEW_TYPE_TOP_TITLE;
		}
		return isHeader(position) ? ITEM_VIEW_TYPE_HEADER : ITEM_VIEW_TYPE_ITEM;
	}
	
	/**
	 * Finds the row matching the holder's bound project and form ids, or -1; the holder is cast
	 * only once a form row is reached, so it must be a bound CellViewHolder in that case.
	 */
	public int getPos(RecyclerView.ViewHolder holder) {
		if (mProjectFormList != null) {
			for(int i = 0; i < mProjectFormList.size(); i++) {
				if (mProjectFormList.get(i) != null && !mProjectFormList.get(i).isHeader && !mProjectFormList.get(i).isTopTitle) {
					CellViewHolder myHolder = (CellViewHolder) holder;
					if (mProjectFormList.get(i).projectID.equals(myHolder.cellItemData.projectID) && 
							mProjectFormList.get(i).formID.equals(myHolder.cellItemData.formID)) {
						return i;
					}
				}
			}
		}
		return -1;
		
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// Header rows always use form_grid_header_cell, while form and nav rows use the layout
		// passed to the constructor.
		if (viewType == ITEM_VIEW_TYPE_HEADER) {
			View view;
            view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.form_grid_header_cell, parent, false);
			return new CellViewHolder(view);
		} else if (viewType == ITEM_VIEW_TYPE_TOP_TITLE) {
		    return new TopTitleViewHolder(new FormListTitleView(context));
		}
		else {

			View view = LayoutInflater.from(parent.getContext()).inflate(
					cellLayoutRes, parent, false);
			return new CellViewHolder(view);
		}

	}

	/**
	 * Gets all forms for a specific project.
	 * 
	 * @param c
	 *            Context that called this function.
	 * @param projectID
	 *            id of the project.
	 * @param projectName
	 *            name of the project
	 */
	private void addFormsToList(Context c, String projectID, String projectName) {
		// The header row is added even when the project has no forms, giving a header with no
		// items after it.
		if (this.isShowHeader == true) {
			CellItem projectHeader = new CellItem();
			projectHeader.isHeader = true;
			projectHeader.projectName = projectName;
			mProjectFormList.add(projectHeader);
		}

		FileDbAdapter fda = new FileDbAdapter(c);
		fda.openReadOnly();
		Cursor formCursor = fda.fetchFormByProject(projectID);
		
		if (formCursor != null) {
			// On an empty cursor moveToFirst leaves it after the last row, so the loop adds
			// nothing.
			formCursor.moveToFirst();
			while (!formCursor.isAfterLast()) {
				CellItem f = new CellItem();
				f.isHeader = false;
				f.projectID = formCursor
						.getString(formCursor
								.getColumnIndex("project_id"));
				f.projectName = formCursor.getString(formCursor
						.getColumnIndex("project_name"));
				f.formName = formCursor.getString(formCursor
						.getColumnIndex("form_name"));
				f.formKey = formCursor.getString(formCursor
						.getColumnIndex("form_key"));
				f.formID = formCursor.getString(formCursor
						.getColumnIndex("form_id"));
				f.filePath = formCursor.getString(formCursor
						.getColumnIndex("path"));

				// The last form of each project is flagged so isDrawDivider leaves out the divider
				// before the next header.
				if (formCursor.isLast()) {
					f.isLastItemInGroup = true;
				}
				mProjectFormList.add(f);
				Log.i (logTag, "addFormsToList " + f);
				formCursor.moveToNext();
			}
		}
        // The form cursor is closed first and the read-only database is closed in finally even if
        // that close throws.
        try {
            if ( formCursor != null && !formCursor.isClosed() ) {
            	formCursor.close();
            }
        } finally {
        	fda.closeReadOnly();
        }
	}

	/**
	 * Creates a list of all projects.
	 * 
	 * @param projectCursor
	 *            Cursor holding all the rows.
	 */
	private void cursorToProjectList(Cursor projectCursor) {
		// Rebuilds the project list from scratch; a null cursor yields an empty list. The cursor
		// is read but not closed here, so the caller still owns it.
		mProjects = new ArrayList<Project>();
		if (projectCursor != null) {
			projectCursor.moveToFirst();
			while (!projectCursor.isAfterLast()) {
				Project p = new Project();
				p.projectID = projectCursor
						.getString(projectCursor
								.getColumnIndex("project_id"));
				p.projectName = projectCursor
						.getString(projectCursor
								.getColumnIndex("project_name"));
				mProjects.add(p);
				projectCursor.moveToNext();
			}
		}
	}

	/**
	 * Writes the drawable resource once to BRANDING_PATH as <id>.png and reuses that file later;
	 * if decoding or writing fails the error is printed and the URI of the path is still returned.
	 */
	public Uri getUriToDrawable(Context context,

	int drawableId) {

		Uri imageUri = null;

		File f = new File(GlobalConstants.BRANDING_PATH + drawableId + ".png");

		Log.i(logTag, "getUriToDrawable file:" + f.getAbsolutePath() + ", existed: " + f.exists());
		if (!f.exists()) {

			try {
				Bitmap b = BitmapFactory.decodeResource(context.getResources(),

				drawableId);

				FileOutputStream fos = new FileOutputStream(f);

				b.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fos.flush();

				fos.close();
				b.recycle();

			} catch (FileNotFoundException e) {

				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();

			}
		}
		imageUri = Uri.fromFile(f);
			
		Log.i(logTag, "getUriToDrawable " + imageUri.getPath());		

		return imageUri;

	}
	
	/**
	 * Picks the image in this order: the custom bitmap for the button's bitmap name, else the
	 * button background when no custom URI exists; then the icon resource copied to disk; else the
	 * button background.
	 */
	public void setViewImageByNavButton(ImageView formThumbnail, NavBarButton button) {
		try {
			
			if (button.getBitmapName() != null) {
				Uri imageUri = CustomLayoutUtils.getInstance().getCustomBitmapUri(context, button.getBitmapName());
				if (imageUri != null) {
					if (isFrameView == true) {
						int numCols = context.getResources().getInteger(R.integer.gridview_num_column);
						DisplayMetrics dm = context.getResources().getDisplayMetrics();
						float screenWidth = dm.widthPixels;
						int marginLR = (int) (context.getResources().getDimension(R.dimen.form_grid_margin) * 2);
						// Example: a 1080px wide screen, 3 columns, an 8px margin (marginLR 16)
						// and density 2 (4dp is 8px) give 360 - 16 - 16 = 328; the thumbnail
						// becomes 312 wide and 328 high.
						int cellWidth = (int) (screenWidth / numCols - marginLR - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm) * 2);
						Log.i(logTag, "setViewImageByNavButton: " 
								+ " screen width:" + screenWidth + ", cellW:" + cellWidth + ", colNum:" + numCols + ", marginLR:" + marginLR);
						
						formThumbnail.getLayoutParams().width = cellWidth - marginLR;
						formThumbnail.getLayoutParams().height =  cellWidth;
					}
                	BitmapDrawable d = new BitmapDrawable(context.getResources(), imageUri.getPath());
					String formKey = button.getBitmapName();
					// A color entry named <bitmap name>_color, when present, tints the icon with
					// SRC_ATOP, so only the icon's opaque pixels take the color.
					if (CustomLayoutUtils.getInstance().hasCustomColor(context, formKey + "_color")) {
						int color = CustomLayoutUtils.getInstance().getCustomColor(context, formKey + "_color", R.drawable.white);
				        d.clearColorFilter();
				        d.setColorFilter(color, Mode.SRC_ATOP);	
					}
					formThumbnail.setImageDrawable(d);
				} else {
					formThumbnail.setBackgroundDrawable(button.getBackground());
				}
			} else if (button.getIconResId() != 0) {
				setImageBitmapByUri (formThumbnail, getUriToDrawable(context, button.getIconResId()));
			} else {
				formThumbnail.setBackgroundDrawable(button.getBackground());
			}
		} catch (OutOfMemoryError e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();

		}
	}
	
	/**
	 * Loads through the shared cache; the target size passed is the computed frame width in frame
	 * view and the existing layout height otherwise.
	 */
	void setImageBitmapByUri (ImageView formThumbnail, Uri uri) {
		if (isFrameView == true) {
			int numCols = context.getResources().getInteger(R.integer.gridview_num_column);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float screenWidth = dm.widthPixels;
			
			int marginLR = (int) (context.getResources().getDimension(R.dimen.form_grid_margin) * 2);				
			int cellWidth = (int) (screenWidth / numCols - marginLR - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm) * 2);
			Log.i(logTag, "setImageBitmapByUri: " 
					+ " screen width:" + screenWidth + ", cellW:" + cellWidth + ", colNum:" + numCols + ", marginLR:" + marginLR);
			formThumbnail.getLayoutParams().width = cellWidth - marginLR;
			formThumbnail.getLayoutParams().height =  cellWidth;
			formThumbnail.setImageBitmap(BitmapCachedUtils.getInstance()
					.loadBitmap(
						context,
						mMemoryCache,
						uri,
						formThumbnail.getLayoutParams().width));
		} else {
			formThumbnail.setImageBitmap(BitmapCachedUtils.getInstance()
				.loadBitmap(
					context,
					mMemoryCache,
					uri,
					formThumbnail.getLayoutParams().height));
		}
	}

	/**
	 * 
	 * @param formThumbnail
	 *            form image thumbnail used to set a picture.
	 * @param formFilePath
	 *            Path of the form file, used to find its thumbnail.
	 * @param formKey
	 *            Key of the form, used to look up a custom icon.
	 */
	public void setViewImage(ImageView formThumbnail, String formFilePath,
			String formKey) {

		try {
			Log.i("ProjectFormChooserAdapter", "setViewImage ");
			String s = formFilePath.substring(formFilePath.lastIndexOf("/")+1, formFilePath.lastIndexOf(".") + 1 - 1);
			String absolutePath = GlobalConstants.FORM_THUMBNAIL_PATH + s + ".jpg";
			File f = new File(absolutePath);

			// Order of sources: custom icon (tinted when a color is set), then the saved thumbnail
			// file, then the default drawable.
			Uri imageUri = CustomLayoutUtils.getInstance().getFormIconUri(context, formKey);
			if (imageUri != null) {
				if (CustomLayoutUtils.getInstance().hasFormIconColor(context, formKey) == true) {
				
					BitmapDrawable d = new BitmapDrawable(context.getResources(), imageUri.getPath());
					int color = CustomLayoutUtils.getInstance().getFormIconColor(context, formKey);
			        d.clearColorFilter();
			        d.setColorFilter(color, Mode.SRC_ATOP);
			        formThumbnail.setImageDrawable(d);
				} else {
					setImageBitmapByUri(formThumbnail, imageUri);
				}
				
			} else if (f.exists()) {

				formThumbnail.setImageURI(Uri.parse(absolutePath));
                
			} else {
				formThumbnail.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.form_thumbnail_background5));
			}

		} catch (OutOfMemoryError e) {

			e.printStackTrace();

		} catch (Exception e) {

			e.printStackTrace();

		}

	}
	
    /**
     * Uses the FirstStartPress preferences in private mode: clears the firststart flag and records
     * the last selected project and form ids, writing them synchronously with commit.
     */
    private void rememberSelection(String p_id, String f_id) {
    	SharedPreferences prefs = context.getSharedPreferences("FirstStartPress", 0);
		Editor editor = prefs.edit();
		boolean firststart = prefs.getBoolean("firststart",true);	
		if(firststart==true){
			editor.putBoolean("firststart",false);
		}
		editor.putString("lastSelectedProject", p_id);
		editor.putString("lastSelectedForm", f_id);
	    editor.commit();
    }
    
	/**
	 * The popup's t2 view opens the saved form; the negative button and touches outside the dialog
	 * just close it.
	 */
	public void showPopupForSavedForm(long id) {

		Log.i("", "showPopupForSavedForm");

		final long _id = id;
		
		LayoutInflater factory = LayoutInflater.from(context);

		final View textEntryView = factory.inflate(R.layout.bayada_savedform_popup, null);

		AlertDialog.Builder b = new AlertDialog.Builder(context);

		b.setNegativeButton(R.string.bayada_saved_forms_back, null).setCancelable(true).setView(textEntryView);
		
		
		final Dialog confirmDialog = b.create();

	    
	    
		((TextView)textEntryView.findViewById(R.id.t2)).setOnClickListener(new OnClickListener()
	    {
	        @Override
	        public void onClick(View v) {
	            // Open the saved form
	        	confirmDialog.dismiss();
	        	
	    		FileDbAdapter fda = new FileDbAdapter(context);
				fda.open();
				// Reloads the saved file row by id and opens form entry with its instance path and
				// _id, so the existing saved data is edited rather than a new form started.
				Cursor fc = fda.fetchFileById(_id);
				try {
					if (fc.getCount() > 0) {
						
						String instancePath = fc.getString(fc.getColumnIndex("path"));
						String formFilePath = getFormPathFromInstancePath(instancePath);
						String p_id = fc.getString(fc.getColumnIndex("project_id"));
						String p_name = fc.getString(fc.getColumnIndex("project_name"));
						String f_id = fc.getString(fc.getColumnIndex("form_id"));
						String f_name = fc.getString(fc.getColumnIndex("form_name"));
						String formPathName = fc.getString(fc.getColumnIndex("form_key"));
						String id = fc.getString(fc.getColumnIndex("_id"));
						
						String formEntryIntent = CommonUtils.getInstance().getFormEntryIntent((Activity) context);
						Intent intent = new Intent(formEntryIntent);

						intent.putExtra("formpath", formFilePath);
						intent.putExtra("instancepath", instancePath);
						intent.putExtra("project_id", p_id);
						intent.putExtra("project_name", p_name);
						intent.putExtra("form_id", f_id);
						intent.putExtra("form_name", f_name);
						intent.putExtra("form_key", formPathName);
						intent.putExtra("_id", id);

						context.startActivity(intent);						
					}
				} finally {
		            try {
		                if ( fc != null && !fc.isClosed() ) {
		                    fc.close();
		                }
		            } finally {
						fda.close();
		            }
				}
	        }
	    });
		
	    //Set canceled outside so killing of popup by outside touch
	    confirmDialog.setCanceledOnTouchOutside(true);
	    confirmDialog.show();
	}
	
	/**
	 * Swaps the last extension for xmlorg, for example /data/a.xml becomes /data/a.xmlorg; a path
	 * without a dot throws.
	 */
	private String getFormPathFromInstancePath(String instancePath) {
		String path = instancePath.substring(0, instancePath.lastIndexOf(".") + 1 - 1);
		return path + ".xmlorg";
	}
	
	/**
	 * Cached once per adapter from the first measurement; 0 means not yet measured.
	 */
	private int textViewHeight = 0;  
	private void setTextViewHeight(TextView t, Context c) {
		if (textViewHeight == 0) {
			int numLines = CustomLayoutUtils.getInstance().getFormIconTextNumberLine(c);
			String s = "A";
			// Builds one A per allowed line, for example 3 lines gives A\nA\nA; the text is only
			// for measuring and is replaced when the row is bound.
			for (int i = 1; i < numLines; i++) {
				s = s + "\nA";
			}
			t.setText(s);
			
			int measuredHeight = 0;
			// measure(0, 0) passes unspecified size specs, so the view reports its natural height
			// for that many lines.
			t.measure(0, 0);       //must call measure!
			measuredHeight = t.getMeasuredHeight();
			
			textViewHeight = measuredHeight;
			Log.i("doFormsSimpleCursorAdapter3", "setTextViewHeight:" + textViewHeight);
		}
	    t.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, textViewHeight));
	    
	}
    /**
     * The dialog cannot be dismissed by back or touch; its only way out is the Cancel button or
     * dismissal in onPostExecute.
     */
    private void showUpdateFormProgressDialog() {
	    mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(false);
 	   	DialogInterface.OnClickListener loadingButtonListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
              dialog.dismiss();
              Log.d("", "Cancel pressed");
              // Cancel opens the form at once without the update and sets cancelDownload so
              // onPostExecute does not open it a second time.
              context.startActivity(openFormIntent);
              cancelDownload = true;
              // the task may not have been created yet
              if (fSTask != null) {
                fSTask.bCancelLookup = true;
                fSTask.cancel(true);
              }
            }
          };
        mProgressDialog.setTitle(context.getString(R.string.update_form_data));
        mProgressDialog.setMessage(context.getString(R.string.please_wait));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(
            context.getString(R.string.cancel), loadingButtonListener);
        mProgressDialog.show();
    }
    
	/**
	 * This is set on cancel and reset in the cancelled download's onPostExecute, so that download
	 * opens no form and later downloads run again.
	 */
	private boolean cancelDownload = false;
	
    /**
     * Runs the single-form download off the main thread; onPostExecute then closes the dialog,
     * reports the result and opens the stashed form.
     */
    private class DownloadTask extends AsyncTask<String, Void, Boolean > {

      @Override
      protected Boolean doInBackground(String... args) {
    	
        // A cancel pressed before the worker starts skips the download entirely.
        if ( cancelDownload == true) {
            Log.d("", "Download canceled before starting");
          return false;
        }
 
        // A fresh synchronizer per run, published to fSTask so the Cancel button can reach it
        // while it works.
        fSTask = new FormSynchronizerTask();
        fSTask.setGlobalContext(context);
        return fSTask.downloadOneForm(args);
      }

      @Override
      protected void onPostExecute(Boolean result) {
          Log.d("", "onPostExecute cancelDownload:" + cancelDownload);
          String message;
          // The dialog is dismissed whether the download succeeded, failed or was cancelled.
          mProgressDialog.dismiss();
          if (cancelDownload == false) {
	    	  if (result) {
	    		  // Only a successful download records the last update-check time.
	    		  MobileSettings.saveLastTimeCheckForUpdates(context);
	    		  message = context.getString(R.string.update_form_before_use_success);
	    		  CommonUtils.getInstance().showCustomToast(context, message, Gravity.BOTTOM, 0, 100);
	    	  } else {
	    		  message = context.getString(R.string.update_form_before_use_failed);
	    		  CommonUtils.getInstance().showCustomToast(context, message, Gravity.BOTTOM, 0, 100);
	
	    	  }
	    	  // The form opens after both success and failure; only a cancelled run skips this,
	    	  // since Cancel already opened it.
	    	  context.startActivity(openFormIntent);
          }
          cancelDownload = false;
      }
	}
}
