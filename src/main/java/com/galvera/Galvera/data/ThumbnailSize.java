/*
 * Three thumbnail size levels, ordered from LOW to HIGH.
 */
package com.galvera.Galvera.data;

public enum ThumbnailSize {
	LOW, 
	MEDIUM, 
	HIGH
}
