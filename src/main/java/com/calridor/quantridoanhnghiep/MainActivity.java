/*
 * Starts the Capacitor web app with three native plugins registered, routes Service Worker
 * requests to the app's local file server, and on each resume asks the watchdog to restart
 * location tracking if a shift is on.
 */
package com.calridor.quantridoanhnghiep;

import android.os.Build;
import android.os.Bundle;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, which builds the bridge with the
        // plugins known at that point.
        registerPlugin(NativeGpsPlugin.class);
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(GiongNoiPlugin.class);
        super.onCreate(savedInstanceState);
        // Cho request của Service Worker đi qua bộ phục vụ tệp cục bộ của Capacitor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                    // Returning null lets WebView load the request normally while the bridge is
                    // not ready.
                    if (bridge == null) return null;
                    return bridge.getLocalServer().shouldInterceptRequest(request);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nối lại dịch vụ định vị nếu ca đang bật mà dịch vụ không chạy.
        GuardWatchdog.ensureRunning(this);
    }
}
