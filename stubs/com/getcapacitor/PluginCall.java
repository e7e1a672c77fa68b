// A stand-in for Capacitor's PluginCall (see README).
package com.getcapacitor;

import org.json.JSONObject;

import java.util.function.Consumer;

public class PluginCall {
    private final String callbackId;
    private final JSONObject options;
    private final Consumer<JSObject> sender;

    PluginCall(String callbackId, JSONObject options, Consumer<JSObject> sender) {
        this.callbackId = callbackId;
        this.options = options;
        this.sender = sender;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        // The answer here holds only callbackId, success and data; Capacitor's response also names
        // pluginId and methodName.
        sender.accept(new JSObject().put("callbackId", callbackId).put("success", true).put("data", data));
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message).put("code", code);
        sender.accept(new JSObject().put("callbackId", callbackId).put("success", false).put("error", error));
    }
}
