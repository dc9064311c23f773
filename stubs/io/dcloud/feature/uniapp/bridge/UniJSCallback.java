// Stand-in for the uni-app host's JS callback handed to module methods.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Delivers data to JS; the callback is used up. */
    void invoke(Object data);

    /** Delivers data to JS and keeps the callback usable for later calls. */
    void invokeAndKeepAlive(Object data);
}
