/*
 * Order notice that carries only the user Id and is sent by Java serialization.
 */
package com.ym.im.entity.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 订单推送（push.order队列）
 */
@Data
public class OrderModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
}
