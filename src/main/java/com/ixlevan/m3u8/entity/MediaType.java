package com.ixlevan.m3u8.entity;

public enum MediaType {

    M3U8,MP4,Unknown;

    /**
     * Matches only the url's ending, ignoring case, so a null url or one with a query after the
     * extension, such as "a.m3u8?t=1", gives Unknown.
     */
    public static MediaType getMediaType(String url) {
        MediaType result = MediaType.Unknown;
        if (url == null) {
            return result;
        }
        if (url.toLowerCase().endsWith(".m3u8")) {
            result = MediaType.M3U8;
        } else if (url.toLowerCase().endsWith(".mp4")) {
            result = MediaType.MP4;
        }
        return result;
    }
}
