/*
 * Shows or hides the slider's min and max handles, acting only when the requested visibility
 * differs from showMinMaxButtons, so repeated calls do nothing. Hiding shrinks both handle widths
 * to 2 and insets leftTrack by half a handle plus half the value thumb. Showing restores the
 * default widths and insets by half a handle only.
 */
package com.galvera.Galvera.view.videoplayer;

import android.view.View;

final class SliderVisibilityTask implements Runnable
{
	final boolean visible;
	final GalveraRangeSlider slider;

	SliderVisibilityTask(GalveraRangeSlider galveraRangeSlider, boolean visible)
	{
		this.slider = galveraRangeSlider;
		this.visible = visible;
	}

	public final void run()
	{
		if ((this.slider.showMinMaxButtons) && (!this.visible))
		{
			this.slider.showMinMaxButtons = this.visible;
			this.slider.minThumb.setVisibility(View.INVISIBLE);
			this.slider.maxThumb.setVisibility(View.INVISIBLE);
			// Example: with a value thumb 30 wide, each inset becomes (int)(1 + 15) = 16.
			this.slider.minThumbWidth = 2;
			this.slider.maxThumbWidth = 2;
			this.slider.leftTrackParams.leftMargin = (int)(this.slider.minThumbWidth / 2.0F + this.slider.valueThumbWidth / 2.0F);
			this.slider.leftTrackParams.rightMargin = (int)(this.slider.maxThumbWidth / 2.0F + this.slider.valueThumbWidth / 2.0F);
			this.slider.leftTrack.setLayoutParams(this.slider.leftTrackParams);
			this.slider.requestLayout();
 		} else {
			if ((!this.slider.showMinMaxButtons) && (this.visible))
			{
				this.slider.showMinMaxButtons = this.visible;
				this.slider.minThumb.setVisibility(View.VISIBLE);
				this.slider.maxThumb.setVisibility(View.VISIBLE);
				this.slider.minThumbWidth = this.slider.defaultMinThumbWidth;
				this.slider.maxThumbWidth = this.slider.defaultMaxThumbWidth;
				this.slider.leftTrackParams.leftMargin = ((int)(this.slider.minThumbWidth / 2.0F));
				this.slider.leftTrackParams.rightMargin = ((int)(this.slider.maxThumbWidth / 2.0F));
				this.slider.leftTrack.setLayoutParams(this.slider.leftTrackParams);
				this.slider.requestLayout();
			}
		}
	}
}
