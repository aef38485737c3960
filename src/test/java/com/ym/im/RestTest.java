/*
 * Calls the REST endpoints over HTTP on Spring's random port, while real WebSocket clients create
 * the online state those endpoints read. It covers the staff list, forwarding a user to another
 * staff, the one-time user list of a departed staff, unbinding a user, and checking a binding.
 * Replies are MsgBody Json, so most checks read status and data from the body, while validation
 * failures appear as HTTP 400 instead.
 */
package com.ym.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.ym.im.entity.IdModel;
import com.ym.im.service.ChannelGroupService;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/** Jobs 14-18: the REST endpoints, with the online state made by real connections. */
class RestTest extends ImTestSupport {

    @Test
    void staffListShowsOnlineStaffWithoutChannels() {
        connect("/web/14001?token=s");
        JsonNode body = get("/staff/getStaffList");
        assertEquals(200, body.path("status").asInt());
        JsonNode staff = body.at("/data/0");
        assertEquals(14001L, staff.path("staffId").asLong());
        // An online staff with no users shows an empty userIds list and no channel field, because
        // the channel is excluded from Json.
        assertEquals(0, staff.path("userIds").size());
        assertNull(staff.get("channel"));
    }

    @Test
    void forwardMovesTheUserToTheNewStaff() {
        Client old = connect("/web/15001?token=s1");
        Client target = connect("/web/15002?token=s2");
        Client user = connect("/app/15101?token=u");
        // The staff writes first, which binds the user to 15001.
        old.send(chat(15101L, "hello"));
        user.next(6);
        // Forwarding to a second online staff sends status 6 naming 15002 to both the user and the
        // new staff, and leaves the old staff's set empty.
        JsonNode body = rest.postForObject("/staff/forward", new IdModel(15002L, 15101L), JsonNode.class);
        assertEquals(200, body.path("status").asInt());
        assertIds(user.next(6).get("data"), 15002, 15101);
        assertIds(target.next(6).get("data"), 15002, 15101);
        assertEquals(Set.of(), ChannelGroupService.STAFF_GROUP.get(15001L).getUserIds());

        // Forwarding to 15003, which never connected, gives 1001. A body without userId fails
        // validation with HTTP 400.
        body = rest.postForObject("/staff/forward", new IdModel(15003L, 15101L), JsonNode.class);
        assertEquals(1001, body.path("status").asInt());
        assertEquals(HttpStatus.BAD_REQUEST,
                rest.postForEntity("/staff/forward", Map.of("staffId", 15002), String.class).getStatusCode());
    }

    @Test
    void userListIsReadOnceAfterTheStaffLeft() {
        // Seeds the set a departed staff leaves in Redis. The first read returns 16101 and the
        // second finds nothing, so reading consumes the set.
        redisTemplate.opsForSet().add("staff.userIds: 16001", 16101L);
        assertEquals(16101L, get("/user/list?staffId=16001").at("/data/0").asLong());
        assertEquals(0, get("/user/list?staffId=16001").path("data").size());
    }

    @Test
    void deleteFromListUnbindsTheUser() {
        Client staff = connect("/web/17001?token=s");
        Client user = connect("/app/17101?token=u");
        staff.send(chat(17101L, "hello"));
        user.next(6);
        // Deleting clears the binding on both the user and the staff side. Repeating it with a
        // staff the user is not bound to gives 400 in the body.
        assertEquals(200, delete(new IdModel(17001L, 17101L)).path("status").asInt());
        assertNull(ChannelGroupService.USER_GROUP.get(17101L).getStaffId());
        assertEquals(Set.of(), ChannelGroupService.STAFF_GROUP.get(17001L).getUserIds());
        assertEquals(400, delete(new IdModel(17002L, 17101L)).path("status").asInt());
    }

    @Test
    void checkBindingFailsOnlyForAnotherStaff() {
        Client staff = connect("/web/18001?token=s");
        Client user = connect("/app/18101?token=u");
        // An unbound user passes for any staff. Once bound, only the bound staff passes; another
        // staff gets 1002 with the bound staff Id as data. User 18102 never connected and passes.
        // Leaving out userId gives HTTP 400.
        assertEquals(200, get("/user/checkBinding?staffId=18002&userId=18101").path("status").asInt());
        staff.send(chat(18101L, "hello"));
        user.next(6);
        assertEquals(200, get("/user/checkBinding?staffId=18001&userId=18101").path("status").asInt());
        JsonNode body = get("/user/checkBinding?staffId=18002&userId=18101");
        assertEquals(1002, body.path("status").asInt());
        assertEquals(18001L, body.path("data").asLong());
        assertEquals(200, get("/user/checkBinding?staffId=18002&userId=18102").path("status").asInt());
        assertEquals(HttpStatus.BAD_REQUEST,
                rest.getForEntity("/user/checkBinding?staffId=18001", String.class).getStatusCode());
    }

    private JsonNode get(String path) {
        return rest.getForObject(path, JsonNode.class);
    }

    private JsonNode delete(IdModel idModel) {
        // A DELETE with a body needs exchange, because RestTemplate's delete method sends no body.
        return rest.exchange("/user/list", HttpMethod.DELETE, new HttpEntity<>(idModel), JsonNode.class).getBody();
    }
}
