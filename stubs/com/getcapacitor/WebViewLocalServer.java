/*
 * Stand-in for Capacitor's local file server (see README): answers a WebView request from the
 * app's "public" assets, or with null so the WebView loads it normally.
 */
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class WebViewLocalServer {
    private final Context context;

    WebViewLocalServer(Context context) { this.context = context; }

    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        String path = request.getUrl().getPath();
        if (path == null || path.isEmpty()) path = "/";
        if (path.endsWith("/")) path += "index.html";
        try {
            InputStream in = context.getAssets().open("public" + path);
            String mime = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, "UTF-8", in);
        } catch (IOException e) {
            return null;
        }
    }
}
