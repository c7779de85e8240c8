package com.almelor.statusgenerator;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: the Capacitor host activity with the app's own plug-ins registered. */
public class MainActivity extends BridgeActivity {
    /**
     * Plug-ins must be registered before super.onCreate, which builds the bridge with them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(VideoToolsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
