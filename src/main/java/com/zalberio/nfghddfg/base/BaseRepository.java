/*
 * Shared Retrofit plumbing for repositories. Each request method enqueues a Call of BaseResponse
 * and turns the asynchronous result into a call to onSuccess or onError on an OnResponseListener.
 * request passes the payload through after checking the body code against a success code, and
 * reports a missing payload as an empty list when the service method declares a list type. The two
 * Boolean variants never read the payload and report true on success. All three map HTTP statuses
 * and network exceptions to the same error codes and messages.
 */
package com.zalberio.nfghddfg.base;

import com.zalberio.nfghddfg.network.ApiService;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Invocation;
import retrofit2.Response;

import com.zalberio.nfghddfg.network.RetrofitManager;

/**
 * Every repository shares the ApiService taken from the RetrofitManager singleton at construction
 * time.
 */
public class BaseRepository {

    /**
     * Subclasses build their Calls from this service.
     */
    protected ApiService apiService;

    public BaseRepository(){
        apiService=RetrofitManager.getInstance().createService(ApiService.class);

    }

    /**
     * Treats 0 as the business success code.
     */
    public  <T> void request(Call<BaseResponse<T>> call,OnResponseListener<T> listener){
        request(call,listener,0);
    }

    public  <T> void request(Call<BaseResponse<T>> call,OnResponseListener<T> listener,int successCode){

        call.enqueue(new Callback<BaseResponse<T>>() {
            @Override
            public void onResponse(Call<BaseResponse<T>> call,
                                   Response<BaseResponse<T>> response) {

                // Success needs an HTTP 2xx status, a parsed body and a body code equal to
                // successCode. A 2xx with, say, body code 1 when successCode is 0 goes to the else
                // branch and reports the body's own code and message.
                if (response.isSuccessful() && response.body() != null &&
                        response.body().getCode() == successCode) {
                    // 请求成功且业务成功
                    T data = response.body().getData();

                    // 检查数据是否为空或空列表
                    if (data == null) {
                        // 如果数据为null，检查期望的类型是否为列表
                        if (isListType(call)) {
                            // 返回空列表，而不是错误
                            List<?> emptyList = Collections.emptyList();
                            // A null payload for a method declared as returning a list, such as
                            // Call<BaseResponse<List<Foo>>>, is reported as an immutable empty
                            // list. For any other type it becomes onError with code 0. The cast
                            // holds because T is a List in this branch.
                            @SuppressWarnings("unchecked")
                            T emptyListResult = (T) emptyList;
                            listener.onSuccess(emptyListResult);
                        } else {
                            listener.onError(0, "服务器返回数据为空");
                        }
                    } else {
                        listener.onSuccess(data);
                    }

                } else {
                    // Retrofit leaves body() null for non-2xx responses, so the status branch
                    // covers those and also a 2xx whose body parsed to null. Example: 503 gives
                    // code 503 with the server-error message. 502 is checked first to get its own
                    // text, 404 lands in the 400 branch, and 204 falls through to the unknown
                    // message.
                    int code;
                    String msg;
                    
                    // 优先从body中获取code和msg
                    if (response.body() != null) {
                        code = response.body().getCode();
                        msg = response.body().getMsg();
                    } else {
                        // 如果body为null，从HTTP状态码中获取错误信息
                        code = response.code();
                        
                        // 根据HTTP状态码生成友好的错误消息
                        if (response.code() == 502) {
                            msg = "服务器网关错误，请稍后重试";
                        } else if (response.code() >= 500) {
                            msg = "服务器内部错误，请稍后重试";
                        } else if (response.code() >= 400) {
                            msg = "请求错误，请检查网络连接";
                        } else {
                            msg = "未知错误";
                        }
                    }
                    listener.onError(code, msg);
                }
            }

            // Network and conversion failures arrive here instead of onResponse. Three exception
            // types get fixed negative codes; anything else gets -1000 with the exception's
            // message when it has one.
            @Override
            public void onFailure(Call<BaseResponse<T>> call, Throwable t) {
                // 请求失败（网络错误等）
                int errorCode;
                String errorMessage;
                
                // 根据异常类型判断错误信息
                if (t instanceof java.net.SocketTimeoutException) {
                    errorCode = -1001;
                    errorMessage = "网络连接超时，请检查网络";
                } else if (t instanceof java.net.UnknownHostException) {
                    errorCode = -1002;
                    errorMessage = "无法连接到服务器，请检查网络";
                } else if (t instanceof java.net.ConnectException) {
                    errorCode = -1003;
                    errorMessage = "连接服务器失败，请稍后重试";
                } else {
                    errorCode = -1000;
                    errorMessage = t.getMessage() != null ? t.getMessage() : "网络请求失败";
                }
                
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * The error code is a body code, an HTTP status, 0 for a missing payload, -1000 to -1003 from
     * onFailure, or -2000 from a caught exception in the Boolean variants.
     */
    public interface OnResponseListener<T> {
        void onSuccess(T data);
        void onError(int code, String message);
    }

    // 判断期望的数据类型是否为列表：按接口方法声明的 Call<BaseResponse<T>> 中的 T 判断（两套皮肤共用）
    public static boolean isListType(Call<?> call) {
        // Uses the interface method that Retrofit stored as an Invocation tag on the request.
        // Example: Call<BaseResponse<List<Foo>>> unwraps to BaseResponse<List<Foo>> and then to
        // List<Foo>, whose raw type gives true. BaseResponse<String> stops at String and gives
        // false, and a call without the tag also gives false.
        Invocation invocation = call.request().tag(Invocation.class);
        Type type = invocation != null ? invocation.method().getGenericReturnType() : null;
        for (int i = 0; i < 2 && type instanceof ParameterizedType; i++) {
            type = ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        // Reduces a parameterized T such as List<Foo> to its raw class. Subtypes such as ArrayList
        // also pass isAssignableFrom.
        if (type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getRawType();
        }
        return type instanceof Class && List.class.isAssignableFrom((Class<?>) type);
    }

    /**
     * 专门处理返回数字而不是boolean的情况
     */
    public void requestWithNumberResponse(Call<BaseResponse<Boolean>> call,
                                           OnResponseListener<Boolean> listener,
                                           int successCode) {
        // The payload is never read here. Success depends on the body code, or on a numeric payload
        // that fails to convert to a boolean, and the listener only ever receives true.
        call.enqueue(new Callback<BaseResponse<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResponse<Boolean>> call,
                                 Response<BaseResponse<Boolean>> response) {
                // The try also wraps the listener calls. If onSuccess or onError throws, the catch
                // below rethrows it instead of reporting a further callback for the same response.
                boolean notified = false;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        int code = response.body().getCode();
                        String msg = response.body().getMsg();

                        // Example: body code 5 with an empty msg gives onError(5, "操作失败，错误代码: 5").
                        if (code == successCode) {
                            // 业务成功，返回true表示成功
                            notified = true;
                            listener.onSuccess(true);
                        } else {
                            // 业务失败，但尝试提取错误信息
                            String errorMsg = msg;
                            if (errorMsg == null || errorMsg.isEmpty()) {
                                errorMsg = "操作失败，错误代码: " + code;
                            }
                            notified = true;
                            listener.onError(code, errorMsg);
                        }
                    } else {
                        // HTTP请求失败
                        int code = response.code();
                        String errorMsg;
                        if (code == 502) {
                            errorMsg = "服务器网关错误，请稍后重试";
                        } else if (code >= 500) {
                            errorMsg = "服务器内部错误，请稍后重试";
                        } else if (code >= 400) {
                            errorMsg = "请求错误，请检查网络连接";
                        } else {
                            errorMsg = "未知错误";
                        }
                        notified = true;
                        listener.onError(code, errorMsg);
                    }
                } catch (Exception e) {
                    if (notified) {
                        throw e;
                    }
                    // 如果解析JSON时出现异常，比如Expected a boolean but was NUMBER
                    // 但API实际上可能是成功的，因为返回了数字number

                    // 仍然认为请求可能是成功的，因为抛出数字错误通常表示成功
                    if (e.getMessage() != null && e.getMessage().contains("Expected a boolean but was NUMBER")) {
                        // Depends on the exact exception message text. Any other wording goes to
                        // onError with -2000.
                        listener.onSuccess(true);
                    } else {
                        // 其他解析错误，仍按错误处理
                        listener.onError(-2000, "响应解析失败: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Boolean>> call, Throwable t) {
                // 服务器返回数字而不是boolean时，按成功处理
                if (t.getMessage() != null && t.getMessage().contains("Expected a boolean but was NUMBER")) {
                    // Checked before the exception-type mapping, so a conversion failure with this
                    // message reports true instead of an error code.
                    listener.onSuccess(true);
                    return;
                }
                // 请求失败（网络错误等）
                int errorCode;
                String errorMessage;
                
                // 根据异常类型判断错误信息
                if (t instanceof java.net.SocketTimeoutException) {
                    errorCode = -1001;
                    errorMessage = "网络连接超时，请检查网络";
                } else if (t instanceof java.net.UnknownHostException) {
                    errorCode = -1002;
                    errorMessage = "无法连接到服务器，请检查网络";
                } else if (t instanceof java.net.ConnectException) {
                    errorCode = -1003;
                    errorMessage = "连接服务器失败，请稍后重试";
                } else {
                    errorCode = -1000;
                    errorMessage = t.getMessage() != null ? t.getMessage() : "网络请求失败";
                }
                
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    /**
     * 专门处理返回对象数据的情况
     * 用于处理服务器返回对象而非boolean的问题
     */
    public void requestWithObjectResponse(Call<BaseResponse<Object>> call,
                                           OnResponseListener<Boolean> listener,
                                           int successCode) {
        // Declaring the payload as Object lets any JSON shape convert. The payload is still never
        // read, and an exception raised before any listener call becomes onError with -2000.
        call.enqueue(new Callback<BaseResponse<Object>>() {
            @Override
            public void onResponse(Call<BaseResponse<Object>> call,
                                 Response<BaseResponse<Object>> response) {
                boolean notified = false;
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        int code = response.body().getCode();
                        String msg = response.body().getMsg();

                        if (code == successCode) {
                            // 业务成功，返回true表示成功
                            notified = true;
                            listener.onSuccess(true);
                        } else {
                            // 业务失败，但尝试提取错误信息
                            String errorMsg = msg;
                            if (errorMsg == null || errorMsg.isEmpty()) {
                                errorMsg = "操作失败，错误代码: " + code;
                            }
                            notified = true;
                            listener.onError(code, errorMsg);
                        }
                    } else {
                        // HTTP请求失败
                        int code = response.code();
                        String errorMsg;
                        if (code == 502) {
                            errorMsg = "服务器网关错误，请稍后重试";
                        } else if (code >= 500) {
                            errorMsg = "服务器内部错误，请稍后重试";
                        } else if (code >= 400) {
                            errorMsg = "请求错误，请检查网络连接";
                        } else {
                            errorMsg = "未知错误";
                        }
                        notified = true;
                        listener.onError(code, errorMsg);
                    }
                } catch (Exception e) {
                    if (notified) {
                        throw e;
                    }
                    // 解析响应时出现异常，按错误处理
                    listener.onError(-2000, "响应解析失败: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<BaseResponse<Object>> call, Throwable t) {
                // 请求失败（网络错误等）
                int errorCode;
                String errorMessage;
                
                // 根据异常类型判断错误信息
                if (t instanceof java.net.SocketTimeoutException) {
                    errorCode = -1001;
                    errorMessage = "网络连接超时，请检查网络";
                } else if (t instanceof java.net.UnknownHostException) {
                    errorCode = -1002;
                    errorMessage = "无法连接到服务器，请检查网络";
                } else if (t instanceof java.net.ConnectException) {
                    errorCode = -1003;
                    errorMessage = "连接服务器失败，请稍后重试";
                } else {
                    errorCode = -1000;
                    errorMessage = t.getMessage() != null ? t.getMessage() : "网络请求失败";
                }
                
                listener.onError(errorCode, errorMessage);
            }
        });
    }

}
