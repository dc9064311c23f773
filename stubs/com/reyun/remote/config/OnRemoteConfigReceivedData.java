// Stand-in for the remote-config SDK's callback for one value.
package com.reyun.remote.config;

public interface OnRemoteConfigReceivedData {
    void onResult(Object reply);
}
