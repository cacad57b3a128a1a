/*
 * Drives the download of one HLS video's files: an optional key file first, then its TS segments,
 * with at most the video's same-time count of TS requests in flight. downloadTSAndKey starts the
 * chain. downloadTS fills free slots by taking segments off the head of the M3u8 segment list.
 * Each finished request goes through downloadTSFinish, which refills slots, re-queues a failed
 * segment, or ends the video through downloadSuc or downloadFail. Per-video state lives in the
 * static waitingDownloadMap keyed by video URL, and pause, delete and failure clear its continue
 * flag so callbacks still in flight stop refilling.
 */
package com.ixlevan.m3u8.download;

import android.text.TextUtils;
import android.util.Log;

import com.module.common.network.NetWorkDownloadCallBack;
import com.module.common.network.NetWorkService;
import com.module.common.network.entity.RequestTask;
import com.ixlevan.m3u8.MediaDownloadFileMgr;
import com.ixlevan.m3u8.MediaDownloadMgr;
import com.ixlevan.m3u8.download.entity.WaitingDownloadEntity;
import com.ixlevan.m3u8.entity.LocalVideoEntity;
import com.ixlevan.m3u8.entity.VideoDownloading;
import com.ixlevan.m3u8.m3u8.DownloadTSCallBack;
import com.ixlevan.m3u8.m3u8.entity.M3u8;
import com.ixlevan.m3u8.m3u8.entity.M3u8Segment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadMgr {
    /**
     * Keyed by the LocalVideoEntity URL; an entry exists from the first downloadTS call until
     * downloadSuc or delete removes it, and downloadTSFinish ignores callbacks whose entry is
     * gone.
     */
    private static Map<String, WaitingDownloadEntity> waitingDownloadMap = new HashMap<>();

    private static String tag = "m3u8 DownloadMgr";

    // 向url地址请求文件，并保存到本地。保存路径是：savePath+filename。下载结果回调：callBack
    public static RequestTask downloadFile(String url, Map<String, String> headers, final String savePath, final DownloadTSCallBack callBack) {
        // The local name is the last path segment of the URL, so URLs with the same last segment
        // share one local file.
        String fileName = new File(url).getName();
        String path;
        // Avoids a doubled separator when savePath already ends with a slash.
        if (savePath.endsWith("/")) {
            path = savePath + fileName;
        } else {
            path = savePath + "/" + fileName;
        }

        File file = new File(path);
        // An existing file counts as a finished download: the callback gets progress 1 and success
        // synchronously, before this method returns null instead of a task, so callers must accept
        // a null RequestTask.
        if (file.exists()) {
            Log.e(tag, "文件已经存在，无需再下载， url:" + url + "  path:" + path);
            if (callBack != null) {
                callBack.downloadProgress(1);
                callBack.downloadFinish(true);
            }
            return null;
        }

        // The network result is mapped onto DownloadTSCallBack: success and failure become
        // downloadFinish(true/false), progress passes through, and the File given to onSuccess is
        // not used.
        return NetWorkService.downloadFile(url, savePath, fileName, null, headers, new NetWorkDownloadCallBack() {
            @Override
            public void onSuccess(File file) {
                if (callBack != null) {
                    callBack.downloadFinish(true);
                }
            }

            @Override
            public void onProgress(float progress) {
                if (callBack != null) {
                    callBack.downloadProgress(progress);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.e(tag, "下载失败： url:" + url + " error:" + e.getLocalizedMessage());
                if (callBack != null) {
                    callBack.downloadFinish(false);
                }
            }
        });

    }

    // 下载key和ts文件。最外层。
    public static void downloadTSAndKey(LocalVideoEntity localVideoEntity, M3u8 m3u8, Map<String, String> headers) {
        final String keyUrl = m3u8.getKeyUrl();
        // 如果有key，就下载key
        if (!TextUtils.isEmpty(keyUrl)) {
            Log.e(tag, "开始下载key:" + keyUrl);
            // The key is saved in the video home directory, and TS download starts only after it
            // succeeds; a failed key ends the whole video through downloadFail.
            downloadFile(keyUrl, headers, localVideoEntity.getVideoHomePath(), new DownloadTSCallBack() {
                @Override
                public void downloadProgress(float progress) {
                    Log.e(tag, "key下载进度:" + progress);
                }

                @Override
                public void downloadFinish(boolean isSuc) {
                    if (isSuc) {
                        Log.e(tag, "key下载成功:" + keyUrl);
                        downloadTS(localVideoEntity, m3u8, headers);
                    } else {
                        Log.e(tag, "key下载失败:" + keyUrl);
                        downloadFail(localVideoEntity);
                    }
                }
            });
        } else {
            downloadTS(localVideoEntity, m3u8, headers);
        }
    }

    // 下载新的ts下载任务。
    public static void downloadTS(final LocalVideoEntity localVideoEntity, M3u8 m3u8, final Map<String, String> headers) {
        // The entry is reused when this is called again to refill slots, so totalTSCount stays
        // fixed at the segment count seen on the first call, before any segment was taken off the
        // list.
        WaitingDownloadEntity waitingDownloadEntity = waitingDownloadMap.get(localVideoEntity.getUrl());
        if (waitingDownloadEntity == null) {
            Log.e(tag, "创建等待下载队列map");
            int segmentCount = 0;
            // 根据当前总的队列，创建保存下载中数据集合waitingDownloadEntity
            List<M3u8Segment> m3U8SegmentList = m3u8.getSegmentList();
            if (m3u8 != null && m3U8SegmentList != null) {
                segmentCount = m3U8SegmentList.size();
            }
            // In-flight and failure counts start at 0; the total is passed as the last argument.
            waitingDownloadEntity = new WaitingDownloadEntity(localVideoEntity, m3u8, 0, 0, segmentCount);
            waitingDownloadMap.put(localVideoEntity.getUrl(), waitingDownloadEntity);
        }

        // 把m3u8文件中剩余的、未下载的ts片段，拿到一个集合里面
        List<M3u8Segment> segmentList = m3u8.getSegmentList();
        // An empty queue means every segment was already dispatched; downloadSuc then finishes
        // only if no request is still in flight.
        if (segmentList == null || segmentList.size() <= 0) {
            Log.e(tag, "m3u8文件里已经没有需要下载的TS了 url:" + localVideoEntity.getUrl());
            downloadSuc(localVideoEntity);
            return;
        }
        // 如果这个视频正在下载中，还没下载完，还有待下载的数据
        if (waitingDownloadEntity.getCurrentTSDownloadCount() < localVideoEntity.getSameTimeDownloadTSCount() && waitingDownloadEntity.isCanContinueDownload()) {// 如果是有效的下载任务，而且当前下载的
            // 总数还未达到同时下载的最大数，就不断补充
            int stillDownLoadTSCount = localVideoEntity.getSameTimeDownloadTSCount() - waitingDownloadEntity.getCurrentTSDownloadCount();

            if (stillDownLoadTSCount <= 0) {
                return;
            }

            // Example: a same-time count of 3 with 1 in flight gives 2 free slots; with 10 queued
            // segments trueDownloadCount is 2, with 1 queued it is 1.
            int trueDownloadCount = segmentList.size() <= stillDownLoadTSCount ? segmentList.size() : stillDownLoadTSCount;// 实际可下载量

            // 根据当前的下载任务面板，获取现在可以下载的TS集合
            final String savePath = localVideoEntity.getVideoHomePath();
            // May return fewer than asked, because segments whose file already exists are skipped
            // and dropped from the queue.
            List<M3u8Segment> downloadSegments = getDownloadTSSegment(m3u8, trueDownloadCount, savePath);
            int downloadTSSize = downloadSegments.size();
            // The count is raised before any request starts, so callbacks that finish early,
            // including the synchronous ones for files already on disk, decrement a count that
            // already includes them.
            waitingDownloadEntity.currentTSDownloadCountAdd(downloadTSSize);// 去除重复的，最终的可下载量

            // 如果新的下载任务为空，表示已经下载完成，或者无新任务可以下载了
            if (downloadSegments == null || downloadTSSize <= 0) {
                Log.e(tag, "没有需要下载的TS了 url:" + localVideoEntity.getUrl());
                downloadSuc(localVideoEntity);
                return;
            }

            // 开始逐个下载新的可以下载的TS
            for (int i = 0; i < downloadTSSize; i++) {
                final M3u8Segment segment = downloadSegments.get(i);
                final String tsUrl = segment.getTsUrl();
                // Each request reports to downloadTSFinish, which may call downloadTS again; for a
                // file already on disk that happens synchronously inside this loop.
                downloadFile(tsUrl, headers, savePath, new DownloadTSCallBack() {
                    @Override
                    public void downloadProgress(float progress) {

                    }

                    @Override
                    public void downloadFinish(boolean isSuc) {
                        downloadTSFinish(isSuc, tsUrl, localVideoEntity, m3u8, segment, headers);
                    }
                });
            }
        }

    }

    // 获取可以下载的M3u8Segment集合
    private static List<M3u8Segment> getDownloadTSSegment(M3u8 m3u8, int needDownLoadCount, String savePath) {
        // Scans from the head of the queue, collecting segments without a local file until
        // needDownLoadCount are found; every scanned segment, present or not, leaves the M3u8, so
        // the list works as a queue of segments not yet dispatched.
        List<M3u8Segment> m3U8SegmentList = m3u8.getSegmentList();
        if (m3U8SegmentList == null || m3U8SegmentList.size() <= 0) {
            // Returns null on an empty queue; downloadTS checks that case before calling.
            return null;
        } else {
            List<M3u8Segment> downloadSegments = new ArrayList<>();
            List<M3u8Segment> scannedSegments = new ArrayList<>();
            for (int i = 0; i < m3U8SegmentList.size(); i++) {
                M3u8Segment segment = m3U8SegmentList.get(i);
                boolean isExist = TSFileExist(segment, savePath);
                // 从m3u8中移除已遍历过的TS片段
                scannedSegments.add(segment);
                if (!isExist) {
                    downloadSegments.add(segment);
                    if (downloadSegments.size() >= needDownLoadCount) {
                        break;
                    }
                }
            }
            // Removal happens after the loop, so the index-based scan is not shifted while it
            // runs.
            m3u8.deleteSegments(scannedSegments);
            return downloadSegments;
        }
    }

    // ts下载结束。
    public static void downloadTSFinish(final boolean isSuc, final String tsUrl, final LocalVideoEntity localVideoEntity, final M3u8 m3u8, M3u8Segment segment, final Map<String, String> headers) {
        // Called once per dispatched TS request; does nothing when delete or downloadSuc has
        // already removed the video's entry.
        WaitingDownloadEntity waitingDownloadEntity = getWaitingDownloadEntity(localVideoEntity.getUrl());
        if (waitingDownloadEntity != null) {
            // The slot is freed first, so the completion check and the refill below see the
            // current in-flight count.
            waitingDownloadEntity.currentTSDownloadCountMinus();// 当前下载任务数量少1
            // ts下载成功了
            if (isSuc) {
                // The failure count tracks consecutive failures: any success resets it.
                if (waitingDownloadEntity.getDownloadFailCount() > 0) {// 如果之前有下载失败的，就清零
                    waitingDownloadEntity.setDownloadFailCount(0);
                }
                // 判断m3u8文件里还有没有需要下载的数量，如果没有，并且当前视频总下载数量为0了，判断为全部下载成功
                if (m3u8.getSegmentList().size() <= 0 && waitingDownloadEntity.getCurrentTSDownloadCount() <= 0) {
                    downloadSuc(localVideoEntity);
                } else {
                    // 如果已经暂停或下载失败，不再继续下载
                    if (waitingDownloadEntity.isCanContinueDownload()) {
                        if (waitingDownloadEntity.getM3u8().getSegmentList().size() > 0) {// 如果这个视频还有ts没下载
                            // Example: total 100 with 49 still queued gives 1 - 49/101 ≈ 0.515;
                            // the +1 keeps the divisor above zero and the value below 1, leaving
                            // 1.0 to downloadSuc.
                            double val = m3u8.getSegmentList().size() * 1.0 / (waitingDownloadEntity.getTotalTSCount() + 1);
                            float p = (float) (1 - val);
                            MediaDownloadMgr.updateDownloadingProgress(p, localVideoEntity);
                            downloadTS(localVideoEntity, m3u8, headers);// 继续下载
                        } else {
                            downloadSuc(localVideoEntity);
                        }
                    } else {
                        Log.e(tag, "不可以继续下载:" + tsUrl);
                    }
                }
            } else {

                Log.e(tag, "ts下载失败:" + tsUrl);

                // ts下载失败了
                m3u8.addSegment(segment, 0);// 重新回添
                int downloadTSFailCount = waitingDownloadEntity.getDownloadFailCount();// 失败计数
                waitingDownloadEntity.setDownloadFailCount(downloadTSFailCount + 1);
                // Compares the count read before this failure: with the maximum of 10, the stop
                // comes on the 12th consecutive failure, and each earlier failure retries at once.
                if (downloadTSFailCount > waitingDownloadEntity.getDownloadTSFailMaxCount()) {
                    //下载失败
                    Log.e(tag, "ts下载次数达到最大值，停止继续下载:" + localVideoEntity.getUrl());
                    downloadFail(localVideoEntity);
                } else {
                    downloadTS(localVideoEntity, m3u8, headers);// 重试
                }
            }
        }
    }

    // 判断文件是否已存在
    public static boolean TSFileExist(M3u8Segment segment, String savePath) {
        // Builds the local name the same way downloadFile does, from the URL's last path segment,
        // to test whether this segment is already saved.
        String tsUrl = segment.getTsUrl();// ts下载地址
        String fileName = new File(tsUrl).getName();
        // 文件保存地址
        String path = savePath + "/" + fileName;
        File file = new File(path);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null when no download for this URL has an entry.
     */
    public static WaitingDownloadEntity getWaitingDownloadEntity(String url) {
        return waitingDownloadMap.get(url);
    }

    /**
     * An unknown URL reports false.
     */
    public static boolean isCanContinueDownload(String url) {
        WaitingDownloadEntity waitingDownloadEntity = getWaitingDownloadEntity(url);
        if (waitingDownloadEntity != null) {
            return waitingDownloadEntity.isCanContinueDownload();
        }
        return false;
    }

    /**
     * The flag is cleared before removal, so code still holding the entity stops refilling, and
     * callbacks that look the entry up afterwards find nothing and return.
     */
    public static void delete(String url) {
        WaitingDownloadEntity waitingDownloadEntity = getWaitingDownloadEntity(url);
        if (waitingDownloadEntity != null) {
            waitingDownloadEntity.setCanContinueDownload(false);
        }
        waitingDownloadMap.remove(url);
    }

    // 下载成功
    public static void downloadSuc(LocalVideoEntity localVideoEntity) {
        WaitingDownloadEntity waitingDownloadEntity = getWaitingDownloadEntity(localVideoEntity.getUrl());
        // Requires no request in flight; removing the entry makes later calls for the same URL do
        // nothing, so success is reported once.
        if (waitingDownloadEntity != null && waitingDownloadEntity.getCurrentTSDownloadCount() <= 0) {
            MediaDownloadMgr.updateDownloadingProgress(1.0f, localVideoEntity);
            waitingDownloadMap.remove(localVideoEntity.getUrl());
            MediaDownloadMgr.downloadMediaSuc(localVideoEntity);
        }
    }

    // 下载失败
    private static void downloadFail(LocalVideoEntity localVideoEntity) {
        // The entry stays in the map with its flag cleared, so later callbacks for this URL start
        // no new requests.
        WaitingDownloadEntity waitingDownloadEntity = getWaitingDownloadEntity(localVideoEntity.getUrl());
        if (waitingDownloadEntity != null) {
            waitingDownloadEntity.setCanContinueDownload(false);
        }
        MediaDownloadMgr.downloadMediaFail(localVideoEntity);
    }

    // 下载暂停
    public static void pauseDownload(String url) {
        // Pausing only stops refills; requests already started run on, and their callbacks still
        // update the counts.
        WaitingDownloadEntity waitingDownloadEntity = getWaitingDownloadEntity(url);
        if (waitingDownloadEntity != null) {
            waitingDownloadEntity.setCanContinueDownload(false);// 设置为不可继续下载，阻止后续TS任务
            VideoDownloading videoDownloading = MediaDownloadMgr.getMemoryVideoDownloadingModel(url);
            if (videoDownloading != null) {
                LocalVideoEntity localVideoEntity = videoDownloading.getLocalVideoEntity();
                // Sets the video's download state to 2 and persists the model.
                localVideoEntity.getVideoDownloadState().setState(2);
                MediaDownloadFileMgr.saveOrUpdateModel(localVideoEntity);//更新状态
            }
        }
    }
}
