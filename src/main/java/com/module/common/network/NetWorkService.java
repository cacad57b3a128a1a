/*
 * Downloads files with HttpURLConnection on a shared thread pool and hands every progress, success
 * and failure report to a single callback thread. downloadFile returns a RequestTask at once. The
 * transfer thread checks the task's cancelled flag between reads, and the callback thread checks
 * it again just before each report, so a cancel also drops reports that are already queued.
 * Reports from one transfer reach the callback thread in the order they were made, so no progress
 * report follows that transfer's success or failure.
 */
package com.module.common.network;

import com.module.common.network.entity.RequestTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetWorkService {
    /**
     * A cached pool starts a new thread whenever none is idle, so nothing here limits how many
     * transfers run at once.
     */
    private static final ExecutorService transfers = Executors.newCachedThreadPool();
    // Callers keep their bookkeeping without locks, so every callback runs on this one thread.
    private static final ExecutorService callbacks = Executors.newSingleThreadExecutor();

    /**
     * GETs url with the given headers (null for none) into saveDir/fileName off the calling
     * thread. The body is written beside it first and renamed when complete, so a failed or
     * cancelled transfer, or an answer other than 2xx, leaves no file under fileName. tag is not
     * used.
     */
    public static RequestTask downloadFile(final String url, final String saveDir, final String fileName, Object tag, final Map<String, String> headers, final NetWorkDownloadCallBack callBack) {
        // Returned before the transfer starts; cancelTask may be called on it at any point.
        final RequestTask task = new RequestTask();
        transfers.execute(new Runnable() {
            @Override
            public void run() {
                final File file = new File(saveDir, fileName);
                // The .part file sits in the same folder as the target, so the final step is a
                // rename within one directory.
                File part = new File(saveDir, fileName + ".part");
                HttpURLConnection connection = null;
                try {
                    // The result of mkdirs is ignored; if the folder can't be made, opening the
                    // .part file fails and onFailure reports it.
                    new File(saveDir).mkdirs();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    // getResponseCode sends the request, so every header has to be set before this
                    // line.
                    int code = connection.getResponseCode();
                    // Any status outside 200 to 299, for example 404, becomes an IOException that
                    // the catch block below reports; the body is never read.
                    if (code < 200 || code > 299) {
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    // -1 when the server gives no length; total > 0 then fails on every read, so
                    // only the final success is reported.
                    long total = connection.getContentLengthLong();
                    long done = 0;
                    int percent = 0;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // A cancel is noticed only when a read returns, not while a read is
                            // still blocked.
                            if (task.isCancelled()) {
                                throw new IOException("cancelled: " + url);
                            }
                            out.write(buffer, 0, read);
                            done += read;
                            // Reported at each whole percent, so a large file doesn't flood the callbacks.
                            if (total > 0 && done * 100 / total > percent) {
                                // With a total of 1000 bytes, reaching 15 bytes gives 15*100/1000
                                // = 1 > 0, so 0.01 is reported. A single read that jumps from 1 to
                                // 40 percent reports 0.4 once and skips the values between.
                                percent = (int) (done * 100 / total);
                                final float progress = percent / 100f;
                                deliver(task, new Runnable() {
                                    @Override
                                    public void run() {
                                        callBack.onProgress(progress);
                                    }
                                });
                            }
                        }
                    }
                    // A cancel that comes after the last read, or a rename that returns false,
                    // ends as a failure rather than a success.
                    if (task.isCancelled() || !part.renameTo(file)) {
                        throw new IOException("not saved: " + file);
                    }
                    deliver(task, new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (final Exception e) {
                    // Covers every failure, including one before the .part file existed, where
                    // delete simply returns false.
                    part.delete();
                    deliver(task, new Runnable() {
                        @Override
                        public void run() {
                            callBack.onFailure(e);
                        }
                    });
                } finally {
                    // The connection is still null when the URL could not be parsed or opened.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        return task;
    }

    /**
     * The cancelled check runs on the callback thread at delivery time, not when the report is
     * queued, so a cancel made while reports wait in the queue drops them all.
     */
    private static void deliver(final RequestTask task, final Runnable callback) {
        callbacks.execute(new Runnable() {
            @Override
            public void run() {
                if (!task.isCancelled()) {
                    callback.run();
                }
            }
        });
    }
}
