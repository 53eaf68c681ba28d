package org.fentera.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

  // Popup sink caps: each sink lives briefly and at most a few exist at once.
  private static final long POPUP_SINK_LIFETIME_MS = 2000;
  private static final int MAX_POPUP_SINKS = 4;

  private final List<WebView> popupSinks = new ArrayList<>();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // register plugins before the bridge is created during super.onCreate()
    registerPlugin(SplashAdPlugin.class);
    registerPlugin(SportzfyPlayerPlugin.class);
    registerPlugin(DeviceIdPlugin.class);
    registerPlugin(ExternalLinkPlugin.class);
    super.onCreate(savedInstanceState);
    // Harden the app's own WebView: UA, client hints, popup shim and a create-window guard.
    WebView webView = getBridge() != null ? getBridge().getWebView() : null;
    // With no bridge WebView the activity skips every step below, including the one-time data
    // wipe.
    if (webView == null) return;

    // Purge stale WebView cookies/storage once per data version
    wipeStaleWebViewDataOnce();

    // Present the app's UA as Chrome for every load through this WebView
    WebSettings settings = webView.getSettings();
    settings.setUserAgentString(ChromeUserAgent.from(settings.getUserAgentString()));
    // Same client-hint rewrite as the stream WebView.
    HardenedWebView.presentAsChrome(settings);
    // window.open substitute (returns a stand-in window when the native call yields nothing).
    HardenedWebView.installPopupShim(webView);
    // Permit native window creation so popups land in a locked-down sink WebView.
    settings.setSupportMultipleWindows(true);

    // New windows are handed a short-lived sink; nothing is ever shown or kept.
    webView.setWebChromeClient(
        new BridgeWebChromeClient(getBridge()) {
          @Override
          public boolean onCreateWindow(
              WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) return false;

            // Popup sink: JavaScript disabled and every navigation denied.
            WebView popup = createPopupSink();
            popupSinks.add(popup);
            // Bound the number of concurrently allocated popup sinks.
            if (popupSinks.size() > MAX_POPUP_SINKS) destroySink(popupSinks.get(0));

            // Destroy the sink after its lifetime.
            mainHandler.postDelayed(() -> destroySink(popup), POPUP_SINK_LIFETIME_MS);

            final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popup);
            resultMsg.sendToTarget();
            return true;
          }

          @Override
          public void onCloseWindow(WebView window) {
            // Only views found in popupSinks are destroyed, so a close request for the bridge
            // WebView itself does nothing here.
            destroySink(window);
          }
        });
  }

  /**
   * Creates a popup sink WebView backed by a hardened WebViewClient and WebChromeClient.
   * Both JavaScript execution and multiple-window features are disabled.
   */
  private WebView createPopupSink() {
    WebView popup = new WebView(this);
    WebSettings popupSettings = popup.getSettings();
    popupSettings.setJavaScriptEnabled(false);
    popupSettings.setSupportMultipleWindows(false);
    // Deny any attempt to navigate out of the popup sink.
    popup.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean shouldOverrideUrlLoading(
              WebView v, WebResourceRequest request) {
            return true;
          }

          // The String overload is the one older WebView versions call; both must deny.
          @Override
          public boolean shouldOverrideUrlLoading(WebView v, String url) {
            return true;
          }
        });
    // Destroy the sink when the page closes the window.
    popup.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public void onCloseWindow(WebView w) {
            destroySink(w);
          }
        });
    return popup;
  }

  /** Remove and fully destroy a single popup window sink. Safe to call with an already-removed view. */
  private void destroySink(WebView sink) {
    // Removing before destroying makes a second call for the same sink a no-op.
    if (sink != null && popupSinks.remove(sink)) {
      sink.destroy();
    }
  }

  private static final String MAINTENANCE_PREFS = "sportzfy-maintenance";

  private static final String WIPE_VERSION_KEY = "storage-wiped-version";
  private static final int CURRENT_DATA_VERSION = 2;

  /**
   * Wipe the app WebView's cookie + web-storage store once per data version, tracked in a private
   * prefs key. Failures are swallowed so they never block activity startup.
   */
  private void wipeStaleWebViewDataOnce() {
    SharedPreferences prefs =
        getSharedPreferences(MAINTENANCE_PREFS, MODE_PRIVATE);
    // A missing key reads as 0, so the first launch always wipes; raising CURRENT_DATA_VERSION
    // forces one more wipe on every install.
    long wiped = prefs.getLong(WIPE_VERSION_KEY, 0);
    if (wiped >= CURRENT_DATA_VERSION) return;

    // Clear all stored cookies and persistent web storage
    try {
      CookieManager cm = CookieManager.getInstance();
      // removeAllCookies runs asynchronously with no callback here; flush asks for the cookie
      // store to be persisted.
      cm.removeAllCookies(null);
      cm.flush();
      WebStorage.getInstance().deleteAllData();
    } catch (Throwable ignore) {}

    // The version is recorded even if the wipe threw, so a failed wipe is not retried until the
    // version is raised.
    prefs.edit().putLong(WIPE_VERSION_KEY, CURRENT_DATA_VERSION).apply();
  }

  @Override
  public void onDestroy() {
    // Tear down any lingering popup sinks before clearing main window resources.
    List<WebView> toDestroy = new ArrayList<>(popupSinks);
    // The list is emptied before destroying, so any destroySink call that still runs finds nothing
    // and never destroys a sink twice.
    popupSinks.clear();
    for (WebView sink : toDestroy) {
      sink.destroy();
    }
    mainHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
}
