package com.galvera.Galvera.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The trimming rules of the editor's range slider: thumbs 64 / 32 / 64 px wide on a 304 px
 * slider leave 144 px for the range 0..1.
 */
@RunWith(GalveraTestRunner.class)
public class GalveraRangeSliderTest {

    private GalveraRangeSlider slider;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.startPointButtonWidth, "64px")
                .addAttribute(R.attr.trackerButtonWidth, "32px")
                .addAttribute(R.attr.endPointButtonWidth, "64px")
                .build();
        slider = new GalveraRangeSlider(activity, attrs);
        FrameLayout root = new FrameLayout(activity);
        root.addView(slider, new FrameLayout.LayoutParams(304, 40));
        activity.setContentView(root);
        settle();
        slider.setShowMinMaxButtons(true);
        settle();
    }

    /** Runs the posted thumb tasks and lays the slider out again until nothing moves. */
    private void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            slider.measure(304 | 0x40000000, 40 | 0x40000000);
            slider.layout(0, 0, 304, 40);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(int fromX, int toX) {
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 20, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, 20, 0));
        slider.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, 20, 0));
        settle();
    }

    @Test
    public void movingTheEndsSetsTheTrimRange() {
        slider.setValue(0.25f);
        settle();
        // the end thumb sits at 64 + 32 + 144 = 240
        drag(272, 272 - 36);
        assertEquals(0.75f, slider.getMaxValue(), 0.0001f);
        // the start thumb sits at 0
        drag(32, 32 + 18);
        assertEquals(0.125f, slider.getMinValue(), 0.0001f);
        assertEquals(0.25f, slider.getValue(), 0.0001f);
    }

    @Test
    public void theEndKeepsTheMinimumSelectionAndStaysRightOfThePlayhead() {
        // dragged all the way left, the end stops minSelection (0.25) past the start
        drag(272, 0);
        assertEquals(0.25f, slider.getMaxValue(), 0.0001f);
        assertEquals(0f, slider.getMinValue(), 0.0001f);
    }

    @Test
    public void theStartStopsAtThePlayheadUnlessAllowedToPassIt() {
        slider.setValue(0.5f);
        settle();
        drag(32, 300);
        assertEquals(0.5f, slider.getMinValue(), 0.0001f);

        slider.setMinValue(0f);
        slider.setAllowMinMaxExceedValue(true);
        settle();
        drag(32, 300);
        // now only the minimum selection before the end (1.0) holds it back
        assertEquals(0.75f, slider.getMinValue(), 0.0001f);
    }

    @Test
    public void valuesOutsideTheRangeAreIgnored() {
        slider.setMaxValue(0.5f);
        slider.setValue(0.75f);
        assertEquals(0f, slider.getValue(), 0f);
        slider.setMinValue(0.5f);
        assertEquals(0f, slider.getMinValue(), 0f);
        slider.setMaxValue(1.5f);
        assertEquals(0.5f, slider.getMaxValue(), 0f);
        slider.setStreamProgress(2f);
        assertEquals(1f, slider.getStreamProgress(), 0f);
        assertTrue(slider.getShowMinMaxButtons());
    }

    @Test
    public void theStreamProgressFillsTheInsetTrackWhenTheEndsAreHidden() {
        slider.setShowMinMaxButtons(false);
        slider.setStreamProgress(0f);
        settle();
        // hidden ends shrink to 2 px: the track, inset by 1 + 16 px on each side, is 270 px long
        assertEquals(0, slider.getChildAt(1).getLayoutParams().width);
        slider.setStreamProgress(0.5f);
        settle();
        assertEquals(135, slider.getChildAt(1).getLayoutParams().width);
        slider.setStreamProgress(1f);
        settle();
        assertEquals(270, slider.getChildAt(1).getLayoutParams().width);
    }
}
