/*
 * Declares the consumer app's HTTP endpoints as a Retrofit interface. Each method is a GET or POST
 * whose relative path is only a query string naming module, controller and action (m, c, a), so
 * Retrofit resolves it against its base URL and all these endpoints share one server path.
 * versionUpdate is the one exception: it requests altevan.apk directly. Every method returns an rx
 * Observable typed as String. Most user-specific calls pass uid and token explicitly, while the
 * Auth calls (login, password login, code sending and checking, password reset) take no token.
 */
package com.altevan.consumer.net;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import rx.Observable;

public interface CustomApi {

    //版本更新
    @GET("altevan.apk")
    Observable<String> versionUpdate();

    //首页
    @GET("?m=Customer&c=Business&a=index")
    Observable<String> getHomeData(@Query("longitude1") String lng, @Query("latitude1") String lat, @Query("near") String near);

    //获取Cooperation页面数据
    @GET("?m=Customer&c=Business&a=getCooperation")
    Observable<String> getCooperation(@Query("longitude1") String lng, @Query("latitude1") String lat, @Query("cid") String cid);

    //店铺详情
    @GET("?m=Customer&c=Business&a=shopDetail")
    Observable<String> getShopDetail(@Query("longitude1") String lng, @Query("latitude1") String lat, @Query("shopid") String shopId, @Query("uid") String uid, @Query("token") String token);

    //优惠券详情
    @GET("?m=Customer&c=Business&a=couponDetail")
    Observable<String> couponDetail(@Query("cid") String cid);

    // 获取用户可用优惠券列表
    @GET("?m=Customer&c=Coupon&a=getCoupon")
    Observable<String> getCoupon(@Query("uid") String uid, @Query("type") String type, @Query("search") String search, @Query("page") String page,
                                 @Query("perpage") String perpage, @Query("token") String token);

    // 删除消息
    @GET("?m=Customer&c=User&a=delMessage")
    Observable<String> delMessage(@Query("ids") String ids, @Query("token") String token);

    // 获取优惠券列表
    @GET("?m=Customer&c=Coupon&a=myCoupon")
    Observable<String> myCoupon(@Query("uid") String uid, @Query("shopid") String shopid, @Query("page") String page,
                                @Query("perpage") String perpage, @Query("token") String token);

    // 用户系统消息
    @GET("?m=Customer&c=User&a=innerMessage")
    Observable<String> innerMessage(@Query("uid") String uid, @Query("token") String token);

    // 获取消息详情
    @GET("?m=Customer&c=User&a=messageDetail")
    Observable<String> messageDetail(@Query("messageid") String messageid, @Query("token") String token);

    // 获取通知列表
    @GET("?m=Customer&c=User&a=message")
    Observable<String> message(@Query("uid") String uid, @Query("token") String token);

    // 客服消息列表
    @GET("?m=Customer&c=User&a=messageList")
    Observable<String> messageList(@Query("uid") String uid, @Query("type") String type, @Query("token") String token);

    // 删除优惠券记录
    @GET("?m=Customer&c=Coupon&a=delCoupon")
    Observable<String> delCoupon(@Query("ids") String ids, @Query("token") String token);

    // 获取赠送优惠券信息
    @GET("?m=Customer&c=Coupon&a=giveCoupon")
    Observable<String> giveCoupon();

    // 使用优惠券
    @GET("?m=Customer&c=Coupon&a=useCoupon")
    Observable<String> useCoupon(@Query("uid") String uid, @Query("type") String type, @Query("code") String code,
                                 @Query("cid") String cid, @Query("id") String id, @Query("token") String token);

    // 当前用户orderlist
    @GET("?m=Customer&c=User&a=myOrder")
    Observable<String> myOrder(@Query("uid") String uid, @Query("token") String token);

    // 设置用户名
    @GET("?m=Customer&c=User&a=setUsername")
    Observable<String> setUserName(@Query("uid") String uid, @Query("type") String type, @Query("username") String username, @Query("token") String token);

    // 修改用户头像
    @Multipart
    @POST("?m=Customer&c=User&a=updatePic")
    Observable<String> updatePic(@Part MultipartBody.Part part, @Part("uid") RequestBody uid,@Part("type")RequestBody type, @Part("token") RequestBody token);

    // 修改用户密码
    @FormUrlEncoded
    @POST("?m=Customer&c=User&a=updatePass")
    Observable<String> updatePass(@Query("uid") String uid, @Query("type") String type, @Field("oldpassword") String oldpassword,
                                  @Field("password") String password, @Field("confirmpassword") String confirmpassword, @Query("token") String token);

    // 检测验证码是否正确
    @GET("?m=Customer&c=Auth&a=checkCode")
    Observable<String> checkCode(@Query("type") String type, @Query("mobile") String mobile, @Query("verify") String verify);

    // 发送验证码
    @GET("?m=Customer&c=Auth&a=getCheckcode")
    Observable<String> getCheckCode(@Query("mobile") String mobile, @Query("keytype") String keytype);

    // 根据用户ID获取用户信息
    @GET("?m=Customer&c=User&a=userInfo")
    Observable<String> userInfo(@Query("uid") String uid, @Query("token") String token);

    // 忘记密码
    @FormUrlEncoded
    @POST("?m=Customer&c=Auth&a=forgetPass")
    Observable<String> forgetPass(@Query("mobile") String mobile, @Query("type") String type, @Query("verify") String verify,
                                  @Field("password") String password, @Field("confirmpassword") String confirmpassword);

    // 设置用户密码
    @FormUrlEncoded
    @POST("?m=Customer&c=User&a=setPsw")
    Observable<String> setPwd(@Query("uid") String uid, @Query("type") String type,  @Field("password") String password,
                              @Field("repassword") String repassword, @Query("token") String token);


    // 用户登录
    @GET("?m=Customer&c=Auth&a=mobilelog")
    Observable<String> login(@Query("mobile") String mobile, @Query("checkcode") String checkcode, @Query("type") String type);

    // 用户密码登录
    @FormUrlEncoded
    @POST("?m=Customer&c=Auth&a=pswlog")
    Observable<String> pwdLogin(@Query("username") String username, @Field("password") String password, @Query("type") String type);

    // 获取订单优惠券活动
    @GET("?m=Customer&c=Order&a=getActivity")
    Observable<String> getOrderActivity(@Query("shopid") String shopid, @Query("token") String token);

    // 领取单张优惠券
    @GET("?m=Customer&c=Order&a=takeSingleCoupon")
    Observable<String> takeSingleCoupon(@Query("couponid") String couponid, @Query("shopid") String shopid, @Query("token") String token);

    // 根据订单号查询订单信息
    @GET("?m=Customer&c=Order&a=orderStatus")
    Observable<String> orderStatus(@Query("ordersn") String ordersn, @Query("token") String token);

    // 确认订单
    @FormUrlEncoded
    @POST("?m=Customer&c=Order&a=confirmOrder")
    Observable<String> confirmOrder(@Field("orderdetail") String orderdetail, @Field("token") String token);

    // 获取个人收藏
    @GET("?m=Customer&c=User&a=myCollect")
    Observable<String> myCollect(@Query("uid") String uid, @Query("page") String page, @Query("num") String num, @Query("latitude") String latitude
            , @Query("longitude") String longitude, @Query("token") String token);

    // 操作收藏
    @GET("?m=Customer&c=User&a=operateCollect")
    Observable<String> operateCollect(@Query("uid") String uid, @Query("sid") String sid, @Query("id") String id, @Query("operate") String operate, @Query("token") String token);

    // 意见反馈
    @GET("?m=Customer&c=User&a=feedback")
    Observable<String> feedBack(@Query("uid") String uid, @Query("content") String content, @Query("token") String token);

    // 搜索
    @GET("?m=Customer&c=Search&a=search")
    Observable<String> search(@Query("longitude1") String longitude1, @Query("latitude1") String latitude1, @Query("limitstart") String limitstart, @Query("perpage") String perpage, @Query("scope") String scope, @Query("coupon") String coupon, @Query("activity") String activity,
                              @Query("long") String ling, @Query("key") String key, @Query("search") String search);

    // 获取新版本
    @GET("?m=Customer&c=Cversion&a=newVersion")
    Observable<String> newVersion(@Query("number") String number, @Query("type") String type);
}
