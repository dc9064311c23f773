// Stand-in for the remote-config SDK: the config server is not rebuilt, so every fetch answers
// from the default values that the app set.
package com.reyun.remote.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteConfigManager {
    private static final RemoteConfigManager INSTANCE = new RemoteConfigManager();

    private final Map<String, Object> values = new LinkedHashMap<>();
    private JSONObject eventProperties;
    private JSONObject userProperties;

    public static RemoteConfigManager getInstance() {
        return INSTANCE;
    }

    /** Each item is {"name": key, "value": value}. */
    public synchronized void setRemoteDefaultConfig(JSONArray defaults) {
        for (int i = 0; i < defaults.length(); i++) {
            JSONObject item = defaults.optJSONObject(i);
            if (item != null && item.has("name")) {
                values.put(item.optString("name"), item.opt("value"));
            }
        }
    }

    /** Kept for the config server's targeting, which is not rebuilt. */
    public synchronized void setRemoteConfigEventProperties(JSONObject properties) {
        eventProperties = properties;
    }

    public synchronized void setRemoteConfigUserProperties(JSONObject properties) {
        userProperties = properties;
    }

    public synchronized Object fastFetchRemoteConfig(String key) {
        return values.get(key);
    }

    public synchronized JSONObject fastFetchRemoteConfig() {
        return new JSONObject(values);
    }

    public void asyncFetchRemoteConfig(String key, OnRemoteConfigReceivedData callback) {
        callback.onResult(fastFetchRemoteConfig(key));
    }

    public void asyncFetchRemoteConfig(OnRemoteConfigReceivedGenericsData<JSONObject> callback) {
        callback.onResult(fastFetchRemoteConfig());
    }
}
