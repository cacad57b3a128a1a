package com.ixlevan.m3u8.entity;

public enum MediaType {

    M3U8,MP4,Unknown;

    /**
     * Matches only the ending of the url before any query, ignoring case, so "a.m3u8?t=1" gives
     * M3U8 and a null url gives Unknown.
     */
    public static MediaType getMediaType(String url) {
        MediaType result = MediaType.Unknown;
        if (url == null) {
            return result;
        }
        String path = url.toLowerCase().split("\\?", 2)[0];
        if (path.endsWith(".m3u8")) {
            result = MediaType.M3U8;
        } else if (path.endsWith(".mp4")) {
            result = MediaType.MP4;
        }
        return result;
    }
}
