/*
 * Offers open, send, close, addEventListener and a synchronous state query as jsmethod_ entry
 * points. Each is backed either by the shared static connection in WebSocketDelegate or by a
 * client that this instance owns. The constructor reads the isGlobal feature once, and every
 * method then branches on mIsGlobal to choose which client, listener and ping settings to use. In
 * per-instance mode, open builds the same kind of client as the delegate, with callbacks that
 * report to this instance's listener and a ping loop on this instance's Handler. Replies are JSON
 * objects with a status flag, plus an err object holding code and msg on failure.
 */
package com.minetix.zhaofei.websocket;

import android.os.Handler;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class WebSocketModule extends UZModule{
    public WebSocketModule(UZWebView webView) {
        super(webView);

        try {
            // The field initializers have already run at this point, so modulename is set when it
            // is passed here.
            String isGlobal = getFeatureValue(modulename, "isGlobal");
            // "true".endsWith(isGlobal) is also true for suffixes such as "e" and for an empty
            // value, while a null value throws inside endsWith; that exception, like any from
            // getFeatureValue, lands in the catch and leaves global mode on.
            if ("true".endsWith(isGlobal)){
                mIsGlobal = true;
            }else{
                mIsGlobal = false;
            }
        } catch (Exception e) {
            mIsGlobal = true;
        }
    }

    private String modulename = "webSocket";

    /**
     * Client for per-instance mode; global mode uses WebSocketDelegate.webSocketClient instead.
     */
    private WebSocketClient webSocketClient;
    private UZModuleContext moduleListenerContext;

    private Boolean mIsGlobal = true;



    /**
     * In global mode the context goes to the shared static slot, so the latest caller from any
     * global-mode instance receives every event.
     */
    public void jsmethod_addEventListener(UZModuleContext uzModuleContext){

        if (mIsGlobal){
            WebSocketDelegate.moduleListenerContext = uzModuleContext;
        }else{
            moduleListenerContext = uzModuleContext;
        }
    }

    public void jsmethod_open(UZModuleContext uzModuleContext){
        String url = uzModuleContext.optString("url");
        // Defaults to 0, which disables pinging because onOpen starts the loop only for an
        // interval above zero.
        int pingInterval = uzModuleContext.optInt("pingInterval", 0);
        String pingData = uzModuleContext.optString("pingData", "ping");
        JSONObject headers = uzModuleContext.optJSONObject("headers");
        JSONArray protocols = uzModuleContext.optJSONArray("protocols");
        boolean isBtyes = uzModuleContext.optBoolean("isBtyes", false);

        // An empty url fails with code 1 before any header or connection work.
        if (TextUtils.isEmpty(url)){
            JSONObject status = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(status, "status", false);
            setJSONObject(err, "code", 1);
            setJSONObject(err, "msg", "url不能为空");
            uzModuleContext.error(status, err, true);
            return;
        }

        Map<String, String> headerMap = new HashMap<String, String>();
        if (headers != null) {
            Iterator<String> iterator = headers.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // optString turns non-string header values into their text, so {"X-Id": 7} sends
                // the header X-Id: 7.
                headerMap.put(key, headers.optString(key, ""));
            }
        }

        if (mIsGlobal){
            // Only an OPEN connection is refused with code 2; a client that is still connecting,
            // closing or closed is replaced by the new one.
            if (WebSocketDelegate.getReadyState().equals(ReadyState.OPEN)){
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "已经存在连接，请先断开链接");
                uzModuleContext.error(status, err, true);
                return;
            }

            // These must be stored before open, because the new client's onOpen and the ping loop
            // read the static fields; from here on they also apply to every global-mode instance.
            WebSocketDelegate.mStep = pingInterval;
            WebSocketDelegate.mPingData = pingData;
            WebSocketDelegate.mIsBtyes = isBtyes;

            try {
                WebSocketDelegate.open(url, headerMap, protocols);
            } catch (Exception e) {
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", -1);
                setJSONObject(err, "msg", e.getMessage());
                // Code -1 carries the exception text, for example from a url that new URI cannot
                // parse.
                uzModuleContext.error(status, err, true);
                return;
            }
        }else{
            if (getReadyState().equals(ReadyState.OPEN)){
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "已经存在连接，请先断开链接");
                uzModuleContext.error(status, err, true);
                return;
            }

            // Same order as the global branch: the settings are in place before the client that
            // reads them is created.
            mStep = pingInterval;
            mPingData = pingData;
            mIsBtyes = isBtyes;

            try {
                List<IExtension> extensions = new ArrayList<IExtension>();
                List<IProtocol> protocolList = new ArrayList<IProtocol>();
                Draft_6455 draft6455 = new Draft_6455();

                if (protocols != null && protocols.length() > 0){
                    for (int i = 0; i < protocols.length(); i++){
                        String name = protocols.optString(i);
                        if (!TextUtils.isEmpty(name)){
                            extensions.add(new DefaultExtension());
                            protocolList.add(new Protocol(name));
                        }
                    }

                    draft6455 = new Draft_6455(extensions, protocolList);
                }

                webSocketClient = new WebSocketClient(new URI(url), draft6455, headerMap) {
                    @Override
                    public void onOpen(ServerHandshake handshakedata) {
                        // A client that a later open has replaced closes itself here, and none of
                        // its callbacks touch the module's state.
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
                            setJSONObject(jsonObject, "data", TopNTool.getString(bytes));

                            moduleListenerContext.success(jsonObject, false);
                        }

                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        if (webSocketClient != this){
                            return;
                        }
                        // Clearing this instance's field lets open proceed again, makes send and
                        // close answer with code 1, and makes the ping runnable stop on its next
                        // tick.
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
                        // Stops pings but keeps the field, so the state query now reports this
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
            } catch (Exception e) {
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", -1);
                setJSONObject(err, "msg", e.getMessage());
                uzModuleContext.error(status, err, true);
                return;
            }
        }

        // Success here means only that connecting has started; the outcome arrives through the
        // listener as Connected or Error.
        JSONObject jsonObject = new JSONObject();
        setJSONObject(jsonObject, "status", true);

        uzModuleContext.success(jsonObject, true);
    }

    /**
     * Two checks run in order: no client gives code 1, and any other non-OPEN state gives code 2;
     * only an OPEN connection reaches the data handling.
     */
    public void jsmethod_send(UZModuleContext uzModuleContext){
        boolean isBtyes;

        if (mIsGlobal){
            if (WebSocketDelegate.getReadyState().equals(ReadyState.NOT_YET_CONNECTED)){
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                uzModuleContext.error(status, err, true);
                return;
            }
            if (!WebSocketDelegate.getReadyState().equals(ReadyState.OPEN)){
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "连接未成功");
                uzModuleContext.error(status, err, true);
                return;
            }

            // A per-call isBtyes overrides the default saved by the last open.
            isBtyes = uzModuleContext.optBoolean("isBtyes", WebSocketDelegate.mIsBtyes);
        }else{
            if (getReadyState().equals(ReadyState.NOT_YET_CONNECTED)){
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                uzModuleContext.error(status, err, true);
                return;
            }
            if (!getReadyState().equals(ReadyState.OPEN)){
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "连接未成功");
                uzModuleContext.error(status, err, true);
                return;
            }

            isBtyes = uzModuleContext.optBoolean("isBtyes", mIsBtyes);
        }

        // Only a string or a JSON object is sent; any other value, or none, ends in the code -1
        // reply.
        Object data = uzModuleContext.optObject("data");
        if (data instanceof String){
            String text = data.toString();

            if (mIsGlobal){
                if (isBtyes){
                    // Binary mode converts the text with TopNTool.getByteBuffer and sends the
                    // ByteBuffer as a binary frame; otherwise the text goes out as a text frame.
                    WebSocketDelegate.webSocketClient.send(TopNTool.getByteBuffer(text));
                }else{
                    WebSocketDelegate.webSocketClient.send(text);
                }
            }else{
                if (isBtyes){
                    webSocketClient.send(TopNTool.getByteBuffer(text));
                }else{
                    webSocketClient.send(text);
                }
            }

            JSONObject status = new JSONObject();
            setJSONObject(status, "status", true);
            uzModuleContext.success(status, true);
        }else if (data instanceof JSONObject){
            // A JSON object is serialized with toString, so {"a":1} goes out as the text {"a":1},
            // or as its bytes in binary mode.
            String text = data.toString();

            if (mIsGlobal){
                if (isBtyes){
                    WebSocketDelegate.webSocketClient.send(TopNTool.getByteBuffer(text));
                }else{
                    WebSocketDelegate.webSocketClient.send(text);
                }
            }else{
                if (isBtyes){
                    webSocketClient.send(TopNTool.getByteBuffer(text));
                }else{
                    webSocketClient.send(text);
                }
            }

            JSONObject status = new JSONObject();
            setJSONObject(status, "status", true);
            uzModuleContext.success(status, true);
        }else{
            JSONObject status = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(status, "status", false);
            setJSONObject(err, "code", -1);
            setJSONObject(err, "msg", "data is null");
            uzModuleContext.error(status, err, true);
            return;
        }

    }

    /**
     * Only a missing client is rejected. close starts the closing handshake, and this method
     * replies at once; the field is cleared later in onClose, which also emits the Closed event.
     */
    public void jsmethod_close(UZModuleContext uzModuleContext){
        if (mIsGlobal){
            if (WebSocketDelegate.getReadyState().equals(ReadyState.NOT_YET_CONNECTED)){
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                uzModuleContext.error(status, err, true);
                return;
            }

            WebSocketDelegate.webSocketClient.close();
        }else{
            if (getReadyState().equals(ReadyState.NOT_YET_CONNECTED)){
                JSONObject status = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(status, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                uzModuleContext.error(status, err, true);
                return;
            }
            webSocketClient.close();
        }

        JSONObject jsonObject = new JSONObject();
        setJSONObject(jsonObject, "status", true);

        uzModuleContext.success(jsonObject, true);
    }

    /**
     * Answers synchronously through the returned ModuleResult, with State holding the enum name,
     * such as OPEN, or NOT_YET_CONNECTED when no client exists.
     */
    public ModuleResult jsmethod_getConnectState_sync(UZModuleContext uzModuleContext){
        if (mIsGlobal){
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "status", true);
            setJSONObject(jsonObject, "State", WebSocketDelegate.getReadyState().name());

            return new ModuleResult(jsonObject);
        }else{
            JSONObject jsonObject = new JSONObject();
            setJSONObject(jsonObject, "status", true);
            setJSONObject(jsonObject, "State", getReadyState().name());

            return new ModuleResult(jsonObject);
        }

    }


    /**
     * Per-instance copies of the delegate's settings, used only when mIsGlobal is false.
     */
    private boolean mIsBtyes = false;

    private int mStep = 1;
    private String mPingData = "ping";

    /**
     * Bound to the looper of the thread that constructs the module, which is where the ping
     * runnable runs.
     */
    Handler handler = new Handler();

    // Sends mPingData every mStep seconds while a client exists
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Read once: onClose may null the field on the socket thread during this tick.
            WebSocketClient client = webSocketClient;
            if (client == null){
                handler.removeCallbacks(runnable);
            }else{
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

    @Override
    protected void onClean() {
        super.onClean();
        // A global connection outlives this module instance and is left open.
        if (mIsGlobal){
            return;
        }

        if (webSocketClient != null){
            webSocketClient.close();
        }

        // Clearing the field right after close means an onClose that runs later fails its identity
        // check, so no Closed event is sent, and the next ping tick sees null and stops.
        webSocketClient = null;
        moduleListenerContext = null;

    }

    /**
     * A missing client reads as NOT_YET_CONNECTED, the value that send and close test for when
     * reporting code 1.
     */
    public ReadyState getReadyState(){
        if (webSocketClient == null){
            return ReadyState.NOT_YET_CONNECTED;
        }else{
            return webSocketClient.getReadyState();
        }
    }

    /**
     * Unlike the delegate's version, this has no key or null checks, and org.json removes a key
     * whose value is null, so an exception with no message produces an err object without msg.
     */
    public void setJSONObject(JSONObject jsonObject,String key,Object value){
        try {
            jsonObject.put(key,value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
