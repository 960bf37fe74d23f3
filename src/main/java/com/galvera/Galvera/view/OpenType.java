/*
 * Open tasks switch on this; some rewrite it before switching.
 */
package com.galvera.Galvera.view;

/**
 * Enumeration for our open types.
 */
public enum OpenType
{
    NEW_ACTIVITY, CURRENT_ACTIVITY, OLD_OR_NEW_ACTIVITY
}
