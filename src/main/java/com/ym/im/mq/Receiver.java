/*
 * RabbitMQ listeners that act on live sockets held in the static USER_GROUP and STAFF_GROUP maps
 * of ChannelGroupService. One path retries unacknowledged chat messages: each delivery from the
 * delay queue checks the pending entry in Redis, resends to the right side, raises the retry count
 * and requeues with a delay until the limit. The other listeners reassign the online users of a
 * staff member who went offline, force a disabled user off, and route order notifications to the
 * user's current or last known staff member.
 */
package com.ym.im.mq;

import com.alibaba.fastjson.JSON;
import com.ym.im.entity.ChatRecord;
import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;
import com.ym.im.entity.NettyConstant;
import com.ym.im.entity.StaffSocketInfo;
import com.ym.im.entity.UserSocketInfo;
import com.ym.im.entity.model.OrderModel;
import com.ym.im.service.ChannelGroupService;
import com.ym.im.service.StaffService;
import com.ym.im.util.JsonUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 消息接收客户端
 */
@Component
public class Receiver {

    private static final Logger log = LoggerFactory.getLogger(Receiver.class);

    /**
     * Used by retry to push a message back onto the delay queue for its next attempt.
     */
    @Autowired
    private Queue queue;

    @Autowired
    private RedisTemplate redisTemplate;

    @Autowired
    private StaffService staffService;

    /**
     * These names are used literally in the listener annotations; the delay and staff-offline
     * listeners instead resolve their names from the delayQueue and staffOfflineQueue beans.
     */
    public static final String USER_QUEUE_NAME = "disable.user";

    public static final String ORDER_QUEUE_NAME = "push.order";

    /**
     * 延时队列消息重试处理器
     * @throws IOException
     */
    @RabbitListener(queues = "#{delayQueue.name}")
    public void delayAckHandler(MsgBody msgBody) throws IOException {
        // 延时队列（重试处理）
        log.info("接收时间:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "  消息内容："
                + JsonUtils.obj2Json(msgBody));
        this.retry(msgBody);
    }

    /**
     * 消息接收入口: 客服离线，为其在线用户分配空闲客服
     */
    @RabbitListener(queues = "#{staffOfflineQueue.name}")
    public void offlineHandler(StaffSocketInfo staffSocketInfo) {
        Long staffId = staffSocketInfo.getStaffId();
        // The staff member's user-id set in Redis is deleted before the online check, so it goes
        // even if the staff member has already reconnected.
        redisTemplate.delete(NettyConstant.STAFF_USERIDS_KEY + staffId);
        // If the staff id is back in STAFF_GROUP, reassignment is skipped. Otherwise users who are
        // no longer online are passed over, and users with no idle staff are left unassigned.
        if (ChannelGroupService.STAFF_GROUP.get(staffId) == null) {
            Set<Long> userIds = staffSocketInfo.getUserIds();
            log.info("客服离线队列: ID: UserIds:" + userIds);
            userIds.forEach(userId -> {
                if (ChannelGroupService.USER_GROUP.get(userId) != null) {
                    StaffSocketInfo idleStaff = staffService.getIdleStaff(userId);
                    if (idleStaff != null) {
                        idleStaff.getChannel()
                                 .writeAndFlush(new MsgBody<>(6, new IdModel(idleStaff.getStaffId(), userId)));
                    }
                }
            });
        }
    }

    /**
     * 消息接收入口: 用户被禁用 -3
     */
    @RabbitListener(queues = USER_QUEUE_NAME)
    public void disableUserHandler(String userId) {
        // The id arrives as a string; a non-numeric value makes Long.valueOf throw before any
        // lookup.
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(Long.valueOf(userId));
        if (userSocketInfo != null) {
            userSocketInfo.getChannel().writeAndFlush(new MsgBody<>(-3));
            userSocketInfo.getChannel().close();
            log.info("用户: " + userId + "被禁用");
        }
    }

    /**
     * 消息接收入口: 订单推送给用户的当前客服或历史客服
     */
    @RabbitListener(queues = ORDER_QUEUE_NAME)
    public void orderHandler(OrderModel orderModel) {
        log.info("Constants.ORDER_QUEUE_NAME: " + JSON.toJSONString(orderModel));
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(orderModel.getUserId());
        if (userSocketInfo == null) {
            return;
        }
        // Resolution order: the current staff member if online; otherwise the staff id stored for
        // this user in the Redis IM_USERS hash, if that member is online; otherwise the order is
        // dropped without a send. A current staff id whose member is offline also falls through to
        // the hash.
        StaffSocketInfo staffSocketInfo = userSocketInfo.getStaffId() == null ? null
                : ChannelGroupService.STAFF_GROUP.get(userSocketInfo.getStaffId());
        MsgBody<OrderModel> orderInfo = new MsgBody<>(5, orderModel);
        if (staffSocketInfo != null) {
            staffSocketInfo.getChannel().writeAndFlush(orderInfo);
            log.info("客服订单: 给客服(" + staffSocketInfo.getStaffId() + ")发送订单:" + orderInfo.toString());
        } else {
            // The hash field is the Long user id, and the value is cast to Long, so both depend on
            // how the template serializes them.
            Long staffId = (Long) redisTemplate.opsForHash().get(NettyConstant.IM_USERS, orderModel.getUserId());
            if (staffId != null) {
                log.info("客服订单: 尝试给历史客服(" + staffId + ")发送订单:" + orderInfo.toString());
                staffSocketInfo = ChannelGroupService.STAFF_GROUP.get(staffId);
                if (staffSocketInfo != null) {
                    staffSocketInfo.getChannel().writeAndFlush(orderInfo);
                    log.info("客服订单: 给历史客服(" + staffId + ")发送订单:" + orderInfo.toString());
                }
            }
        }
    }

    /**
     * 重试机制处理 1.检查redis 中是被确认消息 2.重试
     * @param msgBody
     * @throws IOException
     */
    public void retry(MsgBody<ChatRecord> msgBody) throws IOException {
        ChatRecord chatRecord = msgBody.getData();
        Long userId = chatRecord.getUserId();
        String recordId = String.valueOf(chatRecord.getId());

        // Once retryCount reaches RETRY_COUNT, the pending Redis entry is removed and nothing is
        // requeued, which ends the retries for this record.
        if (msgBody == null || chatRecord.getRetryCount() >= NettyConstant.RETRY_COUNT) {
            // 移除掉缓存，开始正常操作下一条消息
            redisTemplate.opsForHash().delete(NettyConstant.MSG_KEY + userId, recordId);
            return;
        }
        UserSocketInfo userSocketInfo = ChannelGroupService.USER_GROUP.get(userId);
        // An offline user ends the retries without requeueing, and the pending Redis entry is left
        // in place.
        if (userSocketInfo == null) {
            return;
        }
        // The stored value is stringified before parsing. Only a parsed entry whose status equals
        // 3 stops the resend; any other result falls through.
        MsgBody<ChatRecord> msg = (MsgBody<ChatRecord>) JsonUtils.json2Obj(
                String.valueOf(redisTemplate.opsForHash().get(NettyConstant.MSG_KEY + userId, recordId)),
                JsonUtils.getJavaType(MsgBody.class, new Class[] {ChatRecord.class}));
        if (msg != null && msg.getStatus().equals(3)) {
            // 已确认消息
            redisTemplate.opsForHash().delete(NettyConstant.MSG_KEY + userId, recordId);
            return;
        }
        // 按消息方向重推：0 推给客服（优先当前客服），1 推给用户
        switch (chatRecord.getSendReceive()) {
            case ChatRecord.SEND:
                // The user's current staff takes precedence over the staff id recorded on the
                // message; the resend is skipped if that staff member is offline.
                Long staffId = userSocketInfo.getStaffId() == null ? chatRecord.getStaffId()
                        : userSocketInfo.getStaffId();
                StaffSocketInfo staffSocketInfo = ChannelGroupService.STAFF_GROUP.get(staffId);
                if (staffSocketInfo != null) {
                    staffSocketInfo.getChannel().writeAndFlush(msgBody);
                }
                break;
            case ChatRecord.RECEIVE:
                userSocketInfo.getChannel().writeAndFlush(msgBody);
                break;
            default:
        }
        // The count is raised on the record inside msgBody before requeueing, so a message sent
        // with count 0 comes back from the delay queue carrying 1.
        chatRecord.setRetryCount(chatRecord.getRetryCount() + 1);
        queue.delaysQueue(msgBody);
    }
}
