/*
 * Holds top-bar settings read from JSON: the action button, back button, notification icon, modal
 * icon and center content. The constructor passes the object to JsonModel and then runs populate
 * on the stored json. Populate fills the fields through the inherited getBoolean and getString
 * readers. When json is null every field keeps its default of false or null.
 */
package com.galvera.Galvera.data;

import com.galvera.Galvera.model.JsonModel;

import org.json.JSONObject;

public final class TopBarConfig extends JsonModel {
	
	public boolean showActionButton  		= false;
	public boolean actionButtonEnabled 		= false;
	public String  actionButtonText	   		= null;
	public String  actionButtonId  	   		= null;
	
	public boolean showBackButton    		= false;
	public boolean customBackButtonBehaviour	= false;
	public boolean showNotificationIcon  	= false;
	
	public String modalIcon					= null;
	
	public CenterType centerType	  		= null;
	public String 	  centerText	  		= null;
	
	/**
	 * The center is valid only when a type is set, and a LABEL type also needs text. A LOGO type
	 * passes with no text, while a LABEL with null text fails.
	 */
	public boolean hasValidCenter() {
		if(centerType == null) {
			return false;
		}
		if(CenterType.LABEL.equals(centerType) && centerText == null) {
			return false;
		}
		return true;
	}
	
	public TopBarConfig(JSONObject jobj) {
		super(jobj);
		// The base constructor is expected to set json, which is parsed here so the fields are
		// filled before the constructor returns.
		this.populate(this.json);
	}
	
	/**
	 * The superclass populate runs first, so the inherited getters can read this object.
	 */
	protected void populate(JSONObject json) {
		super.populate(json);
		
		if (json!=null) {
			showActionButton = getBoolean( "show_action_button" );
			actionButtonEnabled = getBoolean( "action_button_enabled" );
			actionButtonText = getString( "action_button_text" );
			actionButtonId = getString( "action_button_id" );
			
			showBackButton = getBoolean( "show_back_button" );
			showNotificationIcon = getBoolean( "show_notification_icon" );
			customBackButtonBehaviour = getBoolean( "custom_back_button_behaviour" );
			
			modalIcon = getString( "modal_icon" );
			
			// The center_type key is optional, and when it is absent centerType stays null. A
			// present name that is not label or logo makes fromName throw. The center_text key is
			// read either way.
			if(getString( "center_type" ) != null) {
				centerType = CenterType.fromName( getString( "center_type" ) );
			}
			centerText = getString( "center_text" );
		}
	}

}
