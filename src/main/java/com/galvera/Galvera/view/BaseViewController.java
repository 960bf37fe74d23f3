package com.galvera.Galvera.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

/**
 *
 * @description BaseViewController is an abstract class you can inherent when making 
 *              new view controllers. It has some useful functions and methods 
 *              and inherent from ContextWrapper.
 */
public abstract class BaseViewController extends ContextWrapper 
{ 
	protected LayoutInflater inflater;
	protected Context context;
	  
	public BaseViewController(Context base) 
	{
		super(base);
		this.context = base; 
	}
	
	/**
	 * Does nothing when there is no content view yet.
	 */
	public void hide() {
		View view = null;
		if((view = getContentView()) == null) 
			return;
		
		view.setVisibility(View.GONE);
	}
	
	public void show() {
		View view = null;
		if((view = getContentView()) == null)
			return;
		
		view.setVisibility(View.VISIBLE);
	}
	
	abstract public View getContentView(); 
	
	/**
	 * The inflater is created lazily once and cloned with this wrapper as its context. Views are
	 * inflated without a parent.
	 */
	public final View inflate(int layoutId) {
		if(inflater == null)
			inflater = LayoutInflater.from(context).cloneInContext(this);
		
	    return inflater.inflate(layoutId, null);
	}
}
