/*
 * Authenticates a WebSocket upgrade request before the handshake. It reads a token query parameter
 * and a path of the form /type/id, and answers any bad input with a 401 that closes the
 * connection. It stores the token, id and language on the channel attributes, forces off an older
 * session for the same id that holds a different token, and registers the channel through the
 * type's ChatService. It then rewrites the URI to the WebSocket path and passes the retained
 * request down the pipeline.
 */
package com.ym.im.handler;

import com.ym.im.entity.BaseSocketInfo;
import com.ym.im.entity.LanguageEnum;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.NettyConstant;
import com.ym.im.entity.enums.PlatformEnum;
import com.ym.im.factory.SingleChatFactory;
import com.ym.im.service.ChannelGroupService;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * One instance serves every channel, so per-connection state must live in channel attributes
 * rather than in fields.
 */
@Component
@ChannelHandler.Sharable
public class IndexHandler extends BaseHandler<FullHttpRequest> {

    private static final Logger log = LoggerFactory.getLogger(IndexHandler.class);

    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;

    @Autowired
    private SingleChatFactory singleChatFactory;

    /**
     * 重写该方法以实现http升级时验证身份
     * @param ctx
     * @param request
     * @throws Exception
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {

        QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
        Map<String, List<String>> parameters = decoder.parameters();
        // Only the first value of the token parameter is used later; the request is rejected only
        // when the parameter is absent altogether.
        List<String> tokenStr = parameters.get(NettyConstant.TOKEN);

        if (tokenStr == null) {
            log.error("token值为空！");
            sendHttpResponse(ctx, request, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED));
            return;
        }
        // Leading slashes are stripped before splitting, e.g. "//x/42" becomes "x/42" and then
        // ["x", "42"]; any segments after the second are ignored.
        String[] tokenInfo = decoder.path().replaceFirst("^/+", "").split("/");
        // Allowing at most 18 digits keeps the id below Long.MAX_VALUE, so Long.valueOf below
        // cannot overflow; signs and empty ids fail the match.
        if (tokenInfo.length < 2 || !tokenInfo[1].matches("\\d{1,18}")) {
            log.error("userId格式不正确：" + decoder.path());
            sendHttpResponse(ctx, request, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED));
            return;
        }
        // An unknown type prefix is checked only after the id format, but both failures give the
        // same 401.
        Integer type = NettyConstant.CONNECT_TYPE.get(tokenInfo[0]);
        Long userId = Long.valueOf(tokenInfo[1]);
        if (type == null) {
            log.error("用户类型值不正确：" + tokenInfo[0]);
            sendHttpResponse(ctx, request, new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.UNAUTHORIZED));
            return;
        }
        // The token is stored with the "Bearer " prefix, and close compares this prefixed form
        // against the token held by an existing session.
        String token = "Bearer " + tokenStr.get(0);
        ctx.channel().attr(NettyConstant.TOKEN_INFO).set(token);
        ctx.channel().attr(NettyConstant.ID).set(userId);
        // If no col parameter is given, the language falls back to the zh key of LanguageEnum.
        ctx.channel().attr(NettyConstant.COL_INFO).set(parameters.get(NettyConstant.COL) == null ?
                LanguageEnum.zh.getKey() : parameters.get(NettyConstant.COL).get(0));
        // 防止同一个用户多个设备同时在线的情况
        this.close(token, userId, tokenInfo[0]);
        // 把chanel存起来方便传输消息的时候获取
        singleChatFactory.getService(type).init(ctx);

        // The downstream WebSocket handshake handler can then match its fixed path whatever the
        // original path and query were. retain() is needed because SimpleChannelInboundHandler
        // releases the request once channelRead0 returns.
        request.setUri(NettyConstant.WS);
        ctx.fireChannelRead(request.retain());
    }

    /**
     * 防止同一个用户多个设备同时在线的情况：单例登陆
     */
    private void close(String token, Long userId, String type) {
        // The app key selects USER_GROUP and any other type string selects STAFF_GROUP. A session
        // with the same token counts as the same login and is left open.
        BaseSocketInfo baseSocketInfo = PlatformEnum.app.getKey().equals(type) ?
                ChannelGroupService.USER_GROUP.get(userId) : ChannelGroupService.STAFF_GROUP.get(userId);
        if (baseSocketInfo != null && !token.equals(baseSocketInfo.getToken())) {
            // The old channel is notified first and then closed; only a USER_GROUP entry is
            // removed here.
            baseSocketInfo.getChannel().writeAndFlush(new MsgBody(-2));
            baseSocketInfo.getChannel().close();
            if (PlatformEnum.app.getKey().equals(type)) {
                ChannelGroupService.USER_GROUP.remove(userId);
            }
            log.info("用户: " + userId + " 被迫下线");
        }
    }

    /**
     * 验证失败返回
     */
    private static void sendHttpResponse(ChannelHandlerContext ctx, FullHttpRequest request, FullHttpResponse res) {
        // A non-OK response gets its status text as the body, with a matching Content-Length; in
        // this class only 401 responses are sent.
        if (res.status().code() != HttpResponseStatus.OK.code()) {
            ByteBuf buf = Unpooled.copiedBuffer(res.status().toString(), CharsetUtil.UTF_8);
            res.content().writeBytes(buf);
            buf.release();
            HttpUtil.setContentLength(res, res.content().readableBytes());
        }
        ChannelFuture f = ctx.channel().writeAndFlush(res);
        // The channel is closed after the write when the client asked for no keep-alive or the
        // status is not OK, so every rejection here ends the connection.
        if (!HttpUtil.isKeepAlive(request) || res.status().code() != HttpResponseStatus.OK.code()) {
            f.addListener(ChannelFutureListener.CLOSE);
        }
    }
}
