package com.galvera.Galvera;

/**
 * A colour of the FaceCam preview, each channel from 0 to 1.
 */
public class GalveraFaceCamColor {
	public float r;
	public float g;
	public float b;
	public float a;

	public GalveraFaceCamColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
}
