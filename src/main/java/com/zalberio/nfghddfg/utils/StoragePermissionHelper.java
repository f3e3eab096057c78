/*
 * Answers storage questions for saving images: whether legacy read and write permissions are
 * granted, whether external storage is mounted, and whether the public Pictures or DCIM folder can
 * be written. getAvailableStoragePath chains the directory checks in order Pictures, DCIM, then
 * the storage root. The logging method runs every check for debugging. The directory checks create
 * a missing folder, so calling them, even only for logging, can change the file system.
 */
package com.zalberio.nfghddfg.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * 存储权限帮助类
 * 用于检查和管理存储权限状态
 */
public class StoragePermissionHelper {

    private static final String TAG = "StoragePermissionHelper";

    /**
     * 检查是否有存储权限
     */
    public static boolean hasStoragePermission(Context context) {
        // From Android 11, scoped storage needs no legacy storage permission for app media access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return true;
        }
        // Below Android 11, both read and write are required. Missing either one returns false.
        boolean hasRead = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasWrite = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        // Both permissions must be granted; either one missing returns false.
        return hasRead && hasWrite;
    }

    /**
     * 检查存储是否可写
     */
    public static boolean isStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts as writable. Read-only mounts and other states give
        // false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * 检查Pictures目录是否可用
     */
    public static boolean isPicturesDirectoryWritable() {
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        if (!picturesDir.exists()) {
            // Creating the folder is the test. The result is true only if mkdirs succeeds, and the
            // folder then stays created.
            return picturesDir.mkdirs();
        }

        // An existing folder is judged only by canWrite, with no test write.
        return picturesDir.canWrite();
    }

    /**
     * 检查DCIM目录是否可用
     */
    public static boolean isDcimDirectoryWritable() {
        File dcimDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM);

        if (!dcimDir.exists()) {
            // Same create-or-check rule as the Pictures check, applied to DCIM.
            return dcimDir.mkdirs();
        }

        return dcimDir.canWrite();
    }

    /**
     * 获取可用的存储路径
     */
    public static String getAvailableStoragePath() {
        // Pictures is preferred. DCIM is tried only when Pictures cannot be created or written.
        if (isPicturesDirectoryWritable()) {
            return Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }

        if (isDcimDirectoryWritable()) {
            return Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).getAbsolutePath();
        }

        // The final fallback returns the external storage root without checking that it can be
        // written.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 打印存储权限状态（调试用）
     */
    public static void logStoragePermissionStatus(Context context) {
        Log.d(TAG, "=== 存储权限状态检查 ===");
        Log.d(TAG, "Android版本: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "有存储权限: " + hasStoragePermission(context));
        Log.d(TAG, "存储可写: " + isStorageWritable());
        Log.d(TAG, "Pictures目录可写: " + isPicturesDirectoryWritable());
        Log.d(TAG, "DCIM目录可写: " + isDcimDirectoryWritable());
        Log.d(TAG, "可用存储路径: " + getAvailableStoragePath());

        // Read directly rather than through hasStoragePermission. On Android 11 and later these
        // raw values can be false even though hasStoragePermission reported true.
        boolean hasRead = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasWrite = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        Log.d(TAG, "READ_EXTERNAL_STORAGE权限: " + hasRead);
        Log.d(TAG, "WRITE_EXTERNAL_STORAGE权限: " + hasWrite);
        Log.d(TAG, "=== 存储权限状态检查完成 ===");
    }
}
