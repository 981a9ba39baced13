package com.minetix.zhaofei.websocket;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Turns the text of a message into a binary frame's bytes and back, as UTF-8.
 */
public class TopNTool {

    // Reads the bytes that remain in the buffer
    public static String getString(ByteBuffer bytes){
        return StandardCharsets.UTF_8.decode(bytes).toString();
    }

    public static ByteBuffer getByteBuffer(String text){
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }
}
