package com.galvera.Galvera.data;

/**
 * Result of a background string job on a file (FileStorage.readAsync, Md5Task): the path it ran
 * on and the string it produced.
 */
public interface StringCallback {
	void onResult(String path, String result);
}
