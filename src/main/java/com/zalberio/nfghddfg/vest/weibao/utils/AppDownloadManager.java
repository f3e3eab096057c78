/*
 * Downloads an APK over HTTP on a background thread into an updates folder under the app's
 * external Downloads directory, and reports progress, success or failure to a single listener.
 * downloadApk rejects a second download while one is running and rejects an empty URL, then sets
 * isDownloading and starts a thread that runs downloadApkInternal, whose finally block always
 * clears the flag. cancelDownload interrupts that thread, which the read loop checks between
 * chunks, and release cancels the download and drops the listener. Callbacks from the download
 * thread are posted to the main looper and recheck the listener when they run.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APP下载管理器
 * 用于下载APK文件并管理下载进度
 */
public class AppDownloadManager {
    private static final String TAG = "AppDownloadManager";

    private Context context;
    private OnDownloadListener downloadListener;
    /**
     * Set on the calling thread before the worker starts, and cleared by the worker's finally
     * block or by cancelDownload.
     */
    private boolean isDownloading = false;
    private Thread downloadThread;

    /**
     * 下载监听器
     */
    public interface OnDownloadListener {
        void onProgress(int progress);
        void onSuccess(File file);
        void onError(String error);
    }

    public AppDownloadManager(Context context) {
        // Holding the application context keeps the manager from referencing the Activity it was
        // created with.
        this.context = context.getApplicationContext();
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * 开始下载APK
     */
    public void downloadApk(String downloadUrl, String fileName) {
        // Both checks are needed because cancelDownload clears the flag at once while the
        // interrupted thread may still be finishing.
        if (isDownloading || (downloadThread != null && downloadThread.isAlive())) {
            LogUtils.w(TAG, "正在下载中，请等待当前下载完成");
            return;
        }

        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            LogUtils.e(TAG, "下载地址为空");
            if (downloadListener != null) {
                // This error is reported synchronously on the calling thread, unlike the errors
                // from the download thread, which are posted to the main looper.
                downloadListener.onError("下载地址为空");
            }
            return;
        }
        LogUtils.d(TAG, "开始下载APK: " + downloadUrl);
        LogUtils.d(TAG, "文件名: " + fileName);
        // The flag is set before the thread starts, so a second call made right away is rejected.
        isDownloading = true;

        downloadThread = new Thread(() -> {
            downloadApkInternal(downloadUrl, fileName);
        });
        downloadThread.start();
    }

    /**
     * 内部下载方法
     */
    private void downloadApkInternal(String downloadUrl, String fileName) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // 创建下载目录
            File downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }

            // 创建目标文件
            File apkFile = new File(downloadDir, fileName);
            // Any file with the same name is deleted first so the download starts from an empty
            // file.
            if (apkFile.exists()) {
                apkFile.delete();
            }

            // 创建HTTP连接
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("User-Agent", "DreamYouth-Android");

            // 获取文件大小
            int fileSize = connection.getContentLength();
            LogUtils.d(TAG, "文件大小: " + fileSize + " bytes");

            // 开始下载
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(apkFile);

            byte[] buffer = new byte[8192];
            int bytesRead;
            int totalBytesRead = 0;
            int lastProgress = -1;

            // The interrupt flag is checked before each read, so a cancel takes effect after the
            // current chunk of up to 8192 bytes; a read that is waiting on the network can block
            // for up to the 60-second read timeout.
            while (!Thread.currentThread().isInterrupted() && (bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;

                // 计算下载进度
                if (fileSize > 0) {
                    // The multiplication is done in long to avoid int overflow; for example,
                    // 3,000,000 of 10,000,000 bytes gives 30. Only changes in the whole-number
                    // percentage are posted, which means at most 101 posts per download.
                    int progress = (int) (totalBytesRead * 100L / fileSize);
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        LogUtils.d(TAG, "下载进度: " + progress + "%");

                        // 在主线程更新进度
                        if (downloadListener != null) {
                            // progress is a fresh local on each pass, so each posted task carries
                            // its own value.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (downloadListener != null) {
                                    downloadListener.onProgress(progress);
                                }
                            });
                        }
                    }
                }
            }

            // An interrupt ends the loop the same way end-of-stream does, so this check turns it
            // into an exception that goes through the cleanup and error path.
            if (Thread.currentThread().isInterrupted()) {
                throw new IOException("下载已取消");
            }

            // 确保所有数据都写入文件
            outputStream.flush();

            LogUtils.d(TAG, "下载完成: " + apkFile.getAbsolutePath());
            LogUtils.d(TAG, "文件大小: " + apkFile.length() + " bytes");

            // 验证文件完整性
            if (fileSize > 0 && apkFile.length() != fileSize) {
                // The size check runs only when the server gave a length, and a short file is
                // treated as a failure and deleted in the catch block.
                throw new IOException("文件下载不完整，期望大小: " + fileSize + ", 实际大小: " + apkFile.length());
            }

            // 在主线程回调成功
            if (downloadListener != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (downloadListener != null) {
                        downloadListener.onSuccess(apkFile);
                    }
                });
            }

        } catch (Exception e) {
            LogUtils.e(TAG, "下载失败", e);

            // 删除可能损坏的文件
            try {
                // The path is rebuilt here because the try block's locals are out of scope; it
                // matches the path that was written.
                File downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
                File apkFile = new File(downloadDir, fileName);
                if (apkFile.exists()) {
                    apkFile.delete();
                }
            } catch (Exception cleanupException) {
                LogUtils.e(TAG, "删除损坏文件失败", cleanupException);
            }

            // 在主线程回调失败
            if (downloadListener != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (downloadListener != null) {
                        // The exception message is appended, so a cancelled download reports the
                        // cancellation message thrown above.
                        downloadListener.onError("下载失败: " + e.getMessage());
                    }
                });
            }
        } finally {
            // 关闭资源
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "关闭资源失败", e);
            }

            // Cleared last, after the streams and connection are closed, whatever the outcome.
            isDownloading = false;
        }
    }

    /**
     * 取消下载
     */
    public void cancelDownload() {
        if (downloadThread != null && downloadThread.isAlive()) {
            // interrupt only sets the flag that the loop polls, so the thread keeps running until
            // its next check even though isDownloading is cleared below.
            downloadThread.interrupt();
            LogUtils.d(TAG, "下载已取消");
        }
        isDownloading = false;
    }

    /**
     * 检查是否正在下载
     */
    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * 释放资源
     */
    public void release() {
        cancelDownload();
        // Clearing the listener also silences callbacks already posted to the main thread, because
        // each one rechecks the field before calling it.
        downloadListener = null;
    }
}
