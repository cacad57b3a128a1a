package com.module.common.network;

import java.io.File;

/**
 * Result of NetWorkService.downloadFile; progress runs from 0 to 1.
 */
public interface NetWorkDownloadCallBack {

    void onSuccess(File file);

    void onProgress(float progress);

    void onFailure(Exception e);
}
