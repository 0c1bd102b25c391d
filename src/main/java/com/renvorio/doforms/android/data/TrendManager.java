/*
 * Parses trend history from JSON into Trend objects and draws their prior values as a line chart
 * in a square bitmap. parseTrend reads an object keyed "0", "1", … and builds each Trend through
 * createTrend. The manager keeps a running minimum and maximum prior in shared fields; reCalPrior
 * widens them under a lock and clean resets them. createGraph combines that range with the current
 * value and derives a grid step from the smallest gap between priors. The nested Graph helper
 * rounds that step to 1, 2 or 5 times a power of ten before the labelled rows and the polyline are
 * drawn.
 */
package com.renvorio.doforms.android.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.renvorio.powereqmobile.android.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TrendManager implements TrendDefines{

	/**
	 * Starts at Integer.MAX_VALUE, and maxPrior at MIN_VALUE, so the first value passed to
	 * reCalPrior replaces both; clean restores these sentinels.
	 */
	private double minPrior = Integer.MAX_VALUE;
	private double maxPrior = Integer.MIN_VALUE;

	private int type;
	private String dateFormat;

	/**
	 * Lock guarding the compare-and-update of the two range fields in reCalPrior.
	 */
	private final Object synObj = new Object();

	private static final String TAG = "TrendManager";

	private TrendManager() {
	};

	public static TrendManager newInstance() {
		return new TrendManager();
	}

	/**
	 * A missing or mistyped field stops reading at that point, and the Trend comes back with only
	 * the earlier fields set; the exception is printed, not thrown.
	 */
	public Trend createTrend(JSONObject jsonObject) {
		Trend trend = new Trend(this);
		try {
			trend.setDate(jsonObject.getString("date"));
			trend.setPrior(jsonObject.getDouble("prior"));
			trend.setDiff(formatNumber(jsonObject.getDouble("diff")));
			trend.setDiffPercen(formatNumber(jsonObject.getDouble("diffPercen")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return trend;
	}

	/**
	 * Drops trailing zeros and exponent notation, e.g. 12.50 gives "12.5", 3.0 gives "3" and
	 * 1.5E-7 gives "0.00000015".
	 */
	public String formatNumber(double num) {
		String formatNumber = BigDecimal.valueOf(num).stripTrailingZeros().toPlainString();
		if (formatNumber.endsWith(".0")) {
			formatNumber = formatNumber.replace(".0", "");
		}
		return formatNumber;
	}

	/**
	 * Expects keys "0" to "n-1"; any JSON error, including a gap in the keys, discards the partial
	 * array and returns an empty one, never null.
	 */
	public Trend[] parseTrend(String trends) {
		Log.d(TAG, "Parsing trends from : " + trends);
		Trend[] result = null;
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(trends);
			result = new Trend[jsonObject.length()];
			for (int i = 0; i < jsonObject.length(); i++) {
				result[i] = createTrend(jsonObject.getJSONObject("" + i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = new Trend[0];
		}
		return result;
	}

	/**
	 * Uses the raw smallest gap as the step, spreads the range over nine steps when it would need
	 * more than eight rows, and caps the scale at ten steps.
	 */
	public Bitmap createGraphOld(int size, Trend[] trends, Resources res, double actualPrior) {
		if (size == 0 || trends == null || trends.length == 0) {
			return null;
		}
		Bitmap chart = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(chart);
		canvas.drawColor(Color.WHITE);
		double min = getMinPrior(actualPrior);
		double priorMin = min;
		double max = getMaxPrior(actualPrior);
		double step = getMinStep(trends, actualPrior);

		int height = size - 40;
		int rowNum = (int) ((max - min) / step);

		if (rowNum > 8) {
			// Limit row
			Log.d(TAG, "rowNum:" + rowNum + " step:" + step);
			// e.g. a range of 90 with step 1 gives rowNum 90, so step becomes 10.
			step = (max - min) / 9;
		}
		String formatPatern = "#";

		// Adds one decimal place per factor of ten below 1: step 0.05 gives "#.#", then "#.##"
		// because 0.5 is still below 1, and stops at 5, so labels get two decimals.
		if (step < 1) {
			formatPatern = "#.";
			double tmp = step;
			do {
				formatPatern += "#";
				tmp = tmp * 10;
			} while (tmp < 1);
		}

		DecimalFormat df = new DecimalFormat(formatPatern);
		// Rounds step to the label precision; US symbols keep '.' as separator so parseDouble
		// works where the locale uses a comma, while df formats labels in the default locale.
		step = Double.parseDouble(new DecimalFormat(formatPatern, DecimalFormatSymbols.getInstance(Locale.US)).format(step));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(res.getDimensionPixelSize(R.dimen.trend_text_size));
		paint.setColor(Color.BLACK);
		int dateHieght = (int) paint.getTextSize();
		// lower the minimum by one step
		min -= step;

		double max1 = min;
		// Forces a step of 2 when the row limit applied and rounding left the step at exactly 1.
		if (step == 1 && rowNum > 8) {
			step = 2;
		}
		// top of the scale: first step above the maximum, at most 10 steps
		for (int i = 0; i < 10; i++) {
			if (max1 > max) {
				break;
			}
			max1 = (i + 1) * step + min;
		}

		double rate = height / (max1 - min);

		int wBetween = (size - 20 - dateHieght * 2 - 40) / trends.length;

		Log.d(TAG, "createGraph - max:" + max1 + " min:" + min + " step:" + step + " maxPrior:" + max + " minPrior:" + priorMin);

		int max2 = height + 20;
		for (double f = min; f <= max1; f += step) {
			int y2 = (int) (max2 - (f - min) * rate);
			paint.setAlpha(255);
			canvas.drawText(df.format(f), 20, y2, paint);
			paint.setAlpha(70);
			canvas.drawLine(20 + dateHieght * 2, y2 - dateHieght / 2, size - 20, y2 - dateHieght / 2, paint);
		}
		paint.setColor(Color.BLUE);
		for (int i = trends.length - 1; i >= 0; i--) {
			int x1 = (20 + dateHieght) * 2 + wBetween * (trends.length - 1 - i);

			int y1 = (int) (max2 - (trends[i].getPrior() - min) * rate);

			int x2 = x1 + wBetween;

			int y2 = 0;
			if (i > 0) {
				y2 = (int) (max2 - (trends[i - 1].getPrior() - min) * rate);
			} else {
				y2 = (int) (max2 - (actualPrior - min) * rate);
			}
			canvas.drawCircle(x1, y1 - dateHieght / 2, 2, paint);
			canvas.drawLine(x1, y1 - dateHieght / 2, x2, y2 - dateHieght / 2, paint);
			if (i == 0) {
				canvas.drawCircle(x2, y2 - dateHieght / 2, 2, paint);
			}
		}
		return chart;
	}

	/**
	 * Draws the trends' priors followed by enginePercent as the final point, or returns null for a
	 * zero size or no trends; 20 px margins top and bottom put the baseline at size-20.
	 */
	public Bitmap createGraph(int size, Trend[] trends, Resources res, double enginePercent) {

		if (size == 0 || trends == null || trends.length == 0) {
			return null;
		}

		int height = size - 40;
		Bitmap chart = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(chart);
		canvas.drawColor(Color.WHITE);
		double min = getMinPrior(enginePercent);
		double priorMin = min;
		double max = getMaxPrior(enginePercent);
		double step = getMinStep(trends, enginePercent);
		// e.g. a smallest gap of 0.037 becomes 0.05, since Graph's default rule maps 3.7 to 5.
		step = Graph.normalize(step);
		// Rounds the minimum toward zero to 1, 2 or 5 times a power of ten, then to a multiple of
		// step, e.g. 37 with step 5 gives 20.
		double min0 = Graph.normalize(min, step, Graph.NORM_DOWN);

		Log.d(TAG, String.format("createGraph - step:%1$f min:%2$f minPrior:%3$f maxPrior:%4$f", step, min0, min, max));
		// move the scale start below the lowest prior
		min = min0;
		// Makes the scale start strictly below the lowest prior; for negative minimums, where
		// rounding toward zero moved the start up, this also moves it back down.
		while (min >= priorMin) {
			min -= step;
		}

		double range = max - min;
		int nRow = (int) (range / step) + 1;
		// With MAX_ROW 11, e.g. a range of 120 with step 5 gives 25 rows, so the step is rounded
		// up from 120/10 = 12 to 20 and the start is recomputed.
		if (nRow >= Graph.MAX_ROW) {
			// Limit row
			Log.d(TAG, "rowNum:" + nRow + " step:" + step);
			step = Graph.normalize(range / (Graph.MAX_ROW - 1), 0, Graph.NORM_UP);
			min0 = Graph.normalize(priorMin, step, Graph.NORM_DOWN);
			min = min0;
			while (min >= priorMin) {
				min -= step;
			}
		}
		String formatPatern = "#";

		if (step < 1) {
			formatPatern = "#.";
			double tmp = step;
			do {
				formatPatern += "#";
				tmp = tmp * 10;
			} while (tmp < 1);
		}

		DecimalFormat df = new DecimalFormat(formatPatern);
		step = Double.parseDouble(new DecimalFormat(formatPatern, DecimalFormatSymbols.getInstance(Locale.US)).format(step));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(res.getDimensionPixelSize(R.dimen.trend_text_size));
		paint.setColor(Color.BLACK);
		int dateHieght = (int) paint.getTextSize();

		double max1 = min;
		// top of the scale: first step above the maximum, at most MAX_ROW steps
		for (int i = 0; i < Graph.MAX_ROW; i++) {
			if (max1 > max) {
				break;
			}
			max1 = (i + 1) * step + min;
		}

		// Pixels per value unit, e.g. a height of 200 over a span of 10 gives 20.
		double rate = height / (max1 - min);

		// The plot starts at 40 px plus two text heights and, with this width per point, ends by
		// size-20.
		int wBetween = (size - 20 - dateHieght * 2 - 40) / trends.length;

		Log.d(TAG, "createGraph - max:" + max1 + " min:" + min + " step:" + step + " maxPrior:" + max + " minPrior:" + priorMin);

		int max2 = height + 20;
		// Each label's baseline is at y2, and the faint grid line is raised half a text height to
		// run through the label's middle.
		for (double f = min; f <= max1; f += step) {
			int y2 = (int) (max2 - (f - min) * rate);
			paint.setAlpha(255);
			canvas.drawText(df.format(f), 20, y2, paint);
			paint.setAlpha(70);
			canvas.drawLine(20 + dateHieght * 2, y2 - dateHieght / 2, size - 20, y2 - dateHieght / 2, paint);
		}
		paint.setColor(Color.BLUE);
		// Walks backwards, so the last trend is leftmost; each segment joins trends[i] to
		// trends[i-1], and the segment from trends[0] ends at enginePercent, which gets the
		// closing dot.
		for (int i = trends.length - 1; i >= 0; i--) {
			int x1 = (20 + dateHieght) * 2 + wBetween * (trends.length - 1 - i);

			int y1 = (int) (max2 - (trends[i].getPrior() - min) * rate);

			int x2 = x1 + wBetween;

			int y2 = 0;
			if (i > 0) {
				y2 = (int) (max2 - (trends[i - 1].getPrior() - min) * rate);
			} else {
				y2 = (int) (max2 - (enginePercent - min) * rate);
			}
			canvas.drawCircle(x1, y1 - dateHieght / 2, 2, paint);
			canvas.drawLine(x1, y1 - dateHieght / 2, x2, y2 - dateHieght / 2, paint);
			if (i == 0) {
				canvas.drawCircle(x2, y2 - dateHieght / 2, 2, paint);
			}
		}
		return chart;
	}

	/**
	 * Adds the current value to a copy, sorts it with Trend's ordering and keeps the smallest
	 * positive gap between neighbouring priors, e.g. ascending 10, 11, 12, 15 give step 1; equal
	 * priors yield 1, never 0.
	 */
	private double getMinStep(Trend[] trends, double actual) {
		if (trends == null || trends.length == 0) {
			return 0;
		}
		double step = 0;
		int mSize = trends.length + 1;
		Trend[] mTrends = new Trend[mSize];
		System.arraycopy(trends, 0, mTrends, 0, mSize - 1);
		mTrends[mSize - 1] = new Trend(this);
		mTrends[mSize - 1].setPrior(actual);
		Arrays.sort(mTrends);
		for (int i = 0; i < mTrends.length - 1; i++) {
			double tmp = mTrends[i + 1].getPrior() - mTrends[i].getPrior();
			if (tmp > 0) {
				if (step == 0 || step > tmp) {
					step = tmp;
				}
			}
		}
		if (step == 0) {
			step = 1;
		}
		return step;
	}

	/**
	 * Widens the stored range to include newPrior; right after clean, the first call sets both
	 * bounds to that value.
	 */
	void reCalPrior(double newPrior) {
		synchronized (synObj) {
			if (newPrior < minPrior) {
				minPrior = newPrior;
			}
			if (newPrior > maxPrior) {
				maxPrior = newPrior;
			}
		}
	}

	/**
	 * Lower bound including the current value without storing it; getMaxPrior mirrors this.
	 */
	public double getMinPrior(double actualPrior) {
		if (actualPrior < minPrior) {
			return actualPrior;
		}
		return minPrior;
	}

	public double getMinPrior() {
		return minPrior;
	}

	public double getMaxPrior(double actualPrior) {
		if (actualPrior > maxPrior) {
			return actualPrior;
		}
		return maxPrior;
	}

	public double getMaxPrior() {
		return maxPrior;
	}

	public void clean() {
		this.minPrior = Integer.MAX_VALUE;
		this.maxPrior = Integer.MIN_VALUE;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Rounds numbers to scale values of 1, 2 or 5 times a power of ten; NORM_DOWN goes toward
	 * zero, NORM_UP away from it, and NORM_NORMAL uses fixed cut-offs.
	 */
	private static class Graph {

		public static final int NORM_UP = 0;
		public static final int NORM_NORMAL = -1;
		public static final int NORM_DOWN = -2;
		public static final int MAX_ROW = 11;

		/**
		 * Returns {mantissa, exponent}, e.g. 0.037 scales to 3.7 with exponent -2, giving mantissa
		 * 2 for NORM_DOWN and 5 for NORM_UP or NORM_NORMAL; exactly 10 stays in the top band.
		 */
		private static final int[] getNormalizeInfo(double range, int direction) {
			int[] result = { 1, 0 };
			range = Math.abs(range);
			while (range < 1) {
				result[1]--;
				range *= 10;
			}
			while (range > 10) {
				result[1]++;
				range /= 10;
			}
			// NORM_NORMAL cut-offs: 2 above 1.1, 5 above 3, 10 above 7.
			if (range < 2) {
				if (direction == NORM_DOWN) {
					result[0] = 1;
				} else if (direction == NORM_UP) {
					result[0] = 2;
				} else {
					if ((range - 1) * 10 > 1) {
						result[0] = 2;
					} else {
						result[0] = 1;
					}
				}
			} else if (range < 5) {
				if (direction == NORM_DOWN) {
					result[0] = 2;
				} else if (direction == NORM_UP) {
					result[0] = 5;
				} else {
					if (range - 2 > 1) {
						result[0] = 5;

					} else {
						result[0] = 2;
					}
				}
			} else {
				if (direction == NORM_DOWN) {
					result[0] = 5;
				} else if (direction == NORM_UP) {
					result[0] = 10;
				} else {
					if (range - 5 > 2) {
						result[0] = 10;
					} else {
						result[0] = 5;
					}
				}
			}
			return result;
		}

		/**
		 * Builds mantissa × 10^exponent with num's sign; a nonzero basic then snaps it to a
		 * multiple of basic truncated toward zero, or to ±basic when smaller, e.g. 3 with basic 5
		 * and NORM_DOWN gives 2, then 5.
		 */
		public static final double normalize(double num, double basic, int direction) {
			if (num == 0) {
				return 0;
			}
			int[] info = getNormalizeInfo(num, direction);
			double result = info[0] * Math.pow(10, info[1]) * num / Math.abs(num);
			if (basic != 0) {
				double tmp = result / basic;
				if (Math.abs(tmp) < 1) {
					result = result / Math.abs(result) * basic;
				} else {
					result = basic * (int) tmp;
				}
			}
			return result;
		}

		public static final double normalize(double num) {
			return normalize(num, 0, NORM_NORMAL);
		}
	}
}
