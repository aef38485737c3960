/*
 * User connection state: the user's Id, the currently bound staff (null when none), col and
 * pushToken.
 */
package com.ym.im.entity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户连接信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserSocketInfo extends BaseSocketInfo {

    private static final long serialVersionUID = 1L;

    private Long userId;

    private Long staffId;

    private String col;

    private String pushToken;
}
