/*
 * Stand-in for Capacitor's PluginCall (see README): one call from the web layer, with its
 * arguments, answered once by resolve or reject through the bridge's callback.
 */
package com.getcapacitor;

public class PluginCall {
    /** Receives the answer: data on resolve, or an error message on reject. */
    public interface Callback { void answer(JSObject data, String error); }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public JSObject getData() { return data; }

    public String getString(String key) { return getString(key, null); }

    public String getString(String key, String defaultValue) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object v = data.opt(key);
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : defaultValue;
    }

    public Float getFloat(String key, Float defaultValue) {
        Object v = data.opt(key);
        return v instanceof Number ? Float.valueOf(((Number) v).floatValue()) : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) { callback.answer(result, null); }

    public void reject(String message) { callback.answer(null, message); }
}
