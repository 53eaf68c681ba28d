/*
 * Shows a full-screen overlay on the activity's content view with a branded placeholder, a hidden
 * WebView loading an ad URL, a sponsor chip and a seconds countdown, all built and changed on the
 * main thread. show checks its input, tears down any earlier overlay, builds the views, locks
 * Back, starts the one-second countdown and loads the page. The overlay is removed only through
 * dismissOverlay, reached from the countdown hitting zero, the dismiss call, plugin destroy or a
 * failed show. When a page finishes, a JavaScript DOM check is scheduled that reveals the WebView,
 * keeps the placeholder, or retries. Taps inside the ad go through openTapped, which sends web
 * links to a custom tab and other schemes to filtered intents.
 */
package org.fentera.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Full-screen splash ad shown over the app, rendered in a native WebView.
 * A branded placeholder is shown until the page is found to have painted
 * content, and stays up if the ad fails or is blocked. The overlay closes
 * itself when the countdown reaches zero.
 */
@CapacitorPlugin(name = "SplashAd")
public class SplashAdPlugin extends Plugin {

    /** Brand green. */
    private static final int BRAND_GREEN = 0xFF24C76F;
    /** Dark color for the custom-tab toolbar and navigation bar. */
    private static final int BAR_COLOR = 0xFF0B0E11;
    /**
     * Returns 'blocked' when the body text matches a sandbox or blocked-ad notice, and 'content'
     * for any visible text, for a loaded image at least 40x40 natural pixels laid out larger than
     * 20x20, or for a video, canvas or iframe element; otherwise it returns 'empty'. The blocked
     * test runs before the text test because a notice is itself text.
     */
    private static final String CONTENT_CHECK_JS = "(function(){"
        + "var b=document.body;if(!b)return 'empty';"
        + "var t=(b.innerText||'').trim();"
        + "if(/sandbox attributes|ad functionality blocked|notice for webmaster/i.test(t))return 'blocked';"
        + "if(t.length>0)return 'content';"
        + "var im=document.images||[];"
        + "for(var i=0;i<im.length;i++){var x=im[i];"
        + "if(!x.complete||x.naturalWidth<40||x.naturalHeight<40)continue;"
        + "var r=x.getBoundingClientRect();"
        + "if(r.width>20&&r.height>20)return 'content';}"
        + "return document.querySelector('video,canvas,iframe')?'content':'empty';"
        + "})()";

    /**
     * Ticks, content checks, catcher release and the deferred WebView destroy are all posted here,
     * so they run on the main thread alongside the view changes.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created disabled; show registers and enables it, and dismissOverlay disables and unregisters
     * it, so Back is only swallowed while an overlay is up.
     */
    private final OnBackPressedCallback swallowBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // Back is swallowed while the splash is showing.
        }
    };

    /**
     * Non-null from show's build until dismissOverlay; the tick, the verify callback and
     * dismissOverlay all treat it as the "still showing" flag.
     */
    private FrameLayout overlay;
    private WebView adView;
    private LinearLayout placeholder;
    private TextView timer;
    private Runnable tickRunnable;
    private int remainingSeconds;
    /**
     * adVisible and adFailed are the two end states of the content check; either one stops further
     * checks, and both are reset in dismissOverlay.
     */
    private boolean adVisible;
    private boolean adFailed;
    /**
     * One shared instance, so scheduleVerify and teardown can cancel a pending check with
     * removeCallbacks.
     */
    private final Runnable verifyRunnable = this::verifyAdContent;

    @PluginMethod
    public void show(PluginCall call) {
        String url = normalizeHttpUrl(call.getString("url"));
        Integer durationSeconds = call.getInt("duration");
        // Duration is checked before the URL, so a bad duration rejects even when the URL is
        // missing.
        if (durationSeconds == null || durationSeconds < 3 || durationSeconds > 120) {
            call.reject("duration must be 3-120 seconds");
            return;
        }
        // A missing, blank or non-http(s) URL is not an error: the call resolves and nothing is
        // shown.
        if (url == null) {
            call.resolve();
            return;
        }
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            call.reject("activity unavailable");
            return;
        }

        // The call is resolved or rejected inside this UI-thread block, after the views exist.
        activity.runOnUiThread(() -> {
            try {
                // Replacing a live overlay fires "dismissed" for the old one before the new one is
                // built.
                if (overlay != null) {
                    dismissOverlay();
                }
                // Set on the UI thread once the old countdown is cancelled, and before buildTimer,
                // so the first label shows the full duration. For example, 8 gives "8s", and the
                // first tick one second later shows "7s".
                remainingSeconds = durationSeconds;

                ViewGroup decor = activity.findViewById(android.R.id.content);
                overlay = new FrameLayout(activity);
                overlay.setBackgroundColor(Color.BLACK);
                // Clickable so touches don't fall through to the app beneath; focus stays on the
                // overlay rather than its children, the WebView included.
                overlay.setClickable(true);
                overlay.setFocusable(true);
                overlay.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                // Insets are consumed here so they are not dispatched again to the children; the
                // padding comes from fitToSystemBars.
                ViewCompat.setOnApplyWindowInsetsListener(overlay, (v, insets) -> {
                    fitToSystemBars(v);
                    return WindowInsetsCompat.CONSUMED;
                });
                // Repeats the fit after moves or resizes, because fitToSystemBars skips a
                // zero-size view and the first insets pass can arrive before layout.
                overlay.addOnLayoutChangeListener(
                    (view, left, top, right, bottom,
                        oldLeft, oldTop, oldRight, oldBottom) -> fitToSystemBars(view));

                // Add order sets stacking: placeholder at the bottom, then the WebView, with the
                // chip and timer above both so they stay visible over the ad.
                placeholder = buildPlaceholder(activity);
                overlay.addView(placeholder, matchParent());

                adView = buildAdWebView(activity);
                // INVISIBLE keeps the WebView's full-size layout, so element sizes are real when
                // the content check measures them before reveal.
                adView.setVisibility(View.INVISIBLE);
                overlay.addView(adView, matchParent());

                overlay.addView(buildChip(activity), chipParams(activity));

                timer = buildTimer(activity);
                overlay.addView(timer, timerParams(activity));

                decor.addView(overlay, matchParent());
                // Asks for an insets pass now that the overlay is attached, so the listener above
                // runs.
                ViewCompat.requestApplyInsets(overlay);

                // Lock Back while we're up.
                swallowBack.remove();
                // The remove just above drops any earlier registration first, so repeated shows
                // leave a single registration.
                getActivity().getOnBackPressedDispatcher().addCallback(swallowBack);
                swallowBack.setEnabled(true);

                // Started before the load, so the splash closes on time even if the page stalls or
                // never loads.
                startCountdown();
                adView.loadUrl(url);
                call.resolve();
            } catch (Exception e) {
                // Any exception tears down the partly built overlay before rejecting with the
                // message.
                dismissOverlay();
                call.reject("failed to show splash: " + e.getMessage());
            }
        });
    }

    /**
     * Resolves at once without waiting for the posted teardown; with no activity it just resolves.
     */
    @PluginMethod
    public void dismiss(PluginCall call) {
        Activity activity = getActivity();
        if (activity != null) activity.runOnUiThread(this::dismissOverlay);
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // Cancels pending ticks and checks and destroys the WebView before the plugin goes away.
        dismissOverlay();
        super.handleOnDestroy();
    }

    /**
     * JavaScript and DOM storage are on for the ad's scripts, while file and content access are
     * off and mixed content is refused.
     */
    private WebView buildAdWebView(Activity activity) {
        WebView wv = new WebView(activity);
        wv.setBackgroundColor(Color.BLACK);
        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Media may start without a tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // With multiple windows on, a page's window.open reaches onCreateWindow instead of
        // replacing the ad page.
        s.setSupportMultipleWindows(true);
        // Pages may not open windows without a user gesture; gesture popups
        // are caught in onCreateWindow below.
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView parent, boolean isDialog,
                boolean isUserGesture, Message resultMsg) {
                // Returning false refuses the new window, so popups without a gesture are dropped.
                if (!isUserGesture) return false;
                if (resultMsg == null || !(resultMsg.obj instanceof WebView.WebViewTransport)) return false;
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                // A gesture popup gets a throwaway catcher as its window; its first real URL is
                // opened outside the overlay and never shown in it.
                WebView catcher = buildTapCatcher(parent.getContext());
                transport.setWebView(catcher);
                resultMsg.sendToTarget();
                return true;
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                boolean isHttp = isHttpUrl(uri);
                if (request.hasGesture() && (request.isForMainFrame() || !isHttp)) {
                    openTapped(uri);
                    return true;
                }
                // Sub-frame / subresource: let the page's ad scripts load, but
                // never follow non-http schemes (intent://, market://).
                return !isHttp;
            }

            // This path has no gesture or frame information, so it just cancels non-http(s) loads.
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Legacy path: only http(s) loads are allowed.
                return !isHttpUrl(Uri.parse(url));
            }

            // Each call replaces any pending check, so repeated page finishes collapse into one
            // check 600 ms after the last.
            @Override
            public void onPageFinished(WebView view, String url) {
                // Give scripts a moment to paint before checking.
                scheduleVerify(600);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) {
                // Only a main-document failure fails the ad; errors in sub-resources are ignored.
                if (request.isForMainFrame()) failAd();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse errorResponse) {
                // A main-document HTTP status of 400 or above fails the ad.
                if (request.isForMainFrame() && errorResponse != null
                    && errorResponse.getStatusCode() >= 400) failAd();
            }
        });
        return wv;
    }

    /**
     * Throwaway WebView that absorbs whatever a clicked ad tried to open via
     * window.open and hands its URL to openTapped. It is destroyed after the
     * first caught URL or after a fixed lifetime, whichever comes first.
     */
    private WebView buildTapCatcher(Context context) {
        // Script is off so the caught page can't run code; it only has to report where it
        // navigates.
        final WebView wv = new WebView(context);
        wv.getSettings().setJavaScriptEnabled(false);
        wv.getSettings().setSupportMultipleWindows(false);
        // A one-element array serves as a mutable flag the lambda can change; release can run from
        // both the caught-URL post and the timeout, and the flag makes the second run a no-op.
        final boolean[] released = { false };
        final Runnable release = () -> {
            if (released[0]) return;
            released[0] = true;
            wv.stopLoading();
            wv.destroy();
        };
        wv.setWebViewClient(new WebViewClient() {
            private boolean caught;

            private boolean catchUrl(Uri uri) {
                // Every load is cancelled by returning true; about: URLs are ignored without
                // counting as caught, and after the first real URL everything else is swallowed.
                if (caught || uri == null || "about".equalsIgnoreCase(uri.getScheme())) return true;
                caught = true;
                openTapped(uri);
                // Release is posted rather than run inline, so the WebView isn't destroyed inside
                // its own callback.
                mainHandler.post(release);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return catchUrl(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return catchUrl(Uri.parse(url));
            }

            // Covers navigations that reach page start without passing through
            // shouldOverrideUrlLoading; the load is stopped before the URL is handed on.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // about: pages are ignored.
                if (url != null && !url.startsWith("about:")) {
                    view.stopLoading();
                    catchUrl(Uri.parse(url));
                }
            }
        });
        // Destroy the catcher if nothing was caught within its lifetime.
        mainHandler.postDelayed(release, 10_000L);
        return wv;
    }

    /**
     * Dispatches an ad-opened URL. Plain http(s) opens in a custom tab;
     * intent:// URLs are stripped of explicit targets and fall back to their
     * browser_fallback_url or the target package's store listing. Blocked
     * schemes are ignored, and failed attempts fall through silently.
     */
    private void openTapped(Uri uri) {
        // Does nothing once the activity is gone or finishing.
        Activity activity = getActivity();
        if (uri == null || activity == null || activity.isFinishing()) return;
        if (isHttpUrl(uri)) {
            openInAppBrowser(activity, uri);
            return;
        }
        String scheme = uri.getScheme() == null
            ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // Runs after the http(s) branch, so only other schemes are tested; an empty scheme or one
        // in BLOCKED_TAP_SCHEMES is ignored.
        if (scheme.isEmpty() || BLOCKED_TAP_SCHEMES.contains(scheme)) return;

        Intent intent;
        String fallbackUrl = null;
        if ("intent".equals(scheme)) {
            try {
                // A malformed intent URI ends the tap silently.
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                return;
            }
            // Read before launch so it is still at hand in the catch block if no activity takes
            // the intent.
            fallbackUrl = intent.getStringExtra("browser_fallback_url");
            // Strip any explicit component, selector and flags from the parsed intent.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(0);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // BROWSABLE limits matching to activities that accept links from a browser, for both the
        // parsed and the plain VIEW intent.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            Uri landing = fallbackUrl == null ? null : Uri.parse(fallbackUrl);
            if (isHttpUrl(landing)) {
                openInAppBrowser(activity, landing);
                return;
            }
            // The package is the one left on the parsed intent, since only component, selector and
            // flags were cleared; with no package there is nothing more to try.
            if (intent.getPackage() == null) return;
            // Package-targeted intent without a fallback: open the app's store listing.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + intent.getPackage()))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
            } catch (ActivityNotFoundException ignored) {
                // terminal: nothing handles market links.
            }
        }
    }

    /** Opens the URL in a dark-themed custom tab, falling back to a plain VIEW intent. */
    private static void openInAppBrowser(Activity activity, Uri uri) {
        // Toolbar and navigation bar use the dark bar color in the dark scheme.
        CustomTabColorSchemeParams colors = new CustomTabColorSchemeParams.Builder()
            .setToolbarColor(BAR_COLOR)
            .setNavigationBarColor(BAR_COLOR)
            .build();
        CustomTabsIntent tabs = new CustomTabsIntent.Builder()
            .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK)
            .setDefaultColorSchemeParams(colors)
            .setShowTitle(true)
            .build();
        try {
            // With a null package list this returns a provider package or null; when one is found
            // the tab is pinned to it, otherwise the intent stays unpinned.
            String provider = CustomTabsClient.getPackageName(activity, null);
            if (provider != null) tabs.intent.setPackage(provider);
        } catch (RuntimeException ignored) {
            // No provider resolution available; any installed CT provider wins.
        }
        try {
            tabs.launchUrl(activity, uri);
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException ignored) {
                // nothing can render web links at all; the ad stays in place.
            }
        }
    }

    /**
     * Local, script and data schemes that openTapped never launches from an ad tap.
     */
    private static final Set<String> BLOCKED_TAP_SCHEMES =
        new HashSet<>(Arrays.asList("file", "content", "javascript", "data",
            "about", "blob"));

    /**
     * At most one content check is pending at a time.
     */
    private void scheduleVerify(long delayMs) {
        mainHandler.removeCallbacks(verifyRunnable);
        mainHandler.postDelayed(verifyRunnable, delayMs);
    }

    /**
     * Asks the DOM whether the page painted anything worth showing. Content
     * reveals the ad, a sandbox-restriction notice keeps the branded
     * placeholder, and anything else is checked again shortly after.
     */
    private void verifyAdContent() {
        // adView is read into a local, so the null check and the call use the same reference.
        WebView wv = adView;
        if (wv == null || adVisible || adFailed || overlay == null) return;
        wv.evaluateJavascript(CONTENT_CHECK_JS, result -> {
            // Bail if we've been dismissed/failed while waiting for JS.
            if (adView == null || adVisible || adFailed || overlay == null) return;
            // evaluateJavascript returns the script's string JSON-quoted, hence the escaped
            // quotes. Any other result, 'empty' or null included, retries in 700 ms with no cap;
            // the loop ends on reveal, failure or dismissal. For example, a finish at t=0 checks
            // at 600 ms, then at 1300 ms, and so on.
            if ("\"content\"".equals(result)) showAd();
            else if ("\"blocked\"".equals(result)) failAd();
            else scheduleVerify(700);
        });
    }

    /**
     * The placeholder is GONE and the WebView shown; adVisible stops further checks.
     */
    private void showAd() {
        adVisible = true;
        if (placeholder != null) placeholder.setVisibility(View.GONE);
        if (adView != null) adView.setVisibility(View.VISIBLE);
    }

    /**
     * Can also run after showAd, from a later main-frame error, and then hides the ad again; it
     * stays failed until dismissOverlay resets the flags.
     */
    private void failAd() {
        adFailed = true;
        adVisible = false;
        mainHandler.removeCallbacks(verifyRunnable);
        if (adView != null) {
            adView.setVisibility(View.INVISIBLE);
            adView.stopLoading();
        }
        if (placeholder != null) placeholder.setVisibility(View.VISIBLE);
    }

    /**
     * With duration 3, the label starts at "3s", reads "2s" after one second and "1s" after two,
     * and at three seconds the count reaches 0 and the overlay is dismissed.
     */
    private void startCountdown() {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops the chain once the overlay is gone, even if a tick was already queued.
                if (overlay == null) return;
                remainingSeconds -= 1;
                if (remainingSeconds <= 0) {
                    dismissOverlay();
                    return;
                }
                if (timer != null) timer.setText(remainingSeconds + "s");
                mainHandler.postDelayed(this, 1000);
            }
        };
        mainHandler.postDelayed(tickRunnable, 1000);
    }

    /**
     * Can run with no overlay; it then only clears state and fires no event. Back is released and
     * ticks and checks are cancelled first, so none runs against views being removed.
     */
    private void dismissOverlay() {
        swallowBack.setEnabled(false);
        swallowBack.remove();
        mainHandler.removeCallbacks(tickRunnable);
        mainHandler.removeCallbacks(verifyRunnable);
        boolean wasShowing = overlay != null;
        if (overlay != null) {
            if (overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            overlay.removeAllViews();
        }
        if (adView != null) {
            adView.stopLoading();
            // Release renderer resources after teardown of the view hierarchy.
            mainHandler.post(adView::destroy);
        }
        overlay = null;
        placeholder = null;
        // The event fires only if an overlay existed when this call began.
        if (wasShowing) notifyListeners("dismissed", new JSObject());
        adView = null;
        timer = null;
        // Resetting the flags lets the next show's content check run from scratch.
        adVisible = false;
        adFailed = false;
    }

    // --- View builders -------------------------------------------------------

    /**
     * Pads the overlay's four edges by how much of it overlaps the system bars
     * and display cutouts, measured from the view's position in the window
     * against the root view's bounds.
     */
    private static void fitToSystemBars(View v) {
        // For example, with a window of 1080x2400, a top inset of 80 and a bottom inset of 126, an
        // overlay at (0,0) of that same size gets top padding 80, bottom padding 2400 - (2400 -
        // 126) = 126, and 0 on the sides; an overlay starting at y=80 would get top padding 0.
        WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(v);
        // Skips until insets exist and the view has a size; the layout-change listener retries
        // later.
        if (wi == null || v.getWidth() == 0 || v.getHeight() == 0) return;
        Insets i = wi.getInsets(WindowInsetsCompat.Type.systemBars()
            | WindowInsetsCompat.Type.displayCutout());
        View parent = v.getRootView(); // the window's root view
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        int left = Math.max(0, i.left - loc[0]);
        int top = Math.max(0, i.top - loc[1]);
        int right = Math.max(0, (loc[0] + v.getWidth()) - (parent.getWidth() - i.right));
        int bottom = Math.max(0, (loc[1] + v.getHeight()) - (parent.getHeight() - i.bottom));
        // padding changes re-trigger layout (and therefore the layout-change
        // listener); the equality guard breaks that loop.
        if (left != v.getPaddingLeft() || top != v.getPaddingTop()
            || right != v.getPaddingRight() || bottom != v.getPaddingBottom()) {
            v.setPadding(left, top, right, bottom);
        }
    }

    /**
     * A vertically centered stack of badge, wordmark and tagline on black, shown until the ad
     * reveals and shown again on failure.
     */
    private LinearLayout buildPlaceholder(Activity activity) {
        int pad = dp(activity, 28);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(pad, pad, pad, pad);

        ImageView mark = new ImageView(activity);
        mark.setImageResource(R.drawable.sfy_logo_badge);
        int size = dp(activity, 88);
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(size, size);
        markParams.bottomMargin = dp(activity, 18);
        root.addView(mark, markParams);

        SpannableString wordmark = new SpannableString("Sportzfy");
        // Colors characters 5 to 7, the last three of the eight-character wordmark, in brand
        // green; the rest stays white.
        wordmark.setSpan(new ForegroundColorSpan(BRAND_GREEN), 5, 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView title = new TextView(activity);
        title.setText(wordmark);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        root.addView(title);

        TextView tagline = new TextView(activity);
        tagline.setText("Every match. Every day.");
        tagline.setTextColor(0xFFA7A7A7);
        tagline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tagline.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tagParams = wrapContent();
        tagParams.topMargin = dp(activity, 10);
        root.addView(tagline, tagParams);
        return root;
    }

    /** Small "SPONSORED" pill in the top-left of the ad view. */
    private TextView buildChip(Activity activity) {
        TextView chip = new TextView(activity);
        chip.setText("SPONSORED");
        chip.setTextColor(Color.BLACK);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        chip.setTypeface(Typeface.DEFAULT_BOLD);
        chip.setLetterSpacing(0.12f);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xFF1ED760);
        // A radius far larger than half the chip's height rounds both ends fully into a pill.
        pill.setCornerRadius(dp(activity, 100));
        chip.setBackground(pill);
        chip.setPadding(dp(activity, 10), dp(activity, 5), dp(activity, 10), dp(activity, 5));
        return chip;
    }

    /** "8s" countdown shown in the top-right of the ad view. */
    private TextView buildTimer(Activity activity) {
        TextView t = new TextView(activity);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0xCC000000);
        pill.setCornerRadius(dp(activity, 100));
        t.setBackground(pill);
        t.setPadding(dp(activity, 12), dp(activity, 6), dp(activity, 12), dp(activity, 6));
        // Reads remainingSeconds at build time, so show must set it before this call.
        t.setText(remainingSeconds + "s");
        return t;
    }

    // --- Layout helpers ------------------------------------------------------

    private static FrameLayout.LayoutParams matchParent() {
        return new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    }

    private static LinearLayout.LayoutParams wrapContent() {
        return new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static FrameLayout.LayoutParams chipParams(Activity activity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // START follows layout direction, so the chip moves to the right edge in right-to-left
        // layouts.
        lp.gravity = Gravity.TOP | Gravity.START;
        int m = dp(activity, 12);
        lp.setMargins(m, m, 0, 0);
        return lp;
    }

    private static FrameLayout.LayoutParams timerParams(Activity activity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // END likewise mirrors the timer to the left edge in right-to-left layouts.
        lp.gravity = Gravity.TOP | Gravity.END;
        int m = dp(activity, 12);
        lp.setMargins(0, m, m, 0);
        return lp;
    }

    private static int dp(Activity activity, int value) {
        // For example, at density 2.75, dp(12) = round(33.0) = 33 and dp(28) = 77 pixels.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    // --- Input guards --------------------------------------------------------

    private static String normalizeHttpUrl(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return null;
        Uri uri = Uri.parse(trimmed);
        if (!isHttpUrl(uri) || uri.getHost() == null) return null;
        return uri.toString();
    }

    /**
     * Scheme match ignores case; a null URI or a missing scheme gives false.
     */
    private static boolean isHttpUrl(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
