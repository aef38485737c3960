/*
 * Status codes and messages for REST replies. The REST tests expect 200, 400 in the body, 1001
 * from forward and 1002 from checkBinding.
 */
package com.ym.im.entity.base;

/**
 * 接口返回状态
 */
public enum ResultStatus {
    SUCCESS(200, "成功"),
    REQUEST_ERROR(400, "请求错误：客服不在线"),
    FORWARD_FAILURE(1001, "转发失败：客服或用户不在线"),
    CHECK_FAILURE(1002, "用户已绑定其他客服");

    private final Integer code;

    private final String message;

    ResultStatus(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
