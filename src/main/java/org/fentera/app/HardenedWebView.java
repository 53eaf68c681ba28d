package org.fentera.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.webkit.UserAgentMetadata;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Constructs and releases the single hardened stream {@link WebView}. */
public final class HardenedWebView {

  /**
   * Popups opened from the stream page are destroyed this long after creation, whether or not the
   * page closes them.
   */
  private static final long POPUP_LIFETIME_MS = 1500L;

  private HardenedWebView() {}

  /**
   * Optional resource hook, consulted before the domain policy on every resource request. Returning
   * true lets the request load without consulting the policy.
   */
  public interface ResourceHook {
    boolean onResource(WebResourceRequest req);
  }

  /** Callbacks into the host's policy, telemetry, and recovery logic. */
  public interface Listener {
    void onNavigationBlocked(String url);

    void onPageStarted(String url);

    void onPageFinished(String url);

    void onMainFrameError();

    void onRendererGone();
  }

  /**
   * Tracks a host-initiated navigation. {@link #begin} arms the guard before the host injects a
   * load; while armed, main-frame redirects are allowed. The next page start disarms it and records
   * that page's host, which the navigation policy then also trusts.
   *
   * <p>Only touched from the WebView main thread, never persisted.
   */
  public static final class PageLanding {
    /**
     * Read by the navigation policy on every main-frame navigation; the domain gate only lets
     * redirects through while this is true.
     */
    public boolean landing = false;

    /** Host of the page that started after the last {@link #begin}; trusted by the navigation policy. */
    public String host = null;

    /** Call before injecting an external (host-controlled) navigation. */
    public void begin() {
      landing = true;
      host = null;
    }

    /** Call when the webview is torn down, so no stale guard survives into the next load. */
    public void clear() {
      landing = false;
      host = null;
    }

    /**
     * Call at the top of {@code onPageStarted}. While landing is active it drops the guard and
     * records the host of the starting page.
     */
    public void onPageStarted(String url) {
      // The guard disarms at the first page start after begin(), even when the URL is null or has
      // no parsable host, so it covers exactly one landing.
      if (!landing) return;
      landing = false;
      host = null;
      if (url == null) return;
      try {
        host = Uri.parse(url).getHost();
      } catch (Throwable ignore) {
        // host stays null
      }
    }
  }

  /** Builds the player {@link WebView} with the full lockdown applied and the policy bound. */
  @SuppressLint({"SetJavaScriptEnabled", "SetWorldReadable"})
  public static WebView create(
      Context context,
      PlayerUrlPolicy policy,
      PageLanding pageLanding,
      Listener listener,
      ResourceHook onShouldInterceptRequest) {
    // Setting order matters only in that the user agent string is rewritten from the engine's
    // default before the client hints are adjusted.
    WebView webView = new WebView(context);

    // ---- Settings lockdown ------------------------------------------------
    WebSettings s = webView.getSettings();
    // Required for the player pages — domain policy is the security boundary, not JS.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    // Route window.open through onCreateWindow below.
    s.setSupportMultipleWindows(true);
    s.setJavaScriptCanOpenWindowsAutomatically(true);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    // An https player page loads no http subresources, so no on-path party can rewrite them.
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setGeolocationEnabled(false);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    // Present as Chrome rather than with the WebView user agent.
    s.setUserAgentString(ChromeUserAgent.from(s.getUserAgentString()));
    presentAsChrome(s);

    // Document-start window.open substitute.
    installPopupShim(webView);

    CookieManager.getInstance().setAcceptCookie(true);
    // Third-party cookies are per-WebView, so this must be applied to each WebView that needs it.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

    webView.setBackgroundColor(Color.BLACK);
    webView.setKeepScreenOn(true);

    // ---- Input lockdown ---------------------------------------------------
    webView.setLongClickable(false);
    webView.setOnLongClickListener(
        v -> true); // consume long press: no selection / context menu
    webView.setHapticFeedbackEnabled(false);
    webView.setDownloadListener(
        (url, userAgent, contentDisposition, mimetype, contentLength) -> {
          // intentionally ignore downloads
        });
    // Key events are not consumed here; default handling applies.
    webView.setOnKeyListener((v, keyCode, event) -> false);

    // ---- Client: the domain gate -----------------------------------------

    webView.setWebViewClient(
        new WebViewClient() {
          @Nullable
          @Override
          public WebResourceResponse shouldInterceptRequest(
              WebView view, WebResourceRequest request) {
            // The hook runs first; when it returns true the policy is skipped entirely for this
            // request. A throwing hook counts as false.
            boolean hookHandled = false;
            if (onShouldInterceptRequest != null) {
              try {
                hookHandled = onShouldInterceptRequest.onResource(request);
              } catch (Throwable ignored) {
                // hook failure falls back to the policy
              }
            }

            // This callback runs off the UI thread, so it reads only the policy and the request,
            // never pageLanding.
            String url = request.getUrl().toString();
            String secFetchDest = header(request, "Sec-Fetch-Dest");
            String accept = header(request, "Accept");
            // Returning null lets WebView fetch the resource itself; a non-null response replaces
            // the network load.
            if (!hookHandled
                && policy.resource(url, secFetchDest, accept)
                    == PlayerUrlPolicy.Decision.BLOCK) {
              // empty 200 so the resource fails gracefully rather than hanging the load
              return emptySuccess(url, accept);
            }
            return null; // null = load normally
          }

          @Override
          public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Must run before the listener so any navigation the listener triggers already sees
            // the disarmed guard and the recorded landing host.
            pageLanding.onPageStarted(url);
            listener.onPageStarted(url);
          }

          @Override
          public void onPageFinished(WebView view, String url) {
            listener.onPageFinished(url);
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Redirects are allowed by the policy while a host-initiated landing is in progress.
            boolean isRedirect = request.isRedirect();
            // A false return lets WebView continue the load; true cancels it and the page stays
            // where it is.
            PlayerUrlPolicy.Decision d =
                policy.navigation(
                    url,
                    request.isForMainFrame(),
                    isRedirect,
                    pageLanding.host,
                    pageLanding.landing);
            if (d == PlayerUrlPolicy.Decision.ALLOW) return false; // let the load proceed
            listener.onNavigationBlocked(url);
            return true; // consume — stay put
          }

          @Override
          public void onReceivedError(
              WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource failures (blocked ad iframes, ad .js) must NOT trigger recovery.
            if (request.isForMainFrame()) {
              // Only main-frame failures reach the host, because blocked subresources answered
              // with empty responses or failed loads are expected here.
              listener.onMainFrameError();
            }
          }

          @Override
          public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Renderer killed (crash / OOM). Returning true means WE handle it; the host is told
            // so it can recover.
            listener.onRendererGone();
            // Returning false would let the system kill the app process. After true this WebView
            // is unusable, so the host must release it and build a new one.
            return true;
          }
        });

    // ---- ChromeClient: close real windows, suppress Android-native chrome -

    webView.setWebChromeClient(
        new WebChromeClient() {
          // Hand window.open a detached, locked-down WebView that is destroyed shortly after.
          @Override
          public boolean onCreateWindow(
              WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // Without a transport there is nothing to hand a window to; false tells WebView no
            // window was created.
            if (!(resultMsg.obj instanceof WebView.WebViewTransport)) {
              return false;
            }

            WebView child;
            try {
              // Constructing a WebView can throw, for example when the engine is unavailable; the
              // popup is then simply not opened.
              child = new WebView(view.getContext());
            } catch (Throwable ignore) {
              return false;
            }

            // the child runs no scripts
            child.getSettings().setJavaScriptEnabled(false);

            child.setWebViewClient(
                new WebViewClient() {
                  @Nullable
                  @Override
                  public WebResourceResponse shouldInterceptRequest(
                      WebView v, WebResourceRequest request) {
                    // every child request gets an empty response
                    return emptySuccess(
                        request.getUrl().toString(), header(request, "Accept"));
                  }

                  @Override
                  public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                    // child renderer crash: consume it
                    return true;
                  }

                  @Override
                  public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                    return true; // any escape is blocked
                  }
                });

            // sendToTarget delivers the child to the opener; until then the page's window.open
            // call has no window behind it.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(child);
            resultMsg.sendToTarget();
            // Reported as a blocked navigation with the fixed label "popup" instead of a URL.
            listener.onNavigationBlocked("popup");

            // tear down after a short delay
            // The child is not tracked anywhere else, so this delayed destroy is its only
            // teardown.
            new Handler(Looper.getMainLooper()).postDelayed(child::destroy, POPUP_LIFETIME_MS);
            return true;
          }

          @Override
          public boolean onJsBeforeUnload(WebView v, String url, String m, JsResult r) {
            // Confirming makes any beforeunload prompt pass silently, so navigation away is never
            // held by a dialog.
            r.confirm();
            return true;
          }

          @Override
          public void onPermissionRequest(PermissionRequest request) {
            // Every permission request (camera, microphone, protected media and so on) is refused.
            request.deny();
          }

          /** A 1x1 poster keeps the default video poster invisible above the black canvas. */
          @Override
          public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
          }
        });

    return webView;
  }

  /**
   * Present the app's WebView as Chrome at the client-hint layer.
   *
   * <p>Rewrites {@code UserAgentMetadata} brand="Android WebView" entries to "Google Chrome", and
   * empties the {@code X-Requested-With} origin allowlist so the header is not sent.
   * Capability-gated and each call is independently guarded so the webview still builds when either
   * feature is missing.
   */
  public static void presentAsChrome(WebSettings settings) {
    // Each feature is capability-gated and wrapped in its own try so a failure in one does not
    // affect the other.
    try {
      // Each feature is checked at runtime because the installed WebView engine, not the app,
      // decides support.
      if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
        UserAgentMetadata meta = WebSettingsCompat.getUserAgentMetadata(settings);
        List<UserAgentMetadata.BrandVersion> brands = new ArrayList<>();
        // A null brand list leaves the new list empty, which is then written back as-is.
        if (meta.getBrandVersionList() != null) {
          for (UserAgentMetadata.BrandVersion bv : meta.getBrandVersionList()) {
            if (ChromeUserAgent.WEBVIEW_BRAND.equals(bv.getBrand())) {
              brands.add(
                  new UserAgentMetadata.BrandVersion.Builder()
                      .setBrand(ChromeUserAgent.CHROME_BRAND)
                      .setMajorVersion(bv.getMajorVersion())
                      .setFullVersion(bv.getFullVersion())
                      .build());
            } else {
              brands.add(bv);
            }
          }
        }
        // Builder(meta) keeps the remaining metadata fields; only the brand list is replaced.
        WebSettingsCompat.setUserAgentMetadata(
            settings,
            new UserAgentMetadata.Builder(meta).setBrandVersionList(brands).build());
      }
    } catch (Throwable ignore) {
      // feature unsupported: metadata left unchanged
    }

    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
        // Empty allowlist = no X-Requested-With ever sent.
        WebSettingsCompat.setRequestedWithHeaderOriginAllowList(settings, new HashSet<>());
      }
    } catch (Throwable ignore) {
      // older engines inject the header
    }
  }

  /** Install the document-start {@code window.open} substitute. */
  public static void installPopupShim(WebView webView) {
    try {
      // Without document-start scripts the page keeps its native window.open.
      if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return;
      WebViewCompat.addDocumentStartJavaScript(webView, PopupShim.SCRIPT, PopupShim.ALLOWED_ORIGINS);
    } catch (Throwable ignore) {
      // unsupported on this engine: no shim
    }
  }

  /** Tear down a stream WebView: unless {@code destroyOnly}, stop loading and remove child views first; then destroy. */
  public static void release(WebView webView, boolean destroyOnly) {
    // destroyOnly skips stopLoading and removeAllViews and goes straight to destroy; the WebView
    // must not be used after this call.
    if (!destroyOnly) {
      webView.stopLoading();
      webView.removeAllViews();
    }
    webView.destroy();
  }

  /** First value of an intercepted request header, case-insensitively. */
  @Nullable
  public static String header(WebResourceRequest request, String name) {
    if (request.getRequestHeaders() == null) return null;
    for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
      // Header names are case-insensitive in HTTP, so "sec-fetch-dest" and "Sec-Fetch-Dest" both
      // match. The first matching entry wins.
      if (entry.getKey() != null && entry.getKey().toLowerCase(Locale.US).equals(name.toLowerCase(Locale.US))) {
        return entry.getValue();
      }
    }
    return null;
  }

  /**
   * Synthesize an empty success response so a subresource completes gracefully. The MIME type
   * follows the request's URL extension or {@code Accept} header (.js / .css), else plain text.
   */
  public static WebResourceResponse emptySuccess(String url, String accept) {
    if (accept == null) {
      accept = "";
    }
    String lowerUrl = "";
    if (url != null) {
      lowerUrl =
          url.split("#", 2)[0]
              .split("\\?", 2)[0]
              .toLowerCase(Locale.US);
    }

    String mimeType = "text/plain";
    // A .js extension or a JavaScript Accept header takes precedence over CSS; anything else is
    // served as text/plain.
    if (lowerUrl.endsWith(".js") || accept.contains("javascript")) {
      mimeType = "application/javascript";
    } else if (lowerUrl.endsWith(".css") || accept.contains("text/css")) {
      mimeType = "text/css";
    }

    Map<String, String> headers = new HashMap<>();
    // The wildcard origin lets a cross-origin fetch of a blocked resource complete instead of
    // failing a CORS check.
    headers.put("Access-Control-Allow-Origin", "*");
    // no-store keeps the empty body out of the cache, so a later allowed request for the same URL
    // still goes to the network.
    headers.put("Cache-Control", "no-store");

    InputStream empty = new ByteArrayInputStream(new byte[0]);
    return new WebResourceResponse(
        mimeType, "utf-8", 200, "OK", headers, empty);
  }
}
