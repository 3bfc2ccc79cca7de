/*
 * Envelope of a platform reply, {code, msg, data}; data stays raw JSON so answers can forward it
 * unchanged.
 */
package com.obvelix.three.net.bean;

import com.google.gson.JsonElement;

public class NetResultBean {

    private int code;
    private String msg;
    private JsonElement data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JsonElement getData() {
        return data;
    }
}
