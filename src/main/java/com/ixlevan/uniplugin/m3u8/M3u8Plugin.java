/*
 * Exposes m3u8 downloading to uni-app JavaScript: startDownload records per-URL settings and
 * callbacks in a map, checks storage and internet permissions, then hands the job to
 * MediaDownloadMgr on a new thread. initData, called first by each JS method, gives
 * MediaDownloadMgr a context and installs a single global callback that looks up the map by URL to
 * forward progress and finish events to JS. When permission must be requested, the entity waits in
 * a field until onRequestPermissionsResult starts it or reports denial. The query methods turn
 * stored video entities into JSON objects.
 */
package com.ixlevan.uniplugin.m3u8;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.m3u8.MediaDownloadCallback;
import com.ixlevan.m3u8.MediaDownloadFileMgr;
import com.ixlevan.m3u8.MediaDownloadMgr;
import com.ixlevan.m3u8.download.DownloadMgr;
import com.ixlevan.m3u8.entity.LocalVideoEntity;
import com.ixlevan.m3u8.entity.VideoDownloadState;
import com.ixlevan.m3u8.entity.VideoDownloading;
import com.ixlevan.uniplugin.m3u8.entity.UniM3u8Entity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class M3u8Plugin extends UniModule {

    /**
     * Download waiting on a permission prompt; only the latest one is kept, so an earlier pending
     * start is dropped if another startDownload arrives before the answer.
     */
    private UniM3u8Entity entity;
    /**
     * Tags the permission request so onRequestPermissionsResult acts only on its own result.
     */
    private int permission_request_code = 324;
    /**
     * Keyed by video URL; an entry stays until a successful download or deleteDownload removes it,
     * and the global download callback reads it to find the JS callbacks.
     */
    private Map<String, UniM3u8Entity> map = new HashMap<>();

    Activity getActivity() {
        Context context = getContext();
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    @UniJSMethod
    public void startDownload(JSONObject jsonObject, UniJSCallback progressJSCallback, UniJSCallback finishJSCallback) {

        // Runs before anything else, so the manager gets a context and callback even when this
        // call then returns early.
        initData();

        String url = jsonObject.getString("url");
        String saveDir = jsonObject.getString("saveDir");
        // A missing url or saveDir ends the call silently; neither callback fires.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(saveDir)) {
            return;
        }

        // A URL already in the map reuses its earlier entity, so the callbacks, headers and count
        // passed here are ignored until that entry is removed.
        UniM3u8Entity entity = map.get(url);
        if (entity == null) {
            Integer sameTimeDownloadTSCountInteger = jsonObject.getInteger("sameTimeDownloadTSCount");
            // An absent value or one below one falls back to one, e.g. 0 gives 1 while 5 stays 5.
            if(sameTimeDownloadTSCountInteger == null || sameTimeDownloadTSCountInteger < 1) {
                sameTimeDownloadTSCountInteger = 1;
            }

            Map<String, String> map = null;
            JSONObject headersJSONObject = jsonObject.getJSONObject("headers");
            // Only string header values are kept, e.g. {"Referer":"x","n":3} passes just Referer;
            // absent or empty headers pass null.
            if (headersJSONObject != null && !headersJSONObject.keySet().isEmpty()) {
                Set<String> keys = headersJSONObject.keySet();
                map = new HashMap<>();
                for (String key : keys) {
                    Object value = headersJSONObject.get(key);
                    if (value instanceof String) {
                        map.put(key, (String) value);
                    }
                }
            }

            entity = new UniM3u8Entity(url, map, progressJSCallback, finishJSCallback, saveDir, sameTimeDownloadTSCountInteger);
            this.map.put(url, entity);
        }

        // Without permission, the entity is parked for onRequestPermissionsResult instead of
        // starting.
        if (checkPermission()) {
            realStartDownload(entity);
        } else {
            this.entity = entity;
        }
    }

    void initData() {
        // Context and callback are set only when missing, so the first module instance to call
        // this supplies both, and events are looked up in that instance's map.
        if (MediaDownloadMgr.getInstance().getContext() == null) {
            MediaDownloadMgr.getInstance().setContext(getContext());
        }

        if (MediaDownloadMgr.getMediaDownloadCallback() == null) {
            MediaDownloadMgr.setMediaDownloadCallback(new MediaDownloadCallback() {

                @Override
                public void downloadMediaFail(LocalVideoEntity localVideoEntity) {
                    // Failure keeps the map entry, so a later startDownload for the same URL
                    // reuses the same callbacks.
                    UniM3u8Entity m3u8Entity = map.get(localVideoEntity.getUrl());
                    if (m3u8Entity != null) {
                        UniJSCallback finishJSCallback = m3u8Entity.getFinishJSCallback();
                        if (finishJSCallback != null) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("url", localVideoEntity.getUrl());
                            map.put("suc", false);
                            // invokeAndKeepAlive lets the same JS callback fire again for later
                            // events.
                            finishJSCallback.invokeAndKeepAlive(map);
                        }
                    }
                }

                @Override
                public void updateDownloadingProgress(float progress, LocalVideoEntity localVideoEntity) {
                    UniM3u8Entity m3u8Entity = map.get(localVideoEntity.getUrl());
                    if (m3u8Entity != null) {
                        boolean canContinueDownload = DownloadMgr.isCanContinueDownload(localVideoEntity.getUrl());
                        // Progress is forwarded only when it is complete or when DownloadMgr
                        // reports the URL as continuable; other updates are dropped.
                        if (progress >= 1 || canContinueDownload) {
                            UniJSCallback progressJSCallback = m3u8Entity.getProgressJSCallback();
                            if (progressJSCallback != null) {
                                Map<String, Object> map = new HashMap<>();
                                map.put("url", localVideoEntity.getUrl());
                                map.put("progress", progress);
                                progressJSCallback.invokeAndKeepAlive(map);
                            }
                        }
                    }
                }

                @Override
                public void downloadMediaSuc(LocalVideoEntity localVideoEntity) {
                    UniM3u8Entity m3u8Entity = map.get(localVideoEntity.getUrl());
                    if (m3u8Entity != null) {
                        // The entry is removed before notifying, so a later start of this URL
                        // builds a fresh entity with new callbacks.
                        map.remove(localVideoEntity.getUrl());

                        UniJSCallback finishJSCallback = m3u8Entity.getFinishJSCallback();
                        if (finishJSCallback != null) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("url", localVideoEntity.getUrl());
                            map.put("suc", true);
                            finishJSCallback.invokeAndKeepAlive(map);
                        }
                    }
                }

            });
        }

    }

    @UniJSMethod(uiThread = false)
    public void pauseDownload(JSONObject jsonObject) {
        initData();
        String url = jsonObject.getString("url");
        MediaDownloadMgr.pauseDownload(url);
    }

    @UniJSMethod(uiThread = false)
    public void deleteDownload(JSONObject jsonObject) {
        initData();
        String url = jsonObject.getString("url");
        // The manager is told to delete before the local entry is dropped; a URL unknown to the
        // map still reaches the manager.
        MediaDownloadMgr.delete(url);
        UniM3u8Entity removeEntity = this.map.remove(url);
        if (removeEntity != null) {
            this.map.remove(removeEntity);
        }
    }

    @UniJSMethod(uiThread = false)
    public void saveDownloadProgress() {
        initData();
        MediaDownloadMgr.synchronizationDownloadingProgressToLocalFile();
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getVideoInfo(JSONObject jsonObject) {
        initData();
        String url = jsonObject.getString("url");

        LocalVideoEntity localVideoEntity = null;
        // The in-memory state of an active download wins over the stored copy; if neither exists
        // the result is an empty object.
        VideoDownloading memoryVideoDownloadingModel = MediaDownloadMgr.getMemoryVideoDownloadingModel(url);
        if (memoryVideoDownloadingModel != null) {
            localVideoEntity = memoryVideoDownloadingModel.getLocalVideoEntity();
        } else {
            localVideoEntity = MediaDownloadFileMgr.getLocalVideo(url);
        }

        return localVideoEntity2JSONObject(localVideoEntity);
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getVideoInfos() {
        initData();

        // Runs first, so the list read from MediaDownloadFileMgr reflects the current downloading
        // progress.
        MediaDownloadMgr.synchronizationDownloadingProgressToLocalFile();

        List<LocalVideoEntity> localVideo = MediaDownloadFileMgr.getLocalVideo();
        JSONObject result = new JSONObject();
        // No videos yields {} with no files key, rather than an empty array.
        if (localVideo != null && localVideo.size() > 0) {
            JSONArray files = new JSONArray();
            result.put("files", files);

            for (int i = 0; i < localVideo.size(); i++) {
                LocalVideoEntity localVideoEntity = localVideo.get(i);
                JSONObject jsonObject = localVideoEntity2JSONObject(localVideoEntity);
                files.add(jsonObject);
            }
        }

        return result;
    }

    /**
     * Builds {state, progress, url, path}; a null entity gives {}, a null download state omits
     * state and progress, and an empty relative path omits path.
     */
    private JSONObject localVideoEntity2JSONObject(LocalVideoEntity localVideoEntity) {
        JSONObject jsonObject = new JSONObject();
        if (localVideoEntity != null) {
            VideoDownloadState videoDownloadState = localVideoEntity.getVideoDownloadState();
            if (videoDownloadState != null) {
                jsonObject.put("state", videoDownloadState.getState());
                jsonObject.put("progress", videoDownloadState.getProgress());
            }

            jsonObject.put("url", localVideoEntity.getUrl());

            String videoRelativePath = MediaDownloadMgr.getVideoRelativePath(localVideoEntity);
            if (!TextUtils.isEmpty(videoRelativePath)) {
                jsonObject.put("path", videoRelativePath);
            }
        }
        return jsonObject;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permission_request_code) {
            // Denial, or an interrupted request with empty results, sends {code:-1,msg} once via
            // invoke, unlike the url/suc payload that download events keep alive.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Only the first result is checked, although three permissions were requested.
                realStartDownload(entity);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", -1);
                jsonObject.put("msg", "permission denied");
                if (entity.getFinishJSCallback() != null) {
                    entity.getFinishJSCallback().invoke(jsonObject);
                }
            }
        }
    }

    void realStartDownload(UniM3u8Entity entity) {
        // A fresh thread per start lets the JS call return without waiting for the manager.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaDownloadMgr.startOrContinueDownload(entity.getUrl(), entity.getHeaders(), entity.getSaveDir(), entity.getSameTimeDownloadTSCount());
            }
        }).start();
    }

    boolean checkPermission() {
        // Below Android M, runtime permissions are not requested and the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionLst = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET};
            boolean requestAction = false;
            for (String permission : permissionLst) {
                // Stops at the first permission not granted; one missing is enough to request all
                // three.
                if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    requestAction = true;
                    break;
                }
            }

            // When the context is not an Activity, no request is made and true is returned, so the
            // download starts anyway.
            if (requestAction && mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) getContext()).requestPermissions(permissionLst, permission_request_code);
                return false;
            }
        }
        return true;
    }

    Context getContext() {
        return mUniSDKInstance.getContext();
    }

}
