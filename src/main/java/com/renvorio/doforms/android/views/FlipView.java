/*
 * Animates a page-turn over a snapshot of another view and reports its progress to a caller's
 * Handler. runFlip captures the container into a bitmap, chooses which bitmap stays on top and
 * which is revealed, then calls flip. flip moves xTouchValue by mFlipSpeed and invalidates. It
 * queues the next step through FlippingHandler, so the loop repeats until xTouchValue leaves
 * 0..width, and then COMPLETED_FLIP is sent. onDraw turns xTouchValue into the shared Point fields
 * through pointGenerate, clips the revealed page to the mask path and paints the folded paper over
 * it.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class FlipView extends View
{
	/**
	 * Mutable coordinate pair; pointGenerate overwrites the shared instances in place on every
	 * frame instead of allocating new ones.
	 */
	public class Point{
		float x;
		float y;
		
		public Point(float x, float y) {
			this.x = x;
			this.y = y;
		}
		
		@Override
		public String toString() {
			return "x: " + x + ", y:" + y;
		}
	}
	
	private static final String logTag = "FlipView";
	
	/**
	 * Pixels that xTouchValue moves per step: with width 720 and speed 150, a forward flip goes
	 * 150, 300, 450, 600, 750, and the following call completes it.
	 */
	private static int FLIP_SPEED = 150;//used for flipping speed
	private static int DEFAULT_FLIP_VALUE = 0;
    private int mFlipSpeed = FLIP_SPEED;
    
    /**
     * Values placed in msg.what of the messages sent to the caller's handler.
     */
    public static int START_FLIP = 1;
    public static int COMPLETED_FLIP = 2;
    
    /**
     * Flip progress in pixels; it is kept within 0..width while a flip runs and reset to 0 when
     * one completes.
     */
    float xTouchValue = DEFAULT_FLIP_VALUE;
    float yTouchValue = DEFAULT_FLIP_VALUE;

    /**
     * Geometry shared between pointGenerate, which writes it, and the two path builders, which
     * read it.
     */
    Point bottomFoldPoint;
    Point bottomRightCorner;
    Point topRightCorner;
    Point curlTopPoint;
    Point curlCornerPoint;
    Point curlBottomPoint;

    private long mMoveDelay = 1;
    
    /**
     * Set by the size-taking constructor, then overwritten by every onDraw with the real view
     * size; flip's bounds check reads these values.
     */
    int width;
    int height;
    
    FlippingHandler flippingHandler;
    Paint flipPagePaint;
    
    Context context;
    
    /**
     * Caller's handler for START_FLIP and COMPLETED_FLIP; when it is null, no progress messages
     * are sent.
     */
    Handler  handler = null;
    /**
     * Both bitmaps are owned here and recycled when runFlip replaces them or when a flip
     * completes.
     */
    Bitmap visiblePage = null;
    Bitmap invisiblePage = null;
    
    /**
     * Direction: true increases xTouchValue, false decreases it.
     */
    boolean next;
    
    public FlipView(Context context, int width, int height, boolean next) {
        super(context);
        
        this.context = context;
        this.width = width;
        this.height = height;
        this.next = next;
        init();
    }

    public FlipView(Context context) {
        super(context);

        this.context = context;
        init();
    }
    
    public FlipView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public void setFlipSpeed(int speed){
        mFlipSpeed = speed;
    }

    public FlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
      
        init();
    }
    
    /**
     * The corner points use width and height, which are still 0 for constructors without a size;
     * runFlip resets the corners from the view's measured size.
     */
    private void init(){
    	flippingHandler = new FlippingHandler();
        flipPagePaint = new Paint();
        flipPagePaint.setColor(Color.rgb(242, 242, 242));
        flipPagePaint.setShadowLayer(5, -5, 5, 0x99000000);

        bottomFoldPoint = new Point(10, 0);
        bottomRightCorner = new Point(width, height);
        topRightCorner = new Point(width, 0);

        curlTopPoint = new Point(0, 0);
        curlCornerPoint = new Point(0, 0);
        curlBottomPoint = new Point(0, 0);
        
        this.xTouchValue = this.yTouchValue = DEFAULT_FLIP_VALUE;
    }
    
    /**
     * Snapshots the container, assigns the two pages, then starts the step loop; the flip only
     * becomes visible once this view is drawn.
     */
    public void runFlip(boolean next, Handler handler, View container){
    	container.setDrawingCacheEnabled(true);
    	container.buildDrawingCache(true);
    	
    	Bitmap rootCache;
    	
    	// The cache is copied because turning the cache off below discards it; without a cache, a
    	// white bitmap of this view's size is used as the snapshot.
    	if (container.getDrawingCache() != null)
    	{
    		rootCache = Bitmap.createBitmap (container.getDrawingCache());
    	}
    	else
    	{
    		rootCache = Bitmap.createBitmap (getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    		rootCache.eraseColor(Color.WHITE);
    	}
    	
    	container.setDrawingCacheEnabled(false);
    	
    	Bitmap bitmapTmpAuxiliary = Bitmap.createBitmap (getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    	bitmapTmpAuxiliary.eraseColor(Color.TRANSPARENT);
    	
    	bottomRightCorner = new Point(getWidth(), getHeight());
	    topRightCorner = new Point(getWidth(), 0);
	    
	    	
    	// Pages left from an earlier flip that never completed are freed before being replaced.
    	if (this.visiblePage != null)
    	{
    		this.visiblePage.recycle();
    		this.visiblePage = null;
    	}
    	
    	if (this.invisiblePage != null)
    	{
    		this.invisiblePage.recycle();
    		this.invisiblePage = null;
    	}
    	
	    // Forward keeps the snapshot on top and reveals white; backward shows a transparent page
	    // on top and reveals the snapshot under the mask.
	    if (next)
	    {	
	    	bitmapTmpAuxiliary.eraseColor(Color.WHITE);
	    	this.visiblePage = rootCache;
	    	this.invisiblePage = bitmapTmpAuxiliary;
	    }
	    else
	    {
	    	this.visiblePage = bitmapTmpAuxiliary;
	    	this.invisiblePage = rootCache;
	    }
	    
	    this.next = next;
	    this.handler = handler;
	    if (next)//next
		{
	    	flip();
		}
		else//previous
		{
			// Backward starts near the right end, using the width field from the constructor or
			// the last onDraw; if that is still 0, the value is -10 and the first flip call
			// completes at once.
			this.xTouchValue = width - 10;
	    	flip();
		}
    }

    /**
     * Performs one step of the animation; each later step arrives as a FlippingHandler message.
     */
    public void flip(){
    	
        // Leaving 0..width ends the flip: the progress is reset, the caller is notified and both
        // pages are freed.
        if(xTouchValue > width || xTouchValue < DEFAULT_FLIP_VALUE)
        {
            xTouchValue = DEFAULT_FLIP_VALUE;
            yTouchValue = DEFAULT_FLIP_VALUE;
            
            if (handler != null)
            {
            	Message msg = new Message();
            	msg.what = COMPLETED_FLIP;
            	handler.sendMessage(msg);
            }
            
            if (this.visiblePage != null)
            {
            	this.visiblePage.recycle();
            	this.visiblePage = null;
            }
            
            if (this.invisiblePage != null)
            {
            	this.invisiblePage.recycle();
            	this.invisiblePage = null;
            }
        }else{
            if(next){
                xTouchValue = xTouchValue + mFlipSpeed;
            }else{
                xTouchValue = xTouchValue - mFlipSpeed;
            }
            // START_FLIP is sent again on every qualifying step: forward once past half the width
            // (720 wide: at 450, 600 and 750), and backward on every step while below the width.
            if( (handler != null) && 
            	(
            	((next == false) && (xTouchValue < width)) ||
            	((next == true) && (xTouchValue > width / 2))
            	)
            )
            {
            	Message msg = new Message();
            	msg.what = START_FLIP;
            	handler.sendMessage(msg);
            }
            invalidate();
            // Queuing a message instead of recursing lets flip return, so the next step runs later
            // from the handler's message queue.
            flippingHandler.sleep(mMoveDelay);
        }
    }

	@Override
	protected void onDraw(Canvas canvas) 
    {	
        // Size is read from the view on each frame, so pointGenerate and flip follow layout
        // changes.
        width = getWidth();
        height = getHeight();
        if (width > 0)
        {
	        // The points must be refreshed before either path is built from them.
	        pointGenerate(xTouchValue, width, height);
	
	        if ((visiblePage != null)
	        		&& (invisiblePage != null))
	        {
		        Paint paint = new Paint();
		        canvas.drawBitmap(visiblePage, 0, 0, paint);
		
		        // Only the area inside the mask shows the revealed page. The clip is saved here and
		        // undone by the restore() below.
		        canvas.save();
		        canvas.clipPath(pathOfTheMask());
		
		        canvas.drawBitmap(invisiblePage, 0, 0, paint);
		        
		        canvas.restore();
	        }
	       
	        // The folded paper is painted even when no pages are set, using the shadowed
	        // light-grey paint from init.
	        canvas.drawPath(pathOfFlippedPaper(), flipPagePaint);
        }
    }

    /**
     * Polygon from the fold on the bottom edge around the right-hand corners to the top of the
     * curl; only the revealed page shows inside it.
     */
    private Path pathOfTheMask(){
        Path path = new Path();
        
        path.moveTo(bottomFoldPoint.x, bottomFoldPoint.y);
        path.lineTo(bottomRightCorner.x, bottomRightCorner.y);
        path.lineTo(topRightCorner.x, topRightCorner.y);
        path.lineTo(curlTopPoint.x, curlTopPoint.y);
        path.lineTo(bottomFoldPoint.x, bottomFoldPoint.y);
        return path;
    }

    /**
     * Quadrilateral of the turned-over flap: fold, curl top, curl corner, curl bottom.
     */
    private Path pathOfFlippedPaper(){
        Path path = new Path();
        
        path.moveTo(bottomFoldPoint.x, bottomFoldPoint.y);
        path.lineTo(curlTopPoint.x, curlTopPoint.y);
        path.lineTo(curlCornerPoint.x, curlCornerPoint.y);
        path.lineTo(curlBottomPoint.x, curlBottomPoint.y);
        path.lineTo(bottomFoldPoint.x, bottomFoldPoint.y);
        return path;
    }

    /**
     * The fold sits at x = width - currentX on the bottom edge. While the fold is right of centre,
     * the curl's top lies on the right edge; past centre, it lies on the top edge at twice the
     * fold's x. alpha is twice the angle of the fold line and rotates the flap's edges around it.
     */
    private void pointGenerate(float currentX, int width, int height){
        float sPageFlippingRatio;
        float a;

        float mid =  width / 2;
        float cg;

        float sPageFlippingPtX;
        float sPageFlippingPtY;

        sPageFlippingRatio = width - currentX;
        // Example for width 720 and height 1280 at currentX 150: the fold is at x 570, and a =
        // 1280 - 1280*150/570 ≈ 943, so the curl top is (720, 943).
        if(sPageFlippingRatio > mid)
        {
        	a = height - (height * (width - sPageFlippingRatio) / (sPageFlippingRatio));
        	cg = width;
        	sPageFlippingPtX = cg;
        	sPageFlippingPtY = a;
        }
        else
        {
        	// Example for width 720 at currentX 450: the fold is at x 270, so the curl top is
        	// (540, 0).
        	cg = 2 * (sPageFlippingRatio);
        	a = 0;
        	sPageFlippingPtX = cg;
        	sPageFlippingPtY = a;
        }

        double alpha =2 * Math.atan((height - sPageFlippingPtY) / (sPageFlippingPtX + currentX - width));
        
        bottomFoldPoint.x = sPageFlippingRatio;
        bottomFoldPoint.y = height;
            
        curlTopPoint.x = sPageFlippingPtX ;
        curlTopPoint.y =  sPageFlippingPtY;
            
        curlCornerPoint.x = (float) (sPageFlippingPtX + (width - sPageFlippingPtX) * Math.cos(alpha));
        curlCornerPoint.y = (float) (-(width - sPageFlippingPtX) * Math.sin(alpha));
            
        curlBottomPoint.x = (float) (bottomFoldPoint.x + currentX * Math.cos(alpha));
        curlBottomPoint.y = (float) (height - currentX * Math.sin(alpha));
        
        // In the right-edge case the corner point coincides with the curl top, so the flap is
        // drawn as a triangle.
        if (sPageFlippingRatio > mid)
        {
            curlCornerPoint.y = sPageFlippingPtY;
            curlCornerPoint.x = sPageFlippingPtX;
        }
    }
	
	/**
	 * Each message runs one flip step.
	 */
	class FlippingHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			flip();
		}
		
		// Queues the next flip step right away; the delay argument is not used.
		public void sleep(long delayMills) {
		    removeMessages(0);
		    sendMessage(obtainMessage(0));
         }
	}
}
