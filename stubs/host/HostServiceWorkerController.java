/*
 * Host-side shadow for Robolectric, which has no WebView provider: ServiceWorkerController gives
 * an instance that keeps the client MainActivity sets, so the host can route requests through it.
 */
package com.calridor.quantridoanhnghiep;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class HostServiceWorkerController {
    static volatile ServiceWorkerClient client;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
        };
    }

    @Resetter
    public static void reset() { client = null; }
}
