// Stand-in for the analytics SDK's ad impression event model.
package com.reyun.solar.engine.infos;

public class SEAdImpEventModel extends BaseEventModel {
    public SEAdImpEventModel() {
        super("adImpression");
    }

    public void setAdNetworkPlatform(String value) {
        put("adPlatform", value);
    }

    public void setAdType(Integer value) {
        put("adType", value);
    }

    public void setAdNetworkAppID(String value) {
        put("adAppId", value);
    }

    public void setAdNetworkADID(String value) {
        put("adId", value);
    }

    public void setMediationPlatform(String value) {
        put("mediationPlatform", value);
    }

    public void setEcpm(double value) {
        put("ecpm", value);
    }

    public void setCurrencyType(String value) {
        put("currencyType", value);
    }

    public void setRenderSuccess(Boolean value) {
        put("isRendered", value);
    }
}
