/*
 * Static view helpers: generated view ids, a background setter picked by API level through
 * reflection, deferred removal of views from their parent, and bitmap tinting.
 */
package com.galvera.Galvera.view;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvera.Galvera.device.GalveraLog;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public final class ViewUtils {
	/**
	 * Starts at 10000, so the first id handed out is 10001; the atomic counter never gives the
	 * same id twice, even across threads.
	 */
	private static  AtomicInteger idCounter = new AtomicInteger(10000);

	public static int nextViewId() {
		return idCounter.incrementAndGet();
	}

	public static void setBackgroundCompat(final View view, final Drawable background) {
		// Before Jelly Bean only setBackgroundDrawable exists, and calling by reflection avoids
		// linking setBackground on older versions.
		final String name = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? "setBackgroundDrawable" : "setBackground";

		try {
			final Method m = View.class.getMethod(name, Drawable.class);
			m.invoke(view, background);
		} catch (Exception e) {
			// A failed call is only logged, and the background stays as it was.
			GalveraLog.info("Couldn't run: " + name);
		}
	}

	public static void setBackgroundBitmap(final View view, final Bitmap bitmap) {
		setBackgroundCompat(view, new BitmapDrawable(view.getResources(), bitmap));
	}

	public static void removeViewSafely(final View view) {
		if (view == null) {
			return;
		}
		final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

		// Views without a parent are skipped; otherwise the removal is posted to the main looper,
		// so it happens after this call returns.
		if (view.getParent() != null) {
			mainThreadHandler.post(new RemoveViewRunnable(view));
		}
	}

	public static Bitmap tintBitmap(final Bitmap bm, final int colour) {
		if (bm == null) {
			return null;
		}
		// Always returns a new ARGB_8888 bitmap of the same size and never changes the input.
		final Bitmap output = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		// LightingColorFilter multiplies each pixel's red, green and blue by those of colour, then
		// adds the second argument; alpha is left as is.
		paint.setColorFilter(new LightingColorFilter(colour, 1));
		canvas.drawBitmap(bm, 0, 0, paint);
		return output;
	}
}
