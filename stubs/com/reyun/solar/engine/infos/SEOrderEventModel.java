// Stand-in for the analytics SDK's order event model.
package com.reyun.solar.engine.infos;

public class SEOrderEventModel extends BaseEventModel {
    public SEOrderEventModel() {
        super("order");
    }

    public void setOrderId(String value) {
        put("orderId", value);
    }

    public void setPayAmount(double value) {
        put("payAmount", value);
    }

    public void setCurrencyType(String value) {
        put("currencyType", value);
    }

    public void setPayType(String value) {
        put("payType", value);
    }

    public void setStatus(String value) {
        put("status", value);
    }
}
