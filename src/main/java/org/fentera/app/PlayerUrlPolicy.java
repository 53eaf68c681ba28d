package org.fentera.app;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Stream-page navigation and resource domain policy: allowlist, blocklist and subdomain rule. */
public final class PlayerUrlPolicy {

  public enum Decision {
    ALLOW,
    BLOCK
  }

  private final String streamDomain;
  private final Set<String> trustedHosts;
  private final Set<String> blockedHosts;

  public PlayerUrlPolicy(
      @Nullable String streamUrl, @Nullable Set<String> trustedHosts, @Nullable Set<String> blockedHosts) {
    String host = hostOf(streamUrl);
    this.streamDomain = host != null ? siteDomain(host) : null;
    this.trustedHosts = trustedHosts != null ? trustedHosts : new HashSet<>();
    // The sets passed in are stored by reference, not copied; a null blocklist falls back to
    // AdHosts.DEFAULT.
    this.blockedHosts = blockedHosts != null ? blockedHosts : AdHosts.DEFAULT;
  }

  /**
   * Resolve a NAVIGATION URL. Subframe navigations are allowed unless they are {@code http}/{@code
   * https} to a blocklisted host. Main-frame navigations default-deny: only {@code about:blank},
   * {@code about:srcdoc}, or an {@code http}/{@code https} URL to a non-blocklisted host that is a
   * trusted host, the stream domain or the landing host (or a subdomain of one) is allowed. While
   * {@code landing}, a main-frame redirect to any non-blocklisted host is allowed.
   */
  public Decision navigation(
      @Nullable String rawUrl,
      boolean isMainFrame,
      boolean isRedirect,
      @Nullable String landingHost,
      boolean landing) {
    ParsedUrl u = parse(rawUrl);
    if (!isMainFrame) {
      // Subframes with an unparseable, non-http or hostless URL are allowed; only http(s) to a
      // blocklisted host is stopped.
      if (u == null) return Decision.ALLOW;
      String host = u.host;
      if (!u.isHttp() || host == null) return Decision.ALLOW;
      return matchesAny(host, blockedHosts) ? Decision.BLOCK : Decision.ALLOW;
    }
    if (u == null) return Decision.BLOCK;
    if ("about".equals(u.scheme)) {
      return "blank".equals(u.rest) || "srcdoc".equals(u.rest) ? Decision.ALLOW : Decision.BLOCK;
    }
    if (!"http".equals(u.scheme) && !"https".equals(u.scheme)) return Decision.BLOCK;
    String host = u.host;
    // The blocklist is checked before the landing exception, so a blocked host stays blocked even
    // during a landing redirect.
    if (host == null || matchesAny(host, blockedHosts)) return Decision.BLOCK;
    if (landing && isRedirect) return Decision.ALLOW;
    Set<String> allowed = new HashSet<>(trustedHosts);
    if (streamDomain != null) allowed.add(streamDomain);
    if (landingHost != null) allowed.add(siteDomain(landingHost));
    return matchesAny(host, allowed) ? Decision.ALLOW : Decision.BLOCK;
  }

  public Decision resource(@Nullable String url, @Nullable String secFetchDest, @Nullable String accept) {
    ParsedUrl u = parse(url);
    // Unparseable or hostless URLs (data:, blob: and the like) are never blocked here.
    if (u == null || u.host == null) return Decision.ALLOW;

    if (!matchesAny(u.host, blockedHosts)) return Decision.ALLOW;

    // Scripts from blocklisted hosts are still allowed; any other resource from them is blocked.
    // Without a Sec-Fetch-Dest header, the URL path and Accept header decide what counts as a
    // script.
    if (isScriptRequest(url, secFetchDest, accept)) return Decision.ALLOW;

    return Decision.BLOCK;
  }

  private static boolean isScriptRequest(
      @Nullable String url, @Nullable String secFetchDest, @Nullable String accept) {
    // A non-empty Sec-Fetch-Dest decides alone: "script" is allowed, any other destination is
    // blocked.
    String dest = secFetchDest == null ? null : secFetchDest.trim().toLowerCase(Locale.US);
    if (dest != null && !dest.isEmpty()) return "script".equals(dest);
    String path =
        url.split("#", 2)[0].split("\\?", 2)[0].toLowerCase(Locale.US);
    if (path.endsWith(".js") || path.endsWith(".mjs")) return true;
    String mime = accept == null ? "" : accept.toLowerCase(Locale.US);
    return mime.contains("javascript");
  }

  /**
   * True when {@code host} is one of {@code domains} or a subdomain of one — an exact host or
   * {@code x.domain}, never a suffix join (so {@code evil-example.com} never matches {@code example.com}).
   */
  public static boolean matchesAny(String host, Set<String> domains) {
    for (String domain : domains) {
      // Requires an exact match or a dot boundary: "a.example.com" matches "example.com",
      // "badexample.com" does not. Only host is lowercased here.
      if (host.equals(domain) || host.endsWith("." + domain)) return true;
    }
    return false;
  }

  /** Site-level domain for the subdomain rule: trailing dots and a leading {@code www.} are stripped. */
  private static String siteDomain(String host) {
    String h = host.toLowerCase(Locale.US);
    while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
    return h.startsWith("www.") ? h.substring(4) : h;
  }

  /** Only the {@code host} of an absolute url; {@code null} for an unparseable/relative one. */
  @Nullable
  private static String hostOf(@Nullable String rawUrl) {
    ParsedUrl u = parse(rawUrl);
    return u == null ? null : u.host;
  }

  /**
   * A parsed url: {@code scheme}, the host of an authority-bearing url ({@code null} for an
   * opaque url such as {@code about:blank}, {@code data:}, or {@code tel:}), and {@code rest},
   * everything after the scheme's colon.
   */
  private static final class ParsedUrl {
    final String scheme;
    final String host;
    final String rest;

    ParsedUrl(String scheme, @Nullable String host, String rest) {
      this.scheme = scheme;
      this.host = host;
      this.rest = rest;
    }

    boolean isHttp() {
      return "http".equals(scheme) || "https".equals(scheme);
    }
  }

  @Nullable
  private static ParsedUrl parse(@Nullable String rawUrl) {
    String s = rawUrl == null ? "" : rawUrl.trim();
    int colon = s.indexOf(':');
    // An empty string or one starting with ':' has no scheme and yields null.
    if (colon <= 0) return null;
    String scheme = s.substring(0, colon).toLowerCase(Locale.US);
    for (int i = 0; i < scheme.length(); i++) {
      char c = scheme.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') return null;
    }
    String rest = s.substring(colon + 1);
    if (!rest.startsWith("//")) return new ParsedUrl(scheme, null, rest);
    String authority = rest.substring(2);
    int end = authority.length();
    for (int i = 0; i < authority.length(); i++) {
      char c = authority.charAt(i);
      if (c == '/' || c == '?' || c == '#' || c == '\\') {
        end = i;
        break;
      }
    }
    authority = authority.substring(0, end);
    int at = authority.lastIndexOf('@');
    if (at >= 0) authority = authority.substring(at + 1);
    String host;
    if (authority.startsWith("[")) {
      int close = authority.indexOf(']');
      // IPv6 literals keep their brackets, e.g. "[::1]", so the port colon inside is not mistaken
      // for a separator.
      host = close < 0 ? authority : authority.substring(0, close + 1);
    } else {
      int colonIdx = authority.indexOf(':');
      host = colonIdx < 0 ? authority : authority.substring(0, colonIdx);
    }
    host = host.toLowerCase(Locale.US);
    while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
    return new ParsedUrl(scheme, host.isEmpty() ? null : host, rest);
  }
}
