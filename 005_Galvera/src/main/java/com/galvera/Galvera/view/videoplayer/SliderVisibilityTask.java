package com.galvera.Galvera.view.videoplayer;

import android.view.View;

/**
 * Shows or hides the slider handles and changes the track margins to match; it does nothing if the
 * visibility is already the one requested.
 */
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
		if ((this.slider.visible) && (!this.visible))
		{
			this.slider.visible = this.visible;
			this.slider.leftHandle.setVisibility(View.INVISIBLE);
			this.slider.rightHandle.setVisibility(View.INVISIBLE);
			// Hidden handles shrink the offsets to 2, so the margins become 1 + thumbSize/2; with
			// thumbSize 20 that is 11.
			this.slider.leftOffset = 2;
			this.slider.rightOffset = 2;
			this.slider.trackParams.leftMargin = (int)(this.slider.leftOffset / 2.0F + this.slider.thumbSize / 2.0F);
			this.slider.trackParams.rightMargin = (int)(this.slider.rightOffset / 2.0F + this.slider.thumbSize / 2.0F);
			this.slider.trackView.setLayoutParams(this.slider.trackParams);
			this.slider.requestLayout();
 		} else {
			if ((!this.slider.visible) && (this.visible))
			{
				this.slider.visible = this.visible;
				this.slider.leftHandle.setVisibility(View.VISIBLE);
				this.slider.rightHandle.setVisibility(View.VISIBLE);
				// Visible handles put back the default offsets, and the margins then leave out the
				// half-thumb.
				this.slider.leftOffset = this.slider.defaultLeftOffset;
				this.slider.rightOffset = this.slider.defaultRightOffset;
				this.slider.trackParams.leftMargin = ((int)(this.slider.leftOffset / 2.0F));
				this.slider.trackParams.rightMargin = ((int)(this.slider.rightOffset / 2.0F));
				this.slider.trackView.setLayoutParams(this.slider.trackParams);
				this.slider.requestLayout();
			}
		}
	}
}
