/*
 * Outbound pipeline step: it serializes each MsgBody to Json through JsonUtils and wraps the
 * result in a single WebSocket text frame.
 */
package com.ym.im.core;

import com.ym.im.entity.MsgBody;
import com.ym.im.util.JsonUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 把MsgBody转为Json文本帧写出
 */
@Component
@ChannelHandler.Sharable
public class MessageEncoder extends MessageToMessageEncoder<MsgBody> {

    @Override
    protected void encode(ChannelHandlerContext ctx, MsgBody msgBody, List<Object> out) throws Exception {
        // The encoder keeps no state, which is what lets it be @Sharable. A Jackson failure
        // surfaces as a failed write.
        out.add(new TextWebSocketFrame(JsonUtils.obj2Json(msgBody)));
    }
}
