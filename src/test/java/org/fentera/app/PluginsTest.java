/*
 * Launches MainActivity before each test and calls its plugins as the web layer does, through
 * Host.call and Host.listen, then checks the bridge answers and the intents, views and events that
 * follow. ExternalLink and SportzfyDevice are checked through started intents and returned data,
 * SplashAd through the overlay it adds to the content view, and SportzfyPlayer through the intent
 * it starts and the visibility events a real PlayerActivity sends back. Failures come back with
 * success false and an error message, which the error helper reads.
 */
package org.fentera.app;

import static org.fentera.app.Host.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Jobs 2-6: the plugins as the web layer calls them through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * A fresh activity for each test, so listeners and queued started activities do not carry
     * over.
     */
    private MainActivity app;

    @Before
    public void launch() {
        app = Host.launch().get();
    }

    @Test
    public void deviceInfoHashesTheAndroidIdPerPackage() throws Exception {
        // The expected id is SHA-256 of "package:androidId" in UTF-8, as 64 lower-case hex digits;
        // %064x keeps leading zeros that BigInteger's own output would drop.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SAMSUNG SM-X910");

        JSONObject info = Host.call(app, "SportzfyDevice", "getInfo", "{}").getJSONObject("data");
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest("org.fentera.app:a1b2c3".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%064x", new BigInteger(1, digest)), info.getString("id"));
        // With maker "samsung" and model "SAMSUNG SM-X910", the reported model is "Samsung
        // SM-X910".
        assertEquals("Samsung SM-X910", info.getString("model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("osVersion"));

        // With a null Android id the answer leaves out the id key entirely.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        assertFalse(Host.call(app, "SportzfyDevice", "getInfo", "{}").getJSONObject("data").has("id"));
    }

    @Test
    public void externalLinksOpenOnlyWebMailAndPhone() throws Exception {
        for (String url : new String[] {"https://example.org/a", "mailto:x@example.org"}) {
            // Each url is sent with a leading space, yet the intent's data equals the URL without
            // it.
            JSONObject answer = Host.call(app, "ExternalLink", "open", "{\"url\":\" " + url + "\"}");
            assertTrue(answer.getJSONObject("data").getBoolean("opened"));
            Intent view = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
            assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // A javascript: link is refused with "unsupported url".
        assertEquals("unsupported url", error(Host.call(app, "ExternalLink", "open", "{\"url\":\"javascript:alert(1)\"}")));

        // checkActivities(true) makes startActivity fail when no activity matches, so tel: with no
        // handler reports "no app can open this link".
        shadowOf(app.getApplication()).checkActivities(true);
        assertEquals("no app can open this link", error(Host.call(app, "ExternalLink", "open", "{\"url\":\"tel:123\"}")));
    }

    @Test
    public void shareOffersAChooserOverPlainText() throws Exception {
        // Text and url are joined by a newline into EXTRA_TEXT, the title goes to EXTRA_SUBJECT
        // and chooserTitle to the chooser's title.
        JSONObject answer = Host.call(app, "ExternalLink", "share",
                "{\"title\":\"Match\",\"text\":\"Watch this\",\"url\":\"https://e.org/m\",\"chooserTitle\":\"Send\"}");
        assertTrue(answer.getJSONObject("data").getBoolean("shared"));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Match", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Watch this\nhttps://e.org/m", send.getStringExtra(Intent.EXTRA_TEXT));

        // Whitespace-only text with no url counts as nothing to share.
        assertEquals("nothing to share", error(Host.call(app, "ExternalLink", "share", "{\"title\":\"t\",\"text\":\" \"}")));
    }

    @Test
    public void splashAdCountsDownOverTheAppAndDismissesItself() throws Exception {
        // The listener is added before show, so the dismissed event later comes back under this
        // callback id.
        String dismissed = Host.listen(app, "SplashAd", "dismissed");
        ViewGroup content = app.findViewById(android.R.id.content);
        // Counts the app's own views, so the overlay sits at index appViews and its removal can be
        // checked by count.
        int appViews = content.getChildCount();
        assertTrue(Host.call(app, "SplashAd", "show", "{\"url\":\"https://ads.example/s\",\"duration\":3}").getBoolean("success"));

        // The overlay's children in order: the placeholder with the logo badge, the ad WebView
        // (invisible for now), the SPONSORED label and the countdown text.
        FrameLayout overlay = (FrameLayout) content.getChildAt(appViews);
        LinearLayout placeholder = (LinearLayout) overlay.getChildAt(0);
        ImageView badge = (ImageView) placeholder.getChildAt(0);
        assertEquals(R.drawable.sfy_logo_badge, shadowOf(badge.getDrawable()).getCreatedFromResId());
        WebView ad = (WebView) overlay.getChildAt(1);
        assertEquals("https://ads.example/s", shadowOf(ad).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals("SPONSORED", ((TextView) overlay.getChildAt(2)).getText().toString());
        TextView timer = (TextView) overlay.getChildAt(3);
        assertEquals("3s", timer.getText().toString());

        // The page painted content: the ad replaces the placeholder.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, "https://ads.example/s");
        idle(600);
        // 600 ms after the page finishes, the overlay evaluates a script; the test answers its
        // callback with the JSON string "content".
        shadowOf(ad).getLastEvaluatedJavascriptCallback().onReceiveValue("\"content\"");
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.GONE, placeholder.getVisibility());

        // The countdown drops one second per 1000 ms: 3s, 2s, 1s, then the overlay leaves.
        idle(1000);
        assertEquals("2s", timer.getText().toString());
        // Back during the countdown is taken by the overlay: the activity does not finish.
        app.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(app.isFinishing());
        idle(1000);
        assertEquals("1s", timer.getText().toString());
        idle(1000);
        assertEquals(appViews, content.getChildCount());
        // The dismissed event arrives under the listener's callback id.
        assertEquals(dismissed, Host.answer(app, dismissed).getString("callbackId"));
    }

    @Test
    public void splashAdRefusesBadInputAndKeepsThePlaceholderOverABlockedAd() throws Exception {
        ViewGroup content = app.findViewById(android.R.id.content);
        int appViews = content.getChildCount();
        // A duration of 2 is below the 3-120 range and fails; an ftp URL answers success but adds
        // no overlay.
        assertEquals("duration must be 3-120 seconds",
                error(Host.call(app, "SplashAd", "show", "{\"url\":\"https://ads.example/s\",\"duration\":2}")));
        assertTrue(Host.call(app, "SplashAd", "show", "{\"url\":\"ftp://ads.example/s\",\"duration\":5}").getBoolean("success"));
        assertEquals(appViews, content.getChildCount());

        Host.call(app, "SplashAd", "show", "{\"url\":\"https://ads.example/s\",\"duration\":30}");
        FrameLayout overlay = (FrameLayout) content.getChildAt(appViews);
        WebView ad = (WebView) overlay.getChildAt(1);
        shadowOf(ad).getWebViewClient().onPageFinished(ad, "https://ads.example/s");
        idle(600);
        // A "blocked" answer keeps the ad hidden and the placeholder shown.
        shadowOf(ad).getLastEvaluatedJavascriptCallback().onReceiveValue("\"blocked\"");
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, overlay.getChildAt(0).getVisibility());

        // dismiss removes the overlay at once.
        Host.call(app, "SplashAd", "dismiss", "{}");
        assertEquals(appViews, content.getChildCount());
    }

    @Test
    public void aTappedAdOpensInACustomTabOrTheAppsStoreListing() throws Exception {
        ViewGroup content = app.findViewById(android.R.id.content);
        Host.call(app, "SplashAd", "show", "{\"url\":\"https://ads.example/s\",\"duration\":10}");
        // The overlay is the last child of the content view.
        WebView ad = (WebView) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(1);
        WebViewClient page = shadowOf(ad).getWebViewClient();

        // A user navigation in the ad is cancelled and opened in a Custom Tab, marked by
        // EXTRA_SESSION.
        assertTrue(page.shouldOverrideUrlLoading(ad, RulesTest.request("https://shop.example/p", true, null)));
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("https://shop.example/p"), tab.getData());
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

        // An app link whose app is missing falls back to the store listing of its package.
        ComponentName store = new ComponentName("com.store", "com.store.Details");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_BROWSABLE);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        shadowOf(app.getApplication()).checkActivities(true);
        assertTrue(page.shouldOverrideUrlLoading(ad, RulesTest.request(
                "intent://play#Intent;scheme=game;package=com.example.game;end", true, null)));
        // The store link takes its id from the package= field of the intent URI.
        assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void playerOpensWithPackedChannelsAndReportsVisibility() throws Exception {
        String visibility = Host.listen(app, "SportzfyPlayer", "playerVisibility");
        // The url has spaces around it and the second channel has no url; channelIndex 2 points at
        // the third entry.
        JSONObject answer = Host.call(app, "SportzfyPlayer", "open", "{\"url\":\" https://embed.example/w/1 \","
                + "\"title\":\"Final\",\"subtitle\":\"Live\",\"channelIndex\":2,\"channelStyle\":\"chips\",\"channels\":["
                + "{\"id\":\"a\",\"name\":\"One\",\"url\":\"https://e/1.m3u8\",\"logo\":null},"
                + "{\"name\":\"No url\"},"
                + "{\"name\":\"Three\",\"url\":\"https://e/3.m3u8\",\"logo\":\"https://e/3.png\"}]}");
        assertTrue(answer.getJSONObject("data").getBoolean("started"));

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://embed.example/w/1", intent.getStringExtra("url"));
        assertEquals("Final", intent.getStringExtra("title"));
        assertEquals("Live", intent.getStringExtra("subtitle"));
        assertEquals("chips", intent.getStringExtra("channelStyle"));
        // The entry without url is dropped, leaving two channels, so index 2 becomes 1; ids fall
        // back to the url when no id is given, and a null logo becomes an empty string.
        assertArrayEquals(new String[] {"a", "https://e/3.m3u8"}, intent.getStringArrayExtra("channelIds"));
        assertArrayEquals(new String[] {"One", "Three"}, intent.getStringArrayExtra("channelNames"));
        assertArrayEquals(new String[] {"", "https://e/3.png"}, intent.getStringArrayExtra("channelLogos"));
        assertEquals(1, intent.getIntExtra("channelIndex", -1));

        // A real PlayerActivity reports visible true once set up, and false after pause and stop.
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertTrue(Host.answer(app, visibility).getJSONObject("data").getBoolean("visible"));
        player.pause().stop();
        assertFalse(Host.answer(app, visibility).getJSONObject("data").getBoolean("visible"));
        player.destroy();

        // Without a url, open fails with "url is required".
        assertEquals("url is required", error(Host.call(app, "SportzfyPlayer", "open", "{\"title\":\"x\"}")));
    }

    /**
     * Asserts the answer failed and returns its error message.
     */
    static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
