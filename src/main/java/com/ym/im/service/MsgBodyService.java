/*
 * Entry point for each decoded chat message from a connection, plus sendAndAck, which sends on a
 * given channel. msgBodyHandle gets the channel context so an implementation can tell who sent the
 * message.
 */
package com.ym.im.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.nio.NioSocketChannel;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * 消息处理
 */
public interface MsgBodyService {

    void msgBodyHandle(@NotNull ChannelHandlerContext ctx, @Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException;

    void sendAndAck(NioSocketChannel channel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException;
}
