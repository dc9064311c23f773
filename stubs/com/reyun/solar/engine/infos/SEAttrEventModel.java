// Stand-in for the analytics SDK's attribution event model.
package com.reyun.solar.engine.infos;

public class SEAttrEventModel extends BaseEventModel {
    public SEAttrEventModel() {
        super("attribution");
    }

    public void setAdNetwork(String value) {
        put("adNetwork", value);
    }

    public void setSubChannel(String value) {
        put("subChannel", value);
    }

    public void setAdAccountId(String value) {
        put("adAccountId", value);
    }

    public void setAdAccountName(String value) {
        put("adAccountName", value);
    }

    public void setAdCampaignId(String value) {
        put("adCampaignId", value);
    }

    public void setAdCampaignName(String value) {
        put("adCampaignName", value);
    }

    public void setAdOfferId(String value) {
        put("adOfferId", value);
    }

    public void setAdOfferName(String value) {
        put("adOfferName", value);
    }

    public void setAdCreativeId(String value) {
        put("adCreativeId", value);
    }

    public void setAdCreativeName(String value) {
        put("adCreativeName", value);
    }

    public void setAttributionPlatform(String value) {
        put("attributionPlatform", value);
    }
}
