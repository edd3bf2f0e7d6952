/*
 * Starts a VideoView once its media is prepared and hides the loading ProgressBar. It also stores
 * the MediaController in the view's tag, so code that holds only the VideoView can reach the
 * controller later.
 */
package com.dradevik.mcpeaddons;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    final AddonDetailActivity activity;
    final VideoView videoView;
    final MediaController controller;
    final ProgressBar progressBar;
    VideoPreparedListener(AddonDetailActivity a, VideoView v, MediaController c, ProgressBar pb) {

        this.activity = a;
        this.videoView = v;
        this.controller = c;
        this.progressBar = pb;
    }
    @Override
    public void onPrepared(MediaPlayer mp) {
        videoView.start();
        videoView.setTag(controller);
        progressBar.setVisibility(View.GONE);
    }
}
