/*
 * Downloads an update APK over HTTP into a folder under the app's external downloads directory on
 * a background AsyncTask. Progress goes to an UpdateDialog and the outcome to an
 * OnDownloadListener. startDownload creates a new task and refuses a second one while one is
 * running. The task shows the dialog's progress view, streams the response to a file named from
 * the version, and publishes percentages when the server reports a length. It returns a
 * DownloadResult that onPostExecute turns into a listener callback. cancelDownload interrupts the
 * running task, whose read loop deletes the partial file, and cleanDownloadedApk removes earlier
 * files that match the APK naming pattern.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.ui.dialog.UpdateDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载管理器
 * 负责处理APK文件的下载功能
 */
public class DialogDownloadManager {
    
    private static final String TAG = "DialogDownloadManager";
    
    // 下载文件存储路径
    private static final String DOWNLOAD_FOLDER = "DreamYouth/updates";
    
    // APK文件命名前缀
    private static final String APK_FILE_PREFIX = "DreamYouth_";
    
    private Context context;
    private UpdateDialog updateDialog;
    /**
     * Most recent task, or null after cancelDownload; an AsyncTask executes once, so each start
     * creates a new instance.
     */
    private DownloadTask downloadTask;
    
    // 下载完成回调接口
    public interface OnDownloadListener {
        void onDownloadComplete(File file);
        void onDownloadError(String error);
    }
    
    /**
     * May stay null, in which case outcomes reach only the dialog.
     */
    private OnDownloadListener downloadListener;
    
    public DialogDownloadManager(Context context, UpdateDialog updateDialog) {
        // The application context is stored for the background task; the dialog is kept as passed
        // in.
        this.context = context.getApplicationContext();
        this.updateDialog = updateDialog;
    }
    
    public void setOnDownloadListener(OnDownloadListener listener) {
        this.downloadListener = listener;
    }
    
    /**
     * 开始下载APK文件
     * @param downloadUrl 下载链接
     * @param version 版本号
     */
    public void startDownload(String downloadUrl, String version) {
        // A finished task is not RUNNING, so it is replaced; only an in-flight download blocks a
        // new start.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            LogUtils.w(TAG, "下载任务正在进行中");
            return;
        }
        
        downloadTask = new DownloadTask();
        // Parameter order matters: the URL then the version, read as params[0] and params[1].
        downloadTask.execute(downloadUrl, version);
    }
    
    /**
     * 取消下载
     */
    public void cancelDownload() {
        // cancel(true) also interrupts the worker thread; clearing the reference lets the next
        // startDownload begin a fresh task.
        if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
    }
    
    /**
     * 清理之前下载的APK文件
     */
    public void cleanDownloadedApk() {
        try {
            File downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), DOWNLOAD_FOLDER);
            if (downloadDir.exists()) {
                File[] files = downloadDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only files with the prefix and an ".apk" suffix are removed; the result
                        // of each delete is ignored.
                        if (file.getName().startsWith(APK_FILE_PREFIX) && file.getName().endsWith(".apk")) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "清理下载文件失败", e);
        }
    }
    
    /**
     * 下载任务
     */
    private class DownloadTask extends AsyncTask<String, Integer, DownloadResult> {
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (updateDialog != null) {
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
                    // The mkdirs result is not checked; a missing folder surfaces as an
                    // IOException when the output stream opens.
                    downloadDir.mkdirs();
                }
                
                
                String fileName = APK_FILE_PREFIX + version + ".apk";
                File apkFile = new File(downloadDir, fileName);
                // Canonicalising rejects versions that escape the folder. Version "1/2" resolves
                // to a parent named prefix + "1", not the download folder, so an IOException is
                // thrown and reported through the IOException branch.
                File apkParent = apkFile.getCanonicalFile().getParentFile();
                if (apkParent == null || !apkParent.equals(downloadDir.getCanonicalFile())) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                
                
                URL url = new URL(downloadUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(10000); // 10秒连接超时
                connection.setReadTimeout(30000); // 30秒读取超时
                
                // 获取文件大小
                int fileSize = connection.getContentLength();
                if (fileSize > 0) {
                    LogUtils.d(TAG, "文件大小: " + fileSize + " bytes");
                }
                
                // 开始下载
                try (InputStream inputStream = connection.getInputStream();
                     FileOutputStream outputStream = new FileOutputStream(apkFile)) {
                
                byte[] buffer = new byte[8192]; // 8KB缓冲区
                int bytesRead;
                int totalBytesRead = 0;
                
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Cancellation is checked between chunks. A cancelled task gets onCancelled
                    // instead of onPostExecute, so this result never reaches the listener.
                    if (isCancelled()) {
                        // 下载被取消
                        inputStream.close();
                        outputStream.close();
                        apkFile.delete(); // 删除未完成的文件
                        return new DownloadResult(false, context.getString(R.string.download_cancelled), null);
                    }
                    
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    
                    // 更新下载进度
                    if (fileSize > 0) {
                        // The long cast keeps totalBytesRead * 100 from overflowing int for files
                        // above about 21 MB. For example, 4096 of 8192 bytes gives 50.
                        int progress = (int) ((long) totalBytesRead * 100 / fileSize);
                        // Three values are published, but onProgressUpdate reads only the first.
                        publishProgress(progress, totalBytesRead, fileSize);
                    }
                }
                
                inputStream.close();
                outputStream.close();
                
                LogUtils.d(TAG, "下载完成: " + apkFile.getAbsolutePath() + ", 大小: " + apkFile.length() + " bytes");
                
                return new DownloadResult(true, context.getString(R.string.download_complete), apkFile);
                } finally {
                    // Runs on every exit of the inner block, including the cancellation return.
                    connection.disconnect();
                }
                
            } catch (IOException e) {
                LogUtils.e(TAG, "下载失败", e);
                // The exception text is tested in order and the first match picks a specific
                // message. "Cleartext HTTP traffic" is the Android message for HTTP blocked by
                // network security policy, and any text containing "timeout" selects the timeout
                // message.
                String errorMessage = context.getString(R.string.download_failed_with_reason, e.getMessage());
                String reason = e.getMessage();
                
                // 检查是否是网络安全策略问题
                if (reason != null && reason.contains("Cleartext HTTP traffic")) {
                    errorMessage = context.getString(R.string.download_failed_https);
                } else if (reason != null && reason.contains("Network is unreachable")) {
                    errorMessage = context.getString(R.string.download_failed_unreachable);
                } else if (reason != null && reason.contains("timeout")) {
                    errorMessage = context.getString(R.string.download_failed_timeout);
                }
                
                return new DownloadResult(false, errorMessage, null);
            } catch (Exception e) {
                // Non-IO failures land here, such as a URL whose connection can't be cast to
                // HttpURLConnection.
                LogUtils.e(TAG, "下载异常", e);
                return new DownloadResult(false, context.getString(R.string.download_exception_with_reason, e.getMessage()), null);
            }
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (updateDialog != null && values.length >= 1) {
                int progress = values[0];
                updateDialog.updateProgress(progress);
            }
        }
        
        @Override
        protected void onPostExecute(DownloadResult result) {
            super.onPostExecute(result);
            
            // On success the dialog stays open at 100% for the listener to act on the file; on
            // failure it is dismissed before onDownloadError.
            if (result.isSuccess()) {
                // 下载成功
                if (updateDialog != null) {
                    updateDialog.updateProgress(100);
                }
                
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete(result.getFile());
                }
            } else {
                // 下载失败
                if (updateDialog != null) {
                    updateDialog.dismiss();
                }
                
                if (downloadListener != null) {
                    downloadListener.onDownloadError(result.getMessage());
                }
            }
        }
        
        @Override
        protected void onCancelled() {
            // After cancellation the listener is not notified; only the dialog is dismissed.
            super.onCancelled();
            if (updateDialog != null) {
                updateDialog.dismiss();
            }
        }
    }
    
    /**
     * 下载结果
     */
    private static class DownloadResult {
        /**
         * The file is set only on success; failures carry a null file and a localized message.
         */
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
}
