/*
 * Builds one shared Retrofit client whose OkHttp chain logs outgoing requests in debug builds,
 * adds common headers, and reads each successful response body to detect a business code of 2. On
 * that code it clears the stored user data and restarts the app at QZSplashActivity. init must run
 * first, because it stores the application context that the response handling uses for navigation
 * and string resources. Callers get API proxies through getInstance().createService(...), and
 * every proxy shares the same client and Gson converter.
 */
package com.zalberio.nfghddfg.vest.weibao.network;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.ui.activity.QZSplashActivity;
import com.zalberio.nfghddfg.vest.weibao.utils.HttpHeadersManager;
import com.zalberio.nfghddfg.vest.weibao.utils.MMKVManager;
import com.zalberio.nfghddfg.vest.weibao.utils.SharedPreferencesManager;
import com.zalberio.nfghddfg.vest.weibao.utils.ToastUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit管理器
 * 统一管理网络请求配置和拦截器
 */
public class RetrofitManager {
    private static final String TAG = "RetrofitManager";

    /**
     * volatile makes sure a thread that sees a non-null instance also sees a fully constructed
     * object, which the unlocked first check in getInstance relies on.
     */
    private static volatile RetrofitManager instance;
    private final Retrofit retrofit;

    // 全局Context，用于跳转到登录界面和读取字符串资源
    private static Context applicationContext;

    // 超时设置（秒）
    private static final long TIMEOUT = 30;

    // 单例模式
    public static RetrofitManager getInstance() {
        // Double-checked locking: the outer check skips the lock once the singleton exists, and
        // the inner check stops two threads that both saw null from building two clients.
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new RetrofitManager();
                }
            }
        }
        return instance;
    }

    /**
     * 私有构造函数
     */
    private RetrofitManager() {
        // 创建日志拦截器
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies along with the headers, only in debug builds.
        loggingInterceptor.setLevel(com.zalberio.nfghddfg.BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // 创建OkHttpClient
        OkHttpClient okHttpClient = getStandardOkHttpClient(loggingInterceptor);

        // 创建Retrofit
        retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("app.api.host", "https://api.backend.example/"))
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * 创建API服务
     */
    public <T> T createService(Class<T> serviceClass) {
        // Each call returns a new Retrofit proxy, but all proxies send through the same OkHttp
        // client and interceptor chain built in the constructor.
        return retrofit.create(serviceClass);
    }

    /**
     * 清除单例
     */
    public void clearInstance() {
        // The next getInstance call builds a fresh Retrofit and OkHttp client. Services already
        // created keep using the old client.
        instance = null;
    }

    /**
     * 获取标准的OkHttpClient
     */
    private OkHttpClient getStandardOkHttpClient(HttpLoggingInterceptor loggingInterceptor) {
        // Interceptors run in the order added. Both logging interceptors therefore see the request
        // before the header interceptor adds common headers. On the way back, ResponseInterceptor
        // handles the response first and hands its rebuilt body back up to the loggers.
        return new OkHttpClient.Builder()
                // 连接建立后读取数据的最长时间
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                // 向服务器写入数据的最长时间
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                // 等待服务器连接的最长时间
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new RequestLoggingInterceptor())
                .addInterceptor(loggingInterceptor)
                // 添加公共HTTP Headers
                .addInterceptor(chain -> {
                    Request original = chain.request();
                    Request.Builder builder = original.newBuilder();
                    HttpHeadersManager.addRetrofitHeaders(builder, original.url().toString());
                    // Rebuilding with the original method and body keeps the payload intact while
                    // only headers are added. The headers are chosen from the full URL string.
                    Request request = builder.method(original.method(), original.body()).build();
                    return chain.proceed(request);
                })
                .addInterceptor(new ResponseInterceptor())
                .build();
    }

    /**
     * 初始化方法
     */
    public static void init(Context context) {
        // The application context is stored rather than the given one, so this static field does
        // not hold on to an Activity.
        applicationContext = context.getApplicationContext();
        MMKVManager.init(context);
    }

    /**
     * 参数打印拦截器
     * 在请求发出前打印实际发送的参数
     */
    private static class RequestLoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Release builds skip all body inspection and pass the request straight through.
            if (!com.zalberio.nfghddfg.BuildConfig.DEBUG) {
                return chain.proceed(request);
            }
            String method = request.method();
            String url = request.url().toString();

            // 仅 POST/PUT/PATCH 请求读取并打印 body
            boolean hasBody = "POST".equalsIgnoreCase(method)
                    || "PUT".equalsIgnoreCase(method)
                    || "PATCH".equalsIgnoreCase(method);

            // Methods other than POST, PUT and PATCH are logged with headers only, because their
            // bodies are not read here.
            if (!hasBody) {
                try {
                    // 只打印头信息
                    Log.d(TAG, "[camel REQ] method=" + method + " url=" + url + "\n[camel REQ] headers:\n" + request.headers().toString().replace(", ", "\n"));
                } catch (Exception e) {
                }
            } else {
                try {
                    // 读取并预览 body
                    RequestBody requestBody = request.body();
                    // The body preview is built before proceeding, so the log shows exactly what
                    // is about to be sent.
                    String bodyPreview = extractRequestBody(requestBody);
                    Log.d(TAG, String.format(Locale.getDefault(), "--> %s %s\nContent-Type: %s\nBody: %s",
                            method, url, requestBody != null && requestBody.contentType() != null ? requestBody.contentType().toString() : "", bodyPreview));
                    // camel 风格日志
                    Log.d(TAG, "[camel REQ] method=" + method + " url=" + url + "\n[camel REQ] headers:\n" + request.headers().toString().replace(", ", "\n") + "\n[camel REQ] body=" + bodyPreview);
                } catch (Exception e) {
                    Log.e(TAG, "打印请求参数失败: " + e.getMessage());
                }
            }

            return chain.proceed(request);
        }

        /**
         * 提取请求体内容用于调试
         */
        private String extractRequestBody(RequestBody requestBody) {
            if (requestBody == null) {
                return "";
            }
            try {
                // 表单类型直接返回编码后的 key=value
                if (requestBody instanceof FormBody) {
                    FormBody formBody = (FormBody) requestBody;
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < formBody.size(); i++) {
                        if (i > 0) sb.append('&');
                        sb.append(formBody.encodedName(i)).append('=').append(formBody.encodedValue(i));
                    }
                    return sb.toString();
                }

                // multipart 请求仅显示头摘要，避免读取大流
                if (requestBody instanceof MultipartBody) {
                    MultipartBody multipartBody = (MultipartBody) requestBody;
                    StringBuilder sb = new StringBuilder();
                    sb.append("multipart parts=").append(multipartBody.parts().size());
                    for (MultipartBody.Part part : multipartBody.parts()) {
                        sb.append("; partHeaders=").append(part.headers());
                    }
                    return sb.toString();
                }

                // 其他类型尝试读取文本
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                MediaType mediaType = requestBody.contentType();
                // The declared charset is used when present, otherwise UTF-8.
                if (mediaType != null && mediaType.toString().toLowerCase(Locale.getDefault()).contains("charset")) {
                    Charset charset = mediaType.charset(java.nio.charset.Charset.forName("UTF-8"));
                    return buffer.readString(charset);
                }
                return buffer.readUtf8();
            } catch (Exception e) {
                // A failed preview only changes the log text; the request still proceeds.
                return "<unable to read body>";
            }
        }
    }

    /**
     * 响应拦截器
     * 用于检测特定响应并处理重新登录逻辑，完整打印响应
     */
    private static class ResponseInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // The response is taken from the rest of the chain before any inspection.
            Response response = chain.proceed(request);

            // 对于成功响应，进行统一日志打印
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String bodyString = null;
                    try {
                        // string() reads and closes the whole body stream, which is why every
                        // return path below rebuilds the body from bodyString for later readers.
                        bodyString = responseBody.string();
                        if (com.zalberio.nfghddfg.BuildConfig.DEBUG) Log.d(TAG, "Response: " + bodyString);

                        // camel 风格的响应摘要，截断以避免日志过长
                        int status = response.code();
                        String headers = response.headers().toString().replace(", ", "\n");
                        // Long bodies are cut to 500 characters in the log; a 1200-character body
                        // logs its first 500 characters plus "...(总长1200字符)".
                        String preview = bodyString.length() > 500 ? bodyString.substring(0, 500) + "...(总长" + bodyString.length() + "字符)" : bodyString;
                        if (com.zalberio.nfghddfg.BuildConfig.DEBUG) Log.d(TAG, "[camel RESP] status=" + status + " url=" + response.request().url() + "\n[camel RESP] headers:\n" + headers + "\n[camel RESP] body=" + preview);

                        // 解析JSON，检查是否是code=2的情况
                        JsonObject jsonObject = JsonParser.parseString(bodyString).getAsJsonObject();
                        // A code of 2 starts the re-login flow, but the response itself is still
                        // returned, so the caller also receives the code-2 payload.
                        if (jsonObject.has("code") && jsonObject.get("code").getAsInt() == 2) {
                            Log.w(TAG, "检测到code=2，需要重新登录");
                            handleReLogin();

                            // 重新构建响应体用于返回
                            ResponseBody newResponseBody = ResponseBody.create(
                                    responseBody.contentType(),
                                    bodyString
                            );
                            return response.newBuilder().body(newResponseBody).build();
                        }

                        // 重新构建响应体用于返回
                        ResponseBody newResponseBody = ResponseBody.create(
                                responseBody.contentType(),
                                bodyString
                        );
                        return response.newBuilder().body(newResponseBody).build();
                    } catch (Exception e) {
                        // Reached for bodies that are not a JSON object, such as an array or plain
                        // text. The body text that was already read is returned to the caller
                        // instead of being lost.
                        Log.e(TAG, applicationContext.getString(R.string.parse_response_failed_with_reason, e.getMessage()));
                        // 原响应体已被读取，用读到的内容重新构建
                        if (bodyString != null) {
                            return response.newBuilder().body(ResponseBody.create(responseBody.contentType(), bodyString)).build();
                        }
                    }
                }
            }

            // Unsuccessful HTTP statuses and responses without a body pass through untouched.
            return response;
        }

        /**
         * 处理重新登录逻辑
         */
        private void handleReLogin() {
            // Without init the stored user data is not cleared and no navigation happens; the
            // response is still returned as usual.
            if (applicationContext == null) {
                Log.e(TAG, "applicationContext为null，无法处理重新登录");
                return;
            }

            try {
                // 清除用户信息
                SharedPreferencesManager.getInstance().clearAll();

                Log.i(TAG, "用户信息已清除，准备跳转到登录界面");

                // 在主线程中执行UI操作
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        // 跳转到登录界面
                        Intent intent = new Intent(applicationContext, QZSplashActivity.class);
                        // NEW_TASK is required to start an activity from an application context.
                        // CLEAR_TASK removes the existing task's activities, so Back cannot return
                        // to screens from the expired session.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        applicationContext.startActivity(intent);

                        // 延迟显示Toast
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                ToastUtil.show(applicationContext, applicationContext.getString(R.string.session_expired));
                            } catch (Exception e) {
                                Log.e(TAG, "显示Toast失败: " + e.getMessage());
                            }
                        }, 300); // 延迟300ms显示Toast

                        Log.i(TAG, "已跳转到登录界面");

                    } catch (Exception e) {
                        Log.e(TAG, "跳转到登录界面失败: " + e.getMessage(), e);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "处理重新登录失败: " + e.getMessage(), e);
            }
        }
    }
}
