/*
 * Checks a picked image, from a content URI or a local file path, and returns a ValidationResult
 * instead of throwing. Both entry points run the same steps in order: read only the pixel bounds,
 * reject a side under MIN_IMAGE_SIZE, read the byte size, reject a size under MIN_FILE_SIZE, then
 * hand oversized images to ImageCompressionUtils and pass only when it returns a path. For URIs
 * the byte size comes from getFileSize, which asks the content provider first and the file
 * descriptor second. Any exception becomes an invalid result carrying its message.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * 图片验证工具类
 * 验证图片尺寸和文件大小是否符合要求
 * 如果不符合要求，自动压缩并保存到手机
 */
public class ImageValidationUtils {

    private static final String TAG = "ImageValidationUtils";
    
    // 图片尺寸限制
    public static final int MIN_IMAGE_SIZE = 300;  // 最小尺寸（像素）
    /**
     * Either side above 2000 leads to compression, not rejection; a 2400x1800 image is compressed
     * even when its file is small.
     */
    public static final int MAX_IMAGE_SIZE = 2000; // 最大尺寸（像素）
    
    // 文件大小限制
    public static final long MIN_FILE_SIZE = 50 * 1024;  // 最小大小 50KB
    /**
     * The bounds work out to 50 * 1024 = 51200 bytes and 2 * 1024 * 1024 = 2097152 bytes. A file
     * below the lower bound is rejected, and one above the upper bound is compressed.
     */
    public static final long MAX_FILE_SIZE = 2 * 1024 * 1024; // 最大大小 2MB
    
    /**
     * 验证结果
     */
    public static class ValidationResult {
        /**
         * Immutable outcome of one validation; whenever isValid is false, the message says why and
         * the path is null.
         */
        private final boolean isValid;
        private final String message;
        /**
         * Set only when compression ran and returned a path; null for images that passed as they
         * were.
         */
        private final String compressedImagePath; // 压缩后的图片路径
        
        public ValidationResult(boolean isValid, String message, String compressedImagePath) {
            this.isValid = isValid;
            this.message = message;
            this.compressedImagePath = compressedImagePath;
        }
        
        public boolean isValid() {
            return isValid;
        }
        
        public String getMessage() {
            return message;
        }
        
        public String getCompressedImagePath() {
            return compressedImagePath;
        }
        
        /**
         * 获取最终的图片路径（即压缩后的路径，未压缩时为null）
         */
        public String getFinalImagePath() {
            // Returns the same field as getCompressedImagePath, so null here means no compressed
            // copy exists and the original source is the image to use.
            return compressedImagePath;
        }
    }
    
    /**
     * 验证图片是否符合要求
     * 如果不符合要求，自动压缩并保存到手机
     * 
     * @param context 上下文
     * @param imageUri 图片URI
     * @return 验证结果，包含压缩后的图片路径
     */
    public static ValidationResult validateImage(Context context, Uri imageUri) {
        if (imageUri == null) {
            return new ValidationResult(false, "图片URI为空", null);
        }
        
        try {
            // 1. 验证图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels; if the
            // data is not a decodable image they stay -1, so the minimum check below rejects it.
            options.inJustDecodeBounds = true;
            
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                return new ValidationResult(false, "无法读取图片文件", null);
            }
            
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            
            int width = options.outWidth;
            int height = options.outHeight;
            
            LogUtils.d(TAG, "图片尺寸: " + width + "x" + height);
            
            // 2. 检查图片尺寸是否符合要求
            if (width < MIN_IMAGE_SIZE || height < MIN_IMAGE_SIZE) {
                // Either side too small fails: 299x4000 is rejected, while 300x300 passes this
                // check.
                return new ValidationResult(false, 
                    "请选择一张清晰的照片后重试，图片最小边长需要超过" + MIN_IMAGE_SIZE + "像素", 
                    null);
            }
            
            // 3. 验证文件大小
            long fileSize = getFileSize(context, imageUri);
            LogUtils.d(TAG, "文件大小: " + fileSize + " bytes");
            
            // getFileSize returns 0 only when neither the SIZE column nor the file descriptor gives
            // a size, and such URIs are rejected as too small. For 30720 bytes the message reads
            // 50KB required and 30.0KB current.
            if (fileSize < MIN_FILE_SIZE) {
                return new ValidationResult(false, 
                    String.format("文件大小过小，最小需要%dKB，当前大小：%.1fKB", 
                        MIN_FILE_SIZE / 1024, fileSize / 1024.0), 
                    null);
            }
            
            // 4. 检查是否需要压缩
            boolean needsCompression = false;
            String compressedImagePath = null;
            
            // Any one of the three conditions is enough; 1500x1500 at 2621440 bytes is compressed
            // because of its byte size alone.
            if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE || fileSize > MAX_FILE_SIZE) {
                needsCompression = true;
                LogUtils.d(TAG, "图片尺寸或文件大小超过限制，开始自动压缩");
                
                // 自动压缩并保存图片
                compressedImagePath = ImageCompressionUtils.compressAndSaveImage(context, imageUri);
                // A null path is the compressor's only failure signal, and it makes the whole
                // result invalid with no path.
                if (compressedImagePath != null) {
                    LogUtils.d(TAG, "图片压缩成功，压缩后路径: " + compressedImagePath);
                } else {
                    LogUtils.e(TAG, "图片压缩失败");
                    return new ValidationResult(false, "图片尺寸或文件大小超过限制，且自动压缩失败", null);
                }
            }
            
            // Reached after every check has passed; the message tells a compressed image apart
            // from one that passed as it was.
            return new ValidationResult(true, 
                needsCompression ? "图片已自动压缩" : "图片验证通过", 
                compressedImagePath);
            
        } catch (Exception e) {
            // Catches I/O errors from the stream, security errors from the resolver and anything
            // the compressor throws, and reports all of them as invalid.
            LogUtils.e(TAG, "图片验证失败: " + e.getMessage());
            return new ValidationResult(false, "图片验证失败: " + e.getMessage(), null);
        }
    }
    
    /**
     * 验证本地文件路径的图片是否符合要求
     * 如果不符合要求，自动压缩并保存到手机
     * 
     * @param context 上下文
     * @param imagePath 图片文件路径
     * @return 验证结果，包含压缩后的图片路径
     */
    public static ValidationResult validateImageFile(Context context, String imagePath) {
        // Follows validateImage step for step but works on a filesystem path; a null or empty path
        // and a missing file are rejected before any decoding.
        if (imagePath == null || imagePath.isEmpty()) {
            return new ValidationResult(false, "图片路径为空", null);
        }
        
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            return new ValidationResult(false, "图片文件不存在", null);
        }
        
        try {
            // 1. 验证图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Reads only the header; an unreadable or non-image file leaves both bounds at -1 and
            // fails the minimum check.
            BitmapFactory.decodeFile(imagePath, options);
            
            int width = options.outWidth;
            int height = options.outHeight;
            
            LogUtils.d(TAG, "图片尺寸: " + width + "x" + height);
            
            // 2. 检查图片尺寸是否符合要求
            if (width < MIN_IMAGE_SIZE || height < MIN_IMAGE_SIZE) {
                return new ValidationResult(false, 
                    "请选择一张清晰的照片后重试，图片最小边长需要超过" + MIN_IMAGE_SIZE + "像素", 
                    null);
            }
            
            // 3. 验证文件大小
            long fileSize = imageFile.length();
            LogUtils.d(TAG, "文件大小: " + fileSize + " bytes");
            
            // File.length() gives 0 when the length cannot be read, so such a file fails here as
            // too small.
            if (fileSize < MIN_FILE_SIZE) {
                return new ValidationResult(false, 
                    String.format("文件大小过小，最小需要%dKB，当前大小：%.1fKB", 
                        MIN_FILE_SIZE / 1024, fileSize / 1024.0), 
                    null);
            }
            
            // 4. 检查是否需要压缩
            boolean needsCompression = false;
            String compressedImagePath = null;
            
            if (width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE || fileSize > MAX_FILE_SIZE) {
                needsCompression = true;
                LogUtils.d(TAG, "图片尺寸或文件大小超过限制，开始自动压缩");
                
                // 自动压缩并保存图片
                compressedImagePath = ImageCompressionUtils.compressAndSaveImageFile(context, imagePath);
                if (compressedImagePath != null) {
                    LogUtils.d(TAG, "图片压缩成功，压缩后路径: " + compressedImagePath);
                } else {
                    LogUtils.e(TAG, "图片压缩失败");
                    return new ValidationResult(false, "图片尺寸或文件大小超过限制，且自动压缩失败", null);
                }
            }
            
            return new ValidationResult(true, 
                needsCompression ? "图片已自动压缩" : "图片验证通过", 
                compressedImagePath);
            
        } catch (Exception e) {
            LogUtils.e(TAG, "图片验证失败: " + e.getMessage());
            return new ValidationResult(false, "图片验证失败: " + e.getMessage(), null);
        }
    }
    
    /**
     * 获取文件大小（内部方法）
     */
    private static long getFileSize(Context context, Uri imageUri) {
        // The cursor is declared outside the try so that the finally can close it even when the
        // query or the read throws.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                imageUri,
                new String[]{android.provider.MediaStore.Images.Media.SIZE},
                null,
                null,
                null
            );
            
            // Only the first row is read. The finally below closes the cursor on every path.
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex gives -1 when the provider leaves out the requested column, and
                // then the descriptor fallback runs.
                int sizeIndex = cursor.getColumnIndex(android.provider.MediaStore.Images.Media.SIZE);
                if (sizeIndex != -1) {
                    return cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "获取文件大小失败: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Without a SIZE value, as for a file URI, the size is read from the file descriptor.
        try (android.os.ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(imageUri, "r")) {
            if (pfd != null) {
                // getStatSize returns -1 when the descriptor is not a regular file; max turns that
                // into 0, which the caller rejects as too small.
                return Math.max(pfd.getStatSize(), 0);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "获取文件大小失败: " + e.getMessage());
        }
        
        // Reached when both lookups failed or threw; their errors are only logged.
        return 0;
    }
}
