/*
 * Uploads a file named by a content URI to a server as a multipart POST on a background thread,
 * and reports progress, success and failure back on the main thread through mainHandler. The
 * public upload methods all end up in the four-argument uploadFile. That method copies the URI's
 * stream into a temp file in the cache directory and compresses it through ImageUtils when the
 * type is IMAGE. It then takes a display name and extension from the content resolver and posts
 * the file to BASE_URL plus the FileType path. Each upload builds its own OkHttp client, which
 * logs traffic and adds the access-token header to every request.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.zalberio.nfghddfg.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class FileUploadManager {
    /**
     * Read once when the class loads, from the app.api.host system property or the built-in
     * default, so setting the property later has no effect. The host value must end in a slash
     * because "v1/upload/" is appended directly.
     */
    private static final String BASE_URL = System.getProperty("app.api.host", "https://192.168.0.34/") + "v1/upload/";

    private static final String TAG = "FileUploadManager";
    
    // 超时配置常量
    private static final long TIMEOUT = 60; // 60秒超时
    
    /**
     * Every method here is invoked through mainHandler, so implementations run on the main thread.
     * onSuccess receives the raw response body text, whatever its format. onProgress is not called
     * at all when the size lookup returns 0.
     */
    public interface UploadCallback {
        void onProgress(int progress);
        void onSuccess(String url);
        void onFailure(String error);
    }

    /**
     * Each path is the URL segment placed between BASE_URL and a trailing slash; for example,
     * IMAGE produces BASE_URL + "image/".
     */
    public enum FileType {
        IMAGE("image"),
        VIDEO("video"),
        AUDIO("audio"),
        DOCUMENT("document"),
        OTHER("other");

        private final String path;

        FileType(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * 35 symbols: the digits 1 to 9 and the lowercase letters a to z, with no zero.
     */
    private static final String CHARS = "123456789abcdefghijklmnopqrstuvwxyz";
    private static final Random random = new Random();

    /**
     * Picks each of the length characters uniformly from CHARS using the shared Random.
     */
    private static String generateRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Reads DISPLAY_NAME for the URI. When that yields null or an empty string, it builds a
     * timestamp name with a 4-character random suffix instead. It then appends the extension from
     * getFileExtension unless the lower-cased name already ends with it. For example, "photo" with
     * image/png becomes "photo.png", while "IMG.JPG" with image/jpeg is left unchanged.
     */
    private static String getOriginalFileName(Context context, Uri uri) {
        String fileName = null;
        try {
            String[] proj = {MediaStore.Images.Media.DISPLAY_NAME};
            try (Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                if (columnIndex != -1) {
                    fileName = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            }
        } catch (Exception e) {
            // Query errors are logged and swallowed, so the timestamp fallback below takes over
            // instead of the upload failing.
            Log.e(TAG, "Error getting original filename", e);
        }

        // 如果无法获取原始文件名，使用时间戳生成文件名
        if (fileName == null || fileName.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String timestamp = sdf.format(new Date());
            String randomStr = generateRandomString(4);
            // A fallback name has no dot, so when the MIME type is also null the extension step
            // below appends ".bin".
            fileName = String.format("dreamYouth_%s_%s", timestamp, randomStr);
        }

        // 确保文件名有正确的扩展名
        String originalType = context.getContentResolver().getType(uri);
        String extension = getFileExtension(originalType, fileName);
        // When the MIME type is null but the name has a dot, getFileExtension returns the name's
        // own suffix, so nothing is appended.
        if (!fileName.toLowerCase().endsWith(extension)) {
            fileName += extension;
        }

        return fileName;
    }

    /**
     * Matches with contains, so the first matching test wins and the order of the checks decides
     * the result. The returned extension always starts with a dot. If the MIME type gives no
     * answer, it uses the suffix after the last dot of defaultName, and otherwise ".bin".
     * uploadFile passes a null name, so an unrecognised type there always gives ".bin".
     */
    private static String getFileExtension(String mimeType, String defaultName) {
        // 首先尝试从MIME类型获取扩展名
        if (mimeType != null) {
            // 图片类型
            if (mimeType.contains("image/")) {
                if (mimeType.contains("png")) return ".png";
                if (mimeType.contains("jpeg") || mimeType.contains("jpg")) return ".jpg";
                if (mimeType.contains("gif")) return ".gif";
                if (mimeType.contains("webp")) return ".webp";
                // Any other image subtype, such as image/bmp, falls back to ".jpg".
                return ".jpg"; // 默认图片扩展名
            }
            
            // 视频类型
            if (mimeType.contains("video/")) {
                if (mimeType.contains("mp4")) return ".mp4";
                if (mimeType.contains("avi")) return ".avi";
                if (mimeType.contains("mov")) return ".mov";
                if (mimeType.contains("wmv")) return ".wmv";
                if (mimeType.contains("flv")) return ".flv";
                return ".mp4"; // 默认视频扩展名
            }
            
            // 音频类型
            if (mimeType.contains("audio/")) {
                if (mimeType.contains("mp3")) return ".mp3";
                if (mimeType.contains("wav")) return ".wav";
                if (mimeType.contains("aac")) return ".aac";
                if (mimeType.contains("ogg")) return ".ogg";
                return ".mp3"; // 默认音频扩展名
            }
            
            // 文档类型
            if (mimeType.contains("application/")) {
                // An application/ type that matches none of these tests falls through to the
                // text/plain check and then to the name-based fallback; application/octet-stream,
                // for example, ends at ".bin".
                if (mimeType.contains("pdf")) return ".pdf";
                // OpenXML类型含有"doc"字样，需先于旧格式判断
                if (mimeType.contains("vnd.openxmlformats-officedocument.wordprocessingml.document")) return ".docx";
                if (mimeType.contains("vnd.openxmlformats-officedocument.spreadsheetml.sheet")) return ".xlsx";
                if (mimeType.contains("vnd.openxmlformats-officedocument.presentationml.presentation")) return ".pptx";
                if (mimeType.contains("msword") || mimeType.contains("doc")) return ".doc";
                if (mimeType.contains("excel") || mimeType.contains("xls")) return ".xls";
                if (mimeType.contains("powerpoint") || mimeType.contains("ppt")) return ".ppt";
                if (mimeType.contains("zip")) return ".zip";
                if (mimeType.contains("rar")) return ".rar";
            }
            // Only text/plain is mapped; other text/ types fall through to the name or ".bin".
            if (mimeType.contains("text/plain")) return ".txt";
        }

        // 如果MIME类型无法确定，检查原始文件名
        if (defaultName != null && defaultName.contains(".")) {
            int lastDot = defaultName.lastIndexOf(".");
            return defaultName.substring(lastDot);
        }

        // 如果都无法确定，返回通用扩展名
        return ".bin";
    }

    /**
     * Uses startsWith prefixes, unlike the contains checks in getFileExtension. A null or
     * unmatched type gives OTHER, and any text/ type counts as DOCUMENT.
     */
    private static FileType getFileType(String mimeType) {
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) return FileType.IMAGE;
            if (mimeType.startsWith("video/")) return FileType.VIDEO;
            if (mimeType.startsWith("audio/")) return FileType.AUDIO;
            if (mimeType.startsWith("application/") || mimeType.startsWith("text/")) return FileType.DOCUMENT;
        }
        return FileType.OTHER;
    }

    private static OkHttpClient createUploadClient() {
        try {
            // 创建日志拦截器
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            // Application interceptors run in the order they are added, so the BODY-level logger
            // sees each request before the next interceptor adds the Accept and token headers.
            return new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .addInterceptor(chain -> {
                        Request original = chain.request();
                        // header() replaces any existing value. the token is read on each
                        // request, so a changed token applies to later calls. Method and body are
                        // carried over unchanged.
                        Request request = original.newBuilder()
                                .header("Accept", "*/*")
                                .header("dreamYouthToken", TokenManager.getUserAccessToken())
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    })
                    .build();
        } catch (Exception e) {
            // Any builder failure is rethrown unchecked; inside uploadFile it reaches the outer
            // catch and is reported through onFailure.
            throw new RuntimeException(e);
        }
    }

    public static void uploadFile(Context context, Uri fileUri, UploadCallback callback) {
        // A null type makes uploadFile infer the type from the URI's MIME type.
        uploadFile(context, fileUri, null, callback);
    }

    public static void uploadFile(Context context, Uri fileUri, FileType fileType, UploadCallback callback) {
        // Returns at once; each call starts its own raw thread, and all later work, including the
        // blocking network call, runs on it.
        new Thread(() -> {
            try {
                OkHttpClient client = createUploadClient();
                InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
                if (inputStream == null) {
                    // A null stream is reported as a failure, and the thread ends before any temp
                    // file is created.
                    mainHandler.post(() -> callback.onFailure(context.getString(R.string.cannot_read_file)));
                    return;
                }

                String mimeType = context.getContentResolver().getType(fileUri);
                if (mimeType == null) {
                    // With this default, type inference gives DOCUMENT and the temp-file extension
                    // becomes ".bin".
                    mimeType = "application/octet-stream";
                }
                
                // 检测文件类型
                FileType resolvedType = fileType;
                // An explicit type takes precedence over the MIME type; for example, uploadImage
                // on a video URI still goes through compression and uses the image/ path.
                if (resolvedType == null) {
                    resolvedType = getFileType(mimeType);
                }
                
                // 获取扩展名
                String fileExtension = getFileExtension(mimeType, null);
                
                // 创建临时文件
                File tempFile = File.createTempFile("temp_file", fileExtension, context.getCacheDir());
                FileOutputStream outputStream = null;
                long totalBytes = 0;
                // Taken from the provider's SIZE column; 0 means the size is unknown.
                long fileSize = getFileSize(context, fileUri);

                try {
                    outputStream = new FileOutputStream(tempFile);
                    byte[] buffer = new byte[8192];
                    int bytesRead;

                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytes += bytesRead;
                        
                        // 计算更新进度
                        if (fileSize > 0) {
                            // Progress counts bytes copied to the temp file, not bytes sent over
                            // the network, and the upload itself reports nothing further.
                            // Multiplying in long avoids int overflow on large files; for example,
                            // 4096 of 16384 bytes gives 25.
                            int progress = (int) ((totalBytes * 100) / fileSize);
                            // Posts one message per read, so large files queue many progress
                            // updates on the main thread.
                            mainHandler.post(() -> callback.onProgress(progress));
                        }
                    }
                    outputStream.flush();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error closing output stream", e);
                        }
                    }
                    // Closed in finally so the provider stream is released even when copying
                    // throws; the exception then reaches the outer catch.
                    inputStream.close();
                }

                // 压缩处理
                File uploadFile = tempFile;
                // Only IMAGE uploads are compressed. If compressImage returns null or a missing
                // file, the uncompressed copy is sent; otherwise that copy is deleted at once.
                if (resolvedType == FileType.IMAGE) {
                    uploadFile = ImageUtils.compressImage(context, Uri.fromFile(tempFile));
                    if (uploadFile == null || !uploadFile.exists()) {
                        uploadFile = tempFile;
                    } else if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }

                // 获取原始文件名
                String originalFileName = getOriginalFileName(context, fileUri);
                
                // 构建上传URL
                String uploadUrl = BASE_URL + resolvedType.getPath() + "/";

                // The part is named "file" and carries the display name and the source MIME type,
                // even when the file sent is the compressed one.
                MultipartBody.Builder builder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file",
                                originalFileName,
                                RequestBody.create(MediaType.parse(mimeType), uploadFile));

                Request request = new Request.Builder()
                        .url(uploadUrl)
                        .post(builder.build())
                        .build();

                // Runs synchronously on this background thread.
                Response response = client.newCall(request).execute();
                
                if (response.isSuccessful()) {
                    // The body is read here, off the main thread, so the posted lambda only
                    // delivers a finished string.
                    String responseBody = response.body() != null ? response.body().string() : "";
                    mainHandler.post(() -> callback.onSuccess(responseBody));
                } else {
                    response.close();
                    mainHandler.post(() -> callback.onFailure(context.getString(R.string.upload_failed, response.code())));
                }

                // 清理缓存文件
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                // After compression uploadFile and tempFile are different files, so both checks
                // are needed; without compression they are the same file and this check is
                // skipped.
                if (uploadFile.exists() && !uploadFile.equals(tempFile)) {
                    uploadFile.delete();
                }

            } catch (Exception e) {
                // Failures from reading, copying, compressing or the network are logged, then
                // reported through the upload_exception string with the exception's message.
                Log.e(TAG, "Upload error", e);
                mainHandler.post(() -> callback.onFailure(context.getString(R.string.upload_exception, e.getMessage())));
            }
        }).start();
    }

    /**
     * Returns the SIZE column value, or 0 when the query fails, the cursor is null or empty, or
     * the column is absent.
     */
    private static long getFileSize(Context context, Uri uri) {
        try {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.SIZE},
                    null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                if (columnIndex != -1) {
                    long size = cursor.getLong(columnIndex);
                    cursor.close();
                    return size;
                }
                cursor.close();
            }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting file size", e);
        }
        return 0;
    }

    // 便捷方法，用于直接上传特定类型的文件
    public static void uploadImage(Context context, Uri imageUri, UploadCallback callback) {
        // Forces IMAGE, so the file is compressed and posted under the image path whatever its
        // real MIME type.
        uploadFile(context, imageUri, FileType.IMAGE, callback);
    }

    public static void uploadVideo(Context context, Uri videoUri, UploadCallback callback) {
        // Forces VIDEO, which skips compression and uses the video path.
        uploadFile(context, videoUri, FileType.VIDEO, callback);
    }

    public static void uploadAudio(Context context, Uri audioUri, UploadCallback callback) {
        uploadFile(context, audioUri, FileType.AUDIO, callback);
    }

    public static void uploadDocument(Context context, Uri documentUri, UploadCallback callback) {
        uploadFile(context, documentUri, FileType.DOCUMENT, callback);
    }

    // 主线程Handler，用于回调UI线程
    private static final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
}
