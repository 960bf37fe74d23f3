package com.galvera.Galvera.view.videoplayer;

import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Runnable that sets the left margin of one image view in the slider.
 */
final class ThumbMarginTask implements Runnable
{
	final int margin;
	final ImageView imageView;
	final GalveraRangeSlider slider;

	ThumbMarginTask(GalveraRangeSlider galveraRangeSlider, ImageView paramView, int marginLeft)
	{
		this.slider = galveraRangeSlider;
		this.imageView = paramView;
		this.margin = marginLeft;
	}

	public final void run()
	{
		// The cast assumes the view sits in a RelativeLayout; any other parent throws
		// ClassCastException.
		RelativeLayout.LayoutParams localLayoutParams = (RelativeLayout.LayoutParams)this.imageView.getLayoutParams();
		localLayoutParams.leftMargin = this.margin;
		this.imageView.setLayoutParams(localLayoutParams);
	}
}
