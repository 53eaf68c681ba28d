/*
 * Launches MainActivity through Host.launch and checks what the Capacitor shell sets up: the four
 * plugins, the rewritten Chrome user agent, support for multiple windows and the stored
 * storage-wipe version. The second test opens popups the way the engine does, with a
 * WebViewTransport message to onCreateWindow, then follows the sink WebViews' lifetimes through
 * Robolectric's destroy flags and main-looper time.
 */
package org.fentera.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 0 and 1: the launch of the Capacitor shell and its popup sinks. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersPluginsRewritesUserAgentAndWipesOnce() {
        MainActivity app = Host.launch().get();

        for (String plugin : new String[] {"SplashAd", "SportzfyPlayer", "SportzfyDevice", "ExternalLink"}) {
            assertNotNull(plugin, app.getBridge().getPlugin(plugin));
        }
        WebView webView = app.getBridge().getWebView();
        String ua = webView.getSettings().getUserAgentString();
        // The agent is exactly what ChromeUserAgent.from makes of the stock one: "; wv" is gone
        // and the version reads 120.0.0.0.
        assertEquals(ChromeUserAgent.from(Host.WEBVIEW_UA), ua);
        assertFalse(ua.contains("; wv"));
        assertTrue(ua.contains("Chrome/120.0.0.0 Mobile"));
        assertTrue(webView.getSettings().supportMultipleWindows());
        // After launch the wipe preference holds version 2; 0, the default, would mean no wipe was
        // recorded.
        assertEquals(2L, app.getSharedPreferences("sportzfy-maintenance", Context.MODE_PRIVATE)
                .getLong("storage-wiped-version", 0));
    }

    @Test
    public void popupsGetShortLivedSinksThatRunNothing() {
        ActivityController<MainActivity> launched = Host.launch();
        WebView webView = launched.get().getBridge().getWebView();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        List<WebView> sinks = new ArrayList<>();
        // Five opens in a row, with no looper time passing, hit the limit on live sinks.
        for (int i = 0; i < 5; i++) {
            sinks.add(openWindow(chrome, webView));
        }
        WebView sink = sinks.get(4);
        assertFalse(sink.getSettings().getJavaScriptEnabled());
        // The sink runs no JavaScript and cancels the navigation it is asked to load.
        assertTrue(shadowOf(sink).getWebViewClient().shouldOverrideUrlLoading(sink, "https://ads.example/"));
        // A fifth sink retires the oldest; the rest die after their 2 s.
        assertTrue(shadowOf(sinks.get(0)).wasDestroyCalled());
        assertFalse(shadowOf(sinks.get(1)).wasDestroyCalled());
        // After 2000 ms of looper time the remaining sinks' timers have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(shadowOf(sinks.get(1)).wasDestroyCalled());

        WebView closed = openWindow(chrome, webView);
        // A window the page closes is destroyed at once, and destroying the activity destroys a
        // sink still open.
        shadowOf(closed).getWebChromeClient().onCloseWindow(closed);
        assertTrue(shadowOf(closed).wasDestroyCalled());
        WebView left = openWindow(chrome, webView);
        launched.destroy();
        assertTrue(shadowOf(left).wasDestroyCalled());
    }

    private static WebView openWindow(WebChromeClient chrome, WebView opener) {
        WebView.WebViewTransport transport = opener.new WebViewTransport();
        // The transport travels in msg.obj; onCreateWindow fills it with the sink and returns
        // true.
        Message message = Message.obtain(new android.os.Handler(Looper.getMainLooper()), 1, transport);
        assertTrue(chrome.onCreateWindow(opener, false, true, message));
        return transport.getWebView();
    }
}
