/*
 * Turns touch events into brush strokes on a canvas through the current Style and records each
 * accepted point so a sketch can be replayed later. onTouch starts a stroke only when a press
 * lands inside the drawing rectangle, continues it while moves stay inside, and appends an end
 * marker on release. reDrawSketch feeds such a point list back through the same Style calls. The
 * constructor calls clear, which loads the factory's current style. Until a drawing rectangle is
 * set, no touch starts a stroke.
 */
package com.renvorio.doforms.android.activities.sketch;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.renvorio.doforms.android.activities.sketch.style.StylesFactory;

import java.util.ArrayList;

public class Controller implements View.OnTouchListener {
	
	private static final String TAG = "Controller";
	
	private Style style;
	private Canvas canvas = new Canvas();
	/**
	 * Gates draw(); set on each press, and reset by setStyle and clear.
	 */
	private boolean toDraw = false;
	private int color = Color.BLACK;
	private float strokeWidth;
	/**
	 * Entries are {x, y} points or {-1, -1} stroke ends; getDrawedPoints hands out this same list.
	 */
	private ArrayList<float[]> points = new ArrayList<float[]>();
	/**
	 * True only while the current stroke has stayed inside the drawing rectangle.
	 */
	private boolean startDraw = false;
	private Rect drawingRect = null;
	
	public Controller(){
		clear();
	}

	public void draw() {
		if(toDraw){
			style.draw(canvas);
		}
	}
	
	/**
	 * Gives the new style the stored color and hides drawing until the next press; the stored
	 * stroke width is not applied here.
	 */
	public void setStyle(Style style) {
		toDraw = false;
		style.setColor(color);
		this.style = style;
	}

	public void setDrawingRect(Rect rect){
		this.drawingRect = rect;
	}
	
	public Rect getDrawingRect(){
		return this.drawingRect;
	}
	
	private boolean isInDrawingRect(float x, float y){
		if(drawingRect == null){
			return false;
		}
		
		// Coordinates are truncated to int, and Rect.contains excludes the right and bottom edges.
		return drawingRect.contains((int) x, (int) y);
	}
	
	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			toDraw = true;
			
			if(isInDrawingRect(x, y)){
				startDraw = true;
				style.strokeStart(x, y);
				points.add(new float[] {x, y} );
			}
			
			break;

		case MotionEvent.ACTION_MOVE:
			// Once a move leaves the rectangle the stroke stays ended even if the finger comes
			// back inside, until the next press.
			if(isInDrawingRect(x, y) && startDraw){
				style.stroke(canvas, x, y);
				points.add(new float[] {x, y} );
			}else{
				startDraw = false;
			}
			
			break;

		case MotionEvent.ACTION_UP:
			
			// The marker is appended on every release, even when the press was outside the
			// rectangle, so markers can follow one another.
			startDraw = false;
			// (-1, -1) marks the end of a stroke
			points.add(new float[] {-1, -1} );
			
			break;
		}

		return true;
	}
	
	public void reDrawSketch(ArrayList<float[]> pts){
		points.clear();
		
		boolean firstDraw = true;
		boolean startNewStroke = false;
		
		for(float[] coords : pts){
			float x = coords[0];
			float y = coords[1];
			
			// For [(1,1), (2,2), (-1,-1), (5,5)] this gives strokeStart(1,1), stroke(2,2), a
			// marker, then strokeStart(5,5).
			if(firstDraw && !(coords[0] == -1 && coords[1] == -1)){
				style.strokeStart(x, y);
				points.add(new float[] {x, y} );
				
				firstDraw = false;
				startNewStroke = false;
			}else if(coords[0] == -1 && coords[1] == -1){
				points.add(new float[] { -1, -1 });
				startNewStroke = true;
			}else if(startNewStroke){
				style.strokeStart(x, y);
				points.add(new float[] {x, y} );
				
				startNewStroke = false;
			}else{
				points.add(new float[] {x, y} );
				
				style.stroke(canvas, x, y);
			}
		}
	}
	
	public void drawFrameBorder(String type){
		if(drawingRect == null){
			Log.w(TAG, "Drawing rect is null!");
		}else{
			int left = drawingRect.left;
			int top = drawingRect.top;
			int right = drawingRect.right;
			int bottom = drawingRect.bottom;

			// The image type traces the rectangle's four edges with a black pencil.
			if("sketch_type_image".equals(type)){
				Style pencil = StylesFactory.getStyle(StylesFactory.PENCIL);
				// set the stroke color to black for the border of the sketch
				pencil.setColor(Color.BLACK);
				pencil.strokeStart(left, top);
				pencil.stroke(canvas, right, top);
				pencil.stroke(canvas, right, bottom);
				pencil.stroke(canvas, left, bottom);
				pencil.stroke(canvas, left, top);
				
				// set the current drawing color to red (may be changed)
				pencil.setColor(Color.RED);
			}else{
				// The drawing type gets a 2-pixel line, and any other type gets 8; the edges move
				// outward by that width, so with left 10 and width 8 the left line is drawn at x
				// 2.
				int width = ("sketch_type_drawing".equals(type)) ? 2 : 8;
				Paint paint;

				paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(width);

				left = left - width;
				top = top - width;
				right = right + width;
				bottom = bottom + width;
				
				canvas.drawLine(left, top, right, top, paint);
				canvas.drawLine(left, top, left, bottom, paint);
				canvas.drawLine(right, top, right, bottom, paint);
				canvas.drawLine(left, bottom, right, bottom, paint);
			}
		}
	}
	
	/**
	 * Empties the factory cache, reloads its current style, and discards all recorded points.
	 */
	public void clear() {
		toDraw = false;
		
		StylesFactory.clearCache();
		setStyle(StylesFactory.getCurrentStyle());
		
		points.clear();
	}

	public void setPaintColor(int newColor) {
		this.color = newColor;
		style.setColor(newColor);
	}
	
	public int getPaintColor(){
		return color;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		style.setStrokeWidth(strokeWidth);
	}
	
	public ArrayList<float[]> getDrawedPoints(){
		return points;
	}
}
