/*
 * Video quality choices: an HLS option plus three fixed levels.
 */
package com.galvera.Galvera.data;

public enum VideoQuality {
    HLS, 
	LOW, 
	MEDIUM, 
	HIGH
}
