package com.pierfrancescosoffritti.youtubeplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for android-youtube-player's YouTubePlayerView. The video service can't be reached
 * here, so this view plays nothing: it tells the listener it is ready after initialize, as the
 * real player does once its page has loaded, and shows the id of the video it was asked to load,
 * the start second and whether it is playing or paused.
 */
public class YouTubePlayerView extends FrameLayout {
    private final TextView statusView;
    private AbstractYouTubeListener listener;
    private String videoId;
    private float startSeconds;
    private boolean playing;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        statusView = new TextView(context);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(Color.WHITE);
        addView(statusView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * handleNetworkEvents is ignored here; in the library it makes the player watch the device's
     * connectivity and recover when the network comes back.
     */
    public void initialize(AbstractYouTubeListener listener, boolean handleNetworkEvents) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (this.listener != null)
                this.listener.onReady();
        });
    }

    public void enterFullScreen() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);
        }
    }

    public void loadVideo(String videoId, float startSeconds) {
        this.videoId = videoId;
        this.startSeconds = startSeconds;
        playing = true;
        showStatus();
    }

    public void playVideo() {
        playing = true;
        showStatus();
    }

    public void pauseVideo() {
        playing = false;
        showStatus();
    }

    public void release() {
        listener = null;
        videoId = null;
        playing = false;
        removeAllViews();
    }

    private void showStatus() {
        if (videoId == null)
            return;
        statusView.setText(String.format(java.util.Locale.getDefault(), "Video %s from %.0f s (%s)",
                videoId, startSeconds, playing ? "playing" : "paused"));
    }
}
