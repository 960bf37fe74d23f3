package com.galvera.Galvera.view;

/**
 * <p>Social top bar supports many modular states,
 * these enumerations control the state of top bar 
 * modules and determine what they are displaying.</p>
 * 
 */
public enum ComponentState {
    /**
     * Show Galvera logo 
     */
    LOGO,
    /**
     * Show a text label
     */
    LABEL,
    /**
     * Show upload progress bar 
     */
    UPLOAD
}
