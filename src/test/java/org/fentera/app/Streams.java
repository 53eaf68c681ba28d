package org.fentera.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback HLS origin for the player's tests: {@code /<name>/live.m3u8} (no end) and
 * {@code /<name>/vod.m3u8} (two 2 s ADTS segments, then the end), any file put with {@link #put},
 * 404 for the rest and for everything under {@code /dead/}. Records each request's path and headers.
 * A test rule: it serves while each test runs.
 */
final class Streams extends ExternalResource {
    final List<String> paths = new CopyOnWriteArrayList<>();
    final Map<String, Headers> headers = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            paths.add(path);
            headers.put(path, exchange.getRequestHeaders());
            byte[] body = files.get(path);
            if (body == null) body = media(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void put(String path, byte[] body) {
        files.put(path, body);
    }

    private static byte[] media(String path) {
        if (path.startsWith("/dead/")) return null;
        if (path.endsWith("/live.m3u8") || path.endsWith("/vod.m3u8")) {
            String playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:2.0,\nseg0.aac\n#EXTINF:2.0,\nseg1.aac\n"
                    + (path.endsWith("/vod.m3u8") ? "#EXT-X-ENDLIST\n" : "");
            return playlist.getBytes(StandardCharsets.UTF_8);
        }
        return path.endsWith(".aac") ? adts(87) : null;
    }

    /** {@code frames} AAC-LC frames (44.1 kHz stereo, 1024 samples each) in ADTS headers. */
    private static byte[] adts(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int length = 7 + 8;
        for (int i = 0; i < frames; i++) {
            out.write(0xFF);
            out.write(0xF1);
            out.write(0x50);
            out.write(0x80 | (length >> 11));
            out.write((length >> 3) & 0xFF);
            out.write(((length & 7) << 5) | 0x1F);
            out.write(0xFC);
            out.write(new byte[8], 0, 8);
        }
        return out.toByteArray();
    }

    @Override
    protected void after() {
        server.stop(0);
    }
}
