/*
 * Copies image bytes from a remote URL or a content Uri into a new file in the app cache,
 * returning the File, or null when anything fails. Both paths name the file temp_image_ plus the
 * current milliseconds with a .jpg suffix. Both share copyToFile, which closes the source and
 * removes the file if the copy breaks.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadUtil {
    private static final String TAG = "FileDownloadUtil";
    
    /**
     * 从URL下载文件到本地
     */
    public static File downloadFileFromUrl(Context context, String imageUrl) {
        try {
            LogUtils.d(TAG, "开始下载文件: " + imageUrl);
            
            // 创建临时文件
            File tempFile = new File(context.getCacheDir(), "temp_image_" + System.currentTimeMillis() + ".jpg");
            
            // 下载文件
            URL url = new URL(imageUrl);
            URLConnection connection = url.openConnection();
            // Connecting and reading each time out after 30 seconds; a timeout throws, and the
            // catch turns it into a null result.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            
            copyToFile(connection.getInputStream(), tempFile);
            
            LogUtils.d(TAG, "文件下载完成: " + tempFile.getAbsolutePath());
            LogUtils.d(TAG, "文件大小: " + tempFile.length() + " bytes");
            
            return tempFile;
            
        } catch (Exception e) {
            LogUtils.e(TAG, "下载文件失败: " + imageUrl, e);
            // Callers must check for null, since the exception is only logged.
            return null;
        }
    }
    
    /**
     * 从Uri创建文件
     */
    public static File createFileFromUri(Context context, Uri uri) {
        try {
            LogUtils.d(TAG, "从Uri创建文件: " + uri);
            
            // 创建临时文件
            File tempFile = new File(context.getCacheDir(), "temp_image_" + System.currentTimeMillis() + ".jpg");
            
            // 从Uri读取数据并写入文件
            copyToFile(context.getContentResolver().openInputStream(uri), tempFile);
            
            LogUtils.d(TAG, "文件创建完成: " + tempFile.getAbsolutePath());
            LogUtils.d(TAG, "文件大小: " + tempFile.length() + " bytes");
            
            return tempFile;
            
        } catch (Exception e) {
            LogUtils.e(TAG, "从Uri创建文件失败: " + uri, e);
            // Returns null when the Uri cannot be opened or read, the same contract as
            // downloadFileFromUrl.
            return null;
        }
    }

    /**
     * Writes the stream to the file and closes both; a failed copy leaves no partial file.
     */
    private static void copyToFile(InputStream inputStream, File file) throws IOException {
        // Try-with-resources closes both streams before the catch runs, so the delete acts on a
        // closed file. Rethrowing Exception still compiles against the throws IOException clause
        // through precise rethrow.
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // read returns -1 at end of stream, and each write copies only bytesRead bytes, so a
            // 10000-byte source is written as 4096, 4096 and 1808.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            file.delete();
            throw e;
        }
    }
}
