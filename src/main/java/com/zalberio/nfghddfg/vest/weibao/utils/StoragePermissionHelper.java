/*
 * Answers whether the app may write to shared external storage and picks a directory for saved
 * images. On Android 11 and later the permission check always passes; below that, both storage
 * permissions must be granted. The directory checks create Pictures or DCIM when missing.
 * getAvailableStoragePath tries Pictures, then DCIM, then the storage root.
 * logStoragePermissionStatus runs every check and logs each result.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;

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
        boolean readPermission = ContextCompat.checkSelfPermission(context, 
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        
        boolean writePermission = ContextCompat.checkSelfPermission(context, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        
        // Below Android 11, both READ and WRITE must be granted; if either is missing the result is
        // false.
        return readPermission && writePermission;
    }
    
    /**
     * 检查是否可以写入存储
     */
    public static boolean isStorageWritable() {
        // Only the mounted state counts as writable; read-only mounts and removed media give
        // false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * 检查Pictures目录是否可用
     */
    public static boolean isPicturesDirectoryWritable() {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // A missing directory is created here, so this check has a side effect; the result is then
        // whether creation succeeded, without testing canWrite afterwards.
        if (!picturesDir.exists()) {
            return picturesDir.mkdirs();
        }
        return picturesDir.canWrite();
    }
    
    /**
     * 检查DCIM目录是否可用
     */
    public static boolean isDcimDirectoryWritable() {
        File dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!dcimDir.exists()) {
            return dcimDir.mkdirs();
        }
        return dcimDir.canWrite();
    }
    
    /**
     * 获取可用的存储路径
     */
    public static String getAvailableStoragePath() {
        // 优先使用Pictures目录
        if (isPicturesDirectoryWritable()) {
            // The directory is looked up again rather than reused from the check; both calls name
            // the same public directory.
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        
        // 其次使用DCIM目录
        if (isDcimDirectoryWritable()) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        }
        
        // 最后使用外部存储根目录
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
    
    /**
     * 记录存储权限状态
     */
    public static void logStoragePermissionStatus(Context context) {
        Log.d(TAG, "=== 存储权限状态检查 ===");
        Log.d(TAG, "Android版本: " + Build.VERSION.SDK_INT);
        // These calls repeat the checks above, so logging alone may create the Pictures or DCIM
        // directory.
        Log.d(TAG, "有存储权限: " + hasStoragePermission(context));
        Log.d(TAG, "存储可写: " + isStorageWritable());
        Log.d(TAG, "Pictures目录可写: " + isPicturesDirectoryWritable());
        Log.d(TAG, "DCIM目录可写: " + isDcimDirectoryWritable());
        Log.d(TAG, "可用存储路径: " + getAvailableStoragePath());
        
        // 检查具体权限
        boolean readPermission = ContextCompat.checkSelfPermission(context, 
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Checked directly here, so on Android 11 and later these lines can log false even though
        // hasStoragePermission reported true.
        boolean writePermission = ContextCompat.checkSelfPermission(context, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        
        Log.d(TAG, "READ_EXTERNAL_STORAGE权限: " + readPermission);
        Log.d(TAG, "WRITE_EXTERNAL_STORAGE权限: " + writePermission);
        Log.d(TAG, "=== 存储权限状态检查完成 ===");
    }
}
