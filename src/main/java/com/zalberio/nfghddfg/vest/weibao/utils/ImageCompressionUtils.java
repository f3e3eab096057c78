/*
 * Writes JPEG copies of images taken from a content Uri or a file path into a "compressed_images"
 * folder under the app cache dir, returning the absolute path, or null on any failure. The
 * compress methods read the bounds first and fit the image inside 2000x2000 while keeping its
 * aspect ratio. They then decode with a power-of-two sample size, rotate by EXIF orientation,
 * scale down to the fitted size and save at quality 85. The correctOrientation methods skip
 * resizing and only decode, rotate and save when EXIF asks for a change. Every save creates a
 * timestamp-named file, and clearCompressedImageCache deletes the folder's files.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片压缩工具类
 * 
 * - 读取 EXIF 方向信息并应用旋转校正
 */
public class ImageCompressionUtils {
    
    private static final String TAG = "ImageCompressionUtils";
    
    // 压缩质量设置（85%质量）
    private static final int COMPRESSION_QUALITY = 85;
    
    /**
     * 压缩图片并保存到缓存目录
     * 
     * @param context Context
     * @param imageUri 原始图片Uri
     * @return 压缩后的文件路径，失败返回null
     */
    public static String compressAndSaveImage(Context context, Uri imageUri) {
        // A null Uri is rejected up front because every later step reopens it through the content
        // resolver.
        if (imageUri == null) {
            LogUtils.e(TAG, "图片URI为空");
            return null;
        }
        
        try {
            // 1. 读取原始图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            
            // A stream is used up by each decode, so the Uri is reopened for the pixel decode and
            // once more inside applyExifOrientation.
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件");
                return null;
            }
            
            // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
            // outHeight.
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            
            LogUtils.d(TAG, "原始图片尺寸: " + originalWidth + "x" + originalHeight);
            
            // 2. 计算目标尺寸（保持原始宽高比）
            int targetWidth = Math.min(originalWidth, 2000);  // 2000像素
            int targetHeight = Math.min(originalHeight, 2000); // 2000像素

            
            // 根据原始比例计算目标尺寸
            float aspectRatio = (float) originalWidth / originalHeight;
            float heightForWidth = targetWidth / aspectRatio;
            
            if (heightForWidth <= targetHeight) {
                // 宽度优先，按宽度计算高度
                targetHeight = (int) heightForWidth;
            } else {
                // 高度优先，按高度计算宽度
                targetWidth = (int) (targetHeight * aspectRatio);
            }
            
            LogUtils.d(TAG, "目标压缩尺寸: " + targetWidth + "x" + targetHeight);
            
            // 3. 计算采样率
            options.inJustDecodeBounds = false;
            // Example: 5000x3000 fits to 2000x1200, the sample size comes out as 2, and the decode
            // is 2500x1500, which step 5 then scales down.
            options.inSampleSize = calculateInSampleSize(originalWidth, originalHeight, targetWidth, targetHeight);
            // The same Options object is reused, so inJustDecodeBounds has to be cleared above or
            // this decode would again return no pixels.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            // 4. 读取压缩后的图片
            inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                LogUtils.e(TAG, "无法读取图片文件进行压缩");
                return null;
            }
            Bitmap compressedBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();
            
            // A null result means the data could not be decoded, and the whole call reports
            // failure.
            if (compressedBitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片");
                return null;
            }
            
            // 读取 EXIF 方向信息并旋转
            Bitmap orientedBitmap = applyExifOrientation(context, imageUri, compressedBitmap);
            
            // 5. 缩放到目标尺寸
            if ((orientedBitmap.getWidth() > orientedBitmap.getHeight()) != (targetWidth > targetHeight)) {
                // The targets were worked out for the unrotated image. When a 90 or 270 degree
                // EXIF rotation turns landscape into portrait, the targets are swapped to match,
                // so 2000x1500 becomes 1500x2000 for a rotated 1500x2000 bitmap.
                int swappedWidth = targetHeight;
                targetHeight = targetWidth;
                targetWidth = swappedWidth;
            }
            Bitmap finalBitmap;
            // Scaling runs only when the oriented bitmap is larger than the target on either side;
            // smaller or equal bitmaps are saved as decoded.
            if (orientedBitmap.getWidth() > targetWidth || orientedBitmap.getHeight() > targetHeight) {
                finalBitmap = Bitmap.createScaledBitmap(orientedBitmap, targetWidth, targetHeight, true);
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap came back.
                if (finalBitmap != orientedBitmap) {
                    orientedBitmap.recycle();
                }
            } else {
                finalBitmap = orientedBitmap;
            }
            
            // 6. 保存压缩后的图片
            String compressedImagePath = saveCompressedImage(context, finalBitmap);
            
            // 7. 清理资源
            if (finalBitmap != orientedBitmap) {
                // Only a bitmap made by scaling is freed here; the pre-scale bitmap was already
                // recycled when it was replaced.
                finalBitmap.recycle();
            }
            
            return compressedImagePath;
            
        } catch (Exception e) {
            // Any exception, including IOException from saving, ends in null, so callers check for
            // null instead of catching.
            LogUtils.e(TAG, "图片压缩失败: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 压缩图片文件并保存到缓存目录
     * 
     * @param context Context
     * @param imagePath 原始图片文件路径
     * @return 压缩后的文件路径，失败返回null
     */
    public static String compressAndSaveImageFile(Context context, String imagePath) {
        // Null or empty paths and missing files return null before any decoding.
        if (imagePath == null || imagePath.isEmpty()) {
            LogUtils.e(TAG, "图片路径为空");
            return null;
        }
        
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            LogUtils.e(TAG, "图片文件不存在: " + imagePath);
            return null;
        }
        
        // Same pipeline as compressAndSaveImage, but decodeFile reads straight from the path, so
        // there are no streams to reopen or close.
        try {
            // 1. 读取原始图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            
            BitmapFactory.decodeFile(imagePath, options);
            
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            
            LogUtils.d(TAG, "原始图片尺寸: " + originalWidth + "x" + originalHeight);
            
            // 2. 计算目标尺寸（保持原始宽高比）
            int targetWidth = Math.min(originalWidth, 2000);
            int targetHeight = Math.min(originalHeight, 2000);
            
            // 根据原始比例计算目标尺寸
            float aspectRatio = (float) originalWidth / originalHeight;
            float heightForWidth = targetWidth / aspectRatio;
            
            if (heightForWidth <= targetHeight) {
                // 宽度优先，按宽度计算高度
                targetHeight = (int) heightForWidth;
            } else {
                // 高度优先，按高度计算宽度
                targetWidth = (int) (targetHeight * aspectRatio);
            }
            
            LogUtils.d(TAG, "目标压缩尺寸: " + targetWidth + "x" + targetHeight);
            
            // 3. 计算采样率
            options.inJustDecodeBounds = false;
            // Uses the same sampling rule as the Uri version, so both methods give the same output
            // size for the same image.
            options.inSampleSize = calculateInSampleSize(originalWidth, originalHeight, targetWidth, targetHeight);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            
            // 4. 读取压缩后的图片
            Bitmap compressedBitmap = BitmapFactory.decodeFile(imagePath, options);
            
            if (compressedBitmap == null) {
                LogUtils.e(TAG, "无法解码原始图片");
                return null;
            }
            
            // 读取 EXIF 方向信息并旋转
            Bitmap orientedBitmap = applyExifOrientationForFile(imagePath, compressedBitmap);
            
            // 5. 缩放到目标尺寸
            if ((orientedBitmap.getWidth() > orientedBitmap.getHeight()) != (targetWidth > targetHeight)) {
                int swappedWidth = targetHeight;
                targetHeight = targetWidth;
                targetWidth = swappedWidth;
            }
            Bitmap finalBitmap;
            // Same rule as the Uri version: only images larger than the swapped target are scaled.
            if (orientedBitmap.getWidth() > targetWidth || orientedBitmap.getHeight() > targetHeight) {
                finalBitmap = Bitmap.createScaledBitmap(orientedBitmap, targetWidth, targetHeight, true);
                if (finalBitmap != orientedBitmap) {
                    orientedBitmap.recycle();
                }
            } else {
                finalBitmap = orientedBitmap;
            }
            
            // 6. 保存压缩后的图片
            String compressedImagePath = saveCompressedImage(context, finalBitmap);
            
            // 7. 清理资源
            if (finalBitmap != orientedBitmap) {
                finalBitmap.recycle();
            }
            
            return compressedImagePath;
            
        } catch (Exception e) {
            LogUtils.e(TAG, "图片压缩失败: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * 计算采样率
     */
    private static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Starts at 1, which is also the result when the image already fits inside the request.
        int inSampleSize = 1;
        
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            // The size doubles while the halved dimensions divided by the current size stay at or
            // above the request on both axes, so each decoded side stays at roughly the target
            // size or above. Example: 4000x3000 toward 2000x1500 has halves of 2000x1500, which
            // pass at 1 and give 2; at 2 they are 1000x750 and the loop stops, so the decode is
            // 2000x1500.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
    
    /**
     * 保存压缩后的图片到缓存目录
     */
    private static String saveCompressedImage(Context context, Bitmap bitmap) throws IOException {
        // 创建缓存目录
        File cacheDir = new File(context.getCacheDir(), "compressed_images");
        // The folder is created on demand, because a save may come before any earlier save or
        // after a cache clear.
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        
        // 生成唯一文件名
        String fileName = "compressed_" + System.currentTimeMillis() + ".jpg";
        // The file name comes from the current millisecond time.
        File outputFile = new File(cacheDir, fileName);
        
        // 保存压缩后的图片
        FileOutputStream outputStream = new FileOutputStream(outputFile);
        try {
            // Every save is JPEG at COMPRESSION_QUALITY, whatever format the source had.
            bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY, outputStream);
            outputStream.flush();
        } finally {
            // The stream is closed even if compress throws; the exception then reaches the
            // callers, which return null.
            outputStream.close();
        }
        
        LogUtils.d(TAG, "压缩图片已保存: " + outputFile.getAbsolutePath());
        LogUtils.d(TAG, "压缩后文件大小: " + outputFile.length() + " bytes");
        
        return outputFile.getAbsolutePath();
    }
    
    /**
     * 清理压缩图片缓存
     */
    public static void clearCompressedImageCache(Context context) {
        try {
            File cacheDir = new File(context.getCacheDir(), "compressed_images");
            if (cacheDir.exists()) {
                // listFiles returns null when the folder cannot be listed, and that case is
                // skipped.
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Only direct children are deleted; a file that fails to delete is left in
                        // place without logging.
                        if (file.delete()) {
                            LogUtils.d(TAG, "已删除缓存文件: " + file.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "清理缓存失败: " + e.getMessage());
        }
    }
    
    /**
     * 读取 EXIF 方向信息并旋转 Bitmap
     * 
     * @param context Context
     * @param imageUri 图片Uri
     * @param bitmap 原始Bitmap
     * @return 旋转后的Bitmap
     */
    public static Bitmap applyExifOrientation(Context context, Uri imageUri, Bitmap bitmap) {
        try {
            // EXIF needs its own fresh stream, because the decode streams were already used up and
            // closed.
            InputStream exifInputStream = context.getContentResolver().openInputStream(imageUri);
            if (exifInputStream == null) {
                return bitmap;
            }
            
            ExifInterface exif = new ExifInterface(exifInputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            exifInputStream.close();
            
            // On any failure the input bitmap comes back unrotated, so the caller still gets a
            // usable bitmap.
            return rotateBitmapIfNeeded(bitmap, orientation);
        } catch (Exception e) {
            LogUtils.e(TAG, "读取EXIF失败: " + e.getMessage());
            return bitmap;
        }
    }

    /**
     * 读取 EXIF 方向信息并旋转 Bitmap（文件路径版本）
     * 
     * @param imagePath 图片文件路径
     * @param bitmap 原始Bitmap
     * @return 旋转后的Bitmap
     */
    public static Bitmap applyExifOrientationForFile(String imagePath, Bitmap bitmap) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            
            return rotateBitmapIfNeeded(bitmap, orientation);
        } catch (Exception e) {
            LogUtils.e(TAG, "读取EXIF失败: " + e.getMessage());
            return bitmap;
        }
    }

    /**
     * 根据 EXIF 方向值旋转 Bitmap
     */
    private static Bitmap rotateBitmapIfNeeded(Bitmap bitmap, int orientation) {
        int rotationAngle = 0;
        // Only the three plain rotations are handled; flip and transpose orientations keep angle 0
        // and the bitmap is returned unchanged.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
            // 其他方向值不旋转
        }
        
        if (rotationAngle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            // For 90 and 270 degrees the new bitmap has width and height swapped, such as
            // 2000x1500 becoming 1500x2000.
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            
            // The source is recycled whenever a new bitmap is returned, so callers must use only
            // the return value afterward.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
            return rotatedBitmap;
        }
        
        return bitmap;
    }

    /**
     * 只读取 EXIF 方向并保存方向校正后的图片（不压缩尺寸）
     * 不需要校正时返回null
     */
    public static String correctOrientationIfNeeded(Context context, Uri imageUri) {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream == null) return null;
            
            int orientation;
            try {
                ExifInterface exif = new ExifInterface(inputStream);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } finally {
                inputStream.close();
            }
            
            // Null means the caller should keep the original image, because EXIF asks for no
            // change.
            if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                return null; // 不需要校正
            }
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream stream = context.getContentResolver().openInputStream(imageUri);
            if (stream == null) return null;
            BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            
            // The pixel decode uses no sample size, so the saved copy keeps the full source
            // resolution apart from the rotation.
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            stream = context.getContentResolver().openInputStream(imageUri);
            if (stream == null) return null;
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
            
            if (bitmap == null) return null;
            
            Bitmap rotatedBitmap = rotateBitmapIfNeeded(bitmap, orientation);
            String savedPath = saveCompressedImage(context, rotatedBitmap);
            
            // rotateBitmapIfNeeded already recycled the decoded bitmap when it returned a new one,
            // so only the rotated bitmap is left to free.
            if (rotatedBitmap != bitmap) {
                rotatedBitmap.recycle();
            }
            
            return savedPath;
        } catch (Exception e) {
            LogUtils.e(TAG, "方向矫正失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 只读取 EXIF 方向并保存方向校正后的图片（文件路径版本，不压缩尺寸）
     */
    public static String correctOrientationFileIfNeeded(Context context, String imagePath) {
        try {
            // EXIF is read straight from the path, and a file without EXIF data falls into the
            // no-change null return below.
            ExifInterface exif = new ExifInterface(imagePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            
            if (orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_UNDEFINED) {
                return null;
            }
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // The image is decoded at full size with no sampling, as in the Uri version.
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
            
            if (bitmap == null) return null;
            
            Bitmap rotatedBitmap = rotateBitmapIfNeeded(bitmap, orientation);
            String savedPath = saveCompressedImage(context, rotatedBitmap);
            
            if (rotatedBitmap != bitmap) {
                // Same rule as the Uri version: only the rotated bitmap remains to be freed once
                // the file is written.
                rotatedBitmap.recycle();
            }
            
            return savedPath;
        } catch (Exception e) {
            LogUtils.e(TAG, "方向矫正失败: " + e.getMessage());
            return null;
        }
    }
}
