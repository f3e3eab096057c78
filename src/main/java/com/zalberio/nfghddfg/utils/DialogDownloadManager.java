/*
 * Downloads an update APK on an AsyncTask into a folder under the app's external Downloads
 * directory, naming the file from a fixed prefix and the version. The task drives an UpdateDialog:
 * it shows progress before starting, updates the percentage while reading, and dismisses the
 * dialog on failure or cancellation. The outcome then reaches an optional listener on the main
 * thread. A download cannot start while the current task is RUNNING, and cleanDownloadedApk
 * removes files that match the same prefix and extension.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.ui.dialog.UpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//弹窗更新下载管理器
public class DialogDownloadManager {

    private static final String TAG = "DialogDownloadManager";
    /**
     * This subfolder sits under the app-specific external Downloads directory, and
     * cleanDownloadedApk looks in the same place.
     */
    private static final String DOWNLOAD_FOLDER = "DreamYouth/updates";
    /**
     * The prefix also decides which files cleanDownloadedApk deletes, so changing it leaves files
     * saved under the old prefix in place.
     */
    private static final String APK_FILE_PREFIX = "DreamYouth_";

    private Context context;
    private UpdateDialog updateDialog;
    /**
     * This field holds the current task; it is used to refuse overlapping starts and to cancel.
     */
    private DownloadTask downloadTask;
    private OnDownloadListener downloadListener;

    public interface OnDownloadListener {
        void onDownloadComplete(File apkFile);

        void onDownloadError(String error);
    }

    public DialogDownloadManager(Context context, UpdateDialog updateDialog) {
        // Only the application context is kept, so no Activity context is held by the manager
        // beyond the dialog it is given.
        this.context = context.getApplicationContext();
        this.updateDialog = updateDialog;
    }

    public void setOnDownloadListener(OnDownloadListener listener) {
        this.downloadListener = listener;
    }

    public void startDownload(String downloadUrl, String version) {
        // Only a task in RUNNING state blocks a new start. A finished task is replaced by a new
        // instance, because an AsyncTask instance can execute only once.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            LogUtils.w(TAG, "下载任务正在进行中");
            return;
        }

        downloadTask = new DownloadTask();
        // The parameter order matters: doInBackground reads the URL from index 0 and the version
        // from index 1.
        downloadTask.execute(downloadUrl, version);
    }

    public void cancelDownload() {
        // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so the
        // listener receives neither callback for a cancelled download.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }

    private class DownloadTask extends AsyncTask<String, Integer, DownloadResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (updateDialog != null) {
                // This runs on the main thread before the background work begins.
                updateDialog.showDownloadProgress();
            }
        }

        @Override
        protected DownloadResult doInBackground(String... params) {
            String downloadUrl = params[0];
            String version = params[1];

            try {
                LogUtils.d(TAG, "开始下载: " + downloadUrl);

                // 创建下载目录
                File downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DOWNLOAD_FOLDER);
                if (!downloadDir.exists()) {
                    // The result of mkdirs is not checked; if the folder is missing, opening the
                    // output stream fails and the IOException branch reports the error.
                    downloadDir.mkdirs();
                }

                // 生成文件名
                String fileName = APK_FILE_PREFIX + version + ".apk";
                File apkFile = new File(downloadDir, fileName);

                // 开始下载
                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // The connection gets 10 seconds to connect, and each read may wait up to 30
                // seconds.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(30000);

                // An unknown length comes back as -1, and then no progress is published during the
                // download.
                int fileSize = connection.getContentLength();
                if (fileSize > 0) {
                    LogUtils.d(TAG, "文件大小: " + fileSize + " bytes");
                }

                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(apkFile)) {

                byte[] buffer = new byte[8192];
                int downloadedBytes = 0;
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Cancellation is checked after each read of up to 8192 bytes, and the partial
                    // file is deleted before returning.
                    if (isCancelled()) {
                        inputStream.close();
                        outputStream.close();
                        apkFile.delete();
                        return new DownloadResult(false, context.getString(R.string.download_cancelled), null);
                    }

                    outputStream.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;

                    // 计算进度
                    if (fileSize > 0) {
                        // The multiplication uses long so it cannot overflow: 30,000,000 bytes ×
                        // 100 exceeds the int range. For example, 4,096,000 of 8,192,000 bytes
                        // gives 50.
                        int progress = (int) ((downloadedBytes * 100L) / fileSize);
                        // Bytes downloaded and total size are published too, but onProgressUpdate
                        // reads only the percentage.
                        publishProgress(progress, downloadedBytes, fileSize);
                    }
                }

                inputStream.close();
                outputStream.close();

                LogUtils.d(TAG, "下载完成: " + apkFile.getAbsolutePath() + ", 大小: " + apkFile.length() + " bytes");
                return new DownloadResult(true, context.getString(R.string.download_complete), apkFile);
                } finally {
                    connection.disconnect();
                }

            } catch (IOException e) {
                LogUtils.e(TAG, "下载失败", e);
                // The generic message includes the raw exception text and is used unless a
                // substring check below picks a more specific message.
                String errorMessage = context.getString(R.string.download_failed_with_reason, e.getMessage());

                // 根据错误类型提供更具体的错误信息
                String reason = e.getMessage();
                if (reason != null) {
                    // The checks run in order and the first match wins; they match
                    // case-sensitively on the exception message.
                    if (reason.contains("Cleartext HTTP traffic")) {
                        errorMessage = context.getString(R.string.download_failed_https);
                    } else if (reason.contains("Network is unreachable")) {
                        errorMessage = context.getString(R.string.download_failed_unreachable);
                    } else if (reason.contains("timeout")) {
                        errorMessage = context.getString(R.string.download_failed_timeout);
                    }
                }

                return new DownloadResult(false, errorMessage, null);
            } catch (Exception e) {
                LogUtils.e(TAG, "下载异常", e);
                // Non-IO exceptions get their own message, which also includes the exception text.
                return new DownloadResult(false, context.getString(R.string.download_exception_with_reason, e.getMessage()), null);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The length check guards against an empty progress array.
            if (updateDialog != null && progress.length >= 1) {
                int percentage = progress[0];
                updateDialog.updateProgress(percentage);
            }
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            super.onPostExecute(result);

            if (result.isSuccess()) {
                if (updateDialog != null) {
                    // The bar is forced to 100 even when the size was unknown and no progress was
                    // published. On success the dialog is left open for the listener to handle.
                    updateDialog.updateProgress(100);
                }
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete(result.getFile());
                }
            } else {
                if (updateDialog != null) {
                    // On failure the dialog is dismissed before the listener is told the error.
                    updateDialog.dismiss();
                }
                if (downloadListener != null) {
                    downloadListener.onDownloadError(result.getMessage());
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled download only dismisses the dialog; the listener is not notified.
            super.onCancelled();
            if (updateDialog != null) {
                updateDialog.dismiss();
            }
        }
    }

    /**
     * This holds the outcome passed from the background thread to onPostExecute; file is null for
     * every failed result.
     */
    private static class DownloadResult {
        private boolean success;
        private String message;
        private File file;

        public DownloadResult(boolean success, String message, File file) {
            this.success = success;
            this.message = message;
            this.file = file;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }

        public File getFile() {
            return file;
        }
    }

    //清理下载的APK文件
    public void cleanDownloadedApk() {
        try {
            // This resolves the same folder the download writes to.
            File downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DOWNLOAD_FOLDER);
            if (downloadDir.exists()) {
                // listFiles returns null when the path is not a readable directory, so the loop is
                // skipped.
                File[] files = downloadDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only files with the download prefix and an .apk extension are deleted;
                        // other files and the folder itself remain.
                        if (file.getName().startsWith(APK_FILE_PREFIX) && file.getName().endsWith(".apk")) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so callers are never interrupted by cleanup errors.
            LogUtils.e(TAG, "清理下载文件失败", e);
        }
    }
}
