package org.fentera.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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

    /** The intent that {@code SportzfyPlayer.open(options)} starts {@code PlayerActivity} with. */
    static Intent playerIntent(String options) {
        MainActivity app = launch().get();
        call(app, "SportzfyPlayer", "open", options);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Lets {@code ms} pass on the main looper. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Advances the main looper in 20 ms steps, as time passes, until {@code done} holds (10 s at most). */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** {@code Capacitor.Plugins.<plugin>.<method>(options)}: the bridge's answer, as the page gets it. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) {
        return answer(activity, post(activity, plugin, method, options));
    }

    /** Posts the web layer's message to the bridge; returns its callback id. */
    static String post(MainActivity activity, String plugin, String method, String options) {
        String id = String.valueOf(callbackIds++);
        WebView webView = activity.getBridge().getWebView();
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Adds a listener for a plugin's event; {@link #answer} then waits for the event. */
    static String listen(MainActivity activity, String plugin, String event) {
        return post(activity, plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** Waits for the page to be sent {@code window.Capacitor.fromNative(...)} for callback {@code id}. */
    static JSONObject answer(MainActivity activity, String id) {
        WebView webView = activity.getBridge().getWebView();
        // An earlier answer to the same listener may still be the last script: let queued ones run first.
        idle(10);
        until(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        try {
            return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        } catch (JSONException e) {
            throw new AssertionError(js, e);
        }
    }
}
