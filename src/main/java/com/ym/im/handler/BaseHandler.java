/*
 * Base for the inbound socket handlers. When a channel closes or raises an exception, it reads the
 * connection type stored on the channel, asks SingleChatFactory for the matching ChatService and
 * calls offline on it.
 */
package com.ym.im.handler;

import com.ym.im.entity.NettyConstant;
import com.ym.im.factory.SingleChatFactory;
import com.ym.im.service.ChatService;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseHandler<T> extends SimpleChannelInboundHandler<T> {

    @Autowired
    private SingleChatFactory singleChatFactory;

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // A missing or unmapped type gets null from the factory, and the offline step is skipped.
        ChatService chatService = singleChatFactory.getService(ctx.channel().attr(NettyConstant.TYPE).get());
        if (chatService != null) {
            chatService.offline(ctx);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The exception is neither logged nor rethrown here; the offline call is the only
        // handling.
        ChatService chatService = singleChatFactory.getService(ctx.channel().attr(NettyConstant.TYPE).get());
        if (chatService != null) {
            chatService.offline(ctx);
        }
    }
}
