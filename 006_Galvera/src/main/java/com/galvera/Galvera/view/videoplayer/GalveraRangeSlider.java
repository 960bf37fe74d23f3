/*
 * Draws a horizontal range selector with three draggable image buttons: a start point for the
 * minimum, a tracker for the current value and an end point for the maximum, laid over background,
 * stream-progress and current-time track images. minValue, value and maxValue are fractions in
 * 0..1 that become left margins through pixelsPerUnit, which onLayout derives from the width minus
 * the three button widths. onTouchEvent selects a button on ACTION_DOWN, drags it on ACTION_MOVE
 * by clamping the new margin and calling the matching setter, and releases it on any other action,
 * reporting each step to the RangeSliderListener. Position and track updates are posted as
 * runnables, so they take effect on the view's message queue after the caller returns.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.ViewUtils;

public class GalveraRangeSlider extends RelativeLayout {
    public GalveraRangeSlider(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public GalveraRangeSlider(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet);
    }

    public GalveraRangeSlider(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        initAttributes(context, attributeSet);
    }

    private void initAttributes(Context context, AttributeSet attributeSet) {
        // Starts with the full range 0..1 selected, the tracker at 0 and a minimum selection span
        // of a quarter of the range.
        value = 0.0F;
        minValue = 0.0F;
        streamProgress = 0.0F;
        minSelection = 0.25F;
        maxValue = 1.0F;
        pixelsPerUnit = 0.0F;
        selectedView = null;
        listener = null;

        // Button widths come from attributes only when an AttributeSet is given, defaulting to 64,
        // 32 and 64 pixels. With the one-argument constructor they stay at the int default of 0.
        if(attributeSet != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attributeSet, R.styleable.GalveraRangeSlider);
            startPointDefaultWidth = ta.getDimensionPixelSize(R.styleable.GalveraRangeSlider_startPointButtonWidth, 64);
            startPointWidth = startPointDefaultWidth;
            trackerWidth = ta.getDimensionPixelSize(R.styleable.GalveraRangeSlider_trackerButtonWidth, 32);
            endPointDefaultWidth = ta.getDimensionPixelSize(R.styleable.GalveraRangeSlider_endPointButtonWidth, 64);
            endPointWidth = endPointDefaultWidth;
        }

        // Half the tracker width pads every button's touch area in hitTestView.
        halfTrackerWidth = trackerWidth / 2.0F;
        startPointParams = new LayoutParams(startPointWidth, -1);
        startPointView = new ImageView(context);
        startPointView.setLayoutParams(startPointParams);
        startPointView.setScaleType(ScaleType.FIT_XY);
        endPointParams = new LayoutParams(endPointWidth, -1);
        endPointView = new ImageView(context);
        endPointView.setLayoutParams(endPointParams);
        endPointView.setScaleType(ScaleType.FIT_XY);
        trackerParams = new LayoutParams(trackerWidth, -1);
        trackerView = new ImageView(context);
        trackerView.setLayoutParams(trackerParams);
        trackerView.setScaleType(ScaleType.FIT_XY);
        backgroundTrackParams = new LayoutParams(-1, -1);
        // The tracks are inset by half the start and end button widths, so they run between the
        // button centres rather than the view edges.
        backgroundTrackParams.leftMargin = (int) ((float) startPointWidth / 2.0F);
        backgroundTrackParams.rightMargin = (int) ((float) endPointWidth / 2.0F);
        backgroundTrackView = new ImageView(context);
        backgroundTrackView.setLayoutParams(backgroundTrackParams);
        streamProgressParams = new LayoutParams(-1, -1);
        streamProgressParams.leftMargin = (int) ((float) startPointWidth / 2.0F);
        streamProgressParams.rightMargin = 0;
        streamProgressView = new ImageView(context);
        streamProgressView.setLayoutParams(streamProgressParams);
        currentTimeParams = new LayoutParams(-1, -1);
        currentTimeParams.leftMargin = (int) ((float) startPointWidth / 2.0F);
        currentTimeParams.rightMargin = 0;
        currentTimeView = new ImageView(context);
        currentTimeView.setLayoutParams(currentTimeParams);

        if(attributeSet != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attributeSet, R.styleable.GalveraRangeSlider);
            startPointDrawable = ta.getDrawable(R.styleable.GalveraRangeSlider_startPointButtonDrawable);
            startPointDrawablePressed = ta.getDrawable(R.styleable.GalveraRangeSlider_startPointButtonDrawablePressed);

            if(startPointDrawable != null)
                startPointView.setImageDrawable(startPointDrawable);

            trackerDrawable = ta.getDrawable(R.styleable.GalveraRangeSlider_trackerButtonDrawable);
            trackerDrawablePressed = ta.getDrawable(R.styleable.GalveraRangeSlider_trackerButtonDrawablePressed);

            if(trackerDrawable != null)
                trackerView.setImageDrawable(trackerDrawable);

            endPointDrawable = ta.getDrawable(R.styleable.GalveraRangeSlider_endPointButtonDrawable);
            endPointDrawablePressed = ta.getDrawable(R.styleable.GalveraRangeSlider_endPointButtonDrawablePressed);

            if(endPointDrawable != null)
                endPointView.setImageDrawable(endPointDrawable);

            Drawable backgroundTrackDrawable = ta.getDrawable(R.styleable.GalveraRangeSlider_backgroundTrackDrawable);

            if(backgroundTrackDrawable != null)
                ViewUtils.setBackground(backgroundTrackView, backgroundTrackDrawable);

            backgroundTrackDrawable = ta.getDrawable(R.styleable.GalveraRangeSlider_streamProgressTrackDrawable);

            if(backgroundTrackDrawable != null)
                ViewUtils.setBackground(streamProgressView, backgroundTrackDrawable);

            backgroundTrackDrawable = ta.getDrawable(R.styleable.GalveraRangeSlider_currentTimeTrackDrawable);

            if(backgroundTrackDrawable != null)
                ViewUtils.setBackground(currentTimeView, backgroundTrackDrawable);
        }

        // Children draw in the order they are added, so the tracks sit underneath and the tracker
        // is drawn above both end buttons.
        addView(backgroundTrackView);
        addView(streamProgressView);
        addView(currentTimeView);
        addView(startPointView);
        addView(endPointView);
        addView(trackerView);
        // setShowMinMaxButtons only posts ControlsShowRunnable, so this field keeps the value true
        // until that runnable runs.
        showMinMaxButtons = true;
        setShowMinMaxButtons(false);
    }

    public void setShowMinMaxButtons(boolean enable) {
        post(new ControlsShowRunnable(this, enable));
    }

    public boolean getShowMinMaxButtons() {
        return showMinMaxButtons;
    }

    public float getValue() {
        return value;
    }

    /**
     * Values outside [minValue, maxValue] or equal to the current value are ignored. Before the
     * first layout (width 0) only the field changes, and onLayout moves the tracker once
     * pixelsPerUnit is set.
     */
    public void setValue(float newValue) {
        if( newValue >= minValue && newValue <= maxValue ) {
            if( newValue == value )
                return;
            value = newValue;
            if( getWidth() != 0 ) {
                updateValuePosition();
                if( !showMinMaxButtons )
                    updateSelection();
            }
        }
    }

    public float getMinValue() {
        return minValue;
    }

    /**
     * Accepts only values with 0 <= newMinValue < maxValue that differ from the current one; with
     * maxValue 0.75, setMinValue(0.8) is ignored. Neither value nor minSelection is checked here;
     * the drag code enforces those.
     */
    public void setMinValue(float newMinValue) {
        if( newMinValue < maxValue && newMinValue >= 0.0F && newMinValue != minValue ) {
            minValue = newMinValue;
            updateMinPosition();
            updateSelection();
        }
    }

    public float getMaxValue() {
        return maxValue;
    }

    /**
     * Accepts only values with minValue < newMaxValue <= 1 that differ from the current one.
     */
    public void setMaxValue(float newMaxValue) {
        if( newMaxValue > minValue && newMaxValue <= 1.0F && newMaxValue != maxValue ) {
            maxValue = newMaxValue;
            updateMaxPosition();
            updateSelection();
        }
    }

    public float getStreamProgress() {
        return streamProgress;
    }

    public void setStreamProgress(float newProgress) {
        // Clamped to 0..1, so 1.3 becomes 1 and -0.2 becomes 0. The track update is posted even
        // when the value has not changed.
        streamProgress = Math.max(Math.min(newProgress, 1.0F), 0.0F);
        updateStreamPosition();
    }

    public float getMinSelection() {
        return minSelection;
    }

    /**
     * Stored as given, with no range check; drags multiply it by pixelsPerUnit to keep the start
     * and end points at least this fraction apart.
     */
    public void setMinSelection(float newSelection) {
        minSelection = newSelection;
    }

    public boolean getAllowMinMaxExceedValue() {
        return allowMinMaxExceed;
    }

    public void setAllowMinMaxExceedValue(boolean enable) {
        allowMinMaxExceed = enable;
    }

    public RangeSliderListener getListener() {
        return listener;
    }

    public void setListener(RangeSliderListener listen) {
        listener = listen;
    }

    /**
     * Only pointer index 0 is read. Returning true for every event keeps this view receiving the
     * MOVE and UP events of a gesture that began on it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int actionMask = event.getActionMasked();

        if(selectedView != null) {
            if( actionMask == MotionEvent.ACTION_MOVE ) {
                int x = (int)event.getX(0);
                int y = (int)event.getY(0);

                // touchX is updated after each move, so diffX is the movement since the previous
                // event, not since ACTION_DOWN.
                int diffX = x - touchX;

                if( selectedView == trackerView ) {
                    // The tracker's margin is clamped between the right edge of the start button
                    // and the end button minus one tracker width. With the min/max buttons hidden,
                    // it may go half a tracker further right.
                    int newMarginLeft = (trackerParams.leftMargin + diffX);

                    int leftEdgeX = (int)(startPointWidth + startPointView.getX());

                    int rightEdgeX = (int)(endPointView.getX() - trackerWidth);

                    if( !showMinMaxButtons )
                        rightEdgeX += trackerWidth / 2;

                    int newX = Math.min(Math.max(newMarginLeft, leftEdgeX), rightEdgeX);

                    // Example with width 1000 and widths 64/32/64: pixelsPerUnit is 840, so a
                    // margin of 484 gives (484 - 64) / 840 = 0.5. Any overshoot, such as the extra
                    // half tracker, is then clamped into [minValue, maxValue].
                    float newValue = (newX - startPointWidth) / pixelsPerUnit;
                    newValue = Math.min(newValue, maxValue);
                    newValue = Math.max(newValue, minValue);
                    setValue(newValue);

                    if( listener != null )
                        listener.onTrackerMoved(this);
                } else if( selectedView == startPointView ) {
                    int newMarginLeft = startPointParams.leftMargin + diffX;
                    // The upper bound is the smaller of two limits. One keeps minSelection between
                    // the buttons: with the end button at 936 and minSelection 0.25, it is 936 -
                    // 210 - 64 - 32 = 630, so the minimum is at most 0.75. The other keeps the
                    // start button behind the tracker, or only behind the end button when
                    // exceeding is allowed. The lower bound is 0.
                    int leftEdgeX = (int)((float)endPointParams.leftMargin - minSelection * pixelsPerUnit - (float)startPointWidth - (float)trackerWidth);
                    int rightEdgeX;
                    if (allowMinMaxExceed) {
                        rightEdgeX = (int) (endPointView.getX() - (float) trackerWidth);
                    } else {
                        rightEdgeX = (int) trackerView.getX() - startPointWidth;
                    }
                    int newX = Math.min(Math.max(newMarginLeft, 0), Math.min(leftEdgeX, rightEdgeX));
                    // The start margin maps straight to a fraction, with no button offset; unless
                    // exceeding is allowed, the result is also capped at the tracker's value.
                    float newMinValue = newX / pixelsPerUnit;
                    if (!allowMinMaxExceed) {
                        newMinValue = Math.min(newMinValue, value);
                    }
                    setMinValue(newMinValue);
                    if(listener != null)
                        listener.onStartPointMoved(this);
                }
                else if( selectedView == endPointView ) {
                    int newMarginLeft = endPointParams.leftMargin + diffX;
                    // The lower bound is the larger of two limits: minSelection past the start
                    // button, or just past the tracker (past the start button when exceeding is
                    // allowed). The upper bound leaves room for the end button inside the view.
                    int leftEdgeX = (int)((float)startPointParams.leftMargin + (float)startPointWidth + (float)trackerWidth + (minSelection * pixelsPerUnit));
                    int rightEdgeX = leftEdgeX;
                    if (allowMinMaxExceed) {
                        leftEdgeX = (int) ((float) trackerWidth + startPointView.getX() + (float) startPointWidth);
                    } else {
                        leftEdgeX = (int) ((float) trackerWidth + trackerView.getX());
                    }
                    leftEdgeX = Math.max(rightEdgeX, leftEdgeX);
                    rightEdgeX = getWidth() - endPointWidth;
                    int newX = Math.min(Math.max(newMarginLeft, leftEdgeX), rightEdgeX);
                    // The start and tracker widths come off before scaling. Example: a margin of
                    // 936 in a 1000-pixel view gives (936 - 64 - 32) / 840 = 1.0. Unless exceeding
                    // is allowed, the result is floored at the tracker's value.
                    float newMaxValue = (newX - startPointWidth - trackerWidth) / pixelsPerUnit;
                    if (!allowMinMaxExceed) {
                        newMaxValue = Math.max(newMaxValue, value);
                    }
                    setMaxValue(newMaxValue);
                    if(listener != null)
                        listener.onEndPointMoved(this);
                }

                // Storing the position makes the next ACTION_MOVE measure only its own increment.
                touchX = x;
                touchY = y;
            } else {
                // Any action other than ACTION_MOVE ends the drag, including ACTION_UP,
                // ACTION_CANCEL and a second pointer going down. The normal drawable is restored,
                // the listener is told and the selection is cleared.
                if( selectedView == trackerView ) {
                    if(trackerDrawable != null)
                        trackerView.setImageDrawable(trackerDrawable);

                    if(listener != null)
                        listener.onTrackerReleased(this);
                } else if( selectedView == startPointView && startPointView.getVisibility() == View.VISIBLE ) {
                    if(startPointDrawable != null)
                        startPointView.setImageDrawable(startPointDrawable);

                    if(listener != null)
                        listener.onStartPointReleased(this);
                } else if( selectedView == endPointView && endPointView.getVisibility() == View.VISIBLE ) {
                    if(endPointDrawable != null)
                        endPointView.setImageDrawable(endPointDrawable);

                    if(listener != null)
                        listener.onEndPointReleased();
                }

                selectedView = null;
            }
        } else if( actionMask == MotionEvent.ACTION_DOWN ) {
            touchX = (int)event.getX(0);
            touchY = (int)event.getY(0);
            int x = touchX;
            int y = touchY;
            selectedView = null;

            // The tracker is tested first, so it wins wherever its padded area overlaps a start or
            // end button.
            if( hitTestView(trackerView, x, y) )
                selectedView = trackerView;
            else if( hitTestView(startPointView, x, y) && startPointView.getVisibility() == View.VISIBLE)
                selectedView = startPointView;
            else if( hitTestView(endPointView, x, y) && startPointView.getVisibility() == View.VISIBLE)
                selectedView = endPointView;

            if( selectedView == trackerView ) {
                if(trackerDrawablePressed != null)
                    trackerView.setImageDrawable(trackerDrawablePressed);

                if(listener != null)
                    listener.onTrackerPressed();
            } else if( selectedView == startPointView ) {
                if(startPointDrawablePressed != null)
                    startPointView.setImageDrawable(startPointDrawablePressed);

                if(listener != null)
                    listener.onStartPointPressed();
            } else if( selectedView == endPointView ) {
                if(endPointDrawablePressed != null)
                    endPointView.setImageDrawable(endPointDrawablePressed);

                if(listener != null)
                    listener.onEndPointPressed();
            }
        }

        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A configuration change can alter the width, so a fresh layout lets onLayout recompute
        // pixelsPerUnit.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        float newPixelsPerUnit;

        if( width > 0 ) {
            // This is the distance between the centres of the start and end buttons: 1000 - 32 -
            // 32 = 936 for a 1000-pixel view with 64-pixel end buttons.
            rightEdgeX = (float)getWidth() - (float)startPointWidth / 2.0F - (float)endPointWidth / 2.0F;
            // The pixels that the range 0..1 spans once all three buttons are subtracted: 1000 -
            // 32 - 64 - 64 = 840.
            newPixelsPerUnit = (float)(getWidth() - trackerWidth - endPointWidth - startPointWidth);

            // Positions are recomputed only when the scale changes, so ordinary relayouts do not
            // post another round of runnables.
            if( pixelsPerUnit != newPixelsPerUnit ) {
                pixelsPerUnit = newPixelsPerUnit;
                updateMinPosition();
                updateMaxPosition();
                updateValuePosition();
                updateStreamPosition();
                updateSelection();
            }
        }
    }

    /**
     * At minValue 0.25 and 840 pixels per unit, the start button sits at margin 210.
     */
    private void updateMinPosition() {
        int newMargin = (int)(minValue * pixelsPerUnit);
        moveView(startPointView, newMargin);
    }

    private void updateMaxPosition() {
        // At maxValue 1.0 this is 64 + 32 + 840 = 936, which leaves exactly the 64-pixel end
        // button inside a 1000-pixel view. When the value equals the max, the tracker's right edge
        // touches this margin.
        int newMargin = startPointWidth + trackerWidth + (int)(maxValue * pixelsPerUnit);
        moveView(endPointView, newMargin);
    }

    private void updateValuePosition() {
        // At value == minValue, this margin equals the right edge of the start button, so the
        // tracker starts flush with it.
        int newMargin = startPointWidth + (int)(value * pixelsPerUnit);
        moveView(trackerView, newMargin);
    }

    /**
     * These helpers queue runnables instead of changing layout directly, so repeated setter calls
     * during a drag apply in order on the view's message queue.
     */
    private void updateStreamPosition() {
        post(new StreamProgressRunnable(this));
    }

    private void updateSelection() {
        post(new SelectionRunnable(this));
    }

    private void moveView(ImageView imageView, int left) {
        post(new MoveViewRunnable(this, imageView, left));
    }

    private boolean hitTestView(ImageView imageView, int posX, int posY) {
        if(imageView == null)
            return false;

        // The touch area extends half a tracker width beyond the view on every side.
        LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
        // Example: a 32-pixel tracker at margin 484 has half width 16, so it accepts 468 <= x <
        // 532 and extends 16 pixels above and below its height.
        Rect testRect = new Rect((int) ((float) layoutParams.leftMargin - halfTrackerWidth), (int) ((float) layoutParams.topMargin - halfTrackerWidth), (int) ((float) layoutParams.leftMargin + (float) imageView.getWidth() + halfTrackerWidth), (int) ((float) layoutParams.topMargin + (float) imageView.getHeight() + halfTrackerWidth));
        return testRect.contains(posX, posY);
    }

    private RangeSliderListener listener;

    int startPointWidth;
    int startPointDefaultWidth;

    int endPointWidth;
    int endPointDefaultWidth;

    int trackerWidth;

    ImageView startPointView;
    LayoutParams startPointParams;
    ImageView endPointView;
    LayoutParams endPointParams;
    private ImageView trackerView;
    LayoutParams trackerParams;
    ImageView backgroundTrackView;
    LayoutParams backgroundTrackParams;
    ImageView streamProgressView;
    LayoutParams streamProgressParams;
    ImageView currentTimeView;
    LayoutParams currentTimeParams;

    /**
     * value, minValue and maxValue are fractions of the track in 0..1, and the setters keep
     * minValue <= value <= maxValue.
     */
    private float value;
    private float minValue;
    float streamProgress;
    private float minSelection;
    private float maxValue;
    private float halfTrackerWidth;
    float rightEdgeX;
    /**
     * Stays 0 until onLayout sees a non-zero width.
     */
    private float pixelsPerUnit;
    private int touchX;
    private int touchY;
    /**
     * When false, which is the default, drags keep the start point at or below the tracker's value
     * and the end point at or above it.
     */
    private boolean allowMinMaxExceed;
    boolean showMinMaxButtons;

    private Drawable startPointDrawable;
    private Drawable startPointDrawablePressed;
    private Drawable trackerDrawable;
    private Drawable trackerDrawablePressed;
    private Drawable endPointDrawable;
    private Drawable endPointDrawablePressed;

    /**
     * Non-null only from an ACTION_DOWN that hit a button until the next non-move action.
     */
    private ImageView selectedView;
}
