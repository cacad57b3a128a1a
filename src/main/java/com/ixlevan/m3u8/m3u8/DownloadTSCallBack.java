/*
 * Callback for one segment download: a final success flag, plus progress reports.
 */
package com.ixlevan.m3u8.m3u8;

//下载ts的回调
public interface DownloadTSCallBack {
    void downloadFinish(boolean success);

    void downloadProgress(float progress);
}
