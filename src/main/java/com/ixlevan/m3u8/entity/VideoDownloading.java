/*
 * Pairs one video record with a download model held as a plain Object, so callers must know and
 * cast its real type themselves.
 */
package com.ixlevan.m3u8.entity;

public class VideoDownloading {
    private LocalVideoEntity localVideoEntity;
    private Object downloadModel;

    public Object getDownloadModel() {
        return downloadModel;
    }

    public void setDownloadModel(Object downloadModel) {
        this.downloadModel = downloadModel;
    }

    public LocalVideoEntity getLocalVideoEntity() {
        return localVideoEntity;
    }

    public void setLocalVideoEntity(LocalVideoEntity localVideoEntity) {
        this.localVideoEntity = localVideoEntity;
    }
}
