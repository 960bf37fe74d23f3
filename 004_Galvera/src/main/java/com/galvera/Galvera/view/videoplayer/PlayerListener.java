package com.galvera.Galvera.view.videoplayer;

/**
 * Player listener
 */
public interface PlayerListener {
  
}
