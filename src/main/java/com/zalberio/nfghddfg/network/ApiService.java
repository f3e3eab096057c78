/*
 * Declares the app's HTTP endpoints as Retrofit methods. Each method returns a Call whose body is
 * a BaseResponse wrapping the typed payload, and the paths are relative, so they resolve against
 * the base URL of the Retrofit instance that creates the service. Inputs travel as query
 * parameters, @Body objects, a path segment or multipart parts. Several methods share a path:
 * makeModule and makeModuleWithImgIds post to makeModule, newMakeModule and newMakeModuleTextOnly
 * to newMakeModule, and operateUserImg and operateUserImgWithObject to userImg. They differ in
 * request body, part types or result type.
 */
package com.zalberio.nfghddfg.network;

import com.zalberio.nfghddfg.base.BaseResponse;
import com.zalberio.nfghddfg.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.model.AppLoginReqVO;
import com.zalberio.nfghddfg.model.CreateOrderRequest;
import com.zalberio.nfghddfg.model.MakeModuleRequest;
import com.zalberio.nfghddfg.model.MakeModuleWithImgIdsRequest;
import com.zalberio.nfghddfg.model.ModuleListReqVO;
import com.zalberio.nfghddfg.model.SzkjAppRenewRespVO;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.model.SzkjMakeModuleRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjPointsChangeRespVO;
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjUserOpusRespAPPVO;
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.model.UserImgReqVO;
import com.zalberio.nfghddfg.model.UserTelRequest;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * API服务接口定义
 */
public interface ApiService {
    
    /**
     * 获取积分变动列表
     */
    @GET("app-api/product/szkjApp/category/changePointsList")
    Call<BaseResponse<List<SzkjPointsChangeRespVO>>> getChangePointsList(
                @Query("pageNo") int pageNo,
                @Query("pageSize") int pageSize
        );

        /**
         * 用户登录
         */
        @POST("app-api/member/szkjApp/user/login")
        Call<BaseResponse<AppAuthLoginRespVO>> login(@Body AppLoginReqVO request);

        /**
         * 用户登出
         */
        @POST("app-api/member/szkjApp/user/logoff")
        Call<BaseResponse<Boolean>> logout();

        /**
         * 获取用户信息
         */
        @GET("app-api/member/szkjApp/user/userInfo")
        Call<BaseResponse<SzkjUserRespAPPVO>> getUserInfo();

        /**
         * 兑换码兑换
         */
        @GET("app-api/member/szkjApp/user/addMember")
        Call<BaseResponse<Boolean>> redeemCode(@Query("rcode") String rcode);

        /**
         * 检测应用最新版本信息
         */
        @GET("app-api/product/szkjApp/category/appRenewMax")
        Call<BaseResponse<SzkjAppRenewRespVO>> checkAppUpdate();

    // ==================== 模板相关 ====================
    
    /**
     * 获取用户作品列表
     */
    @GET("app-api/product/szkjApp/category/userOpusList")
    Call<BaseResponse<List<SzkjUserOpusRespAPPVO>>> getUserOpusList(
                @Query("pageNo") int pageNo,
                @Query("pageSize") int pageSize
        );

    /**
     * 制作模块
     */
    @POST("app-api/product/szkjApp/category/makeModule")
    Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeModule(@Body MakeModuleRequest request);

    /**
     * 制作模块（使用图片ID列表）
     */
    @POST("app-api/product/szkjApp/category/makeModule")
    Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeModuleWithImgIds(@Body MakeModuleWithImgIdsRequest request);

    /**
     * 查询制作结果
     */
    @GET("app-api/product/szkjApp/category/queryMakeModule")
    Call<BaseResponse<SzkjMakeModuleRespAPPVO>> queryMakeModule(@Query("reqId") String reqId);

        /**
         * 文件上传接口
         */
        @Multipart
        @POST("app-api/product/szkjApp/category/makeFileModule")
        Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeFileModule(
                @Part("moduleId") long moduleId,
                @Part("type") int type,
                @Part("text") RequestBody text, // text/plain; a String would go through Gson and arrive in quotes
                @Part MultipartBody.Part file
        );

        /**
         * 只使用文字生成模块的接口
         */
        @Multipart
        @POST("app-api/product/szkjApp/category/newMakeModule")
        Call<BaseResponse<SzkjMakeModuleRespAPPVO>> newMakeModuleTextOnly(
                @Part("moduleId") RequestBody moduleId,
                @Part("type") RequestBody type,
                @Part("makeType") RequestBody makeType,
                @Part("text") RequestBody text
        );

        /**
         * 信息上报
         */
        @POST("app-api/product/szkjApp/category/infoReport")
        Call<BaseResponse<Boolean>> infoReport(@Body Map<String, Object> requestBody);

        /**
         * 新制作文件模块接口
         * @param moduleId 模块ID
         * @param type 文件类型
         * @param makeType 制作类型
         * @param text 文本内容
         * @param file 文件
         */
        @Multipart
        @POST("app-api/product/szkjApp/category/newMakeModule")
        Call<BaseResponse<SzkjMakeModuleRespAPPVO>> newMakeModule(
                @Part("moduleId") long moduleId,
                @Part("type") int type,
                @Part("makeType") int makeType,
                @Part("text") RequestBody text, // text/plain; a String would go through Gson and arrive in quotes
                @Part MultipartBody.Part file
        );
    
    /**
     * 获取支付弹窗信息
     */
    @GET("app-api/product/szkjApp/category/payPopList")
    Call<BaseResponse<SzkjGoodsPayPopRespMapVO>> getPayPopList(
                @Query("channelId") Integer channelId,
                @Query("distinctId") String distinctId
        );
    
    /**
     * 获取TAB列表
     */
    @GET("app-api/product/szkjApp/category/tabList")
    Call<BaseResponse<List<SzkjModuleCategoryRespAPPVO>>> getTabList();
    
    /**
     * 获取分类列表
     */
    @GET("app-api/product/szkjApp/category/categoryList")
    Call<BaseResponse<List<SzkjModuleCategoryRespAPPVO>>> getCategoryList(@Query("tabId") long tabId);
    
    /**
     * 获取用户模板列表
     */

    @GET("app-api/product/szkjApp/category/userModuleList")
    Call<BaseResponse<List<SzkjModuleRespAPPVO>>> getUserModuleList(
                @Query("pageNo") int pageNo,
                @Query("pageSize") int pageSize
        );
    
    /**
     * The paged GET lists above send pageNo and pageSize as query parameters, but module listing
     * is a POST whose criteria travel in the ModuleListReqVO body. The reply is a list of
     * SzkjModuleRespAPPVO, the same element type that getModuleInfo returns singly and
     * getUserModuleList returns per page.
     */
    @POST("app-api/product/szkjApp/category/moduleList")
    Call<BaseResponse<List<SzkjModuleRespAPPVO>>> getModuleList(@Body ModuleListReqVO request);
    
    /**
     * 获取模板详情
     */
    @GET("app-api/product/szkjApp/category/info/{id}")
    Call<BaseResponse<SzkjModuleRespAPPVO>> getModuleInfo(@Path("id") long id);

    /**
     * 收藏/取消收藏模板
     * @param id 模板ID
     * @param type 操作类型
     */
    @GET("app-api/product/szkjApp/category/userModule")
    Call<BaseResponse<Integer>> toggleFavorite(
            @Query("id") long id,
            @Query("type") int type
    );
    /**
     * 获取Banner列表（集合）
     */
    @GET("app-api/product/szkjApp/category/bannerList")
    Call<BaseResponse<List<SzkjModuleBannerRespAPPVO>>> getBannerList(
                @Query("tabId") long tabId
        );

    
    // ==================== 用户图片相关 ====================
    
    /**
     * 获取用户图片列表
     */
    @GET("app-api/member/szkjApp/user/imgList")
    Call<BaseResponse<List<SzkjUserImgRespAPPVO>>> getUserImgList();
    
    /**
     * 保存用户图片（修改图片）
     */
    @POST("app-api/member/szkjApp/user/userImg")
    Call<BaseResponse<Boolean>> operateUserImg(@Body UserImgReqVO request);

    /**
     * Posts the same UserImgReqVO body to the same userImg path as operateUserImg, but types the
     * payload as Object instead of Boolean, so the caller receives whatever the converter produces
     * for the response data.
     */
    @POST("app-api/member/szkjApp/user/userImg")
    Call<BaseResponse<Object>> operateUserImgWithObject(@Body UserImgReqVO request);

    /**
     * 上传用户 TEL 信息
     */
    @POST("app-api/member/szkjApp/user/userTel")
    Call<BaseResponse<Object>> userTel(@Body UserTelRequest request);

    // ==================== 订单相关 ====================

    /**
     * 创建订单
     */
    @POST("app-api/order/app/createOrder")
    Call<BaseResponse<String>> createOrder(@Body CreateOrderRequest request);

    // ==================== 敏感词校验 ====================

    /**
     * 检验敏感词
     * @param text 需要检测的文本
     */
    @GET("app-api/product/keyboard/sensitive")
    Call<BaseResponse<Boolean>> checkSensitiveWord(@Query("text") String text);

}
