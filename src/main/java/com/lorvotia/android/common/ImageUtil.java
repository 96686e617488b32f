package com.lorvotia.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.InputStream;

public class ImageUtil {

	/**
	 * The asset at path decoded, or null when it is missing or not an image.
	 */
	public static Bitmap loadBitmapFromAssetNoThrow(Context ctx, String path) {
		try {
			InputStream is = ctx.getAssets().open(path);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The file decoded at 1/sample of its size, or null when it is missing or not an image.
	 */
	public static Bitmap loadBitmapFromFile(File file, int sample) {
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder rounds inSampleSize down to a power of two. A sample of 2 halves both sides,
		// leaving a quarter of the pixels.
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	public static Bitmap loadBitmapFromFile(File file) {
		return loadBitmapFromFile(file, 1);
	}

	public static Bitmap decodeSampledBitmapFromFile(File file, int sample) {
		return loadBitmapFromFile(file, sample);
	}

	/**
	 * bitmap drawn at w x h with corners of radius px; a corner whose flag is true (top-left,
	 * top-right, bottom-right, bottom-left) stays square.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius, int w, int h,
			boolean squareTL, boolean squareTR, boolean squareBR, boolean squareBL) {
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		// Starts fully transparent: only pixels covered by the mask drawn next will show the
		// image.
		canvas.drawARGB(0, 0, 0, 0);
		// The rounded rectangle is the mask. Black only makes it opaque; its colour never shows.
		canvas.drawRoundRect(new RectF(0, 0, w, h), radius, radius, paint);
		if (squareTL) {
			// Filling a quarter of the view over the mask squares off the corner that lies in it.
			canvas.drawRect(0, 0, w / 2, h / 2, paint);
		}
		if (squareTR) {
			canvas.drawRect(w / 2, 0, w, h / 2, paint);
		}
		if (squareBR) {
			canvas.drawRect(w / 2, h / 2, w, h, paint);
		}
		if (squareBL) {
			canvas.drawRect(0, h / 2, w / 2, h, paint);
		}
		// SRC_IN keeps the bitmap only where the mask is opaque, which gives the rounded shape.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The whole source is stretched to w x h; its aspect ratio is not kept.
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, w, h), paint);
		return output;
	}

	/**
	 * Width and height in pixels of the image file, read without decoding it (0,0 if unreadable).
	 */
	public static Point getImageFilePixelSize(File file) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled. No pixels are decoded, and decodeFile returns
		// null here.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		return new Point(options.outWidth, options.outHeight);
	}
}
