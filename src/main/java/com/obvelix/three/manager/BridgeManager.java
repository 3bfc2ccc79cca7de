package com.obvelix.three.manager;

import android.app.Activity;
import android.content.Intent;

import com.obvelix.three.callback.BridgeCallback;

/**
 * <p>描述：android 与平台服务器交互的中介</p>
 */
public class BridgeManager {

    private final Activity activity;
    private final String productCode;
    private BridgeCallback callback;

    public BridgeManager(Activity activity, String productCode) {
        this.activity = activity;
        this.productCode = productCode;
    }

    public void setCallback(BridgeCallback callback) {
        this.callback = callback;
    }

    public void receiveParam(String message) {
    }

    public void checkUpdate() {
    }

    public void handleGoogleLoginResult(Intent data) {
    }

    public void handleFacebookResult(int requestCode, int resultCode, Intent data) {
    }

    public void destroy() {
    }
}
