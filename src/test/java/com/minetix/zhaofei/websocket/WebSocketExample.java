/*
 * Drives a module the way app JavaScript would, by reading a call file one line at a time. It
 * starts an echo server on port 8887 and runs the delegate's app-create hook once. Each line then
 * waits, switches the current window, cleans a window's module, or invokes a jsmethod by
 * reflection and prints the answer. A window's module is made the first time that window is used
 * and then reused, so its connection and listeners last across lines.
 */
package com.minetix.zhaofei.websocket;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import echo.EchoServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the app engine's part: starts the app, makes windows and their modules, and passes them the
 * calls of a file (-Dcalls) as the app's JavaScript would, against EchoServer on 127.0.0.1:8887.
 * Its name keeps it out of the test run: mvn -q test -Dtest=WebSocketExample -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketExample {

    /**
     * Keyed by window number. Every module made here takes the same isGlobal system property.
     */
    private final Map<Integer, WebSocketModule> windows = new HashMap<>();

    @Test
    public void run() throws Exception {
        EchoServer server = new EchoServer(8887);
        server.startAndWait();
        try {
            // Called once, before any line is read and before any module exists.
            new WebSocketDelegate().onApplicationCreate(RuntimeEnvironment.getApplication(), new AppInfo());
            int window = 1;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
                line = line.trim();
                // Lines are trimmed first, so an indented "#" line is skipped too.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Splits at the first run of whitespace only, so the JSON argument may hold
                // spaces: `send {"data": "a b"}` gives "send" and `{"data": "a b"}`.
                String[] words = line.split("\\s+", 2);
                String arg = words.length > 1 ? words[1] : "";
                if (words[0].equals("wait")) {
                    pass(Long.parseLong(arg));
                } else if (words[0].equals("window")) {
                    window = Integer.parseInt(arg);
                } else if (words[0].equals("clean")) {
                    module(window).onClean();
                } else {
                    // A call with no argument gets the params "{}".
                    call(module(window), words[0], new JSONObject(arg.isEmpty() ? "{}" : arg));
                }
            }
        } finally {
            // Runs even when a line throws, so the port is released.
            server.stop(1000);
        }
    }

    private WebSocketModule module(int window) {
        // A null property makes Engine.module put no isGlobal param.
        return windows.computeIfAbsent(window, n -> Engine.module(System.getProperty("isGlobal")));
    }

    private static void call(WebSocketModule module, String name, JSONObject params) throws Exception {
        UZModuleContext context = new UZModuleContext(params,
                (ret, err) -> System.out.println(name + " ret=" + ret + " err=" + err));
        try {
            // getMethod finds public methods only. If the asynchronous jsmethod_<name> is absent,
            // the _sync variant is tried, and its result is printed here rather than through the
            // callback. If neither exists, the exception from the lookup ends the run.
            module.getClass().getMethod("jsmethod_" + name, UZModuleContext.class).invoke(module, context);
        } catch (NoSuchMethodException e) {
            Method sync = module.getClass().getMethod("jsmethod_" + name + "_sync", UZModuleContext.class);
            ModuleResult result = (ModuleResult) sync.invoke(module, context);
            System.out.println(name + " ret=" + result.getJSONObject());
        }
    }

    /** Lets ms pass, running the main looper in step with real time as Android's main thread would. */
    private static void pass(long ms) throws InterruptedException {
        // Sleeps in slices of at most 10 ms and idles the looper by the real time that passed.
        // Delayed tasks therefore run close to when they fall due. For ms=25 the slices are about
        // 10, 10 and 5; done can end slightly past ms.
        long start = System.nanoTime();
        long done = 0;
        while (done < ms) {
            Thread.sleep(Math.min(10, ms - done));
            long now = (System.nanoTime() - start) / 1_000_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - done));
            done = now;
        }
    }
}
