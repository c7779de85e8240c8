// Stand-in for Capacitor's Android runtime, which cannot be had here: one call from the web page,
// with its JSON options, answered once through the caller's Receiver.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class PluginCall {
    /** The web page's side of a call: its answer, and the events of the plug-in it called. */
    public interface Receiver {
        void resolve(JSObject data);

        void reject(String message);

        default void event(String eventName, JSObject data) {
        }
    }

    private final JSObject data;
    private final Receiver receiver;

    public PluginCall(JSObject data, Receiver receiver) {
        this.data = data;
        this.receiver = receiver;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any number is truncated here, so 2.7 gives 2, while Capacitor gives the default for a
        // value that is not an Integer.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray value = data.optJSONArray(name);
        try {
            return value == null ? null : new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** Every call here stays open until it is resolved or rejected, so there is nothing to keep. */
    public void setKeepAlive(boolean keepAlive) {
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject ret) {
        receiver.resolve(ret);
    }

    public void reject(String message) {
        receiver.reject(message);
    }
}
