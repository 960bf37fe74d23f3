/*
 * Every callback is abstract, so an implementer must supply all nine; handle, drag and selection
 * callbacks pass the slider so its state can be read, while touch, reset and seek callbacks take
 * no arguments.
 */
package com.galvera.Galvera.view.videoplayer;

/**
 * Callbacks from GalveraRangeSlider about handle moves, touches, dragging, range selection and
 * seeking.
 */
public abstract interface RangeSliderListener
{
	abstract void onLeftHandleChanged(GalveraRangeSlider galveraRangeSlider);

	abstract void onRightHandleChanged(GalveraRangeSlider galveraRangeSlider);

	abstract void onSliderTouchUp();

	abstract void onSliderTouchDown();

	abstract void onRangeDragStarted(GalveraRangeSlider galveraRangeSlider);

	abstract void onRangeDragEnded(GalveraRangeSlider galveraRangeSlider);

	abstract void onRangeSelected(GalveraRangeSlider galveraRangeSlider);

	abstract void onRangeReset();

	abstract void onPlaybackSeek();
}
