package org.fentera.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A tiny logo loader for the player's channel rail.
 *
 * <p>Only rasters {@code BitmapFactory} can decode are shown; anything else
 * (including SVG) falls through to the monogram. A failed logo degrades to the
 * monogram silently.
 *
 * <p>Decoded logos are cached, and failed URLs are remembered, so a channel whose
 * logo fails costs exactly one round-trip per loader.
 */
final class ChannelLogoLoader {

    interface Callback {
        /** Drawn on every rebind; {@code null} means "show the monogram". */
        void onResult(@Nullable Bitmap bitmap);
    }

    /** Decoded to roughly the rail's row size, not the source's. */
    private static final int TARGET_WIDTH_PX = 320;

    /** A logo larger than this is not a logo; the download is abandoned. */
    private static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * At most three downloads run at once; further loads queue behind them.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Caps decoded pixels at 8 MiB, weighed by getByteCount. A 400x200 ARGB_8888 logo costs
     * 320,000 bytes, so about 26 logos of that size fit.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /** URLs that have already failed; never retried by this loader. */
    private final Set<String> failed = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean shutdown;

    /**
     * Load {@code url} into {@code view}. The callback fires on the main thread
     * and may fire twice (once for the monogram, once for the logo) — callers
     * must treat every call as a full redraw.
     *
     * <p>The view's tag is re-checked on completion, so a slow logo arriving after
     * the view was rebound to another URL is dropped.
     */
    void load(@Nullable String url, @NonNull ImageView view, @NonNull Callback callback) {
        // The tag is written before any early return, so a fetch still pending for this view's
        // previous URL fails its tag check.
        view.setTag(R.id.sfy_logo_tag, url);
        if (url == null || url.isEmpty() || failed.contains(url)) {
            callback.onResult(null);
            return;
        }
        Bitmap hit = cache.get(url);
        if (hit != null) {
            callback.onResult(hit);
            return;
        }
        // Paint the monogram immediately; the logo is an upgrade, not a dependency.
        callback.onResult(null);
        pool.execute(() -> {
            Bitmap bitmap = fetch(url);
            if (bitmap != null) {
                cache.put(url, bitmap);
            } else {
                failed.add(url);
            }
            main.post(() -> {
                // Stale results are dropped: the view was rebound, or the loader was shut down. A
                // null result delivers nothing here, because the monogram was painted before the
                // fetch.
                if (shutdown || !url.equals(view.getTag(R.id.sfy_logo_tag))) return;
                if (bitmap != null) callback.onResult(bitmap);
            });
        });
    }

    void shutdown() {
        shutdown = true;
        pool.shutdownNow();
    }

    /** Downloads and decodes, or returns {@code null}. Never throws. */
    private static @Nullable Bitmap fetch(@NonNull String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            // Any status outside 200..299 counts as a failure, and the URL is never retried.
            if (conn.getResponseCode() / 100 != 2) return null;

            byte[] bytes;
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[16 * 1024];
                int read;
                while ((read = in.read(buf)) != -1) {
                    out.write(buf, 0, read);
                    // Checked after each chunk, so at most MAX_BYTES plus one 16 KiB buffer is
                    // held before giving up.
                    if (out.size() > MAX_BYTES) return null;
                }
                bytes = out.toByteArray();
            }

            // Probe the bounds first; undecodable data (e.g. SVG) reports no size.
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
            if (probe.outWidth <= 0 || probe.outHeight <= 0) return null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Halve until one more halving would drop below TARGET_WIDTH_PX. A 1500 px source
            // gives sample 4 and a 375 px bitmap; sources under 640 px decode at full size.
            int sample = 1;
            while (probe.outWidth / (sample * 2) >= TARGET_WIDTH_PX) sample *= 2;
            opts.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        } catch (Throwable e) {
            // Throwable also covers OutOfMemoryError during decode; the caller then records the
            // URL as failed.
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
