package org.fentera.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * The host's part of a launch under Robolectric (an installed WebView with its version and user agent; the
 * service-worker controller comes from {@link ShadowServiceWorkerController}), and the web layer's
 * side of the Capacitor bridge.
 */
final class Host {
    /** The stock user agent of the installed WebView (Chrome 120 engine). */
    static final String WEBVIEW_UA = "Mozilla/5.0 (Linux; Android 15; Pixel 8 Build/AP3A; wv) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Version/4.0 Chrome/120.0.6099.0 Mobile Safari/537.36";

    private static int callbackIds = 100;

    private Host() {}

    /** Launches MainActivity as Android does for the launcher. */
    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowWebSettings.setDefaultUserAgent(WEBVIEW_UA);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts {@code Capacitor.Plugins.<plugin>.<method>(options)} and returns the bridge's answer. */
    static String call(MainActivity activity, String plugin, String method, String options) {
        String id = String.valueOf(callbackIds++);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer(webView, id);
    }

    /** Waits for the page to be sent the answer to callback {@code id}. */
    static String answer(WebView webView, String id) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no answer to callback " + id);
    }
}
