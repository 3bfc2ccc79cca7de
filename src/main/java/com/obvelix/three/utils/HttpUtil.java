/*
 * Builds the common request header map from values saved in preferences, and turns request
 * failures into short Chinese messages for display.
 */
package com.obvelix.three.utils;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * <p>描述：网络请求相关的工具类</p>
 */

public class HttpUtil {

    /**
     * These are preference key names; getHeader itself reads the zone from the "server" key
     * instead.
     */
    public static final String PRE_ZONE = "pre_zone";
    public static final String CUR_ZONE = "current_zone";//当前的zone

    /*
         请求头中需需要加入的参数
     */
    public static HashMap<String, String> getHeader(Context context, String gameCode) {
        HashMap<String, String> header = new HashMap<>();
        // The token header is added only when a non-empty token is stored, so no blank token
        // header is sent.
        String token = PreferenceUtil.getString(context, "token");
        if (!TextUtils.isEmpty(token)) {
            header.put("token", token);
        }
        // A default of -1 means no zone is stored; a stored value of 3 becomes the header zone
        // "3".
        int server = PreferenceUtil.getInt(context, "server", -1);
        if (server != -1) {
            header.put("zone", server + "");
        }
        header.put("productcode", gameCode);
        header.put("device", PreferenceUtil.getString(context, "device"));

        // Locale.US keeps the timestamp digits ASCII whatever the device locale, and the time is
        // the device's local 24-hour clock.
        header.put("localtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis())));

        return header;
    }

    public static String getErrorMsg(Throwable e) {
        String errorMsg;
        // Checks run in order: a non-success HTTP response gives "server error", parse failures
        // give "parse error", and timeouts or an unreachable host give "network error".
        if (e instanceof HttpException) {
            errorMsg = "服务端错误";
        } else if (e instanceof JsonParseException
                || e instanceof JSONException
                || e instanceof ParseException) {
            errorMsg = "解析错误";
        } else if (e instanceof SocketTimeoutException
                || e instanceof ConnectTimeoutException || e instanceof SocketException || e instanceof UnknownHostException) {
            errorMsg = "网络错误";
        } else {
            if (e != null) {
                // Any other throwable falls back to its own message, which getMessage may return
                // as null.
                errorMsg = e.getMessage();
            } else {
                // A null input gives "unknown error".
                errorMsg = "未知错误";
            }
        }
        return errorMsg;
    }
}
