package com.pierfrancescosoffritti.youtubeplayer;

/**
 * Stand-in for android-youtube-player's AbstractYouTubeListener: the player's callbacks with
 * empty defaults. The stand-in YouTubePlayerView calls onReady once it is initialised.
 */
public abstract class AbstractYouTubeListener {
    public void onReady() {
    }
}
