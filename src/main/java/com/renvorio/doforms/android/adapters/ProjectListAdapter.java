/*
 * Turns a cursor of projects into a navigation list. The first row is a synthetic all-projects
 * entry, optionally followed by the main project under an all-forms label, then the remaining
 * projects in cursor order. Rows display project names while getItem hands back project ids, and
 * the row whose id matches the selected id gets a blue border. Nested helpers describe a point and
 * a filled rectangle shape with blue edges inset by a 1.5 dp stroke.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class ProjectListAdapter extends ArrayAdapter<String> {
	/**
	 * Id of the synthetic first row, which lets callers tell it apart from real project ids.
	 */
	public static final String ALL_PROJECTS = "ALL_PROJECTS";
	private List<Project> mProjects;
	private String selectedProjectId;
	/**
	 * Assigned only by the cursor constructor; the shape's draw method reads it for display
	 * metrics.
	 */
	private Context context;

	public ProjectListAdapter(Context context, int resource) {
		// This constructor leaves mProjects null, so the count is zero and getItem returns an
		// empty string.
		super(context, resource);
	}

	public ProjectListAdapter(Context context, Cursor cursor, boolean firstMain) {
		super(context, android.R.layout.simple_list_item_1);
		this.context = context;
		mProjects = new ArrayList<ProjectListAdapter.Project>();
		Project one = new Project();
		one.projectID = ALL_PROJECTS;
		one.projectName = context.getResources().getString(
				R.string.nav_bar_all_projects);
		mProjects.add(one);
		if (cursor != null) {

			// Example: cursor rows A, Main and B, where Main matches the main-project string, give
			// All projects, then Main's id labelled all forms, then A and B. Only the first row
			// with the main name is added, and the second pass drops every row with that name.
			if (firstMain) {
				// display main first
				String mainProject = context.getResources().getString(
						R.string.nav_bar_main_project);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String projectName = cursor.getString(cursor
							.getColumnIndex("project_name"));
					if (mainProject.equals(projectName)) {
						Project fem = new Project();
						fem.projectID = cursor.getString(cursor
								.getColumnIndex("project_id"));
						fem.projectName = context.getResources().getString(
								R.string.nav_bar_all_forms);
						mProjects.add(fem);
						break;
					}
					cursor.moveToNext();
				}

				// Rewinds because the first pass stopped at the main row or ran past the end.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String projectName = cursor.getString(cursor
							.getColumnIndex("project_name"));
					if (!mainProject.equals(projectName)) {
						Project project = new Project();
						project.projectID = cursor.getString(cursor
								.getColumnIndex("project_id"));
						project.projectName = projectName;
						mProjects.add(project);
					}
					cursor.moveToNext();
				}

			} else {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					Project project = new Project();
					project.projectID = cursor.getString(cursor
							.getColumnIndex("project_id"));
					project.projectName = cursor.getString(cursor
							.getColumnIndex("project_name"));
					mProjects.add(project);
					cursor.moveToNext();
				}
			}
		}
	}

	@Override
	public int getCount() {
		if (mProjects != null) {
			return mProjects.size();
		} else {
			return 0;
		}
	}

	@Override
	public int getPosition(String item) {
		return super.getPosition(item);
	}

	@Override
	public String getItem(int position) {
		// Returns the project id, not the display name.
		if (mProjects != null) {
			Project project = mProjects.get(position);
			return project.projectID;
		} else {
			return "";
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		Project project = mProjects.get(position);
		TextView tv = (TextView) convertView.findViewById(android.R.id.text1);
		String id = "";
		if (project != null) {
			tv.setText(project.projectName);
			id = project.projectID;
		}
		// Resource 0 clears the background, which a recycled row needs when it last showed the
		// selected project. With no selection set, equals on null is false and no row is
		// highlighted.
		tv.setBackgroundResource((id.equals(selectedProjectId)) ? R.drawable.border_blue_solid
				: 0);
		return convertView;
	}

	/**
	 * Returns the project id stored by setSelectedProjectId.
	 */
	public String getSelectedFormId() {
		return selectedProjectId;
	}

	public void setSelectedProjectId(String selectedProjectId) {
		this.selectedProjectId = selectedProjectId;
	}

	/**
	 * One row: the id returned by getItem and the name shown in the row.
	 */
	private class Project {
		String projectID;
		String projectName;
	}

	public class Point {
		float x, y;
		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public String toString() {
			return "x: " + x + ", y:" + y;
		}
	}

	private class BlueRectangleShape extends Shape {
		float stroke;
		private static final String TAG = "BlueRectangleShape";
		Point topLeft, topRight, bottomRight, bottomLeft; 
		int mColor = Color.YELLOW;
		public BlueRectangleShape(int color) {
			this.mColor = color;
			
		}
		/**
		 * The stroke is recomputed from 1.5 dp on every call; on a density-2 screen it is 3.0
		 * pixels. Nothing is drawn until the shape has a positive width. The interior is filled
		 * with mColor along the corner path, then the four edges are stroked in blue.
		 */
		@Override
		public void draw(Canvas canvas, Paint paint) {
			stroke = TypedValue.applyDimension(
			        TypedValue.COMPLEX_UNIT_DIP, 1.5f,
			        context.getResources().getDisplayMetrics());
			Log.i(TAG,"draw "+ "stroke:" + stroke);
			int width = (int)super.getWidth();
			int height =(int) super.getHeight();
			
			if(width>0){
				init(width, height);
				paint.setColor(mColor);
				Path path = new Path();
				
				path.moveTo(topLeft.x, topLeft.y);
				path.lineTo(topRight.x, topRight.y);
				path.lineTo(bottomRight.x, bottomRight.y);
				path.lineTo(bottomLeft.x, bottomLeft.y);
				canvas.drawPath(path, paint);
				paint.setColor(Color.BLUE);
				paint.setStrokeWidth(stroke);
				canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, paint);
				canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, paint);
				canvas.drawLine(bottomRight.x, bottomRight.y,bottomLeft.x, bottomLeft.y, paint);
				
				canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, paint);
				canvas.restore();
			}
			

		}
		
		/**
		 * Corners span the full width but are inset top and bottom by the stroke truncated to
		 * whole pixels. With a stroke of 3.0 and a height of 40, the top edge sits at y 3 and the
		 * bottom edge at y 37.
		 */
		protected void init(int width, int height) {

            int strokeInt = (int)stroke;
            topLeft = new Point(0, 0 + strokeInt);
            topRight = new Point(width, 0 + strokeInt);
            bottomRight = new Point(width, height - strokeInt);
            bottomLeft = new Point(0, height - strokeInt);

        }
	}
}
