// Stand-in for the WebSocket server that an app connects to: it echoes what it gets.
package echo;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

/**
 * Listens on the loopback address, speaks the subprotocol "chat" as well as none, and sends each
 * text frame back as text and each binary frame back as binary. Each handshake's request fields
 * and each message it gets are printed and kept: a text as a String, a binary frame as a byte[].
 */
public class EchoServer extends WebSocketServer {

    public final BlockingQueue<Map<String, String>> handshakes = new LinkedBlockingQueue<>();
    public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /** Port 0 takes a free port, which getPort() gives once started. */
    public EchoServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port), Collections.singletonList(new Draft_6455(
                Collections.emptyList(), Arrays.<IProtocol>asList(new Protocol("chat"), new Protocol("")))));
        setReuseAddr(true);
    }

    public void startAndWait() throws InterruptedException {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("echo server did not start");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> fields = new LinkedHashMap<>();
        handshake.iterateHttpFields().forEachRemaining(name -> fields.put(name, handshake.getFieldValue(name)));
        System.out.println("server: handshake " + handshake.getResourceDescriptor() + " " + fields);
        handshakes.add(fields);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("server: text " + message);
        received.add(message);
        conn.send(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        System.out.println("server: binary " + bytes.length + " bytes");
        received.add(bytes);
        conn.send(bytes);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("server: error " + ex);
    }
}
