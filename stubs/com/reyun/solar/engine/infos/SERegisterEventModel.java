// Stand-in for the analytics SDK's register event model.
package com.reyun.solar.engine.infos;

public class SERegisterEventModel extends BaseEventModel {
    public SERegisterEventModel() {
        super("register");
    }

    public void setRegType(String value) {
        put("registerType", value);
    }

    public void setStatus(String value) {
        put("registerStatus", value);
    }
}
