package com.galvera.Galvera.data;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Changes Galvera UI color theme
 *
 */
public final class Theme {
    
    /**
     * Holds custom theme
     */
    private static HashMap customTheme = null;
    
    /**
     * Accepted color keys with default values
     */
    private static HashMap defaultTheme() {
        HashMap theme = new HashMap();
        
        theme.put("brand-core", "#0082cc");
        theme.put("brand-primary", "#00cccc");

        theme.put("topbar-color", "#ffffff");
        theme.put("topbar-button-color", "#ffffff");
        theme.put("topbar-button-color-highlighted", "#ffffffcc");
        theme.put("topbar-button-bgcolor", "#0459aa");
        theme.put("topbar-button-bgcolor-highlighted", "#1469ba");
        theme.put("topbar-icon-tint-color", "#6fcbff");
        theme.put("topbar-icon-tint-color-highlighted", "#ffffff");
        
        theme.put("sidemenu-bgcolor", "#232c37");

        theme.put("sidemenu-item-color", "#8298b1");
        theme.put("sidemenu-item-bgcolor", "#232c37");
        theme.put("sidemenu-item-bgcolor-highlighted", "#00cccc");
        theme.put("sidemenu-item-description-color", "#4a6079");
        
        theme.put("sidemenu-icon-tint-color", "#ffffff");

        theme.put("sidemenu-section-color", "#4a6079");
        theme.put("sidemenu-section-bgcolor", "#232c37");
        
        theme.put("sidemenu-primary-badge-color", "#ffffff");
        theme.put("sidemenu-primary-badge-bgcolor", "#ff0066");
        theme.put("sidemenu-secondary-badge-color", "#ffffff");
        theme.put("sidemenu-secondary-badge-bgcolor", "#6c7c8e");
        
        theme.put("splashscreen-bgcolor", "#0082cc");
        
        return theme;
    }

    /**
     * Set custom theme that will override default values
     * @param customValues map of color names to color values
     */
    public static void applyTheme(HashMap customValues) {
    	// Start from a fresh default map so keys left out of customValues keep their defaults; a
    	// null customValues throws here before the current theme is replaced.
    	HashMap newTheme = defaultTheme();
    	newTheme.putAll(customValues);
    	// The merged map is stored and handed out by getTheme, so callers that change it change
    	// the active theme.
    	customTheme = newTheme;
    }
    
    /**
     * Get current theme
     * @return map with all applied color values
     */
    public static HashMap getTheme() {
    	// With no custom theme applied, each call builds a new default map, so changes to the
    	// result are not kept.
    	if(customTheme == null) {
    		return defaultTheme();
    	} else {
    		return customTheme;
    	}
    }
    
    /**
     * Get current theme value
     * @param color color name
     * @return color value, or null if the name is unknown
     */
    public static String getColor(String color) {
    	// Merging onto fresh defaults means a custom map holding only some keys still resolves the
    	// rest.
    	HashMap theme = defaultTheme();
    	if(customTheme != null) {
    		theme.putAll(customTheme);
    	}
    	// containsKey keeps unknown names apart from names that resolve to a value.
    	if(theme.containsKey(color)) {
    		return (String) theme.get(color);
    	} else {
    		return null;
    	}
    }

	/**
	 * Converts theme into Json for the web view
	 * @param theme theme map
	 * @return JSON object, or null if the theme has no brand-core color
	 */
	public static JSONObject toWebViewJson(HashMap theme) {
		// Without brand-core the web view gets no theme at all; a missing brand-primary is still
		// passed on as whatever get returns.
		if(theme == null || !theme.containsKey("brand-core")) {
			return null;
		}
		
		JSONObject webViewTheme = new JSONObject();
		try {
			webViewTheme.put("@brand-core", theme.get("brand-core"));
			webViewTheme.put("@brand-primary", theme.get("brand-primary"));
			return webViewTheme;
			
		} catch (Exception e) {
			// The message is built but never written anywhere.
			new StringBuilder("Couldn't create webview theme: ").append(e.getMessage()).toString();
			return null;
		}
	}



}
