// Stand-in for the analytics SDK's init callback.
package com.reyun.solar.engine;

public interface OnInitializationCallback {
    void onInitializationCompleted(int errorCode);
}
