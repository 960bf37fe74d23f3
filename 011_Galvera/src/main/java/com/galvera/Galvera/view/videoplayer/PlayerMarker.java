/*
 * Empty marker interface, implemented by the session player to tag itself.
 */
package com.galvera.Galvera.view.videoplayer;

public interface PlayerMarker {

}
