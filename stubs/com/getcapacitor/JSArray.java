// Stand-in for Capacitor's Android runtime, which cannot be had here: a JSON array passed between
// the web page and a plug-in.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
    public JSArray() {
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
