package com.reyun.solar.engine.uniapp;

/**
 * Preset event types as the JS side names them; UniSolarEngineManager maps each to the SDK's type.
 */
public enum UniPresetEventType {
    /**
     * Renaming a constant changes the name the JS side must use.
     */
    AppInstall, AppStart, AppEnd, All
}
