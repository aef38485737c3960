/*
 * Generic envelope for every message: a status code, optional text and a typed payload. Null
 * fields are left out of the Json, and setters return this so calls can chain.
 */
package com.ym.im.entity;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.ym.im.validation.group.MsgBodyGroup;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * 消息体：WebSocket消息、MQ消息及接口返回值
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MsgBody<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * status is checked for null only when validation runs with MsgBodyGroup; other groups skip
     * it.
     */
    @NotNull(groups = MsgBodyGroup.class)
    private Integer status;

    private String message;

    @Valid
    private T data;

    public MsgBody(Integer status) {
        this.status = status;
    }

    public MsgBody(Integer status, T data) {
        this.status = status;
        this.data = data;
    }

    public MsgBody(Integer status, String message) {
        this.status = status;
        this.message = message;
    }
}
