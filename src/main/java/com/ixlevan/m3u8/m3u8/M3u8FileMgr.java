/*
 * Turns m3u8 playlist files on disk into M3u8 models, and writes a local play playlist back from
 * such a model. Parsing goes line by line. Each #EXTINF line opens a segment, and the next non-tag
 * line becomes that segment's url, resolved against the given base url. #EXT-X-ENDLIST becomes the
 * suffix, and every other tag line joins the prefix wherever it stands. Writing puts back the
 * prefix, each #EXTINF line with only the last path part of its url, then the suffix.
 * parseM3u8ToM3U8Model also recognises a master playlist and then returns only its first variant's
 * url.
 */
package com.ixlevan.m3u8.m3u8;

import android.text.TextUtils;

import com.app.wrs.project.media.download.util.FileUtil;
import com.app.wrs.project.media.download.util.StringUtil;
import com.app.wrs.project.media.download.util.UrlUtil;
import com.ixlevan.m3u8.m3u8.entity.M3U8Model;
import com.ixlevan.m3u8.m3u8.entity.M3u8;
import com.ixlevan.m3u8.m3u8.entity.M3u8Segment;
import com.ixlevan.m3u8.util.RegexUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * m3u8文件解析和创建文件
 */
public class M3u8FileMgr
{
    private static String tag="m3u8 M3u8FileMgr";

    /**
     * 根据M3u8创建可播放的m3u8文件
     */
    public static void createPlayM3u8WithModel(final M3u8 m3u8Model,final String m3u8FilePath){
        realCreatePlayM3u8WithModel(m3u8Model,m3u8FilePath);
    }

    private static void realCreatePlayM3u8WithModel(final M3u8 m3u8Model, final String m3u8FilePath) {
        File file=new File(m3u8FilePath);
        // The old play file is removed before the new one is written.
        file.delete();

        final StringBuffer stringBuffer=new StringBuffer();
        // With a null model the old file has still been deleted, and no new one is written.
        if(m3u8Model!=null){
            if(StringUtil.isNotBlank(m3u8Model.getPrefix())){
                stringBuffer.append(m3u8Model.getPrefix());
            }

            List<M3u8Segment> segmentList=m3u8Model.getSegmentList();
            if(segmentList!=null&&segmentList.size()>0){
                for(int i=0,len=segmentList.size();i<len;i++){
                    M3u8Segment m3u8Segment=segmentList.get(i);
                    stringBuffer.append("\n");
                    if(StringUtil.isNotBlank(m3u8Segment.getOriginEXTINFStr())){
                        stringBuffer.append(m3u8Segment.getOriginEXTINFStr());
                    }
                    stringBuffer.append("\n");
                    String tsPlayUrl=m3u8Segment.getTsUrl();
                    if(StringUtil.isNotBlank(tsPlayUrl)){
                        // Only slashes split the url, so a query string stays on the written name,
                        // e.g. seg1.ts?t=1.
                        String[] split=tsPlayUrl.split("/");
                        stringBuffer.append(split[split.length-1]);
                    }
                }
            }

            stringBuffer.append("\n");
            if(StringUtil.isNotBlank(m3u8Model.getSuffix())){
                stringBuffer.append(m3u8Model.getSuffix());
            }

            // The write runs on its own thread, so this method returns before the file exists, and
            // nothing here orders the writes of two quick calls for the same path.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileUtil.writeToFile(stringBuffer.toString(),m3u8FilePath);
                }
            }).start();
        }
    }

    /**
     * Parses with a null base url; the play file written by createPlayM3u8WithModel holds bare
     * file names rather than full urls.
     */
    public static M3u8 parsePlayM3u8File(String m3u8FilePath){
        return parseM3u8File(m3u8FilePath,null);
    }

    public static M3u8 parseOriginM3u8File(String filePath,String url){
        return parseM3u8File(filePath,url);
    }

    /**
     * Returns null when the read content is blank; otherwise the lines are parsed as a media
     * playlist, even if they describe a master playlist.
     */
    public static M3u8 parseM3u8File(String filePath,String url){
        String fileContent=FileUtil.getFileContent(filePath);
        if(StringUtil.isNotBlank(fileContent)){
            String[] lines=fileContent.split("\n");
            return parseM3u8File(lines,url);
        }

        return null;
    }

    /**
     * Returns null for blank content; otherwise the result carries either a subUrl, for a master
     * playlist, or an m3u8, for a media playlist.
     */
    public static M3U8Model parseM3u8ToM3U8Model(String filePath,String url){
        String fileContent=FileUtil.getFileContent(filePath);
        if(StringUtil.isNotBlank(fileContent)){
            String[] lines=fileContent.split("\n");
            if(lines!=null&&lines.length>0){
                M3U8Model m3U8Model=new M3U8Model();

                String subLine=null;
                // Only content with #EXT-X-STREAM-INF is searched for a variant, and the first
                // line that is not blank and not a tag wins, so with several variants the first one
                // listed is used.
                if(fileContent.toUpperCase().contains("#EXT-X-STREAM-INF")){//有这一行，则存在子m3u8的url

                    for(int i=0,len=lines.length;i<len;i++){
                        if(StringUtil.isNotBlank(lines[i])&&!lines[i].startsWith("#")){//找到子m3u8的路径
                            subLine=lines[i];
                            break;
                        }
                    }
                }

                if(StringUtil.isNotBlank(subLine)){//还有m3u8地址
                    // The variant line may be relative, so it is resolved against the master
                    // playlist's own url.
                    String absoluteUrl = UrlUtil.getAbsoluteUrl(subLine, url);
                    m3U8Model.setSubUrl(absoluteUrl);
                } else {
                    //parse all m3u8

                    String suffix=null;//后缀

                    List<M3u8Segment> m3u8SegmentList=new ArrayList<>();
                    StringBuffer prefix=new StringBuffer();//前缀

                    // The loop below follows the same line rules as parseM3u8File(String[],
                    // String).
                    M3u8 m3u8=new M3u8();

                    M3u8Segment preM3u8Segment=null;

                    float totalDurations=0;//总时长

                    for(String line:lines){
                        // Empty lines are skipped, and each kept line is trimmed before any prefix
                        // test, so leading spaces or a trailing carriage return don't hide a tag.
                        if(!TextUtils.isEmpty(line)){
                            line=line.trim();

                            //解析时长的那一行，#EXTINF:1.6,行，第一次遇到之前是前缀，最后一行是后缀
                            if(line.toUpperCase().startsWith("#EXTINF:")){
                                // Each #EXTINF line starts a new segment, and the url line after
                                // it fills in that segment's url.
                                preM3u8Segment=new M3u8Segment();
                                preM3u8Segment.setOriginEXTINFStr(line);

                                //解析时长
                                String durationStr=line.substring("#EXTINF:".length()).split(",",2)[0];
                                // The duration is the text between "#EXTINF:" and the first comma,
                                // or the end of the line, so "#EXTINF:1.6,title" gives 1.6.
                                float duration=Float.parseFloat(durationStr);

                                totalDurations+=duration;

                                preM3u8Segment.setDuration(duration);

                                m3u8SegmentList.add(preM3u8Segment);
                            } else if(!line.startsWith("#")){//ts文件地址，转成绝对地址
                                if(StringUtil.isNotBlank(line)){
                                    line=UrlUtil.getAbsoluteUrl(line,url);
                                }
                                // A url line is attached to the latest #EXTINF segment, so it
                                // needs one before it; a second url line after the same #EXTINF
                                // replaces the first.
                                preM3u8Segment.setTsUrl(line);
                            }else if(line.toUpperCase().startsWith("#EXT-X-ENDLIST")){//遇到后缀
                                // Only the last #EXT-X-ENDLIST line seen is kept as the suffix.
                                suffix=line;
                            }else {
                                if(line.toUpperCase().startsWith("#EXT-X-KEY")){//解密文件单独存放
                                    String keyUri=RegexUtils.getSubUtilSimple(line,"URI=\"(.*?)\"");
                                    String keyUrl = UrlUtil.getAbsoluteUrl(keyUri, url);
                                    if(!TextUtils.isEmpty(keyUrl)){
                                        String[] keyUrlParams=keyUrl.split("/");
                                        line=line.replace(keyUri,keyUrlParams[keyUrlParams.length-1]);

                                        //保存key的url
                                        m3u8.setKeyUrl(keyUrl);
                                    }
                                }
                                //添加前缀
                                if(prefix.length()>0){
                                    // The newline goes only between prefix lines, so the prefix
                                    // has no leading or trailing newline.
                                    prefix.append("\n");
                                }
                                prefix.append(line);
                            }
                        }
                    }

                    m3u8.setPrefix(prefix.toString());
                    m3u8.setSegmentList(m3u8SegmentList);
                    m3u8.setSuffix(suffix);
                    m3u8.setTotalDurations(totalDurations);

                    m3U8Model.setM3u8(m3u8);
                }
                return m3U8Model;
            }

        }

        return null;
    }



    /**
     * Returns null for a null or empty array; otherwise always an M3u8, with an empty segment list
     * and zero duration when no #EXTINF line occurs.
     */
    public static M3u8 parseM3u8File(String[] lines,String url){
        if(lines!=null&&lines.length>0){

            String suffix=null;//后缀

            List<M3u8Segment> m3u8SegmentList=new ArrayList<>();
            StringBuffer prefix=new StringBuffer();//前缀

            M3u8 m3u8=new M3u8();

            M3u8Segment preM3u8Segment=null;

            float totalDurations=0;//总时长

            for(String line:lines){
                if(!TextUtils.isEmpty(line)){
                    line=line.trim();

                    //解析时长的那一行，#EXTINF:1.6,行，第一次遇到之前是前缀，最后一行是后缀
                    if(line.toUpperCase().startsWith("#EXTINF:")){
                        preM3u8Segment=new M3u8Segment();
                        preM3u8Segment.setOriginEXTINFStr(line);

                        //解析时长
                        String durationStr=line.substring("#EXTINF:".length()).split(",",2)[0];
                        // A duration that isn't a number, e.g. "#EXTINF:abc,", makes
                        // Float.parseFloat throw NumberFormatException, which leaves this method
                        // uncaught.
                        float duration=Float.parseFloat(durationStr);

                        // The total is the plain sum of segment durations, e.g. 1.6 and 2.4 give
                        // 4.0.
                        totalDurations+=duration;

                        preM3u8Segment.setDuration(duration);

                        m3u8SegmentList.add(preM3u8Segment);
                    } else if(!line.startsWith("#")){//ts文件地址，转成绝对地址
                        if(StringUtil.isNotBlank(line)){
                            line=UrlUtil.getAbsoluteUrl(line,url);
                        }
                        preM3u8Segment.setTsUrl(line);
                    }else if(line.toUpperCase().startsWith("#EXT-X-ENDLIST")){//遇到后缀
                        suffix=line;
                    } else {
                        // The key line keeps only the key's file name, and the full key url is
                        // stored on the model.
                        if(line.toUpperCase().startsWith("#EXT-X-KEY")){//解密文件单独存放
                            String keyUri=RegexUtils.getSubUtilSimple(line,"URI=\"(.*?)\"");
                            String keyUrl = UrlUtil.getAbsoluteUrl(keyUri, url);
                            if(!TextUtils.isEmpty(keyUrl)){
                                String[] keyUrlParams=keyUrl.split("/");
                                line=line.replace(keyUri,keyUrlParams[keyUrlParams.length-1]);

                                //保存key的url
                                m3u8.setKeyUrl(keyUrl);
                            }
                        }
                        //添加前缀
                        if(prefix.length()>0){
                            prefix.append("\n");
                        }
                        prefix.append(line);
                    }
                }
            }

            m3u8.setPrefix(prefix.toString());
            m3u8.setSegmentList(m3u8SegmentList);
            m3u8.setSuffix(suffix);
            m3u8.setTotalDurations(totalDurations);

            return m3u8;
        }

        return null;
    }
}
