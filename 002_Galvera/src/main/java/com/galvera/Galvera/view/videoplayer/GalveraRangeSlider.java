/*
 * Draws a horizontal slider with three draggable image buttons (a start point, an end point and a
 * tracker) over three stacked track bars, and maps their pixel positions to values from 0 to 1.
 * Setters and drags change value, minValue and maxValue, then call update methods that post new
 * left margins and bar widths to the UI thread. onLayout derives pixelsPerUnit from the width and
 * the button widths, and repositions everything when it changes. onTouchEvent picks a button on
 * down, turns drag deltas into clamped values and reports press, move and release to the optional
 * listener.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.IdGenerator;

/**
 * The start button's left margin is minValue times pixelsPerUnit. The tracker's is startPointWidth
 * plus value times pixelsPerUnit, and the end button's is startPointWidth plus trackerButtonWidth
 * plus maxValue times pixelsPerUnit. With width 400, start and end buttons 64 wide and a 32-pixel
 * tracker, pixelsPerUnit is 240: maxValue 1 puts the end button at 360, flush with the right edge,
 * and value 0.5 puts the tracker at 184.
 */
public class GalveraRangeSlider extends RelativeLayout {

	/**
	 * Gates only dragging and releasing; a down touch is still hit-tested and reported to the
	 * listener while this is false.
	 */
	public boolean enabled = true;
	
	/**
	 * Tracker position; setValue rejects anything outside minValue to maxValue.
	 */
	private float value;
	/**
	 * setMinValue accepts only 0 <= minValue < maxValue and setMaxValue only minValue < maxValue
	 * <= 1; rejected values are dropped silently.
	 */
	private float minValue;
	private float maxValue;
	/**
	 * Smallest gap, in value units, that dragging keeps between minValue and maxValue; the setters
	 * do not apply it.
	 */
	private float minSelection;
	/**
	 * Pixels added on every side of a button's hit rectangle.
	 */
	private float touchPadding;

	private RelativeLayout.LayoutParams startPointLayoutParams, endPointLayoutParams, trackerLayoutParams;
	private RelativeLayout.LayoutParams backgroundTrackLayoutParams, streamProgressLayoutParams, currentTimeLayoutParams;
	
	private ImageView startPointButton, endPointButton, trackerButton;
	private ImageView backgroundTrack, streamProgressTrack, currentTimeTrack;
	
	private float streamProgress;
	
	/**
	 * The live start and end widths drop to 2 while the end points are hidden and return to the
	 * default widths when they are shown.
	 */
	private int startPointWidth, endPointWidth, trackerButtonWidth;
	private int startPointDefaultWidth, endPointDefaultWidth;
	
	/**
	 * Pixels per value unit: the width minus all three button widths, so 0 to 1 spans the room the
	 * buttons can slide in. It is zero until the first layout with a non-zero width.
	 */
	private float pixelsPerUnit;
	/**
	 * Distance between the centres of the start and end buttons; it sizes the stream-progress bar.
	 */
	private float trackLength;
	/**
	 * Last touch position; each move computes dx from it and then overwrites it.
	 */
	private int touchX, touchY;
	/**
	 * Button held by the current gesture, or null; compared by identity against the three buttons.
	 */
	private ImageView pressedButton;
	
	private Drawable startPointDrawable, trackerDrawable, endPointDrawable;
	/**
	 * Pressed images are swapped in on down and the normal ones restored on release; a null
	 * drawable leaves the current image in place.
	 */
	private Drawable startPointDrawablePressed, trackerDrawablePressed, endPointDrawablePressed;
	
	private RangeSliderListener listener;
	
	/**
	 * When false, dragging keeps minValue at or below value and maxValue at or above it; when
	 * true, the end points may pass the tracker.
	 */
	private boolean allowMinMaxExceedValue;
	
	private boolean showMinMaxButtons;
	
	/**
	 * The press callbacks and onEndPointReleased get no slider argument; the others receive this
	 * slider so its values can be read.
	 */
	public interface RangeSliderListener {
		public void onStartPointPressed();
		public void onStartPointMoved(GalveraRangeSlider rangeSlider);
		public void onStartPointReleased(GalveraRangeSlider rangeSlider);
		public void onTrackerPressed();
		public void onTrackerMoved(GalveraRangeSlider rangeSlider);
		public void onTrackerReleased(GalveraRangeSlider rangeSlider);
		public void onEndPointPressed();
		public void onEndPointMoved(GalveraRangeSlider rangeSlider);
		public void onEndPointReleased();
	}
	
	public GalveraRangeSlider(Context context) {
		super(context);
		initialize(context, null);
	}
	
	public GalveraRangeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}
	
	public GalveraRangeSlider(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}
	
	/**
	 * Attributes are read before the views are built because the button widths size the layout
	 * params; with no attributes all widths keep their default of zero.
	 */
	private void initialize(final Context context, AttributeSet attrs) {
		value = 0.0f;
		minValue = 0.0f;
		streamProgress = 0.0f;
		minSelection = 0.25f;
		maxValue = 1.0f;
		pixelsPerUnit = 0.0f;
		
		pressedButton = null;
		listener = null;
		
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GalveraRangeSlider);
		    startPointDefaultWidth = a.getDimensionPixelSize(R.styleable.GalveraRangeSlider_startPointButtonWidth, 64);
		    startPointWidth = startPointDefaultWidth;
		    trackerButtonWidth = a.getDimensionPixelSize(R.styleable.GalveraRangeSlider_trackerButtonWidth, 32);
		    endPointDefaultWidth = a.getDimensionPixelSize(R.styleable.GalveraRangeSlider_endPointButtonWidth, 64);
		    endPointWidth = endPointDefaultWidth;
		}
		
		// A 32-pixel tracker gives 16 pixels of padding around every button.
		touchPadding = trackerButtonWidth / 2.0f;
		
	    startPointLayoutParams = new RelativeLayout.LayoutParams(startPointWidth, LayoutParams.MATCH_PARENT);
	    startPointButton = new ImageView(context);
	    startPointButton.setLayoutParams(startPointLayoutParams);
	    startPointButton.setScaleType(ImageView.ScaleType.FIT_XY);
	    
	    endPointLayoutParams = new RelativeLayout.LayoutParams(endPointWidth, LayoutParams.MATCH_PARENT);
	    endPointButton = new ImageView(context);
	    endPointButton.setLayoutParams(endPointLayoutParams);
	    endPointButton.setScaleType(ImageView.ScaleType.FIT_XY);
	    
	    trackerLayoutParams = new RelativeLayout.LayoutParams(trackerButtonWidth, LayoutParams.MATCH_PARENT);
	    trackerButton = new ImageView(context);
	    trackerButton.setLayoutParams(trackerLayoutParams);
	    trackerButton.setScaleType(ImageView.ScaleType.FIT_XY);
	    
	    backgroundTrackLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    // The background runs from the start button's centre at minValue 0 to the end button's
	    // centre at maxValue 1.
	    backgroundTrackLayoutParams.leftMargin = (int)(startPointWidth / 2.0f);
	    backgroundTrackLayoutParams.rightMargin = (int)(endPointWidth / 2.0f);
	    backgroundTrack = new ImageView(context);
	    backgroundTrack.setLayoutParams(backgroundTrackLayoutParams);
	    
	    streamProgressLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    // Both bars start at the start button's centre; their widths are set later by the update
	    // methods.
	    streamProgressLayoutParams.leftMargin = (int)(startPointWidth / 2.0f);
	    streamProgressLayoutParams.rightMargin = 0;
	    streamProgressTrack = new ImageView(context);
	    streamProgressTrack.setLayoutParams(streamProgressLayoutParams);
	    
	    currentTimeLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    currentTimeLayoutParams.leftMargin = (int)(startPointWidth / 2.0f);
	    currentTimeLayoutParams.rightMargin = 0;
	    currentTimeTrack = new ImageView(context);
	    currentTimeTrack.setLayoutParams(currentTimeLayoutParams);
	    
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GalveraRangeSlider);
			
			// load buttonImages
			startPointDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_startPointButtonDrawable);
			startPointDrawablePressed = a.getDrawable(R.styleable.GalveraRangeSlider_startPointButtonDrawablePressed);
			if (startPointDrawable != null) {
				startPointButton.setImageDrawable(startPointDrawable);
			}
			
			trackerDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_trackerButtonDrawable);
			trackerDrawablePressed = a.getDrawable(R.styleable.GalveraRangeSlider_trackerButtonDrawablePressed);
			if (trackerDrawable != null) {
				trackerButton.setImageDrawable(trackerDrawable);
			}
			
			endPointDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_endPointButtonDrawable);
			endPointDrawablePressed = a.getDrawable(R.styleable.GalveraRangeSlider_endPointButtonDrawablePressed);
			if (endPointDrawable != null) {
				endPointButton.setImageDrawable(endPointDrawable);
			}
			
			// Load background
			Drawable backgroundTrackDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_backgroundTrackDrawable);
			if (backgroundTrackDrawable != null) {
				IdGenerator.setBackground(backgroundTrack, backgroundTrackDrawable);
			}
			Drawable streamProgressTrackDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_streamProgressTrackDrawable);
			if (streamProgressTrackDrawable != null) {
				IdGenerator.setBackground(streamProgressTrack, streamProgressTrackDrawable);
			}
			Drawable currentTimeTrackDrawable = a.getDrawable(R.styleable.GalveraRangeSlider_currentTimeTrackDrawable);
			if (currentTimeTrackDrawable != null) {
				IdGenerator.setBackground(currentTimeTrack, currentTimeTrackDrawable);
			}
		}
		
		// add buttons to view
	    addView(backgroundTrack);
	    // Children are added in drawing order: the three tracks first, then the end points, then
	    // the tracker on top.
	    addView(streamProgressTrack);
	    addView(currentTimeTrack);
	    addView(startPointButton);
	    addView(endPointButton);
	    addView(trackerButton);
		
	    // setShowMinMaxButtons acts only on a change of state, so the flag is set true first to
	    // make its hide branch run.
	    showMinMaxButtons = true;
	    setShowMinMaxButtons(false);
	}
	
	/**
	 * The work is posted, so it runs on the UI thread after the calling code returns. The state
	 * check happens inside the runnable, and a request matching the current state does nothing.
	 * Both branches call requestLayout, so onLayout recomputes pixelsPerUnit from the new widths
	 * and repositions everything.
	 */
	public void setShowMinMaxButtons(final boolean state) {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (showMinMaxButtons && !state) {
                    showMinMaxButtons = state;

                    startPointButton.setVisibility(INVISIBLE);
                    endPointButton.setVisibility(INVISIBLE);
                    startPointWidth = 2;
                    endPointWidth = 2;

                    // With 2-pixel end widths and a 32-pixel tracker, the background is inset by
                    // (int)(1 + 16) = 17 pixels on each side, about where the tracker's centre
                    // sits at either extreme.
                    backgroundTrackLayoutParams.leftMargin 		= (int)(startPointWidth / 2.0f + trackerButtonWidth / 2.0f);
                    backgroundTrackLayoutParams.rightMargin 	= (int)(endPointWidth / 2.0f + trackerButtonWidth / 2.0f);
                    backgroundTrack.setLayoutParams(backgroundTrackLayoutParams);

                    requestLayout();
                } else if (!showMinMaxButtons && state) {
                    showMinMaxButtons = state;

                    startPointButton.setVisibility(VISIBLE);
                    endPointButton.setVisibility(VISIBLE);
                    startPointWidth = startPointDefaultWidth;
                    endPointWidth = endPointDefaultWidth;

                    backgroundTrackLayoutParams.leftMargin 		= (int)(startPointWidth / 2.0f);
                    backgroundTrackLayoutParams.rightMargin 	= (int)(endPointWidth / 2.0f);
                    backgroundTrack.setLayoutParams(backgroundTrackLayoutParams);

                    requestLayout();
                }
            }
        });
	}
	
	public boolean getShowMinMaxButtons() {
		return showMinMaxButtons;
	}
	
	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		// An equal value returns early. Before the first layout (width 0) only the field changes,
		// and onLayout places the tracker later.
		if (value >= minValue && value <= maxValue && value != this.value) {
			this.value = value;
			if(getWidth() != 0){
				updateValuePosition();
                // With the end points shown, the current-time bar spans start to end and does not
                // depend on value, so it is redrawn only when they are hidden.
                if (!showMinMaxButtons) {
				    updateCurrentTimePosition();
                }
			}
		}
	}

	public float getMinValue() {
		return minValue;
	}

	public void setMinValue(float minValue) {
		// Margins computed here before layout use pixelsPerUnit 0; they are replaced when onLayout
		// first sees a non-zero pixelsPerUnit.
		if (minValue < maxValue && minValue >= 0.0f && minValue != this.minValue) {
			this.minValue = minValue;
			// Order matters: both updates post runnables that run in sequence, and the
			// current-time runnable reads the start margin set by the first one.
			updateMinPosition();
			updateCurrentTimePosition();
		}
	}
	
	public float getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(float maxValue) {
		if (maxValue > minValue && maxValue <= 1.0f && maxValue != this.maxValue) {
			this.maxValue = maxValue;
			updateMaxPosition();
			updateCurrentTimePosition();
		}
	}
	
	public float getStreamProgress() {
		return this.streamProgress;
	}
	
	public void setStreamProgress(float progress) {
		// Out-of-range input is clamped, so 1.3 becomes 1 and -0.2 becomes 0.
		this.streamProgress = Math.max(Math.min(progress, 1.0f), 0.0f);
		updateStreamPosition();
	}
	
	public float getMinSelection() {
		return minSelection;
	}
	
	public void setMinSelection(float minSelection) {
		// Only the drag limits in onTouchEvent read this value.
		this.minSelection = minSelection;
	}
	
	public boolean getAllowMinMaxExceedValue() {
		return allowMinMaxExceedValue;
	}
	
	public void setAllowMinMaxExceedValue(boolean allowExceed) {
		allowMinMaxExceedValue = allowExceed;
	}
	
	public RangeSliderListener getListener() {
		return listener;
	}
	
	public void setListener(RangeSliderListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		
		// While a button is held, every action other than MOVE (up, cancel or a second finger)
		// ends the gesture.
		if (pressedButton != null && enabled) {
			if (action == MotionEvent.ACTION_MOVE) {
				int x = (int)event.getX(0);
				int y = (int)event.getY(0);
				
				// Only horizontal movement counts, and dx is measured from the previous event.
				int dx = x - touchX;
				
				if (pressedButton == trackerButton) {
					// startX is the start button's right edge and endX the tracker margin that
					// touches the end button, both taken from laid-out positions via getX.
					int startX = (int)(startPointWidth + startPointButton.getX());
					int endX = (int)(endPointButton.getX() - trackerButtonWidth);
                    if (!showMinMaxButtons) {
                        // With the end points hidden, the tracker may go half its width further
                        // right.
                        endX += trackerButtonWidth / 2;
                    }
					// Example with width 400, buttons 64/32/64, minValue 0.25 and maxValue 0.75:
					// startX is 124 and endX is 244. A tracker at 184 dragged by +100 clamps to
					// 244 and maps to (244 - 64) / 240 = 0.75.
					float newValue = Math.min(Math.max(trackerLayoutParams.leftMargin + dx, startX), endX);
					newValue = (newValue - startPointWidth) / pixelsPerUnit;
					// The second clamp, in value units, keeps the result inside minValue to
					// maxValue so that setValue does not reject it.
					newValue = Math.min(newValue, maxValue);
					newValue = Math.max(newValue, minValue);
					setValue(newValue);
					
					if (listener != null)
						listener.onTrackerMoved(this);
				}
				else if (pressedButton == startPointButton) {
					int startX = 0;
					// keep at least minSelection between the start and end points
					int limitX = (int)(endPointLayoutParams.leftMargin - minSelection * pixelsPerUnit - startPointWidth - trackerButtonWidth);
					int endX;
					// Without exceeding, the tracker's x minus the start width equals value times
					// pixelsPerUnit, so the start point stops at the tracker.
					if (allowMinMaxExceedValue)
						endX = (int)(endPointButton.getX() - trackerButtonWidth);
					else
						endX = (int)trackerButton.getX() - startPointWidth;
					
					// limitX works out to (maxValue - minSelection) * pixelsPerUnit. For maxValue
					// 0.75, minSelection 0.25 and pixelsPerUnit 240 it is 120, so minValue cannot
					// pass 0.5; the smaller of the two caps applies.
					endX = Math.min(limitX, endX);
					
					float newValue = Math.min(Math.max(startPointLayoutParams.leftMargin + dx, startX), endX);
					// The start margin is minValue times pixelsPerUnit, so the pixel position
					// divides straight back to a value.
					newValue /= pixelsPerUnit;
					
					if (!allowMinMaxExceedValue) {
						newValue = Math.min(newValue, value);
					}
					
					// setMinValue ignores results at or above maxValue or below 0 and leaves the
					// start point in place; the listener is still notified.
					setMinValue(newValue);
					
					if (listener != null) {
						listener.onStartPointMoved(this);
					}
				}
				else if (pressedButton == endPointButton) {
					// keep at least minSelection between the start and end points
					int limitX = (int)(startPointLayoutParams.leftMargin + startPointWidth + trackerButtonWidth + minSelection * pixelsPerUnit);
					int startX;
					// Without exceeding, the floor is the tracker's right edge, which keeps
					// maxValue at or above value.
					if (allowMinMaxExceedValue) 
						startX = (int)(startPointButton.getX() + startPointWidth + trackerButtonWidth);
					else
						startX = (int)(trackerButton.getX() + trackerButtonWidth);
					
					// limitX is the end margin for maxValue = minValue + minSelection; the larger
					// of the two floors applies.
					startX = Math.max(limitX, startX);
					// This is the margin for maxValue 1, because startPointWidth +
					// trackerButtonWidth + pixelsPerUnit equals width - endPointWidth.
					int endX = getWidth() - endPointWidth;
					
					float newValue = Math.min(Math.max(endPointLayoutParams.leftMargin + dx, startX), endX);
					// This inverts the margin formula from updateMaxPosition.
					newValue = (newValue - startPointWidth - trackerButtonWidth) / pixelsPerUnit;
					
					if (!allowMinMaxExceedValue) {
						newValue = Math.max(newValue, value);
					}
					
					setMaxValue(newValue);
					
					if (listener != null) {
						listener.onEndPointMoved(this);
					}
				}
				
				// Updated after every move so that the next dx is incremental.
				touchX = x;
				touchY = y;
			}
			else {
				// Releasing a hidden end point fires no callback and keeps its image;
				// pressedButton is cleared in every case.
				if (pressedButton == trackerButton) {
					if (trackerDrawable != null) {
						trackerButton.setImageDrawable(trackerDrawable);
					}
					if (listener != null) {
						listener.onTrackerReleased(this);
					}
				}
				else if (pressedButton == startPointButton && startPointButton.getVisibility() == VISIBLE) {
					if (startPointDrawable != null) {
						startPointButton.setImageDrawable(startPointDrawable);
					}
					if (listener != null) {
						listener.onStartPointReleased(this);
					}
				}
				else if (pressedButton == endPointButton && endPointButton.getVisibility() == VISIBLE) {
					if (endPointDrawable != null) {
						endPointButton.setImageDrawable(endPointDrawable);
					}
					if (listener != null) {
						listener.onEndPointReleased();
					}
				}
				
				pressedButton = null;
			}
		}
		else {
			// Only a down can start a gesture; any other action with nothing held is consumed and
			// ignored.
			if (action == MotionEvent.ACTION_DOWN) {
				touchX = (int)event.getX(0);
				touchY = (int)event.getY(0);
				
				// The tracker is tested first, so where its padded rectangle overlaps an end
				// point, the tracker is grabbed.
				if (isPointInView(trackerButton, touchX, touchY)) {
					pressedButton = trackerButton;
				}
				else if (isPointInView(startPointButton, touchX, touchY) && startPointButton.getVisibility() == VISIBLE) {
					pressedButton = startPointButton;
				}
				else if (isPointInView(endPointButton, touchX, touchY) && startPointButton.getVisibility() == VISIBLE) {
					pressedButton = endPointButton;
				}
				else {
					pressedButton = null;
				}
				
				if (pressedButton == trackerButton) {
					if (trackerDrawablePressed != null) {
						trackerButton.setImageDrawable(trackerDrawablePressed);
					}
					if (listener != null) {
						listener.onTrackerPressed();
					}
				}
				else if (pressedButton == startPointButton) {
					if (startPointDrawablePressed != null) {
						startPointButton.setImageDrawable(startPointDrawablePressed);
					}
					if (listener != null) {
						listener.onStartPointPressed();
					}
				}
				else if (pressedButton == endPointButton) {
					if (endPointDrawablePressed != null) {
						endPointButton.setImageDrawable(endPointDrawablePressed);
					}
					if (listener != null) {
						listener.onEndPointPressed();
					}
				}
				
			}
		}
		
		// Every event is consumed, so this view keeps receiving the rest of each gesture.
		return true;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The layout that follows recomputes pixelsPerUnit for the new size.
		requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int width = getWidth();
		
		if (width > 0) {
			// A width of 400 with 64-pixel end buttons gives 336.
			trackLength = width - startPointWidth/2.0f - endPointWidth / 2.0f;
			// The range 0 to 1 covers the width minus all three buttons, truncated to whole
			// pixels.
			float currentPixelsPerUnit = (int)(getWidth() - trackerButtonWidth - endPointWidth - startPointWidth);
			// Repositioning happens only on a change. The updates post setLayoutParams calls that
			// request another layout, so running them on every pass would keep triggering layout.
			if (pixelsPerUnit != currentPixelsPerUnit) {
				pixelsPerUnit = currentPixelsPerUnit;
			
				updateMinPosition();
				updateMaxPosition();
				updateValuePosition();
				updateStreamPosition();
				updateCurrentTimePosition();
			}
		}
	}
	
	private void updateMinPosition() {		
		// At minValue 0 the start button sits at the left edge.
		setViewLeftMargin(startPointButton, (int)(minValue * pixelsPerUnit));
	}
	
	private void updateMaxPosition() {
		setViewLeftMargin(endPointButton, startPointWidth + trackerButtonWidth + (int)(maxValue * pixelsPerUnit));
	}
	
	private void updateValuePosition() {
		// The tracker starts just right of the start button's width.
		setViewLeftMargin(trackerButton, startPointWidth + (int)(value*pixelsPerUnit));
	}
	
	private void updateStreamPosition() {
        post(new Runnable() {
            @Override
            public void run() {

                // The bar's start is fixed at the start button's centre for minValue 0, not at the
                // current start point. A trackLength of 336 and progress 0.5 give a 168-pixel bar
                // from x = 32.
                int newLeftProgressMargin = (int) (startPointWidth / 2.0f);
                int newRightProgressMargin = newLeftProgressMargin + (int) (trackLength * streamProgress);

                // With the end points hidden, the bar starts half a tracker width further in and
                // spans the track shortened by a tracker width, matching the background track insets.
                if (!showMinMaxButtons) {
                    newLeftProgressMargin += (int) (trackerButtonWidth / 2.0f);
                    newRightProgressMargin = newLeftProgressMargin + (int) ((trackLength - trackerButtonWidth) * streamProgress);
                }

                streamProgressLayoutParams.leftMargin = newLeftProgressMargin;
                // Setting the width replaces the MATCH_PARENT width from initialize; rightMargin
                // stays 0.
                streamProgressLayoutParams.width = newRightProgressMargin - newLeftProgressMargin;

                streamProgressTrack.setLayoutParams(streamProgressLayoutParams);
            }
        });
	}

    private void updateCurrentTimePosition() {
        post(new Runnable() {
            @Override
            public void run() {

                // Reads margins from the layout params, which earlier posted margin updates have
                // already set because posted work runs in order.
                int newLeftCurrentTimeMargin = (int) (startPointLayoutParams.leftMargin + startPointWidth / 2.0f);
                // With the end points shown, the bar spans from the start button's centre to the
                // end button's centre.
                int newRightCurrentTimeMargin = (int) (endPointLayoutParams.leftMargin + endPointWidth / 2.0f);

                if (!showMinMaxButtons) {
                    newLeftCurrentTimeMargin = (int) (newLeftCurrentTimeMargin + trackerButtonWidth / 2.0f);
                    // With the end points hidden, the bar ends at the tracker's centre and so
                    // shows only the part before the tracker.
                    newRightCurrentTimeMargin = (int) (trackerLayoutParams.leftMargin + trackerButtonWidth / 2.0f);
                }

                currentTimeLayoutParams.leftMargin = newLeftCurrentTimeMargin;
                currentTimeLayoutParams.width = newRightCurrentTimeMargin - newLeftCurrentTimeMargin;

                currentTimeTrack.setLayoutParams(currentTimeLayoutParams);
            }
        });
    }
	
	private void setViewLeftMargin(final ImageView view, final int margin) {
        // Runs on the UI thread after earlier posted updates; code that reads leftMargin before
        // then still sees the old value.
        post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.leftMargin = margin;
                view.setLayoutParams(params);
            }
        });
	}
	
	/**
	 * Tests against the layout margins and the view's current size, padded by touchPadding on all
	 * sides. A tracker at margin 184 that is 32 wide accepts x from 168 to 232.
	 */
	private boolean isPointInView(ImageView view, int x, int y) {
		if (view != null) {
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams)view.getLayoutParams();
			Rect rect = new Rect(
					(int)(layout.leftMargin - touchPadding),
					(int)(layout.topMargin  - touchPadding),
					(int)(layout.leftMargin  + view.getWidth() + touchPadding),
					(int)(layout.topMargin + view.getHeight() + touchPadding));
			if (rect.contains(x, y)) {
				return true;
			}
		}
		return false;
	}
}
