/*
 * Keeps one WebSocket connection for the whole process in static fields, so every module instance
 * in global mode shares it. open builds a Draft_6455 from the requested subprotocol names and
 * creates a client whose callbacks turn open, message, close and error into JSON events on the
 * single listener context. It then starts connecting. After the handshake succeeds, a
 * Handler-driven loop sends a text ping at a fixed interval until onClose clears the client or
 * onError stops the loop. Callers set mStep, mPingData and mIsBtyes before calling open, because
 * onOpen and the ping loop read them.
 */
package com.minetix.zhaofei.websocket;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketDelegate extends ApplicationDelegate {

    /**
     * The current client, or null before the first open and after its onClose; every callback
     * checks itself against this field and backs off if it has been replaced.
     */
    public static WebSocketClient webSocketClient;
    /**
     * Single event sink for all global-mode modules; each addEventListener call replaces the
     * previous one, and events are dropped while it is null.
     */
    public static UZModuleContext moduleListenerContext;

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that initializes
     * this class; the ping loop runs there, not on the socket thread.
     */
    private static Handler handler = new Handler();

    /**
     * Ping interval in seconds, copied from pingInterval by open; zero or less keeps onOpen from
     * starting the loop.
     */
    public static int mStep = 1;
    public static String mPingData = "ping";
    /**
     * Default binary flag that send falls back to when a call gives no isBtyes option.
     */
    public static boolean mIsBtyes = false;

    // Sends mPingData every mStep seconds while a client exists
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Read once: onClose may null the field on the socket thread during this tick.
            WebSocketClient client = webSocketClient;
            if (client == null){
                handler.removeCallbacks(runnable);
            }else{
                // Rescheduling before the send keeps the loop alive on ticks where the socket is
                // not OPEN. With mStep 5 the first ping goes out one second after onOpen, then
                // every 5000 ms.
                handler.postDelayed(this, mStep * 1000);
                if (client.getReadyState().equals(ReadyState.OPEN)){
                    try {
                        client.send(mPingData);
                    } catch (WebsocketNotConnectedException e) {
                        // The connection closed after the state check, and onClose ends the loop.
                    }
                }

            }
        }
    };

    /**
     * Returns once connect has started the library's connection thread; success or failure reaches
     * the listener later as a Connected or Error event. An unparsable url throws from new URI
     * before the field is assigned, so the old client stays in place.
     */
    public static void open(String url, Map<String, String> headerMap, JSONArray protocolNames) throws Exception {
        List<IExtension> extensions = new ArrayList<IExtension>();
        List<IProtocol> protocols   = new ArrayList<IProtocol>();
        Draft_6455      draft6455   = new Draft_6455();

        // Each non-empty name adds one DefaultExtension and one Protocol, so the names ["chat",
        // ""] yield one of each; an empty or missing array keeps the default draft.
        if (protocolNames != null && protocolNames.length() > 0){
            for (int i = 0; i < protocolNames.length(); i++){
                String name = protocolNames.optString(i);
                if (!TextUtils.isEmpty(name)){
                    extensions.add(new DefaultExtension());
                    protocols.add(new Protocol(name));
                }
            }

            draft6455 = new Draft_6455(extensions, protocols);
        }

        webSocketClient = new WebSocketClient(new URI(url), draft6455, headerMap) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // A client that a later open has replaced closes itself here, and none of its
                // callbacks touch the shared state.
                if (webSocketClient != this){
                    close();
                    return;
                }
                if (mStep > 0){
                    handler.postDelayed(runnable, 1000);
                }

                if (moduleListenerContext != null){
                    JSONObject jsonObject = new JSONObject();
                    setJSONObject(jsonObject, "status", true);
                    setJSONObject(jsonObject, "evenType", "Connected");

                    moduleListenerContext.success(jsonObject, false);
                }
            }

            @Override
            public void onMessage(String message) {

                if (moduleListenerContext != null){
                    JSONObject jsonObject = new JSONObject();
                    setJSONObject(jsonObject, "status", true);
                    setJSONObject(jsonObject, "evenType", "ReturnData");
                    setJSONObject(jsonObject, "data", message);

                    moduleListenerContext.success(jsonObject, false);
                }

            }

            @Override
            public void onMessage(ByteBuffer bytes) {

                if (moduleListenerContext != null){
                    JSONObject jsonObject = new JSONObject();
                    setJSONObject(jsonObject, "status", true);
                    setJSONObject(jsonObject, "evenType", "ReturnData");
                    // Binary frames are turned into text by TopNTool.getString so they fit the
                    // same ReturnData event as text frames.
                    setJSONObject(jsonObject, "data", TopNTool.getString(bytes));

                    moduleListenerContext.success(jsonObject, false);
                }

            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (webSocketClient != this){
                    return;
                }
                // Clearing the field makes getReadyState report NOT_YET_CONNECTED, which lets a
                // later open proceed, and makes the next ping tick stop itself.
                webSocketClient = null;
                handler.removeCallbacks(runnable);

                if (moduleListenerContext != null){
                    JSONObject jsonObject = new JSONObject();
                    setJSONObject(jsonObject, "status", true);
                    setJSONObject(jsonObject, "evenType", "Closed");
                    setJSONObject(jsonObject, "errorCode", code);
                    setJSONObject(jsonObject, "errorMesage", reason);

                    moduleListenerContext.success(jsonObject, false);
                }

            }

            @Override
            public void onError(Exception ex) {
                if (webSocketClient != this){
                    return;
                }
                ex.printStackTrace();
                // Stops pings but leaves the field set, so getReadyState then reports this
                // client's own state.
                handler.removeCallbacks(runnable);

                if (moduleListenerContext != null){
                    JSONObject jsonObject = new JSONObject();
                    setJSONObject(jsonObject, "status", true);
                    setJSONObject(jsonObject, "evenType", "Error");
                    setJSONObject(jsonObject, "errorMesage", ex.getMessage());

                    moduleListenerContext.success(jsonObject, false);
                }

            }
        };

        webSocketClient.connect();
    }

    /**
     * Maps a missing client to NOT_YET_CONNECTED so callers need no null check.
     */
    public static ReadyState getReadyState(){
        if (webSocketClient == null){
            return ReadyState.NOT_YET_CONNECTED;
        }else{
            return webSocketClient.getReadyState();
        }
    }

    /**
     * Skips a null or empty key and stores a null value as an empty string, so a null close reason
     * still appears as errorMesage "" instead of vanishing; JSON errors are printed and swallowed.
     */
    public static void setJSONObject(JSONObject jsonObject,String key,Object value){
        try {
            if (!TextUtils.isEmpty(key)){
                if (value == null){
                    jsonObject.put(key,"");
                }else{
                    jsonObject.put(key,value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public WebSocketDelegate(){
    }

    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {

    }

    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {

    }

    @Override
    public boolean supportMulti() {
        return true;
    }



}
