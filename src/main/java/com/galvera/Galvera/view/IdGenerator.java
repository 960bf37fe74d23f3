/*
 * Static view helpers: sequential view ids, setting a background through reflection across API
 * levels, detaching a view from its parent later on the main thread, and making a tinted copy of a
 * bitmap.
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
import android.view.ViewGroup;

import com.galvera.Galvera.device.GalveraLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public final class IdGenerator {
    /**
     * Shared across threads; incrementAndGet makes the first id 10001 and gives no two callers the
     * same value.
     */
    private static AtomicInteger idCounter = new AtomicInteger(10000);

    public static int generateViewId() {
        return idCounter.incrementAndGet();
    }

    /**
     * Calls setBackground on API 16 (Jelly Bean) and later, setBackgroundDrawable before that; any
     * reflection failure is logged and the background stays as it was.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void setBackground(View view, Drawable drawable) {
        Class c_view = View.class;
        Method m;
        String old = "setBackgroundDrawable";
        String newMethodName = "setBackground";

        try {
            m = c_view.getMethod(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? newMethodName : old, Drawable.class);
            m.invoke(view, drawable);
        } catch (Exception e) {
            GalveraLog.info("Couldn't run: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? newMethodName : old));
        }
        return;
    }

    public static void setBackgroundBitmap(View target, Bitmap bitmap) {
        BitmapDrawable background = new BitmapDrawable(target.getResources(), bitmap);
        setBackground(target, background);
    }

    /**
     * Null views and views without a parent are ignored; otherwise the removal is posted to the
     * main looper, so it happens later even when called on that thread.
     */
    public static void removeFromParent(View view) {
        if (view == null) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());

        if (view.getParent() != null) {
            handler.post(new ViewRemover(view));
        }
    }

    /**
     * Returns null for a null source, otherwise a new ARGB_8888 bitmap of the same size; each
     * channel is multiplied by the matching channel of color, so white becomes color and black
     * stays dark.
     */
    public static Bitmap tintBitmap(Bitmap src, int color) {
        Bitmap tintedBitmap = null;

        if (src != null) {
            tintedBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tintedBitmap);
            Paint paint = new Paint();
            LightingColorFilter filter = new LightingColorFilter(color, 1);
            paint.setColorFilter(filter);
            canvas.drawBitmap(src, 0, 0, paint);
        }

        return tintedBitmap;
    }

    private static final class ViewRemover implements Runnable {
        /**
         * Weak so a view that is gone before the post runs is not kept alive; run then does
         * nothing.
         */
        private WeakReference<View> viewRef = null;

        public ViewRemover(View view) {
            this.viewRef = new WeakReference<View>(view);
        }

        @Override
        public final void run() {
            if (this.viewRef == null || this.viewRef.get() == null) {
                return;
            }

            // If the view was detached meanwhile, its null parent throws here and the error is
            // only logged.
            try {
                ((ViewGroup) (this.viewRef.get().getParent())).removeView(this.viewRef.get());
            } catch (Exception e) {
                GalveraLog.info("Error while removing view from it's parent: " + e.getMessage());
            }
        }
    }
}
