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
		int leftEdge = (int)(this.slider.leftOffset / 2.0F);
		// Example: leftOffset 10, trackWidth 200, ratio 0.5 gives 5 to 105, a width of 100.
		int rightEdge = leftEdge + (int)(this.slider.trackWidth * this.slider.selectionRatio);
		// With hidden handles each end moves in by half a thumb.
		if (!this.slider.visible)
		{
			leftEdge += (int)(this.slider.thumbSize / 2.0F);
			rightEdge -= (int)(this.slider.thumbSize / 2.0F);
		}
		this.slider.fillParams.leftMargin = leftEdge;
		this.slider.fillParams.width = (rightEdge - leftEdge);
		this.slider.fillView.setLayoutParams(this.slider.fillParams);
	}
}
