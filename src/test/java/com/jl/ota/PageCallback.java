/*
 * Keeps every answer the module gives, one-shot or keep-alive, in arrival order, so tests can
 * count them or read the last one.
 */
package com.jl.ota;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.List;

/** A page's callback: keeps every answer the module gives it. */
final class PageCallback implements UniJSCallback {
    final List<JSONObject> answers = new ArrayList<>();

    @Override
    public void invoke(Object data) {
        answers.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        answers.add((JSONObject) data);
    }

    JSONObject last() {
        // Throws IndexOutOfBoundsException while no answer has arrived.
        return answers.get(answers.size() - 1);
    }

    int lastErrCode() {
        return last().getIntValue("errCode");
    }
}
