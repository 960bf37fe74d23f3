package com.galvera.Galvera.config;

/**
 * Whether the SDK's UI side has been set up for the host activity.
 */
public enum UiState {
	UNINITIALIZED,
	INITIALIZED
}
