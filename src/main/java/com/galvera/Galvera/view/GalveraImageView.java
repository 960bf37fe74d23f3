/*
 * Image view with rounded corners: when the radius is positive, it draws the image into a layer
 * and then erases everything outside a rounded rectangle. The radius comes from a layout attribute
 * in dp or from setBorderRadius in pixels. The erase path is rebuilt whenever the size or the
 * radius changes.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.galvera.Galvera.R;

public class GalveraImageView extends ImageView {
	private Paint borderPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
	private Path borderPath;
	private float borderRadius = 0;
	
	public GalveraImageView(Context context) {
		super(context);
		initAttributes(null);
	}
	
	public GalveraImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}
	
	public GalveraImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}
	
	private void initAttributes(AttributeSet attrs) {
		if( attrs != null ) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GalveraImageView);
			Resources r = getResources();
			// Reads attribute index 0 as a dp float and converts it to pixels; for example, 8 at
			// density 2.0 gives 16.
			borderRadius = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, a.getFloat(0, 0), r.getDisplayMetrics() );
		}
		
		// CLEAR makes every pixel the path covers transparent.
		borderPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
	}
	
	public float getBorderRadius() {
		return borderRadius;
	}
	
	private void updateBorderPath(int w, int h) {
		borderPath = new Path();
		borderPath.addRoundRect( new RectF(0, 0, w, h), borderRadius, borderRadius, Path.Direction.CW );
		// INVERSE_WINDING fills the area outside the rounded rectangle, so the CLEAR paint erases
		// only the corners.
		borderPath.setFillType( Path.FillType.INVERSE_WINDING );
	}
	
	/**
	 * Takes pixels, unlike the dp layout attribute; before layout the size is 0x0, and
	 * onSizeChanged rebuilds the path later.
	 */
	public void setBorderRadius( float borderRadius ) {
		this.borderRadius = borderRadius;
		updateBorderPath( getWidth(), getHeight() );
		invalidate();
	}
	
	@Override
	protected void onSizeChanged( int w, int h, int oldW, int oldH ) {
		super.onSizeChanged( w, h, oldW, oldH );
		
		if( w != oldW || h != oldH )
			updateBorderPath( w, h );
	}
	
	@Override
	protected void onDraw( Canvas canvas ) {
		if( borderRadius > 0 ) {
			// The separate layer makes CLEAR erase only this view's drawing, not what lies behind
			// it.
			canvas.saveLayerAlpha( 0, 0, canvas.getWidth(), canvas.getHeight(), 0xff, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG );
			super.onDraw(canvas);
			
			// Null until the first size change or setBorderRadius call; until then, the corners
			// are drawn unrounded.
			if( borderPath != null )
				canvas.drawPath( borderPath, borderPaint );
		}
		else {
			super.onDraw(canvas);
		}
	}
}
