/*
 * Opens PlayerActivity on a web page URL and feeds requests to the resolver WebView's client by
 * hand, checking which ones get an empty answer, which are cancelled and which pass, and that the
 * first manifest request hands over to ExoPlayer with the page's Referer and Cookie. The resolver
 * field is read by reflection and is null once resolution is over. A second test covers a failed
 * page load and the timeout when no manifest request arrives.
 */
package org.fentera.app;

import static org.fentera.app.Host.idle;
import static org.fentera.app.PlayerActivityTest.exo;
import static org.fentera.app.PlayerActivityTest.text;
import static org.fentera.app.RulesTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.Headers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Job 8: a page URL loads in the resolver WebView, which stands in for the page here: the test drives
 * its WebViewClient as the engine would.
 */
@RunWith(RobolectricTestRunner.class)
public class EmbedResolutionTest {

    /**
     * An https page URL, not a stream, so the player has to resolve it; Robolectric's WebView
     * loads nothing, so every request below is fed in by hand.
     */
    private static final String PAGE = "https://www.embed.example/watch/1";
    @Rule
    public final Streams streams = new Streams();

    @Test
    public void theFirstManifestRequestIsPlayedWithItsHeaders() throws Exception {
        PlayerActivity player = open();
        WebView page = resolver(player);
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
        WebViewClient engine = shadowOf(page).getWebViewClient();

        // For the same ad host, an image request gets an empty 200 body (read returns -1), while a
        // script request gets null from shouldInterceptRequest.
        Map<String, String> image = new HashMap<>();
        image.put("Accept", "image/webp,*/*");
        WebResourceResponse blocked = engine.shouldInterceptRequest(page, request("https://x.doubleclick.net/b.png", false, image));
        assertEquals(200, blocked.getStatusCode());
        assertEquals(-1, blocked.getData().read());
        assertNull(engine.shouldInterceptRequest(page, request("https://x.doubleclick.net/t.js", false, image)));
        // A manifest on an ad host is answered with 200 but not played: the checks after the idle
        // still find no player.
        assertEquals(200, engine.shouldInterceptRequest(page, request("https://cdn.popads.net/live.m3u8", false, null)).getStatusCode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
        // Top-frame navigation to an ad host is cancelled (true), while navigation within the
        // page's own domain goes on (false).
        assertTrue(engine.shouldOverrideUrlLoading(page, request("https://go.popads.net/lp", true, null)));
        assertFalse(engine.shouldOverrideUrlLoading(page, request("https://cdn.embed.example/p2", true, null)));
        idle(100);
        assertNotNull(resolver(player));
        assertNull(exo(player));

        // The page's request carries Referer, Cookie and X-Requested-With; only the first two must
        // reach the stream server.
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", PAGE);
        headers.put("Cookie", "s=1");
        headers.put("X-Requested-With", "org.fentera.app");
        engine.shouldInterceptRequest(page, request(streams.url("/a/live.m3u8?token=t"), false, headers));
        // The player fetches the manifest itself, so Streams sees the request; the resolver is
        // then destroyed and its field cleared.
        Host.until(() -> exo(player) != null && exo(player).isPlaying());
        assertNull(resolver(player));
        assertTrue(shadowOf(page).wasDestroyCalled());
        // Headers are keyed by path without the query, so ?token=t does not appear in the key.
        Headers sent = streams.headers.get("/a/live.m3u8");
        assertEquals(PAGE, sent.getFirst("Referer"));
        assertEquals("s=1", sent.getFirst("Cookie"));
        assertNull(sent.getFirst("X-Requested-With"));
        assertTrue(sent.getFirst("User-Agent").contains("Chrome/120.0.0.0"));
    }

    @Test
    public void aFailedPageOrNoStreamEndsInTheResolveError() throws Exception {
        PlayerActivity failed = open();
        WebView page = resolver(failed);
        // An error on the page's own request, even with a null error object, ends resolution with
        // player_resolve_failed.
        shadowOf(page).getWebViewClient().onReceivedError(page, request(PAGE, true, null), null);
        idle(10);
        assertEquals(View.VISIBLE, failed.findViewById(R.id.error_panel).getVisibility());
        assertEquals(failed.getString(R.string.player_resolve_failed), text(failed, R.id.error_text));

        PlayerActivity silent = open();
        // With no manifest request the resolver gives up between 11.9 s and 12.1 s after launch:
        // the panel is still hidden at 11,900 ms and shown 200 ms later.
        idle(11_900);
        assertEquals(View.GONE, silent.findViewById(R.id.error_panel).getVisibility());
        idle(200);
        assertEquals(failed.getString(R.string.player_resolve_failed), text(silent, R.id.error_text));
        assertEquals(View.VISIBLE, silent.findViewById(R.id.error_panel).getVisibility());
    }

    private PlayerActivity open() {
        return Robolectric.buildActivity(PlayerActivity.class,
                Host.playerIntent("{\"url\":\"" + PAGE + "\",\"title\":\"Final\"}")).setup().get();
    }

    /**
     * Reads the private resolver field; null means no resolution is under way.
     */
    private static WebView resolver(PlayerActivity player) throws Exception {
        Field field = PlayerActivity.class.getDeclaredField("resolver");
        field.setAccessible(true);
        return (WebView) field.get(player);
    }
}
