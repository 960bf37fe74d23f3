/*
 * Horizontal slider with three thumbs (min, value and max) over three track images, where min,
 * value and max are fractions from 0 to 1. Setters check and store a fraction, then post tasks
 * that move the thumbs by left margin. onLayout derives pixelsPerUnit from the width once it is
 * known and repositions everything. onTouchEvent picks the thumb under ACTION_DOWN, turns the drag
 * distance of each ACTION_MOVE back into a fraction, and restores the normal image on any other
 * action, calling the RangeSliderListener at each step.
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

import com.galvera.Galvera.R;

public class GalveraRangeSlider extends RelativeLayout {

	/**
	 * value, minValue and maxValue are fractions of the track. pixelsPerUnit is the pixel length
	 * of one whole unit and stays 0 until a layout with nonzero width. halfThumbWidth is half the
	 * value thumb's width, used as extra touch margin around every thumb.
	 */
	private float value, minValue, maxValue, minSelection, halfThumbWidth, pixelsPerUnit;
	/**
	 * streamProgress is kept within 0 to 1 by its setter; rightEdge is recomputed in each layout
	 * with nonzero width.
	 */
	float streamProgress, rightEdge;

	/**
	 * Widths in pixels; without attrs they all stay 0.
	 */
	int minThumbWidth, defaultMinThumbWidth, maxThumbWidth, defaultMaxThumbWidth, valueThumbWidth;
	private boolean allowMinMaxExceedValue;
	private boolean touchEnabled = true;
	boolean showMinMaxButtons;

	ImageView minThumb, maxThumb, selectedTrack;
	LayoutParams minThumbParams, maxThumbParams, selectedTrackParams;
	private ImageView valueThumb;
	ImageView leftTrack, rightTrack;
	LayoutParams valueThumbParams, rightTrackParams, leftTrackParams;

	private Drawable minThumbDrawable, valueThumbDrawable, maxThumbDrawable;
	private Drawable minThumbPressedDrawable, valueThumbPressedDrawable, maxThumbPressedDrawable;

	/**
	 * Position of the previous touch event; each move uses only the difference from it, so thumbs
	 * follow the drag relative to where it began.
	 */
	private int lastTouchX;
	private int lastTouchY;
	/**
	 * Thumb being dragged, or null when no drag is active; it is set on ACTION_DOWN and cleared on
	 * any action other than MOVE.
	 */
	private ImageView touchedView;

	private RangeSliderListener listener;

	public GalveraRangeSlider(Context context) {
		super(context);
		init(context, null);
	}

	public GalveraRangeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public GalveraRangeSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Without attrs every width stays 0 and no drawable is set, so thumbs and tracks have no size
	 * or image.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.value = 0.f;
		this.minValue = 0.f;
		this.streamProgress = 0.f;
		this.minSelection = 0.25f;
		this.maxValue = 1.f;
		this.pixelsPerUnit = 0.f;
		this.touchedView = null;
		this.listener = null;

		if (attrs != null) {
			TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.GalveraRangeSlider);
			// Indices are positions in the R.styleable.GalveraRangeSlider array: 0, 3 and 6 are
			// the min, value and max thumb widths, defaulting to 64, 32 and 64 pixels.
			defaultMinThumbWidth = typedArray.getDimensionPixelSize(0, 64);
			minThumbWidth = defaultMinThumbWidth;
			valueThumbWidth = typedArray.getDimensionPixelSize(3, 32);
			defaultMaxThumbWidth = typedArray.getDimensionPixelSize(6, 64);
			maxThumbWidth = defaultMaxThumbWidth;
		}

		halfThumbWidth = valueThumbWidth / 2.f;

		minThumbParams = new LayoutParams(minThumbWidth, LayoutParams.MATCH_PARENT);
		minThumb = new ImageView(context);
		minThumb.setLayoutParams(minThumbParams);
		minThumb.setScaleType(ScaleType.FIT_XY);

		maxThumbParams = new LayoutParams(maxThumbWidth, LayoutParams.MATCH_PARENT);
		maxThumb = new ImageView(context);
		maxThumb.setLayoutParams(maxThumbParams);
		maxThumb.setScaleType(ScaleType.FIT_XY);

		valueThumbParams = new LayoutParams(valueThumbWidth, LayoutParams.MATCH_PARENT);
		valueThumb = new ImageView(context);
		valueThumb.setLayoutParams(valueThumbParams);
		valueThumb.setScaleType(ScaleType.FIT_XY);

		leftTrackParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Tracks are inset by half a min thumb on the left, and the left track also by half a max
		// thumb on the right, so they begin under the thumb centers.
		leftTrackParams.leftMargin = (int) (minThumbWidth / 2.f);
		leftTrackParams.rightMargin = (int) (maxThumbWidth / 2.f);
		leftTrack = new ImageView(context);
		leftTrack.setLayoutParams(leftTrackParams);

		selectedTrackParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		selectedTrackParams.leftMargin = (int) (minThumbWidth / 2.f);
		selectedTrackParams.rightMargin = 0;
		selectedTrack = new ImageView(context);
		selectedTrack.setLayoutParams(selectedTrackParams);

		rightTrackParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		rightTrackParams.leftMargin = (int) (minThumbWidth / 2.f);
		rightTrackParams.rightMargin = 0;
		rightTrack = new ImageView(context);
		rightTrack.setLayoutParams(rightTrackParams);


		// The same styleable array is read again for the drawables: indices 1-2, 4-5 and 7-8 are
		// the normal and pressed images of each thumb, and 9-11 are the three tracks.
		TypedArray typedArray;
		if (attrs != null) {
			typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.GalveraRangeSlider);
			this.minThumbDrawable = typedArray.getDrawable(1);
			this.minThumbPressedDrawable = typedArray.getDrawable(2);

			if (minThumbDrawable != null) {
				minThumb.setImageDrawable(minThumbDrawable);
			}

			this.valueThumbDrawable = typedArray.getDrawable(4);
			this.valueThumbPressedDrawable = typedArray.getDrawable(5);

			if (valueThumbDrawable != null) {
				valueThumb.setImageDrawable(this.valueThumbDrawable);
			}

			this.maxThumbDrawable = typedArray.getDrawable(7);
			this.maxThumbPressedDrawable = typedArray.getDrawable(8);

			if (maxThumbDrawable != null) {
				maxThumb.setImageDrawable(maxThumbDrawable);
			}

			final Drawable leftTrackDrawable = typedArray.getDrawable(9);
			if (leftTrackDrawable != null) {
				leftTrack.setBackground(leftTrackDrawable);
			}

			final Drawable selectedTrackDrawable = typedArray.getDrawable(10);
			if (selectedTrackDrawable != null) {
				selectedTrack.setBackground(selectedTrackDrawable);
			}

			final Drawable rightTrackDrawable = typedArray.getDrawable(11);
			if (rightTrackDrawable != null) {
				rightTrack.setBackground(rightTrackDrawable);
			}
		}

		// Add order is drawing order, so the tracks sit below the thumbs and the value thumb,
		// added last, draws on top.
		addView(leftTrack);
		addView(selectedTrack);
		addView(rightTrack);
		addView(minThumb);
		addView(maxThumb);
		addView(valueThumb);

		// The flag starts true while setShowMinMaxButtons(false) posts a SliderVisibilityTask, so
		// the change only takes effect once the view's queue runs that task.
		showMinMaxButtons = true;
		setShowMinMaxButtons(false);
	}

	/**
	 * The change is posted to the view's queue rather than applied here, so it runs after the
	 * current call returns.
	 */
	public void setShowMinMaxButtons(boolean show) {
		post(new SliderVisibilityTask(this, show));
	}

	public boolean getShowMinMaxButtons() {
		return showMinMaxButtons;
	}

	//
	//Value getters and setters
	//
	public float getValue() {
		return this.value;
	}

	/**
	 * Values outside [minValue, maxValue] are dropped rather than clamped, as are unchanged
	 * values. Before the first layout (width 0) only the field changes, and onLayout later
	 * positions the thumb once pixelsPerUnit is known. While min/max buttons are hidden, the range
	 * views are refreshed too.
	 */
	public void setValue(float value) {
		if (!(value >= this.minValue && value <= this.maxValue)) {
			return;
		}

		if (value != this.value) {
			this.value = value;
			if (getWidth() != 0) {
				positionValueThumb();

				if (!showMinMaxButtons) {
					refreshThumbs();
				}
			}
		}
	}

	public float getMinValue() {
		return this.minValue;
	}

	/**
	 * Accepts only 0 <= minValue < maxValue. Unlike setValue it does not check the width, so
	 * before layout it posts a move to margin 0, because pixelsPerUnit is still 0.
	 */
	public void setMinValue(float minValue) {
		if (!((minValue < this.maxValue) && (minValue >= 0))) {
			return;
		}

		if (minValue != this.minValue) {
			this.minValue = minValue;
			positionMinThumb();

			refreshThumbs();
		}
	}

	public float getMaxValue() {
		return this.maxValue;
	}

	/**
	 * Accepts only minValue < maxValue <= 1; an out-of-range or unchanged value is ignored.
	 */
	public void setMaxValue(float maxValue) {
		if (!(maxValue > this.minValue && maxValue <= 1.0f)) {
			return;
		}

		if (maxValue != this.maxValue) {
			this.maxValue = maxValue;
			positionMaxThumb();

			refreshThumbs();
		}
	}

	public float getStreamProgress() {
		return this.streamProgress;
	}

	/**
	 * Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0, before the track update is posted.
	 */
	public void setStreamProgress(float streamProgress) {
		this.streamProgress = Math.max(Math.min(streamProgress, 1.f), 0.f);
		updateStreamProgress();
	}

	public float getMinSelection() {
		return this.minSelection;
	}

	/**
	 * Smallest gap, as a fraction, that drags keep between the min and max thumbs (0.25 by
	 * default); no range check is applied here.
	 */
	public void setMinSelection(float minSelection) {
		this.minSelection = minSelection;
	}

	public boolean getAllowMinMaxExceedValue() {
		return this.allowMinMaxExceedValue;
	}

	/**
	 * When true, drags of the min and max thumbs may pass the value thumb; when false, they stop
	 * at it and the new bound is clamped to value.
	 */
	public void setAllowMinMaxExceedValue(boolean allowMinMaxExceedValue) {
		this.allowMinMaxExceedValue = allowMinMaxExceedValue;
	}

	/**
	 * A slider with touch turned off only follows the values set on it.
	 */
	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	public RangeSliderListener getListener() {
		return listener;
	}

	public void setListener(RangeSliderListener listener) {
		this.listener = listener;
	}

	/**
	 * Touch handler to detect events related to thumb touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false declines the gesture, so no later events of it arrive here.
		if (!touchEnabled) {
			return false;
		}
		final int action = event.getActionMasked();
		// An active drag handles MOVE; any other action ends the drag.
		if (touchedView != null) {
			if (action == MotionEvent.ACTION_MOVE) {
				final int x = (int) event.getX(0);
				final int y = (int) event.getY(0);

				//handle value thumb move
				if (touchedView == valueThumb) {
					// The value thumb stays between the right edge of the min thumb and the max
					// thumb's left edge minus its own width; with min/max buttons hidden the upper
					// limit grows by half a value thumb. The margin becomes a fraction by removing
					// minThumbWidth and dividing by pixelsPerUnit, e.g. (184 - 64) / 240 = 0.5.
					int dx = x - lastTouchX;

					int lowerLimit = (int) ((float)minThumbWidth + minThumb.getX());
					int upperLimit = (int) (maxThumb.getX() - valueThumbWidth);

					if (!showMinMaxButtons) {
						upperLimit += valueThumbWidth / 2;
					}

					int newLeftMargin = Math.min(Math.max((valueThumbParams.leftMargin + dx), lowerLimit), upperLimit);

					setValue(Math.max(Math.min(
							(newLeftMargin - minThumbWidth) /
									pixelsPerUnit, maxValue), minValue));

					if (listener != null) {
						listener.onRightHandleChanged(this);
					}
				} else if (touchedView == minThumb) {
					int dx = x - lastTouchX;

					//handle min thumb range drag
					int upperLimit = (int) ((float)maxThumbParams.leftMargin - minSelection * pixelsPerUnit - minThumbWidth - valueThumbWidth);
					int lowerLimit;

					if (allowMinMaxExceedValue) {
						lowerLimit = (int) (maxThumb.getX() - valueThumbWidth);
					} else {
						lowerLimit = (int) valueThumb.getX() - minThumbWidth;
					}

					upperLimit = Math.min(upperLimit, lowerLimit);

					int newLeftMargin = Math.min(Math.max((minThumbParams.leftMargin + dx), 0), upperLimit);
					// Inverse of positionMinThumb, which places the thumb at minValue *
					// pixelsPerUnit: margin 120 with ppu 240 gives 0.5.
					float newMinValue = (float)newLeftMargin / pixelsPerUnit;

					if (!allowMinMaxExceedValue) {
						newMinValue = Math.min(newMinValue, value);
					}

					// setMinValue ignores results at or above maxValue, so such a drag leaves the
					// min value unchanged.
					setMinValue(newMinValue);

					if (listener != null) {
						listener.onRangeDragEnded(this);
					}
					//handle max thumb range selection
				} else if (touchedView == maxThumb) {
					int dx = x - lastTouchX;

					// The max thumb stays minSelection of the track plus the min and value thumb
					// widths right of the min thumb. The bound from the value or min thumb can
					// raise this floor, and the ceiling is the slider width minus the max thumb
					// width.
					int lowerLimit = (int) ((float) minThumbParams.leftMargin + minThumbWidth + valueThumbWidth + minSelection * pixelsPerUnit);
					int upperLimit;

					if (allowMinMaxExceedValue) {
						upperLimit = (int)((float) valueThumbWidth + minThumb.getX() + minThumbWidth);
					} else {
						upperLimit = (int) ((float) valueThumbWidth + valueThumb.getX());
					}

					lowerLimit = Math.max(lowerLimit, upperLimit);
					upperLimit = this.getWidth() - maxThumbWidth;

					int newLeftMargin = Math.min(Math.max((maxThumbParams.leftMargin + dx), lowerLimit), upperLimit);
					// Inverse of positionMaxThumb: margin 336, widths 64 and 32 and ppu 240 give
					// (336 - 96) / 240 = 1.0.
					float newMaxValue = ((float)newLeftMargin - minThumbWidth - valueThumbWidth) / pixelsPerUnit;

					if (!allowMinMaxExceedValue) {
						newMaxValue = Math.max(newMaxValue, value);
					}

					setMaxValue(newMaxValue);

					if (listener != null) {
						listener.onRangeSelected(this);
					}
				}
				// Saved after every move so the next MOVE measures only the new distance.
				lastTouchX = x;
				lastTouchY = y;
				//restore to unSelected state
			} else {

				// On release, the value thumb's normal image is restored and onLeftHandleChanged
				// is reported; the min and max thumbs do the same with their own callbacks only
				// while visible.
				if (touchedView == valueThumb) {
					if (valueThumbDrawable != null) {
						valueThumb.setImageDrawable(valueThumbDrawable);
					}

					if (listener != null) {
						listener.onLeftHandleChanged(this);
					}
				} else if (touchedView == minThumb) {
					if (minThumb.getVisibility() == View.VISIBLE) {
						if (minThumbDrawable != null) {
							minThumb.setImageDrawable(minThumbDrawable);
						}

						if (listener != null) {
							listener.onRangeDragStarted(this);
						}
					}
				} else if (touchedView == maxThumb) {
					if (maxThumb.getVisibility() == View.VISIBLE) {
						if (maxThumbDrawable != null) {
							maxThumb.setImageDrawable(this.maxThumbDrawable);
						}

						if (listener != null) {
							listener.onRangeReset();
						}
					}
				}

				touchedView = null;
			}
		} else if (action == MotionEvent.ACTION_DOWN) {
			// The down position becomes the reference for the first MOVE.
			lastTouchX = (int) event.getX(0);
			lastTouchY = (int) event.getY(0);

			// The value thumb is tested first, so it wins where thumbs overlap. The min and max
			// thumbs are both gated on the min thumb being visible. A touch on no thumb leaves
			// touchedView null, and the rest of the gesture only returns true.
			touchedView = isTouchInside(valueThumb, lastTouchX, lastTouchY)
					? valueThumb
					: isTouchInside(minThumb, lastTouchX, lastTouchY) && minThumb.getVisibility() == View.VISIBLE
					? minThumb
					: isTouchInside(maxThumb, lastTouchX, lastTouchY) && minThumb.getVisibility() == View.VISIBLE
					? maxThumb
					: null;

			//associate selected state
			if (touchedView == valueThumb) {
				if (valueThumbPressedDrawable != null) {
					valueThumb.setImageDrawable(valueThumbPressedDrawable);
				}

				if (listener != null) {
					listener.onSliderTouchDown();
				}
			} else if (touchedView == minThumb) {
				if (minThumbPressedDrawable != null) {
					minThumb.setImageDrawable(minThumbPressedDrawable);
				}

				if (listener != null) {
					listener.onSliderTouchUp();
				}
			} else if (touchedView == maxThumb) {
				if (maxThumbPressedDrawable != null) {
					maxThumb.setImageDrawable(maxThumbPressedDrawable);
				}

				if (listener != null) {
					listener.onPlaybackSeek();
				}
			}
		}

		return true;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forces a new layout so onLayout can recompute pixelsPerUnit for the new width.
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		int width = this.getWidth();

		// Nothing is positioned until width is positive. rightEdge is the width minus half of each
		// end thumb, e.g. 400 - 32 - 32 = 336.
		if (width > 0) {
			//position selections if screen has already been laid out and sizes for relative distance are known
			rightEdge = width - minThumbWidth / 2.f - maxThumbWidth / 2.f;
			// Pixels left for travel once all three thumb widths are removed, e.g. 400 - 32 - 64 -
			// 64 = 240; everything is repositioned only when this changes, so later layouts at the
			// same width do nothing here.
			int pixels = this.getWidth() - valueThumbWidth - maxThumbWidth - minThumbWidth;

			if (pixelsPerUnit != pixels) {
				pixelsPerUnit = pixels;
				positionMinThumb();
				positionMaxThumb();
				positionValueThumb();
				updateStreamProgress();
				refreshThumbs();
			}
		}
	}

	/**
	 * minValue 0.25 with ppu 240 gives margin 60.
	 */
	private void positionMinThumb() {
		int newMargin = (int) (minValue * pixelsPerUnit);
		moveThumb(minThumb, newMargin);
	}

	/**
	 * The offset by the min and value thumb widths means maxValue 1 puts the max thumb's right
	 * edge at the slider's right edge: 64 + 32 + 240 = 336 = 400 - 64.
	 */
	private void positionMaxThumb() {
		int newMargin = minThumbWidth + valueThumbWidth + (int)(maxValue * pixelsPerUnit);
		moveThumb(maxThumb, newMargin);
	}

	/**
	 * Value 0 places the thumb just right of a min thumb at margin 0.
	 */
	private void positionValueThumb() {
		int newMargin = minThumbWidth + (int)(value * pixelsPerUnit);
		moveThumb(valueThumb, newMargin);
	}

	private void updateStreamProgress() {
		post(new SliderTrackLayoutTask(this));
	}

	private void refreshThumbs() {
		post(new SliderRangeLayoutTask(this));
	}

	/**
	 * The margin is applied by a posted ThumbMarginTask, so it takes effect only when the queued
	 * task runs.
	 */
	private void moveThumb(ImageView thumb, int newMargin) {
		post(new ThumbMarginTask(this, thumb, newMargin));
	}

	/**
	 * The hit box is the thumb's margin box grown by halfThumbWidth on every side; a 32 px value
	 * thumb at margin 184 accepts x from 168 up to, but not including, 232.
	 */
	private boolean isTouchInside(ImageView thumb, int touchX, int touchY) {
		boolean result = false;

		if (thumb != null) {
			LayoutParams params = (LayoutParams) thumb.getLayoutParams();
			final Rect bounds;

			bounds = new Rect(
					(int) (params.leftMargin - halfThumbWidth),
					(int) (params.topMargin - halfThumbWidth),
					(int) (params.leftMargin + thumb.getWidth() + halfThumbWidth),
					(int) (params.topMargin + thumb.getHeight() + halfThumbWidth)
			);

			result = bounds.contains(touchX, touchY);
		}
		
		return result;
	}
}
