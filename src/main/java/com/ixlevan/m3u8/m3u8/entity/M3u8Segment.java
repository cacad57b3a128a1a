/*
 * Describes one media segment of a playlist: its URL, its duration and the original EXTINF line
 * text as read, all held in plain fields set through setters.
 */
package com.ixlevan.m3u8.m3u8.entity;

public class M3u8Segment {

    private String tsUrl;
    private float duration;
    private String originEXTINFStr;

    public String getTsUrl() {
        return tsUrl;
    }

    public void setTsUrl(String tsUrl) {
        this.tsUrl = tsUrl;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public String getOriginEXTINFStr() {
        return originEXTINFStr;
    }

    public void setOriginEXTINFStr(String originEXTINFStr) {
        this.originEXTINFStr = originEXTINFStr;
    }
}
