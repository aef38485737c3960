/*
 * Handles the user side of one-to-one customer-service chat over Netty channels. init registers a
 * connecting user in the static USER_GROUP map, restores a staff binding saved in Redis and
 * notifies every connected staff channel; offline removes the user and, if the bound staff is
 * still connected, writes the binding back to Redis so the next init can restore it. For each
 * message, distribution picks the staff channel, save stores the record as sent by the user, send
 * hands it to msgBodyService, and ack records the receive time, forwards the receipt to the bound
 * staff and caches it in Redis. Bindings live in both the USER_GROUP and STAFF_GROUP maps of
 * ChannelGroupService, and this class keeps them in step.
 */
package com.ym.im.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.NettyConstant;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.service.ChannelGroupService;
import com.ym.im.service.ChatRecordService;
import com.ym.im.service.ChatService;
import com.ym.im.service.MsgBodyService;
import com.ym.im.service.StaffService;
import com.ym.im.util.JsonUtils;
import com.ym.im.validation.group.ChatRecordReceiveGroup;
import com.ym.im.validation.group.ChatRecordSaveGroup;
import com.ym.im.validation.group.ChatRecordSendGroup;
import com.ym.im.validation.group.MsgBodyGroup;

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

/**
 * 用户单聊服务实现
 */
@Service
@Validated
public class UserSingleChatServiceImpl implements ChatService {
    private static final Logger log = LoggerFactory.getLogger(UserSingleChatServiceImpl.class);

    /**
     * Holds the IM_USERS hash of user-to-staff bindings, the per-staff STAFF_USERIDS_KEY sets and
     * the per-user MSG_KEY receipt hashes.
     */
    @Resource(name = "myRedisTemplate")
    private RedisTemplate redisTemplate;
    @Autowired
    private StaffService staffService;
    @Autowired
    private ChatRecordService chatRecordService;
    @Autowired
    private MsgBodyService msgBodyService;

    /**
     * 初始化组配置
     *
     * @param ctx
     */
    @Override
    public void init(ChannelHandlerContext ctx) {
        ctx.channel().attr(NettyConstant.TYPE).set(NettyConstant.CONNECT_TYPE_USER);
        Long userId = ctx.channel().attr(NettyConstant.ID).get();
        UserSocketInfo userSocketInfo = new UserSocketInfo();
        userSocketInfo.setUserId(userId);
        userSocketInfo.setChannel((NioSocketChannel) ctx.channel());
        userSocketInfo.setCol(ctx.channel().attr(NettyConstant.COL_INFO).get());
        userSocketInfo.setToken(ctx.channel().attr(NettyConstant.TOKEN_INFO).get());
        userSocketInfo.setPushToken(null);
        // Replaces any earlier entry for this user, so an older connection's token no longer
        // matches and its later offline call leaves this entry alone.
        ChannelGroupService.USER_GROUP.put(userId, userSocketInfo);
        // Must run after the put above, because both helpers read USER_GROUP.get(userId) without a
        // null check.
        restoreBindingRelationship(userId);
        broadcastUserOnline(userId);
        log.info("用户: " + userId + " 上线");
    }

    /**
     * 断开连接
     * 1.移出用户全量组
     * 2.关闭通道
     * 3.客服在线时将该用户与客服的绑定存入redis
     *
     * @param ctx
     */
    @Override
    public void offline(ChannelHandlerContext ctx) {
        Long userId = ctx.channel().attr(NettyConstant.ID).get();
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(userId);
        // The token comparison stops a stale connection of the same user from removing the newer
        // registration.
        if (userSocketInfo != null && ctx.channel().attr(NettyConstant.TOKEN_INFO).get()
                .equals(userSocketInfo.getToken())) {
            Long staffId = userSocketInfo.getStaffId();
            // Two-argument remove only deletes the entry if it is still this exact info object.
            ChannelGroupService.USER_GROUP.remove(userId, userSocketInfo);
            ctx.channel().close();

            if (staffId != null && ChannelGroupService.STAFF_GROUP.get(staffId) != null) {
                // The binding is saved only while the staff is connected; otherwise nothing is
                // written and reconnecting leaves the user unbound.
                redisTemplate.opsForHash().put(NettyConstant.IM_USERS, userId, staffId);
            }
            log.info("用户: " + userId + " 下线");
        }
    }

    /**
     * 消息分发
     *
     * @param id
     * @param msgBody
     * @return
     */
    @Override
    @Validated({MsgBodyGroup.class, ChatRecordSendGroup.class})
    public NioSocketChannel distribution(Long id, @Valid MsgBody<ChatRecord> msgBody) {
        // 获取客服Id
        Long staffId = ChannelGroupService.USER_GROUP.get(id).getStaffId();
        StaffSocketInfo staffSocketInfo;
        // 未绑定客服，执行智能绑定
        if (staffId == null) {
            // An unbound user is given an idle staff member; null means none is available and the
            // message has no target.
            staffSocketInfo = staffService.getIdleStaff(id);
            if (staffSocketInfo == null) {
                return null;
            }
        } else {
            // A staff entry missing from STAFF_GROUP means that staff's channel is not connected.
            staffSocketInfo = ChannelGroupService.STAFF_GROUP.get(staffId);
            //客服通道不可用
            if (staffSocketInfo == null) {
                // 查看该客服是否存在其他用户
                Set members = redisTemplate.opsForSet().members(NettyConstant.STAFF_USERIDS_KEY + staffId);
                // 存在其他用户 不能重绑定客服
                if (members.size() == 0) {
                    // 无绑定的用户，可以重绑给其他客服
                    staffSocketInfo = staffService.getIdleStaff(id);
                }
                // If the offline staff still has users in its Redis set, staffSocketInfo stays
                // null here; e.g. staff 7 offline with set {3, 9} returns null and the user keeps
                // staff 7.
                if (staffSocketInfo == null) {
                    return null;
                }
            }
            // Reached for a connected bound staff or a replacement staff; users from getIdleStaff
            // in the first branch are not added here.
            staffSocketInfo.getUserIds().add(id);
        }
        return staffSocketInfo.getChannel();
    }

    @Override
    @Validated({MsgBodyGroup.class, ChatRecordSendGroup.class})
    public void save(Long id, @Valid MsgBody<ChatRecord> msgBody) {
        ChatRecord record = msgBody.getData();
        record.setId(null);
        record.setUserId(id);
        record.setSendReceive(ChatRecord.SEND);
        record.setCreateTime(new Date());
        // Uses the user's current binding, which is null before any staff has been bound.
        record.setStaffId(ChannelGroupService.USER_GROUP.get(id).getStaffId());
        chatRecordService.insertSelective(record);
        log.info("用户 消息保存:" + record.getId());
    }

    @Override
    public void send(NioSocketChannel channel, MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        msgBodyService.sendAndAck(channel, msgBody);
    }

    @Override
    @Validated({MsgBodyGroup.class, ChatRecordReceiveGroup.class, ChatRecordSaveGroup.class})
    public void ack(@Valid MsgBody<ChatRecord> msgBody) throws JsonProcessingException {
        ChatRecord record = msgBody.getData();
        record.setModifyTime(new Date());
        chatRecordService.updateReceiveTime(record);
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(record.getUserId());
        if (userSocketInfo != null) {
            // An existing binding wins; the record's staffId is adopted only when the user has
            // none yet.
            userSocketInfo.setStaffId(userSocketInfo.getStaffId() == null
                    ? record.getStaffId() : userSocketInfo.getStaffId());
            StaffSocketInfo staffSocketInfo = ChannelGroupService.STAFF_GROUP.get(userSocketInfo.getStaffId());
            if (staffSocketInfo != null) {
                staffSocketInfo.getChannel().writeAndFlush(msgBody);
            }
            // Receipts are cached per user, keyed by record id, even when the staff channel is not
            // connected.
            redisTemplate.opsForHash().put(NettyConstant.MSG_KEY + record.getUserId(), record.getId(), JsonUtils.obj2Json(msgBody));
        }
        log.info("用户 回执:" + record.getId());
    }

    /**
     * 恢复绑定关系
     * @param userId 用户Id
     */
    private void restoreBindingRelationship(Long userId) {
        // The binding is restored only if that staff is connected; otherwise the Redis entry is
        // left in place.
        if (redisTemplate.opsForHash().hasKey(NettyConstant.IM_USERS, userId)) {
            Long staffId = (Long) redisTemplate.opsForHash().get(NettyConstant.IM_USERS, userId);
            StaffSocketInfo staffSocketInfo = ChannelGroupService.STAFF_GROUP.get(staffId);
            if (staffSocketInfo != null) {
                ChannelGroupService.USER_GROUP.get(userId).setStaffId(staffId);
                staffSocketInfo.getUserIds().add(userId);
            }
        }
    }

    /**
     * 广播上线通知
     * @param userId 用户Id
     */
    private void broadcastUserOnline(Long userId) {
        Long staffId = ChannelGroupService.USER_GROUP.get(userId).getStaffId();
        // Drops the user from every other staff's userIds so that in memory the user is listed
        // under at most its bound staff, then sends the notice to every staff channel; staffId in
        // the IdModel is null when the user is unbound.
        ChannelGroupService.STAFF_GROUP.forEach((key, staffSocketInfo) -> {
            if (!key.equals(staffId)) {
                staffSocketInfo.getUserIds().remove(userId);
            }
            staffSocketInfo.getChannel().writeAndFlush(new MsgBody<>(4, new IdModel(staffId, userId)));
        });
    }
}
