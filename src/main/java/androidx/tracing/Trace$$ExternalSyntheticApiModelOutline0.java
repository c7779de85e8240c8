/*
 * Static factories that wrap constructors of platform classes, so callers get these objects
 * through plain method calls; each call returns a new object, and the class keeps no state.
 */
package androidx.tracing;

import android.webkit.TracingConfig;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import dalvik.system.DelegateLastClassLoader;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Empty body; a call has no effect.
     */
    public static void doNothing() {
    }

    public static void doNothingElse() {
    }

    /**
     * The loader looks up classes in dexPath before delegating to parent.
     */
    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }
}
