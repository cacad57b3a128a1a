/*
 * Callback interface that receives download progress, success and failure reports, each carrying
 * the affected LocalVideoEntity.
 */
package com.ixlevan.m3u8;

import com.ixlevan.m3u8.entity.LocalVideoEntity;

public interface MediaDownloadCallback {

    void updateDownloadingProgress(float percent, LocalVideoEntity localVideoEntity);

    void downloadMediaSuc(LocalVideoEntity localVideoEntity);

    void downloadMediaFail(LocalVideoEntity localVideoEntity);
}
