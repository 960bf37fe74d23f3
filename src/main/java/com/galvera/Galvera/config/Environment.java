package com.galvera.Galvera.config;

/**
 * Server environment whose URL map Config reads.
 */
public enum Environment {
	PRODUCTION,
	DEV
}
