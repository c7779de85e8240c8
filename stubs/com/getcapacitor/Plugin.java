// Stand-in for Capacitor's Android runtime, which cannot be had here: the base of a plug-in, loaded
// by the BridgeActivity that registered it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
    private BridgeActivity bridge;
    final List<PluginCall.Receiver> listeners = new CopyOnWriteArrayList<>();

    void load(BridgeActivity bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall.Receiver listener : listeners) listener.event(eventName, data);
    }

    /** Starts the activity; its result goes to this plug-in's @ActivityCallback named callbackName. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }
}
