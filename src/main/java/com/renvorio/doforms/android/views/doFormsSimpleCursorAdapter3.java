/*
 * Binds form rows from a cursor into grid cells: it fixes each label to a set number of text
 * lines, shortens labels that measure wider than two cell widths, and picks each cell's image from
 * a configured icon, a thumbnail file or a default drawable. The constructor derives the cell
 * width from the display width and the configured column count, and it requires an Activity
 * context. SimpleCursorAdapter's binding calls setViewText and setViewImage for each column while
 * the cursor is on that row, so both read form_key from getCursor(). Bitmaps and the measured
 * label height are held in static fields shared by every instance; cleanup() drops only the bitmap
 * cache.
 */
package com.renvorio.doforms.android.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.renvorio.doforms.android.utilities.BitmapCachedUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;

import org.raltalor.collect.android.logic.GlobalConstants;

public class doFormsSimpleCursorAdapter3
  extends SimpleCursorAdapter
{
  private final String TAG = "doFormsSimpleCursorAdapter3";
  Context mContext;
  
  private static LruCache<String, Bitmap> mMemoryCache;
  /**
   * Label height in pixels, measured once by setTextViewHeight and then reused by all instances; 0
   * means it has not been measured yet.
   */
  public static int textViewHeight = 0;
  public String selectedFormId;
  /**
   * Approximate cell width in pixels, used as the limit when shortening labels.
   */
  int displayWidth;
  
  public doFormsSimpleCursorAdapter3(Context context, int layout, Cursor c, 
		  String[] from, int[] to)
  {
    super(context, layout, c, from, to);
    
    if (mMemoryCache == null)
    {
    	mMemoryCache = BitmapCachedUtils.getInstance().init();
    }
    
    int column = CustomLayoutUtils.getInstance().getFormListColumnCount(context);
    // The screen width is split across the columns, minus 30, e.g. 1200px with 3 columns gives
    // 1200/3 - 30 = 370; the cast means the context must be an Activity.
    displayWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / column - 30; 
    
    mContext = context;
    
    // Read only for the log line below.
    int formListWidth = (int)context.getResources().getDimension(R.dimen.tablet_form_grid_width_1);
    Log.i(TAG, "displayWidth 1: " + displayWidth + ", tablet_form_grid_width_1: " + formListWidth);
  }
  
  //Shows the form icon if one is set, else the form thumbnail, else a default image
  @Override
  public void setViewImage(final ImageView view, String value)
  {
	try
	{
	    // The name between the last '/' and the last '.' names the thumbnail JPEG; a malformed
	    // value throws into the catch below and leaves the image unchanged.
	    String fileName = value.substring(value.lastIndexOf("/") + 1, value.lastIndexOf("."));
	    
	    String strThumbnailPath = GlobalConstants.FORM_THUMBNAIL_PATH + fileName + ".jpg";
	    File tpath = new File(strThumbnailPath);
	    
	    Cursor cursor = getCursor();	   
	    String formKey = cursor.getString(cursor.getColumnIndex("form_key"));	    
	    Uri uri = CustomLayoutUtils.getInstance().getFormIconUri(mContext, formKey);
	    // Priority order: the configured icon, decoded through the shared cache at the view's
	    // layout-params height; then the thumbnail file if it exists; then the default drawable.
	    if (uri != null)
	    {
	    	view.setImageBitmap(BitmapCachedUtils.getInstance().loadBitmap(mContext, mMemoryCache, uri, view.getLayoutParams().height));
	    }
	    else
	    {
	    	if (tpath.exists())	    	
	    	     view.setImageURI(Uri.parse(strThumbnailPath));
	    	else
	    	{
	    		view.setImageDrawable(mContext.getResources().getDrawable(R.drawable.form_thumbnail_background5));
	    		Log.i(TAG, "setViewImage: EMPTY path");
	    	}
	    		
	    }		
	}
	catch(OutOfMemoryError oom)
	{
		// OutOfMemoryError needs its own catch because it is not an Exception; both handlers only
		// print the trace.
		oom.printStackTrace();
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
  }
  
  /**
   * Empties and drops the shared bitmap cache; textViewHeight keeps its measured value.
   */
  public static void cleanup()
  {
	  if (mMemoryCache != null)
	  {
		  mMemoryCache.evictAll();
		  mMemoryCache = null;
	  }
  }
  
  //Measures the height of the configured number of text lines once and applies it
  static void setTextViewHeight(TextView text, Context context)
  {
	  // The first call builds a string with maxRows lines of "A" (e.g. 3 gives three lines, and 0
	  // or 1 gives one line) and measures it unconstrained, with spec 0 in both directions; that
	  // height then applies to every later label, even one whose text size differs.
	  if (textViewHeight == 0)
	  {
		  int maxRows = CustomLayoutUtils.getInstance().getFormIconTextNumberLine(context);
		  int counter = 1;
		  String testText = "A";
		  while (counter < maxRows)
		  {
			  testText += "\nA";
			  counter++;
		  }
		  text.setText(testText);
		  text.measure(0, 0);
		  
		  textViewHeight = text.getMeasuredHeight();
		  Log.i("doFormsSimpleCursorAdapter3", "setTextViewHeight:" +  textViewHeight);
	  }
	  // Every call, whether the height is cached or not, gives the view full-width LinearLayout
	  // params at that height.
	  text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			  textViewHeight));
  }
  
  @Override
  public void setViewText(TextView view, String text)
  {
	  // The height is fixed before the text is set, so the cell does not grow with longer labels.
	  setTextViewHeight(view, mContext);
    
	view.setTextColor(CustomLayoutUtils.getInstance().getFormListTextColor(mContext));
    
    Cursor cursor = getCursor();
    String formKey = cursor.getString(cursor.getColumnIndex("form_key"));
    String iconName = CustomLayoutUtils.getInstance().getFormIconText(mContext, formKey, text);
    Paint paint = new Paint();
    paint.setTextSize(view.getTextSize());
    paint.setTypeface(view.getTypeface());    
    
    Rect textSize = new Rect();
    // Measures the whole label as a single line, using the view's own text size and typeface.
    paint.getTextBounds(iconName, 0, iconName.length(), textSize);
    
    // A label wider than two cell widths keeps the first three quarters of its characters plus
    // "..." (integer maths: 41 characters gives 41/4*3 = 30); e.g. a displayWidth of 370 trims
    // labels that measure over 740px.
    if (textSize.width() > this.displayWidth*2 )
    {
    	iconName = iconName.substring(0,iconName.length()/4 * 3) + "...";
    }
    view.setText(iconName);
  }
  
  /**
   * Greedy wrap: measures a growing run of characters from currentIndex, and once the run before
   * index i is wider than constraint pixels, emits it as a line and starts the next line at i,
   * joining lines with newlines. Null comes back unchanged. It measures with a default Paint, not
   * with any view's text size.
   */
  public String getTextWrap(String  longText, int constraint)
  {
	  if (longText == null)
	  {
	    return longText;
	  }
	  StringBuilder stringBuilder = new StringBuilder();
	  Paint paint = new Paint();
	  Rect textSize = new Rect(); 
	  int currentIndex = 0;
	  int lastIndex = longText.length();
	  for(int i = 0; i < longText.length(); i++)
	  {
	    // The end index i is exclusive, so character i is counted only on the next pass.
	    paint.getTextBounds(longText, currentIndex, i, textSize);
	    if(textSize.width() > constraint)
	    {
	      if(stringBuilder.length() > 0)
	        stringBuilder.append("\n");
	          
	      stringBuilder.append(longText.substring(currentIndex, i));
	      currentIndex = i;
	    }
	    lastIndex = i;
	  }
	  if(stringBuilder.length() > 0)
	    stringBuilder.append("\n");
	      
	  // Adds the remainder through the last character; an empty string leaves lastIndex at 0 and would
	  // throw here.
	  stringBuilder.append(longText.substring(currentIndex, lastIndex + 1));
	  return stringBuilder.toString();
  }  
  
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View viewCurrent = super.getView(position, convertView, parent);
        
    // Only clears the row background; text and images are already bound by setViewText and
    // setViewImage during super.getView.
    viewCurrent.setBackgroundResource(0);
    return viewCurrent;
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
  class BlueRectangleShape extends Shape
  {
    private static final String TAG = "BlueRectangleShape";
    
    Point topLeft;
    Point topRight;
    Point bottomLeft;
    Point bottomRight;
    /**
     * Border width in pixels, set at the start of each draw() before init() reads it.
     */
    float stroke;
    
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
      
      // 1.5dp at the display density, e.g. 3.0px at density 2.0.
      Log.i(TAG, "draw stroke:" + stroke);
      
      int mWidth = (int) getWidth();
      int mHeight = (int) getHeight();
      // Nothing is drawn until the shape has a nonzero width.
      if (mWidth > 0)
      {

        init(mWidth, mHeight);
        
        //draws the filled background
        
        paint.setColor(mColor);
        // The shape is filled in mColor (yellow by default), then outlined edge by edge in blue at
        // the stroke width.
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
     * All four sides are inset by the truncated stroke: width 100, height 50 and stroke 3.0 give
     * corners (3,3), (97,3), (97,47) and (3,47).
     */
    protected void init(int width, int height) 
    {
      int gap = (int) stroke;
      topLeft = new Point(0 + gap, 0 + gap);
      topRight = new Point(width - gap, 0 + gap);
      bottomRight = new Point(width - gap, height - gap);
      bottomLeft = new Point(0 + gap, height - gap);
      
    }
  } 
}
