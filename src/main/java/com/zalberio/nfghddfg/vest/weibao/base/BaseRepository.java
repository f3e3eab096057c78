/*
 * Wraps Retrofit calls that return a BaseResponse envelope of code, msg and data, enqueues each
 * one asynchronously, and reduces the outcome to a listener callback. Success needs a 2xx HTTP
 * status and a body whose code equals the caller's success code. Anything else becomes onError
 * carrying one of three things: the server's code and msg, the HTTP status with a fixed message,
 * or a negative client-side code for transport and parse failures. request passes typed data
 * through, while requestWithNumberResponse and requestWithObjectResponse only report true when the
 * code matches and ignore data.
 */
package com.zalberio.nfghddfg.vest.weibao.base;

import android.util.Log;

import com.zalberio.nfghddfg.vest.weibao.network.ApiService;
import com.zalberio.nfghddfg.vest.weibao.network.RetrofitManager;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseRepository {

    protected ApiService apiService;

    public BaseRepository() {
        // Subclasses build their Call objects from this service, which is set once, when the
        // repository is constructed.
        apiService = RetrofitManager.getInstance().createService(ApiService.class);
    }

    protected <T> void request(Call<BaseResponse<T>> call, OnResponseListener<T> listener) {
        // 默认情况下，code=0代表成功
        request(call, listener, 0);
    }
    
    /**
     * 发送请求
     * @param call 请求调用
     * @param listener 响应监听器
     * @param successCode 成功的code值
     */
    protected <T> void request(Call<BaseResponse<T>> call, OnResponseListener<T> listener, int successCode) {
        // Enqueue returns at once; each branch in the callbacks below ends in a single listener
        // call.
        call.enqueue(new Callback<BaseResponse<T>>() {
            @Override
            public void onResponse(Call<BaseResponse<T>> call, Response<BaseResponse<T>> response) {
                // 检查HTTP响应是否成功（2xx状态码）
                if (response.isSuccessful()) {
                    // HTTP成功，检查业务code
                    if (response.body() != null && response.body().getCode() == successCode) {
                        // The code matched, so non-null data goes straight to onSuccess with no
                        // further checks.
                        T data = response.body().getData();
                        // Null data is not an error by itself; what happens next depends on
                        // whether the endpoint declares a list.
                        if (data != null) {
                            listener.onSuccess(data);
                        } else {
                            // data为null时，List类型返回空列表；否则报错
                            boolean isListType = com.zalberio.nfghddfg.base.BaseRepository.isListType(call);
                            // A matching code with null data is passed on as an immutable empty
                            // list when the endpoint declares a list, so list endpoints get an
                            // empty list instead of null.
                            if (isListType) {
                                @SuppressWarnings("unchecked")
                                T emptyList = (T) Collections.emptyList();
                                listener.onSuccess(emptyList);
                            } else {
                                // 其他类型报错
                                listener.onError(0, "服务器返回数据为空");
                            }
                        }
                    } else {
                        // HTTP成功但业务code不匹配，需要根据code判断错误类型
                        String errorMsg;
                        int errorCode;
                        // When there is a body, the server's own code and msg are reported as they
                        // are, even if msg is null. Example: HTTP 200 with code 1001 gives
                        // onError(1001, msg).
                        if (response.body() != null) {
                            // 业务错误，使用服务器返回的错误信息
                            errorCode = response.body().getCode();
                            errorMsg = response.body().getMsg();
                        } else {
                            // response.body()为null，根据HTTP状态码提供默认错误信息
                            if (response.code() == 502) {
                                errorMsg = "服务器网关错误，请稍后重试";
                                errorCode = 502;
                            } else if (response.code() >= 500) {
                                errorMsg = "服务器内部错误，请稍后重试";
                                errorCode = response.code();
                            } else if (response.code() >= 400) {
                                errorMsg = "请求错误，请检查网络连接";
                                errorCode = response.code();
                            } else {
                                // A 2xx response with no body reaches this branch, so onError gets
                                // the HTTP status, such as 200, with the unknown-error message.
                                errorMsg = "未知错误";
                                errorCode = response.code();
                            }
                        }
                        listener.onError(errorCode, errorMsg);
                    }
                } else {
                    // HTTP请求失败（4xx、5xx等），根据状态码提供详细错误信息
                    String errorMsg;
                    int errorCode;
                    
                    // 有响应体时使用服务器返回的错误信息
                    if (response.body() != null) {
                        errorCode = response.body().getCode();
                        errorMsg = response.body().getMsg();
                    } else {
                        // 服务器未返回错误信息，根据HTTP状态码提供默认错误信息
                        if (response.code() == 502) {
                            errorMsg = "服务器网关错误，请稍后重试";
                            errorCode = 502;
                        } else if (response.code() >= 500) {
                            errorMsg = "服务器内部错误，请稍后重试";
                            errorCode = response.code();
                        } else if (response.code() >= 400) {
                            errorMsg = "请求错误，请检查网络连接";
                            errorCode = response.code();
                        } else {
                            errorMsg = "未知错误";
                            errorCode = response.code();
                        }
                    }
                    listener.onError(errorCode, errorMsg);
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<T>> call, Throwable t) {
                String message;
                int errorCode;
                // Transport failures map to fixed negative codes so callers can tell them apart
                // from HTTP and business codes: -1001 for a timeout, -1002 for an unresolved host,
                // -1003 for a failed connect, and -1000 for anything else.
                if (t instanceof SocketTimeoutException) {
                    errorCode = -1001;
                    message = "网络连接超时，请检查网络";
                } else if (t instanceof UnknownHostException) {
                    errorCode = -1002;
                    message = "无法连接到服务器，请检查网络";
                } else if (t instanceof ConnectException) {
                    errorCode = -1003;
                    message = "连接服务器失败，请稍后重试";
                } else {
                    errorCode = -1000;
                    // Any other failure, including a conversion error from the converter, passes
                    // its own message through, with a fixed text when that message is null.
                    message = t.getMessage() != null ? t.getMessage() : "网络请求失败";
                }
                listener.onError(errorCode, message);
            }
        });
    }

    /**
     * 处理只关心业务code、返回Boolean结果的请求
     * @param call 请求调用
     * @param listener 响应监听器
     * @param successCode 成功的code值
     */
    protected void requestWithNumberResponse(Call<BaseResponse<Boolean>> call, OnResponseListener<Boolean> listener, int successCode) {
        // Only success or failure is reported: data never reaches the listener, and onSuccess
        // always receives true.
        call.enqueue(new Callback<BaseResponse<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResponse<Boolean>> call, Response<BaseResponse<Boolean>> response) {
                // This flag is set just before each listener call, so the catch below can tell a
                // parse failure from an exception thrown inside the listener.
                boolean notified = false;
                try {
                    // Unlike request, a non-2xx status and a missing body are both handled here by
                    // status-based messages; the body's code and msg are not read in that case.
                    if (response.isSuccessful() && response.body() != null) {
                        // 检查业务响应结构
                        int code = response.body().getCode();
                        String msg = response.body().getMsg();
                        
                        Log.d("BaseRepository", "响应解析成功 - code: " + code + ", msg: " + msg);
                        
                        // 判断业务状态码是否等于成功值
                        if (code == successCode) {
                            Log.d("BaseRepository", "操作成功，code匹配");
                            // 操作成功
                            notified = true;
                            listener.onSuccess(true);
                        } else {
                            // 操作失败，code不匹配，使用msg字段作为错误信息
                            String errorMsg = msg;
                            // Example: code 1005 with an empty msg produces the fallback text
                            // ending in 1005.
                            if (errorMsg == null || errorMsg.isEmpty()) {
                                errorMsg = "操作失败，错误代码: " + code;
                            }
                            Log.d("BaseRepository", "操作失败: " + errorMsg);
                            notified = true;
                            listener.onError(code, errorMsg);
                        }
                    } else {
                        // HTTP响应失败
                        int errorCode = response.code();
                        String errorMsg;
                        if (errorCode == 502) {
                            errorMsg = "服务器网关错误，请稍后重试";
                        } else if (errorCode >= 500) {
                            errorMsg = "服务器内部错误，请稍后重试";
                        } else if (errorCode >= 400) {
                            errorMsg = "请求错误，请检查网络连接";
                        } else {
                            // A 2xx response with a null body lands here and is reported as the
                            // unknown-error message with its HTTP status, such as 200.
                            errorMsg = "未知错误";
                        }
                        Log.d("BaseRepository", "HTTP错误: " + errorCode + ", " + errorMsg);
                        notified = true;
                        listener.onError(errorCode, errorMsg);
                    }
                } catch (Exception e) {
                    if (notified) {
                        // An exception raised by the listener is rethrown instead of being turned
                        // into a second, contradictory onError callback.
                        throw e;
                    }
                    Log.e("BaseRepository", "Gson解析异常: " + e.getMessage(), e);
                    
                    // 检查是否是NUMBER转Boolean的错误
                    if (e.getMessage() != null && e.getMessage().contains("Expected a boolean but was NUMBER")) {
                        // 服务器返回了数字而不是Boolean，视为操作成功
                        Log.d("BaseRepository", "检测到数字转Boolean错误，认为操作成功");
                        // A Gson boolean-type mismatch caught here counts as success; any other
                        // exception leads to onError with -2000 and the exception message.
                        listener.onSuccess(true);
                    } else {
                        listener.onError(-2000, "响应解析失败: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Boolean>> call, Throwable t) {
                // 数字转Boolean的转换错误在onResponse之前发生，视为操作成功
                if (t.getMessage() != null && t.getMessage().contains("Expected a boolean but was NUMBER")) {
                    Log.d("BaseRepository", "检测到数字转Boolean错误，认为操作成功");
                    // This check comes before the exception-type mapping below, which would
                    // otherwise report the mismatch as a -1000 error.
                    listener.onSuccess(true);
                    return;
                }
                String message;
                int errorCode;
                if (t instanceof SocketTimeoutException) {
                    errorCode = -1001;
                    message = "网络连接超时，请检查网络";
                } else if (t instanceof UnknownHostException) {
                    errorCode = -1002;
                    message = "无法连接到服务器，请检查网络";
                } else if (t instanceof ConnectException) {
                    errorCode = -1003;
                    message = "连接服务器失败，请稍后重试";
                } else {
                    errorCode = -1000;
                    message = t.getMessage() != null ? t.getMessage() : "网络请求失败";
                }
                Log.d("BaseRepository", "网络请求失败: " + message);
                listener.onError(errorCode, message);
            }
        });
    }
    
    /**
     * 处理返回Object类型data的请求
     * @param call 请求调用（使用Object类型来接收data）
     * @param listener 响应监听器
     * @param successCode 成功的code值
     */
    protected void requestWithObjectResponse(Call<BaseResponse<Object>> call, OnResponseListener<Boolean> listener, int successCode) {
        // Follows the same flow as requestWithNumberResponse, except that data is typed Object, so
        // any JSON value parses; that is why this variant has no boolean-mismatch shortcut, and
        // data is only logged.
        call.enqueue(new Callback<BaseResponse<Object>>() {
            @Override
            public void onResponse(Call<BaseResponse<Object>> call, Response<BaseResponse<Object>> response) {
                boolean notified = false;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        // 检查业务响应结构
                        int code = response.body().getCode();
                        String msg = response.body().getMsg();
                        Object data = response.body().getData();
                        
                        // Logging the data's runtime class shows what Gson produced for the
                        // untyped field, such as a map, list, number or string.
                        Log.d("BaseRepository", "Object响应解析成功 - code: " + code + ", msg: " + msg + ", data: " + data + " (类型: " + (data != null ? data.getClass().getSimpleName() : "null") + ")");
                        
                        // 判断业务状态码是否等于成功值
                        if (code == successCode) {
                            Log.d("BaseRepository", "操作成功，code匹配");
                            // 操作成功
                            notified = true;
                            listener.onSuccess(true);
                        } else {
                            // 操作失败，code不匹配，使用msg字段作为错误信息
                            String errorMsg = msg;
                            // A null or empty msg is replaced with fallback text that includes the
                            // code, so a code mismatch always reaches the listener with a
                            // non-empty message.
                            if (errorMsg == null || errorMsg.isEmpty()) {
                                errorMsg = "操作失败，错误代码: " + code;
                            }
                            Log.d("BaseRepository", "操作失败: " + errorMsg);
                            notified = true;
                            listener.onError(code, errorMsg);
                        }
                    } else {
                        // HTTP响应失败
                        int errorCode = response.code();
                        // Uses the same status mapping as requestWithNumberResponse, with 502
                        // matched before the generic server-error range.
                        String errorMsg;
                        if (errorCode == 502) {
                            errorMsg = "服务器网关错误，请稍后重试";
                        } else if (errorCode >= 500) {
                            errorMsg = "服务器内部错误，请稍后重试";
                        } else if (errorCode >= 400) {
                            errorMsg = "请求错误，请检查网络连接";
                        } else {
                            errorMsg = "未知错误";
                        }
                        Log.d("BaseRepository", "HTTP错误: " + errorCode + ", " + errorMsg);
                        notified = true;
                        listener.onError(errorCode, errorMsg);
                    }
                } catch (Exception e) {
                    // As above, an exception from the listener is propagated instead of producing
                    // a second callback.
                    if (notified) {
                        throw e;
                    }
                    Log.e("BaseRepository", "Object响应处理异常: " + e.getMessage(), e);
                    // Any other exception here becomes onError with -2000 and the exception text.
                    listener.onError(-2000, "响应解析失败: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Object>> call, Throwable t) {
                // Uses the same mapping as in request but without the boolean-mismatch shortcut,
                // so a conversion failure reaches the listener as -1000 with the converter's
                // message.
                String message;
                int errorCode;
                if (t instanceof SocketTimeoutException) {
                    errorCode = -1001;
                    message = "网络连接超时，请检查网络";
                } else if (t instanceof UnknownHostException) {
                    errorCode = -1002;
                    message = "无法连接到服务器，请检查网络";
                } else if (t instanceof ConnectException) {
                    errorCode = -1003;
                    message = "连接服务器失败，请稍后重试";
                } else {
                    errorCode = -1000;
                    message = t.getMessage() != null ? t.getMessage() : "网络请求失败";
                }
                Log.d("BaseRepository", "网络请求失败: " + message);
                listener.onError(errorCode, message);
            }
        });
    }

    /**
     * errorCode holds the business code, the HTTP status, or a negative client-side code,
     * depending on where the request failed.
     */
    public interface OnResponseListener<T> {
        void onSuccess(T result);
        void onError(int errorCode, String message);
    }
}
