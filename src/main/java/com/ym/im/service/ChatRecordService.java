package com.ym.im.service;

import com.ym.im.entity.ChatRecord;

/**
 * 聊天记录
 */
public interface ChatRecordService {

    /**
     * 保存非空字段，并把生成的Id写回记录
     */
    int insertSelective(ChatRecord record);

    /**
     * 按Id更新接收时间与修改时间
     */
    int updateReceiveTime(ChatRecord record);
}
