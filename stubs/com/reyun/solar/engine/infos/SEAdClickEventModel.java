// Stand-in for the analytics SDK's ad click event model.
package com.reyun.solar.engine.infos;

public class SEAdClickEventModel extends BaseEventModel {
    public SEAdClickEventModel() {
        super("adClick");
    }

    public void setAdPlatform(String value) {
        put("adPlatform", value);
    }

    public void setAdType(int value) {
        put("adType", value);
    }

    public void setAdNetworkADID(String value) {
        put("adId", value);
    }

    public void setMediationPlatform(String value) {
        put("mediationPlatform", value);
    }
}
