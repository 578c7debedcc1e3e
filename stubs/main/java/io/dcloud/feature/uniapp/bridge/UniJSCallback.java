// Stand-in for the uni-app runtime's module API, which no registry serves: a page's callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Answers the page once; the callback is spent afterwards. */
    void invoke(Object data);

    /** Answers the page and keeps the callback for further answers. */
    void invokeAndKeepAlive(Object data);
}
