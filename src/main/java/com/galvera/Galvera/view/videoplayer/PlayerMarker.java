/*
 * An empty marker interface with no members; CommentaryPlayerView implements it.
 */
package com.galvera.Galvera.view.videoplayer;

public interface PlayerMarker {
}
