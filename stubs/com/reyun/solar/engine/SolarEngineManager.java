// Stand-in for the analytics SDK: its receiving, attribution and config servers are not rebuilt.
// It keeps the app key, config and ids, keeps the distinct id and super properties in
// SharedPreferences, queues one JSON event per call, and reportEventImmediately "sends" the queue
// by writing each event as one JSON line to Log under TAG.
package com.reyun.solar.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.reyun.solar.engine.infos.BaseEventModel;
import com.reyun.solar.engine.infos.PresetEventType;
import com.reyun.solar.engine.infos.SEAdClickEventModel;
import com.reyun.solar.engine.infos.SEAdImpEventModel;
import com.reyun.solar.engine.infos.SEAttrEventModel;
import com.reyun.solar.engine.infos.SECustomEventModel;
import com.reyun.solar.engine.infos.SELoginEventModel;
import com.reyun.solar.engine.infos.SEOrderEventModel;
import com.reyun.solar.engine.infos.SEPurchaseEventModel;
import com.reyun.solar.engine.infos.SERegisterEventModel;
import com.reyun.solar.engine.tracker.SEUserDeleteType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SolarEngineManager {
    public static final String TAG = "SolarEngineSDK";
    public static final int INIT_ERROR_APP_KEY = 101;
    public static final int ATTRIBUTION_UNAVAILABLE = 102;

    private static final String PREFS = "solar_engine";
    private static final String KEY_DISTINCT_ID = "distinct_id";
    private static final String KEY_SUPER_PROPERTIES = "super_properties";
    private static final SolarEngineManager INSTANCE = new SolarEngineManager();

    private Context context;
    private String appKey;
    private SolarEngineConfig config;
    private SeSdkSource sdkSource;
    private String distinctId;
    private String visitorId;
    private String accountId;
    private String gaid;
    private String channel;
    private boolean gdprArea;
    private final Map<String, Long> eventStarts = new HashMap<>();
    private final Map<PresetEventType, JSONObject> presetEventProperties = new EnumMap<>(PresetEventType.class);
    private final List<JSONObject> queue = new ArrayList<>();

    public static SolarEngineManager getInstance() {
        return INSTANCE;
    }

    public synchronized void preInit(Context context, String appKey) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
    }

    public void initialize(Context context, String appKey, SolarEngineConfig config) {
        initialize(context, appKey, config, null);
    }

    public void initialize(Context context, String appKey, SolarEngineConfig config, OnInitializationCallback callback) {
        int code = TextUtils.isEmpty(appKey) ? INIT_ERROR_APP_KEY : 0;
        if (code == 0) {
            synchronized (this) {
                preInit(context, appKey);
                this.config = config;
            }
        }
        if (callback != null) {
            callback.onInitializationCompleted(code);
        }
        // Attribution always fails at once here with ATTRIBUTION_UNAVAILABLE; the real SDK reports
        // attribution through this listener after asking its attribution server.
        if (code == 0 && config.attributionListener != null) {
            config.attributionListener.onAttributionFail(ATTRIBUTION_UNAVAILABLE);
        }
    }

    public synchronized void setSeSdkSource(SeSdkSource source) {
        sdkSource = source;
    }

    public synchronized String getDistinctId() {
        if (distinctId == null && context != null) {
            SharedPreferences prefs = prefs(context);
            distinctId = prefs.getString(KEY_DISTINCT_ID, null);
            if (distinctId == null) {
                distinctId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DISTINCT_ID, distinctId).apply();
            }
        }
        return distinctId;
    }

    public synchronized void setVisitorID(String visitorId) {
        this.visitorId = visitorId;
    }

    public synchronized String getVisitorID() {
        return visitorId;
    }

    public synchronized void login(String accountId) {
        this.accountId = accountId;
    }

    public synchronized String getAccountID() {
        return accountId;
    }

    public synchronized void logout() {
        accountId = null;
    }

    public synchronized void setGaid(String gaid) {
        this.gaid = gaid;
    }

    public synchronized void setChannel(String channel) {
        this.channel = channel;
    }

    public synchronized void setGDPRArea(boolean limitation) {
        gdprArea = limitation;
    }

    public synchronized void trackAdImpression(SEAdImpEventModel model) {
        queue(model);
    }

    public synchronized void trackPurchase(SEPurchaseEventModel model) {
        queue(model);
    }

    public synchronized void trackAdClick(SEAdClickEventModel model) {
        queue(model);
    }

    public synchronized void trackAppRegister(SERegisterEventModel model) {
        queue(model);
    }

    public synchronized void trackAppLogin(SELoginEventModel model) {
        queue(model);
    }

    public synchronized void trackOrder(SEOrderEventModel model) {
        queue(model);
    }

    public synchronized void trackAttr(SEAttrEventModel model) {
        queue(model);
    }

    public synchronized void track(SECustomEventModel model) {
        queue(model);
    }

    public synchronized void eventStart(String eventName) {
        eventStarts.put(eventName, System.currentTimeMillis());
    }

    /** Queues the timed event, with its duration when eventStart came first. */
    public synchronized void eventFinish(String eventName, JSONObject customProperties) {
        Long start = eventStarts.remove(eventName);
        JSONObject properties = object("eventName", eventName);
        if (start != null) {
            merge(properties, "duration", System.currentTimeMillis() - start);
        }
        queue("eventFinish", properties, customProperties);
    }

    public synchronized void userUpdate(JSONObject properties) {
        queue("userUpdate", properties, null);
    }

    public synchronized void userInit(JSONObject properties) {
        queue("userInit", properties, null);
    }

    public synchronized void userAdd(JSONObject properties) {
        queue("userAdd", properties, null);
    }

    public synchronized void userAppend(JSONObject properties) {
        queue("userAppend", properties, null);
    }

    public synchronized void userUnset(String[] keys) {
        queue("userUnset", object("keys", new JSONArray(Arrays.asList(keys))), null);
    }

    public synchronized void userDelete(SEUserDeleteType type) {
        queue("userDelete", object("deleteType", type.name()), null);
    }

    public synchronized void setSuperProperties(Context context, String key, Object value) {
        JSONObject properties = superProperties(context);
        try {
            properties.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "setSuperProperties failed: " + e.getMessage());
            return;
        }
        prefs(context).edit().putString(KEY_SUPER_PROPERTIES, properties.toString()).apply();
    }

    public synchronized void unsetSuperProperty(Context context, String key) {
        JSONObject properties = superProperties(context);
        properties.remove(key);
        prefs(context).edit().putString(KEY_SUPER_PROPERTIES, properties.toString()).apply();
    }

    public synchronized void clearSuperProperties(Context context) {
        prefs(context).edit().remove(KEY_SUPER_PROPERTIES).apply();
    }

    public synchronized void setPresetEventProperties(PresetEventType type, JSONObject properties) {
        presetEventProperties.put(type, properties);
    }

    public synchronized JSONObject getPresetProperties() {
        JSONObject preset = object("appKey", appKey, "distinctId", getDistinctId(), "visitorId", visitorId,
                "accountId", accountId, "channel", channel, "gaid", gaid, "isGDPRArea", gdprArea);
        if (sdkSource != null) {
            merge(preset, "sdkType", sdkSource.sdkType, "subLibVersion", sdkSource.subLibVersion);
        }
        for (Map.Entry<PresetEventType, JSONObject> entry : presetEventProperties.entrySet()) {
            merge(preset, entry.getKey().name(), entry.getValue());
        }
        return preset;
    }

    /** The attribution service is not rebuilt, so there is never an attribution. */
    public JSONObject getAttribution() {
        return null;
    }

    public synchronized void reportEventImmediately() {
        for (JSONObject event : queue) {
            Log.i(TAG, event.toString());
        }
        queue.clear();
    }

    private void queue(BaseEventModel model) {
        queue(model.eventType, model.properties, model.customProperties);
    }

    private void queue(String type, JSONObject properties, JSONObject customProperties) {
        queue.add(object("type", type, "time", System.currentTimeMillis(), "distinctId", getDistinctId(),
                "visitorId", visitorId, "accountId", accountId, "properties", properties,
                "customProperties", customProperties, "superProperties", superProperties(context)));
    }

    private static JSONObject object(Object... namesAndValues) {
        return merge(new JSONObject(), namesAndValues);
    }

    /** Puts each name and value into the object; a null value leaves the name out. */
    private static JSONObject merge(JSONObject object, Object... namesAndValues) {
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    private static JSONObject superProperties(Context context) {
        if (context == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(prefs(context).getString(KEY_SUPER_PROPERTIES, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
