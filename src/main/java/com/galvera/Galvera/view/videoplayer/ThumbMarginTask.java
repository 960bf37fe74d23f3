/*
 * Runnable that moves a slider thumb horizontally by setting its left margin; the image view's
 * params must be RelativeLayout.LayoutParams, or the cast throws ClassCastException.
 */
package com.galvera.Galvera.view.videoplayer;

import android.widget.ImageView;
import android.widget.RelativeLayout;

final class ThumbMarginTask implements Runnable
{
	final int margin;
	final ImageView imageView;
	final GalveraRangeSlider slider;

	ThumbMarginTask(GalveraRangeSlider galveraRangeSlider, ImageView imageView, int marginLeft)
	{
		this.slider = galveraRangeSlider;
		this.imageView = imageView;
		this.margin = marginLeft;
	}

	public final void run()
	{
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.imageView.getLayoutParams();
		params.leftMargin = this.margin;
		this.imageView.setLayoutParams(params);
	}
}
