package org.fentera.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stream-kind resolution for the native play path, plus forwarding of the
 * request headers a manifest host needs.
 *
 * <p>Pure JVM — unit-testable without Android.
 */
public final class EmbedManifest {

    public static final String EMBED_HOST = "embed.st";

    /** A stream kind that can be loaded natively. */
    public enum Format {
        HLS, DASH;

        /** MIME for the media item; null = unknown. */
        @Nullable
        public String mimeType() {
            switch (this) {
                case HLS: return "application/x-mpegURL";
                case DASH: return "application/dash+xml";
                default: return null;
            }
        }
    }

    /** A resolved stream with the headers to send along. */
    public static final class ResolvedStream {
        public final String url;
        @NonNull public final Format format;
        /** Forwarded request headers; may be empty, never null. */
        @NonNull public final Map<String, String> headers;

        ResolvedStream(@NonNull String url, @NonNull Format format, @NonNull Map<String, String> headers) {
            this.url = url;
            this.format = format;
            this.headers = headers;
        }
    }

    private static final Set<String> FORWARDED = new HashSet<>(
            Arrays.asList("referer", "origin", "cookie", "user-agent"));

    private EmbedManifest() {}

    /** A raw HLS/DASH manifest URL with its forwarded headers, or null when the URL is neither. */
    @Nullable
    public static ResolvedStream resolve(@Nullable String url, @Nullable Map<String, String> headers) {
        Format format = formatOf(url);
        // A non-null format implies url is non-null here.
        if (format == null) return null;
        return new ResolvedStream(url, format, forwardHeaders(headers));
    }

    /** Detect HLS vs DASH from the URL; null = not a stream this path handles. */
    @Nullable
    public static Format formatOf(@Nullable String url) {
        if (url == null) return null;
        String u = url.toLowerCase(Locale.US);
        // The fragment, then the query, are cut before the suffix test, so "/a.M3U8?t=1#x" still
        // counts as HLS after lowercasing.
        String path = u.split("#", 2)[0].split("\\?", 2)[0];
        // The "format=" tokens are searched in the whole lowercased URL, not just the query. HLS
        // is tested first, so a URL matching both kinds resolves as HLS.
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")
                || u.contains("format=m3u8")) {
            return Format.HLS;
        }
        if (path.endsWith(".mpd") || u.contains("format=mpd")) return Format.DASH;
        return null;
    }

    /** Keep only the forwardable request headers (matched case-insensitively, keys kept as given). */
    @NonNull
    public static Map<String, String> forwardHeaders(@Nullable Map<String, String> headers) {
        // A fresh map on every call; empty for null input.
        Map<String, String> out = new HashMap<>();
        if (headers == null) return out;
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey() == null) continue;
            String k = e.getKey().toLowerCase(Locale.US);
            // Keys keep their original casing, so "Referer" and "referer" in the same input are
            // both copied.
            if (FORWARDED.contains(k)) out.put(e.getKey(), e.getValue());
        }
        return out;
    }
}
