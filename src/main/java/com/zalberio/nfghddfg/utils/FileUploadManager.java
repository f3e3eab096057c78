/*
 * Uploads the content behind a Uri to an HTTP endpoint as a multipart form, on a new background
 * thread, and reports progress, success and failure through UploadCallback on the main thread.
 * Every public upload method ends in the five-argument uploadFile. It copies the stream into a
 * temp file in the cache directory, compresses that copy when the type is IMAGE, picks a filename
 * through getOriginalFileName, and posts it to BASE_URL plus a folder or the FileType path. The
 * MIME type reported by the ContentResolver drives both getFileType and getFileExtension. The
 * main-thread Handler and the Random are static and shared by all uploads, while each upload
 * builds its own OkHttpClient.
 */
package com.zalberio.nfghddfg.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.common.Const;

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

/**
 * 文件上传管理器
 * 支持图片、视频、音频、文档等文件上传
 */
public class FileUploadManager {

    private static final String TAG = "FileUploadManager";

    // 上传接口地址
    // the system property "app.api.host" points uploads at a server on this machine
    private static final String BASE_URL = System.getProperty("app.api.host", "https://192.168.0.34/") + "v1/upload/";
    // 超时时间（秒）
    private static final long TIMEOUT = 60;
    // 用于生成随机字符的字符集
    private static final String CHARS = "123456789abcdefghijklmnopqrstuvwxyz";

    // 主线程Handler，用于在回调中更新UI
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 随机数生成器
    private static final Random random = new Random();

    /**
     * 文件上传回调接口
     */
    public interface UploadCallback {
        /**
         * 上传进度回调
         * @param progress 进度百分比（0-100）
         */
        void onProgress(int progress);

        /**
         * 上传成功回调
         * @param response 服务器响应内容
         */
        void onSuccess(String response);

        /**
         * 上传失败回调
         * @param error 错误信息
         */
        void onFailure(String error);
    }

    /**
     * 文件类型枚举
     */
    public enum FileType {
        /**
         * IMAGE is the only constant that changes how an upload is processed: uploadFile
         * compresses the copy before sending it.
         */
        IMAGE("image"),
        VIDEO("video"),
        AUDIO("audio"),
        DOCUMENT("document"),
        OTHER("other");

        private final String path;

        FileType(String path) {
            this.path = path;
        }

        /**
         * When no folder is given, uploadFile uses this segment as the URL folder. For example,
         * IMAGE gives BASE_URL followed by image/.
         */
        public String getPath() {
            return path;
        }
    }

    /**
     * 生成随机字符串
     * @param length 字符串长度
     * @return 随机字符串
     */
    private static String generateRandomString(int length) {
        // Each of the length characters is drawn uniformly from the 35 in CHARS (digits 1 to 9 and
        // lowercase letters, no zero), and a length of 0 gives an empty string. It is called only
        // for the four-character suffix of the fallback file name.
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return result.toString();
    }

    /**
     * 从Uri获取原始文件名
     *
     * @param context 上下文
     * @param uri 文件Uri
     * @return 原始文件名（包含扩展名）
     */
    private static String getOriginalFileName(Context context, Uri uri) {
        // Uses the provider's DISPLAY_NAME when there is one, otherwise a generated name, then
        // appends the MIME-derived extension unless the name already ends with it. For example,
        // scan with application/pdf becomes scan.pdf, while photo.JPG with image/jpeg is kept
        // because the check lowercases the name.
        String fileName = null;

        // Any exception from the query is logged and swallowed, so a failing provider falls
        // through to the generated name.
        try {
            // 尝试从 ContentResolver 获取显示名称
            String[] projection = {android.provider.OpenableColumns.DISPLAY_NAME};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                int displayNameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                // getColumnIndex returns -1 when the provider does not expose the column, leaving
                // fileName null.
                if (displayNameIndex != -1) {
                    fileName = cursor.getString(displayNameIndex);
                }
                cursor.close();
            }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error getting original filename", e);
        }

        // 如果无法获取原始文件名，生成默认名称
        if (fileName == null || fileName.isEmpty()) {
            // The pattern yyyyMMdd_HHmmss uses local time, and the four random characters separate
            // names generated within the same second.
            String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            fileName = String.format("dreamYouth_%s_%s", date, generateRandomString(4));
        }

        // 根据 MIME 类型补全扩展名
        String mimeType = context.getContentResolver().getType(uri);
        // With a null MIME type the extension comes from the name itself, so the endsWith check
        // passes and nothing is added. A name with no dot gets .bin appended.
        String extension = getFileExtension(mimeType, fileName);
        if (!fileName.toLowerCase().endsWith(extension)) {
            fileName += extension;
        }

        return fileName;
    }

    /**
     * 根据MIME类型和文件名获取文件扩展名
     *
     * @param mimeType MIME类型
     * @param originalFileName 原始文件名
     * @return 文件扩展名（包含点号）
     */
    private static String getFileExtension(String mimeType, String originalFileName) {
        // 优先根据MIME类型确定扩展名
        if (mimeType != null) {
            // 图片格式
            if (mimeType.contains("image/")) {
                // Every check is a substring match tried top to bottom, so the first hit wins. An
                // image type none of them matches, such as image/svg+xml, still gets .jpg.
                if (mimeType.contains("png")) return ".png";
                if (mimeType.contains("jpeg") || mimeType.contains("jpg")) return ".jpg";
                if (mimeType.contains("gif")) return ".gif";
                if (mimeType.contains("webp")) return ".webp";
                return ".jpg"; // 默认jpg
            }

            // 视频格式
            if (mimeType.contains("video/")) {
                if (mimeType.contains("mp4")) return ".mp4";
                if (mimeType.contains("avi")) return ".avi";
                if (mimeType.contains("mov")) return ".mov";
                if (mimeType.contains("wmv")) return ".wmv";
                if (mimeType.contains("flv")) return ".flv";
                return ".mp4"; // 默认mp4
            }

            // 音频格式
            if (mimeType.contains("audio/")) {
                if (mimeType.contains("mp3")) return ".mp3";
                if (mimeType.contains("wav")) return ".wav";
                if (mimeType.contains("aac")) return ".aac";
                if (mimeType.contains("ogg")) return ".ogg";
                return ".mp3"; // 默认mp3
            }

            // 文档格式
            if (mimeType.contains("application/")) {
                if (mimeType.contains("pdf")) return ".pdf";
                // The officedocument exclusion matters because the .docx type
                // (…wordprocessingml.document) contains doc. Without it, .docx files would stop
                // here instead of reaching the check below.
                if (mimeType.contains("msword") || (mimeType.contains("doc") && !mimeType.contains("officedocument"))) return ".doc";
                if (mimeType.contains("vnd.openxmlformats-officedocument.wordprocessingml.document")) return ".docx";
                if (mimeType.contains("excel") || mimeType.contains("xls")) return ".xls";
                if (mimeType.contains("vnd.openxmlformats-officedocument.spreadsheetml.sheet")) return ".xlsx";
                if (mimeType.contains("powerpoint") || mimeType.contains("ppt")) return ".ppt";
                if (mimeType.contains("vnd.openxmlformats-officedocument.presentationml.presentation")) return ".pptx";
                // Application types that match nothing here fall through. For example,
                // application/octet-stream with a null name ends at .bin.
                if (mimeType.contains("zip")) return ".zip";
                if (mimeType.contains("rar")) return ".rar";
            }
            // Only text/plain is mapped. Other text types fall back to the name's suffix or .bin.
            if (mimeType.contains("text/plain")) return ".txt";
        }

        // 从原始文件名获取扩展名
        if (originalFileName != null && originalFileName.contains(".")) {
            // lastIndexOf keeps only the final suffix, so a.tar.gz gives .gz.
            return originalFileName.substring(originalFileName.lastIndexOf("."));
        }

        // 默认扩展名
        return ".bin";
    }

    /**
     * 根据MIME类型获取文件类型
     *
     * @param mimeType MIME类型
     * @return 文件类型
     */
    private static FileType getFileType(String mimeType) {
        // Classification uses prefixes, whereas getFileExtension uses substrings. In uploadFile
        // the MIME type is never null, so an untyped Uri becomes DOCUMENT through
        // application/octet-stream.
        if (mimeType == null) return FileType.OTHER;

        if (mimeType.startsWith("image/")) {
            return FileType.IMAGE;
        } else if (mimeType.startsWith("video/")) {
            return FileType.VIDEO;
        } else if (mimeType.startsWith("audio/")) {
            return FileType.AUDIO;
        } else if (mimeType.startsWith("application/") || mimeType.startsWith("text/")) {
            return FileType.DOCUMENT;
        } else {
            return FileType.OTHER;
        }
    }

    /**
     * 创建带日志拦截器和令牌请求头的OkHttpClient
     *
     * @return OkHttpClient实例
     */
    private static OkHttpClient createUploadClient() {
        // A new client is built for every upload, with 60-second connect, read and write timeouts.
        try {
            // 创建HTTP日志拦截器
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            // BODY level logs headers and the full request and response bodies, including the
            // multipart file bytes.
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

            return new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                    .addInterceptor(loggingInterceptor)
                    .addInterceptor(chain -> {
                        // Runs on each request this client sends and reads Const.appToken at send
                        // time. Because this interceptor is added after the logging one, the
                        // logged request does not show these two headers.
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .header("Accept", "*/*")
                                .header("dreamYouthToken", Const.appToken)
                                .method(original.method(), original.body())
                                .build();
                        return chain.proceed(request);
                    })
                    .build();
        } catch (Exception e) {
            // Wraps any builder failure as unchecked. Inside uploadFile, the outer catch turns it
            // into onFailure.
            throw new RuntimeException(e);
        }
    }

    /**
     * 上传文件到服务器
     * 会自动检测文件类型并上传到对应的子目录
     *
     * @param context 上下文对象
     * @param fileUri 要上传的文件Uri
     * @param callback 上传回调接口
     */
    public static void uploadFile(Context context, Uri fileUri, UploadCallback callback) {
        // Passes a null type so the full overload detects it from the MIME type.
        uploadFile(context, fileUri, null, callback);
    }

    /**
     * 上传文件到服务器（带文件类型参数）
     *
     * @param context 上下文对象
     * @param fileUri 要上传的文件Uri
     * @param fileType 文件类型（可选，为null时自动检测）
     * @param callback 上传回调接口
     */
    public static void uploadFile(Context context, Uri fileUri, FileType fileType, UploadCallback callback) {
        // A null folder makes the URL use the FileType path.
        uploadFile(context, fileUri, fileType, null, callback);
    }

    /**
     * 上传文件到服务器的指定目录（folder 为 null 时按文件类型）
     */
    public static void uploadFile(Context context, Uri fileUri, FileType fileType, String folder, UploadCallback callback) {
        // All work, including reading the stream, runs on a new thread per call. Each callback is
        // re-posted to the main looper, so callers may update views in them.
        new Thread(() -> {
            try {
                // 创建OkHttpClient
                OkHttpClient client = createUploadClient();

                // 获取文件输入流
                InputStream inputStream = context.getContentResolver().openInputStream(fileUri);

                // openInputStream can return null. The upload then fails before any temp file
                // exists.
                if (inputStream == null) {
                    mainHandler.post(() -> callback.onFailure(context.getString(R.string.cannot_read_file)));
                    return;
                }

                // 获取MIME类型
                String mimeType = context.getContentResolver().getType(fileUri);
                // This default means an untyped Uri is treated as DOCUMENT (unless a type was
                // passed), gets a .bin temp suffix, and is sent with this media type.
                if (mimeType == null) {
                    mimeType = "application/octet-stream";
                }

                // 自动检测文件类型（如果未指定）
                FileType detectedFileType = (fileType != null) ? fileType : getFileType(mimeType);
                // The name argument is null, so only the MIME type decides the temp file's suffix.
                String fileExtension = getFileExtension(mimeType, null);

                // 创建临时文件
                File tempFile = File.createTempFile("temp_file", fileExtension, context.getCacheDir());
                FileOutputStream outputStream = null;

                try {
                    outputStream = new FileOutputStream(tempFile);
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalBytes = 0;
                    // A size of 0 (unknown) turns off progress reporting entirely.
                    long fileSize = getFileSize(context, fileUri);

                    // 读取文件内容并写入临时文件，同时计算进度
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        totalBytes += bytesRead;

                        // 计算并回调进度
                        if (fileSize > 0) {
                            // For example, with fileSize 20000 the first 8192-byte read gives
                            // 819200 / 20000 = 40 through integer division. Long arithmetic keeps
                            // totalBytes * 100 from overflowing for large files. Progress tracks
                            // the copy into the temp file, which finishes before the network
                            // request starts.
                            final int progress = (int) (totalBytes * 100 / fileSize);
                            // One message is posted per buffer read, so large files queue many
                            // main-thread callbacks.
                            mainHandler.post(() -> callback.onProgress(progress));
                        }
                    }

                    // 确保写入完成
                    outputStream.flush();

                } finally {
                    // 关闭流资源
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            // A failed close of the copy is only logged. An IOException from
                            // closing the input stream below propagates to the outer catch and
                            // becomes onFailure.
                            android.util.Log.e(TAG, "Error closing output stream", e);
                        }
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }

                // 如果是图片，则压缩
                File uploadFile = tempFile;
                // An explicit fileType wins over detection, so uploadImage compresses whatever the
                // Uri holds.
                if (detectedFileType == FileType.IMAGE) {
                    String compressedPath = ImageCompressionUtils.compressAndSaveImage(context, Uri.fromFile(tempFile));
                    File compressedFile = compressedPath != null ? new File(compressedPath) : null;
                    // If the compressor returns null or a path that does not exist, the
                    // uncompressed temp file is sent instead.
                    if (compressedFile != null && compressedFile.exists()) {
                        uploadFile = compressedFile;
                        // 删除原始临时文件
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                    }
                }

                // 获取原始文件名
                String originalFileName = getOriginalFileName(context, fileUri);

                // 构建URL：基础地址 + 文件类型路径
                String url = BASE_URL + (folder != null ? folder : detectedFileType.getPath()) + '/';

                // 构建multipart/form-data请求
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart(
                                "file",                                  // 字段名（固定为"file"）
                                originalFileName,                        // 使用原始文件名
                                RequestBody.create(MediaType.parse(mimeType), uploadFile) // 文件内容
                        )
                        .build();

                // 创建请求
                Request request = new Request.Builder()
                        .url(url)
                        .post(requestBody)
                        .build();

                // 执行请求
                Response response = client.newCall(request).execute();

                // 处理响应
                if (response.isSuccessful()) {
                    // The request body reads uploadFile while execute runs, which is why the files
                    // are deleted only after the response arrives. string() reads the whole body
                    // on this worker thread, and OkHttp closes the body afterwards.
                    String responseBody = response.body() != null ? response.body().string() : "";
                    mainHandler.post(() -> callback.onSuccess(responseBody));
                } else {
                    response.close();
                    // The status code is still available after close. For example, a 500 is
                    // formatted into upload_failed.
                    mainHandler.post(() -> callback.onFailure(context.getString(R.string.upload_failed, response.code())));
                }

                // 删除临时文件
                if (tempFile.exists()) {
                    tempFile.delete();
                }
                // After a successful compression the temp file is already gone, so this removes
                // the compressed file instead.
                if (uploadFile.exists() && !uploadFile.equals(tempFile)) {
                    uploadFile.delete();
                }

            } catch (Exception e) {
                android.util.Log.e(TAG, "Upload error", e);
                mainHandler.post(() -> callback.onFailure(context.getString(R.string.upload_exception, e.getMessage())));
            }
        }).start();
    }

    /**
     * 获取文件大小
     *
     * @param context 上下文对象
     * @param fileUri 文件Uri
     * @return 文件大小（字节），获取失败返回0
     */
    private static long getFileSize(Context context, Uri fileUri) {
        // Returns the provider's SIZE column. It returns 0 when the column is missing, the cursor
        // is empty, or the query throws.
        try {
            String[] projection = {android.provider.OpenableColumns.SIZE};
            try (Cursor cursor = context.getContentResolver().query(fileUri, projection, null, null, null)) {

            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (sizeIndex != -1) {
                    long size = cursor.getLong(sizeIndex);
                    cursor.close();
                    return size;
                }
                cursor.close();
            }
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error getting file size", e);
        }
        return 0;
    }

    /**
     * 上传图片到服务器
     *
     * @param context 上下文对象
     * @param imageUri 要上传的图片Uri
     * @param callback 上传回调接口
     */
    public static void uploadImage(Context context, Uri imageUri, UploadCallback callback) {
        // Forcing IMAGE means compression and the image folder are used even if the MIME type says
        // otherwise.
        uploadFile(context, imageUri, FileType.IMAGE, callback);
    }

    /**
     * 上传视频到服务器
     *
     * @param context 上下文对象
     * @param videoUri 要上传的视频Uri
     * @param callback 上传回调接口
     */
    public static void uploadVideo(Context context, Uri videoUri, UploadCallback callback) {
        // Forcing VIDEO routes the upload to the video folder regardless of the detected MIME
        // type.
        uploadFile(context, videoUri, FileType.VIDEO, callback);
    }

    /**
     * 上传音频到服务器
     *
     * @param context 上下文对象
     * @param audioUri 要上传的音频Uri
     * @param callback 上传回调接口
     */
    public static void uploadAudio(Context context, Uri audioUri, UploadCallback callback) {
        uploadFile(context, audioUri, FileType.AUDIO, callback);
    }

    /**
     * 上传文档到服务器
     *
     * @param context 上下文对象
     * @param documentUri 要上传的文档Uri
     * @param callback 上传回调接口
     */
    public static void uploadDocument(Context context, Uri documentUri, UploadCallback callback) {
        uploadFile(context, documentUri, FileType.DOCUMENT, callback);
    }

}
