package org.fentera.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Hands a URL to the OS "open in browser / default handler" flow (ACTION_VIEW),
 * so the link opens outside the app's WebView.
 *
 * Never throws to JS.
 */
@CapacitorPlugin(name = "ExternalLink")
public class ExternalLinkPlugin extends Plugin {

    private static final Set<String> ALLOWED_SCHEMES = new HashSet<>(Arrays.asList(
            "http", "https", "mailto", "tel"
    ));

    @PluginMethod
    public void open(PluginCall call) {
        String target = call.getString("url");
        // Trimmed first; a leading space would otherwise become part of the scheme and fail the
        // check.
        Uri uri = target == null ? null : Uri.parse(target.trim());
        // Null input or a scheme-less URI yields "", which is not allowed. The scheme is
        // lowercased, so "HTTPS:" passes.
        String scheme = uri == null || uri.getScheme() == null
                ? ""
                : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!ALLOWED_SCHEMES.contains(scheme)) {
            call.reject("unsupported url");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // BROWSABLE limits resolution to activities that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The plugin context may not be an Activity, and starting from a non-Activity context
        // needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve(new JSObject().put("opened", true));
        } catch (ActivityNotFoundException e) {
            call.reject("no app can open this link");
        }
    }

    /**
     * Opens the OS share sheet (ACTION_SEND text/plain) with the given title, text and URL.
     * Never throws to JS.
     */
    @PluginMethod
    public void share(PluginCall call) {
        String title = call.getString("title", "");
        String text = call.getString("text", "");
        String url = call.getString("url", "");

        // Compose the body: text first, then the URL on its own line.
        String body = text.isEmpty() ? url : (url.isEmpty() ? text : text + "\n" + url);
        // The body is text alone, URL alone, or text and URL on two lines. Whitespace-only content
        // is rejected.
        if (body.trim().isEmpty()) {
            call.reject("nothing to share");
            return;
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        if (!title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, body);

        Intent chooser = Intent.createChooser(send, call.getString("chooserTitle", "Share via"));
        try {
            if (getActivity() != null) {
                getActivity().startActivity(chooser);
            } else {
                // Without a live Activity the chooser needs a new task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(chooser);
            }
            call.resolve(new JSObject().put("shared", true));
        } catch (ActivityNotFoundException e) {
            call.reject("no app can share");
        }
    }
}
