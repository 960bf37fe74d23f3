package com.galvera.Galvera;

public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
	public final static String APPLICATION_ID = "com.galvera.Galvera";
	public final static String BUILD_TYPE = "debug";
	public final static String FLAVOR = "";
	public final static int VERSION_CODE = 1600;
	public final static String VERSION_NAME = "1.6.0";
}
