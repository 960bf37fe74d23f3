/*
 * Base for panels that wrap a Context and expose one root View. hide and show switch that view
 * between GONE and VISIBLE, and do nothing while getView returns null. inflate creates a single
 * LayoutInflater cloned into this wrapper on first use and reuses it after that.
 */
package com.galvera.Galvera.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseOverlay extends ContextWrapper {
	
	protected Context context;
	protected LayoutInflater inflater;
	
	public BaseOverlay(Context context)
	{
		super(context);
		this.context = context;
	}
	
	public abstract View getView();
	
	public void hide()
	{
		View view = this.getView();
		if(view == null) return;
		
		view.setVisibility(View.GONE);
	}
	
	public void show()
	{
		View view  = this.getView();
		if(view == null) return;
		
		view.setVisibility(View.VISIBLE);
	}
	
	public final View inflate(int resId)
	{
		/*
		 * Inflater cloned into this wrapper context.
		 */
		if(this.inflater == null) 
		{
			this.inflater = LayoutInflater.from(this.context).cloneInContext(this);
		}
		
		return this.inflater.inflate(resId, null);
	}
}
