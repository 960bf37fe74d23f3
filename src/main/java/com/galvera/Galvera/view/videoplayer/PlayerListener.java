/*
 * The callbacks a player view sends for lifecycle, buffering, completion, position, size,
 * configuration and state changes. Every method except onBuffering receives the player that raised
 * it.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.res.Configuration;

public interface PlayerListener {
    void onAttached(GalveraGenericVideoPlayerView player);

    void onBuffering(int percent);

    void onCompleted(GalveraGenericVideoPlayerView player);

    void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration configuration);

    void onDetached(GalveraGenericVideoPlayerView player);

    void onPositionChanged(GalveraGenericVideoPlayerView player, int position);

    void onSizeChanged(GalveraGenericVideoPlayerView player, int width, int height);

    void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState playerState);
}
