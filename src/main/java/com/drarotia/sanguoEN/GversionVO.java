/*
 * Reads a game version number from a response shaped {"msg": number}.
 */
package com.drarotia.sanguoEN;

/**
 * 版本服务器的返回：{"msg": 版本号}
 */
public class GversionVO {

    private int msg;

    public int getMsg() {
        return msg;
    }
}
