package com.galvera.Galvera.communication;

/**
 * Marker interface
 *
 */
public interface MarkerInterface {
	
}
