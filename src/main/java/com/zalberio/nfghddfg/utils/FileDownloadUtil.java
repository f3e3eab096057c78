/*
 * Copies data from a network URL or a content URI into a new file in the app cache directory and
 * returns it, or null on any failure. Both entry points name the file with the current time in
 * milliseconds and a .jpg suffix, whatever the content, and then stream through copyToFile. The
 * caller owns the returned file; nothing here deletes it after a successful copy.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件下载工具类
 * 用于将URL图片下载到本地
 */
public class FileDownloadUtil {
    private static final String TAG = "FileDownloadUtil";

    /**
     * 将URL图片下载到本地
     * @param context 上下文
     * @param imageUrl 图片URL
     * @return 下载后的本地文件，失败返回null
     */
    public static File downloadFileFromUrl(Context context, String imageUrl) {
        try {
            LogUtils.d(TAG, "开始下载文件: " + imageUrl);

            // 创建临时文件
            File tempFile = new File(context.getCacheDir(), "temp_image_" + System.currentTimeMillis() + ".jpg");

            // 创建URL连接
            URL url = new URL(imageUrl);
            URLConnection connection = url.openConnection();
            // Connect and read limits are both 30000 ms; the read limit applies to each blocking
            // read, not to the whole download.
            connection.setConnectTimeout(30000); // 30秒超时
            connection.setReadTimeout(30000);

            // 下载文件
            copyToFile(connection.getInputStream(), tempFile);

            LogUtils.d(TAG, "文件下载完成: " + tempFile.getAbsolutePath());
            LogUtils.d(TAG, "文件大小: " + tempFile.length() + " bytes");

            return tempFile;

        } catch (Exception e) {
            LogUtils.e(TAG, "下载文件失败: " + imageUrl, e);
            return null;
        }
    }

    /**
     * 将URI转换为本地文件（适用于本地文件URI）
     * @param context 上下文
     * @param uri 文件URI
     * @return 本地文件，失败返回null
     */
    public static File createFileFromUri(Context context, Uri uri) {
        try {
            LogUtils.d(TAG, "从Uri创建文件: " + uri);

            // 创建临时文件
            File tempFile = new File(context.getCacheDir(), "temp_image_" + System.currentTimeMillis() + ".jpg");

            // 从URI读取数据
            copyToFile(context.getContentResolver().openInputStream(uri), tempFile);

            LogUtils.d(TAG, "文件创建完成: " + tempFile.getAbsolutePath());
            LogUtils.d(TAG, "文件大小: " + tempFile.length() + " bytes");

            return tempFile;

        } catch (Exception e) {
            LogUtils.e(TAG, "从Uri创建文件失败: " + uri, e);
            return null;
        }
    }

    /**
     * Writes the stream to the file and closes both; a failed copy leaves no partial file.
     */
    private static void copyToFile(InputStream inputStream, File file) throws IOException {
        // Try-with-resources closes the output stream and then the input stream, even when copying
        // throws.
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                // Writes only bytesRead bytes, so a short final read is not padded out to 4096.
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            // Deletes the partial file before rethrowing, so the callers' catch returns null
            // instead of a truncated file.
            file.delete();
            throw e;
        }
    }
}
