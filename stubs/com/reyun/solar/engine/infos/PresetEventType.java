// Stand-in for the analytics SDK's preset event types.
package com.reyun.solar.engine.infos;

public enum PresetEventType { AppInstall, AppStart, AppEnd, All }
