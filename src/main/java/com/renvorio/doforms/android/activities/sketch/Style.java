package com.renvorio.doforms.android.activities.sketch;

import android.graphics.Canvas;

/**
 * Controls brush's style and draws on canvas.
 */
public interface Style {
	void draw(Canvas canvas);
	void stroke(Canvas canvas, float xPoint, float yPoint);
	/**
	 * Called before stroke to begin each new stroke at a point.
	 */
	void strokeStart(float xPoint, float yPoint);
	void setColor(int newColor);
	void setStrokeWidth(float newStrokeWidth);
}
