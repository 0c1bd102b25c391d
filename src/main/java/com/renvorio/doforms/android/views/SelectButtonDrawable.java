/*
 * Draws check boxes and radio buttons from bitmap resources scaled to a given maximum size, as a
 * state list for disabled, pressed, checked and unchecked states. The constructor picks five
 * images by widget type and loads each through loadBitmap. loadBitmap scales by the smaller axis
 * ratio, optionally widens the image with a transparent right strip, and caches the result. The
 * cache is static, so every instance shares the bitmaps and the size fixed by the first
 * constructor call.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.renvorio.powereqmobile.android.R;

public class SelectButtonDrawable extends StateListDrawable {
	private static final String LOG_TAG = "SelectButtonDrawable";

	/**
	 * Created by the first constructor call, so the cache accessors need at least one instance to
	 * exist first.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;
	Context mContext;

	/**
	 * Keeps the first bitmap stored for a key; a later bitmap with the same key is dropped and
	 * stays uncached.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	Context getContext() {
		return mContext;
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
	public Bitmap loadBitmap(Context context, int resId, int maxSize) {
		return loadBitmap(context, resId, maxSize, true);
	}

	public Bitmap loadBitmap(Context context, int resId, int maxSize, boolean withPadding) {
		int row, col;
		float f;

		// Size and padding are part of the key, so one resource at two sizes, or with and without
		// padding, is cached as separate bitmaps.
		final String imageKey = String.valueOf(resId) + ":" + maxSize + ":" + withPadding;

		Bitmap b = getBitmapFromMemCache(imageKey);
		if (b == null) {
			Bitmap b1 = BitmapFactory.decodeResource(context.getResources(), resId);

			row = b1 != null ? b1.getHeight() : 0;
			col = b1 != null ? b1.getWidth() : 0;

			// These checks only log. Scaling below still runs in every case.
			if (col <= 0 || row <= 0) {
				Log.d(LOG_TAG, "loadBitmap - It's not radio or checkbox!");
			} else {
				if (maxSize < 0 || maxSize < 0 || (maxSize == 0 && maxSize == 0)) {
					Log.d(LOG_TAG, "loadBitmap - Invalid new size: (" + maxSize
							+ ", " + maxSize + ")");
				} else if (((col == maxSize) && (row <= maxSize))
						|| ((col <= maxSize) && (row == maxSize))) {
					Log.d(LOG_TAG, "loadBitmap - There is no change!");
				}
			}

			// Scale to fit the smaller of the two ratios
			float fx = (float) maxSize / (float) col;
			float fh = (float) maxSize / (float) row;
			// Example: a 64x32 image with maxSize 48 gives fx 0.75 and fh 1.5, so f is 0.75 and
			// the result is 48x24, fitting the box on both axes.
			f = fh;
			if (fx != 0f) {
				if (fh == 0f) {
					f = fx;
				} else {
					f = Math.min(fx, fh);
				}
			}

			Log.d(LOG_TAG, String
					.format("loadBitmap2 w:%1$d->%2$d h:%3$d->%4$d f:%5$f padding:%6$s", col,
							maxSize, row, maxSize,
							f, withPadding));

			// changeSize and setPaddingRight each recycle their input, so only the final bitmap is
			// cached and returned.
			b = changeSize(b1, f);
			if (withPadding) b = setPaddingRight(b, context);
			if (b != null) {
				addBitmapToMemoryCache(imageKey, b);
			}
		}
		return b;
	}

	/**
	 * Applies a uniform scale with filtering. DENSITY_NONE makes the bitmap draw at its pixel size
	 * without display density scaling.
	 */
	private Bitmap changeSize(Bitmap b1, float f) {
		Matrix m = new Matrix();
		m.setScale(f, f);
		Bitmap b = Bitmap.createBitmap(b1, 0, 0, b1.getWidth(),
				b1.getHeight(), m, true);
		b.setDensity(Bitmap.DENSITY_NONE);
		// If createBitmap hands back the source itself, for example at scale 1, the source is
		// returned rather than recycled.
		if (b != null && b != b1) {
			b1.recycle();
			return b;
		}
		return b1;
	}

	/**
	 * Returns a copy that is wider by the shading_padding dimension in pixels, with the image
	 * drawn at the left and the added strip left empty. The input is recycled, so callers must use
	 * only the returned bitmap.
	 */
	public Bitmap setPaddingRight(Bitmap bitmapResult, Context context) {
		int padding = (int) context.getResources().getDimension(
				R.dimen.shading_padding);
		Bitmap bitmapNew = Bitmap.createBitmap(bitmapResult.getWidth()
				+ padding, bitmapResult.getHeight(),
				bitmapResult.getConfig());
		Canvas canvas = new Canvas(bitmapNew);
		canvas.setDensity(bitmapResult.getDensity());
		canvas.drawBitmap(bitmapResult, 0, 0, null);
		if (bitmapResult != null) {
			bitmapResult.recycle();
		}

		return bitmapNew;
	}

	public SelectButtonDrawable(final Context context,
								CompoundButton widget, int maxSize) {
		mContext = context;
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an int
		// in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		if (mMemoryCache == null) {
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// The cache size will be measured in kilobytes rather than
					// number of items.
					return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
				}
			};
		}

		Bitmap bitmapDisabledSelect = null, bitmapDisabled = null, bitmapPressed = null, bitmapSelected = null, bitmapUnselected = null;


		// The first matching branch wins. The center variants load without right padding; plain
		// CheckBox and RadioButton load with it. Any other widget adds no states.
		if (widget instanceof ScoreCardView.CheckBoxCenter) {
			bitmapDisabledSelect = loadBitmap(getContext(),
					R.drawable.btn_check_disabled_on, maxSize, false);
			bitmapDisabled = loadBitmap(getContext(),
					R.drawable.btn_check_disabled, maxSize, false);
			bitmapSelected = loadBitmap(getContext(), R.drawable.btn_check_on,
					maxSize, false);
			bitmapUnselected = loadBitmap(getContext(),
					R.drawable.btn_check_off, maxSize, false);
			bitmapPressed = loadBitmap(getContext(), R.drawable.btn_check_off_pressed, maxSize, false);
		} else if (widget instanceof ScoreCardView.RadioButtonCenter) {
			bitmapDisabledSelect = loadBitmap(getContext(),
					R.drawable.btn_radio_disabled_on, maxSize, false);
			bitmapDisabled = loadBitmap(getContext(),
					R.drawable.btn_radio_disabled, maxSize, false);
			bitmapSelected = loadBitmap(getContext(), R.drawable.btn_radio_on,
					maxSize, false);
			bitmapUnselected = loadBitmap(getContext(),
					R.drawable.btn_radio_off, maxSize, false);
			bitmapPressed = loadBitmap(getContext(), R.drawable.btn_radio_off_pressed, maxSize, false);
		} else if (widget instanceof CheckBox) {
			bitmapDisabledSelect = loadBitmap(getContext(),
					R.drawable.btn_check_disabled_on, maxSize);
			bitmapDisabled = loadBitmap(getContext(),
					R.drawable.btn_check_disabled, maxSize);
			bitmapSelected = loadBitmap(getContext(), R.drawable.btn_check_on,
					maxSize);
			bitmapUnselected = loadBitmap(getContext(),
					R.drawable.btn_check_off, maxSize);
			bitmapPressed = loadBitmap(getContext(), R.drawable.btn_check_off_pressed, maxSize);
		} else if (widget instanceof RadioButton) {
			bitmapDisabledSelect = loadBitmap(getContext(),
					R.drawable.btn_radio_disabled_on, maxSize);
			bitmapDisabled = loadBitmap(getContext(),
					R.drawable.btn_radio_disabled, maxSize);
			bitmapSelected = loadBitmap(getContext(), R.drawable.btn_radio_on,
					maxSize);
			bitmapUnselected = loadBitmap(getContext(),
					R.drawable.btn_radio_off, maxSize);
			bitmapPressed = loadBitmap(getContext(), R.drawable.btn_radio_off_pressed, maxSize);
		}

		// Entries are matched in the order added. Example: an enabled, pressed, checked button
		// shows the pressed image, because that entry comes before the checked one.
		if (bitmapSelected != null) {
			addState(new int[] { -android.R.attr.state_enabled,
					android.R.attr.state_checked }, new BitmapDrawable(
					bitmapDisabledSelect));
			addState(new int[] { -android.R.attr.state_enabled },
					new BitmapDrawable(bitmapDisabled));
			addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(bitmapPressed));
			addState(new int[] { -android.R.attr.state_checked },
					new BitmapDrawable(bitmapUnselected));
			addState(new int[] { android.R.attr.state_checked },
					new BitmapDrawable(bitmapSelected));
		}
	}

}
