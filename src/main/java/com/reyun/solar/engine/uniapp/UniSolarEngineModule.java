/*
 * Exposes an analytics and remote-config SDK to uni-app JavaScript, with each method marked for
 * the JS bridge checking its arguments and then forwarding them to one of four singletons:
 * SolarEngineManager, UniSolarEngineManager, UniSolarEngineEventManager or RemoteConfigManager.
 * Map-taking track and user methods reject only null, logging an error, while string setters drop
 * null or empty input without a log. Methods that need an Android Context take it from the
 * inherited mUniSDKInstance. Getters run with uiThread set to false so they can return a value
 * straight to the JS caller, while initialisation and remote-config fetches report back through
 * UniJSCallback objects.
 */
package com.reyun.solar.engine.uniapp;

import android.text.TextUtils;
import android.util.Log;

import com.reyun.remote.config.RemoteConfigManager;
import com.reyun.solar.engine.SolarEngineManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The inherited mUniSDKInstance supplies the Context used by preInitSDK, initSDK and the
 * super-property methods; it must be set by the uni-app runtime before those calls.
 */
public class UniSolarEngineModule extends UniModule{

    private static final String TAG = "Uni.SolarEngineSDK.UniSolarEngineModule";

    /**
     * serverUrl is passed on unchecked, so a null or empty value reaches SolarEngineManager as is.
     */
    @UniJSMethod
    public void preInitSDK(String serverUrl) {
        SolarEngineManager.getInstance().preInit(mUniSDKInstance.getContext(), serverUrl);
    }

    @UniJSMethod
    public void initSDK(String serverUrl, Map<String, Object> options, UniJSCallback successCallback,UniJSCallback failCallback) {
        // When options is null, neither successCallback nor failCallback is called, so the JS side
        // gets no answer and the only trace is the log line.
        if (options != null) {
            // The JS options arrive as a Map and are wrapped in a JSONObject because
            // UniSolarEngineManager.initialize takes JSON rather than a Map.
            JSONObject fromOptions = new JSONObject(options);
            UniSolarEngineManager.getInstance().initialize(mUniSDKInstance.getContext(),
                    serverUrl, fromOptions, successCallback, failCallback);
        } else {
            Log.e(TAG, "init failed ,params is null!");
        }
    }

    /**
     * Each track method below uses the same guard: only a null map is refused, so an empty map
     * such as {} is still forwarded as an event with no properties.
     */
    @UniJSMethod
    public void trackAdImpression(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().trackAdImpression(properties);
        } else {
            Log.e(TAG, "trackAdImpression failed ,eventData is null!");
        }
    }

    @UniJSMethod
    public void trackPurchase(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().trackPurchase(properties);
        } else {
            Log.e(TAG, "trackPurchase failed ,eventData is null!");
        }
    }

    @UniJSMethod
    public void trackAdClick(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().trackAdClick(properties);
        } else {
            Log.e(TAG, "trackAdClick failed ,eventData is null!");
        }
    }

    @UniJSMethod
    public void trackRegister(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().trackRegister(properties);
        } else {
            Log.e(TAG, "trackRegister failed ,eventData is null!");
        }
    }

    @UniJSMethod
    public void trackLogin(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().trackLogin(properties);
        } else {
            Log.e(TAG, "trackLogin failed ,eventData is null!");
        }
    }

    @UniJSMethod
    public void trackOrder(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().trackOrder(properties);
        } else {
            Log.e(TAG, "trackOrder failed ,eventData is null!");
        }
    }

    @UniJSMethod
    public void trackAppAttr(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().trackAppAttr(properties);
        } else {
            Log.e(TAG, "trackAppAttr failed ,eventData is null!");
        }
    }

    @UniJSMethod
    public void trackCustom(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().trackCustom(properties);
        } else {
            Log.e(TAG, "trackCustom failed ,eventData is null!");
        }
    }

    /**
     * With uiThread false, the bridge runs this call synchronously and hands the returned string
     * straight back to JS instead of through a callback.
     */
    @UniJSMethod(uiThread = false)
    public String getDistinctId(){
        return SolarEngineManager.getInstance().getDistinctId();
    }

    /**
     * Unlike the track methods, this setter and the ones after it ignore a null or empty string
     * without logging, so a bad value leaves the earlier one in place.
     */
    @UniJSMethod
    public void setGaid(String gaid){
        if (!TextUtils.isEmpty(gaid)) {
            SolarEngineManager.getInstance().setGaid(gaid);
        }
    }

    @UniJSMethod
    public void setChannel(String channel){
        if (!TextUtils.isEmpty(channel)) {
            SolarEngineManager.getInstance().setChannel(channel);
        }
    }
    @UniJSMethod
    public void setVisitorId(String visitorID){
        if (!TextUtils.isEmpty(visitorID)) {
            SolarEngineManager.getInstance().setVisitorID(visitorID);
        }
    }

    /**
     * Returns whatever SolarEngineManager holds, which may differ from the last value passed to
     * setVisitorId if that call was dropped for being empty.
     */
    @UniJSMethod(uiThread = false)
    public String getVisitorId() {
        return SolarEngineManager.getInstance().getVisitorID();
    }

    /**
     * An empty accountId is ignored, so login("") does not act as a logout; callers must use
     * logout for that.
     */
    @UniJSMethod
    public void login(String accountId){
        if (!TextUtils.isEmpty(accountId)) {
            SolarEngineManager.getInstance().login(accountId);
        }
    }

    @UniJSMethod(uiThread = false)
    public String getAccountId(){
        return SolarEngineManager.getInstance().getAccountID();
    }

    @UniJSMethod
    public void logout() {
        SolarEngineManager.getInstance().logout();
    }

    /**
     * eventStart goes straight to SolarEngineManager, while eventFinish is routed through
     * UniSolarEngineEventManager so its property map can be handled there; both are keyed by the
     * same eventName.
     */
    @UniJSMethod
    public void eventStart(String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            SolarEngineManager.getInstance().eventStart(eventName);
        } else {
            Log.e(TAG, "eventStart failed, eventName is empty!");
        }
    }

    /**
     * Only eventName is checked; customProps may be null and is forwarded as received.
     */
    @UniJSMethod
    public void eventFinish(String eventName, Map<String, Object> customProps) {
        if (!TextUtils.isEmpty(eventName)) {
            UniSolarEngineEventManager.getInstance().eventFinish(eventName, customProps);
        } else {
            Log.e(TAG, "eventFinish failed, eventName is empty!");
        }
    }

    @UniJSMethod
    public void userUpdate(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().userUpdate(properties);
        } else {
            Log.e(TAG, "userUpdate failed, properties is null!");
        }
    }

    @UniJSMethod
    public void userInit(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().userInit(properties);
        } else {
            Log.e(TAG, "userInit failed, properties is null!");
        }
    }

    @UniJSMethod
    public void userAdd(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().userAdd(properties);
        } else {
            Log.e(TAG, "userAdd failed, properties is null!");
        }
    }

    @UniJSMethod
    public void userAppend(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineEventManager.getInstance().userAppend(properties);
        } else {
            Log.e(TAG, "userAppend failed, properties is null!");
        }
    }

    /**
     * Both a null array and a zero-length one are refused, but the array's elements are not
     * checked, so null or empty keys inside it still reach userUnset.
     */
    @UniJSMethod
    public void userUnset(String[] keys) {
        if (keys != null && keys.length > 0) {
            SolarEngineManager.getInstance().userUnset(keys);
        } else {
            Log.e(TAG, "userUnset failed, keys is invalid!");
        }
    }

    /**
     * Only emptiness is checked here; whether deleteType names a valid kind of deletion is left to
     * UniSolarEngineManager.
     */
    @UniJSMethod
    public void userDelete(String deleteType){
        if (!TextUtils.isEmpty(deleteType)) {
            UniSolarEngineManager.getInstance().userDelete(deleteType);
        } else {
            Log.e(TAG, "userDelete failed, deleteType is empty!");
        }
    }

    /**
     * Super properties take the module Context, as do unsetSuperProperty and clearSuperProperties
     * below, which suggests they are kept in storage tied to that Context.
     */
    @UniJSMethod
    public void setSuperProperties(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineManager.getInstance().setSuperProperties(mUniSDKInstance.getContext(), properties);
        } else {
            Log.e(TAG, "setSuperProperties failed, superProperties is null!");
        }
    }

    @UniJSMethod
    public void unsetSuperProperty(String superProperty){
        if (!TextUtils.isEmpty(superProperty)) {
            SolarEngineManager.getInstance().unsetSuperProperty(mUniSDKInstance.getContext(), superProperty);
        } else {
            Log.e(TAG, "unsetSuperProperty failed, key is empty!");
        }
    }

    @UniJSMethod
    public void clearSuperProperties(){
        SolarEngineManager.getInstance().clearSuperProperties(mUniSDKInstance.getContext());
    }

    /**
     * Only properties is checked; a null type is passed on unchecked.
     */
    @UniJSMethod
    public void setPresetEventProperties(UniPresetEventType type,Map<String, Object> properties){
        if (properties != null) {
            UniSolarEngineManager.getInstance().setPresetEventProperties(type,properties);
        } else {
            Log.e(TAG, "setPresetEventProperties failed, presetEventProperties is null!");
        }
    }

    /**
     * The flag is forwarded unchanged; there is no check against the current setting.
     */
    @UniJSMethod
    public  void setGDPRArea(boolean limitation){
        SolarEngineManager.getInstance().setGDPRArea(limitation);
    }

    /**
     * Runs synchronously like the other uiThread false getters, returning a Map that the bridge
     * serialises for JS.
     */
    @UniJSMethod(uiThread = false)
    public Map<String, Object> getAttribution(){
        return UniSolarEngineManager.getInstance().getAttribution();
    }

    @UniJSMethod(uiThread = false)
    public Map<String, Object> getPresetProperties(){
        return UniSolarEngineManager.getInstance().getPresetProperties();
    }

    @UniJSMethod
    public void reportEventImmediately(){
        SolarEngineManager.getInstance().reportEventImmediately();
    }

    /**
     * A null list is refused, but an empty list is forwarded and its entries are not checked here.
     */
    @UniJSMethod
    public void setDefaultConfig(List<Map<String, Object>> defaultConfig) {
        if (defaultConfig != null) {
            UniSolarEngineManager.getInstance().setDefaultConfig(defaultConfig);
        } else {
            Log.e(TAG, "setDefaultConfig failed, defaultConfig is invalid!");
        }
    }

    @UniJSMethod
    public void setRemoteConfigEventProperties(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineManager.getInstance().setRemoteConfigEventProperties(properties);
        } else {
            Log.e(TAG, "setRemoteConfigEventProperties failed, properties is null!");
        }
    }

    @UniJSMethod
    public void setRemoteConfigUserProperties(Map<String, Object> properties) {
        if (properties != null) {
            UniSolarEngineManager.getInstance().setRemoteConfigUserProperties(properties);
        } else {
            Log.e(TAG, "setRemoteConfigUserProperties failed, properties is null!");
        }
    }

    /**
     * Reads the cached value for one key synchronously from RemoteConfigManager, bypassing
     * UniSolarEngineManager, and returns it to JS as an untyped Object.
     */
    @UniJSMethod(uiThread = false)
    public Object fastFetchRemoteConfigWithKey(String key) {
        if (!TextUtils.isEmpty(key)) {
            RemoteConfigManager.getInstance().fastFetchRemoteConfig(key);
            return RemoteConfigManager.getInstance().fastFetchRemoteConfig(key);
        } else {
            Log.e(TAG, "fastFetchRemoteConfigWithKey failed, key is empty!");
            // JS receives null for an empty key, the same as it may for a key with no value, so
            // callers cannot tell the two cases apart from the result.
            return null;
        }
    }

    /**
     * Same synchronous path as the keyed version, but with no key it returns whatever
     * RemoteConfigManager provides for the whole config.
     */
    @UniJSMethod(uiThread = false)
    public Object fastFetchRemoteConfig() {
        return RemoteConfigManager.getInstance().fastFetchRemoteConfig();
    }

    /**
     * Only the key is checked; when it is empty the callback is never called, so a JS caller
     * waiting on it gets no answer.
     */
    @UniJSMethod
    public void asyncFetchRemoteConfigWithKey(String key, UniJSCallback uniJSCallback) {
        if (!TextUtils.isEmpty(key)) {
            UniSolarEngineManager.getInstance().asyncFetchRemoteConfigWithKey(key, uniJSCallback);
        } else {
            Log.e(TAG, "asyncFetchRemoteConfigWithKey failed, key is empty!");
        }
    }

    /**
     * With no key argument, the callback is the only input, so a null callback is refused here
     * instead.
     */
    @UniJSMethod
    public void asyncFetchRemoteConfigWithCompletionHandler(UniJSCallback uniJSCallback) {
        if (uniJSCallback != null) {
            UniSolarEngineManager.getInstance().asyncFetchRemoteConfigWithCompletionHandler(uniJSCallback);
        } else {
            Log.e(TAG, "asyncFetchRemoteConfigWithCompletionHandler failed, uniJSCallback is null!");
        }
    }

}
