package org.fentera.app;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Ad, pop-up and tracking networks that embed pages pull in. Entries are bare lower-case domains
 * (no scheme or path), matched by {@link PlayerUrlPolicy#matchesAny} as an exact host or a
 * subdomain.
 */
public final class AdHosts {

    /** The default blocklist of the stream WebView. */
    public static final Set<String> DEFAULT = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "doubleclick.net",
            "googlesyndication.com",
            "googleadservices.com",
            "adservice.google.com",
            "popads.net",
            "popcash.net",
            "propellerads.com",
            "adsterra.com",
            "exoclick.com",
            "juicyads.com",
            "adcash.com",
            "hilltopads.net",
            "onclickads.net",
            "clickadu.com",
            "mgid.com",
            "a-ads.com",
            "revcontent.com",
            "taboola.com",
            "outbrain.com",
            "trafficjunky.net")));

    private AdHosts() {}
}
