/*
 * Downloads an APK over HTTP on a background thread into an "updates" folder under the app's
 * external downloads directory. Progress, success and failure after the start reach the listener
 * on the main thread. downloadApk validates the request, marks the manager busy and starts a
 * thread running downloadApkInternal, which streams the response to disk, checks the size and
 * deletes the file on failure. cancelDownload interrupts that thread, which notices between
 * chunks, and release cancels and drops the listener. A request made while busy is logged and
 * ignored without any callback.
 */
package com.zalberio.nfghddfg.utils;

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
 * Application Download Manager
 * Used for downloading APK files when app updates
 */
public class AppDownloadManager {
    
    private static final String TAG = "AppDownloadManager";
    
    /**
     * Uses the application context, so a long download does not keep an Activity reachable.
     */
    private Context context;
    private Thread downloadThread;
    /**
     * Set on the caller's thread in downloadApk. It is cleared by cancelDownload and in the
     * worker's finally block.
     */
    private boolean isDownloading = false;
    /**
     * Read on the worker thread and again inside each main-thread post, since release may clear it
     * in between.
     */
    private OnDownloadListener downloadListener;
    
    public interface OnDownloadListener {
        void onProgress(int progress);
        void onSuccess(File file);
        void onError(String error);
    }
    
    public AppDownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }
    
    /**
     * Set download listener
     */
    public void setOnDownloadListener(OnDownloadListener listener) {
        this.downloadListener = listener;
    }
    
    /**
     * Download APK file
     * @param downloadUrl Download address
     * @param fileName Save filename
     */
    public void downloadApk(String downloadUrl, String fileName) {
        // Checks the thread as well as the flag, because cancelDownload clears the flag at once
        // while the interrupted thread may still be finishing.
        if (isDownloading || (downloadThread != null && downloadThread.isAlive())) {
            LogUtils.w(TAG, "正在下载中，请等待当前下载完成");
            return;
        }
        
        // An empty or blank URL is the only input rejected here. Its error callback runs on the
        // caller's thread, while all later callbacks are posted to the main thread.
        if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
            LogUtils.e(TAG, "下载地址为空");
            if (downloadListener != null) {
                downloadListener.onError("下载地址为空");
            }
            return;
        }
        
        LogUtils.d(TAG, "开始下载APK: " + downloadUrl);
        LogUtils.d(TAG, "文件名: " + fileName);
        
        // Set before the thread starts, so a second call made right after this one already sees
        // the manager as busy.
        isDownloading = true;
        
        downloadThread = new Thread(() -> {
            downloadApkInternal(downloadUrl, fileName);
        });
        downloadThread.start();
    }
    
    /**
     * Internal download implementation
     */
    private void downloadApkInternal(String downloadUrl, String fileName) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        
        try {
            // Create download directory
            File downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
            
            File targetFile = new File(downloadDir, fileName);
            
            // Delete old file if exists
            if (targetFile.exists()) {
                targetFile.delete();
            }
            
            // Create connection
            URL url = new URL(downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(30000); // 30 second timeout
            connection.setReadTimeout(60000); // 60 second read timeout
            connection.setRequestProperty("User-Agent", "DreamYouth-Android");
            
            // Get file total size
            int totalSize = connection.getContentLength();
            LogUtils.d(TAG, "文件大小: " + totalSize + " bytes");
            
            // Get input stream
            inputStream = connection.getInputStream();
            fileOutputStream = new FileOutputStream(targetFile);
            
            // Download file
            byte[] buffer = new byte[8192];
            int bytesRead;
            int downloadedBytes = 0;
            int lastProgress = -1;
            
            // The interrupt flag is checked before each 8 KB read, so cancellation takes effect at
            // the next chunk boundary.
            while (!Thread.currentThread().isInterrupted() && (bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
                downloadedBytes += bytesRead;
                
                // Calculate and update progress
                if (totalSize > 0) {
                    // Widened to long before multiplying, because downloadedBytes * 100 overflows
                    // an int past about 21 MB. For example, 5,000,000 of 20,000,000 bytes gives
                    // 25.
                    int progress = (int) ((long) downloadedBytes * 100 / totalSize);
                    // Posts only when the whole percent changes, so there are at most 101 posts (0
                    // to 100) rather than one per chunk.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        LogUtils.d(TAG, "下载进度: " + progress + "%");
                        
                        if (downloadListener != null) {
                            // The listener is checked again inside the posted task, because
                            // release may set it to null before the task runs.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                if (downloadListener != null) {
                                    downloadListener.onProgress(progress);
                                }
                            });
                        }
                    }
                }
            }
            
            if (Thread.currentThread().isInterrupted()) {
                // Turning cancellation into an exception sends it through the catch block, which
                // deletes the partial file and reports onError with this message.
                throw new IOException("下载已取消");
            }
            
            fileOutputStream.flush();
            
            LogUtils.d(TAG, "下载完成: " + targetFile.getAbsolutePath());
            LogUtils.d(TAG, "文件大小: " + targetFile.length() + " bytes");
            
            // Verify file size
            if (totalSize > 0 && targetFile.length() != totalSize) {
                throw new IOException("文件下载不完整，期望大小: " + totalSize + ", 实际大小: " + targetFile.length());
            }
            
            // Download successful
            if (downloadListener != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (downloadListener != null) {
                        downloadListener.onSuccess(targetFile);
                    }
                });
            }
            
        } catch (Exception e) {
            LogUtils.e(TAG, "下载失败", e);
            
            // Delete incomplete file
            try {
                // targetFile from the try block is out of scope here, so the path is rebuilt from
                // the same directory and fileName.
                File downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates");
                File targetFile = new File(downloadDir, fileName);
                if (targetFile.exists()) {
                    targetFile.delete();
                }
            } catch (Exception deleteEx) {
                LogUtils.e(TAG, "删除损坏文件失败", deleteEx);
            }
            
            if (downloadListener != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (downloadListener != null) {
                        downloadListener.onError("下载失败: " + e.getMessage());
                    }
                });
            }
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "关闭资源失败", e);
            }
            
            // Cleared after success, failure and cancellation alike, so a new download can start
            // afterwards.
            isDownloading = false;
        }
    }
    
    /**
     * Cancel download
     */
    public void cancelDownload() {
        if (downloadThread != null && downloadThread.isAlive()) {
            downloadThread.interrupt();
            LogUtils.d(TAG, "下载已取消");
        }
        // Cleared even when no thread is alive, so isDownloading may report false while an
        // interrupted thread is still closing its streams.
        isDownloading = false;
    }
    
    /**
     * Check if downloading
     */
    public boolean isDownloading() {
        return isDownloading;
    }
    
    /**
     * Release resources
     */
    public void release() {
        // Cancels first, then drops the listener. Any post already queued finds null and does
        // nothing.
        cancelDownload();
        downloadListener = null;
    }
}
