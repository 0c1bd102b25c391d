/*
 * Binds form rows from a cursor into list items, replacing each row's text with the label
 * CustomLayoutUtils gives for the row's form_key and picking its image from a configured icon, a
 * thumbnail file or a default drawable. SimpleCursorAdapter's getView binds the row and calls
 * setViewImage for image columns while the cursor sits on that row, which is why both methods can
 * read form_key from getCursor(). Icon bitmaps go through one LRU cache held in a static field
 * shared by every instance; the first constructor creates it, and cleanup() empties and drops it
 * so the next constructor builds a fresh one. The inner shape class draws a filled rectangle with
 * a blue border on a canvas.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.BitmapCachedUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.raltalor.collect.android.logic.GlobalConstants;

public class doFormsSimpleCursorAdapter2
  extends SimpleCursorAdapter
{
  private static final String TAG = "doFormsSimpleCursorAdapter2";
  Context mContext;
  
  /**
   * Shared by all instances of this adapter; null until the first constructor runs, and null again
   * after cleanup().
   */
  private static LruCache<String, Bitmap> mMemoryCache;
  public String selectedFormId;
  
  public doFormsSimpleCursorAdapter2(Context context, int layout, Cursor c, 
		  String[] from, int[] to)
  {
    super(context, layout, c, from, to);
    
    if (mMemoryCache == null)
    {
    	mMemoryCache = BitmapCachedUtils.getInstance().init();
    }
    mContext = context;
  }
  
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // super.getView moves the cursor to position and binds the row, so the cursor read below
    // belongs to this row, and text1 already holds the bound column text that is passed in to be
    // transformed.
    View viewCurrent = super.getView(position, convertView, parent);
	Cursor cursor = getCursor();
	String formKey = cursor.getString(cursor.getColumnIndex("form_key"));

    final TextView txtView = (TextView) viewCurrent.findViewById(android.R.id.text1);
    
    txtView.setText(CustomLayoutUtils.getInstance().getFormIconText(mContext, formKey, txtView.getText().toString()));
    txtView.setTextColor(CustomLayoutUtils.getInstance().getFormListTextColor(mContext));
    
    // Resource id 0 removes any background from the row view, including one left on a recycled
    // convertView.
    viewCurrent.setBackgroundResource(0);
    
    return viewCurrent;
  }

  
  //Shows the form icon if one is set, else the form thumbnail, else a default image
  @Override
  public void setViewImage(final ImageView layout, String value)
  {
	try
	{
	    // Takes the name between the last '/' and the last '.', e.g. "/forms/inspection.xml" gives
	    // "inspection"; a value with no '.' after its last '/' makes substring throw, and the
	    // catch below leaves the image as it was.
	    String fileName = value.substring(value.lastIndexOf("/") + 1, value.lastIndexOf("."));
	    
	    String strThumbnailPath = GlobalConstants.FORM_THUMBNAIL_PATH + fileName + ".jpg";
	    File tpath = new File(strThumbnailPath);
	    
	    Cursor cursor = getCursor();
	    String formKey = cursor.getString(cursor.getColumnIndex("form_key"));
	    
	    // A configured icon wins; it is decoded through the shared cache and sized by the
	    // ImageView's layout-params height.
	    Uri uri = CustomLayoutUtils.getInstance().getFormIconUri(mContext, formKey);
	    if (uri != null)
	    {
	    	layout.setImageBitmap(BitmapCachedUtils.getInstance().loadBitmap(mContext, mMemoryCache, uri, layout.getLayoutParams().height));
	    }
	    else
	    {
	    	// Without an icon, the thumbnail file is shown if it exists on disk; otherwise the
	    	// default drawable is shown.
	    	if (tpath.exists())
	    	   layout.setImageURI(Uri.parse(strThumbnailPath));
	    	else
	    	{
	    		layout.setImageDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background5));
	    		Log.i(TAG, "setViewImage: EMPTY path");
	    	}
	    		
	    }
		
	}
	catch(OutOfMemoryError oom)
	{
		// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; either
		// failure only prints the trace, and the ImageView keeps its previous image.
		oom.printStackTrace();
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
  }
  
  //Helper class to define a Point
  public class Point 
  {
    /**
     * Canvas pixel coordinates of a shape corner; the class is non-static, so each instance needs
     * an enclosing adapter.
     */
    float x;
    float y;
    
    public Point(float x, float y)
    {
      this.x = x;
      this.y = y;
    }
    
    public String toString()
    {
      return "x: " + x + ", y:" + y;
    }
  }
  
  //Helper class to create our custom shape
  private class BlueRectangleShape extends Shape
  {
    private static final String TAG = "BlueRectangleShape";
    
    Point topLeft;
    Point topRight;
    Point bottomLeft;
    Point bottomRight;
    /**
     * Border width in pixels, recomputed at the start of each draw() before init() reads it for
     * the inset.
     */
    float stroke;
    
    /**
     * Fill color: yellow unless the int constructor sets another.
     */
    int mColor = Color.YELLOW;
    
    public BlueRectangleShape() {}
    
    public BlueRectangleShape(int color )
    {
        mColor = color;
    }
    
    public void draw(Canvas canvas, Paint paint)
    {
      //Defines stroke (or border) thickness as 1.5dp
      stroke = TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP, 1.5f, mContext.getResources().getDisplayMetrics());
      
      // The 1.5dp value scales with screen density: at density 2.0 it is 3.0px, which init()
      // truncates to a 3px inset.
      Log.i(TAG, "draw stroke:" + stroke);
      
      int mWidth = (int) getWidth();
      int mHeight = (int) getHeight();
      // A zero width, as on a shape that has not been resized yet, draws nothing.
      if (mWidth > 0)
      {

        init(mWidth, mHeight);
        
        //draws the filled background
        
        paint.setColor(mColor);
        // The closed four-corner path is filled in mColor with the paint's current style; the blue
        // lines below then stroke the same corners at the stroke width.
        Path path = new Path();
          path.moveTo(topLeft.x, topLeft.y);
          path.lineTo(topRight.x, topRight.y);
          path.lineTo(bottomRight.x, bottomRight.y);
          path.lineTo(bottomLeft.x, bottomLeft.y);
        canvas.drawPath(path, paint);
        
        //draw "border"
        paint.setColor(Color.BLUE);
        paint.setStrokeWidth(stroke);
        canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, paint);
        canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, paint);
        canvas.drawLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, paint);
        canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, paint);
                     
        
        
        canvas.restore();
      }
    }

    /**
     * Corners span the full width but are inset vertically by the truncated stroke, e.g. width
     * 100, height 50 and stroke 3.0 give a top edge at y=3 and a bottom edge at y=47.
     */
    protected void init(int width, int height) 
    {
      int gap = (int) stroke;
      topLeft = new Point(0, 0 + gap);
      topRight = new Point(width, 0 + gap);
      bottomRight = new Point(width, height - gap);
      bottomLeft = new Point(0, height - gap);
      
    }
  }
  
  /**
   * Evicts every cached bitmap and clears the static reference, so the next constructor creates a
   * new cache.
   */
  public static void cleanup()
  {
	  if (mMemoryCache != null)
	  {
		  mMemoryCache.evictAll();
		  mMemoryCache = null;
	  }
  }

}
