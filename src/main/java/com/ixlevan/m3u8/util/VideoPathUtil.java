/*
 * Builds filesystem paths for downloaded videos: a shared root under the app's files directory,
 * and per-video playlist paths formed by joining a video's home path, with its trailing slash
 * removed, to file names held as constants on MediaDownloadMgr.
 */
package com.ixlevan.m3u8.util;

import com.app.wrs.project.media.download.util.FileUtil;
import com.ixlevan.m3u8.MediaDownloadMgr;
import com.ixlevan.m3u8.entity.LocalVideoEntity;

public class VideoPathUtil {

    public static String getLocalVideoFilePath() {
        // Requires MediaDownloadMgr to hold a context already; the directory is created on every
        // call.
        String rootFilePath = MediaDownloadMgr.getInstance().getContext().getFilesDir().getAbsolutePath() + "/video";
        createDir(rootFilePath);
        return rootFilePath;
    }

    public static String getM3u8PlayFilePathWithLocalVideo(LocalVideoEntity entity) {
        return getLocalVideoPath(entity) + "/" + getM3u8PlayFileRelativePathWithLocalVideo(entity);
    }

    public static String getM3u8PlayFileRelativePathWithLocalVideo(LocalVideoEntity entity) {
        return MediaDownloadMgr.M3U8_FILE_NAME;
    }

    public static String getM3u8OriginFilePathWithLocalVideo(LocalVideoEntity entity) {
        return getLocalVideoPath(entity) + "/" + MediaDownloadMgr.M3U8_ORIGINAL_FILE_NAME;
    }

    /**
     * 获取本地影片存在的路径（去掉末尾的"/"）
     */
    public static String getLocalVideoPath(LocalVideoEntity entity) {
        String localPath = entity.getVideoHomePath();
        // Strips a single slash only, e.g. "/v/a/" gives "/v/a" but "/v/a//" gives "/v/a/".
        if (localPath.endsWith("/")) {
            localPath = localPath.substring(0, localPath.length() - 1);
        }
        return localPath;
    }

    public static void createDir(String path) {
        FileUtil.createDir(path);
    }
}
