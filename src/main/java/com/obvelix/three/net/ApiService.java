/*
 * Declares the HTTP endpoints as a Retrofit interface, where each method maps to one server path
 * and returns an RxJava Observable. Form fields come from a HashMap through FieldMap, and headers
 * from a HashMap through HeaderMap, which is the shape HttpUtil.getHeader produces. Most calls
 * parse the reply into NetResultBean, but recordPoint returns the raw ResponseBody.
 */
package com.obvelix.three.net;

import com.obvelix.three.net.bean.NetResultBean;

import io.reactivex.Observable;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Every path starts with a slash, so Retrofit resolves it against the host root of the base URL.
 * upgrade has no FormUrlEncoded annotation, so it sends headers and no form fields. uploadError
 * sends no custom headers.
 */
public interface ApiService {

    /*
      用户注册接口
     */
    @FormUrlEncoded
    @POST("/user/register")
    Observable<NetResultBean> register(@FieldMap HashMap<String, String> params, @HeaderMap HashMap<String, String> map);

    /*
      用户登录接口
     */
    @FormUrlEncoded
    @POST("/user/login")
    Observable<NetResultBean> login(@FieldMap HashMap<String, Object> map, @HeaderMap HashMap<String, String> header);

    /*
      游客登录接口
     */
    @FormUrlEncoded
    @POST("/user/silentlogin")
    Observable<NetResultBean> silentLogin(@FieldMap HashMap<String, String> map, @HeaderMap HashMap<String, String> header);

    /*
      支付创建订单 回调接口
     */
    @FormUrlEncoded
    @POST("/pay/callback")
    Observable<NetResultBean> orderCheck(@FieldMap HashMap<String, String> map, @HeaderMap HashMap<String, String> header);

    /**
     * 错误上传日志接口
     */
    @FormUrlEncoded
    @POST("/UploadError")
    Observable<NetResultBean> uploadError(@FieldMap HashMap<String, String> map);


    /**
     * 升级接口
     */
    @POST("/upgrade")
    Observable<NetResultBean> upgrade(@HeaderMap HashMap<String, String> map);



    /**
     * 支付创建订单 接口
     */
    @FormUrlEncoded
    @POST("/pay/order")
    Observable<NetResultBean> createOrder(@FieldMap HashMap<String, Object> map, @HeaderMap HashMap<String, String> header);


    /**
     * 支付服务端失败日志记录
     */
    @FormUrlEncoded
    @POST("/pay/error")
    Observable<NetResultBean> payError(@FieldMap HashMap<String, Object> map, @HeaderMap HashMap<String, String> header);

    //点击率相关接口
    @GET("/ThreeKingdomsSG/pb.txt")
    Observable<ResponseBody> recordPoint(@QueryMap HashMap<String, Object> map);

}
