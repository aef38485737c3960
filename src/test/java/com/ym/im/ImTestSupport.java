/*
 * Base class for the integration tests. Every test runs in one shared context with fixed ports and
 * one-second delays, starting from empty Redis keys and purged queues. Tests open WebSocket
 * clients through connect. On exit the base closes them and waits until the server's user and
 * staff groups are empty, so the next test starts with nobody online. Each Client records every
 * text message as Json, and next and assertNone read that log in order through a cursor.
 */
package com.ym.im;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ym.im.service.ChannelGroupService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the whole program against the local MariaDB, Redis and RabbitMQ, and talks to it as
 * users and staff do: real WebSocket connections on the Netty port and HTTP on Spring's port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"im.netty.port=19090", "im.delay.retry=1000", "im.delay.staff-offline=1000"})
abstract class ImTestSupport {

    // Shared by all clients to parse the frames they receive.
    static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    RedisTemplate<Object, Object> redisTemplate;

    @Autowired
    RabbitTemplate rabbitTemplate;

    @Autowired
    RabbitAdmin rabbitAdmin;

    @Autowired
    JdbcTemplate jdbcTemplate;

    @Autowired
    TestRestTemplate rest;

    private final List<Client> clients = new ArrayList<>();

    @BeforeEach
    void cleanState() {
        // Deletes the im.users hash, every staff user set and every message hash, matched by
        // pattern.
        for (String pattern : new String[] {"im.users", "staff.userIds: *", "MSG: *"}) {
            redisTemplate.delete(redisTemplate.keys(pattern));
        }
        // Empties all six queues, buffers included, so a delayed message from an earlier test
        // cannot arrive in this one.
        for (String queue : new String[] {"im.delay", "im.delay.buffer", "im.staff.offline",
                "im.staff.offline.buffer", "disable.user", "push.order"}) {
            // noWait false blocks until the broker confirms the purge.
            rabbitAdmin.purgeQueue(queue, false);
        }
    }

    @AfterEach
    void closeClients() {
        // abort drops each connection without a close handshake. The wait then gives the server up
        // to five seconds to notice and remove it.
        clients.forEach(Client::close);
        waitFor(() -> ChannelGroupService.USER_GROUP.isEmpty() && ChannelGroupService.STAFF_GROUP.isEmpty());
    }

    Client connect(String path) {
        // The Client is also the listener, so frames land in its received list.
        Client client = new Client();
        // join rethrows a failed handshake as a CompletionException, which refusedStatus catches.
        client.webSocket = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create("ws://localhost:19090" + path), client).join();
        clients.add(client);
        return client;
    }

    /** The HTTP status that refuses the WebSocket handshake. */
    int refusedStatus(String path) {
        // A handshake refused with, say, 401 returns 401. A successful connection stays open, is
        // added to clients and is closed after the test.
        try {
            connect(path);
        } catch (CompletionException e) {
            return ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode();
        }
        // 101 Switching Protocols is the status of a successful handshake.
        return 101;
    }

    static String chat(Long userId, String text) {
        // Builds a status 1 chat frame, leaving the userId field out when it is null. For example,
        // chat(null, "hi") gives {"status":1,"data":{"msgType":1,"msgInfo":"hi","sendTime":...}}.
        // text is inserted unescaped, so it must hold no quotes or backslashes.
        return "{\"status\":1,\"data\":{" + (userId == null ? "" : "\"userId\":" + userId + ",")
                + "\"msgType\":1,\"msgInfo\":\"" + text + "\",\"sendTime\":" + System.currentTimeMillis() + "}}";
    }

    // Polls every 50 ms and fails the test after five seconds.
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            sleep(50);
        }
    }

    static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrows as an unchecked exception so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    static class Client implements WebSocket.Listener {

        /**
         * Copy-on-write, because the HTTP client thread appends while the test thread reads.
         */
        final List<JsonNode> received = new CopyOnWriteArrayList<>();

        /**
         * volatile so the test thread sees the flag set by the client thread.
         */
        volatile boolean closed;

        WebSocket webSocket;

        /**
         * Collects fragments until last is true, since one message can arrive over several onText
         * calls.
         */
        private final StringBuilder text = new StringBuilder();

        /**
         * Cursor into received: the index of the first message that next has not yet passed.
         */
        private int read;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                try {
                    received.add(JSON.readTree(text.toString()));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                text.setLength(0);
            }
            // The client delivers only as many frames as requested. The default onOpen asks for
            // one, so each call must request the next, or the listener stalls.
            webSocket.request(1);
            // Returning null tells the client the data can be released at once.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed = true;
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            closed = true;
        }

        void send(String json) {
            webSocket.sendText(json, true).join();
        }

        /** The next message of this status, skipping the others before it. */
        JsonNode next(int status) {
            // Messages skipped on the way count as read. With received statuses [6, 1], next(1)
            // moves read to 2 and returns the second; a later next(6) will not find the earlier 6.
            waitFor(() -> {
                while (read < received.size()) {
                    if (received.get(read++).path("status").asInt() == status) {
                        return true;
                    }
                }
                return false;
            });
            // read was advanced past the match, so the match sits at read - 1.
            return received.get(read - 1);
        }

        /** Waits a while and checks that no such message came after those read. */
        void assertNone(Predicate<JsonNode> unwanted) {
            // Waits 700 ms for late arrivals, then checks only the unread messages without
            // advancing read; a failure prints the whole log.
            sleep(700);
            List<JsonNode> unread = received.subList(read, received.size());
            assertTrue(unread.stream().noneMatch(unwanted), received::toString);
        }

        void close() {
            if (!closed) {
                // Closes the connection at once; skipped when the server already closed it.
                webSocket.abort();
            }
        }
    }

    static void assertIds(JsonNode data, long staffId, long userId) {
        // asLong of a missing field gives 0, so a missing Id fails the comparison.
        assertEquals(staffId, data.path("staffId").asLong());
        assertEquals(userId, data.path("userId").asLong());
    }
}
