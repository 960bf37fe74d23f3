package com.galvera.Galvera;

/**
 * FaceCam modes, stored as ints: AUTO records the camera when it can, ENABLED records audio only,
 * DISABLED records nothing; NONE means no mode was chosen yet.
 */
public final class FaceCamState {
	public static final int NONE = -1;
	public static final int ENABLED = 0;
	public static final int AUTO = 1;
	public static final int DISABLED = 2;

	private FaceCamState() {
	}
}
