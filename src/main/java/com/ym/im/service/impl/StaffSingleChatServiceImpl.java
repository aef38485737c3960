/*
 * Handles the staff side of a chat. It registers a staff connection, routes a staff member's
 * message to the user it is for, stores the message, and records the user's receipt. Registration
 * puts a StaffSocketInfo into STAFF_GROUP, with user ids restored from a Redis set, and offline
 * writes that set back. distribution returns the user's channel for send only when the user is
 * online and is either unassigned or already held by the sender.
 */
package com.ym.im.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.NettyConstant;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.mq.Queue;
import com.ym.im.service.ChannelGroupService;
import com.ym.im.service.ChatRecordService;
import com.ym.im.service.ChatService;
import com.ym.im.service.MsgBodyService;
import com.ym.im.util.JsonUtils;
import com.ym.im.validation.group.ChatRecordReceiveGroup;
import com.ym.im.validation.group.ChatRecordSaveGroup;
import com.ym.im.validation.group.ChatRecordSendGroup;
import com.ym.im.validation.group.MsgBodyGroup;
import com.ym.im.validation.group.StaffSendGroup;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.Date;
import java.util.Set;

import javax.annotation.Resource;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Service
@Validated
public class StaffSingleChatServiceImpl implements ChatService {
    private static final Logger log = LoggerFactory.getLogger(StaffSingleChatServiceImpl.class);
    @Autowired
    private Queue queue;
    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;
    @Autowired
    private ChatRecordService chatRecordService;
    @Autowired
    private MsgBodyService msgBodyService;

    @Override
    public void init(ChannelHandlerContext ctx) {
        // Marks the channel as staff, so the chat factory routes its later messages to this
        // service.
        ctx.channel().attr(NettyConstant.TYPE).set(NettyConstant.CONNECT_TYPE_STAFF);
        Long staffId = ctx.channel().attr(NettyConstant.ID).get();
        StaffSocketInfo staffSocketInfo = new StaffSocketInfo();
        staffSocketInfo.setStaffId(staffId);
        staffSocketInfo.setToken(ctx.channel().attr(NettyConstant.TOKEN_INFO).get());
        staffSocketInfo.setChannel((NioSocketChannel) ctx.channel());
        staffSocketInfo.setUserIds(redisTemplate.opsForSet().members(NettyConstant.STAFF_USERIDS_KEY + staffId));
        // Replaces any entry for this staff id, so a second login takes over. The token stored
        // here is what offline checks.
        ChannelGroupService.STAFF_GROUP.put(staffId, staffSocketInfo);
        log.info("客服: " + staffId + " 上线:");
    }

    @Override
    public void offline(ChannelHandlerContext ctx) {
        Long staffId = ctx.channel().attr(NettyConstant.ID).get();
        StaffSocketInfo staffSocketInfo = ChannelGroupService.STAFF_GROUP.get(staffId);
        String token = ctx.channel().attr(NettyConstant.TOKEN_INFO).get();
        //判断时否是自己的连接
        if (token.equals(staffSocketInfo.getToken())) {
            Set<Long> userIds = staffSocketInfo.getUserIds();
            if (userIds.size() != 0) {
                //将userIds的变化保存到redis
                String userListKey = NettyConstant.STAFF_USERIDS_KEY + staffId;
                // The key is deleted first because adding to a Redis set only adds members;
                // without the delete, users dropped since login would remain. An empty set is not
                // written back.
                redisTemplate.delete(userListKey);
                redisTemplate.opsForSet().add(userListKey, userIds.toArray(new Long[userIds.size()]));
                queue.staffOfflineQueue(new StaffSocketInfo(staffId, userIds));
            }
            // The two-argument remove drops the entry only if it still maps to this same
            // StaffSocketInfo.
            ChannelGroupService.STAFF_GROUP.remove(staffId, staffSocketInfo);
            ctx.channel().close();
            log.info("客服: " + staffId + " 下线:");

        }
    }

    @Override
    @Validated({MsgBodyGroup.class, ChatRecordSendGroup.class, StaffSendGroup.class})
    public NioSocketChannel distribution(Long id, @Valid MsgBody<ChatRecord> msgBody) {
        // id is the sending staff's id, taken from the channel. The target user comes from the
        // record.
        Long userId = msgBody.getData().getUserId();
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(userId);
        //如果是空的就存起来并推送通知
        if (userSocketInfo == null) {
            // For an offline user, records in the IM_USERS hash which staff last wrote to them,
            // and sends nothing.
            redisTemplate.opsForHash().put(NettyConstant.IM_USERS, userId, id);
            //离线推送
            pushNotifications(userId);
            return null;
        }

        Long currentStaffId = userSocketInfo.getStaffId();
        //第一次接待该用户
        if (currentStaffId == null) {
            // For an unassigned user, the sender claims them and the user is told with a type-6
            // message. The method then falls through and returns the user's channel.
            userSocketInfo.setStaffId(id);
            userSocketInfo.getChannel().writeAndFlush(new MsgBody<>(6, new IdModel(id, userId)));
            ChannelGroupService.STAFF_GROUP.get(id).getUserIds().add(userId);
        }
        //由其他客服接待时不下发消息
        if (currentStaffId != null && !currentStaffId.equals(id)) {
            ChannelGroupService.STAFF_GROUP.get(id).getChannel().writeAndFlush(new MsgBody<>(7, new IdModel(currentStaffId, userId)));
            return null;
        }
        return userSocketInfo.getChannel();
    }

    @Override
    @Validated({MsgBodyGroup.class, ChatRecordSendGroup.class, StaffSendGroup.class})
    public void save(Long id, @Valid MsgBody<ChatRecord> msgBody) {
        ChatRecord record = msgBody.getData();
        // Cleared so the client-supplied id is not inserted. The staff id also comes from the
        // channel, not the message body.
        record.setId(null);
        record.setSendReceive(ChatRecord.RECEIVE);
        record.setStaffId(id);
        record.setCreateTime(new Date());
        chatRecordService.insertSelective(record);
        log.info("客服 消息保存:" + record.getId());
    }

    @Override
    public void send(NioSocketChannel channel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        msgBodyService.sendAndAck(channel, msgBody);
        pushNotifications(msgBody.getData().getUserId());
    }

    @Override
    @Validated({MsgBodyGroup.class, ChatRecordReceiveGroup.class, ChatRecordSaveGroup.class})
    public void ack(@Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        ChatRecord record = msgBody.getData();
        // modifyTime marks when the receipt arrived, and updateReceiveTime then persists it.
        record.setModifyTime(new Date());
        chatRecordService.updateReceiveTime(record);
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(record.getUserId());
        // Only an online user receives the status-3 receipt. Only then is the Redis copy that
        // sendAndAck cached overwritten with it.
        if (userSocketInfo != null) {
            userSocketInfo.getChannel().writeAndFlush(msgBody);
            redisTemplate.opsForHash().put(NettyConstant.MSG_KEY + record.getUserId(), record.getId(), JsonUtils.obj2Json(msgBody));
        }
        log.info("客服 消息回执:" + record.getId());
    }

    private void pushNotifications(Long userId) {
        //todo 推送未实现
    }

}
