/*
 * Connection platforms, each tied to a WebSocket path key; app maps to NettyConstant.USER_WS.
 */
package com.ym.im.entity.enums;

import com.ym.im.entity.NettyConstant;

/**
 * 连接平台
 */
public enum PlatformEnum {
    app(NettyConstant.USER_WS);

    private final String key;

    PlatformEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
