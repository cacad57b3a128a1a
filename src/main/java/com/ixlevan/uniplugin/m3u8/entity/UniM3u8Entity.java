/*
 * Holds the settings for one m3u8 download: playlist URL, request headers, save directory,
 * concurrent TS segment limit, and two JavaScript callbacks. Values come in through the full
 * constructor or the setters and go out through the getters, stored as given without checks or
 * copies.
 */
package com.ixlevan.uniplugin.m3u8.entity;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Map;

public class UniM3u8Entity {

    //同一时间，同一个m3u8下载TS的数量
    private int sameTimeDownloadTSCount = 1;
    //网络请求头
    private Map<String, String> headers;
    //M3U8文件地址
    private String url;
    /**
     * JavaScript callback stored alongside the finish callback; both stay null unless set.
     */
    private UniJSCallback progressJSCallback;
    private UniJSCallback finishJSCallback;
    private String saveDir;

    /**
     * Leaves the concurrent count at its default of 1 and every other field null.
     */
    public UniM3u8Entity() {
    }

    /**
     * The given count replaces the default of 1 as passed, so zero or a negative value is kept
     * too.
     */
    public UniM3u8Entity(String url, Map<String, String> headers, UniJSCallback progressJSCallback, UniJSCallback finishJSCallback, String saveDir, int sameTimeDownloadTSCount) {
        this.url = url;
        this.headers = headers;
        this.progressJSCallback = progressJSCallback;
        this.finishJSCallback = finishJSCallback;
        this.saveDir = saveDir;
        this.sameTimeDownloadTSCount = sameTimeDownloadTSCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UniJSCallback getProgressJSCallback() {
        return progressJSCallback;
    }

    public void setProgressJSCallback(UniJSCallback progressJSCallback) {
        this.progressJSCallback = progressJSCallback;
    }

    public UniJSCallback getFinishJSCallback() {
        return finishJSCallback;
    }

    public void setFinishJSCallback(UniJSCallback finishJSCallback) {
        this.finishJSCallback = finishJSCallback;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public int getSameTimeDownloadTSCount() {
        return sameTimeDownloadTSCount;
    }

    /**
     * Accepts any int; no range is enforced here.
     */
    public void setSameTimeDownloadTSCount(int sameTimeDownloadTSCount) {
        this.sameTimeDownloadTSCount = sameTimeDownloadTSCount;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
