// Stand-in for the analytics SDK's login event model.
package com.reyun.solar.engine.infos;

public class SELoginEventModel extends BaseEventModel {
    public SELoginEventModel() {
        super("login");
    }

    public void setLoginType(String value) {
        put("loginType", value);
    }

    public void setStatus(String value) {
        put("loginStatus", value);
    }
}
