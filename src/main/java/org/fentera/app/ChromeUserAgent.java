package org.fentera.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Chrome User-Agent synthesis for the native stream fetch.
 *
 * <p>Some hosts reject requests with a WebView-looking UA, so a Chrome UA is
 * built from the WebView's engine version instead.
 */
public final class ChromeUserAgent {

    /** Chrome brand label. */
    public static final String CHROME_BRAND = "Google Chrome";

    /** Brand label reported by WebView. */
    public static final String WEBVIEW_BRAND = "Android WebView";

    private ChromeUserAgent() {}

    /**
     * Synthesize a Chrome UA carrying the WebView's own engine version:
     *
     * <blockquote>{@code Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36
     * (KHTML, like Gecko) Chrome/<engine major>.0.0.0[ Mobile] Safari/537.36}</blockquote>
     *
     * @param webViewUa the WebView's stock User-Agent (the source of the engine
     *     version); when {@code null} a fixed recent Chrome UA is returned.
     */
    @NonNull
    public static String from(@Nullable String webViewUa) {
        if (webViewUa == null) return defaultChromeUa();
        // Only the first "Chrome/<digits>" major is kept, e.g. "Chrome/124.0.6367.82" yields
        // "124". The rest of the version becomes ".0.0.0".
        Matcher m = Pattern.compile("Chrome/(\\d+)").matcher(webViewUa);
        if (!m.find()) {
            // No Chrome version to borrow: only strip the "; wv" marker.
            return webViewUa.replace("; wv)", ")");
        }
        String major = m.group(1);
        // Keep the "Mobile" token when the stock UA has one.
        String mobileToken = webViewUa.contains(" Mobile ") ? " Mobile" : "";
        // The platform part is always "Android 10; K", whatever the device reports.
        return "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/" + major + ".0.0.0" + mobileToken + " Safari/537.36";
    }

    /** Fixed stand-in when no WebView UA is available. */
    @NonNull
    public static String defaultChromeUa() {
        return "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36";
    }
}
