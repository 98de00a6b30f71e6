package com.welvilio.url;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the URLs the app requested, with their times (microseconds on the collector's timeline),
 * and names a captured connection or DNS look-up with the nearest matching URL.
 */
public final class UrlResolver {

    /** Entries older than this (relative to the newest) are dropped by flush(). */
    static final long KEEP_US = 5L * 60 * 1000 * 1000;

    private static final UrlResolver INSTANCE = new UrlResolver();

    private final List<Entry> entries = new ArrayList<Entry>();

    private UrlResolver() {
    }

    public static UrlResolver getInstance() {
        return INSTANCE;
    }

    /** Records that the app requested url at timeUs. */
    public synchronized void record(String url, long timeUs) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        Entry e = Entry.of(url.trim(), timeUs);
        if (e != null) {
            entries.add(e);
        }
    }

    /** Drops entries too old to match any record still in the collector. */
    public synchronized void flush() {
        long newest = Long.MIN_VALUE;
        for (Entry e : entries) {
            newest = Math.max(newest, e.timeUs);
        }
        for (Iterator<Entry> it = entries.iterator(); it.hasNext();) {
            if (newest - it.next().timeUs > KEEP_US) {
                it.remove();
            }
        }
    }

    /**
     * URL of a connection: a recorded request to host (domain or IP) and port near startTimeUs,
     * else the given url when it is already absolute, else one built from the arguments.
     */
    public synchronized String resolveUrl(String url, String hostOrIp, int port, long startTimeUs, int errorId) {
        String domain = url != null && !url.contains("/") ? url : null;
        Entry best = null;
        for (Entry e : entries) {
            boolean hostMatch = (domain != null && domain.equalsIgnoreCase(e.host))
                    || (hostOrIp != null && hostOrIp.equalsIgnoreCase(e.host));
            if (hostMatch && (port <= 0 || e.port == port) && (best == null
                    || Math.abs(e.timeUs - startTimeUs) < Math.abs(best.timeUs - startTimeUs))) {
                best = e;
            }
        }
        if (best != null) {
            return best.url;
        }
        if (url != null && url.contains("://")) {
            return url;
        }
        String host = url != null && !url.isEmpty() ? url : hostOrIp;
        if (host == null || host.isEmpty()) {
            return "";
        }
        if (host.startsWith("/")) {
            host = (hostOrIp == null ? "" : hostOrIp) + host;
        }
        String scheme = port == 443 ? "https://" : "http://";
        boolean defaultPort = port <= 0 || port == 80 || port == 443;
        int slash = host.indexOf('/');
        String authority = slash < 0 ? host : host.substring(0, slash);
        String path = slash < 0 ? "" : host.substring(slash);
        if (!defaultPort && !authority.contains(":")) {
            authority = authority + ":" + port;
        }
        return scheme + authority + path;
    }

    /** URL of a DNS look-up of domain: the nearest recorded request to it, else the domain. */
    public synchronized String resolveUrl(String domain, long startTimeUs) {
        Entry best = null;
        for (Entry e : entries) {
            if (domain != null && domain.equalsIgnoreCase(e.host) && (best == null
                    || Math.abs(e.timeUs - startTimeUs) < Math.abs(best.timeUs - startTimeUs))) {
                best = e;
            }
        }
        if (best != null) {
            return best.url;
        }
        return domain == null ? "" : domain;
    }

    private static final class Entry {
        final String url;
        final String host;
        final int port;
        final long timeUs;

        private Entry(String url, String host, int port, long timeUs) {
            this.url = url;
            this.host = host;
            this.port = port;
            this.timeUs = timeUs;
        }

        static Entry of(String url, long timeUs) {
            try {
                URI uri = new URI(url);
                if (uri.getHost() == null) {
                    return null;
                }
                int port = uri.getPort();
                if (port < 0) {
                    port = "https".equalsIgnoreCase(uri.getScheme()) || "wss".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
                }
                return new Entry(url, uri.getHost(), port, timeUs);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
