// Stand-in for the app engine's context of one JavaScript call.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One JavaScript call: its params, and the callback that gets (ret, err) as the app's JavaScript
 * function would.
 */
public class UZModuleContext {

    private final JSONObject params;
    private final BiConsumer<JSONObject, JSONObject> callback;

    public UZModuleContext(JSONObject params, BiConsumer<JSONObject, JSONObject> callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String key) {
        return params.optString(key);
    }

    public String optString(String key, String fallback) {
        return params.optString(key, fallback);
    }

    public int optInt(String key, int fallback) {
        return params.optInt(key, fallback);
    }

    public boolean optBoolean(String key, boolean fallback) {
        return params.optBoolean(key, fallback);
    }

    public JSONObject optJSONObject(String key) {
        return params.optJSONObject(key);
    }

    public JSONArray optJSONArray(String key) {
        return params.optJSONArray(key);
    }

    public Object optObject(String key) {
        return params.opt(key);
    }

    /** delete false keeps the callback for later calls, as a listener's does. */
    public void success(JSONObject ret, boolean delete) {
        callback.accept(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.accept(ret, err);
    }
}
