/*
 * Two kinds of center content, shown as lower-case names and read back from names in any case.
 */
package com.galvera.Galvera.data;

import android.annotation.SuppressLint;

public enum CenterType {
	LABEL, 
	LOGO;
	
	@SuppressLint("DefaultLocale") 
	public String toString() {
		return this.name().toString().toLowerCase();
	}
	
	@SuppressLint("DefaultLocale") 
	public static CenterType fromName(String centerTypeName) {
		// For example, "logo" gives LOGO, while an unknown name makes valueOf throw
		// IllegalArgumentException.
		return CenterType.valueOf(centerTypeName.toUpperCase());
	}
	
}
