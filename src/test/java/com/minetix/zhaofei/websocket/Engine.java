package com.minetix.zhaofei.websocket;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Does the app engine's part in the tests: makes modules and calls, and collects their answers. */
final class Engine {

    /** A module for a window whose "webSocket" feature has this isGlobal param, or none for null. */
    static WebSocketModule module(String isGlobal) {
        Map<String, String> params = new HashMap<>();
        if (isGlobal != null) {
            params.put("isGlobal", isGlobal);
        }
        return new WebSocketModule(new UZWebView(Collections.singletonMap("webSocket", params)));
    }

    /** Calls a jsmethod with params given as JSON and gives back its answer: {ret, err}. */
    static JSONObject[] call(Consumer<UZModuleContext> method, String params) throws Exception {
        JSONObject[] answer = new JSONObject[2];
        method.accept(new UZModuleContext(new JSONObject(params), (ret, err) -> {
            answer[0] = ret;
            answer[1] = err;
        }));
        return answer;
    }

    static int errorCode(JSONObject[] answer) throws Exception {
        assertEquals(false, answer[0].getBoolean("status"));
        return answer[1].getInt("code");
    }

    static BlockingQueue<JSONObject> listen(WebSocketModule module) {
        BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        module.jsmethod_addEventListener(new UZModuleContext(new JSONObject(), (ret, err) -> events.add(ret)));
        return events;
    }

    static JSONObject next(BlockingQueue<JSONObject> events, String type) throws Exception {
        JSONObject event = events.poll(10, SECONDS);
        assertNotNull("no " + type + " event came", event);
        assertEquals(type, event.getString("evenType"));
        return event;
    }

    static String state(WebSocketModule module) {
        return module.jsmethod_getConnectState_sync(new UZModuleContext(new JSONObject(), null))
                .getJSONObject().optString("State");
    }

    /** Waits, five seconds at the most, for what comes from the connection's own threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /** Leaves no connection open: global mode keeps its connection in static fields. */
    static void closeAll(WebSocketModule... modules) throws Exception {
        for (WebSocketModule module : modules) {
            if (!state(module).equals("NOT_YET_CONNECTED")) {
                call(module::jsmethod_close, "{}");
            }
            waitUntil(() -> state(module).equals("NOT_YET_CONNECTED"));
        }
        WebSocketDelegate.moduleListenerContext = null;
    }
}
