/*
 * Contract for one side of a single chat: registering and dropping a connection, choosing the
 * receiving channel for an Id, then storing, sending and acknowledging a message. Both the user
 * and staff implementations share these calls.
 */
package com.ym.im.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.nio.NioSocketChannel;

import javax.validation.Valid;

/**
 * 单聊服务：用户（app）与客服（web）各有一个实现
 */
public interface ChatService {

    void init(ChannelHandlerContext ctx);

    void offline(ChannelHandlerContext ctx);

    NioSocketChannel distribution(Long id, @Valid MsgBody<ChatRecord> msgBody);

    void save(Long id, @Valid MsgBody<ChatRecord> msgBody);

    void send(NioSocketChannel channel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException;

    void ack(@Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException;
}
