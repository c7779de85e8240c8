// Stand-in for Capacitor's Android runtime, which cannot be had here: the host activity. It loads
// the plug-ins registered before its onCreate, calls their @PluginMethods by name with JSON options
// as the app's web page would (no WebView, no JavaScript), and hands activity results to the
// @ActivityCallback that startActivityForResult named.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private static final int PLUGIN_REQUEST = 1;

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private Plugin resultPlugin;
    private PluginCall resultCall;
    private String resultCallback;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin plugin = c.getDeclaredConstructor().newInstance();
                plugin.load(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load " + c.getName(), e);
            }
        }
    }

    /** Calls pluginName.methodName(options); the receiver hears the answer and the plug-in's events. */
    public void call(String pluginName, String methodName, JSObject options, PluginCall.Receiver receiver) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("no plug-in " + pluginName);
        // Each call keeps its receiver as a listener for good, so later events reach every earlier
        // caller. Capacitor adds listeners only through the page's addListener.
        plugin.listeners.add(receiver);
        invoke(plugin, methodName, PluginMethod.class, new PluginCall(options, receiver));
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        // Only one pending result is held, so a second start before the first returns overwrites
        // it. Capacitor registers a result launcher per @ActivityCallback.
        resultPlugin = plugin;
        resultCall = call;
        resultCallback = callbackName;
        startActivityForResult(intent, PLUGIN_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PLUGIN_REQUEST || resultPlugin == null) return;
        Plugin plugin = resultPlugin;
        resultPlugin = null;
        invoke(plugin, resultCallback, ActivityCallback.class, resultCall, new ActivityResult(resultCode, data));
    }

    private static void invoke(Plugin plugin, String name, Class<? extends Annotation> mark, Object... args) {
        for (Method m : plugin.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(mark)) continue;
            try {
                m.setAccessible(true);
                m.invoke(plugin, args);
                return;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + " failed", e);
            }
        }
        throw new IllegalArgumentException("no @" + mark.getSimpleName() + " " + name);
    }
}
