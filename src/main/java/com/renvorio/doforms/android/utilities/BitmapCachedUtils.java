package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;

public final class BitmapCachedUtils {
	private static final String logTag = BitmapCachedUtils.class.getSimpleName();
	private BitmapCachedUtils() {}
	private static BitmapCachedUtils inst = new BitmapCachedUtils();
	public static BitmapCachedUtils getInstance() {
		return inst;
	}
	/**
	 * Capacity is in kilobytes: a 64 MB heap gives 65536 / 8 = 8192 KB. sizeOf must use the same
	 * unit. Bitmaps under 1 KB count as zero.
	 */
	public LruCache<String, Bitmap> init() {
		// Use 1/8th of the available memory for this memory cache.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
		LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;

			}

		};
		return mMemoryCache;
	}

	public Bitmap getBitmapFromMemCache(LruCache<String, Bitmap> mMemoryCache, String key) {
		return mMemoryCache.get(key);
	}
	public void clearBitmapFromMemCache(LruCache<String, Bitmap> mMemoryCache, String key) {
		Bitmap bitmapCache = mMemoryCache.remove(key);
		Log.d(logTag, "clearBitmapFromMemCache key:"+key+", "+bitmapCache);
	}

	/**
	 * Load a bitmap from the cache, or decode, scale and cache it.
	 * @param context
	 * @param mMemoryCache the cache to use
	 * @param uri the image file
	 * @param nWidth target size used for both width and height
	 * @return the scaled bitmap
	 */
	public Bitmap loadBitmap(Context context, LruCache<String, Bitmap> mMemoryCache, Uri uri, int nWidth) {
		// Entries are keyed by path only. A later call with another nWidth gets the size cached
		// first.
		Bitmap newBmp = getBitmapFromMemCache(mMemoryCache, uri.getPath());
		if (newBmp != null)
			return newBmp;

		Bitmap decodedBitmap = BitmapFactory.decodeFile(uri.getPath());
		int org_width = 0;
		int org_height = 0;
		if(decodedBitmap!=null) {
			org_width = decodedBitmap.getWidth();
			org_height = decodedBitmap.getHeight();
		}
		// These branches only log. Only an invalid size returns early, unscaled and uncached. An
		// undecodable file leaves decodedBitmap null, so null is returned.
		if (org_width <=0 || org_height <=0) {
			Log.d(logTag, "loadBitmap - It's not radio or checkbox!");
		} else
		if (nWidth < 0 || nWidth < 0 || (nWidth == 0 && nWidth == 0)) {
			Log.d(logTag, "loadBitmap - Invalid new size: ("+nWidth+", "+nWidth+")");
			return decodedBitmap;
		} else if ( (org_width == nWidth && org_height <= nWidth) ||
					(org_width <= nWidth && org_height == nWidth) ) {
			Log.d(logTag, "loadBitmap - There is no change!");
		}

		/*
		 * Ratios of the target size to the original height and width; the
		 * factor is the smaller non-zero one, keeping the aspect ratio.
		 */
		float a = (float) nWidth / org_height;
		// The bitmap is fitted inside an nWidth square. Example: 400x200 with nWidth 100 gives a =
		// 0.5, b = 0.25, so f = 0.25 and 100x50.
		float b = (float) nWidth / org_width;

		float f = 0.0f;
		if (b == 0) {
			f = a;
		} else if (a == 0) {
			f = b;
		} else {
			f = Math.min(a, b);
		}

		Log.d(logTag, String.format("loadBitmap2 w:%1$d->%2$d h:%3$d->%4$d f:%5$f", org_width, nWidth, org_height, nWidth, f));

		newBmp = decodedBitmap != null ? changeSize(decodedBitmap, f) : null;
		if (newBmp != null) {
			addBitmapToMemoryCache(mMemoryCache, uri.getPath(), newBmp);
		}
		return newBmp;
	}

	/**
	 * Change image size
	 * 
	 * @param src the bitmap to scale; recycled when a new one is made
	 * @param scale the scale factor for both axes
	 * @return the scaled bitmap
	 */
	private Bitmap changeSize(Bitmap src, float scale) {
		// src is recycled when a new bitmap is made, so callers must not reuse it. If createBitmap
		// returns src itself, it is returned unrecycled.
		Bitmap bitmap = src;

		Matrix matrix = new Matrix();// create a matrix object
		matrix.setScale(scale, scale);// setup matrix for scaling
		// recreate the new Bitmap and set it back
		bitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		if (bitmap != null && bitmap != src) {
			src.recycle();
			return bitmap;
		}
		return src;
	}

	/**
	 * Keeps an existing entry rather than replacing it.
	 */
	public void addBitmapToMemoryCache(LruCache<String, Bitmap> mMemoryCache, String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(mMemoryCache, key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

}
