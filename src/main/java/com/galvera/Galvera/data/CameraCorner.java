/*
 * Maps each of four camera corners to a text label, and fromLabel turns a label back into its
 * corner.
 */
package com.galvera.Galvera.data;

public enum CameraCorner {
	BOTTOM_RIGHT("BottomRight"), 
	BOTTOM_LEFT("BottomLeft"), 
	TOP_RIGHT("TopRight"), 
	TOP_LEFT("TopLeft");

	private String label;
	CameraCorner(String inLabel) 
	{
		this.label = inLabel;
	}

	/**
	 * The match is exact and case-sensitive, and it returns null for a null or unknown label.
	 */
	public static CameraCorner fromLabel(String label)
	{
		if (label==null) {
			return null;
		}

		for (CameraCorner f : values()) {
			if (label.equals(f.label)) {
				return f;
			}
		}
		return null;
	}
}
