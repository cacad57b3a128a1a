package com.ixlevan.m3u8.m3u8.entity;

/**
 * A segment waiting for download, with its position in the playlist's segment list.
 */
public class DownloadM3u8Segment {
    private M3u8Segment segment;
    private int index;

    public M3u8Segment getSegment() {
        return segment;
    }

    public int getIndex() {
        return index;
    }
}
