/*
 * Holds a parsed playlist: URL prefix and suffix strings, a total duration, an optional key URL
 * and the ordered segment list. Segment removal and insertion lock on the list object itself, so
 * those two calls serialize against each other but not against code that uses the list obtained
 * from getSegmentList.
 */
package com.ixlevan.m3u8.m3u8.entity;

import java.util.List;

public class M3u8 {
    private String prefix;
    private String suffix;

    private float totalDurations;

    private List<M3u8Segment> segmentList;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public float getTotalDurations() {
        return totalDurations;
    }

    public void setTotalDurations(float totalDurations) {
        this.totalDurations = totalDurations;
    }

    public List<M3u8Segment> getSegmentList() {
        return segmentList;
    }

    public void setSegmentList(List<M3u8Segment> segmentList) {
        this.segmentList = segmentList;
    }

    private String keyUrl;

    public String getKeyUrl() {
        return keyUrl;
    }

    public void setKeyUrl(String keyUrl) {
        this.keyUrl = keyUrl;
    }

    public void deleteSegments(List<M3u8Segment> deleteList) {
        synchronized (segmentList) {
            if (segmentList != null) {
                // Removal matches by equals, and M3u8Segment defines none, so only the very same
                // segment objects are removed; every occurrence of each one goes.
                segmentList.removeAll(deleteList);
            }
        }
    }

    /**
     * 将segment插入到segmentList的队首，startIndex未使用
     */
    public void addSegment(M3u8Segment m3u8Item, int startIndex) {
        synchronized (segmentList) {
            if (segmentList != null) {
                segmentList.add(0, m3u8Item);
            }
        }
    }
}
