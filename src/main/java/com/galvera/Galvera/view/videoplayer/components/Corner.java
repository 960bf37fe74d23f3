/*
 * The four player corners that the face cam overlay snaps to.
 */
package com.galvera.Galvera.view.videoplayer.components;

public enum Corner {
   TOP_LEFT,
   TOP_RIGHT,
   BOTTOM_LEFT,
   BOTTOM_RIGHT;
}
