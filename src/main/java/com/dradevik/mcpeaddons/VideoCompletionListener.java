/*
 * Loops video playback: when playback completes, the listener calls start on the same VideoView
 * again, so the clip keeps replaying.
 */
package com.dradevik.mcpeaddons;

import android.media.MediaPlayer;
import android.widget.VideoView;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    final AddonDetailActivity activity;
    final VideoView videoView;

    VideoCompletionListener(AddonDetailActivity a, VideoView vv) {

        this.activity = a;
        this.videoView = vv;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {

        videoView.start();
    }

}
