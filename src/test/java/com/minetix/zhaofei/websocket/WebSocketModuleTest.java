/*
 * Runs every test twice, once with isGlobal "true" and once with "false". Each run gets a fresh
 * module and an echo server on a free port. connect registers a listener, opens with the server's
 * url and waits for Connected. closeAndWait closes and expects code 1000. Together the tests cover
 * handshake fields, text and binary echo, the ping loop, state, reopening, refused calls and an
 * unreachable server.
 */
package com.minetix.zhaofei.websocket;

import static com.minetix.zhaofei.websocket.Engine.call;
import static com.minetix.zhaofei.websocket.Engine.errorCode;
import static com.minetix.zhaofei.websocket.Engine.next;
import static com.minetix.zhaofei.websocket.Engine.state;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import echo.EchoServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Each job in each mode: the global connection of WebSocketDelegate, and the module's own. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class WebSocketModuleTest {

    /**
     * The name puts the mode into each test's reported name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "isGlobal={0}")
    public static List<Object[]> modes() {
        return Arrays.asList(new Object[] {"true"}, new Object[] {"false"});
    }

    private final String isGlobal;
    private EchoServer server;
    private WebSocketModule module;
    private BlockingQueue<JSONObject> events;
    private String url;

    public WebSocketModuleTest(String isGlobal) {
        this.isGlobal = isGlobal;
    }

    @Before
    public void setUp() throws Exception {
        server = new EchoServer(0);
        server.startAndWait();
        url = "ws://127.0.0.1:" + server.getPort();
        // Made after the server is up, and afresh for each test.
        module = Engine.module(isGlobal);
    }

    @After
    public void tearDown() throws Exception {
        Engine.closeAll(module);
        server.stop(1000);
    }

    private void connect(String params) throws Exception {
        // Registered before open so that the Connected event cannot be missed. Each connect
        // replaces the queue.
        events = Engine.listen(module);
        // The url is put last, so it overrides any url in the given params.
        JSONObject[] answer = call(module::jsmethod_open, new JSONObject(params).put("url", url).toString());
        assertEquals("{\"status\":true}", answer[0].toString());
        next(events, "Connected");
    }

    private void closeAndWait() throws Exception {
        assertEquals("{\"status\":true}", call(module::jsmethod_close, "{}")[0].toString());
        assertEquals(1000, next(events, "Closed").getInt("errorCode"));
    }

    @Test
    public void openConnectsWithHeadersAndProtocol() throws Exception {
        // The keys of headers become handshake fields. "chat" is accepted because the server
        // speaks that subprotocol.
        connect("{\"headers\": {\"token\": \"t1\"}, \"protocols\": [\"chat\"]}");

        Map<String, String> fields = server.handshakes.poll(5, SECONDS);
        assertEquals("t1", fields.get("token"));
        assertEquals("chat", fields.get("Sec-WebSocket-Protocol"));
    }

    @Test
    public void sendTextIsEchoed() throws Exception {
        connect("{}");

        // The echo comes back as a ReturnData event carrying the same text.
        assertEquals(true, call(module::jsmethod_send, "{\"data\": \"hello\"}")[0].getBoolean("status"));
        assertEquals("hello", server.received.poll(5, SECONDS));
        assertEquals("hello", next(events, "ReturnData").getString("data"));
    }

    @Test
    public void sendAsBytesGoesAsBinaryFrame() throws Exception {
        // The key is spelled "isBtyes". Given at open, it makes later sends binary; the second
        // half gives it on the send instead.
        connect("{\"isBtyes\": true}");
        assertBinaryEcho("{\"data\": {\"a\": \"é1\"}}");
        // Closing between the halves makes the second open start without the first's setting.
        closeAndWait();

        connect("{}");
        assertBinaryEcho("{\"data\": {\"a\": \"é1\"}, \"isBtyes\": true}");
    }

    private void assertBinaryEcho(String params) throws Exception {
        call(module::jsmethod_send, params);
        // The server keeps binary frames as byte[], so a text frame would fail this cast.
        byte[] frame = (byte[]) server.received.poll(5, SECONDS);
        // An object sent as data goes out as its compact JSON text in UTF-8. "é" takes two bytes,
        // so these 10 characters make 11 bytes.
        assertArrayEquals("{\"a\":\"é1\"}".getBytes(StandardCharsets.UTF_8), frame);
        assertEquals("{\"a\":\"é1\"}", next(events, "ReturnData").getString("data"));
    }

    @Test
    public void pingLoopSendsPingDataEveryInterval() throws Exception {
        // Interval 0 sends nothing, even after 3 s of looper time.
        connect("{\"pingInterval\": 0, \"pingData\": \"hb\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(server.received.poll(300, MILLISECONDS));
        closeAndWait();

        // The pings are timed on the main looper, so each idleFor of 1 s brings one "hb".
        connect("{\"pingInterval\": 1, \"pingData\": \"hb\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("hb", server.received.poll(5, SECONDS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("hb", server.received.poll(5, SECONDS));
    }

    @Test
    public void connectStateFollowsTheConnection() throws Exception {
        // Before any open the state is NOT_YET_CONNECTED.
        assertEquals("NOT_YET_CONNECTED", state(module));
        connect("{}");
        assertEquals("OPEN", state(module));
        closeAndWait();
        assertEquals("NOT_YET_CONNECTED", state(module));
    }

    @Test
    public void closeEndsTheConnectionAndAllowsANewOpen() throws Exception {
        connect("{}");
        closeAndWait();
        // The second open succeeding shows that close resets the state.
        connect("{}");
    }

    @Test
    public void openAgainWhileConnectingLeavesOnlyTheNewConnection() throws Exception {
        events = Engine.listen(module);
        String params = new JSONObject().put("url", url).toString();
        call(module::jsmethod_open, params);
        // The second open gets status true, not code 2, because the first has not yet connected.
        assertEquals(true, call(module::jsmethod_open, params)[0].getBoolean("status"));

        next(events, "Connected");
        // Waits for up to two handshakes, so both attempts have reached the server before the
        // count is checked.
        server.handshakes.poll(5, SECONDS);
        server.handshakes.poll(5, SECONDS);
        Engine.waitUntil(() -> server.getConnections().size() == 1);
        assertEquals(1, server.getConnections().size());
        assertEquals("OPEN", state(module));
        // Only one Connected event comes; the replaced attempt reports nothing further.
        assertNull(events.poll(300, MILLISECONDS));
    }

    @Test
    public void callsInTheWrongStateOrWithWrongParamsAreRefused() throws Exception {
        // A missing or empty url gives code 1, and a malformed host gives -1. send and close
        // before any open give 1.
        assertEquals(1, errorCode(call(module::jsmethod_open, "{}")));
        assertEquals(1, errorCode(call(module::jsmethod_open, "{\"url\": \"\"}")));
        assertEquals(-1, errorCode(call(module::jsmethod_open, "{\"url\": \"ws://bad host\"}")));
        assertEquals(1, errorCode(call(module::jsmethod_send, "{\"data\": \"x\"}")));
        assertEquals(1, errorCode(call(module::jsmethod_close, "{}")));

        connect("{}");
        assertEquals(2, errorCode(call(module::jsmethod_open, "{\"url\": \"" + url + "\"}")));
        // A number or an array as data is refused with -1; the earlier tests show that a string
        // and an object are accepted.
        assertEquals(-1, errorCode(call(module::jsmethod_send, "{\"data\": 5}")));
        assertEquals(-1, errorCode(call(module::jsmethod_send, "{\"data\": [\"x\"]}")));
    }

    @Test
    public void aServerThatIsNotThereGivesErrorThenClosed() throws Exception {
        int port;
        // The port is bound and at once freed, so nothing listens there when open runs.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        events = Engine.listen(module);
        call(module::jsmethod_open, "{\"url\": \"ws://127.0.0.1:" + port + "\"}");

        // Error comes first, then Closed, and the state is back to NOT_YET_CONNECTED.
        next(events, "Error");
        next(events, "Closed");
        assertEquals("NOT_YET_CONNECTED", state(module));
    }
}
