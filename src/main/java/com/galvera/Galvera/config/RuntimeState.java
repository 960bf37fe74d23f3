package com.galvera.Galvera.config;

/**
 * State of the SDK runtime: the native part loaded, then initialized, or disabled for good.
 */
public enum RuntimeState {
	UNINITIALIZED,
	LOADED,
	INITIALIZED,
	DISABLED
}
