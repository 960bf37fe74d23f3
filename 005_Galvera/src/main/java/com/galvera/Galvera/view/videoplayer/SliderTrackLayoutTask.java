package com.galvera.Galvera.view.videoplayer;

/**
 * Sizes the fill view from the left offset and the selection ratio of the track width.
 */
final class SliderTrackLayoutTask implements Runnable
{
	final GalveraRangeSlider slider;

	SliderTrackLayoutTask(GalveraRangeSlider galveraRangeSlider)
	{
		this.slider = galveraRangeSlider;
	}

	public final void run()
	{
		int leftEdge = (int)(this.slider.minThumbWidth / 2.0F);
		// Example: leftOffset 10, trackWidth 200, ratio 0.5 gives 5 to 105, a width of 100.
		int rightEdge = leftEdge + (int)(this.slider.rightEdge * this.slider.streamProgress);
		// With hidden handles the fill starts half a thumb further in and spans the track
		// shortened by a thumb.
		if (!this.slider.showMinMaxButtons)
		{
			leftEdge += (int)(this.slider.valueThumbWidth / 2.0F);
			rightEdge = leftEdge + (int)((this.slider.rightEdge - this.slider.valueThumbWidth) * this.slider.streamProgress);
		}
		this.slider.selectedTrackParams.leftMargin = leftEdge;
		this.slider.selectedTrackParams.width = (rightEdge - leftEdge);
		this.slider.selectedTrack.setLayoutParams(this.slider.selectedTrackParams);
	}
}
