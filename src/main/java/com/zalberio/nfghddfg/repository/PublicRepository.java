/*
 * Wraps the inherited Retrofit service, apiService, into one repository for login, profile, image
 * library, templates, payments, orders, redeem codes and reporting. Most endpoints come in pairs.
 * One overload only builds and returns an unstarted Call. The listener overload hands that Call,
 * or a freshly built one, to the inherited request or requestWithObjectResponse helpers. Shorter
 * overloads fill in defaults such as the device ID or fixed action codes and delegate down the
 * chain. Upload paths resolve a local file first and fail through the listener without a network
 * call when it is missing. redeemCode adds delayed retries, infoReport enqueues its own call and
 * maps errors itself, and the goods lookups read the PayPopManager singleton instead of the
 * network.
 */
package com.zalberio.nfghddfg.repository;

import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.DeviceUtils;
import com.zalberio.nfghddfg.base.BaseRepository;
import com.zalberio.nfghddfg.base.BaseResponse;
import com.zalberio.nfghddfg.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.model.AppLoginReqVO;
import com.zalberio.nfghddfg.model.CreateOrderRequest;
import com.zalberio.nfghddfg.model.MakeModuleRequest;
import com.zalberio.nfghddfg.model.MakeModuleWithImgIdsRequest;
import com.zalberio.nfghddfg.model.ModuleListReqVO;
import com.zalberio.nfghddfg.model.PayPopGoodsVO;
import com.zalberio.nfghddfg.model.SzkjAppRenewRespVO;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO;
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjUserOpusRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.model.UserImgReqVO;
import com.zalberio.nfghddfg.model.UserTelRequest;
import com.zalberio.nfghddfg.utils.FavoriteManager;
import com.zalberio.nfghddfg.utils.LogUtils;
import com.zalberio.nfghddfg.utils.PayPopManager;
import com.zalberio.nfghddfg.utils.UserImgManager;

import java.io.File;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PublicRepository extends BaseRepository {
    
    /**
     * Token验证结果回调接口
     */
    public interface TokenValidationCallback {
        /**
         * Receives true only when the user-info request reaches onSuccess and false for every
         * onError, so a failure that request routes to onError reads the same as a rejected token.
         */
        void onResult(boolean isValid);
    }

    // ==================== 登录验证接口 ====================

    /**
     * 获取用户信息
     * @param body 请求体 (未使用)
     * @return Call对象
     */
    public Call<BaseResponse<SzkjUserRespAPPVO>> checkLogin(Map<String, String> body) {
        // The map is never read or sent: every checkLogin overload ends in the same parameterless
        // user-info endpoint as getUserInfo, so a successful profile fetch is what the token check
        // treats as valid.
        return apiService.getUserInfo();
    }

    /**
     * 获取用户信息 (回调版本)
     * @param body 请求体 (未使用)
     * @param listener 回调监听器
     */
    public void checkLogin(Map<String, String> body, OnResponseListener<SzkjUserRespAPPVO> listener) {
        Call<BaseResponse<SzkjUserRespAPPVO>> call = checkLogin(body);
        // Sends the same request as getUserInfo(listener); only the name and the ignored map
        // differ.
        request(call, listener, 0);
    }

    /**
     * 验证Token有效性 (回调版本)
     * @param body 请求体 (未使用)
     * @param callback Token验证结果回调
     */
    public void checkLogin(Map<String, String> body, TokenValidationCallback callback) {
        Call<BaseResponse<SzkjUserRespAPPVO>> call = checkLogin(body);
        // Adapts the typed listener into a yes/no answer: the payload is dropped and the error
        // code and message are discarded, so callers learn only whether the request succeeded.
        request(call, new OnResponseListener<SzkjUserRespAPPVO>() {
            @Override
            public void onSuccess(SzkjUserRespAPPVO response) {
                // Token有效
                callback.onResult(true);
            }

            @Override
            public void onError(int code, String message) {
                // Token无效
                callback.onResult(false);
            }
        }, 0);
    }

    /**
     * 登录接口
     * @param body 登录请求参数
     * @return Call对象
     */
    public Call<BaseResponse<AppAuthLoginRespVO>> login(AppLoginReqVO body) {
        // Returns the Call without starting it; the caller must enqueue or execute it, and a
        // Retrofit Call can run only once.
        return apiService.login(body);
    }

    /**
     * 登录接口 (回调版本)
     * @param body 登录请求参数
     * @param listener 回调监听器
     */
    public void login(AppLoginReqVO body, OnResponseListener<AppAuthLoginRespVO> listener) {
        Call<BaseResponse<AppAuthLoginRespVO>> call = login(body);
        request(call, listener, 0);
    }

    /**
     * 使用默认参数登录接口 (回调版本)
     * @param listener 回调监听器
     */
    public void login(OnResponseListener<AppAuthLoginRespVO> listener) {
        // 创建默认的登录参数
        AppLoginReqVO data = new AppLoginReqVO(0, getDeviceId());

        // The request carries a fixed 0 and the device ID from getDeviceId, so repeated calls on
        // the same device send the same body unless that ID changes.
        login(data, listener);
    }

    /**
     * 获取设备ID
     * @return 设备ID字符串
     */
    private String getDeviceId() {
        // The ID is read once for the log line and again for the return value; login, the short
        // getPayPopList and the default-device createOrder overloads all take their device ID from
        // here.
        LogUtils.d("UUID:"+DeviceUtils.getUniqueDeviceId());
        return DeviceUtils.getUniqueDeviceId();
    }

    // ==================== 个人中心相关接口 ====================

    /**
     * 获取用户信息
     * @return Call对象
     */
    public Call<BaseResponse<SzkjUserRespAPPVO>> getUserInfo() {
        // Hits the same endpoint as checkLogin; this is the form to use when the profile data
        // itself is needed rather than a yes/no answer.
        return apiService.getUserInfo();
    }

    /**
     * 获取用户信息 (回调版本)
     * @param listener 回调监听器
     */
    public void getUserInfo(OnResponseListener<SzkjUserRespAPPVO> listener) {
        Call<BaseResponse<SzkjUserRespAPPVO>> call = getUserInfo();
        request(call, listener, 0);
    }

    /**
     * 获取用户头像列表
     * @return Call对象
     */
    public Call<BaseResponse<List<SzkjUserImgRespAPPVO>>> getUserImgList() {
        return apiService.getUserImgList();
    }

    /**
     * 获取用户头像列表 (回调版本)
     * @param listener 回调监听器
     */
    public void getUserImgList(OnResponseListener<List<SzkjUserImgRespAPPVO>> listener) {
        Call<BaseResponse<List<SzkjUserImgRespAPPVO>>> call = getUserImgList();
        request(call, listener, 0);
    }

    /**
     * 获取用户模板列表
     * @param page 页码
     * @param limit 每页数量
     * @return Call对象
     */
    public Call<BaseResponse<List<SzkjModuleRespAPPVO>>> getUserModuleList(int page, int limit) {
        // page and limit are passed straight through with no range check, so the paging base and
        // bounds are whatever the server accepts.
        return apiService.getUserModuleList(page, limit);
    }

    /**
     * 获取用户模板列表 (回调版本)
     * @param page 页码
     * @param limit 每页数量
     * @param listener 回调监听器
     */
    public void getUserModuleList(int page, int limit, OnResponseListener<List<SzkjModuleRespAPPVO>> listener) {
        Call<BaseResponse<List<SzkjModuleRespAPPVO>>> call = getUserModuleList(page, limit);
        request(call, listener, 0);
    }

    /**
     * 获取标签栏列表
     * @param listener 回调监听器
     */
    public void getTabList(OnResponseListener<List<SzkjModuleCategoryRespAPPVO>> listener) {
        // Tabs and categories have only listener forms; the Call is built inline and never
        // exposed.
        Call<BaseResponse<List<SzkjModuleCategoryRespAPPVO>>> call = apiService.getTabList();
        request(call, listener, 0);
    }

    /**
     * 获取分类列表
     * @param id 标签栏ID
     * @param listener 回调监听器
     */
    public void getCategoryList(long id, OnResponseListener<List<SzkjModuleCategoryRespAPPVO>> listener) {
        // The id is forwarded unchanged, and tab and category requests share the
        // SzkjModuleCategoryRespAPPVO element type.
        Call<BaseResponse<List<SzkjModuleCategoryRespAPPVO>>> call = apiService.getCategoryList(id);
        request(call, listener, 0);
    }

    /**
     * 获取模块列表
     * @param body 模块列表请求参数
     * @return Call对象
     */
    public Call<BaseResponse<List<SzkjModuleRespAPPVO>>> getModuleList(ModuleListReqVO body) {
        return apiService.getModuleList(body);
    }

    /**
     * 获取模块列表 (回调版本)
     * @param body 模块列表请求参数
     * @param listener 回调监听器
     */
    public void getModuleList(ModuleListReqVO body, OnResponseListener<List<SzkjModuleRespAPPVO>> listener) {
        Call<BaseResponse<List<SzkjModuleRespAPPVO>>> call = getModuleList(body);
        request(call, listener, 0);
    }

    /**
     * 获取模块列表 (回调版本) - 带参数
     * @param page 页码
     * @param pageSize 每页数量
     * @param tabId 标签栏ID
     * @param categoryId 分类ID
     * @param listener 回调监听器
     */
    public void getModuleList(int page, int pageSize, long tabId, long categoryId, OnResponseListener<List<SzkjModuleRespAPPVO>> listener) {
        // Packs the values into ModuleListReqVO in the order page, pageSize, tabId, categoryId,
        // then reuses the body-based overload, so every module-list request goes through
        // getModuleList(ModuleListReqVO).
        ModuleListReqVO body = new ModuleListReqVO(page, pageSize, tabId, categoryId);
        getModuleList(body, listener);
    }

    /**
     * 模块收藏操作
     * @param moduleId 模块ID
     * @param type 操作类型 (1=收藏，2=取消收藏)
     * @return Call对象
     */
    public Call<BaseResponse<Integer>> toggleFavorite(long moduleId, int type) {
        // type selects the action, and the Integer payload from the server is passed back to the
        // listener unchanged.
        return apiService.toggleFavorite(moduleId, type);
    }

    /**
     * 模块收藏操作 (回调版本)
     * @param moduleId 模块ID
     * @param type 操作类型 (1=收藏，2=取消收藏)
     * @param listener 回调监听器
     */
    public void toggleFavorite(long moduleId, int type, OnResponseListener<Integer> listener) {
        Call<BaseResponse<Integer>> call = toggleFavorite(moduleId, type);
        request(call, listener, 0);
    }

    /**
     * 收藏模块
     * @param moduleId 模块ID
     * @param listener 回调监听器
     */
    public void addFavorite(long moduleId, OnResponseListener<Integer> listener) {
        // Takes the action code from FavoriteManager.FavoriteType.ADD instead of a literal, so
        // changing that constant changes what is sent.
        toggleFavorite(moduleId, FavoriteManager.FavoriteType.ADD, listener);
    }

    /**
     * 取消收藏模块
     * @param moduleId 模块ID
     * @param listener 回调监听器
     */
    public void removeFavorite(long moduleId, OnResponseListener<Integer> listener) {
        // Mirrors addFavorite with the REMOVE constant; both end in the same toggle endpoint.
        toggleFavorite(moduleId, FavoriteManager.FavoriteType.REMOVE, listener);
    }

    /**
     * 退出登录
     * @return Call对象
     */
    public Call<BaseResponse<Boolean>> logout() {
        return apiService.logout();
    }

    /**
     * 退出登录 (回调版本)
     * @param listener 回调监听器
     */
    public void logout(OnResponseListener<Boolean> listener) {
        Call<BaseResponse<Boolean>> call = logout();
        request(call, listener, 0);
    }

    /**
     * 用户头像操作
     * @param body 头像操作请求参数
     * @return Call对象
     */
    public Call<BaseResponse<Boolean>> operateUserImg(UserImgReqVO body) {
        // This Call-returning form uses the Boolean-typed endpoint, while every listener form
        // below uses operateUserImgWithObject, so code that enqueues this Call itself gets a
        // different response type from the listener path.
        return apiService.operateUserImg(body);
    }

    /**
     * 用户头像操作 (回调版本)
     * @param body 头像操作请求参数
     * @param listener 回调监听器
     */
    public void operateUserImg(UserImgReqVO body, OnResponseListener<Boolean> listener) {
        Call<BaseResponse<Object>> call = apiService.operateUserImgWithObject(body);
        // requestWithObjectResponse takes a Call with an Object payload together with a Boolean
        // listener; how the payload becomes a Boolean is decided in that helper.
        requestWithObjectResponse(call, listener, 0);
    }

    /**
     * 新增头像
     * @param title 头像标题
     * @param url 头像URL
     * @param listener 回调监听器
     */
    public void addUserImg(String title, String url, OnResponseListener<Boolean> listener) {
        // The ADD body is built with only title and URL, since no image ID exists yet.
        UserImgReqVO body = new UserImgReqVO(UserImgManager.OperationType.ADD, title, url);

        Call<BaseResponse<Object>> call = apiService.operateUserImgWithObject(body);
        requestWithObjectResponse(call, listener, 0);
    }

    /**
     * 删除头像
     * @param userimgId 头像ID
     * @param listener 回调监听器
     */
    public void deleteUserImg(Long userimgId, OnResponseListener<Boolean> listener) {
        // The DELETE body carries only the image ID; no title or URL is needed to remove an entry.
        UserImgReqVO body = new UserImgReqVO(UserImgManager.OperationType.DELETE, userimgId);

        Call<BaseResponse<Object>> call = apiService.operateUserImgWithObject(body);
        requestWithObjectResponse(call, listener, 0);
    }

    /**
     * 修改头像
     * @param userimgId 头像ID
     * @param title 新标题
     * @param url 新URL
     * @param listener 回调监听器
     */
    public void updateUserImg(Long userimgId, String title, String url, OnResponseListener<Boolean> listener) {
        // Action 3 sends the image ID with the new title and URL.
        UserImgReqVO body = new UserImgReqVO(UserImgManager.OperationType.UPDATE, title, url, userimgId);

        Call<BaseResponse<Object>> call = apiService.operateUserImgWithObject(body);
        requestWithObjectResponse(call, listener, 0);
    }

    /**
     * 用户手机号操作
     * @param body 手机号操作请求参数
     * @return Call对象
     */
    public Call<BaseResponse<Object>> userTel(UserTelRequest body) {
        // The payload type is Object because the two phone actions share one endpoint and the
        // payload is never read.
        return apiService.userTel(body);
    }

    /**
     * 用户手机号操作 (回调版本)
     * @param body 手机号操作请求参数
     * @param listener 回调监听器
     */
    public void userTel(UserTelRequest body, OnResponseListener<Boolean> listener) {
        Call<BaseResponse<Object>> call = userTel(body);
        // The wrapper ignores whatever the server put in data and always reports true on success;
        // errors pass through with their code and message untouched.
        requestWithObjectResponse(call, new OnResponseListener<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                // 成功时直接返回true
                listener.onSuccess(true);
            }

            @Override
            public void onError(int code, String message) {
                listener.onError(code, message);
            }
        }, 0);
    }

    /**
     * 发送验证码
     * @param phone 手机号
     * @param listener 回调监听器
     */
    public void sendVerificationCode(String phone, OnResponseListener<Boolean> listener) {
        // Action 1 sends only the phone number, because no verification code exists yet at this
        // step.
        UserTelRequest body = new UserTelRequest(1, phone);
        userTel(body, listener);
    }

    /**
     * 绑定手机号
     * @param phone 手机号
     * @param code 验证码
     * @param listener 回调监听器
     */
    public void bindPhoneNumber(String phone, String code, OnResponseListener<Boolean> listener) {
        // Action 2 uses the three-argument constructor to add the code the user received, on the
        // same endpoint.
        UserTelRequest body = new UserTelRequest(2, phone, code);
        userTel(body, listener);
    }

    /**
     * 获取模块详情
     * @param moduleId 模块ID
     * @param listener 回调监听器
     */
    public void getModuleInfo(long moduleId, OnResponseListener<SzkjModuleRespAPPVO> listener) {
        // The module ID is forwarded unchanged; the listener receives a single
        // SzkjModuleRespAPPVO, the same element type the module-list endpoints return.
        Call<BaseResponse<SzkjModuleRespAPPVO>> call = apiService.getModuleInfo(moduleId);
        request(call, listener, 0);
    }

    /**
     * 获取banner列表
     * @param tabId 标签栏ID
     * @return Call对象
     */
    public Call<BaseResponse<List<SzkjModuleBannerRespAPPVO>>> getBannerList(long tabId) {
        LogUtils.d("PublicRepository", "=== 获取banner列表 ===");
        LogUtils.d("PublicRepository", "tabId: " + tabId);
        LogUtils.d("PublicRepository", "注意：areaCode会通过HttpHeadersManager自动添加到请求头中");
        // The log says an areaCode header is added by HttpHeadersManager; nothing in this class
        // sets it, so tabId is the only value passed here.
        return apiService.getBannerList(tabId);
    }

    /**
     * 获取banner列表 (回调版本)
     * @param tabId 标签栏ID
     * @param listener 回调监听器
     */
    public void getBannerList(long tabId, OnResponseListener<List<SzkjModuleBannerRespAPPVO>> listener) {
        LogUtils.d("PublicRepository", "调用获取banner列表API（回调版本）");
        LogUtils.d("PublicRepository", "tabId: " + tabId);

        // Builds the Call directly instead of through the overload above, so that overload's log
        // lines are not emitted on this path.
        Call<BaseResponse<List<SzkjModuleBannerRespAPPVO>>> call = apiService.getBannerList(tabId);
        request(call, listener, 0);
    }

    /**
     * 制作模块
     * @param moduleId 模块ID
     * @param type 类型
     * @param text 文本内容
     * @return Call对象
     */
    public Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeModule(long moduleId, int type, String text) {
        // Builds the same body as the listener form below, for callers that want to enqueue the
        // Call themselves.
        MakeModuleRequest body = new MakeModuleRequest(moduleId, type, text);
        return apiService.makeModule(body);
    }

    /**
     * 制作模块 (回调版本)
     * @param moduleId 模块ID
     * @param type 类型
     * @param centerText 文本内容
     * @param listener 回调监听器
     */
    public void makeModule(long moduleId, int type, String centerText, OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        // 创建制作模板的请求参数
        MakeModuleRequest body = new MakeModuleRequest(
            moduleId,           // moduleId - 模板ID
            type,               // type - 制作类型
            centerText          // text - 制作后的文字内容
        );

        Call<BaseResponse<SzkjMakeModuleRespAPPVO>> call = apiService.makeModule(body);
        request(call, listener, 0);
    }
    
    /**
     * 使用人脸ID数组制作模块
     * @param moduleId 模板ID
     * @param type 制作类型
     * @param imgList 人脸ID数组
     * @param listener 制作结果监听器
     */
    public void makeModuleWithImgIds(long moduleId, int type, List<Long> imgList,
                                    OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        // The constructor takes moduleId, imgList, type, which differs from this method's
        // parameter order. A null imgList reaches imgList.toString() below and throws before any
        // request is sent.
        MakeModuleWithImgIdsRequest body = new MakeModuleWithImgIdsRequest(moduleId, imgList, type);

        // 添加详细打印
        LogUtils.d("PublicRepository", "=== 使用人脸ID数组制作模板 ===");
        LogUtils.d("PublicRepository", "模块ID: " + moduleId);
        LogUtils.d("PublicRepository", "类型: " + type);
        LogUtils.d("PublicRepository", "人脸ID数组: " + imgList.toString());

        Call<BaseResponse<SzkjMakeModuleRespAPPVO>> call = apiService.makeModuleWithImgIds(body);
        request(call, listener, 0);
    }

    /**
     * 查询模板制作结果
     * @param requestId 请求ID
     * @param listener 查询结果监听器
     */
    public void queryMakeModule(String requestId, 
                               OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        LogUtils.d("PublicRepository", "=== 查询模板制作结果 ===");
        LogUtils.d("PublicRepository", "请求ID: " + requestId);
        
        // Each call makes a single query; this method does not repeat it.
        Call<BaseResponse<SzkjMakeModuleRespAPPVO>> call = apiService.queryMakeModule(requestId);
        request(call, listener, 0);
    }

    // ==================== 发送制作模板请求（支持文件上传）====================

    /**
     * 制作模板接口（支持文件上传）
     * @param moduleId 模板ID
     * @param type 制作类型
     * @param text 文字内容
     * @param imageUrl 本地图片路径
     * @return Call对象，文件无法创建时返回null
     */
    public Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeFileModule(long moduleId, int type, String text, String imageUrl) {
        // 添加调试信息
        LogUtils.d("PublicRepository", "=== 开始文件上传制作 ===");
        LogUtils.d("PublicRepository", "接收到的参数:");
        LogUtils.d("PublicRepository", "  moduleId: " + moduleId);
        LogUtils.d("PublicRepository", "  type: " + type);
        LogUtils.d("PublicRepository", "  text: '" + text + "'");
        LogUtils.d("PublicRepository", "  imageUrl: " + imageUrl);
        LogUtils.d("PublicRepository", "=== 参数接收完成 ===");
        
        // A null result means the path does not exist or the File could not be built; a null path
        // makes the File constructor throw, which createFileFromPath catches.
        File imageFile = createFileFromPath(imageUrl);
        // Only when the file is present does any part get built; otherwise the method logs and
        // returns null without calling apiService.
        if (imageFile != null && imageFile.exists()) {
            LogUtils.d("PublicRepository", "文件创建成功，准备上传");
            LogUtils.d("PublicRepository", "文件名: " + imageFile.getName());
            LogUtils.d("PublicRepository", "文件大小: " + imageFile.length() + " bytes");
            
            RequestBody requestFile = RequestBody.create(
                MediaType.parse("image/*"),
                imageFile
            );
            
            // The form field is named "file", and the local file name goes into the part header as
            // the upload name.
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);
            LogUtils.d("PublicRepository", "MultipartBody.Part 创建成功");
            
            LogUtils.d("PublicRepository", "=== 文件上传制作准备完成 ===");
            LogUtils.d("PublicRepository", "调用API接口，发送参数:");
            LogUtils.d("PublicRepository", "  @Part(\"moduleId\"): " + moduleId);
            LogUtils.d("PublicRepository", "  @Part(\"type\"): " + type);
            LogUtils.d("PublicRepository", "  @Part(\"text\"): '" + text + "'");
            LogUtils.d("PublicRepository", "  @Part MultipartBody.Part file: " + imageFile.getName());
            
            // The text is wrapped as a text/plain body, while moduleId and type are passed as
            // primitives and encoded however the service interface declares those parts.
            return apiService.makeFileModule(moduleId, type, RequestBody.create(text, MediaType.parse("text/plain")), imagePart);
        }
        
        LogUtils.e("PublicRepository", "无法从路径创建文件: " + imageUrl);
        // Callers of this overload must handle null; the listener overload below turns it into an
        // error.
        return null;
    }

    /**
     * 文件上传制作模板 (回调版本)
     * @param moduleId 模板ID
     * @param type 制作类型
     * @param text 文字内容
     * @param imageUrl 本地图片路径
     * @param listener 回调监听器
     */
    public void makeFileModule(long moduleId, int type, String text, String imageUrl, OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        LogUtils.d("PublicRepository", "调用文件上传制作API（回调版本）");
        
        Call<BaseResponse<SzkjMakeModuleRespAPPVO>> call = makeFileModule(moduleId, type, text, imageUrl);
        // A null Call means the local file could not be found. The listener then gets code 404 and
        // a fixed message without any request being made, so this 404 comes from here and not from
        // the server.
        if (call != null) {
            LogUtils.d("PublicRepository", "API调用创建成功，开始请求");
            request(call, listener, 0);
        } else {
            LogUtils.e("PublicRepository", "API调用创建失败");
            listener.onError(404, "无法创建文件上传请求");
        }
    }

    /**
     * 从本地文件路径创建File对象
     * @param filePath 本地文件路径
     * @return File对象，如果失败返回null
     */
    private File createFileFromPath(String filePath) {
        // The whole body is guarded, so any exception from building or probing the File, such as a
        // SecurityException from exists, ends up as null.
        try {
            LogUtils.d("PublicRepository", "从本地路径创建文件: " + filePath);
            
            // 直接从本地路径创建文件
            File file = new File(filePath);
            
            // exists checks only presence, so a directory also passes here.
            if (file.exists()) {
                LogUtils.d("PublicRepository", "文件存在，大小: " + file.length() + " bytes");
                return file;
            } else {
                LogUtils.e("PublicRepository", "文件不存在: " + filePath);
                return null;
            }
            
        } catch (Exception e) {
            LogUtils.e("PublicRepository", "创建文件失败", e);
            return null;
        }
    }

    // ==================== 人脸库相关接口 ====================

    /**
     * 获取人脸库列表
     * @return Call对象
     */
    public Call<BaseResponse<List<SzkjUserImgRespAPPVO>>> getFaceLibraryList() {
        return apiService.getUserImgList(); // 复用现有的用户头像列表接口
    }

    /**
     * 获取人脸库列表 (回调版本)
     * @param listener 回调监听器
     */
    public void getFaceLibraryList(OnResponseListener<List<SzkjUserImgRespAPPVO>> listener) {
        Call<BaseResponse<List<SzkjUserImgRespAPPVO>>> call = getFaceLibraryList();
        request(call, listener, 0);
    }

    /**
     * 获取用户作品集列表
     * @param page 页码
     * @param limit 每页数量
     * @return Call对象
     */
    public Call<BaseResponse<List<SzkjUserOpusRespAPPVO>>> getUserOpusList(int page, int limit) {
        LogUtils.d("PublicRepository", "=== 获取用户作品集列表 ===");
        LogUtils.d("PublicRepository", "页码: " + page);
        LogUtils.d("PublicRepository", "每页条数: " + limit);
        return apiService.getUserOpusList(page, limit);
    }

    /**
     * 获取用户作品集列表 (回调版本)
     * @param page 页码
     * @param limit 每页数量
     * @param listener 回调监听器
     */
    public void getUserOpusList(int page, int limit, OnResponseListener<List<SzkjUserOpusRespAPPVO>> listener) {
        LogUtils.d("PublicRepository", "调用获取用户作品集列表API（回调版本）");
        
        // Builds the Call directly, so the logging in the Call-returning overload is skipped on
        // this path.
        Call<BaseResponse<List<SzkjUserOpusRespAPPVO>>> call = apiService.getUserOpusList(page, limit);
        request(call, listener, 0);
    }

    /**
     * 获取付费弹窗列表
     * @param channelId 渠道ID
     * @param deviceId 设备ID
     * @return Call对象
     */
    public Call<BaseResponse<SzkjGoodsPayPopRespMapVO>> getPayPopList(Integer channelId, String deviceId) {
        LogUtils.d("PublicRepository", "=== 获取付费弹窗列表 ===");
        LogUtils.d("PublicRepository", "渠道ID: " + channelId);
        LogUtils.d("PublicRepository", "设备ID: " + deviceId);
        return apiService.getPayPopList(channelId, deviceId);
    }

    /**
     * 获取付费弹窗列表 (回调版本)
     * @param channelId 渠道ID
     * @param deviceId 设备ID
     * @param listener 回调监听器
     */
    public void getPayPopList(Integer channelId, String deviceId, OnResponseListener<SzkjGoodsPayPopRespMapVO> listener) {
        LogUtils.d("PublicRepository", "调用获取付费弹窗列表API（回调版本）");
        LogUtils.d("PublicRepository", "请求参数 - channelId: " + channelId + ", distinctId: " + deviceId);
        LogUtils.d("PublicRepository", "请求URL: /app-api/product/szkjApp/category/payPopList");

        Call<BaseResponse<SzkjGoodsPayPopRespMapVO>> call = apiService.getPayPopList(channelId, deviceId);
        // Wraps the listener only to log the response. The same object, null included, is passed
        // to listener.onSuccess after logging, and errors are forwarded with their code and
        // message.
        request(call, new OnResponseListener<SzkjGoodsPayPopRespMapVO>() {
            @Override
            public void onSuccess(SzkjGoodsPayPopRespMapVO payPopList) {
                LogUtils.d("PublicRepository", "=== payPopList API 响应成功 ===");
                LogUtils.d("PublicRepository", "响应数据: " + (payPopList != null ? "非空" : "空"));

                // Logging is skipped when the map or its list is null, but the result is still
                // delivered below.
                if (payPopList != null && payPopList.getList() != null) {
                    LogUtils.d("PublicRepository", "配置数量: " + payPopList.getList().size());

                    // 遍历所有商品信息，打印ID=131的商品详细信息
                    for (int i = 0; i < payPopList.getList().size(); i++) {
                        SzkjGoodsPayPopRespVO config = payPopList.getList().get(i);
                        LogUtils.d("PublicRepository", "配置" + i + " - 名称: " + config.getName() + ", 类型: " + config.getType() + ", ID: " + config.getId());

                        // 打印挽留弹窗配置信息
                        if (config.getRetentionId() > 0 || config.getRetentionType() > 0 || 
                            (config.getRetentionName() != null && !config.getRetentionName().isEmpty()) ||
                            (config.getRetentionUrl() != null && !config.getRetentionUrl().isEmpty())) {
                            // Retention fields are logged only when at least one is set: a
                            // positive ID or type, or a non-empty name or URL.
                            LogUtils.d("PublicRepository", "=== [挽留弹窗] retentionId: " + config.getRetentionId() + ", retentionType: " + config.getRetentionType() + ", retentionName: " + config.getRetentionName() + ", retentionUrl: " + config.getRetentionUrl());
                        }

                        // Each config may carry its own goods list, and a null list is skipped.
                        if (config.getList() != null) {
                            for (int j = 0; j < config.getList().size(); j++) {
                                PayPopGoodsVO goods = config.getList().get(j);
                                LogUtils.d("PublicRepository", "  商品" + j + " - ID: " + goods.getId() + ", 名称: " + goods.getName());

                                // 如果找到ID=131的商品，打印详细信息
                                if (goods.getId() == 131L) {
                                    // For the goods entry whose ID equals 131, every field is
                                    // logged; all other entries get only ID and name.
                                    LogUtils.d("PublicRepository", "=== 找到ID=131的商品，开始打印详细信息 ===");
                                    LogUtils.d("PublicRepository", "商品ID: " + goods.getId());
                                    LogUtils.d("PublicRepository", "商品名称: " + goods.getName());
                                    LogUtils.d("PublicRepository", "商品描述: " + goods.getDescription());
                                    LogUtils.d("PublicRepository", "商品价格: " + goods.getPrice());
                                    LogUtils.d("PublicRepository", "原价: " + goods.getOtPrice());
                                    LogUtils.d("PublicRepository", "单位: " + goods.getUnit());
                                    LogUtils.d("PublicRepository", "周期: " + goods.getPeriod());
                                    LogUtils.d("PublicRepository", "支付类型: " + goods.getPayType());
                                    LogUtils.d("PublicRepository", "续费: " + goods.getRenew());
                                    LogUtils.d("PublicRepository", "热门: " + goods.getHot());
                                    LogUtils.d("PublicRepository", "积分: " + goods.getPoints());
                                    LogUtils.d("PublicRepository", "等级: " + goods.getLevel());
                                    LogUtils.d("PublicRepository", "人格数量: " + goods.getPersonaNum());
                                    LogUtils.d("PublicRepository", "对象数量: " + goods.getObjectNum());
                                    LogUtils.d("PublicRepository", "纵队文案: " + goods.getConent());
                                    LogUtils.d("PublicRepository", "横队文案: " + goods.getConent1());
                                    LogUtils.d("PublicRepository", "单价格文案: " + goods.getConent2());
                                    LogUtils.d("PublicRepository", "弹窗文案: " + goods.getConent3());
                                    LogUtils.d("PublicRepository", "商品完整数据: " + goods.toString());
                                    LogUtils.d("PublicRepository", "=== ID=131商品详细信息打印结束 ===");
                                }
                            }
                        }
                    }
                }

                // Delivered unchanged: this wrapper neither filters nor stores the goods.
                listener.onSuccess(payPopList);
            }

            @Override
            public void onError(int code, String message) {
                LogUtils.e("PublicRepository", "=== payPopList API 响应失败 ===");
                LogUtils.e("PublicRepository", "错误信息: " + message);
                listener.onError(code, message);
            }
        }, 0);
    }

    /**
     * 获取付费弹窗列表 (回调版本) - 简化版
     * @param listener 回调监听器
     */
    public void getPayPopList(OnResponseListener<SzkjGoodsPayPopRespMapVO> listener) {
        LogUtils.d("PublicRepository", "调用获取付费弹窗列表API（简化版本）");
        // Channel 0 and this device's ID are fixed here; callers needing another channel use the
        // three-argument overload.
        getPayPopList(0, getDeviceId(), listener);
    }

    /**
     * 检查应用版本更新
     * @return Call对象
     */
    public Call<BaseResponse<SzkjAppRenewRespVO>> checkAppUpdate() {
        LogUtils.d("PublicRepository", "=== 检查应用版本更新 ===");
        return apiService.checkAppUpdate();
    }

    /**
     * 检查应用版本更新 (回调版本)
     * @param listener 回调监听器
     */
    public void checkAppUpdate(OnResponseListener<SzkjAppRenewRespVO> listener) {
        LogUtils.d("PublicRepository", "调用应用版本更新检查API（回调版本）");
        
        Call<BaseResponse<SzkjAppRenewRespVO>> call = apiService.checkAppUpdate();
        request(call, listener, 0);
    }

    // ==================== 获取商品信息接口 ====================
    /**
     * 获取商品信息列表
     * @return 商品信息列表
     */
    public List<PayPopGoodsVO> getGoodsList() {
        LogUtils.d("PublicRepository", "=== 获取商品信息列表 ===");
        // No request is made; the result reflects whatever PayPopManager currently holds.
        return PayPopManager.getInstance().getGoodsList();
    }

    /**
     * 根据商品ID获取商品信息
     * @param goodsId 商品ID
     * @return 商品信息
     */
    public PayPopGoodsVO getGoodsById(long goodsId) {
        LogUtils.d("PublicRepository", "=== 根据商品ID获取商品信息 ===");
        LogUtils.d("PublicRepository", "商品ID: " + goodsId);
        // The lookup is delegated, so what comes back for an unknown ID depends on PayPopManager.
        return PayPopManager.getInstance().getGoodsById(goodsId);
    }

    /**
     * 根据支付类型获取商品列表
     * @param payType 支付类型
     * @return 商品列表
     */
    public List<PayPopGoodsVO> getGoodsByPayType(int payType) {
        LogUtils.d("PublicRepository", "=== 根据支付类型获取商品列表 ===");
        LogUtils.d("PublicRepository", "支付类型: " + payType);
        return PayPopManager.getInstance().getGoodsByPayType(payType);
    }

    /**
     * 获取热门商品列表
     * @return 热门商品列表
     */
    public List<PayPopGoodsVO> getHotGoodsList() {
        LogUtils.d("PublicRepository", "=== 获取热门商品列表 ===");
        return PayPopManager.getInstance().getHotGoodsList();
    }

    /**
     * 获取商品数量
     * @return 商品总数
     */
    public int getGoodsCount() {
        LogUtils.d("PublicRepository", "=== 获取商品数量 ===");
        // The count is fetched once, logged, then returned, so the log matches the returned value.
        int count = PayPopManager.getInstance().getGoodsCount();
        LogUtils.d("PublicRepository", "商品总数: " + count);
        return count;
    }

    /**
     * Builds the three-argument CreateOrderRequest with no type; the order result arrives as a
     * String.
     */
    public Call<BaseResponse<String>> createOrder(int payType, long goodsId, String deviceId) {
        LogUtils.d("PublicRepository", "=== 创建订单 ===");
        LogUtils.d("PublicRepository", "支付类型: " + payType);
        LogUtils.d("PublicRepository", "商品ID: " + goodsId);
        LogUtils.d("PublicRepository", "设备ID: " + deviceId);
        CreateOrderRequest body = new CreateOrderRequest(payType, goodsId, deviceId);
        return apiService.createOrder(body);
    }

    /**
     * 创建订单（支持type参数）
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param deviceId 设备ID
     * @param type 类型
     * @return Call对象
     */
    public Call<BaseResponse<String>> createOrder(int payType, long goodsId, String deviceId, int type) {
        LogUtils.d("PublicRepository", "=== 创建订单（支持type参数） ===");
        LogUtils.d("PublicRepository", "支付类型: " + payType);
        LogUtils.d("PublicRepository", "商品ID: " + goodsId);
        LogUtils.d("PublicRepository", "设备ID: " + deviceId);
        LogUtils.d("PublicRepository", "类型: " + type);
        // The four-argument constructor adds type after deviceId.
        CreateOrderRequest body = new CreateOrderRequest(payType, goodsId, deviceId, type);
        return apiService.createOrder(body);
    }

    /**
     * 创建订单 (回调版本)
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param deviceId 设备ID
     * @param listener 回调监听器
     */
    public void createOrder(int payType, long goodsId, String deviceId, OnResponseListener<String> listener) {
        LogUtils.d("PublicRepository", "调用创建订单API（回调版本）");

        CreateOrderRequest body = new CreateOrderRequest(payType, goodsId, deviceId);
        // Builds its own body rather than calling the Call-returning overload, so that overload's
        // log lines do not appear here.
        Call<BaseResponse<String>> call = apiService.createOrder(body);
        request(call, listener, 0);
    }

    /**
     * 创建订单（支持type参数） (回调版本)
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param deviceId 设备ID
     * @param type 类型
     * @param listener 回调监听器
     */
    public void createOrder(int payType, long goodsId, String deviceId, int type, OnResponseListener<String> listener) {
        LogUtils.d("PublicRepository", "调用创建订单API（回调版本，支持type参数）");

        CreateOrderRequest body = new CreateOrderRequest(payType, goodsId, deviceId, type);
        Call<BaseResponse<String>> call = apiService.createOrder(body);
        request(call, listener, 0);
    }

    /**
     * 创建订单 (回调版本) - 简化版，使用默认设备ID
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param listener 回调监听器
     */
    public void createOrder(int payType, long goodsId, OnResponseListener<String> listener) {
        LogUtils.d("PublicRepository", "调用创建订单API（使用默认设备ID）");
        // Fills in the device ID and passes to the four-argument listener form; the type variant
        // below does the same with the five-argument form.
        createOrder(payType, goodsId, getDeviceId(), listener);
    }

    /**
     * 创建订单（支持type参数） (回调版本) - 简化版，使用默认设备ID
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param type 类型
     * @param listener 回调监听器
     */
    public void createOrder(int payType, long goodsId, int type, OnResponseListener<String> listener) {
        LogUtils.d("PublicRepository", "调用创建订单API（使用默认设备ID，支持type参数）");
        createOrder(payType, goodsId, getDeviceId(), type, listener);
    }

    public Call<BaseResponse<Boolean>> redeemCode(String redeemCode) {
        LogUtils.d("PublicRepository", "=== 兑换码兑换会员 ===");
        LogUtils.d("PublicRepository", "兑换码: " + redeemCode);
        return apiService.redeemCode(redeemCode);
    }

    /**
     * 兑换码兑换会员 (回调版本)
     * @param redeemCode 兑换码
     * @param listener 回调监听器
     */
    public void redeemCode(String redeemCode, OnResponseListener<Boolean> listener) {
        // Starts at attempt 0 with at most 3 retries, so up to four requests in total. Delays of 1
        // s, 2 s and 3 s separate them, about 6 s of waiting before the last failure is reported.
        LogUtils.d("PublicRepository", "调用兑换码API（回调版本），兑换码: " + redeemCode);
        
        // 带重试机制的兑换码请求
        redeemCodeWithRetry(redeemCode, listener, 0, 3);
    }
    
    /**
     * 带重试机制的兑换码请求
     * @param redeemCode 兑换码
     * @param listener 回调监听器
     * @param currentRetry 当前重试次数
     * @param maxRetries 最大重试次数
     */
    private void redeemCodeWithRetry(String redeemCode, OnResponseListener<Boolean> listener, int currentRetry, int maxRetries) {
        LogUtils.d("PublicRepository", "兑换码API调用（重试次数: " + currentRetry + "/" + maxRetries + "），兑换码: " + redeemCode);
        
        // A new Call is created on every attempt because a Retrofit Call cannot be executed twice.
        Call<BaseResponse<Boolean>> call = apiService.redeemCode(redeemCode);
        request(call, new OnResponseListener<Boolean>() {
            @Override
            public void onSuccess(Boolean data) {
                LogUtils.d("PublicRepository", "兑换码API调用成功");
                listener.onSuccess(data);
            }

            // Only code 404 or a negative code is retried, and any other error is reported at
            // once. With 404 each time: attempt 0 fails, 0 < 3, wait 1000 ms; attempt 1 waits 2000
            // ms; attempt 2 waits 3000 ms. Attempt 3 then fails with 3 < 3 false, and the listener
            // gets the fixed retry message.
            @Override
            public void onError(int code, String message) {
                // 检查是否应该重试
                if (code == 404 || code < 0) {
                    // 404 或负数错误码可以重试
                    if (currentRetry < maxRetries) {
                        LogUtils.d("PublicRepository", "兑换码API调用失败（errorCode=" + code + "），" + (currentRetry + 1) + "秒后重试...");
                        
                        // The delay is scheduled on the main looper, so the next attempt starts
                        // from the main thread whichever thread delivered this error. Each retry
                        // builds its own Handler and captures its own counter, so attempts share
                        // no state.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                redeemCodeWithRetry(redeemCode, listener, currentRetry + 1, maxRetries);
                            }
                        }, 1000L * (currentRetry + 1)); // 递增延迟：1秒, 2秒, 3秒
                    } else {
                        LogUtils.e("PublicRepository", "兑换码API调用失败（errorCode=" + code + "），已达到最大重试次数或不可重试的错误");
                        // 404错误特殊处理：显示"兑换失败，请重试"
                        if (code == 404) {
                            // After retries run out, a 404 gets a fixed message, while a negative
                            // code keeps the message it arrived with.
                            listener.onError(code, "兑换失败，请重试");
                        } else {
                            listener.onError(code, message);
                        }
                    }
                } else {
                    // 其他错误不重试
                    LogUtils.e("PublicRepository", "兑换码API调用失败（errorCode=" + code + "），已达到最大重试次数或不可重试的错误");
                    listener.onError(code, message);
                }
            }
        }, 0);
    }

    public Call<BaseResponse<Boolean>> checkSensitiveWord(String text) {
        LogUtils.d("PublicRepository", "=== 敏感词检测 ===");
        LogUtils.d("PublicRepository", "检测文本: " + text);
        // The text is passed to the service as given, with no trimming or length check.
        return apiService.checkSensitiveWord(text);
    }

    /**
     * 敏感词检测 (回调版本)
     * @param text 检测文本
     * @param listener 回调监听器
     */
    public void checkSensitiveWord(String text, OnResponseListener<Boolean> listener) {
        LogUtils.d("PublicRepository", "调用敏感词检测API（回调版本），文本: " + text);
        
        Call<BaseResponse<Boolean>> call = apiService.checkSensitiveWord(text);
        // The Boolean result is forwarded as is; what true or false means is left to the caller.
        request(call, listener, 0);
    }

    /**
     * 新模板制作接口（文件上传）
     * @param moduleId 模板ID
     * @param type 制作类型
     * @param makeType 制作时文字类型
     * @param text 文字内容
     * @param imageUrl 本地图片路径
     * @param listener 回调监听器
     */
    public void newMakeModuleWithFile(long moduleId, int type, int makeType, String text,
                                    String imageUrl, OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        LogUtils.d("PublicRepository", "=== 新模板制作（文件上传）===");
        LogUtils.d("PublicRepository", "moduleId: " + moduleId);
        LogUtils.d("PublicRepository", "type: " + type);
        LogUtils.d("PublicRepository", "makeType: " + makeType);
        LogUtils.d("PublicRepository", "text: " + text);
        LogUtils.d("PublicRepository", "imagePath: " + imageUrl);

        // Resolves the file the same way as makeFileModule, but reports failure to the listener,
        // since this method returns nothing.
        File imageFile = createFileFromPath(imageUrl);
        if (imageFile != null && imageFile.exists()) {
            LogUtils.d("PublicRepository", "文件创建成功，准备上传");
            
            // 创建 MultipartBody.Part
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), imageFile);
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);

            // 调用新接口
            Call<BaseResponse<SzkjMakeModuleRespAPPVO>> call = apiService.newMakeModule(moduleId, type, makeType, RequestBody.create(text, MediaType.parse("text/plain")), imagePart);
            // moduleId, type and makeType go as plain values and text as a text/plain part,
            // alongside the image part named "file".
            request(call, listener, 0);
        } else {
            LogUtils.e("PublicRepository", "无法从路径创建文件: " + imageUrl);
            listener.onError(404, "无法创建文件上传请求");
        }
    }

    /**
     * 新模板制作接口（纯文字）
     * @param moduleId 模板ID
     * @param type 制作类型
     * @param makeType 制作时文字类型
     * @param text 文字内容
     * @param listener 回调监听器
     */
    public void newMakeModuleWithTextOnly(long moduleId, int type, int makeType, String text,
                                        OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        LogUtils.d("PublicRepository", "=== 新模板制作（纯文字）===");
        LogUtils.d("PublicRepository", "moduleId: " + moduleId);
        LogUtils.d("PublicRepository", "type: " + type);
        LogUtils.d("PublicRepository", "makeType: " + makeType);
        LogUtils.d("PublicRepository", "text: " + text);

        // 创建纯文本 RequestBody
        MediaType textType = MediaType.parse("text/plain");
        // Every field becomes a text/plain part via String.valueOf, so moduleId 42 becomes the
        // part body "42" and the text-only endpoint receives a form with no file part.
        RequestBody moduleIdBody = RequestBody.create(String.valueOf(moduleId), textType);
        RequestBody typeBody = RequestBody.create(String.valueOf(type), textType);
        RequestBody makeTypeBody = RequestBody.create(String.valueOf(makeType), textType);
        RequestBody textBody = RequestBody.create(text, textType);

        // 调用新接口
        Call<BaseResponse<SzkjMakeModuleRespAPPVO>> call = apiService.newMakeModuleTextOnly(moduleIdBody, typeBody, makeTypeBody, textBody);
        request(call, listener, 0);
    }

    /**
     * 信息上报
     * @param type 上报类型
     * @param param 参数（字符串）
     * @param listener 回调监听器
     */
    public void infoReport(int type, String param, OnResponseListener<Boolean> listener) {
        LogUtils.d("PublicRepository", "=== 信息上报 ===");
        LogUtils.d("PublicRepository", "类型: " + type);
        LogUtils.d("PublicRepository", "参数: " + param);
        
        // 手动构建 Map
        Map<String, Object> body = new HashMap<>();
        // type is always present, while param is added only when non-null and non-empty, so null
        // and "" both produce a body holding only type.
        body.put("type", type);
        if (param != null && !param.isEmpty()) {
            body.put("param", param);
        }
        
        Call<BaseResponse<Boolean>> call = apiService.infoReport(body);
        // Unlike the other methods, this enqueues directly instead of going through request, and
        // judges success from the body's code field itself.
        call.enqueue(new Callback<BaseResponse<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResponse<Boolean>> call, Response<BaseResponse<Boolean>> response) {
                // A successful HTTP status with a null body also falls into the else branch. With
                // status 200 none of the checks there match, so the listener gets 200 with the
                // generic failure message.
                if (response.isSuccessful() && response.body() != null) {
                    BaseResponse<Boolean> body = response.body();
                    int code = body.getCode();
                    String msg = body.getMsg();
                    LogUtils.d("PublicRepository", "infoReport 响应: code=" + code + ", msg=" + msg + ", data=" + body.getData());
                    
                    // Code 0 means success; the data field is only logged, and the listener always
                    // receives true.
                    if (code == 0) {
                        listener.onSuccess(true);
                    } else {
                        // 服务器返回了业务错误
                        String errorMsg = (msg != null && !msg.isEmpty()) ? msg : ("错误代码: " + code);
                        // The message passed on is prefixed with the code; for example, code 1001
                        // with an empty msg gives "CODE:1001:错误代码: 1001".
                        listener.onError(code, "CODE:" + code + ":" + errorMsg);
                    }
                } else {
                    // HTTP 错误
                    String errorMsg = "请求失败";
                    String rawBody = null;
                    try {
                        if (response.errorBody() != null) {
                            // string() reads and closes the error body, so it can be read only
                            // once; if reading fails, the exception message is logged in its
                            // place.
                            rawBody = response.errorBody().string();
                        }
                    } catch (Exception e) {
                        rawBody = "读取错误: " + e.getMessage();
                    }
                    
                    LogUtils.e("PublicRepository", "infoReport HTTP失败: httpCode=" + response.code() + ", rawBody=" + rawBody);
                    
                    // 如果是 502 错误，提供更友好的提示
                    if (response.code() == 502) {
                        // Checks run from most to least specific: 502 first, then any other 5xx,
                        // then 4xx. For example, 503 gets the server-error text and 404 the
                        // request-error text, while other statuses keep the generic message.
                        errorMsg = "服务器网关错误，请稍后重试";
                    } else if (response.code() >= 500) {
                        errorMsg = "服务器内部错误，请稍后重试";
                    } else if (response.code() >= 400) {
                        errorMsg = "请求错误，请检查网络连接";
                    }
                    
                    // The HTTP status itself is passed on as the error code.
                    listener.onError(response.code(), errorMsg);
                }
            }
            
            // Every transport failure is reported with code 404 whatever its cause; only the
            // message depends on the exception.
            @Override
            public void onFailure(Call<BaseResponse<Boolean>> call, Throwable t) {
                String errorMsg = "网络请求失败";
                
                // 处理特殊异常类型
                if (t instanceof SocketTimeoutException) {
                    // Timeouts, unknown hosts and refused connections are checked before the
                    // exception's own message, so these three always get fixed texts; any other
                    // failure uses its message, or the generic text when that is null.
                    errorMsg = "网络连接超时，请检查网络";
                } else if (t instanceof UnknownHostException) {
                    errorMsg = "无法连接到服务器，请检查网络";
                } else if (t instanceof ConnectException) {
                    errorMsg = "连接服务器失败，请稍后重试";
                } else if (t.getMessage() != null) {
                    errorMsg = t.getMessage();
                }
                
                LogUtils.e("PublicRepository", "infoReport 请求异常: " + errorMsg);
                listener.onError(404, errorMsg);
            }
        });
    }
}
