package com.ixlevan.m3u8.entity;

/**
 * Download state of one video as saved in LocalVideo.json: state 0 not downloading or failed, 1
 * downloading, 2 paused, 3 finished; progress from 0 to 1.
 */
public class VideoDownloadState {
    private int state;
    private float progress;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
