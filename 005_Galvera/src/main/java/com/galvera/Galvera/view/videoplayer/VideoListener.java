/*
 * Marker type with no methods; PlayerOverlay keeps a list of them.
 */
package com.galvera.Galvera.view.videoplayer;

public interface VideoListener {

}
