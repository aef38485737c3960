/*
 * Drives the server's RabbitMQ listeners through real connections. It covers resending
 * unacknowledged chat messages, handing a departed staff's users to another staff, disconnecting a
 * disabled user, and routing order notices. The one-second delays from ImTestSupport keep each
 * wait within waitFor's five-second limit.
 */
package com.ym.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ym.im.entity.model.OrderModel;
import com.ym.im.service.ChannelGroupService;

import org.junit.jupiter.api.Test;

/** Jobs 10-13: Receiver's four listeners on RabbitMQ. */
class RabbitTest extends ImTestSupport {

    @Test
    void unacknowledgedMessageIsSentAgainThreeTimes() {
        Client staff = connect("/web/10001?token=s");
        Client user = connect("/app/10101?token=u");
        // The user's message names no staff; the test expects it to reach the one staff online.
        user.send(chat(null, "hi"));
        long id = staff.next(1).at("/data/id").asLong();
        // The first delivery is followed by three resends with the same record Id, about one retry
        // delay apart.
        for (int retry = 0; retry < 3; retry++) {
            assertEquals(id, staff.next(1).at("/data/id").asLong());
        }
        // The user's message hash, keyed by record Id, is expected to lose this entry after the
        // last resend, and no fourth copy arrives.
        waitFor(() -> !redisTemplate.opsForHash().hasKey("MSG: 10101", id));
        staff.assertNone(m -> m.path("status").asInt() == 1);
    }

    @Test
    void acknowledgedMessageIsNotSentAgain() {
        Client staff = connect("/web/10002?token=s");
        Client user = connect("/app/10102?token=u");
        user.send(chat(null, "hi"));
        ObjectNode message = (ObjectNode) staff.next(1);
        long id = message.at("/data/id").asLong();
        // The staff echoes the message back as status 2 with a receive time, which counts as the
        // acknowledgement; the user then gets a status 3 frame.
        message.put("status", 2);
        ((ObjectNode) message.get("data")).put("receiveTime", System.currentTimeMillis());
        staff.send(message.toString());
        user.next(3);
        waitFor(() -> !redisTemplate.opsForHash().hasKey("MSG: 10102", id));
        staff.assertNone(m -> m.path("status").asInt() == 1);
    }

    @Test
    void usersOfAStaffWhoLeftGoToTheIdlestStaff() {
        Client leaving = connect("/web/11001?token=s1");
        Client user = connect("/app/11101?token=u");
        // The user's first message binds it to staff 11001, and the user gets a status 6 frame
        // describing that binding.
        user.send(chat(null, "hi"));
        leaving.next(1);
        user.next(6);
        Client idle = connect("/web/11002?token=s2");
        // Closing the first staff starts the staff-offline delay. After it, the user and the idle
        // staff both get status 6 naming 11002, and the departed staff's user set is gone from
        // Redis.
        leaving.close();
        assertIds(user.next(6).get("data"), 11002, 11101);
        assertIds(idle.next(6).get("data"), 11002, 11101);
        assertFalse(redisTemplate.hasKey("staff.userIds: 11001"));
    }

    @Test
    void disabledUserIsDisconnected() {
        Client user = connect("/app/12101?token=u");
        // Sends the user Id as a plain string. The user should get status -3, then be closed and
        // dropped from USER_GROUP.
        rabbitTemplate.convertAndSend("disable.user", "12101");
        user.next(-3);
        waitFor(() -> user.closed && !ChannelGroupService.USER_GROUP.containsKey(12101L));
    }

    @Test
    void orderGoesToTheCurrentOrTheStoredStaff() {
        Client current = connect("/web/13001?token=s1");
        Client stored = connect("/web/13002?token=s2");
        Client user = connect("/app/13101?token=u");
        connect("/app/13102?token=u");
        // Staff 13001 writes to user 13101, which binds that user to it.
        current.send(chat(13101L, "hello"));
        user.next(1);
        // User 13102 has no live binding, only a stored entry in the im.users hash, mapping user
        // Id to staff Id.
        redisTemplate.opsForHash().put("im.users", 13102L, 13002L);

        // Each order should reach the user's staff as status 5: the bound staff for 13101, the
        // stored staff for 13102, and no extra copy for 13001.
        rabbitTemplate.convertAndSend("push.order", order(13101L));
        assertEquals(13101L, current.next(5).at("/data/userId").asLong());
        rabbitTemplate.convertAndSend("push.order", order(13102L));
        assertEquals(13102L, stored.next(5).at("/data/userId").asLong());
        current.assertNone(m -> m.path("status").asInt() == 5);
    }

    private static OrderModel order(Long userId) {
        OrderModel order = new OrderModel();
        order.setUserId(userId);
        return order;
    }
}
