/*
 * Runs the receipt steps for chat messages that arrive on a Netty channel. A status-1 message is
 * saved, echoed back to the sender as status 2, and then routed to the recipient. A status-2
 * message is the recipient's receipt and becomes status 3. The ChatService that handles a message
 * is chosen for each channel from its TYPE attribute, so staff and user connections share this
 * flow. sendAndAck is the outgoing step: it caches the message in Redis before writing it.
 */
package com.ym.im.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.NettyConstant;
import com.ym.im.factory.SingleChatFactory;
import com.ym.im.mq.Queue;
import com.ym.im.service.ChatService;
import com.ym.im.service.MsgBodyService;
import com.ym.im.util.JsonUtils;
import com.ym.im.validation.group.MsgBodyGroup;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.nio.NioSocketChannel;

import javax.annotation.Resource;
import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated({MsgBodyGroup.class})
public class MsgBodyServiceImpl implements MsgBodyService {
    private final static Logger log = LoggerFactory.getLogger(MsgBodyServiceImpl.class);
    @Autowired
    private Queue queue;
    @Autowired
    private SingleChatFactory singleChatFactory;
    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;

    @Override
    public void msgBodyHandle(@NotNull ChannelHandlerContext ctx, @Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        // Looked up on every call because the channel's TYPE attribute decides which side's
        // handling applies. A staff channel gets that attribute when it is registered.
        ChatService chatService = singleChatFactory.getService(ctx.channel().attr(NettyConstant.TYPE).get());
        switch (msgBody.getStatus()) {
            case 1:
                Long id = ctx.channel().attr(NettyConstant.ID).get();
                chatService.save(id, msgBody);
                //保存后回执发送方
                ctx.channel().writeAndFlush(msgBody.setStatus(2)).addListener((ChannelFutureListener) future -> {
                    //回执写出后再分发给接收方
                    NioSocketChannel channel = chatService.distribution(id, msgBody);
                    if (channel != null) {
                        chatService.send(channel, msgBody.setStatus(1));
                    }
                });
                break;
            case 2:
                msgBody.setStatus(3);
                //接收方回执
                chatService.ack(msgBody);
                break;
            default:
                break;
        }
    }

    @Override
    public void sendAndAck(NioSocketChannel channel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        // Forced to 1 whatever the caller passed, so the cached copy and the written copy both
        // carry the pending status.
        msgBody.setStatus(1);
        //存入redis并加入延迟队列等待回执
        redisTemplate.opsForHash().put(NettyConstant.MSG_KEY + msgBody.getData().getUserId(), msgBody.getData().getId(), JsonUtils.obj2Json(msgBody));
        queue.delaysQueue(msgBody);
        channel.writeAndFlush(msgBody);
    }

}
