// Stand-in base of the analytics SDK's event models: the event's type, its fields as JSON and its
// custom properties.
package com.reyun.solar.engine.infos;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEventModel {
    public final String eventType;
    public final JSONObject properties = new JSONObject();
    public JSONObject customProperties;

    protected BaseEventModel(String eventType) {
        this.eventType = eventType;
    }

    public void setCustomProperties(JSONObject customProperties) {
        this.customProperties = customProperties;
    }

    /** A null value leaves the field out. */
    protected void put(String name, Object value) {
        try {
            properties.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
