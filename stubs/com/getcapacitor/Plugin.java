// A stand-in for Capacitor's Plugin (see README).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
    Bridge bridge;

    public Activity getActivity() {
        return bridge.activity;
    }

    public Context getContext() {
        return bridge.activity;
    }

    /** Starts the intent; its result goes to the @ActivityCallback method named, with this call. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    protected void handleOnDestroy() {}
}
