// Stand-in for the analytics SDK's init settings and their builder.
package com.reyun.solar.engine;

import com.reyun.solar.engine.config.CustomDomain;
import com.reyun.solar.engine.config.RemoteConfig;

public class SolarEngineConfig {
    boolean logEnabled;
    boolean gdprArea;
    boolean coppaEnabled;
    boolean kidsAppEnabled;
    boolean adPersonalizationEnabled;
    boolean adUserDataEnabled;
    boolean debugModel;
    boolean enable2GReporting;
    String fbAppID;
    CustomDomain customDomain;
    RemoteConfig remoteConfig;
    OnAttributionListener attributionListener;

    public void setOnAttributionListener(OnAttributionListener listener) {
        attributionListener = listener;
    }

    public static class Builder {
        private final SolarEngineConfig config = new SolarEngineConfig();

        public Builder logEnabled() {
            config.logEnabled = true;
            return this;
        }

        public Builder isGDPRArea(boolean gdprArea) {
            config.gdprArea = gdprArea;
            return this;
        }

        public Builder setCoppaEnabled(boolean enabled) {
            config.coppaEnabled = enabled;
            return this;
        }

        public Builder setKidsAppEnabled(boolean enabled) {
            config.kidsAppEnabled = enabled;
            return this;
        }

        public Builder adPersonalizationEnabled(boolean enabled) {
            config.adPersonalizationEnabled = enabled;
            return this;
        }

        public Builder adUserDataEnabled(boolean enabled) {
            config.adUserDataEnabled = enabled;
            return this;
        }

        public Builder setFbAppID(String fbAppID) {
            config.fbAppID = fbAppID;
            return this;
        }

        public Builder withCustomDomain(CustomDomain domain) {
            config.customDomain = domain;
            return this;
        }

        public Builder withRemoteConfig(RemoteConfig remoteConfig) {
            config.remoteConfig = remoteConfig;
            return this;
        }

        public Builder isDebugModel(boolean debug) {
            config.debugModel = debug;
            return this;
        }

        public Builder enable2GReporting(boolean enabled) {
            config.enable2GReporting = enabled;
            return this;
        }

        public SolarEngineConfig build() {
            return config;
        }
    }
}
