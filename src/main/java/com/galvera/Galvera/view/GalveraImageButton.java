/*
 * Image button that fetches its normal, pressed and background images by URL through ImageLoader;
 * each image arrives asynchronously in onImageLoaded. Each callback matches the URL against the
 * stored URLs to decide which bitmap it is. It then rebuilds a StateListDrawable from whichever
 * pressed and normal bitmaps have arrived so far, while the background bitmap is applied directly
 * as the view background. Constructors without URLs only prepare the view; the URL constructors
 * and the setters start the loads.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.galvera.Galvera.imageloader.ImageCallback;
import com.galvera.Galvera.imageloader.ImageLoader;

public class GalveraImageButton extends ImageButton implements ImageCallback {

    /**
     * FIT_XY unless the full constructor receives a non-null scale type; initView applies the
     * field's current value.
     */
    private ScaleType scaleType = ScaleType.FIT_XY;

    private String backgroundUrl = null;

    private String normalStateUrl = null;

    private String pressedStateUrl = null;

    private StateListDrawable stateDrawable = null;

    private Bitmap backgroundBitmap = null;
    private Bitmap normalStateBitmap = null;
    private Bitmap pressedStateBitmap = null;

    public GalveraImageButton(Context context) {
        super(context);
        initView();
    }

    public GalveraImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public GalveraImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public GalveraImageButton(Context context, String imageUrl) {
        // The cast selects the (String, ScaleType) overload instead of the (String, String) one.
        this(context, imageUrl, (ScaleType) null);
    }

    public GalveraImageButton(Context context, String imageUrl, String bgUrl) {
        this(context, imageUrl, null, null, bgUrl);
    }

    public GalveraImageButton(Context context, String imageUrl, ScaleType scaleType) {
        this(context, imageUrl, null, scaleType, null);
    }

    public GalveraImageButton(Context context, String imageUrl, String fileName,
            ScaleType scaleType, String bgUrl) {
        this(context, imageUrl, null, fileName, scaleType, bgUrl);
    }

    public GalveraImageButton(Context context, String imageUrl, String pressedImageUrl,
            String fileName, ScaleType scaleType, String bgUrl) {
        super(context);

        // Has to run before initView, which passes this field to setScaleType.
        if (scaleType != null) {
            this.scaleType = scaleType;
        }

        initView();
        // All three loads share the same fileName argument; a null URL skips its load.
        loadPressedState(pressedImageUrl, fileName);
        loadNormalState(imageUrl, fileName);
        loadBackground(bgUrl, fileName);
    }

    public void setNormalStateUrl(String normalStateUrl) {
        loadNormalState(normalStateUrl, null);
    }

    /**
     * A null URL is ignored and keeps any previous URL and bitmap.
     */
    private void loadNormalState(String normalStateUrl, String fileName) {
        if (normalStateUrl != null) {
            this.normalStateUrl = normalStateUrl;
            ImageLoader.loadImageToFile(this.normalStateUrl, fileName, this);
        }
    }

    public void setPressedStateUrl(String pressedStateUrl) {
        loadPressedState(pressedStateUrl, null);
    }

    private void loadPressedState(String pressedStateUrl, String fileName) {
        if (pressedStateUrl != null) {
            this.pressedStateUrl = pressedStateUrl;
            ImageLoader.loadImageToFile(this.pressedStateUrl, fileName, this);
        }
    }

    public void setBackgroundUrl(String backgroundUrl) {
        loadBackground(backgroundUrl, null);
    }

    private void loadBackground(String backgroundUrl, String fileName) {
        if (backgroundUrl != null) {
            this.backgroundUrl = backgroundUrl;
            ImageLoader.loadImageToFile(this.backgroundUrl, fileName, this);
        }
    }

    private void initView() {
        setClickable(true);
        setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        setBackgroundColor(Color.TRANSPARENT);
        setBackgroundResource(0);
        ViewUtils.setBackgroundCompat(this, null);
        setScaleType(scaleType);
    }

    @Override
    public final void onImageLoaded(String url, Bitmap bitmap) {
        // Matched in the order background, normal, pressed, so if two roles share one URL, only
        // the first matching role receives the bitmap.
        if (backgroundUrl != null && backgroundUrl.equals(url)) {
            backgroundBitmap = bitmap;
            ViewUtils.setBackgroundBitmap(this, backgroundBitmap);
        } else if (normalStateUrl != null && normalStateUrl.equals(url)) {
            normalStateBitmap = bitmap;
        } else if (pressedStateUrl != null && pressedStateUrl.equals(url)) {
            pressedStateBitmap = bitmap;
        }

        // Rebuilt on every callback, including for the background, so it always reflects the
        // bitmaps that have arrived so far.
        stateDrawable = new StateListDrawable();

        // Pressed is added first because StateListDrawable uses the first matching entry, and
        // WILD_CARD matches every state, so adding it first would hide the pressed image.
        if (pressedStateBitmap != null) {
            stateDrawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(
                    getResources(), pressedStateBitmap));
        }

        if (normalStateBitmap != null) {
            stateDrawable.addState(StateSet.WILD_CARD,
                    new BitmapDrawable(getResources(), normalStateBitmap));
        }

        // An empty drawable is set when neither state bitmap has arrived yet.
        setImageDrawable(stateDrawable);
    }
}
