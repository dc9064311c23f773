// Stand-in for the remote-config SDK's callback for all values.
package com.reyun.remote.config;

public interface OnRemoteConfigReceivedGenericsData<T> {
    void onResult(T reply);
}
