/*
 * Drives the IM server through WebSocket clients from the support class, then checks what each
 * action leaves behind: the static USER_GROUP and STAFF_GROUP maps in ChannelGroupService, Redis
 * hashes and sets, and chat_record rows. Frames are read with next and a number and compared by id
 * or by the staff and user ids in their data. Each test uses its own block of ids so that entries
 * in the shared maps and in Redis stay apart.
 */
package com.ym.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.ym.im.service.ChannelGroupService;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Jobs 1-9: what users and staff do on the WebSocket server. */
class WebSocketTest extends ImTestSupport {

    @Test
    void userConnectRestoresBindingAndTellsEveryStaff() {
        // Seeds the saved binding of user 1101 to staff 1001 in the im.users hash before the user
        // connects, so the last assertion shows the binding was restored rather than chosen.
        redisTemplate.opsForHash().put("im.users", 1101L, 1001L);
        Client staff = connect("/web/1001?token=s1");
        Client other = connect("/web/1002?token=s2");
        connect("/app/1101?token=u");
        // Staff 1002 is not bound to the user, yet both staff are expected to get the same frame
        // naming 1001 and 1101.
        assertIds(staff.next(4).get("data"), 1001, 1101);
        assertIds(other.next(4).get("data"), 1001, 1101);
        assertEquals(1001L, ChannelGroupService.USER_GROUP.get(1101L).getStaffId());
    }

    @Test
    void staffConnectTakesItsSavedUsers() {
        // The key is written exactly as the server is expected to read it, including the space
        // after the colon.
        redisTemplate.opsForSet().add("staff.userIds: 2001", 2101L, 2102L);
        connect("/web/2001?token=s");
        // The staff is registered after the handshake, so the test waits for the map entry before
        // reading its user ids.
        waitFor(() -> ChannelGroupService.STAFF_GROUP.containsKey(2001L));
        assertEquals(Set.of(2101L, 2102L), ChannelGroupService.STAFF_GROUP.get(2001L).getUserIds());
    }

    @Test
    @ExtendWith(OutputCaptureExtension.class)
    void connectWithoutTokenOrWithUnknownTypeIsRefused(CapturedOutput output) {
        // Three refusals: no token, an unknown path type, and a path with no id segment; none may
        // leave a user entry behind.
        assertEquals(401, refusedStatus("/app/3101"));
        assertEquals(401, refusedStatus("/foo/3101?token=t"));
        assertEquals(401, refusedStatus("/app?token=t"));
        assertTrue(ChannelGroupService.USER_GROUP.isEmpty());
        // Gives errors logged after the refusals time to reach the captured output before it is
        // searched.
        sleep(500);
        assertFalse(output.getAll().contains("NullPointerException"));
    }

    @Test
    void secondLoginClosesTheFirst() {
        Client first = connect("/app/4101?token=a");
        Client second = connect("/app/4101?token=b");
        first.next(-2);
        waitFor(() -> first.closed);
        // The stored token is the query token with a "Bearer " prefix.
        assertEquals("Bearer b", ChannelGroupService.USER_GROUP.get(4101L).getToken());
        assertFalse(second.closed);

        Client staff = connect("/web/4101?token=s1");
        // Staff 4101 shares its number with user 4101; adding that user to the staff's set checks
        // that a second staff login replaces only the staff connection and leaves the user's token
        // alone.
        ChannelGroupService.STAFF_GROUP.get(4101L).getUserIds().add(4101L);
        connect("/web/4101?token=s2");
        assertEquals("Bearer b", ChannelGroupService.USER_GROUP.get(4101L).getToken());
        waitFor(() -> staff.closed);
        sleep(300);
        assertEquals("Bearer s2", ChannelGroupService.STAFF_GROUP.get(4101L).getToken());
    }

    @Test
    void userMessageIsSavedAndGoesToTheIdlestStaff() {
        Client busy = connect("/web/5001?token=s1");
        Client idle = connect("/web/5002?token=s2");
        // Gives staff 5001 two users while 5002 has none, which makes 5002 the idlest.
        ChannelGroupService.STAFF_GROUP.get(5001L).getUserIds().addAll(Set.of(9998L, 9999L));
        Client user = connect("/app/5101?token=u");
        user.send(chat(null, "hi"));
        long id = user.next(2).at("/data/id").asLong();
        assertIds(user.next(6).get("data"), 5002, 5101);
        assertEquals(id, idle.next(1).at("/data/id").asLong());
        assertTrue(redisTemplate.opsForHash().hasKey("MSG: 5101", id));
        // User-sent rows are expected to have send_receive 0; staff-sent rows have 1.
        assertEquals(0, (int) jdbcTemplate.queryForObject(
                "SELECT send_receive FROM chat_record WHERE id = ? AND user_id = 5101", Integer.class, id));

        // Binds the user to 5003, which never connected, so the next message must be routed again;
        // it should reach 5002 while busy 5001 gets no status-1 frame.
        ChannelGroupService.USER_GROUP.get(5101L).setStaffId(5003L);
        user.send(chat(null, "my staff left"));
        long second = user.next(2).at("/data/id").asLong();
        assertIds(user.next(6).get("data"), 5002, 5101);
        waitFor(() -> idle.received.stream().anyMatch(m -> m.at("/data/id").asLong() == second));
        busy.assertNone(m -> m.path("status").asInt() == 1);
    }

    @Test
    void staffMessageGoesToItsUserOnly() {
        Client staff = connect("/web/6001?token=s1");
        Client other = connect("/web/6002?token=s2");
        Client user = connect("/app/6101?token=u");
        staff.send(chat(6101L, "hello"));
        long id = staff.next(2).at("/data/id").asLong();
        assertIds(user.next(6).get("data"), 6001, 6101);
        assertEquals(id, user.next(1).at("/data/id").asLong());
        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM chat_record WHERE id = ?", id);
        assertEquals(1, row.get("send_receive"));
        assertEquals(6001L, row.get("staff_id"));

        // Staff 6002 writes to a user bound to 6001; it gets a frame naming 6001 and 6101, and the
        // user never sees the text.
        other.send(chat(6101L, "me too"));
        assertIds(other.next(7).get("data"), 6001, 6101);
        user.assertNone(m -> m.at("/data/msgInfo").asText().equals("me too"));

        // User 6102 never connected; the message is still echoed, and 6001 is saved as its staff
        // in im.users.
        staff.send(chat(6102L, "offline"));
        staff.next(2);
        waitFor(() -> Long.valueOf(6001L).equals(redisTemplate.opsForHash().get("im.users", 6102L)));
    }

    @Test
    void acknowledgeStoresReceiveTimeAndTellsTheSender() {
        Client staff = connect("/web/7001?token=s");
        Client user = connect("/app/7101?token=u");
        user.send(chat(null, "hi"));
        JsonNode message = staff.next(1);
        long id = message.at("/data/id").asLong();
        ((com.fasterxml.jackson.databind.node.ObjectNode) message).put("status", 2);
        ((com.fasterxml.jackson.databind.node.ObjectNode) message.get("data")).put("receiveTime", 1700000000000L);
        staff.send(message.toString());
        assertEquals(id, user.next(3).at("/data/id").asLong());
        Map<String, Object> row = jdbcTemplate.queryForMap("SELECT * FROM chat_record WHERE id = ?", id);
        assertEquals(1700000000000L, ((java.sql.Timestamp) row.get("receive_time")).getTime());
        assertNotNull(row.get("modify_time"));
        // The cached copy in the user's MSG hash is rewritten so it starts with status 3.
        waitFor(() -> String.valueOf(redisTemplate.opsForHash().get("MSG: 7101", id)).startsWith("{\"status\":3"));
    }

    @Test
    void frameThatIsNotJsonIsAnsweredAndTheConnectionStays() {
        Client user = connect("/app/8101?token=u");
        user.send("not json");
        // The error frame quotes the bad input, and the chat that follows shows the connection
        // still works.
        assertTrue(user.next(-1).path("message").asText().contains("not json"));
        user.send(chat(null, "still here"));
        user.next(2);
        assertFalse(user.closed);
    }

    @Test
    void disconnectSavesBindings() {
        Client staff = connect("/web/9001?token=s");
        Client user = connect("/app/9101?token=u");
        // A second user stays online so the staff still has a user when it disconnects.
        Client stays = connect("/app/9102?token=u");
        user.send(chat(null, "hi"));
        stays.send(chat(null, "hi"));
        user.next(6);
        stays.next(6);
        user.close();
        waitFor(() -> Long.valueOf(9001L).equals(redisTemplate.opsForHash().get("im.users", 9101L)));
        assertFalse(ChannelGroupService.USER_GROUP.containsKey(9101L));

        staff.close();
        waitFor(() -> ChannelGroupService.STAFF_GROUP.isEmpty());
        // On disconnect, the staff's remaining user 9102 is saved to its Redis set.
        assertTrue(redisTemplate.opsForSet().isMember("staff.userIds: 9001", 9102L));
    }
}
