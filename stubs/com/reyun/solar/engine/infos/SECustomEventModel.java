// Stand-in for the analytics SDK's custom event model.
package com.reyun.solar.engine.infos;

import org.json.JSONObject;

public class SECustomEventModel extends BaseEventModel {
    public SECustomEventModel() {
        super("custom");
    }

    public void setCustomEventName(String value) {
        put("eventName", value);
    }

    public void setPreEventData(JSONObject value) {
        put("preAttributes", value);
    }
}
