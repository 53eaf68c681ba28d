/*
 * Pins the edge cases of the app's pure rule classes, each test calling static or small instance
 * methods directly and asserting on their results. The URL policy is exercised through one shared
 * instance, while manifest detection, user-agent rewriting, channel parsing, page-landing state
 * and blocked-response building are tested separately. The WebResourceRequest helpers at the end
 * build fake engine requests, so header lookup can be checked without a running WebView.
 */
package org.fentera.app;

import static org.fentera.app.PlayerUrlPolicy.Decision.ALLOW;
import static org.fentera.app.PlayerUrlPolicy.Decision.BLOCK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The rules the jobs rest on: the pure classes' failing branches and error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final PlayerUrlPolicy policy =
            new PlayerUrlPolicy("https://www.stream.example/embed/1", Collections.singleton("embed.st"), null);

    @Test
    public void mainFrameNavigationIsDefaultDeny() {
        assertEquals(ALLOW, policy.navigation("https://cdn.stream.example/x", true, false, null, false));
        assertEquals(ALLOW, policy.navigation("https://a.embed.st/x", true, false, null, false));
        // The host only ends with the text "stream.example" and is not under that domain, so it
        // must not count as a match.
        assertEquals(BLOCK, policy.navigation("https://evil-stream.example/", true, false, null, false));
        assertEquals(BLOCK, policy.navigation(null, true, false, null, false));
        // Of the about: URLs, only about:blank passes; intent: schemes are blocked outright.
        assertEquals(ALLOW, policy.navigation("about:blank", true, false, null, false));
        assertEquals(BLOCK, policy.navigation("about:config", true, false, null, false));
        assertEquals(BLOCK, policy.navigation("intent://x#Intent;end", true, false, null, false));
        // The landing host is trusted; while landing any redirect passes, except to an ad host.
        assertEquals(ALLOW, policy.navigation("https://m.landing.example/", true, false, "www.landing.example", false));
        // With the third and fifth flags both true, an unknown host passes. With the fifth false,
        // the same URL is blocked, and an ad host fails even with both true.
        assertEquals(ALLOW, policy.navigation("https://other.example/", true, true, null, true));
        assertEquals(BLOCK, policy.navigation("https://other.example/", true, true, null, false));
        assertEquals(BLOCK, policy.navigation("https://x.popads.net/", true, true, null, true));
    }

    @Test
    public void subframesAndResourcesStopOnlyAtAdHosts() {
        // When the second argument is false (not the main frame), only ad hosts are blocked, and
        // non-http schemes such as javascript: pass.
        assertEquals(BLOCK, policy.navigation("https://ads.doubleclick.net/f", false, false, null, false));
        assertEquals(ALLOW, policy.navigation("https://any.example/f", false, false, null, false));
        assertEquals(ALLOW, policy.navigation("javascript:void(0)", false, false, null, false));

        // A resource from an ordinary host or a data: URL passes whatever its Accept. An ad-host
        // resource passes only when it is taken for a script.
        assertEquals(ALLOW, policy.resource("https://cdn.example/a.png", null, "image/png"));
        assertEquals(ALLOW, policy.resource("data:image/png;base64,AA", null, null));
        assertEquals(BLOCK, policy.resource("https://popads.net/b.png", null, "image/*"));
        assertEquals(BLOCK, policy.resource("https://popads.net/p", null, "text/html"));
        // The query is ignored when checking for a .js path, so t.js?x=1 counts as a script.
        assertEquals(ALLOW, policy.resource("https://popads.net/t.js?x=1", null, "*/*"));
        // Without Sec-Fetch-Dest only a .js path or a JavaScript Accept makes a script.
        assertEquals(BLOCK, policy.resource("https://popads.net/t", null, null));
        assertEquals(BLOCK, policy.resource("https://popads.net/api", null, "application/json, */*"));
        assertEquals(ALLOW, policy.resource("https://popads.net/t", null, "application/javascript"));
        // Sec-Fetch-Dest decides alone, whatever the path says.
        assertEquals(BLOCK, policy.resource("https://popads.net/t.js", "iframe", null));
        // The destination is trimmed and compared without case, so " Script " counts as a script
        // even with an HTML Accept.
        assertEquals(ALLOW, policy.resource("https://popads.net/t", " Script ", "text/html"));
        // Matching is on a whole label boundary: notpopads.net ends with popads.net but is not a
        // subdomain of it.
        assertFalse(PlayerUrlPolicy.matchesAny("notpopads.net", AdHosts.DEFAULT));
    }

    @Test
    public void streamFormatsAndForwardedHeaders() {
        // The extension check ignores case, the query and the fragment. A format=m3u8 query
        // parameter also marks HLS, and it wins over a later f=mpd.
        assertEquals(EmbedManifest.Format.HLS, EmbedManifest.formatOf("https://h/a.M3U8?t=1#x"));
        assertEquals(EmbedManifest.Format.HLS, EmbedManifest.formatOf("https://h/play?format=m3u8&f=mpd"));
        assertEquals(EmbedManifest.Format.DASH, EmbedManifest.formatOf("https://h/v.mpd"));
        // ".m3u8z" inside the query of an .mp4 URL is not taken as HLS, so no format is found.
        assertNull(EmbedManifest.formatOf("https://h/v.mp4?x=.m3u8z"));
        assertNull(EmbedManifest.resolve(null, null));

        // Of these four entries, only Referer and COOKIE are forwarded. Accept and the null key
        // are dropped, and kept names keep their original case, as the lookup by "COOKIE" shows.
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", "https://e/");
        headers.put("COOKIE", "a=1");
        headers.put("Accept", "*/*");
        headers.put(null, "x");
        EmbedManifest.ResolvedStream stream = EmbedManifest.resolve("https://h/v.mpd", headers);
        assertEquals(EmbedManifest.Format.DASH, stream.format);
        assertEquals("application/dash+xml", stream.format.mimeType());
        assertEquals(2, stream.headers.size());
        assertEquals("a=1", stream.headers.get("COOKIE"));
        assertTrue(EmbedManifest.forwardHeaders(null).isEmpty());
    }

    @Test
    public void chromeUserAgentBorrowsOnlyTheEngineMajor() {
        // A null engine UA gives the default Chrome string.
        assertEquals(ChromeUserAgent.defaultChromeUa(), ChromeUserAgent.from(null));
        // A UA without a Chrome token only loses its "; wv" marker.
        assertEquals("Mozilla/5.0 (Linux; Android 9)", ChromeUserAgent.from("Mozilla/5.0 (Linux; Android 9; wv)"));
        // With a Chrome token, only the major version, 124, is carried into a fixed Android 10
        // template, and the minor parts become zeros.
        assertEquals("Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko)"
                        + " Chrome/124.0.0.0 Safari/537.36",
                ChromeUserAgent.from("Mozilla/5.0 (X11; wv) Chrome/124.0.6367.82 Safari/537.36"));
    }

    @Test
    public void channelListsAndBadges() {
        // The extras are parallel arrays indexed alike. A null name or logo becomes an empty
        // string.
        Intent intent = new Intent()
                .putExtra("channelIds", new String[] {"a", "b"})
                .putExtra("channelNames", new String[] {"Star Sports 1", null})
                .putExtra("channelUrls", new String[] {"u1", "u2"})
                .putExtra("channelLogos", new String[] {null, "l"});
        PlayerChannel second = PlayerChannel.fromIntent(intent).get(1);
        assertEquals("", second.name);
        // "Star Sports 1" gives "SS"; a name with no letters falls back to "TV".
        assertEquals("SS", PlayerChannel.fromIntent(intent).get(0).initials());
        assertEquals("", PlayerChannel.fromIntent(intent).get(0).logo);
        assertEquals("TV", new PlayerChannel("x", "!!!", "u", null).initials());
        // This pins the exact hue for "AB", so any change in how it is derived fails here.
        assertEquals(281, new PlayerChannel("x", "AB", "u", null).hue());

        // Arrays of unequal length, or missing extras, yield an empty list rather than a partial
        // one.
        intent.putExtra("channelLogos", new String[] {"l"});
        assertTrue(PlayerChannel.fromIntent(intent).isEmpty());
        assertTrue(PlayerChannel.fromIntent(new Intent()).isEmpty());
    }

    /**
     * A page start counts only after begin(). The first one after begin() records its host and
     * ends landing, and later starts leave that host alone. A null URL still ends landing but
     * records no host.
     */
    @Test
    public void pageLandingCoversExactlyOnePageStart() {
        HardenedWebView.PageLanding landing = new HardenedWebView.PageLanding();
        landing.onPageStarted("https://ignored.example/");
        assertNull(landing.host);
        landing.begin();
        assertTrue(landing.landing);
        landing.onPageStarted("https://land.example/p");
        assertFalse(landing.landing);
        assertEquals("land.example", landing.host);
        landing.onPageStarted("https://next.example/");
        assertEquals("land.example", landing.host);
        landing.begin();
        landing.onPageStarted(null);
        assertFalse(landing.landing);
        assertNull(landing.host);
    }

    @Test
    public void blockedResourcesGetAnEmptySuccessOfTheirKind() {
        // The MIME type comes from the path extension, ignoring case, query and fragment. With no
        // URL, the first Accept type is used, and an image falls back to text/plain.
        WebResourceResponse js = HardenedWebView.emptySuccess("https://a/x.JS?v=1#f", null);
        assertEquals("application/javascript", js.getMimeType());
        assertEquals(200, js.getStatusCode());
        assertEquals("no-store", js.getResponseHeaders().get("Cache-Control"));
        assertEquals("text/css", HardenedWebView.emptySuccess(null, "text/css,*/*").getMimeType());
        assertEquals("text/plain", HardenedWebView.emptySuccess("https://a/x.png", "image/*").getMimeType());

        Map<String, String> headers = new HashMap<>();
        headers.put("sec-fetch-dest", "image");
        // Header lookup ignores the case of the name. A null header map yields null rather than
        // failing.
        assertEquals("image", HardenedWebView.header(request(headers), "Sec-Fetch-Dest"));
        assertNull(HardenedWebView.header(request(headers), "Accept"));
        assertNull(HardenedWebView.header(request(null), "Accept"));
    }

    /**
     * Fills in a fixed subframe URL for tests that only need headers.
     */
    static WebResourceRequest request(Map<String, String> headers) {
        return request("https://a/", false, headers);
    }

    /** A request as the WebView engine hands it to a WebViewClient; a main-frame one follows a tap. */
    static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            // A main-frame request also reports a user gesture, so it looks like a tapped link.
            public boolean hasGesture() { return mainFrame; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
