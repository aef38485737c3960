/*
 * Turns each incoming WebSocket text frame into a MsgBody holding a ChatRecord, which it passes to
 * the next inbound handlers. A frame that is not valid JSON is answered on the same channel with
 * an error body whose status is -1, and it goes no further down the pipeline. The handler keeps no
 * per-channel state, which is why it is marked sharable and can serve every connection.
 */
package com.ym.im.core;

import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.util.JsonUtils;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * WebSocket使用TextWebSocketFrame传递数据，此处作转换
 *
 */
@Component
@ChannelHandler.Sharable
public class MessageDecoder extends MessageToMessageDecoder<TextWebSocketFrame> {

	private static final Logger log = LoggerFactory.getLogger(MessageDecoder.class);

	@SuppressWarnings("unchecked")
	@Override
	protected void decode(ChannelHandlerContext ctx, TextWebSocketFrame textWebSocketFrame, List out) throws Exception {
		String jsonStr = textWebSocketFrame.text();
		// The placeholder exists so the catch block has an object to fill in; on success it is
		// replaced by the parsed body.
		MsgBody<ChatRecord> msgBody = new MsgBody<>(-1);
		try {
			msgBody = (MsgBody<ChatRecord>) JsonUtils.json2Obj(jsonStr, MsgBody.class, ChatRecord.class);
		} catch (IOException e) {
			log.error("Json转{}异常：\r\nJson原串：{}\r\n===异常栈信息===", "MsgBody.class", jsonStr, e);
			msgBody.setStatus(-1);
			msgBody.setMessage("错误的Json格式：" + jsonStr);
			ctx.channel().writeAndFlush(msgBody);
			// Returning without adding to out drops the frame, so later inbound handlers never see
			// malformed input. Only IOException is handled here; any other exception propagates.
			return;
		}
		out.add(msgBody);
	}

}
