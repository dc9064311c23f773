// Stand-in for the analytics SDK's remote-config settings.
package com.reyun.solar.engine.config;

import org.json.JSONObject;

public class RemoteConfig {
    public enum MergeType { WITH_USER, WITH_CACHE }

    private boolean enable;
    private MergeType mergeType;
    private JSONObject customIDProperties;
    private JSONObject customIDEventProperties;
    private JSONObject customIDUserProperties;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setMergeType(MergeType mergeType) {
        this.mergeType = mergeType;
    }

    public void setCustomIDProperties(JSONObject properties) {
        customIDProperties = properties;
    }

    public void setCustomIDEventProperties(JSONObject properties) {
        customIDEventProperties = properties;
    }

    public void setCustomIDUserProperties(JSONObject properties) {
        customIDUserProperties = properties;
    }
}
