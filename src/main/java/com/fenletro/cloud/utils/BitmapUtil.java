/*
 * Loads an image file in two passes: first its bounds only, then a sampled decode.
 */
package com.fenletro.cloud.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

	/**
	 * Decodes the file, sampled down by a power of two while both sides stay at or above the
	 * requested size. A view not laid out yet asks with 0 x 0, which decodes at full size.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// For example, a 1600 x 1200 file asked for at 400 x 300 steps to 2, then 4; at 8 the
			// width 200 is below 400, so it stops at 4.
			while (options.outWidth / (sampleSize * 2) >= reqWidth
					&& options.outHeight / (sampleSize * 2) >= reqHeight) {
				sampleSize *= 2;
			}
		}
		options.inSampleSize = sampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
