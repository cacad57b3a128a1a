/*
 * Keeps the list of downloaded or downloading videos as a JSON array in LocalVideo.json under the
 * app's files directory, and loads and rewrites that file. Each public call reads the whole file,
 * changes the list in memory and then rewrites the whole file; nothing is cached between calls.
 * Entries are matched only by their url. The path comes from the Context held by MediaDownloadMgr,
 * so setContext must be called before any method here runs.
 */
package com.ixlevan.m3u8;

import com.app.wrs.project.media.download.util.FileUtil;
import com.app.wrs.project.media.download.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixlevan.m3u8.entity.LocalVideoEntity;
import com.ixlevan.m3u8.util.FileUtils;
import com.ixlevan.m3u8.util.VideoPathUtil;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MediaDownloadFileMgr {

    /**
     * Returns null, not an empty list, when the file is missing or blank.
     */
    public static List<LocalVideoEntity> getLocalVideo() {
        return getLocalVideoArray();//获取本地视频数组
    }

    /**
     * Linear scan of the stored list; the first entry whose url equals the argument wins, and null
     * is returned when nothing matches or nothing is stored.
     */
    public static LocalVideoEntity getLocalVideo(String url) {
        List<LocalVideoEntity> localVideoArray = getLocalVideo();
        if (localVideoArray != null && localVideoArray.size() > 0) {
            for (int i = 0; i < localVideoArray.size(); i++) {
                LocalVideoEntity entity = localVideoArray.get(i);
                if (entity.getUrl().equals(url)) {
                    return entity;
                }
            }
        }
        return null;
    }

    public static void saveOrUpdateModel(LocalVideoEntity localVideo) {
        if (localVideo != null) {
            List<LocalVideoEntity> videos = new ArrayList<>();
            videos.add(localVideo);
            saveOrUpdateModelArray(videos);//保存和更新模式数组
        }
    }

    /**
     * Merges the given entries into the stored list. Passed entries come first and replace stored
     * entries with the same url, and stored entries with other urls are appended after them.
     * Example: stored [A, B] and passed [B'] give [B', A]. Duplicate urls inside the passed list
     * are kept as given.
     */
    public static void saveOrUpdateModelArray(List<LocalVideoEntity> models) {
        if (models != null && models.size() > 0) {
            List<LocalVideoEntity> localVideoEntities = new ArrayList<>();
            localVideoEntities.addAll(models);
            //当你传过来一个数组要保存或者更新的时候，我们就要把本地文件数组和新来了数组进行一个合并
            List<LocalVideoEntity> localVideoArray = getLocalVideoArray();//获取本地视频数组
            if (localVideoArray != null && localVideoArray.size() > 0) {
                for (int i = 0; i < localVideoArray.size(); i++) {
                    LocalVideoEntity entity = localVideoArray.get(i);
                    boolean hasObj = false;
                    for (int j = 0; j < localVideoEntities.size(); j++) {
                        LocalVideoEntity entity1 = localVideoEntities.get(j);
                        if (entity1.getUrl().equals(entity.getUrl())) {
                            hasObj = true;
                            break;
                        }
                    }
                    if (!hasObj) {
                        localVideoEntities.add(entity);
                    }
                }
            }
            saveLocalVideoArray(localVideoEntities);//保存本地视频数组
        }
    }

    /**
     * Removes the first entry with this url and passes its local video path to
     * FileUtils.delAllFile. The list is rewritten even when no entry matched.
     */
    public static void deleteModel(String url) {
        if (url != null) {
            List<LocalVideoEntity> localVideoArray = getLocalVideoArray();
            if (localVideoArray != null && localVideoArray.size() > 0) {
                for (int i = 0; i < localVideoArray.size(); i++) {
                    LocalVideoEntity entity = localVideoArray.get(i);
                    if (entity.getUrl().equals(url)) {
                        localVideoArray.remove(i);
                        String localVideoPath = VideoPathUtil.getLocalVideoPath(entity);
                        FileUtils.delAllFile(new File(localVideoPath));
                        break;
                    }
                }
                saveLocalVideoArray(localVideoArray);
            }
        }
    }


    private static List<LocalVideoEntity> getLocalVideoArray() {
        String fileContent = FileUtil.getFileContent(getLocalVideoFilePath());
        if (StringUtil.isNotBlank(fileContent)) {
            Type type = new TypeToken<List<LocalVideoEntity>>() {
            }.getType();
            // Gson builds a List of LocalVideoEntity from the JSON array; the TypeToken supplies
            // the generic element type that a plain class argument would lose.
            return new Gson().fromJson(fileContent, type);
        }
        return null;
    }

    private static String getLocalVideoFilePath() {
        // getContext returns null until setContext is called, and getFilesDir would then throw a
        // NullPointerException.
        String path = MediaDownloadMgr.getInstance().getContext().getFilesDir().getAbsolutePath() + "/video";
        // Called on every path lookup, so the directory exists before any read or write.
        FileUtil.createDir(path);
        return path + "/LocalVideo.json";
    }

    private static void saveLocalVideoArray(List<LocalVideoEntity> localVideos) {
        String localVideoFilePath = getLocalVideoFilePath();
        // The old file is removed before writing, so the new JSON replaces it instead of being
        // added to it. An empty list still serialises to "[]", so the file is written again.
        new File(localVideoFilePath).delete();

        Type type = new TypeToken<List<LocalVideoEntity>>() {
        }.getType();
        String json = new Gson().toJson(localVideos, type);
        // A blank result skips the write.
        if (StringUtil.isNotBlank(json)) {
            FileUtil.writeToFile(json, localVideoFilePath);
        }
    }

}
