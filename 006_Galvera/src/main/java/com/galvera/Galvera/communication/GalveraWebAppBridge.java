/*
 * Exposes methods to JavaScript in a web view and dispatches named page events by reflection to
 * methods of GalveraWebAppEventImplementation. The constructor creates one implementation for a
 * non-null view and registers it with the video, upload, auth and account listener lists; destroy
 * removes it from the same lists and releases it. trigger parses the event data as a JSON value
 * and calls the "EXT_" method whose parameter type matches the parsed value's class.
 */
package com.galvera.Galvera.communication;

import android.webkit.JavascriptInterface;

import com.galvera.Galvera.auth.AuthManager;
import com.galvera.Galvera.auth.LoginCallback;
import com.galvera.Galvera.auth.UserChangeCallback;
import com.galvera.Galvera.communication.account.Account;
import com.galvera.Galvera.communication.upload.UploadEvents;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.util.videotrim.VideoEvents;
import com.galvera.Galvera.view.GalveraView;

import java.lang.reflect.Method;

import org.json.JSONTokener;

public class GalveraWebAppBridge
{
	/**
	 * Null when constructed with no view or after destroy; trigger then still looks up the method
	 * but invokes nothing and returns true.
	 */
	private GalveraWebAppEventImplementation eventImplementation = null;
	private GalveraView webView = null;

	public GalveraWebAppBridge(GalveraView webView)
	{
		super();
		
		this.webView = webView;
		
		if (this.eventImplementation == null)
		{
			if (this.webView != null)
			{
				this.eventImplementation = new GalveraWebAppEventImplementation(this.webView);
				
				VideoEvents.addListener(this.eventImplementation);
				UploadEvents.addListener(this.eventImplementation);
				// The casts pick the addListener overload, so the one object is registered both as
				// login callback and as user-change callback.
				AuthManager.addListener((LoginCallback) this.eventImplementation);
				AuthManager.addListener((UserChangeCallback) this.eventImplementation);
				Account.addListener(this.eventImplementation);
			}
		}
	}
	
	@JavascriptInterface
	public void setDisableMenuSwipe(boolean disable)
	{
		if (this.webView != null)
			this.webView.setDisableMenuSwipe(disable);
	}
	
	public void destroy()
	{
		VideoEvents.removeListener(this.eventImplementation);
		UploadEvents.removeListener(this.eventImplementation);
		AuthManager.removeListener((LoginCallback) this.eventImplementation);
		AuthManager.removeListener((UserChangeCallback) this.eventImplementation);
		Account.removeListener(this.eventImplementation);
		
		this.eventImplementation.destroy();
		this.eventImplementation = null;
	}
	
	/**
	 * Returns false for a null event, "ap_convert", data that cannot be parsed, no matching
	 * method, or a failing call. JSONTokener.nextValue gives JSONObject for "{...}", JSONArray for
	 * "[...]", a String, Boolean or number otherwise; example: trigger("share", "{\"a\":1}") looks
	 * for EXT_share(JSONObject).
	 */
	@JavascriptInterface
	public boolean trigger(String event, String data)
	{
		boolean success = true;

		if (event == null)
			return false;
		
		if (event.equals("ap_convert"))
			return false;
		
		Object parameterObject = null;
		try
		{
			// Null data leads to the no-argument method lookup below.
			if (data != null)
				parameterObject = new JSONTokener(data).nextValue();
		}
		catch (NullPointerException e)
		{
			GalveraLog.info("Problems creating parameter object from data: " + data + ", " + (parameterObject != null ? parameterObject.getClass().toString() : "null"));
			return false;
		} 
		catch (Exception e)
		{
			GalveraLog.info("Problems creating parameter object from data: " + data + ", " + (parameterObject != null ? parameterObject.getClass().toString() : "null"));
			return false;
		}
		
		Method implementationMethod = null;
		try
		{
			if (parameterObject == null)
				implementationMethod = GalveraWebAppEventImplementation.class.getDeclaredMethod("EXT_" + event);
			else
				implementationMethod = GalveraWebAppEventImplementation.class.getDeclaredMethod("EXT_" + event, parameterObject.getClass());
		}
		catch (Exception e)
		{
			GalveraLog.warning("Could not find implementation for: " + event + ", " + (parameterObject != null ? parameterObject.getClass().toString() : "null"));
			return false;
		}

		if (implementationMethod != null && this.eventImplementation != null)
		{
			try
			{
				// A method with no parameters is invoked with an empty argument list.
				if (parameterObject == null)
					implementationMethod.invoke(eventImplementation);
				else
					implementationMethod.invoke(eventImplementation, parameterObject);
			}
			catch (Exception e)
			{
				// Exceptions thrown inside the called method arrive here wrapped in
				// InvocationTargetException and make the result false.
				e.printStackTrace();
				GalveraLog.error("Error invoking implementation method for webapp event: " + event + ", " + e.getMessage());
				success = false;
			}
		}

		return success;
	}
}
