/*
 * Converts loosely typed maps from the uni-app bridge into SolarEngine event models and passes
 * each one to the matching SolarEngineManager call, using one shared instance reached through
 * getInstance. There are two ways to read input: the ad impression, purchase and order methods
 * cast raw map values directly, while the others first wrap the map in a JSONObject and read it
 * with opt accessors. The opt accessors return defaults ("", 0 or null) for missing or mismatched
 * keys. In every method, a null map means nothing is built or sent, and a null or empty string
 * field is left unset on the model.
 */
package com.reyun.solar.engine.uniapp;

import android.text.TextUtils;
import android.util.Log;

import com.reyun.solar.engine.SolarEngineManager;
import com.reyun.solar.engine.infos.SEAdClickEventModel;
import com.reyun.solar.engine.infos.SEAdImpEventModel;
import com.reyun.solar.engine.infos.SEAttrEventModel;
import com.reyun.solar.engine.infos.SECustomEventModel;
import com.reyun.solar.engine.infos.SELoginEventModel;
import com.reyun.solar.engine.infos.SEOrderEventModel;
import com.reyun.solar.engine.infos.SEPurchaseEventModel;
import com.reyun.solar.engine.infos.SERegisterEventModel;

import java.math.BigDecimal;
import java.util.Map;

import org.json.JSONObject;

/**
 * The <code>UniSolarEngineEventManager</code> class is Send various events to the SolarEngine cloud service
 * 向SolarEngine云服务发送各种事件
 */
public class UniSolarEngineEventManager {

    private static final String TAG = "Uni.SolarEngineSDK.UniSolarEngineEventManager";

    /**
     * Private so that the single instance held by ClassHolder is the only one; callers go through
     * getInstance.
     */
    private UniSolarEngineEventManager() {

    }

    /**
     * The instance is built by the JVM's class initialization the first time ClassHolder is
     * touched, so no locking is needed here.
     */
    public static UniSolarEngineEventManager getInstance() {
        return ClassHolder.UNI_SOLAR_ENGINE_EVENT_MANAGER;
    }

    /**
     * Reads each value by direct cast, so a present value must already be the expected Java type
     * (String, Integer, Boolean, BigDecimal, nested Map); only the ecpm read is wrapped in a try.
     */
    public void trackAdImpression(Map<String, Object> params) {
        if (params != null) {
            SEAdImpEventModel adTrackEventModel = new SEAdImpEventModel();

            // customProperties must be a nested Map; it is copied into a new JSONObject before
            // being attached.
            Map<String, Object> customProperties = (Map<String, Object>) params.get("customProperties");
            if (customProperties != null) {
                adTrackEventModel.setCustomProperties(new JSONObject(customProperties));
            }
            String adPlatform = (String) params.get("adPlatform");
            // TextUtils.isEmpty treats null and "" alike, so an adPlatform of "" leaves the
            // model's platform at whatever default it has.
            if (!TextUtils.isEmpty(adPlatform)) {
                adTrackEventModel.setAdNetworkPlatform(adPlatform);
            }
            // Not null-checked or guarded, so a missing adType passes null straight to setAdType.
            Integer adType = (Integer) params.get("adType");
            adTrackEventModel.setAdType(adType);

            String adAppId = (String) params.get("adAppId");
            if (!TextUtils.isEmpty(adAppId)) {
                adTrackEventModel.setAdNetworkAppID(adAppId);
            }
            String adId = (String) params.get("adId");
            if (!TextUtils.isEmpty(adId)) {
                adTrackEventModel.setAdNetworkADID(adId);
            }
            String mediationPlatform = (String) params.get("mediationPlatform");
            if (!TextUtils.isEmpty(mediationPlatform)) {
                adTrackEventModel.setMediationPlatform(mediationPlatform);
            }

            try {
                // Only a BigDecimal is accepted here, converted with doubleValue; any other
                // numeric type throws ClassCastException, which is logged and leaves ecpm unset
                // while the rest of the event is still sent.
                BigDecimal adEcpm = (BigDecimal) params.get("adEcpm");
                if (adEcpm != null) {
                    adTrackEventModel.setEcpm(adEcpm.doubleValue());
                }
            } catch (Exception e) {
                Log.e(TAG, "setEcpm Exception:" + e.toString());
            }
            String currencyType = (String) params.get("currencyType");
            if (!TextUtils.isEmpty(currencyType)) {
                adTrackEventModel.setCurrencyType(currencyType);
            }
            Boolean isRendered = (Boolean) params.get("isRendered");
            // Passed through unchecked like adType, so a missing isRendered reaches the setter as
            // null.
            adTrackEventModel.setRenderSuccess(isRendered);

            // Sent even when only some fields were filled, since failed or empty fields are
            // skipped rather than aborting.
            SolarEngineManager.getInstance().trackAdImpression(adTrackEventModel);
        }
    }

    /**
     * Builds a purchase event the same cast-based way as trackAdImpression; the three numeric
     * fields each sit in their own try so one bad value does not block the others.
     */
    public void trackPurchase(Map<String, Object> params) {
        if (params != null) {
            SEPurchaseEventModel sePurchaseEventModel = new SEPurchaseEventModel();

            Map<String, Object> customProperties = (Map<String, Object>) params.get("customProperties");
            if (customProperties != null) {
                sePurchaseEventModel.setCustomProperties(new JSONObject(customProperties));
            }
            String orderId = (String) params.get("orderId");
            if (!TextUtils.isEmpty(orderId)) {
                sePurchaseEventModel.setOrderId(orderId);
            }

            try {
                // Unlike adEcpm there is no null check, so a missing payAmount causes a
                // NullPointerException on doubleValue; it is caught and logged and the amount
                // stays unset.
                BigDecimal payAmount = (BigDecimal) params.get("payAmount");
                sePurchaseEventModel.setPayAmount(payAmount.doubleValue());
            } catch (Exception e) {
                Log.e(TAG, "trackPurchase setPayAmount Exception:" + e.toString());
            }
            String currencyType = (String) params.get("currencyType");
            if (!TextUtils.isEmpty(currencyType)) {
                sePurchaseEventModel.setCurrencyType(currencyType);
            }
            String payType = (String) params.get("payType");
            if (!TextUtils.isEmpty(payType)) {
                sePurchaseEventModel.setPayType(payType);
            }
            String productId = (String) params.get("productId");
            if (!TextUtils.isEmpty(productId)) {
                sePurchaseEventModel.setProductId(productId);
            }
            String productName = (String) params.get("productName");
            if (!TextUtils.isEmpty(productName)) {
                sePurchaseEventModel.setProductName(productName);
            }

            try {
                // Must be an Integer; a value of another type is caught and logged, and productNum
                // is left unset.
                Integer productNum = (Integer) params.get("productNum");
                sePurchaseEventModel.setProductNum(productNum);
            } catch (Exception e) {
                Log.e(TAG, "productNum Exception:" + e.toString());
            }

            try {
                // Same rule as productNum: an Integer is required, anything else is logged and
                // skipped.
                Integer payStatus = (Integer) params.get("payStatus");
                sePurchaseEventModel.setPayStatus(payStatus);
            } catch (Exception e) {
                Log.e(TAG, "payStatus Exception:" + e.toString());
            }
            String failReason = (String) params.get("failReason");
            if (!TextUtils.isEmpty(failReason)) {
                sePurchaseEventModel.setFailReason(failReason);
            }
            // Reached whether or not the guarded numeric fields succeeded.
            SolarEngineManager.getInstance().trackPurchase(sePurchaseEventModel);
        }
    }

    /**
     * Wraps the map in a JSONObject so that missing or mistyped keys fall back to opt defaults
     * instead of throwing.
     */
    public void trackAdClick(Map<String, Object> params) {
        if (params != null) {
            // Android's JSONObject(Map) wraps nested Map values as JSONObjects, which is what lets
            // optJSONObject find customProperties below.
            JSONObject jsonObject = new JSONObject(params);

            SEAdClickEventModel adClickEventModel = new SEAdClickEventModel();

            JSONObject customProperties = jsonObject.optJSONObject("customProperties");
            if (customProperties != null) {
                adClickEventModel.setCustomProperties(customProperties);
            }

            // optString returns "" for a missing key, which the isEmpty check then skips.
            String adPlatform = jsonObject.optString("adPlatform");
            if (!TextUtils.isEmpty(adPlatform)) {
                adClickEventModel.setAdPlatform(adPlatform);
            }
            // optInt yields 0 when adType is absent or not numeric, so setAdType is always called,
            // with 0 in that case.
            int adType = jsonObject.optInt("adType");
            adClickEventModel.setAdType(adType);

            String adId = jsonObject.optString("adId");
            if (!TextUtils.isEmpty(adId)) {
                adClickEventModel.setAdNetworkADID(adId);
            }
            String mediationPlatform = jsonObject.optString("mediationPlatform");
            if (!TextUtils.isEmpty(mediationPlatform)) {
                adClickEventModel.setMediationPlatform(mediationPlatform);
            }
            SolarEngineManager.getInstance().trackAdClick(adClickEventModel);
        }
    }

    /**
     * Reads registerType and registerStatus, sending them to the model's regType and status; both
     * are optional.
     */
    public void trackRegister(Map<String, Object> params) {
        if (params != null) {
            JSONObject jsonObject = new JSONObject(params);
            SERegisterEventModel seRegisterEventModel = new SERegisterEventModel();

            JSONObject customProperties = jsonObject.optJSONObject("customProperties");
            if (customProperties != null) {
                seRegisterEventModel.setCustomProperties(customProperties);
            }

            String regType = jsonObject.optString("registerType");
            if (!TextUtils.isEmpty(regType)) {
                seRegisterEventModel.setRegType(regType);
            }
            String status = jsonObject.optString("registerStatus");
            if (!TextUtils.isEmpty(status)) {
                seRegisterEventModel.setStatus(status);
            }
            SolarEngineManager.getInstance().trackAppRegister(seRegisterEventModel);
        }
    }

    /**
     * Same pattern as trackRegister, with loginType and loginStatus.
     */
    public void trackLogin(Map<String, Object> params) {
        if (params != null) {
            JSONObject jsonObject = new JSONObject(params);
            SELoginEventModel seLoginEventModel = new SELoginEventModel();

            JSONObject customProperties = jsonObject.optJSONObject("customProperties");
            if (customProperties != null) {
                seLoginEventModel.setCustomProperties(customProperties);
            }

            String loginType = jsonObject.optString("loginType");
            if (!TextUtils.isEmpty(loginType)) {
                seLoginEventModel.setLoginType(loginType);
            }
            String status = jsonObject.optString("loginStatus");
            if (!TextUtils.isEmpty(status)) {
                seLoginEventModel.setStatus(status);
            }
            SolarEngineManager.getInstance().trackAppLogin(seLoginEventModel);
        }
    }

    /**
     * Cast-based like trackPurchase; here status is read as a String, not the Integer payStatus
     * used for purchases.
     */
    public void trackOrder(Map<String, Object> params) {
        if (params != null) {
            SEOrderEventModel seOrderEventModel = new SEOrderEventModel();

            Map<String, Object> customProperties = (Map<String, Object>) params.get("customProperties");
            if (customProperties != null) {
                seOrderEventModel.setCustomProperties(new JSONObject(customProperties));
            }
            String orderId = (String) params.get("orderId");
            if (!TextUtils.isEmpty(orderId)) {
                seOrderEventModel.setOrderId(orderId);
            }

            try {
                // No null check: a missing payAmount throws inside the try, is logged with the
                // trackOrder prefix, and the order is still sent without an amount.
                BigDecimal payAmount = (BigDecimal) params.get("payAmount");
                seOrderEventModel.setPayAmount(payAmount.doubleValue());
            } catch (Exception e) {
                Log.e(TAG, "trackOrder setPayAmount Exception:" + e.toString());
            }
            String currencyType = (String) params.get("currencyType");
            if (!TextUtils.isEmpty(currencyType)) {
                seOrderEventModel.setCurrencyType(currencyType);
            }
            String payType = (String) params.get("payType");
            if (!TextUtils.isEmpty(payType)) {
                seOrderEventModel.setPayType(payType);
            }
            String status = (String) params.get("status");
            if (!TextUtils.isEmpty(status)) {
                seOrderEventModel.setStatus(status);
            }
            SolarEngineManager.getInstance().trackOrder(seOrderEventModel);
        }
    }

    /**
     * Every attribution field is an optional string; each one that is absent or empty is skipped,
     * so an empty map still sends an SEAttrEventModel with only defaults.
     */
    public void trackAppAttr(Map<String, Object> params) {
        if (params != null) {
            JSONObject jsonObject = new JSONObject(params);
            SEAttrEventModel seAttrEventModel = new SEAttrEventModel();

            JSONObject customProperties = jsonObject.optJSONObject("customProperties");
            if (customProperties != null) {
                seAttrEventModel.setCustomProperties(customProperties);
            }
            String adNetwork = jsonObject.optString("adNetwork");
            if (!TextUtils.isEmpty(adNetwork)) {
                seAttrEventModel.setAdNetwork(adNetwork);
            }
            String subChannel = jsonObject.optString("subChannel");
            if (!TextUtils.isEmpty(subChannel)) {
                seAttrEventModel.setSubChannel(subChannel);
            }
            String adAccountId = jsonObject.optString("adAccountId");
            if (!TextUtils.isEmpty(adAccountId)) {
                seAttrEventModel.setAdAccountId(adAccountId);
            }
            String adAccountName = jsonObject.optString("adAccountName");
            if (!TextUtils.isEmpty(adAccountName)) {
                seAttrEventModel.setAdAccountName(adAccountName);
            }
            String adCampaignId = jsonObject.optString("adCampaignId");
            if (!TextUtils.isEmpty(adCampaignId)) {
                seAttrEventModel.setAdCampaignId(adCampaignId);
            }
            String adCampaignName = jsonObject.optString("adCampaignName");
            if (!TextUtils.isEmpty(adCampaignName)) {
                seAttrEventModel.setAdCampaignName(adCampaignName);
            }
            String adOfferId = jsonObject.optString("adOfferId");
            if (!TextUtils.isEmpty(adOfferId)) {
                seAttrEventModel.setAdOfferId(adOfferId);
            }
            String adOfferName = jsonObject.optString("adOfferName");
            if (!TextUtils.isEmpty(adOfferName)) {
                seAttrEventModel.setAdOfferName(adOfferName);
            }
            String adCreativeId = jsonObject.optString("adCreativeId");
            if (!TextUtils.isEmpty(adCreativeId)) {
                seAttrEventModel.setAdCreativeId(adCreativeId);
            }
            String adCreativeName = jsonObject.optString("adCreativeName");
            if (!TextUtils.isEmpty(adCreativeName)) {
                seAttrEventModel.setAdCreativeName(adCreativeName);
            }
            String attributionPlatform = jsonObject.optString("attributionPlatform");
            if (!TextUtils.isEmpty(attributionPlatform)) {
                seAttrEventModel.setAttributionPlatform(attributionPlatform);
            }
            SolarEngineManager.getInstance().trackAttr(seAttrEventModel);
        }
    }

    /**
     * The event name is set only when non-empty; with no eventName the model is sent with whatever
     * name default it has.
     */
    public void trackCustom(Map<String, Object> params) {
        if (params != null) {
            JSONObject jsonObject = new JSONObject(params);
            SECustomEventModel seCustomEventModel = new SECustomEventModel();

            JSONObject customProperties = jsonObject.optJSONObject("customProperties");
            if (customProperties != null) {
                seCustomEventModel.setCustomProperties(customProperties);
            }
            String eventName = jsonObject.optString("eventName");
            if (!TextUtils.isEmpty(eventName)) {
                seCustomEventModel.setCustomEventName(eventName);
            }
            // preAttributes must be an object (a nested Map before wrapping); any other type makes
            // optJSONObject return null and the pre-event data is not set.
            JSONObject preAttributes = jsonObject.optJSONObject("preAttributes");
            if (preAttributes != null) {
                seCustomEventModel.setPreEventData(preAttributes);
            }
            SolarEngineManager.getInstance().track(seCustomEventModel);
        }
    }

    /**
     * Only params is null-checked; eventName is forwarded as given, and a null params map means
     * the finish call is not made at all.
     */
    public void eventFinish(String eventName, Map<String, Object> params) {
        if (params != null) {
            JSONObject userAttributes = new JSONObject(params);
            SolarEngineManager.getInstance().eventFinish(eventName, userAttributes);
        }
    }

    /**
     * The whole map becomes the user attribute object; no keys are checked or filtered.
     */
    public void userUpdate(Map<String, Object> params) {
        if (params != null) {
            JSONObject userAttributes = new JSONObject(params);
            SolarEngineManager.getInstance().userUpdate(userAttributes);
        }
    }

    /**
     * Same conversion as userUpdate, routed to userInit.
     */
    public void userInit(Map<String, Object> params) {
        if (params != null) {
            JSONObject userAttributes = new JSONObject(params);
            SolarEngineManager.getInstance().userInit(userAttributes);
        }
    }

    /**
     * Same conversion as userUpdate, routed to userAdd.
     */
    public void userAdd(Map<String, Object> params) {
        if (params != null) {
            JSONObject userAttributes = new JSONObject(params);
            SolarEngineManager.getInstance().userAdd(userAttributes);
        }
    }

    /**
     * Appends properties to the user's profile.
     *
     * @param params user properties to append
     */
    public void userAppend(Map<String, Object> params) {
        // A null map skips the call; otherwise the full map is wrapped and forwarded.
        if (params != null) {
            JSONObject userAttributes = new JSONObject(params);
            SolarEngineManager.getInstance().userAppend(userAttributes);
        }
    }

    /**
     * Holder class for the lazily created singleton returned by getInstance.
     */
    private static final class ClassHolder {

        private static final UniSolarEngineEventManager UNI_SOLAR_ENGINE_EVENT_MANAGER = new UniSolarEngineEventManager();
    }
}
