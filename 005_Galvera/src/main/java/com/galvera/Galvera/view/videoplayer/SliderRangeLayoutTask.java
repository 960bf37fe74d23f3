package com.galvera.Galvera.view.videoplayer;

/**
 * Sizes the range view to span from the left handle to the right handle.
 */
final class SliderRangeLayoutTask implements Runnable
{
	final GalveraRangeSlider slider;

	SliderRangeLayoutTask(GalveraRangeSlider galveraRangeSlider)
	{
		this.slider = galveraRangeSlider;
	}

	public final void run()
	{
		int leftEdge = (int)(this.slider.leftHandleParams.leftMargin + this.slider.leftOffset / 2.0F);
		int rightEdge = (int)(this.slider.rightHandleParams.leftMargin + this.slider.rightOffset / 2.0F);
		if (!this.slider.visible)
		{
			leftEdge = (int)(leftEdge + this.slider.thumbSize / 2.0F);
			// With hidden handles the right edge follows the thumb centre, not the right handle.
			rightEdge = (int)(this.slider.thumbParams.leftMargin + this.slider.thumbSize / 2.0F);
		}
		this.slider.rangeParams.leftMargin = leftEdge;
		this.slider.rangeParams.width = (rightEdge - leftEdge);
		this.slider.rangeView.setLayoutParams(this.slider.rangeParams);
	}
}
