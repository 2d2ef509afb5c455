/*
 * Plays one YouTube video full screen, taking its id from the "id" extra and finishing at once if
 * the extra is missing. The video loads once the player reports ready; it pauses and resumes with
 * the activity and is released on destroy.
 */
package com.ralvetro.kecportal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pierfrancescosoffritti.youtubeplayer.AbstractYouTubeListener;
import com.pierfrancescosoffritti.youtubeplayer.YouTubePlayerView;

public class YoutubePlayerActivity extends AppCompatActivity {


    YouTubePlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.youtube_player);
        Bundle bundle = this.getIntent().getExtras();
        if(bundle == null || !bundle.containsKey("id")) {
            this.finish();
            return;
        }

        playerView = this.findViewById(R.id.youtube_player_view);
        playerView.enterFullScreen();
        playerView.initialize(new AbstractYouTubeListener() {
            @Override
            public void onReady() {
                // Starts playback at 0.0 seconds, the beginning of the video.
                playerView.loadVideo(getIntent().getExtras().getString("id"), 0.0f);
            }
        }, true);


    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (playerView != null) {
            // The null check covers the early finish above, where the view was never looked up.
            playerView.release();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerView.pauseVideo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.playVideo();
    }
}
