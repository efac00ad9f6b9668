/*
 * Stand-in for Capacitor's Bridge (see README; there is no WebView or web layer here). It creates
 * and loads the registered plugins, finds them by their @CapacitorPlugin name, runs the web
 * layer's calls on their @PluginMethod methods and hands their events to one listener.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    /** Receives what the plugins send to the web layer with notifyListeners. */
    public interface EventListener { void onEvent(String pluginName, String eventName, JSObject data); }

    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final WebViewLocalServer localServer;
    private volatile EventListener eventListener;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.localServer = new WebViewLocalServer(activity);
        for (Class<? extends Plugin> c : pluginClasses) {
            CapacitorPlugin a = c.getAnnotation(CapacitorPlugin.class);
            String name = a == null || a.name().isEmpty() ? c.getSimpleName() : a.name();
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.bridge = this;
                plugins.put(name, p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + name, e);
            }
        }
    }

    public Activity getActivity() { return activity; }

    public Context getContext() { return activity; }

    public WebViewLocalServer getLocalServer() { return localServer; }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public void setEventListener(EventListener listener) { eventListener = listener; }

    /** Runs a web-layer call such as NativeGps.start; an unknown plugin or method is rejected. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin p = plugins.get(pluginName);
        if (p == null) { call.reject("Plugin " + pluginName + " is not implemented"); return; }
        for (Method m : p.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(PluginMethod.class)) {
                try {
                    m.invoke(p, call);
                } catch (ReflectiveOperationException e) {
                    Throwable t = e.getCause() == null ? e : e.getCause();
                    call.reject(t.toString());
                }
                return;
            }
        }
        call.reject(pluginName + "." + methodName + " is not implemented");
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        EventListener l = eventListener;
        if (l == null) return;
        for (Map.Entry<String, Plugin> e : plugins.entrySet()) {
            if (e.getValue() == plugin) l.onEvent(e.getKey(), eventName, data);
        }
    }
}
