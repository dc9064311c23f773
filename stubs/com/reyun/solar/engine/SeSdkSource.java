// Stand-in for the analytics SDK's record of the bridge that wraps it.
package com.reyun.solar.engine;

public class SeSdkSource {
    String subLibVersion;
    String sdkType;

    public void setSubLibVersion(String subLibVersion) {
        this.subLibVersion = subLibVersion;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }
}
