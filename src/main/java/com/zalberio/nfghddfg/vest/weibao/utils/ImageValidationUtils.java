/*
 * Checks a picked image, given either as a content URI or as a local file path, against pixel and
 * byte limits, and shrinks it when it is too large. Each entry method first decodes only the image
 * bounds and rejects the image if either side is under the minimum. It then reads the byte size
 * and rejects anything below the minimum. If either side or the byte size is over its maximum, it
 * hands the image to ImageCompressionUtils. The outcome comes back in a ValidationResult, whose
 * path is non-null only when compression wrote a new file.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * 图片验证工具类
 * 负责验证图片是否满足尺寸和大小限制，超限时自动压缩
 */
public class ImageValidationUtils {

    private static final String TAG = "ImageValidationUtils";

    // 最小尺寸要求
    public static final int MIN_IMAGE_SIZE = 300;

    // 最大尺寸限制
    public static final int MAX_IMAGE_SIZE = 2000;

    // 最小文件大小 50KB
    public static final long MIN_FILE_SIZE = 50 * 1024;

    // 最大文件大小 2MB
    public static final long MAX_FILE_SIZE = 2 * 1024 * 1024;

    /**
     * 图片验证结果类
     */
    public static class ValidationResult {
        /**
         * True both for an image that passed untouched and for one that was compressed
         * successfully, so the path field must be checked as well.
         */
        private final boolean isValid;
        private final String message;
        /**
         * Null unless compression succeeded; when it is null, the caller keeps using the URI or
         * path it passed in.
         */
        private final String compressedImagePath;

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
         * 获取最终使用的图片路径
         * 如果图片被压缩了，返回压缩后的路径；否则返回null
         */
        public String getFinalImagePath() {
            // Reads the same field as getCompressedImagePath, so a null result means the original
            // input is still the one to use.
            return compressedImagePath;
        }
    }

    /**
     * 验证相册选择的图片
     *
     * @param context   上下文
     * @param imageUri  图片URI
     * @return 验证结果
     */
    public static ValidationResult validateImage(Context context, Uri imageUri) {
        // Rejected before any I/O so the content resolver is never asked to open a null URI.
        if (imageUri == null) {
            return new ValidationResult(false, "图片URI为空", null);
        }

        try {
            // 获取图片尺寸信息
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With bounds-only decoding, decodeStream allocates no pixel memory and only fills
            // outWidth and outHeight, so even a very large image is cheap to measure here.
            options.inJustDecodeBounds = true;

            // openInputStream throws for a URI that cannot be opened; that exception is caught at
            // the bottom and becomes an invalid result.
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                return new ValidationResult(false, "无法读取图片文件", null);
            }

            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // If the stream is not a decodable image, BitmapFactory leaves outWidth and outHeight
            // at -1, so the minimum-size check below rejects it with the size message.
            int width = options.outWidth;
            int height = options.outHeight;

            LogUtils.d(TAG, "图片尺寸: " + width + "x" + height);

            // 检查最小尺寸
            if (width < MIN_IMAGE_SIZE || height < MIN_IMAGE_SIZE) {
                // The bound is strict on each side: 1080x250 is rejected because 250 < 300, while
                // 300x300 passes.
                return new ValidationResult(false,
                        "请选择一张清晰的照片后重试，图片最小边长需要超过" + MIN_IMAGE_SIZE + "像素",
                        null);
            }

            // 获取文件大小
            long fileSize = getFileSize(context, imageUri);
            // A URI whose size neither the provider nor its file descriptor reports yields 0 here,
            // and the next check then rejects the image as too small.
            LogUtils.d(TAG, "文件大小: " + fileSize + " bytes");

            // 检查最低文件大小
            if (fileSize < MIN_FILE_SIZE) {
                // Example: a 40,960-byte file produces the message values 50 (51,200 / 1024) and
                // 40.0.
                return new ValidationResult(false,
                        String.format("文件大小过小，最小需要%dKB，当前大小：%.1fKB",
                                MIN_FILE_SIZE / 1024, fileSize / 1024.0),
                        null);
            }

            // 检查最大尺寸和最大文件大小，如果超过则自动压缩
            boolean needCompression = width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE || fileSize > MAX_FILE_SIZE;
            // Example: 3000x1500 compresses because 3000 > 2000, while 2000x2000 at exactly
            // 2,097,152 bytes passes unchanged because every test is strictly greater-than.
            if (needCompression) {
                LogUtils.d(TAG, "图片尺寸或文件大小超过限制，开始自动压缩");

                // 使用ImageCompressionUtils进行压缩
                String compressedPath = ImageCompressionUtils.compressAndSaveImage(context, imageUri);

                // The compressor signals failure with a null path; an oversized image is then
                // rejected instead of being passed through uncompressed.
                if (compressedPath != null) {
                    LogUtils.d(TAG, "图片压缩成功，压缩后路径: " + compressedPath);
                    return new ValidationResult(true, "图片已自动压缩", compressedPath);
                } else {
                    LogUtils.e(TAG, "图片压缩失败");
                    return new ValidationResult(false, "图片尺寸或文件大小超过限制，且自动压缩失败", null);
                }
            }

            // 所有检查通过
            return new ValidationResult(true, "图片验证通过", null);

        } catch (Exception e) {
            // Any exception from opening, decoding, closing or compressing ends up here as an
            // invalid result carrying the exception text.
            LogUtils.e(TAG, "图片验证失败: " + e.getMessage());
            return new ValidationResult(false, "图片验证失败: " + e.getMessage(), null);
        }
    }

    /**
     * 验证本地文件图片路径
     *
     * @param context 上下文
     * @param imagePath 图片文件路径
     * @return 验证结果
     */
    public static ValidationResult validateImageFile(Context context, String imagePath) {
        // Same rules as validateImage, except that the dimensions come from decodeFile and the
        // size from File.length.
        if (imagePath == null || imagePath.isEmpty()) {
            return new ValidationResult(false, "图片路径为空", null);
        }

        File imageFile = new File(imagePath);
        // Checked outside the try, so a missing file gets its own message rather than a decode
        // failure.
        if (!imageFile.exists()) {
            return new ValidationResult(false, "图片文件不存在", null);
        }

        try {
            // 获取图片尺寸信息
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // An unreadable or non-image file leaves both dimensions at -1, which the next check
            // rejects.
            BitmapFactory.decodeFile(imagePath, options);

            int width = options.outWidth;
            int height = options.outHeight;

            LogUtils.d(TAG, "图片尺寸: " + width + "x" + height);

            // 检查最小尺寸
            if (width < MIN_IMAGE_SIZE || height < MIN_IMAGE_SIZE) {
                return new ValidationResult(false,
                        "请选择一张清晰的照片后重试，图片最小边长需要超过" + MIN_IMAGE_SIZE + "像素",
                        null);
            }

            // 获取文件大小
            long fileSize = imageFile.length();
            LogUtils.d(TAG, "文件大小: " + fileSize + " bytes");

            // 检查最低文件大小
            if (fileSize < MIN_FILE_SIZE) {
                return new ValidationResult(false,
                        String.format("文件大小过小，最小需要%dKB，当前大小：%.1fKB",
                                MIN_FILE_SIZE / 1024, fileSize / 1024.0),
                        null);
            }

            // 检查最大尺寸和最大文件大小，如果超过则自动压缩
            boolean needCompression = width > MAX_IMAGE_SIZE || height > MAX_IMAGE_SIZE || fileSize > MAX_FILE_SIZE;
            if (needCompression) {
                LogUtils.d(TAG, "图片尺寸或文件大小超过限制，开始自动压缩");

                // 使用ImageCompressionUtils进行压缩
                String compressedPath = ImageCompressionUtils.compressAndSaveImageFile(context, imagePath);

                // A null path means compression failed, and the oversized image is rejected.
                if (compressedPath != null) {
                    LogUtils.d(TAG, "图片压缩成功，压缩后路径: " + compressedPath);
                    return new ValidationResult(true, "图片已自动压缩", compressedPath);
                } else {
                    LogUtils.e(TAG, "图片压缩失败");
                    return new ValidationResult(false, "图片尺寸或文件大小超过限制，且自动压缩失败", null);
                }
            }

            // 所有检查通过
            return new ValidationResult(true, "图片验证通过", null);

        } catch (Exception e) {
            // Catches failures from decoding, reading the length or compressing.
            LogUtils.e(TAG, "图片验证失败: " + e.getMessage());
            return new ValidationResult(false, "图片验证失败: " + e.getMessage(), null);
        }
    }

    /**
     * 获取文件大小
     *
     * @param context  上下文
     * @param imageUri 图片URI
     * @return 文件大小（字节）
     */
    private static long getFileSize(Context context, Uri imageUri) {
        // Tries the provider's SIZE column first and falls back to the file descriptor; the
        // validator compares the returned byte count with the 50 KB and 2 MB limits.
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(imageUri, new String[]{
                    android.provider.OpenableColumns.SIZE}, null, null, null);

            // moveToFirst returns false for an empty cursor, which falls through to the descriptor
            // path.
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                // getColumnIndex returns -1 when the provider leaves out the column.
                if (sizeIndex != -1) {
                    return cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "获取文件大小失败: " + e.getMessage());
        } finally {
            if (cursor != null) {
                // Runs even after the early return inside the try, so the cursor is closed on
                // every path.
                cursor.close();
            }
        }
        // Without a SIZE value, as for a file URI, the size is read from the file descriptor.
        try (android.os.ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(imageUri, "r")) {
            if (pfd != null) {
                // getStatSize reports -1 when the size is unknown; clamping it to 0 gives callers
                // a single "unknown" value.
                return Math.max(pfd.getStatSize(), 0);
            }
        } catch (Exception e) {
            // A descriptor that cannot be opened is logged only, and the method falls through to
            // 0.
            LogUtils.e(TAG, "获取文件大小失败: " + e.getMessage());
        }

        // 0 covers a failed descriptor read after a null cursor, an empty cursor, a missing column
        // or an exception alike.
        return 0;
    }
}
