/*
 * Coordinates media downloads: it starts or resumes M3U8 downloads through DownloadMgr and
 * M3u8Mgr, pauses them and deletes them. It also receives progress, success and failure reports,
 * updates each entity's state and forwards the reports to a single static callback. A singleton
 * instance holds the Context and the in-memory map of running downloads. Static methods reach that
 * state through getInstance. Persistent changes go through MediaDownloadFileMgr, and
 * getLocalVideo(true) first copies in-memory progress into the file. setContext must be called
 * before anything that touches the file.
 */
package com.ixlevan.m3u8;

import android.content.Context;

import com.module.common.network.entity.RequestTask;
import com.ixlevan.m3u8.download.DownloadMgr;
import com.ixlevan.m3u8.download.entity.WaitingDownloadEntity;
import com.ixlevan.m3u8.entity.LocalVideoEntity;
import com.ixlevan.m3u8.entity.MediaType;
import com.ixlevan.m3u8.entity.VideoDownloadState;
import com.ixlevan.m3u8.entity.VideoDownloading;
import com.ixlevan.m3u8.m3u8.M3u8Mgr;
import com.ixlevan.m3u8.util.VideoPathUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Links the in-memory downloads (downloadingVideoMap, keyed by url) to the list saved by
 * MediaDownloadFileMgr. State values used here: 0 not downloading or failed, 1 downloading, 2
 * paused, 3 finished.
 */
public class MediaDownloadMgr {
    /**
     * Read by MediaDownloadFileMgr to locate the files directory.
     */
    private Context context;//获得上下文
    private static MediaDownloadMgr mediaDownloadMgr;//媒体下载管理
    /**
     * Static, so one listener serves the whole process; while it is null, events only update state
     * and are not forwarded.
     */
    private static MediaDownloadCallback mediaDownloadCallback;//媒体下载回调
    private static String tag = "m3u8 MediaDownloadMgr";//日志标签
//<<<<<<<<<<<<<<<<<<<< --------------------------------封装M3U8文件名称---------------------------------------------
    public static final String M3U8_FILE_NAME = "index.m3u8";
    public static final String M3U8_ORIGINAL_FILE_NAME = "origin.m3u8";
    public static final String MP4_FILE_NAME = "index.mp4";
    public static final int WEB_SERVER_PORT = 8090;

    private MediaDownloadMgr() {
    }
    public Context getContext() {
        return context;
    }
    public void setContext(Context context) {
        this.context = context;
    }
    /**
     * The second null check inside the lock keeps a thread that was waiting on the lock from
     * creating a second instance.
     */
    public static MediaDownloadMgr getInstance() {//获得实例
        if (mediaDownloadMgr == null) {
            synchronized (MediaDownloadMgr.class) {
                if (mediaDownloadMgr == null) {
                    mediaDownloadMgr = new MediaDownloadMgr();
                }
            }
        }
        return mediaDownloadMgr;
    }
    // <<<<<<<<<<<<<<<<<<<<-------------------开始或者继续下载任务__一个新的下载任务资源的传入-------------------------------

    /**
     * url, 下载地址 header, 请求头 saveDir, 目录名称 threadNum 下载线程数
     */
    public static synchronized void startOrContinueDownload(String url, Map<String, String> header, String saveDir, int threadNum) {
        MediaType mediaType = MediaType.getMediaType(url);
        switch (mediaType) {//选择某个播放门类型
            case M3U8://如果为M3U8试图的类型
                // 检查现有下载任务是否可继续下载
                WaitingDownloadEntity downloadEntity = DownloadMgr.getWaitingDownloadEntity(url);
                if (downloadEntity != null) { // 有下载任务
                    downloadEntity.setCanContinueDownload(true);//下载任务继续下载任务
                    // The state is set before registering in memory, so a later file
                    // synchronization copies state 1 from the map.
                    downloadEntity.getLocalVideoEntity().getVideoDownloadState().setState(1);//标记为下载中
                    // 保存视频信息对象到内存
                    MediaDownloadMgr.saveOrUpdateDownloadingModel(downloadEntity.getLocalVideoEntity());
                    // 重新传入m3u8信息触发分片和密钥下载
                    DownloadMgr.downloadTSAndKey(downloadEntity.getLocalVideoEntity(), downloadEntity.getM3u8(), header);
                } else { // 创建M3U8下载任务，查询M3U8视频资源url
                    M3u8Mgr.continueDownloadMedia(url, header, saveDir, threadNum);
                }
                break;
        }
    }

    /**
     * Does nothing unless the url is in the in-memory map. The entry stays in the map, so
     * isDownloading still finds it and answers from DownloadMgr.isCanContinueDownload.
     */
    public static void pauseDownload(String url) {
        VideoDownloading videoDownloading = getMemoryVideoDownloadingModel(url);
        if (videoDownloading != null) {
            MediaType mediaType = MediaType.getMediaType(url);
            switch (mediaType) {
                case M3U8:
                    DownloadMgr.pauseDownload(url);
                    // Cancels the request object stored through updateDownloadingTask, if it is a
                    // RequestTask.
                    cancelDownloadingTask(videoDownloading.getDownloadModel());
                    break;
            }
        }
    }

    /**
     * Returns false when the url has no in-memory entry. For M3U8 the answer comes from
     * DownloadMgr; any other type counts as downloading whenever it is in the map.
     */
    public static boolean isDownloading(String url, MediaType mediaType) {
        VideoDownloading videoDownloading = MediaDownloadMgr.getMemoryVideoDownloadingModel(url);//获得内存中正在下载的视频
        if (videoDownloading != null) {//如果本条记录不为空,那么根据相应的信息来判断下载状态
            switch (mediaType) {
                case M3U8:
                    return DownloadMgr.isCanContinueDownload(url);
            }
            return true;
        }
        return false;
    }

    /**
     * Stores the running task object so that pause and delete can cancel it later. This is ignored
     * when saveOrUpdateDownloadingModel has not registered the url yet.
     */
    public static void updateDownloadingTask(Object downloadModel, LocalVideoEntity localVideoEntity) {
        if (localVideoEntity != null) {
            VideoDownloading videoDownloading = getMemoryVideoDownloadingModel(localVideoEntity.getUrl());
            if (videoDownloading != null) {
                videoDownloading.setDownloadModel(downloadModel);
            }
        }
    }

    public static VideoDownloading getMemoryVideoDownloadingModel(String url) {
        return getInstance().downloadingVideoMap.get(url);
    }

    /**
     * The in-memory entry is dropped first, with DownloadMgr.delete, and only then is the entity
     * marked as finished and saved. Because state 3 is kept by later synchronizations, the
     * finished record stays finished.
     */
    public static void downloadMediaSuc(LocalVideoEntity localVideoEntity) {
        MediaDownloadMgr.deleteDownloadingModel(localVideoEntity.getUrl(), true);
        // 本地记录标识变更
        localVideoEntity.getVideoDownloadState().setProgress(1);
        localVideoEntity.getVideoDownloadState().setState(3);
        MediaDownloadFileMgr.saveOrUpdateModel(localVideoEntity);//下载完成的数据保存到json文件当中
        if (MediaDownloadMgr.getMediaDownloadCallback() != null) {
            MediaDownloadMgr.getMediaDownloadCallback().downloadMediaSuc(localVideoEntity);
        }
    }

    /**
     * Synchronized on the class. Progress at or above 1 sets state 3 and is always reported. Lower
     * progress sets state 1 and is reported only while DownloadMgr holds a waiting entry for the
     * url with its continue flag set. Example: 0.5 with the flag cleared is stored on the entity
     * but not sent to the callback. The file is not written here.
     */
    public static synchronized void updateDownloadingProgress(float progress, LocalVideoEntity localVideoEntity) {
        localVideoEntity.getVideoDownloadState().setProgress(progress);
        if (progress >= 1) {
            localVideoEntity.getVideoDownloadState().setState(3);
            if (MediaDownloadMgr.getMediaDownloadCallback() != null) {
                MediaDownloadMgr.getMediaDownloadCallback().updateDownloadingProgress(progress, localVideoEntity);
            }
        } else {
            localVideoEntity.getVideoDownloadState().setState(1);
            WaitingDownloadEntity waitingDownloadEntity = DownloadMgr.getWaitingDownloadEntity(localVideoEntity.getUrl());
            if (waitingDownloadEntity != null && waitingDownloadEntity.isCanContinueDownload()) {
                if (MediaDownloadMgr.getMediaDownloadCallback() != null) {
                    MediaDownloadMgr.getMediaDownloadCallback().updateDownloadingProgress(progress, localVideoEntity);
                }
            }
        }
    }

    /**
     * Unlike success and delete, this passes false, so DownloadMgr.delete is not called; only the
     * in-memory entry and its task are dropped.
     */
    public static void downloadMediaFail(LocalVideoEntity localVideoEntity) {
        MediaDownloadMgr.deleteDownloadingModel(localVideoEntity.getUrl(), false);

        // A failure reported after progress reached 1 keeps the existing state, for example 3,
        // rather than resetting it to 0.
        if (localVideoEntity.getVideoDownloadState().getProgress() < 1) {
            // 本地记录标识变更
            localVideoEntity.getVideoDownloadState().setState(0);
        }

        MediaDownloadFileMgr.saveOrUpdateModel(localVideoEntity);

        if (MediaDownloadMgr.getMediaDownloadCallback() != null) {
            MediaDownloadMgr.getMediaDownloadCallback().downloadMediaFail(localVideoEntity);
        }
    }

    /**
     * The in-memory part always runs: the stored task is cancelled and the entry is removed. The
     * flag only decides whether DownloadMgr also deletes its record.
     */
    private static void deleteDownloadingModel(String url, boolean cancelDownload) {
        if (url != null) {
            if (cancelDownload) {
                DownloadMgr.delete(url);
            }

            VideoDownloading videoDownloading = MediaDownloadMgr.getMemoryVideoDownloadingModel(url);
            if (videoDownloading != null) {
                cancelDownloadingTask(videoDownloading.getDownloadModel());
                MediaDownloadMgr.getInstance().downloadingVideoMap.remove(url);
            }
        }
    }

    /**
     * Keyed by url. Entries are added by saveOrUpdateDownloadingModel and removed by
     * deleteDownloadingModel; pause leaves them in place.
     */
    private Map<String, VideoDownloading> downloadingVideoMap = new HashMap<>();

    /**
     * 取消下载任务
     */
    private static void cancelDownloadingTask(Object model) {
        if (model != null) {
            if (model instanceof RequestTask) { // 数据请求型的下载任务
                ((RequestTask) model).cancelTask();
            }
        }
    }

    /**
     * Replacing the entity in an existing entry keeps the stored task object. The argument must be
     * non-null because its url is read first.
     */
    public static void saveOrUpdateDownloadingModel(LocalVideoEntity localVideoEntity) {
        String url = localVideoEntity.getUrl();
        VideoDownloading videoDownloading = MediaDownloadMgr.getMemoryVideoDownloadingModel(localVideoEntity.getUrl());
        if (videoDownloading != null) {
            videoDownloading.setLocalVideoEntity(localVideoEntity);
        } else {
            videoDownloading = new VideoDownloading();
            videoDownloading.setLocalVideoEntity(localVideoEntity);
            MediaDownloadMgr.getInstance().downloadingVideoMap.put(url, videoDownloading);
        }
    }

    /**
     * Returns null when the url is not in the saved list.
     */
    public static String getLocalVideoPlayUrl(String url) {
        LocalVideoEntity localVideoEntity = MediaDownloadFileMgr.getLocalVideo(url);
        if (localVideoEntity != null) {
            return getLocalVideoPlayUrl(localVideoEntity);
        }
        return null;
    }

    /**
     * The absolute path of the play file, which a player opens offline; null for media types other
     * than M3U8.
     */
    public static String getLocalVideoPlayUrl(LocalVideoEntity localVideoEntity) {
        if (MediaType.getMediaType(localVideoEntity.getUrl()) == MediaType.M3U8) {
            return VideoPathUtil.getM3u8PlayFilePathWithLocalVideo(localVideoEntity);
        }
        return null;
    }

    /**
     * 获取本地视频
     *
     * @param synchronization 是否同步最新的下载进度至文件
     */
    public static List<LocalVideoEntity> getLocalVideo(boolean synchronization) {
        if (synchronization) {
            MediaDownloadMgr.synchronizationDownloadingProgressToLocalFile();
        }
        return MediaDownloadFileMgr.getLocalVideo();
    }

    /**
     * 把内存中正在下载的进度同步到本地文件。
     * 已经下载完成的视频状态不变，内存中没有下载任务的未完成视频改为未下载状态。
     */
    public static void synchronizationDownloadingProgressToLocalFile() {
        // With no download in memory, every unfinished entry in the file becomes 0.
        Map<String, VideoDownloading> downloadingVideoMap = MediaDownloadMgr.getInstance().downloadingVideoMap;

        if (downloadingVideoMap != null) {
            List<LocalVideoEntity> localVideoArray = MediaDownloadFileMgr.getLocalVideo();
            if (localVideoArray != null && localVideoArray.size() > 0) {
                // Computed once before the loop; when it is false, the map is never scanned.
                boolean hasDownloading = (downloadingVideoMap != null) && (downloadingVideoMap.size() > 0);
                for (int i = 0; i < localVideoArray.size(); i++) {
                    LocalVideoEntity localVideoEntity = localVideoArray.get(i);
                    VideoDownloadState videoDownloadState = localVideoEntity.getVideoDownloadState();
                    if (videoDownloadState != null) {
                        if (hasDownloading) {
                            boolean hasDownloadingTask = false;
                            for (Map.Entry<String, VideoDownloading> entry : downloadingVideoMap.entrySet()) {
                                VideoDownloading videoDownloading = entry.getValue();
                                // Matched by url: the progress and state, 1 or 2 when paused, are
                                // copied from memory.
                                if (localVideoEntity.getUrl().equals(videoDownloading.getLocalVideoEntity().getUrl())) {
                                    videoDownloadState.setProgress(videoDownloading.getLocalVideoEntity().getVideoDownloadState().getProgress());
                                    videoDownloadState.setState(videoDownloading.getLocalVideoEntity().getVideoDownloadState().getState());
                                    hasDownloadingTask = true;
                                    break;
                                }
                            }
                            // 内存中的下载任务，没有这个视频的话，就修改为下载失败的状态
                            if (!hasDownloadingTask) {
                                // A finished video keeps state 3 even though it has no running
                                // task.
                                if (videoDownloadState.getState() != 3) {
                                    videoDownloadState.setState(0);
                                }
                            }
                        } else {
                            // 下载完成的，状态是不能修改的
                            if (videoDownloadState.getState() != 3) {
                                videoDownloadState.setState(0);
                            }
                        }
                    } else { // 本地记录缺少videoDownloadState时补上默认值
                        videoDownloadState = new VideoDownloadState();
                        videoDownloadState.setProgress(0);
                        videoDownloadState.setState(0);
                        localVideoEntity.setVideoDownloadState(videoDownloadState);
                    }
                }
                // Every entry came from the file, so the merge only replaces entries and appends
                // nothing new.
                MediaDownloadFileMgr.saveOrUpdateModelArray(localVideoArray);//保存和更新模式文件
            }
        }
    }

    /**
     * Stops and forgets the download in memory and in DownloadMgr first, then removes the saved
     * entry and its files.
     */
    public static void delete(String url) {
        if (url != null) {
            MediaDownloadMgr.deleteDownloadingModel(url, true);
            MediaDownloadFileMgr.deleteModel(url);
        }
    }

    /**
     * @return URL相对路径
     */
    public static String getVideoRelativePath(LocalVideoEntity localVideoEntity) {
        MediaType mediaType = MediaType.getMediaType(localVideoEntity.getUrl());
        String path = null;
        switch (mediaType) {
            case M3U8:
                path = VideoPathUtil.getM3u8PlayFileRelativePathWithLocalVideo(localVideoEntity);
                break;
        }
        return path;
    }

    public static MediaDownloadCallback getMediaDownloadCallback() {
        return mediaDownloadCallback;
    }

    /**
     * Replaces any earlier listener; passing null stops notifications.
     */
    public static void setMediaDownloadCallback(MediaDownloadCallback mediaDownloadCallback) {
        MediaDownloadMgr.mediaDownloadCallback = mediaDownloadCallback;
    }
}
