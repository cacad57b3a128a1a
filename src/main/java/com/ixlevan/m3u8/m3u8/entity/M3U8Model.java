/*
 * Pairs a parsed playlist with a sub-URL string in a plain mutable holder; both fields stay null
 * until they are set through the constructor or the setters.
 */
package com.ixlevan.m3u8.m3u8.entity;

public class M3U8Model {
    private M3u8 m3u8;
    private String subUrl;

    public M3U8Model() {
    }

    public M3U8Model(M3u8 m3u8, String subUrl) {
        this.m3u8 = m3u8;
        this.subUrl = subUrl;
    }

    public M3u8 getM3u8() {
        return m3u8;
    }

    public void setM3u8(M3u8 m3u8) {
        this.m3u8 = m3u8;
    }

    public String getSubUrl() {
        return subUrl;
    }

    public void setSubUrl(String subUrl) {
        this.subUrl = subUrl;
    }
}
