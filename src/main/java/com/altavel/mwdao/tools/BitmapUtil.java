package com.altavel.mwdao.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads an image file scaled down to fit the screen.
 */
public class BitmapUtil {

	/**
	 * Reads only the image's size (inJustDecodeBounds).
	 */
	public static BitmapFactory.Options getOptions(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return opts;
	}

	/**
	 * Decodes the image with a sample size from opts' bounds, then scales it down, keeping its
	 * shape, until it fits screenWidth x screenHeight. A smaller image is left as it is.
	 */
	public static Bitmap getBitmapByPath(String path, BitmapFactory.Options opts, int screenWidth, int screenHeight) {
		int sample = Math.max(opts.outWidth / screenWidth, opts.outHeight / screenHeight);
		opts.inSampleSize = sample < 1 ? 1 : sample;
		opts.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		float scale = Math.min((float) screenWidth / bmp.getWidth(), (float) screenHeight / bmp.getHeight());
		if (scale < 1) {
			bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
		}
		return bmp;
	}
}
