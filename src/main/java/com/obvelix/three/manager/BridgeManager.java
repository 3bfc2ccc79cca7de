/*
 * Carries the game's JSON requests to the platform's HTTP API and hands each result back as JSON
 * through a BridgeCallback. receiveParam decodes {action, params} and picks an ApiService call.
 * call runs that call on the io scheduler, and answer delivers the result on the main thread after
 * keepToken has stored any returned token. Google login takes two steps: the googleLogin message
 * keeps its fields and opens sign-in, and handleGoogleLoginResult completes the login. setCallback
 * must run before the first answer, and destroy cancels calls still pending.
 */
package com.obvelix.three.manager;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.obvelix.three.callback.BridgeCallback;
import com.obvelix.three.net.ApiService;
import com.obvelix.three.net.bean.NetResultBean;
import com.obvelix.three.utils.GsonUtil;
import com.obvelix.three.utils.HttpUtil;
import com.obvelix.three.utils.PreferenceUtil;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * <p>描述：android 与平台服务器交互的中介</p>
 */
public class BridgeManager {

    /**
     * Read only in the constructor, so a value put here beforehand, as Launch.serve does by
     * reflection, applies to every instance built afterwards.
     */
    private static String base_url = "https://login.host.example/";

    private final Activity activity;
    private final String productCode;
    private final ApiService api;
    /**
     * clear cancels the calls still in flight but leaves the container usable for new ones.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Must be set by a googleLogin message before handleGoogleLoginResult runs, because that
     * method copies it.
     */
    private HashMap<String, Object> loginFields;//google 登录时游戏给的参数
    private BridgeCallback callback;

    /*
      游戏的消息：{"action": 接口名, "params": {字段}}
     */
    static class GameMessage {
        String action;
        HashMap<String, String> params = new HashMap<>();
    }

    public BridgeManager(Activity activity, String productCode) {
        this.activity = activity;
        this.productCode = productCode;
        // Lenient, so that a body that isn't JSON fails as a parse error.
        api = new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public void setCallback(BridgeCallback callback) {
        this.callback = callback;
    }

    public void receiveParam(String message) {
        GameMessage msg = GsonUtil.getInstance().jsonToBean(message, GameMessage.class);
        HashMap<String, String> header = HttpUtil.getHeader(activity, productCode);
        // A String map can't be passed where Object values are typed, so this copy serves those
        // calls, while the others take msg.params.
        HashMap<String, Object> fields = new HashMap<>(msg.params);
        switch (msg.action) {
            // An action not listed in this switch is ignored and gets no answer. These three store
            // a returned token before the game hears back.
            case "register": call(msg.action, keepToken(api.register(msg.params, header))); break;
            case "login": call(msg.action, keepToken(api.login(fields, header))); break;
            case "silentLogin": call(msg.action, keepToken(api.silentLogin(msg.params, header))); break;
            case "createOrder": call(msg.action, api.createOrder(fields, header)); break;
            case "orderCheck": call(msg.action, api.orderCheck(msg.params, header)); break;
            case "payError": call(msg.action, api.payError(fields, header)); break;
            case "uploadError": call(msg.action, api.uploadError(msg.params)); break;
            case "recordPoint":
                //点击率只记录到服务器，不回调游戏
                disposables.add(api.recordPoint(fields).subscribeOn(Schedulers.io())
                        .subscribe(ResponseBody::close, Throwable::printStackTrace));
                break;
            case "googleLogin":
                loginFields = fields;
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestId().requestEmail().build();
                // The game is answered only when handleGoogleLoginResult gets the result of
                // request 18.
                activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), 18);
                break;
            case "selectServer":
                // The game gets no reply; a missing or non-numeric server makes parseInt throw.
                PreferenceUtil.putInt(activity, "server", Integer.parseInt(msg.params.get("server")));
                break;
        }
    }

    public void checkUpdate() {
        call("upgrade", api.upgrade(HttpUtil.getHeader(activity, productCode)));
    }

    /**
     * For example, game fields {"n":"1"} are posted to login together with the account's id and
     * email and type google. A failed or cancelled sign-in answers code -1 with the ApiException's
     * message.
     */
    public void handleGoogleLoginResult(Intent data) {
        try {
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            HashMap<String, Object> fields = new HashMap<>(loginFields);
            fields.put("id", account.getId());
            fields.put("email", account.getEmail());
            fields.put("type", "google");
            call("googleLogin", keepToken(api.login(fields, HttpUtil.getHeader(activity, productCode))));
        } catch (ApiException e) {
            answer("googleLogin", -1, e.getMessage(), null);
        }
    }

    public void handleFacebookResult(int requestCode, int resultCode, Intent data) {
    }

    public void destroy() {
        disposables.clear();
    }

    /**
     * doOnNext sits before call's observeOn, so the token is saved on the io thread before the
     * answer is posted; for example, data {"token":"t1"} stores t1.
     */
    private Observable<NetResultBean> keepToken(Observable<NetResultBean> request) {
        return request.doOnNext(bean -> {
            JsonElement data = bean.getData();
            if (data != null && data.isJsonObject() && data.getAsJsonObject().has("token")) {
                PreferenceUtil.putString(activity, "token", data.getAsJsonObject().get("token").getAsString());
            }
        });
    }

    /**
     * Every failure, such as an HTTP error, an unparsable body or no connection, reaches the game
     * as code -1 with HttpUtil's text for it.
     */
    private void call(String action, Observable<NetResultBean> request) {
        disposables.add(request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bean -> answer(action, bean.getCode(), bean.getMsg(), bean.getData()),
                        error -> answer(action, -1, HttpUtil.getErrorMsg(error), null)));
    }

    /**
     * Produces, for example, {"action":"register","code":0,"msg":"ok","data":{"id":0}}; data is
     * left out when null.
     */
    private void answer(String action, int code, String msg, JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("action", action);
        result.addProperty("code", code);
        result.addProperty("msg", msg);
        if (data != null) {
            result.add("data", data);
        }
        callback.bridgeResult(result.toString());
    }
}
