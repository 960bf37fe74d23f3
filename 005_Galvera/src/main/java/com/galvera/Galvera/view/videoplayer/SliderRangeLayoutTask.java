/*
 * Positions the slider's rightTrack between the centres of the min and max thumbs. When those
 * handles are hidden, it instead spans from half a value thumb past the min centre to the value
 * thumb's centre.
 */
package com.galvera.Galvera.view.videoplayer;

final class SliderRangeLayoutTask implements Runnable
{
	final GalveraRangeSlider slider;

	SliderRangeLayoutTask(GalveraRangeSlider galveraRangeSlider)
	{
		this.slider = galveraRangeSlider;
	}

	public final void run()
	{
		int leftEdge = (int)(this.slider.minThumbParams.leftMargin + this.slider.minThumbWidth / 2.0F);
		int rightEdge = (int)(this.slider.maxThumbParams.leftMargin + this.slider.maxThumbWidth / 2.0F);
		if (!this.slider.showMinMaxButtons)
		{
			leftEdge = (int)(leftEdge + this.slider.valueThumbWidth / 2.0F);
			rightEdge = (int)(this.slider.valueThumbParams.leftMargin + this.slider.valueThumbWidth / 2.0F);
		}
		this.slider.rightTrackParams.leftMargin = leftEdge;
		this.slider.rightTrackParams.width = (rightEdge - leftEdge);
		this.slider.rightTrack.setLayoutParams(this.slider.rightTrackParams);
	}
}
