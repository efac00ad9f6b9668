/*
 * Stand-in for Capacitor's Plugin base class (see README): the bridge creates each registered
 * plugin, hands it the bridge and calls load; events go to the bridge's listener.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {
    protected Bridge bridge;

    public void load() { }

    public Context getContext() { return bridge.getContext(); }

    public Activity getActivity() { return bridge.getActivity(); }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }
}
