/*
 * Exposes the SolarEngine analytics SDK and its remote-config manager to uni-app JavaScript
 * through a single lazily created instance. Calls from JS arrive as maps, lists and JSON objects;
 * the methods convert them into the JSON types and enums the SDK expects and forward them. Results
 * come back as plain maps, either returned directly or sent through UniJSCallback objects with
 * invokeAndKeepAlive, so one callback can fire more than once. initialize reads a nested "app"
 * config into a SolarEngineConfig, registers the attribution listener and SDK source, and then
 * starts the SDK.
 */
package com.reyun.solar.engine.uniapp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.reyun.remote.config.OnRemoteConfigReceivedData;
import com.reyun.remote.config.OnRemoteConfigReceivedGenericsData;
import com.reyun.remote.config.RemoteConfigManager;
import com.reyun.solar.engine.OnAttributionListener;
import com.reyun.solar.engine.OnInitializationCallback;
import com.reyun.solar.engine.SeSdkSource;
import com.reyun.solar.engine.SolarEngineConfig;
import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.config.CustomDomain;
import com.reyun.solar.engine.config.RemoteConfig;
import com.reyun.solar.engine.infos.PresetEventType;
import com.reyun.solar.engine.tracker.SEUserDeleteType;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniSolarEngineManager {

    /**
     * Log tag used by every log call in this class except the one in setDefaultConfig.
     */
    private static final String TAG = "Uni.SolarEngineSDK.UniSolarEngineManager";

    /**
     * Reported to the SDK as the sub-library version inside the SeSdkSource that initialize
     * registers.
     */
    private static final String SUB_LIB_VERSION = "1.1.1.test";

    /**
     * Private so the only instance is the one ClassHolder creates.
     */
    private UniSolarEngineManager(){

    }

    /**
     * 获取 UniSolarEngineManager 实例。
     *
     * @return UniSolarEngineManager 实例。
     */
    public static UniSolarEngineManager getInstance() {
        // The holder class is loaded on the first call, so the instance is created lazily, and JVM
        // class initialization makes that creation happen once even under concurrent calls.
        return ClassHolder.UNI_SOLAR_ENGINE_MANAGER;
    }

    /**
     * 设置动态公共属性。
     *
     * @param context         上下文
     * @param superProperties 公共属性
     */
    public void setSuperProperties(Context context, Map<String, Object> superProperties) {
        // A null context or map logs an error and sets nothing.
        if (context == null || superProperties == null) {
            Log.e(TAG, "setSuperProperties failed , context or superProperties is null!");
            return;
        }

        // Each entry is forwarded as a separate SDK call; entries with an empty or null key are
        // skipped here, and those with a null value are skipped in setSuperProperty.
        for (Map.Entry<String, Object> entry : superProperties.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (!TextUtils.isEmpty(key)) {
                setSuperProperty(context, key, value);
            }
        }
    }


    /**
     * Picks the SDK overload that matches the value's runtime type, since the SDK takes typed
     * values rather than Object.
     */
    private static void setSuperProperty(Context context, String k, Object v) {
        if (TextUtils.isEmpty(k)) {
            return;
        }

        // A null value is dropped without logging.
        if (v == null) {
            return;
        }
        // The checks are separate ifs, but these classes are unrelated, so at most one branch
        // runs; a value of any other type, such as a Short or a nested Map, matches none and is
        // silently ignored.
        if (v instanceof Integer) {
            SolarEngineManager.getInstance().setSuperProperties(context, k, (int) v);
        }
        if (v instanceof Float) {
            SolarEngineManager.getInstance().setSuperProperties(context, k, (float) v);
        }
        if (v instanceof Long) {
            SolarEngineManager.getInstance().setSuperProperties(context, k, (long) v);
        }
        if (v instanceof Double) {
            SolarEngineManager.getInstance().setSuperProperties(context, k, (double) v);
        }
        if (v instanceof Boolean) {
            SolarEngineManager.getInstance().setSuperProperties(context, k, (boolean) v);
        }
        if (v instanceof String) {
            SolarEngineManager.getInstance().setSuperProperties(context, k, (String) v);
        }
        // Nested values are forwarded only if they are already JSONArray or JSONObject instances.
        if (v instanceof JSONArray) {
            SolarEngineManager.getInstance().setSuperProperties(context, k, (JSONArray) v);
        }
        if (v instanceof JSONObject) {
            SolarEngineManager.getInstance().setSuperProperties(context, k, (JSONObject) v);
        }

    }


    /**
     * 初始化SDK
     *
     * @param context    上下文
     * @param appKey     appkey
     * @param initConfig 配置
     */
    public void initialize(Context context, String appKey, JSONObject initConfig, UniJSCallback initUniJSCallback,UniJSCallback attrUniJSCallback) {

        // A null config returns without logging and without calling either callback.
        if (initConfig == null) {
            return;
        }


        if (context == null) {
            Log.e(TAG, "init failed ,context is null!");
            return;
        }
        try {
            // The cast throws ClassCastException if "app" is present but not a JSON object; the
            // catch below logs it and reports it to the init callback, so initialization is skipped.
            JSONObject appInitConfig  = (JSONObject) initConfig.opt("app");
            // If "app" is missing, initialization is skipped and initUniJSCallback is never
            // called.
            if (appInitConfig == null) {
                return;
            }

            SolarEngineConfig.Builder builder = new SolarEngineConfig.Builder();
            if (appInitConfig.has("sub_lib_version")) {
                appInitConfig.optString("sub_lib_version");
            }
            if (appInitConfig.has("logEnabled")) {
                // Only true changes the builder; false or a non-boolean value leaves the builder's
                // default.
                boolean logEnabled = appInitConfig.optBoolean("logEnabled");
                if (logEnabled)
                builder.logEnabled();
            }

            if (appInitConfig.has("isGDPRArea")) {
                // As with logEnabled, only true is passed; isGDPRArea false is never sent to the
                // builder.
                boolean isGDPRArea = appInitConfig.optBoolean("isGDPRArea");
                if (isGDPRArea)
                    builder.isGDPRArea(isGDPRArea);
            }

            if (appInitConfig.has("isCoppaEnabled")) {
                // Unlike the flags above, both true and false are passed to the builder.
                builder.setCoppaEnabled(appInitConfig.optBoolean("isCoppaEnabled"));
            }

            if (appInitConfig.has("isKidsAppEnabled")) {
                builder.setKidsAppEnabled(appInitConfig.optBoolean("isKidsAppEnabled"));
            }

            // Android-only settings are nested under "Android"; a non-object value there would
            // throw on the cast and abort the whole initialization through the catch below, which
            // reports it to the init callback.
            if (appInitConfig.has("Android")) {
                JSONObject androidInitConfig = (JSONObject) appInitConfig.opt("Android");
                if (androidInitConfig != null) {
                    // Each Android key is applied only when present; an absent key leaves the
                    // builder's default.
                    if (androidInitConfig.has("adPersonalizationEnabled")) {
                        builder.adPersonalizationEnabled(androidInitConfig.optBoolean("adPersonalizationEnabled"));
                    }

                    if (androidInitConfig.has("adUserDataEnabled")) {
                        builder.adUserDataEnabled(androidInitConfig.optBoolean("adUserDataEnabled"));
                    }

                    if (androidInitConfig.has("fbAppID")) {
                        builder.setFbAppID(androidInitConfig.optString("fbAppID"));
                    }
                }
            }

            if (appInitConfig.has("customDomain")) {
                // When customDomain is an object, a CustomDomain is attached even if none of its
                // keys is present; only the keys given are set on it.
                JSONObject customDomainConfig = (JSONObject) appInitConfig.opt("customDomain");
                if (customDomainConfig != null) {
                    CustomDomain domain = new CustomDomain();
                    if (customDomainConfig.has("enable")) {
                        domain.setEnable(customDomainConfig.optBoolean("enable"));
                    }
                    if (customDomainConfig.has("receiverDomain")) {
                        domain.setReceiverDomain(customDomainConfig.optString("receiverDomain"));
                    }
                    if (customDomainConfig.has("ruleDomain")) {
                        domain.setRuleDomain(customDomainConfig.optString("ruleDomain"));
                    }
                    if (customDomainConfig.has("tcpReceiverHost")) {
                        domain.setTcpReceiverHost(customDomainConfig.optString("tcpReceiverHost"));
                    }
                    if (customDomainConfig.has("tcpRuleHost")) {
                        domain.setTcpRuleHost(customDomainConfig.optString("tcpRuleHost"));
                    }
                    if (customDomainConfig.has("tcpGatewayHost")) {
                        domain.setTcpGatewayHost(customDomainConfig.optString("tcpGatewayHost"));
                    }
                    builder.withCustomDomain(domain);
                }
            }

            if (appInitConfig.has("remoteConfig")) {
                // When remoteConfig is an object, a RemoteConfig is attached with only the fields
                // given.
                JSONObject remoteConfig = (JSONObject) appInitConfig.opt("remoteConfig");
                if (remoteConfig != null) {
                    RemoteConfig config = new RemoteConfig();
                    if (remoteConfig.has("enable")) {
                        config.setEnable(remoteConfig.optBoolean("enable"));
                    }
                    if (remoteConfig.has("mergeType")) {
                        // 0 selects WITH_USER and every other value selects WITH_CACHE, for
                        // example 1 or 7; a missing or non-numeric mergeType reads as 0 only if
                        // the key exists, otherwise no merge type is set.
                        int mergeType = remoteConfig.optInt("mergeType");
                        if(mergeType==0){
                            config.setMergeType(RemoteConfig.MergeType.WITH_USER);
                        }else if(mergeType == 1){
                            config.setMergeType(RemoteConfig.MergeType.WITH_CACHE);
                        }else{
                            config.setMergeType(RemoteConfig.MergeType.WITH_CACHE);
                        }
                    }
                    if (remoteConfig.has("customIDProperties")) {
                        // optJSONObject yields null for a non-object value, so a wrong type here
                        // is skipped silently instead of aborting initialization.
                        JSONObject customIDProperties = remoteConfig.optJSONObject("customIDProperties");
                        if (customIDProperties != null) {
                            config.setCustomIDProperties(customIDProperties);
                        }
                    }

                    if (remoteConfig.has("customIDEventProperties")) {
                        JSONObject customIDEventProperties = remoteConfig.optJSONObject("customIDEventProperties");
                        if (customIDEventProperties != null) {
                            config.setCustomIDEventProperties(customIDEventProperties);
                        }
                    }

                    if (remoteConfig.has("customIDUserProperties")) {
                        JSONObject customIDUserProperties = remoteConfig.optJSONObject("customIDUserProperties");
                        if (customIDUserProperties != null) {
                            config.setCustomIDUserProperties(customIDUserProperties);
                        }
                    }

                    builder.withRemoteConfig(config);
                }
            }

            if (appInitConfig.has("isDebugModel")) {
                // Only true is applied; false leaves the builder's default.
                boolean debugModel = appInitConfig.optBoolean("isDebugModel");
                if (debugModel)
                    builder.isDebugModel(true);
            }

            if (appInitConfig.has("isEnable2GReporting")) {
                 // Both true and false are passed to the builder.
                 builder.enable2GReporting(appInitConfig.optBoolean("isEnable2GReporting"));
            }

            // The builder is built only after every option has been read, so the listener below is
            // set on the finished config.
            SolarEngineConfig config = builder.build();

            // Each attribution callback sends a map of its own, so no result of an earlier one
            // is sent again.
            config.setOnAttributionListener(new OnAttributionListener() {
                @Override
                public void onAttributionSuccess(JSONObject attribution) {
                    // Without an attribution callback, attribution results are received but not
                    // delivered anywhere.
                    if(attrUniJSCallback!=null){
                        Map<String, Object> attrResult = new HashMap<>();
                        if (attribution != null) {
                            attrResult.put("code", 0);
                            Map<String, Object> map = new HashMap<String, Object>();
                            // Keys come from the object's own iterator, so get should find each
                            // one; a JSONException is still wrapped in a RuntimeException rather
                            // than skipped.
                            Iterator<String> it = attribution.keys();

                            while(it.hasNext()) {
                                String key = it.next();
                                Object value = null;
                                try {
                                    value = attribution.get(key);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                map.put(key, value);
                            }
                            attrResult.put("result", map);
                        } else {
                            // A null attribution is reported as code -1 with no "result" entry.
                            attrResult.put("code", -1);
                        }

                        attrUniJSCallback.invokeAndKeepAlive(attrResult);
                    }
                }

                @Override
                public void onAttributionFail(int errorCode) {
                    // On failure JS receives only the SDK's error code under "code", with no
                    // "result" entry.
                    Map<String, Object> attrResult = new HashMap<>();
                    attrResult.put("code", errorCode);
                    if(attrUniJSCallback!=null){
                        attrUniJSCallback.invokeAndKeepAlive(attrResult);
                    }
                }
            });

            // The source identifying this as the uni-app wrapper is registered before initialize
            // is called below.
            SeSdkSource source = new SeSdkSource();
            source.setSubLibVersion(SUB_LIB_VERSION);
            source.setSdkType("uni-app");
            SolarEngineManager.getInstance().setSeSdkSource(source);


            // The overload with OnInitializationCallback is used only when JS supplied an init
            // callback.
            if(initUniJSCallback!=null){
                SolarEngineManager.getInstance().initialize(context,appKey,config, new OnInitializationCallback() {
                    @Override
                    public void onInitializationCompleted(int errorCode) {
                        // The SDK's error code is passed to JS unchanged.
                        initUniJSCallback.invokeAndKeepAlive(errorCode);
                    }
                });
            }else{
                SolarEngineManager.getInstance().initialize(context,appKey,config);
            }

        } catch (Exception e) {
            // Any failure while building the config ends here: it is logged and, when JS gave an
            // init callback, reported to it as -1.
            Log.e(TAG, "initialize cause exception:" + e);
            // Failures are reported to JS as -1.
            if (initUniJSCallback != null) {
                initUniJSCallback.invokeAndKeepAlive(-1);
            }
        }

    }


    /**
     * 用户账号删除
     *
     * @param deleteType byAccountId 根据accountId删除数据。byVisitorId 根据visitorId删除数据。
     */
    public void userDelete(String deleteType){
        // Null or empty input is ignored without logging.
        if(TextUtils.isEmpty(deleteType)){
            return;
        }
       // Matching is exact and case-sensitive, so "byaccountid" goes to the default branch and
       // only logs.
       switch (deleteType){
           case "byAccountId":{
               SolarEngineManager.getInstance().userDelete(SEUserDeleteType.DELETE_BY_ACCOUNTID);
           }
               break;
           case "byVisitorId":{
               SolarEngineManager.getInstance().userDelete(SEUserDeleteType.DELETE_BY_VISITORID);
           }
               break;
           default:
               Log.e(TAG, "userDelete failed,deleteType is not support!");
       }
    }


    /**
     * 设置预置事件属性
     */
    public void setPresetEventProperties(UniPresetEventType uniPresetEventType, Map<String, Object> presetProperties){
        // A null map does nothing; a null uniPresetEventType with a non-null map would throw
        // NullPointerException at the switch.
        if(presetProperties!=null){
            // The map is wrapped into a JSONObject, and the event type is mapped to the
            // PresetEventType of the same name.
            JSONObject jsonObject = new JSONObject(presetProperties);
            switch (uniPresetEventType){
                case AppInstall: SolarEngineManager.getInstance().setPresetEventProperties(PresetEventType.AppInstall,jsonObject);break;
                case AppStart:SolarEngineManager.getInstance().setPresetEventProperties(PresetEventType.AppStart,jsonObject);break;
                case AppEnd: SolarEngineManager.getInstance().setPresetEventProperties(PresetEventType.AppEnd,jsonObject);break;
                case All:SolarEngineManager.getInstance().setPresetEventProperties(PresetEventType.All,jsonObject);break;
            }
        }
    }

    /**
     * 获取归因数据
     */
    public Map<String, Object> getAttribution(){
        // Converts the SDK's attribution JSON into a map for JS.
        JSONObject attrJson =SolarEngineManager.getInstance().getAttribution();
        Map<String, Object> map = new HashMap<String, Object>();
        // When the SDK has no attribution yet, an empty map is returned, never null.
        if (attrJson != null) {

            Iterator<String> it = attrJson.keys();

            while(it.hasNext()) {
                String key = it.next();
                try {
                    map.put(key, attrJson.get(key));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return map;
    }

    /**
     * 获取预置属性
     */
    public Map<String, Object> getPresetProperties(){
        // Same JSON-to-map conversion as getAttribution, applied to the preset properties.
        JSONObject presetJson =SolarEngineManager.getInstance().getPresetProperties();
        Map<String, Object> map = new HashMap<String, Object>();
        if (presetJson != null) {

            Iterator<String> it = presetJson.keys();

            while(it.hasNext()) {
                String key = it.next();
                try {
                    map.put(key, presetJson.get(key));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return map;
    }


    /**
     * 设置默认值
     */
    public void setDefaultConfig(List<Map<String, Object>> defaultConfig) {
        // A null list returns without logging.
        if (defaultConfig == null) {
            return;
        }

        try {
            // Each map in the list becomes one JSON object in the array; for example a list of two
            // maps gives an array of length 2.
            JSONArray jsonArray = new JSONArray(defaultConfig);
            // An empty list is not sent, so any defaults set earlier stay in place.
            if (jsonArray.length() > 0) {
                RemoteConfigManager.getInstance().setRemoteDefaultConfig(jsonArray);
            }

        } catch (Exception e) {
            // Conversion or SDK errors are logged instead of thrown to the JS caller.
            Log.e("TAG","setDefaultConfig JSONException：" +e.toString());
        }
    }


    /**
     * 圈选预置事件的属性
     */
    public void setRemoteConfigEventProperties(Map<String, Object> eventProperties) {

        // A null map is ignored without logging.
        if (eventProperties == null) {
            return;
        }

        // The properties go to the remote-config manager as a single JSONObject built from the
        // map.
        JSONObject jsonObject = new JSONObject(eventProperties);
        RemoteConfigManager.getInstance().setRemoteConfigEventProperties(jsonObject);
    }

    /**
     * 圈选预置用户的属性
     */
    public void setRemoteConfigUserProperties(Map<String, Object> userProperties) {

        // A null map is ignored without logging.
        if (userProperties == null) {
            return;
        }

        JSONObject jsonObject = new JSONObject(userProperties);
        RemoteConfigManager.getInstance().setRemoteConfigUserProperties(jsonObject);
    }

    /**
     * 异步获取远程配置数据
     *
     * @param key 默认值Key。
     */
    public void asyncFetchRemoteConfigWithKey(String key,UniJSCallback uniJSCallback) {
        // An empty key or a missing callback means no fetch is started at all.
        if (TextUtils.isEmpty(key) || uniJSCallback == null) {
            return;
        }

        // The value for the key is passed to JS unchanged, whatever its type.
        RemoteConfigManager.getInstance().asyncFetchRemoteConfig(key, new OnRemoteConfigReceivedData() {
            @Override
            public void onResult(Object reply) {
                uniJSCallback.invokeAndKeepAlive(reply);
            }
        });
    }

    /**
     * 异步获取服务器上的远程配置数据
     *
     */
    public void asyncFetchRemoteConfigWithCompletionHandler(UniJSCallback uniJSCallback) {

        // Without a callback no fetch is started.
        if (uniJSCallback == null) {
            return;
        }

        RemoteConfigManager.getInstance().asyncFetchRemoteConfig(new OnRemoteConfigReceivedGenericsData<JSONObject>() {
            @Override
            public void onResult(JSONObject reply) {

                Map<String, Object> map = new HashMap<String, Object>();
                // A null or empty reply still invokes the callback, with an empty map.
                if (reply != null && reply.length() > 0) {

                    Iterator<String> it = reply.keys();

                    while(it.hasNext()) {
                        String key = it.next();
                        try {
                            map.put(key, reply.get(key));
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                // The callback is kept alive, so it can receive later results too.
                uniJSCallback.invokeAndKeepAlive(map);
            }
        });
    }

    /**
     * Holds the single instance returned by getInstance.
     */
    private static final class ClassHolder {
        private static final UniSolarEngineManager UNI_SOLAR_ENGINE_MANAGER = new UniSolarEngineManager();
    }

}
