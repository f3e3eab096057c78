package com.zalberio.nfghddfg.vest.weibao.network;

import com.zalberio.nfghddfg.vest.weibao.base.BaseResponse;
import com.zalberio.nfghddfg.vest.weibao.model.AppAuthLoginRespVO;
import com.zalberio.nfghddfg.vest.weibao.model.AppLoginReqVO;
import com.zalberio.nfghddfg.vest.weibao.model.CreateOrderRequest;
import com.zalberio.nfghddfg.vest.weibao.model.MakeModuleRequest;
import com.zalberio.nfghddfg.vest.weibao.model.MakeModuleWithImgIdsRequest;
import com.zalberio.nfghddfg.vest.weibao.model.ModuleListReqVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjAppRenewRespVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjMakeModuleRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleBannerRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleCategoryRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjModuleRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjPointsChangeRespVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserOpusRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.model.UserImgReqVO;
import com.zalberio.nfghddfg.vest.weibao.model.UserTelRequest;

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

    // ==================== 用户相关接口 ====================

    /**
     * 登录接口
     * POST /app-api/member/szkjApp/user/login
     */
    @POST("app-api/member/szkjApp/user/login")
    Call<BaseResponse<AppAuthLoginRespVO>> login(@Body AppLoginReqVO loginReqVO);

    /**
     * 兑换码使用接口
     * GET /app-api/member/szkjApp/user/addMember
     */
    @GET("app-api/member/szkjApp/user/addMember")
    Call<BaseResponse<Boolean>> redeemCode(@Query("rcode") String rcode);

    /**
     * 获取用户信息接口
     * GET /app-api/member/szkjApp/user/userInfo
     */
    @GET("app-api/member/szkjApp/user/userInfo")
    Call<BaseResponse<SzkjUserRespAPPVO>> getUserInfo();

    /**
     * 退出登录接口
     * POST /app-api/member/szkjApp/user/logoff
     */
    @POST("app-api/member/szkjApp/user/logoff")
    Call<BaseResponse<Boolean>> logout();

    /**
     * 用户操作图片接口
     * POST /app-api/member/szkjApp/user/userImg
     */
    @POST("app-api/member/szkjApp/user/userImg")
    Call<BaseResponse<Boolean>> operateUserImg(@Body com.zalberio.nfghddfg.vest.weibao.model.UserImgReqVO userImgReqVO);

    /**
     * 用户操作图片接口（返回Object）
     * POST /app-api/member/szkjApp/user/userImg
     */
    @POST("app-api/member/szkjApp/user/userImg")
    Call<BaseResponse<Object>> operateUserImgWithObject(@Body com.zalberio.nfghddfg.vest.weibao.model.UserImgReqVO userImgReqVO);

    /**
     * 用户上报电话接口
     * POST /app-api/member/szkjApp/user/userTel
     */
    @POST("app-api/member/szkjApp/user/userTel")
    Call<BaseResponse<Object>> userTel(@Body com.zalberio.nfghddfg.vest.weibao.model.UserTelRequest request);

    /**
     * 用户图片列表接口
     * GET /app-api/member/szkjApp/user/imgList
     */
    @GET("app-api/member/szkjApp/user/imgList")
    Call<BaseResponse<List<SzkjUserImgRespAPPVO>>> getUserImgList();

    // ==================== 内容相关接口 ====================

    /**
     * 获取内容Tab列表接口
     * GET /app-api/product/szkjApp/category/tabList
     */
    @GET("app-api/product/szkjApp/category/tabList")
    Call<BaseResponse<List<SzkjModuleCategoryRespAPPVO>>> getTabList();

    /**
     * 内容Banner列表接口
     * GET /app-api/product/szkjApp/category/bannerList
     */
    @GET("app-api/product/szkjApp/category/bannerList")
    Call<BaseResponse<List<SzkjModuleBannerRespAPPVO>>> getBannerList(@Query("tabId") long tabId);

    /**
     * 类目列表接口
     * GET /app-api/product/szkjApp/category/categoryList
     */
    @GET("app-api/product/szkjApp/category/categoryList")
    Call<BaseResponse<List<SzkjModuleCategoryRespAPPVO>>> getCategoryList(@Query("tabId") long tabId);

    /**
     * 内容列表接口
     * POST /app-api/product/szkjApp/category/moduleList
     */
    @POST("app-api/product/szkjApp/category/moduleList")
    Call<BaseResponse<List<SzkjModuleRespAPPVO>>> getModuleList(@Body ModuleListReqVO listReqVO);

    /**
     * 内容详情接口
     * GET /app-api/product/szkjApp/category/info/{id}
     */
    @GET("app-api/product/szkjApp/category/info/{id}")
    Call<BaseResponse<SzkjModuleRespAPPVO>> getModuleInfo(@Path("id") long id);

    /**
     * 获取用户收藏列表接口
     * GET /app-api/product/szkjApp/category/userModuleList
     */
    @GET("app-api/product/szkjApp/category/userModuleList")
    Call<BaseResponse<List<SzkjModuleRespAPPVO>>> getUserModuleList(@Query("pageNo") int pageNo, @Query("pageSize") int pageSize);

    /**
     * 收藏/取消收藏接口
     * GET /app-api/product/szkjApp/category/userModule
     */
    @GET("app-api/product/szkjApp/category/userModule")
    Call<BaseResponse<Integer>> toggleFavorite(@Query("id") long id, @Query("type") int type);

    /**
     * 获取作品列表接口
     * GET /app-api/product/szkjApp/category/userOpusList
     */
    @GET("app-api/product/szkjApp/category/userOpusList")
    Call<BaseResponse<List<SzkjUserOpusRespAPPVO>>> getUserOpusList(@Query("pageNo") int pageNo, @Query("pageSize") int pageSize);

    // ==================== 会员相关接口 ====================

    /**
     * 会员支付弹窗接口
     * GET /app-api/product/szkjApp/category/payPopList
     */
    @GET("app-api/product/szkjApp/category/payPopList")
    Call<BaseResponse<SzkjGoodsPayPopRespMapVO>> getPayPopList(
            @Query("channelId") Integer channelId,
            @Query("distinctId") String distinctId
    );

    // ==================== 积分相关接口 ====================

    /**
     * 积分使用日志列表接口
     * GET /app-api/product/szkjApp/category/changePointsList
     */
    @GET("app-api/product/szkjApp/category/changePointsList")
    Call<BaseResponse<List<SzkjPointsChangeRespVO>>> getChangePointsList(
            @Query("pageNo") int pageNo,
            @Query("pageSize") int pageSize
    );

    // ==================== 更新相关接口 ====================

    /**
     * 检测App升级
     * GET /app-api/product/szkjApp/category/appRenewMax
     */
    @GET("app-api/product/szkjApp/category/appRenewMax")
    Call<BaseResponse<SzkjAppRenewRespVO>> checkAppUpdate();

    // ==================== 生成相关接口 ====================

    /**
     * 敏感字检测接口
     * GET /app-api/product/keyboard/sensitive
     */
    @GET("app-api/product/keyboard/sensitive")
    Call<BaseResponse<Boolean>> checkSensitiveWord(@Query("text") String text);

    /**
     * 生成内容接口
     * POST /app-api/product/szkjApp/category/makeModule
     */
    @POST("app-api/product/szkjApp/category/makeModule")
    Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeModule(@Body MakeModuleRequest request);

    /**
     * 生成内容接口（带图片ID）
     * POST /app-api/product/szkjApp/category/makeModule
     */
    @POST("app-api/product/szkjApp/category/makeModule")
    Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeModuleWithImgIds(@Body MakeModuleWithImgIdsRequest request);

    /**
     * 内容生成上报接口
     * POST /app-api/product/szkjApp/category/infoReport
     */
    @POST("app-api/product/szkjApp/category/infoReport")
    Call<BaseResponse<Boolean>> infoReport(@Body java.util.Map<String, Object> request);

    /**
     * 订单支付统一下单接口
     * POST /app-api/order/app/createOrder
     */
    @POST("app-api/order/app/createOrder")
    Call<BaseResponse<String>> createOrder(@Body com.zalberio.nfghddfg.vest.weibao.model.CreateOrderRequest request);

    // ==================== 文件相关接口 ====================

    /**
     * 文件生成内容接口
     * POST /app-api/product/szkjApp/category/makeFileModule
     */
    @Multipart
    @POST("app-api/product/szkjApp/category/makeFileModule")
    Call<BaseResponse<SzkjMakeModuleRespAPPVO>> makeFileModule(
            @Part("moduleId") long moduleId,
            @Part("type") int type,
            @Part("text") RequestBody text,  // 同时支持text和file; text/plain, as a String would arrive in JSON quotes
            @Part MultipartBody.Part file
    );

    /**
     * 异步生成内容接口（文件+文本类型）
     * POST /app-api/product/szkjApp/category/newMakeModule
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
     * 异步生成内容接口（仅文本类型）
     * POST /app-api/product/szkjApp/category/newMakeModule
     */
    @Multipart
    @POST("app-api/product/szkjApp/category/newMakeModule")
    Call<BaseResponse<SzkjMakeModuleRespAPPVO>> newMakeModuleTextOnly(
            @Part("moduleId") okhttp3.RequestBody moduleId,
            @Part("type") okhttp3.RequestBody type,
            @Part("makeType") okhttp3.RequestBody makeType,
            @Part("text") okhttp3.RequestBody text
    );

    /**
     * 状态查询接口
     * GET /app-api/product/szkjApp/category/queryMakeModule
     */
    @GET("app-api/product/szkjApp/category/queryMakeModule")
    Call<BaseResponse<SzkjMakeModuleRespAPPVO>> queryMakeModule(@Query("reqId") String reqId);

}
