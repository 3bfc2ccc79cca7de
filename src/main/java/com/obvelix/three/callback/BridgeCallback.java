package com.obvelix.three.callback;

/**
 * <p>描述：平台把结果交回游戏的回调</p>
 */
public interface BridgeCallback {

    /*
      平台回调信息，message 为交给游戏的 JSON
     */
    void bridgeResult(String message);
}
