// Stand-in for the analytics SDK's purchase event model.
package com.reyun.solar.engine.infos;

public class SEPurchaseEventModel extends BaseEventModel {
    public SEPurchaseEventModel() {
        super("purchase");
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

    public void setProductId(String value) {
        put("productId", value);
    }

    public void setProductName(String value) {
        put("productName", value);
    }

    public void setProductNum(Integer value) {
        put("productNum", value);
    }

    public void setPayStatus(Integer value) {
        put("payStatus", value);
    }

    public void setFailReason(String value) {
        put("failReason", value);
    }
}
