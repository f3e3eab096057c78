/*
 * Wraps the app's remote API for login, user images, templates, favorites, phone binding, template
 * making, payment popups, orders, redeem codes and info reports. Most endpoints come in two forms:
 * one returns the raw Retrofit Call for the caller to execute, and one hands that Call to the
 * inherited request or requestWithObjectResponse helper together with an OnResponseListener.
 * Convenience overloads build the request object from plain arguments, or fill in the device ID
 * from DeviceUtils, and then delegate to the fuller overload. File-based template making turns a
 * local path into a multipart upload, and a missing file is reported as error 404 instead of being
 * sent. Redeem codes are retried with growing delays on the main looper, info reports bypass the
 * shared helpers to judge the response code themselves, and goods queries read from the
 * PayPopManager singleton without a network call.
 */
package com.zalberio.nfghddfg.vest.weibao.repository;

import com.blankj.utilcode.util.DeviceUtils;
import com.zalberio.nfghddfg.vest.weibao.base.BaseRepository;
import com.zalberio.nfghddfg.vest.weibao.base.BaseResponse;
import com.zalberio.nfghddfg.vest.weibao.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.vest.weibao.model.AppLoginReqVO;
import com.zalberio.nfghddfg.vest.weibao.model.CreateOrderRequest;
import com.zalberio.nfghddfg.vest.weibao.model.MakeModuleRequest;
import com.zalberio.nfghddfg.vest.weibao.model.MakeModuleWithImgIdsRequest;
import com.zalberio.nfghddfg.vest.weibao.model.ModuleListReqVO;
import com.zalberio.nfghddfg.vest.weibao.model.PayPopGoodsVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjMakeModuleRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserOpusRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.UserImgReqVO;
import com.zalberio.nfghddfg.vest.weibao.model.UserTelRequest;
import com.zalberio.nfghddfg.vest.weibao.utils.FavoriteManager;
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils;
import com.zalberio.nfghddfg.vest.weibao.utils.PayPopManager;
import com.zalberio.nfghddfg.vest.weibao.utils.UserImgManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;

/**
 * 公共API接口仓库
 */
public class PublicRepository extends BaseRepository {
    
    /**
     * 检查登录状态
     */
    public Call<BaseResponse<SzkjUserRespAPPVO>> checkLogin(Map<String, String> headers) {
        // Returns the same user-info Call as getUserInfo(), unexecuted, so the caller must enqueue
        // or execute it and read the result itself.
        return apiService.getUserInfo();
    }
    
    /**
     * 检查登录状态（回调版本）
     */
    public void checkLogin(Map<String, String> headers, OnResponseListener<SzkjUserRespAPPVO> listener) {
        // Sends the same request as getUserInfo(listener), so the listener receives the full user
        // payload on success.
        request(apiService.getUserInfo(), listener, 0);
    }
    
    /**
     * 检查登录状态（带回调）
     */
    public void checkLogin(Map<String, String> headers, TokenValidationCallback callback) {
        // Reduces the user-info request to a yes/no answer: the user payload, the error code and
        // the error message are all dropped, so a caller of this form can't tell a network failure
        // from a rejected session.
        request(apiService.getUserInfo(), new OnResponseListener<SzkjUserRespAPPVO>() {
            @Override
            public void onSuccess(SzkjUserRespAPPVO result) {
                // Any success counts as valid, whatever the payload holds.
                callback.onResult(true);
            }
            
            @Override
            public void onError(int errorCode, String errorMessage) {
                // Every error path reaches this point and maps to false.
                callback.onResult(false);
            }
        }, 0);
    }
    
    /**
     * Token验证回调接口
     */
    public interface TokenValidationCallback {
        /**
         * The interface has a single abstract method, so callers can pass it as a lambda.
         */
        void onResult(boolean isValid);
    }
    
    /**
     * 用户登录
     * @param requestVO 登录请求参数
     */
    public Call<BaseResponse<AppAuthLoginRespVO>> login(AppLoginReqVO requestVO) {
        // Returns the login Call without executing it; the caller must run it and handle the
        // tokens in the response.
        return apiService.login(requestVO);
    }
    
    /**
     * 用户登录（回调版本）
     * @param requestVO 登录请求参数
     * @param listener 回调监听器
     */
    public void login(AppLoginReqVO requestVO, OnResponseListener<AppAuthLoginRespVO> listener) {
        // Both listener-based login overloads end here, so a change to how login responses are
        // delivered belongs in this method.
        request(apiService.login(requestVO), listener, 0);
    }
    
    /**
     * 使用设备ID登录（回调版本）
     * @param listener 回调监听器
     */
    public void login(OnResponseListener<AppAuthLoginRespVO> listener) {
        // Builds the login request from the first argument 0 and the device ID, so no user-entered
        // credentials are needed; the device ID is read again on each call.
        AppLoginReqVO requestVO = new AppLoginReqVO(0, getDeviceId());
        login(requestVO, listener);
    }
    
    /**
     * 获取有效的设备ID
     */
    private String getDeviceId() {
        // The value logged comes from a separate getUniqueDeviceId() call, not the one whose
        // result is returned below.
        LogUtils.d("UUID:" + DeviceUtils.getUniqueDeviceId());
        // login(listener), getPayPopList(listener) and both createOrder overloads that take no
        // device ID all get their ID from here.
        return DeviceUtils.getUniqueDeviceId();
    }
    
    /**
     * 获取用户信息
     */
    public Call<BaseResponse<SzkjUserRespAPPVO>> getUserInfo() {
        return apiService.getUserInfo();
    }
    
    /**
     * 获取用户信息（回调版本）
     */
    public void getUserInfo(OnResponseListener<SzkjUserRespAPPVO> listener) {
        // The listener receives the user payload from the same endpoint that both checkLogin
        // callback forms use.
        request(apiService.getUserInfo(), listener, 0);
    }
    
    /**
     * 获取用户图片列表
     */
    public Call<BaseResponse<List<SzkjUserImgRespAPPVO>>> getUserImgList() {
        return apiService.getUserImgList();
    }
    
    /**
     * 获取用户图片列表（回调版本）
     */
    public void getUserImgList(OnResponseListener<List<SzkjUserImgRespAPPVO>> listener) {
        // The same endpoint also backs both getFaceLibraryList forms, so they return identical
        // data.
        request(apiService.getUserImgList(), listener, 0);
    }
    
    /**
     * 获取用户模板列表
     */
    public Call<BaseResponse<List<SzkjModuleRespAPPVO>>> getUserModuleList(int pageNo, int pageSize) {
        // pageNo and pageSize pass through unchecked; any limits on them are enforced by the
        // server, not here.
        return apiService.getUserModuleList(pageNo, pageSize);
    }
    
    /**
     * 获取用户模板列表（回调版本）
     */
    public void getUserModuleList(int pageNo, int pageSize, OnResponseListener<List<SzkjModuleRespAPPVO>> listener) {
        request(apiService.getUserModuleList(pageNo, pageSize), listener, 0);
    }
    
    /**
     * 获取模板文件分类信息列表（回调版本）
     */
    public void getTabList(OnResponseListener<List<SzkjModuleCategoryRespAPPVO>> listener) {
        // Takes no filter, unlike getCategoryList, which asks for the entries under one category
        // ID.
        request(apiService.getTabList(), listener, 0);
    }
    
    /**
     * 获取子分类
     * @param categoryId 父分类ID
     */
    public void getCategoryList(long categoryId, OnResponseListener<List<SzkjModuleCategoryRespAPPVO>> listener) {
        request(apiService.getCategoryList(categoryId), listener, 0);
    }
    
    /**
     * 查找模板列表
     * @param requestBody 查询条件
     */
    public Call<BaseResponse<List<SzkjModuleRespAPPVO>>> getModuleList(ModuleListReqVO requestBody) {
        // Takes a ready-made ModuleListReqVO; both callback overloads below send the same
        // endpoint.
        return apiService.getModuleList(requestBody);
    }
    
    /**
     * 查找模板列表（回调版本）
     * @param requestBody 查询条件
     * @param listener 回调监听器
     */
    public void getModuleList(ModuleListReqVO requestBody, OnResponseListener<List<SzkjModuleRespAPPVO>> listener) {
        request(apiService.getModuleList(requestBody), listener, 0);
    }
    
    /**
     * 查找模板列表（便捷方法）
     * @param pageNo 页码
     * @param pageSize 每页条数
     * @param tabId 标签分类ID
     * @param categoryId 分类ID
     * @param listener 回调监听器
     */
    public void getModuleList(int pageNo, int pageSize, long tabId, long categoryId, 
                             OnResponseListener<List<SzkjModuleRespAPPVO>> listener) {
        // Packs the four filters in the constructor's order pageNo, pageSize, tabId, categoryId;
        // tabId and categoryId are both long, so swapping them still compiles and silently queries
        // the wrong filter.
        ModuleListReqVO requestBody = new ModuleListReqVO(pageNo, pageSize, tabId, categoryId);
        getModuleList(requestBody, listener);
    }
    
    /**
     * 用户点赞收藏/取消点赞收藏
     * @param moduleId 模板ID
     * @param type 操作类型：1-点赞收藏，2-取消点赞收藏
     */
    public Call<BaseResponse<Integer>> toggleFavorite(long moduleId, int type) {
        // type is passed through as given; addFavorite and removeFavorite supply the two constants
        // from FavoriteManager.FavoriteType so callers don't hardcode the numbers.
        return apiService.toggleFavorite(moduleId, type);
    }
    
    /**
     * 用户点赞收藏/取消点赞收藏（回调版本）
     * @param moduleId 模板ID
     * @param type 操作类型：1-点赞收藏，2-取消点赞收藏
     * @param listener 回调监听器
     */
    public void toggleFavorite(long moduleId, int type, OnResponseListener<Integer> listener) {
        request(apiService.toggleFavorite(moduleId, type), listener, 0);
    }
    
    /**
     * 点赞收藏模板（便捷方法）
     * @param moduleId 模板ID
     * @param listener 回调监听器
     */
    public void addFavorite(long moduleId, OnResponseListener<Integer> listener) {
        // Delegates with the ADD constant to the listener-based toggleFavorite.
        toggleFavorite(moduleId, FavoriteManager.FavoriteType.ADD, listener);
    }
    
    /**
     * 取消点赞收藏模板（便捷方法）
     * @param moduleId 模板ID
     * @param listener 回调监听器
     */
    public void removeFavorite(long moduleId, OnResponseListener<Integer> listener) {
        // Delegates with the REMOVE constant; same endpoint and listener type as addFavorite.
        toggleFavorite(moduleId, FavoriteManager.FavoriteType.REMOVE, listener);
    }
    
    /**
     * 用户登出
     */
    public Call<BaseResponse<Boolean>> logout() {
        return apiService.logout();
    }
    
    /**
     * 用户登出（回调版本）
     * @param listener 回调监听器
     */
    public void logout(OnResponseListener<Boolean> listener) {
        // Only the logout request is issued; this class holds no session state to clear.
        request(apiService.logout(), listener, 0);
    }
    
    /**
     * 操作用户图片（新增、删除、修改）
     * @param requestBody 图片操作请求参数
     */
    public Call<BaseResponse<Boolean>> operateUserImg(UserImgReqVO requestBody) {
        // The Call form uses apiService.operateUserImg, while every callback form in this class
        // goes through operateUserImgWithObject and requestWithObjectResponse, so the two paths
        // use a different API method and helper.
        return apiService.operateUserImg(requestBody);
    }
    
    /**
     * 操作用户图片（回调版本）
     * @param requestBody 图片操作请求参数
     * @param listener 回调监听器
     */
    public void operateUserImg(UserImgReqVO requestBody, OnResponseListener<Boolean> listener) {
        // Takes the same route as addUserImg, deleteUserImg and updateUserImg, which only differ
        // in how they build the request body.
        requestWithObjectResponse(apiService.operateUserImgWithObject(requestBody), listener, 0);
    }
    
    /**
     * 添加用户图片
     * @param name 图片名称
     * @param imgUrl 图片URL
     * @param listener 回调监听器
     */
    public void addUserImg(String name, String imgUrl, OnResponseListener<Boolean> listener) {
        // 操作类型 1：新增
        UserImgReqVO requestBody = new UserImgReqVO(
            UserImgManager.OperationType.ADD, name, imgUrl);
        // An add sends only the operation type, name and URL; no image ID goes into this
        // constructor.
        requestWithObjectResponse(apiService.operateUserImgWithObject(requestBody), listener, 0);
    }
    
    /**
     * 删除用户图片
     * @param imgId 图片ID
     * @param listener 回调监听器
     */
    public void deleteUserImg(Long imgId, OnResponseListener<Boolean> listener) {
        // 操作类型 2：删除
        UserImgReqVO requestBody = new UserImgReqVO(UserImgManager.OperationType.DELETE, imgId);
        // A delete sends only the operation type and the image ID.
        requestWithObjectResponse(apiService.operateUserImgWithObject(requestBody), listener, 0);
    }
    
    /**
     * 修改用户图片
     * @param imgId 图片ID
     * @param name 图片名称
     * @param imageUrl 图片URL
     * @param listener 回调监听器
     */
    public void updateUserImg(Long imgId, String name, String imageUrl, OnResponseListener<Boolean> listener) {
        // 操作类型 3：修改
        UserImgReqVO requestBody = new UserImgReqVO(
            UserImgManager.OperationType.UPDATE, imgId, name, imageUrl);
        // An update sends the ID plus the new name and URL, in the constructor order type, ID,
        // name, URL.
        requestWithObjectResponse(apiService.operateUserImgWithObject(requestBody), listener, 0);
    }
    
    /**
     * 手机号操作（发送验证码、绑定）
     * @param requestBody 手机号操作请求参数
     */
    public Call<BaseResponse<Object>> userTel(UserTelRequest requestBody) {
        // The payload is typed as Object; callers of this form must interpret the body themselves.
        return apiService.userTel(requestBody);
    }
    
    /**
     * 手机号操作（回调版本）
     * @param requestBody 手机号操作请求参数
     * @param listener 回调监听器
     */
    public void userTel(UserTelRequest requestBody, OnResponseListener<Boolean> listener) {
        // Wraps the listener so that any successful response reports true, discarding whatever
        // object the helper produced; errors pass through with their code and message unchanged.
        requestWithObjectResponse(apiService.userTel(requestBody), new OnResponseListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                listener.onSuccess(true); // 成功时返回true
            }
            
            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onError(errorCode, errorMessage);
            }
        }, 0);
    }
    
    /**
     * 发送手机验证码
     * @param phoneNumber 手机号
     * @param listener 回调监听器
     */
    public void sendVerificationCode(String phoneNumber, OnResponseListener<Boolean> listener) {
        // 操作类型 1：发送验证码
        UserTelRequest requestBody = new UserTelRequest(1, phoneNumber);
        // Operation 1 with only the phone number asks for a code; bindPhoneNumber later sends
        // operation 2 together with that code.
        userTel(requestBody, listener);
    }
    
    /**
     * 绑定手机号
     * @param phoneNumber 手机号
     * @param code 验证码
     * @param listener 回调监听器
     */
    public void bindPhoneNumber(String phoneNumber, String code, OnResponseListener<Boolean> listener) {
        // 操作类型 2：绑定
        UserTelRequest requestBody = new UserTelRequest(2, phoneNumber, code);
        // Operation 2 needs the code from an earlier sendVerificationCode; both go through
        // userTel, so success always arrives as true.
        userTel(requestBody, listener);
    }
    
    /**
     * 获取模板详情
     * @param id 模板ID
     * @param listener 回调监听器
     */
    public void getModuleInfo(long id, OnResponseListener<SzkjModuleRespAPPVO> listener) {
        // Fetches one template by ID; the result type is the same as the items returned by
        // getModuleList.
        request(apiService.getModuleInfo(id), listener, 0);
    }
    
    /**
     * 获取banner列表
     * @param tabId 标签ID
     */
    public Call<BaseResponse<List<SzkjModuleBannerRespAPPVO>>> getBannerList(long tabId) {
        LogUtils.d("PublicRepository", "=== 获取banner列表 ===");
        LogUtils.d("PublicRepository", "tabId: " + tabId);
        LogUtils.d("PublicRepository", "注意：areaCode会通过HttpHeadersManager自动添加到请求头中");
        // Only tabId is passed to the API method here.
        return apiService.getBannerList(tabId);
    }
    
    /**
     * 获取banner列表（回调版本）
     * @param tabId 标签ID
     * @param listener 回调监听器
     */
    public void getBannerList(long tabId, OnResponseListener<List<SzkjModuleBannerRespAPPVO>> listener) {
        LogUtils.d("PublicRepository", "调用获取banner列表API（回调版本）");
        LogUtils.d("PublicRepository", "tabId: " + tabId);
        request(apiService.getBannerList(tabId), listener, 0);
    }
    
    /**
     * 制作模板API接口（单图上传）
     * @param id 模板详情ID
     * @param faceId 图片ID
     * @param content 配文
     */
    public Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeModule(long id, int faceId, String content) {
        // Wraps the three values in a MakeModuleRequest body; faceId is an int here, while the
        // image-ID methods below take Long IDs.
        MakeModuleRequest requestBody = new MakeModuleRequest(id, faceId, content);
        return apiService.makeModule(requestBody);
    }
    
    /**
     * 制作模板（回调版本，单图上传）
     * @param id 模板详情ID
     * @param faceId 图片ID
     * @param content 配文
     * @param listener 回调监听器
     */
    public void makeModule(long id, int faceId, String content, OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        MakeModuleRequest requestBody = new MakeModuleRequest(id, faceId, content);
        // Builds the same body as the Call form and runs it through the inherited helper.
        request(apiService.makeModule(requestBody), listener, 0);
    }
    
    /**
     * 使用人脸ID数组制作模板
     * @param id 模板详情ID
     * @param type 业务类型：1-视频换脸，2-图片换脸
     * @param imgIds 人脸ID数组
     */
    public void makeModuleWithImgIds(long id, int type, List<Long> imgIds,
                                   OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        // Mind the argument order: the constructor takes id, imgIds, type, while this method's
        // signature has id, type, imgIds.
        MakeModuleWithImgIdsRequest requestBody = new MakeModuleWithImgIdsRequest(id, imgIds, type);
        
        LogUtils.d("PublicRepository", "=== 使用人脸ID数组制作模板 ===");
        LogUtils.d("PublicRepository", "模块ID: " + id);
        LogUtils.d("PublicRepository", "类型: " + type);
        // imgIds.toString() runs before the request is handed to the helper, so a null list throws
        // NullPointerException here and nothing is sent.
        LogUtils.d("PublicRepository", "人脸ID数组: " + imgIds.toString());
        
        request(apiService.makeModuleWithImgIds(requestBody), listener, 0);
    }
    
    /**
     * 查询模板制作结果
     * @param requestId 制作ID
     */
    public void queryMakeModule(String requestId, OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        LogUtils.d("PublicRepository", "=== 查询模板制作结果 ===");
        LogUtils.d("PublicRepository", "请求ID: " + requestId);
        
        // Each call asks once for the state of a making job by its request ID; repeating the query
        // until the job is done is left to the caller.
        request(apiService.queryMakeModule(requestId), listener, 0);
    }
    
    /**
     * 文件上传制作模板（Call版本，支持本地图片路径）
     * @param id 模板ID
     * @param type 业务类型
     * @param text 文案内容
     * @param imgPath 本地图片路径
     */
    public Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeFileModule(long id, int type, String text, String imgPath) {
        LogUtils.d("PublicRepository", "=== 开始文件上传制作 ===");
        LogUtils.d("PublicRepository", "接收到的参数:");
        LogUtils.d("PublicRepository", "  moduleId: " + id);
        LogUtils.d("PublicRepository", "  type: " + type);
        // The text is quoted in the log so an empty or blank caption is still visible.
        LogUtils.d("PublicRepository", "  text: '" + text + "'");
        LogUtils.d("PublicRepository", "  imageUrl: " + imgPath);
        LogUtils.d("PublicRepository", "=== 参数接收完成 ===");
        
        // 从本地文件路径创建File对象
        File imageFile = createFileFromPath(imgPath);
        // createFileFromPath already returns null for a missing file. exists() is checked again so
        // that a null return and a file removed in between both end in the else branch.
        if (imageFile != null && imageFile.exists()) {
            LogUtils.d("PublicRepository", "文件创建成功，准备上传");
            LogUtils.d("PublicRepository", "文件名: " + imageFile.getName());
            LogUtils.d("PublicRepository", "文件大小: " + imageFile.length() + " bytes");
            
            // 创建RequestBody
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), imageFile);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);
            
            LogUtils.d("PublicRepository", "MultipartBody.Part 创建成功");
            LogUtils.d("PublicRepository", "=== 文件上传制作准备完成 ===");
            
            // 直接返回API调用的Call对象
            LogUtils.d("PublicRepository", "调用API接口，发送参数:");
            LogUtils.d("PublicRepository", "  @Part(\"moduleId\"): " + id);
            LogUtils.d("PublicRepository", "  @Part(\"type\"): " + type);
            LogUtils.d("PublicRepository", "  @Part(\"text\"): '" + text + "'");
            LogUtils.d("PublicRepository", "  @Part MultipartBody.Part file: " + imageFile.getName());
            
            // moduleId and type go to the API method as plain numbers, while text is wrapped as a
            // text/plain RequestBody.
            return apiService.makeFileModule(id, type, RequestBody.create(text, MediaType.parse("text/plain")), filePart);
        } else {
            LogUtils.e("PublicRepository", "无法从路径创建文件: " + imgPath);
            // Returning null instead of a Call is the signal the callback overload checks, so
            // direct callers of this form must test for null before enqueueing.
            return null;
        }
    }
    
    /**
     * 文件上传制作模板（回调版本，支持本地图片路径）
     * @param id 模板ID
     * @param type 业务类型
     * @param text 文案内容
     * @param imgPath 本地图片路径
     * @param listener 回调监听器
     */
    public void makeFileModule(long id, int type, String text, String imgPath, OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        LogUtils.d("PublicRepository", "调用文件上传制作API（回调版本）");
        
        // 获取Call版本的API调用
        Call<BaseResponse<SzkjMakeModuleRespAPPVO>> call = makeFileModule(id, type, text, imgPath);
        // A null Call means the image file was not found at the path, so no request is sent.
        if (call != null) {
            LogUtils.d("PublicRepository", "API调用创建成功，开始请求");
            // 使用BaseRepository的request方法包装回调
            request(call, listener, 0);
        } else {
            LogUtils.e("PublicRepository", "API调用创建失败");
            // A missing local file is reported with code 404 and a fixed message, the same pair
            // newMakeModuleWithFile uses.
            listener.onError(404, "无法创建文件上传请求");
        }
    }
    
    /**
     * 从本地路径创建文件
     * @param imgPath 本地图片路径
     * @return 创建的文件
     */
    private java.io.File createFileFromPath(String imgPath) {
        // Never throws: a missing file and any exception both come back as null. For example, a
        // null path makes the File constructor throw NullPointerException, which the catch below
        // turns into null.
        try {
            LogUtils.d("PublicRepository", "从本地路径创建文件: " + imgPath);
            
            // 直接使用本地文件路径
            java.io.File file = new java.io.File(imgPath);
            // Only existence is checked, so a directory or an unreadable file at the path still
            // comes back non-null.
            if (file.exists()) {
                LogUtils.d("PublicRepository", "文件存在，大小: " + file.length() + " bytes");
                return file;
            } else {
                LogUtils.e("PublicRepository", "文件不存在: " + imgPath);
                return null;
            }
            
        } catch (Exception e) {
            LogUtils.e("PublicRepository", "创建文件失败", e);
            return null;
        }
    }
    
    /**
     * 获取人脸库列表
     * @return Call对象，用于获取人脸库列表
     */
    public Call<BaseResponse<List<SzkjUserImgRespAPPVO>>> getFaceLibraryList() {
        // Returns the same Call as getUserImgList(); the face library and the user's image list
        // are one endpoint.
        return apiService.getUserImgList();
    }
    
    /**
     * 获取人脸库列表（回调版本）
     * @param listener 回调监听器
     */
    public void getFaceLibraryList(OnResponseListener<List<SzkjUserImgRespAPPVO>> listener) {
        // Same request and listener type as getUserImgList(listener).
        request(apiService.getUserImgList(), listener, 0);
    }
    
    /**
     * 获取用户作品集列表
     * @param pageNo 页码
     * @param pageSize 每页条数
     */
    public Call<BaseResponse<List<SzkjUserOpusRespAPPVO>>> getUserOpusList(int pageNo, int pageSize) {
        LogUtils.d("PublicRepository", "=== 获取用户作品集列表 ===");
        LogUtils.d("PublicRepository", "页码: " + pageNo);
        LogUtils.d("PublicRepository", "每页条数: " + pageSize);
        
        return apiService.getUserOpusList(pageNo, pageSize);
    }
    
    /**
     * 获取用户作品集列表（回调版本）
     * @param pageNo 页码
     * @param pageSize 每页条数
     * @param listener 回调监听器
     */
    public void getUserOpusList(int pageNo, int pageSize, OnResponseListener<List<SzkjUserOpusRespAPPVO>> listener) {
        LogUtils.d("PublicRepository", "调用获取用户作品集列表API（回调版本）");
        request(apiService.getUserOpusList(pageNo, pageSize), listener, 0);
    }
    
    /**
     * 获取付费弹窗列表
     * @param popId 渠道ID
     * @param deviceId 设备ID
     */
    public Call<BaseResponse<SzkjGoodsPayPopRespMapVO>> getPayPopList(Integer popId, String deviceId) {
        LogUtils.d("PublicRepository", "=== 获取付费弹窗列表 ===");
        LogUtils.d("PublicRepository", "渠道ID: " + popId);
        LogUtils.d("PublicRepository", "设备ID: " + deviceId);
        
        // popId and deviceId are passed to the API unchanged.
        return apiService.getPayPopList(popId, deviceId);
    }
    
    /**
     * 获取付费弹窗列表（回调版本）
     * @param popId 渠道ID
     * @param deviceId 设备ID
     * @param listener 回调监听器
     */
    public void getPayPopList(Integer popId, String deviceId, OnResponseListener<SzkjGoodsPayPopRespMapVO> listener) {
        LogUtils.d("PublicRepository", "调用获取付费弹窗列表API（回调版本）");
        LogUtils.d("PublicRepository", "请求参数 - channelId: " + popId + ", distinctId: " + deviceId);
        LogUtils.d("PublicRepository", "请求URL: /app-api/product/szkjApp/category/payPopList");
        
        // 包装回调，输出响应日志
        request(apiService.getPayPopList(popId, deviceId), new OnResponseListener<SzkjGoodsPayPopRespMapVO>() {
            @Override
            public void onSuccess(SzkjGoodsPayPopRespMapVO result) {
                LogUtils.d("PublicRepository", "=== payPopList API 响应成功 ===");
                LogUtils.d("PublicRepository", "响应数据: " + (result != null ? "非空" : "空"));
                // The whole dump is skipped when the result or its config list is null, but the
                // listener below is still called with the result as it is.
                if (result != null && result.getList() != null) {
                    LogUtils.d("PublicRepository", "配置数量: " + result.getList().size());
                    for (int i = 0; i < result.getList().size(); i++) {
                        SzkjGoodsPayPopRespVO config = result.getList().get(i);
                        LogUtils.d("PublicRepository", "配置" + i + " - 名称: " + config.getName() + 
                                ", 类型: " + config.getType() + ", ID: " + config.getId());
                        // 存在挽留弹窗字段时打印
                        if (config.getRetentionId() > 0 || config.getRetentionType() > 0
                                || (config.getRetentionName() != null && !config.getRetentionName().isEmpty())
                                || (config.getRetentionUrl() != null && !config.getRetentionUrl().isEmpty())) {
                            // Printed only when at least one retention field is set: an ID or type
                            // above zero, or a non-empty name or URL.
                            LogUtils.d("PublicRepository", "=== [挽留弹窗] retentionId: " + config.getRetentionId()
                                    + ", retentionType: " + config.getRetentionType()
                                    + ", retentionName: " + config.getRetentionName()
                                    + ", retentionUrl: " + config.getRetentionUrl());
                        }
                        
                        // 打印每个配置中的商品信息
                        if (config.getList() != null) {
                            // A config whose goods list is null skips this loop and logs only its
                            // summary line above.
                            for (int j = 0; j < config.getList().size(); j++) {
                                PayPopGoodsVO goods = config.getList().get(j);
                                LogUtils.d("PublicRepository", "  商品" + j + " - ID: " + goods.getId() + 
                                        ", 名称: " + goods.getName());
                                
                                // 如果是ID=131的商品，打印详细信息
                                if (goods.getId() == 131) {
                                    // The full field dump runs only for the goods item whose ID
                                    // equals 131; every other item gets just the one-line summary
                                    // above.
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
                // The result is forwarded untouched after logging, so this wrapper adds logs and
                // never changes what the caller receives.
                listener.onSuccess(result);
            }
            
            @Override
            public void onError(int errorCode, String errorMessage) {
                LogUtils.e("PublicRepository", "=== payPopList API 响应失败 ===");
                LogUtils.e("PublicRepository", "错误信息: " + errorMessage);
                // Errors reach the caller with their original code and message.
                listener.onError(errorCode, errorMessage);
            }
        }, 0);
    }
    
    /**
     * 获取付费弹窗列表（回调版本，使用默认参数）
     * @param listener 回调监听器
     */
    public void getPayPopList(OnResponseListener<SzkjGoodsPayPopRespMapVO> listener) {
        // Uses popId 0 and the device ID from getDeviceId(), then delegates to the logging
        // callback overload.
        LogUtils.d("PublicRepository", "调用获取付费弹窗列表API（简化版本）");
        // 使用默认参数：渠道ID为0，设备ID从DeviceUtils获取
        getPayPopList(0, getDeviceId(), listener);
    }
    
    /**
     * 检查应用版本更新
     * @return Call对象，用于检查应用版本更新
     */
    public Call<BaseResponse<SzkjAppRenewRespVO>> checkAppUpdate() {
        LogUtils.d("PublicRepository", "=== 检查应用版本更新 ===");
        return apiService.checkAppUpdate();
    }
    
    /**
     * 检查应用版本更新（回调版本）
     * @param listener 回调监听器
     */
    public void checkAppUpdate(OnResponseListener<SzkjAppRenewRespVO> listener) {
        LogUtils.d("PublicRepository", "调用应用版本更新检查API（回调版本）");
        request(apiService.checkAppUpdate(), listener, 0);
    }
    
    /**
     * 获取商品信息列表
     * @return 商品列表
     */
    public List<PayPopGoodsVO> getGoodsList() {
        LogUtils.d("PublicRepository", "=== 获取商品信息列表 ===");
        // Goods come from the PayPopManager singleton, not the network; this method and the four
        // below return whatever that manager holds at the time of the call.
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
        // What is returned for an unknown goodsId is decided by PayPopManager.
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
     * 获取商品总数
     * @return 商品总数
     */
    public int getGoodsCount() {
        LogUtils.d("PublicRepository", "=== 获取商品数量 ===");
        int count = PayPopManager.getInstance().getGoodsCount();
        LogUtils.d("PublicRepository", "商品总数: " + count);
        return count;
    }
    
    /**
     * 创建订单
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param deviceId 设备ID
     * @return Call对象，用于创建订单
     */
    public Call<BaseResponse<String>> createOrder(int payType, long goodsId, String deviceId) {
        // Logs the inputs only; the three-argument form below sends no type field.
        LogUtils.d("PublicRepository", "=== 创建订单 ===");
        LogUtils.d("PublicRepository", "支付类型: " + payType);
        LogUtils.d("PublicRepository", "商品ID: " + goodsId);
        LogUtils.d("PublicRepository", "设备ID: " + deviceId);
        
        // 构建请求体
        CreateOrderRequest request = new CreateOrderRequest(payType, goodsId, deviceId);
        // The three-argument CreateOrderRequest leaves type out; the overload below adds it as a
        // fourth field and sends the same endpoint.
        return apiService.createOrder(request);
    }
    
    /**
     * 创建订单（带type参数）
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param deviceId 设备ID
     * @param type 类型
     * @return Call对象，用于创建订单
     */
    public Call<BaseResponse<String>> createOrder(int payType, long goodsId, String deviceId, int type) {
        LogUtils.d("PublicRepository", "=== 创建订单（支持type参数） ===");
        LogUtils.d("PublicRepository", "支付类型: " + payType);
        LogUtils.d("PublicRepository", "商品ID: " + goodsId);
        LogUtils.d("PublicRepository", "设备ID: " + deviceId);
        LogUtils.d("PublicRepository", "类型: " + type);
        
        // 构建请求体
        CreateOrderRequest request = new CreateOrderRequest(payType, goodsId, deviceId, type);
        return apiService.createOrder(request);
    }
    
    /**
     * 创建订单（回调版本）
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param deviceId 设备ID
     * @param listener 回调监听器
     */
    public void createOrder(int payType, long goodsId, String deviceId, OnResponseListener<String> listener) {
        LogUtils.d("PublicRepository", "调用创建订单API（回调版本）");
        CreateOrderRequest request = new CreateOrderRequest(payType, goodsId, deviceId);
        // Builds the same three-field body as the Call form and runs it through the helper.
        request(apiService.createOrder(request), listener, 0);
    }
    
    /**
     * 创建订单（带type参数，回调版本）
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param deviceId 设备ID
     * @param type 类型
     * @param listener 回调监听器
     */
    public void createOrder(int payType, long goodsId, String deviceId, int type, OnResponseListener<String> listener) {
        LogUtils.d("PublicRepository", "调用创建订单API（回调版本，支持type参数）");
        CreateOrderRequest request = new CreateOrderRequest(payType, goodsId, deviceId, type);
        request(apiService.createOrder(request), listener, 0);
    }
    
    /**
     * 创建订单（使用默认设备ID，回调版本）
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param listener 回调监听器
     */
    public void createOrder(int payType, long goodsId, OnResponseListener<String> listener) {
        LogUtils.d("PublicRepository", "调用创建订单API（使用默认设备ID）");
        // Fills in the device ID and delegates to the four-argument callback overload, so this
        // path never sends a type.
        createOrder(payType, goodsId, getDeviceId(), listener);
    }
    
    /**
     * 兑换会员接口
     * @param code 激活码
     * @return Call对象，用于兑换会员
     */
    public Call<BaseResponse<Boolean>> redeemCode(String code) {
        LogUtils.d("PublicRepository", "=== 兑换码兑换会员 ===");
        LogUtils.d("PublicRepository", "兑换码: " + code);
        // The Call form makes a single attempt; only the callback form retries.
        return apiService.redeemCode(code);
    }
    
    /**
     * 兑换会员接口（回调版本）
     * @param code 兑换码
     * @param listener 回调监听器
     */
    public void redeemCode(String code, OnResponseListener<Boolean> listener) {
        // Starts at attempt 0 with a limit of 3 retries, so at most four requests are sent in
        // total.
        LogUtils.d("PublicRepository", "调用兑换码API（回调版本），兑换码: " + code);
        
        // 实现重试机制，最多重试3次
        redeemCodeWithRetry(code, listener, 0, 3);
    }
    
    /**
     * 带重试机制的兑换码API调用
     * @param code 兑换码
     * @param listener 回调监听器
     * @param retryCount 当前重试次数
     * @param maxRetries 最大重试次数
     */
    private void redeemCodeWithRetry(String code, OnResponseListener<Boolean> listener, int retryCount, int maxRetries) {
        LogUtils.d("PublicRepository", "兑换码API调用（重试次数: " + retryCount + "/" + maxRetries + "），兑换码: " + code);
        
        // Each attempt builds a fresh Call, since a Retrofit Call can be executed only once.
        request(apiService.redeemCode(code), new OnResponseListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                LogUtils.d("PublicRepository", "兑换码API调用成功");
                // Success on any attempt goes straight to the caller's listener; failures of
                // earlier attempts are never reported.
                listener.onSuccess(result);
            }
            
            @Override
            public void onError(int errorCode, String errorMessage) {
                // errorCode 为 404 或负数时可重试
                if ((errorCode == 404 || errorCode < 0) && retryCount < maxRetries) {
                    // Only codes 404 and below zero are retried, and only while retryCount is
                    // below maxRetries; any other code fails at once.
                    LogUtils.d("PublicRepository", "兑换码API调用失败（errorCode=" + errorCode + "），" + (retryCount + 1) + "秒后重试...");
                    final String finalCode = code;
                    // The retry is posted to the main looper, so the next attempt starts on the
                    // main thread whatever thread this callback ran on; a new Handler is created
                    // for each retry.
                    android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                    // The delay is (retryCount + 1) * 1000 ms: after attempt 0 it waits 1000 ms,
                    // then 2000 ms, then 3000 ms, so a code that keeps failing gives up after
                    // about 6 seconds of waiting plus request time.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Passing retryCount + 1 both bounds the chain of retries and
                            // lengthens the next delay.
                            redeemCodeWithRetry(finalCode, listener, retryCount + 1, maxRetries);
                        }
                    }, (retryCount + 1) * 1000L); // 递增延迟：1秒、2秒、3秒
                } else {
                    LogUtils.e("PublicRepository", "兑换码API调用失败（errorCode=" + errorCode + "），已达到最大重试次数或不可重试的错误");
                    // After the last allowed retry a 404 gets a fixed message instead of the
                    // server's; negative codes and all non-retryable codes keep the message they
                    // came with.
                    if (errorCode == 404) {
                        listener.onError(errorCode, "兑换失败，请重试");
                    } else {
                        listener.onError(errorCode, errorMessage);
                    }
                }
            }
        }, 0);
    }
    
    /**
     * 检测敏感词
     * @param text 检测的文本
     * @return Call对象，用于检测敏感词
     */
    public Call<BaseResponse<Boolean>> checkSensitiveWord(String text) {
        LogUtils.d("PublicRepository", "=== 敏感词检测 ===");
        LogUtils.d("PublicRepository", "检测文本: " + text);
        return apiService.checkSensitiveWord(text);
    }
    
    /**
     * 检测敏感词（回调版本）
     * @param text 检测的文本
     * @param listener 回调监听器
     */
    public void checkSensitiveWord(String text, OnResponseListener<Boolean> listener) {
        LogUtils.d("PublicRepository", "调用敏感词检测API（回调版本），文本: " + text);
        request(apiService.checkSensitiveWord(text), listener, 0);
    }
    
    /**
     * 新模板制作接口（带制作类型，带文件）
     * @param id 模板详情ID
     * @param type 业务类型
     * @param docType 制作类型
     * @param text 文案内容
     * @param imgPath 本地图片路径
     * @param listener 回调监听器
     */
    public void newMakeModuleWithFile(long id, int type, int docType, String text, String imgPath, OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        LogUtils.d("PublicRepository", "=== 新模板制作（文件上传）===");
        LogUtils.d("PublicRepository", "moduleId: " + id);
        LogUtils.d("PublicRepository", "type: " + type);
        LogUtils.d("PublicRepository", "makeType: " + docType);
        LogUtils.d("PublicRepository", "text: " + text);
        LogUtils.d("PublicRepository", "imagePath: " + imgPath);
        
        // 从本地文件路径创建File对象
        File imageFile = createFileFromPath(imgPath);
        // Unlike makeFileModule, a missing file is reported straight to the listener here, not
        // through a null Call.
        if (imageFile != null && imageFile.exists()) {
            LogUtils.d("PublicRepository", "文件创建成功，准备上传");
            
            // 创建RequestBody
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), imageFile);
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", imageFile.getName(), requestFile);
            
            // id, type and docType go to newMakeModule as plain numbers and text as a text/plain
            // part, the same shape as makeFileModule plus docType.
            request(apiService.newMakeModule(id, type, docType, RequestBody.create(text, MediaType.parse("text/plain")), filePart), listener, 0);
        } else {
            LogUtils.e("PublicRepository", "无法从路径创建文件: " + imgPath);
            listener.onError(404, "无法创建文件上传请求");
        }
    }
    
    /**
     * 新模板制作接口（带制作类型，纯文字）
     * @param id 模板详情ID
     * @param type 业务类型
     * @param docType 制作类型
     * @param text 文案内容
     * @param listener 回调监听器
     */
    public void newMakeModuleWithTextOnly(long id, int type, int docType, String text, OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        LogUtils.d("PublicRepository", "=== 新模板制作（纯文字）===");
        LogUtils.d("PublicRepository", "moduleId: " + id);
        LogUtils.d("PublicRepository", "type: " + type);
        LogUtils.d("PublicRepository", "makeType: " + docType);
        LogUtils.d("PublicRepository", "text: " + text);
        
        // 创建所有参数的RequestBody
        MediaType textType = MediaType.parse("text/plain");
        // Every field, numbers included, is sent as a text/plain body: an id of 42 becomes the
        // string 42. This differs from newMakeModuleWithFile, which passes the numbers directly.
        RequestBody idBody = RequestBody.create(String.valueOf(id), textType);
        RequestBody typeBody = RequestBody.create(String.valueOf(type), textType);
        RequestBody makeTypeBody = RequestBody.create(String.valueOf(docType), textType);
        RequestBody textBody = RequestBody.create(text, textType);
        
        request(apiService.newMakeModuleTextOnly(idBody, typeBody, makeTypeBody, textBody), listener, 0);
    }
    
    /**
     * 创建订单（带type参数，使用默认设备ID，回调版本）
     * @param payType 支付类型
     * @param goodsId 商品ID
     * @param type 类型
     * @param listener 回调监听器
     */
    public void createOrder(int payType, long goodsId, int type, OnResponseListener<String> listener) {
        LogUtils.d("PublicRepository", "调用创建订单API（使用默认设备ID，支持type参数）");
        // Mirrors the overload above with type added; Java picks between the two by whether the
        // third argument is an int type or a String device ID.
        createOrder(payType, goodsId, getDeviceId(), type, listener);
    }
    
    /**
     * 上报信息到后台
     * @param type 上报类型
     * @param param 上报参数
     * @param listener 回调监听器
     */
    public void infoReport(int type, String param, OnResponseListener<Boolean> listener) {
        LogUtils.d("PublicRepository", "=== 信息上报 ===");
        LogUtils.d("PublicRepository", "类型: " + type);
        LogUtils.d("PublicRepository", "参数: " + param);
        
        // 构建信息上报请求
        java.util.Map<String, Object> reportData = new java.util.HashMap<>();
        // type is always put in the map; param is added only when non-null and non-empty, so
        // otherwise the key is left out.
        reportData.put("type", type);
        if (param != null && !param.isEmpty()) {
            reportData.put("param", param);
        }
        
        // 直接调用API接口，不使用通用request方法
        Call<BaseResponse<Boolean>> call = apiService.infoReport(reportData);
        // Enqueued directly rather than through request(); the handling below decides success from
        // the body's own code field.
        call.enqueue(new retrofit2.Callback<BaseResponse<Boolean>>() {
            @Override
            public void onResponse(Call<BaseResponse<Boolean>> call, retrofit2.Response<BaseResponse<Boolean>> response) {
                // 上报接口特殊处理：检查响应体的 code 字段
                if (response.isSuccessful() && response.body() != null) {
                    // Reached only for a 2xx response with a parsed body; the body code, not the
                    // HTTP status, decides the outcome here.
                    int code = response.body().getCode();
                    // In the error branch below the message is prefixed with CODE:<code>:, so a
                    // body code of 1003 with message m reaches the listener as code 1003 and
                    // message CODE:1003:m.
                    if (code == 0) {
                        // 上报接口：code = 0 表示成功
                        listener.onSuccess(true);
                    } else {
                        // 上报接口：code != 0 都表示错误
                        String errorMsg = response.body().getMsg();
                        // A null or empty server message is replaced by a text containing the
                        // code, so the prefixed message never ends right after the colon.
                        if (errorMsg == null || errorMsg.isEmpty()) {
                            errorMsg = "错误代码: " + code;
                        }
                        // 使用特殊格式标记这是上报接口的错误
                        listener.onError(code, "CODE:" + code + ":" + errorMsg);
                    }
                } else {
                    // HTTP请求失败，处理网络错误
                    int errorCode = response.code();
                    // Reached for a non-2xx status, or for a 2xx with a null body; the HTTP status
                    // becomes the error code, so a 204 with no body reports code 204 with the
                    // generic failure text.
                    String errorMsg;
                    // 502 is tested before the general 500 check so it gets its own message; 503
                    // falls to the server-error text and 404 to the request-error text.
                    if (errorCode == 502) {
                        errorMsg = "服务器网关错误，请稍后重试";
                    } else if (errorCode >= 500) {
                        errorMsg = "服务器内部错误，请稍后重试";
                    } else if (errorCode >= 400) {
                        errorMsg = "请求错误，请检查网络连接";
                    } else {
                        errorMsg = "请求失败";
                    }
                    listener.onError(errorCode, errorMsg);
                }
            }
            
            @Override
            public void onFailure(Call<BaseResponse<Boolean>> call, Throwable t) {
                // 处理超时和网络错误
                String errorMsg;
                // None of these three exception types extends another, so the order of the checks
                // doesn't change which message is chosen.
                if (t instanceof java.net.SocketTimeoutException) {
                    errorMsg = "网络连接超时，请检查网络";
                } else if (t instanceof java.net.UnknownHostException) {
                    errorMsg = "无法连接到服务器，请检查网络";
                } else if (t instanceof java.net.ConnectException) {
                    errorMsg = "连接服务器失败，请稍后重试";
                } else if (t.getMessage() != null) {
                    // Any other failure uses its own message, or a generic one when that message
                    // is null.
                    errorMsg = t.getMessage();
                } else {
                    errorMsg = "网络请求失败";
                }
                // Transport failures are always reported with code 404, whatever the cause, so
                // only the message tells a timeout, an unknown host and a refused connection
                // apart.
                listener.onError(404, errorMsg);
            }
        });
    }
    
    /**
     * 使用人脸ID数组制作模板（带解说文本参数）
     * @param id 模板详情ID（未使用，按type决定实际moduleId）
     * @param type 业务类型：1-视频换脸，2-图片换脸
     * @param imgIds 人脸ID数组
     * @param text 解说文本（可选）
     * @param listener 回调监听器
     */
    public void makeModuleWithImgIdsText(long id, int type, List<Long> imgIds, String text,
                                       OnResponseListener<SzkjMakeModuleRespAPPVO> listener) {
        // 动态确定moduleId
        long actualId = 11731L; // 默认图片moduleId
        
        // The moduleId sent is derived from type alone: type 1 gives 11732, while type 2 and every
        // other value give 11731.
        if (type == 2) {
            // type=2 是图片类，使用图片类moduleId
            actualId = 11731L;
            LogUtils.d("PublicRepository", "审核模式：检测到图片类（多图），使用moduleId: " + actualId);
        } else if (type == 1) {
            // type=1 是视频类，使用视频类moduleId
            actualId = 11732L;
            LogUtils.d("PublicRepository", "审核模式：检测到视频类，使用moduleId: " + actualId);
        } else {
            // 既不是type=1也不是type=2，使用默认的图片类moduleId
            actualId = 11731L;
            LogUtils.d("PublicRepository", "审核模式：未知类型，默认使用图片类moduleId: " + actualId);
        }
        
        // This four-argument constructor adds the text to the body that makeModuleWithImgIds
        // builds, in the order id, imgIds, type, text.
        MakeModuleWithImgIdsRequest requestBody = new MakeModuleWithImgIdsRequest(actualId, imgIds, type, text);
        
        LogUtils.d("PublicRepository", "=== 使用人脸ID数组制作模板 ===");
        LogUtils.d("PublicRepository", "模块ID: " + actualId);
        LogUtils.d("PublicRepository", "类型: " + type);
        // As in makeModuleWithImgIds, a null imgIds throws here, so no request is sent.
        LogUtils.d("PublicRepository", "人脸ID数组: " + imgIds.toString());
        LogUtils.d("PublicRepository", "内容: " + text);
        
        // Same endpoint as makeModuleWithImgIds; only the moduleId choice and the text field
        // differ.
        request(apiService.makeModuleWithImgIds(requestBody), listener, 0);
    }
}
