/*
 * Holds the bookkeeping DownloadMgr keeps for one video while its TS segments download: the video
 * and its M3u8 queue, the segment total, the number of requests in flight, the consecutive failure
 * count with its limit, and a flag that pause, delete and failure clear to stop refills.
 */
package com.ixlevan.m3u8.download.entity;

import com.ixlevan.m3u8.entity.LocalVideoEntity;
import com.ixlevan.m3u8.m3u8.entity.M3u8;

public class WaitingDownloadEntity {
    private LocalVideoEntity localVideoEntity;
    private M3u8 m3u8;
    /**
     * Segment count when the entry was created; DownloadMgr uses it as the base of the progress
     * fraction.
     */
    private int totalTSCount;
    /**
     * Requests started and not yet finished; DownloadMgr changes it through the add and minus
     * methods below.
     */
    private int currentTSDownloadCount;
    /**
     * Consecutive TS failures; DownloadMgr resets it to 0 after a success.
     */
    private int downloadFailCount;
    private boolean canContinueDownload=true;// 是否可以继续下载，如果执行了暂停、或者下载失败后就不再继续
    private int downloadTSFailMaxCount=10;// 最多失败多少次停止

    public WaitingDownloadEntity() {
    }

    /**
     * The argument order puts totalTSCount last, after the two counters; DownloadMgr passes 0, 0
     * and the segment count.
     */
    public WaitingDownloadEntity(LocalVideoEntity localVideoEntity, M3u8 m3u8, int currentTSDownloadCount, int downloadFailCount,int totalTSCount) {
        this.localVideoEntity = localVideoEntity;
        this.m3u8 = m3u8;
        this.currentTSDownloadCount = currentTSDownloadCount;
        this.downloadFailCount=downloadFailCount;
        this.totalTSCount=totalTSCount;
    }

    public int getTotalTSCount() {
        return totalTSCount;
    }

    public void setTotalTSCount(int totalTSCount) {
        this.totalTSCount = totalTSCount;
    }

    public int getCurrentTSDownloadCount() {
        return currentTSDownloadCount;
    }

    public int getDownloadFailCount() {
        return downloadFailCount;
    }

    public void setDownloadFailCount(int downloadFailCount) {
        this.downloadFailCount = downloadFailCount;
    }

    public void setCurrentTSDownloadCount(int currentTSDownloadCount) {
        this.currentTSDownloadCount = currentTSDownloadCount;

    }

    public LocalVideoEntity getLocalVideoEntity() {
        return localVideoEntity;
    }

    public void setLocalVideoEntity(LocalVideoEntity localVideoEntity) {
        this.localVideoEntity = localVideoEntity;
    }

    public M3u8 getM3u8() {
        return m3u8;
    }

    public void setM3u8(M3u8 m3u8) {
        this.m3u8 = m3u8;
    }

    public boolean isCanContinueDownload() {
        return canContinueDownload;
    }

    public void setCanContinueDownload(boolean canContinueDownload) {
        this.canContinueDownload = canContinueDownload;
    }

    public int getDownloadTSFailMaxCount() {
        return downloadTSFailMaxCount;
    }

    public void setDownloadTSFailMaxCount(int downloadTSFailMaxCount) {
        this.downloadTSFailMaxCount = downloadTSFailMaxCount;
    }

    public void currentTSDownloadCountMinus() {
        // Locks this entity so increments and decrements arriving from different callbacks do not
        // overwrite each other; only changes made through these two methods are serialized.
        synchronized (this){
            this.setCurrentTSDownloadCount(this.getCurrentTSDownloadCount()-1);
        }
    }

    /**
     * addcount may be 0 when no segment was found to start.
     */
    public void currentTSDownloadCountAdd(int addcount) {
        synchronized (this){
            this.setCurrentTSDownloadCount(this.getCurrentTSDownloadCount()+addcount);
        }
    }
}
