// A stand-in for Capacitor's Bridge (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {
    final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<Integer, Consumer<ActivityResult>> activityCallbacks = new HashMap<>();
    private int nextRequestCode;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Runs a message {callbackId, pluginId, methodName, options}; the call's answers go to sender. */
    public void postMessage(String message, Consumer<JSObject> sender) throws JSONException, ReflectiveOperationException {
        JSONObject json = new JSONObject(message);
        JSONObject options = json.optJSONObject("options");
        PluginCall call = new PluginCall(json.getString("callbackId"), options == null ? new JSONObject() : options, sender);
        Plugin plugin = plugins.get(json.getString("pluginId"));
        String name = json.getString("methodName");
        // Runs the plugin method on the calling thread, so an answer can reach sender before
        // postMessage returns; Capacitor instead queues plugin calls on its own plugin thread.
        for (Method method : plugin == null ? new Method[0] : plugin.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(PluginMethod.class)) {
                method.invoke(plugin, call);
                return;
            }
        }
        call.reject("Not implemented: " + json.getString("pluginId") + "." + name, "UNIMPLEMENTED");
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode = ++nextRequestCode;
        // Results are routed by a counted request code through onActivityResult; Capacitor instead
        // registers an ActivityResultLauncher for each @ActivityCallback method.
        activity.startActivityForResult(intent, requestCode);
        activityCallbacks.put(requestCode, result -> {
            try {
                Method callback = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class, ActivityResult.class);
                callback.setAccessible(true);
                callback.invoke(plugin, call, result);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException(error);
            }
        });
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Consumer<ActivityResult> callback = activityCallbacks.remove(requestCode);
        if (callback != null) callback.accept(new ActivityResult(resultCode, data));
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
