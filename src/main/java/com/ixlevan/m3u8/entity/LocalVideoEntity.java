/*
 * Mutable record of one video download: the source url, the folder its files go under, its
 * download state, the resolved variant url and how many segments to fetch at once. M3u8Mgr creates
 * downloads from it, resumes them from it and saves it through MediaDownloadFileMgr, so a later
 * call can find the download again by its url.
 */
package com.ixlevan.m3u8.entity;

public class LocalVideoEntity {

    private String videoHomePath;
    private String url;
    /**
     * M3u8Mgr reads state 3 as finished, and sets state 1 when a download starts or resumes.
     */
    private VideoDownloadState videoDownloadState;
    /**
     * The variant's url when url is a master playlist, as origin.m3u8 then holds the variant.
     */
    private String subUrl;

    //同一时间下载的TS的数量
    private int sameTimeDownloadTSCount=1;

    public LocalVideoEntity(String videoHomePath, String url) {
        this.videoHomePath = videoHomePath;
        this.url = url;
    }

    public LocalVideoEntity() {
    }


    public String getVideoHomePath() {
        return videoHomePath;
    }

    public void setVideoHomePath(String videoHomePath) {
        this.videoHomePath = videoHomePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public VideoDownloadState getVideoDownloadState() {
        return videoDownloadState;
    }

    public void setVideoDownloadState(VideoDownloadState videoDownloadState) {
        this.videoDownloadState = videoDownloadState;
    }

    public String getSubUrl() {
        return subUrl;
    }

    public void setSubUrl(String subUrl) {
        this.subUrl = subUrl;
    }

    public int getSameTimeDownloadTSCount() {
        return sameTimeDownloadTSCount;
    }

    public void setSameTimeDownloadTSCount(int sameTimeDownloadTSCount) {
        this.sameTimeDownloadTSCount = sameTimeDownloadTSCount;
    }
}
