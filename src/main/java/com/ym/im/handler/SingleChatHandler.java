/*
 * Last inbound pipeline step. It hands each decoded chat MsgBody, together with its channel
 * context, to MsgBodyService, which does the routing.
 */
package com.ym.im.handler;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.service.MsgBodyService;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 单聊消息处理
 */
@Component
@ChannelHandler.Sharable
public class SingleChatHandler extends BaseHandler<MsgBody<ChatRecord>> {

    @Autowired
    private MsgBodyService msgBodyService;

    /**
     * One shared bean serves every channel, so any per-connection state must live in the context
     * or channel, not in fields.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, MsgBody<ChatRecord> msgBody) throws Exception {
        msgBodyService.msgBodyHandle(ctx, msgBody);
    }
}
