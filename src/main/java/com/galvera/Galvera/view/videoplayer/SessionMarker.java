package com.galvera.Galvera.view.videoplayer;

/**
 * 
 * Marker interface implemented by the session player.
 *
 */
public interface SessionMarker {

}
