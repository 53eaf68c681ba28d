/*
 * Bridges the web app and PlayerActivity: open checks the URL, packs the title, subtitle, channel
 * list and style into intent extras and starts the activity. The static notifyPlayerVisible lets
 * other app code send "playerVisibility" events to JavaScript through the most recently loaded
 * instance, held weakly.
 */
package org.fentera.app;

import android.content.Intent;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Opens PlayerActivity from the web app and relays "playerVisibility"
 * events ({ visible: true|false }) through notifyPlayerVisible.
 */
@CapacitorPlugin(name = "SportzfyPlayer")
public class SportzfyPlayerPlugin extends Plugin {
    // Most recently loaded plugin instance, used by notifyPlayerVisible.
    private static WeakReference<SportzfyPlayerPlugin> current = new WeakReference<>(null);

    @Override
    public void load() {
        // A later load replaces any earlier instance as the event target.
        current = new WeakReference<>(this);
    }

    @Override
    protected void handleOnDestroy() {
        // Clears only if this is still the current instance, so destroying an older instance
        // doesn't drop a newer one.
        if (current.get() == this) current.clear();
        super.handleOnDestroy();
    }

    static void notifyPlayerVisible(boolean visible) {
        SportzfyPlayerPlugin plugin = current.get();
        // With no live instance the event is silently dropped.
        if (plugin == null) return;
        JSObject data = new JSObject();
        data.put("visible", visible);
        plugin.notifyListeners("playerVisibility", data);
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        // A blank URL is rejected; otherwise the trimmed URL is passed on.
        if (url == null || url.trim().isEmpty()) {
            call.reject("url is required");
            return;
        }

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_URL, url.trim());
        String title = call.getString("title");
        // An empty title or subtitle is left out rather than passed as "".
        if (title != null && !title.isEmpty()) intent.putExtra(PlayerActivity.EXTRA_TITLE, title);
        String subtitle = call.getString("subtitle");
        if (subtitle != null && !subtitle.isEmpty()) intent.putExtra(PlayerActivity.EXTRA_SUBTITLE, subtitle);
        // A missing channelIndex defaults to 0.
        putChannels(intent, call.getArray("channels"), call.getInt("channelIndex", 0));

        String channelStyle = call.getString("channelStyle");
        // Any non-null style is passed, the empty string included.
        if (channelStyle != null) intent.putExtra(PlayerActivity.EXTRA_CHANNEL_STYLE, channelStyle);
        // CLEAR_TOP reuses an existing PlayerActivity in the task and clears activities above it,
        // instead of stacking another player.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        getContext().startActivity(intent);
        call.resolve(new JSObject().put("started", true));
    }

    /** Packs the web app's channel list as parallel String array extras.
     *  Needs at least 2 channels with a URL; otherwise no list is added. */
    private static void putChannels(Intent intent, JSArray channels, Integer channelIndex) {
        if (channels == null || channels.length() < 2) return;
        int size = channels.length();
        ArrayList<String> ids = new ArrayList<>(size);
        ArrayList<String> names = new ArrayList<>(size);
        ArrayList<String> urls = new ArrayList<>(size);
        ArrayList<String> logos = new ArrayList<>(size);
        int startIndex = 0;
        for (int i = 0; i < size; i++) {
            JSONObject ch = channels.optJSONObject(i);
            if (ch == null) continue;
            String url = ch.optString("url", "").trim();
            // Channels without a URL are skipped.
            if (url.isEmpty()) continue;
            // Maps the caller's index to a position in the filtered list. For example, with [A
            // without URL, B, C] and channelIndex 2, A is skipped, C lands at position 1 and
            // startIndex becomes 1; an index pointing at a skipped or missing entry leaves 0.
            if (channelIndex != null && i == channelIndex) startIndex = urls.size();
            // A missing id falls back to the channel's URL; a JSON null logo becomes "".
            ids.add(ch.optString("id", url));
            names.add(ch.optString("name", ""));
            urls.add(url);
            logos.add(ch.isNull("logo") ? "" : ch.optString("logo", ""));
        }
        // Filtering can leave fewer than two usable channels, even from a longer input, and then
        // no list is added.
        if (urls.size() < 2) return;
        intent.putExtra(PlayerActivity.EXTRA_CHANNEL_IDS, ids.toArray(new String[0]));
        intent.putExtra(PlayerActivity.EXTRA_CHANNEL_NAMES, names.toArray(new String[0]));
        intent.putExtra(PlayerActivity.EXTRA_CHANNEL_URLS, urls.toArray(new String[0]));
        intent.putExtra(PlayerActivity.EXTRA_CHANNEL_LOGOS, logos.toArray(new String[0]));
        intent.putExtra(PlayerActivity.EXTRA_CHANNEL_INDEX, startIndex);
    }
}
