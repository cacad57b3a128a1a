package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime, which is not to be had here: a JS function handed to a module
 * method. invoke calls it once; invokeAndKeepAlive keeps it usable for later calls.
 */
public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
