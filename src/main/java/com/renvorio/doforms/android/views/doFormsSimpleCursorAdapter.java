/*
 * A list adapter that binds cursor rows of forms to item views, adding thumbnail images and
 * backgrounds and shortening long titles. Thumbnails are looked up as JPEG files under
 * FORM_THUMBNAIL_PATH, named after the base name of the form file. getView gives the row whose
 * form_id equals selectedFormId its own background, and otherwise picks one of two others
 * depending on whether a thumbnail file exists. Text width is judged against displayWidth, which
 * is one column's share of the screen width less 30 px, fixed at construction.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.raltalor.collect.android.logic.GlobalConstants;

public class doFormsSimpleCursorAdapter extends SimpleCursorAdapter {
	public doFormsSimpleCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		CustomLayoutUtils instCustomLayoutUtils =  CustomLayoutUtils.getInstance();
		int col = instCustomLayoutUtils.getFormListColumnCount(context);
		// context must be an Activity because of the cast. For example, a 1200 px display with 4
		// columns gives 1200/4 - 30 = 270. The width is read only once, so a later size change is
		// not reflected.
		displayWidth = ((Activity)context).getWindowManager().getDefaultDisplay().getWidth()/col - 30;
		mContext = context;
	}
	
	@Override
	public void setViewImage(ImageView v, String value) {
		// form thumbnail
		try {
			// The base name lies between the last '/' and the last '.', so "/x/forms/abc.xml"
			// gives "abc" and the path FORM_THUMBNAIL_PATH + "abc.jpg". A value with no '.' makes
			// substring throw; the catch below prints it and leaves the image as it was.
			String formThumbnailFileName = value.substring(
					value.lastIndexOf("/") + 1, value.lastIndexOf(".") + 1 - 1);
			StringBuilder thumbnailPath = new StringBuilder(
					GlobalConstants.FORM_THUMBNAIL_PATH).append(formThumbnailFileName).append(".jpg");

			File file = new File(thumbnailPath.toString());
			if (file.exists()) {
				v.setImageURI(Uri.parse(thumbnailPath.toString()));
			} else {
				// With no thumbnail file the image is cleared, so a reused row does not keep
				// another form's picture.
				v.setImageURI(null);

			}
		} 
		catch(OutOfMemoryError oome) {
			oome.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void setViewText(TextView v, String text) {
		// The text is measured with the view's own size and typeface. If it is wider than two
		// columns' worth, only the first three quarters of its characters are kept; for example,
		// 10 characters gives 10/4*3 = 6 plus "...".
		Paint textPaint = new Paint(); 
		textPaint.setTextSize(v.getTextSize()); 
		textPaint.setTypeface(v.getTypeface());		
		Rect bounds = new Rect(); 
		textPaint.getTextBounds(text, 0, text.length(), bounds); 
		if (bounds.width() > displayWidth*2) {
			int startIndex = 0;
			int endIndex = text.length()/4*3;
			text = text.substring(startIndex, endIndex) + "...";
		}
		v.setText(text);
	}
	
	/**
	 * Splits sorc into lines no wider than maxWidth, measured with a default Paint. Each time the
	 * text from start to i is too wide, start..i-1 becomes a line and the next line starts at i.
	 * After the loop, length holds the last index, so the final substring runs to the end of the
	 * string. null returns null.
	 */
	public String getTextWrap(String sorc, int maxWidth){
		if(sorc == null)
			return sorc;
		
		StringBuilder sb = new StringBuilder();
		Paint textPaint = new Paint(); 
		Rect bounds = new Rect(); 
		int length = sorc.length();
		int start = 0;
		for(int i = 0 ; i < sorc.length() ; i ++){
			textPaint.getTextBounds(sorc, start, i , bounds);
			if(bounds.width() > maxWidth){
				if(sb.length() > 0){
					sb.append("\n");
				}
				sb.append(sorc.substring(start, i));
				start = i;
			}
			length = i;
		}
		
		if(sb.length() > 0){
			sb.append("\n");
		}
		sb.append(sorc.substring(start, length + 1));
		return sb.toString();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView moves the cursor to position, so the column reads below come from this
		// row.
		View view = super.getView(position, convertView, parent);
		Cursor item = getCursor();
		String formId = item.getString(item.getColumnIndex("form_id"));
		ImageView bg = (ImageView)view.findViewById(R.id.form_thumbnail_background);
		// A null selectedFormId never equals a form_id, so in that case no row gets the selected
		// background.
		if(formId.equals(selectedFormId)) {
			bg.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background));
		} else {
			String formPath = item.getString(item.getColumnIndex("path"));
			if(formPath == null || formPath.equals("")) {
				bg.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background3));
			} else {
				// form thumbnail background
				int formPathDot = formPath.lastIndexOf(".") > formPath.lastIndexOf("/") ? formPath.lastIndexOf(".") : formPath.length();
				String formThumbnailFileName = formPath.substring(
						formPath.lastIndexOf("/") + 1, formPathDot);
				StringBuilder thumbnailPath = new StringBuilder(
						GlobalConstants.FORM_THUMBNAIL_PATH).append(formThumbnailFileName).append(".jpg");
				
				File file = new File(thumbnailPath.toString());
				if (file.exists()) {
					bg.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background2));
				} else {
					bg.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background3));
				}
			}
		}
		return view;
	}
	
	/**
	 * Set by the owner to highlight one row; it takes effect on the next getView call for that
	 * row.
	 */
	public String selectedFormId;
	Context mContext;
	int displayWidth;
}
