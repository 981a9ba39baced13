/*
 * Checks the two connection modes with two modules, each standing for one window. Every test gets
 * a fresh echo server on a free port and a shared open-params string. Teardown closes whatever
 * either module left open.
 */
package com.minetix.zhaofei.websocket;

import static com.minetix.zhaofei.websocket.Engine.call;
import static com.minetix.zhaofei.websocket.Engine.next;
import static com.minetix.zhaofei.websocket.Engine.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import echo.EchoServer;

import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two windows' modules: their own connections with isGlobal "false", one shared one otherwise. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketModesTest {

    private EchoServer server;
    private String open;
    private WebSocketModule first;
    private WebSocketModule second;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port, so the url is built only after start.
        server = new EchoServer(0);
        server.startAndWait();
        open = "{\"url\": \"ws://127.0.0.1:" + server.getPort() + "\"}";
    }

    @After
    public void tearDown() throws Exception {
        // closeAll also clears the delegate's static listener context, so a global connection
        // cannot carry into the next test.
        Engine.closeAll(first, second);
        server.stop(1000);
    }

    @Test
    public void perInstanceModulesKeepTheirOwnConnections() throws Exception {
        first = Engine.module("false");
        second = Engine.module("false");
        BlockingQueue<JSONObject> firstEvents = Engine.listen(first);
        BlockingQueue<JSONObject> secondEvents = Engine.listen(second);
        call(first::jsmethod_open, open);
        next(firstEvents, "Connected");
        call(second::jsmethod_open, open);
        next(secondEvents, "Connected");
        // Two server-side connections show that each module opened its own socket.
        assertEquals(2, server.getConnections().size());

        first.onClean();
        // The state changes at once, but the server learns of the close on other threads, hence
        // the wait below.
        assertEquals("NOT_YET_CONNECTED", state(first));
        Engine.waitUntil(() -> server.getConnections().size() == 1);
        assertEquals(1, server.getConnections().size());
        // Cleaning one window leaves the other module's connection open.
        assertEquals("OPEN", state(second));
    }

    @Test
    public void globalModulesShareOneConnection() throws Exception {
        first = Engine.module("true");
        // With no isGlobal param in the window's config, a module falls back to global mode
        second = Engine.module(null);
        // Only first registers a listener, yet events from second's calls arrive here.
        BlockingQueue<JSONObject> events = Engine.listen(first);
        call(first::jsmethod_open, open);
        next(events, "Connected");
        // In this mode onClean leaves the shared connection open, as the next line checks.
        first.onClean();

        assertEquals("OPEN", state(second));
        // Code 2: the shared connection is already open.
        assertEquals(2, Engine.errorCode(call(second::jsmethod_open, open)));
        call(second::jsmethod_send, "{\"data\": \"from second\"}");
        assertEquals("from second", next(events, "ReturnData").getString("data"));
        assertTrue(call(second::jsmethod_close, "{}")[0].getBoolean("status"));
        assertEquals(1000, next(events, "Closed").getInt("errorCode"));
        // Closing through second also ends first's connection.
        assertEquals("NOT_YET_CONNECTED", state(first));
        // One handshake in all shows that a single socket served both modules.
        assertEquals(1, server.handshakes.size());
    }
}
