package com.ym.im.validation.group;

/**
 * 校验分组
 */
public interface ChatRecordSendGroup {
}
