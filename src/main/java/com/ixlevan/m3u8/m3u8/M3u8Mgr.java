/*
 * Runs an m3u8 download from a url to local files and resumes it across calls.
 * continueDownloadMedia looks up the saved record by url. A finished record is reported at once,
 * an unfinished one is marked downloading again, and a new url gets a folder and a saved record.
 * continueDowloadFile then reuses origin.m3u8 if it is on disk, or fetches it. A fetched master
 * playlist sends the download on to its variant. A media playlist yields the play file, a first
 * progress step and the segment and key downloads in DownloadMgr.
 */
package com.ixlevan.m3u8.m3u8;

import android.text.TextUtils;
import android.util.Log;

import com.module.common.network.NetWorkDownloadCallBack;
import com.module.common.network.NetWorkService;
import com.ixlevan.m3u8.MediaDownloadFileMgr;
import com.ixlevan.m3u8.MediaDownloadMgr;
import com.ixlevan.m3u8.download.DownloadMgr;
import com.ixlevan.m3u8.entity.LocalVideoEntity;
import com.ixlevan.m3u8.entity.VideoDownloadState;
import com.ixlevan.m3u8.m3u8.entity.DownloadM3u8Segment;
import com.ixlevan.m3u8.m3u8.entity.M3U8Model;
import com.ixlevan.m3u8.m3u8.entity.M3u8;
import com.ixlevan.m3u8.m3u8.entity.M3u8Segment;
import com.ixlevan.m3u8.util.FileUtils;
import com.ixlevan.m3u8.util.VideoPathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class M3u8Mgr {
    public static String tag="m3u8 M3u8Mgr";

    /**
     * A null url does nothing; otherwise the given concurrency is put on the record, over any
     * saved value.
     */
    public static void continueDownloadMedia(final String url, final Map<String,String> headerParams, String saveFileHomePath, int sameTimeDownloadTSCount){
        if(url!=null){
            final LocalVideoEntity localVideoEntity= MediaDownloadFileMgr.getLocalVideo(url);
            if(localVideoEntity!=null){//已经有下载历史

                // State 3 means finished, so success is reported from the saved record without any
                // network call.
                if(localVideoEntity.getVideoDownloadState().getState()== 3){//已经下载完,就不需要再下载
                    Log.e(tag,"视频已经下载完，无需再下载, url："+url);
                    MediaDownloadMgr.downloadMediaSuc(localVideoEntity);
                    return;
                }else {//继续下载
                    Log.e(tag,"视频没有下载完，继续下载, url："+url);
                    VideoDownloadState videoDownloadState=localVideoEntity.getVideoDownloadState();

                    if(videoDownloadState!=null){
                        videoDownloadState.setState(1);
                    }

                    //更新下载记录为当前状态
                    MediaDownloadMgr.saveOrUpdateDownloadingModel(localVideoEntity);

                    localVideoEntity.setSameTimeDownloadTSCount(sameTimeDownloadTSCount);

                    continueDowloadFile(localVideoEntity,headerParams);
                }
            }else {//如果没有下载，则下载，需要创建vidio缓存路径
                Log.e(tag,"视频还没有下载，准备下载, url："+url);

                // The folder is created first, so later writes under saveFileHomePath have a
                // parent folder.
                VideoPathUtil.createDir(saveFileHomePath);

                VideoDownloadState videoDownloadState=new VideoDownloadState();
                videoDownloadState.setProgress(0);
                videoDownloadState.setState(1);


                LocalVideoEntity newEntity=new LocalVideoEntity();
                newEntity.setUrl(url);
                newEntity.setVideoHomePath(saveFileHomePath);
                newEntity.setVideoDownloadState(videoDownloadState);
                newEntity.setSameTimeDownloadTSCount(sameTimeDownloadTSCount);

                // The record goes to MediaDownloadFileMgr, where getLocalVideo looked for it, so
                // the next call with this url takes the resume branch.
                MediaDownloadFileMgr.saveOrUpdateModel(newEntity);
                MediaDownloadMgr.saveOrUpdateDownloadingModel(newEntity);

                continueDowloadFile(newEntity,headerParams);
            }
        }
    }

    /**
    * 继续下载
    */
    private static void continueDowloadFile(LocalVideoEntity localVideoEntity, Map<String,String> headerParams){
        if(localVideoEntity!=null){
            String originM3u8FilePath= VideoPathUtil.getM3u8OriginFilePathWithLocalVideo(localVideoEntity);
            File originM3u8File=new File(originM3u8FilePath);
            if(originM3u8File.exists()){//如果已经下载了原始的m3u8文件
                Log.e(tag,"本地存在原始的m3u8文件, path："+originM3u8FilePath);
                String playFilePath=VideoPathUtil.getM3u8PlayFilePathWithLocalVideo(localVideoEntity);
                File playFile=new File(playFilePath);

                // Relative segment and key urls must be resolved against the playlist actually
                // stored in origin.m3u8.
                String originUrl=TextUtils.isEmpty(localVideoEntity.getSubUrl())?localVideoEntity.getUrl():localVideoEntity.getSubUrl();
                M3u8 m3u8 = M3u8FileMgr.parseOriginM3u8File(originM3u8FilePath, originUrl);
                // An existing play file is kept as it is; it is rebuilt from origin.m3u8 only when
                // missing.
                if(!playFile.exists()){//如果有原始的m3u8，就可以生成播放的m3u8
                    Log.e(tag,"本地不存在播放的m3u8文件, path："+playFilePath);
                    M3u8FileMgr.createPlayM3u8WithModel(m3u8, playFilePath);
                }

                //m3u8文件下载完成
                MediaDownloadMgr.updateDownloadingProgress(1/(float)(m3u8.getSegmentList().size()+1), localVideoEntity);

                //下载ts文件
                downloadTSForPlayM3u8(playFilePath, localVideoEntity, m3u8,headerParams);

            }else {//直接下载原始的m3u8文件
                // The main url may still be a master playlist; processDownloadedM3u8File sorts
                // that out after the fetch.
                downloadM3u8File(localVideoEntity.getUrl(),originM3u8FilePath,localVideoEntity,headerParams);
            }
        }
    }

    //下载m3u8文件
    private static void downloadM3u8File(final String downloadUrl, final String saveFilePath, final LocalVideoEntity localVideo, final Map<String,String> headerParams){
        File file=new File(saveFilePath);
        // The file lands in the saved path's parent folder under its name, and the returned task
        // is registered with MediaDownloadMgr for this record.
        MediaDownloadMgr.updateDownloadingTask(NetWorkService.downloadFile(downloadUrl, file.getParent(), file.getName(), null, headerParams, new NetWorkDownloadCallBack() {
            @Override
            public void onSuccess(File file) {
                processDownloadedM3u8File(downloadUrl,saveFilePath,localVideo,headerParams);
            }

            @Override
            public void onProgress(float progress) {
                Log.e(tag,"下载原始的m3u8文件进度："+progress);
            }

            @Override
            public void onFailure(Exception e) {
                //下载失败
                MediaDownloadMgr.downloadMediaFail(localVideo);
            }
        }), localVideo);
    }


    //处理m3u8文件
    private static void processDownloadedM3u8File(String url,String path,LocalVideoEntity localVideo,Map<String,String> headerParams){
        Log.e(tag,"m3u8文件转model");

        // url is the address just fetched, which is the variant's on a second round, so segment
        // urls resolve against the variant.
        M3U8Model m3U8Model = M3u8FileMgr.parseM3u8ToM3U8Model(path, url);
        if(m3U8Model!=null){
            if(m3U8Model.getM3u8()!=null){//解析到真实的ts对象m3u8
                Log.e(tag,"解析到m3u8 model");
                parseOriginM3u8File(m3U8Model.getM3u8(),url,localVideo,headerParams);
            }else if(!TextUtils.isEmpty(m3U8Model.getSubUrl())){//还有其他清率的m3u8
                Log.e(tag,"解析到其他码率的m3u8地址");
                //删除之前的文件
                FileUtils.delAllFile(new File(path));
                // Saved with the record, so a resume after a restart resolves the variant's paths.
                localVideo.setSubUrl(m3U8Model.getSubUrl());
                MediaDownloadFileMgr.saveOrUpdateModel(localVideo);

                // Reuses the same path; if the variant is itself a master playlist, the round
                // repeats.
                downloadM3u8File(m3U8Model.getSubUrl(),path,localVideo,headerParams);
            }else {
                Log.e(tag,"解析模型失败");
                //下载失败
                MediaDownloadMgr.downloadMediaFail(localVideo);
            }
        }else {
            Log.e(tag,"解析模型失败");
            //下载失败
            MediaDownloadMgr.downloadMediaFail(localVideo);
        }
    }

    private static void parseOriginM3u8File(M3u8 originM3u8, final String url, final LocalVideoEntity localVideo,Map<String,String> headerParams){
        String m3u8PlayFilePath= VideoPathUtil.getM3u8PlayFilePathWithLocalVideo(localVideo);
        // The play file is written on another thread, so it may not exist yet when the segment
        // downloads start below.
        M3u8FileMgr.createPlayM3u8WithModel(originM3u8,m3u8PlayFilePath);

        //m3u8文件下载完成
        MediaDownloadMgr.updateDownloadingProgress(1/(float)(originM3u8.getSegmentList().size()+1), localVideo);

        //下载ts文件
        downloadTSForPlayM3u8(m3u8PlayFilePath, localVideo, originM3u8,headerParams);
    }

    private static void downloadTSForPlayM3u8(String m3u8PlayFilePath, LocalVideoEntity localVideoEntity, M3u8 m3u8Model,Map<String,String> headerParams) {
        DownloadMgr.downloadTSAndKey(localVideoEntity, m3u8Model,headerParams);
    }

    /**
     * Fetches segments strictly one at a time. After each success the segment is removed from
     * segmentList and the call repeats at index 0, so the list shrinks until it is empty and
     * success is reported. A failed segment stops the chain and reports failure, with the finished
     * segments already gone from the list. successIndexList is shared through the recursion for
     * updatePlayM3u8File.
     */
    private static void downloadTSArray(final List<DownloadM3u8Segment> segmentList, final int downloadTotalCount, int index, final LocalVideoEntity localVideo, String videoHomePath, final M3u8 m3u8Model, final String playFilePath, List<Integer> successIndexList, final Map<String,String> headerParams) {
        if(segmentList.size()==0||index>=segmentList.size()){//已经下载完
            MediaDownloadMgr.downloadMediaSuc(localVideo);//下载完成
        }else {
            if(successIndexList==null){
                successIndexList=new ArrayList<>();
            }
            final List<Integer> tempList = successIndexList;

            final DownloadM3u8Segment downloadM3u8Segment = segmentList.get(index);

            MediaDownloadMgr.updateDownloadingTask(DownloadMgr.downloadFile(downloadM3u8Segment.getSegment().getTsUrl(),headerParams, videoHomePath,new DownloadTSCallBack(){
                @Override
                public void downloadFinish(boolean isDownloadSuc) {
                    if(isDownloadSuc){
                        //在m3u8文件里面，替换当前ts的url

                        //删除这个ts
                        segmentList.remove(downloadM3u8Segment);

                        //更新m3u8播放文件
                        updatePlayM3u8File(segmentList.size(),downloadTotalCount,downloadM3u8Segment.getIndex(),m3u8Model,playFilePath,tempList);

                        downloadTSArray(segmentList,downloadTotalCount,0,localVideo,videoHomePath,m3u8Model,playFilePath,tempList,headerParams);
                    }else {
                        //记录下载失败
                        MediaDownloadMgr.downloadMediaFail(localVideo);
                    }
                }

                @Override
                public void downloadProgress(float progress) {

                }
            }), localVideo);
        }
    }

    /**
     * Collects each finished segment's original index, and rewrites the play entries when all are
     * done or whenever the finished count is a multiple of 5. With 12 segments it flushes after 5
     * finished (12-7) and after 10, then after the 12th for the last two. The batch list is
     * cleared after each multiple-of-5 flush but not after the final one.
     */
    private static void updatePlayM3u8File(int segmentListCount, int downloadTotalCount, int downloadIndex, M3u8 m3u8Model, String playFilePath, List<Integer> successIndexList) {
        if(successIndexList==null){
            successIndexList=new ArrayList<>();
        }
        successIndexList.add(downloadIndex);

        if(segmentListCount==0){
            updateM3u8TSPlayUrl(successIndexList,m3u8Model,playFilePath);
        }else {
            //每下载完5个ts更新一次播放文件
            if((downloadTotalCount-segmentListCount)%5==0){
                updateM3u8TSPlayUrl(successIndexList,m3u8Model,playFilePath);
                successIndexList.clear();
            }
        }
    }

    private static void updateM3u8TSPlayUrl(List<Integer> successIndexList, M3u8 m3u8Model, String playFilePath) {
        for(int i=0;i<successIndexList.size();i++){
            int downloadIndex=successIndexList.get(i);
            M3u8Segment m3u8Segment = m3u8Model.getSegmentList().get(downloadIndex);

            String tsUrl=m3u8Segment.getTsUrl();
            String[] tsUrlArr=tsUrl.split("/");
            m3u8Segment.setTsUrl(tsUrlArr[tsUrlArr.length-1]);
        }

        M3u8FileMgr.createPlayM3u8WithModel(m3u8Model,playFilePath);
    }
}
